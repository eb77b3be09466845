/*
 * Base for the main application window: a frame whose content pane is a desktop of internal
 * frames, with helpers for file choosing, recent files and slide-in messages. The constructor
 * publishes itself as instance, installs the desktop, routes window closing to close(), starts a
 * background thread that checks for updates after one second and finally calls initialize().
 * close() saves the window bounds when the window is in its normal state, then asks the controller
 * to exit. controller, recentFilesManager and fileChooser are not assigned here, yet close,
 * addFrame, addRecentFile and the file choosers dereference them.
 */
package app.ui;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyVetoException;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JDesktopPane;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JScrollPane;
import javax.swing.ToolTipManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import app.browser.util.AppPrefs;
import app.browser.util.ViewerSupport;

/**
 * Application frame abstraction. Used to store components that are specific to the application.
 */
public abstract class ViewerFrame extends JFrame {

	/**
	 * The most recently created application frame.
	 */
	public volatile static ViewerFrame instance;
	/**
	 * Manages recently used files menu and history.
	 */
	protected volatile AppMenuBar recentFilesManager;
	/**
	 * Application controller; asked to exit when the frame is closed.
	 */
	protected volatile ViewerController controller;
	/**
	 * The desktop has all internal frames the user works on... e.g. document
	 * view
	 */
	protected volatile JDesktopPane desktop;
	/**
	 * Taken from ViewerSupport.settings in the constructor; holds the preferences for window
	 * bounds, recent files and last directories.
	 */
	protected volatile AppPrefs settings;
	/**
	 * Sent to the update check as decimal strings together with minorVersion.
	 */
	public volatile static int majorVersion = 1;
	public volatile static int minorVersion = 0;
	public static String buildDate = "20051107";
	public volatile JFileChooser fileChooser;
	/**
	 * The application version which is visible to the client.
	 */
	public static String version = "UNKNOWN";
	/**
	 * Makes close() run only once, even if several close events arrive.
	 */
	private boolean closing = false;
	// Update check
	public volatile String serverUrl = "https://support.vendor.example/ETSServer/ETSServlet";
	/**
	 * Sent with the version numbers to identify the product to the update server.
	 */
	public volatile String productId = "etsviewer";
	/**
	 * Shown in the update message text and opened by its download link.
	 */
	public volatile String downloadUrl = "https://vendor.example/etsviewer/etsviewer.jar";
	public volatile String productTitle = "ETS Viewer";

	/**
	 * Holds the most recently shown message so its link listener can hide it.
	 */
	volatile JInternalFrame messageFrame;
	/**
	 * Computed once at class load. Example: a 12-point default label font gives 1.2.
	 */
	static double scale = (new JLabel().getFont().getSize()/10.0);
	
