/*
 * Routes UI model events for one question bank to dialogs, tabs and question windows, and keeps
 * the test and study views in step after each change. handleEvent is the single entry point: it
 * switches on the event type and then on its context, and calls the create, open, edit and delete
 * methods below. Those methods read from and save to the UserDataStore, then push a BankObservable
 * tagged "created", "changed" or "deleted" to observableHub's testView or studyView. The
 * constructor must run first: it registers this object as handler, builds the shared criteria
 * editor, parses the bank's public key and opens the getting-started tab. Dynamic tests (selection
 * type 3) get their question ids from a server through downloadQuestionIds before a TestAttempt is
 * built.
 */
package app.ui.review;

import app.browser.util.AppPrefs;
import app.browser.util.SecurityUtil;
import app.browser.util.ViewerSupport;
import app.bank.BankDocument;
import app.bank.BankMetaData;
import app.bank.Question;
import app.bank.QuestionSelection;
import app.bank.Section;
import app.bank.StudyReference;
import app.bank.TestEnvironment;
import app.bank.UrlInfo;
import app.progress.Note;
import app.progress.ProgressReport;
import app.progress.TestAttempt;
import app.progress.UserDataStore;
import app.ui.BankObservable;
import app.ui.ContentType;
import app.ui.DialogUtil;
import app.ui.EscapeCloseDialog;
import app.ui.ItemHandler;
import app.ui.ModelEvent;
import app.ui.Navigable;
import app.ui.ObservingPanel;
import app.ui.ParameterPanel;

import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.security.PublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Registered as the item handler of the tab window, the view hub and every QuestionFrame it
 * creates, so events raised in those components come back to handleEvent here.
 */
public class TestBankController implements ItemHandler{

    /**
     * The bank being studied; its metadata, questions, sections, URLs and study references are
     * read from here but never written.
     */
    final BankDocument bank;
    /**
     * Holds the user's own data (environments, criteria, attempts, notes, URLs, references,
     * progress report); every save and remove in this class goes through it.
     */
    final UserDataStore dataStore;
    final StudyTabs mainWindow;
    /**
     * Its testView and studyView fields receive the created/changed/deleted notifications after
     * each data-store change.
     */
    final BankViewPanel observableHub;
    final BankMetaData bankMetaData;
    /**
     * Null when the bank has no key or the key fails to parse; downloadQuestionIds encrypts its
     * request with it.
     */
    final PublicKey publicKey;
    /**
     * Keyed by ContentType; loadContent fills it only for LEITNERDATA, so every open of that tab
     * and every MODEL_UPDATED share one observable.
     */
    final HashMap messageCache = new HashMap();
    final AppPreferences2 settings = AppPreferences2.getInstance();
    /**
     * One editor shared by the edit and new note dialogs; each use first loads a note into it
     * through update.
     */
    final NoteEditorPanel noteEditor = new NoteEditorPanel();
    
    /**
     * Replaced with a fresh QuestionFrame each time a test run or a question is opened; the queued
     * runnables read it back when they run on the event thread.
     */
    volatile QuestionFrame testWindow;
    /**
     * Built once in the constructor and reused by both the create and open criteria dialogs.
     */
    volatile CriteriaEditorPanel criteriaEditor;
    /**
     * Created on the first LICENSE open and reused afterwards.
     */
    volatile LicenseDialog2 licenseWindow;


    

    /**
     * Supplies the default attempt name; in the pattern, the doubled single quote prints one
     * literal apostrophe before the two-digit year.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM, ''yy hh:mm aaa");
    /**
     * The prefix, the environment name and the suffix are joined into one HTML confirm message by
     * createTestAttempt.
     */
    static String questionsWarningPrefix = "<html>Questions on tests under ";
    static String questionsWarningSuffix = " come from the same set of questions <br/>that is used by Standard Tests. If you take this test and then later decide to go<br/>through Standard Tests, some questions may be repeated. Therefore, your scores on<br/>Standard Tests may not indicate your true level of preparation and you should not<br/>rely on those scores. <br/> <br/> You should take this test if you are following a book or a training and do not need<br/>to make use of Standard Tests later. If you are at the last stage of your preparation <br/>and want to see if you are ready for the exam, you should take Standard tests.<br/><br/>Do you still want to continue with this test?</html>";
    /**
     * Shown by createTestAttempt only for environments whose name contains "standard " and that
     * already have attempts under the chosen criteria.
     */
    static String repeatedTestWarning = "<html>Since you have already taken this test before, you will inadvertently remember<br/>a few questions and their answers. Therefore, your score on this attempt will be <br/>highly unreliable and may give you a false sense of confidence.<br/></br>Do you still want to continue with this test?</html>";

    /**
     * Offered as choices when an added file has no extension; "html" is the preselected choice.
     */
    static String studyReferenceTypes[] = new String[]{"txt", "html", "pdf", "gif", "jpeg", "doc", "ppt", "zip"};

    
    public TestBankController(BankDocument bd, UserDataStore ds, StudyTabs mainwindow, BankViewPanel bwp){
        this.bank = bd;
        
        // The metadata read here supplies the public key below and the pass percent given to the
        // progress report tab.
        BankMetaData bmd = (BankMetaData) bd.getBankMetaData().getValue();
        this.bankMetaData = bmd;

        this.dataStore = ds;

        this.mainWindow = mainwindow;
        // Registering here, and on the hub below, is what routes their events into handleEvent.
        mainwindow.setController(this);

        this.observableHub = bwp;
        observableHub.setViewModel(this);

        criteriaEditor = new CriteriaEditorPanel(bd,ds,this);

        // The key is computed into a local first because publicKey is final; the finally block
        // assigns it exactly once, with null when there is no key or parsing throws.
        PublicKey pk = null;
        try{
            if(bmd.getBankpublickey()!=null)
                pk = SecurityUtil.parsePublicKey(bmd.getBankpublickey());
            else
                pk = null;
        }catch(Exception e){
            //No valid public key
            pk = null;
        }finally{
            this.publicKey = pk;
        }


        // The getting-started tab carries no value and gets the bank as its context.
        BankObservable bo = new BankObservable();
        bo.setValue(null, ContentType.GETTINGSTARTED);
        this.mainWindow.showTab(bo,bd);

        // Only the exact system property value "true" for "sc" adds a chat tab, queued on the
        // event thread so it is shown after the getting-started tab.
        boolean testChat = "true".equals(System.getProperty("sc"));
        if(testChat){
            SwingUtilities.invokeLater(new Runnable(){public void run(){
                BankObservable chat = new BankObservable();
                chat.setValue(null, ContentType.CHAT);
                mainWindow.showTab(chat, bank);
            }});
        }
    }

