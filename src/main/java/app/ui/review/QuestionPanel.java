package app.ui.review;

import app.bank.McqPart;
import app.bank.Option;
import app.bank.Question;
import app.bank.ScqPart;
import app.bank.SpecificPart;
import app.ui.ComponentFactory;
import app.ui.DividerLine;
import app.browser.util.ViewerSupport;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.font.TextAttribute;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.text.JTextComponent;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;

/**
 * This is the panel that contains the question and question options
 */
public class QuestionPanel extends Box implements ActionListener, MouseListener {
    ArrayList checkBoxes=new ArrayList();
    ArrayList radioButtons=new ArrayList();
    ArrayList commentComponents=new ArrayList();
    ArrayList statementComponents=new ArrayList();
    ButtonGroup optionGroup=new ButtonGroup();

    JLabel instructionLabel=ComponentFactory.createLabel("");
    JLabel resultLabel=ComponentFactory.createLabel("");

    Box optionsBox=new Box(BoxLayout.Y_AXIS);
    ArrayList answerToggles=new ArrayList();

    boolean [] strikeStates=new boolean[20];
    JLabel spacerLabel=new JLabel("  ");
    Color correctColor=Color.green;
    JRadioButton defaultRadio=new JRadioButton();

    // Components for html display
    ArrayList htmlCommentPanes=new ArrayList();
    ArrayList htmlStatementPanes=new ArrayList();

    ArrayList commentAreas=new ArrayList();
    ArrayList statementAreas=new ArrayList();

    // set by the question window: the bank's id and images, for images in the options
    String bankId;
    java.util.Hashtable imageCache;
    int optionCount=0;
    int maxChecks=0;
    boolean multipleChoice=false;
    JPanel footerPanel=ComponentFactory.createPanel();
    private static Font headingFont;

    /**
     * Creates a new instance of QuestionPanel
     */
    public QuestionPanel() {
        super(BoxLayout.Y_AXIS);

        // Keep the content left aligned no matter how it varies
        instructionLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        resultLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        optionsBox.setAlignmentX(Component.LEFT_ALIGNMENT);

        setBackground(Color.white);
        optionsBox.setBackground(Color.white);

        optionGroup.add(defaultRadio);

        footerPanel.setOpaque(false);
    }

    /**
     * Main action event handler.  Handles checked/unchecked state of checkboxes.
     *
     * @param e  The source of the action, the checkbox
     */
    public void actionPerformed(ActionEvent e) {
        if (!multipleChoice) return;

        // Undo the check if more options are checked than this question allows
        int count=0;
        for (int idx = 0; idx < optionCount; idx++) {
            JCheckBox box = (JCheckBox) checkBoxes.get(idx);
            if (box.isSelected()) count++;
        }
        
        if (count>maxChecks) {
            JOptionPane.showMessageDialog(this, "Only "+maxChecks+" option(s) can be checked for this question. " +
                    "Please uncheck any other option before checking this one.", "Quiz Alert", JOptionPane.INFORMATION_MESSAGE);
            ((JCheckBox) e.getSource()).setSelected(false);
        }
    }
    
    /**
     * Displays a question with its menu options, uses the supplied userAnswer.
     *
     * @param question   The question to display
     * @param showResult  If true, show the question results
     * @param multipleOptions If true, show the number of options as per the question, otherwise show as select all
     * @param userAnswer  The previous user's answer that is shown (may be null)
     * @param optionOrder The order in which the options are listed (may be null)
     */
    public void showQuestion(Question question, boolean showResult, boolean multipleOptions, boolean [] userAnswer, Integer [] optionOrder) {
        renderQuestion(question, showResult, multipleOptions, userAnswer, optionOrder, defaultStrikeStates);
    }

        boolean [] defaultStrikeStates=new boolean[15];

    /**
     * Displays a question with its menu options, with any user selection of current strikethrough state
     * @param question The question to display
     * @param showResult If true, show the question results
     * @param multipleOptions If true, show the number of options as per the question
     * @param userAnswerState Per option the selected state and the strikethrough state
     * @param optionOrder The order in which the options are listed (may be null)
     */
    public void showQuestion(Question question, boolean showResult, boolean multipleOptions, boolean[][] userAnswerState, Integer [] optionOrder) {
        boolean [] userAnswer=new boolean[userAnswerState.length];
        boolean [] strikeStates=new boolean[userAnswerState.length];
        for (int idx=0; idx<userAnswerState.length; idx++) {
            userAnswer[idx]=userAnswerState[idx][0];
            strikeStates[idx]=userAnswerState[idx][1];
        }
        renderQuestion(question, showResult, multipleOptions, userAnswer, optionOrder, strikeStates);
    }
    
