/*
 * Builds a bank with the editor's MainFrame: bank information, a section, a level, and two
 * questions imported from a paper through the Import Questions menu. The bank is then saved and
 * opened in the viewer. One test saves it with a key pair. It checks the public key stored in the
 * file, and that opening shows no "not encrypted" message. The other test lists the questions in
 * Bank Details and creates a test environment with criteria on both questions. It answers both
 * right and expects a pass at 100%.
 */
package app.ui.review;

import static app.ui.review.ViewerFixture.*;
import static org.junit.Assert.*;

import app.bank.TestEnvironment;
import app.browser.util.SecurityUtil;
import app.browser.util.ViewerSupport;
import app.export.AbcdQuestionParser;
import app.ui.ContentType;
import app.ui.ModelEvent;
import app.ui.writer.MainFrame;

import com.l2fprod.common.propertysheet.PropertySheetPanel;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.Map;
import java.util.Set;

import javax.swing.JMenuItem;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EditorBankInViewerTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	// a bank made with the editor's own handlers: an admin, its id and question id prefix, a section, a level,
	// two questions imported from a paper (through the menu) into that section and level
	String editorBank(String keyFile) throws Exception {
		start();
		ViewerSupport.settings.prefs.remove("r_udr_GEO1"); // each test's bank gets a work folder of its own
		MainFrame editor = new MainFrame();
		String path = tmp.getRoot() + "/edited.ets";
		editor.newBank(path, "ann", "pw");
		PropertySheetPanel sheet = editor.createBankInfoSheet();
		TableModel m = sheet.getTable().getModel();
		// Bank information is edited through the property sheet's table model by row label;
		// updateBankInformation then reads the sheet back into the bank.
		for (int r = 0; r < m.getRowCount(); r++)
			if ("Identifier".equals(m.getValueAt(r, 0))) m.setValueAt("GEO1", r, 1);
			else if ("Question Id Prefix".equals(m.getValueAt(r, 0))) m.setValueAt("GEO", r, 1);
		editor.updateBankInformation(sheet);
		editor.addSection("Capitals");
		editor.addToughnessLevel("Easy");
		Path paper = tmp.newFile("paper.txt").toPath();
		Files.writeString(paper, "1. Capital of Italy? (a) Paris (b) Rome (c) Oslo (d) Bern\n2. Capital of Norway? (a) Oslo (b) Rome (c) Bern (d) Paris\n");
		// The key marks (b) Rome for question 1 and (a) Oslo for question 2.
		Files.writeString(Path.of(paper + ".ans.txt"), "1. (b)\n2. (a)\n");
		// Replies are queued before the menu click: the loader class name, then the paper file for
		// the file chooser.
		type("Question loader class", AbcdQuestionParser.class.getName());
		choose(paper.toFile());
		// then OK keeps the first (and only) section and level, as chosen
		SwingUtilities.invokeAndWait(() -> find(editor.getJMenuBar().getMenu(2).getPopupMenu(), JMenuItem.class, k -> "Import Questions".equals(k.getText())).doClick());
		// The key is set before saveAs, so the saved file is written with it.
		if (keyFile != null) editor.setSecurityKey(keyFile);
		editor.saveAs(path);
		editor.dispose();
		return path;
	}

	@Test
	public void withASecurityKeyTheEditorsBankIsEncryptedAndStillOpensInTheViewer() throws Exception {
		KeyPair kp = SecurityUtil.generateKeyPair();
		String keyFile = tmp.getRoot() + "/bank.key";
		SecurityUtil.saveKeyPair(kp, keyFile);
		String path = editorBank(keyFile);
		// The file is read as a sequence of serialized objects, and the third must equal the
		// public key in encodeKey form, so the first two are read and skipped.
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(path))) {
			in.readObject();
			in.readObject();
			assertEquals(SecurityUtil.encodeKey(kp.getPublic()), in.readObject());
		}
		// seen grows with every dialog text, so only the entries after this index come from
		// opening the bank.
		int shown = seen.size();
		BankWindow bw = open(path);
		assertEquals(2, ((Map) bw.bank.getQuestions().getValue()).size());
		assertFalse(String.valueOf(seen), String.valueOf(seen.subList(shown, seen.size())).contains("not encrypted"));
	}

	@Test
	public void aBankMadeInTheEditorOpensInTheViewerWithItsQuestionsAndATestOnThemIsTaken() throws Exception {
		BankWindow bw = open(editorBank(null));

		// the viewer lists its questions in Bank Details, with their ids less the prefix
		bw.controller.handleEvent(new ModelEvent(ModelEvent.EventType.OPEN, ContentType.BANKMETADATA, null));
		waitFor(() -> bw.contentPane.isTabSelected(ContentType.BANKMETADATA));
		QuestionFilterPanel search = ((BankTabbedPanel) bw.contentPane.tabsByType.get(ContentType.BANKMETADATA)).searchPanel;
		SwingUtilities.invokeAndWait(search.goButton::doClick);
		waitFor(() -> search.questionCursor.getRowCount() == 2);
		// Stored ids carry the prefix: GEO.1.1 and GEO.1.2; the ID column shows them without it,
		// as 1.1 and 1.2.
		assertEquals(Set.of("GEO.1.1", "GEO.1.2"), ((Map) bw.bank.getQuestions().getValue()).keySet());
		// The model index of the ID column lets values be read from the model whatever the column
		// order on screen.
		int id = search.questionCursor.getColumn("ID").getModelIndex();
		assertEquals(Set.of("1.1", "1.2"), Set.of(search.questionCursor.getModel().getValueAt(0, id), search.questionCursor.getModel().getValueAt(1, id)));

		// a test of the user's own on both questions, answered right
		TestResultsTree tree = bw.navigator.testView;
		type("name for the new Test Environment", "Mine");
		popup(tree, tree.rootNode, "Create New Test Environment");
		waitFor(() -> tree.findEnvNode("Mine") != null);
		TestEnvironment env = (TestEnvironment) tree.findEnvNode("Mine").getUserObject();
		java.awt.Dialog d = TestCriteriaTest.newCriteria(tree, env, "Both");
		TestCriteriaTest.check(d, "Easy"); // random, 2 of the easy questions of Capitals
		TestCriteriaTest.section(d, 1);
		type("number of questions", "2");
		JRadioButton random = find(d, JRadioButton.class, k -> k.getText().startsWith("Random"));
		SwingUtilities.invokeLater(random::doClick);
		// The radio label shows the count once the queued number of questions has been taken.
		waitFor(() -> random.getText().equals("Random : 2 question(s)"));
		assertEquals(2, TestCriteriaTest.questions(d));
		TestCriteriaTest.saveAndClose(tree, env, d, "Both");
		// An empty handler is set for the Test Overview dialog, which the test then looks up and
		// drives itself.
		reply("Test Overview", w -> {});
		enter(tree, (NavNode) tree.findEnvNode("Mine").getChildAt(0));
		QuestionFrame qf = (QuestionFrame) dialog("Test Overview");
		click(qf, "Continue Test");
		for (int i = 0; i < 2; i++) {
			int index = i;
			waitFor(() -> qf.currentIndex == index && qf.scrollPane.isShowing());
			// The Italy question has Rome as option index 1; the Norway question has Oslo as index
			// 0.
			int right = qf.currentQuestion.getProblemstatement().contains("Italy") ? 1 : 0;
			SwingUtilities.invokeAndWait(() -> TakeTestTest.option(qf.optionsPanel.choicesPanel, right));
			// Next moves from the first question; after the last one, Review brings up the
			// navigator.
			click(qf.buttonPanel, i == 0 ? "Next" : "Review");
		}
		waitFor(() -> qf.navigator.isShowing());
		click(qf.navigator, "Evaluate Test");
		waitFor(() -> qf.navigator.statusValue.getText().startsWith("Passed"));
		// Two right out of two reads as a pass at 100%.
		assertEquals("Passed 100%", qf.navigator.statusValue.getText());
		SwingUtilities.invokeAndWait(qf::dispose);
	}
}
