/*
 * Shows test environments, their criteria and their recorded runs as a three-level Swing tree.
 * Getting started and average scores entries sit at the top, and Leitner data and the progress
 * report sit at the end. The constructor builds the nodes from the user data store, then the
 * menus, model and tree, and expands every row. update observes changed, deleted and created
 * events, and places created criteria and runs by looking up their environment and criteria by
 * name. Popup menus come from a per-type table built once, with shared items whose text and
 * enabled state are adjusted for each node.
 */
package app.ui.review;

import app.ui.ComponentFactory;
import app.ui.ContentType;
import app.ui.BankObservable;
import app.bank.BankDocument;
import app.bank.TestEnvironment;
import app.bank.QuestionSelection;
import app.progress.ProgressReport;
import app.progress.QuestionProgress;
import app.progress.TestAttempt;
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
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class TestResultsTree extends TreeController
{
	JTree tree;
	DefaultTreeModel treeModel;
	/**
	 * One popup per ContentType; node types missing from this map get no menu.
	 */
	HashMap popups = new HashMap(6);
	NodeCellRenderer cellRenderer = new NodeCellRenderer();
	JScrollPane scrollPane;
	//
	NavNode rootNode = new NavNode("",ContentType.ALL,true);
	//
	JMenuItem openItem;
	JMenuItem deleteItem;
	JMenuItem createEnvItem;
	JMenuItem createCriteriaItem;
	JMenuItem takeTestItem;
	JMenuItem changeFolderItem;
	JMenuItem expandCollapseItem;
	JMenuItem addToReportItem;
	//
	public TestResultsTree(BankDocument prob,UserDataStore sess)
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
	private void initNodes()
	{
		// The root is reused: its children are cleared and rebuilt, so update can call this again
		// on a full change.
		rootNode.setUserObject(problem);
		rootNode.removeAllChildren();
		//
		NavNode node,node1,node2;
		List l,m,runs;
		Iterator iter1,iter2,iter3;
		//
		l = session.getTestEnvironments();
		//
		// Put this first
		node = new NavNode("Getting Started",ContentType.GETTINGSTARTED,false);
		rootNode.add(node);
		//
		node = new NavNode("Average Scores",ContentType.AVGSCORES,false);
		rootNode.add(node);
		//
		iter1 = l.iterator();
		while (iter1.hasNext())
		{
			TestEnvironment env = (TestEnvironment)iter1.next();
			node1 = new NavNode(env,ContentType.TESTENV,true);
			rootNode.add(node1);
			m = session.getTestCriterias(env);
			iter2 = m.iterator();
			while (iter2.hasNext())
			{
				//find matching criterias
				QuestionSelection crit = (QuestionSelection)iter2.next();
				node2 = new NavNode(crit,ContentType.TESTCRITERIA,true);
				node1.add(node2);
				runs = session.getTestRuns(env,crit);
				iter3 = runs.iterator();
				while (iter3.hasNext())
				{
					//find test runs
					TestAttempt run = (TestAttempt)iter3.next();
					NavNode node3 = new NavNode(run,ContentType.TESTRUN,false);
					node2.add(node3);
				}
			}
		}
		//
		QuestionProgress leitner = null;
		// If reading Leitner data throws, the message is shown in a dialog and the node is left
		// out; a null result also leaves it out, and the progress report below follows the same
		// rule.
		try {
			leitner = session.getLeitnerData();
		}
		catch (Exception ex) {
			JOptionPane.showMessageDialog(this,ex.getMessage(),"ETS Alert",JOptionPane.ERROR_MESSAGE);
		}
		if (leitner != null) {
			node = new NavNode(leitner,ContentType.LEITNERDATA,false);
			rootNode.add(node);
		}
		//	
		ProgressReport report = null;
		try {
			report = session.getProgressReport();
		}
		catch (Exception ex2) {
			JOptionPane.showMessageDialog(this,ex2.getMessage(),"ETS Alert",JOptionPane.ERROR_MESSAGE);
		}
		if (report != null) {
			node = new NavNode(report,ContentType.PROGRESSREPORT,false);
			rootNode.add(node);
		}
			
	}

	@Override
	public JTree getTree() {return tree;}

	@Override
	public boolean isActionable(NavNode n)
	{
		// Every node except the root counts as actionable.
		if (n != rootNode) return true;
		return false;
	}

	@Override
	public JPopupMenu createPopupMenu(NavNode node)
	{
		JPopupMenu popup = (JPopupMenu)popups.get(node.nodeType);
		// Returns null for types without a menu, such as GETTINGSTARTED, AVGSCORES and
		// LEITNERDATA.
		if (popup == null) return popup;
		// Open and Delete are appended after the fixed items from createMenuItems; the menus are
		// not cleared here, and since Swing keeps a component in one container, adding an item
		// that is already present moves it instead of duplicating it.
		switch (node.nodeType)
		{
			case TESTENV:
				{
					popup.add(openItem);
					popup.add(deleteItem);
					TestEnvironment env = (TestEnvironment)node.getUserObject();
					// One createCriteriaItem serves every environment, so its enabled state and
					// label are set from this environment each time; online environments relabel
					// it Take This Test.
					if (env.isAllowuserstocreatetests())
						createCriteriaItem.setEnabled(true);
					else
						createCriteriaItem.setEnabled(false);
					if (env.isOnline())
						createCriteriaItem.setText("Take This Test");
					else
						createCriteriaItem.setText("Create New Test Criteria");
					if (env.isDeletable())
						deleteItem.setEnabled(true);
					else
						deleteItem.setEnabled(false);
				}
				break;
			case TESTCRITERIA:
				{
					popup.add(openItem);
					popup.add(deleteItem);
					QuestionSelection crit = (QuestionSelection)node.getUserObject();
					if (crit.isDeletable())
						deleteItem.setEnabled(true);
					else
						deleteItem.setEnabled(false);
				}
				break;
			case TESTRUN:
				{
					popup.add(openItem);
					// deleteItem is shared with the other branches, which may have disabled it, so
					// it is re-enabled here for runs.
					deleteItem.setEnabled(true);
					popup.add(deleteItem);
				}
				break;
			case PROGRESSREPORT:
				{
					popup.add(openItem);
				}
				break;
		}
		return popup;
	}

	public void setSubtreeExpanded(TreePath treePath,boolean expand)
	{
		// setup children first
		TreeNode node = (TreeNode)treePath.getLastPathComponent();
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
		setSubtreeExpanded(treePath,!tree.isExpanded(treePath));
	}
	//
	public void update(Observable o, Object arg)
	{
		BankObservable observable = (BankObservable)o;
		NavNode node;
		if ("changed".equals(arg))
		{
			// When no node holds the event value, the root is refreshed instead.
			node = (NavNode)rootNode.findNode(observable.getValue());
			if (node != null)
			{
				// A binder of ALL rebuilds all children and re-expands the tree; any other binder
				// only refreshes how the node is drawn.
				if (observable.binder == ContentType.ALL)
				{
					initNodes();
					treeModel.nodeStructureChanged(node);
					for (int i=0;i<tree.getRowCount();i++) tree.expandRow(i);
				}
				else
				{
					treeModel.nodeChanged(node);
				}
			}
			else treeModel.nodeChanged(rootNode);
		}
		else if ("deleted".equals(arg))
		{
			node = (NavNode)rootNode.findNode(observable.getValue());
			if (node == null) return;
			treeModel.removeNodeFromParent(node);
		}
		else if ("created".equals(arg))
		{
			QuestionSelection criteria;
			TestAttempt run;
			NavNode envNode,criteriaNode;
			//
			switch (observable.binder)
			{
				case TESTENV:
					// insert before the trailing Leitner and progress report children of the root
					node = new NavNode(observable.getValue(),ContentType.TESTENV,true);
					// Scans back from the end past Leitner and report nodes. For example, with
					// children Getting Started, Average Scores, envA, Leitner and Report, index
					// goes 5, 4, 3 and stops at envA, so the new environment is inserted at 3.
					int index = rootNode.getChildCount();
					while ((index > 0) && ((((NavNode)rootNode.getChildAt(index-1)).nodeType == ContentType.LEITNERDATA)
						|| (((NavNode)rootNode.getChildAt(index-1)).nodeType == ContentType.PROGRESSREPORT))) index--;
					treeModel.insertNodeInto(node,rootNode,index);
					// Keeps the root expanded so the new environment row is visible.
					tree.expandPath(new TreePath(treeModel.getPathToRoot(rootNode)));
					break;
				case TESTCRITERIA:
					criteria = (QuestionSelection)observable.getValue();
					// search for testenv node
					envNode = findEnvNode(criteria.getEnvname());
					if (envNode != null)
					{
						node = new NavNode(criteria,ContentType.TESTCRITERIA,true);
						treeModel.insertNodeInto(node,envNode,envNode.getChildCount());
						tree.expandPath(new TreePath(treeModel.getPathToRoot(envNode)));
					}
					break;
				case TESTRUN:
					run = (TestAttempt)observable.getValue();
					// walk the tree to find correct node
					envNode = findEnvNode(run.getEnvname());
					if (envNode != null)
					{
						criteriaNode = findCriteriaNode(envNode,run.getCrtname());
						if (criteriaNode != null)
						{
							node = new NavNode(run,ContentType.TESTRUN,false);
							treeModel.insertNodeInto(node,criteriaNode,criteriaNode.getChildCount());
							tree.expandPath(new TreePath(treeModel.getPathToRoot(criteriaNode)));
						}
					}
					break;
			}
		}
	}
	/**
	 * Scans only the root's direct children of type TESTENV and returns the first whose name
	 * equals the given one, or null if none does.
	 */
	public NavNode findEnvNode(String name)
	{
		int count = rootNode.getChildCount();
		NavNode result = null;
		NavNode node;
		for (int i=0;i<count;i++)
		{
			node = (NavNode)rootNode.getChildAt(i);
			if (node.nodeType == ContentType.TESTENV)
			{
				TestEnvironment env = (TestEnvironment)node.getUserObject();
				if (env.getName().equals(name))
				{
					result = node;
					break;
				}
			}
		}
		return result;
	}
	/**
	 * The same lookup one level down: the first TESTCRITERIA child of the given environment node
	 * with that name, or null.
	 */
	public NavNode findCriteriaNode(NavNode node,String crtName)
	{
		int count = node.getChildCount();
		NavNode result = null;
		NavNode node1;
		for (int i=0;i<count;i++)
		{
			node1 = (NavNode)node.getChildAt(i);
			if ((node1.nodeType == ContentType.TESTCRITERIA)
				&& ((QuestionSelection)node1.getUserObject()).getName().equals(crtName))
			{
				result = node1;
				break;
			}
		}
		return result;
	}

	//
  // Creates the menu items and the popup menu for each node type
  public void createMenuItems()
  {
  	//
  	openItem = new JMenuItem("Open",KeyEvent.VK_O);
  	openItem.addActionListener(this);
  	deleteItem = new JMenuItem("Delete",KeyEvent.VK_D);
  	deleteItem.addActionListener(this);
  	createEnvItem = new JMenuItem("Create New Test Environment",KeyEvent.VK_E);
  	createEnvItem.addActionListener(this);
  	createCriteriaItem = new JMenuItem("Create New Test Criteria",KeyEvent.VK_C);
  	createCriteriaItem.addActionListener(this);
  	takeTestItem = new JMenuItem("Take This Test",KeyEvent.VK_T);
  	takeTestItem.addActionListener(this);
  	changeFolderItem = new JMenuItem("Change Work Folder");
  	changeFolderItem.addActionListener(this);
  	expandCollapseItem = new JMenuItem("Expand/Collapse All");
  	expandCollapseItem.addActionListener(this);
  	addToReportItem = new JMenuItem("Add to Progress Report");
  	addToReportItem.addActionListener(this);
  	//
		JPopupMenu popup;
		//
		popup = new JPopupMenu();
		popup.add(createEnvItem);
		popup.add(changeFolderItem);
		popup.add(expandCollapseItem);
		// The root menu is used as built, because createPopupMenu adds nothing for ALL.
		popups.put(ContentType.ALL,popup);
		//
		popup = new JPopupMenu();
		popup.add(createCriteriaItem);
		// Each menu gets a fresh expand/collapse item, since one component can sit in only one
		// container; the field ends up holding the instance in the criteria menu.
		expandCollapseItem = new JMenuItem("Expand/Collapse All");
  	expandCollapseItem.addActionListener(this);
		popup.add(expandCollapseItem);
		popups.put(ContentType.TESTENV,popup);
		//
		popup = new JPopupMenu();
		popup.add(takeTestItem);
		expandCollapseItem = new JMenuItem("Expand/Collapse All");
  	expandCollapseItem.addActionListener(this);
		popup.add(expandCollapseItem);
		popups.put(ContentType.TESTCRITERIA,popup);
		//
		popup = new JPopupMenu();
		// Runs start with Add to Progress Report; Open and Delete are appended when the menu is
		// requested.
		popup.add(addToReportItem);
		popups.put(ContentType.TESTRUN,popup);
		//
		popup = new JPopupMenu();
		// Empty here; the progress report node gets Open added when its menu is requested.
		popups.put(ContentType.PROGRESSREPORT,popup);
  }

  /**
   * Standalone launch with the system look and feel, showing this tree and the notes tree in two
   * tabs for a bank document and user data folder at fixed local paths.
   */
  public static void main(String[] args) throws Exception
  {
  	UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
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
  	TestResultsTree tree = new TestResultsTree(bank,session);
  	NotesStudyTree tree1 = new NotesStudyTree(bank,session);
  	JScrollPane pane = new JScrollPane(tree);
  	JScrollPane pane1 = new JScrollPane(tree1);
  	JTabbedPane tp = new JTabbedPane();
  	tp.add("Test View",pane);
  	tp.add("Study View",pane1);
  	frame.getContentPane().add(tp);
  	frame.setVisible(true);
	}
}