    /**
     * Returns the cached observable for ct when there is one; otherwise it builds and caches one
     * only for LEITNERDATA and returns null for any other uncached type. The context argument is
     * not read.
     */
    public BankObservable loadContent(ContentType ct, Object context /*=null*/){
        BankObservable bo = (BankObservable) this.messageCache.get(ct);
        if(bo!=null) return bo;
        switch(ct){
            
            case LEITNERDATA:
                bo = new BankObservable();
                bo.setValue(dataStore.getLeitnerData(), ct);
                messageCache.put(ct,bo);
                break;

        }
        return bo;
    }

    
    /**
     * Dispatches first on e.type, then on e.context; a context not listed under a type is ignored
     * without any message.
     */
    public void handleEvent(ModelEvent e){
        Object obj = null;
        switch(e.type){
            
            // Switches the folder that holds the user's data for this bank.
            case CHANGE_WORK_FOLDER -> this.changeWorkFolder();
            // Only an event raised from the progress report view can remove an entry.
            case REMOVE_FROM_PROGRESSREPORT -> {
                switch (e.context) {
                    case PROGRESSREPORT -> this.removeFromProgressReport(e);
                }
            }

            // Only a test run can be added to the progress report.
            case ADD_TO_PROGRESSREPORT -> {
                switch (e.context) {
                    case TESTRUN -> this.addToProgressReport(e);
                }
            }

            
            // OPEN and EDIT take the same path for every context.
            case OPEN, EDIT -> {
                switch(e.context){
                    case LEITNERDATA ->  {
                                             // Goes through the cache so the tab shares the
                                             // observable that MODEL_UPDATED later notifies.
                                             BankObservable bo = this.loadContent(ContentType.LEITNERDATA, null);
                                             this.mainWindow.showTab(bo, this.bank);
                                         }
                    
                    case PROGRESSREPORT -> {
                                              BankObservable bo = new BankObservable();
                                              bo.setValue(this.dataStore.getProgressReport(), ContentType.PROGRESSREPORT);
                                              // The progress report tab gets the bank's pass
                                              // percent, boxed as an Integer, as its context.
                                              this.mainWindow.showTab(bo, new Integer(bankMetaData.getPasspercent()));
                                          }

                    case TESTRUN -> {
                                        // A new frame is made for each opened run; the runnable
                                        // shows it with no question and the attempt in e.data as
                                        // navigator.
                                        this.testWindow = QuestionFrame.create(ViewerApp.instance,this.bank,this.dataStore);
                                        this.testWindow.setController(this);
                                        SwingUtilities.invokeLater(new Runnable(){
                                            public void run(){
                                                testWindow.showQuestion((Question) null,(Navigable) ((TestAttempt)e.data));
                                                testWindow.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
                                                testWindow.setVisible(true);
                                                testWindow.dispose();
                                            }
                                        });
                                    }

                    case LICENSE -> {
                                        // The dialog is owned by the window that holds the main
                                        // frame and is centred on that frame; it is packed only
                                        // once, at creation.
                                        if(this.licenseWindow==null){
                                            Window owner = DialogUtil.getWindowFor(ViewerApp.instance);
                                            licenseWindow = new LicenseDialog2((Frame)owner, bank);
                                            licenseWindow.pack();
                                            licenseWindow.setLocationRelativeTo(ViewerApp.instance);
                                        }
                                        licenseWindow.setVisible(true);
                                    }

                    // Opens the criteria editor, or for dynamic criteria only an information
                    // message.
                    case TESTCRITERIA -> openTestCriteria(e.source, e.data);

                    case TESTENV -> openTestEnvironment(e.source, e.data);

                    // The URL is handed to ViewerSupport to be opened outside this window.
                    case URL -> ViewerSupport.openUrl(((UrlInfo)e.data).getUrl());

                    case STUDYREF -> viewStudyReference(e.source, e.data);

                    case URLS -> this.mainWindow.showTab(this.bank.getUrls(), bank);

                    case STUDYREFS -> this.mainWindow.showTab(this.bank.getStudyrefs(), bank);

                    case USERNOTE -> editUserNote(e.source, e.data);

                    case USERNOTES -> {
                                            BankObservable bo = new BankObservable();
                                            bo.setValue(this.dataStore.getNotes(), ContentType.USERNOTES);
                                            this.mainWindow.showTab(bo, (Object)null);
                                      }
                    
                    case BANKMETADATA -> {
                                            BankObservable bo = new BankObservable();
                                            bo.setValue(null, ContentType.BANKMETADATA);
                                            this.mainWindow.showTab(bo, bank);
                                      }
                    
                    case MISSEDQUESTIONS -> {
                                            BankObservable bo = new BankObservable();
                                            bo.setValue(null, ContentType.MISSEDQUESTIONS);
                                            this.mainWindow.showTab(bo, bank);
                                      }
                    
                    case QUESTION ->   {
                                            this.testWindow = QuestionFrame.create(ViewerApp.instance,this.bank,this.dataStore);
                                            this.testWindow.setController(this);
                                            SwingUtilities.invokeLater(new Runnable(){
                                                public void run(){
                                                    // The source is used as navigator only when it
                                                    // implements Navigable; otherwise the question is
                                                    // shown on its own.
                                                    testWindow.showQuestion((Question)e.data,(e.source instanceof Navigable? (Navigable)e.source : null));
                                                    testWindow.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
                                                    testWindow.setVisible(true);
                                                    testWindow.dispose();
                                                }
                                            });
                                        }

                    case GETTINGSTARTED -> {
                                              BankObservable bo = new BankObservable();
                                              bo.setValue(null, ContentType.GETTINGSTARTED);
                                              this.mainWindow.showTab(bo, bank);
                                          }
                    
                    case CHAT -> {
                                    BankObservable bo = new BankObservable();
                                    bo.setValue(null, ContentType.CHAT);
                                    this.mainWindow.showTab(bo, bank);
                                }

                    case AVGSCORES -> {
                                        BankObservable bo = new BankObservable();
                                        bo.setValue(null, ContentType.AVGSCORES);
                                        this.mainWindow.showTab(bo, bank);
                                    }

                }
            }

            
            case DELETE -> {
                switch(e.context){
                    // Each delete method asks the user to confirm or refuses bank-owned items
                    // itself.
                    case TESTRUN -> deleteTestRun(e.source, e.data);
                    case TESTCRITERIA -> deleteTestCriteria(e.source, e.data);
                    case TESTENV -> deleteTestEnvironment(e.source, e.data);

                    case URL -> deleteUrl(e.source, e.data);

                    case STUDYREF -> deleteStudyReference(e.source, e.data);

                    case USERNOTE -> deleteUserNote(e.source, e.data);
                }
            }

            case NEW -> {
                switch(e.context){
                    // createTestAttempt can throw, through downloadQuestionIds, a RuntimeException
                    // with the message "Bank Not Encrypted:" after that user message has been
                    // shown; it is matched ignoring case and dropped here, and any other runtime
                    // exception is rethrown.
                    case TESTCRITERIA -> {
                                            try{
                                                createTestAttempt(e.source, e.data);
                                            }catch(RuntimeException re){
                                                // the user has already been told that the bank is not encrypted
                                                if("Bank Not Encrypted:".equalsIgnoreCase(re.getMessage())){

                                                }else{
                                                    throw re;
                                                }
                                            }
                                                
                                         }
                    case TESTENV -> {
                                        // A new criteria is only accepted under an environment
                                        // that allows user-made tests; any other data gets the
                                        // error message.
                                        if((e.data instanceof TestEnvironment) && ((TestEnvironment)e.data).isAllowuserstocreatetests()){
                                            createTestCriteria(e.source, e.data);
                                        }else{
                                            JOptionPane.showMessageDialog(ViewerApp.instance,
                                                                          "You are not allowed to create a new Test Critera here.",
                                                                          "ETS Alert", JOptionPane.ERROR_MESSAGE);
                                        }
                                    }
                    
                    // The ALL context adds a new test environment.
                    case ALL -> createTestEnvironment();

                    // The singular and plural contexts both lead to the same create method.
                    case URL, URLS -> newUrl(e.source, e.data);

                    case STUDYREFS, STUDYREF -> addStudyReference(e.source, e.data);

                    case USERNOTE, USERNOTES -> newUserNote(e.source, e.data);
                }
            }
            

            case MODEL_UPDATED -> {
                switch(e.context){
                    case LEITNERDATA -> {
                                           // If the Leitner observable is not cached yet,
                                           // loadContent builds it first; notifying it refreshes
                                           // whatever observes the open tab.
                                           BankObservable bo = loadContent(e.context, null );
                                           bo.notifyObservers();
                                       }
                }
            }
            case QP_EDIT_QID -> {
                    // The questions map is keyed by id string, so e.data is turned into a string
                    // with "" + to look it up.
                    Map allQ = (HashMap)  this.bank.getQuestions().getValue();
                    Question q = (Question) allQ.get(""+e.data);
                    // fall back to ids that carry the bank's qid prefix
                    if(q==null){
                        BankMetaData bankmeta = (BankMetaData) this.bank.getBankMetaData().getValue();
                        String qidPrefix = bankmeta.getQidPrefix();
                        if(qidPrefix!=null){
                           q = (Question) allQ.get(qidPrefix+"."+e.data);
                           if(q==null){
                               q = (Question) allQ.get(qidPrefix+e.data);
                           }
                        }
                       }
                    if(q!=null){
                        this.testWindow = QuestionFrame.create(ViewerApp.instance,this.bank,this.dataStore);
                        this.testWindow.setController(this);
                        // TestLauncher shows the question alone and sets HIDE_ON_CLOSE on the
                        // frame.
                        SwingUtilities.invokeLater(new TestLauncher(this.testWindow,q));
                    }else{
                        JOptionPane.showMessageDialog(ViewerApp.instance,
                                "Unable to find any question by given the Question ID : "+e.data,
                                "ETS Alert", JOptionPane.ERROR_MESSAGE);
                    }
                }
        }
    }
    

