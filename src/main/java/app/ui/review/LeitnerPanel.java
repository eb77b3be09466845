/*
 * Builds the Leitner mode screen. It has two question tables in tabs, a help link, and links to
 * start a learning session or clear the stored Leitner history. loadQuestions copies the bank's
 * questions into the shared model that both tables observe. Changes to the Leitner data come back
 * through update and are passed on through that model. Starting a session filters the selected
 * sections' questions by Leitner box, missed count and Last Day Test membership, shuffles them,
 * and opens a question frame on the event thread. The Navigable methods delegate to whichever
 * table's tab is selected.
 */
package app.ui.review;

import app.bank.BankDocument;
import app.bank.BankMetaData;
import app.bank.Question;
import app.bank.TestEnvironment;
import app.progress.QuestionProgress;
import app.progress.TestAttempt;
import app.progress.UserDataStore;
import app.ui.BankObservable;
import app.ui.ComponentFactory;
import app.ui.ContentType;
import app.ui.DialogUtil;
import app.ui.ItemHandler;
import app.ui.ModalDialog;
import app.ui.ModelEvent;
import app.ui.Navigable;
import app.ui.ObservingPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Observable;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * Acts as the controller for its tables, so it implements ItemHandler, and as the navigation
 * source for question frames through Navigable.
 */
public class LeitnerPanel extends ObservingPanel implements ActionListener,Navigable,ItemHandler{
	BankDocument bankDocument;
	QuestionTable2 questionsView;
	QuestionTable leitnerView;
	JTabbedPane tabbedPane;
	/**
	 * Content loaded from the outer controller in setController; this panel observes it, so it
	 * stays null until setController runs.
	 */
	BankObservable leitnerModelData; 
	HashMap unusedMap;
	HashMap questionMap;
	JScrollPane leitnerScroll,questionsScroll;
	UserDataStore leitnerStore;
	JButton helpButton=ComponentFactory.createLinkButton("How to use Leitner System");
	JButton startButton=ComponentFactory.createLinkButton("Start Learning");
	JButton clearButton=ComponentFactory.createLinkButton("Clear Leitner History");
	/**
	 * Holds the question list. The constructor registers both tables on it, so one update reaches
	 * both views.
	 */
	BankObservable model = new BankObservable();

	/**
	 * Created on the first Start Learning click and reused afterwards, so the session choices made
	 * last time stay filled in.
	 */
	SessionParametersPanel parametersDialog;
	private JPanel topPanel;
	private JPanel bottomPanel;
	private LeitnerHelpDialog helpDialog;
	/**
	 * HTML shown in the help dialog's read-only editor pane.
	 */
	public static final String HELP_TEXT="<html><title>Leitner Mode in Acme Exam Trainer</title></head>"+
	"<body style=\"font-family: Verdana; font-size: small;\">"+
"<span style=\"font-weight: bold;\">What is Leitner System?</span><br>Leitner System is a method used to efficiently learn flashcards and was "+
"proposed by German science popularizer Sebastian Leitner in the 1970s. In this method, known as the Leitner system, "+
"flashcards are sorted into groups according to how well you know each one in the Leitner's learning box. When you are "+
"shown a flash card, you try to recall the solution written on a flashcard. If you succeed, you put the card to the next "+
"group/level. But if you fail, you put it back to the first group. Each succeeding group has a longer period of time before "+
"you are required to revisit the cards.<br> <br> "+ 
"For example, suppose you have 3 groups called Group 1, Group 2 and Group 3. The cards in Group 1 "+
"are the ones that you often make mistakes with, and Group 3 contains the cards that you know "+
"very well. You might choose to study the Group 1 cards once a day, Group 2 every 3 days, and "+
"the Group 3 cards every 5 days. If you look at a Group 1 card and get the correct answer, you "+
"\"promote\" it to Group 2. A correct answer with a Group 2 card \"promotes\" that card to "+
"Group 3. If you make a mistake with a Group 2 or Group 3 card, it gets \"demoted\" to the first "+
"level, which forces you to study that card more often.<br> <br> "+ 
"The advantage of this method is that you can focus on the most difficult flashcards, which "+
"remain in the first few groups. The result is, ideally, a reduction in the amount of study "+
"time needed.<br> <br> "+ 
"<span style=\"font-weight: bold;\">How to use Leitner Modein Acme Exam Trainer</span><br>"+
"Acme Exam Trainer allows you to learn in Leitner Mode. Here, Questions are treated as flash cards. When "+
"you first open the Leitner Mode, you will see four columns - Unlearned, Level 1, Level 2, and Learned. All the questions "+
"initially categorized as \"Unlearned\". Click on \"Start Learning\" to start a learning session. You can customize the session to focus on a level, section or duration. If you answer a question correctly, it will be promoted to the next level "+
"and if you answer it wrong, it will be demoted to \"Unlearned\" level.<br> <br> "+
"Depending on how much time you have, your goal should be to move all the questions to \"Learned\" level."+
"However, if you are short on time, you should at least move all the questions to Level 1 or Level 2.<br> <br> "+
 "<span style=\"font-weight: bold;\">Tips on AET Leitner Mode</span><br> <ol>"+
"   <li>Leitner Status of a Question is updated only when you take a test - Standard, Objectivewise, Practice, or Custom test and when "+
"you start a Leitner Learning Session through \"Start Learning\" link on Leitner Mode screen. "+ 
"For example, if you finish a Standard Test and then go to Leitner Mode, you will see that "+
"Questions that you answered correctly have been moved to a higher level and Question that you answered wrong "+
"have been moved to \"Unlearned\" status. This is very useful because by taking Standard Tests, you will "+
"know the level of your preparation and when you are done with Standard Tests, you can go to "+
"Leitner Mode and focus on Questions that you've missed.</li>   "+
  "<li>Leitner Status of a Question is not updated when you view a Question by double clicking on any Question in Question View or Question Search screens.</li>"+
"<li>There are two new options for selecting questions besides Unlearned, Level 1, 2, and Learned.<br><b>Questions Answered Incorrectly</b> includes those questions which were answered incorrectly even if they were subsequently answered correctly.<br/><b>Questions Never Answered Correctly</b> includes those questions which were answered incorrectly but excludes the ones that were subsequently answered correctly.<br/>Both of these modes exclude the questions that were never attempted.</br></li>"+
" </ol> "+
"</body> "+
" </html>";
	

