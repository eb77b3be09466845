/*
 * Tests the viewer's ways to open and close banks on copies of the sample bank. It covers File
 * open, the version gate, the licence check, a file that is no bank, the recent-files list, and
 * exit followed by a restart. bank() writes the minimum viewer version into the bank's metadata by
 * reflection, and gives a licensed bank a fresh key pair. openNoWait sends the recent-file command
 * directly. The @After method closes every bank window, so each test starts with none.
 */
package app.ui.review;

import static app.ui.review.ViewerFixture.*;
import static org.junit.Assert.*;

import app.bank.BankLoader;
import app.bank.BankMetaData;
import app.bank.QuestionBank;
import app.bank.SampleBank;
import app.browser.util.AppPrefs;
import app.browser.util.SecurityUtil;
import app.browser.util.ViewerSupport;
import app.ui.AppMenuBar;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.security.KeyPair;
import java.util.Collections;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OpenCloseTest {
	// one for the class: the banks share their id and so the work folder the first one made
	@ClassRule public static TemporaryFolder tmp = new TemporaryFolder();

	/** The sample bank needing the viewer version given; licensed banks get a key pair and are saved encrypted. */
	String bank(String version, boolean licensed) throws Exception {
		QuestionBank b = SampleBank.create();
		// getMetaData and the version field are private, so reflection makes them reachable.
		Method m = QuestionBank.class.getDeclaredMethod("getMetaData");
		m.setAccessible(true);
		BankMetaData md = (BankMetaData) m.invoke(b);
		Field f = BankMetaData.class.getDeclaredField("minetsviewerversion");
		f.setAccessible(true);
		f.set(md, version);
		if (licensed) {
			KeyPair kp = SecurityUtil.generateKeyPair();
			md.setLicensed(true);
			md.setBankpublickey(SecurityUtil.encodeKey(kp.getPublic()));
			md.setBankprivatekey(SecurityUtil.encodeKey(kp.getPrivate()));
		}
		// Every bank is named b.ets inside a folder of its own; the canonical path compares equal
		// to the path shown in Recent Files, as the last test checks.
		String path = new File(tmp.newFolder(), "b.ets").getCanonicalPath();
		BankLoader.save(b, path, null);
		return path;
	}

	static void openNoWait(String path) {
		((AppMenuBar) app.getJMenuBar()).actionPerformed(new ActionEvent(app, 0, "rf:" + path));
	}

	static String labels(JTree tree) {
		// Breadth-first order lists the labels level by level, so sibling labels sit together in
		// the strings checked.
		return Collections.list(((DefaultMutableTreeNode) tree.getModel().getRoot()).breadthFirstEnumeration()).toString();
	}

	@After
	public void closeBanks() throws Exception {
		// Each window is closed through its default close action on the event thread, and the wait
		// ends when none are left.
		for (BankWindow w : bankWindows()) SwingUtilities.invokeAndWait(w::doDefaultCloseAction);
		waitFor(() -> bankWindows().isEmpty());
	}

	@Test
	public void fileOpenShowsTheBankWindowWithItsTreesAndGettingStarted() throws Exception {
		start();
		choose(new File(bank("1.0", false)));
		menu("Open ETS File");
		// A window whose controller is set has finished loading its bank.
		waitFor(() -> bankWindows().size() == 1 && bankWindows().get(0).controller != null);
		BankWindow bw = bankWindows().get(0);
		assertTrue(labels(bw.navigator.testView.getTree()).contains("Practice, Leitner Mode, Progress Report, All questions"));
		assertTrue(labels(bw.navigator.studyView.getTree()).contains("My Notes, Study References, URLs"));
		JTabbedPane tabs = bw.contentPane.tabs;
		assertEquals("Getting Started", tabs.getTitleAt(tabs.getSelectedIndex()));
		assertTrue(find(tabs, JTextPane.class, p -> true).getText().contains("Test View"));
	}

	/** Each bank is opened through the File menu's recent-file command; only those the rules let in get a window. */
	@Test
	public void theVersionGateTheLicenceCheckAndAFileThatIsNoBank() throws Exception {
		start();
		// 2.70 must open, while 3.67 and 4.0 must get the refusal, so the running viewer lies at
		// or above 2.70 and below 3.67.
		String[][] cases = {{"2.70", "open"}, {"3.67", "cannot be opened by the current version"},
				{"4.0", "cannot be opened by the current version"}};
		for (String[] c : cases) {
			String path = bank(c[0], false);
			seen.clear();
			if (c[1].equals("open")) {
				open(path);
				menu("Close ETS File");
				waitFor(() -> bankWindows().isEmpty());
			} else {
				openNoWait(path);
				assertTrue(c[0], waitForDialog("ETS Alert").contains(c[1]));
			}
		}
		seen.clear();
		// Cancel is queued for the licence dialog, so the licensed bank is not opened.
		reply("ETS License Acquisition", "Cancel");
		openNoWait(bank("1.0", true));
		assertTrue(waitForDialog("ETS Alert").contains("Unable to validate the license"));
		// The licence dialog comes up before the alert.
		assertTrue(seen.get(0).startsWith("ETS License Acquisition"));

		File text = tmp.newFile("notes.txt");
		Files.writeString(text.toPath(), "not a bank");
		// Both tries must give the same alert, so one failed open does not block the next.
		for (int i = 0; i < 2; i++) { // a failed file can be tried again
			seen.clear();
			openNoWait(text.getPath());
			assertTrue(waitForDialog("ETS Alert").contains("is either corrupt or is not a valid ETS Question Bank file"));
			Thread.sleep(500);
		}
		assertTrue(bankWindows().isEmpty());
	}

	@Test
	public void closeReopenFromRecentFilesExitAndTheNextStartReopensAllAndRestoresTheWindow() throws Exception {
		String a = bank("1.0", false), b = bank("1.0", false);
		open(a);
		menu("Close ETS File");
		waitFor(() -> bankWindows().isEmpty());
		SwingUtilities.invokeAndWait(() -> {
			JMenu recent = find(app.getJMenuBar().getMenu(0).getPopupMenu(), JMenu.class, k -> "Recent Files".equals(k.getText()));
			// The bank just closed heads Recent Files, listed by its full path.
			assertEquals(a, recent.getItem(0).getText());
			recent.getItem(0).doClick();
		});
		waitFor(() -> bankWindows().size() == 1 && bankWindows().get(0).controller != null);
		open(b);
		Rectangle place = new Rectangle(40, 30, 700, 500);
		SwingUtilities.invokeAndWait(() -> app.setBounds(place));

		exitBy(() -> menu("Exit"));
		// Exit leaves both open banks' paths in the stored preference that the next start reads.
		String stored = ViewerSupport.settings.prefs.get(AppPrefs.openFileNames, "");
		assertTrue(stored, stored.contains(a) && stored.contains(b));

		restart();
		waitFor(() -> bankWindows().size() == 2 && bankWindows().stream().allMatch(w -> w.controller != null));
		List<String> paths = List.of(bankWindows().get(0).getReport().getFullFilePathWithExtension(),
				bankWindows().get(1).getReport().getFullFilePathWithExtension());
		assertTrue(paths.toString(), paths.containsAll(List.of(a, b)));
		// The bounds set before exit come back after the restart.
		assertEquals(place, app.getBounds());
	}
}
