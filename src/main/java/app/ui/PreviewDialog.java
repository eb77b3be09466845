/*
 * A modal preview dialog that hosts one DragDropPanel built from a DndPanelInfo question, with a
 * button row for OK, Reset, Show My Answer and Show Correct Answer. Answers move in and out as
 * HashMaps through getAnswers and setAnswers, which both delegate to the current panel and do
 * nothing while none is set. showQuestionOptions is the usual entry point. It swaps in a new
 * panel, keeps the question and the caller's answer map for the two show buttons, and restores
 * that map later on the event thread. OK goes straight to the caller's listener with the command
 * DNDVIEW_OK, while the other three buttons are handled here.
 */
package app.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import app.bank.DesignElement;
import app.bank.DndPanelInfo;

/**
 * Shows a dragdrop question with buttons for checking against correct and user answers.
 */
public class PreviewDialog extends EscapeCloseDialog implements ActionListener {
    Container pane;
    JPanel buttonPanel = new JPanel();
    JButton okButton = ComponentFactory.createLinkButton("OK");
    JButton resetButton = ComponentFactory.createLinkButton("Reset");
    JButton showCorrectButton = ComponentFactory.createLinkButton("Show Correct Answer");
    JButton showMyButton = ComponentFactory.createLinkButton("Show My Answer");
    PrintLabel controlPanel = new PrintLabel(null);
    DragDropPanel answerPanel;
    ActionListener okListener;
    JPanel mainPanel = new JPanel();
    /**
     * Shared by every instance and applied to the dialog, its buttons and, recursively, to each
     * answer panel added.
     */
    static Font defaultFont = new Font("Verdana", Font.PLAIN, 10);
    /**
     * The answer map passed to showQuestionOptions; Show My Answer re-applies it, and while it is
     * null that button does nothing.
     */
    private HashMap savedMap;
    private DndPanelInfo question;

    /**
     * Only this constructor points the print control at the dialog; both then build the same
     * layout.
     */
    public PreviewDialog(JDialog parent, String title, ActionListener okListener) {
        super(parent, title, true);
        controlPanel.setPrintTarget(this);
        initComponents(okListener);

    }

    public PreviewDialog(JFrame parent, String title, ActionListener okListener) {
        super(parent, title, true);
        initComponents(okListener);
    }

    /**
     * The answer panel goes in a FlowLayout panel in the centre and the button row in the south.
     * The caller's listener is attached to OK directly, so OK clicks never pass through
     * actionPerformed here. Resizing is turned off because setAnswerPanel computes the window size
     * from the panel.
     */
    private void initComponents(ActionListener okListener) {
        setFont(defaultFont);
        getContentPane().setFont(defaultFont);
        okButton.setFont(defaultFont);
        resetButton.setFont(defaultFont);
        showMyButton.setFont(defaultFont);
        showCorrectButton.setFont(defaultFont);

        mainPanel.setLayout(new FlowLayout());
        pane = getContentPane();
        pane.setLayout(new BorderLayout());
        pane.add(mainPanel, BorderLayout.CENTER);
        buttonPanel.setBackground(Color.white);
        buttonPanel.add(okButton);
        buttonPanel.add(resetButton);
        buttonPanel.add(showMyButton);
        buttonPanel.add(showCorrectButton);
        buttonPanel.add(controlPanel);
        pane.add(buttonPanel, BorderLayout.SOUTH);
        this.setResizable(false);

        okButton.addActionListener(okListener);
        okButton.setActionCommand("DNDVIEW_OK");
        resetButton.addActionListener(this);
        showCorrectButton.addActionListener(this);
        showMyButton.addActionListener(this);
    }

    public HashMap getAnswers() {
        if (answerPanel != null) return answerPanel.getValues();
        return null;
    }

    public void setAnswers(HashMap answers) {
        if (answerPanel != null) answerPanel.setValues(answers);
    }

    /**
     * The panel must be non-null and already have a size. The window becomes 6 px wider and 66 px
     * taller than the panel to leave room for the frame and button row, so a 757 x 250 panel gives
     * a 763 x 316 dialog. Any previous panel is removed first, so only one is ever shown.
     */
    public void setAnswerPanel(DragDropPanel answerPanel) {
        if (this.answerPanel != null) {
            this.mainPanel.remove(this.answerPanel);
            this.validate();
        }
        this.answerPanel = answerPanel;
        applyFont((Component) this.answerPanel);
        this.mainPanel.add(this.answerPanel);
        this.setSize((int) this.answerPanel.getSize().getWidth() + 6, (int) this.answerPanel.getSize().getHeight() + 66);
        this.validate();
    }

    /**
     * Recurses only into JComponents, so children of a plain AWT container inside the panel keep
     * their own font.
     */
    private void applyFont(Component c) {
        c.setFont(defaultFont);
        if (c instanceof JComponent) {
            Component[] comp = ((JComponent) c).getComponents();
            for (Component element : comp) {
                applyFont(element);
            }
        }
    }

