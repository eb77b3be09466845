package app.ui.review;

import app.browser.util.ViewerSupport;
import app.ui.AppMenuBar;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JDesktopPane;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreePath;

/**
 * Test support: starts the viewer as MainR does, opens banks through its File menu and answers
 * the modal dialogs it shows, as a user would. Every dialog's text is kept in {@link #seen}.
 */
public class ViewerFixture {
	public static ViewerApp app;
	/** Title and text of every dialog shown so far, in order. */
	public static final List<String> seen = Collections.synchronizedList(new ArrayList<>());
	static final List<Object[]> replies = Collections.synchronizedList(new ArrayList<>());
	static final Map<Window, Boolean> handled = Collections.synchronizedMap(new WeakHashMap<>());

	/** Starts the viewer with fresh preferences (the user has opened banks before: no first-start hint). */
	public static synchronized ViewerApp start() throws Exception {
		if (app != null) return app;
		ViewerSupport.settings = AppPreferences2.getInstance();
		ViewerSupport.settings.prefs.clear();
		ViewerSupport.settings.prefs.putBoolean("fods", true);
		answerDialogsFromNowOn();
		ViewerApp.osName = System.getProperty("os.name"); // as MainR sets it
		app = new ViewerApp(null, null);
		return app;
	}

	static Thread answerer;

	/** Starts the thread that answers the dialogs. */
	public static synchronized void answerDialogsFromNowOn() {
		if (answerer != null) return;
		answerer = new Thread(ViewerFixture::answerDialogs, "dialog answerer");
		answerer.setDaemon(true);
		answerer.start();
	}

	/** Starts the viewer again, as its next start after an exit, keeping the preferences. */
	public static synchronized ViewerApp restart() {
		app.dispose();
		app = new ViewerApp(null, null);
		return app;
	}

	public interface Step {
		void run() throws Exception;
	}

	/** Runs the step, which ends the viewer, and waits for its System.exit; that is refused, so the test JVM lives on. */
	public static void exitBy(Step step) throws Exception {
		boolean[] exited = {false};
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission p) {}

