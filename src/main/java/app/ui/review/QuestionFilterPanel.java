/*
 * Builds a search form over a question bank and shows the matching questions in a QuestionTable2
 * beneath it. loadBank fills the toughness and section lists from the bank's id-keyed maps and
 * records the level map in levelsById. Pressing Go runs applyFilters, which starts from the
 * selected sections (or every question) and narrows the collection with each non-empty criterion
 * in turn. It then publishes the result through dataModel, whose observer is the table. The
 * Navigable methods forward to that table, so navigation walks the filtered list on screen.
 */
package app.ui.review;

import app.ui.ComponentFactory;
import app.ui.ItemHandler;
import app.ui.ContentType;
import app.ui.Navigable;
import app.ui.BankObservable;
import app.ui.ObservingPanel;
import app.progress.UserDataStore;
import app.bank.BankDocument;
import app.bank.Question;
import app.bank.ToughnessLevel;
import app.bank.Section;
import app.bank.SpecificPart;
import app.bank.Option;
import app.browser.util.ViewerSupport;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

public class QuestionFilterPanel extends ObservingPanel implements ActionListener, Navigable {
	
	JTextField qidField;
	JTextField textField;
	JTextField titleField;
	JTextField optionField;
	JTextField explanationField;

	JList toughnessList;
	JList sectionList;
	
	/**
	 * Replaced by loadBank; volatile so a bank set from another thread is seen by the event thread
	 * that reads it during filtering.
	 */
	volatile BankDocument bank;
	JButton goButton;
	
	/**
	 * The results table: it observes dataModel, receives the question handler and serves every
	 * Navigable call.
	 */
	final QuestionTable2 questionCursor;
	final BankObservable dataModel = new BankObservable();
	
	/**
	 * Level id to ToughnessLevel, set only by loadBank; applyFilters uses it to turn selected
	 * level names back into ids.
	 */
	volatile HashMap levelsById; 
	
	private JPanel filterPanel;
	private JPanel spacerPanel;

