/*
 * Extends JTree with keyboard shortcuts that expand or collapse the whole subtree under the
 * selected node, and pads every row by a shared extra height. Every constructor calls
 * registerKeyActions after super, which stores two actions in the ActionMap and binds keys in the
 * default input map, used while the tree has focus. The subtree walk goes through the model's
 * nodes and expects each to be a TreeNode.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class ObjectTree extends JTree {
    private static final String EXPAND_ALL = "expandAll";
	private static final String COLLAPSE_ALL = "collapseAll";
	/**
	 * Shared by every ObjectTree, since it is static; changing it affects all instances.
	 */
	public static int extraRowHeight = 0;
	
	@Override
	public int getRowHeight() {
		// For example, a base height of 16 with extraRowHeight 4 reports 20.
		return super.getRowHeight()+extraRowHeight;
	}

	/**
	 * Expand is bound to Alt+Right, Alt+keypad Right, asterisk with or without Shift, and keypad
	 * multiply; collapse to Alt+Left, Alt+keypad Left, minus and keypad subtract.
	 */
	protected void registerKeyActions() {
		 //Action for expanding a subtree...
	    Action expandAction = new AbstractAction(EXPAND_ALL) {
	        public void actionPerformed(ActionEvent ae) {
	            // The action's source is the tree whose binding fired; with nothing selected the
	            // path is null, so setSubtreeExpanded returns at once.
	            ObjectTree tree = (ObjectTree)ae.getSource();
	            TreePath path = tree.getSelectionPath();
	            setSubtreeExpanded(tree, path, true);
	        }
	    };
	    //Store action in ActionMap for later reference
	    getActionMap().put(expandAction.getValue(Action.NAME), 
	                       expandAction);

	    //Assign keystrokes for action
	    getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_KP_RIGHT, 
	        InputEvent.ALT_MASK), EXPAND_ALL);
	    getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 
	        InputEvent.ALT_MASK), EXPAND_ALL);
	    getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ASTERISK,
	        0), EXPAND_ALL);
	    getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ASTERISK,
	        InputEvent.SHIFT_MASK), EXPAND_ALL);
	    getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_MULTIPLY,
    	        0), EXPAND_ALL);

	    //Action for collapsing a subtree...
	    Action collapseAction = new AbstractAction(COLLAPSE_ALL) {
	        public void actionPerformed(ActionEvent ae) {
	            ObjectTree tree = (ObjectTree)ae.getSource();
	            TreePath path = tree.getSelectionPath();
	            setSubtreeExpanded(tree, path, false);
	        }
	    };
	    //Store action in ActionMap for later reference
	    getActionMap().put(collapseAction.getValue(Action.NAME), 
	                       collapseAction);

	    //Assign keystrokes for action
	    getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_KP_LEFT,
	        InputEvent.ALT_MASK), COLLAPSE_ALL);
	    getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT,
	        InputEvent.ALT_MASK), COLLAPSE_ALL);
	    getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS,
		        0), COLLAPSE_ALL);
	    getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT,
		        0), COLLAPSE_ALL);    

	}

	/**
	 * Walks depth-first and handles each node after its children. expandPath also opens a path's
	 * ancestors and has no effect on a leaf, so this order opens or folds every inner node of the
	 * subtree. A node that is not a TreeNode fails the cast.
	 */
	private void setSubtreeExpanded(JTree tree, TreePath path, boolean expand) {
	    if(tree == null || path == null){
	        return;
	    }
	    // Get the node at the end of the path.
	    TreeNode checkNode = (TreeNode) path.getLastPathComponent();
	    if (!checkNode.isLeaf()) {
	      // Traverse children
	      for (Enumeration e = checkNode.children(); e.hasMoreElements();) {
	          TreeNode child = (TreeNode)e.nextElement();
	          setSubtreeExpanded(tree,path.pathByAddingChild(child), expand);
	      }
	    }

	    // Expansion or collapse must be done bottom-up
	    if (expand) {
	      tree.expandPath(path);
	    } else {
	      tree.collapsePath(path);
	    }
	}

	/**
	 * Each constructor mirrors a JTree one, then installs the key bindings.
	 */
	public ObjectTree() {
		super();
		registerKeyActions();
	}

	public ObjectTree(Object[] value) {
		super(value);
		registerKeyActions();
	}

	public ObjectTree(Vector value) {
		super(value);
		registerKeyActions();
	}

	public ObjectTree(Hashtable value) {
		super(value);
		registerKeyActions();
	}

	public ObjectTree(TreeNode root) {
		super(root);
		registerKeyActions();
	}

	public ObjectTree(TreeNode root, boolean asksAllowsChildren) {
		super(root, asksAllowsChildren);
		registerKeyActions();
	}

	public ObjectTree(TreeModel newModel) {
		super(newModel);
		registerKeyActions();
	}

}
