/*
 * Exercises test environments and question criteria through the test tree's popup menus. An
 * environment is created with its pass percent set on a property sheet, and a second one with the
 * same name is refused. Random, sectioned and hard-coded criteria are then built in the criteria
 * dialog, saved and checked, one is reopened, and finally a criteria and its environment are
 * deleted. Each helper queues a reply or type with the fixture before the click that opens a
 * dialog, because the fixture's answerer thread acts on the next dialog whose text matches.
 * newCriteria returns the open criteria dialog, and saveAndClose waits for the saved node before
 * reading its user object.
 */
package app.ui.review;

import static app.ui.review.ViewerFixture.*;
import static org.junit.Assert.*;

import app.bank.BankLoader;
import app.bank.QuestionSelection;
import app.bank.SampleBank;
import app.bank.TestEnvironment;

import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.util.Arrays;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.l2fprod.common.propertysheet.PropertySheetTable;

public class TestCriteriaTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void environmentAndCriteriaOfEachTypeAreCreatedViewedAndDeleted() throws Exception {
		File f = new File(tmp.newFolder(), "s.ets");
		BankLoader.save(SampleBank.create(), f.getPath(), null);
		BankWindow bw = open(f.getPath());
		TestResultsTree tree = bw.navigator.testView;

		// a new environment, its pass percent set on the property sheet
		type("name for the new Test Environment", "Mine");
		// This runs on the answerer thread, so the edits and OK are pushed to the event thread;
		// only the row whose name column reads "Pass %" gets 75 in its value column.
		reply("Test Environment", w -> SwingUtilities.invokeLater(() -> {
			PropertySheetTable t = find(w, PropertySheetTable.class, k -> true);
			for (int r = 0; r < t.getRowCount(); r++)
				if ("Pass %".equals(t.getValueAt(r, 0))) t.setValueAt("75", r, 1);
			click(w, "OK");
		}));
		popup(tree, tree.rootNode, "Create New Test Environment");
		waitFor(() -> tree.findEnvNode("Mine") != null);
		TestEnvironment env = (TestEnvironment) tree.findEnvNode("Mine").getUserObject();
		// A delta of 0 is enough because 75 was set exactly.
		assertEquals(75, env.getPasspercent(), 0);
		assertTrue(bw.bankStore.getTestEnvironments().contains(env));
		type("name for the new Test Environment", "Mine"); // a second one of that name is refused
		popup(tree, tree.rootNode, "Create New Test Environment");
		waitForDialog("a Test Environment by this name already exists");
		// The two are the sample's environment and "Mine"; the refused duplicate adds none.
		assertEquals(2, bw.bankStore.getTestEnvironments().size());

		// random: 3 of the easy and hard questions of both sections, S.2 left out
		Dialog d = newCriteria(tree, env, "R");
		check(d, "Easy", "Hard");
		// Row 0 of the section table is "None", so rows 1 and 2 are the first two sections.
		section(d, 1, 2);
		// Both prompts are queued before Random is clicked; each is matched by its own text, so
		// the order in which they appear does not matter.
		type("number of questions", "3");
		type("excluded", "S.2");
		JRadioButton random = find(d, JRadioButton.class, k -> k.getText().startsWith("Random"));
		SwingUtilities.invokeLater(random::doClick);
		// The caption reports the count only after both prompts have been answered.
		waitFor(() -> random.getText().equals("Random : 3 question(s)"));
		QuestionSelection r = saveAndClose(tree, env, d, "R");
		assertEquals(QuestionSelection.RANDOM, r.getType());
		assertEquals(3, r.getNOQ());
		assertArrayEquals(new String[] {"S.2"}, r.getExcludeQids());

		// by section: the first two easy questions of Language Basics
		Dialog db = newCriteria(tree, env, "B");
		click(db, "Range");
		check(db, "Easy");
		section(db, 1);
		// Row 1 is the first section and column 3 holds its range; with only Easy checked, "1-2"
		// lists two questions.
		SwingUtilities.invokeAndWait(() -> find(db, JTable.class, k -> true).setValueAt("1-2", 1, 3));
		assertEquals(2, questions(db));
		QuestionSelection b = saveAndClose(tree, env, db, "B");
		assertEquals(QuestionSelection.SECTIONED, b.getType());

