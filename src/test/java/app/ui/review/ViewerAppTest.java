/*
 * Checks the viewer's main window as it starts: it becomes ViewerFrame.instance and shows File,
 * Tools and Help menus. The bank commands stay disabled until a bank window is added, while "Open
 * ETS File" is enabled from the start. item searches each menu's direct items for a caption and
 * fails the test when none matches.
 */
package app.ui.review;

import static org.junit.Assert.*;

import app.bank.BankDocument;
import app.bank.BankMetaData;
import app.browser.util.ViewerSupport;
import app.ui.ViewerFrame;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ViewerAppTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void startBuildsTheMainWindowWithBankItemsOffUntilABankIsOpen() throws Exception {
		// as MainR starts it, for a user who has opened a bank before (no first-start hint)
		ViewerSupport.settings = AppPreferences2.getInstance();
		ViewerSupport.settings.prefs.putBoolean("fods", true);
		ViewerApp app = new ViewerApp(null, null);
		app.serverUrl = "http://localhost:1/"; // its update check, a second after the start, stays here
		// The constructor registers the frame and shows it.
		assertSame(app, ViewerFrame.instance);
		assertTrue(app.isShowing());

		JMenuBar bar = app.getJMenuBar();
		List<String> menus = new ArrayList<>();
		for (int i = 0; i < bar.getMenuCount(); i++) menus.add(bar.getMenu(i).getText());
		assertEquals(List.of("File", "Tools", "Help"), menus);
		// These captions must all be disabled before a bank is open and all enabled once one is.
		String[] bankItems = {"New", "Open", "View Question", "Check for Question Bank Update", "Question Bank License Information"};
		for (String caption : bankItems) assertFalse(caption, item(bar, caption).isEnabled());
		assertTrue(item(bar, "Open ETS File").isEnabled());

		// A new bank in the temporary folder, given the bank id T1, is enough to enable the bank
		// items.
		BankDocument bank = new BankDocument(tmp.getRoot() + "/t.bank", true, null, 3, 66);
		((BankMetaData) bank.getBankMetaData().getValue()).setBankid("T1");
		BankWindow bw = new BankWindow(bank, tmp.newFolder().getPath());
		// addFrame runs on the event thread, and the menu states are read after it returns.
		SwingUtilities.invokeAndWait(() -> app.addFrame(bw));
		for (String caption : bankItems) assertTrue(caption, item(bar, caption).isEnabled());
		app.dispose();
	}

	/**
	 * Submenus are skipped and only each menu's direct components are searched; a missing caption
	 * fails with an AssertionError that names it.
	 */
	static JMenuItem item(JMenuBar bar, String caption) {
		for (int i = 0; i < bar.getMenuCount(); i++)
			for (Component c : bar.getMenu(i).getMenuComponents())
				if (c instanceof JMenuItem && !(c instanceof JMenu) && caption.equals(((JMenuItem) c).getText()))
					return (JMenuItem) c;
		throw new AssertionError("no item " + caption);
	}
}
