/*
 * Runs the Progress Report, Missed Questions, Leitner and note features through the UI, each test
 * on a freshly saved sample bank, and checks both the Swing state and what was written to the
 * bank's work folder. openSample gives each test its own folder and clears a stored work-folder
 * preference. saved reads the user data back from that folder until a condition holds, so
 * assertions see what was persisted and not just what is in memory. A default handler installed
 * once collects uncaught exceptions from any thread, the event thread included, and each test ends
 * by requiring that none occurred. session and note register replies for the dialogs a button will
 * open before pressing it.
 */
package app.ui.review;

import static app.ui.review.ViewerFixture.*;
import static org.junit.Assert.*;

import app.bank.BankLoader;
import app.bank.QuestionSelection;
import app.bank.SampleBank;
import app.bank.TestEnvironment;
import app.progress.Note;
import app.progress.TestAttempt;
import app.progress.UserDataStore;
import app.ui.BankObservable;
import app.ui.ContentType;
import app.ui.ScoreBar;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Progress Report, Missed Questions, Leitner mode and notes, run as a user runs them on the sample bank. */
public class ReportLeitnerNotesTest {
	/**
	 * One folder per class; openSample makes a new subfolder in it for each test, so banks and
	 * work folders never mix.
	 */
	@ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Synchronized because the handler can run on any thread while the test thread reads the list.
	 */
	static final List<Throwable> errors = Collections.synchronizedList(new ArrayList<>());
	String dir;

	@BeforeClass
	public static void catchErrors() {
		// Catches exceptions thrown in event-thread tasks and other threads that would otherwise
		// only be printed and never fail a test.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> { e.printStackTrace(); errors.add(e); });
	}

	@After
	public void noErrors() {
		// Comparing with an empty list puts every collected exception in the failure message.
		assertEquals("uncaught exceptions", List.of(), errors);
	}

	BankWindow openSample() throws Exception {
		dir = tmp.newFolder().getPath();
		BankLoader.save(SampleBank.create(), dir + "/sample.ets", null);
		// The key is per bank id SAMPLE1, so a location stored by an earlier test cannot point
		// this bank at an older folder.
		AppPreferences2.getInstance().prefs.remove("r_udr_SAMPLE1"); // a work folder beside each bank
		return open(dir + "/sample.ets");
	}

	/** Waits until the user data, read again from the work folder, meets the condition. */
	void saved(BankWindow bw, Predicate<UserDataStore> condition) throws Exception {
		// A new UserDataStore on each poll forces a read from disk; an exception while reading,
		// for example while a file is still being written, counts as not yet and polling goes on.
		waitFor(() -> {
			try {
				UserDataStore s = new UserDataStore(bw.controller.bank);
				s.setUserDataDir(dir + "/ETSWF_SAMPLE1");
				return condition.test(s);
			} catch (Exception e) {
				return false;
			}
		});
	}

	static NavNode node(TreeController t, Object userObject) {
		// Searches from the tree's root node for the node holding that object.
		return ((NavNode)t.getTree().getModel().getRoot()).findNode(userObject);
	}

	/** Waits for the tab of that type to be shown and returns it. */
	static <T> T tab(BankWindow bw, ContentType type) throws Exception {
		waitFor(() -> bw.contentPane.isTabSelected(type));
		// Unchecked cast: T comes from the caller's variable, so asking for the wrong panel type
		// fails at the caller with a ClassCastException.
		return (T)bw.contentPane.tabsByType.get(type);
	}

	@Test
	public void finishedRunGoesIntoTheReportWhoseChartBarRemovesIt() throws Exception {
		BankWindow bw = openSample();
		TestEnvironment env = (TestEnvironment)bw.bankStore.getTestEnvironments().get(0);
		QuestionSelection sel = (QuestionSelection)bw.bankStore.getTestCriterias(env).get(0);
		// A run over S.2 and S.3 with recorded answers (an option grid for S.2, typed text for
		// S.3); evaluate scores it, and the finish time marks it as finished before it is saved.
		TestAttempt run = new TestAttempt("Run 1", env, sel, new String[] {"S.2", "S.3"});
		run.allqmap = (HashMap)bw.controller.bank.getQuestions().getValue();
		run.getUrmap().put("S.2", new boolean[][] {{false}, {true}, {false}});
		run.getUrmap().put("S.3", "abstract");
		run.evaluate();
		run.setFinishtime(new Date());
		bw.bankStore.save(run);
		TestResultsTree tree = bw.navigator.testView;
		BankObservable bo = new BankObservable();
		bo.setValue(run, ContentType.TESTRUN);
		// Tells the tree a run was created, as the app does, so the run gets a node that the popup
		// can act on.
		SwingUtilities.invokeAndWait(() -> tree.update(bo, "created"));

		popup(tree, node(tree, run), "Add to Progress Report");
		waitForDialog("added to Progress Report");
		// The No reply is registered before the second add, so the repeated run is refused and the
		// saved report keeps a single entry.
		reply("already included", "No"); // the same run again is added only on Yes
		popup(tree, node(tree, run), "Add to Progress Report");
		waitForDialog("already included");
		saved(bw, s -> s.getProgressReport().getOverallReport().size() == 1);

		enter(tree, node(tree, bw.bankStore.getProgressReport()));
		ProgressPanel panel = tab(bw, ContentType.PROGRESSREPORT);
		assertEquals(2, panel.overallChart.getComponentCount()); // the run's bar and its date
		assertEquals(4, panel.objectiveChart.getComponentCount()); // a bar and a name per section

		// Clicking the bar and choosing the menu item happen in one event-thread task, so the
		// popup is still showing when it is looked up.
		SwingUtilities.invokeAndWait(() -> {
			ScoreBar bar = find(panel.overallChart, ScoreBar.class, c -> true);
			bar.mouseClicked(new MouseEvent(bar, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));
			JMenuItem item = null; // in the window's layers, or in a window of its own
			// Every window is searched and the first match is kept.
			for (Window w : Window.getWindows())
				if (item == null) item = find(w, JMenuItem.class, i -> i.isShowing() && "Remove From Progress Report".equals(i.getText()));
			item.doClick();
		});
		// The confirmation names the run by its finish time, which is how the user tells which run
		// goes.
		assertTrue(waitForDialog("from Progress Report?").contains("finished on " + run.getFinishtime()));
		waitForDialog("removed from Progress Report");
		saved(bw, s -> s.getProgressReport().getOverallReport().isEmpty());
		// Opening the report again makes the chart redraw; the wait lets it reach zero bars.
		enter(tree, node(tree, bw.bankStore.getProgressReport()));
		waitFor(() -> panel.overallChart.getComponentCount() == 0);
	}

