/*
 * Shows a bordered list with a title bar of action buttons and sorted rows. Row text, icons,
 * tooltip, sort order, the remove and action callbacks and the initial elements come from the
 * builder. elements is the authoritative data; every change re-sorts it and replaces the JList
 * data with a copy. Mouse listeners track the hovered row, which the renderer uses for colouring
 * and for the action label. A click in the rightmost REMOVE_WIDTH pixels asks the remove callback,
 * and any other click goes to onAction. All colours come from colorMap, by area.
 */
package se.pelrabex.mt.ui.list;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.Function;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/**
 * A titled dashboard list: a title bar with optional action buttons over sorted rows, each with an optional
 * icon, right icon, tooltip, action label (on the row under the mouse) and remove control. Made by
 * {@link UIDashboardEditableListBuilder}.
 */
public class UIDashboardEditableList<T> extends JComponent {

    /**
     * The keys colorMap is asked for. Some, such as INPUT_BORDER, SCROLL_THUMB and
     * DISABLED_TEXT_FG, are never looked up here.
     */
    public enum ColorArea {
        BASE_BG, BORDER, INPUT_BORDER, SCROLL_THUMB, TITLE_BG, TITLE_FG, ACTION_BG, ACTION_FG, ADD_BG, ADD_FG,
        REMOVE_BG, EVEN_ROW_BG, EVEN_ROW_FG, ODD_ROW_BG, ODD_ROW_FG, HOVER_ROW_BG, HOVER_ROW_FG,
        SELECTED_ROW_BG, SELECTED_ROW_FG, DISABLED_TEXT_FG
    }

    /**
     * Width of the remove column. The renderer uses it for the × label and the click handler for
     * the remove zone.
     */
    private static final int REMOVE_WIDTH = 20;