    /**
     * Lets the user pick a new data folder for this bank and, once it is accepted, repoints the
     * data store and refreshes both views.
     */
    public void changeWorkFolder(){
        String bankName = ((BankMetaData)this.bank.getBankMetaData().getValue()).getBankid();
        AppPrefs.FileKey workFolderKey = AppPrefs.FileKey.WORKFOLDER;
        Preferences prefs = this.settings.prefs;
        // The preference key "r_udr_" plus the bank id keeps one folder per bank; "none" is the
        // fallback start path handed to the picker.
        String path = prefs.get("r_udr"+"_"+bankName,"none");
        File dir = ViewerSupport.pickDirectoryAt(ViewerApp.instance,workFolderKey,path);
        if (dir != null) {
            File f = null;
            String bid = bankName;
                try {
                    // list returns null when dir is not a readable directory; a null listing also
                    // goes to the confirmation branch.
                    String[] files = dir.list();
                    // An empty folder is accepted without asking.
                    if (files != null && files.length <= 0) {
                        //proceed
                        String wfpath = dir.getCanonicalPath();
                        // The canonical path is stored in the data store and in the preferences,
                        // so both point to the same folder.
                        this.dataStore.setUserDataDir(wfpath);
                        
                        prefs.put("r_udr"+"_"+bid,wfpath);
               
                        BankObservable a = new BankObservable();
                        a.setValue(bank, ContentType.ALL);
                        // Both views are told "changed" with ContentType.ALL carrying the bank, so
                        // they reload from the new folder.
                        observableHub.testView.update(a, "changed");
                        observableHub.studyView.update(a, "changed");
                    } else {
                        int choice = JOptionPane.showConfirmDialog(ViewerApp.instance,
                                "<html><table width='400' border=0><tr><td>The folder is not empty. Although, this folder can be used, please be advised that using a non empty folder may cause undefined behavior since data in existing files may not be compatible with the Question Bank. Do you want to continue?</td></tr></html>",
                                "ETS Alert", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);
                        // No or closing the dialog leaves the folder unchanged.
                        if(choice == JOptionPane.YES_OPTION){
                            //proceed
                            String wfpath = dir.getCanonicalPath();
                            this.dataStore.setUserDataDir(wfpath);

                            prefs.put("r_udr"+"_"+bid,wfpath);

                            BankObservable a = new BankObservable();
                            a.setValue(bank, ContentType.ALL);
                            observableHub.testView.update(a, "changed");
                            observableHub.studyView.update(a, "changed");
                        }
                    }
                
                }catch (Exception ex) {
                    // Failures, such as getCanonicalPath throwing, are only printed, and no
                    // message is shown to the user.
                    ex.printStackTrace();
                }                
            }
    }

    /**
     * Prompts for a name, checks it is unique, edits a new deletable environment in a dialog and
     * saves it on OK.
     */
    public void createTestEnvironment(){
        String envname = JOptionPane.showInputDialog(ViewerApp.instance,
                                            "Please enter a name for the new Test Environment",
                                                                                "My Test Env");
        // A cancel returns null and a blank name is refused; a name that is not blank is kept as
        // typed, without trimming.
        if(envname == null || envname.trim().length()<=0) return;

        //1. Make sure name doesn't already exist
        Iterator testEnvs = this.dataStore.getTestEnvironments().iterator();
        while(testEnvs.hasNext()){
            TestEnvironment te = (TestEnvironment)testEnvs.next();
            // Names are compared exactly and case-sensitively, so "Env" and "env" count as
            // different.
            if(te.getName().equals(envname)){
                JOptionPane.showMessageDialog(ViewerApp.instance,
                        "Unable to create Test Environment because a Test Environment by this name already exists.",
                        "ETS Alert", JOptionPane.ERROR_MESSAGE);
                return;
            }
        }

        TestEnvironment env = new TestEnvironment();
        env.setName(envname);
        // New environments are always user-editable and allow user-made tests, so NEW on their
        // criteria is accepted.
        env.setAllowuserstocreatetests(true);
        env.setDeletable(true);

        // The second argument tells the editor whether the environment is editable, and it is
        // always true here.
        EnvironmentEditor editor = new EnvironmentEditor(this.bank,env.isDeletable());
        BankObservable a = new BankObservable();
        a.setValue(env, ContentType.TESTENV);
        editor.update(a, null);

        boolean doOK = DialogUtil.showDialogWithLabel(ViewerApp.instance,
                                                        editor,
                                                        "Test Environment"+(env.isDeletable()?"":" : NON EDITABLE"),
                                                        null, null);
        if(doOK){
            // onUpdate runs only after OK and before save, so whatever it applies from the dialog
            // is part of what is saved.
            if (env.isDeletable()) editor.onUpdate();
            try{
                this.dataStore.save(env);
                a = new BankObservable();
                a.setValue(env, ContentType.TESTENV);
                // The test view is told "created" only when the save did not throw.
                observableHub.testView.update(a, "created");
            }catch(Exception e){
                JOptionPane.showMessageDialog(ViewerApp.instance,
                            "Unable to save Test Environment due to I/O problem : "+e.getMessage(),
                            "ETS Alert", JOptionPane.ERROR_MESSAGE);
            }

        }
    }


