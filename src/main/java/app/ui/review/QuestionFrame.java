/*
 * Shows bank questions one at a time in a modal dialog, either to browse a list of questions or to
 * take a TestAttempt. The dialog swaps between two content layouts: the navigator's test overview,
 * and a scrolling question view stacked from header, problem, image, options, explanation and note
 * panels above a button bar. The shared fields attempt, currentQuestion, currentIndex and
 * questionCount are set by showQuestion, startTest, handleEvent or actionPerformed, and
 * refreshView then redraws every panel from them. Before each move, actionPerformed copies the
 * visible response into an unfinished TestAttempt and saves it. The static helpers turn java and
 * code tags, or plain text, into HTML.
 */
package app.ui.review;

import app.ui.ContentPane;
import app.ui.ContentType;
import app.ui.DialogUtil;
import app.ui.EscapeCloseDialog;
import app.ui.ItemHandler;
import app.ui.ModalDialog;
import app.ui.ModelEvent;
import app.ui.Navigable;
import app.ui.ObservingPanel;
import app.ui.PreviewDialog;
import app.ui.PrintLabel;
import app.ui.MaximizeLabel;
import app.ui.ComponentFactory;
import app.ui.BankObservable;
import app.ui.SyntaxHighlighter;
import app.ui.TextCardPanel;
import app.browser.util.ViewerSupport;
import app.progress.Note;
import app.progress.QuestionProgress;
import app.progress.TestAttempt;
import app.progress.UserDataStore;
import app.bank.BankDocument;
import app.bank.BankMetaData;
import app.bank.DndPart;
import app.bank.FibPart;
import app.bank.ImageInfo;
import app.bank.McqPart;
import app.bank.Option;
import app.bank.Question;
import app.bank.ScqPart;
import app.bank.Section;
import app.bank.SpecificPart;
import app.bank.ToughnessLevel;
import app.bank.AnswerSpec;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Observable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.TitledBorder;
import javax.swing.text.EditorKit;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Abstract base of the question dialog, obtained through create. It listens to its own header
 * field and buttons as an ActionListener, and takes ModelEvents from the navigator through
 * handleEvent.
 */
