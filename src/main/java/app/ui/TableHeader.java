/*
 * JTableHeader subclass adding only the no-argument and column-model constructors.
 */
package app.ui;

import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

public class TableHeader extends JTableHeader
{
    public TableHeader() {
		}
	    public TableHeader(TableColumnModel tcm){
	    	super(tcm);
	    }
}
