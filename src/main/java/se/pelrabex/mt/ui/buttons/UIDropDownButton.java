package se.pelrabex.mt.ui.buttons;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPopupMenu;

/** A button that drops down a menu of its actions when clicked. */
public class UIDropDownButton extends JButton {

    public UIDropDownButton(String text) {
        super(text);
        setComponentPopupMenu(new JPopupMenu());
        addActionListener(evt -> getComponentPopupMenu().show(this, 0, getHeight()));
    }

    public void clear() {
        getComponentPopupMenu().removeAll();
    }

    public void addAction(Action action) {
        getComponentPopupMenu().add(action);
    }
}
