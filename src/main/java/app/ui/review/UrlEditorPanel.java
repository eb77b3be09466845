/*
 * Shows a bank's URLs in a sortable ID/Name table, with a read-only viewer below that displays the
 * single selected entry's URL as an HTML link. update takes a BankObservable whose value is an
 * id-keyed map, copies its values into a name-sorted list, resets the selection and refreshes the
 * table. The table model reads rows from that list. Selection handling and getSelectedUrls turn
 * view rows into model rows through the RowMapper before indexing the list.
 */
package app.ui.review;

import app.ui.ComponentFactory;
import app.ui.RowMapper;
import app.ui.BaseTableModel;
import app.ui.ObservingPanel;
import app.ui.BankObservable;
import app.ui.ExhibitEditor;
import app.bank.BankDocument;
import app.bank.UrlInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Observable;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;

public class UrlEditorPanel extends ObservingPanel implements ActionListener, ListSelectionListener {
	
	JTable table;
	UrlTableModel model;
	RowMapper sorter;
	
	
	BankObservable dataModel;
	HashMap urlsById;
	ArrayList urls;
	
	Comparator comparator;
	
	JScrollPane scrollPane;
	ExhibitEditor valueEditor;

	/**
	 * View row of the last single selection, -1 for none; update resets it because the rows are
	 * rebuilt.
	 */
	int selectedIndex = -1;
	
	boolean ignoreEvents = false;
	
	public UrlEditorPanel() {
		
		this.setBackground(Color.white);
		
		model = new UrlTableModel();
		sorter = new RowMapper(model);
		table = ComponentFactory.createTable(sorter);
		sorter.setHeader(table.getTableHeader());
		
		valueEditor = new ExhibitEditor("URL Value",true);
		valueEditor.setContent(null, "", false, false);
		valueEditor.setEditMode(false);
		
		// Sorts by name with String.compareTo, which is case-sensitive: "Zeta" comes before
		// "alpha".
		comparator = new Comparator(){
			public int compare(Object o1, Object o2) {
				return ((UrlInfo)o1).getName().compareTo(((UrlInfo)o2).getName());
			}};
		
		scrollPane = new JScrollPane(table);
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPane.getViewport().setBackground(Color.white);
		
		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		table.setColumnSelectionAllowed(false);
		table.getSelectionModel().addListSelectionListener(this);
		
		layoutComponents();
	}

	private void layoutComponents() {
		this.setLayout(new GridBagLayout());
		GridBagConstraints gc = ComponentFactory.createConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.NONE);
		gc.anchor = GridBagConstraints.WEST;
		this.add(ComponentFactory.createLabel("URLs"), gc);
		
		gc = ComponentFactory.createConstraintsWithInsets(0, 1, 2, 1, 1, 1, GridBagConstraints.BOTH);
		this.add(scrollPane, gc);
		
		scrollPane.setPreferredSize(new Dimension(400, 100));
		
		gc = ComponentFactory.createConstraintsWithInsets(0, 2, 2, 1, 1, 1, GridBagConstraints.BOTH);
		this.add(valueEditor, gc);
		
		valueEditor.setPreferredSize(new Dimension(400, 100));
		