		// hand-picked
		Dialog dh = newCriteria(tree, env, "H");
		// The text is split at the comma and trimmed, giving the ids "S.1" and "3" asserted below.
		type("questionids separated by commas", "S.1, 3");
		click(dh, "Hardcoded");
		waitFor(() -> find(dh, JLabel.class, k -> String.valueOf(k.getText()).contains("QuestionIds:S.1, 3")) != null);
		// The count of dialogs seen is recorded so the wait below can tell when the prompt has
		// been shown again.
		int shown = seen.size();
		reply("questionids separated by commas", "Cancel"); // Cancel keeps the ids
		click(dh, "Hardcoded");
		waitFor(() -> seen.size() > shown);
		// Save must not be clicked while an "Input" prompt is still up.
		waitFor(() -> Arrays.stream(Window.getWindows()).noneMatch(w -> w.isShowing() && w instanceof Dialog && "Input".equals(((Dialog) w).getTitle())));
		QuestionSelection h = saveAndClose(tree, env, dh, "H");
		assertArrayEquals(new String[] {"S.1", "3"}, h.getQuestionIds());

		// opened again, its questions are the picked ones
		reply("Test Criteria", w -> {});
		// The empty reply leaves the reopened dialog to dialog(), which returns it once shown.
		popup(tree, tree.rootNode.findNode(h), "Open");
		Dialog opened = dialog("Test Criteria");
		assertEquals(2, questions(opened));
		SwingUtilities.invokeAndWait(opened::dispose);

		// deleting the criteria, then the environment (each confirmed)
		popup(tree, tree.rootNode.findNode(h), "Delete");
		waitFor(() -> tree.rootNode.findNode(h) == null);
		// R and B remain after H is deleted.
		assertEquals(2, bw.bankStore.getTestCriterias(env).size());
		popup(tree, tree.findEnvNode("Mine"), "Delete");
		waitFor(() -> tree.findEnvNode("Mine") == null);
		assertFalse(bw.bankStore.getTestEnvironments().contains(env));
		// Deleting the environment also drops its criteria from the store.
		assertTrue(bw.bankStore.getTestCriterias(env).isEmpty());
	}

	static Dialog newCriteria(TestResultsTree tree, TestEnvironment env, String name) throws Exception {
		type("name for the new Test Criteria", name);
		reply("Test Criteria", w -> {});
		popup(tree, tree.rootNode.findNode(env), "Create New Test Criteria");
		return dialog("Test Criteria");
	}

	static void check(Dialog d, String... boxes) throws Exception {
		// invokeAndWait for each box makes every click finish before the next one starts.
		for (String caption : boxes) SwingUtilities.invokeAndWait(() -> find(d, JCheckBox.class, k -> caption.equals(k.getText())).doClick());
	}

	// rows follow the section ids, after "None"
	static void section(Dialog d, int... rows) throws Exception {
		for (int row : rows) SwingUtilities.invokeAndWait(() -> find(d, JTable.class, k -> true).setValueAt(true, row, 0));
	}

	// "View Questions": the number of questions listed
	static int questions(Dialog d) throws Exception {
		// A one-element array lets the lambda write the result; -1 marks "not read yet", since 0
		// is a valid count.
		int[] n = {-1};
		reply("Questions List", w -> {
			n[0] = find(w, QuestionTable2.class, k -> true).getCount();
			click(w, "OK");
		});
		click(d, "View Questions");
		waitFor(() -> n[0] >= 0);
		return n[0];
	}

	static QuestionSelection saveAndClose(TestResultsTree tree, TestEnvironment env, Dialog d, String name) throws Exception {
		click(d, "Save");
		// click queues Save with invokeLater and the dispose is queued after it, so Save runs
		// before the dialog goes away.
		SwingUtilities.invokeAndWait(d::dispose);
		waitFor(() -> tree.findCriteriaNode(tree.rootNode.findNode(env), name) != null);
		return (QuestionSelection) tree.findCriteriaNode(tree.rootNode.findNode(env), name).getUserObject();
	}
}
