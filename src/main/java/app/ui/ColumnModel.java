/*
 * DefaultTableColumnModel subclass with only a public no-argument constructor.
 */
package app.ui;

import javax.swing.table.DefaultTableColumnModel;

public class ColumnModel extends DefaultTableColumnModel
{
    public ColumnModel() {}
}