	@Test
	public void missedQuestionsTabRemovesTheSelectedQuestion() throws Exception {
		BankWindow bw = openSample();
		// Missed questions are seeded straight into the store before the tab opens, so the panel
		// lists exactly these 2.
		bw.bankStore.getMissedQuestions().getQids().addAll(List.of("S.3", "S.5"));
		enter(bw.navigator.studyView, bw.navigator.studyView.missedQuestionsNode);
		MissedQuestionsPanel panel = tab(bw, ContentType.MISSEDQUESTIONS);
		assertEquals(2, panel.view.getRowCount());
		SwingUtilities.invokeAndWait(() -> {
			// Row 0 holds S.3 here, as the saved set holding only S.5 confirms.
			panel.view.setRowSelectionInterval(0, 0);
			panel.view.removeItem.doClick();
		});
		assertEquals(1, panel.view.getRowCount());
		saved(bw, s -> s.getMissedQuestions().getQids().equals(Set.of("S.5")));
	}

	/** Starts a Leitner session of one question of the section, from the level (focus index), and returns its window. */
	static QuestionFrame session(LeitnerPanel panel, int section, int focus) throws Exception {
		// Both replies are registered before the start button is pressed, because its dialogs open
		// one after another on the event thread.
		reply("Repeated Questions", "Yes");
		reply("Leitner Parameters", w -> SwingUtilities.invokeLater(() -> {
			SessionParametersPanel p = find(w, SessionParametersPanel.class, c -> true);
			// The focus index picks the level, the section index picks the section, and a duration
			// of 1 keeps the session short.
			p.focusCombo.setSelectedIndex(focus);
			p.sectionList.setSelectedIndex(section);
			p.durationField.setText("1");
			click(w, "OK");
		}));
		QuestionFrame[] frame = new QuestionFrame[1];
		reply("", w -> frame[0] = (QuestionFrame)w);
		// invokeLater so the test thread is not held while the start button's modal dialogs are
		// open.
		SwingUtilities.invokeLater(panel.startButton::doClick);
		waitFor(() -> frame[0] != null);
		return frame[0];
	}

	/** Whether the Leitner grid shows the question (id without prefix) in the box. */
	static boolean inBox(LeitnerPanel panel, String id, int box) {
		// Box n is shown in grid column n + 1, so box 0 is column 1.
		for (int row = 0; row < panel.leitnerView.getRowCount(); row++)
			if (id.equals(panel.leitnerView.getValueAt(row, box + 1))) return true;
		return false;
	}

	@Test
	public void leitnerSessionPromotesARightAnswerAndDemotesAWrongOne() throws Exception {
		BankWindow bw = openSample();
		// S.4 is placed in box 2 before the tab opens, which gives the second session a question
		// at that level.
		bw.bankStore.getLeitnerData().moveQid("S.4", 2);
		enter(bw.navigator.testView, node(bw.navigator.testView, bw.bankStore.getLeitnerData()));
		LeitnerPanel panel = tab(bw, ContentType.LEITNERDATA);
		assertTrue(inBox(panel, "4", 2));

		QuestionFrame frame = session(panel, 1, 0); // Expressions, unlearned: S.3 alone
		assertEquals("S.3", frame.currentQuestion.getQid());
		SwingUtilities.invokeAndWait(() -> {
			// Typing final as S.3's answer and pressing review promotes it from box 0 to box 1,
			// which the wait and the saved data both check.
			find(frame.optionsPanel, JTextField.class, c -> true).setText("final");
			frame.buttonPanel.reviewButton.doClick();
		});
		waitFor(() -> inBox(panel, "3", 1));
		SwingUtilities.invokeAndWait(frame::dispose);
		saved(bw, s -> Integer.valueOf(1).equals(s.getLeitnerData().getLeitnerBox("S.3")));

		QuestionFrame second = session(panel, 1, 2); // Expressions, level 2: S.4, left unanswered
		assertEquals("S.4", second.currentQuestion.getQid());
		// Reviewing S.4 with no answer moves it from box 2 down to box 0 and counts one miss.
		SwingUtilities.invokeAndWait(second.buttonPanel.reviewButton::doClick);
		waitFor(() -> inBox(panel, "4", 0));
		SwingUtilities.invokeAndWait(second::dispose);
		assertEquals(Integer.valueOf(1), bw.bankStore.getLeitnerData().getMissedCount("S.4"));
	}