    /**
     * Builds and launches a new TestAttempt for the chosen criteria after the warnings, a name
     * prompt, a duplicate check and validation; dynamic criteria (type 3) take their ids from the
     * server.
     */
    public void createTestAttempt(ObservingPanel source, Object context/*=selection*/){

        QuestionSelection selection = (QuestionSelection)context;
        // Disabled criteria stop at an information message.
        if(selection.isDisabled()){
            JOptionPane.showMessageDialog(ViewerApp.instance,
                    "This Test is not available in this ETS Question Bank.",
                    "ETS Alert", JOptionPane.INFORMATION_MESSAGE);
                return;
        }


        TestEnvironment env = null;
        Iterator testEnvs = this.dataStore.getTestEnvironments().iterator();
        // The last environment whose name matches wins; env stays null when none matches.
        while(testEnvs.hasNext()){
            TestEnvironment te = (TestEnvironment)testEnvs.next();
            if(te.getName().equals(selection.getEnvname())){
                env = te;
            }
        }

        boolean proceed = true;

        // These earlier attempts under the criteria drive both the repeated-test warning and the
        // duplicate-name check.
        List<TestAttempt> tas = this.dataStore.getTestRuns(env,selection);
        
        // The environment name, lowercased, decides which warning appears; "Standard Tests"
        // contains "standard ", while "My Test Env" gets the shared-questions warning every time.
        if(selection.getEnvname().toLowerCase().indexOf("standard ")==-1){

            String msg = questionsWarningPrefix + selection.getEnvname() + questionsWarningSuffix;

            int option = JOptionPane.showConfirmDialog(ViewerApp.instance,
                    msg,
                    "Repeated Questions Alert", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            // Only an explicit No stops; closing the dialog returns CLOSED_OPTION and the flow
            // continues.
            if(option == JOptionPane.NO_OPTION) proceed = false;
        }
        // warning for more than 1 rep.
        else if(tas.size()>0){
            int option = JOptionPane.showConfirmDialog(ViewerApp.instance,
                    repeatedTestWarning,
                    "Repeated Test Alert", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if(option == JOptionPane.NO_OPTION) proceed = false;
        }

        if(!proceed) return;

        String atname = JOptionPane.showInputDialog(ViewerApp.instance,
                                                    "To take this test, please enter a name for the attempt.",
                                                    "Taken on - "+this.dateFormat.format(new Date()));
        if(atname == null || (atname.trim().length()<=0)) return;

        
        Iterator it = tas.iterator();


        while(it.hasNext()){
            TestAttempt ta = (TestAttempt)it.next();
            // Attempt names must be unique only among attempts under the same criteria, compared
            // exactly.
            if(ta.getName().equals(atname)){
                JOptionPane.showMessageDialog(ViewerApp.instance,
                        "<html>Unable to create Test Attempt because a Test Attempt by this name already exists under the selected Test Criteria.</html>",
                        "ETS Alert", JOptionPane.ERROR_MESSAGE);
                return;
            }
        }
        
        // validate the criteria
        List errors = this.bank.validate(selection);
        // Any non-empty error list from the bank blocks the attempt; a null list counts as valid.
        if(errors!=null && errors.size()!=0){
            JOptionPane.showMessageDialog(ViewerApp.instance,
                    "<html>Unable to create Test Attempt because the Test Criteria is invalid.<br>Please open the Test Criteria and fix the errors. Remember to click 'Save' after the modifications.</html>",
                    "ETS Alert", JOptionPane.ERROR_MESSAGE);
            return;
        }

        TestAttempt ta = null;
        // Type 3 means a dynamic test whose ids come from downloadQuestionIds; a null result ends
        // here quietly, since it was already reported or cancelled, and an empty one with an error.
        if(selection.getType()==3){     
            String[] qids = this.downloadQuestionIds(selection);
            if(qids == null) return;
            if(qids.length <= 0){
                JOptionPane.showMessageDialog(ViewerApp.instance,
                        "<html>Unable to download QuestionsIDs from the server. <br>Please check Tools ->Proxy Settings or contact Question Bank Provider.</html>",
                        "ETS Alert", JOptionPane.ERROR_MESSAGE);
                return;                
            }
            ta = new TestAttempt(atname, env, selection,qids);
        }else{
            // Other types take their ids from the bank's own selection, copied into a String
            // array.
            ta = new TestAttempt(atname, env, selection,(String[])this.bank.getQuestionsIds(selection).toArray(new String[0]));
        }
        BankObservable a = new BankObservable();
        a.setValue(ta, ContentType.TESTRUN);
        try {
            this.dataStore.save(ta);
            observableHub.testView.update(a, "created");
            // allqmap gets the bank's full question map after the save, before the test window
            // uses the attempt.
            ta.allqmap = (HashMap)this.bank.getQuestions().getValue();
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(ViewerApp.instance,
                          "Unable to save Test Criteria due to I/O problem : "+ex.getMessage(),
                          "ETS Alert", JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        // TestLauncher shows the attempt as navigator with no single question.
        this.testWindow = QuestionFrame.create(ViewerApp.instance,this.bank,this.dataStore);
        this.testWindow.setController(this);
        SwingUtilities.invokeLater(new TestLauncher(this.testWindow,ta));
        
    }

    /**
     * Asks the server, or an alternate URL, for the question ids of a dynamic test and keeps those
     * that exist in this bank; it returns null after showing a message whenever no usable list
     * results.
     */
    public String[] downloadQuestionIds(QuestionSelection selection){
                boolean useServerURL = false;
                //1. Encrypt testname, params and local hostname using pubkey
                BankMetaData bmd = (BankMetaData) this.bank.getBankMetaData().getValue();
                // A null or empty key string counts as unencrypted; the thrown message is matched
                // by handleEvent, which drops it.
                if(!(bmd.getBankpublickey()!=null && bmd.getBankpublickey().length()!=0)){
                    JOptionPane.showMessageDialog(ViewerApp.instance,
                            "This option is available only for QuestionBanks that are encrypted.",
                            "ETS Alert", JOptionPane.ERROR_MESSAGE);
                    throw new RuntimeException("Bank Not Encrypted:");
                }
                String orderId = BankWindow.getOrderId(bmd);

                ParameterPanel paramPanel = new ParameterPanel(selection);
                boolean ok = DialogUtil.showDialogWithLabel(ViewerApp.instance,
                                                paramPanel,
                                               "Dynamic Test Details",
                                               null, null);
                // Cancelling the parameter dialog returns null and sends no request.
                if(!ok) return null;
                paramPanel.onUpdate();
                Map params = paramPanel.getValues();

                //2. Post : bank id and version, params and local host
                String postParams = "bankid="+bmd.getBankid()+"&majorversion="+bmd.getMajorversion()+"&minorversion="+bmd.getMinorversion();
                // "na" stays in place when the local host lookup throws.
                String ip = "na";
                String hostname = "na";
                try{
                    InetAddress localHost = InetAddress.getLocalHost();
                    ip = localHost.getHostAddress();
                    hostname = localHost.getHostName();
                }catch(Exception e){
                }
                StringBuilder builder = new StringBuilder();
                // The request is ampersand-joined key=value pairs: command, order id, test name,
                // local ip and host, then each dialog parameter, so it always ends with "&".
                builder.append("actualcmd=com.enthuware.ets.GetDynamicTestCommand&"+
                               "orderid="+orderId+
                               "&testname="+selection.getName()+
                               "&localip="+ip+
                               "&localhost="+hostname+"&");

                //params
                Iterator paramNames = params.keySet().iterator();
                while(paramNames.hasNext()){
                    Object obj = paramNames.next();
                    builder.append(obj+"="+params.get(obj)+"&");
                }
                
                String data = null;
                try{
                    // If encryption throws, data is null and the post still proceeds.
                    data = SecurityUtil.encryptString(builder.toString(), this.publicKey);
                }catch(Exception e){
                    //No encryption
                    data = null;
                }

                //3. Get new QIds and check if they exist.
                try{
                    String response = null;
                    try{
                        // When the selection does not use the server URL, the throw jumps straight
                        // to the alternate URL.
                        if(!selection.isUseserverurl()) throw new Exception();
                        response = ViewerSupport.postData(bmd.getServerurl(), postParams, data);
                    }catch(Exception e){
                        //continue with the alternate url
                        String alternateURL = selection.getAlternateURL();
                        // With no alternate URL the original failure is rethrown, and the outer
                        // handler reports a connection problem.
                        if(alternateURL == null) throw e; //Give up
                        
                        // Alternates ending in .html or .txt (checked case-insensitively) are
                        // fetched as pages; any other alternate gets the same post as the server.
                        if(alternateURL.toLowerCase().endsWith(".html") || alternateURL.toLowerCase().endsWith(".txt")){
                            // fetch the alternate page directly
                            response = ViewerSupport.fetchUrl(alternateURL);
                        }else{
                            response = ViewerSupport.postData(alternateURL, postParams, data);
                        }
                    }

                    // The expected reply is "status=<s>;message=<m>;data=<ids>"; the offsets 7, 9
                    // and 6 used below are the lengths of "status=", ";message=" and ";data=".
                    int statusIndex = response.indexOf("status=");
                    int messageIndex = response.indexOf(";message=");
                    int qidsIndex = response.indexOf(";data=");

                    // No ids when ";data=" is absent or ends the reply; for example,
                    // "status=false;message=expired" shows "expired" and returns null.
                    if(statusIndex>-1 && messageIndex>statusIndex && (qidsIndex==-1 || (qidsIndex+6)==response.length())){
                        // no question ids sent
                        String message = (qidsIndex==-1)? response.substring(messageIndex+9) : response.substring(messageIndex+9,qidsIndex);
                        JOptionPane.showMessageDialog(ViewerApp.instance,
                                "Server returned no questions. Message from server : "+message+"\r\nPlease contact "+bmd.getHomepageurl()+" for more information.",
                                "ETS Alert", JOptionPane.ERROR_MESSAGE);
                        return null;
                    }else if(statusIndex>-1 && messageIndex>statusIndex && qidsIndex>-1){
                        String status = response.substring(statusIndex+7, messageIndex);
                        String message = response.substring(messageIndex+9, qidsIndex);
                        String qids = response.substring(qidsIndex+6).trim();

                        if("true".equals(status)){
                            // split drops trailing empty strings, so data of just "," yields a
                            // zero-length array and the message below.
                            String[] qid = qids.split(",");
                            List actualQids = new ArrayList();

                            if(qid.length == 0){
                                JOptionPane.showMessageDialog(ViewerApp.instance,
                                        "Server returned no questions. Please contact "+bmd.getHomepageurl()+" for more information.",
                                        "ETS Alert", JOptionPane.ERROR_MESSAGE);
                                return null;
                            }

                            // keep only the question ids that exist in this bank
                            boolean existsAll = true;
                            // Ids the bank lacks are dropped; for example, a reply of "a,b,c"
                            // where b is missing shows the update warning and still returns [a,
                            // c].
                            for(int i=0;i<qid.length;i++){
                                if(!this.bank.doesQIDExist(qid[i])){
                                    existsAll = false;
                                }else{
                                    actualQids.add(qid[i]);
                                }
                            }

                            try{
                                if(existsAll){
                                    return (String[])actualQids.toArray(new String[0]);
                                }else{
                                    JOptionPane.showMessageDialog(ViewerApp.instance,
                                                    "Server returned QuestionIds that are not available in this QuestionBank. Please update your QuestionBank from : "+bmd.getHomepageurl(),
                                                    "ETS Alert", JOptionPane.ERROR_MESSAGE);
                                    // The partial list is returned only when at least one id
                                    // exists in the bank; otherwise the result is null.
                                    if (actualQids.size()>0){
                                            return (String[])actualQids.toArray(new String[0]);
                                    }else{
                                            return null;
                                    }
                                }
                            }catch(Exception e){
                                JOptionPane.showMessageDialog(ViewerApp.instance,
                                                "Unable to create new Test : "+e.getMessage(),
                                                "ETS Alert", JOptionPane.ERROR_MESSAGE);           
                                return null;
                            }
                        }else{
                            // invalid status value
                            JOptionPane.showMessageDialog(ViewerApp.instance,
                                    "Server did not accept the request. Message from server : \r\n"+message+"\r\nPlease contact "+bmd.getHomepageurl()+" for more information.",
                                    "ETS Alert", JOptionPane.ERROR_MESSAGE);
                            return null;
                        }
                    }else{
                        // invalid format
                        JOptionPane.showMessageDialog(ViewerApp.instance,
                                "Server returned an invalid response. Please contact "+bmd.getHomepageurl()+" for more information.",
                                "ETS Alert", JOptionPane.ERROR_MESSAGE);                            
                        return null;
                    }

                }catch(Exception e){
                    // Any failure while fetching or parsing, including a rethrown fetch error,
                    // ends here with a connection message and null.
                    JOptionPane.showMessageDialog(ViewerApp.instance,
                            "Unable to receive data from Server. Either the server is down or you have no internet connection.\r\nPlease check Tools -> Proxy Settings.",
                            "ETS Alert", JOptionPane.ERROR_MESSAGE);                            
                    return null;
                }
    }

    /**
     * Prompts for a criteria name, checks it is unique within the environment, edits a new
     * selection in the shared editor and saves it when the dialog returns.
     */
    public void createTestCriteria(ObservingPanel source, Object context/*=envname*/){
        // The context is cast to the TestEnvironment that will own the criteria.
        TestEnvironment env = (TestEnvironment)context;
        String critname = JOptionPane.showInputDialog(ViewerApp.instance,
                                            "Please enter a name for the new Test Criteria",
                                                                                "My Test Criteria");
        if(critname == null || (critname.trim().length()<=0)) return;

        Iterator testCrits = this.dataStore.getTestCriterias(env).iterator();
        while(testCrits.hasNext()){
            QuestionSelection selection = (QuestionSelection)testCrits.next();
            // Uniqueness is checked only within this environment, by exact name.
            if(selection.getName().equals(critname)){
                JOptionPane.showMessageDialog(ViewerApp.instance,
                        "<html>Unable to create Test Criteria because a Test Criteria by this name already exists under the selected Test Environment.</html>",
                        "ETS Alert", JOptionPane.ERROR_MESSAGE);
                return;
            }
        }

        QuestionSelection selection = new QuestionSelection();
        selection.setName(critname);
        // New criteria are deletable, so they are saved on later opens and can be removed.
        selection.setDeletable(true);
        selection.setEnvname(env.getName());

        BankObservable a = new BankObservable();
        a.setValue(selection, ContentType.TESTCRITERIA);
        // The shared editor is loaded with the new selection before it is placed in the dialog.
        criteriaEditor.update(a, null);

        JDialog toplevel = new EscapeCloseDialog(ViewerApp.instance,true);
        toplevel.setTitle("Test Criteria"+(selection.isDeletable()?"":" : NON EDITABLE"));
        // A Swing component has one parent, so adding the shared editor here takes it out of any
        // earlier dialog.
        toplevel.getContentPane().add(criteriaEditor);
        toplevel.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        toplevel.pack();
        toplevel.setVisible(true);
        
        try{
            // The save runs once setVisible returns, and nothing checks for OK or cancel first.
            this.dataStore.save(selection);
            a = new BankObservable();
            a.setValue(selection, ContentType.TESTCRITERIA);
            observableHub.testView.update(a, "created");
        }catch(Exception e){
            JOptionPane.showMessageDialog(ViewerApp.instance,
                        "Unable to save Test Criteria due to I/O problem : "+e.getMessage(),
                        "ETS Alert", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Writes the reference's bytes to a file named after it and opens that file in a viewer;
     * spaces in the name become underscores, so "Java Notes" of type pdf becomes Java_Notes.pdf.
     */
    public void viewStudyReference(ObservingPanel source, Object context/*=studyreference*/){
        StudyReference ref = (StudyReference)context;
        String refname = ref.getName().replace(' ', '_');
        try {         
            Object[] data = ViewerSupport.cacheAndOpen(new ByteArrayInputStream(ref.getData()), refname + "." + ref.getType(), ref.getData().length);
            // A Throwable in the second slot means extraction worked but the viewer did not start;
            // the first slot is reported to the user as the extracted file.
            if (data[1] instanceof java.lang.Throwable) {
                String msg = "Unable to launch viewer due to exception : " + ((Throwable) data[1]).getMessage() + "\r\n" +
                        "But data was extracted to file : " + data[0] + "\r\n" +
                        "Please open the file directly using your file explorer.";
                ((Throwable) data[1]).printStackTrace();
                JOptionPane.showMessageDialog(source, msg, "ETS Alert", JOptionPane.ERROR_MESSAGE);
            }
        } catch (Exception exception) {
            // Failures during extraction itself land here and are shown relative to the source
            // panel.
            String msg = "Unable to extract data due to exception : " + exception.getMessage();
            exception.printStackTrace();
            JOptionPane.showMessageDialog(source, msg, "ETS Alert", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Shows the criteria in the shared editor dialog and saves it afterwards only if it is
     * deletable.
     */
    public void openTestCriteria(ObservingPanel source, Object context/*=selection*/){
        QuestionSelection selection = (QuestionSelection)context;
        BankObservable a = new BankObservable();
        a.setValue(selection, ContentType.TESTCRITERIA);
        // The editor is loaded even for dynamic criteria, which return before any dialog opens.
        criteriaEditor.update(a, null);

        // Type 3 criteria show their online description instead of the editor and are started with
        // NEW from the context menu.
        if(selection.getType()==3){

            JOptionPane.showMessageDialog(ViewerApp.instance,
                                             selection.getOnlinedesc()+"Please Right Click to take this test.",
                                             "Dynamic Test Information", JOptionPane.INFORMATION_MESSAGE);            
            return;
        }

        JDialog toplevel = new EscapeCloseDialog(ViewerApp.instance,true);
        toplevel.setTitle("Test Criteria"+(selection.isDeletable()?"":" : NON EDITABLE"));
        toplevel.getContentPane().add(criteriaEditor);
        toplevel.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        toplevel.pack();
        toplevel.setVisible(true);

        // Non-deletable criteria can be viewed but are never saved here.
        if(selection.isDeletable()){
            try{
                this.dataStore.save(selection);
                a = new BankObservable();
                a.setValue(selection, ContentType.TESTCRITERIA);
                observableHub.testView.update(a, "changed");
            }catch(Exception e){
                JOptionPane.showMessageDialog(ViewerApp.instance,
                            "Unable to save Test Environment due to I/O problem : "+e.getMessage(),
                            "ETS Alert", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Edits an existing environment in a dialog and saves it on OK, telling the test view
     * "changed".
     */
    public void openTestEnvironment(ObservingPanel source, Object context/*=env*/){
        TestEnvironment env = (TestEnvironment)context;
        // Non-deletable environments get an editor built as not editable and a title marked NON
        // EDITABLE.
        EnvironmentEditor editor = new EnvironmentEditor(this.bank,env.isDeletable());
        BankObservable a = new BankObservable();
        a.setValue(env, ContentType.TESTENV);
        editor.update(a, null);

        boolean doOK = DialogUtil.showDialogWithLabel(ViewerApp.instance,
                                                        editor,
                                                        "Test Environment"+(env.isDeletable()?"":" : NON EDITABLE"),
                                                        null, null);
        if(doOK){
            // On OK a non-deletable environment is still saved, but without onUpdate.
            if (env.isDeletable()) editor.onUpdate();
            try{
                this.dataStore.save(env);
                a = new BankObservable();
                a.setValue(env, ContentType.TESTENV);
                observableHub.testView.update(a, "changed");
            }catch(Exception e){
                JOptionPane.showMessageDialog(ViewerApp.instance,
                            "Unable to save Test Environment due to I/O problem : "+e.getMessage(),
                            "ETS Alert", JOptionPane.ERROR_MESSAGE);
            }

        }
    }

    /**
     * Edits a note in the shared editor; on OK an emptied note is deleted, and otherwise the whole
     * notes array is saved and the views are refreshed.
     */
    public void editUserNote(ObservingPanel source, Object context/*=Note*/){
        Note note = (Note)context;
        
        BankObservable bo = new BankObservable();
        bo.setValue(note, ContentType.USERNOTE);
        this.noteEditor.update(bo,null);

        // The dialog owner is the window that contains the source panel.
        boolean doOK = DialogUtil.showDialogWithLabel(
                    DialogUtil.getWindowFor(source),
                    this.noteEditor,
                    "Edit Note",
                    null, 
                    null);

        if(doOK){
            noteEditor.onUpdate();
            // A note left blank or holding only whitespace is removed rather than saved.
            if (note.getValue().trim().length() == 0) {
                deleteUserNote(source, note);
            }else{

                try{
                    // A save failure is only printed, and the views below are still refreshed.
                    this.dataStore.save(this.dataStore.getNotes());
                }catch(Exception e){
                    e.printStackTrace();
                }

                // update the main window, the source panel and the study view
                bo = new BankObservable();
                bo.setValue(this.dataStore.getNotes(), ContentType.USERNOTES);
                mainWindow.update(bo, null);
                // The source is updated only when it is neither the main window nor the study
                // view, so no panel gets the notes list twice.
                if(source!=null && source!=mainWindow && source!=observableHub.studyView) source.update(bo, null);

                // The same observable is reused and now carries just the edited note for the study
                // view.
                bo.setValue(note, ContentType.USERNOTE);
                observableHub.studyView.update(bo, "changed");
            }
        }
    }

    /**
     * Creates a note from the editor dialog and appends it to the store's notes array; a Question
     * context ties the note to that question and its first section.
     */
    public void newUserNote(ObservingPanel source, Object context/*=null*/){
        Note note = new Note();
        BankObservable bo = new BankObservable();
        bo.setValue(note, ContentType.USERNOTE);
        this.noteEditor.update(bo,null);
        boolean doOK = DialogUtil.showDialogWithLabel(
                    source,
                    this.noteEditor,
                    "New Note",
                    null, 
                    null);
        if(doOK){
            
            noteEditor.onUpdate();

            // Only a Question context sets qid and section; other contexts leave the note untied.
            if(context instanceof Question){
                    Question q = (Question)context;

                    note.setQid(q.getQid());

                    // When the question is in several sections, only the first section's name is
                    // recorded.
                    ArrayList<Section> sectionArray = this.bank.getSectionsForQuestion(q);
                    if(sectionArray != null && sectionArray.size()>0){
                            Section section = sectionArray.get(0);
                            note.setSection(section.getName());
                    }
            }

            Note[] oldNotes = this.dataStore.getNotes();
            // The array grows by one with the new note last; for example, three notes become four.
            Note[] newNotes = new Note[oldNotes.length+1];
            for(int i=0;i<oldNotes.length;i++){
                newNotes[i] = oldNotes[i];
            }
            newNotes[newNotes.length-1] = note;

            // The store's array is replaced before the save, so the new note is in memory even if
            // the save throws.
            this.dataStore.replace(oldNotes,newNotes);

            try{
                this.dataStore.save(newNotes);
                
                // update the main window, the source panel and the study view
                bo = new BankObservable();
                bo.setValue(this.dataStore.getNotes(), ContentType.USERNOTES);
                mainWindow.update(bo, null);
                if(source!=null && source!=mainWindow && source!=observableHub.studyView) source.update(bo, null);
                    
                bo.setValue(note, ContentType.USERNOTE);
                observableHub.studyView.update(bo, "created");
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Prompts for a title and a URL, then saves a removable user URL and tells the study view
     * "created".
     */
    public void newUrl(ObservingPanel source, Object context/*=null*/){
        String title = JOptionPane.showInputDialog(source,
                                                            "Please enter the name of the URL...",
                                                            "My URL");
        if(title == null || title.trim().length()==0) return;
        
        // createNewURL runs before the URL prompt; a cancel there returns without calling save.
        UrlInfo ui = this.dataStore.createNewURL(title.trim());

        String url = JOptionPane.showInputDialog(source,
                                                    "Please enter the URL value...",
                                                    "http://www.qbank.example");
        if(url == null || url.trim().length()==0) return;
        
        // The URL is stored as typed, without trimming.
        ui.setUrl(url);
        // Removable marks this as a user URL, unlike URLs that come from the bank.
        ui.setRemovable(true);

        try{
            this.dataStore.save(ui);

            BankObservable bo = new BankObservable();
            bo.setValue(ui, ContentType.URL);
            observableHub.studyView.update(bo, "created");
        }catch(Exception e){
            e.printStackTrace();
            JOptionPane.showMessageDialog(ViewerApp.instance,
                        "Unable to save URL due to I/O problem : "+e.getMessage(),
                        "ETS Alert", JOptionPane.ERROR_MESSAGE);
        }
    }
    
    /**
     * Copies a picked file into a new removable study reference, taking the title and type from
     * the file name.
     */
    public void addStudyReference(ObservingPanel source, Object context/*=null*/){
        File selectedFile = ViewerSupport.pickFile(source,AppPrefs.FileKey.TEMPFILE);
        if(selectedFile==null || !selectedFile.exists()) return;
        
        try{
            String filename = selectedFile.getName();
            
            String title = null;
            String type = null;
            // The name is split at its last dot; for example, "notes.v2.pdf" gives title
            // "notes.v2" and type "pdf".
            int lastDot = filename.lastIndexOf('.');
            if(lastDot == -1){
                // With no extension the user picks a type from studyReferenceTypes, and cancelling
                // returns; the whole file name becomes the title.
                type = (String)JOptionPane.showInputDialog(source,
                        "Please select the type of this Study Reference material...",
                        "ETS Input",
                        JOptionPane.QUESTION_MESSAGE,
                        null,
                        studyReferenceTypes,
                        "html");
                if(type==null) return;
            
                title = filename;                
            }else{
                title = filename.substring(0,lastDot);
                // An extension is taken as the type without checking it against
                // studyReferenceTypes.
                type = filename.substring(lastDot+1);
            }
            
            FileInputStream fis = new FileInputStream(selectedFile);
            // The byte array is sized from available() and filled by a single read call.
            byte[] data = new byte[fis.available()];
            fis.read(data);
            fis.close();
            
            StudyReference ref = this.dataStore.createNewStudyReference();
            ref.setName(title);
            ref.setType(type);
            ref.setData(data);
            ref.setRemovable(true);
            
            this.dataStore.save(ref);
            
            BankObservable bo = new BankObservable();
            bo.setValue(ref, ContentType.STUDYREF);
            observableHub.studyView.update(bo, "created");
        }catch(Exception e){
            // Failures while reading or saving are printed and also shown to the user.
            e.printStackTrace();
            JOptionPane.showMessageDialog(ViewerApp.instance,
                    "Unable to add document to Study References because of exception : "+e.getMessage(),
                    "ETS Alert",
                    JOptionPane.ERROR_MESSAGE);
        }
        
    }
    
    /**
     * Deletes a deletable criteria after confirmation, removing its test runs first; non-deletable
     * criteria are ignored without a message.
     */
    public void deleteTestCriteria(ObservingPanel source, Object context/*=selection*/){
             QuestionSelection selection = (QuestionSelection)context;
             if(!selection.isDeletable()) return;
             if(JOptionPane.showConfirmDialog(ViewerApp.instance,
                 "Are you sure you want to delete this Test Criteria? \nAll Test Runs under this Test Criteria will also be removed permanently.",
                 "ETS Alert", JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION){

                 //delete the test runs
                 TestEnvironment trun = null;
                 // The owning environment is found by name; if none matches, trun stays null and
                 // is passed on as it is.
                 Iterator testEnvs = this.dataStore.getTestEnvironments().iterator();
                 while(testEnvs.hasNext()){
                     TestEnvironment te = (TestEnvironment)testEnvs.next();
                     if(te.getName().equals(selection.getEnvname())){
                         trun = te;
                     }
                 }
                 List<TestAttempt> temptastoremove = this.dataStore.getTestRuns(trun,selection);
                 Iterator tars = temptastoremove.iterator();
                 while(tars.hasNext()){
                     TestAttempt ta = (TestAttempt) tars.next();
                     // Runs go before the criteria they belong to, and the test view gets one
                     // "deleted" notice for the criteria only.
                     dataStore.remove(ta);
                 }

                 //delete the test criteria
                 this.dataStore.remove(selection);

                 BankObservable a = new BankObservable();
                 a.setValue(selection, ContentType.TESTCRITERIA);
                 observableHub.testView.update(a, "deleted");
             }
    }

    /**
     * Removes one attempt after confirmation; the progress report is left as it is, because its
     * scores are stored apart from attempts.
     */
    public void deleteTestRun(ObservingPanel source, Object context/*=test run*/){
             TestAttempt ta = (TestAttempt)context;

             //ask for confirmation
             if(JOptionPane.showConfirmDialog(ViewerApp.instance,
                 "Are you sure you want to delete this Test Run? \nYour Progress Reports will not be affected.",
                 "ETS Alert", JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION){
                 this.dataStore.remove(ta);
                 BankObservable a = new BankObservable();
                 a.setValue(ta, ContentType.TESTRUN);
                 observableHub.testView.update(a, "deleted");
             }
    }

    /**
     * Deletes a deletable environment after confirmation, cascading to every criteria and every
     * run beneath it; non-deletable environments are ignored without a message.
     */
    public void deleteTestEnvironment(ObservingPanel source, Object context/*=env*/){
             TestEnvironment te = (TestEnvironment)context;
             if(!te.isDeletable()) return;
             if(JOptionPane.showConfirmDialog(ViewerApp.instance,
                 "Are you sure you want to delete this Test Environment? \nAll Test Criteria and Test Runs under this Test Environment will also be removed permanently.",
                 "ETS Alert", JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION){

                 //delete the underlying test criterias and test runs
             Iterator it = this.dataStore.getTestCriterias(te).iterator();
             while(it.hasNext()){
                 QuestionSelection selection = (QuestionSelection)it.next();

                 //delete the test runs
                 List<TestAttempt> temptastoremove = this.dataStore.getTestRuns(te,selection);
                 Iterator tars = temptastoremove.iterator();
                 while(tars.hasNext()){
                     TestAttempt ta = (TestAttempt) tars.next();
                     
                     // For each criteria, its runs are removed first, then the criteria itself,
                     // and the environment last.
                     dataStore.remove(ta);
                 }

                 //delete the test criteria
                 this.dataStore.remove(selection);
             }

             //delete the selected environment
             this.dataStore.remove(te);

             BankObservable a = new BankObservable();
             a.setValue(te, ContentType.TESTENV);
             // The test view gets a single "deleted" notice for the environment.
             observableHub.testView.update(a, "deleted");

             }
    }


    /**
     * Removes a note from the store's array by reference and saves the shorter array; the note
     * must be the same object as one array entry, present exactly once, since the new array has
     * one slot less.
     */
    public void deleteUserNote(ObservingPanel source, Object context/*=note*/){
        Note note = (Note) context;

        Note[] oldNotes = this.dataStore.getNotes();
        Note[] newNotes = new Note[oldNotes.length-1];
        int j=0;
        for(int i=0;i<oldNotes.length;i++){
            // Entries are compared with !=, so an equal but different Note object does not match.
            if(oldNotes[i]!=note){
                newNotes[j++] = oldNotes[i];
            }
        }

        // The store keeps the new array even if the save below throws.
        this.dataStore.replace(oldNotes,newNotes);

        try{
            this.dataStore.save(newNotes);
            // update the main window, the source panel and the study view
            BankObservable bo = new BankObservable();
            bo.setValue(this.dataStore.getNotes(), ContentType.USERNOTES);
            mainWindow.update(bo, null);
            // The same exclusion as in editUserNote keeps panels from getting the notes list
            // twice.
            if(source!=null && source!=mainWindow && source!=observableHub.studyView) source.update(bo, null);
            
            bo.setValue(note, ContentType.USERNOTE);
            observableHub.studyView.update(bo, "deleted");
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Removes a user URL; a URL whose id the bank also knows is refused with a message.
     */
    public void deleteUrl(ObservingPanel source, Object context/*=urlinfo*/){
        UrlInfo ui = (UrlInfo) context;

        // A non-null result means the URL belongs to the bank rather than to the user.
        UrlInfo urlFromBankVal = this.bank.getURLInfo(ui.getId());
        if(urlFromBankVal != null){
            //Dont remove
            JOptionPane.showMessageDialog(source,
                    "Cannot Remove this URL.","ETS Alert",JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        
        // not part of the bank, so the user's url can be removed
        this.dataStore.remove(ui);

        BankObservable bo = new BankObservable();
        bo.setValue(ui, ContentType.URL);
        // The study view drops the URL on the "deleted" notice.
        observableHub.studyView.update(bo, "deleted");
    }
    
        /**
         * Removes the progress report entry whose finish time is in e.data, after confirmation;
         * e.data must read as epoch milliseconds.
         */
        public void removeFromProgressReport(ModelEvent e) {
            
                try {
                        // e.data is parsed through its string form; a value that is not a number
                        // makes parseLong throw, and the outer catch ends the method without any
                        // message.
                        Date dt = new Date(Long.parseLong("" + e.data));
                        int choice = JOptionPane.showConfirmDialog(ViewerApp.instance,
                                            "Do you want to remove Test finished on " + dt + " from Progress Report?",
                                            "ETS Alert", JOptionPane.YES_NO_OPTION);
                        // Only Yes removes the entry.
                        if (choice == JOptionPane.YES_OPTION) {
                                // proceed to remove from progress report.
                                ProgressReport pr = dataStore.getProgressReport();
                                // Entries are matched by their Date, so the finish time identifies
                                // the score to remove.
                                pr.removeScore(dt);
                                try {
                                        this.dataStore.save(pr);
                                        // Open report tabs are not refreshed; the message asks the
                                        // user to reopen the report.
                                        JOptionPane.showMessageDialog(ViewerApp.instance,
                                                        "Test Result removed from Progress Report. Please Reopen Progress Report to see changes.",
                                                        "ETS Alert", JOptionPane.INFORMATION_MESSAGE);

                                } catch (Exception ex) {
                                        JOptionPane.showMessageDialog(ViewerApp.instance,
                                                        "Unable to store results due to File System issue : " + ex.getMessage(),
                                                        "ETS Alert", JOptionPane.ERROR_MESSAGE);
                                }
                        }
                } catch (Exception tex) {
                }
        }


        /**
         * Adds a finished attempt's score to the progress report, with its section-wise breakdown
         * computed against the bank; a null report makes the event a no-op.
         */
        public void addToProgressReport(ModelEvent e){
            ProgressReport pr = this.dataStore.getProgressReport();
            if (pr != null) {
                    TestAttempt ta = (TestAttempt) e.data;

                    if(ta.isFinished()){                        
                        try{
                        boolean continueFlag = true;

                        // Entries are keyed by finish time; adding the same time again needs an
                        // explicit Yes.
                        if (pr.isAlreadyAdded(ta.getFinishtime())) {
                                int choice = JOptionPane.showConfirmDialog(ViewerApp.instance,
                                                    "A Test finished on the exact date and time is already included \r\nin the Progress Report. Do you still want to add it?",
                                                    "ETS Alert", JOptionPane.YES_NO_OPTION);
                                continueFlag = (choice == JOptionPane.YES_OPTION);
                        }

                        if(continueFlag){
                            // The entry records the finish time, the per-section reports, the
                            // total score and the environment, criteria and attempt names.
                            pr.addScoreNew(ta.getFinishtime(),
                                        ta.getSectionwiseReportsNew(this.bank),
                                        ta.getScore(),
                                        ta.getEnvname(),
                                        ta.getCrtname(),
                                        ta.getName());
                                try {
                                        this.dataStore.save(pr);
                                        JOptionPane.showMessageDialog(ViewerApp.instance,
                                                        "Test Result added to Progress Report. Please Reopen Progress Report to see changes.",
                                                        "ETS Alert", JOptionPane.INFORMATION_MESSAGE);

                                } catch (Exception ex) {
                                        JOptionPane.showMessageDialog(ViewerApp.instance,
                                                        "Unable to store results due to File System issue : " + ex.getMessage(),
                                                        "ETS Alert", JOptionPane.ERROR_MESSAGE);
                                }
                        }
                        }catch(RuntimeException re){
                            // A runtime exception from building or adding the entry is shown as an
                            // information message with its own text.
                            JOptionPane.showMessageDialog(ViewerApp.instance, re.getMessage(),
                                                      "ETS Alert", JOptionPane.INFORMATION_MESSAGE);                            
                        }
                    }else{
                        // Unfinished attempts have no finish time or final score to record, so
                        // they are refused.
                        JOptionPane.showMessageDialog(ViewerApp.instance,
                                          "This test cannot be added to the Progress Report because is not finished yet.",
                                          "ETS Alert", JOptionPane.INFORMATION_MESSAGE);
                    }
            }
        }     

     
    /**
     * Removes a user study reference; a reference whose id the bank also knows is refused with a
     * message.
     */
    public void deleteStudyReference(ObservingPanel source, Object context/*=StudyReference*/){
            StudyReference ref = (StudyReference) context;

            // A non-null result means the reference comes from the bank and must stay.
            StudyReference refFromBankVal = this.bank.getStudyReference(ref.getId());
            if(refFromBankVal != null){
                //Dont remove
                JOptionPane.showMessageDialog(source,
                        "Cannot Remove this Study Reference.","ETS Alert",JOptionPane.INFORMATION_MESSAGE);
                return;
            }            
            
            // not part of the bank, so the user's StudyReference can be removed
            this.dataStore.remove(ref);

            BankObservable bo = new BankObservable();
            bo.setValue(ref, ContentType.STUDYREF);
            observableHub.studyView.update(bo, "deleted");      
    }
    
    /**
     * Delegates to the tab window's own refresh.
     */
    public void refresh(){
        this.mainWindow.refresh();
    }

    /**
     * Runnable queued on the event thread to show a frame, built with either a single question or
     * a test attempt.
     */
    private class TestLauncher implements Runnable{
        volatile QuestionFrame window;
        volatile Question question;
        volatile TestAttempt testRun;

        /**
         * Leaves testRun null, so run shows this question alone.
         */
        public TestLauncher(QuestionFrame qf, Question q){
            this.window = qf;
            this.question = q;
        }

        /**
         * Leaves question null, so run shows the attempt as navigator.
         */
        public TestLauncher(QuestionFrame qf, TestAttempt ta){
            this.window = qf;
            this.testRun = ta;
        }

        public void run(){
            // A question is shown alone only when no attempt is set; otherwise the attempt is
            // passed as navigator with a null question.
            if(this.question!=null && this.testRun==null) this.window.showQuestion(this.question,null);
            else this.window.showQuestion((Question)null,(Navigable) this.testRun);
            // Closing hides the frame, unlike the inline runnables in handleEvent, which dispose
            // it.
            this.window.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
            this.window.getContentPane().validate();
            this.window.getContentPane().repaint();
            // The AWT tree lock guards the component hierarchy while the outer panel and content
            // pane are marked for layout again.
            synchronized(this.window.getTreeLock()){
                this.window.outerPanel.invalidate();
                this.window.getContentPane().invalidate();
            }

            this.window.setVisible(true);
            this.window.dispose();

        }
    }
    
}
