/*
 * Shows a bank's questions in a sortable Swing table whose columns are chosen from the bank's
 * section and toughness labels plus type, statement, note, Leitner status, missed count and ID.
 * When the observed bank value changes, update() swaps in the new question list and refreshes the
 * Leitner data, and the inner model resolves each cell by matching its column name. The RowMapper
 * sits between the view and that list, so every view row goes through toModelRow before indexing
 * questions. The visible columns and widths live in the "r_qtable_cn" preference; the column
 * chooser rewrites it and triggers a structure rebuild. Opening a row sends an EDIT ModelEvent to
 * the registered ItemHandler, and the Navigable methods step the selection one row at a time.
 */
package app.ui.review;

import app.browser.util.ViewerSupport;
import app.bank.BankDocument;
import app.bank.BankMetaData;
import app.bank.Question;
import app.bank.Section;
import app.bank.ToughnessLevel;
import app.progress.Note;
import app.progress.QuestionProgress;
import app.progress.UserDataStore;
import app.ui.BankObservable;
import app.ui.BaseTableModel;
import app.ui.ColumnChooser;
import app.ui.DialogUtil;
import app.ui.ItemHandler;
import app.ui.ModelEvent;
import app.ui.Navigable;
import app.ui.ObservingPanel;
import app.ui.RowHeightTable;
import app.ui.RowMapper;
import app.ui.ComponentFactory;
import app.ui.ContentType;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;

/**
 * As an Observer it gets new question lists, as an ActionListener it handles both popup menus, and
 * as a Navigable it lets callers walk rows in view order.
 */
public class QuestionTable2 extends RowHeightTable implements Observer, ActionListener, Navigable {
	/**
	 * Converts between view row indexes, which follow the sort, and indexes into questions.
	 */
	final RowMapper sorter;
	final QuestionTableModel tableModel;
    final JPopupMenu columnMenu;
    public final JMenuItem customizeColumnsItem, removeItem, openItem;
    final ColumnChooser columnChooser;
    private volatile ItemHandler questionListener;
    /**
     * Visible column names in display order; the model reads it for column count and names, so it
     * is replaced as a whole array on the event thread.
     */
    private volatile String[] columnNames;
    volatile JPopupMenu rowMenu;
    /**
     * Its keys are every column the user may pick and are handed to the column chooser; a HashMap
     * keeps no order and merges duplicate names.
     */
    private final HashMap columnMethods=new HashMap();
    ObservingPanel parent;
    
