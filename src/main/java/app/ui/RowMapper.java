/*
 * Presents a wrapped TableModel with its rows reordered by a list of sort keys, and draws sort
 * arrows in a JTableHeader whose clicks change those keys. A lazily built RowRef array maps view
 * rows to model rows, and an inverse array is derived from it on demand. clearCache drops both
 * caches together whenever keys or data change. Header clicks go through HeaderClickListener to
 * setSortOrder and then refresh, which fires a data change and repaints the header and table.
 * Model events reach ModelChangeListener, which forwards them, translates a single row, or
 * invalidates the caches and refires.
 */
package app.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * Simple sort wrapper that handles proxying and rendering
 */
public class RowMapper extends AbstractTableModel {
	/**
	 * The wrapped model; every cell read and write is delegated to it with the row translated,
	 * while column indexes pass through unchanged.
	 */
	protected TableModel model;
    public static final int DESCENDING = -1;
    public static final int UNSORTED = 0;
    public static final int ASCENDING = 1;
    /**
     * Sentinel returned by findSortKey when a column has no key; it is compared by identity and is
     * never stored in sortKeys, and its UNSORTED order makes getSortOrder return 0 for such
     * columns.
     */
    private static SortKey NO_KEY = new SortKey(-1, UNSORTED);
    /**
     * Chosen for Comparable column classes with no registered comparator; if compareTo throws
     * ClassCastException, for example on values of different classes, it compares the string forms
     * instead.
     */
    public static final Comparator NATURAL_ORDER = new Comparator() {
        public int compare(Object a, Object b) {
            try {
                return ((Comparable)a).compareTo(b);
            } catch (ClassCastException e) {
                return (a + "").compareTo("" + b);
            }
        }
    };
    /**
     * Fallback for non-Comparable column classes; nulls never reach it because RowRef.compareTo
     * settles them first.
     */
    public static final Comparator STRING_ORDER = new Comparator() {
        public int compare(Object a, Object b) {
            return a.toString().compareTo(b.toString());
        }
    };
    
    /**
     * sortedRows[v].index is the model row shown at view row v; null until first needed.
     */
    private RowRef[] sortedRows;
    /**
     * Inverse of sortedRows: modelToView[m] is the view row of model row m.
     */
    private int[] modelToView;
    private JTableHeader header;
    private MouseListener headerListener;
    private TableModelListener modelListener;
    /**
     * Keyed by the exact Class returned by getColumnClass, so a comparator registered for a
     * superclass is not found for a subclass column.
     */
    private Map comparators = new HashMap();
    /**
     * SortKeys in priority order, where the first key decides and later ones only break ties;
     * setSortOrder removes before adding, so each column has at most one key.
     */
    private List sortKeys = new ArrayList();
    
    private RowHeightTable table;
    
    /**
     * The listeners are created once so the same instances can later be removed in setModel and
     * setHeader.
     */
    public RowMapper() {
        headerListener = new HeaderClickListener();
        modelListener = new ModelChangeListener();
    }
    public RowMapper(TableModel model) {
        this();
        setModel(model);
    }
    public RowMapper(TableModel model, JTableHeader header) {
        this();
        setHeader(header);
        setModel(model);
    }
    
    /**
     * Both caches must go together because modelToView is derived from sortedRows.
     */
    private void clearCache() {
        sortedRows = null;
        modelToView = null;
    }
    
    public TableModel getModel() {
        return model;
    }
    /**
     * Detaches from the previous model first so its events stop arriving; the structure-changed
     * event makes the JTable rebuild its columns.
     */
    public void setModel(TableModel model) {
        if (this.model != null)
            this.model.removeTableModelListener(modelListener);
        this.model = model;
        if (this.model != null)
            this.model.addTableModelListener(modelListener);
        clearCache();
        fireTableStructureChanged();
    }
    
