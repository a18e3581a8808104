package se.pelrabex.mt.ui;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * A link: a click fires the action with this label as source and the action command
 * {@code "LEFT:x:y"} or {@code "RIGHT:x:y"} (the mouse button and the position in the label).
 */
public class UIHyperlinkLabel extends JLabel {

    public UIHyperlinkLabel(Action action, Icon icon) {
        super((String) action.getValue(Action.NAME), icon, LEADING);
        setForeground(UIColorScheme.MAIN_COLOR_MEDIUM);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                String button = SwingUtilities.isRightMouseButton(e) ? "RIGHT" : "LEFT";
                action.actionPerformed(new ActionEvent(UIHyperlinkLabel.this, ActionEvent.ACTION_PERFORMED,
                        button + ":" + e.getX() + ":" + e.getY()));
            }
        });
    }
}
