/*
 * Walks the Tools and Help menu commands through the fixture. The font-size and proxy prompts get
 * both bad and good input, and the stored preferences and the proxy are checked after each. The
 * show-answers option is switched on, the Help and About texts are read, and Clear Preferences is
 * confirmed before the main window is closed. after() clears the fixture's record of dialogs
 * first, so the "ETS" message it returns comes from that command alone.
 */
package app.ui.review;

import static app.ui.review.ViewerFixture.*;
import static org.junit.Assert.*;

import app.browser.util.AppPrefs;
import app.browser.util.ViewerSupport;

import java.awt.event.WindowEvent;
import java.net.InetSocketAddress;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class ToolsMenuTest {

	static String after(String caption) throws Exception {
		seen.clear();
		menu(caption);
		return waitForDialog("ETS");
	}

	@Test
	public void fontSizeProxyAnswersByDefaultHelpAboutAndClearPreferencesThenTheViewerStillCloses() throws Exception {
		start();
		Preferences prefs = ViewerSupport.settings.prefs;
		type("adjust font size", "big");
		assertTrue(after("Font Size").contains("big is not a valid number"));
		type("adjust font size", "3");
		assertTrue(after("Font Size").contains("take effect next time"));
		assertEquals(3, prefs.getInt("FONTSIZEINCR", 0));
		// Spaces around the number are trimmed, so 4 is stored.
		type("adjust font size", " 4 ");
		assertTrue(after("Font Size").contains("take effect next time"));
		assertEquals(4, prefs.getInt("FONTSIZEINCR", 0));

		type("proxy server information", "proxy.test:port");
		assertTrue(after("Proxy Settings").contains("Port number must be an integer"));
		// The fields are host, port, user and password separated by colons; the stored value has
		// the host in lower case.
		type("proxy server information", "Proxy.Test:3128:joe:pw");
		menu("Proxy Settings");
		waitFor(() -> ViewerSupport.proxy != null);
		assertEquals("proxy.test:3128:joe:pw", prefs.get("proxyhostport", ""));
		assertEquals(3128, ((InetSocketAddress) ViewerSupport.proxy.address()).getPort());
		type("proxy server information", "Proxy.Test:3128:Joe:PW"); // only the host is lower-cased
		menu("Proxy Settings");
		waitFor(() -> ViewerSupport.settings.prefs.get("proxyhostport", "").equals("proxy.test:3128:Joe:PW"));
		// An empty entry clears the proxy.
		type("proxy server information", "");
		menu("Proxy Settings");
		waitFor(() -> ViewerSupport.proxy == null);

		assertTrue(after("Show Answers By Default").contains("will now display answer and explanation"));
		assertTrue(ViewerApp.showAnswersByDefault);
		Preferences p = prefs;
		waitFor(() -> p.getBoolean("r_show_ans_by_default", false));

		assertTrue(after("Help").contains("Opening a bank"));
		assertTrue(after("About").contains("v3.66"));

		// The fixture's default Yes confirms the question.
		assertTrue(after("Clear Preferences").contains("Are you sure you want to clear all preferences?"));
		waitForDialog("All Preferences were deleted.");
		// prefs is read again from the settings after clearing, so the assertions check the node
		// now in use.
		prefs = ViewerSupport.settings.prefs;
		assertEquals(0, prefs.getInt("FONTSIZEINCR", 0));
		assertEquals("", prefs.get("proxyhostport", ""));
		// exitBy refuses the System.exit that closing triggers; the window's width is then
		// expected among the saved preferences.
		exitBy(() -> SwingUtilities.invokeLater(() -> app.dispatchEvent(new WindowEvent(app, WindowEvent.WINDOW_CLOSING))));
		assertEquals(app.getWidth(), prefs.getInt(AppPrefs.mainFrameWidth, 0));
	}
}