    /**
     * The builder stays referenced because rendering, sorting and clicks read its functions on
     * every use.
     */
    private final UIDashboardEditableListBuilder<T> functions;
    private final List<T> elements = new ArrayList<>();
    private final JList<T> list = new JList<>();
    private final JScrollPane scrollPane = new JScrollPane(list);
    private final JPanel titleBar = new JPanel(new BorderLayout());
    private final JLabel titleLabel = new JLabel();
    private final JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 2));
    /**
     * Default before setColorMap: areas whose names end in _FG are black, all others white.
     */
    private Function<ColorArea, Color> colorMap = area -> area.name().endsWith("_FG") ? Color.BLACK : Color.WHITE;
    private String actionText;
    /**
     * Row index under the mouse, or -1 for none.
     */
    private int hover = -1;

    UIDashboardEditableList(UIDashboardEditableListBuilder<T> builder) {
        functions = builder;
        actionText = builder.actionText;
        // Copies the builder's initial elements; refresh() below sorts them.
        elements.addAll(builder.elements);

        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
        titleLabel.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
        actions.setOpaque(false);
        titleBar.add(titleLabel, BorderLayout.CENTER);
        titleBar.add(actions, BorderLayout.EAST);

        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setCellRenderer(new RowRenderer());
        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                setHover(rowAt(e.getPoint()));
            }

            @Override
            public void mouseExited(MouseEvent e) {
                setHover(-1);
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                int index = rowAt(e.getPoint());
                if (index >= 0) {
                    // A list 200 pixels wide treats clicks at x ≥ 180 as remove clicks. When there
                    // is no remove callback, such a click falls through to onAction.
                    rowClicked(list.getModel().getElementAt(index), e.getX() >= list.getWidth() - REMOVE_WIDTH);
                }
            }
        };
        list.addMouseListener(mouse);
        list.addMouseMotionListener(mouse);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());

        setLayout(new BorderLayout());
        add(titleBar, BorderLayout.NORTH);
        add(scrollPane, BorderLayout.CENTER);
        // Colours come first so the title bar and list are painted with colorMap from the start.
        applyColors();
        refresh();
    }

    public void setTitle(String title) {
        titleLabel.setText(title);
    }

    public void setActionText(String text) {
        actionText = text;
        // The renderer reads actionText on each paint, so a repaint is enough.
        list.repaint();
    }

    public void setColorMap(Function<ColorArea, Color> colorMap) {
        this.colorMap = colorMap;
        applyColors();
    }

    /** Adds a button to the title bar that runs the action. */
    public void addAction(Runnable action, String text) {
        JButton button = new JButton(text);
        button.setFocusPainted(false);
        button.setBorderPainted(false);
        button.addActionListener(evt -> action.run());
        actions.add(button);
        // Re-applies colours so the new button gets the ADD_BG and ADD_FG colours.
        applyColors();
        revalidate();
    }

    public List<T> getElements() {
        // Returns a copy, so changing it does not change the list.
        return new ArrayList<>(elements);
    }

    public void addElement(T element) {
        elements.add(element);
        refresh();
    }

    public void removeElement(T element) {
        // Removes only the first element equal to the given one.
        elements.remove(element);
        refresh();
    }

    public void clear() {
        elements.clear();
        refresh();
    }

    private void refresh() {
        // Sorts the backing list in place, so getElements returns the sorted order.
        elements.sort(functions.comparator);
        // Replaces the list's model with a snapshot, so later changes to elements show only
        // through refresh.
        list.setListData(new Vector<>(elements));
    }

    private void applyColors() {
        setBorder(BorderFactory.createLineBorder(colorMap.apply(ColorArea.BORDER)));
        titleBar.setBackground(colorMap.apply(ColorArea.TITLE_BG));
        titleLabel.setForeground(colorMap.apply(ColorArea.TITLE_FG));
        for (Component button : actions.getComponents()) {
            button.setBackground(colorMap.apply(ColorArea.ADD_BG));
            button.setForeground(colorMap.apply(ColorArea.ADD_FG));
        }
        list.setBackground(colorMap.apply(ColorArea.BASE_BG));
        scrollPane.getViewport().setBackground(colorMap.apply(ColorArea.BASE_BG));
        repaint();
    }

    private int rowAt(Point point) {
        int index = list.locationToIndex(point);
        // Same nearest-row correction as in the checklist: a point below the last row gives -1,
        // not the last index.
        Rectangle bounds = index < 0 ? null : list.getCellBounds(index, index);
        return bounds != null && bounds.contains(point) ? index : -1;
    }

    private void setHover(int index) {
        // Repaints only when the hovered row changes, not on every mouse move.
        if (index != hover) {
            hover = index;
            list.repaint();
        }
    }

    private void rowClicked(T element, boolean onRemoveControl) {
        if (onRemoveControl && functions.remove != null) {
            // The removal may complete on another thread, so the element is removed on the event
            // dispatch thread, and only when the callback answers true.
            functions.remove.apply(element).thenAccept(removed -> {
                if (removed) {
                    SwingUtilities.invokeLater(() -> removeElement(element));
                }
            });
        } else if (functions.onAction != null) {
            functions.onAction.accept(element);
        }
    }

    private class RowRenderer extends JPanel implements ListCellRenderer<T> {

        private final JLabel text = new JLabel();
        private final JLabel side = new JLabel();
        /**
         * The × drawn in the remove column.
         */
        private final JLabel removeLabel = new JLabel("\u00d7", JLabel.CENTER);

        RowRenderer() {
            super(new BorderLayout());
            text.setBorder(BorderFactory.createEmptyBorder(3, 6, 3, 6));
            side.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 6));
            side.setHorizontalTextPosition(JLabel.LEADING);
            removeLabel.setOpaque(true);
            // Reserves exactly the click zone's width at the right edge of each row.
            removeLabel.setPreferredSize(new Dimension(REMOVE_WIDTH, 0));
            JPanel east = new JPanel(new BorderLayout());
            east.setOpaque(false);
            east.add(side, BorderLayout.CENTER);
            east.add(removeLabel, BorderLayout.EAST);
            add(text, BorderLayout.CENTER);
            add(east, BorderLayout.EAST);
        }

        @Override
        public Component getListCellRendererComponent(JList<? extends T> list, T value, int index, boolean isSelected, boolean cellHasFocus) {
            boolean even = index % 2 == 0;
            // Priority: selected beats hovered, which beats even or odd striping. Row 3, not
            // selected and not hovered, gets ODD_ROW_BG.
            setBackground(colorMap.apply(isSelected ? ColorArea.SELECTED_ROW_BG : index == hover ? ColorArea.HOVER_ROW_BG
                : even ? ColorArea.EVEN_ROW_BG : ColorArea.ODD_ROW_BG));
            text.setForeground(colorMap.apply(isSelected ? ColorArea.SELECTED_ROW_FG : index == hover ? ColorArea.HOVER_ROW_FG
                : even ? ColorArea.EVEN_ROW_FG : ColorArea.ODD_ROW_FG));
            text.setText(functions.painter.apply(value));
            text.setIcon(functions.icon == null ? null : functions.icon.apply(value));

            // The action label appears only on the hovered row, and only when an action text is
            // set.
            boolean showAction = actionText != null && index == hover;
            side.setText(showAction ? actionText : null);
            // Opaque only while showing, so ACTION_BG paints just behind the action label.
            side.setOpaque(showAction);
            side.setBackground(colorMap.apply(ColorArea.ACTION_BG));
            side.setForeground(colorMap.apply(ColorArea.ACTION_FG));
            side.setIcon(functions.rightIcon == null ? null : functions.rightIcon.apply(value));

            // The remove column is hidden when there is no remove callback, but clicks in that
            // zone are still checked.
            removeLabel.setVisible(functions.remove != null);
            removeLabel.setBackground(colorMap.apply(ColorArea.REMOVE_BG));
            // The × uses the title's foreground colour over REMOVE_BG.
            removeLabel.setForeground(colorMap.apply(ColorArea.TITLE_FG));
            setToolTipText(functions.tooltip == null ? null : functions.tooltip.apply(value));
            return this;
        }
    }
}
