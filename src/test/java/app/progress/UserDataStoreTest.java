/*
 * Tests that UserDataStore saves a user's test runs, notes, missed questions, Leitner data and
 * progress report under a user folder, and reads them back. setUp builds a two-question bank in
 * which each question's second option is the right one. Each test saves through one store and
 * reads through reload(), which makes a fresh store on the same bank and folder, so every value
 * checked there came back through the files. The tests also check scoring: status strings, the
 * wrong answers that evaluate returns, pass marks and section percentages.
 */
package app.progress;

import static org.junit.Assert.*;

import app.bank.BankDocument;
import app.bank.Option;
import app.bank.Question;
import app.bank.QuestionSelection;
import app.bank.ScqPart;
import app.bank.TestEnvironment;
import java.util.*;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UserDataStoreTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	BankDocument doc;
	String dir;
	UserDataStore store;

	/** A new bank with two single-choice questions whose second option is the right one. */
	@Before
	public void setUp() throws Exception {
		doc = new BankDocument(tmp.getRoot() + "/b.bank", true, null, 3, 66);
		for (String qid : new String[] {"Q.1", "Q.2"}) {
			List options = new ArrayList();
			for (int i = 0; i < 2; i++) {
				Option o = new Option();
				o.setStatement("opt" + i);
				o.setCorrect(i == 1);
				options.add(o);
			}
			ScqPart part = new ScqPart();
			part.setOptions(options);
			// Each question, Q.1 and Q.2, gets a single-choice part of its own in which only opt1
			// is correct.
			doc.addNewQuestion(new Question(qid, 1, "stem", false, "", false, "", false, new int[0], new int[0], 1, part));
		}
		dir = tmp.newFolder("user").getPath();
		store = reload();
	}

	/**
	 * A new store pointed at the same folder reads whatever earlier saves wrote there.
	 */
	UserDataStore reload() throws Exception {
		UserDataStore s = new UserDataStore(doc);
		s.setUserDataDir(dir);
		return s;
	}

	@Test
	public void testRunIsSavedReloadedAndEvaluated() throws Exception {
		TestEnvironment env = new TestEnvironment();
		env.setName("Std");
		env.setPasspercent(50);
		env.setSecsperq(60);
		QuestionSelection sel = new QuestionSelection();
		sel.setName("All");
		TestAttempt run = new TestAttempt("Run 1", env, sel, new String[] {"Q.1", "Q.2"});
		// Q.1 marks the second row, the right option; Q.2 marks the first, which is wrong.
		run.getUrmap().put("Q.1", new boolean[][] {{false}, {true}});
		run.getUrmap().put("Q.2", new boolean[][] {{true}, {false}});
		run.setStarttime(new Date());
		// At 60 seconds per question, two questions allow 120 seconds; with 30 left, 90 count as
		// taken, as checked after the reload.
		run.setSecondsremaining(30);
		store.save(run);
		// a run tied to no criteria is not kept
		store.save(new TestAttempt("Loose", env, null, new String[] {"Q.1"}));
		// The folder starts empty, and only the run with a selection wrote a file to it.
		assertEquals(1, new java.io.File(dir).list().length);

		UserDataStore again = reload();
		TestAttempt back = (TestAttempt)again.getTestRuns(env, sel).get(0);
		// Before evaluation the status gives attempted questions (2 of 2, since both have a mark)
		// and the seconds remaining.
		assertEquals("Incomplete. Attempted : 2/2 Time Remaining : 30", back.getStatusString());
		// evaluate returns the ids answered wrong, here only Q.2.
		assertEquals(Arrays.asList("Q.2"), back.evaluate());
		assertEquals(90, back.getSecondstaken());
		again.save(back);
		back = (TestAttempt)reload().getTestRuns(env, sel).get(0);
		// After evaluation and a save, 1 of 2 right is 50%, which meets passpercent 50, so the run
		// reads as passed.
		assertEquals("Passed - 50% 1/2", back.getStatusString());
		assertTrue(back.isAnsweredRight("Q.1"));
		assertFalse(back.isAnsweredRight("Q.2"));
		// With Q.1 switched to the wrong option, evaluating again gives 0 of 2, below the pass
		// mark.
		back.getUrmap().put("Q.1", new boolean[][] {{true}, {false}});
		back.evaluate();
		assertFalse(back.isPassed());
	}

	@Test
	public void notesAreAddedSavedAndReloaded() throws Exception {
		Note[] notes = store.getNotes();
		// A store with nothing saved still offers a sample note first.
		assertEquals("Sample Note", notes[0].getTitle());
		Note[] more = {notes[0], new Note("7", "Mine", "Q.1", "Basics", "<b>x</b>", true)};
		store.replace(notes, more);
		store.save(more);

		UserDataStore again = reload();
		assertEquals(2, again.getNotes().length);
		// getNote finds a note by the question id it is tied to, Q.1 here.
		Note n = again.getNote("Q.1");
		assertEquals("7 Mine Basics <b>x</b> true", n.getId() + " " + n.getTitle() + " " + n.getSection() + " " + n.getValue() + " " + n.isHtml());
		// The last-updated value survives the round trip unchanged.
		assertEquals(more[1].getLud(), n.getLud());
	}

	@Test
	public void missedQuestionsAndLeitnerDataPersist() throws Exception {
		MissedQuestionList missed = store.getMissedQuestions();
		missed.getQids().add("Q.2");
		store.save(missed);
		QuestionProgress leitner = store.getLeitnerData();
		// A question that was never moved reads box 0.
		assertEquals(Integer.valueOf(0), leitner.getLeitnerBox("Q.2"));
		leitner.increaseLeitnerLevel("Q.1");
		leitner.incrementMissedCount("Q.2");
		store.save(leitner);

		UserDataStore again = reload();
		assertEquals(Collections.singleton("Q.2"), new HashSet(again.getMissedQuestions().getQids()));
		QuestionProgress back = again.getLeitnerData();
		// One increase lifts Q.1 from box 0 to 1, and one missed count gives Q.2 a count of 1
		// while Q.1 stays at 0.
		assertEquals(Integer.valueOf(1), back.getLeitnerBox("Q.1"));
		assertEquals(Integer.valueOf(1), back.getMissedCount("Q.2"));
		assertEquals(Integer.valueOf(0), back.getMissedCount("Q.1"));
	}

	@Test
	public void scoreComesBackAfterReloadAndCanBeRemoved() throws Exception {
		ProgressReport report = store.getProgressReport();
		Date taken = new Date();
		// The pair {1, 3} gives 1 right of 4 questions, which matches the 25 percent passed
		// alongside it.
		report.addScoreNew(taken, Collections.singletonMap("Basics", new Integer[] {1, 3}), 25, "Std", "All", "Run 1");
		store.save(report);

		UserDataStore again = reload();
		ProgressReport back = again.getProgressReport();
		assertTrue(back.isAlreadyAdded(taken));
		// Element 4 of an overall-report row holds the run name.
		assertEquals("Run 1", ((Object[])back.getOverallReport().get(0))[4]);
		assertEquals(25, back.getSectionReport().get("Basics"));
		back.removeScore(taken);
		again.save(back);
		// After removal and a save, a fresh store no longer finds a score at that date.
		assertFalse(reload().getProgressReport().isAlreadyAdded(taken));

		ProgressReport twoOfThree = new ProgressReport();
		// The pair {2, 1} is 2 right of 3, about 66.7%, held as 67 in both the section report and
		// element 1 of the first history entry.
		twoOfThree.addScoreNew(taken, Collections.singletonMap("Basics", new Integer[] {2, 1}), 67, "Std", "All", "Run 2");
		assertEquals(67, twoOfThree.getSectionReport().get("Basics"));
		assertEquals(67, ((Object[])((List)twoOfThree.getSectionHistory().get("Basics")).get(0))[1]);
	}
}