	/** The next note dialog with that title gets the note's title and text, then OK. */
	static void note(String dialog, String title, String text) {
		// The reply fills the title and text and presses OK after the dialog is up, in a later
		// event-thread task.
		reply(dialog, w -> SwingUtilities.invokeLater(() -> {
			NoteEditorPanel p = find(w, NoteEditorPanel.class, c -> true);
			p.titleCombo.setSelectedItem(title);
			p.noteEditor.setContent(null, text, false, true);
			click(w, "OK");
		}));
	}

	@Test
	public void notesAreMadeEditedAndDeletedFromTheStudyTreeAndShownInMyNotes() throws Exception {
		BankWindow bw = openSample();
		NotesStudyTree tree = bw.navigator.studyView;
		note("New Note", "Mine", "first text");
		popup(tree, tree.myNotesNode, "Create New Note");
		waitFor(() -> tree.myNotesNode.getChildCount() == 2); // after the sample note
		// Child 0 is the sample bank's note, so the new note is child 1.
		Note mine = (Note)((NavNode)tree.myNotesNode.getChildAt(1)).getUserObject();
		assertEquals("Mine first text", mine.getTitle() + " " + mine.getValue());

		note("Edit Note", "Mine", "second text");
		enter(tree, node(tree, mine));
		// Entering the note node opens the Edit Note dialog answered above; the saved data must
		// show the second note's new text.
		saved(bw, s -> s.getNotes().length == 2 && s.getNotes()[1].getValue().equals("second text"));

		enter(tree, tree.myNotesNode);
		NotesPanel panel = tab(bw, ContentType.USERNOTES);
		assertTrue(panel.editorPane.getText().contains("second text"));
		// Going back a second allows for coarse file timestamps, and the name and time filter
		// picks the file written by this click, not an older one in the temp folder.
		long start = System.currentTimeMillis() - 1000;
		SwingUtilities.invokeAndWait(panel.openButton::doClick); // no browser here: the file is what counts
		File html = List.of(new File(System.getProperty("java.io.tmpdir")).listFiles()).stream()
				.filter(f -> f.getName().matches("mynotes.*\\.html") && f.lastModified() >= start).findFirst().get();
		assertTrue(Files.readString(html.toPath()).contains("second text"));

		popup(tree, node(tree, mine), "Delete this Note");
		// Deleting leaves only the sample note, in the tree, on disk and in the open notes panel.
		waitFor(() -> tree.myNotesNode.getChildCount() == 1);
		saved(bw, s -> s.getNotes().length == 1);
		waitFor(() -> !panel.editorPane.getText().contains("second text"));
	}

	@Test
	public void theQuestionWindowAddsANoteAndEditingItEmptyDeletesIt() throws Exception {
		BankWindow bw = openSample();
		// JInternalFrame.setSelected throws PropertyVetoException, which a Runnable cannot, so it
		// is wrapped; selecting the window makes it the active bank window for the menu.
		SwingUtilities.invokeAndWait(() -> { try { bw.setSelected(true); } catch (Exception e) { throw new RuntimeException(e); } });
		type("Question ID", "3");
		QuestionFrame[] frame = new QuestionFrame[1];
		reply("", w -> frame[0] = (QuestionFrame)w);
		menu("View Question");
		waitFor(() -> frame[0] != null && frame[0].isShowing());
		note("New Note", "Revisit Later", "about final");
		SwingUtilities.invokeAndWait(frame[0].notePanel.addNoteButton::doClick);
		// The note panel holds the note once it is added; the saved data must have 2 notes with
		// one attached to S.3.
		waitFor(() -> frame[0].notePanel.currentNote != null);
		assertEquals("about final", frame[0].notePanel.currentNote.getValue());
		saved(bw, s -> s.getNotes().length == 2 && s.getNote("S.3") != null);

		// Saving a note with empty text deletes it, so the panel's current note becomes null and
		// one note remains.
		note("Edit Note", "Revisit Later", "");
		SwingUtilities.invokeAndWait(frame[0].notePanel.editNoteButton::doClick);
		waitFor(() -> frame[0].notePanel.currentNote == null);
		saved(bw, s -> s.getNotes().length == 1);
		SwingUtilities.invokeAndWait(frame[0]::dispose);
	}
}
