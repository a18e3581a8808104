package se.pelrabex.mt.ui.renderers;

import javax.swing.table.DefaultTableCellRenderer;

/** The program's table cell renderer: the default one. */
public class UITableCellRenderer extends DefaultTableCellRenderer {
}