public abstract class QuestionFrame extends ModalDialog
 implements KeyListener, ActionListener, ItemHandler{

    /**
     * Both branches build a QuestionWindow with the same arguments, so the platform test does not
     * change what is returned. The Mac-specific problem panel is picked later, inside the
     * constructor.
     */
    public static QuestionFrame create(JFrame parent,BankDocument doc,UserDataStore tr){
        if(isMac()){
            return new QuestionWindow(parent,doc,tr);
        }else{
            return new QuestionWindow(parent,doc,tr);
        }
    }

    /**
     * Sets fields in dependency order: bank, store and metadata first, then the navigator, then
     * the panels, whose constructors read bankInfo and bank. The layout is built only after every
     * panel exists.
     */
    protected QuestionFrame(JFrame parent,final BankDocument doc,UserDataStore tr){
        super(parent);
        this.bank=doc;
        this.testStore=tr;

        this.bankInfo=(BankMetaData)(this.bank.getBankMetaData().getValue());
        // A missing or whitespace-only server URL is stored as null, and actionPerformed ignores
        // the Discuss button while it is null.
        if(this.bankInfo.getServerurl()!=null && this.bankInfo.getServerurl().trim().length()!=0){
            this.serverUrl=this.bankInfo.getServerurl().trim();
        }else{
            this.serverUrl=null;
        }
        // The navigator is the test overview panel. It gets this frame as its controller here and
        // as its dialog further down, so both references are in place before any question is
        // shown.
        this.navigator=new TestPanel(bank,testStore);
        this.images=(HashMap)this.bank.getImgs().getValue();
        this.navigator.setController(this);
        
        // ScrollablePanel follows the viewport width, so long content wraps and grows downward
        // instead of scrolling sideways.
        outerPanel=new ScrollablePanel();
        outerPanel.setName("outermost_scrollablejpanel");
        
        // printLabel must be created before HeaderPanel, because the HeaderPanel constructor adds
        // printLabel to its top row.
        printLabel=new PrintLabel(outerPanel);
        headerPanel=new HeaderPanel();
        headerPanel.setName("headerPanel");
        // On macOS the statement is shown in an HTML label with a copy popup. Elsewhere it uses an
        // editor pane or a text area.
        problemPanel=isMac()?new MacProblemPanel():new ProblemPanel();
        problemPanel.setName("probPanel");
        imagePanel=new ImagePanel();
        imagePanel.setName("imgPanel");
        // OptionsPanel reads bankInfo and bank in its constructor, so both must already be
        // assigned here.
        optionsPanel=new OptionsPanel(); // options, answer field, result, show answer button - everything
        optionsPanel.setName("opsPanel");
        explanationPanel=new ExplanationPanel();
        explanationPanel.setName("explPanel");
        // Images referenced in explanation HTML are resolved against the bank's local image cache
        // table.
        explanationPanel.setTable(this.bank.getLocalImageCache().getCache());
        notePanel=new NotePanel();
        notePanel.setName("qnotepanel");
        buttonPanel = new ButtonPanel();
        buttonPanel.setName("butPanel");
        this.scrollPane=new JScrollPane(outerPanel);
        scrollPane.setName("jsp over outermostPanel");
        // Maps Integer toughness values to ToughnessLevel objects. updateTitle uses it to append
        // the level name to the title.
        this.toughnessLevels=(HashMap)bank.getToughnessLevels().getValue();
        
        ComponentFactory.bindScrollKeys(scrollPane.getVerticalScrollBar());
        
        // Adds the already built panels to outerPanel, so it has to run after every panel above
        // has been constructed.
        buildLayout();
        
        // Gives the navigator a direct reference back to this dialog.
        this.navigator.dialog=this;
        
        // When the window is closed during a Leitner-mode test, only the countdown is stopped. Any
        // other TestAttempt is paused in the navigator and saved first. Errors are only printed,
        // so the dialog still hides and setVisible still records its bounds.
        addWindowListener(new WindowAdapter(){
            public void windowClosing(WindowEvent evt){
                if (attempt instanceof TestAttempt ){
                    try {
                        TestAttempt ta=(TestAttempt) attempt;
                       if (ta.getTestenv()!= null && ta.getTestenv().isLeitner()){
                            if (countdownTimer!=null){
                                countdownTimer.stop();
                            }
                       }else{
                            navigator.pauseTest();
                            testStore.save(attempt);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
              }
              setVisible(false);
            }
          });
          
        // The print target is the whole scrollable content, not the button bar.
        printLabel.setPrintTarget(outerPanel);
    }
    
    /**
     * On show, restores size and position from preferences; on hide, stores them. A stored width
     * or height of zero or less falls back to 750 by 500. For example, r_qd_w = 0 and r_qd_h = 420
     * give a 750 by 420 window.
     */
    public void setVisible(boolean b){
        try {
            if (b){
                int qd_h = ViewerSupport.settings.prefs.getInt("r_qd_h",500);
                int qd_w = ViewerSupport.settings.prefs.getInt("r_qd_w",750);
                qd_h=qd_h>0?qd_h:500;
                qd_w=qd_w>0?qd_w:750;
                this.windowSize = new Dimension(qd_w,qd_h);

                int qd_x = ViewerSupport.settings.prefs.getInt("r_qd_x", 10);
                int qd_y = ViewerSupport.settings.prefs.getInt("r_qd_y", 10);
                setSize(windowSize);
                // setLocation runs after setLocationRelativeTo, so the stored coordinates, passed
                // through clampToScreen, decide the final position.
                setLocationRelativeTo(ViewerApp.instance);
                setLocation(ComponentFactory.clampToScreen(qd_x, qd_y));
                
                // Lays the content out again at the restored size before the window appears.
                outerPanel.revalidate();
                problemPanel.revalidate();
                problemPanel.repaint();
                outerPanel.repaint();
                
            }else{
                // Records the current bounds so the next show opens the window at the same place
                // and size.
                ViewerSupport.settings.prefs.putInt("r_qd_h", this.getSize().height);
                ViewerSupport.settings.prefs.putInt("r_qd_w", this.getSize().width);
                ViewerSupport.settings.prefs.putInt("r_qd_x", this.getLocation().x);
                ViewerSupport.settings.prefs.putInt("r_qd_y", this.getLocation().y);
            }
        } catch (Exception ex) {
            // A failure in the preference store only prints a warning, and the window is shown or
            // hidden anyway.
            System.out.println("Warning - Exception in storing window size preferences. Please log in as administrator.");
        }
        
        // Called outside the try block, so showing or hiding never depends on the preferences
        // succeeding.
        super.setVisible(b);
    }

    /**
     * Stacks the panels vertically in a fixed top-to-bottom order and sets how the scroll pane
     * looks and scrolls.
     */
    protected void buildLayout(){
        outerPanel.setLayout(new BoxLayout(outerPanel, BoxLayout.Y_AXIS));
        outerPanel.setBackground(Color.white);
        ComponentFactory.createConstraintsWithInsets(0,0,1,1,0,0,GridBagConstraints.HORIZONTAL).anchor=GridBagConstraints.NORTHWEST;
        // Order from top: header, problem statement, images, options, explanation, note. The
        // button bar is not part of this stack; switchContentPane places it below the scroll pane.
        outerPanel.add(headerPanel);
        ComponentFactory.createConstraintsWithInsets(0,1,1,1,0,1,GridBagConstraints.BOTH).anchor=GridBagConstraints.NORTHWEST;
        outerPanel.add(problemPanel);
        ComponentFactory.createConstraintsWithInsets(0,2,1,1,1,0,GridBagConstraints.BOTH).anchor=GridBagConstraints.NORTHWEST;
        outerPanel.add(imagePanel);
        // Centres the image column horizontally inside the vertical box.
        imagePanel.setAlignmentX(0.5f);
        optionsConstraints=ComponentFactory.createConstraintsWithInsets(0,3,1,1,0,1,GridBagConstraints.BOTH);
        optionsConstraints.anchor=GridBagConstraints.NORTHWEST;
        outerPanel.add(optionsPanel);
        explanationConstraints=ComponentFactory.createConstraintsWithInsets(0,4,1,1,0,0,GridBagConstraints.BOTH);
        explanationConstraints.anchor=GridBagConstraints.NORTHWEST;
        outerPanel.add(explanationPanel);
        noteConstraints =ComponentFactory.createConstraintsWithInsets(0,5,1,1,0,0,GridBagConstraints.BOTH);
        noteConstraints.anchor=GridBagConstraints.NORTHWEST;
        outerPanel.add(notePanel);
        ComponentFactory.createConstraintsWithInsets(0,6,1,1,0,0,GridBagConstraints.HORIZONTAL).anchor=GridBagConstraints.SOUTHWEST;
        // The vertical scrollbar is always shown, so the viewport width stays the same whether or
        // not a question overflows. The width-tracking panel then wraps text to that width.
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setWheelScrollingEnabled(true);
        // No border and a white viewport, so the scroll area blends with the white panels inside
        // it.
        scrollPane.setBorder(null);
        scrollPane.setBackground(Color.white);
        scrollPane.getViewport().setBackground(Color.white);
    }
    
    /**
     * Shows either the navigator alone (testpanel true) or the question scroll pane with the
     * button bar to the south. All three components are removed first, so each switch starts from
     * an empty content pane and the other mode's components never linger.
     */
    private void switchContentPane(boolean testpanel) {
        getContentPane().remove(scrollPane);
        getContentPane().remove(buttonPanel);
        getContentPane().remove(navigator);
        
        if (testpanel) {
            getContentPane().add(navigator);
            navigator.validate();
            // Container.validateTree has to be called while holding the AWT tree lock.
            synchronized(getTreeLock()){
            validateTree();
            }
        } else {
            getContentPane().add(scrollPane);
            getContentPane().add(buttonPanel, BorderLayout.SOUTH);
            scrollPane.validate();
            synchronized(getTreeLock()){
            validateTree();
            }
        }
        getContentPane().validate();
        getContentPane().repaint();
    }
    
    /**
     * Wraps the attempt in attemptModel tagged as TESTRUN and pushes it straight to the navigator
     * through update. It also refreshes questionCount from the attempt.
     */
    protected void showOverview(){
        this.attemptModel.setValue(attempt, ContentType.TESTRUN);
        this.navigator.update(this.attemptModel,null);
        this.questionCount=attempt.getCount();
        setTitle("Test Overview");
        navigator.refresh();
    }
    
    
    /**
     * A TestAttempt context always opens the overview and ignores que. Any other context shows que
     * directly. With a null context the question is shown alone as 1 of 1, and refreshButtons
     * disables Next and Previous.
     */
    public void showQuestion(Question que,Navigable ctx){
        this.attempt=ctx;
        if (this.attempt instanceof TestAttempt){
          showOverview();
          switchContentPane (true);
        }else{
            this.currentQuestion=que;
            if (ctx != null) {
                // The index comes from the context, so Next and Previous step from the question's
                // real position in that list.
                this.currentIndex=this.attempt.getIndex(que);
                this.questionCount=this.attempt.getCount();
            }else{
                this.currentIndex=0;
                this.questionCount=1;
            }
            refreshView();
            switchContentPane (false);
        }
    }
    
    /**
     * Starts a test at its first question. It stamps the start time and, if duration is enforced,
     * starts the countdown before drawing the first question. startTimer reads the attempt's test
     * environment without a null check, so the attempt must carry one.
     */
    public void startTest (TestAttempt ta){
        this.attempt=ta;
        this.currentIndex=0;
        this.currentQuestion=(Question)this.attempt.get(this.currentIndex);
        this.questionCount= this.attempt.getCount();
        this.startTimer();
        refreshView();
        switchContentPane (false);
    }
    
    
    /**
     * CONTINUETEST comes from the overview when the user resumes a question. The attempt is saved
     * unless it is in Leitner mode, then the view moves to the attempt's current question. A save
     * failure only shows a message, and the resume still goes ahead. MODEL_UPDATED events are
     * passed on through dispatch.
     */
    public void handleEvent(ModelEvent e){
        if ( e.type == ModelEvent.EventType.CONTINUETEST ){
            try {
                TestAttempt test=(TestAttempt)this.attempt;
                try{
                    if (test.getTestenv()==null || ! test.getTestenv().isLeitner()) {
                        testStore.save(this.attempt);
                    }
                }catch (Exception e1){
                    JOptionPane.showMessageDialog(ViewerApp.instance, "Unable to save Test Attempt due to I/O problem : " + e1.getMessage() , "ETS Alert", JOptionPane.ERROR_MESSAGE);
                }

                this.currentQuestion=(Question)((TestAttempt) this.attempt).getCurrentObject();
               // A null current object means the QID no longer resolves in the bank. The user is
               // told, the view stays on the overview, and currentIndex still follows the attempt.
               if (currentQuestion != null ) {
                 this.currentIndex=this.attempt.getCurrentIndex();
                  // Switching and redrawing are deferred until the current event has finished, so
                  // the overview is not taken down while it is still handling the event that
                  // caused the switch.
                  SwingUtilities.invokeLater(new Runnable(){
                    public void run() {
                        switchContentPane (false);
                        refreshView();
                    }
                });
              }else{
                  JOptionPane.showMessageDialog(this, "This question (QID: "+((TestAttempt)this.attempt).getCurrentQid()+") does not exist in the question bank anymore." , "ETS Alert", JOptionPane.INFORMATION_MESSAGE);
                  this.currentIndex=this.attempt.getCurrentIndex();
               }
              }catch (Exception e1){
                JOptionPane.showMessageDialog(ViewerApp.instance, "Unable to save Test Attempt due to I/O problem : " + e1.getMessage() , "ETS Alert", JOptionPane.ERROR_MESSAGE);
              }
        }else if (e.type == ModelEvent.EventType.MODEL_UPDATED){
            this.dispatch(e);
        }
    }

    /**
     * Builds the title from the question's first section and its toughness name. For example,
     * section "Arrays" with level "Hard" gives "Arrays  :  Hard". With no bank section the text
     * starts as "No Section". When hideSection is on, the title says which two labels are hidden
     * instead.
     */
    protected void updateTitle(){
        String title="No Section";
        if (bank!=null){
            ArrayList sections=bank.getSectionsForQuestion(currentQuestion);
            if (sections!=null && sections.size()>0){
                title=((Section)sections.get(0)).getName();
            }
        }
        // The toughness map uses boxed Integer keys, so the int is boxed before the lookup. A null
        // question or a missing map gives no level, and the title keeps only the section.
        ToughnessLevel level=currentQuestion!=null && toughnessLevels!=null?(ToughnessLevel)toughnessLevels.get(Integer.valueOf(currentQuestion.getToughness())):null;
        if (level!=null){
            title=title+"  :  "+level.getName();
        }
        if (ViewerApp.hideSection){
            setTitle(""+bank.getSectionLabel()+" and "+bank.getToughnessLabel()+" are hidden");
        }else{
            setTitle(title);
        }
    }

    /**
     * Redraws every panel from currentQuestion, currentIndex and attempt, so those must be set
     * first. showAnswerArea reads currentQuestion's specific part without a null check. Layout is
     * done in two stages: now, and again in a deferred task after pending events.
     */
    protected void refreshView(){
        updateTitle();
        navigator.refresh();
        headerPanel.refresh();
        problemPanel.refreshContent();
        if (attempt instanceof TestAttempt){
            TestAttempt ta=(TestAttempt)attempt;
            AnswerSpec part=currentQuestion.getSpecificPart();
            // A choice question in a test gets a default option order the first time it is shown.
            // For 4 options, [0,1,2,3] is stored under the QID, so the display, the stored
            // response and later evaluation all use the same order.
            if (part instanceof McqPart || part instanceof ScqPart){
                SpecificPart choicePart=(SpecificPart)part;
                // default option order is the natural one
                if (ta.getOptionorder(currentQuestion.getQid())==null && choicePart.getOptions()!=null){
                    int size=choicePart.getOptions().size();
                    Integer[] order=new Integer[size];
                    for (int i=0;i<size;i++){
                        order[i]=new Integer(i);
                    }
                    ta.getOptionordermap().put(currentQuestion.getQid(),order);
                }
            }
            // In a test, answers are revealed only once the attempt is finished. The read-only
            // flag comes from isShownoc, and the earlier response and option order are restored.
            optionsPanel.showAnswerArea(ta.isFinished(),ta.isShownoc(),ta.getUserresponse(currentQuestion.getQid()),ta.getOptionorder(currentQuestion.getQid()));
            explanationPanel.showExplanation(ta.isFinished());
            notesModel.setValue(testStore.getNotes(),ContentType.USERNOTES);
            notePanel.update(notesModel,Boolean.valueOf(ta.isFinished()));
        }else{
            // Outside a test, the global showAnswersByDefault flag decides whether answers are
            // shown, and the choices are always read-only. Notes are loaded only when a user store
            // exists.
            optionsPanel.showAnswerArea(ViewerApp.showAnswersByDefault,true,null,null);
            explanationPanel.showExplanation(ViewerApp.showAnswersByDefault);
            if (testStore!=null){
                notesModel.setValue(testStore.getNotes(),ContentType.USERNOTES);
                notePanel.update(notesModel,Boolean.valueOf(ViewerApp.showAnswersByDefault));
            }
        }
        buttonPanel.refreshButtons();
        imagePanel.refreshImages();
        // Runs after the current layout pass. On OS X the problem panel gets a small minimum size
        // only when the statement is non-blank, so an empty panel can still shrink to nothing.
        SwingUtilities.invokeLater(new Runnable(){
            public void run() {
                headerPanel.validate();
                problemPanel.validate();
                optionsPanel.validate();
                outerPanel.validate();
                scrollPane.validate();
                if (ViewerApp.osName.toLowerCase().contains("os x")){
                    if (currentQuestion!=null && currentQuestion.getProblemstatement()!=null
                            && currentQuestion.getProblemstatement().trim().length()>0){
                        problemPanel.setMinimumSize(MIN_PANEL_SIZE);
                    }else{
                        problemPanel.setMinimumSize(null);
                    }
                }else{
                    problemPanel.setMinimumSize(null);
                }
                problemPanel.doLayout();
                QuestionFrame.this.doLayout();
            }
        });
        getContentPane().validate();
        getContentPane().repaint();
        // Deferred so it runs after layout: it scrolls to the top-left corner, so each new
        // question opens at its beginning.
        SwingUtilities.invokeLater(scrollToVisibleTask);
        // Invalidating outerPanel and then validating the tree under the tree lock forces an
        // immediate layout of the new content.
        synchronized(getTreeLock()){
            outerPanel.invalidate();
            validateTree();
        }
    }

    /**
     * First copies the visible response and mark into an unfinished TestAttempt and saves it,
     * whatever control fired the event. Then it acts on the source: question number field, Next,
     * Previous, Review/Evaluate, or Discuss. This way a response is never lost when moving away
     * from a question.
     */
    public void actionPerformed(ActionEvent e){
        Object source=e.getSource();
        String command=e.getActionCommand();
        if (attempt instanceof TestAttempt && currentQuestion!=null){
            TestAttempt ta=(TestAttempt)attempt;
            if (!ta.isFinished()){
                // store the current response before moving anywhere
                Object response=optionsPanel.getResponse();
                if (response!=null){
                    if (response instanceof boolean[][]){
                        boolean noneSelected=true;
                        boolean[][] states=(boolean[][])response;
                        // The choice response is stored only if some row's first flag is set.
                        // {{false},{true}} is stored. {{false},{false}} removes any earlier entry.
                        for (int i=0;i<states.length;i++){
                            if (states[i][0]){
                                ta.getUrmap().put(currentQuestion.getQid(),response);
                                noneSelected=false;
                                break;
                            }
                        }
                        if (noneSelected){
                            ta.getUrmap().remove(currentQuestion.getQid());
                        }
                    }else if (response instanceof String){
                        // Whitespace-only text removes the stored answer instead of storing
                        // blanks.
                        if ((""+response).trim().length()>0){
                            ta.getUrmap().put(currentQuestion.getQid(),response);
                        }else{
                            ta.getUrmap().remove(currentQuestion.getQid());
                        }
                    }else{
                        ta.getUrmap().put(currentQuestion.getQid(),response);
                    }
                }
                // The mark checkbox state is recorded on every action, even when the response
                // itself did not change.
                ta.getMarkmap().put(currentQuestion.getQid(),headerPanel.markCheck.isSelected());
                try{
                    // In Leitner mode the attempt is not saved here. The Review/Evaluate path
                    // saves the Leitner progress data instead.
                    if (ta.getTestenv()==null || !ta.getTestenv().isLeitner()){
                        testStore.save(attempt);
                    }
                }catch (Exception ex){
                    System.out.println("Unable to save state..."+ex);
                    ex.printStackTrace();
                }
            }
        }
        // The field holds a 1-based number. Typing "5" loads element 4 of the attempt. Input that
        // is not a number, or a number for which the attempt returns null, resets the field to the
        // current number and shows an error.
        if (source==headerPanel.questionField){
            int qnum;
            try{
                qnum=Integer.parseInt(command.trim());
            }catch (NumberFormatException ex){
                headerPanel.questionField.setText(""+(currentIndex+1));
                JOptionPane.showMessageDialog(this,"No such question.","ETS Alert",JOptionPane.ERROR_MESSAGE);
                return;
            }
            Question q=(Question)attempt.get(qnum-1);
            if (q!=null){
                if (attempt instanceof TestAttempt){
                    ((TestAttempt)attempt).setCurrentquestion(qnum-1);
                    // In a finished test the navigator's selection moves too, so later Next and
                    // Previous steps continue from this question in overview order.
                    if (((TestAttempt)attempt).isFinished()){
                        navigator.setCurrentIndex(qnum-1);
                    }
                }
                currentQuestion=q;
                currentIndex=qnum-1;
                refreshView();
                // Each newly shown question starts with answerEvaluated cleared.
                answerEvaluated=false;
            }else{
                headerPanel.questionField.setText(""+(currentIndex+1));
                JOptionPane.showMessageDialog(this,"No such question.","ETS Alert",JOptionPane.ERROR_MESSAGE);
            }
        }else if (source==buttonPanel.nextButton){
            Question next;
            if (attempt instanceof TestAttempt && ((TestAttempt)attempt).isFinished()){
                attempt.getNext();
                next=(Question)navigator.getNext();
                if (next!=null){
                    currentQuestion=next;
                    currentIndex=navigator.rowMapper.toModelRow(navigator.currentRow);
                }
            }else{
                next=(Question)attempt.getNext();
                if (next!=null){
                    currentQuestion=next;
                    currentIndex++;
                }
            }
            if (next!=null){
                refreshView();
                answerEvaluated=false;
            }
        }else if (source==buttonPanel.previousButton){
            Question previous;
            if (attempt instanceof TestAttempt && ((TestAttempt)attempt).isFinished()){
                attempt.getPrevious();
                previous=(Question)navigator.getPrevious();
                if (previous!=null){
                    currentQuestion=previous;
                    currentIndex=navigator.rowMapper.toModelRow(navigator.currentRow);
                }
            }else{
                previous=(Question)attempt.getPrevious();
                if (attempt instanceof TestAttempt){
                    navigator.getPrevious();
                }
                if (previous!=null){
                    currentQuestion=previous;
                    currentIndex--;
                }
            }
            if (previous!=null){
                refreshView();
                answerEvaluated=false;
            }
        }else if (source==buttonPanel.reviewButton){
            if (attempt instanceof TestAttempt && !((TestAttempt)attempt).isLeitner()){
                showOverview();
                switchContentPane(true);
            }else{
                Object response=optionsPanel.getResponse();
                Integer[] order=attempt instanceof TestAttempt
                        ?((TestAttempt)attempt).getOptionorder(currentQuestion.getQid()):null;
                optionsPanel.showAnswerArea(true,true,response,order);
                explanationPanel.showExplanation(true);
                notePanel.update(notesModel,Boolean.valueOf(true));
                if (attempt instanceof TestAttempt && ((TestAttempt)attempt).isLeitner()){
                    try{
                        // The response is graded with the same option order the user saw. A wrong
                        // answer increments the missed count and resets the question's Leitner
                        // level; a right answer raises it. The progress data is then saved and a
                        // LEITNERDATA update is dispatched to observers.
                        boolean correct=Question.evaluate(currentQuestion.getSpecificPart(),response,order);
                        QuestionProgress leitnerData=testStore.getLeitnerData();
                        if (!correct){
                            leitnerData.incrementMissedCount(currentQuestion.getQid());
                            leitnerData.resetLeitnerLevel(currentQuestion.getQid());
                        }else{
                            leitnerData.increaseLeitnerLevel(currentQuestion.getQid());
                        }
                        testStore.save(leitnerData);
                        dispatch(new ModelEvent(ModelEvent.EventType.MODEL_UPDATED,ContentType.LEITNERDATA,null,null,null,null));
                        answerEvaluated=true;
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
                optionsPanel.validate();
                outerPanel.validate();
                // The whole root pane is repainted so the newly added answer and explanation areas
                // appear at once.
                scrollPane.getRootPane().repaint();
            }
        }else if (source==buttonPanel.discussButton && serverUrl!=null){
            ViewerSupport.openDiscussion(serverUrl,bankInfo.getBankid(),currentQuestion.getQid());
        }
    }
    

    /**
     * Panels are built once in the constructor and reused. refreshView updates them in place for
     * each question.
     */
    final HeaderPanel headerPanel;
    final ProblemPanelBase problemPanel;
    final OptionsPanel optionsPanel;
    final ButtonPanel buttonPanel;
    final ExplanationPanel explanationPanel;
    final NotePanel notePanel;
    final ImagePanel imagePanel;
    final PrintLabel printLabel;
    /**
     * Grid constraints kept from buildLayout for the options, explanation and note rows.
     */
    volatile GridBagConstraints optionsConstraints;
    volatile GridBagConstraints explanationConstraints;
    volatile GridBagConstraints noteConstraints;

    final JPanel outerPanel;
    /**
     * Shared navigation state, read by the inner panels and by deferred runnables on the event
     * thread.
     */
    volatile Question currentQuestion;
    volatile int currentIndex=0;
    final BankDocument bank;
    final UserDataStore testStore;
    final HashMap toughnessLevels;
    final HashMap images;
    /**
     * Default size, replaced by the stored preference size each time the dialog is shown.
     */
    volatile Dimension windowSize=new Dimension(670,500);
    final JScrollPane scrollPane;
    /**
     * Total shown in the header as "of N". It is 1 when there is no context.
     */
    volatile int questionCount=1;
    final TestPanel navigator;
    /**
     * Carries the user's notes array to NotePanel.update, tagged as USERNOTES.
     */
    final BankObservable notesModel = new BankObservable();
    final BankMetaData bankInfo;
    volatile Navigable attempt = null;
    /**
     * Carries the current TestAttempt to the navigator, tagged as TESTRUN.
     */
    final BankObservable attemptModel = new BankObservable();
    final String serverUrl;
    /**
     * Minimum size used on macOS so a non-empty problem area cannot collapse to zero.
     */
    static final Dimension MIN_PANEL_SIZE=new Dimension(100,10);

    /**
     * If the horizontal scroll range is wider than a non-zero viewport, pins outerPanel's width to
     * the viewport and leaves the height open (-1). For example, a range of 900 in a 700-wide
     * viewport pins the panel to 700.
     */
    Runnable fitWidthTask = new Runnable(){
        public void run() {
            outerPanel.scrollRectToVisible(visibleRect);
            int horizontalExtent = scrollPane.getHorizontalScrollBar().getMaximum();
            int viewportWidth = scrollPane.getViewport().getExtentSize().width;
            int verticalExtent = scrollPane.getVerticalScrollBar().getMaximum();
            if ( horizontalExtent > viewportWidth  
                && viewportWidth != 0){
                Dimension preferredSize = new Dimension(viewportWidth,-1);
                outerPanel.setSize(preferredSize);
                outerPanel.setMaximumSize(preferredSize);
                outerPanel.setPreferredSize(preferredSize);
                outerPanel.validate();
            }
        }
    };
    /**
     * Scrolls the content so visibleRect, the top-left corner, is in view.
     */
    final Runnable scrollToVisibleTask = new Runnable(){
            public void run() {
                outerPanel.scrollRectToVisible(visibleRect);
            }
        };
    
    /**
     * A small rectangle at the origin of the content, meaning the top of the question.
     */
    final Rectangle visibleRect = new Rectangle(0,0,10,10);

    /**
     * qnum goes straight to get, so it is 0-based here, unlike the 1-based number typed in the
     * header.
     */
    public void showQuestionAt(int qnum, Navigable aContext){
       this.showQuestion((Question)aContext.get(qnum),aContext);
    }

    /**
     * A new PreviewDialog is made on every Show DnD click. OptionsPanel reads the answers back
     * from it when DNDVIEW_OK arrives.
     */
    volatile PreviewDialog dndDialog;
    
    /**
     * Top row of the question view: question number entry, total, read-only QID, a
     * hide-section/toughness toggle, the Mark checkbox, the section selector and the print label.
     */
    class HeaderPanel extends JPanel{
        //actionlistener attached to this questionField
        final JTextField questionField;
        final JCheckBox markCheck;
        final JLabel totalLabel;
        final JLabel topicHint;
        final JLabel difficultyLabel;
        final JTextField qidField;
        final JCheckBox hideSectionCheck;
        final MaximizeLabel sectionSelector;

        public HeaderPanel(){
            questionField=new ContentPane(2);
            markCheck=ComponentFactory.createCheckBox("Mark");
            totalLabel=ComponentFactory.createLabel("");
            difficultyLabel=ComponentFactory.createLabel("Very Easy");
            topicHint=ComponentFactory.createLabel("section on this topic is very good to learn");
            qidField = ComponentFactory.createTextField();
            hideSectionCheck=ComponentFactory.createCheckBox("Hide " + bank.getSectionLabel() + "/" + bank.getToughnessLabel() + "");
            // The hide flag is loaded from preferences into the app-wide flag when the header is
            // built. Toggling it saves the preference and rewrites the title at once.
            ViewerApp.hideSection=ViewerSupport.settings.prefs.getBoolean("r_qd_hideSection", false);
            hideSectionCheck.setSelected(ViewerApp.hideSection);
            hideSectionCheck.addItemListener(new ItemListener(){
                public void itemStateChanged(ItemEvent e){
                    ViewerApp.hideSection =  hideSectionCheck.isSelected();
                    ViewerSupport.settings.prefs.putBoolean("r_qd_hideSection",  ViewerApp.hideSection);
                    updateTitle();
                }
            });
            sectionSelector = new MaximizeLabel(QuestionFrame.this);
            setBackground(Color.white);
            setLayout(new GridLayout(0,1));
            Box p1=new Box(BoxLayout.X_AXIS);
            p1.setBackground(Color.white);
            JPanel p2=new JPanel();
            p2.setBackground(Color.white);
            this.markCheck.setToolTipText("Check to mark this question");
            this.markCheck.setBackground(Color.white);

            // These starting texts are replaced in refresh. The QID field keeps its initial text
            // until a question with a QID is shown.
            this.questionField.setColumns(2);
            this.totalLabel.setText("of 10");
            this.qidField.setEditable(false);
            this.qidField.setText("com.ew.sdf.com.sd.1.33456765765765");
            this.qidField.setBackground(Color.white);
            this.questionField.setToolTipText("Type the question number and click ENTER to go to that question");
            this.questionField.setBackground(Color.white);

            ((FlowLayout)p2.getLayout()).setAlignment(FlowLayout.LEFT);

            // Label, number field, total and QID sit in a left-aligned flow panel. Struts and glue
            // in the outer box push the checkboxes and labels to the right.
            p2.add(ComponentFactory.createLabel("Q "));
            p2.add(this.questionField);
            p2.add(this.totalLabel);
            p1.add(Box.createHorizontalStrut(15));
            p2.add(ComponentFactory.createLabel("QID : "));
            p2.add(this.qidField);
            p2.add(Box.createHorizontalGlue());
            p1.add(p2);
            p1.add(Box.createHorizontalGlue());
            p1.add(Box.createHorizontalStrut(5));
            this.hideSectionCheck.setToolTipText("Check to hide " + bank.getSectionLabel() + " and " + bank.getToughnessLabel() + "");
            this.hideSectionCheck.setBackground(Color.white);
            p1.add(this.hideSectionCheck);
            p1.add(Box.createHorizontalStrut(5));
            p1.add(this.markCheck);
            p1.add(Box.createHorizontalStrut(5));
            p1.add(this.sectionSelector);
            p1.add(Box.createHorizontalStrut(5));
            p1.add(printLabel);
            p1.add(Box.createHorizontalStrut(5));
            add(p1);
            // Pressing Enter in the number field fires the frame's actionPerformed, which
            // recognises the field as its source.
            this.questionField.addActionListener(QuestionFrame.this);
            this.setMinimumSize(new Dimension(100, 34));
        }
        /**
         * With no attempt, shows a fixed "1 of 1" and locks the field. Otherwise shows the 1-based
         * position. For example, currentIndex 2 of 10 shows "3" and "of 10". Mark is enabled only
         * in a TestAttempt, where it reads the QID, so currentQuestion must be set then.
         */
        public void refresh(){
            if (attempt==null) {
                questionField.setText("1");
                totalLabel.setText("of 1");
                questionField.setEditable(false);
            } else {
                questionField.setText(""+(currentIndex+1));
                totalLabel.setText("of " +questionCount);
                questionField.setEditable(true);
            }
            if (currentQuestion != null && currentQuestion.getQid() != null ){
                this.qidField.setText(currentQuestion.getQid());
            }
            if (attempt instanceof TestAttempt){
                markCheck.setEnabled(true);
                markCheck.setSelected (((TestAttempt)attempt).isMarked(currentQuestion.getQid()));
            }else{
                markCheck.setSelected (false);
                markCheck.setEnabled(false);
            }
            doLayout();
        }
    }

    /**
     * Shows the problem statement as HTML or as plain text, with an Exhibit link below it when the
     * question has an exhibit.
     */
    class ProblemPanel extends ProblemPanelBase{
        final JEditorPane problemHtmlPane;
        final JTextArea problemTextArea;
        final JButton exhibitButton;
        final JPanel exhibitPanel;
        final JEditorPane exhibitHtmlPane;
        final JScrollPane exhibitHtmlScroll;
        final JTextArea exhibitTextArea;
        final JScrollPane exhibitTextScroll;

        public ProblemPanel(){
            this.problemHtmlPane=ComponentFactory.createHtmlEditorPane();
            this.problemTextArea=ComponentFactory.createTextArea();
            this.exhibitButton=ComponentFactory.createLinkButton("Exhibit");
            this.exhibitPanel=new JPanel();
            this.exhibitHtmlPane=ComponentFactory.createHtmlEditorPane();
            this.exhibitHtmlScroll=new JScrollPane(this.exhibitHtmlPane);
            this.exhibitTextArea=ComponentFactory.createTextArea();
            this.exhibitTextScroll=new JScrollPane(this.exhibitTextArea);
            setBackground(Color.white);
            this.setLayout(new BorderLayout());
            this.exhibitButton.addActionListener(this);
            this.exhibitPanel.setBackground(Color.white);
            this.exhibitPanel.add(exhibitButton);
            setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder( 0,3, 5, 3),BorderFactory.createTitledBorder("")));
        }

        /**
         * Opens a new modal exhibit dialog on every click. The dialog restores and saves its own
         * position through preferences. The exhibit is first converted from java and code tags,
         * then from image segments, and each converted form is written back into the Question, so
         * the conversion happens once per question.
         */
        public void actionPerformed(ActionEvent e){
            javax.swing.JDialog d=new EscapeCloseDialog(QuestionFrame.this,"Exhibit",true){
                public void setVisible(boolean b){
                    if (b) {
                          setLocation(ComponentFactory.clampToScreen(ViewerSupport.settings.prefs.getInt("r_ExhibitDialog_x",10),ViewerSupport.settings.prefs.getInt("r_ExhibitDialog_y",10)));
                    }else{
                        ViewerSupport.settings.prefs.putInt("r_ExhibitDialog_x",getLocation().x);
                        ViewerSupport.settings.prefs.putInt("r_ExhibitDialog_y",getLocation().y);
                    }
                    super.setVisible(b);
                }
                // Requested sizes are scaled through ComponentFactory.scaleValue before they are
                // applied.
                public void setSize(int w,int h){
                    super.setSize(ComponentFactory.scaleValue(w),ComponentFactory.scaleValue(h));
                }
            };
            
            // Only exhibits not yet marked as HTML are tag-converted. A "true" flag means at least
            // one tag was replaced.
            if (!currentQuestion.isExhibitHTML()) {
                String[] answer=QuestionFrame.convertJavaTags(currentQuestion.getExhibit());
                if ("true".equals(answer[0])) {
                    currentQuestion.setExhibitHTML(true);
                    currentQuestion.setExhibit(answer[1]);
                }
            }
            if (!currentQuestion.isExhibitHTML()) {
                // renderImageSegments returns a flag and content. When the flag is TRUE the
                // content is wrapped in html and body tags and used as HTML.
                Object[] answer= ViewerSupport.renderImageSegments(bankInfo.getBankid(),currentQuestion.getExhibit());
                if(Boolean.TRUE.equals(answer[0])){
                    currentQuestion.setExhibitHTML(true);
                    currentQuestion.setExhibit("<html><body>"+answer[1]+"</body></html>");
                }
            }
            if (currentQuestion.isExhibitHTML()){
                this.exhibitHtmlPane.setContentType("text/html");
                // The document's imageCache property lets images referenced in the exhibit HTML
                // load from the bank's local cache.
                this.exhibitHtmlPane.getDocument().putProperty("imageCache", bank.getLocalImageCache().getCache());
                this.exhibitHtmlPane.setText(currentQuestion.getExhibit());
                this.exhibitHtmlPane.setEditable(false);
                d.getContentPane().add(this.exhibitHtmlScroll,BorderLayout.CENTER);
            }else{
                this.exhibitTextArea.setText(currentQuestion.getExhibit());
                this.exhibitTextArea.setEditable(false);
                d.getContentPane().add(this.exhibitTextScroll,BorderLayout.CENTER);
            }
            d.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            // Uses the question's stored exhibit size only when both width and height are
            // non-zero; otherwise the dialog is packed to fit its content.
            if(currentQuestion.getExhibitSizeH()!=0 && currentQuestion.getExhibitSizeW()!=0){
                d.setSize(currentQuestion.getExhibitSizeW(),currentQuestion.getExhibitSizeH());
            }else{
                d.pack();
            }
            d.setVisible(true);
        }

        /**
         * Handles three cases. A non-blank statement is shown as HTML or plain text. A DnD
         * question with a blank statement shows a notice pointing to the DnD screen. Anything else
         * empties the panel. A plain statement is upgraded to HTML at most once, through image
         * segments, and the result is stored back on the question.
         */
        public void refreshContent(){
            this.problemTextArea.setText("");
            this.problemHtmlPane.setText("");
            if (currentQuestion!=null && (
                 (currentQuestion.getProblemstatement()!=null && currentQuestion.getProblemstatement().trim().length()!=0) || 
                 currentQuestion.getSpecificPart() instanceof DndPart
                 )){
                if ((currentQuestion.getProblemstatement()!=null && currentQuestion.getProblemstatement().trim().length()!=0) || 
                 !(currentQuestion.getSpecificPart() instanceof DndPart)
                 ){
                // Only one statement component should stay in the panel, so the text area is taken
                // out before the HTML or text choice is made.
                this.remove(problemTextArea);
                if (!currentQuestion.isHTML()){
                    Object[] answer= ViewerSupport.renderImageSegments(bankInfo.getBankid(),currentQuestion.getProblemstatement());
                    if(Boolean.TRUE.equals(answer[0])){
                        currentQuestion.setHTML(true);
                        currentQuestion.setProblemstatement("<html><body>"+answer[1]+"</body></html>");
                    }
                }
                if (currentQuestion.isHTML()){
                    this.problemHtmlPane.setContentType("text/html; charset=UTF-8");
                    this.problemHtmlPane.setEditable(false);
                    this.problemHtmlPane.getDocument().putProperty("imageCache", bank.getLocalImageCache().getCache());
                    this.problemHtmlPane.setText(currentQuestion.getProblemstatement());
                    final EditorKit kit=this.problemHtmlPane.getEditorKit();
                    try{
                        HTMLEditorKit htmlKit=(HTMLEditorKit)kit;
                    }catch (Exception e){e.printStackTrace();}
                    this.add(this.problemHtmlPane);
                } else {
                    this.remove(this.problemHtmlPane);
                    this.problemTextArea.setEditable(false);
                    this.problemTextArea.setText(currentQuestion.getProblemstatement());
                    this.add(this.problemTextArea);
                }
                // On macOS both statement components get a minimum size. Elsewhere the minimum is
                // cleared, so the panel can shrink.
                if (QuestionFrame.isMac()){
                    try{
                        this.problemTextArea.setMinimumSize(MIN_PANEL_SIZE);
                        this.problemTextArea.doLayout();
                    }catch (Exception e){
                    }
                    try{
                        this.problemHtmlPane.setMinimumSize(MIN_PANEL_SIZE);
                        this.problemHtmlPane.doLayout();
                    }catch (Exception e){
                    }
                }else{
                    this.problemTextArea.setMinimumSize(null);
                    this.problemHtmlPane.setMinimumSize(null);
                }
                // The Exhibit link is added only for a non-blank exhibit, and removed otherwise,
                // so it does not carry over from the previous question.
                if(currentQuestion.getExhibit()!=null && currentQuestion.getExhibit().trim().length()>0){
                    this.add(this.exhibitPanel,BorderLayout.SOUTH);
                }else{
                    this.remove(this.exhibitPanel);
                }
                } else {
                    // A DnD question with a blank statement shows only the fixed notice; its
                    // content lives in the DnD preview dialog.
                    this.remove(this.problemHtmlPane);
                    this.problemTextArea.setEditable(false);
                    this.problemTextArea.setText("This is a Drag and Drop type question. Please click on 'Show DnD Screen' to see the question.");
                    this.add(this.problemTextArea);
                    if(currentQuestion.getExhibit()!=null && currentQuestion.getExhibit().trim().length()>0){
                        this.add(this.exhibitPanel,BorderLayout.SOUTH);
                    }else{
                        this.remove(this.exhibitPanel);
                    }
                }
            }else{
                // No statement and no DnD part: every child is removed and the panel collapses.
                this.remove(this.problemHtmlPane);
                this.remove(this.problemTextArea);
                this.remove(exhibitPanel);
            }
            validate();
            repaint();
        }
    }

    /**
     * macOS variant: the statement is shown in a JLabel as HTML, with a right-click menu that
     * copies either the rendered text or the raw markup.
     */
    class MacProblemPanel extends ProblemPanelBase{
        final JButton exhibitButton;
        final JPanel exhibitPanel;
        final JEditorPane exhibitHtmlPane;
        final JScrollPane exhibitHtmlScroll;
        final JTextArea exhibitTextArea;
        final JScrollPane exhibitTextScroll;
        final JLabel problemLabel;
        final javax.swing.JPopupMenu popupMenu;
        final JMenuItem copySourceItem,copyViewItem;
        /**
         * Off-screen HTML pane used only to turn the label's HTML into its visible text for Copy
         * view text.
         */
        JTextPane htmlPane = new JTextPane();
        HTMLEditorKit htmlKit = new HTMLEditorKit();

        public MacProblemPanel(){
            this.exhibitButton=ComponentFactory.createLinkButton("Exhibit");
            this.exhibitPanel=new JPanel();
            this.exhibitHtmlPane=ComponentFactory.createHtmlEditorPane();
            this.exhibitHtmlScroll=new JScrollPane(this.exhibitHtmlPane);
            this.exhibitTextArea=ComponentFactory.createTextArea();
            this.exhibitTextScroll=new JScrollPane(this.exhibitTextArea);
            this.problemLabel=ComponentFactory.createLabel("");
            this.problemLabel.setToolTipText("Right click to copy");
            this.popupMenu=new javax.swing.JPopupMenu();
            this.copySourceItem=new javax.swing.JMenuItem("Copy source text");
            this.copyViewItem=new javax.swing.JMenuItem("Copy view text");
            this.popupMenu.add(this.copyViewItem);
            this.popupMenu.add(this.copySourceItem);
            this.copyViewItem.addActionListener(this);
            this.copySourceItem.addActionListener(this);
            htmlPane.setEditorKit(htmlKit);
            htmlPane.setDocument(htmlKit.createDefaultDocument());
            htmlPane.setContentType("text/html");
            setBackground(Color.white);
            this.setLayout(new BorderLayout());
            this.exhibitButton.addActionListener(this);
            this.exhibitPanel.setBackground(Color.white);
            this.exhibitPanel.add(exhibitButton);
            setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder( 0,3, 5, 3),BorderFactory.createTitledBorder("")));
            // The popup trigger is checked on press, release and click, because platforms differ
            // in which mouse event reports isPopupTrigger.
            this.problemLabel.addMouseListener(new MouseAdapter(){
                public void mousePressed(MouseEvent e){
                    if (e.isPopupTrigger()){
                        showPopup(e);
                    }
                }
                public void mouseReleased(MouseEvent e){
                    if (e.isPopupTrigger()){
                        showPopup(e);
                    }
                }
                public void mouseClicked(MouseEvent e){
                    if (e.isPopupTrigger()){
                        showPopup(e);
                    }
                }
                public void showPopup(MouseEvent e){
                    int x=e.getX();
                    int y=e.getY();
                    popupMenu.show(MacProblemPanel.this,x,y);
                }
            });
        }

        /**
         * Copy view text parses the label's HTML in htmlPane and copies only the document's text.
         * Copy source text copies the label text with its markup. Clipboard errors show a message.
         * Any other source is the Exhibit button.
         */
        public void actionPerformed(ActionEvent e){
            if (e.getSource()==copyViewItem){
                try{
                    String source="";
                    if (currentQuestion.isHTML()){
                        this.htmlPane.setText(this.problemLabel.getText());
                        source=this.htmlPane.getDocument().getText(0,this.htmlPane.getDocument().getLength());
                    }else{
                        source=this.problemLabel.getText();
                    }
                    StringSelection ss = new StringSelection(source);
                    java.awt.datatransfer.Clipboard c=java.awt.Toolkit.getDefaultToolkit().getSystemClipboard();
                    c.setContents(ss, null);
                }catch (Exception ex){
                    javax.swing.JOptionPane.showMessageDialog(this,"Unable to copy text to clipboard because of exception : "+ex.getClass().getName()+" "+ex.getMessage());
                    ex.printStackTrace();
                }
            }else if (e.getSource()==copySourceItem){
                try{
                    String source;
                    source=this.problemLabel.getText();
                    StringSelection ss = new StringSelection(source);
                    java.awt.datatransfer.Clipboard c=java.awt.Toolkit.getDefaultToolkit().getSystemClipboard();
                    c.setContents(ss, null);
                }catch (Exception ex){
                    javax.swing.JOptionPane.showMessageDialog(this,"Unable to copy text to clipboard because of exception : "+ex.getClass().getName()+" "+ex.getMessage());
                    ex.printStackTrace();
                }

            }else{
                // Same exhibit dialog as the other problem panel, except that only tag conversion
                // is applied and the HTML pane gets no image cache.
                javax.swing.JDialog d=new EscapeCloseDialog(QuestionFrame.this,"Exhibit",true){
                    public void setVisible(boolean b){
                        if (b){
                              setLocation(ComponentFactory.clampToScreen(ViewerSupport.settings.prefs.getInt("r_ExhibitDialog_x",10),ViewerSupport.settings.prefs.getInt("r_ExhibitDialog_y",10)));
                        }else{
                            ViewerSupport.settings.prefs.putInt("r_ExhibitDialog_x",getLocation().x);
                            ViewerSupport.settings.prefs.putInt("r_ExhibitDialog_y",getLocation().y);
                        }
                        super.setVisible(b);
                    }
                    public void setSize(int w,int h){
                        super.setSize(ComponentFactory.scaleValue(w),ComponentFactory.scaleValue(h));
                    }
                };

                if (!currentQuestion.isExhibitHTML()) {
                    String[] answer=QuestionFrame.convertJavaTags(currentQuestion.getExhibit());
                    if ("true".equals(answer[0])) {
                        currentQuestion.setExhibitHTML(true);
                        currentQuestion.setExhibit(answer[1]);
                    }
                }
                if (currentQuestion.isExhibitHTML()){
                    this.exhibitHtmlPane.setContentType("text/html");
                    this.exhibitHtmlPane.setText(currentQuestion.getExhibit());
                    this.exhibitHtmlPane.setEditable(false);
                    d.getContentPane().add(this.exhibitHtmlScroll,BorderLayout.CENTER);
                }else{
                    this.exhibitTextArea.setText(currentQuestion.getExhibit());
                    this.exhibitTextArea.setEditable(false);
                    d.getContentPane().add(this.exhibitTextScroll,BorderLayout.CENTER);
                }
                d.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                if(currentQuestion.getExhibitSizeH()!=0 && currentQuestion.getExhibitSizeW()!=0){
                    d.setSize(currentQuestion.getExhibitSizeW(),currentQuestion.getExhibitSizeH());
                }else{
                    d.pack();
                }
                d.setVisible(true);
            }
        }

        /**
         * A JLabel renders HTML only when its text starts with an html tag, so every statement is
         * turned into HTML here. Image segments are wrapped when found. Plain text is escaped with
         * line breaks, so "a < b" shows literally. An HTML statement without an html tag gets one.
         */
        public void refreshContent(){
            this.problemLabel.setText("");
            if (currentQuestion!=null && (
                 (currentQuestion.getProblemstatement()!=null && currentQuestion.getProblemstatement().trim().length()!=0) || 
                 currentQuestion.getSpecificPart() instanceof DndPart
                 )){
                if ((currentQuestion.getProblemstatement()!=null && currentQuestion.getProblemstatement().trim().length()!=0) || 
                 !(currentQuestion.getSpecificPart() instanceof DndPart)
                 ){
                this.remove(problemLabel);
                if (!currentQuestion.isHTML()){
                    Object[] answer= ViewerSupport.renderImageSegments(bankInfo.getBankid(),currentQuestion.getProblemstatement());
                    if (Boolean.TRUE.equals(answer[0])){
                        currentQuestion.setHTML(true);
                        currentQuestion.setProblemstatement("<html><body>"+answer[1]+"</body></html>");
                    }else if (answer[1]!=null && ((String)answer[1]).toLowerCase().indexOf("<html>")==-1){
                        currentQuestion.setHTML(true);
                        currentQuestion.setProblemstatement("<html><body>"+ViewerSupport.escapeHtmlWithBreaks((String)answer[1])+"</body></html>");
                    }
                }else{
                    if (currentQuestion.getProblemstatement().toLowerCase().indexOf("<html>")==-1){
                        currentQuestion.setHTML(true);
                        currentQuestion.setProblemstatement("<html><body>"+currentQuestion.getProblemstatement()+"</body></html>");
                    }
                }
                this.problemLabel.setText(currentQuestion.getProblemstatement());
                this.add(this.problemLabel);
                if(currentQuestion.getExhibit()!=null && currentQuestion.getExhibit().trim().length()>0){
                    this.add(this.exhibitPanel,BorderLayout.SOUTH);
                }else{
                    this.remove(this.exhibitPanel);
                }
                } else {
                    // A DnD question with a blank statement shows the fixed notice, the same as in
                    // the non-Mac panel.
                    this.problemLabel.setText("This is a Drag and Drop type question. Please click on 'Show DnD Screen' to see the question.");
                    this.add(this.problemLabel);
                    if(currentQuestion.getExhibit()!=null && currentQuestion.getExhibit().trim().length()>0){
                        this.add(this.exhibitPanel,BorderLayout.SOUTH);
                    }else{
                        this.remove(this.exhibitPanel);
                    }
                }
            }else{
                this.remove(problemLabel);
                this.remove(exhibitPanel);
            }

            validate();
            repaint();
        }

        public void onMousePressed(MouseEvent arg0) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void onMouseReleased(MouseEvent arg0) {
        }

        public void onMouseEntered(MouseEvent arg0) {
        }

        public void onMouseExited(MouseEvent arg0) {
        }

        public void onMouseMoved(MouseEvent arg0) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }

    /**
     * Common type for both problem panels. Each one redraws from currentQuestion in refreshContent
     * and handles its own Exhibit button clicks.
     */
    abstract class ProblemPanelBase extends JPanel implements ActionListener{
        public abstract void refreshContent();
    }

    /**
     * Holds exactly one answer view for the current question: the choice list, the fill-in text
     * box, or the DnD result label with its Show DnD link.
     */
    class OptionsPanel extends JPanel implements ActionListener{
        volatile QuestionPanel choicesPanel;
        volatile AnswerTextPanel textPanel;
        volatile JButton showDndButton;
        volatile JLabel resultLabel;
        volatile Box resultBox;
        volatile HashMap dndAnswers;
        /**
         * Remembered from the last showAnswerArea call, so the DnD dialog and its result know
         * whether to grade.
         */
        volatile boolean showingAnswer;

        public OptionsPanel(){
            choicesPanel = new QuestionPanel();
            choicesPanel.bankId=bankInfo.getBankid();
            choicesPanel.imageCache=bank.getLocalImageCache().getCache();
            textPanel=new AnswerTextPanel();
            this.showDndButton=ComponentFactory.createLinkButton("Show DnD Screen");
            this.resultLabel=ComponentFactory.createLabel("<html><font color='green'>You answered correct.</font></html>");
            this.resultBox=new Box(BoxLayout.Y_AXIS);
            choicesPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder( 5,3, 5, 3),BorderFactory.createTitledBorder("")));
            textPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder( 5,3, 5, 3),BorderFactory.createTitledBorder("")));
            this.setLayout(new BorderLayout());
            this.setBackground(Color.white);
            this.showDndButton.addActionListener(this);
            this.resultBox.add(resultLabel);
            this.resultBox.add(showDndButton);
        }

        /**
         * Show DnD shows a one-time notice, unless it was dismissed for this session, and then
         * opens the DnD preview with earlier answers. DNDVIEW_OK comes from that preview, with
         * this panel as its listener: the answers are captured, the dialog is closed, and a result
         * is shown when answers are being revealed.
         */
        public void actionPerformed(ActionEvent e){
            boolean leitner = false;
            if(attempt instanceof TestAttempt){
                TestAttempt ta=(TestAttempt)attempt;
                leitner = ta.getTestenv()!= null && ta.getTestenv().isLeitner(); 
            }

            if (e.getSource()==showDndButton){
                DndPart dndpart=(DndPart) currentQuestion.getSpecificPart();
                boolean isOK=true;
                // The notice is skipped for the rest of the session only when it was accepted with
                // its checkbox ticked.
                if (!DndNoticePanel.dontShowAgain){
                    isOK=DialogUtil.showDialog(this,dndNotice,"ETS Alert",QuestionFrame.this);
                    if (dndNotice.dontShowCheck.isSelected() && isOK){
                        DndNoticePanel.dontShowAgain=true;
                    }
                }
                if (isOK) {
                    dndDialog=new PreviewDialog(QuestionFrame.this,"Drag and Drop Viewer",this);
                    dndDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                    if (attempt instanceof TestAttempt){
                        if (dndpart.getPanelInfo() != null){
                            dndDialog.showQuestionOptions(dndpart.getPanelInfo(),showingAnswer,true,dndAnswers);
                        }
                    }else{
                        if (dndpart.getPanelInfo() != null){
                            dndDialog.showQuestionOptions(dndpart.getPanelInfo(),showingAnswer,true,dndAnswers);
                        }
                    }
                    dndDialog.setLocationRelativeTo(QuestionFrame.this);
                    dndDialog.setVisible(true);
                }
            }else if ("DNDVIEW_OK".equals(e.getActionCommand())){
                // The captured map becomes the current response, so the frame stores it in the
                // attempt on the next navigation.
                dndAnswers=dndDialog.getAnswers();
                dndDialog.setVisible(false);
                dndDialog.dispose();
                // Graded against the question's DnD part without an option order. Null answers
                // read as unanswered.
                if (showingAnswer) {
                    if (dndAnswers!=null){
                        if (Question.evaluate(currentQuestion.getSpecificPart(),dndAnswers,null)){
                            resultLabel.setText("<html><font color='green'>You answered correct.<br>&nbsp;</font></html>");
                        }else{
                            resultLabel.setText("<html><font color='red'>You answered wrong.<br>&nbsp;</font></html>");
                        }
                    }else{
                        resultLabel.setText("<html><font color='red'>Left unanswered.<br>&nbsp;</font></html>");
                    }
                }else{      //not showing answer
                    resultLabel.setText("");
                }
            }
        }

        /**
         * Chooses the answer view by part type, in the order fill-in, any other SpecificPart, then
         * DnD, and hands it the earlier answer. dndAnswers is cleared first, so an answer from the
         * previous question cannot carry over.
         */
        public void showAnswerArea(boolean showingAnswer,boolean readOnly,Object answer,Integer[] optionOrder){
            AnswerSpec part = currentQuestion.getSpecificPart();
            this.dndAnswers=null;
            this.showingAnswer=showingAnswer;

            if ( part instanceof app.bank.FibPart){
                String ans = null;
                try{
                    // A non-String answer throws ClassCastException, which is printed, and the
                    // field is shown empty.
                    ans = (String)answer;
                }catch (Exception e){
                    e.printStackTrace();
                }
                this.textPanel.showAnswer(currentQuestion,showingAnswer,ans);
                this.remove(this.resultBox);
                this.remove(this.choicesPanel);
                this.add(this.textPanel,BorderLayout.NORTH);
            } else if ( part instanceof app.bank.SpecificPart){
                try{
                    boolean[] resp = new boolean[0];
                    boolean[][] mresponse = new boolean[0][0];
                    // A boolean[][] answer is passed as is. A null answer casts to a null
                    // boolean[]. Any other type fails the cast, and the empty array is used.
                    if (answer instanceof boolean[][]){
                        mresponse = (boolean[][])answer;
                        this.choicesPanel.showQuestion(currentQuestion,showingAnswer,readOnly,mresponse,optionOrder);
                    }else {
                        try{
                            resp = (boolean[])answer;
                        }catch (Exception e){e.printStackTrace();}
                        this.choicesPanel.showQuestion(currentQuestion,showingAnswer,readOnly,resp,optionOrder);
                    }
                    this.remove(this.resultBox);
                    this.remove(this.textPanel);
                    this.add(this.choicesPanel);
                    this.validate();
                    this.repaint();
                }catch (Exception e){
                    System.out.println("Exception while showing cqoptions");
                    e.printStackTrace();
                }
            } else if ( part instanceof app.bank.DndPart){
                // When answers are revealed, grades the stored DnD map: green for right, red for
                // wrong, and "Left unanswered" when there is none.
                if (showingAnswer) {
                    if (answer!=null){
                        if (Question.evaluate(currentQuestion.getSpecificPart(),answer,null)){
                            resultLabel.setText("<html><font color='green'>You answered correct.<br>&nbsp;</font></html>");
                        }else{
                            resultLabel.setText("<html><font color='red'>You answered wrong.<br>&nbsp;</font></html>");
                        }
                    }else{
                        resultLabel.setText("<html><font color='red'>Left unanswered.<br>&nbsp;</font></html>");
                    }
                }else{      //not showing answer
                    resultLabel.setText("");
                }
                try{
                    // Keeping the stored map means that reopening the DnD screen shows the earlier
                    // placements.
                    dndAnswers = (HashMap)answer;
                }catch (Exception e){
                    e.printStackTrace();
                }
                this.remove(this.choicesPanel);
                this.remove(this.textPanel);
                this.add(this.resultBox,BorderLayout.NORTH);
            }
        }

        /**
         * The DnD answer is whatever the last OK in the preview returned, possibly null. Fill-in
         * text is never null. Choices return their answer state array.
         */
        public Object getResponse(){
            Object answer=null;
            if (currentQuestion.getSpecificPart() instanceof app.bank.DndPart){
                answer=this.dndAnswers;
            }else if ( currentQuestion.getSpecificPart() instanceof app.bank.FibPart){
                answer=this.textPanel.getAnswer();
            }else {
                answer=this.choicesPanel.getAnswerStates();
            }
            return answer;
        }
    }

    /**
     * Previous, Next, Review/Evaluate and Discuss buttons, all routed to the frame's
     * actionPerformed.
     */
    class ButtonPanel extends JPanel{
        JButton nextButton=ComponentFactory.createLinkButton("Next");
        JButton previousButton=ComponentFactory.createLinkButton("Previous");
        JButton reviewButton=ComponentFactory.createLinkButton("Review");
        JButton discussButton=ComponentFactory.createUnderlinedLinkButton("Discuss");

        public ButtonPanel(){
            setBackground(Color.white);
            ((FlowLayout)getLayout()).setVgap(0);
            ((FlowLayout)getLayout()).setHgap(10);
            add(this.previousButton);
            add(this.nextButton);
            add(this.reviewButton);
            add(this.discussButton);
            previousButton.addActionListener(QuestionFrame.this);
            nextButton.addActionListener(QuestionFrame.this);
            reviewButton.addActionListener(QuestionFrame.this);
            discussButton.addActionListener(QuestionFrame.this);
        }

        /**
         * A star on Discuss marks a question that already has a forum discussion. With no attempt,
         * Next and Previous are disabled. A finished test asks the navigator whether moves remain.
         * Otherwise the index bounds decide: with 5 questions, index 4 disables Next and index 0
         * disables Previous.
         */
        public void refreshButtons(){
            if (currentQuestion!=null && currentQuestion.isHasBeenDiscussed()){
                this.discussButton.setText("<html>Discuss<b>*</b></html>");
                this.discussButton.setToolTipText("This question has been discussed on the forum. Click here to see the discssion in a browser window");
            }else{
                this.discussButton.setText("<html>Discuss</html>");
                this.discussButton.setToolTipText("Click here to clarify any doubt about this question in a browser window");
            }
            if (attempt==null) {
                nextButton.setEnabled(false);
                previousButton.setEnabled(false);
                reviewButton.setText("Evaluate");
            } else {	
                if ( attempt instanceof  TestAttempt &&
                     ((TestAttempt) attempt).isFinished()) {
                    if ( navigator.hasNext() ) {
                        nextButton.setEnabled(true);
                    } else {
                        nextButton.setEnabled(false);
                    }
                    if ( navigator.hasPrevious() ) {
                        previousButton.setEnabled(true);
                    } else {
                        previousButton.setEnabled(false);
                    }
                } else {
                  if (QuestionFrame.this.currentIndex<attempt.getCount()-1) nextButton.setEnabled(true);
                  else nextButton.setEnabled(false);
                  if (QuestionFrame.this.currentIndex>0) previousButton.setEnabled(true);
                  else previousButton.setEnabled(false);
                }
                // Only a non-Leitner test shows Review, which returns to the overview. Browsing
                // and Leitner mode show Evaluate, which grades in place.
                if (attempt instanceof  TestAttempt ){
                  if ( ((TestAttempt) attempt).isLeitner()){
                    reviewButton.setText("Evaluate");
                  }else{
                    reviewButton.setText("Review");
                  }
                }else{
                  reviewButton.setText("Evaluate");
                }
            }
        }
    }

    /**
     * Column of the current question's images, centred, rebuilt on every refresh.
     */
    class ImagePanel extends Box{
        public ImagePanel(){
            super(BoxLayout.Y_AXIS);
            setMaximumSize(new Dimension(32767,0));
        }
        /**
         * Each image id is looked up in the bank image map, and ids with no entry are skipped. The
         * 1-pixel strut is added even when there are no images.
         */
        public void refreshImages(){
            this.removeAll();
            this.add(Box.createVerticalStrut(1));
            
            if (currentQuestion!=null){
                int[] imgs=currentQuestion.getImgs();
                if (imgs!=null && imgs.length>0){
                    for (int i : imgs ){
                        ImageInfo value = (ImageInfo)images.get(i);
                        if (value!=null){
                            JLabel imgLabel=new JLabel(new ImageIcon(value.getData(),value.getName()));
                            imgLabel.setBorder(BorderFactory.createTitledBorder(""));
                            this.add(imgLabel);
                            imgLabel.setAlignmentX(JLabel.CENTER_ALIGNMENT);
                        }
                    }
                    setBorder(BorderFactory.createEmptyBorder( 0,3, 0, 3));
                }
            }
        }
    }

    /**
     * Shows the question's explanation in a bordered card, but only when answers may be revealed.
     */
    class ExplanationPanel extends JPanel{
        TitledBorder explanationBorder=BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.BLACK),"Explanation");
        final GridBagConstraints areaConstraints;
        final TextCardPanel explanationArea;

        public void setTable(java.util.Hashtable t) {
            this.explanationArea.setImageCache(t);
        }

        public ExplanationPanel(){
            this.areaConstraints=ComponentFactory.createConstraintsWithInsets(0,0,1,1,1,1,GridBagConstraints.BOTH);
            this.explanationArea = new TextCardPanel();
            this.setLayout(new GridBagLayout());
            this.setBackground(Color.white);
            this.explanationArea.setBorder(this.explanationBorder);
            this.explanationArea.setBackground(Color.white);
            this.areaConstraints.insets=new java.awt.Insets(0,0,0,0);
            // This initial content is replaced whenever showExplanation adds the area.
            this.explanationArea.setContent(bankInfo.getBankid(), true,"<html><body>There is no such static open() method in Connection Interface. The Connection Interface is the most basic connection type that can only be opened and closed. The open method is not included in the interface because connections are always opened using the static open method of the Connector class.</body></html>");
        }

        /**
         * The card is removed when there is no explanation, when answers are hidden, or during an
         * unfinished non-Leitner test. Otherwise a plain explanation is run once through image
         * segments, stored back as HTML if converted, and shown in HTML or plain mode.
         */
        public void showExplanation(boolean showingAnswer){
            if (currentQuestion==null || currentQuestion.getExplanation()==null || currentQuestion.getExplanation().trim().length()==0){
                this.remove(this.explanationArea);
            } else if (!showingAnswer){
                this.remove(this.explanationArea);
            }else if (attempt instanceof TestAttempt && !((TestAttempt)attempt).isFinished() && !((TestAttempt)attempt).isLeitner()){
                this.remove(this.explanationArea);
            }else{
                if (!currentQuestion.isExplHTML()){
                    Object[] answer= ViewerSupport.renderImageSegments(bankInfo.getBankid(),currentQuestion.getExplanation());
                    if (Boolean.TRUE.equals(answer[0])){
                        currentQuestion.setExplHTML(true);
                        currentQuestion.setExplanation((String)answer[1]);
                    }
                }
                if (currentQuestion.isExplHTML()){
                    Dimension viewportDimension=getSize();
                    this.explanationArea.setContent(bankInfo.getBankid(), true,currentQuestion.getExplanation());
                } else {
                    this.explanationArea.setContent(bankInfo.getBankid(), false,currentQuestion.getExplanation());
                }
                this.add(explanationArea,areaConstraints);
            }
        }
    }

    /**
     * Shows the user's note for the current question, or an Add Note link when there is none. Add
     * and edit requests go out as ModelEvents through the frame.
     */
    class NotePanel extends ObservingPanel
            implements ActionListener{
        final JButton addNoteButton=ComponentFactory.createLinkButton("Add Note");
        final JButton editNoteButton=ComponentFactory.createLinkButton("Edit Note");
        final javax.swing.JPanel noteView=ComponentFactory.createPanel();
        final JLabel placeholderLabel=ComponentFactory.createLabel("");
        final app.ui.TextCardPanel noteArea=new app.ui.TextCardPanel();
        final TitledBorder noteBorder=BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.BLACK),"");
        /**
         * Two quote marks in the pattern print a literal apostrophe before the two-digit year.
         */
        final SimpleDateFormat dateFormat=new SimpleDateFormat("EEE, MMM d, ''yy  HH:mm:ss");
        final GridBagConstraints noteViewConstraints=ComponentFactory.createConstraintsWithInsets(0,0,1,1,1,1,GridBagConstraints.BOTH);
        final GridBagConstraints buttonConstraints=ComponentFactory.createConstraintsWithInsets(0,0,1,1,0,0,GridBagConstraints.NONE);
        final Insets zeroInsets=new Insets(0,0,0,0);
        volatile Note currentNote;
        volatile boolean showNoteContent;
        private final String NOTE_TOOLTIP="By default, a note to a question is visible only when the answer to the question is displayed to avoid giving a hint inadvertantly while answering the question.";
        private final String HIDDEN_NOTE_TEXT="Your note has been hidden. Click here to see the Note.";
        
        /**
         * Clicking the note area turns content display on and re-renders the note.
         */
        public NotePanel(){
            showNoteContent = true;
            this.noteArea.addMouseListener(new MouseAdapter(){
                public void mouseClicked(MouseEvent e){
                    showNoteContent = true;
                    refreshNote();
                    invalidate();
                }
            });
            setBackground(Color.white);
            this.setLayout(new GridBagLayout());
            noteViewConstraints.insets=zeroInsets;
            buttonConstraints.insets=zeroInsets;
            this.add(addNoteButton,buttonConstraints);
            noteBorder.setTitle("TITLE : This is my note");
            noteView.setBorder(noteBorder);
            noteView.setBackground(Color.white);
            noteView.setLayout(new GridBagLayout());
            GridBagConstraints c=ComponentFactory.createConstraintsWithInsets(0,0,1,1,1,1,GridBagConstraints.BOTH);
            c.insets=zeroInsets;
            noteView.add(this.noteArea,c);
            c=ComponentFactory.createConstraintsWithInsets(0,1,1,1,0,0,GridBagConstraints.NONE);
            c.insets=zeroInsets;
            noteView.add(editNoteButton,c);
            this.addNoteButton.addActionListener (this);
            this.editNoteButton.addActionListener (this);
        }
        
        /**
         * Add Note sends NEW with the current question. Every other source is Edit Note, which
         * sends EDIT with the shown note.
         */
        public void actionPerformed(ActionEvent e){
            if (e.getSource()==addNoteButton){
                ModelEvent me = new ModelEvent(ModelEvent.EventType.NEW,ContentType.USERNOTE,this,null,null,currentQuestion);
                QuestionFrame.this.dispatch(me);
            }else{
                ModelEvent me = new ModelEvent(ModelEvent.EventType.EDIT,ContentType.USERNOTE,this,null,null,currentNote);
                QuestionFrame.this.dispatch(me);
            }
        }

        /**
         * Re-renders the current note's title, date and body with content display on, and clears
         * the hint tooltips.
         */
        public void refreshNote(){
            showNoteContent = true;
            Note n1 = currentNote;
            if (n1!=null){
                noteBorder.setTitle("My Note : "+n1.getTitle()+"      "+dateFormat.format(n1.getLud()));
                if (n1.isHtml()){
                    noteArea.setContent(bankInfo.getBankid(), true,showNoteContent?n1.getValue():HIDDEN_NOTE_TEXT);
                }else{
                    noteArea.setContent(bankInfo.getBankid(), false,showNoteContent?n1.getValue():HIDDEN_NOTE_TEXT);
                }
                noteArea.setToolTipText(null);
                this.setToolTipText(null);
            }
        }

        /**
         * A note replaces the Add link with the note view. Its body is hidden text when
         * showNoteContent is off, and the hint tooltip appears only while the content is shown. A
         * null note brings the Add link back.
         */
        public void setNote(Note n1) {
            currentNote=n1;
            if (n1!=null){
                this.remove(addNoteButton);
                noteBorder.setTitle("My Note : "+n1.getTitle()+"      "+dateFormat.format(n1.getLud()));
                if (n1.isHtml()){
                    noteArea.setContent(bankInfo.getBankid(), true,showNoteContent?n1.getValue():HIDDEN_NOTE_TEXT);
                }else{
                    noteArea.setContent(bankInfo.getBankid(), false,showNoteContent?n1.getValue():HIDDEN_NOTE_TEXT);
                }
                if (showNoteContent){
                    this.setToolTipText(NOTE_TOOLTIP);
                    noteArea.setToolTipText(NOTE_TOOLTIP);
                }else{
                    this.setToolTipText(null);
                    noteArea.setToolTipText(null);
                }                
                this.add(noteView,noteViewConstraints);
            }else{
                this.remove(noteView);
                this.add(addNoteButton,buttonConstraints);
            }
        }

        /**
         * Boolean.FALSE hides the note body; any other arg shows it. The first note whose QID
         * equals the current question's is shown; with none, the Add link returns. A null notes
         * array or question leaves the panel unchanged.
         */
        public void update(final java.util.Observable o, final Object arg) {
              showNoteContent = true;
              if (arg !=null && arg instanceof Boolean && arg.equals(Boolean.FALSE)){
                  showNoteContent = false;
              }
              final Note[] notes=(Note[])(((BankObservable)o).getValue());
              boolean notFound=true;
              if (currentQuestion!=null && notes!=null) {
                  for ( Note n : notes ){
                      if ( currentQuestion.getQid().equals(n.getQid()) ){
                          setNote(n);
                          notFound=false;
                          break;
                      }
                  }
                  if (notFound){
                      setNote(null);
                  }
             }
             // The parent is validated after this event, so the panel's size change takes effect.
             SwingUtilities.invokeLater(new Runnable(){
                public void run() {
                    getParent().validate();
                }
            });
        }
    }

    /**
     * Notice shown before the first DnD screen. The static flag lasts for the whole session,
     * across all dialogs.
     */
    private static class DndNoticePanel extends JPanel{
        String messageHtml="<html><center><h3>Important Message</h3></center>The revised Oracle exams conducted through Pearson VUE do not contain Drag and Drop questions.<br>"+
                "We have, however, still included them because they are a little more difficult to answer and <br>"+
                "provide a great learning opportunity.<br> <br> "+
                "</html>";
        JCheckBox dontShowCheck = ComponentFactory.createCheckBox("Don't show this message to me again in this session.");
        public static boolean dontShowAgain=false;

        public DndNoticePanel(){
            this.setLayout(new BorderLayout());
            this.add(ComponentFactory.createLabel(this.messageHtml),BorderLayout.CENTER);
            this.add(dontShowCheck,BorderLayout.SOUTH);
        }
    }
    
    /**
     * A single instance, so the checkbox state is still there when the notice is shown again.
     */
    private DndNoticePanel dndNotice=new DndNoticePanel();

    public void keyPressed(KeyEvent e) {
    }

    public void keyReleased(KeyEvent e) {
    }

    public void keyTyped(KeyEvent e) {
    }

    public void observableChanged(Observable o, Object arg) {
    }

    /**
     * Set after a Leitner evaluation and cleared on every move to another question.
     */
    private volatile boolean answerEvaluated=false;

    /**
     * Fill-in answer view: prompt, status message and a bold text field.
     */
    private class AnswerTextPanel extends Box{
        JTextField answerField = ComponentFactory.createTextField();
        JLabel promptLabel=ComponentFactory.createLabel("Please enter your answer below...");
        JLabel answerStatusLabel=ComponentFactory.createLabel("");
        JLabel spacerLabel=new JLabel("  ");
        Color answerBackground=new Color(204,255,204);

        public AnswerTextPanel(){
            super(BoxLayout.Y_AXIS);
            this.answerField.setAlignmentX(0f);
            this.answerField.setFont(new java.awt.Font("verdana",Font.BOLD,11));
            this.promptLabel.setAlignmentX(0f);
            this.answerStatusLabel.setAlignmentX(0f);
            this.promptLabel.setFont(new java.awt.Font("verdana",Font.BOLD,11));
            this.answerStatusLabel.setFont(new java.awt.Font("verdana",Font.BOLD,11));
            this.setBackground(Color.white);
            this.add(this.promptLabel);
            this.add(Box.createVerticalStrut(10));
            this.add(this.answerStatusLabel);
            this.add(Box.createVerticalStrut(10));
            this.add(this.answerField);
            this.add(Box.createVerticalStrut(50));
            this.add(Box.createVerticalGlue());
            this.add(new JLabel());
        }

        /**
         * Fills the field with the earlier answer. When answers are revealed, the field is
         * disabled, the answer is graded, and every accepted option is listed, HTML ones as is and
         * plain ones inside pre blocks.
         */
        public void showAnswer(Question que, boolean showingAnswer, String ans){
            this.answerField.setText(ans==null?"":ans);
            if (showingAnswer) {
                this.answerField.setEnabled(false);
                FibPart part = (FibPart)que.getSpecificPart();
                boolean correct = Question.evaluate(part,ans,null);
                StringBuffer sb = new StringBuffer();
                for ( Option oa : (List<Option>)part.getOptions()) {
                    if(oa.isHTML()){
                        sb.append(oa.getStatement().trim()+"<br>");
                    }else{
                        sb.append("<pre>"+oa.getStatement().trim()+"</pre>"+"<br>");
                    }
                }
                if (correct){
                    answerStatusLabel.setText("<html><font color=green>You answered right.</font><br><br>Correct answer(s) is(are):<br>"+sb+"</html>");
                }else {
                    answerStatusLabel.setText("<html><font color=red>You answered wrong.</font><br><br>Correct answer(s) is(are):<br>"+sb+"</html>");
                }
            } else {
                answerStatusLabel.setText("");
                this.answerField.setEnabled(true);
            }
        }
        /**
         * Returns an empty string rather than null.
         */
        public String getAnswer(){
            String ret = answerField.getText();
            return ret==null?"":ret;
        }
    }
    
    /**
     * Case-insensitive check for "mac" in the OS name. A null name counts as not Mac.
     */
    public static boolean isMac() {
        return ViewerApp.osName != null && ViewerApp.osName.toLowerCase().contains("mac");
    }

    /**
     * Result of convertJavaTags for null text: no tags replaced, empty content.
     */
    public static String[] EMPTY_RESULT = new String[]{"false",""};

    /**
     * First pass: decides whether the text needs escaping and estimates the buffer size. With no
     * quotes, ampersands, apostrophes, angle brackets, newlines or other control characters, the
     * text is wrapped unchanged. For example, "a<b" becomes "<html><body>a&lt;b</body></html>".
     * Newlines become br tags, tab, CR and form feed pass through, and other control characters
     * are dropped.
     */
    public static String toHtml( String source ) {
        if ( source == null ) return "";
        int length=source.length();
        boolean multiline=false;
        int desiredLength = length;
        for ( int ii=0; ii<length; ii++ ){
            char ch = source.charAt(ii);
            // Tab, CR and form feed neither trigger escaping nor change the length. A newline
            // triggers escaping only. Other control characters trigger it and subtract one, since
            // they are dropped.
            if ( ch < 32 ){
                switch (ch){
                    case 12:        //form feed
                    case 9:         //tab
                    case 13:        //return
                        break;
                    case '\n':
                        multiline=true;
                        break;
                    default:
                        desiredLength--;
                        multiline=true;
                }
            }else {
                switch (ch) {
                    // Each increment is the entity length minus the one character it replaces: 6
                    // for the quote entity, 5 for ampersand and apostrophe, 4 for angle brackets.
                    case '"':
                        desiredLength+=5;
                        multiline=true;
                        break;
                    case '&':
                    case '\'':
                        desiredLength+=4;
                        multiline=true;
                        break;
                    case '<':
                    case '>':
                        desiredLength+=3;
                        multiline=true;
                        break;
                }
            }
        }
        // Nothing to escape, so the text is wrapped as is and the second pass is skipped.
        if ( multiline==false ) return "<html><body>"+source+"</body></html>";
        // The estimated length is only the buffer's starting capacity; the wrapper tags and br
        // tags may grow it further.
        StringBuffer sb = new StringBuffer(desiredLength).append("<html><body>");
        for ( int ii=0; ii<length; ii++ ){
            char ch = source.charAt(ii);
            if ( ch < 32 ){
                switch (ch){
                    case 12:        //form feed
                    case 9:         //tab
                    case 13:        //return
                        sb.append(ch);
                        break;
                    case '\n':
                        sb.append("<br>");
                        break;
                    default:
                }
            }else {
                switch (ch) {
                    case '"':
                        sb.append("&quot;");
                        break;
                    case '&':
                        sb.append("&amp;");
                        break;
                    case '<':
                        sb.append("&lt;");
                        break;
                    case '>':
                        sb.append("&gt;");
                        break;
                    case '\'':
                        sb.append("&#39;");
                        break;
                    default:
                        sb.append(ch);
                }
            }
        }
        return sb.append("</body></html>").toString();
    }

    /**
     * Tracks the viewport width, so content wraps instead of scrolling sideways, but not its
     * height, so tall questions scroll vertically. Scrolling moves 50 pixels per unit and 100 per
     * block.
     */
    class ScrollablePanel extends JPanel implements Scrollable{
        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        public int getScrollableBlockIncrement(Rectangle arg0, int arg1, int arg2) {
            return 100;
        }

        public boolean getScrollableTracksViewportHeight() {
            return false;
        }

        public boolean getScrollableTracksViewportWidth() {
            return true;
        }

        public int getScrollableUnitIncrement(Rectangle arg0, int arg1, int arg2) {
            return 50;
        }
    }

    /**
     * Opens an empty 200 by 200 exit-on-close frame, then the question dialog over it, with no
     * bank and no user store.
     */
    public static void main(String[] args){
        javax.swing.JFrame frame=new JFrame();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(200,200);
        frame.setVisible(true);
        QuestionFrame qf=create(frame,null,null);
        qf.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        qf.pack();
        qf.setVisible(true);
    }

    /**
     * Process <java> tags
     */

     public static String[] convertJavaTags(String text) {
        // Replaces every java block, matched case-insensitively and across lines, with a
        // syntax-highlighted pre block, and returns "true" with the new text. If there are none,
        // it tries code blocks instead. A highlighter IOException returns "false" with the
        // untouched text.
        if (text == null) return  EMPTY_RESULT;
        boolean containsTags = false;
        java.util.regex.Matcher m = JAVA_TAG_PATTERN.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            containsTags = true;
            String sql=null;
            try {
                sql = formatCodeBlock(m.group(1));
            } catch (IOException ex) {
                return new String[]{"false",text};
            }
            // quoteReplacement stops dollar signs and backslashes in the code, such as "$1", from
            // being read as group references by appendReplacement.
            sql = java.util.regex.Matcher.quoteReplacement(sql);
            m.appendReplacement(sb, sql);
        }
        String result;
        if (containsTags) {
            // appendTail copies the text after the last match.
            m.appendTail(sb);
            result = sb.toString();
            return new String[]{"true", result};
        } else {
            return convertCodeTags(text);
        }        
     }

    /**
     * Process <code> tags
     */

     public static String[] convertCodeTags(String text) {
        // Same conversion for code blocks. It returns "false" with the original text when none are
        // found or highlighting fails. The text must be non-null; convertJavaTags only calls it
        // after its own null check.
        boolean containsTags = false;
        java.util.regex.Matcher m = CODE_TAG_PATTERN.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            containsTags = true;
            String sql=null;
            try {
                sql = formatCodeBlock(m.group(1));
            } catch (IOException ex) {
                return new String[]{"false",text};
            }
            sql = java.util.regex.Matcher.quoteReplacement(sql);
            m.appendReplacement(sb, sql);
        }
        String result;
        if (containsTags) {
            m.appendTail(sb);
            result = sb.toString();
            return new String[]{"true", result};
        } else {
            return new String[]{"false", text};
        }
     }

    /**
     * The reluctant .*? keeps separate blocks apart. "<java>a</java> x <java>b</java>" gives two
     * matches, not one spanning both.
     */
    private static final java.util.regex.Pattern JAVA_TAG_PATTERN
    = java.util.regex.Pattern.compile("<java>(.*?)</java>", java.util.regex.Pattern.DOTALL | java.util.regex.Pattern.CASE_INSENSITIVE);

    private static final java.util.regex.Pattern CODE_TAG_PATTERN
    = java.util.regex.Pattern.compile("<code>(.*?)</code>", java.util.regex.Pattern.DOTALL | java.util.regex.Pattern.CASE_INSENSITIVE);

    /**
     * Highlights the code and wraps it in pre tags, so whitespace and line breaks are kept.
     */
    private static String formatCodeBlock(String code) throws IOException {
        code = SyntaxHighlighter.highlight(code);
        return "<pre>" + code + "</pre>";
    }

    public BankObservable loadContent(ContentType con,Object key){
     return null;
    }
    
    /**
     * One-second Swing timer, created only when a test enforces its duration.
     */
    Timer countdownTimer;
    private class CountdownListener implements ActionListener{
        /**
         * Each tick takes one second off the remaining time stored on the attempt. With duration
         * enforced it refreshes the title. At exactly zero it asks whether to continue: No
         * disposes the dialog, and Yes lets the count run negative, which the title shows as over
         * the limit.
         */
        public void actionPerformed(ActionEvent e) {
            TestAttempt ta=(TestAttempt)attempt;
            int time=ta.getSecondsremaining();
            time--;
            ta.setSecondsremaining(time);
            if (ta.getTestenv().isEnforceduration()){
                updateTimerTitle();
                if (time== 0){
                    if (JOptionPane.showConfirmDialog (QuestionFrame.this, "Time is over. Do you want to continue attempting more questions?","ETS Alert",JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION){
                        QuestionFrame.this.dispose();
                    }
                }
            }
        }
    }

    /**
     * Stamps a new start time and clears the finish time. For an enforced duration, the remaining
     * time is 60 times getSecsperq, so a value of 2 gives 120 seconds, and the ticking timer
     * starts.
     */
    public void startTimer() {
        TestAttempt ta=(TestAttempt)attempt;
        ta.setStarttime(new Date());
        ta.setFinishtime(null);
        if (ta.getTestenv().isEnforceduration()){
            ta.setSecondsremaining(60*ta.getTestenv().getSecsperq());
            countdownTimer = new Timer(1000,new CountdownListener());
            countdownTimer.start();
        }
    }

    /**
     * Cuts the title at its first "Time", removing the previous countdown, then appends hh:mm:ss.
     * For example, 3725 seconds gives 1 hour, (3725 - 3600) / 60 = 2 minutes and 5 seconds, shown
     * as "01:02:05". Zero or negative values use their absolute value under OVER LIMIT, so -90
     * shows "00:01:30".
     */
    public void updateTimerTitle(){
        if (countdownTimer!=null){
            int time=((TestAttempt)attempt).getSecondsremaining();
            String title = getTitle();
            int indx = title.indexOf("Time");
            if (indx> -1){
                title = title.substring(0,indx).trim();
            }
            if (time<=0){
                time=-time;
                int hh=time/3600;
                int mm=(time-hh*60*60)/60;
                int ss=(time-hh*60*60-mm*60);
                setTitle("" + title + "   Time Left - OVER LIMIT " + (hh < 10?"0"+hh:""+hh) + ":" + (mm < 10?"0"+mm:""+mm) + ":" + (ss < 10?"0"+ss:""+ss));
            }else{
                int hh=time/3600;
                int mm=(time-hh*60*60)/60;
                int ss=(time-hh*60*60-mm*60);
                setTitle("" + title + "   Time Left - " + (hh < 10?"0"+hh:""+hh) + ":" + (mm < 10?"0"+mm:""+mm) + ":" + (ss < 10?"0"+ss:""+ss));
            }
        }
    }

}