	/**
	 * The store is used only by the table; the lists stay empty until loadBank runs.
	 */
	public QuestionFilterPanel(BankDocument bank, UserDataStore store) {
		setBorder(null);
		
		setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS,ComponentFactory.initialForwardKeys);
		setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS,ComponentFactory.initialBackwardKeys);
		
		qidField = ComponentFactory.createTextField();
		textField = ComponentFactory.createTextField();
		titleField = ComponentFactory.createTextField();
		optionField = ComponentFactory.createTextField();
		explanationField = ComponentFactory.createTextField();
		
		this.bank = bank;
	
		toughnessList = ComponentFactory.createList();
		toughnessList.setModel(new DefaultListModel());
		toughnessList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		
		sectionList = ComponentFactory.createList();
		sectionList.setModel(new DefaultListModel());
		sectionList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		
		goButton = ComponentFactory.createLinkButton("Go");
		goButton.addActionListener(this);
				
		// Must exist before buildLayout, which wraps it in the centre scroll pane.
		questionCursor = new QuestionTable2(this, bank, store);
		
		buildLayout();
		
		// The empty list is stored before the table starts observing, so the table's first data
		// comes from a later notification.
		dataModel.setValue(new ArrayList<Question>(), ContentType.QUESTIONS);
		dataModel.addObserver(questionCursor);
	}
	
	/**
	 * Also hands the handler to the table, so question events from the results reach the same
	 * controller as this panel's.
	 */
	@Override
	public void setController(ItemHandler handler) {
		super.setController(handler);
		questionCursor.setQuestionListener(handler);
	}
	
	private void buildLayout() {
		filterPanel = createFilterPanel();
		
		questionCursor.setBackground(Color.white);
		this.setLayout(new BorderLayout());
		((BorderLayout)this.getLayout()).setVgap(5);
		this.add(filterPanel, BorderLayout.NORTH);
		JScrollPane jsp = ComponentFactory.createScrollPane(questionCursor);
		jsp.getViewport().setBackground(Color.white);
		this.add(jsp, BorderLayout.CENTER);
	}
	
	/**
	 * Labels sit in column 0 and text fields in column 1, the only columns given horizontal
	 * weight; the section and toughness lists sit to their right, each in its own scroll pane.
	 */
	private JPanel createFilterPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());

		// label for QID
		GridBagConstraints gc = ComponentFactory.createConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.NONE);
		gc.anchor = GridBagConstraints.WEST;
		panel.add(ComponentFactory.createLabel("QID"), gc);
		
		// text field for qid
		gc = ComponentFactory.createConstraintsWithInsets(1, 0, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL);
		gc.anchor = GridBagConstraints.WEST;
		qidField.setColumns(12);
		panel.add(qidField, gc);
		
		// label for list of sections
		gc = ComponentFactory.createConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.NONE);
		gc.anchor = GridBagConstraints.WEST;
		panel.add(ComponentFactory.createLabel(bank.getSectionLabel()), gc);
		
		// list of sections
		gc = ComponentFactory.createConstraintsWithInsets(3, 0, 1, 3, 1, 0, GridBagConstraints.BOTH);
		gc.anchor = GridBagConstraints.NORTHWEST;
		sectionList.setVisibleRowCount(3);
		panel.add(new JScrollPane(sectionList), gc);

		// label for text
		gc = ComponentFactory.createConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.NONE);
		gc.anchor = GridBagConstraints.WEST;
		panel.add(ComponentFactory.createLabel("Text"), gc);
		
		// text field for text
		gc = ComponentFactory.createConstraintsWithInsets(1, 1, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL);
		gc.anchor = GridBagConstraints.WEST;
		textField.setColumns(12);
		panel.add(textField, gc);
		
		// label for explanation text
		gc = ComponentFactory.createConstraintsWithInsets(0, 2, 1, 1, 0, 0, GridBagConstraints.NONE);
		panel.add(ComponentFactory.createLabel("Explanation Text"), gc);
		
		// text field for explanation text
		gc = ComponentFactory.createConstraintsWithInsets(1, 2, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL);
		gc.anchor = GridBagConstraints.WEST;
		explanationField.setColumns(12);
		panel.add(explanationField, gc);
		
		// label for toughness
		gc = ComponentFactory.createConstraintsWithInsets(2, 1, 1, 1, 0, 0, GridBagConstraints.NONE);
		gc.anchor = GridBagConstraints.WEST;
		// Wrapped in HTML so the entity renders as a down arrow after the bank's own toughness
		// label.
		panel.add(ComponentFactory.createLabel("<html><body>"+bank.getToughnessLabel()+" &#8595;</body></html>"), gc);
		
		// list of toughness levels
		gc = ComponentFactory.createConstraintsWithInsets(2, 2, 1, 2, 1, 0, GridBagConstraints.BOTH);
		gc.anchor = GridBagConstraints.WEST;
		toughnessList.setVisibleRowCount(2);
		panel.add(new JScrollPane(toughnessList), gc);
		
		// label for options
		gc = ComponentFactory.createConstraintsWithInsets(0, 3, 1, 1, 0, 0, GridBagConstraints.NONE);
		gc.anchor = GridBagConstraints.WEST;
		panel.add(ComponentFactory.createLabel("Option Text"), gc);
		
		// option text field
		gc = ComponentFactory.createConstraintsWithInsets(1, 3, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL);
		gc.anchor = GridBagConstraints.WEST;
		panel.add(optionField, gc);
		
		gc = ComponentFactory.createConstraintsWithInsets(3, 3, 1, 1, 0, 0, GridBagConstraints.NONE);
		gc.anchor = GridBagConstraints.WEST;
		panel.add(goButton, gc);
		
		// In BorderLayout.NORTH only the preferred height is kept, so the form stays 120 pixels
		// tall while its width follows the window.
		panel.setPreferredSize(new Dimension(650, 120));
		
		return panel;
	}

	/**
	 * Safe to call again: both lists are cleared first, so a reload neither duplicates entries nor
	 * keeps the old selection.
	 */
	@SuppressWarnings("unchecked")
	public void loadBank(BankDocument bank) {
		this.bank = bank;
		
		levelsById = (HashMap) bank.getToughnessLevels().getValue();
		((DefaultListModel)toughnessList.getModel()).clear();
		// Keys are walked in ascending order through a TreeSet, so rows follow ids, not names:
		// level ids 3, 1, 2 appear as the names of 1, 2, 3.
		Iterator<Integer> tliter = new TreeSet<Integer>(levelsById.keySet()).iterator();
		while (tliter.hasNext()) {
			int key = tliter.next();
			((DefaultListModel)toughnessList.getModel()).addElement(((ToughnessLevel)levelsById.get(key)).getName());
		}
		
		HashMap sections = (HashMap) bank.getSections().getValue();
		((DefaultListModel)sectionList.getModel()).clear();
		Iterator<Integer> sititer = new TreeSet<Integer>(sections.keySet()).iterator();
		while (sititer.hasNext()) {
			int key = sititer.next();
			((DefaultListModel)sectionList.getModel()).addElement(((Section)sections.get(key)).getName());
		}
		
	}
	
	/**
	 * Only the Go button registers this listener.
	 */
	public void actionPerformed(ActionEvent arg0) {
		// filtering reads the Swing components, so it runs on the event thread
		applyFilters();
	}
	
	/**
	 * Criteria combine with AND: each stage removes non-matching questions from the same
	 * collection through its iterator, in the order sections, toughness, qid, text, explanation,
	 * option text. A blank field or empty selection skips its stage.
	 */
	@SuppressWarnings("unchecked")
	private void applyFilters() {
		// Both flags are constant false, so the text and explanation filters take their
		// case-insensitive substring branch.
		final boolean regex = false;
		final boolean matchCase = false;
		
		// select all questions to start off with
		Collection<Question> questions = null;
		
		Object[] selectedSections = sectionList.getSelectedValues();
		if (selectedSections != null && selectedSections.length > 0) {
			questions = bank.getQuestionsForSections(selectedSections);
		} else {
			// No section chosen: copy every question of the bank's map into a fresh list, so
			// removals below leave the map alone.
			HashMap qrefs = (HashMap)bank.getQuestions().getValue();
			questions = new ArrayList<Question>(qrefs.values());
		}
	
		// filter by toughness level
		Object[] selectedToughness = toughnessList.getSelectedValues();
		if (selectedToughness != null && selectedToughness.length > 0) {
			// Selected level names are mapped back to ids; if two levels share a name, both ids
			// are allowed. Selecting a level named "Hard" with id 3 keeps only questions whose
			// getToughness() is 3.
			ArrayList<Integer> allowableLevels = new ArrayList<Integer>(5);
			Iterator<ToughnessLevel> liter = levelsById.values().iterator();
			while (liter.hasNext()) {
				ToughnessLevel l = liter.next();
				// is the name of this level selected?
				for (Object name: selectedToughness) {
					if (name.equals(l.getName())) {
						allowableLevels.add(l.getId());
						break;
					}
				}
			}
			// filter
			Iterator<Question> iter = questions.iterator();
			while (iter.hasNext()) {
				Question q = iter.next();
				if (!allowableLevels.contains(q.getToughness()))
					iter.remove();
			}
		}
		
		// filter by qid
		String qid = qidField.getText();
		// Case-insensitive substring match: typing "ab1" keeps a question whose qid is "QAB12".
		if (qid != null && qid.length() > 0) {
			String lowerQid = qid.toLowerCase();
			Iterator<Question> iter = questions.iterator();
			while (iter.hasNext()) {
				Question q = iter.next();
				if (!q.getQid().toLowerCase().contains(lowerQid))
					iter.remove();
			}
		}

		// filter by question content
		String problemText = textField.getText();
		if (problemText != null && problemText.length() > 0) {
			String pt = problemText.toLowerCase();
			Iterator<Question> iter = questions.iterator();
			if (regex) {
				Pattern pattern = Pattern.compile(problemText);
				while (iter.hasNext()) {
					Question q = iter.next();
					if (!pattern.matcher(q.getProblemstatement()).find()) {
						if (q.getExhibit() == null || q.getExhibit().trim().length() <= 0) {
							iter.remove();
							continue;
						}
						if (!pattern.matcher(q.getExhibit()).find())
							iter.remove();
					}
				}
			} else if (matchCase) {
				while (iter.hasNext()) {
					Question q = iter.next();
					if (!q.getProblemstatement().contains(problemText)) {
						if (q.getExhibit() != null && q.getExhibit().trim().length() != 0) {
							if (q.getExhibit().contains(problemText)) {
								continue;
							}
						}
						iter.remove();
					}
				}
			} else {
				// A question survives if its problem statement contains the text or, failing that,
				// its exhibit does; a null or blank exhibit is never searched.
				while (iter.hasNext()) {
					Question q = iter.next();
					if (!q.getProblemstatement().toLowerCase().contains(pt)) {
						if (q.getExhibit() != null && q.getExhibit().trim().length() != 0) {
							if (q.getExhibit().toLowerCase().contains(pt)) {
								continue;
							}
						}
						iter.remove();
					}
				}
			}
		}

		// filter by explanation text
		String explanationText = explanationField.getText();
		if (explanationText != null && explanationText.length() > 0) {
			String et = explanationText.toLowerCase();
			Iterator<Question> iter = questions.iterator();
			if (regex) {
				Pattern pattern = Pattern.compile(explanationText);
				while (iter.hasNext()) {
					Question q = iter.next();
					if (!pattern.matcher(q.getExplanation()).find()) {
						iter.remove();
					}
				}
			} else if (matchCase) {
				while (iter.hasNext()) {
					Question q = iter.next();
					if (!q.getExplanation().contains(explanationText)) {
						iter.remove();
					}
				}
			} else {
				// Matches the explanation alone, again as a lower-cased substring.
				while (iter.hasNext()) {
					Question q = iter.next();
					if (!q.getExplanation().toLowerCase().contains(et)) {
						iter.remove();
					}
				}
			}
		}
		
		// filter by option text
		String optionText = optionField.getText();
		// Any non-empty option text drops every question that is not MCQ, SCQ or FIB; the rest
		// survive if any option's statement or short comment contains the text.
		if (optionText != null && optionText.length() > 0) {
			String ot = optionText.toLowerCase();
			Iterator<Question> iter = questions.iterator();
			while (iter.hasNext()) {
				Question q = iter.next();
				boolean remove = false;
				// only mcq, scq and fib questions can match option text
				if (q.getType() == Question.QuestionType.MCQ || q.getType() == Question.QuestionType.SCQ || q.getType() == Question.QuestionType.FIB) {
					SpecificPart sp = (SpecificPart) q.getSpecificPart();
					List<Option> options = sp.getOptions();
					remove = true;
					for (Option option : options) {
						String ostmt = option.getStatement();
						String cmt = option.getShortcomment();
						if ((ostmt != null && ostmt.toLowerCase().contains(ot)) ||
							(cmt != null && cmt.toLowerCase().contains(ot))) {
							remove = false;
							break;
						}
					}
				} else {
				    remove = true;
				}
				if (remove) {
					iter.remove();
				}
			}
		}

		// notify table of change to its data set
		ArrayList<Question> tmp = new ArrayList<Question>(questions);
		dataModel.setValue(tmp, ContentType.QUESTIONS);
		dataModel.notifyObservers();
	}
	
	/**
	 * Only arg is read, so o may be null, as in runDemo.
	 */
	@Override
	public void update(Observable o, Object arg) {
		// arg should be the bank; refresh the choices in the level and section filters
		loadBank((BankDocument)arg);
	}

	/**
	 * Opens a window with this panel over a bank read from a local file, with no user data store;
	 * the bottom button's listener does nothing.
	 */
	public static void runDemo(String[] args) throws Exception {
		BankDocument bd = new BankDocument("c:\\temp\\scmad.ets",false,null,2,0);
		Thread.sleep(5000);
		
		ViewerSupport.settings = AppPreferences2.getInstance();
		
		JFrame frame = new JFrame();
		frame.setTitle("asdf");
		frame.setSize(400,400);
		
		QuestionFilterPanel d = new QuestionFilterPanel(bd, null);
		d.update(null,bd);
		frame.add(d, BorderLayout.CENTER);
		
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		JButton b = new JButton("asdf");
		frame.add(b, BorderLayout.SOUTH);
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
			}
		});
		
		frame.setVisible(true);
	}

	/**
	 * Each Navigable method below forwards to the results table, so indexes and counts refer to
	 * the filtered rows.
	 */
	public boolean hasNext() {
		return questionCursor.hasNext();
	}

	public boolean hasPrevious() {
		return questionCursor.hasPrevious();
	}

	public Object getNext() {
		return questionCursor.getNext();
	}

	public Object getPrevious() {
		return questionCursor.getPrevious();
	}

	public Object get(int idx) {
		return questionCursor.get(idx);
	}

	public int getIndex(Object obj) {
		return questionCursor.getIndex(obj);
	}

	public int getCount() {
		return questionCursor.getCount();
	}

	public Object getCurrentObject() {
		return questionCursor.getCurrentObject();
	}

	public int getCurrentIndex() {
		return questionCursor.getCurrentIndex();
	}
}
