/*
 * The renderer and the header's mouse listener share one check box, but neither keeps a checked
 * state: each paint recomputes it from the model, and each click reads the column, writes every
 * row and repaints. A model listener repaints the header after any row edit, so the box follows
 * single-row changes too. The instance must be installed as the header renderer of its column,
 * because the click handler acts only on the column whose renderer is this instance.
 */
package se.pelrabex.mt.ui.table;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 * A 'select all' check box as the header of a column of Booleans: it is checked while every row is,
 * and a click on it checks every row, or unchecks them all if all were checked.
 */
public class UISelectAllTableHeader implements TableCellRenderer {

    private final JCheckBox checkBox = new JCheckBox();

    public UISelectAllTableHeader(JTableHeader header) {
        checkBox.setHorizontalAlignment(SwingConstants.CENTER);
        checkBox.setOpaque(false);
        // Any model change repaints the header, so the box follows a single row being checked or
        // unchecked.
        header.getTable().getModel().addTableModelListener(e -> header.repaint());
        header.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int viewColumn = header.columnAtPoint(e.getPoint());
                // The listener covers the whole header, so clicks outside any column (index -1)
                // and on columns with another renderer are ignored.
                if (viewColumn >= 0 && header.getColumnModel().getColumn(viewColumn).getHeaderRenderer() == UISelectAllTableHeader.this) {
                    JTable table = header.getTable();
                    // The model is addressed by model index, which differs from the view index
                    // once columns are moved.
                    int column = table.convertColumnIndexToModel(viewColumn);
                    // With 3 rows of which 2 are checked, allSelected is false, so all 3 get
                    // checked; with all 3 checked, all get unchecked.
                    boolean select = !allSelected(table.getModel(), column);
                    for (int row = 0; row < table.getModel().getRowCount(); row++) {
                        table.getModel().setValueAt(select, row, column);
                    }
                    header.repaint();
                }
            }
        });
    }

    private static boolean allSelected(TableModel model, int column) {
        for (int row = 0; row < model.getRowCount(); row++) {
            if (!Boolean.TRUE.equals(model.getValueAt(row, column))) {
                return false;
            }
        }
        // An empty model counts as not all selected, so its box shows unchecked and a click writes
        // nothing; null or non-Boolean values count as unchecked.
        return model.getRowCount() > 0;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // The renderer receives a view column index, so it is converted before reading the model.
        checkBox.setSelected(allSelected(table.getModel(), table.convertColumnIndexToModel(column)));
        return checkBox;
    }
}