    public JTableHeader getHeader() {
        return header;
    }
    /**
     * Restores the old header's original renderer before wrapping the new one, so the old header
     * stops drawing this mapper's icons.
     */
    public void setHeader(JTableHeader header) {
        if (this.header != null) {
            this.header.removeMouseListener(headerListener);
            TableCellRenderer renderer = this.header.getDefaultRenderer();
            if (renderer instanceof HeaderRenderer)
                this.header.setDefaultRenderer(((HeaderRenderer)renderer).delegate);
        }
        this.header = header;
        if (this.header != null) {
            this.header.addMouseListener(headerListener);
            this.header.setDefaultRenderer(new HeaderRenderer(
                    this.header.getDefaultRenderer()));
        }
    }
    
    public boolean isSorting() {
        return this.sortKeys.size() != 0;
    }
    private SortKey findSortKey(int column) {
        for (int index = 0; index < this.sortKeys.size(); ++index) {
            SortKey key = (SortKey)this.sortKeys.get(index);
            if (key.column == column)
                return key;
        }
        return NO_KEY;
    }
    public int getSortOrder(int column) {  
        return findSortKey(column).order;
    }
    /**
     * Drops the caches and then fires a data change; the JTable re-reads its cells, and the first
     * toModelRow call rebuilds the sorted order.
     */
    private void refresh() {
        clearCache();
        fireTableDataChanged();
        if (header != null) {
            header.repaint();
        }
        if(this.table!=null)this.table.repaint();
    }
    /**
     * The old key is removed and a new one appended, so changing a column also moves it to lowest
     * priority, and order 0 only removes it. For example, keys [A asc, B asc] followed by
     * setSortOrder(A, DESCENDING) gives [B asc, A desc].
     */
    public void setSortOrder(int column, int order) {
        SortKey key = findSortKey(column);
        if (key != NO_KEY) {
            this.sortKeys.remove(key);
        }
        if (order != 0) {
            this.sortKeys.add(new SortKey(column, order));
        }
        refresh();
    }
    /**
     * The first SortIcon argument is true for DESCENDING keys, and depth is the key's position in
     * sortKeys, so lower-priority columns get smaller arrows.
     */
    protected Icon getSortIcon(int column, int size) {
        SortKey key = findSortKey(column);
        if (key == NO_KEY)
            return null;
        return new SortIcon(key.order == DESCENDING, size, 
            this.sortKeys.indexOf(key));
    }
    private void clearSortKeys() {
        this.sortKeys.clear();
        refresh();
    }
    /**
     * A null comparator removes the mapping, so the column falls back to the defaults in
     * getColumnComparator.
     */
    public void setComparator(Class type, Comparator comparator) {
        if (comparator == null)
            this.comparators.remove(type);
        else
            this.comparators.put(type, comparator);
    }
    /**
     * Lookup order is the registered comparator for the exact class, then NATURAL_ORDER for
     * Comparable types, then STRING_ORDER.
     */
    protected Comparator getColumnComparator(int column) {
        Class type = this.model.getColumnClass(column);
        Comparator comp = (Comparator)this.comparators.get(type);
        if (comp != null)
            return comp;
        if (Comparable.class.isAssignableFrom(type))
            return NATURAL_ORDER;
        return STRING_ORDER;
    }
    /**
     * Starts from model order and sorts only if keys exist; Arrays.sort on objects is stable, so
     * rows equal on every key keep their model order.
     */
    private RowRef[] buildSortedRows() {
        if (sortedRows == null) {
            int n = model.getRowCount();
            sortedRows = new RowRef[n];
            for (int i = 0; i < n; i++) {
                sortedRows[i] = new RowRef(i);
            }
            
            if (isSorting()) {
                Arrays.sort(sortedRows);
            }
        }
        return sortedRows;
    }
    
  
    /**
     * Builds the cache on first use; i must lie within the row count captured when the cache was
     * built.
     */
    public int toModelRow(int i) {
    	if(buildSortedRows()[i]!=null )
    		return buildSortedRows()[i].index;
    	else
    		return i;
    }
    public int toViewRow(int i) {
        return buildModelToView()[i];
    }
    /**
     * Inverts the sorted order, for example sortedRows indexes [2,0,1] give modelToView[2]=0,
     * [0]=1 and [1]=2.
     */
    private int[] buildModelToView() {
        if (modelToView == null) {
            int n = buildSortedRows().length;
            modelToView = new int[n];
            for (int i = 0; i < n; i++) {
                modelToView[toModelRow(i)] = i;
            }
        }
        return modelToView;
    }
    
