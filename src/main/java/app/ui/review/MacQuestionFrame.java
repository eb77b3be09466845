/*
 * Lays out and refreshes a question view inside the frame inherited from QuestionFrame.
 * buildLayout adds the header, problem, image, options, explanation and note panels to outerPanel
 * under one GridBagLayout and configures the inherited scroll pane. refreshView then updates each
 * panel from the current question and attempt, choosing test-mode or browse-mode answer display.
 * It queues layout work on the event thread so sizes settle before the queued scroll-to-visible
 * task runs.
 */
package app.ui.review;

import app.ui.ComponentFactory;
import app.ui.ContentType;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import app.bank.AnswerSpec;
import app.bank.BankDocument;
import app.bank.McqPart;
import app.bank.ScqPart;
import app.bank.SpecificPart;
import app.progress.TestAttempt;
import app.progress.UserDataStore;

// start of MacQuestionFrame class
public class MacQuestionFrame extends QuestionFrame
{

    public MacQuestionFrame(JFrame parent, BankDocument bank,
                            UserDataStore store)
    {
        super(parent, bank, store);
        System.out.println("Created QDMac");
    }

    @Override
    protected void buildLayout()
    {
        outerPanel.setLayout(new GridBagLayout());
        outerPanel.setBackground(Color.white);
        GridBagConstraints gbc = ComponentFactory.
                                 createConstraintsWithInsets(0, 0, 1, 1, 0, 0,
                GridBagConstraints.HORIZONTAL);
        gbc.anchor = GridBagConstraints.NORTHWEST;
        outerPanel.add(headerPanel, gbc);

        // The problem panel sits in a horizontal box beside a 1 by 20 rigid area, which keeps the
        // row at least 20 pixels high even when the problem panel is empty.
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
        p.add(Box.createRigidArea(new Dimension(1, 20)));
        p.add(problemPanel);
        gbc = ComponentFactory.createConstraintsWithInsets(0, 1, 1, 1, 0, 1,
                GridBagConstraints.BOTH);
        gbc.anchor = GridBagConstraints.NORTHWEST;
        outerPanel.add(p, gbc);

        gbc = ComponentFactory.createConstraintsWithInsets(0, 2, 1, 1, 1, 0,
                GridBagConstraints.BOTH);
        gbc.anchor = GridBagConstraints.NORTHWEST;
        outerPanel.add(imagePanel, gbc);
        imagePanel.setAlignmentX(java.awt.Component.CENTER_ALIGNMENT);
        optionsConstraints = ComponentFactory.createConstraintsWithInsets(0, 3,
                1, 1, 0, 1, GridBagConstraints.BOTH);
        optionsConstraints.anchor = GridBagConstraints.NORTHWEST;
        outerPanel.add(optionsPanel, optionsConstraints);


        explanationConstraints =
        ComponentFactory.createConstraintsWithInsets(0, 4, 1, 1, 0, 0,
                GridBagConstraints.BOTH);
        explanationConstraints.anchor = GridBagConstraints.NORTHWEST;
        outerPanel.add(explanationPanel, explanationConstraints);

        noteConstraints =
        ComponentFactory.createConstraintsWithInsets(0, 5, 1, 1, 0, 0,
                GridBagConstraints.BOTH);

        noteConstraints.anchor = GridBagConstraints.NORTHWEST;
        outerPanel.add(notePanel, noteConstraints);

        // The vertical bar is always shown, so the viewport width does not change when a long
        // question starts to need scrolling.
        scrollPane.setVerticalScrollBarPolicy(scrollPane.
                                              VERTICAL_SCROLLBAR_ALWAYS);
        scrollPane.setHorizontalScrollBarPolicy(scrollPane.
                                                HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setWheelScrollingEnabled(true);
        scrollPane.setBorder(null);
        scrollPane.setBackground(java.awt.Color.white);
        scrollPane.getViewport().setBackground(java.awt.Color.white);

    }


    @Override
    protected void refreshView()
    {
        showOverview();
        navigator.refresh();
        headerPanel.refresh();
        problemPanel.refreshContent();


        // In a test attempt the answer area follows the attempt: answers and explanation are
        // revealed only once it is finished, and the stored response and option order are passed
        // in.
        if(attempt instanceof TestAttempt)
        {
            TestAttempt testAttempt = (TestAttempt) attempt;

            Integer ordering[] = null;
            AnswerSpec spec = currentQuestion.getSpecificPart();
            if(spec instanceof McqPart || spec instanceof ScqPart)
            {
                 SpecificPart scqspec = (SpecificPart) spec;

                // The first time a choice question is shown in an attempt, an identity order is
                // recorded so later refreshes read the same order; with four options the stored
                // array is 0, 1, 2, 3. Questions without options get no entry, so getOptionorder
                // keeps returning null for them.
                if (testAttempt.getOptionorder( currentQuestion.getQid() ) == null) {
                  if(scqspec.getOptions() != null){
                    int optionssize = scqspec.getOptions().size();

                     ordering = new Integer[optionssize];
                     for (int i = 0; i < optionssize; i++) {
                         ordering[i] = new Integer(i);
                     }
                     testAttempt.getOptionordermap().put(currentQuestion.getQid(),
                     ordering);
                 }
                }

            }

            optionsPanel.showAnswerArea(testAttempt.isFinished(),
                                             testAttempt.isShownoc(), testAttempt.getUserresponse(currentQuestion.getQid()),
                                             testAttempt.getOptionorder(currentQuestion.getQid()));
            explanationPanel.showExplanation(testAttempt.isFinished());
            notesModel.setValue(testStore.getNotes(), ContentType.USERNOTES);
            notePanel.update(notesModel,
                                        Boolean.valueOf(testAttempt.isFinished()));

        }
        else
        {

            // Outside a test, answers and explanation follow the global showAnswersByDefault
            // setting with no stored response or order, and notes are updated only when a test
            // store exists.
            optionsPanel.showAnswerArea(ViewerApp.showAnswersByDefault, true,null,null);
            explanationPanel.showExplanation(ViewerApp.showAnswersByDefault);
            if(testStore!=null)
            {
                notesModel.setValue(testStore.getNotes(),
                        ContentType.USERNOTES);
                notePanel.update(notesModel, Boolean.valueOf(ViewerApp.showAnswersByDefault));
            }
        }
         buttonPanel.refreshButtons();
         imagePanel.refreshImages();

        // Deferred so it runs after this refresh has finished changing panel contents. When the OS
        // name contains mac, the problem panel gets MIN_PANEL_SIZE only if the question has a
        // non-blank problem statement; otherwise the minimum is reset to null so the computed size
        // is used.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                headerPanel.validate();
                problemPanel.validate();
                problemPanel.repaint();
                // do validate and call repaint of optionsPanel
                optionsPanel.validate();
                optionsPanel.repaint();

                outerPanel.validate();
                scrollPane.validate();
                if(ViewerApp.osName.toLowerCase().contains("mac"))
                {
                    if(  currentQuestion == null  || currentQuestion.getProblemstatement() == null ||  currentQuestion.getProblemstatement().trim().length() <= 0){
                        problemPanel.setMinimumSize(null);
                    } else {
                        problemPanel.setMinimumSize(MIN_PANEL_SIZE);
                    }
                } else {
                    problemPanel.setMinimumSize(null);
                }
    problemPanel.doLayout();


                MacQuestionFrame.this.doLayout();
            }
        });
        getContentPane().validate();
        getContentPane().repaint();

// Queued after the layout task, and invokeLater runs tasks in order, so scrolling happens once
// layout is done.
SwingUtilities.invokeLater(scrollToVisibleTask);
        // validateTree has to be called while holding the AWT tree lock; invalidating outerPanel
        // first makes sure it is laid out again.
        synchronized (getTreeLock())
        {
            outerPanel.invalidate();
            validateTree();
            repaint();
        }
    }
} // end of MacQuestionFrame class
