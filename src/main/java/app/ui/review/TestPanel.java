/*
 * Shows one test attempt as a summary header, a question table and a per-objective chart, and
 * drives the attempt through starting, pausing, resuming and finishing. The panel gets its attempt
 * through update from an observable. refreshDisplay then rewrites every label from that attempt
 * and makes the table reread its cells. The buttons, double-click and Enter go through
 * continueTest, pauseTest and finishTest, which set the attempt's start and finish times, run a
 * one-second countdown Timer and dispatch events so another view can run the questions. finishTest
 * scores the attempt, saves missed questions, per-question levels and the progress report to
 * storage, then posts a summary from a background thread. The Navigable methods move through the
 * table's view rows with currentRow, and rowMapper maps each row to an index into the attempt's
 * question ids.
 */
package app.ui.review;

import app.ui.ComponentFactory;
import app.ui.ContentType;
import app.ui.Navigable;
import app.ui.RowMapper;
import app.ui.ProgressChart;
import app.ui.RowHeightTable;
import app.ui.BaseTableModel;
import app.ui.ModelEvent;
import app.ui.BankObservable;
import app.ui.ObservingPanel;
import app.bank.BankDocument;
import app.bank.BankMetaData;
import app.bank.Question;
import app.bank.SpecificPart;
import app.bank.Option;
import app.bank.Section;
import app.bank.ToughnessLevel;
import app.progress.UserDataStore;
import app.progress.TestAttempt;
import app.progress.Note;
import app.progress.MissedQuestionList;
import app.progress.ProgressReport;
import app.progress.QuestionProgress;
import app.browser.util.SecurityUtil;
import app.browser.util.ViewerSupport;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;

/**
 * Listens to its own three buttons and implements Navigable, so a question viewer can step through
 * questions in the order the table shows them.
 */
public class TestPanel extends ObservingPanel implements ActionListener, Navigable {
    /**
     * These value labels stay empty until the first update, after which refreshDisplay writes all
     * of them.
     */
    final JLabel nameValue  = ComponentFactory.createLabel("");
    final JLabel statusValue  = ComponentFactory.createLabel("");
    /**
     * While the test runs, this shows the questions still unanswered; after it finishes, it shows
     * the correct-answer count, and refreshDisplay changes questionsCaption to match.
     */
    final JLabel questionsValue = ComponentFactory.createLabel("");
    final JLabel totalQuestionsValue  = ComponentFactory.createLabel("");
    /**
     * Shows the seconds remaining while the test runs and the seconds taken once it has finished,
     * always followed by whole minutes in brackets.
     */
    final JLabel timeValue = ComponentFactory.createLabel("");
    final JLabel totalTimeValue = ComponentFactory.createLabel("");

    final JLabel startTimeValue = ComponentFactory.createLabel("");
    final JLabel finishTimeValue = ComponentFactory.createLabel("");
    
    
    final RowHeightTable questionTable;
    final JScrollPane tableScroll;

    final JButton continueButton = ComponentFactory.createLinkButton("Continue Test");
    final JButton pauseButton = ComponentFactory.createLinkButton("Pause Test");
    final JButton evaluateButton = ComponentFactory.createLinkButton("Evaluate Test");
    /**
     * Non-null only while the countdown runs; pauseTest and finishTest stop it and set it to null,
     * and the resume path of continueTest creates a new Timer only when this is null.
     */
    public volatile Timer timer;
    final QuestionTableModel tableModel;
    final RowMapper rowMapper;

    final ActionListener timerListener;
    /**
     * Assigned from outside; updateTimerTitle reads and rewrites its title on every tick, so it
     * must be set before a timer first fires.
     */
    public volatile JDialog dialog;

    final BankDocument test;
    final UserDataStore storage;

    /**
     * Maps a question's toughness value to its ToughnessLevel, which column 5 of the table shows
     * by name.
     */
    final HashMap toughnessMap;
    final ImageIcon correctIcon;
    final ImageIcon wrongIcon;
    final ImageIcon completeIcon;
    final ImageIcon incompleteIcon;

    final JTabbedPane tabs = new JTabbedPane();


    final ProgressChart progressChart = new ProgressChart();


    /**
     * Question id to Question, used by the navigation methods to turn a row's id into the question
     * object they return.
     */
    final Map questionsById;

    /**
     * One renderer instance shared by the Marked, Attempt and Result columns; it turns their
     * integer codes into icons.
     */
    ResultCellRenderer cellRenderer = new ResultCellRenderer();
    JLabel questionsCaption = ComponentFactory.createLabel("<html><b>Questions Remaining</b></html>"),
    timeCaption = ComponentFactory.createLabel("<html><b>Time Remaining</b></html>");
    

    /**
     * The attempt on show; it is null until update runs, and only refresh and the table model
     * check it, so the other handlers assume update has already run.
     */
    private TestAttempt currentResult;
    /**
     * Day, short month name, two-digit year and 24-hour time, used for the start and finish
     * labels.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yy HH:mm");

    /**
     * Model row to open when the test is next continued, or -1 for none; continueTest reads it and
     * then resets it to -1 on every path.
     */
    int pendingRow = -1;
    

    /**
     * Static, so every panel shares it; it maps the Attempt column's Integer codes to tooltip
     * text. Integer keys compare by value, so any Integer 19, 20 or 21 finds its label. Each
     * QuestionTableModel puts the same three entries again.
     */
    public static HashMap statusLabels = new HashMap();

