/*
 * Shows a bank's questions as a grid of four boxes, with a row-number column followed by one
 * column per box, and a question ID in each cell. update takes the question list from the
 * observable and each question's box number from the user's progress data, refills the four box
 * lists and tells the model to redraw; the model and every navigation method read those same
 * lists. A double-click or Enter opens the question in the selected cell by sending an edit event,
 * on a new thread, to the ItemHandler given through setSession. The Navigable methods move within
 * the selected column and update the row and column selection as they go, so the selected cell
 * acts as the shared cursor.
 */
package app.ui.review;

import app.bank.BankDocument;
import app.bank.BankMetaData;
import app.bank.Question;
import app.progress.QuestionProgress;
import app.progress.UserDataStore;
import app.ui.BankObservable;
import app.ui.BaseTableModel;
import app.ui.ContentType;
import app.ui.ItemHandler;
import app.ui.ModelEvent;
import app.ui.Navigable;
import app.ui.ObservingPanel;
import app.ui.RowHeightTable;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class QuestionTable extends RowHeightTable implements Observer,
		ActionListener, Navigable {

	QuestionTableModel model;
	public JMenuItem promoteItem;
	private ItemHandler session;
	private String[] columnNames;
	JPopupMenu popupMenu;
	private static HashMap cache = new HashMap();

	ObservingPanel parentPanel;
	BankDocument bankData;
	UserDataStore leitnerSource;
	QuestionProgress leitnerData = null;
	/**
	 * Header order matches boxes: column c (for c from 1) shows boxes[c - 1], and column 0 shows
	 * row numbers.
	 */
	String[] columnNameArray = { "No.", QuestionTable2.leitnerLabels[0],
			QuestionTable2.leitnerLabels[1], QuestionTable2.leitnerLabels[2],
			QuestionTable2.leitnerLabels[3] };
	/**
	 * Preferred pixel widths, one for each column in header order; applyColumnWidths indexes this
	 * array by column, so it needs an entry for every column.
	 */
	int[] columnWidths = { 50, 100, 100, 100, 100 };
	List questions = new ArrayList();
	/**
	 * One list per box; the box numbers in the progress data must be 0 to 3 to index this array.
	 */
	ArrayList boxes[] = { new ArrayList(100), new ArrayList(100),
			new ArrayList(100), new ArrayList(100) };
	/**
	 * Questions with no entry in the progress map are placed in box 0.
	 */
	Integer defaultBox = new Integer(0);

	public QuestionTable(ObservingPanel parentPanel, BankDocument bankData,
			UserDataStore leitnerSource) {
		this.bankData = bankData;
		this.leitnerSource = leitnerSource;
		this.parentPanel = parentPanel;
		// Must be set before setModel, because creating the columns from the model calls
		// getColumnCount and getColumnName, which read columnNames.
		columnNames = getColumnNames();
		popupMenu = new JPopupMenu();
		promoteItem = new JMenuItem("Promote/Demote");
		popupMenu.add(promoteItem);
		promoteItem.setEnabled(false);
		promoteItem.addActionListener(this);
		model = new QuestionTableModel();
		setModel(model);
		setAutoCreateColumnsFromModel(true);
		setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		// Runs after setModel so the columns exist; AUTO_RESIZE_OFF keeps these preferred widths
		// instead of stretching the columns to fit the table.
		applyColumnWidths();
		setCellSelectionEnabled(true);
		setBackground(Color.white);
		getSelectionModel()
				.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent event) {
				// The popup trigger is checked on both press and release because platforms differ
				// on which of the two events carries it.
				if (event.isPopupTrigger()) {
					showPopup(event);
				}
			}

			public void mouseReleased(MouseEvent event) {
				if (event.isPopupTrigger()) {
					showPopup(event);
				}
			}

			public void mouseClicked(MouseEvent event) {
				if (event.getClickCount() == 2) {
					openSelected();
				}
			}

			public void showPopup(MouseEvent event) {
				int x = event.getX();
				int y = event.getY();
				Point point = event.getPoint();
				int rowId = rowAtPoint(point);
				// The menu appears only over a data row; rowAtPoint returns -1 below the last row.
				if (rowId != -1) {
					popupMenu.show(QuestionTable.this, x, y);
				}
			}
		});

		addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent event) {
				char key = event.getKeyChar();
				// Enter opens the selected cell; openQuestion ignores an unselected row and the
				// row-number column.
				if (key == KeyEvent.VK_ENTER) {
					openQuestion(getSelectedRow(), getSelectedColumn());
				}
			}
		});

	}

	private void applyColumnWidths() {
		int[] columnWidths = getColumnWidths();
		int numColumns = getColumnCount();
		for (int column = 0; column < numColumns; column++) {
			TableColumn tableColumn = getColumnModel().getColumn(column);
			int preferredWidth = columnWidths[column];
			tableColumn.setPreferredWidth(preferredWidth);
		}
	}

	public String[] getColumnNames() {
		return columnNameArray;
	}

	public int[] getColumnWidths() {

		return columnWidths;
	}

	public void openSelected() {
		int rowIndex = getSelectedRow();
		int columnIndex = getSelectedColumn();
		if (columnIndex > 0) {
			openQuestion(rowIndex, columnIndex);
		}
	}

	private void openQuestion(int rowIndex, int columnIndex) {

		// Column c reads boxes[c - 1]. If box sizes are 5 and 2 and row 3 of column 2 is chosen,
		// get throws, the catch swallows it, and nothing opens.
		if (rowIndex == -1 || columnIndex <= 0) {
			return;
		}
		Question question = null;
		try {
			ArrayList list = boxes[columnIndex - 1];
			question = (Question) list.get(rowIndex);
			if (question != null) {
				launchEditor(question);
			}
		} catch (Exception ex) {
			// was unable to get objects, just ignore..
		}
	}

	/**
	 * Does nothing until a session is set; otherwise it sends an EDIT event for the question, with
	 * the parent panel as source, from a new thread.
	 */
	private void launchEditor(final Question question) {
		if (session != null) {
			Thread thread = new Thread() {
				public void run() {
					ModelEvent event = new ModelEvent(
							ModelEvent.EventType.EDIT,
							ContentType.QUESTION,
							parentPanel,
							null,
							null,
							question);
					getSession().handleEvent(event);
				}
			};
			thread.start();
		}
	}

	public class ColumnListener implements TableColumnModelListener {

		JTable table;

		public ColumnListener(JTable table) {
			this.table = table;
		}

		public void columnAdded(TableColumnModelEvent e) {

		}

		public void columnRemoved(TableColumnModelEvent e) {
		}

		public void columnMoved(TableColumnModelEvent e) {
		}

		public void columnMarginChanged(ChangeEvent e) {
		}

		public void columnSelectionChanged(ListSelectionEvent e) {
		}
	}

	/**
	 * Expects a BankObservable whose value is an ArrayList of Question. With a box map of {q1 → 2}
	 * and an unmapped q2, q1 goes to boxes[2] (column 3) and q2 goes to boxes[0] (column 1).
	 */
	public void update(Observable observable, Object arg) {
		BankObservable bankObservable = (BankObservable) observable;
		questions = (ArrayList) (bankObservable.getValue());
		leitnerData = leitnerSource.getLeitnerData();
		ArrayList list;
		for (int i = 0; i < boxes.length; i++) {
			list = boxes[i];
			// Every box is cleared first, so calling update again does not duplicate entries.
			list.clear();
		}
		HashMap qidleitnerboxmap = leitnerData.getQidleitnerboxmap();
		Integer integer;
		int counter = 0;
		for (Iterator iter = questions.iterator(); iter.hasNext();) {
			Question q = (Question) iter.next();
			String qid = q.getQid();
			integer = (Integer) qidleitnerboxmap.get(qid);
			if (integer == null) {
				integer = defaultBox;
			}
			boxes[integer.intValue()].add(q);
			counter++;
		}
		// Fires the change so the table asks for the row count and cells again.
		model.fireTableDataChanged();
	}

	public void actionPerformed(ActionEvent ae) {
		Object source = ae.getSource();
		if (source == promoteItem) {
		}
	}

	private class QuestionTableModel extends BaseTableModel {

		BankObservable observable;
		/**
		 * Prefix taken from the bank metadata and trimmed off displayed question IDs in
		 * getValueAt.
		 */
		String qidPrefix = "";

		public QuestionTableModel() {
			BankMetaData bankMetaData = (BankMetaData) bankData
					.getBankMetaData().getValue();
			qidPrefix = bankMetaData.getQidPrefix();
		}

		public String getColumnName(int c) {
			String columnName = columnNames[c];
			return columnName;
		}

		/**
		 * The row count is the size of the largest box; for sizes 3, 7, 0 and 2 there are 7 rows,
		 * and shorter columns show blank cells below their last entry.
		 */
		public int getRowCount() {
			int count1 = boxes[0].size();
			int count2 = boxes[1].size();
			int count3 = boxes[2].size();
			int count4 = boxes[3].size();
			int count12 = Math.max(count1, count2);
			int count34 = Math.max(count3, count4);
			int maxCount = Math.max(count12, count34);
			return maxCount;
		}

		public int getColumnCount() {
			return columnNames.length;
		}

		public Object getValueAt(int r, int c) {
			if (c == 0) {
				return "" + (r + 1);
			} else {
				ArrayList list = boxes[c - 1];
				if (r >= list.size()) {
					return "";
				}
				String qid = ((Question) list.get(r)).getQid();
				// Removes the prefix and one more character; with prefix "AB", the ID "AB-17" is
				// displayed as "17".
				if (qid.startsWith(qidPrefix)) {
					qid = qid.substring(qidPrefix.length() + 1);
				}
				return qid;
			}
		}
	}

	public ItemHandler getSession() {
		return session;
	}

	public void setSession(ItemHandler session) {
		this.session = session;
	}

	/**
	 * Looks only at the row: any selected row above 0 counts, whatever column is selected.
	 */
	public boolean hasPrevious() {
		if (getSelectedRow() <= 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * True only when a box column is selected and that box holds an entry after the selected row.
	 */
	public boolean hasNext() {
		int columnIndex = getSelectedColumn() - 1;
		if (columnIndex < 0) {
			return false;
		}
		int rowIndex = getSelectedRow();
		if (boxes[columnIndex] == null) {
			return false;
		}
		if (boxes[columnIndex].size() <= rowIndex + 1) {
			return false;
		}
		return true;
	}

	/**
	 * Moves the selection up one row in the same column; the column is selected through the column
	 * model's selection and the row through the table's row selection.
	 */
	public Object getPrevious() {
		int columnIndex = getSelectedColumn();
		int rowIndex = getSelectedRow();
		if (rowIndex <= 0 || columnIndex < 1) {
			return null;
		} else {
			Object previous = boxes[columnIndex - 1].get(rowIndex - 1);
			if (previous != null) {
				TableColumnModel columnModel = getColumnModel();
				ListSelectionModel selectionModel = columnModel
						.getSelectionModel();
				selectionModel.setSelectionInterval(columnIndex, columnIndex);
				selectionModel = getSelectionModel();
				selectionModel.setSelectionInterval(rowIndex - 1, rowIndex - 1);
				return previous;
			} else {
				return null;
			}
		}

	}

	/**
	 * Here columnIndex is the box index, so the table column to select is columnIndex + 1.
	 */
	public Object getNext() {
		int columnIndex = getSelectedColumn() - 1;
		if (columnIndex < 0) {
			return null;
		}
		int rowIndex = getSelectedRow();
		if (boxes[columnIndex] == null) {
			return null;
		}
		if (boxes[columnIndex].size() <= rowIndex + 1) {
			return null;
		} else {
			Object next = boxes[columnIndex].get(rowIndex + 1);
			if (next != null) {
				TableColumnModel columnModel = getColumnModel();
				ListSelectionModel selectionModel = columnModel
						.getSelectionModel();
				selectionModel.setSelectionInterval(
						columnIndex + 1,
						columnIndex + 1);
				selectionModel = getSelectionModel();
				selectionModel.setSelectionInterval(rowIndex + 1, rowIndex + 1);
				return next;
			} else {
				return null;
			}
		}
	}

	/**
	 * Returns the entry at index in the selected column's box and selects that cell; an
	 * out-of-range index returns null and leaves the selection unchanged.
	 */
	public Object get(int index) {
		Object item = null;
		int columnIndex = getSelectedColumn();
		if (columnIndex < 1) {
			return null;
		} else {
			if (index >= 0 && index <= boxes[columnIndex - 1].size() - 1) {
				item = boxes[columnIndex - 1].get(index);
			} else {
				return null;
			}
		}
		TableColumnModel columnModel = getColumnModel();
		ListSelectionModel selectionModel = columnModel.getSelectionModel();
		selectionModel.setSelectionInterval(columnIndex, columnIndex);
		selectionModel = getSelectionModel();
		selectionModel.setSelectionInterval(index, index);
		return item;
	}

	/**
	 * Compares by identity (==), not equals, so only the same object instance is found.
	 */
	public int getIndex(Object object) {
		int columnIndex = getSelectedColumn();
		if (columnIndex < 1) {
			return -1;
		} else {
			int size = boxes[columnIndex - 1].size();
			for (int i = 0; i < size; i++) {
				if (boxes[columnIndex - 1].get(i) == object) {
					return i;
				}
			}
		}
		return -1; // not found
	}

	/**
	 * Returns -1 when the row-number column is selected or no column is selected.
	 */
	public int getCount() {
		int columnIndex = getSelectedColumn();
		if (columnIndex < 1) {
			return -1;
		} else {
			return boxes[columnIndex - 1].size();
		}
	}

	/**
	 * With no valid cell selected, it selects row 0 of the first box column before reading it; it
	 * returns null when the box has fewer entries than the row index.
	 */
	public Object getCurrentObject() {
		int rowIndex = getSelectedRow();
		int columnIndex = getSelectedColumn();
		if (rowIndex < 0 || columnIndex < 1) {
			rowIndex = 0;
			columnIndex = 1;
			TableColumnModel columnModel = getColumnModel();
			ListSelectionModel selectionModel = columnModel
					.getSelectionModel();
			selectionModel.setSelectionInterval(columnIndex, columnIndex);
			selectionModel = getSelectionModel();
			selectionModel.setSelectionInterval(rowIndex, rowIndex);
		}
		if (rowIndex >= boxes[columnIndex - 1].size()) {
			return null;
		}
		return boxes[columnIndex - 1].get(rowIndex);
	}

	/**
	 * Defaults a missing column to 1 and a missing row to 0, selects the resulting cell every
	 * time, and returns the row without checking the box's size.
	 */
	public int getCurrentIndex() {
		int rowIndex = getSelectedRow();
		int columnIndex = getSelectedColumn();
		if (columnIndex < 1) { // if no column selected, select the first one
			columnIndex = 1;
		}
		if (rowIndex == -1) {
			rowIndex = 0;
		}
		TableColumnModel columnModel = getColumnModel();
		ListSelectionModel selectionModel = columnModel.getSelectionModel();
		selectionModel.setSelectionInterval(columnIndex, columnIndex);
		selectionModel = getSelectionModel();
		selectionModel.setSelectionInterval(rowIndex, rowIndex);

		return rowIndex;
	}

}
