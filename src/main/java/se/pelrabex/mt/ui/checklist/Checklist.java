/*
 * Builds a check list whose entries come from one or more data sources. The constructor starts a
 * SwingWorker that loads each source's IDs and then its items in the background; done() then runs
 * on the event dispatch thread, stores the entries, checks the pre-selected ones and fills the
 * visible model. entries holds every loaded entry and shown holds only those matching the filter
 * pattern, so check marks survive filtering. setPreSelected works before or after loading, because
 * the loader applies preSelected again when it finishes.
 */
package se.pelrabex.mt.ui.checklist;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.SwingWorker;

/**
 * A list of items with check boxes, loaded from one or more data sources off the event dispatch thread.
 * A click on an item checks or unchecks it. The selectors extend it; MultiSelector drives it.
 */
class Checklist extends JPanel {

    private static final Logger LOG = Logger.getLogger(Checklist.class.getName());

    /**
     * Loaded in this order, so entries from the first source come before those of the next, for
     * example groups before users.
     */
    private final List<Source<?, ?>> sources;
    /**
     * Every loaded entry, filtered out or not; getCheckedItems reads this list, so checked entries
     * hidden by the filter still count.
     */
    private final List<Entry> entries = new ArrayList<>();
    /**
     * The entries matching the current pattern, in the order of entries; row indexes of the JList
     * refer to this model.
     */
    private final DefaultListModel<Entry> shown = new DefaultListModel<>();
    private final JList<Entry> list = new JList<>(shown);
    /**
     * Kept so that entries loaded after setPreSelected can still be checked in Loader.done().
     */
    private Set<?> preSelected = Set.of();
    /**
     * An empty pattern shows every entry.
     */
    private String pattern = "";

