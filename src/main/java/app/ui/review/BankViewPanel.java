/*
 * Shows one bank in two tabs: a test-results tree and a notes study tree, both built over the same
 * bank and user data store. setViewModel hands one controller to both trees, and getSelectedNode
 * reads the selection from whichever tab is showing.
 */
package app.ui.review;

import app.bank.BankDocument;
import app.progress.UserDataStore;
import app.ui.ItemHandler;
import app.ui.ComponentFactory;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class BankViewPanel 
	extends JPanel
{
	TestResultsTree testView;
	NotesStudyTree studyView;
	
    JTabbedPane tabs = null;
	
	public BankViewPanel(BankDocument bank, UserDataStore uds)
	{
		super();
		// A static field shared by all NavNode code and set before the trees are built, so
		// creating another panel replaces it for every node.
		NavNode.activeBank = bank;
		testView = new TestResultsTree(bank, uds);
		studyView = new NotesStudyTree(bank, uds);
		JScrollPane p1 = new JScrollPane(testView);
		p1.setBorder(null);
		JScrollPane p2 = new JScrollPane(studyView);
		p2.setBorder(null);
		tabs = new JTabbedPane();
		tabs.add("Test View", p1);
		tabs.add("Study View", p2);		
		tabs.setBorder(null);
		
		
		setLayout(new GridBagLayout());		
		GridBagConstraints cons = ComponentFactory.createConstraintsWithInsets(0,0,1,1,1,1,GridBagConstraints.BOTH);
		// Overrides the factory's insets so the tabs fill the panel edge to edge.
		cons.insets = new Insets(0, 0, 0, 0);
		add(tabs, cons);
		
	}
	
	public void setViewModel(ItemHandler controller)
	{
		testView.setController(controller);
		studyView.setController(controller);
	}

	public static void main(String[] args)
		throws Exception
	{
	    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
	    
	    BankDocument doc = new BankDocument("c:\\temp\\scmad.ets", false, null, 2, 0);
	    JFrame frame = new JFrame();
	    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	    frame.setTitle("asdf");
	    frame.setSize(400, 500);
	    UserDataStore ds = new UserDataStore(doc);
	    ds.setUserDataDir("c:\\temp\\empty");
	    BankViewPanel vp = new BankViewPanel(doc, ds);
	    frame.getContentPane().add(vp);
	    frame.setVisible(true);
	}

	/**
	 * Returns the node selected in the currently shown tab, or null if none.
	 */
	Object getSelectedNode()
	{
		// Index 0 is the Test View tab, added first above. Any other index, including -1 when no
		// tab is selected, falls to the study tree. The last path component is cast to TreeNode,
		// so the trees must hold TreeNode nodes.
		if (tabs.getSelectedIndex() == 0){
			TreePath path = testView.tree.getSelectionPath();
			if (path != null)
				return (TreeNode) path.getLastPathComponent();
		}
		else{
			TreePath path = studyView.tree.getSelectionPath();
			if (path != null)
				return (TreeNode) path.getLastPathComponent();			
		}	
		return null;
	}
}
