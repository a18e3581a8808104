package se.pelrabex.mt.ui.checklist;

import javax.swing.Icon;

/** How a check list shows an item. */
public interface UIChecklistItemViewer<T> {

    Icon getIcon(T item);

    String getTitle(T item);

    String getTooltip(T item);

    /** A second line under the title; empty for none. */
    String getDescription(T item);

    boolean isEditable(T item);

    boolean isRemovable(T item);
}
