/*
 * Exposes a tree of NavNode objects to Swing through the TreeModel interface, casting each node it
 * is given to NavNode and asking that node for its children, indexes and leaf state. Registered
 * listeners are kept in a list, and one dispatcher forwards each tree event to all of them. The
 * listener field points at that dispatcher while at least one listener is registered and is null
 * otherwise, so a null check on it tells whether anyone is listening.
 */
package app.ui.review;

import app.ui.ContentType;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import app.bank.BankDocument;
import app.progress.UserDataStore;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class BankTreeModel implements TreeModel {
    TreeModelListener listener;
    /**
     * Copy-on-write, so a listener may add or remove listeners while an event is being forwarded
     * without disturbing the loop over the list.
     */
    private final List<TreeModelListener> listeners = new CopyOnWriteArrayList<TreeModelListener>();
    private final TreeModelListener dispatcher = new TreeModelListener() {
      public void treeNodesChanged(TreeModelEvent e) {
        for (TreeModelListener l : listeners) l.treeNodesChanged(e);
      }
      public void treeNodesInserted(TreeModelEvent e) {
        for (TreeModelListener l : listeners) l.treeNodesInserted(e);
      }
      public void treeNodesRemoved(TreeModelEvent e) {
        for (TreeModelListener l : listeners) l.treeNodesRemoved(e);
      }
      public void treeStructureChanged(TreeModelEvent e) {
        for (TreeModelListener l : listeners) l.treeStructureChanged(e);
      }
    };
    /**
     * Root returned by getRoot, created with an empty label.
     */
    NavNode rootNode = new NavNode("",ContentType.ALL,true);
    NavNode unknownNode = new NavNode("Unknown", ContentType.ALL,false);
    BankDocument bank;
      UserDataStore metaData;

    public BankTreeModel(BankDocument bank, UserDataStore metaData) {
      this.bank = bank;
      this.metaData = metaData;
    }

    public void addTreeModelListener(TreeModelListener l) {
      listeners.add(l);
      listener = dispatcher;
    }

    public Object getChild(Object parent, int index) {
      return ( (NavNode) parent).getChildAt(index);
    }

    public int getChildCount(Object parent) {
      return ( (NavNode) parent).getChildCount();
    }

    public int getIndexOfChild(Object parent, Object child) {
      return ( (NavNode) parent).getIndex( (NavNode) child);
    }

    public Object getRoot() {
      return rootNode;
    }

    public boolean isLeaf(Object node) {
      return ( (NavNode) node).isLeaf();
    }

    public void removeTreeModelListener(TreeModelListener l) {
      listeners.remove(l);
      if (listeners.isEmpty()) {
        listener = null;
      }
    }

    public void valueForPathChanged(TreePath path, Object newValue) {
    }
}