    public int getRowCount() {
        return (model == null) ? 0 : model.getRowCount();
    }
    public int getColumnCount() {
        return (model == null) ? 0 : model.getColumnCount();
    }
    public String getColumnName(int column) {
        return model.getColumnName(column);
    }
    public Class getColumnClass(int column) {
        return model.getColumnClass(column);
    }
    /**
     * Only rows are reordered, so the column index is passed through as is.
     */
    public boolean isCellEditable(int row, int column) {
        return model.isCellEditable(toModelRow(row), column);
    }
    public Object getValueAt(int row, int column) {
    	
        return model.getValueAt(toModelRow(row), column);
    }
    /**
     * The write goes to the model, whose event then reaches ModelChangeListener, which decides
     * whether to re-sort.
     */
    public void setValueAt(Object value, int row, int column) {
        model.setValueAt(value, toModelRow(row), column);
    }

    
    // The mouse listener needed for the table header.
    private class HeaderClickListener extends MouseAdapter {
        /**
         * The click's x position gives a view column, which is converted to a model column because
         * sort keys store model indexes; a click outside every column does nothing.
         */
        public void mouseClicked(MouseEvent e) {
            TableColumnModel columnModel = ((JTableHeader)e.getSource())
                .getColumnModel();
            int viewColumn = columnModel.getColumnIndexAtX(e.getX());
            int column = viewColumn == -1 ? 
                -1 : columnModel.getColumn(viewColumn).getModelIndex();
            if (column != -1) {
                // The order is read before clearSortKeys so the clicked column keeps cycling; with
                // Ctrl held the other keys are kept and this column becomes an additional key.
                int status = getSortOrder(column);
                if (!e.isControlDown()) {
                	clearSortKeys();
                }
                // Cycle unsorted(0) -> ascending(1) -> descending(-1); shift reverses
                status = ((status + (e.isShiftDown() ? -1 : 1)) + 4) % 3 - 1;
                // Worked cycle: 0→(0+1+4)%3−1=1, 1→6%3−1=−1, −1→4%3−1=0; with Shift 0→−1, −1→1,
                // 1→0. The +4 keeps the dividend non-negative.
                setSortOrder(column, status);
            }
        }
    }
    