    ArrayList options=new ArrayList();
    private Color separatorColor=new Color(108, 108, 108);
    
    /**
     * Shows options from a particular question
     */
    private void renderQuestion(Question question, boolean showResult, boolean multipleOptions, boolean [] userAnswer, Integer [] optionOrder, boolean [] strikeStates) {
        ArrayList statements=new ArrayList();
        ArrayList comments=new ArrayList();
        optionCount=0;
        maxChecks=0;
        multipleChoice = multipleOptions;

        removeAll();

        defaultRadio.setSelected(true);
        int selectionIndex=0;

        SpecificPart specificPart=(SpecificPart) question.getSpecificPart();
        app.bank.McqPart mcqPart=(specificPart instanceof McqPart) ? (McqPart) specificPart : null;
        app.bank.ScqPart scqPart=(specificPart instanceof ScqPart) ? (ScqPart) specificPart : null;
        List allOptions=specificPart.getOptions();
        Option currentOption=null;
        options.clear();

        // Add all options by mapping them to the optionOrder if supplied
        List reorderedList=null;
        if (optionOrder!=null) {
            reorderedList=new ArrayList(allOptions.size());
            for (Integer anOptionOrder : optionOrder) {
                if (anOptionOrder < allOptions.size()) {
                    reorderedList.add(allOptions.get(anOptionOrder));
                }
            }
        } else {
            reorderedList=allOptions;
        }
        options.addAll(reorderedList);

        // Find how many more check boxes we need to add and create them
        int numCheckBoxesToAdd=options.size()-checkBoxes.size();
        optionCount=options.size();

        for (int idx = 0; idx < numCheckBoxesToAdd; idx++) {
            JCheckBox box = ComponentFactory.createCheckBox("");
            box.addActionListener(this);
            checkBoxes.add(box);

            box.setBackground(Color.white);
            // Radio button used when a single option has to be selected
            JRadioButton radBtn = ComponentFactory.createBlankRadioButton();
            radioButtons.add(radBtn);
            optionGroup.add(radBtn);
            radBtn.setBackground(Color.white);
        }

        commentComponents.clear();
        statementComponents.clear();
        // Count the correct options and pick the display components for each option
        for (int idx=0; idx<options.size(); idx++) {
            if (((Option) options.get(idx)).isCorrect()) maxChecks++;

            // Preprocess the statement and short comment of all options to cater for image placemarkers
            Object [] stmtDoc={Boolean.FALSE, ""};
            Object [] shortCommentDoc={Boolean.FALSE, ""};
            
            // Only non-HTML options are preprocessed
            if (!((Option) options.get(idx)).isHTML()) {
                stmtDoc = ViewerSupport.renderImageSegments(bankId, ((Option) options.get(idx)).getStatement());
                shortCommentDoc = ViewerSupport.renderImageSegments(bankId, ((Option) options.get(idx)).getShortcomment());
                if (Boolean.TRUE.equals(shortCommentDoc[0])) {
                    if (((String)shortCommentDoc[1]).indexOf("color=\"blue\"")==-1) {
                        shortCommentDoc[1]="<font color=\"blue\">"+shortCommentDoc[1]+"</font>";
                    }
                }
            }
            statements.add(stmtDoc);
            comments.add(shortCommentDoc);

            // Ensure we have enough JEditorPane for comments and statements
            while (htmlCommentPanes.size()<=idx) {
                JEditorPane editPane = ComponentFactory.createHtmlEditorPane();
                editPane.setContentType("text/html");
                editPane.setForeground(Color.blue);
                editPane.getDocument().putProperty("imageCache", imageCache);
                htmlCommentPanes.add(editPane);
                JEditorPane statementPane = ComponentFactory.createHtmlEditorPane();
                statementPane.setContentType("text/html");
                statementPane.getDocument().putProperty("imageCache", imageCache);
                htmlStatementPanes.add(statementPane);

                // A right click on a statement toggles its strike through
                statementPane.addMouseListener(this);
            }
            // Ensure we have enough text areas for comments and statements
            while (commentAreas.size()<=idx) {
                JTextArea textArea = ComponentFactory.createTextArea();
                commentAreas.add(textArea);
                JTextArea textArea2 = ComponentFactory.createTextArea();
                statementAreas.add(textArea2);
                
                // A right click on a statement toggles its strike through
                textArea2.addMouseListener(this);
            }

            if (((Option) options.get(idx)).isHTML()) {
                commentComponents.add(htmlCommentPanes.get(idx));
                statementComponents.add(htmlStatementPanes.get(idx));
            } else {
                // The statement contains images
                if (Boolean.TRUE.equals(stmtDoc[0])) {
                    statementComponents.add(htmlStatementPanes.get(idx));
                } else {
                    statementComponents.add(statementAreas.get(idx));
                }

                // The comment contains images
                if (Boolean.TRUE.equals(shortCommentDoc[0])) {
                    commentComponents.add(htmlCommentPanes.get(idx));
                } else {
                    commentComponents.add(commentAreas.get(idx));
                }
            }
        }

        if (showResult) {
            // This question has been attempted
            if (userAnswer==null) {
                // Question left unanswered
                resultLabel.setForeground(Color.RED);
                resultLabel.setText("Left Unanswered");
            } else {
                if (userAnswer!=null) {
                    boolean optionChecked=false;
                    for (boolean anUserAnswer : userAnswer) {
                        if (anUserAnswer) {
                            optionChecked = true;
                            break;
                        }
                    }
                    if (optionChecked==false) {
                        // No item in this question was selected
                        resultLabel.setForeground(Color.RED);
                        resultLabel.setText("Left Unanswered");
                    } else {
                        // with the user answer and the option order we can determine if the answer
                        // chosen was correct or not.
                        if (app.bank.Question.evaluate(specificPart, userAnswer, optionOrder)==true) {
                            resultLabel.setForeground(Color.GREEN);
                            resultLabel.setText("You answered correctly");
                        } else {
                            resultLabel.setForeground(Color.RED);
                            resultLabel.setText("You answered incorrectly");
                        }
                    }
                }
            }
        } else {
            // This question has not been attempted.
            resultLabel.setText("");
        }
        add(resultLabel);


        // Set the label depending on how many check/select box for this question
        if (multipleOptions) {
            if (scqPart!=null) {
                if (showResult) {
                    instructionLabel.setText("You had to select 1 option");
                } else {
                    instructionLabel.setText("Please select 1 option");
                }
            } else {
                // Determine how many options there are to select
                int totalCorrect=0;
                for (Iterator iterator = reorderedList.iterator(); iterator.hasNext();) {
                    Option option = (Option) iterator.next();
                    if (option.isCorrect()) totalCorrect++;
                }

                if (showResult) {
                    instructionLabel.setText("You had to select "+totalCorrect+" option"+((totalCorrect==1) ? "" : "s"));
                } else {
                    instructionLabel.setText("Please select "+totalCorrect+" option"+((totalCorrect==1) ? "" : "s"));
                }
            }
        } else {
            if (showResult) {
                instructionLabel.setText("You had to select all valid options");
            } else {
                instructionLabel.setText("Please select all valid options");
            }
        }
        instructionLabel.repaint();
        add(instructionLabel);
        add(spacerLabel);

        // Clear the option component and reload with the latest comment and statement
        optionsBox.removeAll();
        answerToggles.clear();

        // Reset the strike state
        for (int idx=0; idx<this.strikeStates.length; idx++) {
            this.strikeStates[idx]=false;
        }

        revalidate();

        // Use an empty answer if the length does not match the options
        if ((userAnswer==null)||(userAnswer.length!=reorderedList.size())) {
            userAnswer = new boolean[reorderedList.size()];
        }

        if ((strikeStates==null)||(strikeStates.length<reorderedList.size())) {
            strikeStates = new boolean[reorderedList.size()];
        }

        int idx = 0;
        int row = 0;
        optionsBox.setBackground(Color.MAGENTA);
        for (Iterator iterator = reorderedList.iterator(); iterator.hasNext();) {
            Option option= (Option) iterator.next();
            JToggleButton checkWrapper = (JToggleButton) checkBoxes.get(idx);
            if (multipleOptions && scqPart!=null) {
                checkWrapper=(JToggleButton) radioButtons.get(idx);
            }
            
            checkWrapper.setSelected(userAnswer[idx]);

            JTextComponent statement = (JTextComponent) statementComponents.get(idx);
            statement.setEditable(false); // undo what may have already been set

            applyStatement(statement, idx, strikeStates[idx], option, (Object[]) statements.get(idx));
            
            JPanel subPanel = new JPanel();
            subPanel.setLayout(new BorderLayout());
            ComponentFactory.createConstraintsWithInsets(0, row, 1, 1, 0, 0, 0).anchor=GridBagConstraints.NORTHWEST;
            subPanel.add(checkWrapper, BorderLayout.WEST);
            
            checkWrapper.revalidate();
            answerToggles.add(checkWrapper);
            
            ComponentFactory.createConstraintsWithInsets(1, row, 1, 1, 1, 1, 1);
            subPanel.add(statement, BorderLayout.CENTER);
            row++;
            
            // If showing the results, colour the correct options and show the comments

            if (showResult) {
                // show the answer, correct/incorrect
                if (option.isCorrect()) {
                    statement.setBackground(correctColor);
                } else {
                    statement.setBackground(Color.white);
                }
                
                // Embed the comment into the box
                checkWrapper.setEnabled(false);
                String text=option.getShortcomment();
                if (text!=null && text.trim().length()>0) {
                    JTextComponent comment = (JTextComponent) commentComponents.get(idx);
                    
                    comment.setForeground(Color.blue);
                    comment.setEditable(false); // undo what may have been set
                    
                    if (option.isHTML()) {
                        comment.setText(text);
                    } else {
                        comment.setText((String) ((Object[]) comments.get(idx))[1]);
                    }
                    
                    ComponentFactory.createConstraintsWithInsets(0, row, 2, 1, 1, 0, 1);
                    subPanel.add(comment, BorderLayout.SOUTH);
                    row++;

                    subPanel.doLayout();
                }
            } else {
                // Make the checkbox tickable
                checkWrapper.setEnabled(true);
                statement.setBackground(Color.white);
            }

            // Add to the option box
            optionsBox.add(subPanel);
            subPanel.doLayout();
            
            idx++;

            if (idx<options.size()) {
                optionsBox.add(Box.createVerticalStrut(2));
                DividerLine line = new DividerLine();
                line.setForeground(separatorColor);
                ComponentFactory.createConstraintsWithInsets(0, row, 2, 1, 1, 0, 2);
                row++;
                optionsBox.add(line);
                optionsBox.add(Box.createVerticalStrut(2));
            }

            subPanel.invalidate();
            optionsBox.doLayout();
            subPanel.doLayout();
            
            doLayout();
            
        }
        optionsBox.doLayout();
        ComponentFactory.createConstraintsWithInsets(0, row, 1, 1, 1, 1, 3);
        optionsBox.add(footerPanel);
        
        add(optionsBox);


        add(Box.createVerticalGlue());
        
        optionsBox.invalidate();

        // Need to remind the container that the dimension has changed
        revalidate();

    }