    Checklist(List<Source<?, ?>> sources) {
        super(new BorderLayout());
        this.sources = sources;
        list.setVisibleRowCount(10);
        list.setCellRenderer(new EntryRenderer());
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // locationToIndex returns the nearest row even for a point below the last one, so
                // the bounds check stops a click under the rows from toggling the last entry; it
                // returns -1 for an empty list.
                int index = list.locationToIndex(e.getPoint());
                if (index >= 0 && list.getCellBounds(index, index).contains(e.getPoint())) {
                    Entry entry = shown.get(index);
                    // Toggles the shared Entry object, so the same entry in entries keeps its
                    // check when the filter changes.
                    entry.checked = !entry.checked;
                    list.repaint();
                }
            }
        });
        add(new JScrollPane(list), BorderLayout.CENTER);
        // Until done() runs, entries is empty, so getCheckedItems returns nothing and setFilter
        // shows nothing.
        new Loader().execute();
    }

    /** Checks the entries that have the ID of one of the items in their data source; also those loaded later. */
    void setPreSelected(Set<?> items) {
        preSelected = items;
        for (Entry entry : entries) {
            // The |= only adds checks. An entry the user checked stays checked even if it is not
            // in the new set.
            entry.checked |= isPreSelected(entry);
        }
        list.repaint();
    }

    void setNoneSelected() {
        // Also empties preSelected, so a load that finishes later checks nothing.
        preSelected = Set.of();
        for (Entry entry : entries) {
            entry.checked = false;
        }
        list.repaint();
    }

    /** The checked items, shown or filtered out. */
    Collection<Object> getCheckedItems() {
        List<Object> checked = new ArrayList<>();
        for (Entry entry : entries) {
            if (entry.checked) {
                checked.add(entry.item);
            }
        }
        return checked;
    }

    /** Shows only the items that match the pattern; all for an empty one. */
    void setFilter(String pattern) {
        this.pattern = pattern;
        showMatching();
    }

    private void showMatching() {
        shown.clear();
        for (Entry entry : entries) {
            // An empty pattern short-circuits, so the source's filter is not called then.
            if (pattern.isEmpty() || entry.source.filter(entry.item, pattern)) {
                shown.addElement(entry);
            }
        }
    }

    private boolean isPreSelected(Entry entry) {
        // Matches by ID, not by equality of items. Each pre-selected item is turned into an ID by
        // the entry's own source, and the cost grows as entries times items.
        for (Object item : preSelected) {
            if (Objects.equals(entry.id, entry.source.idOf(item))) {
                return true;
            }
        }
        return false;
    }

    /** A data source with the viewer for its items. */
    static final class Source<ID, T> {

        private final UIChecklistDataSource<ID, T> data;
        private final UIChecklistItemViewer<T> viewer;

        Source(UIChecklistDataSource<ID, T> data, UIChecklistItemViewer<T> viewer) {
            this.data = data;
            this.viewer = viewer;
        }

        /**
         * Runs on the worker thread: all IDs first, then the items for them, then each item's ID
         * read back from the item. A thrown exception reaches doInBackground unchanged.
         */
        private List<Entry> load() throws Exception {
            List<Entry> loaded = new ArrayList<>();
            for (T item : data.loadItemsFromIDs(data.loadAllIDs())) {
                loaded.add(new Entry(this, item, data.getIDFromItem(item)));
            }
            return loaded;
        }

        /** The item's ID in this source; null for an item of another kind (its cast fails). */
        @SuppressWarnings("unchecked")
        private Object idOf(Object item) {
            // The cast to T is erased, so a mismatching item can only fail inside the source's
            // getIDFromItem, where the ClassCastException is caught.
            try {
                return data.getIDFromItem((T) item);
            } catch (ClassCastException ex) {
                return null;
            }
        }

        @SuppressWarnings("unchecked")
        private boolean filter(Object item, String pattern) {
            // Called only with an entry's own item, which this same source loaded.
            return data.filter((T) item, pattern);
        }

        @SuppressWarnings("unchecked")
        private T cast(Object item) {
            // Lets the renderer recover the item's type so that it can pass the item to the
            // matching viewer.
            return (T) item;
        }
    }

    private static final class Entry {

        private final Source<?, ?> source;
        private final Object item;
        /**
         * Captured once at load time and compared against the IDs of pre-selected items.
         */
        private final Object id;
        private boolean checked;

        Entry(Source<?, ?> source, Object item, Object id) {
            this.source = source;
            this.item = item;
            this.id = id;
        }
    }

    private class Loader extends SwingWorker<List<Entry>, Void> {

        @Override
        protected List<Entry> doInBackground() throws Exception {
            // Sources load one after another. If any source throws, everything loaded so far is
            // discarded, and get() in done() reports it as an ExecutionException.
            List<Entry> loaded = new ArrayList<>();
            for (Source<?, ?> source : sources) {
                loaded.addAll(source.load());
            }
            return loaded;
        }

        @Override
        protected void done() {
            try {
                // done() runs on the event dispatch thread, so the Swing model and the entries
                // list are only changed there.
                entries.addAll(get());
            } catch (InterruptedException | ExecutionException ex) {
                // After a failure, entries stays empty and the steps below still run, leaving an
                // empty list.
                LOG.log(Level.WARNING, "Could not load the check list.", ex);
            }
            for (Entry entry : entries) {
                // Plain assignment here, unlike setPreSelected, because these entries are new and
                // have no user checks yet.
                entry.checked = isPreSelected(entry);
            }
            // Applies a pattern typed before loading finished.
            showMatching();
        }
    }

    /**
     * One panel is reused to paint every row.
     */
    private static class EntryRenderer extends JPanel implements ListCellRenderer<Entry> {

        private final JCheckBox checkBox = new JCheckBox();
        private final JLabel title = new JLabel();
        private final JLabel description = new JLabel();

        EntryRenderer() {
            super(new BorderLayout(4, 0));
            setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
            checkBox.setOpaque(false);
            JPanel text = new JPanel(new GridLayout(0, 1));
            text.setOpaque(false);
            text.add(title);
            text.add(description);
            // The description is one point smaller than the title.
            description.setFont(description.getFont().deriveFont(description.getFont().getSize2D() - 1));
            add(checkBox, BorderLayout.WEST);
            add(text, BorderLayout.CENTER);
        }

        @Override
        public Component getListCellRendererComponent(JList<? extends Entry> list, Entry entry, int index,
                boolean isSelected, boolean cellHasFocus) {
            // Only shows the state. A rendered check box gets no clicks, so toggling happens in
            // the list's mouse listener.
            checkBox.setSelected(entry.checked);
            show(entry.source, entry.item);
            setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
            title.setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
            description.setForeground(title.getForeground());
            return this;
        }

        /**
         * A generic helper that captures the wildcard type, so the viewer and the cast item agree
         * on T.
         */
        private <T> void show(Source<?, T> source, Object entryItem) {
            UIChecklistItemViewer<T> viewer = source.viewer;
            T item = source.cast(entryItem);
            title.setIcon(viewer.getIcon(item));
            title.setText(viewer.getTitle(item));
            description.setText(viewer.getDescription(item));
            // Hides the second line when the viewer gives an empty description.
            description.setVisible(!description.getText().isEmpty());
            String tooltip = viewer.getTooltip(item);
            // Converts an empty tooltip to null, which shows no tooltip.
            setToolTipText(tooltip.isEmpty() ? null : tooltip);
        }
    }
}