    final BankDocument questionBank;
    final UserDataStore studyData;
    /**
     * Maps whatever Question.getToughness returns to a ToughnessLevel; a missing key is shown as
     * "Unspecified".
     */
    final HashMap toughnessMap;
    /**
     * Stays null until the first update() call, which fills it from studyData.
     */
    volatile QuestionProgress leitnerData=null;
    /**
     * Questions in model order; row indexes in the model refer to this list.
     */
    public List questions=new ArrayList();
    SimpleDateFormat dateFormat=new SimpleDateFormat("dd MMM, yy HH:ss");
    /**
     * Indexed by the Leitner box number, so a box of 2 shows "Level 2"; a question with no box
     * shows index 0.
     */
    static final String[] leitnerLabels={"Unlearned", "Level 1",
            "Level 2", "Learned"};

    
    /**
     * Order matters here: columnNames must be loaded before the model is built because the model
     * reads it, and setModel must run before fitColumnWidths so the columns already exist.
     */
    public QuestionTable2(ObservingPanel parent,BankDocument questionBank,
            UserDataStore studyData) {
    	this.questionBank=questionBank;
    	this.studyData=studyData;
    	// The toughness map is read once, so later changes to the bank's levels are not reflected.
    	toughnessMap=(HashMap)questionBank.getToughnessLevels().getValue();
    	this.parent=parent;
        
    	columnNames=loadColumnNames();
    	// Builds the full set of pickable columns from the same default list that loadColumnNames
    	// falls back on.
    	for(String name : (questionBank.getSectionLabel()+","+questionBank.getToughnessLabel()+",Type,Problem Statement,My Note,Leitner Status,Missed Count,ID").split(",")) columnMethods.put(name,null);
        columnChooser=new ColumnChooser(columnMethods.keySet());
        // Marks the currently shown columns as selected in the chooser so the dialog opens with
        // the present layout.
        columnChooser.moveToSelected(columnNames);
        columnMenu=new JPopupMenu();
        customizeColumnsItem=new JMenuItem("Customize Columns");
        columnMenu.add(customizeColumnsItem);
        customizeColumnsItem.addActionListener(this);
        rowMenu=new JPopupMenu();
        removeItem=new JMenuItem("Remove");
        openItem=new JMenuItem("Open");
        rowMenu.add(openItem);
        rowMenu.add(removeItem);
        openItem.setEnabled(false);
        removeItem.setEnabled(false);
        removeItem.addActionListener(this);
        openItem.addActionListener(this);
        tableModel=new QuestionTableModel();
        sorter=new RowMapper(tableModel);
        this.setModel(sorter);
        this.setAutoCreateColumnsFromModel(true);
        this.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // The columns exist at this point because setModel builds them from the model while
        // auto-create is on.
        fitColumnWidths();
        sorter.setHeader(this.getTableHeader());
        getTableHeader().setComponentPopupMenu(columnMenu);
        setBackground(Color.white);
        // Popup triggers are checked on both press and release because platforms differ on which
        // of the two reports isPopupTrigger.
        addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent mouseEvent) {
                if (mouseEvent.isPopupTrigger()) {
                    showPopup(mouseEvent);
                }
            }
            public void mouseReleased(MouseEvent mouseEvent) {
                if (mouseEvent.isPopupTrigger()) {
                    showPopup(mouseEvent);
                }
            }
            public void mouseClicked(MouseEvent mouseEvent) {
                if(mouseEvent.getClickCount()==2) {
                    openSelected();
                }
            }
            public void showPopup(MouseEvent mouseEvent) {
                int x = mouseEvent.getX();
                int y = mouseEvent.getY();
                // The row menu appears only over a row; the click does not change the selection,
                // so Open acts on whatever row is already selected.
                if(rowAtPoint(mouseEvent.getPoint())!=-1) {
                	rowMenu.show(QuestionTable2.this, x, y);
                }
            }
        });
        addKeyListener(new KeyAdapter() {
            public void keyTyped(KeyEvent ke) {
                // keyTyped gives a character, so it is compared with the char value of VK_ENTER,
                // which is the newline character.
                if(ke.getKeyChar() == KeyEvent.VK_ENTER) {
                    openRow(getSelectedRow());
                }
            }
        });
    }

    /**
     * Widths and names come from the same stored string, so width i belongs to column i; an empty
     * or unparsable width falls back to 100.
     */
    private void fitColumnWidths() {
        int[] columnWidths=loadColumnWidths();
        int columnCount=getColumnCount();
        for(int i=0;i<columnCount;i++) {
            getColumnModel().getColumn(i).setPreferredWidth(columnWidths[i]);
        }
    }
    
    /**
     * Strips any ":width" suffix, so the stored value "Type:80,ID" gives ["Type","ID"]. Because
     * the test is index>0, an entry that starts with ':' is kept whole.
     */
    public String[] loadColumnNames() {
    	String[] columnNamesAndWidths=ViewerSupport.settings.prefs.get("r_qtable_cn",
    	    		questionBank.getSectionLabel()+","+questionBank.getToughnessLabel()+","
    	    		+"Type,Problem Statement,My Note,Leitner Status,Missed Count,ID").split(",");
    	// each entry is either "name" or "name:width"
    	for(int i=0;i<columnNamesAndWidths.length;i++) {
    		int index=columnNamesAndWidths[i].indexOf(':');
    		if(index>0) {
    			columnNamesAndWidths[i]=columnNamesAndWidths[i].substring(0,index);
    		}
    	}
    	return columnNamesAndWidths;
    }
    
    /**
     * Every column defaults to 100, so "Type:80,ID" gives [80,100]; a bad number such as "Type:x"
     * is caught and left at 100.
     */
    public int[] loadColumnWidths() {
    	String[] columnNamesAndWidths=ViewerSupport.settings.prefs.get("r_qtable_cn",
    			questionBank.getSectionLabel()+","+questionBank.getToughnessLabel()+","
    			+"Type,Problem Statement,My Note,Leitner Status,Missed Count,ID").split(",");
    	int[] columnWidths=new int[columnNamesAndWidths.length];
    	for(int i=0;i<columnNamesAndWidths.length;i++) {
    		columnWidths[i]=100;
    		try{
	    		int index=columnNamesAndWidths[i].indexOf(':');
	    		if(index>0) {
	    		columnWidths[i]=Integer.parseInt(columnNamesAndWidths[i].
	    				substring(index+1));
	    		}
    		} catch(Exception exe) {
    		}
    	}
    	return columnWidths;
    }

    public void openSelected() {
        openRow(getSelectedRow());
    }
    
    
    /**
     * row is a view index and may be -1 when nothing is selected; it is mapped through the sorter
     * before the list is read.
     */
    private void openRow(int row) {
        if(row!=-1) {
        	final int index=sorter.toModelRow(row);
        	Question question=(Question)this.questions.get(index);
            if(question!=null) {
            	editQuestion(question);
            }
        }
    }
    
    /**
     * The event is handled on a new thread, so the listener runs off the event dispatch thread;
     * with no listener registered nothing happens.
     */
    private void editQuestion(final Question question) {
        if(questionListener!=null) {
            (new Thread() {
                public void run() {
                	ModelEvent modelEvent=new ModelEvent(ModelEvent.EventType.EDIT,
                			ContentType.QUESTION, parent, null,null,question);
                	getQuestionListener().handleEvent(modelEvent);
                }
            }).start();
        }        
    }


    /**
     * Replaces the list by reference and refreshes the Leitner data before firing, so repainted
     * cells read the new state; fireTableDataChanged redraws every row.
     */
    public void update(Observable observable,Object object) {
    	questions=(ArrayList)((BankObservable)observable).getValue();
    	leitnerData=studyData.getLeitnerData();
        tableModel.fireTableDataChanged();
    }
    
    public void actionPerformed(ActionEvent actionEvent) {
        if(actionEvent.getSource()==customizeColumnsItem) {
            // The new column set is applied only when the dialog call returns true.
            if(DialogUtil.showDialogWithLabel(this,columnChooser,
                    "Column Chooser",null,null)) {
                (new Thread() {
                    public void run() {
                        List checkedColumns=columnChooser.getSelectedItems();
                        final String[] checkedNames=new String[checkedColumns.size()];
                        StringBuffer columnPreference=new StringBuffer();
                        int index=0;
                        for(Object column : checkedColumns) {
                            checkedNames[index++]=(String)column;
                            // Names are saved with a trailing comma and no widths, e.g.
                            // "Type,ID,". split drops the trailing empty entry, so the next load
                            // gives ["Type","ID"] with widths of 100 each.
                            columnPreference.append(column+",");
                        }
                        ViewerSupport.settings.prefs.put("r_qtable_cn",
                                columnPreference.toString());
            			// The swap and the structure event go to the event thread, where
            			// fireTableStructureChanged rebuilds the columns from the new names.
            			SwingUtilities.invokeLater(new Runnable(){
            				public void run() {
                                columnNames=checkedNames;
                                tableModel.fireTableStructureChanged();
            				}
            			});
                    }
                }).start();
            }
        } else if(actionEvent.getSource()==openItem) {
            openSelected();
        } else if(actionEvent.getSource()==removeItem) {
        }
    }
    
    /**
     * Standalone window for trying the table; its button fires a structure change to rebuild the
     * columns.
     */
    public static void main(String[] args) throws Exception {
        new BankDocument("c:\\temp\\scmad.ets",false,null,2,0);
        ViewerSupport.settings=AppPreferences2.getInstance();
        final JFrame frame=new JFrame();
        frame.setTitle("asdf asdf");
        frame.setSize(400,400);
        final QuestionTable2 table=new QuestionTable2(null,null,null);
        frame.getContentPane().add(ComponentFactory.createScrollPane(table),
                BorderLayout.CENTER);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        JButton button=new JButton("asdf");
        frame.add(button,BorderLayout.SOUTH);
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                table.tableModel.fireTableStructureChanged();
            }
        });
        frame.setVisible(true);
    }
    
    /**
     * Keeps the table it was built for; every callback is empty, so column events it receives have
     * no effect.
     */
    public class ColumnListener implements TableColumnModelListener {
        JTable table;
        
        public ColumnListener(JTable table) {
            this.table=table;
        }
        
        public void columnAdded(TableColumnModelEvent tableColumnModelEvent) {
        }
        
        public void columnRemoved(TableColumnModelEvent tableColumnModelEvent) {
        }
        
        public void columnMoved(TableColumnModelEvent tableColumnModelEvent) {
        }
        
        public void columnMarginChanged(ChangeEvent changeEvent) {
        }
    
        public void columnSelectionChanged(ListSelectionEvent listSelectionEvent) {
        }
    }

    /**
     * Reads the outer table's columnNames, questions, studyData and leitnerData directly; row
     * arguments here are model indexes.
     */
    private class QuestionTableModel extends BaseTableModel {
        BankObservable observable;
        String qidPrefix="";

        public QuestionTableModel() {
            // The ID prefix is read once, when the model is created.
            qidPrefix=((BankMetaData)questionBank.getBankMetaData().getValue()).getQidPrefix();
        }

        @Override
        public String getColumnName(int column) {
            return columnNames[column];
        }

        @Override
        public int getRowCount() {
            // A null list is shown as an empty table instead of failing.
            if(questions==null) {
                return 0;
            }
            return questions.size();
        }

        @Override
        public int getColumnCount() {
            return columnNames.length;
        }

        /**
         * Cells are resolved by comparing the column name in a fixed order, with the bank's
         * section and toughness labels checked first. If the section label were "Type", that
         * column would show sections, not question types.
         */
        @Override
        public Object getValueAt(int row, int column) {
            Question question=(Question)questions.get(row);
            String columnName=columnNames[column];
            Method method=(Method)columnMethods.get(columnName);
            String unknownValue="Unknown("+row+", "+column+")";
            // Only the first section found is shown; a question with no section shows
            // "Miscellaneous".
            if(columnName.equals(questionBank.getSectionLabel())) {
                ArrayList sectionsForQuestion=questionBank.getSectionsForQuestion(question);
                if(sectionsForQuestion!=null && sectionsForQuestion.size()!=0) {
                    return ((Section)sectionsForQuestion.get(0)).getName();
                }
                return "Miscellaneous";
            }
            if(columnName.equals(questionBank.getToughnessLabel())) {
                ToughnessLevel toughnessLevel=(ToughnessLevel)toughnessMap.get(question.getToughness());
                return toughnessLevel==null ? "Unspecified" : toughnessLevel.getName();
            }
            if(columnName.equals("Type")) {
                return question.getType();
            }
            if(columnName.equals("Problem Statement")) {
                return question.getProblemstatement();
            }
            if(columnName.equals("My Note")) {
                Note note=studyData.getNote(question.getQid());
                return note==null ? "" : note.getTitle()+" : "+note.getValue();
            }
            // Removes the prefix and one more separator character, so with prefix "Q" the ID
            // "Q-12" shows as "12".
            if(columnName.equals("ID")) {
                String qid=question.getQid();
                if(qid.startsWith(qidPrefix)) {
                    qid=qid.substring(qidPrefix.length()+1);
                }
                return qid;
            }
            if(columnName.equals("Missed Count")) {
                // Relies on leitnerData having been set by update() before this column is drawn.
                Integer missedCount=leitnerData.getMissedCount(question.getQid());
                return missedCount==null ? "" : missedCount;
            }
            if(columnName.equals("Leitner Status")) {
                Integer leitnerBox=leitnerData.getLeitnerBox(question.getQid());
                return leitnerBox==null ? leitnerLabels[0] : leitnerLabels[leitnerBox.intValue()];
            }
            // A name that matches no branch shows its coordinates, e.g. "Unknown(3, 5)".
            return unknownValue;
        }
    }

	public ItemHandler getQuestionListener() {
		return questionListener;
	}

	public void setQuestionListener(ItemHandler questionListener) {
		this.questionListener=questionListener;
	}

	/**
	 * False when there is no selection (-1) or the first row is selected.
	 */
	@Override
	public boolean hasPrevious() {
		if(getSelectedRow()<=0) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	public boolean hasNext() {
		// With no selection getSelectedRow is -1, so this is true unless the table has zero rows,
		// where -1 equals 0-1.
		if(getSelectedRow()==getRowCount()-1) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Moves the selection up one view row and returns that row's question, mapped through the
	 * sorter.
	 */
	@Override
	public Object getPrevious() {
        int selectedRow=getSelectedRow();
        if(selectedRow<=0) {
            return null;
        }
        int index=sorter.toModelRow(selectedRow-1);
        Question question=(Question)questions.get(index);
        if(question!=null) {
        	getSelectionModel().setSelectionInterval(selectedRow-1, selectedRow-1);
            return question;
        } else {
            return null;
        }
	}

	@Override
	public Object getNext() {
        // With no selection, selectedRow is -1, so this selects view row 0 and returns its
        // question.
        int selectedRow=getSelectedRow();
        if(selectedRow==getRowCount()-1) {
            return null;
        }
        int index=sorter.toModelRow(selectedRow+1);
        Question question=(Question)questions.get(index);
        if(question!=null) {
        	getSelectionModel().setSelectionInterval(selectedRow+1, selectedRow+1);
            return question;
        } else {
            return null;
        }
	}
	
    /**
     * Checks the index against view rows, then selects that row as a side effect of returning its
     * question.
     */
    public Object get(int index) {
    	if(index>=0 && index<=getRowCount()-1) {
	        int mindex=sorter.toModelRow(index);
	        Question question=(Question)questions.get(mindex);
	    	getSelectionModel().setSelectionInterval(index, index);
	        return question;
    	} else {
    		return null;
    	}
	}
    
    /**
     * Matches by reference, not equals(), and returns the view row of the first match, or -1 if
     * none.
     */
    public int getIndex(Object question) {
    	int size=questions.size();
    	for(int i=0;i<size;i++) {
    		if(questions.get(i)==question) {
    			return sorter.toViewRow(i);
    		}
    	}
    	return -1;
    }

	@Override
	public int getCount() {
		return questions.size();
	}
	
	/**
	 * Selects the first row when nothing is selected; on an empty table row 0 is not less than the
	 * row count, so null is returned.
	 */
	public Object getCurrentObject() {
        int selectedRow=getSelectedRow();
        if(selectedRow==-1) {
            selectedRow=0;
            getSelectionModel().setSelectionInterval(0,0);
        }
        if(selectedRow>=getRowCount()) {
            return null;
        }
        int index=sorter.toModelRow(selectedRow);
		return questions.get(index);
	}
	
	/**
	 * Like getCurrentObject, it selects row 0 when nothing is selected, and it returns 0 even when
	 * the table is empty.
	 */
	public int getCurrentIndex() {
        int selectedRow=getSelectedRow();
        if(selectedRow==-1) {
            selectedRow=0;
            getSelectionModel().setSelectionInterval(0,0);
        }
		return selectedRow;
	}
}
