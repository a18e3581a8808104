package se.pelrabex.mt.ui.checklist;

import java.util.List;
import java.util.Set;

/**
 * Where a check list gets its items, identified by IDs. The check lists call the load methods off the
 * event dispatch thread.
 */
public interface UIChecklistDataSource<ID, T> {

    /** The IDs of all items, in list order. */
    List<ID> loadAllIDs() throws Exception;

    /** The IDs of the items the source holds selected. */
    Set<ID> loadSelectedIDs() throws Exception;

    /** The IDs of the items that match the pattern. */
    Set<ID> loadFilteredIDs(String pattern) throws Exception;

    /** The items with these IDs, in the same order. */
    List<T> loadItemsFromIDs(List<ID> ids) throws Exception;

    /** Whether the item matches the pattern the user typed. */
    boolean filter(T item, String pattern);

    ID getIDFromItem(T item);
}
