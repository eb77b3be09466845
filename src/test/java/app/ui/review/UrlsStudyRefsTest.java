/*
 * Checks the study tree's URL and study-reference folders. Double-clicking a folder node selects
 * its tab in the content pane. Two URLs are added through prompts, found again by a fresh
 * UserDataStore, opened and removed. A text file is then added as a reference, opened from a copy
 * written to the working directory, and removed. names and child read the folder nodes' user
 * objects, and doubleClick sends a two-click event at the node's bounds.
 */
package app.ui.review;

import static app.ui.review.ViewerFixture.*;
import static org.junit.Assert.*;

import app.bank.BankLoader;
import app.bank.SampleBank;
import app.bank.StudyReference;
import app.bank.UrlInfo;
import app.progress.UserDataStore;
import app.ui.ContentType;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UrlsStudyRefsTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void urlsAndStudyReferencesAreAddedOpenedAndRemovedFromTheStudyTree() throws Exception {
		String path = tmp.getRoot() + "/sample.ets";
		BankLoader.save(SampleBank.create(), path, null);
		System.setProperty("user.dir", tmp.getRoot().getPath()); // a reference opens from a copy here
		BankWindow bw = open(path);
		NotesStudyTree tree = bw.navigator.studyView;

		// the folder nodes open their tabs on a double-click
		doubleClick(tree, tree.urlsNode);
		waitFor(() -> bw.contentPane.isTabSelected(ContentType.URLS));
		UrlEditorPanel urls = (UrlEditorPanel) bw.contentPane.tabsByType.get(ContentType.URLS);
		// Column 1 of the first row holds the sample bank's own URL name.
		assertEquals("Java tutorial", urls.table.getValueAt(0, 1));
		doubleClick(tree, tree.studyRefsNode);
		waitFor(() -> bw.contentPane.isTabSelected(ContentType.STUDYREFS));

		// two URLs of the user's own
		for (String name : new String[] {"Docs", "Forum"}) {
			type("name of the URL", name);
			type("URL value", "http://localhost/" + name);
			popup(tree, tree.urlsNode, "Add");
			waitFor(() -> names(tree.urlsNode).contains(name));
		}
		assertEquals(List.of("Java tutorial", "Docs", "Forum"), names(tree.urlsNode));
		// A new store over the same bank and user data folder reads three: the sample's URL plus
		// the two added.
		UserDataStore next = new UserDataStore(bw.bank); // both are there on the next start
		next.setUserDataDir(bw.userDataDir);
		assertEquals(3, next.getURLInfos().size());
		// opening one goes to the browser (there is none here) with its URL
		popup(tree, child(tree.urlsNode, 1), "Open");
		waitForDialog("browser window for : http://localhost/Docs");
		// Index 2 is "Forum", leaving the sample URL and "Docs".
		popup(tree, child(tree.urlsNode, 2), "Remove");
		waitFor(() -> names(tree.urlsNode).equals(List.of("Java tutorial", "Docs")));

		// a study reference from a file: opened from a copy named after it, then removed
		File notes = tmp.newFile("My notes.txt");
		Files.write(notes.toPath(), "read chapter 2".getBytes());
		// choose replies to the next dialog of any text, so it is queued just before the Add that
		// opens the file chooser.
		choose(notes);
		popup(tree, tree.studyRefsNode, "Add");
		// The reference is named after the file without its extension, which is kept as its type.
		waitFor(() -> names(tree.studyRefsNode).contains("My notes"));
		NavNode ref = child(tree.studyRefsNode, 0);
		assertEquals("txt", ((StudyReference) ref.getUserObject()).getType());
		doubleClick(tree, ref);
		// The copy takes the file's name with the space turned into an underscore.
		File copy = new File(tmp.getRoot(), "My_notes.txt");
		waitFor(copy::exists);
		assertEquals("read chapter 2", Files.readString(copy.toPath()));
		popup(tree, ref, "Remove");
		waitFor(() -> tree.studyRefsNode.getChildCount() == 0);
	}

	static List<String> names(NavNode folder) {
		List<String> list = new ArrayList<>();
		for (int i = 0; i < folder.getChildCount(); i++) {
			Object o = child(folder, i).getUserObject();
			// Any object that is not a UrlInfo is taken to be a StudyReference.
			list.add(o instanceof UrlInfo ? ((UrlInfo) o).getName() : ((StudyReference) o).getName());
		}
		return list;
	}

	static NavNode child(NavNode folder, int i) {
		return (NavNode) folder.getChildAt(i);
	}

	static void doubleClick(NotesStudyTree t, NavNode node) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// The node is selected first, and the click lands two pixels inside its bounds with a
			// click count of 2, as a double-click would.
			TreePath p = new TreePath(node.getPath());
			t.tree.setSelectionPath(p);
			Rectangle r = t.tree.getPathBounds(p);
			t.tree.dispatchEvent(new MouseEvent(t.tree, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 2, r.y + 2, 2, false));
		});
	}
}
