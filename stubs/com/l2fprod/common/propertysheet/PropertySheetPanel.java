package com.l2fprod.common.propertysheet;

import java.awt.BorderLayout;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.AbstractTableModel;

/**
 * Stand-in for the l2fprod property sheet panel (not served by Maven Central):
 * shows the properties, grouped by category, in a PropertySheetTable, with the
 * selected property's description below, and copies the values from and to a
 * bean through the properties.
 */
public class PropertySheetPanel extends JPanel {
	/**
	 * Only the category view is named here; any other mode value lists the properties flat in the
	 * order given, which the library calls VIEW_AS_FLAT_LIST.
	 */
	public static final int VIEW_AS_CATEGORIES = 1;

	PropertySheetTable table = new PropertySheetTable();
	JLabel description = new JLabel(" ");
	Property[] properties = new Property[0];
	int mode;

	public PropertySheetPanel() {
		super(new BorderLayout());
		add(new JScrollPane(table), BorderLayout.CENTER);
		add(description, BorderLayout.SOUTH);
		description.setVisible(false);
		table.getSelectionModel().addListSelectionListener(e -> {
			Property p = table.getProperty(table.getSelectedRow());
			description.setText(p == null ? " " : "<html><b>" + p.getDisplayName() + "</b><br>"
					+ (p.getShortDescription() == null ? "" : p.getShortDescription()) + "</html>");
		});
	}

	public void setMode(int mode) {
		this.mode = mode;
		setProperties(properties);
	}

	public void setProperties(Property[] properties) {
		this.properties = properties;
		List rows = new ArrayList();
		List categories = new ArrayList();
		for (Property p : properties)
			if (p != null && !categories.contains(p.getCategory()))
				categories.add(p.getCategory());
		if (mode != VIEW_AS_CATEGORIES)
			categories = java.util.Collections.singletonList(null);
		for (Object c : categories) {
			if (c != null)
				rows.add(c);
			for (Property p : properties)
				if (p != null && (c == null || c.equals(p.getCategory())))
					rows.add(p);
		}
		table.rows = rows;
		((AbstractTableModel) table.getModel()).fireTableDataChanged();
	}

	public void setDescriptionVisible(boolean visible) {
		description.setVisible(visible);
	}

	public void addPropertySheetChangeListener(PropertyChangeListener listener) {
		table.listeners.add(listener);
	}

	public void readFromObject(Object data) {
		table.commitEditing();
		for (Property p : properties)
			if (p != null)
				p.readFromObject(data);
		((AbstractTableModel) table.getModel()).fireTableDataChanged();
	}

	public void writeToObject(Object data) {
		for (Property p : properties)
			if (p != null)
				p.writeToObject(data);
	}

	public PropertySheetTable getTable() {
		return table;
	}
}