    /**
     * Enables both show buttons but supplies no user answers, so Show My Answer stays a no-op.
     */
    public void showQuestion(DndPanelInfo q) {
        showQuestionOptions(q, true, true, null);
    }

    /**
     * The panel is built and sized before the saved answers are stored. Those answers are applied
     * through invokeLater, so events already queued, such as the layout from setAnswerPanel, run
     * first. savedMap is read when the Runnable runs, so a later call that replaces it before then
     * wins.
     */
    public void showQuestionOptions(DndPanelInfo q, boolean showCorrect, boolean showMine, HashMap answer) {
        DragDropPanel p = new DragDropPanel(q);
        setAnswerPanel(p);
        this.question = q;
        this.savedMap = answer;
        showCorrectButton.setEnabled(showCorrect);
        showMyButton.setEnabled(showMine);
        if (answer != null) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    setAnswers(savedMap);
                }
            });
        }
    }


    /**
     * Reset clears the panel. Show Correct Answer loads the question's associations as the
     * answers. If any association value is a String[] with more than one entry, for example {E=[A,
     * RES]}, one information message is shown, because the panel can display only one of them; the
     * break prevents repeat messages.
     */
    public void actionPerformed(ActionEvent e) {
        String ac = e.getActionCommand();
        Object source = e.getSource();

        if (source == okButton) {
            if (okListener != null) okListener.actionPerformed(e);
        } else if (source == resetButton) {
            answerPanel.reset();
        } else if (source == showCorrectButton) {
            if (this.question != null) {
                if (this.question.getAssociations() != null) {
                    this.setAnswers(this.question.getAssociations());
                    Iterator it = this.question.getAssociations().values().iterator();
                    while (it.hasNext()) {
                        Object o = it.next();
                        if (o instanceof String[]) {
                            if (((String[]) o).length > 1) {
                                String msg = "There are more than one correct answers for this question. Only one of them is being shown.";
                                JOptionPane.showMessageDialog(this, msg, "ETS Alert", JOptionPane.INFORMATION_MESSAGE);
                                break;
                            }
                        }
                    }
                }

            }
        } else if (source == showMyButton) {
            // Re-applies the map given to showQuestionOptions, replacing whatever the user has
            // moved since.
            if (savedMap != null) {
                setAnswers(savedMap);
            }
        }
    }

    /**
     * Demo with six elements shared by two panels of width 757 and 500. The extra listener shows
     * panel1 on OK and panel2 for any other command, and prints both panels' values before and
     * after each switch.
     */
    public static void main(String args[]) throws Exception {
        JFrame f = new JFrame();
		f.setSize(300, 399);
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		f.setVisible(true);
        PreviewDialog pd = new PreviewDialog(f, "Dnd Questions", null);

        final ArrayList elements = new ArrayList();
        elements.add(new DesignElement("A", "AAA", "LABEL", 0, 0, 10, 10, false, false, false));
        elements.add(new DesignElement("NonRes", "Non Reusable", "MOVABLE", 0, 0, 100, 10, true, false, false));
        elements.add(new DesignElement("C", "", "TEXTFIELD", 15, 10, 10, 50, false, false, false));
        elements.add(new DesignElement("RES", "Reusable", "MOVABLE", 0, 0, 200, 50, true, false, true));
        elements.add(new DesignElement("E", "TargetE", "TARGET", 20, 1, 10, 150, false, true, false));
        elements.add(new DesignElement("F", "TargetF", "TARGET", 20, 1, 100, 150, false, true, false));


        final DragDropPanel panel1 = new DragDropPanel(757, 250, null, elements);

        final DragDropPanel panel2 = new DragDropPanel(500, 250, null, elements);

        pd.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        pd.setAnswerPanel(panel1);
        pd.setVisible(true);

        ActionListener al = new ActionListener() {
            public void actionPerformed(ActionEvent e) {

                String ac = e.getActionCommand();
                if ("OK".equals(ac)) {

                    System.out.println("BEFORE displaying dp : DP : " + panel1.getValues() + " DP2 : " + panel2.getValues());
                    final HashMap values = panel1.getValues();

                    pd.setAnswerPanel(panel1);

                    System.out.println("AFTER displaying dp DP : " + panel1.getValues() + " DP2 : " + panel2.getValues());

                    // Values captured before the switch are written back to panel1 after a
                    // five-second pause, off the event thread.
                    new Thread() {
                        public void run() {

                            try {
                                Thread.sleep(5000);
                                panel1.setValues(values);
                                System.out.println("AFTER setting dp DP : " + panel1.getValues() + " DP2 : " + panel2.getValues());
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }


                        }
                    }.start();
                } else {

                    System.out.println("BEFORE displaying dp2 : DP : " + panel1.getValues() + " DP2 : " + panel2.getValues());
                    pd.setAnswerPanel(panel2);
                    System.out.println("AFTER displaying dp2 DP : " + panel1.getValues() + " DP2 : " + panel2.getValues());

                }
            }
        };
        pd.okButton.addActionListener(al);
        pd.resetButton.addActionListener(al);
    }
}
