/*
 * Base controller for a viewer that shows files in internal HTML frames: subclasses open files,
 * and this class tracks the open and active frames and runs the tool dialogs. As a listener on
 * each frame, it records the frame when it is activated and unregisters it when it is closing. On
 * exit it saves the open frames' file paths to preferences as a '|'-joined list, which
 * openRecentFiles reads back later. It also builds the help panel.
 */
package app.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashSet;

import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

import app.browser.util.AppPrefs;
import app.browser.util.ViewerSupport;

public abstract class ViewerController implements ActionListener, InternalFrameListener{
	public final ViewerFrame parent;
	protected final ArrayList openFrames = new ArrayList();
	protected volatile AppPrefs settings = ViewerSupport.settings;
	protected JEditorPane helpPane;
	protected JScrollPane helpScroll;
	protected final JPanel helpPanel = new JPanel();
	/**
	 * Set on activation and cleared when that frame closes; null when no frame is active.
	 */
	protected volatile HtmlInternalFrame activeFrame;


	/**
	 * Lets exit start its shutdown thread only once.
	 */
	private boolean closing = false;

	public ViewerController(ViewerFrame parent) {
		this.parent = parent;
		initHelp();
	}

	/**
	 * Open previously opened files.
	 */
	public void openRecentFiles() {
		new Thread() {
			public void run() {
				// exit writes '|' before each path, so the first entry is empty; blank entries are
				// skipped. A file that fails to open is reported, and the next one is still tried.
				String[] files = settings.prefs.get(AppPrefs.openFileNames, "").split("\\|");
				for(String path : files) {
					if(path.trim().length() > 0) {
						try {
							openFile(path.trim(), null);
						} catch(Exception e) {
							JOptionPane.showMessageDialog(parent, "Unable to open file : " + path + " because of exception : " + e.getMessage(), "ETS Alert", JOptionPane.ERROR_MESSAGE);
						}
					}
				}
			}

		}.start();
	}


	public abstract void openFile(String path, String title) throws Exception;

	public void initHelp()
	{
		helpPane = ComponentFactory.createHtmlEditorPane();
		try
		{
			helpPane.setContentType("text/html");
			// Every hyperlink listener already on the pane is removed before the help page loads.
			HyperlinkListener[] listeners = helpPane.getHyperlinkListeners();
			if (listeners != null)
			{
				for (HyperlinkListener listener : listeners)
					helpPane.removeHyperlinkListener(listener);
			}
			try
			{
				// help.html is resolved relative to the settings object's class; on failure, the
				// exception text is shown instead.
				helpPane.setPage(settings.getClass().getResource("help.html"));
			}
			catch (Exception ex)
			{
				helpPane.setText(ex.toString());
			}

			helpPane.setEditable(false);
			helpScroll = new JScrollPane(helpPane);
			helpPanel.setLayout(new BorderLayout());
			helpPanel.add(helpScroll);
			helpPanel.setPreferredSize(new Dimension(600, 600));
		}
		catch (Exception e)
		{
			// Only logged, so the controller is still built, possibly with an incomplete help
			// panel.
			System.out.println("Recovering from exception while creating Help. May fail later. Contact support with the exception.");
			e.printStackTrace();
		}
	}

	public void closeActiveFrame() {
		if (activeFrame!=null) {
			// The frame closes before it is unregistered, and the reference is cleared so it isn't
			// closed again.
			activeFrame.onClose();
			removeFrame(activeFrame);
			activeFrame = null;
		}
	}

	public void showHelp() {
		DialogUtil.showDialogWithLabel(ViewerFrame.instance, helpPanel,
				"ETS Help", null, null);
	}

	public void setProxy()
	{
		String oldProxy = ViewerSupport.settings.prefs.get("proxyhostport", "");
		String newProxy = JOptionPane.showInputDialog(ViewerFrame.instance,
				"Please enter your proxy server information (proxyhost:port:userid:pwd) " +
				"e.g. webproxy.mycompany.com:8080:johndoe:1234...",
			oldProxy);

		// Cancel leaves the setting unchanged; a blank entry or the prompt's sample value removes
		// it.
		if (newProxy == null) return;
		if (newProxy.trim().length() == 0 ||
				newProxy.trim().equalsIgnoreCase("webproxy.mycompany.com:8080"))
		{
			ViewerSupport.settings.prefs.remove("proxyhostport");
			ViewerSupport.loadProxySettings();
		}
		else
		{
			int pos = newProxy.indexOf("://");
			if (pos != -1)
				newProxy = newProxy.substring(pos + 3);
			int hostEnd = newProxy.indexOf(':');
			if (hostEnd != -1)
				newProxy = newProxy.substring(0, hostEnd).toLowerCase() + newProxy.substring(hostEnd);
			else
				newProxy = newProxy.toLowerCase();
			String[] comps = newProxy.split(":");
			String error = null;
			int port = -1;
			// Host and port are required, and the port must parse as an integer. The parsed port
			// only serves this check, since the whole string is stored.
			if (comps.length < 2)
				error = "Proxy name must be in this format: hostname:portnumber:userid:pwd e.g. webproxy.mycompany.com:8080:johndoe:1234";
			else
			{
				try {
					port = Integer.parseInt(comps[1]);
				}
				catch (Exception e)
				{
					error = "Port number must be an integer.";
				}
			}

			if (error != null)
			{
				JOptionPane.showMessageDialog(ViewerFrame.instance, error,
					"ETS Alert", JOptionPane.ERROR_MESSAGE);
			}
			else
			{
				ViewerSupport.settings.prefs.put("proxyhostport", newProxy);
				ViewerSupport.loadProxySettings();
			}
		}
	}