    public TestPanel(BankDocument test, UserDataStore storage) {
        continueButton.addActionListener(this);
        pauseButton.addActionListener(this);
        evaluateButton.addActionListener(this);

        this.timerListener = new CountdownListener();
        this.test = test;
        this.storage = storage;
        // The test's question map and toughness map are read once here, so later changes to the
        // bank are not picked up by this panel.
        this.questionsById = (Map) this.test.getQuestions().getValue();
        this.toughnessMap = (HashMap) this.test.getToughnessLevels().getValue();
        this.correctIcon = ComponentFactory.readIcon("rtick.gif");
        this.wrongIcon = ComponentFactory.readIcon("wtick.gif");
        this.completeIcon = ComponentFactory.readIcon("tick.gif");
        this.incompleteIcon = ComponentFactory.readIcon("itick.gif");

        tableModel= new QuestionTableModel();
        rowMapper = new RowMapper(tableModel);
        // The table overrides tooltips so that long problem statements and the Attempt codes can
        // be read on hover.
        questionTable = new RowHeightTable(rowMapper) {
                public String getToolTipText(MouseEvent e) {
                    java.awt.Point p = e.getPoint();
                    int rowIndex = questionTable.rowAtPoint(p);
                    int colIndex = questionTable.columnAtPoint(p);
                    rowMapper.toModelRow(rowIndex);
                    
                    // Column 6 already holds the rendered problem-statement HTML, so it serves as
                    // its own tooltip. Column 2 holds an Attempt code that is looked up in
                    // statusLabels. Any other column, or a code with no label, gives null, so no
                    // tooltip is shown.
                    if (colIndex == 6) {//problem statement
                        return (String) questionTable.getValueAt(rowIndex, 6);
                    } else if (colIndex == 2) {
                    	return (String) statusLabels.get(questionTable.getValueAt(rowIndex, 2));
                    } else
                        return null;
                }
        };

        // The scroll pane has to exist before initLayout, which adds it to the first tab.
        tableScroll = ComponentFactory.createScrollPane(questionTable);
        rowMapper.setTable(questionTable);

        // Runs last, because it needs the table, the scroll pane and rowMapper already wired
        // together.
        initLayout();
    }

