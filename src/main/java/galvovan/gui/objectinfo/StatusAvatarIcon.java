/*
 * A status-bar label showing the signed-in user's initials; for example, first name "eva" and last
 * name "berg" give "EB". After setSignOutAction has been called, a click pops up a menu with that
 * action just above the label.
 */
package galvovan.gui.objectinfo;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;

import se.pelrabex.extensions.auth.UserIdentity;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.auth.MTAuth;
import se.pelrabex.mt.ui.laf.UIColorScheme;

/** The signed-in user's initials; a click shows a menu with the sign-out action. */
public class StatusAvatarIcon extends JLabel implements Shell.StatusIcon {

	private final MTAuth auth = new MTAuth();
	private Action signOutAction;

	public StatusAvatarIcon() {
		// The identity is read only once, here, so the initials do not follow a later sign-in.
		UserIdentity user = MTAuth.getUserIdentity();
		setText(initial(user.getFirstName()) + initial(user.getLastName()));
		setOpaque(true);
		setBackground(UIColorScheme.MAIN_COLOR_MEDIUM);
		setForeground(Color.WHITE);
		setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (signOutAction != null) {
					JPopupMenu menu = new JPopupMenu();
					menu.add(signOutAction);
					// A y offset of minus the menu's height places the menu right above the label.
					menu.show(StatusAvatarIcon.this, 0, -menu.getPreferredSize().height);
				}
			}
		});
	}

	public void setSignOutAction(Action action) {
		signOutAction = action;
	}

	public MTAuth getAuth() {
		return auth;
	}

	private static String initial(String name) {
		// A null or empty name adds no letter, so the text can be a single letter or empty.
		return name == null || name.isEmpty() ? "" : name.substring(0, 1).toUpperCase();
	}
}
