/*
 * Panel that lists a bank's study references in a two-column ID and Name table, sorted by name,
 * above a read-only ExhibitEditor that shows the data of the single selected reference. When the
 * observed bank value changes, update replaces the id map and the sorted list and tells the table
 * to reload. Selection events go through valueChanged, which converts view rows to list indices
 * through rowMapper before showSelection fills the editor; selecting more than one row clears it.
 * selectItems and getSelectedItems translate between reference objects and table rows in the same
 * way.
 */
package app.ui.review;

import app.ui.ComponentFactory;
import app.ui.DialogUtil;
import app.ui.RowMapper;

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
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;

import app.bank.BankDocument;
import app.bank.StudyReference;
import app.ui.BankObservable;
import app.ui.BaseTableModel;
import app.ui.ExhibitEditor;
import app.ui.ObservingPanel;

public class StudyReferencePanel extends ObservingPanel implements
        ActionListener, ListSelectionListener
{

    JTable table;
    ItemTableModel tableModel;
      RowMapper rowMapper;

    JScrollPane scrollPane;
    ExhibitEditor notesPane;


    /**
     * itemsById gives the row count and items gives the row contents, so both are replaced
     * together in update and must stay the same size.
     */
    HashMap itemsById;
    ArrayList items;



    // for use by the sorter
    Comparator itemOrder;

    // constructor
    public StudyReferencePanel()
    {

        setBackground(Color.white);
        tableModel = new ItemTableModel();
        rowMapper = new RowMapper(tableModel);
        table = ComponentFactory.createTable(rowMapper);
        rowMapper.setHeader(table.getTableHeader());
        notesPane = new ExhibitEditor("Reference", true);
        notesPane.setEditMode(false);
        notesPane.setContent(null, "", false, false);
        // Orders references by name with String.compareTo, which is case-sensitive, so an
        // upper-case name sorts before a lower-case one.
        itemOrder = new Comparator()
        {

            public int compare(Object o1, Object o2)
            {
                StudyReference item1 = (StudyReference) o1;
                StudyReference item2 = (StudyReference) o2;
                return item1.getName().compareTo(item2.getName());

            }

        };

        scrollPane = new JScrollPane(table);
        scrollPane.setVerticalScrollBarPolicy(
                scrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setHorizontalScrollBarPolicy(
                scrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.getViewport().setBackground(Color.white);

        // Multiple selection lets callers read several references back through getSelectedItems,
        // while the editor follows only a single selected row.
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        table.setColumnSelectionAllowed(false);
        table.getSelectionModel().addListSelectionListener( this );

        // do the layout
        layoutComponents();
    }


    private void layoutComponents()
    {
        setLayout(new GridBagLayout());
        GridBagConstraints gbc = ComponentFactory.createConstraints(0,0,1,1,0,0,GridBagConstraints.NONE);
        gbc.anchor = GridBagConstraints.WEST;
        add(ComponentFactory.createLabel("Study References"),gbc);
        gbc = ComponentFactory.createConstraintsWithInsets(0,1,2,1,1,1,GridBagConstraints.BOTH);
        add(scrollPane,gbc);
        scrollPane.setPreferredSize(new Dimension(400,100));
        gbc = ComponentFactory.createConstraintsWithInsets(0,2,2,1,1,1,GridBagConstraints.BOTH);
        add(notesPane, gbc);
        notesPane.setPreferredSize(new Dimension(400,100));
        // Auto-resize is off so the ID column keeps its 30 to 40 pixel width and the Name column
        // its preferred 300 instead of being stretched to fill the view.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        TableColumn idCol    = table.getColumnModel().getColumn( 0 );
        idCol.setMinWidth(30);
        idCol.setMaxWidth(40);
        idCol.setPreferredWidth(30);
        table.getColumnModel().getColumn( 1 ).setPreferredWidth( 300 );

     }

     /**
      * View index of the row last shown in the editor, or -1 for none; it lets valueChanged skip
      * repeated events for the same row.
      */
     int lastSelectedRow = -1;
    public void valueChanged( ListSelectionEvent e){
        int[] rows = table.getSelectedRows();
        // Events are ignored while the selection is still adjusting, such as during a mouse drag.
        if ((!e.getValueIsAdjusting()) && rows.length == 1) {
            int currrow = table.getSelectedRow();
            if(currrow != lastSelectedRow){
                // A remembered row at or beyond the current list size cannot be mapped, so the
                // editor is cleared instead of calling showSelection.
                if(lastSelectedRow < items.size()){
                    // a row of -1 is no item, so -1 is passed on
                    showSelection(lastSelectedRow == -1 ? -1 : rowMapper.toModelRow( lastSelectedRow ) ,
                                  currrow == -1 ? -1 : rowMapper.toModelRow( currrow ));
                } else {
                    notesPane.setContent(null, "", false,false);
                }

            }
            lastSelectedRow = currrow;
        } else if (((!e.getValueIsAdjusting()) ) && rows.length == 0) {
            int currrow = -1;
            if(currrow != lastSelectedRow){
                if(lastSelectedRow < items.size()){
                    // a row of -1 is no item, so -1 is passed on
                    showSelection(lastSelectedRow == -1 ? -1 : rowMapper.toModelRow( lastSelectedRow ) ,
                                  -1);
                } else {
                    notesPane.setContent(null, "", false,false);
                }

            }
            lastSelectedRow = currrow;

        } else if(rows.length > 1){
            notesPane.setContent(null, "", false,false);
        }
    }



    public void actionPerformed(ActionEvent e)
    {

    }


    /**
     * oI is the model index of the previous selection and nI that of the new one, -1 meaning none.
     * The new reference's data is shown, with null data shown as empty text, and moving from a
     * selection to none clears the editor.
     */
    private void showSelection(int oI, int nI)
    {
        StudyReference sr;
        if(oI == -1){
            if(nI == -1){
            // do nothing no selection and no new selection
            } else {
                // display the study reference
                sr = (StudyReference)items.get(nI);
                String value = sr.getData() == null ? "" : new String(sr.getData());
                notesPane.setContent(null,value,true,false);
            }
        } else {
           // have old selection
            if(nI == -1){
                // changing to no selection
                notesPane.setContent(null,"",true,false);
            } else {
                // display new reference
                sr = (StudyReference)items.get(nI);
                String value = sr.getData() == null ? "" : new String(sr.getData());
                notesPane.setContent(null,value,true,false);
            }
        }

    }



    public void update(Observable observable, Object obj)
    {
        // The observable's value is cast to a HashMap whose values must all be StudyReference
        // objects, since the comparator and the table model cast them.
        itemsById = (HashMap) ((BankObservable) observable).getValue();
        items = new ArrayList(itemsById.values());
        Collections.sort(items, itemOrder);
        tableModel.fireTableDataChanged();
    }



    /**
     * Adds the given references to the current selection rather than replacing it; each is located
     * with indexOf, so matching relies on equals, and its list index is converted to a view row.
     */
    public void selectItems(Set types)
    {
        if(types == null ) return;
        java.util.Iterator iter = types.iterator();
        while(iter.hasNext())
        {
            StudyReference type = (StudyReference)iter.next();
            int idx = items.indexOf(type);
             int rowIdx = rowMapper.toViewRow( idx );
             table.getSelectionModel().addSelectionInterval( rowIdx, rowIdx);
        }
    }

    public void selectItems(StudyReference[] types)
    {
        if(types == null ) return;

        for(int i=0;i<types.length;i++)
        {
            StudyReference type = types[i];
            int idx = items.indexOf(type);
             int rowIdx = rowMapper.toViewRow( idx );
             table.getSelectionModel().addSelectionInterval( rowIdx, rowIdx);
        }
    }

    /**
     * Collects the reference behind each selected view row; the set is empty when nothing is
     * selected, and equal references collapse into one entry.
     */
    public Set getSelectedItems()
    {
        Set sel = new HashSet(2);
        int[] arr = table.getSelectedRows();
        for(int i=0;i<arr.length;i++)
        {
            int row = arr[i];
            int typerow =  rowMapper.toModelRow( row );
            StudyReference type = (StudyReference) items.get( typerow);
            sel.add( type);
        }
        return sel;
    }


    private class ItemTableModel extends BaseTableModel
    {

        String[] columnNames =
                {
                "ID", "Name"};

        public ItemTableModel()
        {

        }

        @Override
        public String getColumnName(int column)
        {
            return columnNames[column];
        }

        @Override
        public int getRowCount()
        {

            return itemsById == null ? 0: itemsById.size();
        }

        @Override
        public int getColumnCount()
        {
            return 2;
        }

        @Override
        public Object getValueAt(int row, int column)
        {
            // row is a model index into the sorted items list; column 0 shows the reference id as
            // text and any other column shows its name.
            StudyReference item = (StudyReference) items.get(row);
            if(column == 0)
            {
                return "" + item.getId();
            } else
            {
                return item.getName();
            }
        }


    }

    /**
     * Standalone check: the panel is shown empty in a dialog because update is never called, and
     * the selection is printed only if the dialog returns true.
     */
    public static void main(String[] args) throws Exception
    {
        new BankDocument("asdf",true,null,2,0);
        JFrame frame = new JFrame();
        frame.setTitle("asdf");
        frame.setSize(400,400);
        StudyReferencePanel tt = new StudyReferencePanel();

        boolean b = DialogUtil.showDialog(frame, tt,
                "StudyReference", null);
        if(b)
        {
            Set sel = tt.getSelectedItems();
            System.out.println(sel);
        }
        System.exit(0);

    }


}
