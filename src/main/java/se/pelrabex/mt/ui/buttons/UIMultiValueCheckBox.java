package se.pelrabex.mt.ui.buttons;

import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ItemEvent;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.UIManager;

/**
 * A check box with a third state, INDEFINITE (for example: some of the things it stands for have the
 * property, others have not). It shows a dash while INDEFINITE; a click selects it.
 */
public class UIMultiValueCheckBox extends JCheckBox {

    public enum State {
        SELECTED, UNSELECTED, INDEFINITE
    }

    private boolean indefinite;

    public UIMultiValueCheckBox(String text, State initialState) {
        super(text, initialState == State.SELECTED);
        indefinite = initialState == State.INDEFINITE;
    }

    public State getState() {
        if (indefinite) {
            return State.INDEFINITE;
        }
        return isSelected() ? State.SELECTED : State.UNSELECTED;
    }

    @Override
    public void setSelected(boolean selected) {
        indefinite = false;
        super.setSelected(selected);
    }

    @Override
    protected void fireItemStateChanged(ItemEvent event) {
        // a click on an INDEFINITE box selects it, before the listeners hear of it
        indefinite = false;
        super.fireItemStateChanged(event);
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Icon box = UIManager.getIcon("CheckBox.icon");
        if (indefinite && box != null) {
            Insets insets = getInsets();
            int x = insets.left;
            int y = (getHeight() - box.getIconHeight()) / 2;
            g.setColor(getForeground());
            g.fillRect(x + box.getIconWidth() / 4, y + box.getIconHeight() / 2 - 1, box.getIconWidth() / 2, 2);
        }
    }
}