    /**
     * Builds the layout: the header goes north, the tabs go in the centre and the buttons go
     * south. The order matters: columns are created from the model, then widths are set on them,
     * and only after that does initRenderers look columns up by name.
     */
    private void initLayout() {
        setBackground(Color.white);
        setLayout(new BorderLayout());

        JPanel infoPanel = buildInfoPanel();
        infoPanel.setBackground(Color.white);
        add(infoPanel, BorderLayout.NORTH);

        questionTable.setBackground(Color.white);
        questionTable.setAutoCreateColumnsFromModel(true);
        // With auto-resize off, the preferred widths set in setColumnWidths stay as they are and
        // the scroll pane scrolls sideways instead of squeezing the columns.
        questionTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        rowMapper.setHeader(questionTable.getTableHeader());

        questionTable.setBackground(Color.white);
        setColumnWidths();
        tableScroll.getViewport().setBackground(Color.white);

        JPanel buttonPanel = new JPanel();
        buttonPanel.add(continueButton);
        buttonPanel.add(pauseButton);
        buttonPanel.add(evaluateButton);
        buttonPanel.setBackground(Color.white);

        // Tab 0 is the question table and tab 1 is the chart. update and finishTest enable or
        // disable tab 1 by its position, so the order in which tabs are added matters.
        tabs.add("Test Details", tableScroll);
        JPanel salutePanel = new JPanel();
        salutePanel.setBackground(Color.white);
        salutePanel.setLayout(new BorderLayout());
        salutePanel.add(ComponentFactory.createScrollPane(progressChart));
        salutePanel.add(ComponentFactory.createLabel("<HTML><BODY><center><b>Exam Objective wise Progress Report</b></center>This chart shows your strong and weak areas. To score well in the real exam, you must study for all the exam objectives.</BODY></HTML>"), BorderLayout.SOUTH);
        tabs.add("Performance Report",salutePanel);
        add(tabs);
        add(buttonPanel, BorderLayout.SOUTH);

        // A double-click opens the selected question through the same path as pressing Enter.
        questionTable.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    if (e.getClickCount() == 2) {
                        openSelectedQuestion();
                    }
                }
        });
        
        questionTable.addKeyListener(new KeyAdapter() {
        	public void keyTyped(KeyEvent e)
        	{
        		// Enter arrives as a typed newline character; the event is consumed once the
        		// question has been opened.
        		if (e.getKeyChar() == '\n')
        		{
        			openSelectedQuestion();
        			e.consume();
        		}
        	}
        });
        
        initRenderers();
    }


    /**
     * getColumn looks columns up by header text, and JTable throws IllegalArgumentException if
     * none matches, so these names must match the entries in columnNames.
     */
    private void initRenderers() {
        questionTable.getColumn("Result").setCellRenderer(cellRenderer);
        questionTable.getColumn("Marked").setCellRenderer(cellRenderer);
        questionTable.getColumn("Attempt").setCellRenderer(cellRenderer);
    }


    /**
     * Lays out four rows, each pairing a bold caption with its value label. The two blank spacer
     * labels on the first row are the only cells created with HORIZONTAL fill, and they keep the
     * two caption/value pairs apart.
     */
    private JPanel buildInfoPanel() {
    	JPanel infoPanel = new JPanel();
        infoPanel.setLayout(new GridBagLayout());
         GridBagConstraints nameLabelConstraints = ComponentFactory.createConstraintsWithInsets(0, 0, 1, 1, 0, 0, GridBagConstraints.NONE);
         nameLabelConstraints.anchor = GridBagConstraints.NORTHWEST;
         infoPanel.add(ComponentFactory.createLabel("<html><b>Name</b></html>"), nameLabelConstraints);

         GridBagConstraints nameValueConstraints = ComponentFactory.createConstraintsWithInsets(1, 0, 1, 1, 0, 0, GridBagConstraints.NONE);
         nameValueConstraints.anchor = GridBagConstraints.NORTHWEST;
         infoPanel.add(nameValue, nameValueConstraints);

         GridBagConstraints spacerConstraints = ComponentFactory.createConstraintsWithInsets(2, 0, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL);
         spacerConstraints.anchor = GridBagConstraints.NORTHWEST;
         infoPanel.add(ComponentFactory.createLabel("   "), spacerConstraints);

         GridBagConstraints statusLabelConstraints = ComponentFactory.createConstraintsWithInsets(3, 0, 1, 1, 0, 0, GridBagConstraints.NONE);
         statusLabelConstraints.anchor = GridBagConstraints.NORTHWEST;
         infoPanel.add(ComponentFactory.createLabel("<html><b>Status</b></html>"), statusLabelConstraints);

         GridBagConstraints statusValueConstraints = ComponentFactory.createConstraintsWithInsets(4, 0, 1, 1, 0, 0, GridBagConstraints.NONE);
         statusValueConstraints.anchor = GridBagConstraints.NORTHWEST;
         infoPanel.add(statusValue, statusValueConstraints);

         GridBagConstraints spacerConstraints2 = ComponentFactory.createConstraintsWithInsets(5, 0, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL);
         spacerConstraints2.anchor = GridBagConstraints.NORTHWEST;
         infoPanel.add(ComponentFactory.createLabel("   "), spacerConstraints2);

         GridBagConstraints questionsLabelConstraints = ComponentFactory.createConstraintsWithInsets(0, 1, 1, 1, 0, 0, GridBagConstraints.NONE);
         questionsLabelConstraints.anchor = GridBagConstraints.NORTHWEST;
         infoPanel.add(questionsCaption, questionsLabelConstraints);

         GridBagConstraints questionsValueConstraints = ComponentFactory.createConstraintsWithInsets(1, 1, 1, 1, 0, 0, GridBagConstraints.NONE);
         questionsValueConstraints.anchor = GridBagConstraints.NORTHWEST;
         infoPanel.add(questionsValue, questionsValueConstraints);

         GridBagConstraints totalQuestionsLabelConstraints = ComponentFactory.createConstraintsWithInsets(3, 1, 1, 1, 0, 0, GridBagConstraints.NONE);
         totalQuestionsLabelConstraints.anchor = GridBagConstraints.NORTHWEST;
         infoPanel.add(ComponentFactory.createLabel("<html><b>Total Questions</b></html>"), totalQuestionsLabelConstraints);

         GridBagConstraints totalQuestionsValueConstraints = ComponentFactory.createConstraintsWithInsets(4, 1, 1, 1, 0, 0, GridBagConstraints.NONE);
         totalQuestionsValueConstraints.anchor = GridBagConstraints.NORTHWEST;
         infoPanel.add(totalQuestionsValue, totalQuestionsValueConstraints);

         GridBagConstraints timeLabelConstraints = ComponentFactory.createConstraintsWithInsets(0, 2, 1, 1, 0, 0, GridBagConstraints.NONE);
         timeLabelConstraints.anchor = GridBagConstraints.NORTHWEST;
         infoPanel.add(timeCaption, timeLabelConstraints);

         GridBagConstraints timeValueConstraints = ComponentFactory.createConstraintsWithInsets(1, 2, 1, 1, 0, 0, GridBagConstraints.NONE);
         timeValueConstraints.anchor = GridBagConstraints.NORTHWEST;
         infoPanel.add(timeValue, timeValueConstraints);

         GridBagConstraints totalTimeLabelConstraints = ComponentFactory.createConstraintsWithInsets(3, 2, 1, 1, 0, 0, GridBagConstraints.NONE);
         totalTimeLabelConstraints.anchor = GridBagConstraints.NORTHWEST;
         infoPanel.add(ComponentFactory.createLabel("<html><b>Total Time</b></html>"), totalTimeLabelConstraints);

         GridBagConstraints totalTimeValueConstraints = ComponentFactory.createConstraintsWithInsets(4, 2, 1, 1, 0, 0, GridBagConstraints.NONE);
         totalTimeValueConstraints.anchor = GridBagConstraints.NORTHWEST;
         infoPanel.add(totalTimeValue, totalTimeValueConstraints);

         GridBagConstraints startTimeLabelConstraints = ComponentFactory.createConstraintsWithInsets(0, 3, 1, 1, 0, 0, GridBagConstraints.NONE);
         startTimeLabelConstraints.anchor = GridBagConstraints.NORTHWEST;
         infoPanel.add(ComponentFactory.createLabel("<html><b>Start Time</b></html>"), startTimeLabelConstraints);

         GridBagConstraints startTimeValueConstraints = ComponentFactory.createConstraintsWithInsets(1, 3, 1, 1, 0, 0, GridBagConstraints.NONE);
         startTimeValueConstraints.anchor = GridBagConstraints.NORTHWEST;
         infoPanel.add(startTimeValue, startTimeValueConstraints);

         GridBagConstraints finishTimeLabelConstraints = ComponentFactory.createConstraintsWithInsets(3, 3, 1, 1, 0, 0, GridBagConstraints.NONE);
         finishTimeLabelConstraints.anchor = GridBagConstraints.NORTHWEST;
         infoPanel.add(ComponentFactory.createLabel("<html><b>Finish/Pause Time</b></html>"), finishTimeLabelConstraints);

         GridBagConstraints finishTimeValueConstraints = ComponentFactory.createConstraintsWithInsets(4, 3, 1, 1, 0, 0, GridBagConstraints.NONE);
         finishTimeValueConstraints.anchor = GridBagConstraints.NORTHWEST;
         infoPanel.add(finishTimeValue, finishTimeValueConstraints);

         infoPanel.setBackground(Color.white);
         return infoPanel;
	}


	/**
	 * Takes the observable's value as the attempt to show. When that attempt has finished, it
	 * enables the chart tab and passes the chart the pass percent, cut to an int, together with
	 * the section-wise reports; otherwise it disables that tab. It then redraws the whole panel.
	 */
	public void update(Observable o, Object arg) {
        BankObservable mo = (BankObservable) o;
        this.currentResult = (TestAttempt) mo.getValue();
        if (currentResult.isFinished()){
           tabs.setEnabledAt(1, true);
           progressChart.setRangeItems((int)currentResult.getPasspercent(), currentResult.getSectionwiseReportsNew(test));
        }
        else
           tabs.setEnabledAt(1, false);
        refreshDisplay();
    }


    /**
     * Shows the attempt's current state again; a single question has no attempt, so nothing changes.
     */
    public void refresh() {
        if (currentResult != null) refreshDisplay();
    }

    /**
     * Rewrites every label and button from currentResult. The status text is chosen in this order:
     * a finished attempt with score 72 gives "Passed 72%" or "Failed 72%"; no start time gives
     * "Not Started"; a finish time without the test being finished gives "Paused"; anything else
     * gives "In Progress".
     */
    private void refreshDisplay() {
        nameValue.setText(currentResult.getName());
        statusValue.setText(currentResult.isFinished() ? ((currentResult.isPassed() ? "Passed " : "Failed ") + currentResult.getScore() + "%") : (currentResult.getStarttime() == null ? "Not Started" : ((currentResult.getFinishtime() != null ? "Paused" : "In Progress"))));
        int totalCount = currentResult.getTotalnoq();
        int answeredCount = currentResult.getNoattempted();
        totalQuestionsValue.setText("" + totalCount);

        if (currentResult.getStarttime() == null)
            startTimeValue.setText(" - ");
        else
            startTimeValue.setText(dateFormat.format(currentResult.getStarttime()));

        // A finish time means the test is either paused or finished, so pausing is allowed only
        // while that time is unset.
        if (currentResult.getFinishtime() == null) {
            finishTimeValue.setText(" - ");
            pauseButton.setEnabled(true);
        } else {
            finishTimeValue.setText(dateFormat.format(currentResult.getFinishtime()));
            pauseButton.setEnabled(false);
        }

        // Minutes come from integer division: 5400 seconds shows "5400 Seconds (90 Mins.)", and
        // 125 seconds shows 2 minutes.
        totalTimeValue.setText(currentResult.getTotalsecs() + " Seconds (" + (currentResult.getTotalsecs() / 60) + " Mins.)");

        // Once finished, pause and evaluate are turned off and the continue button reads "View
        // Questions", because continueTest then opens the questions for review instead of running
        // the test.
        if (currentResult.isFinished()) {
            pauseButton.setEnabled(false);
            evaluateButton.setEnabled(false);
            
            questionsCaption.setText("<html><b>Correct Answers</b></html>");
            timeCaption.setText("<html><b>Time Taken</b></html>");
            questionsValue.setText("" + currentResult.getNocorrect());
            timeValue.setText(currentResult.getSecondstaken() + " Seconds (" + (currentResult.getSecondstaken() / 60) + " Mins.)");
            continueButton.setText("View Questions");
        } else {
            evaluateButton.setEnabled(true);
            
            questionsCaption.setText("<html><b>Questions Remaining</b></html>");
            timeCaption.setText("<html><b>Time Remaining</b></html>");
            questionsValue.setText("" + (totalCount-answeredCount));

            if (currentResult.getStarttime() == null)
                timeValue.setText(" - ");
            else
                timeValue.setText(currentResult.getSecondsremaining() + " Seconds (" + (currentResult.getSecondsremaining() / 60) + " Mins.)");

            continueButton.setText("Continue Test");
        }
        // Makes the table reread every cell, since marks, answers and results may all have changed
        // in the attempt.
        tableModel.fireTableDataChanged();

    }


    /**
     * Routes each button by comparing the event source; evaluating ends the test only after the
     * user confirms with YES.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == continueButton) {
            continueTest();
        } else if (e.getSource() == pauseButton) {
            pauseTest();
        } else if (e.getSource() == evaluateButton) {
            if (JOptionPane.showConfirmDialog(this, "Are you sure you want to finish the test?", "ETS Alert", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
               finishTest();
        }
    }



    /**
     * For a finished test, the selected view row becomes currentRow, which continueTest's review
     * branch opens. For a running test, YES resumes at the selected model row, NO clears
     * pendingRow so the attempt's saved question is used, and cancel or closing the dialog does
     * nothing. With no row selected, YES does nothing.
     */
    public void openSelectedQuestion() {
        if (currentResult.isFinished())
        {
            int selectedRow = questionTable.getSelectedRow();
            if (selectedRow != -1) {
                currentRow = selectedRow;
                pendingRow = rowMapper.toModelRow(selectedRow);

                continueTest();
            }
        }
        else
        {
            int selected = JOptionPane.showConfirmDialog(this, "<html>This test is still in progress.<br>Click YES to continue the test from the selected question, or <br>NO to continue the test from where you left it last.", "ETS Alert", JOptionPane.YES_NO_CANCEL_OPTION);
            if (selected == JOptionPane.YES_OPTION)
            {
                int selectedRow = questionTable.getSelectedRow();
                if (selectedRow != -1) {
                    pendingRow = rowMapper.toModelRow(selectedRow);

                    continueTest();
                }
            }
            else if (selected == JOptionPane.NO_OPTION)
            {
                pendingRow = -1;
                continueTest();
            }
            //else do nothing.
        }

    }




    /**
     * Ends the attempt and saves its effects. A test that was never started gets a start time, so
     * both times are set. Each save failure is reported in a dialog and the remaining steps still
     * run, so a failed save of missed questions does not stop the levels or the report from being
     * saved.
     */
    public void finishTest() {
        if (currentResult.getStarttime() == null) {
            currentResult.setStarttime(new Date());
        }

        currentResult.setFinishtime(new Date());

        // evaluate returns the ids of missed questions, and they are appended to the stored
        // missed-question list.
        ArrayList missedQids = currentResult.evaluate();
        MissedQuestionList ml = storage.getMissedQuestions();

        ml.getQids().addAll(missedQids);

        try {
            storage.save(ml);
        } catch (Exception e) {
        	JOptionPane.showMessageDialog(this, "Unable to store missed questions due to File System issue : " + e.getMessage(), "ETS Alert", JOptionPane.ERROR_MESSAGE);
        }

        // Stops the countdown before the confirmation dialogs below, so no tick fires after the
        // finish time has been set.
        if (timer != null) {
            timer.stop();
            timer = null;
        }

        //adjust leitner levels
        QuestionProgress qp = storage.getLeitnerData();
        // Each missed question has its level reset and its missed count raised; each question
        // answered right then has its level raised.
        for (String qid : (ArrayList<String>) missedQids) {
            qp.resetLeitnerLevel(qid);
            qp.incrementMissedCount(qid);
        }
        for (String qid : currentResult.getQids()) {
            if (currentResult.isAnsweredRight(qid)) {
                qp.increaseLeitnerLevel(qid);
            }
        }
        // Listeners are told the level data has changed before it is saved, so a failed save does
        // not hide the change in memory.
        dispatch(new ModelEvent(ModelEvent.EventType.MODEL_UPDATED, ContentType.LEITNERDATA, this, null, null, currentResult));

        try {
            storage.save(qp);
        } catch (Exception e) {
        	JOptionPane.showMessageDialog(this, "Unable to store learning progress due to File System issue : " + e.getMessage(), "ETS Alert", JOptionPane.ERROR_MESSAGE);
        }


        ProgressReport rpt = storage.getProgressReport();
        // The report gets an entry either way; answering NO records -1 in place of the score.
        int yesno = JOptionPane.showConfirmDialog(this, "Would you like to include this test in your overall performance report?", "ETS Alert", JOptionPane.YES_NO_OPTION);
        Map srpt = currentResult.getSectionwiseReportsNew(test);
        if (yesno == JOptionPane.YES_OPTION) {
            rpt.addScoreNew(currentResult.getFinishtime(), srpt, currentResult.getScore(), currentResult.getEnvname(), currentResult.getCrtname(), currentResult.getName());
        } else {
            rpt.addScoreNew(currentResult.getFinishtime(), srpt, -1, currentResult.getEnvname(), currentResult.getCrtname(), currentResult.getName());
        }
        try {
            storage.save(rpt);
        } catch (Exception ex) {
        	JOptionPane.showMessageDialog(this, "Unable to store results due to File System issue : " + ex.getMessage(), "ETS Alert", JOptionPane.ERROR_MESSAGE);
        }

        // Enables the chart tab and fills the chart, matching what update does for an attempt that
        // has already finished.
        tabs.setEnabledAt(1, true);
        progressChart.setRangeItems((int)currentResult.getPasspercent(), srpt);
        refreshDisplay();
        // The result is posted on a separate thread so that network work does not block the UI
        // thread. Any exception, including a failed lookup or a failed post, is caught and
        // dropped.
        new Thread() {
        	public void run()
        	{
        		try
        		{
        			//submit result to server
                    BankMetaData bmd = (BankMetaData) test.getBankMetaData().getValue();
                    String bpk = bmd.getBankpublickey();
                    // A bank with no public key, or an empty one, sends nothing.
                    if (bpk == null || bpk.length() == 0) return;
        			
        			String orderid =BankWindow.getOrderId(bmd);
        			
        			// Stays "na" when the local host lookup fails.
        			String ip="na", host="na";
        			try
        			{
        				InetAddress i = InetAddress.getLocalHost();
        				ip = i.getHostAddress();
        				host = i.getHostName();
        			}
        			catch(Exception e)
        			{}
        			
        			
                	// Builds a query string with one qid_ entry per answered question: 'r' when
                	// ansmap holds true and 'w' otherwise. Questions with no response in urmap are
                	// left out. For example, q1 right, q2 wrong and q3 unanswered add
                	// "qid_q1=r&qid_q2=w&".
                	StringBuilder sb = new StringBuilder("actualcmd=com.enthuware.ets.SubmitTestResultCommand&orderid="+orderid+"&testname="+currentResult.getEnvname()+"|"+currentResult.getCrtname()+"&score="+currentResult.getScore()+"&localip="+ip+"&localhost="+host+"&");
        	        HashMap ansmap = currentResult.getAnsmap();
         	        HashMap urmap = currentResult.getUrmap();
        	        for(String qid : (java.util.Set<String>) ansmap.keySet())
        	        {
        	        	Object ur = urmap.get(qid);
        	        	if (ur == null) continue; //skip unanswered questions.
        	        	
        	        	sb.append("qid_"+qid+"="+	(((Boolean)ansmap.get(qid)).booleanValue()?'r':'w')	+"&");
        	        }
                    // The second argument to postData holds the bank id and the major and minor
                    // version numbers; only the query string is encrypted.
                    String password = "bankid="+bmd.getBankid()+"&majorversion="+bmd.getMajorversion()+"&minorversion="+bmd.getMinorversion();
            		// The whole query string is encrypted with the bank's public key, parsed from
            		// bpk, before it is posted to the bank's server URL.
            		String encrypted = SecurityUtil.encryptString(sb.toString(), SecurityUtil.parsePublicKey(bpk));
            		ViewerSupport.postData(bmd.getServerurl(), password, encrypted);
        		}
        		catch(Exception ex)
        		{
        			//just ignore this error.
        		}
        		
        	}
        }.start();
    }


    /**
     * Acts only while a timer is running, so a second pause does nothing. The finish time it sets
     * is what makes refreshDisplay later show "Paused" until continueTest clears it. The label and
     * button are changed directly here, without a full refresh.
     */
    public void pauseTest() {
        if (timer != null) {
            timer.stop();
            timer = null;
            currentResult.setFinishtime(new Date());
            statusValue.setText("Paused");
            pauseButton.setEnabled(false);
        }
    }


    /**
     * On first start, it sets the start time, clears the finish time, loads the full time budget,
     * moves to pendingRow if one is set, dispatches CONTINUETEST and starts the countdown.
     * Otherwise, a finished attempt opens for review at currentRow. A running attempt jumps to
     * pendingRow if one is set, clears its finish time so it is no longer paused, dispatches, and
     * starts a timer only if none exists.
     */
    public void continueTest() {
        if (currentResult.getStarttime() == null) {//start the test
            currentResult.setStarttime(new Date());
            currentResult.setFinishtime(null);
            currentResult.setSecondsremaining(currentResult.getTotalsecs());
            if (pendingRow != -1) currentResult.setCurrentquestion(pendingRow);
            pendingRow = -1;
            dispatch(new ModelEvent(ModelEvent.EventType.CONTINUETEST, ContentType.TESTRUN, this, null, null, currentResult));
            // One tick per 1000 ms; each tick takes one second off the attempt's remaining time.
            timer = new Timer(1000, timerListener);//ticks once every second.
            timer.start();
        } else {
            if (currentResult.isFinished()) {
            	//just show the result, starting from the current row
            	if (currentRow <0){
            		if (pendingRow != -1)
            		{
            			currentRow = pendingRow;
            		}
            		else
            		{
            			currentRow = 0;	
            		}
            	}
            	// currentRow is a view row, so it is mapped to a model row before it is handed to
            	// the attempt.
            	currentResult.setCurrentquestion(rowMapper.toModelRow(currentRow));
            } else if (pendingRow != -1)
            	currentResult.setCurrentquestion(pendingRow);	
            pendingRow = -1;
            if (!currentResult.isFinished())
               currentResult.setFinishtime(null);
            dispatch(new ModelEvent(ModelEvent.EventType.CONTINUETEST, ContentType.TESTRUN, this, null, null, currentResult));
            
            if (!currentResult.isFinished()) {
              if (timer == null) {
                timer = new Timer(1000, timerListener);//ticks once every second.
                timer.start();
              }
            }
        }
    }


    /**
     * Column indexes follow the order of columnNames in QuestionTableModel. Widths are in pixels
     * and, with auto-resize off, are the widths first shown.
     */
    private void setColumnWidths() {
        TableColumnModel cm = questionTable.getColumnModel();
        cm.getColumn(0).setPreferredWidth(40);//sno
        cm.getColumn(4).setPreferredWidth(160);//section
        cm.getColumn(5).setPreferredWidth(120);//toughness level
        cm.getColumn(6).setPreferredWidth(340);//problemstatement
        cm.getColumn(7).setPreferredWidth(240);//note

        cm.getColumn(1).setPreferredWidth(70);//marked
        cm.getColumn(2).setPreferredWidth(70);//userattempt
        cm.getColumn(3).setPreferredWidth(120);//result
    }


    public void onIdle() {
    }


    /**
     * Rewrites the dialog title with the time left as hh:mm:ss. Any earlier suffix is removed by
     * cutting the title at its first "Time", so the base title must not contain "Time" itself. For
     * example, 3725 seconds gives hr 1, then 125 left, mn 2, sc 5, shown as "01:02:05".
     */
    public void updateTimerTitle() {
        if (timer != null) {
            int timeSecs = currentResult.getSecondsremaining();
            String title = dialog.getTitle();
            int index = title.indexOf("Time");
            if (index > -1) {
                title = title.substring(0, index).trim();
            }

            // At zero or below, the overrun is shown instead: -90 seconds gives "OVER LIMIT
            // 00:01:30", and exactly 0 gives "OVER LIMIT 00:00:00". Hours of 100 or more print
            // with three digits.
            if (timeSecs <= 0) {
                int timeMins = -timeSecs;
                int hr = timeMins / 3600;
                timeMins = timeMins - hr * 60 * 60;
                int mn = timeMins / 60;
                timeMins = timeMins - mn * 60;
                int sc = timeMins;
                dialog.setTitle(title + "   Time Left - OVER LIMIT " + (hr < 10 ? "0" + hr : "" + hr) + ":" + (mn < 10 ? "0" + mn : "" + mn) + ":" + (sc < 10 ? "0" + sc : "" + sc));
            } else {
                int timeMins = timeSecs;
                int hr = timeMins / 3600;
                timeMins = timeMins - hr * 60 * 60;
                int mn = timeMins / 60;
                timeMins = timeMins - mn * 60;
                int sc = timeMins;
                dialog.setTitle(title + "   Time Left - " + (hr < 10 ? "0" + hr : "" + hr) + ":" + (mn < 10 ? "0" + mn : "" + mn) + ":" + (sc < 10 ? "0" + sc : "" + sc));
            }
        }
    }
    
	/**
	 * The view row of the current question for navigation; it starts at 0 and is changed by
	 * openSelectedQuestion and the navigation methods below.
	 */
	int currentRow =0;//required to support navigation
	/**
	 * Returns null at the last row rather than wrapping: with 10 rows and currentRow 9, 10 <= 10
	 * gives null. Otherwise it advances, selects the row so the table follows, and maps the view
	 * row to a model index into the qids.
	 */
	public Object getNext() {
		if (rowMapper.getRowCount() <= currentRow +1) 
			return null;
		currentRow++;
		int tableRow = rowMapper.toModelRow(currentRow);
		questionTable.setRowSelectionInterval(currentRow, currentRow);
		return questionsById.get(currentResult.getQids()[tableRow]);
	}
	/**
	 * Returns null on row 0 and leaves currentRow unchanged; otherwise it steps back and selects
	 * that row.
	 */
	public Object getPrevious() {
		if (0 > (currentRow -1))
			return null;
		
		currentRow--;
		int tableRow = rowMapper.toModelRow(currentRow);
		questionTable.setRowSelectionInterval(currentRow, currentRow);
		return questionsById.get(currentResult.getQids()[tableRow]);		
	}
	/**
	 * Uses the same bounds as getNext and getPrevious, so a true result means the matching call
	 * returns a question.
	 */
	public boolean hasNext() {
		return (rowMapper.getRowCount() > currentRow +1);
	}
	public boolean hasPrevious() {
		return !(currentRow ==0); 
	}
	/**
	 * Jumps to a view row. An index out of range returns null and leaves currentRow as it was,
	 * whereas setCurrentIndex below throws a RuntimeException for the same input.
	 */
	public Object get(int tableIndex) {
		if ((rowMapper.getRowCount() > tableIndex) && (tableIndex >=0))
		{
			currentRow = tableIndex;
			int tableRow = rowMapper.toModelRow(currentRow);
			questionTable.setRowSelectionInterval(currentRow, currentRow);
			return questionsById.get(currentResult.getQids()[tableRow]);
		}else
			return null;
	}
	public Question setCurrentIndex(int index) {
		if ((rowMapper.getRowCount() > index) && (index >=0))
		{
			currentRow = index;
			int tableRow = rowMapper.toModelRow(currentRow);
			questionTable.setRowSelectionInterval(currentRow, currentRow);
			return (Question) questionsById.get(currentResult.getQids()[tableRow]);
		}else
			throw new RuntimeException("Invalid index to setCurrentIndex " + index + " row count " + rowMapper.getRowCount());
	}
	/**
	 * Finds the model index by a linear match of the question's id against the attempt's qids,
	 * then converts it to a view row. An id that is not found passes -1 to toViewRow.
	 */
	public int getIndex(Object q) {
		String qid=((Question)q).getQid();
		int tableRow =-1;
		String[] qids = currentResult.getQids();
		for (int i=0; i<qids.length; i++)
		{
			if ((qid).equals(qids[i])) { tableRow = i; break; }
		}
		return rowMapper.toViewRow(tableRow);
	}
	/**
	 * Counts the attempt's questions, which is 0 when it has no id array.
	 */
	public int getCount() {
		if (currentResult.getQids() == null) return 0;
		return currentResult.getQids().length;
	}
	/**
	 * Selects currentRow again before returning its question; JTable throws
	 * IllegalArgumentException if currentRow is outside the table.
	 */
	public Object getCurrentObject() {
		questionTable.setRowSelectionInterval(currentRow, currentRow);
		int tableRow = rowMapper.toModelRow(currentRow);
		return questionsById.get(currentResult.getQids()[tableRow]);
	}
	public int getCurrentIndex() {
		return this.currentRow;
	}

    
	public static void main(String[] s) throws Exception
	{
		JFrame f= new JFrame();
		f.setTitle("asdf");
		f.setSize(400, 400);
		f.setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
		f.add(new TestPanel(null, null));
		f.setVisible(true);
	}


    /**
     * Draws the integer codes from QuestionTableModel as icons with no text. 19 shows the
     * incomplete icon; 20, and 10 (a marked question), show the complete icon; 30 and 31 show the
     * right and wrong icons. The codes 11, 21 and 32, and any value that is not an Integer, leave
     * the cell blank.
     */
    public class ResultCellRenderer extends DefaultTableCellRenderer {
        public ResultCellRenderer() {
            setHorizontalAlignment(SwingConstants.CENTER);
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            JLabel renderer = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            // The text is cleared so the raw integer code never shows next to or instead of the
            // icon.
            renderer.setText("");
            renderer.setIcon(null);

            int intval = 0;
            // A value that is not an Integer fails the cast, stays 0 and falls through the switch,
            // so it gets no icon.
            try {
               intval = (Integer) value;
            } catch(Exception e) {
            }
            switch(intval) {
            	case 19: renderer.setIcon(incompleteIcon); break;
            	case 20: renderer.setIcon(completeIcon); break;
            	case 10: renderer.setIcon(completeIcon); break;
                case 30: renderer.setIcon(correctIcon); break;
                case 31: renderer.setIcon(wrongIcon); break;
            }

            return renderer;
        }
    }

    /**
     * Each tick takes one second off the attempt. The message appears only on the tick that
     * reaches exactly 0; the count then goes negative, which updateTimerTitle shows as over the
     * limit.
     */
    private class CountdownListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            int secondsLeft = currentResult.getSecondsremaining();
            secondsLeft = secondsLeft - 1;
            currentResult.setSecondsremaining(secondsLeft);
            if (secondsLeft == 0) {
                JOptionPane.showMessageDialog(TestPanel.this, "Time is over. Ideally, you should stop working on the test!!!", "ETS Alert", JOptionPane.INFORMATION_MESSAGE);
            }

            updateTimerTitle();
        }
    }

    /**
     * Columns 0 to 3 return Integer codes that ResultCellRenderer and the Attempt tooltip
     * understand; columns 4 to 7 return text. Rows are model rows in the order of the attempt's
     * qids.
     */
    private class QuestionTableModel extends BaseTableModel {
        public Integer markedValue = new Integer(10);
        public Integer unmarkedValue = new Integer(11);
        public Integer incompleteValue = new Integer(19);
        public Integer completeValue = new Integer(20);
        public Integer notAnsweredValue = new Integer(21);
        public Integer correctValue = new Integer(30);
        public Integer wrongValue = new Integer(31);
        public Integer pendingValue = new Integer(32);

        String[] columnNames = new String[]{"S No", "Marked", "Attempt", "Result", "Exam Objective", "Difficulty Level", "Problem Statement", "Note"};
        
        public QuestionTableModel(){
        	statusLabels.put(incompleteValue, "Incomplete");
	        statusLabels.put(completeValue, "Complete");
	        statusLabels.put(notAnsweredValue, "Not Answered");
        }
        
        public Class getColumnClass(int column) {
            if (column <= 3) return Integer.class;
            else return String.class;
        }

        public String getColumnName(int column) {
            return columnNames[column];
        }

        /**
         * The table stays empty until update supplies an attempt that has question ids.
         */
        public int getRowCount() {
            if (currentResult == null || currentResult.getQids() == null) return 0;
            else return currentResult.getQids().length;
        }


        public int getColumnCount() {
            return columnNames.length;
        }


        /**
         * Looks up the question for the model row; a null question gives an empty string in every
         * column.
         */
        public Object getValueAt(int row, int col) {
            Question q = (Question) currentResult.get(row);
            if (q == null) return "";
            switch (col) {
                // The 1-based position of the question's id in qids, so model row 4 normally shows
                // 5; -1 if the id is missing.
                case 0://sno
                    for (int i = 0; i < currentResult.getQids().length; i++) {
                        if (currentResult.getQids()[i].equals(q.getQid())) {
                            return (i + 1);
                        }
                    }
                    return -1;
                case 1://marked
                    return currentResult.isMarked(q.getQid()) ? markedValue : unmarkedValue;
                // With no response, the cell is Not Answered. For a boolean[][] response,
                // sub-arrays whose first element is true are counted; for a boolean[], true
                // entries are counted. A count of zero means not answered. When the attempt's
                // shownoc flag is set, the count is checked against the number of correct options:
                // with 3 correct and 2 picked the result is incompleteValue (19), and an exception
                // during the check gives complete.
                case 2://user res
                	Object ur = (Object) currentResult.getUserresponse(q.getQid());
                	if (ur == null) return notAnsweredValue;
                	else
                	{
                		boolean [] onechoices=new boolean[0];
                		boolean [][] multichoices = new boolean[0][];
                        if (ur instanceof boolean [][]) {
                            multichoices = (boolean[][]) ur;
                            int sum = 0;
                            for(boolean [] v  : multichoices) if (v[0]) sum++; //check how many are answered.
                            
                            
                            if (sum>0)
                            {
                            	if (currentResult.isShownoc())
                                {
                            		try
                                	{
                                		SpecificPart choicePart = (SpecificPart) q.getSpecificPart();
                                		int count = 0;
                                		for(Object o : choicePart.getOptions()){
                                			if (((Option) o).isCorrect()) count++;
                                		}
                                		if (sum == count)	return completeValue;
                                		else return incompleteValue;
                                	}
                                	catch(Exception e)
                                	{
                                		e.printStackTrace();
                                		return completeValue;
                                	}
                                }
                                else
                                {
                                   return completeValue; 
                                	
                                }	
                            }
                            else return notAnsweredValue;
                        }
                        else if (ur instanceof boolean[]) {
                            onechoices = (boolean[]) ur;
                            int sum = 0;
                            for(boolean v  : onechoices) if (v) sum++;
                            if (sum>0)
                            {
                            	if (currentResult.isShownoc())
                                {
                            		try
                                	{
                                		SpecificPart choicePart = (SpecificPart) q.getSpecificPart();
                                		int count = 0;
                                		for(Object o : choicePart.getOptions()){
                                			if (((Option) o).isCorrect()) count++;
                                		}
                                		if (sum == count)	return completeValue;
                                		else return incompleteValue;
                                	}
                                	catch(Exception e)
                                	{
                                		e.printStackTrace();
                                		return completeValue;
                                	}
                                }
                                else
                                {
                                   return completeValue; 
                                	
                                }	
                            
                            }
                            else return notAnsweredValue;
                            
                            
                        } else if (ur instanceof String) {                        	
                           // Free-text answers count as complete once they hold something other
                           // than whitespace.
                           String content = (String) ur;
                           if (content.trim().length() > 0) return completeValue;
                           else return notAnsweredValue;
                        }
                        else if (ur instanceof HashMap)
                        {
                        	// A map response is complete if any value is a non-blank String.
                        	boolean anyanswered=false;
                        	for(java.util.Map.Entry oo : ((HashMap<String, String>)ur).entrySet())
                        	{
                        		if (oo.getValue() != null && oo.getValue() instanceof String && ((String)oo.getValue()).trim().length() > 0 )
                        		{anyanswered=true; break;}
                        	}
                        	if (anyanswered) return completeValue;
                        	else return notAnsweredValue;
                        }
                	}
                	// A response of any other type is treated as complete.
                	return completeValue;
                // Right or wrong is known only after the test finishes; before that, pendingValue
                // (32) is returned, which the renderer leaves blank.
                case 3://result
                	if (currentResult.isFinished())
                    {
                        return (currentResult.isAnsweredRight(q.getQid()) ? correctValue : wrongValue);
                    }
                    else return pendingValue;
                // Shows only the first section linked to the question, or "Miscellaneous" when it
                // has none.
                case 4://section
                	ArrayList al = test.getSectionsForQuestion(q);
                	if (al == null || al.size() == 0) return "Miscellaneous";
                	Section sec = (Section) al.get(0);
                	return sec.getName();
                // Toughness values with no entry in the test's levels show "Not Specified".
                case 5:
                	ToughnessLevel tl = (ToughnessLevel) toughnessMap.get(q.getToughness());
                	if (tl == null) return "Not Specified";
                     else return tl.getName();
                case 6:
                    String output = "";
                    // Plain-text statements go through renderImageSegments; when its first result
                    // is TRUE, the second result is wrapped in html and body tags, and otherwise
                    // the raw text is used. HTML statements are wrapped unless they already
                    // contain an html tag in all lower case or all upper case.
                    if (!q.isHTML()) {
	                     Object[] res= ViewerSupport.renderImageSegments(((BankMetaData)test.getBankMetaData().getValue()).getBankid(), q.getProblemstatement());
	                     if (Boolean.TRUE.equals(res[0])) 
	                         output = "<html><body>"+res[1]+"</body></html>";
	                     else output = q.getProblemstatement();
                    }
                    else {
                        String temp = q.getProblemstatement();
                        if (temp.indexOf("<html>") > -1 || temp.indexOf("<HTML>") > -1)
                        output = temp;
                        else output = "<html><body>"+temp+"</body></html>";

                    }
                    return output;
                // Shows the stored note as "title:value", or an empty string when the question has
                // none.
                case 7:
                    Note note = (Note) storage.getNote(q.getQid());
                    return (note != null ? note.getTitle() + ":" + note.getValue() : "");
            }
            return "asdf";
        }


    }


}