	/** Creates the Leitner mode panel. */
	public LeitnerPanel(BankDocument	bankDocument,UserDataStore store) {
		setBorder(null);
		setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS,ComponentFactory.forwardFocusKeys);
		setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS,ComponentFactory.backwardFocusKeys);
		// Must run before the tables exist, so that the model already holds the question list when
		// the tables are built.
		loadQuestions(bankDocument);
		this.leitnerStore=store;
		questionsView=new QuestionTable2(this,bankDocument,store);
		leitnerView=new QuestionTable(this,bankDocument,store);
		// Both tables observe the same model, so a change to the Leitner data refreshes both tabs.
		model.addObserver(questionsView);
		model.addObserver(leitnerView);
		
		helpButton.addActionListener(this);
		startButton.addActionListener(this);
		clearButton.addActionListener(this);
		buildLayout();
		// The Questions View table's open and remove items are turned off on this screen.
		questionsView.openItem.setEnabled(false);
		questionsView.removeItem.setEnabled(false);

	}
	/**
	 * Must be called after construction, before any data updates arrive, because it is the only
	 * place where leitnerModelData is loaded and observed.
	 */
	@Override
	public void setController(ItemHandler controller)
	{
		super.setController(controller);
		questionsView.setQuestionListener(controller);
		leitnerView.setSession(controller);
		leitnerModelData=controller.loadContent(ContentType.LEITNERDATA,null);
		leitnerModelData.addObserver(this);
	}


	private void buildLayout()
	{
		topPanel = ComponentFactory.createPanel();
		topPanel.add(helpButton);
		questionsView.setBackground(Color.white);
		leitnerView.setBackground(Color.white);
		BorderLayout myLayout=new BorderLayout();
		myLayout.setVgap(5);
		setLayout(myLayout );
		add(topPanel,BorderLayout.NORTH);


		tabbedPane = ComponentFactory.createTabbedPane();
		// This local variable shadows the leitnerScroll field, so the field is never assigned
		// here.
		JScrollPane leitnerScroll = ComponentFactory.createScrollPane(leitnerView);
		leitnerScroll.getViewport().setBackground(Color.white);
		// Tab index 0 is the Leitner View; every navigation method below relies on this order.
		tabbedPane.add("Leitner View",leitnerScroll);

		JScrollPane questionScroll = ComponentFactory.createScrollPane(questionsView);
		questionScroll.getViewport().setBackground(Color.white);
		questionScroll.setBackground(Color.white);
		tabbedPane.add("Questions View", questionScroll);

		this.add(tabbedPane, BorderLayout.CENTER);

		bottomPanel = ComponentFactory.createPanel();
		bottomPanel.add(startButton);
		bottomPanel.add(clearButton);
		add(bottomPanel,BorderLayout.SOUTH);
	}

	/**
	 * Copies the values of the bank's question map into a new list and publishes it to the model
	 * under ContentType.QUESTIONS. The list follows the HashMap's iteration order, not question
	 * order.
	 */
	public void loadQuestions(BankDocument bankDocument)
	{
		this.bankDocument=bankDocument;
		questionMap=(HashMap)bankDocument.getQuestions().getValue();
		ArrayList tempList=new ArrayList(questionMap.size());
		Set ks=questionMap.keySet();
		Iterator itr=ks.iterator();
		while(itr.hasNext())
		{
			Object key=itr.next();
			Object value=questionMap.get(key);
			tempList.add(value);
		}
		
		model.setValue(tempList,ContentType.QUESTIONS);
	}

	/** Handles the help, start and clear buttons. */
	public void actionPerformed(ActionEvent e) {
		if(e.getSource()==clearButton)
		{
			// Clearing resets every question to Unlearned and its missed count to zero. The user
			// must confirm with Yes first.
			String msg="<html>Leitner History is collected whenever you take a test. If you clear<br>this history, all the questions will be reset to \"Unlearned\" status<br>and their missed counts will be reset to zero.<br>Are you sure want to clear Leitner History?</html>";
			int rcode=javax.swing.JOptionPane.showConfirmDialog(LeitnerPanel.this,msg,"AET Alert",javax.swing.JOptionPane.YES_NO_OPTION,javax.swing.JOptionPane.WARNING_MESSAGE);
			if(rcode==javax.swing.JOptionPane.YES_OPTION)
			{
				QuestionProgress leitnerData=leitnerStore.getLeitnerData();
				leitnerData.clearHistory();
				try {
					// The history has already been cleared in memory before the save. If the save
					// fails, the user only sees an error, and the update event below is still
					// sent.
					leitnerStore.save(leitnerStore.getLeitnerData());
				}catch(Exception ne)
				{
					JOptionPane.showMessageDialog(this, "Could not save the cleared Leitner History.", "AET Alert", javax.swing.JOptionPane.ERROR_MESSAGE);
				}
				// Tells listeners that the Leitner data changed so the views reload it.
				dispatch(new ModelEvent(ModelEvent.EventType.MODEL_UPDATED,ContentType.LEITNERDATA,LeitnerPanel.this,null,null,null));
			}
		}else if(e.getSource()==startButton)
		{
				String msg  = TestBankController.questionsWarningPrefix+" Leitner Mode "+TestBankController.questionsWarningSuffix;
				int rcode=JOptionPane.showConfirmDialog(ViewerApp.instance,msg,"Repeated Questions Alert",JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE);
				// Only an explicit No cancels. Closing the confirm dialog goes on to the
				// parameters dialog.
				if(rcode==JOptionPane.NO_OPTION) return;
			if(parametersDialog==null)
				parametersDialog=new SessionParametersPanel(bankDocument);
			boolean rv=DialogUtil.showDialogWithLabel(this, parametersDialog,"Leitner Parameters", "Please specify the following parameters to start a session ...", this);
			if(rv==true)
			{
				int focus=parametersDialog.focusCombo.getSelectedIndex();
				Object sects[]=parametersDialog.sectionList.getSelectedValues();
				// The leading "0" makes an empty field parse as 0, which is rejected just below;
				// "15" becomes "015", which is 15.
				String duration="0"+parametersDialog.durationField.getText();
				int counts=Integer.parseInt(duration);
				if(counts==0)
				{
					JOptionPane.showMessageDialog(this, "Must enter a value for Duration!", "AET Alert", javax.swing.JOptionPane.ERROR_MESSAGE);
					return;
				}
				// mode is true when the minutes option is selected. In that case counts goes to
				// setSecsperq and every eligible question is used. Otherwise counts is the number
				// of questions to ask.
				boolean mode=parametersDialog.minutesButton.isSelected();
				boolean shownoc=parametersDialog.correctOptionsBox.isSelected();
				boolean includelastday = parametersDialog.lastDayBox.isSelected();
				QuestionProgress leitnerData=leitnerStore.getLeitnerData();			
				// The box value is used as an index here, so Leitner boxes are expected to lie in
				// 0..3.
				int count[]=new int[4];
				HashSet eligibleQuestions=this.bankDocument.getQuestionsForSections(sects);
				Iterator itr=eligibleQuestions.iterator();

				while(itr.hasNext())
				{
					Question q=(Question)itr.next();
					Integer lb=leitnerData.getLeitnerBox(q.getQid());
					int incorrectCount = 0;
					try{
						incorrectCount = leitnerData.getMissedCount(q.getQid());
					}catch(Exception e1)
					{}
					// A question with no stored box counts as box 0, Unlearned.
					if(lb==null) lb=new Integer(0);
					count[lb.intValue()]++;
					// Focus indexes 0 to 3 pick one level. 4 keeps questions missed at least once.
					// 5 keeps questions that were missed and are still in box 0. Questions never
					// attempted have a missed count of 0, so options 4 and 5 drop them.
					if(focus<4)  //only a level was selected
					{
						if(focus!=lb.intValue()) itr.remove(); //if this is not the right level, remove it.
						continue;
					}else if(focus==4) //index 4: keep questions missed at least once
					{
						if(incorrectCount<=0) itr.remove();
						continue;
					}else //neverrights(5) was selected
					{
						// For example, a question missed twice but now in box 2 is removed under
						// option 5. It is kept under option 4.
						if(incorrectCount>0 && lb.intValue()<=0 ) continue; //if not never right, remove it.
						else itr.remove();
					}
				}

				// Exclude all Last Day Test Questions unless they were asked for.
				int numExcluded = 0;
				if(!includelastday){
					// A qid may carry the bank prefix plus one separator character. Both the full
					// qid and the stripped form are checked against the Last Day list. With prefix
					// "P", the qid "P_7" is checked as "P_7" and as "7".
					String examprefix = ((BankMetaData)this.bankDocument.getBankMetaData().getValue()).getQidPrefix();
					ArrayList<String> lastDayQuestions = this.bankDocument.getLastDayTestQuestions();
					itr = eligibleQuestions.iterator();
					while(itr.hasNext()){
						Question q=(Question)itr.next();
						String qid = q.getQid();
						String nsqid = qid;
						if(qid.startsWith(examprefix)){
							nsqid = qid.substring(examprefix.length()+1);
						}
						if(lastDayQuestions.contains(qid) || lastDayQuestions.contains(nsqid)){
							itr.remove();
							numExcluded++;
						}
					}
				}
				// Refuses to start when no question is left, or in count mode when fewer remain
				// than requested. For example, a request for 10 with 7 eligible reports "There are
				// only 7 eligible questions".
				if((eligibleQuestions.size()<1)|| (!mode && eligibleQuestions.size()<counts))
				{
					msg=new StringBuilder("<html>")
											.append(eligibleQuestions.size()!=1?
											"There are only "+eligibleQuestions.size()+" eligible questions" + (!includelastday && numExcluded >0 ? "<br>excluding "+numExcluded+" questions from Last Day Test" :"")+".<br>":
											"There is only 1 eligible question" + (!includelastday && numExcluded >0 ? "<br>excluding "+numExcluded+" questions from Last Day Test" :"")+".<br>")
										 .append("Either include more Objectives or decrease <br>")
										 .append("the number of questions and try again.")
                                  	.toString();
					JOptionPane.showMessageDialog(this, msg, "AET Alert", javax.swing.JOptionPane.ERROR_MESSAGE);
					return;
				}
				TestEnvironment env=new TestEnvironment();
				env.setLeitner(true);
				env.setShownoc(shownoc);
				env.setEnforceduration(mode);
				if(mode)env.setSecsperq(counts);
				env.setInstanteval(true);
				// In count mode, a request for 10 out of 25 eligible questions shuffles all 25 and
				// keeps the first 10 qids. In minutes mode all 25 are kept in shuffled order.
				int scount=mode?eligibleQuestions.size():counts;
				String slist[]=new String[scount];
				ArrayList allqs=new ArrayList(eligibleQuestions);
				Collections.shuffle(allqs);
				for(int i=0;i<slist.length;i++)
				{
					Question q=(Question)allqs.get(i);
					slist[i]=q.getQid();
				}
				TestAttempt test=new TestAttempt("Leitner Test",env,null,slist);
				test.setLeitner(true);
				// The attempt is given the bank's full question map along with the selected qids.
				test.allqmap=(HashMap)bankDocument.getQuestions().getValue();
				LeitnerTestLauncher tl=new LeitnerTestLauncher(test);
				// Defers opening the question frame to the event dispatch thread, after this
				// handler returns.
				SwingUtilities.invokeLater(tl);
			
		}
		} else if(e.getSource()==helpButton){		
			// The dialog is built once. The setVisible call below runs on every click, so later
			// clicks show the same instance again.
			if(this.helpDialog==null)
				helpDialog = new LeitnerHelpDialog(ViewerApp.instance);
				helpDialog.setVisible(true);
		}
	}

	/**
	 * Called when leitnerModelData changes, and passes the change on through model to both tables.
	 */
	public void update(Observable o,Object n)
	{
		model.notifyObservers();
	}
	
	@Override
	public boolean hasNext() {
		// The selected tab decides which table answers. Index 0 is the Leitner View and any other
		// index is the Questions View. The methods below follow the same rule.
		return tabbedPane.getSelectedIndex()==0?
				leitnerView.hasNext(): /* When Leitner view is opened, we can navigate through Questions in leitner table */
				questionsView.hasNext(); /* When Questions view is opened, we can navigate through Questions in question table */
	}


	@Override
	public boolean hasPrevious() {
		return tabbedPane.getSelectedIndex()==0?leitnerView.hasPrevious(): questionsView.hasPrevious();
	}


	@Override
	public Object getNext() {
		return tabbedPane.getSelectedIndex()==0? leitnerView.getNext(): questionsView.getNext();
	}


	@Override
	public Object getPrevious() {
		return tabbedPane.getSelectedIndex()==0?leitnerView.getPrevious(): questionsView.getPrevious();
	}


	@Override
	public Object get(int index) {
		return tabbedPane.getSelectedIndex()==0?leitnerView.get(index): questionsView.get(index);
	}


	@Override
	public int getIndex(Object obj) {
		return tabbedPane.getSelectedIndex()==0?leitnerView.getIndex(obj): questionsView.getIndex(obj);
	}


	@Override
	public int getCount() {
		return tabbedPane.getSelectedIndex()==0?leitnerView.getCount(): questionsView.getCount();
	}


	@Override
	public Object getCurrentObject() {
		return tabbedPane.getSelectedIndex()==0?leitnerView.getCurrentObject(): questionsView.getCurrentObject();
	}


	@Override
	public int getCurrentIndex() {
		return tabbedPane.getSelectedIndex()==0? leitnerView.getCurrentIndex(): questionsView.getCurrentIndex();
	}
	/**
	 * Forwards user-note events and model-updated events to this panel's own listeners. Other
	 * event types are dropped.
	 */
	public void handleEvent(ModelEvent me)
	{
		if(me.context==ContentType.USERNOTE) dispatch(me);
		else if(me.type==ModelEvent.EventType.MODEL_UPDATED) dispatch(me);
	}
		/**
		 * This panel does not load content, so any call throws.
		 */
		public BankObservable loadContent(ContentType ct,Object props)
		{
			throw new UnsupportedOperationException("Not supported yet.");
		}

	/**
	 * Runs on the event thread. It builds a question frame for the attempt, sets this panel as its
	 * controller, starts the test, shows the frame and then disposes it.
	 */
	private class LeitnerTestLauncher implements Runnable
	{
		TestAttempt test;
		LeitnerTestLauncher(TestAttempt t)
		{
			this.test=t;
		}
		public void run()
		{
			QuestionFrame qd=QuestionFrame.create(ViewerApp.instance,bankDocument,leitnerStore);
			qd.setController(LeitnerPanel.this);
			qd.startTest(test);
			qd.setDefaultCloseOperation(javax.swing.JFrame.DISPOSE_ON_CLOSE);
			qd.setVisible(true);
			qd.dispose();
		}
	}
	private class LeitnerHelpDialog extends ModalDialog{
		public LeitnerHelpDialog(JFrame parent) {
			super(parent);
			this.setSize(500, 400);
			this.setTitle("Acme Exam Trainer - Leitner Mode");
			// Closing the window hides the shared helpDialog instead of destroying it, so it can
			// be shown again.
			this.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e){
					helpDialog.setVisible(false);
				}
			});
			JEditorPane helpPane = ComponentFactory.createHtmlEditorPane();
			helpPane.setContentType("text/html");
			helpPane.setEditable(false);
			helpPane.setText(HELP_TEXT);
			JScrollPane sp = new JScrollPane(helpPane);
			this.getContentPane().add(sp);
			this.setLocationRelativeTo(parent);
			// Moves the caret back to the top so the help opens scrolled to its start, not at the
			// end of the inserted text.
			helpPane.setCaretPosition(0);
		}		
	}

}
