/*
 * A dialog that shows the bundle's shortcuts text in a single label, with a Close button on the
 * right that disposes the dialog.
 */
package galvovan;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** Lists the keyboard and mouse shortcuts. */
public class ShortcutsDialog extends JDialog {

	private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

	public ShortcutsDialog(Frame owner, boolean modal) {
		super(owner, langBundle.getString("ShortcutsDialog.title"), modal);
		JLabel shortcuts = new JLabel(langBundle.getString("ShortcutsDialog.shortcuts"));
		shortcuts.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		JButton close = new JButton(langBundle.getString("ShortcutsDialog.close"));
		close.addActionListener(e -> dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(close);
		add(shortcuts, BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
		// pack runs after both parts are added, so the dialog's size fits the label's text and the
		// button row.
		pack();
	}
}