		// define minimum and maximum width for the ID column
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		// With auto-resize off, the ID column stays 30 to 40 pixels and the name column keeps its
		// 300 pixels, scrolling sideways when wider than the view.
		TableColumn column = table.getColumnModel().getColumn(0);
		column.setMinWidth(30);
		column.setMaxWidth(40);
		column.setPreferredWidth(30);
		column = table.getColumnModel().getColumn(1);
		column.setPreferredWidth(300);
	}

	/**
	 * Events still adjusting are ignored; a multiple selection clears the viewer, while an empty
	 * one leaves it as it was. A new single row is converted to a model row before showUrl reads
	 * the list. If the remembered row lies past the end of the list, it is passed as -1.
	 */
	public void valueChanged(ListSelectionEvent e) {
		int[] selected = table.getSelectedRows();
		if (e.getValueIsAdjusting() || selected.length != 1) {
			if (selected.length > 1) {
				valueEditor.setContent(null, "", false, false);
			}
			return;
		}
		
		int newIndex = table.getSelectedRow();
		if (newIndex != selectedIndex) {
			if (selectedIndex < urls.size()) { // don't check an item which may no longer exist...
				int oldI = selectedIndex == -1 ? -1 : sorter.toModelRow(selectedIndex);
				int newI = newIndex == -1 ? -1 : sorter.toModelRow(newIndex);
				showUrl(oldI, newI);				
			} else {
				showUrl(-1, sorter.toModelRow(newIndex));
			}
		}
		selectedIndex = newIndex;
	}

	public void actionPerformed(ActionEvent e) {
		// nothing for now
	}

	/**
	 * Any new row shows that entry's URL, with a null URL shown as empty text; the old row only
	 * matters when there is no new one: clear if there was a previous row, otherwise do nothing.
	 */
	private void showUrl(int oldI, int newI) {
		if (oldI == -1) {
			if (newI != -1) {
				UrlInfo info = (UrlInfo) urls.get(newI);
				String url = info.getUrl() == null ? "" : "<html><a href='"+info.getUrl()+"'>"+info.getUrl()+"</a></html>";
				valueEditor.setContent(null, url, true, false);
			}
		} else {
			if (newI != -1) {
				UrlInfo info = (UrlInfo) urls.get(newI);
				String url = info.getUrl() == null ? "" : "<html><a href='"+info.getUrl()+"'>"+info.getUrl()+"</a></html>";
				valueEditor.setContent(null, url, true, false);
			} else {
				valueEditor.setContent(null, "", false, false);
			}
		}
	}
	
	/**
	 * o must be a BankObservable holding a HashMap of UrlInfo; arg is ignored.
	 */
	public void update(Observable o, Object arg) {
		dataModel = (BankObservable)o;
		urlsById = (HashMap)dataModel.getValue();
		urls = new ArrayList(urlsById.values());
		Collections.sort(urls, comparator);
		selectedIndex = -1;
		model.fireTableDataChanged();
	}
	
	/**
	 * Returns the UrlInfo objects behind the selected rows, converted from view to model order;
	 * empty when nothing is selected.
	 */
	public Set getSelectedUrls() {
		Set tmp = new HashSet(2);
		int[] sel = table.getSelectedRows();
		for (int i: sel) {
			i = sorter.toModelRow(i);
			tmp.add(urls.get(i));
		}
		return tmp;
	}

	private class UrlTableModel extends BaseTableModel {

		String[] columnNames = new String[] { "ID", "Name" };
		
		public UrlTableModel() {
			super();
		}
		
		public String getColumnName(int col) {
			return columnNames[col];
		}
		
		/**
		 * Zero until update has run; after that it equals the size of the sorted list built from
		 * the same map.
		 */
		public int getRowCount() {
			if (urlsById == null)
				return 0;
			return urlsById.size();
		}

		public int getColumnCount() {
			return 2;
		}

		public Object getValueAt(int row, int col) {
			UrlInfo info = (UrlInfo) urls.get(row);
			if (col == 0)
				return ""+info.getId();
			else
				return info.getName();
		}
	}
	
	/**
	 * Passes the bank's URL observable straight to update, with no argument.
	 */
	public static void runDemo(String[] args) throws Exception {
		BankDocument bd = new BankDocument("c:\\temp\\scmad.ets",false,null,2,0);
		
		JFrame frame = new JFrame();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setTitle("asdf");
		frame.setSize(400,400);
		UrlEditorPanel e = new UrlEditorPanel();
		e.update(bd.getUrls(),null);
		frame.add(e, BorderLayout.CENTER);
		
		frame.setVisible(true);
	}

}
