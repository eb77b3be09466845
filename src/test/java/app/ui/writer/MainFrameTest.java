/*
 * Drives the writer's MainFrame by calling its methods directly instead of through dialogs.
 * makeBank builds a bank and saves it: an admin author, two sections and two levels, two questions
 * imported from a text paper with an answer file, and a drag-and-drop question laid out in
 * DesignerDialog. The tests reload the saved file through BankDocument and check its metadata,
 * authors, questions and design. They also open the bank with a wrong and a right password, save a
 * copy after a question is removed, encrypt the bank with a generated key pair, and dump the
 * questions to text. Each test gets a new frame, which is disposed afterwards.
 */
package app.ui.writer;

import static org.junit.Assert.*;

import app.bank.Author;
import app.bank.BankDocument;
import app.bank.BankMetaData;
import app.bank.DesignElement;
import app.bank.DndPanelInfo;
import app.bank.DndPart;
import app.bank.Option;
import app.bank.Question;
import app.bank.Question.QuestionType;
import app.bank.Section;
import app.bank.SpecificPart;
import app.bank.ToughnessLevel;
import app.browser.util.SecurityUtil;
import app.browser.util.ViewerSupport;
import app.export.AbcdQuestionParser;
import app.ui.DesignerDialog;

import com.l2fprod.common.propertysheet.PropertySheetPanel;

