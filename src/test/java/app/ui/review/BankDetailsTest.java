/*
 * Opens the saved sample bank in the viewer and double-clicks the bank details node in its study
 * tree. It checks the distribution HTML, the author text, the bank name, and a search by section,
 * toughness and option text. It then uses the Tools menu three times: to view a question by its
 * short id, to try an unknown id, and to open the licence information. Each time it matches the
 * dialog text the fixture records.
 */
package app.ui.review;

import static app.ui.review.ViewerFixture.*;
import static org.junit.Assert.*;

import app.bank.BankLoader;
import app.bank.SampleBank;
import app.ui.ContentType;

import java.awt.Dialog;
import java.awt.Window;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BankDetailsTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void bankDetailsTabSearchesQuestionsAndToolsShowAQuestionAndTheLicenceInformation() throws Exception {
		String path = tmp.getRoot() + "/sample.ets";
		BankLoader.save(SampleBank.create(), path, null);
		BankWindow bw = open(path);
		NotesStudyTree tree = bw.navigator.studyView;
		NavNode details = null;
		// The details node is picked by its node type, not its place among the root's children.
		for (int i = 0; i < tree.rootNode.getChildCount(); i++)
			if (((NavNode) tree.rootNode.getChildAt(i)).nodeType == ContentType.BANKMETADATA) details = (NavNode) tree.rootNode.getChildAt(i);
		UrlsStudyRefsTest.doubleClick(tree, details);
		waitFor(() -> bw.contentPane.isTabSelected(ContentType.BANKMETADATA));
		BankTabbedPanel tab = (BankTabbedPanel) bw.contentPane.tabsByType.get(ContentType.BANKMETADATA);
		// The first JEditorPane in the distribution panel holds the distribution HTML.
		String html = find(tab.distributionPanel, JEditorPane.class, p -> true).getText();
		assertTrue(html, html.contains("Language Basics") && html.contains("Hard"));
		assertTrue(tab.authorPanel.authorPane.getText().contains("Jane Roe wrote")); // the sample's author other than the admin
		assertEquals("Sample Question Bank", tab.bankInfoPanel.model.getBankname());

		QuestionFilterPanel search = tab.searchPanel;
		SwingUtilities.invokeAndWait(() -> {
			search.sectionList.setSelectedIndex(0); // Language Basics: S.1, S.2, S.5, S.6
			search.toughnessList.setSelectedIndex(1); // Hard: S.2, S.5
			search.optionField.setText("while");
			search.goButton.doClick();
		});
		// Of the two questions in both lists, one matches "while"; column 7 shows its id without
		// the prefix, 5.
		waitFor(() -> search.questionCursor.getRowCount() == 1);
		assertEquals("5", search.questionCursor.getValueAt(0, 7));

		// Tools -> View Question by its id without the prefix
		Window q = QuestionExtrasTest.question("2");
		// The title joins question 2's section and toughness.
		assertEquals("Language Basics  :  Hard", ((Dialog) q).getTitle());
		SwingUtilities.invokeAndWait(q::dispose);
		// The unknown id 99 is queued as the reply to the Question ID prompt before the menu item
		// is chosen.
		type("Question ID", "99");
		menu("View Question");
		waitForDialog("Unable to find any question by given the Question ID : 99");
		// no licence in an unlicensed bank: the dialog says so
		menu("Question Bank License Information");
		waitForDialog("does not contain License Information");
	}
}
