package se.pelrabex.mt.ui.dialog;

import javax.swing.JPopupMenu;

/** The program's popup menu. */
public class UIPopupMenu extends JPopupMenu {
}