    // The caller has enabled/disabled strike state, and that has been saved, now we have to
    // update the strike through for it to reflect back to the user
    private void applyStatement(JTextComponent statement, int idx, boolean strikeState, Option option, Object [] stmtDoc) {
        
        if (option.isHTML()) {
            if (strikeState) {
                // Enable strike out
                strikeStates[idx]=true;
                ((JEditorPane) statement).setContentType("text/html");
                ((JEditorPane) statement).setText("<s><del>"+option.getStatement()+"</del></s>");
            } else {
                // Disable strike out
                strikeStates[idx]=false;
                ((JEditorPane) statement).setContentType("text/html");
                ((JEditorPane) statement).setText(option.getStatement());
            }
        } else {
            if (strikeState) {
                // Statements with images are struck through with html tags,
                // plain text gets a strike through font
                strikeStates[idx]=true;

                if (((Boolean) stmtDoc[0]).booleanValue()) {
                    statement.setText("<s><del>"+(String) stmtDoc[1]+"</del></s>");
                }else {
                    if (baseFont==null) {
                        baseFont = statement.getFont();
                        Map<TextAttribute, Object> strikeThroughState = new HashMap<TextAttribute, Object>();
                        strikeThroughState.put(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON);
                        strikeFont = baseFont.deriveFont(strikeThroughState);
                    }
                    statement.setFont(strikeFont);
                    statement.setText((String) stmtDoc[1]);
                }
            } else {
                // Disable strike out
                strikeStates[idx]=false;
                if (((Boolean) stmtDoc[0]).booleanValue()==false) {
                    if (baseFont==null) {
                        baseFont = statement.getFont();
                        Map<TextAttribute, Object> strikeThroughState = new HashMap<TextAttribute, Object>();
                        strikeThroughState.put(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON);
                        strikeFont = baseFont.deriveFont(strikeThroughState);
                    }
                    statement.setFont(baseFont);
                }

                statement.setText((String) stmtDoc[1]);
            }
        }
    }

