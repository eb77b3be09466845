/*
 * Shows the user's missed questions in a sortable table and lets the user remove entries from that
 * list. The bank document supplies a map from question id to question. refreshMissedQuestions
 * walks the stored missed-question ids, keeps those found in the map and publishes them through a
 * BankObservable that the QuestionTable2 view observes. Removing rows edits the stored id list,
 * saves it, then runs the same refresh. Navigation calls go straight to the view, so they follow
 * the rows it shows.
 */
package app.ui.review;

import app.browser.util.ViewerSupport;
import app.ui.ComponentFactory;
import app.ui.ItemHandler;
import app.ui.ContentType;
import app.ui.Navigable;
import app.ui.BankObservable;
import app.ui.ObservingPanel;
import app.bank.BankDocument;
import app.bank.Question;
import app.progress.MissedQuestionList;
import app.progress.UserDataStore;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Observable;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class MissedQuestionsPanel extends ObservingPanel 
	implements ActionListener, Navigable {
	BankDocument test;
	QuestionTable2 view;
	/**
	 * Holds the current question list; the view is registered as its observer in the constructor.
	 */
	BankObservable model = new BankObservable();
	HashMap toughnessLevels;
	/**
	 * Maps question id to Question, taken from the bank in loadTest and used to resolve stored
	 * missed ids.
	 */
	HashMap questionsById;
	JScrollPane scrollPane;
	UserDataStore store;

	private JPanel	topPanel;
	
	private JPanel	bottomPanel;
	
	public MissedQuestionsPanel(BankDocument test, UserDataStore us) {
		setBorder(null);
		setFocusTraversalKeys (java.awt.KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, ComponentFactory.initialForwardKeys);
		setFocusTraversalKeys (java.awt.KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, ComponentFactory.initialBackwardKeys);
		// The bank maps must be loaded before any refresh, since refreshMissedQuestions reads
		// questionsById.
		loadTest(test);
		store = us;
		view = new QuestionTable2(this,test,us);
		initLayout();
		// Starts with an empty list; the view is registered only after this call, so it first
		// receives questions from a later refresh.
		model.setValue(new ArrayList(),ContentType.QUESTIONS);
		model.addObserver(view);
		view.openItem.setEnabled(true);
		view.removeItem.setEnabled(true);
		// Only the remove item is wired to this panel; actionPerformed checks the event source
		// against it.
		view.removeItem.addActionListener(this);
	}
	@Override
	public void setController(ItemHandler itemHandler) {
		super.setController(itemHandler);
		view.setQuestionListener(itemHandler);
	}
	private void initLayout() {
		view.setBackground(Color.white);
		BorderLayout layout = new BorderLayout();
		layout.setVgap(5);
		setLayout(layout);
		
		JScrollPane scrollPane2 = ComponentFactory.createScrollPane(view);
		scrollPane2.getViewport().setBackground(Color.white);
		add(scrollPane2, BorderLayout.CENTER);	
	}	
	

	private JPanel createPanel(){
		JPanel newPanel = new JPanel();
		return newPanel;
	}


	

	public void loadTest(BankDocument test) {
		this.test = test;
		toughnessLevels = (HashMap) test.getToughnessLevels().getValue();
		questionsById = (HashMap) test.getQuestions().getValue();
	}
	
	public void actionPerformed(ActionEvent arg0) {
		if (arg0.getSource() == view.removeItem) {
			// remove the selected questions from the missed list
			int[] rows = view.getSelectedRows();
			// Selected rows are view indexes; toModelRow maps them through the sorter because
			// view.questions is held in model order, and once sorted, view row 0 can be any model
			// row.
			int[] sRows = new int[rows.length];
			for (int i = 0; i < rows.length; i++)
				sRows[i] = view.sorter.toModelRow(rows[i]);
			ArrayList qids = new ArrayList(sRows.length);
			for (int i = 0; i < sRows.length; i++) {
				qids.add(((Question) view.questions.get(sRows[i])).getQid());
			}
			// removeAll drops every occurrence of each selected qid from the stored list.
			store.getMissedQuestions().getQids().removeAll(qids);
			try {
				store.save(store.getMissedQuestions());
			} catch (Exception err) {
				JOptionPane.showMessageDialog(this,
						"The missed questions list could not be saved: " + err.getMessage(),
						"Missed Questions", JOptionPane.ERROR_MESSAGE);
			}
			// Rebuilds the table from the edited list; update ignores both arguments.
			update(null,null);
		}
	}
	private void refreshMissedQuestions() {
		MissedQuestionList list = store.getMissedQuestions();
		
		// keep only the qids that resolve to a question of the bank
		ArrayList temp = new ArrayList(list.getQids().size());
		// Order follows the stored id list, and ids with no question in this bank are skipped: ids
		// [a, x, b] with x unknown give the questions for a and b.
		for (Iterator iter = list.getQids().iterator(); iter.hasNext();) {
			String qid = (String) iter.next();
			Question q = (Question) questionsById.get(qid);
			if ( q != null)
				temp.add(q);
		}
		
		ArrayList copy = new ArrayList(temp);
		// setValue followed by notifyObservers pushes the new list to the view.
		model.setValue(copy,ContentType.QUESTIONS);
		model.notifyObservers();

	}
	
	/**
	 * Any notification, whatever its source or argument, causes a full rebuild from the store.
	 */
	public void update(Observable o, Object arg) {
		
		refreshMissedQuestions();
		
	}
	
	public static void main(String[] args) throws Exception {
		BankDocument test = new BankDocument("c:\\temp\\scmad.ets",false, null, 2, 0);
		ViewerSupport.settings = AppPreferences2.getInstance();
		JFrame f = new JFrame();
		f.setTitle("asdf");
		f.setSize(400,400);
		MissedQuestionsPanel n = new MissedQuestionsPanel(null,null);
		n.update(null,test);
		f.add(n, BorderLayout.CENTER);
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		JButton b = new JButton("asdf");
		f.add(b, BorderLayout.SOUTH);
		b.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent a){
			}
		});
		f.setVisible(true);
	}

	/* list navigator */
	public boolean hasNext() {
		// Navigation delegates to the table view, so order and current position are those the view
		// holds.
		return view.hasNext();
	}

	public boolean hasPrevious() {
		return view.hasPrevious();
	}

	public Object getNext() {
		return view.getNext();
	}

	public Object getPrevious() {
		return view.getPrevious();
	}

	public Object get(int index) {
		return view.get(index);
	}

	public int getIndex(Object o) {
		return view.getIndex(o);
	}

	public int getCount() {
		return view.getCount();
	}

	public Object getCurrentObject() {
		return view.getCurrentObject();
	}

	public int getCurrentIndex() {
		return view.getCurrentIndex();
	}
	

	
}