	public ViewerFrame() {
		settings = ViewerSupport.settings;
		instance = this;
		desktop = new JDesktopPane();
		desktop.setDragMode(JDesktopPane.OUTLINE_DRAG_MODE);
		setContentPane(desktop);
		// Closing is left to close(), so bounds are saved and the controller decides how the
		// application exits.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				close();
			}
		});
		
		ToolTipManager.sharedInstance().setInitialDelay(200);
		// Checks for a new version after 1 second.
		new Thread() {

			// Runs off the event dispatch thread so the network call does not delay startup; any
			// exception, including a failed check, is swallowed.
			public void run() {
				try {
					Thread.sleep(1000);
					// checkForUpdate, and through showMessage the whole slide animation with its
					// sleeps, runs on this background thread.
					checkForUpdate();
				} catch (Exception e) {

				}
			}
		}.start();
		// Called last, after the update thread has started, so subclasses can extend
		// initialization.
		initialize();
	}
	
	public void close(){
		if(!closing){
			closing = true;
			//If it is not maximized/iconified, store the current size/location
			int state = getExtendedState();
			// Maximized or iconified bounds are not saved, so the remembered normal size and
			// position survive.
			if(state != Frame.MAXIMIZED_BOTH && state != Frame.MAXIMIZED_VERT
					&& state != Frame.ICONIFIED && state != Frame.MAXIMIZED_HORIZ) {
				settings.prefs.putInt(AppPrefs.mainFrameWidth, getSize().width);
				settings.prefs.putInt(AppPrefs.mainFrameHeight, getSize().height);
				settings.prefs.putInt(AppPrefs.mainFrameX, getLocation().x);
				settings.prefs.putInt(AppPrefs.mainFrameY, getLocation().y);
			}
			controller.exit();
		}
	}
	
	public void addFrame(HtmlInternalFrame jfn){
		// Attaches the recent-files manager as listener before showing; removeFrame detaches it
		// again.
		jfn.addInternalFrameListener(recentFilesManager);
		desktop.add(jfn);
		jfn.setVisible(true);
		try {
			// Selection gives the new frame focus; a veto is only printed.
			jfn.setSelected(true);
		}catch(PropertyVetoException pve){
			pve.printStackTrace();
		}
	}
	public void removeFrame(HtmlInternalFrame jfn){
		jfn.removeInternalFrameListener(recentFilesManager);
		jfn.setVisible(false);
		desktop.remove(jfn);
	}
	
	
	/**
	 * Slides the frame up from the bottom edge one pixel every 20 ms, holds it for 7 seconds,
	 * slides it back and hides it, blocking the caller throughout. Example: frame height 600 and
	 * message height 100 give bound 446, so 155 steps take about 3.1 s each way and about 13 s in
	 * total.
	 */
	public void slideInFrame(JInternalFrame jf) {
		// Measures the most recently created frame through instance, which is this frame while
		// only one exists.
		Dimension fs = instance.getSize();
		Dimension s = jf.getSize();
		
		int bound = fs.height - s.height-54;
		// The drag layer keeps the message above ordinary internal frames.
		desktop.add(jf, JLayeredPane.DRAG_LAYER);
		jf.setLocation(0, fs.height);
		jf.setVisible(true);
		for (int i = fs.height; i >= bound; i--) {
			try {
				jf.setLocation(0, i);
				Thread.sleep(20);
			} catch (Exception ex) {

			}
		}
		try {
			Thread.sleep(7000);
			for (int i = bound; i <= fs.height; i++) {
				jf.setLocation(0, i);
				Thread.sleep(20);
			}
			jf.setVisible(false);
		}catch(Exception ex) {
			
		}
	}

	
	/**
	 * Moves the file to the front of the stored semicolon list, drops its duplicates and keeps at
	 * most maxRecent entries. Example: stored a;b;c; and file b give b;a;c;.
	 */
	public void addRecentFile(String file) {
		String[] files = settings.prefs.get("recentfiles", "").split(";");
		int pos = -1;
		for (int i = 0; i < files.length; i++) {
			String string = files[i];
			if (string.trim().length() > 0 && string.equals(file)) {
				pos = i;
			}
		}
		// The menu is told only about files not already stored, so known files are not added to it
		// twice.
		if(pos==-1) recentFilesManager.addRecentFile(file, true);
		int count = 0;
		String recFiles = "";
		ArrayList<String> processed = new ArrayList<String>();
		processed.add(file);
		for (int i = 0; i < files.length; i++) {
			String string = files[i];
			if (string.trim().length() > 0 && !string.equals(file)) {
				processed.add(string);
			}
		}
		for (String s : processed) {
			count++;
			recFiles +=s+";";
			if(count==AppMenuBar.maxRecent) break;
		}
		settings.prefs.put("recentfiles", recFiles);
	}
	
	// Checks for a new version and, if one is available, shows a dismissable message.
	public void checkForUpdate(){
		try {
			// The first semicolon-separated field equal to true, in any letter case, means a newer
			// version exists; other answers show nothing.
			String response = ViewerSupport.checkForUpdates(serverUrl, productId, majorVersion+"",minorVersion+"");
			String[] parts = response.split(";");
			if("true".equalsIgnoreCase(parts[0])) {
				showMessage("<html><span style=\"font-family:verdana;font-size:10px;font-style:bold;color:#191970\">"+
						"A new version of "+productTitle +" is available. Please download the new version from "+downloadUrl+"<br>"+
						"<a href='http://downloadnewversion'>Get It Now</a>  <a href='http://no'>Cancel</a></span></html>", 
						new HyperlinkListener() {
					public void hyperlinkUpdate(HyperlinkEvent e) {
						if(e.getEventType()==HyperlinkEvent.EventType.ACTIVATED){
							messageFrame.setVisible(false);
							// Both links hide the message first; only the download link also opens
							// the download address.
							if("http://downloadnewversion".equals(e.getURL()+"")){
								ViewerSupport.openUrl(downloadUrl);
							}
						}
					}});
			}
		}catch(Exception e) {
			
		}
	}
	
	/**
	 * slideInFrame blocks until the animation ends, so the focus request thread starts only after
	 * the message has slid away.
	 */
	public void showMessage(String message, HyperlinkListener listener) {
		messageFrame = 
		new JInternalFrame("Important Message", false, true, false, false);
		ImageIcon ico = new ImageIcon(ComponentFactory.loadIconChecked("AboutETS.png", 1).getImage());
		messageFrame.setFrameIcon(ico);
		messageFrame.getContentPane().add(createMessagePane(listener, message));
		messageFrame.pack();
		slideInFrame(messageFrame);
		new Thread() {
			public void run() {
				ViewerFrame.this.requestFocus();
			}
		}.start();
	}
	
	/**
	 * Removes the hyperlink listener when the factory-made pane has exactly one, so only the given
	 * listener reacts to clicks; with zero or several none is removed.
	 */
	public JScrollPane createMessagePane(HyperlinkListener listener, String message){
		JEditorPane jep = ComponentFactory.createHtmlEditorPane();
		jep.setBorder(null);
		jep.setContentType("text/html");
		jep.setEditable(false);
		
		jep.setText(message);
		jep.setPreferredSize(new Dimension(298,67));
		HyperlinkListener[] hlis = jep.getHyperlinkListeners();
		if(hlis!=null && hlis.length==1) {
			jep.removeHyperlinkListener(hlis[0]);
		}
		if(listener!=null)jep.addHyperlinkListener(listener);
		JScrollPane jsp = ComponentFactory.createScrollPane(jep);
		jsp.setBorder(null);
		return jsp;
	}
	
	/**
	 * Starts from the path remembered under the key, and returns the canonical path of an existing
	 * regular file, storing it as the new remembered path. Cancel, a directory, a missing file or
	 * a path error returns null.
	 */
	public String chooseFilePath(AppPrefs.FileKey key){
		String fpath = settings.prefs.get(key+"."+"lastdir", "");
		if(!fpath.equals("")) {
			fileChooser.setSelectedFile(new File(fpath));
		}
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		int nRet = fileChooser.showOpenDialog(ViewerFrame.this);
		if (nRet == JFileChooser.APPROVE_OPTION) {
			String fileName = "";
			String query = "";
			File file = fileChooser.getSelectedFile();
			if (file.exists()) {
				if (file.isDirectory()) {
					return null;// Directories are not accepted.
				}
			} else {
				return null;
			}
			URL url = null;
			try {
				String path = file.getCanonicalPath();
				settings.prefs.put(key+"."+"lastdir", file
						.getCanonicalPath());
				return path;
			} catch (Exception ex) {
				return null;
			}
		} else {
			return null;// Don't do anything.
		}
		
	}
	
	/**
	 * Unlike chooseFilePath, a typed name that does not exist is returned as a File without
	 * updating the remembered path, while an existing directory still returns null.
	 */
	public File chooseFile(AppPrefs.FileKey key){
		String fpath = settings.prefs.get(key+"."+"lastdir", "");
		if(!fpath.equals("")) {
			fileChooser.setSelectedFile(new File(fpath));
		}
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		int nRet = fileChooser.showOpenDialog(ViewerFrame.this);
		if (nRet == JFileChooser.APPROVE_OPTION) {
			String fileName = "";
			String query = "";
			File file = fileChooser.getSelectedFile();
			if (file.exists()) {
				if (file.isDirectory()) {
					return null;// Directories are not accepted.
				}
			} else {
				return file;
			}
			URL url = null;
			try {
				settings.prefs.put(key+"."+"lastdir", file
						.getCanonicalPath());
				return file;
			} catch (Throwable t) {
				return null;
			}
		} else {
			return null;// Don't do anything.
		}
		
	}
	/**
	 * Scales the given size by the default label font size relative to 10.
	 */
	public static int scaled(int i) {
		// Truncates toward zero. Example: with scale 1.2, 100 becomes 120 and 7 becomes 8.
		return (int) (scale * i);
	}
	
	/**
	 * Loads proxy settings as the constructor's last step, before the update check wakes after its
	 * one-second delay.
	 */
	public void initialize(){
		ViewerSupport.loadProxySettings();
	}
}