import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.jar.JarInputStream;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.table.TableModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainFrameTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	MainFrame f;
	String path;

	@Before
	public void start() {
		ViewerSupport.settings = AppPreferences.getInstance(); // as MainW starts it
		f = new MainFrame();
	}

	@After
	public void close() {
		f.dispose();
	}

	// admin "ann", two sections, two levels, an MCQ and an SCQ imported from a paper, a DnD question; saved
	void makeBank() throws Exception {
		path = tmp.getRoot() + "/new.ets";
		// The admin name and password given here are what openBank later accepts.
		f.newBank(path, "ann", "pw1");
		f.addSection("Arithmetic");
		f.addSection("Geography");
		f.addToughnessLevel("Easy");
		f.addToughnessLevel("Hard");
		Path paper = tmp.newFile("paper.txt").toPath();
		// The paper holds two questions with options (a) to (d).
		Files.writeString(paper, "1. Which are primes? (a) two (b) four (c) three (d) nine\n2. Capital of Italy? (a) Paris (b) Rome (c) Oslo (d) Bern\n");
		// The answer file lists (a) and (c) for question 1, which makes it multiple choice with
		// "two three" right, and only (b) for question 2, which makes it single choice with "Rome"
		// right.
		Files.writeString(Path.of(paper + ".ans.txt"), "1. (a)\n1. (c)\n2. (b)\n");
		f.importQuestions(AbcdQuestionParser.class.getName(), paper.toString(), null, null);
		// The section and level maps are keyed by integer; key 2 is the second one added,
		// Geography and Hard, which the later assertions on section and toughness 2 confirm.
		DesignerDialog designer = f.openDesigner("Drag the capital onto its country.", (Section) ((HashMap) f.doc.getSections().getValue()).get(2),
				(ToughnessLevel) ((HashMap) f.doc.getToughnessLevels().getValue()).get(2));
		DndPanelInfo design = new DndPanelInfo();
		design.setWidth(300);
		design.setHeight(150);
		// One target "t1" and one movable "m1" bearing "Rome"; the association below pairs them as
		// the answer.
		design.addComponent(new DesignElement("t1", "", DesignElement.TARGET, 80, 20, 10, 10, false, true, false));
		design.addComponent(new DesignElement("m1", "Rome", DesignElement.MOVABLE, 60, 20, 10, 80, true, false, false));
		// The pairs are copied into a HashMap rather than passing the immutable Map.of directly.
		design.setAssociations(new HashMap(Map.of("t1", "m1")));
		designer.applyDesign(design);
		// The OK button is found by its action command, not its caption.
		button(designer, DesignerDialog.OK_ACTION_COMMAND).doClick();
		click("Save");
	}

	@Test
	public void newBankWithItsInformationSectionsLevelsAndQuestionsIsSaved() throws Exception {
		makeBank();
		PropertySheetPanel sheet = f.createBankInfoSheet();
		TableModel m = sheet.getTable().getModel();
		// Each property row is matched by the text in its name column, and only those four rows
		// are set.
		Map<String, String> values = Map.of("Identifier", "GEO1", "Name", "Capitals", "Passing Score", "70", "Server URL", "http://127.0.0.1:1/");
		for (int r = 0; r < m.getRowCount(); r++)
			if (values.containsKey(m.getValueAt(r, 0))) m.setValueAt(values.get(m.getValueAt(r, 0)), r, 1);
		f.updateBankInformation(sheet);
		click("Save");

		// The bank is read back from disk, so these checks pass only if Save wrote the edited
		// information.
		BankDocument d = new BankDocument(path, false, null, 3, 66);
		BankMetaData md = (BankMetaData) d.getBankMetaData().getValue();
		// The passing score entered as "70" comes back as the number 70.
		assertEquals(List.of("GEO1", "Capitals", 70, "http://127.0.0.1:1/", "3.66"),
				List.of(md.getBankid(), md.getBankname(), md.getPasspercent(), md.getServerurl(), md.getMinetsviewerversion()));
		Author admin = (Author) ((HashMap) d.getAuthors().getValue()).get(1);
		// Exactly one author exists, stored under key 1, and it is the admin.
		assertEquals(List.of(1, "ann", "pw1", true), List.of(((HashMap) d.getAuthors().getValue()).size(), admin.getName(), admin.getPasswd(), admin.isAdmin()));
		assertEquals(Set.of("Arithmetic", "Geography"), ((HashMap<Integer, Section>) d.getSections().getValue()).values().stream().map(Section::getName).collect(Collectors.toSet()));
		assertEquals(Set.of("Easy", "Hard"), ((HashMap<Integer, ToughnessLevel>) d.getToughnessLevels().getValue()).values().stream().map(ToughnessLevel::getName).collect(Collectors.toSet()));

		// toMap throws on a repeated key, so this also requires one question of each type.
		Map<QuestionType, Question> byType = ((HashMap<String, Question>) d.getQuestions().getValue()).values().stream().collect(Collectors.toMap(Question::getType, q -> q));
		assertEquals(Set.of(QuestionType.MCQ, QuestionType.SCQ, QuestionType.DND), byType.keySet());
		assertEquals("Which are primes?", byType.get(QuestionType.MCQ).getProblemstatement());
		assertEquals("two three", rightOptions(byType.get(QuestionType.MCQ)));
		assertEquals("Rome", rightOptions(byType.get(QuestionType.SCQ)));
		DndPanelInfo saved = ((DndPart) byType.get(QuestionType.DND).getSpecificPart()).getPanelInfo();
		assertEquals(2, saved.getComponents().size());
		assertEquals(Map.of("t1", "m1"), saved.getAssociations());
		// the DnD question is in the section and at the level chosen for it; ids carry the default prefix
		assertEquals("Geography", ((Section) d.getSectionsForQuestion(byType.get(QuestionType.DND)).get(0)).getName());
		assertEquals(2, byType.get(QuestionType.DND).getToughness());
		// Question ids carry the default "Q.1." prefix.
		assertTrue(byType.get(QuestionType.DND).getQid().startsWith("Q.1."));
	}

	static String rightOptions(Question q) {
		// Statements of the correct options are joined with spaces in list order, giving "two
		// three" for the imported multiple-choice question.
		return ((List<Option>) ((SpecificPart) q.getSpecificPart()).getOptions()).stream().filter(Option::isCorrect).map(Option::getStatement).collect(Collectors.joining(" "));
	}

	@Test
	public void openNeedsAnAuthorsPasswordAndSaveAsLeavesOutARemovedQuestion() throws Exception {
		makeBank();
		// A new frame opens the bank from disk with nothing left in memory from makeBank.
		f.dispose();
		f = new MainFrame();
		// A wrong password makes openBank return false and leaves no document loaded.
		assertFalse(f.openBank(path, "ann", "pw2"));
		assertNull(f.doc);
		assertTrue(f.openBank(path, "ann", "pw1"));
		assertEquals(3, f.questionList.size());
		// Each list entry reads "qid : statement", which is why the qid is split off below.
		assertTrue(f.questionList.toString().contains(" : Capital of Italy?"));

		f.list.setSelectedIndex(0);
		// The qid is taken before removal so the saved copy can be checked for its absence.
		String qid = ((String) f.list.getSelectedValue()).split(" : ")[0];
		click("Remove Question");
		assertEquals(2, f.questionList.size());
		f.saveAs(tmp.getRoot() + "/less.ets");
		HashMap saved = (HashMap) new BankDocument(tmp.getRoot() + "/less.ets", false, null, 3, 66).getQuestions().getValue();
		assertEquals(2, saved.size());
		assertFalse(saved.containsKey(qid));
	}

	@Test
	public void withASecurityKeyTheSavedBankIsEncryptedAndLoadsBack() throws Exception {
		makeBank();
		KeyPair kp = SecurityUtil.generateKeyPair();
		SecurityUtil.saveKeyPair(kp, tmp.getRoot() + "/bank.key");
		f.setSecurityKey(tmp.getRoot() + "/bank.key");
		click("Save");

		// The encrypted file is a stream of serialized objects: a marker string, an object this
		// test skips, the encoded public key, and then the encrypted body as bytes.
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(path));
		assertEquals("1_2", in.readObject());
		in.readObject();
		assertEquals(SecurityUtil.encodeKey(kp.getPublic()), in.readObject());
		byte[] body = (byte[]) in.readObject();
		in.close();
		// Decrypting with the matching public key gives a jar whose first entry is "data".
		byte[] jar = SecurityUtil.decryptStream(new ByteArrayInputStream(body), kp.getPublic());
		assertEquals("data", new JarInputStream(new ByteArrayInputStream(jar)).getNextJarEntry().getName());
		try {
			// A body decrypted under an unrelated key must throw; any exception is accepted.
			SecurityUtil.decryptStream(new ByteArrayInputStream(body), SecurityUtil.generateKeyPair().getPublic());
			fail("decrypted with another key");
		} catch (Exception expected) {
		}
		// BankDocument reads the encrypted file back with all three questions.
		assertEquals(3, ((HashMap) new BankDocument(path, false, null, 3, 66).getQuestions().getValue()).size());
	}

	@Test
	public void dumpWritesEveryQuestionWithItsOptions() throws Exception {
		makeBank();
		f.dumpQuestions(tmp.getRoot() + "/dump.txt");
		String text = Files.readString(Path.of(tmp.getRoot() + "/dump.txt"));
		// The TreeMap orders questions by qid; each must appear as its qid, its problem statement
		// and "Options:", with CRLF line ends.
		for (Question q : new TreeMap<String, Question>((HashMap) f.doc.getQuestions().getValue()).values()) {
			assertTrue(text.contains(q.getQid() + ": \r\n" + q.getProblemstatement() + "\r\nOptions:\r\n"));
			// Options are checked only for questions whose part is a SpecificPart; any other
			// question has just its header checked.
			if (q.getSpecificPart() instanceof SpecificPart)
				for (Option o : (List<Option>) ((SpecificPart) q.getSpecificPart()).getOptions())
					assertTrue(text.contains("\r\n" + o.getStatement() + "\r\n"));
		}
	}

	/**
	 * Every matching item in every menu is clicked, and a missing caption clicks nothing and
	 * raises no error.
	 */
	void click(String caption) {
		for (int i = 0; i < f.getJMenuBar().getMenuCount(); i++)
			for (Component c : f.getJMenuBar().getMenu(i).getMenuComponents())
				if (c instanceof JMenuItem && caption.equals(((JMenuItem) c).getText())) ((JMenuItem) c).doClick();
	}

	/**
	 * Searches depth first and returns the first button with that action command, or null if there
	 * is none.
	 */
	static AbstractButton button(Container c, String command) {
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton && command.equals(((AbstractButton) child).getActionCommand())) return (AbstractButton) child;
			AbstractButton b = child instanceof Container ? button((Container) child, command) : null;
			if (b != null) return b;
		}
		return null;
	}
}
