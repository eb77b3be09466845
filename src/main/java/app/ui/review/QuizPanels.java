/*
 * Lays out one question's options in a GridBagLayout panel, each option as a toggle button beside
 * its statement text. In result mode the correct options turn green, the buttons are disabled and
 * any short comment is shown underneath. buildPanel first reorders the options by the optional
 * index array. It then picks, for each option, an HTML editor pane or a plain text area for the
 * statement and for the comment, using the option's HTML flag and the segments from
 * ViewerSupport.renderImageSegments. Last, it places the widgets row by row with dividers between
 * options. main builds a one-option sample question and shows the panel in the shared frame.
 */
package app.ui.review;

import app.bank.McqPart;
import app.bank.Option;
import app.bank.Question;
import app.bank.ScqPart;
import app.bank.SpecificPart;
import app.browser.util.ViewerSupport;
import app.ui.ComponentFactory;
import app.ui.DividerLine;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.WindowConstants;
import javax.swing.text.JTextComponent;

public class QuizPanels 
{

    /**
     * Shared window that main uses to show the sample panel.
     */
    static JFrame frame = new JFrame("Test");

    /**
     * needResult switches on result mode: green for correct options, disabled buttons and short
     * comments. needCorrectness together with a single-choice part picks radio buttons instead of
     * check boxes. selection holds checked states in display order. itemCloneOrder lists source
     * indices in display order. All widget lists are local, so every call builds fresh components
     * and returns a new panel.
     */
    public static JPanel buildPanel(
         Question question,
         boolean needResult,
         boolean needCorrectness,
         boolean[] selection,
         Integer[] itemCloneOrder)
    {
        String str;
        JPanel panel;
        
        ArrayList<JCheckBox> checkboxList = new ArrayList<JCheckBox>();
        ArrayList<JRadioButton> radiobuttonList = new ArrayList<JRadioButton>();
        
        ArrayList<Component> commentTextAreaList = new ArrayList<Component>();
        ArrayList<Component> statementTextAreaList = new ArrayList<Component>();
        
        ArrayList<JEditorPane> commentEditorPaneList = new ArrayList<JEditorPane>();
        ArrayList<JEditorPane> statementEditorPaneList = new ArrayList<JEditorPane>();
        
        ArrayList<JTextArea> commentTextList = new ArrayList<JTextArea>();
        ArrayList<JTextArea> statementTextList = new ArrayList<JTextArea>();
        
        ArrayList<Object[]> statementSegmentList = new ArrayList<Object[]>();
        ArrayList<Object[]> commentSegmentList = new ArrayList<Object[]>();
        Object[] segments;
        
        int multipleCorrect = 0;
        int totalCorrect = 0;
        Option opt;
        int noOfOpts ;
        
        boolean isMCQ ;
        boolean isSCQ ;
        
        // The part's runtime type sets the two flags. A part that is neither type leaves both
        // false and is shown with check boxes.
        SpecificPart sp = (SpecificPart) question.getSpecificPart();
        if (sp instanceof McqPart) isMCQ = true;
        else isMCQ = false;
        if (sp instanceof ScqPart) isSCQ = true;
        else isSCQ = false;
        
        Integer[] itemClonesOrder = itemCloneOrder;
        
        List<Option> options = sp.getOptions() ;
        List<Option> cloneOptions = options;
        
        // With order {1,0} and options [A,B], cloneOptions becomes [B,A]. Each index must lie
        // within the options list or get throws, and a repeated index shows that option twice. A
        // null order keeps the source list as is.
        if (itemClonesOrder != null)
        {
            cloneOptions = new ArrayList<Option>(options.size());
            for (Integer index : itemClonesOrder)
            {
                cloneOptions.add(options.get(index.intValue()));
            }
        }
        
        noOfOpts = cloneOptions.size();
        // checkboxList is still empty here, so diff equals the option count and exactly one check
        // box and one radio button are made per option.
        int diff = noOfOpts - checkboxList.size();
        int length = cloneOptions.size();
        
        //increase the size, add as per diff
        for (int i = 0; i < diff; i++)
        {
            JCheckBox cb;
            JRadioButton rb;
            
            // Both kinds of button are built for every option, so the layout loop can pick either
            // one by the same index.
            cb = ComponentFactory.createCheckBox("") ;
            checkboxList.add(cb); //dont enable
            cb.setBackground(Color.white);
            
            rb = ComponentFactory.createBlankRadioButton();
            radiobuttonList.add(rb); //dont enable
            rb.setBackground(Color.white);
        }
        
        //empty the lists
        commentTextAreaList.clear();
        statementTextAreaList.clear();
        
        for (int i = 0; i < cloneOptions.size(); i++)
        {
            opt = cloneOptions.get(i); //opt's must be in order as per user
            
            //count the correct options
            if (opt.isCorrect()) totalCorrect++;
            
            segments = null;
            // Defaults used for HTML options: a false flag and empty text. The HTML path later
            // takes its text straight from the option, not from these arrays.
            Object statementSegments[] = { new Boolean(false), "" };
            Object commentSegments[] = { new Boolean(false), "" };
            
            // For plain-text options, element 0 of each returned array is tested against
            // Boolean.TRUE and element 1 is later cast to String and displayed.
            if (cloneOptions.get(i).isHTML() == false)
            {
                statementSegments = ViewerSupport.renderImageSegments(null, cloneOptions.get(i).getStatement());
                commentSegments = ViewerSupport.renderImageSegments(null, cloneOptions.get(i).getShortcomment()); 
            }
            statementSegmentList.add(statementSegments);
            commentSegmentList.add(commentSegments);
            
            // The pools start empty, so each pass adds one statement pane and one comment pane,
            // keeping both lists aligned at index i.
            while(commentEditorPaneList.size() <= i)
            {
                JEditorPane editorPane = ComponentFactory.createHtmlEditorPane();
                editorPane.setContentType("text/html");
                commentEditorPaneList.add(editorPane);
                
                editorPane = ComponentFactory.createHtmlEditorPane();
                editorPane.setContentType("text/html");
                statementEditorPaneList.add(editorPane);
            }
            
            while(commentTextList.size() <= i)
            {
                commentTextList.add(ComponentFactory.createTextArea());
                statementTextList.add(ComponentFactory.createTextArea());
            }
            
            // HTML options always get editor panes for both texts. Plain options choose per text:
            // an editor pane when its segment flag is TRUE, otherwise a text area. Either way both
            // display lists end up with one component per option, in the same order as
            // cloneOptions.
            if (cloneOptions.get(i).isHTML() == true)
            {
                commentTextAreaList.add(commentEditorPaneList.get(i));
                statementTextAreaList.add(statementEditorPaneList.get(i));
            }
            else
            {
                if (Boolean.TRUE.equals(statementSegments[0]) == true)
                {
                    statementTextAreaList.add(statementEditorPaneList.get(i));
                }
                else
                {
                    statementTextAreaList.add(statementTextList.get(i));
                }
                if (Boolean.TRUE.equals(commentSegments[0]) == true)
                {
                    commentTextAreaList.add(commentEditorPaneList.get(i));
                }
                else
                {
                    commentTextAreaList.add(commentTextList.get(i));
                }
            }
       }

        // A null selection, or one with no true entry such as {false,false}, gives "Left
        // Unanswered". Otherwise Question.evaluate, given the part, the selection and the display
        // order, decides between the correct and incorrect messages.
        JLabel resultLabel = ComponentFactory.createLabel("");
        if (needResult == true)
        {
            if (selection == null)
            {
                //display 'left unanswered'
                resultLabel.setText("<html><font color=red>Left Unanswered</font><html>");
            }
            else
            {
                if (selection != null)
                {
                    boolean atLeastOneSelection = false;
                    for(boolean val : selection)
                    {
                        if (val == true)
                        {
                            atLeastOneSelection = true;
                            break;
                        }
                    }
                    
                    if (atLeastOneSelection == false)
                    {
                        //display 'left unanswered'
                        resultLabel.setText("<html><font color=red>Left Unanswered</font><html>");
                    }
                    else
                    {
                         if (Question.evaluate(sp, selection, itemCloneOrder)) 
                         {
                             //mark 'correct'
                             resultLabel.setText("<html><font color=green>You answered correctly</font><html>");
                         }
                         else
                         {
                              resultLabel.setText("<html><font color=red>You answered incorrectly</font><html>");
                          }
               
                    }
                }
            }
        }
        else resultLabel.setText("");
 
        if (needCorrectness == true)
        {
            if (isSCQ == false)
            {
                //count the correct options
                int correctCount = 0;
                for (Option option : cloneOptions)
                {
                    if (option.isCorrect()) correctCount++;
                }
            }
        }

        //default selection array, if argument is null or length does not match
        boolean[] effectiveSelection = selection;
        // Any mismatch falls back to all unchecked: a selection of length 3 for 4 options becomes
        // four false entries. This keeps effectiveSelection[count] in range below.
        if ((effectiveSelection == null) || (effectiveSelection.length != cloneOptions.size()))
        {
            effectiveSelection = new boolean[cloneOptions.size()];
        }
        
        // count indexes the per-option lists. y is the next free grid row and moves on once for
        // the option row, once for a comment row and once for a divider.
        int count = 0, y = 0;
        panel = new JPanel();
        panel.setLayout(new GridBagLayout());
        panel.setBackground(Color.MAGENTA);

        for (Option o: cloneOptions)
        {
            JToggleButton tb = checkboxList.get(count);
            // A radio button is used only when correctness is requested for a single-choice part.
            // In every other case the option gets a check box.
            if ( (needCorrectness) && (isSCQ) )
            {
                tb = radiobuttonList.get(count);
            }
            tb.setSelected(effectiveSelection[count]);

            // Every entry is a JEditorPane or a JTextArea, both JTextComponent subclasses, so the
            // cast holds.
            JTextComponent statementTextArea = (JTextComponent) statementTextAreaList.get(count);
            statementTextArea.setEditable(false);
            if (o.isHTML() == true)
            {
                ((JEditorPane) statementTextArea).setContentType("text/html");
                ((JEditorPane) statementTextArea).setText(o.getStatement());
            }
            else
            {
                // Plain options show the text returned in segment element 1, not the raw
                // statement.
                statementTextArea.setText((String)(statementSegmentList.get(count)[1]));
            }

            // The button sits in column 0 at its natural size, anchored top-left. The statement in
            // column 1 takes all the extra width and height.
            GridBagConstraints gbc = ComponentFactory.createConstraintsWithInsets(0, y, 1, 1, 0.0, 0.0, GridBagConstraints.NONE);
            gbc.anchor = GridBagConstraints.NORTHWEST;
            panel.add(tb, gbc);
            panel.add(statementTextArea, ComponentFactory.createConstraintsWithInsets(1, y, 1, 1, 1.0, 1.0, GridBagConstraints.BOTH));
            y++;

            // Correct options are highlighted whether or not they were selected. Disabling the
            // button freezes the shown selection.
            if (needResult)
            {
                if (o.isCorrect())
                {
                    statementTextArea.setBackground(Color.GREEN);
                }
                else
                {
                    statementTextArea.setBackground(Color.WHITE);
                }
                tb.setEnabled(false);

                //add the short comment if present correctness of options
                str = o.getShortcomment();
                // A comment row is added only when the comment has non-blank text. It spans both
                // columns, on the row below its option.
                if ( (str != null) && (str.trim().length() > 0) )
                {
                    JTextComponent shortCommentTextArea = (JTextComponent) commentTextAreaList.get(count);
                    shortCommentTextArea.setForeground(Color.BLUE);
                    shortCommentTextArea.setEditable(false);
                    if (o.isHTML() == true)
                    {
                        shortCommentTextArea.setText(str);
                    }
                    else
                    {
                        shortCommentTextArea.setText((String)(commentSegmentList.get(count)[1]));
                    }
                    panel.add (shortCommentTextArea, ComponentFactory.createConstraintsWithInsets(0, y, 2, 1, 1.0, 0.0, GridBagConstraints.BOTH));
                    y++;
                }
            }
            else
            {
                tb.setEnabled(true);
                statementTextArea.setBackground(Color.WHITE);
            }

            count++;
            
            // Dividers go only between options. For example, three options without comments use
            // rows 0, 2 and 4, with dividers on rows 1 and 3.
            if (count < cloneOptions.size())
            {
                //add a divider before adding next option
                DividerLine dl = new DividerLine();
                dl.setForeground(Color.RED);
                GridBagConstraints constraints = ComponentFactory.createConstraintsWithInsets(0, y, 2, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL);
                y++;
                panel.add(dl, constraints);
            }
        }

        return panel;
    }
    
    public static void main(String[] args) throws Exception
    {
        // Builds a single correct multiple-choice option in plain text, wraps it in a question and
        // shows the result-mode panel.
        QuestionPanel qp = new QuestionPanel();
        McqPart mp = new McqPart();
        Option o = null;
        ArrayList<Option> options = new ArrayList<Option>();
        
        o = new Option();
        o.setCorrect(true);
        o.setStatement("This is ///code/// this is not code.");
        o.setShortcomment("this is short comment");
        o.setHTML(false);
        options.add(o);
        
        mp.setOptions(options);
        
        Question q = new Question("123", 1, "problem stmt",
                                       true, "explanation text", true, 
                                       "", false, null,
                                       null, 0, mp);
        
        // Result mode is on and correctness is off, so the option gets a check box. The selection
        // {true} is non-empty, so evaluation decides the result text.
        JPanel panel = QuizPanels.buildPanel(q, true, false, new boolean[] {true}, null); 
        frame.getContentPane().add(panel, BorderLayout.CENTER);
        frame.setSize(400, 400);
        frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        frame.setVisible(true);
        
        // Waits five seconds after showing the frame, then validates its layout again.
        Thread t = Thread.currentThread();
        t.sleep(5000);
        frame.validate();
    }
    
}