	public void internalFrameActivated(InternalFrameEvent e) {
		// The cast requires this listener to be added only to HtmlInternalFrame instances.
		activeFrame = ((HtmlInternalFrame)e.getSource());
	}

	public void internalFrameClosed(InternalFrameEvent e) {
	}

	public void internalFrameClosing(InternalFrameEvent e) {
		HtmlInternalFrame frame = (HtmlInternalFrame)e.getSource();
		removeFrame(frame);
		if (activeFrame==frame) activeFrame = null;
	}

	public void internalFrameDeactivated(InternalFrameEvent e) {
	}

	public void internalFrameDeiconified(InternalFrameEvent e) {
	}

	public void internalFrameIconified(InternalFrameEvent e) {
	}

	public void internalFrameOpened(InternalFrameEvent e) {
	}

	public void setFontSize() {
		String fontsize = JOptionPane.showInputDialog(ViewerFrame.instance,
				"Please enter a number by which you want to adjust " +
				"font size", "ETS Preferences", JOptionPane.INFORMATION_MESSAGE);
		if (fontsize != null && fontsize.trim().length() > 0)
		{
			try
			{
				// Stored as an increment that applies on the next start; non-numeric input is
				// reported and nothing is saved.
				int size = Integer.parseInt(fontsize.trim());
				settings.prefs.putInt("FONTSIZEINCR", size);
				JOptionPane.showMessageDialog(ViewerFrame.instance,
						"New font size will take effect next time you start the application.",
						"ETS Alert", JOptionPane.INFORMATION_MESSAGE);

			}
			catch (Exception e)
			{
				JOptionPane.showMessageDialog(ViewerFrame.instance,
						fontsize + " is not a valid number.", "ETS Alert", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	public void checkForUpdates() {
		try
		{
			// A reply starting with "true" means a newer version and "false" means up to date.
			// Anything else, null included, keeps the uncertain message, and every case offers to
			// open the download page.
			String resp = ViewerSupport.fetchUrl(ViewerFrame.instance.serverUrl + "?" +
			"cmd=checkforupdates&etsbankid=" + ViewerFrame.instance.productId+
			"&majorversion=" + ViewerFrame.majorVersion + "&minorversion=" +
			ViewerFrame.minorVersion);
			String msg = "Unable to determine whether there is a new version available " +
				"or not.\nYou may still download the latest version from " +
				ViewerFrame.instance.downloadUrl + "\nDo you want to do it now?";

			if (resp != null)
			{
				if (resp.startsWith("true"))
				{
					msg = "Yes, a new version of " + ViewerFrame.instance.productTitle + " is available.\n" +
						"Please replace your jar file with the new one from " + ViewerFrame.instance.downloadUrl + " .\n"+
						"Do you want to do it now?";
				}
				else if (resp.startsWith("false"))
				{
					msg = "You have the latest version of " + ViewerFrame.instance.productTitle + ".\n" +
						"Do you still want to go to " + ViewerFrame.instance.downloadUrl +
						" to get the latest version?";
				}
			}

			int res = JOptionPane.showConfirmDialog(ViewerFrame.instance, msg,
					"ETS Alert", JOptionPane.YES_NO_OPTION);
			if (res == JOptionPane.YES_OPTION)
				ViewerSupport.openUrl(ViewerFrame.instance.downloadUrl);
		}
		catch (Exception e)
		{
			// Fetch or dialog failures end here, with a hint to set the proxy.
			JOptionPane.showMessageDialog(ViewerFrame.instance,
					"Unable to check for updates. Cause : " + e.getMessage() + "\n" +
					"This could be because of several reasons. Most common reasons are:\n" +
					"Internet Connection is not available/accessible. (ETS Viewer uses default browser settings.)\n" +
					"Updates Server is down.\n\n" +
					"You should try setting the Proxy using Tools -> Proxy Setting menu.",
					"ETS Alert", JOptionPane.ERROR_MESSAGE );
		}

	}

	public void removeFrame(HtmlInternalFrame frame) {
		// Null is ignored; the listener is detached first so the frame's later events no longer
		// reach this controller.
		if (frame != null)
		{
			frame.removeInternalFrameListener(this);
			openFrames.remove(frame);
			parent.removeFrame(frame);
		}
	}

	public void exit() {
		if (closing) return;
		closing =true;

		new Thread() {
			public void run() {

				// A copy is iterated because removeFrame takes each frame out of openFrames; the
				// set keeps each path once even if several frames show the same file.
				ArrayList allFrames = new ArrayList(openFrames);
				HashSet<String> tree = new HashSet<String>(3);
				for (java.util.Iterator i = allFrames.iterator(); i.hasNext();)
				{
					try
					{
						HtmlInternalFrame frame = (HtmlInternalFrame)i.next();
						tree.add(frame.getReport().getFullFilePathWithExtension());
						frame.onClose();
						removeFrame(frame);
					} catch(Exception e) {e.printStackTrace();}
				}
				// Each path gets a '|' prefix, e.g. a and b give "|a|b" in set order.
				String allPaths = "";

				for (String path : tree) {
					allPaths = allPaths +"|"+path;
				}
				// Failures saving preferences or closing the parent are ignored so they don't stop
				// System.exit.
				try {
					settings.prefs.put( AppPrefs.openFileNames, allPaths );
				} catch(Exception e) {}
				try {
					parent.close();
				} catch(Exception e) {}
				System.exit(0);
			}
		}.start();
	}
}
