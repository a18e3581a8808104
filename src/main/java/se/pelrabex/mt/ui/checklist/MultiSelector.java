package se.pelrabex.mt.ui.checklist;

import java.awt.BorderLayout;
import java.util.Collection;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** A titled check list with a field above it that filters it. */
public class MultiSelector<ID, T> extends JPanel {

    private final Checklist checklist;

    /**
     * @param selector the check list: a GroupSelector or a GroupUserSelector
     */
    public MultiSelector(JComponent selector, String title, Icon icon) {
        super(new BorderLayout(0, 4));
        checklist = (Checklist) selector;
        setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

        JTextField filterField = new JTextField();
        filterField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                checklist.setFilter(filterField.getText());
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                checklist.setFilter(filterField.getText());
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                checklist.setFilter(filterField.getText());
            }
        });
        JPanel top = new JPanel(new BorderLayout(0, 4));
        top.add(new JLabel(title, icon, JLabel.LEADING), BorderLayout.NORTH);
        top.add(filterField, BorderLayout.SOUTH);
        add(top, BorderLayout.NORTH);
        add(selector, BorderLayout.CENTER);
    }

    /** The checked items. */
    @SuppressWarnings("unchecked")
    public Collection<T> getSelectedContent() {
        return (Collection<T>) checklist.getCheckedItems();
    }

    /** Checks these items (matched by their IDs), now or when the list has loaded. */
    public void setPreSelected(Set<T> items) {
        checklist.setPreSelected(items);
    }

    /** Unchecks all items. */
    public void setNoneSelected() {
        checklist.setNoneSelected();
    }
}
