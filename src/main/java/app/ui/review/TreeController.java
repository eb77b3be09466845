/*
 * Abstract Swing panel that turns user actions on a tree into ModelEvent dispatches, each carrying
 * the node's type and user object. Subclasses supply the tree, the popup menus, the actionability
 * test and expansion. This class maps menu command strings to event types and opens or edits a
 * node on double-click or Enter. It shows popup menus on platform popup triggers, first selecting
 * the row under the pointer so that the later menu command acts on it. It also implements
 * Navigable stepping by moving the selection one row when the neighbouring row has the same node
 * type.
 */
package app.ui.review;

import app.bank.BankDocument;
import app.progress.UserDataStore;
import app.ui.ComponentFactory;
import app.ui.ContentType;
import app.ui.ItemHandler;
import app.ui.ModelEvent;
import app.ui.Navigable;
import app.ui.ObservingPanel;

import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

//controller handles user interactions and propogate events as required

public abstract class TreeController extends ObservingPanel
                                     implements ActionListener,
                                                Navigable,
                                                KeyListener,
                                                MouseListener
{
    NodeCellRenderer helper = new NodeCellRenderer();
    
    /**
     * Stored by the constructor and visible to subclasses in this package.
     */
    BankDocument problem = null;
    UserDataStore session = null;
    
    ItemHandler model; 
      
    /**
     * The lowercased command is tested in order and the first match wins. "Add to progress report"
     * becomes ADD_TO_PROGRESSREPORT before the add test, "Remove item" becomes DELETE, and "New"
     * or anything starting with "take" becomes NEW. Plain "add" must match exactly. "expand" calls
     * the subclass and dispatches nothing. With no selection, nothing happens.
     */
    public void actionPerformed(ActionEvent event)
    {
        TreePath selected = getTree().getSelectionPath();
        ModelEvent modelEvent = null;
        
        String actionCommand = event.getActionCommand().toLowerCase();
        if (selected != null)
        {
            // Every node in the tree is expected to be a NavNode, otherwise this cast throws.
            NavNode node = (NavNode) (selected.getLastPathComponent());

            if (actionCommand.equals("open"))
            {
                modelEvent = new ModelEvent(ModelEvent.EventType.OPEN, node.nodeType, this, event, null, node.getUserObject());
            }
            else if (actionCommand.contains("add to progress"))
            {
                modelEvent = new ModelEvent(ModelEvent.EventType.ADD_TO_PROGRESSREPORT, node.nodeType, this, event, null, node.getUserObject());
            }
            else if ((actionCommand.contains("delete")) || (actionCommand.contains("remove")))
            {
                modelEvent = new ModelEvent(ModelEvent.EventType.DELETE, node.nodeType, this, event, null, node.getUserObject());
            }
            else if ((actionCommand.contains("create")) || (actionCommand.contains("new")) ||
                     (actionCommand.startsWith("take")) || (actionCommand.equals("add")))
            {
                modelEvent = new ModelEvent(ModelEvent.EventType.NEW, node.nodeType, this, event, null, node.getUserObject());
            }
            else if (actionCommand.contains("work folder"))
            {
                modelEvent = new ModelEvent(ModelEvent.EventType.CHANGE_WORK_FOLDER, node.nodeType, this, event, null, node.getUserObject());
            }
            else if (actionCommand.contains("expand"))
            {
                expand(selected);
            }

        }

        if (modelEvent != null)
        {
            dispatch(modelEvent);
        }
    }
    
    public abstract void expand(TreePath selected) ;
    
    /**
     * Dispatches EDIT for the currently selected node, and does nothing when no row is selected.
     */
    private void editSelected()
    {
        TreePath selected = getTree().getSelectionPath();
        if (selected == null) return;
        NavNode node = (NavNode) (selected.getLastPathComponent());
        dispatch(new ModelEvent(ModelEvent.EventType.EDIT, node.nodeType, this, null, null, node.getUserObject()));
    }
    
    /**
     * getPathForLocation returns null for a point outside any row, and activate ignores a null
     * path.
     */
    public void activateAt(MouseEvent event)
    {
        int x = event.getX();
        int y = event.getY();
        activate(getTree().getPathForLocation(x, y));
    }
    
    /**
     * Only nodes the subclass marks as actionable react. A TESTCRITERIA node dispatches NEW for
     * itself. Any other node goes through editSelected, which acts on the tree's current selection
     * rather than on path.
     */
    private void activate(TreePath path)
    {
        if (path != null)
        {
            NavNode node = (NavNode) (path.getLastPathComponent());
            if (isActionable(node)==true) 
            {
                if (node.nodeType == ContentType.TESTCRITERIA)
                {
                    dispatch(new ModelEvent(ModelEvent.EventType.NEW, node.nodeType, this, null, null, node.getUserObject()));
                }
                else
                {
                    editSelected();
                }
            }
        }
    }

    /**
     * Selecting the row first matters because actionPerformed reads the selection when a menu item
     * fires. A null menu from the subclass means no popup for that node.
     */
    public void showPopup(MouseEvent event)
    {
        int x = event.getX();
        int y = event.getY();
        TreePath path = getTree().getPathForLocation(x, y);
        if (path != null)
        {
            getTree().setSelectionPath(path);
            JPopupMenu menu = createPopupMenu((NavNode) (path.getLastPathComponent()));
            if (menu != null)
            {
                menu.show(getTree(), x, y);
            }
        }
    }

    
    public abstract JTree getTree() ;
    public abstract JPopupMenu createPopupMenu(NavNode node) ;
    public abstract boolean isActionable(NavNode node);
  //END -  popup menu creation/display based on node type
  
    
    public TreeController(BankDocument problem, UserDataStore session)
    {
        this.problem = problem;
        this.session = session;

        // Replaces the panel's focus traversal keys with the forward and backward sets from
        // ComponentFactory.
        this.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, ComponentFactory.initialForwardKeys);
        this.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, ComponentFactory.initialBackwardKeys);        
    }

  //BEGIN:interface - KeyListener
    public void keyPressed(KeyEvent e)  {  }
    
    public void keyReleased(KeyEvent e) {  }
    
    public void keyTyped(KeyEvent e)
    {
	// Enter activates the selected node, the same way a double-click does.
	if (e.getKeyChar() == '\n') activate(getTree().getSelectionPath());
    }
  //END:interface - KeyListener
  
  //BEGIN:interface - MouseListener
    public void mousePressed(MouseEvent e) 
    {
        // The popup trigger is checked on both press and release because platforms differ on which
        // mouse event reports it.
        if (e.isPopupTrigger() == true)
        {
            showPopup(e);
        }        
    }
    
    public void mouseReleased(MouseEvent e)
    {
        if (e.isPopupTrigger() == true)
        {
            showPopup(e);
        }        
    }
    
    public void mouseEntered(MouseEvent e) { }        
    public void mouseExited(MouseEvent e)  { }
    public void mouseClicked(MouseEvent e)
    {
        // Only a click count of exactly 2 activates, so a third rapid click does not trigger it
        // again.
        if (e.getClickCount() == 2) activateAt(e);
    }
  //END:interface - MouseListener
  
  //BEGIN:interface - Navigable
    public Object get(int index)                      { return null; }
    /**
     * These index-based members return fixed values. Stepping relies only on the next and previous
     * methods below.
     */
    public int getIndex(Object o)                     { return 0; }
    public int getCount()                             { return 0; }
    public Object getCurrentObject()                  { return null; }
    public int getCurrentIndex()                      { return 0; }
    
    /**
     * Uses only the first selected row. Returns false when nothing is selected, when that row is
     * row 0, or when the row above has a different node type. For example, at row 4 it returns
     * true only if rows 3 and 4 have equal types.
     */
    public boolean hasPrevious()
    {
        int[] selected = getTree().getSelectionRows();
        if (selected == null || selected.length == 0) return false;
        int m_n = selected[0];

        //if first, there is nothing previous
        if (m_n == 0) return false;
        
        //check previous of same type, then navigate to that
        NavNode currentNode = (NavNode) (getTree().getPathForRow(m_n).getLastPathComponent());
        NavNode previousNode = (NavNode) (getTree().getPathForRow(m_n-1).getLastPathComponent());
        if (currentNode.nodeType == previousNode.nodeType) return true;
        
        return false;
    }
    
    /**
     * Mirror of hasPrevious: the last visible row is getRowCount()-1, and true requires the row
     * below to have the same node type.
     */
    public boolean hasNext()
    {
        int[] selected = getTree().getSelectionRows();
        if (selected == null || selected.length == 0) return false;
        int m_n = selected[0];

        //if last, there is nothing next
        if (m_n == getTree().getRowCount()-1) return false;
        
        //check next of same type, then navigate to that
        NavNode currentNode = (NavNode) (getTree().getPathForRow(m_n).getLastPathComponent());
        NavNode nextNode = (NavNode) (getTree().getPathForRow(m_n+1).getLastPathComponent());
        if (currentNode.nodeType == nextNode.nodeType) return true;
        
        return false;
    }
    
    /**
     * On success the tree selection is replaced by the single next row and that node's user object
     * is returned. In every other case it returns null and leaves the selection unchanged.
     */
    public Object getNext()
    {
        int[] selected = getTree().getSelectionRows();
        if (selected == null || selected.length == 0) return null;
        int m_n = selected[0];

        //if last, there is nothing next
        if (m_n == getTree().getRowCount()-1) return null;
        
        //check next of same type, then navigate to that
        NavNode currentNode = (NavNode) (getTree().getPathForRow(m_n).getLastPathComponent());
        NavNode nextNode = (NavNode) (getTree().getPathForRow(m_n+1).getLastPathComponent());
        if (currentNode.nodeType == nextNode.nodeType)
        {
            getTree().setSelectionRow(m_n + 1);
            return nextNode.getUserObject();
        }
        
        return null;
    }
    
    /**
     * Mirror of getNext. It moves the selection up one row only when that row has the same node
     * type, and returns its user object.
     */
    public Object getPrevious()
    {
        int[] selected = getTree().getSelectionRows();
        if (selected == null || selected.length == 0) return null;
        int m_n = selected[0];

        //if first, there is nothing previous
        if (m_n == 0) return null;
        
        //check previous of same type, then navigate to that
        NavNode currentNode = (NavNode) (getTree().getPathForRow(m_n).getLastPathComponent());
        NavNode previousNode = (NavNode) (getTree().getPathForRow(m_n-1).getLastPathComponent());
        if (currentNode.nodeType == previousNode.nodeType)
        {
            getTree().setSelectionRow(m_n - 1);
            return previousNode.getUserObject();
        }
        
        return null;
    }
  //END:interface - Navigable
}
