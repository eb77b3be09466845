/*
 * Builds an in-memory sample bank with one question of each kind and runs it through the bank
 * code. Each of three BankLoader formats must save it and load it back with an identical
 * reflective dump. A bank with keys must be written with its public key in the header and an
 * encrypted body, and a save with unmatched keys must fail while the earlier file stays loadable.
 * It also covers BankDocument creating a bank and loading one in the background, criteria picking
 * question ids, and answers being marked.
 */
package app.bank;

import static org.junit.Assert.*;

import app.browser.util.SecurityUtil;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.KeyPair;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BankTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Gives each option a short comment built from its statement, so a round trip that mixed up
	 * the options' comments would show in the dump.
	 */
	static Option opt(String statement, boolean correct, boolean html) {
		Option o = new Option();
		o.setStatement(statement);
		o.setShortcomment("c " + statement);
		o.setCorrect(correct);
		o.setHTML(html);
		return o;
	}

	/**
	 * Puts the question into the bank under its id and into section 1; options are attached only
	 * when the part is a SpecificPart, so a DnD part gets none.
	 */
	static Question question(QuestionBank b, String qid, int toughness, AnswerSpec part, Option... options) {
		Question q = new Question(qid, toughness, "stem " + qid, true, "expl", false, "exh", true, new int[] {1}, new int[] {1}, 1, part);
		if (part instanceof SpecificPart) ((SpecificPart)part).setOptions(new ArrayList(Arrays.asList(options)));
		b.getQuestions().put(qid, q);
		b.getQuestionSectionMap().setSectionsForQuestion(qid, Arrays.asList(1));
		return q;
	}

	static DndPart dnd(HashMap associations, boolean dependent) {
		DndPanelInfo info = new DndPanelInfo();
		info.setWidth(300);
		info.setHeight(200);
		info.setImagedata(new byte[] {9, 8});
		info.addComponent(new DesignElement("t1", "Target", DesignElement.TARGET, 40, 20, 5, 6, false, true, false));
		info.addComponent(new DesignElement("m1", "Java", DesignElement.MOVABLE, 40, 20, 50, 60, true, false, true));
		info.setAssociations(associations, dependent);
		DndPart p = new DndPart();
		p.setPanelInfo(info);
		return p;
	}

	/**
	 * Pairs the arguments as key, value, key, value; an odd count throws on the missing value.
	 */
	static HashMap map(Object... kv) {
		HashMap m = new HashMap();
		for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
		return m;
	}

	/** A bank with one question of each kind, all in section 1; Q.1 and Q.2 are toughness 1, Q.3 and Q.4 toughness 2. */
	static QuestionBank sample() {
		QuestionBank b = new QuestionBank();
		b.getMetaData().setBankname("Sample");
		b.getMetaData().setBankid("S1");
		Section s = new Section("Basics");
		s.setId(1);
		b.getSections().put(1, s);
		ToughnessLevel t = new ToughnessLevel("Hard");
		t.setId(2);
		b.getToughnessLevels().put(2, t);
		Author a = new Author();
		a.setId(1);
		a.setName("admin");
		a.setPasswd("pw");
		a.setAdmin(true);
		b.getAuthors().put(1, a);
		ImageInfo img = new ImageInfo();
		img.setId(1);
		img.setName("pic");
		img.setData(new byte[] {1, 2, 3});
		b.getImgs().put(1, img);
		UrlInfo url = new UrlInfo();
		url.setId(1);
		url.setName("home");
		url.setUrl("http://localhost/");
		b.getUrls().put(1, url);
		TestEnvironment env = new TestEnvironment();
		env.setName("Std");
		env.setPasspercent(65.5);
		env.setSecsperq(90);
		b.getTestEnvironments().add(env);
		QuestionSelection sel = new QuestionSelection();
		sel.setEnvname("Std");
		sel.setName("Random two");
		sel.setToughnesslevels(new int[] {1});
		sel.setSectionranges(new int[][] {{1, 0, 0}});
		sel.setNOQ(2);
		b.getTestcriteria().put("Std", new ArrayList(Arrays.asList(sel)));
		question(b, "Q.1", 1, new McqPart(), opt("A", true, false), opt("B", false, false), opt("C", true, false));
		question(b, "Q.2", 1, new ScqPart(), opt("A", false, false), opt("B", true, true));
		question(b, "Q.3", 2, new FibPart(), opt("Paris", true, false), opt("<b>Rome</b>", true, true));
		question(b, "Q.4", 2, dnd(map("t1", new String[] {"m1", "m2"}, "t2", new String[] {"m2", "m1"}), true));
		b.computeInfoMatrix();
		return b;
	}

	/** Every field of the bank's objects, maps sorted by key; the creation dates are not stored in bank files. */
	static String dump(Object o) throws Exception {
		// Plain values end the recursion as their String.valueOf text, and anything else is dumped
		// part by part and wrapped in brackets, so the int array {1, 2} becomes [1,2,].
		if (o == null || o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Enum) return String.valueOf(o);
		StringBuilder sb = new StringBuilder();
		if (o.getClass().isArray()) {
			for (int i = 0; i < Array.getLength(o); i++) sb.append(dump(Array.get(o, i))).append(',');
		} else if (o instanceof Map) {
			TreeMap sorted = new TreeMap();
			// Keys are turned into text before sorting, so a HashMap's iteration order cannot
			// change the dump, and Integer and String keys never meet in one TreeMap, where
			// comparing them would throw; text order puts 10 before 2.
			for (Object e : ((Map)o).entrySet()) sorted.put(String.valueOf(((Map.Entry)e).getKey()), dump(((Map.Entry)e).getValue()));
			sb.append(sorted);
		} else if (o instanceof Collection) {
			for (Object e : (Collection)o) sb.append(dump(e)).append(',');
		} else {
			sb.append(o.getClass().getSimpleName());
			for (Class c = o.getClass(); c != Object.class; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) != 0 || f.getName().equals("creationDate")) continue;
					f.setAccessible(true);
					sb.append(' ').append(f.getName()).append('=').append(dump(f.get(o)));
				}
			}
		}
		return "[" + sb + "]";
	}

	/** Saves the bank in each format and checks that it loads back unchanged through that format's codec. */
	List<String> saveAndLoadInEachFormat(QuestionBank b) throws Exception {
		List<String> paths = new ArrayList<>();
		// Each codec writes its own file, and load must recognize the format from the file alone,
		// which the class check below proves.
		for (BankLoader saver : new BankLoader[] {new BankFileStore(), new Version11BankLoader(), new BankWriter()}) {
			String path = tmp.newFile().getPath();
			saver.save1(b, path);
			BankLoader loaded = BankLoader.load(path);
			assertEquals(saver.getClass(), loaded.getClass());
			assertFalse(loaded.isError());
			// Copied from the original so that the two dumps can match when the bank has a private
			// key.
			loaded.getBank().getMetaData().setBankprivatekey(b.getMetaData().getBankprivatekey()); // never stored
			assertEquals(dump(b), dump(loaded.getBank()));
			paths.add(path);
		}
		return paths;
	}

	@Test
	public void eachFormatSavesAndLoadsTheBankUnchanged() throws Exception {
		saveAndLoadInEachFormat(sample());
	}

	@Test
	public void bankWithKeysIsSavedEncryptedAndLoadsThroughTheHeaderKey() throws Exception {
		KeyPair kp = SecurityUtil.generateKeyPair();
		QuestionBank b = sample();
		b.getMetaData().setBankpublickey(SecurityUtil.encodeKey(kp.getPublic()));
		b.getMetaData().setBankprivatekey(SecurityUtil.encodeKey(kp.getPrivate()));
		for (String path : saveAndLoadInEachFormat(b)) {
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(path))) {
				// Skips the first two objects of the file; the third is the public key text and
				// the fourth the encrypted body.
				in.readObject();
				in.readObject();
				assertEquals(kp.getPublic(), SecurityUtil.parsePublicKey((String)in.readObject()));
				// only a body encrypted with the private key passes the padding check of the decryption
				assertTrue(SecurityUtil.decryptStream(new ByteArrayInputStream((byte[])in.readObject()), kp.getPublic()).length > 0);
			}
		}
	}

	@Test
	public void keysThatDoNotFormAPairFailTheSaveAndKeepTheFile() throws Exception {
		QuestionBank b = sample();
		// The public and private keys come from two separately generated pairs.
		b.getMetaData().setBankpublickey(SecurityUtil.encodeKey(SecurityUtil.generateKeyPair().getPublic()));
		b.getMetaData().setBankprivatekey(SecurityUtil.encodeKey(SecurityUtil.generateKeyPair().getPrivate()));
		String path = tmp.newFile().getPath();
		// A valid save comes first, so there is a four-question file for the failing save to leave
		// in place.
		BankLoader.save(sample(), path, null);
		try {
			BankLoader.save(b, path, null);
			fail("saved with keys that do not match");
		} catch (Exception expected) {
		}
		assertEquals(4, BankLoader.load(path).getBank().getQuestions().size());
	}

	@Test
	public void bankDocumentCreatesABankAndLoadsOneInTheBackground() throws Exception {
		String path = tmp.getRoot() + "/new.bank";
		BankDocument created = new BankDocument(path, true, null, 3, 66);
		assertTrue(created.isLoaded());
		assertTrue(created.createNewQuestion(Question.QuestionType.SCQ).getQid().contains(".U.")); // no author logged in
		assertEquals(path, ((BankMetaData)created.getBankMetaData().getValue()).getBankname());

		// Replaces the new bank's file with the sample, which the second document then loads.
		BankLoader.save(sample(), path, null);
		CountDownLatch done = new CountDownLatch(1);
		// Starts at -1 so that reading 100 afterwards proves the listener saw the end of the load;
		// it is an array because the anonymous listener can change an element of a final local but
		// not the local itself.
		int[] progress = {-1};
		BankDocument doc = new BankDocument(path, false, new ProgressListener() {
			public void progressed(int percent) {
				progress[0] = percent;
			}
			public void done(BankLoader loader) {
				done.countDown();
			}
		}, 3, 66);
		assertTrue(done.await(20, TimeUnit.SECONDS));
		assertTrue(doc.isLoaded());
		assertEquals(100, progress[0]);
		Question q = (Question)((Map)doc.getQuestions().getValue()).get("Q.4");
		assertEquals("Basics", doc.getFirstSectionNameForQuestion(q));
	}

	@Test
	public void criteriaPickQuestionsAndAnswersAreMarked() throws Exception {
		QuestionBank b = sample();
		QuestionSelection random = (QuestionSelection)((List)b.getTestcriteria().get("Std")).get(0);
		assertEquals(List.of(), b.validate(random));
		// Only Q.1 and Q.2 have toughness 1, so asking for two takes both in some order, and
		// asking for three below finds too few: one validation message and no ids.
		List picked = b.getQuestionIds(random);
		assertEquals(2, picked.size());
		assertTrue(List.of("Q.1", "Q.2").containsAll(picked));
		random.setNOQ(3);
		assertEquals(1, b.validate(random).size());
		assertNull(b.getQuestionIds(random));

		QuestionSelection sectioned = new QuestionSelection();
		sectioned.setType(QuestionSelection.SECTIONED);
		sectioned.setToughnesslevels(new int[] {2, 1});
		sectioned.setSectionranges(new int[][] {{1, 2, 3}});
		assertEquals(List.of("Q.2", "Q.3"), b.getQuestionIds(sectioned));
		sectioned.setToughnesslevels(new int[] {1}); // two questions match, the range asks up to the third
		assertEquals(1, b.validate(sectioned).size());
		assertNull(b.getQuestionIds(sectioned));

		QuestionSelection fixed = new QuestionSelection();
		fixed.setType(QuestionSelection.HARDCODED);
		// The hard-coded ids come back in the given order, Q.4 before Q.1, not sorted.
		fixed.setQuestionIds(new String[] {"Q.4", "Q.1"});
		assertEquals(List.of("Q.4", "Q.1"), b.getQuestionIds(fixed));
		fixed.setQuestionIds(new String[] {"Q.4", "Q.9"});
		assertTrue(((String)b.validate(fixed).get(0)).contains("Q.9"));
		assertNull(b.getQuestionIds(fixed));

		Map qs = b.getQuestions();
		AnswerSpec mcq = ((Question)qs.get("Q.1")).getSpecificPart(), scq = ((Question)qs.get("Q.2")).getSpecificPart();
		AnswerSpec fib = ((Question)qs.get("Q.3")).getSpecificPart(), dnd = ((Question)qs.get("Q.4")).getSpecificPart();
		// Q.1's right options are A and C, so true, false, true passes and leaving out C fails.
		assertTrue(Question.evaluate(mcq, new boolean[] {true, false, true}, null));
		assertFalse(Question.evaluate(mcq, new boolean[] {true, false, false}, null));
		// With its first two entries swapped as 1, 0, 2 says, the answer false, true, true still
		// passes.
		assertTrue(Question.evaluate(mcq, new boolean[] {false, true, true}, new Integer[] {1, 0, 2}));
		assertTrue(Question.evaluate(scq, new boolean[][] {{false}, {true}}, null));
		assertFalse(Question.evaluate(scq, new boolean[][] {{true}, {false}}, null));
		// Surrounding blanks are ignored and case counts for the plain option Paris, while the
		// HTML option Rome accepts different case in both its tags and its text.
		assertTrue(Question.evaluate(fib, " Paris ", null));
		assertFalse(Question.evaluate(fib, "paris", null));
		assertTrue(Question.evaluate(fib, "<B>rome</B>", null));
		assertTrue(Question.evaluate(dnd, map("t1", "m2", "t2", "m1"), null));
		// Putting m1 on both targets fails even though each target lists m1.
		assertFalse(Question.evaluate(dnd, map("t1", "m1", "t2", "m1"), null));
		// Here t1's association is an array and t2's a bare string; both forms are matched.
		AnswerSpec single = dnd(map("t1", new String[] {"m1"}, "t2", "m2"), false);
		assertTrue(Question.evaluate(single, map("t1", "m1", "t2", "m2"), null));
		assertFalse(Question.evaluate(single, map("t1", "m2", "t2", "m2"), null));
	}
}
