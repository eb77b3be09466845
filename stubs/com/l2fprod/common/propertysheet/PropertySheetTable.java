package com.l2fprod.common.propertysheet;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Stand-in for the l2fprod property sheet table: one row a category heading
 * or a property (name and value); editable values are typed in the value
 * column and converted to the property's type.
 */
public class PropertySheetTable extends JTable {
	List rows = new ArrayList();
	List listeners = new ArrayList();

	public PropertySheetTable() {
		setModel(new AbstractTableModel() {
			public int getRowCount() {
				return rows.size();
			}

			public int getColumnCount() {
				return 2;
			}

			public String getColumnName(int column) {
				return column == 0 ? "Property" : "Value";
			}

			public Object getValueAt(int row, int column) {
				Object r = rows.get(row);
				if (!(r instanceof Property))
					return column == 0 ? r : null;
				return column == 0 ? ((Property) r).getDisplayName() : ((Property) r).getValue();
			}

			public boolean isCellEditable(int row, int column) {
				return column == 1 && rows.get(row) instanceof Property && ((Property) rows.get(row)).isEditable();
			}

			public void setValueAt(Object value, int row, int column) {
				Property p = (Property) rows.get(row);
				Object old = p.getValue();
				try {
					p.setValue(convert(value, p.getType()));
				} catch (NumberFormatException e) {
					return;
				}
				PropertyChangeEvent evt = new PropertyChangeEvent(p, p.getName(), old, p.getValue());
				for (Object l : listeners)
					((PropertyChangeListener) l).propertyChange(evt);
			}
		});
	}

	static Object convert(Object value, Class type) {
		if (value == null || type == null || type.isInstance(value))
			return value;
		String s = value.toString().trim();
		if (type == Integer.class || type == int.class)
			return Integer.valueOf(s);
		if (type == Double.class || type == double.class)
			return Double.valueOf(s);
		if (type == Boolean.class || type == boolean.class)
			return Boolean.valueOf(s);
		return s;
	}

	Property getProperty(int row) {
		return row >= 0 && rows.get(row) instanceof Property ? (Property) rows.get(row) : null;
	}

	boolean isBoolean(int row) {
		Property p = getProperty(row);
		return p != null && (p.getType() == Boolean.class || p.getType() == boolean.class);
	}

	/**
	 * Only boolean properties get a check box; every other type is edited as text and converted by
	 * convert, whereas the library picks an editor for each type from its editor registry.
	 */
	public TableCellEditor getCellEditor(int row, int column) {
		return isBoolean(row) ? getDefaultEditor(Boolean.class) : getDefaultEditor(Object.class);
	}

	public TableCellRenderer getCellRenderer(int row, int column) {
		return column == 1 && isBoolean(row) ? getDefaultRenderer(Boolean.class) : getDefaultRenderer(Object.class);
	}

	public void commitEditing() {
		if (isEditing())
			getCellEditor().stopCellEditing();
	}
}