			public void checkExit(int status) {
				exited[0] = true;
				throw new SecurityException("the test refuses System.exit");
			}
		});
		try {
			step.run();
			waitFor(() -> exited[0]);
		} finally {
			System.setSecurityManager(null);
		}
	}

	/**
	 * The next dialog whose title or text holds textPart is answered by the action;
	 * others get OK (or Yes).
	 */
	public static void reply(String textPart, Consumer<Window> action) {
		replies.add(new Object[] {textPart, action});
	}

	/** The next dialog whose title or text holds textPart is answered with the button. */
	public static void reply(String textPart, String button) {
		reply(textPart, w -> click(w, button));
	}

	/** The next dialog whose text holds textPart gets the text typed into its field, then OK. */
	public static void type(String textPart, String text) {
		reply(textPart, w -> {
			SwingUtilities.invokeLater(() -> find(w, JTextComponent.class, c -> c.isEditable()).setText(text));
			click(w, "OK");
		});
	}

	/** The next file chooser picks the file. */
	public static void choose(File file) {
		reply("", w -> SwingUtilities.invokeLater(() -> {
			JFileChooser fc = find(w, JFileChooser.class, c -> true);
			fc.setSelectedFile(file);
			fc.approveSelection();
		}));
	}

	/** Opens the bank through the File menu's recent-file command and waits for its window. */
	public static BankWindow open(String path) throws Exception {
		start();
		List<BankWindow> before = bankWindows();
		((AppMenuBar) app.getJMenuBar()).actionPerformed(new ActionEvent(app, 0, "rf:" + path));
		waitFor(() -> added(before) != null && added(before).controller != null);
		return added(before);
	}

	/** Clicks the menu item with that caption. */
	public static void menu(String caption) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			JMenuBar bar = app.getJMenuBar();
			for (int i = 0; i < bar.getMenuCount(); i++) {
				JMenuItem item = find(bar.getMenu(i).getPopupMenu(), JMenuItem.class, k -> caption.equals(k.getText()));
				if (item != null) {
					item.doClick();
					return;
				}
			}
			throw new AssertionError("no menu item " + caption);
		});
	}

	public static List<BankWindow> bankWindows() {
		List<BankWindow> list = new ArrayList<>();
		for (JInternalFrame f : ((JDesktopPane) app.getContentPane()).getAllFrames())
			if (f instanceof BankWindow) list.add((BankWindow) f);
		return list;
	}

	/** The bank window that is not among those (the desktop lists its frames front to back, not in order of opening). */
	static BankWindow added(List<BankWindow> before) {
		for (BankWindow w : bankWindows()) if (!before.contains(w)) return w;
		return null;
	}

	public static void waitFor(BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out; dialogs seen: " + seen);
			Thread.sleep(50);
		}
		SwingUtilities.invokeAndWait(() -> {});
	}

	/** Waits for a dialog whose title or text holds textPart to have been shown, and returns its text. */
	public static String waitForDialog(String textPart) throws Exception {
		String[] found = new String[1];
		waitFor(() -> {
			synchronized (seen) {
				for (String s : seen) if (s.contains(textPart)) found[0] = s;
			}
			return found[0] != null;
		});
		return found[0];
	}

	/**
	 * Waits for a showing dialog whose title holds titlePart, once the answerer has seen it
	 * (reply(titlePart, w -> {}) leaves it to the caller).
	 */
	public static Dialog dialog(String titlePart) throws Exception {
		Dialog[] found = new Dialog[1];
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof Dialog && w.isShowing() && handled.containsKey(w) && String.valueOf(((Dialog) w).getTitle()).contains(titlePart)) found[0] = (Dialog) w;
			return found[0] != null;
		});
		return found[0];
	}

	/** Selects the tree node and clicks the item with that caption in its popup menu. */
	public static void popup(TreeController tree, NavNode node, String caption) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			tree.getTree().setSelectionPath(new TreePath(node.getPath()));
			JMenuItem item = find(tree.createPopupMenu(node), JMenuItem.class, k -> caption.equals(k.getText()));
			if (item == null) throw new AssertionError("no popup item " + caption);
			item.doClick();
		});
	}

	/** Selects the tree node and presses Enter on it (as a double-click does). */
	public static void enter(TreeController tree, NavNode node) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			tree.getTree().setSelectionPath(new TreePath(node.getPath()));
			tree.keyTyped(new KeyEvent(tree.getTree(), KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '\n'));
		});
	}

	static void answerDialogs() {
		while (true) {
			try {
				Thread.sleep(100);
				for (Window w : Window.getWindows()) {
					// ConfirmDialog's modal windows are JWindows with OK and Cancel
					if (!(w instanceof Dialog || w instanceof JWindow && find(w, AbstractButton.class, k -> "OK".equals(k.getText())) != null) || !w.isShowing() || handled.containsKey(w)) continue;
					handled.put(w, true);
					String text = (w instanceof Dialog ? ((Dialog) w).getTitle() : "") + ": " + text(w);
					seen.add(text);
					Consumer<Window> action = null;
					synchronized (replies) {
						for (Object[] r : replies) {
							if (text.contains((String) r[0])) {
								action = (Consumer<Window>) r[1];
								replies.remove(r);
								break;
							}
						}
					}
					if (action != null) action.accept(w);
					else if (!click(w, "OK") && !click(w, "Yes")) SwingUtilities.invokeLater(w::dispose);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	static String text(Container c) {
		StringBuilder sb = new StringBuilder();
		for (Component k : c.getComponents()) {
			if (k instanceof JOptionPane) sb.append(((JOptionPane) k).getMessage()).append(' ');
			else if (k instanceof JLabel) sb.append(((JLabel) k).getText()).append(' ');
			else if (k instanceof JTextComponent) sb.append(((JTextComponent) k).getText()).append(' ');
			if (k instanceof Container) sb.append(text((Container) k));
		}
		return sb.toString();
	}

	/** Clicks the dialog's button with that caption; false if it has none. */
	public static boolean click(Container c, String caption) {
		AbstractButton b = find(c, AbstractButton.class, k -> caption.equals(k.getText()));
		if (b == null) return false;
		SwingUtilities.invokeLater(b::doClick);
		return true;
	}

	public static <T extends Component> T find(Container c, Class<T> type, java.util.function.Predicate<T> test) {
		for (Component k : c.getComponents()) {
			if (type.isInstance(k) && test.test(type.cast(k))) return type.cast(k);
			if (k instanceof Container) {
				T t = find((Container) k, type, test);
				if (t != null) return t;
			}
		}
		return null;
	}
}
