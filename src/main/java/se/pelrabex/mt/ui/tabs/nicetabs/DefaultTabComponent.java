package se.pelrabex.mt.ui.tabs.nicetabs;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/** A tab's title: icon and text, the text in the selected foreground while its tab is selected. */
public class DefaultTabComponent extends JPanel {

    private final JLabel label;
    private Color selectedForeground;

    /**
     * @param tooltip not shown: a tooltip on a tab component would take the clicks that select its tab
     * @param closable this program has no closable tabs: must be false
     * @param iconOnly shows the icon without the text
     */
    public DefaultTabComponent(String text, String tooltip, Icon icon, boolean closable, boolean iconOnly) {
        super(new FlowLayout(FlowLayout.LEFT, 0, 0));
        setOpaque(false);
        label = new JLabel(iconOnly ? null : text, icon, JLabel.LEADING);
        add(label);
    }

    public void setSelectedForeground(Color color) {
        selectedForeground = color;
    }

    @Override
    protected void paintComponent(Graphics g) {
        JTabbedPane tabs = (JTabbedPane) SwingUtilities.getAncestorOfClass(JTabbedPane.class, this);
        boolean selected = tabs != null && tabs.getSelectedIndex() == tabs.indexOfTabComponent(this);
        label.setForeground(selected && selectedForeground != null ? selectedForeground : UIManager.getColor("Label.foreground"));
        super.paintComponent(g);
    }
}
