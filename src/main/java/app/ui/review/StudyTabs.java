/*
 * Hosts the study and review views in one blinking tabbed pane and creates each view lazily, the
 * first time data of its content type is shown. showTab is the entry point: it looks up or builds
 * the tab for the observable's type, decides whether to push the new data into it, then either
 * selects it or adds it under a title from titleFor. tabsByType caches every tab ever built, while
 * loadedTabs holds only those currently in the pane, so a tab dropped through placeComponent keeps
 * its state and is added back on the next showTab. The average scores tab fetches and submits
 * scores on background threads, and onDetach passes shutdown to every cached tab.
 */
package app.ui.review;

import app.ui.ComponentFactory;
import app.ui.ContentType;
import app.ui.DialogUtil;
import app.ui.ContentPane;
import app.ui.BankObservable;
import app.ui.BlinkingTabbedPane;
import app.ui.MessageReceiver;
import app.ui.ObservingPanel;
import app.bank.BankDocument;
import app.bank.BankMetaData;
import app.bank.QuestionSelection;
import app.bank.TestEnvironment;
import app.progress.ProgressReport;
import app.progress.TestAttempt;
import app.progress.UserDataStore;
import app.browser.util.ViewerSupport;
import app.chat.ui.ChatConnection;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class StudyTabs extends ObservingPanel implements MessageReceiver{
	final BlinkingTabbedPane tabs;
	//---------------------------------------------------------------------------
	List loadedTabs = Collections.synchronizedList(new ArrayList(8));
	/**
	 * Keyed by ContentType. Entries are never removed, so a type gets at most one tab object for
	 * the life of this panel, and onDetach still reaches tabs that are no longer shown.
	 */
	Map tabsByType = Collections.synchronizedMap(new HashMap(8));
	//---------------------------------------------------------------------------
	BankDocument bankSource;
	UserDataStore reportSource;
	
	/**
	 * Fixed titles for content types whose tab title does not depend on the data; a type missing
	 * here gets its title built from the observed value in titleFor.
	 */
	static Map tabTitles = Collections.synchronizedMap(new HashMap(8));
	static{
		// Walks every ContentType; types with no case, such as the test environment, criteria and
		// run types, stay out of the map.
		for(ContentType ba: ContentType.copyValues()){
			switch(ba){
			case URLS: tabTitles.put(ba, "URLs"); break;
			case STUDYREFS: tabTitles.put(ba, "Study References"); break;
			case BANKMETADATA: tabTitles.put(ba, "Bank Details"); break;
			case INFOMATRIX: tabTitles.put(ba, "Question Distribution"); break;
			case GETTINGSTARTED: tabTitles.put(ba, "Getting Started"); break;
			case CHAT: tabTitles.put(ba, "Community Chat - BETA"); break;
			case AVGSCORES: tabTitles.put(ba, "Average Scores"); break;
			case PROGRESSREPORT: tabTitles.put(ba, "Progress Report"); break;
			case USERNOTES: tabTitles.put(ba, "My Notes"); break;
			case MISSEDQUESTIONS: tabTitles.put(ba, "Missed Questions List"); break;
			case LEITNERDATA: tabTitles.put(ba, "Leitner Mode"); break;
			}
		}
	}
	//---------------------------------------------------------------------------
	public StudyTabs(BankDocument dataSource, UserDataStore reportSource){
		// Both sources are kept for tabs created later and are not used during construction.
		this.bankSource = dataSource;
		this.reportSource = reportSource;
		setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, ComponentFactory.initialForwardKeys);
		setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, ComponentFactory.initialBackwardKeys);
		
		tabs = new BlinkingTabbedPane();
		setLayout(new BorderLayout());
		add(tabs, BorderLayout.CENTER);
		// Registers this panel as the pane's message receiver.
		tabs.setMessageReceiver(this);
	}
	//---------------------------------------------------------------------------
	public void update(Observable o, Object arg) {
		// Routes a notification only to a tab that is already built and still in the pane; unlike
		// showTab, it never creates or reopens a tab.
		ObservingPanel tab = (ObservingPanel)tabsByType.get(((BankObservable)o).binder);
		if(tab != null && loadedTabs.contains(tab)) showTab((BankObservable)o, arg);
	}
	//---------------------------------------------------------------------------
	public boolean isTabSelected(ContentType type){
		// Compares by identity; for a type with no cached tab, get returns null, so the result is
		// true only if the pane also has no selected component.
		if(tabs.getSelectedComponent() == tabsByType.get(type)) return true;
		return false;
	}
	//---------------------------------------------------------------------------
	public void showTab(BankObservable observable, Object arg) {
		boolean b=false;
		ObservingPanel tab = (ObservingPanel)tabsByType.get(observable.binder);
		if(tab == null){ 
			tab = createTab(observable.binder);
			// createTab has no case for types such as TESTENV or TESTRUN, so nothing is shown for
			// them.
			if(tab == null) return; // no tab is made for this type
			tabsByType.put(observable.binder, tab);
			// A newly created tab always receives its first update.
			b = true;
		}else{
			// Only tabs whose content depends on the observed data are updated again.
			switch(observable.binder){
			case URLS: case STUDYREFS: case BANKMETADATA: case INFOMATRIX: case GETTINGSTARTED:
			case CHAT: case AVGSCORES: b = false; break;
			
			case TESTENV:
			case TESTCRITERIA: case PROGRESSREPORT: case USERNOTES:
			case TESTRUN: case MISSEDQUESTIONS: case LEITNERDATA:b = true; break;
			}
		}
		if(b) tab.update(observable, arg);

		// A tab already in the pane is only selected and retitled, because a test environment,
		// criteria or run title follows the current value's name. A tab not in the pane is
		// appended at the end and then selected.
		if(loadedTabs.contains(tab)){
			tabs.setSelectedComponent(tab);
			tabs.setTitleAt(tabs.getSelectedIndex(), titleFor(observable));
			return;
		}
		loadedTabs.add(tab);
		tabs.add(titleFor(observable), tab);
		tabs.setSelectedComponent(tab);
	}
	//---------------------------------------------------------------------------
	private static int computeAverage(ArrayList report){
		// Each row is an Object[] with the test name at 0 and an Integer score at 1. In
		// five-element rows, element 2 must contain "standard", ignoring case, and the key becomes
		// elements 2 and 3 joined by an underscore. Returns the rounded mean of the qualifying
		// scores, or -1 when none qualify.
		HashMap hm = new HashMap();
		ArrayList uniquetests = new ArrayList();
		// Seeding "ignore" makes every non-standard row look already seen, so the duplicate check
		// below skips them all.
		uniquetests.add("ignore");
		for (Iterator it = report.iterator(); it.hasNext();) {
			Object[] data = (Object[]) it.next();
			int score = ((Integer)data[1]).intValue();
			String testname = data[0] + "";
			if(data.length == 5){
				// Only standard tests are counted
				if(((String)data[2]).toLowerCase().indexOf("standard") == -1){
					testname = "ignore";
				}else{
					testname = data[2] + "_" + data[3];
				}
			}
			// Consider only first attempt
			if(uniquetests.contains(testname)) continue;
			uniquetests.add(testname);
			// Scores from 35 to 100 inclusive count.
			if(score >= 35 && score <= 100) hm.put(testname, score);
		}
		if(hm.isEmpty()) return -1;
		int total = 0;
		for (Iterator it = hm.values().iterator(); it.hasNext();) {
			total += ((Integer) it.next()).intValue();
		}
		// Example: qualifying scores 80 and 71 total 151, and 151 / 2 = 75.5, which rounds to 76.
		return (int)Math.round((total * 1d)/hm.size());
	}
	//===========================================================================
	private volatile boolean submitting = false;
	private ObservingPanel createTab(ContentType tabType) {
		ObservingPanel tab = null;
		switch(tabType){
		case URLS: 
			tab = new UrlEditorPanel();
			tab.setController(controller);
			return tab;
		case STUDYREFS: 
			tab = new StudyReferencePanel();
			tab.setController(controller);
			return tab;
		case BANKMETADATA: 
			tab = new BankTabbedPanel(bankSource, reportSource);
			tab.setController(controller);
			return tab;
		case GETTINGSTARTED: 
			tab = new ObservingPanel(){
				JTextPane textPane = new JTextPane();
				JLabel placeholder = ComponentFactory.createLabel("Change text here in ETSTabbedPane.java");
				{
					// The instance initializer runs after the field initializers, so textPane
					// already exists when loadGettingStarted fills it.
					setLayout(new BorderLayout());
					loadGettingStarted();
					add(new JScrollPane(textPane));
					setBackground(Color.white);
					textPane.setCaretPosition(0);
				}
				public void update(Observable o, Object arg){}
				
				// Reads gettingstarted.html from the classpath root and, on any failure, retries
				// it relative to this class's package. A missing resource makes
				// getResourceAsStream return null, which fails in the reader constructor and
				// triggers the retry. If both reads fail, the pane shows the first error's
				// message.
				public void loadGettingStarted(){
		      		BufferedReader in = null;
		      		StringBuilder sb = new StringBuilder();
		      		try{
		      			in = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("/gettingstarted.html")));
		      			String str = null;
		      			while((str = in.readLine()) != null) {
		      				sb.append(str + "\r\n");
		      			}
		      			System.out.println(sb);
		      		}catch(Exception ex){
		      			// Closes the first reader before the variable is reused for the retry.
		      			try{ if(in != null) in.close(); }catch(Exception ex2){}
		      			try{
			      			in = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("gettingstarted.html")));
			      			String str = null;
			      			while((str = in.readLine()) != null) {
			      				sb.append(str + "\r\n");
			      			}
		      			}catch(Exception ex1){
		      				sb = new StringBuilder("Unable to access gettingstarted.html : " + ex.getMessage());
		      			}
		      		}
		      		// Closes whichever reader was opened last.
		      		try{ if(in != null) in.close(); }catch(Exception ex2){}
		      		textPane.setContentType("text/html");
		      		textPane.setText(sb.toString());
		      		textPane.setEditable(false);
		      		// The caret goes to the end here, but the initializer resets it to 0 after the
		      		// pane is added, so the page opens at the top.
		      		textPane.setCaretPosition(textPane.getDocument().getLength());
				}
			};
			tab.setController(controller);
			return tab;
		case CHAT: 
			BankMetaData md = (BankMetaData)bankSource.getBankMetaData().getValue();
			final String serverurl = md.getChatserverurl();
			String cuname = null;
			// Chat is offered only when the bank names a server URL of at least ten characters;
			// otherwise a notice panel is shown instead.
			if(serverurl != null && serverurl.length() >= 10){
				String handle = BankWindow.getRegisteredOrAsk(md, "Please enter your name. This name will be used as your handle for Community Chat.");
				if(handle != null){
					// Title-cases the handle word by word: "jane doe" becomes "Jane Doe", and a
					// one-letter word such as "j" becomes "J". A null handle leaves cuname null.
					String[] s = handle.split(" ");
					String str = "";
					for(int i = 0; i < s.length; i++){
						if(s[i].length() > 1){
							str += (s[i].substring(0,1).toUpperCase() + s[i].substring(1)) + " ";
						}else{
							str += s[i].toUpperCase() + " ";
						}
					}
					cuname = str.trim();
				}
				tab = new ChatConnection(md.getBankid(), cuname, serverurl, this);
				tab.setController(controller);
			}else{
				tab = new ObservingPanel(){
					JLabel notice = ComponentFactory.createLabel("This ETS Question Bank does not have community chat enabled.");
					{
						add(notice);
						setBackground(Color.white);
					}
					public void update(Observable o, Object arg){}
				};
			}
			return tab;
		case AVGSCORES: 
			tab = new ObservingPanel(){
				JEditorPane reportPane = new JEditorPane();
				// Written by the loader thread and read on the event thread, hence volatile.
				volatile String serverResponse = "";
				JLabel hint = ComponentFactory.createLabel("Need to change this lable if visible...");
				{
					reportPane.setEditable(false);
					reportPane.addHyperlinkListener(new HyperlinkListener(){
						public void hyperlinkUpdate(HyperlinkEvent e){
							// A submission starts only on an activated link, and only while no
							// submission is running.
							if(!submitting && e.getEventType() == HyperlinkEvent.EventType.ACTIVATED){
								int average = 0;
								try{
									// The average comes from the stored progress report; a missing
									// report leaves it at 0, which the check below treats like
									// having no qualifying test.
									ProgressReport pr = reportSource.getProgressReport();
									if(pr != null){
										ArrayList report = pr.getOverallReport();
										average = computeAverage(report);
									}
									// Both -1 from computeAverage and 0 stop here with an
									// explanation.
									if(average <= 0){
										JOptionPane.showMessageDialog(StudyTabs.this,
											   "<html><body>"+
											   "You have not scored more than 35% in first attempt in any of the Standard Tests."+
											   "<br/><br/>"+
											   "To ensure sensible correlation between mock exams scores and real exam score,"+
											   "<br/>"+
											   "only the first attempt scores of Standard Tests are used. Scores less than 35%"+
											   "<br/>"+
											   "indicate casual attempts without any preparation and are also ignored."+
											   "</body></html>", "Score Submission Failure", JOptionPane.INFORMATION_MESSAGE);
										return;
									}
								}catch(Exception ex){
									// Any failure while reading the report aborts the submission
									// after printing the stack trace.
									ex.printStackTrace();
									return;
								}
								ScoreSubmitPanel sbp = new ScoreSubmitPanel();
								sbp.examScoreField.setToolTipText(null);
								sbp.examScoreField.setEditable(true);
								sbp.averageScoreField.setText(average + "");
								sbp.averageScoreField.setToolTipText("Computed by averaging your test scores > 35%");
								sbp.averageScoreField.setEditable(false);
								// Loops while showDialog returns true, and the dialog reopens
								// after each invalid entry.
								boolean b = DialogUtil.showDialog(StudyTabs.this, sbp, "Submit Scores", StudyTabs.this);
								while(b){
									int examScore = -1;
									try{
										// Prefixing "0" turns an empty field into 0, which is
										// rejected below; "85" parses as 85, and non-digits throw
										// and leave -1.
										examScore = Integer.parseInt("0" + sbp.examScoreField.getText());
									}catch(NumberFormatException nfe){
									}
									// Only scores from 1 to 100 are accepted.
									if(examScore <= 0 || examScore > 100){
										JOptionPane.showMessageDialog(StudyTabs.this,
									           "Invalid Score. Must be between 0 and 100.", 
									           "ETS Alert", JOptionPane.ERROR_MESSAGE);
										b = DialogUtil.showDialog(StudyTabs.this, sbp, "Submit Scores", StudyTabs.this);
										continue;
									}
									// Clears the loop flag first so that a valid score is
									// submitted once.
									b = false;
									BankMetaData md = (BankMetaData)bankSource.getBankMetaData().getValue();
									String ets_host = "UNKNOWN";
									try{
										// Host name and address are joined by a bar; on any
										// failure the value stays UNKNOWN.
										ets_host = InetAddress.getLocalHost().getHostName() + "|" + InetAddress.getLocalHost().getHostAddress();
									}catch(Throwable th){
									}
									// The base URL carries the command fields and the encoded
									// host, and params carries the scores and account fields, with
									// user text passed through enc; the two are joined into one
									// URL for fetchUrl.
									final String url = md.getServerurl() + 
										                            "?src=etsviewer" +
										                            "&cmd=getavgscores" +
										                            "&xcmd=submitscores" +
										                            "&etsiid=" + ViewerApp.version +
									                                "&mcip=" + enc(ets_host) + "&";
									final String params = 
									                                "avgscore=" + average + 
									                                "&examscore=" + examScore + 
									                                "&orderid=" + enc(BankWindow.getOrderId(md))+
									                                "&bankid=" + md.getBankid() + 
									                                "&useremail=" + enc(BankWindow.getEmail(md));
									// The request runs off the event thread, and submitting stays
									// true until it finishes or fails. The result or error text is
									// then shown on the event thread through invokeLater.
									new Thread(){
										 @Override
										 public void run(){
											 submitting = true;
											 String result = "Unable to submit";
											 try{
												 result = ViewerSupport.fetchUrl(url + params);
											 }catch(Exception e1){
												 result += " : " + e1.getMessage();
											 }finally{
												 submitting = false;
											 }
											 final String message = result;
											 SwingUtilities.invokeLater(new Runnable(){
												 public void run(){
													 JOptionPane.showMessageDialog(StudyTabs.this,
												            message, 
												           "ETS Message", JOptionPane.INFORMATION_MESSAGE);
												 }
											 });
										 }
									}.start();
								}
							}
						}
					});
					setLayout(new BorderLayout());
					add(new JScrollPane(reportPane));
					setBackground(Color.white);
					reportPane.setCaretPosition(0);
					reportPane.setContentType("text/html");
					// The placeholder page shows first, and loadServerData replaces it
					// asynchronously.
					reportPane.setText("<body><h3>Retriving data from server...</h3></body>");
					reportPane.setEditable(false);
					reportPane.setCaretPosition(reportPane.getDocument().getLength());
					loadServerData();
				}
				public void update(Observable o, Object arg){}
				
				// Fetches the current scores page for this bank and order on a new thread, and any
				// failure substitutes an error page. The pane is updated through invokeLater so
				// that Swing is touched only on the event thread.
				public void loadServerData(){
					new Thread(){
						@Override
						public void run(){
							try{
								BankMetaData md = (BankMetaData)bankSource.getBankMetaData().getValue();
								String urlStr = md.getServerurl() + 
									                            "?src=etsviewer" +
									                            "&cmd=getavgscores" +
									                            "&bankid=" + md.getBankid() + 
									                            "&orderid=" + enc(BankWindow.getOrderId(md));
								serverResponse = ViewerSupport.fetchUrl(urlStr);
							}catch(Exception ex){
								serverResponse = "<body><h3>Unable to get data from server.</h3></body>";
							}
						    SwingUtilities.invokeLater(new Runnable(){
						    	public void run(){
									reportPane.setContentType("text/html");
									reportPane.setText(serverResponse);
									reportPane.setEditable(false);
									reportPane.setCaretPosition(reportPane.getDocument().getLength());
						    	}
						    });
						}
					}.start();
				}
			};
			tab.setController(controller);
			return tab;
		case PROGRESSREPORT: 
			tab = new ProgressPanel();
			tab.setController(controller);
			return tab;
		case USERNOTES: 
			tab = new NotesPanel();
			tab.setController(controller);
			return tab;
		case MISSEDQUESTIONS: 
			tab = new MissedQuestionsPanel(bankSource, reportSource);
			tab.setController(controller);
			return tab;
		case LEITNERDATA: 
			tab = new LeitnerPanel(bankSource, reportSource);
			tab.setController(controller);
			return tab;
		}
		return null;
	}
	//---------------------------------------------------------------------------
	private String titleFor(BankObservable observable){
		// Fixed titles come first. Otherwise the title is built from the observed value's name,
		// cast to the type that matches the binder, or falls back to "Unknown Title".
		String lbl = (String)tabTitles.get(observable.binder);
		if(lbl == null){
			switch(observable.binder){
				
			case TESTENV:
				lbl = "Test Environment : " + ((TestEnvironment)observable.getValue()).getName();
				break;
			case TESTCRITERIA:
				lbl = "Test Criteria : " + ((QuestionSelection)observable.getValue()).getName();
				break;
			case TESTRUN:
				lbl = "Test Run : " + ((TestAttempt)observable.getValue()).getName();
				break;
			default:
				System.out.println("No title for " + observable.binder + " " + observable.getValue());
				lbl = "Unknown Title";
				break;
			}
		}
		return lbl;
	}
	//---------------------------------------------------------------------------
	public void placeComponent(int index, Component component){
		// Forgets the component as loaded so the next showTab for its type adds it back to the
		// pane; tabsByType keeps it, and the index is not used.
		loadedTabs.remove(component);
	}
	//---------------------------------------------------------------------------
	private void addTab(String name, Component component){
		// Adds straight to the pane and bypasses both maps, so tabs added this way are never
		// updated or detached by this class.
		tabs.add(name, component);
	}
	//---------------------------------------------------------------------------
	private static String enc(Object value){
		try{
			// UTF-8 URL encoding; String.valueOf makes a null value encode as "null". The fallback
			// returns the raw text, although every Java platform is required to support UTF-8.
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		}catch(UnsupportedEncodingException e){
			return String.valueOf(value);
		}
	}
	//---------------------------------------------------------------------------
	public static void showDemo(String[] args) throws Exception{
		// Builds a standalone window with null bank and report sources, which works only because
		// no tab is created through showTab. The button adds blank tabs titled with the current
		// time.
		UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		
		final JFrame frame = new JFrame();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setTitle("asdf");
		frame.setSize(400,500);
		
		final StudyTabs tabs = new StudyTabs(null, null);
		tabs.addTab("aaa", new JLabel("AAAAAA"));
		frame.getContentPane().add(tabs, BorderLayout.CENTER);
		JButton button = new JButton("Add");
		button.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				tabs.addTab(""+new Date(), new JPanel());
			}
		});
		frame.getContentPane().add(button, BorderLayout.SOUTH);
		
		frame.setVisible(true);
	}
	//---------------------------------------------------------------------------
	// Called as the bank window closes: the tabs stop their background work (chat polling).
	public void refresh(){
		onDetach();
	}
	//---------------------------------------------------------------------------
	@Override
	public void onDetach(){
		// Iterates the cached tabs, including those no longer in the pane, so every tab that was
		// built gets onDetach.
		for (Iterator it = tabsByType.entrySet().iterator(); it.hasNext();) {
			((ObservingPanel)((Map.Entry)it.next()).getValue()).onDetach();
		}
	}
	//---------------------------------------------------------------------------
	public static class ScoreSubmitPanel extends JPanel{
		/**
		 * Both fields are ContentPane instances used as text fields; the submit handler makes the
		 * average read-only and the exam score editable.
		 */
		JTextField averageScoreField = new ContentPane();
		JTextField examScoreField = new ContentPane();
		public ScoreSubmitPanel(){
			averageScoreField.setColumns(6);
			examScoreField.setColumns(6);
			setLayout(new GridBagLayout());
			GridBagConstraints g = ComponentFactory.createConstraintsWithInsets(0, 0, 1, 1, 0, 0, 0);
			add(ComponentFactory.createLabel("Average Mock Exam Score"), g);
			g = ComponentFactory.createConstraintsWithInsets(1, 0, 1, 1, 1, 0, 2);
			add(averageScoreField, g);
			g = ComponentFactory.createConstraintsWithInsets(0, 1, 1, 1, 0, 0, 0);
			add(ComponentFactory.createLabel("Real Exam Score"), g);
			g = ComponentFactory.createConstraintsWithInsets(1, 1, 1, 1, 1, 0, 2);
			add(examScoreField, g);
		}
	}
}
