/*
 * A JTable whose row height is 20 pixels plus a static extra that all instances share.
 */
package app.ui;

import java.awt.Dimension;

import javax.swing.JTable;
import javax.swing.table.TableModel;

public class RowHeightTable extends JTable {

    static Dimension defaultSpacing = new Dimension(5, 5);

    public static int extraRowHeight = 0;

    public RowHeightTable(TableModel tableModel) {
        super(tableModel);
        setRowHeight(20);
    }

    public RowHeightTable() {
        super();
        setRowHeight(20);
    }

    /**
     * Because extraRowHeight is static, changing it affects every table; for example, 4 gives
     * 24-pixel rows.
     */
    public int getRowHeight() {
        return super.getRowHeight() + extraRowHeight;
    }
}
