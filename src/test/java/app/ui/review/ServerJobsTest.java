/*
 * Exercises the viewer's network features against servers started in-process on free loopback
 * ports: viewer and bank update checks, discussion markers, average scores, dynamic tests and
 * online licensing. Setup runs once. It makes a key pair, writes both keys to a file the support
 * server reads for bank DYN1, stores an encrypted DYN1 in the folder the server serves, configures
 * the server through Properties, and sets updateServerUrl before starting the viewer, so the
 * viewer's startup update check reaches this server. bank builds sample banks whose metadata
 * points at the server, setting private fields by reflection through field, and save names each
 * file after its bank id. message, text and doubleClick wait on the desktop and drive it as a user
 * would.
 */
package app.ui.review;

import static app.ui.review.ViewerFixture.*;
import static org.junit.Assert.*;

import app.bank.BankDocument;
import app.bank.BankLoader;
import app.bank.BankMetaData;
import app.bank.Question;
import app.bank.QuestionBank;
import app.bank.QuestionSelection;
import app.bank.SampleBank;
import app.browser.util.SecurityUtil;
import app.progress.TestAttempt;
import app.ui.AppMenuBar;
import app.ui.ViewerFrame;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.security.KeyPair;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JDesktopPane;
import javax.swing.JEditorPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.BadLocationException;
import javax.swing.tree.TreePath;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import server.LicenseServer;
import server.SupportServer;

/** The viewer's jobs against the stand-in servers (stubs/server), each started on a free loopback port. */
public class ServerJobsTest {
	@ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Shared by every test: the server, its servlet address and the key pair that encrypted banks
	 * and the key file use.
	 */
	static SupportServer support;
	static String supportUrl;
	static KeyPair keys;