    // The model listener synchronizes any model changes with this model and
    // clears any caches kept.
    private class ModelChangeListener implements TableModelListener {
        public void tableChanged(TableModelEvent e) {
            // With no keys, view rows equal model rows, so the event is forwarded unchanged once
            // the caches are dropped, since the row count may have changed.
            if (!isSorting()) {
                clearCache();
                fireTableChanged(e);
                return;
            }
            // HEADER_ROW marks a structure change; the keys are cleared because their columns may
            // differ, and the original event is then forwarded so the JTable rebuilds its columns.
            if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
                // Nuke everything
            	clearSortKeys();
                fireTableChanged(e); // the top level event
                return;
            }
            int column = e.getColumn();
            // A one-row edit in a column without a key cannot change the row order, so only the
            // row index is translated; this path needs modelToView already built and otherwise
            // falls through.
            if (e.getFirstRow() == e.getLastRow() && column != TableModelEvent.ALL_COLUMNS 
                    && getSortOrder(column) == UNSORTED && modelToView != null) {
                int view = buildModelToView()[e.getFirstRow()];
                fireTableChanged(new TableModelEvent(RowMapper.this,
                    view, view, column, e.getType()));
                return;
            }
            // Inserts, deletes, multi-row changes and edits to sorted columns all rebuild the
            // caches and fire a full data change.
            clearCache();
            fireTableDataChanged();
            if(table!=null){
            	table.repaint();
            }
        }
    }
    private static class SortKey {
        private int column;
        private int order;
        public SortKey(int column, int order) {
            this.column = column;
            this.order = order;
        }
    }
    // The RowRef provides a Comparable object suited for sorting.
    private class RowRef implements Comparable {
        private int index;
        public RowRef(int index) {
            this.index = index;
        }
        /**
         * Compares two model rows key by key and returns the first nonzero result, negated for
         * DESCENDING. Null ranks below non-null before negation, so nulls come first ascending and
         * last descending.
         */
        public int compareTo(Object o) {
            int row1 = index;
            int row2 = ((RowRef)o).index;
            for (Iterator it = sortKeys.iterator(); it.hasNext();) {
                SortKey key = (SortKey)it.next();
                int column = key.column;
                Object o1 = model.getValueAt(row1, column);
                Object o2 = model.getValueAt(row2, column);
                int comparison = 0;
                if (o1 == null && o2 == null) {
                    comparison = 0;
                } else if (o1 == null) {
                    comparison = -1;
                } else if (o2 == null) {
                    comparison = 1;
                } else {
                    comparison = getColumnComparator(column).compare(o1, o2);
                }
                if (comparison != 0) {
                    return key.order == DESCENDING ? -comparison : comparison;
                }
            }
            return 0;
        }
    }
    private class HeaderRenderer implements TableCellRenderer {
        private TableCellRenderer delegate;
        public HeaderRenderer(TableCellRenderer delegate) {
            this.delegate = delegate;
        }
        public Component getTableCellRendererComponent(JTable table, Object value, 
                boolean isSelected, boolean hasFocus, int row, int column) {
            Component c = delegate.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            if (c instanceof JLabel) {
                JLabel l = (JLabel)c;
                l.setHorizontalTextPosition(JLabel.LEFT);
                // The renderer receives a view column, converted here because keys use model
                // columns; the icon size follows the font size and the text sits left of it.
                // Non-JLabel components are returned without an icon.
                int modelColumn = table.convertColumnIndexToModel(column);
                l.setIcon(getSortIcon(modelColumn, l.getFont().getSize()));
            }
            return c;
        }
    }
    private static class SortIcon implements Icon {
        private boolean ascending;
        private int size;
        private int depth;

        public SortIcon(boolean ascending, int size, int depth) {
            this.ascending = ascending;
            this.size = size;
            this.depth = depth;
        }        
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Color color = c == null ? Color.GRAY : c.getBackground();
            // Half the icon size, shrunk by 0.8 per priority level after integer division: size 12
            // gives 6 at depth 0, 4 at depth 1 (4.8) and 3 at depth 2.
            int dx = (int)(size/2*Math.pow(0.8, depth));
            int dy = ascending ? dx : -dx;
            // When the flag is true, the apex is dy pixels below the base, so the triangle points
            // down; the base is raised by dy to keep it inside the icon.
            y = y + 5*size/6 + (ascending ? -dy : 0);
            int shift = ascending ? 1 : -1;
            g.translate(x, y);

            // Left diagonal.
            g.setColor(color.darker());
            // Each diagonal is drawn twice, one pixel apart along the shift direction, making the
            // edge two pixels thick.
            g.drawLine(dx/2, dy, 0, 0);
            g.drawLine(dx/2, dy+shift, 0, shift);

            // Right diagonal.
            g.setColor(color.brighter());
            g.drawLine(dx/2, dy, dx, 0);
            g.drawLine(dx/2, dy+shift, dx, shift);

            // Horizontal line.
            if (ascending)
                g.setColor(color.darker().darker());
            else
                g.setColor(color.brighter().brighter());
            g.drawLine(dx, 0, 0, 0);

            g.setColor(color);
            // Undoes the translate because the Graphics object is shared with the rest of the
            // header's painting.
            g.translate(-x, -y);
        }
        public int getIconWidth() {
            return size;
        }
        public int getIconHeight() {
            return size;
        }
    }
    public RowHeightTable getTable() {
        return table;
    }
    /**
     * When set, the table is repainted on refresh and on full model changes; when null, only the
     * header is repainted.
     */
    public void setTable(RowHeightTable table) {
        this.table = table;
    }
}
