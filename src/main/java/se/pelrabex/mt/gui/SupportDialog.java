/*
 * Builds a dialog from three language-bundle strings: the title, a text label with a 12-pixel
 * margin in the center, and a right-aligned close button at the bottom that disposes the dialog.
 * The constructor neither packs nor shows the dialog, so the caller must size it and make it
 * visible.
 */
package se.pelrabex.mt.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** How to reach the support: its e-mail address and web page. */
public class SupportDialog extends JDialog {

    public SupportDialog(Frame owner, boolean modal, ResourceBundle langBundle) {
        super(owner, langBundle.getString("SupportDialog.title"), modal);
        JLabel text = new JLabel(langBundle.getString("SupportDialog.text"));
        text.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        JButton close = new JButton(langBundle.getString("SupportDialog.close"));
        close.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(close);
        add(text, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
    }
}