	@BeforeClass
	public static void startSupportServerAndViewer() throws Exception {
		keys = SecurityUtil.generateKeyPair();
		File keyFile = tmp.newFile("keys.key");
		// The private key is written first and the public key second, each as one UTF string.
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(keyFile))) {
			out.writeUTF(SecurityUtil.encodeKey(keys.getPrivate()));
			out.writeUTF(SecurityUtil.encodeKey(keys.getPublic()));
		}
		File served = tmp.newFolder("served");
		save(bank("DYN1", true), served); // the server chooses dynamic tests from its own copy
		Properties p = new Properties();
		p.setProperty("banks", served.getPath());
		p.setProperty("latest.etsviewer", "3.67");
		p.setProperty("latest.UPD1", "1.1");
		p.setProperty("key.DYN1", keyFile.getPath());
		// Topics are separated by ";" and the question id comes first in each; they mark S.2 and
		// S.5 of DIS1 as discussed, which the discussion test expects.
		p.setProperty("topics.DIS1", "S.2:ann:Why fourteen;S.5:bob:Loops");
		// Port 0 lets the system pick a free port; getPort gives the one actually bound.
		support = SupportServer.start(0, p);
		supportUrl = "http://127.0.0.1:" + support.getPort() + "/ETSServer/ETSServlet";
		// Must be set before start(), since the viewer checks for updates as it starts.
		System.setProperty("updateServerUrl", supportUrl);
		start();
	}

	/** The sample bank as id with its serverurl at the support server and the metadata fields ("name=value"), keys if encrypted. */
	public static QuestionBank bank(String id, boolean encrypted, String... fields) throws Exception {
		QuestionBank b = SampleBank.create();
		// Passing null only reads the field, here the bank's metadata object.
		BankMetaData md = (BankMetaData) field(b, "metaData", null);
		md.setBankid(id);
		field(md, "serverurl", supportUrl);
		if (encrypted) {
			md.setBankpublickey(SecurityUtil.encodeKey(keys.getPublic()));
			md.setBankprivatekey(SecurityUtil.encodeKey(keys.getPrivate()));
		}
		// Each field is split at its first '=', so a value holding '=' stays whole;
		// "minorversion=1" sets minorversion to "1".
		for (String kv : fields) field(md, kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
		return b;
	}

	/** Sets the field unless value is null (a boolean one from "true"), then reads it. */
	static Object field(Object bean, String name, String value) {
		Class<?> c = bean.getClass();
		while (Arrays.stream(c.getDeclaredFields()).noneMatch(f -> f.getName().equals(name))) c = c.getSuperclass();
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			// Only boolean fields are converted, from the text; every other field is given the
			// string as is.
			if (value != null) f.set(bean, f.getType() == boolean.class ? (Object) Boolean.valueOf(value) : value);
			return f.get(bean);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	public static String save(QuestionBank b, File dir) throws Exception {
		// The file is named after the bank id, e.g. DYN1.ets, which the server's served folder
		// relies on.
		String path = new File(dir, ((BankMetaData) field(b, "metaData", null)).getBankid() + ".ets").getPath();
		BankLoader.save(b, path, null);
		return path;
	}

	/** Waits for an "Important Message" frame that says text. */
	static void message(String text) throws Exception {
		// Internal frames of the main window's desktop are checked on each poll until a matching
		// message is up.
		waitFor(() -> Arrays.stream(((JDesktopPane) app.getContentPane()).getAllFrames())
				.anyMatch(f -> "Important Message".equals(f.getTitle()) && text(find(f, JEditorPane.class, e -> true)).contains(text)));
	}

	/** The text a pane shows, without its markup. */
	static String text(JEditorPane p) {
		try {
			// Reads the document text without markup and collapses whitespace, so a phrase matches
			// even across line breaks.
			return p.getDocument().getText(0, p.getDocument().getLength()).replaceAll("\\s+", " ");
		} catch (BadLocationException e) {
			throw new AssertionError(e);
		}
	}

	/** Double-clicks the tree's row with that label, as the user does. */
	static void doubleClick(JTree tree, String label) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// Expanding adds rows while the loop runs; getRowCount is read again on each pass, so
			// nested rows are expanded too.
			for (int r = 0; r < tree.getRowCount(); r++) tree.expandRow(r);
			for (int r = 0; r < tree.getRowCount(); r++) {
				TreePath p = tree.getPathForRow(r);
				if (label.equals(p.getLastPathComponent().toString())) {
					tree.setSelectionPath(p);
					Rectangle b = tree.getRowBounds(r);
					// A click count of 2 makes the tree handle a double-click on the selected row;
					// posting it later lets this event-thread task finish before any dialog the
					// double-click opens.
					SwingUtilities.invokeLater(() -> tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, b.x + 2, b.y + 2, 2, false)));
					return;
				}
			}
			// Reached only when no row has that label.
			throw new AssertionError("no row " + label);
		});
	}

	@Test
	public void viewerAndBankUpdateChecksFollowTheVersionsAndTheUpdatedBankReopensFromTheNewFile() throws Exception {
		// the viewer (3.66) asks the address of updateServerUrl, whose latest is 3.67: at its start and from the menu
		message("A new version of ETS Viewer is available");
		reply("Yes, a new version of ETS Viewer", "No");
		menu("Check For ETS Viewer Update");
		waitForDialog("Yes, a new version of ETS Viewer");
		// Raising the viewer's own minor version to the server's latest makes the check report it
		// is up to date; finally restores it for the other tests.
		ViewerFrame.minorVersion = 67;
		try {
			reply("You have the latest version of ETS Viewer", "No");
			menu("Check For ETS Viewer Update");
			waitForDialog("You have the latest version of ETS Viewer");
		} finally {
			ViewerFrame.minorVersion = 66;
		}

		// bank 1.0 whose server knows 1.1, served from its updateurl
		String updateurl = "updateurl=http://127.0.0.1:" + support.getPort() + "/files/UPD1.ets";
		// The local bank is version 1.0; the served copy below, in the folder the server serves,
		// has minor version 1.
		String path = save(bank("UPD1", false, updateurl), tmp.newFolder());
		save(bank("UPD1", false, updateurl, "minorversion=1"), new File(tmp.getRoot(), "served"));
		BankWindow bw = open(path);
		message("A new version of this ETS Question Bank is available"); // the window's own check, 10 s after opening
		reply("Yes, a newer version", "Yes");
		menu("Check for Question Bank Update");
		// The update replaces the bank file at path, so reopening it reads minor version 1 and the
		// next check finds nothing newer.
		waitForDialog("Update successful");
		SwingUtilities.invokeAndWait(bw::doDefaultCloseAction);

		bw = open(path);
		assertEquals("1", bw.bankMetaData.getMinorversion());
		menu("Check for Question Bank Update");
		waitForDialog("You have the latest version of this ETS QuestionBank");
	}

	@Test
	public void questionsUnderDiscussionOnTheServerAreMarkedAfterOpening() throws Exception {
		BankWindow bw = open(save(bank("DIS1", false), tmp.newFolder()));
		// Raw map from question id to question, as the bank holds it.
		Map qs = (Map) bw.bank.getQuestions().getValue();
		waitFor(() -> ((Question) qs.get("S.2")).isHasBeenDiscussed()); // 8 s after opening
		assertTrue(((Question) qs.get("S.5")).isHasBeenDiscussed());
		assertFalse(((Question) qs.get("S.1")).isHasBeenDiscussed());
		// the question window marks its Discuss button
		reply("Language Basics  :  Hard", w -> {});
		type("Please enter the Question ID", "S.2");
		menu("View Question");
		waitFor(() -> bw.controller.testWindow != null && bw.controller.testWindow.isShowing());
		// A discussed question's Discuss button carries a bold asterisk.
		assertEquals("<html>Discuss<b>*</b></html>", bw.controller.testWindow.buttonPanel.discussButton.getText());
		SwingUtilities.invokeAndWait(bw.controller.testWindow::dispose);
	}

	@Test
	public void averageScoresTabShowsTheServersAverageAndSubmitScoresAddsOne() throws Exception {
		// Submits one score for AVG1 straight to the server, so it starts with 1 submission
		// averaging 60.
		new URL(supportUrl + "?cmd=getavgscores&xcmd=submitscores&bankid=AVG1&avgscore=60&examscore=70").openStream().close(); // another user's
		BankWindow bw = open(save(bank("AVG1", false), tmp.newFolder()));
		// A local score of 80 gives the Submit link something to send.
		bw.bankStore.getProgressReport().addScoreNew(new Date(), null, 80, "Standard Tests", "Test 1", "first try");
		doubleClick(bw.navigator.testView.tree, "Average Scores");
		waitFor(() -> find(bw.contentPane, JEditorPane.class, p -> text(p).contains("Scores submitted: 1 Average test score: 60.0%")) != null);
		JEditorPane page = find(bw.contentPane, JEditorPane.class, p -> text(p).contains("Submit your scores"));
		type("Real Exam Score", "90");
		SwingUtilities.invokeLater(() -> page.fireHyperlinkUpdate(new HyperlinkEvent(page, HyperlinkEvent.EventType.ACTIVATED, null, "http://submitscores")));
		assertTrue(waitForDialog("Your scores have been recorded").contains("2 submitted"));
	}

	@Test
	public void dynamicTestDownloadsItsQuestionsAndEvaluatingUploadsTheResult() throws Exception {
		QuestionBank b = bank("DYN1", true);
		QuestionSelection dyn = new QuestionSelection();
		dyn.setType(QuestionSelection.DYNAMIC);
		dyn.setEnvname("Practice");
		dyn.setName("From the server");
		dyn.setUseserverurl(true);
		// Two parameters, split by ';' with fields split by '|': 2 questions, and section
		// Expressions, which the assertions below check.
		dyn.setOnlineparams("noq|Number of questions|Parameters|int|2|true;section|Section|Parameters|string|Expressions|false");
		((List) b.getTestcriteria().get("Practice")).add(dyn);
		BankWindow bw = open(save(b, tmp.newFolder()));
		Window[] test = new Window[1];
		reply("Test Overview", w -> test[0] = w);
		doubleClick(bw.navigator.testView.tree, "From the server");
		waitForDialog("Dynamic Test Details");
		waitFor(() -> test[0] != null);
		QuestionFrame qf = (QuestionFrame) test[0];
		// The server's choice: 2 questions, both from section Expressions.
		String[] qids = ((TestAttempt) qf.attempt).getQids();
		assertEquals(2, qids.length);
		for (String qid : qids) assertTrue(qid, qid.equals("S.3") || qid.equals("S.4")); // section Expressions

		click(qf, "Evaluate Test");
		waitFor(() -> !support.getResults("DYN1").isEmpty());
		Map<String, String> stored = support.getResults("DYN1").get(0);
		// The server stores the test name as environment and selection joined by '|', and a score
		// of 0 for the unanswered test.
		assertEquals("Practice|From the server", stored.get("testname"));
		assertEquals("0", stored.get("score"));
	}

	@Test
	public void aLicensedBankAsksForALicenceTheServerRefusesAndDoesNotOpen() throws Exception {
		LicenseServer licences = LicenseServer.start(0);
		File dir = tmp.newFolder();
		for (String id : new String[] {"LIC1", "LIC2TRIAL"}) {
			String path = new File(dir, id + ".ets").getPath(); // made as the README makes a licensed sample
			// Each argument is a name=value setting for the generated bank; reading the file back
			// below confirms passpercent was applied.
			SampleBank.main(new String[] {path, "bankid=" + id, "licensed=true", "onlinelicensing=true", "passpercent=70",
					"licenseurl=http://127.0.0.1:" + licences.getPort() + "/license", "bankpublickey=" + SecurityUtil.encodeKey(keys.getPublic()),
					"licenseparams=Name=Your name<Ann>;E-mail=Your e-mail<ann@example.org>"});
			assertEquals(70, ((BankMetaData) new BankDocument(path, false, null, 3, 67).getBankMetaData().getValue()).getPasspercent());
			Window[] dialog = new Window[1];
			// The licence dialog's handler presses Download License, which the server refuses; the
			// dialog is kept so it can be cancelled afterwards.
			reply("ETS License Acquisition", w -> {
				dialog[0] = w;
				click(w, "Download License");
			});
			reply("emergency trial session", "No"); // the trial offer is declined: its 10-minute session is not started
			((AppMenuBar) app.getJMenuBar()).actionPerformed(new ActionEvent(app, 0, "rf:" + path));
			waitForDialog("No licence is issued here for question bank " + id);
			click(dialog[0], "Cancel");
			Object files = field(app, "controller", null);
			// Waits until the controller's loadingBank is null, so the next bank's dialogs do not
			// mix with this one's.
			waitFor(() -> field(files, "loadingBank", null) == null); // the opening has ended
		}
		// After both banks, both refusal messages must have appeared: one asking to contact the
		// provider, and one offering the trial that was declined.
		waitForDialog("Unable to validate the license. Please contact the ETS Question Bank Provider.");
		waitForDialog("Unable to validate the license. Would you like to have a quick 10 minute emergency trial session?");
		// Neither licensed bank may have opened a window.
		for (BankWindow bw : bankWindows()) assertFalse(bw.bankId.startsWith("LIC"));
	}
}
