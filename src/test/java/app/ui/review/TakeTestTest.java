/*
 * Drives one practice test through the viewer's windows from start to finish. A sample bank is
 * saved to a temporary file and opened, and the first criteria under "Practice" is entered from
 * the test tree to get a QuestionFrame. The test then answers questions along a set route and
 * checks the attempt's marks and responses. It pauses and continues, evaluates, and reviews the
 * answers both from the frame's overview and from the run's tree node. answer picks its action
 * from the shown question's id, so a question gets the same treatment whichever step reaches it.
 */
package app.ui.review;

import static app.ui.review.ViewerFixture.*;
import static org.junit.Assert.*;

import app.bank.BankLoader;
import app.bank.SampleBank;
import app.progress.TestAttempt;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TakeTestTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void takeMarkPauseEvaluateAndReviewATest() throws Exception {
		File f = new File(tmp.newFolder(), "s.ets");
		BankLoader.save(SampleBank.create(), f.getPath(), null);
		BankWindow bw = open(f.getPath());
		TestResultsTree tree = bw.navigator.testView;

		// Enter on the sample's criteria: warnings and the attempt's name get OK/Yes
		reply("Test Overview", w -> {});
		// The reply queued just before leaves the "Test Overview" dialog untouched so dialog() can
		// hand it back here, while any other prompt the enter raises gets the fixture's default OK
		// or Yes.
		enter(tree, (NavNode) tree.findEnvNode("Practice").getChildAt(0));
		QuestionFrame qf = (QuestionFrame) dialog("Test Overview");
		// The frame records answers into this attempt, so later assertions read marks, responses
		// and the finished state from ta.
		TestAttempt ta = (TestAttempt) qf.attempt;
		click(qf, "Continue Test");
		// Both conditions must hold so that answer() reads the id of a question that is actually
		// on screen.
		waitFor(() -> qf.currentQuestion != null && qf.scrollPane.isShowing());

		// questions 1, 2, 3 with Next, 6 by its number, then 5 and 4 with Previous
		answer(qf);
		// A step longer than one character is a button caption; a single character is a question
		// number typed into the header field and fired as its action. Starting from index 0, the
		// route visits indices 1, 2, 5, 4 and 3, so every question is answered once and the index
		// ends at 3.
		for (String step : new String[] {"Next", "Next", "6", "Previous", "Previous"}) {
			int before = qf.currentIndex;
			if (step.length() > 1) click(qf.buttonPanel, step);
			else SwingUtilities.invokeLater(() -> { qf.headerPanel.questionField.setText(step); qf.headerPanel.questionField.postActionEvent(); });
			// Waiting for any change from the index read before the step works for both kinds of
			// step.
			waitFor(() -> qf.currentIndex != before);
			answer(qf);
		}
		assertEquals(3, qf.currentIndex);
		click(qf.buttonPanel, "Review");
		waitFor(() -> qf.navigator.isShowing());
		// S.1 was marked by answer(); S.6's response pairs target t1 with movable m1 after the
		// drag; S.5's option was clicked twice, so no response is stored for it.
		assertTrue(ta.isMarked("S.1"));
		assertEquals(Map.of("t1", "m1"), ta.getUrmap().get("S.6"));
		assertFalse(ta.getUrmap().containsKey("S.5")); // nothing selected: unanswered
		assertEquals("1", qf.navigator.questionsValue.getText());

		// Pause and continue must bring the questions back; the second Review returns to the
		// navigator, which holds Evaluate Test.
		click(qf.navigator, "Pause Test");
		waitFor(() -> "Paused".equals(qf.navigator.statusValue.getText()));
		click(qf.navigator, "Continue Test");
		waitFor(() -> qf.scrollPane.isShowing());
		click(qf.buttonPanel, "Review");
		waitFor(() -> qf.navigator.isShowing());

		// evaluate, confirmed and taken into the performance report
		click(qf.navigator, "Evaluate Test");
		// Of six questions, S.2 is wrong and S.5 is unanswered, leaving four right: 4 of 6 is
		// 66.7, shown as 67.
		waitFor(() -> ta.isFinished() && qf.navigator.statusValue.getText().startsWith("Passed"));
		assertEquals("Passed 67%", qf.navigator.statusValue.getText());
		// The report fills in after evaluation, so its single row is awaited; element 1 of that
		// row holds the percent.
		waitFor(() -> bw.bankStore.getProgressReport().getOverallReport().size() == 1);
		assertEquals(67, ((Object[]) bw.bankStore.getProgressReport().getOverallReport().get(0))[1]);
		// Only the wrongly answered S.2 counts as missed; the unanswered S.5 does not.
		assertEquals(List.of("S.2"), List.copyOf(bw.bankStore.getMissedQuestions().getQids()));

		// review from the overview: answers and explanations shown; Previous goes back
		click(qf.navigator, "View Questions");
		// A non-null explanation shows that the frame is in review mode, with answers and
		// explanations displayed.
		waitFor(() -> qf.scrollPane.isShowing() && explanation(qf) != null);
		click(qf.buttonPanel, "Next");
		waitFor(() -> qf.currentIndex == 1);
		click(qf.buttonPanel, "Next");
		waitFor(() -> qf.currentIndex == 2);
		click(qf.buttonPanel, "Previous");
		waitFor(() -> qf.currentIndex == 1);
		// The frame and the attempt keep the same current index, and the explanation shown belongs
		// to the qid at that index.
		assertEquals(1, ta.getCurrentIndex());
		assertTrue(explanation(qf).contains("The explanation of " + ta.getQids()[1]));
		SwingUtilities.invokeAndWait(qf::dispose);

		// review from the run's tree node: its overview, then a row opened
		reply("Test Overview", w -> {});
		// The finished attempt has its own node in the tree; entering it opens that run's overview
		// rather than a new test.
		enter(tree, tree.rootNode.findNode(ta));
		QuestionFrame review = (QuestionFrame) dialog("Test Overview");
		// Selecting the row and opening it in one event-thread call means the selection is in
		// place when openSelectedQuestion reads it; row 4 is the fifth qid.
		SwingUtilities.invokeAndWait(() -> {
			review.navigator.questionTable.setRowSelectionInterval(4, 4);
			review.navigator.openSelectedQuestion();
		});
		waitFor(() -> review.scrollPane.isShowing() && explanation(review) != null);
		assertTrue(explanation(review).contains("The explanation of " + ta.getQids()[4]));
		SwingUtilities.invokeAndWait(review::dispose);
	}

	// answers the question shown: S.1 right and marked, S.2 wrong, S.3 to S.6 right but S.5 left empty
	static void answer(QuestionFrame qf) throws Exception {
		// Read off the event thread after the caller has waited for currentQuestion, so it is not
		// null here.
		String qid = qf.currentQuestion.getQid();
		QuestionPanel choices = qf.optionsPanel.choicesPanel;
		SwingUtilities.invokeAndWait(() -> {
			switch (qid) {
				// Options 0 and 2 plus the mark check box; the mark is what isMarked("S.1") tests
				// later.
				case "S.1" -> { option(choices, 0); option(choices, 2); qf.headerPanel.markCheck.doClick(); }
				case "S.2", "S.4" -> option(choices, 0);
				// The answer goes into the first showing JTextField inside the options panel.
				case "S.3" -> find(qf.optionsPanel, JTextField.class, k -> k.isShowing()).setText("final");
				// The second click undoes the first, so nothing stays selected.
				case "S.5" -> { option(choices, 0); option(choices, 0); }
				case "S.6" -> {
					// The reply is queued before the button opens the viewer, because the answerer
					// thread may find the viewer window as soon as it shows; the action itself is
					// pushed to the event thread.
					reply("Drag and Drop Viewer", w -> SwingUtilities.invokeLater(() -> {
						Component paris = find(w, Component.class, k -> "m1".equals(k.getName()));
						// Offsets are relative to the press at (2, 2): 2 + 150 - 20 = 132 and 2 +
						// 20 - 100 = -78, so the pointer moves 130 right and 80 up.
						drag(paris, 2 + 150 - 20, 2 + 20 - 100);
						w.validate(); // a layout pass keeps the answer
						click(w, "OK");
					}));
					click(qf.optionsPanel, "Show DnD Screen");
				}
			}
		});
		// S.6's response is set only after the viewer's OK runs on the event thread, so the next
		// step waits for it.
		if (qid.equals("S.6")) waitFor(() -> qf.optionsPanel.getResponse() != null);
	}

	static void option(QuestionPanel choices, int i) {
		((AbstractButton) choices.answerToggles.get(i)).doClick();
	}

	static void drag(Component c, int x, int y) {
		// Each event goes straight to the component with time 0, no modifiers and one click,
		// bypassing the system event queue.
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, 0, 2, 2, 1, false));
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_DRAGGED, 0, 0, x, y, 1, false));
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, 0, 0, 2, 2, 1, false)); // it moved with the pointer
	}

	static String explanation(QuestionFrame qf) {
		// Only a showing text component whose text contains "explanation" counts, so a hidden
		// panel or unrelated text gives null.
		JTextComponent t = find(qf.explanationPanel, JTextComponent.class, k -> k.isShowing() && k.getText().contains("explanation"));
		return t == null ? null : t.getText();
	}
}
