/*
 * Checks that clicks on a RowHeightTable's header sort its one column. The RowMapper is the
 * table's model and is given the table and header. Clicks cycle from model order to ascending,
 * then descending, then back to model order.
 */
package app.ui;

import static org.junit.Assert.*;

import java.awt.event.MouseEvent;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;

import org.junit.Test;

public class RowMapperTest {

	@Test
	public void headerClicksSortAscendingThenDescending() {
		DefaultTableModel model = new DefaultTableModel(new Object[][] { { "b" }, { "c" }, { "a" } }, new Object[] { "Qid" });
		RowMapper rowMapper = new RowMapper(model);
		RowHeightTable table = new RowHeightTable(rowMapper);
		rowMapper.setTable(table);
		rowMapper.setHeader(table.getTableHeader());

		click(table.getTableHeader());
		assertEquals("a", table.getValueAt(0, 0));
		// View row 0, "a", is model row 2.
		assertEquals(2, rowMapper.toModelRow(0));
		click(table.getTableHeader());
		assertEquals("c", table.getValueAt(0, 0));
		click(table.getTableHeader());
		// A third click brings back model order, with "b" first.
		assertEquals("b", table.getValueAt(0, 0));
	}

	static void click(JTableHeader header) {
		// The point (5,5) falls on the header of the only column.
		header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));
	}
}