    private static Font strikeFont;
    private static Font baseFont;
    /**
     * Sets the strike through input attribute of a HTML component.
     * @param statement the component
     * @param html not used
     * @param turnOn true to strike through
     */
    private void setStrikethrough(JTextComponent statement, boolean html, boolean turnOn) {
        if (statement instanceof JEditorPane) {
            // The editor kit is expected to be a StyledEditorKit
            MutableAttributeSet inputAttributes = ((StyledEditorKit) ((JEditorPane) statement).getEditorKit()).getInputAttributes();
            
            StyleConstants.setStrikeThrough(inputAttributes, turnOn);
        }
    }

    public boolean[][] getAnswerStates() {
        boolean [][] options=new boolean[answerToggles.size()][];
        int pos=0;
        // This follows the display order
        for (Iterator iterator=answerToggles.iterator(); iterator.hasNext();) {
            JToggleButton button = (JToggleButton) iterator.next();
            if (options[pos]==null) options[pos]=new boolean[2];
            options[pos++][0]=button.isSelected();
        }

        for (int i = 0; i < answerToggles.size(); i++) {
            // write in the strike state of the options
            options[i][1] = strikeStates[i];
        }

        return options;
    }
    
    static JFrame testFrame=new JFrame("Test");


    public static void showDemo(String args[])
        throws Exception {
        QuestionPanel fm=new QuestionPanel();
        McqPart mcqPart = new McqPart();
        ArrayList options = new ArrayList();
        Option opt = new Option();
        opt.setCorrect(true);
        opt.setStatement("This is ///code/// this is not code.");
        opt.setShortcomment("This is ///option comment code/// this is not code\r\nanother licen\r\nand another///code///cide\r\nasdfjhadskjfh.");
        opt.setHTML(false);
        options.add(opt);
        opt = new Option();
        opt.setCorrect(false);
        opt.setStatement("<b>This is plain text1.</b>");
        opt.setShortcomment("This is plain commment1");
        opt.setHTML(true);
        options.add(opt);

        opt = new Option();
        opt.setCorrect(false);
        opt.setStatement("This is plain text2.");
        opt.setShortcomment("This is plain commment2");
        opt.setHTML(false);
        options.add(opt);

        mcqPart.setOptions(options);
        Question test = new Question("123", 1, "problem stmt", false, "explanation text", true, "", false, null, null, 0, mcqPart);
        testFrame.getContentPane().add(fm, BorderLayout.CENTER);

        testFrame.setSize(400, 400);
        testFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        testFrame.setVisible(true);
        Thread.currentThread().sleep(2000);
        fm.showQuestion(test, true, true, new boolean[]{true}, null);
        testFrame.validate();
    }

    public void mouseClicked(MouseEvent e) {
        if (e.getButton()==MouseEvent.BUTTON3) {
            Object src = e.getSource();

            if (src instanceof JTextComponent) {
                int idx = statementComponents.indexOf(src);
                if (idx>-1) {
                    // Toggle the strike through of the clicked statement
                    strikeStates[idx]=!strikeStates[idx];
                    
                    Object [] stmtDoc = ViewerSupport.renderImageSegments(bankId, ((Option) options.get(idx)).getStatement());

                    applyStatement((JTextComponent) statementComponents.get(idx), idx, strikeStates[idx], (Option) options.get(idx), stmtDoc);
                }
            }

        }
    }


    // Required methods for implementing mouse listener
    public void mousePressed(MouseEvent e) {}

    public void mouseReleased(MouseEvent e) {}

    public void mouseEntered(MouseEvent e) {}

    public void mouseExited(MouseEvent e) {}
}
