/*
 * Installs a transparent glass pane on the owner frame at construction. The pane holds a bordered
 * box with a message above an indeterminate bar, centered by GridBagLayout. start and stop only
 * change the message text and the pane's visibility, both on the event dispatch thread.
 */
package se.pelrabex.mt.ui;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.GridBagLayout;
import java.awt.event.MouseAdapter;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * An indeterminate progress indicator with a message over its owner (the owner's glass pane), which blocks
 * the mouse while it shows. start and stop may be called from any thread.
 */
public class UIProgressBar {

    private final JPanel glass = new JPanel(new GridBagLayout());
    private final JLabel message = new JLabel();

    public UIProgressBar(JFrame owner) {
        JProgressBar bar = new JProgressBar();
        bar.setIndeterminate(true);
        JPanel box = new JPanel(new BorderLayout(0, 6));
        box.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(UIColorScheme.PELRABEX_GRAY_DARK),
                BorderFactory.createEmptyBorder(12, 16, 12, 16)));
        box.add(message, BorderLayout.NORTH);
        box.add(bar, BorderLayout.CENTER);
        glass.add(box);
        glass.setOpaque(false);
        glass.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // An empty listener still makes the glass pane take mouse events, so clicks do not reach
        // the components beneath while it is visible.
        glass.addMouseListener(new MouseAdapter() {
        });
        // This replaces any glass pane the owner had, so only the last one installed on a frame is
        // shown.
        owner.setGlassPane(glass);
    }

    public void start(String text) {
        // The change is queued rather than run directly, so calls from background threads touch
        // components only on the event dispatch thread. A start followed by a stop from one thread
        // runs in that order.
        SwingUtilities.invokeLater(() -> {
            message.setText(text);
            glass.setVisible(true);
        });
    }

    public void stop() {
        SwingUtilities.invokeLater(() -> glass.setVisible(false));
    }
}
