/*
 * Shows the user's study material as a Swing tree whose root holds My Notes, Study References,
 * URLs, bank details and missed questions, with each category filled from the user data store. The
 * constructor builds the nodes first, then the menu items and popups, then the model and tree, and
 * expands the whole tree. As an observer, update handles changed, deleted and created events by
 * refreshing, removing or appending nodes through the model, so the view stays in step with the
 * store. Popup menus are refilled per node type from shared menu items, and expand toggles a whole
 * subtree at once.
 */
package app.ui.review;

import app.ui.ComponentFactory;
import app.ui.ContentType;
import app.ui.BankObservable;
import app.bank.BankDocument;
import app.bank.StudyReference;
import app.bank.UrlInfo;
import app.progress.Note;
import app.progress.UserDataStore;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class NotesStudyTree extends TreeController
{
	JTree tree;
	DefaultTreeModel treeModel;
	/**
	 * Maps a node's ContentType to its popup menu; some types share one menu instance, so filling
	 * it for one type replaces what another type left there.
	 */
	HashMap popups = new HashMap(6);
	NodeCellRenderer cellRenderer = new NodeCellRenderer();
	JScrollPane scrollPane;
	//
	NavNode rootNode = new NavNode("",ContentType.ALL,true);
	//
	NavNode myNotesNode;
	/**
	 * Category nodes are kept so update can append created items under the right parent without
	 * searching the tree.
	 */
	NavNode urlsNode;
	NavNode studyRefsNode;
	NavNode missedQuestionsNode;
	//
	JMenuItem openItem;
	JMenuItem deleteNoteItem;
	JMenuItem createNoteItem;
	JMenuItem changeFolderItem;
	JMenuItem addItem;
	JMenuItem removeItem;
	JMenuItem expandAllItem;
	JMenuItem expandCollapseItem;
	//
	public NotesStudyTree(BankDocument prob,UserDataStore sess)
	{
		super(prob,sess);
		//
		initNodes();
		//
		createMenuItems();
		//
		treeModel = new DefaultTreeModel(rootNode);
		tree = ComponentFactory.createTree(treeModel);
		//
		for (int i=0;i<tree.getRowCount();i++) tree.expandRow(i);
		// A JTree shows tooltips only after it is registered with the shared ToolTipManager.
		ToolTipManager.sharedInstance().registerComponent(tree);
		//
		tree.setCellRenderer(cellRenderer);
		tree.setShowsRootHandles(true);
		tree.addMouseListener(this);
    tree.addKeyListener(this);
		//
		scrollPane = ComponentFactory.createScrollPane(tree);
		scrollPane.setBorder(null);
		//
		setLayout(new GridBagLayout());
		GridBagConstraints gc = ComponentFactory.createConstraintsWithInsets(0,0,1,1,1,1,GridBagConstraints.BOTH);
		gc.anchor = GridBagConstraints.WEST;
		gc.insets = new Insets(0,0,0,0);
		add(scrollPane,gc);
	}
	//
	public void setSubtreeExpanded(TreePath treePath,boolean expand)
	{
		// setup children first
		TreeNode node = (TreeNode)treePath.getLastPathComponent();
		// Recurses depth-first, so every descendant path is expanded or collapsed before this
		// node's own path; for a leaf the loop does nothing and expanding a leaf path has no
		// effect in JTree.
		if (node.getChildCount() >= 0) {
			for (Enumeration e = node.children(); e.hasMoreElements(); ) {
				TreeNode n = (TreeNode)e.nextElement();
		  	TreePath path = treePath.pathByAddingChild(n);
		  	setSubtreeExpanded(path,expand);
			}
		}
		if (expand) tree.expandPath(treePath);
	  else tree.collapsePath(treePath);
	}
	@Override
	public void expand(TreePath treePath)
	{
		if ((tree == null) || (treePath == null)) return;
		// Toggles the whole subtree: an expanded path collapses with all its descendants, and a
		// collapsed one expands fully.
		setSubtreeExpanded(treePath,!tree.isExpanded(treePath));
	}

	/**
	 * Clearing the root first lets update call this again for a binder of ALL without duplicating
	 * categories; the category fields are reassigned to the newly built nodes.
	 */
	private void initNodes()
	{
		rootNode.setUserObject(problem);
		rootNode.removeAllChildren();
		//
		NavNode node;
		//
		myNotesNode = new NavNode("My Notes",ContentType.USERNOTES,true);
		rootNode.add(myNotesNode);
		//
		Iterator iter = java.util.Arrays.asList(session.getNotes()).iterator();
		Note note;
		while (iter.hasNext())
		{
			note = (Note)iter.next();
			node = new NavNode(note,ContentType.USERNOTE,false);
			myNotesNode.add(node);
		}
		//
		List l;
		node = new NavNode("Study References",ContentType.STUDYREFS,true);
		rootNode.add(node);
		l = session.getStudyRefs();
		iter = l.iterator();
		while (iter.hasNext())
		{
			StudyReference studyRef = (StudyReference)iter.next();
			NavNode navNode = new NavNode(studyRef,ContentType.STUDYREF,false);
			node.add(navNode);
		}
		// The category is remembered after it is filled, so created events can append to it.
		studyRefsNode = node;
		//
		node = new NavNode("URLs",ContentType.URLS,true);
		rootNode.add(node);
		l = session.getURLInfos();
		iter = l.iterator();
		while (iter.hasNext())
		{
			UrlInfo info = (UrlInfo)iter.next();
			node.add(new NavNode(info,ContentType.URL,false));
		}
		urlsNode = node;
		//
		node = new NavNode("QuestionBank Details",ContentType.BANKMETADATA,false);
		rootNode.add(node);
		//
		node = new NavNode("Missed Questions",ContentType.MISSEDQUESTIONS,false);
		missedQuestionsNode = node;
		rootNode.add(node);
	}

	@Override
	public JTree getTree() {return tree;}

	@Override
	public boolean isActionable(NavNode n)
	{
		// Only the root is excluded; every other node, categories included, counts as actionable.
		if (n == rootNode) return false;
		return true;
	}

	@Override
	public JPopupMenu createPopupMenu(NavNode node)
	{
		JPopupMenu popup = (JPopupMenu)popups.get(node.nodeType);
		// Returns null for any ContentType that has no entry in popups.
		if (popup == null) return popup;
		// The root menu keeps the fixed items added in createMenuItems and is never cleared.
		if (node.nodeType == ContentType.ALL) return popup;
		// Cleared on every call because a Swing component sits in only one container, and the
		// shared items move between menus as different node types are shown.
		popup.removeAll();
		if (node.nodeType == ContentType.USERNOTES)
		{
			popup.add(openItem);
			popup.add(createNoteItem);
			popup.add(expandCollapseItem);
		}
		else if (node.nodeType == ContentType.USERNOTE)
		{
			popup.add(openItem);
			popup.add(createNoteItem);
			popup.add(deleteNoteItem);
		}
		else if ((node.nodeType == ContentType.URLS)
			|| (node.nodeType == ContentType.STUDYREFS))
		{
			popup.add(addItem);
			popup.add(expandCollapseItem);
		}
		else if (node.nodeType == ContentType.STUDYREF)
		{
			popup.add(openItem);
			popup.add(addItem);
			popup.add(removeItem);
			popup.add(expandCollapseItem);
			// The same removeItem serves every type, so its enabled state is reset on each call
			// from whether this reference reports itself removable.
			if (((StudyReference)node.getUserObject()).isRemovable())
			{
				removeItem.setEnabled(true);
			}
			else removeItem.setEnabled(false);
		}
		else if (node.nodeType == ContentType.URL)
		{
			popup.add(openItem);
			popup.add(addItem);
			popup.add(removeItem);
			if (((UrlInfo)node.getUserObject()).isRemovable())
				removeItem.setEnabled(true);
			else
				removeItem.setEnabled(false);
		}
		else if (node.nodeType == ContentType.MISSEDQUESTION)
		{
			// Missed question entries offer only Remove; bank details and the Missed Questions
			// category fall through to the last branch and get only Open.
			popup.add(removeItem);
		}
		else popup.add(openItem);
		return popup;
	}

	public void update(Observable o, Object arg)
	{
		BankObservable observable = (BankObservable)o;
		NavNode node;
		if ("changed".equals(arg))
		{
			// Looks up the node whose user object is the event value; events for unknown values
			// are ignored.
			node = (NavNode)rootNode.findNode(observable.getValue());
			if (node == null) return;
			// A binder of ALL rebuilds every category and re-expands the tree; any other binder
			// only refreshes how the one node is drawn.
			if (observable.binder == ContentType.ALL)
			{
				initNodes();
				treeModel.nodeStructureChanged(node);
				for (int i=0;i<tree.getRowCount();i++) tree.expandRow(i);
			}
			else treeModel.nodeChanged(node);
		}
		else if ("deleted".equals(arg))
		{
			node = (NavNode)rootNode.findNode(observable.getValue());
			if (node == null) return;
			// Removing through the model fires the removal event that the JTree needs to redraw.
			treeModel.removeNodeFromParent(node);
		}
		else if ("created".equals(arg))
		{
			// New items are appended at the end of their category; binders not listed here are
			// ignored.
			switch (observable.binder)
			{
				case USERNOTE:
					node = new NavNode(observable.getValue(),ContentType.USERNOTE,true);
					treeModel.insertNodeInto(node,myNotesNode,myNotesNode.getChildCount());
					break;
				case URL:
					node = new NavNode(observable.getValue(),ContentType.URL,true);
					treeModel.insertNodeInto(node,urlsNode,urlsNode.getChildCount());
					break;
				case STUDYREF:
					node = new NavNode(observable.getValue(),ContentType.STUDYREF,true);
					treeModel.insertNodeInto(node,studyRefsNode,studyRefsNode.getChildCount());
					break;
				case MISSEDQUESTION:
					node = new NavNode(observable.getValue(),ContentType.MISSEDQUESTION,true);
					treeModel.insertNodeInto(node,missedQuestionsNode,missedQuestionsNode.getChildCount());
					break;
			}
		}
	}
	//
  // Creates the menu items and the popup menu for each node type
  public void createMenuItems()
  {
  	//
  	addItem = new JMenuItem("Add",KeyEvent.VK_A);
  	addItem.addActionListener(this);
  	removeItem = new JMenuItem("Remove",KeyEvent.VK_R);
  	removeItem.addActionListener(this);
  	//
  	openItem = new JMenuItem("Open",KeyEvent.VK_O);
  	openItem.addActionListener(this);
  	//
  	deleteNoteItem = new JMenuItem("Delete this Note",KeyEvent.VK_D);
  	deleteNoteItem.addActionListener(this);
  	//
  	createNoteItem = new JMenuItem("Create New Note",KeyEvent.VK_E);
  	createNoteItem.addActionListener(this);
  	//
  	changeFolderItem = new JMenuItem("Change Work Folder");
  	changeFolderItem.addActionListener(this);
  	//
  	expandAllItem = new JMenuItem("Expand/Collapse All");
  	expandAllItem.addActionListener(this);
  	//
  	expandCollapseItem = new JMenuItem("Expand/Collapse All");
  	expandCollapseItem.addActionListener(this);
  	//
		JPopupMenu popup;
		//
		popup = new JPopupMenu();
		popups.put(ContentType.USERNOTES,popup);
		//
		popup = new JPopupMenu();
		popups.put(ContentType.USERNOTE,popup);
		//
		popup = new JPopupMenu();
		// Study References and URLs share one menu, as do single references and URLs below, so
		// createPopupMenu refills it for each type.
		popups.put(ContentType.STUDYREFS,popup);
		popups.put(ContentType.URLS,popup);
		//
		popup = new JPopupMenu();
		popups.put(ContentType.STUDYREF,popup);
		popups.put(ContentType.URL,popup);
		//
		popup = new JPopupMenu();
		popups.put(ContentType.BANKMETADATA,popup);
		//
		popup = new JPopupMenu();
		// The root popup is the only one filled here; the others start empty and are filled when
		// requested.
		popup.add(changeFolderItem);
		popup.add(expandAllItem);
		popups.put(ContentType.ALL,popup);
		//
		popup = new JPopupMenu();
		popups.put(ContentType.MISSEDQUESTIONS,popup);
		popups.put(ContentType.MISSEDQUESTION,popup);
  }

  /**
   * Standalone launch that opens a frame showing this tree for a bank document and a user data
   * folder at fixed local paths.
   */
  public static void main(String[] args) throws Exception
  {
  	BankDocument bank = new BankDocument("c:\\temp\\scmad.ets",
  																						 false,
  																						 null,
  																						 2,
  																						 0);
  	JFrame frame = new JFrame();
  	frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
  	frame.setTitle("asdf");
  	frame.setSize(400,500);
  	UserDataStore session = new UserDataStore(bank);
  	session.setUserDataDir("c:\\temp\\empty");
  	NotesStudyTree tree = new NotesStudyTree(bank,session);
  	JScrollPane pane = new JScrollPane(tree);
  	frame.getContentPane().add(pane);
  	frame.setVisible(true);
	}

}
