/*
 * Common base of the review tables' models; each subclass supplies its own columns and rows, and
 * the owners refresh the table through the fire methods of AbstractTableModel.
 */
package app.ui;

import javax.swing.table.AbstractTableModel;

public abstract class BaseTableModel extends AbstractTableModel {
}
