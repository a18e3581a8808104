/*
 * Places every child at the container's full size in a horizontal strip, with child i starting at
 * x + i × width. Shifting x by one width therefore brings the neighbouring child into view.
 * translate sets the offset and lays out immediately. The size methods report the largest
 * preferred width and height over all children, no minimum and an unlimited maximum.
 */
package se.pelrabex.mt.ui.layouts;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager2;

/**
 * Lays the children side by side, each at the container's full size, shifted horizontally by
 * {@link #translate}; sliding it by a child's width switches to the next child. Constraints are ignored.
 */
public class UISwitchLayout implements LayoutManager2 {

    /**
     * The horizontal offset of the strip. With a width of 300, x = 0 shows child 0, and x = -300
     * puts child 1 at 0 and child 0 at -300.
     */
    private int x;

    public void translate(int x, Container parent) {
        this.x = x;
        // Lays out at once rather than waiting for revalidation, so each animation step moves the
        // children immediately.
        layoutContainer(parent);
    }

    @Override
    public void layoutContainer(Container parent) {
        int width = parent.getWidth();
        Component[] children = parent.getComponents();
        for (int i = 0; i < children.length; i++) {
            // Children outside the container's bounds are still placed and are simply clipped.
            children[i].setBounds(x + i * width, 0, width, parent.getHeight());
        }
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
        Dimension size = new Dimension();
        // Width and height are maximised separately, so the result may be no single child's size.
        for (Component child : parent.getComponents()) {
            Dimension preferred = child.getPreferredSize();
            size.width = Math.max(size.width, preferred.width);
            size.height = Math.max(size.height, preferred.height);
        }
        return size;
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
        return new Dimension();
    }

    @Override
    public Dimension maximumLayoutSize(Container target) {
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    @Override
    public void addLayoutComponent(Component comp, Object constraints) {
    }

    @Override
    public void addLayoutComponent(String name, Component comp) {
    }

    @Override
    public void removeLayoutComponent(Component comp) {
    }

    @Override
    public float getLayoutAlignmentX(Container target) {
        return 0.5f;
    }

    @Override
    public float getLayoutAlignmentY(Container target) {
        return 0.5f;
    }

    @Override
    public void invalidateLayout(Container target) {
    }
}
