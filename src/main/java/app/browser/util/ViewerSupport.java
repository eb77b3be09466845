/*
 * Provides static helpers for a desktop viewer in four groups. File and folder pickers choose
 * between the AWT FileDialog and the Swing JFileChooser and remember the last folder per FileKey
 * under "<key>.lastdir" in the shared settings. Text helpers escape HTML and parse "///"-delimited
 * segments and <pre> blocks. Launchers open files and URLs through Desktop, with OS-specific
 * fallbacks. HTTP helpers read the shared proxy and timeout, and GET requests run on a daemon
 * FetchThread that callers wait on for at most 15 seconds. Static state (settings, proxy,
 * proxyAuthorization, desktop, browserCommands) is shared by all callers; settings must be
 * assigned before most preference methods run, and loadProxySettings reads it.
 */
package app.browser.util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import app.browser.util.AppPrefs.FileKey;

public class ViewerSupport {
	/**
	 * Connect timeout in milliseconds, passed to every URLConnection opened here. It is volatile
	 * so a change made by one thread is seen by the fetch threads.
	 */
	static volatile int CONNECTION_TIMEOUT = 45000;
	/**
	 * The same four entity strings that charEntities produces, so text escaped by wrapInPre passes
	 * the isEntity check inside isSafeMarkup.
	 */
	private static final String[] xmlEntities = new String[] { "&amp;", "&gt;", "&lt;", "&#47;" };
	/**
	 * Raw map keyed by Character; wrapInPre looks it up with a char that is autoboxed to
	 * Character, so the keys match.
	 */
	private static final HashMap charEntities = new HashMap();
	static {
		charEntities.put(new Character('&'), "&amp;");
		charEntities.put(new Character('>'), "&gt;");
		charEntities.put(new Character('<'), "&lt;");
		charEntities.put(new Character('/'), "&#47;");
	}
	static {
		try {
			// When the property is absent, Integer.parseInt(null) throws NumberFormatException,
			// and the empty catch keeps the 45000 default; a non-numeric value also keeps the
			// default.
			ViewerSupport.CONNECTION_TIMEOUT = Integer.parseInt(System.getProperty("CONNECTION_TIMEOUT"));
		} catch (Exception e) {
		}
		try {
			// Builds a throwaway chooser at class load, so a Swing setup that cannot create one
			// ends the process with exit status 1 before any picker is used.
			new JFileChooser(".");
		} catch (Exception e) {
			System.out.println("Unable to create JFileChooser because of " + e.getMessage() + ". Cannot continue");
			e.printStackTrace();
			System.exit(1);
		}
	}
	/**
	 * HTTP proxy used by every connection in this class; null means a direct connection. It is set
	 * by loadProxySettings.
	 */
	public static volatile Proxy proxy = null;
	/**
	 * Base64 of "user:pwd" for the proxy; postData is the only method here that sends it, as a
	 * Basic Proxy-Authorization header.
	 */
	public static volatile String proxyAuthorization = null;

	public static void loadProxySettings() {
		// Expects "host:port" or "host:port:user:pwd"; for example "h:8080:u:p" gives an HTTP
		// proxy at h, port 8080, with credentials "u:p". A value of three parts ignores the third,
		// a value with no colon throws ArrayIndexOutOfBoundsException, and a non-numeric port
		// throws NumberFormatException.
		String hostportuser = settings.prefs.get("proxyhostport", "");
		if (hostportuser == null || "".equals(hostportuser)) {
			proxy = null;
			proxyAuthorization = null;
		} else {
			String[] del = hostportuser.split(":");
			InetSocketAddress addr = new InetSocketAddress(del[0], Integer.parseInt(del[1]));
			proxy = new Proxy(Proxy.Type.HTTP, addr);
			if (del.length > 3) {//user:pwd is present
				proxyAuthorization = new String(SecurityUtil.encodeBase64((del[2] + ":" + del[3]).getBytes()));
			} else
				proxyAuthorization = null;
		}
	}

	public static String getSetting(String key, String defaultValue) {
		return settings.prefs.get(key, defaultValue);
	}

	public static void putSetting(String key, String value) {
		settings.prefs.put(key, value);
	}

	/**
	 * Returns the canonical path of an existing file, or null. The start folder comes from
	 * "<key>.lastdir" after canonicalisation; when that path is not a directory (a file, or a path
	 * that does not exist), its parent is used instead.
	 */
	public static String chooseFile(Component parent, FileKey key) {
		String prev = ".";
		if (settings != null)
			prev = settings.prefs.get(key + ".lastdir", ".");
		System.out.println("prev = " + prev);
		File cfile = new File(prev);
		try {
			cfile = cfile.getCanonicalFile();
			if (!cfile.isDirectory())
				cfile = cfile.getParentFile();
			System.out.println("cfile = " + cfile.getPath());
		} catch (Exception ex) {
			System.out.println("Exception file getting canonical file for " + prev);
			ex.printStackTrace();
			// Any failure to resolve the stored path falls back to the working directory.
			cfile = new File(".");
		}
		if (ViewerSupport.useAwtFileDialog())
			return chooseFileAwt(parent, key, cfile);
		else
			return chooseFileSwing(parent, key, cfile);
	}

	/**
	 * The dialog needs a Frame or a Dialog as owner, so the window ancestor of parent is used as
	 * whichever of the two it is. The method returns only an existing regular file, and stores
	 * that file's parent folder as the next start folder.
	 */
	public static String chooseFileAwt(Component parent, FileKey key, File cfile) {
		String filename = null;
		Frame fadialog = null;
		Window w = SwingUtilities.getWindowAncestor(parent);
		if (w instanceof Frame) {
			fadialog = (Frame) w;
		}
		Dialog f = null;
		if (w instanceof Dialog) {
			f = (java.awt.Dialog) w;
		}
		FileDialog chooser = null;
		if (fadialog != null) {
			chooser = new FileDialog(fadialog, "Please select a file", FileDialog.LOAD);
		} else {
			chooser = new FileDialog(f, "Please select a file", FileDialog.LOAD);
		}

		chooser.setDirectory(cfile.getPath());
		chooser.setVisible(true);
		filename = chooser.getDirectory() + File.separator + chooser.getFile();
		if (filename != null) {
			File file = new File(filename);
			// A name that does not exist falls through to null here, whereas pickFileAwt returns
			// such names.
			if (file.exists()) {
				if (file.isDirectory()) {
					JOptionPane.showMessageDialog(parent, "You need to select a file and not a folder/directory.", "ETS Alert", JOptionPane.ERROR_MESSAGE);
					return null;
				}
				File lastdir = null;
				try {
					if (file.getParentFile() != null) {
						lastdir = file.getParentFile();
						// The preference is written before the path is returned; an IOException
						// from either getCanonicalPath call makes the method return null.
						settings.prefs.put(key + ".lastdir", lastdir.getCanonicalPath());
					}
					return file.getCanonicalPath();
				} catch (Exception e) {
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * FILES_ONLY already keeps folders out, so the directory test is a second guard; unlike the
	 * AWT variant, it returns null without showing an alert.
	 */
	public static String chooseFileSwing(Component parent, FileKey key, File cfile) {
		JFileChooser dlg = new JFileChooser(cfile);
		dlg.setFileSelectionMode(JFileChooser.FILES_ONLY);
		if (dlg.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
			File file = dlg.getSelectedFile();
			if (file.exists()) {
				if (file.isDirectory()) {
					return null;
				}
				File lastdir = null;
				try {
					if (file.getParentFile() != null) {
						lastdir = file.getParentFile();
						settings.prefs.put(key + ".lastdir", lastdir.getCanonicalPath());
					}
					return file.getCanonicalPath();
				} catch (Exception e) {
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * Unlike chooseFile, this can return a File that does not exist, because both variants pass
	 * such names through. Only an existing selection is remembered, and it stores the selected
	 * file's own canonical path as lastdir, not its parent.
	 */
	public static File pickFile(Component parent, FileKey key) {
		String lastpath = ".";
		if (settings != null)
			lastpath = settings.prefs.get(key + ".lastdir", "");

		File selectedFile = null;
		if (ViewerSupport.useAwtFileDialog())
			selectedFile = pickFileAwt(parent, lastpath);
		else
			selectedFile = pickFileSwing(parent, lastpath);

		if (selectedFile != null) {
			if (selectedFile.exists()) {
				try {
					settings.prefs.put(key + ".lastdir", selectedFile.getCanonicalPath());
				} catch (Throwable t) {
				}
			}
		}
		return selectedFile;
	}

	public static File pickFileAwt(Component parent, String lastpath) {
		File selectedFile = null;
		Frame fadialog = null;
		Window w = SwingUtilities.getWindowAncestor(parent);
		if (w instanceof Frame) {
			fadialog = (Frame) w;
		}
		Dialog f = null;
		if (w instanceof Dialog) {
			f = (java.awt.Dialog) w;
		}
		FileDialog chooser = null;
		if (fadialog != null) {
			chooser = new FileDialog(fadialog, "Please select a file", FileDialog.LOAD);
		} else {
			chooser = new FileDialog(f, "Please select a file", FileDialog.LOAD);
		}

		chooser.setDirectory(lastpath);
		chooser.setVisible(true);
		// getFile() is null when the dialog is cancelled, which makes filename null and the result
		// null.
		String filename = chooser.getFile() == null ? null : chooser.getDirectory() + File.separator + chooser.getFile();
		if (filename != null) {
			File file = new File(filename);
			if (file.exists()) {
				if (file.isDirectory()) {
					selectedFile = null;
					JOptionPane.showMessageDialog(parent, "You need to select a file and not a folder/directory.", "ETS Alert", JOptionPane.ERROR_MESSAGE);
				} else {
					selectedFile = file;
				}

			} else {
				// A typed name that does not exist yet is returned as is.
				selectedFile = file;
			}
		}

		return selectedFile;
	}

	public static File pickFileSwing(Component parent, String lastpath) {
		File selectedFile = null;
		// JFileChooser is given "." in place of a missing or empty start path.
		if (lastpath == null || lastpath.equals(""))
			lastpath = ".";
		JFileChooser dlg = new JFileChooser(lastpath);
		dlg.setFileSelectionMode(JFileChooser.FILES_ONLY);
		if (dlg.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
			File file = dlg.getSelectedFile();
			if (file.exists()) {
				if (file.isDirectory()) {
					selectedFile = null;
				} else {
					selectedFile = file;
				}

			} else {
				selectedFile = file;
			}
		}
		return selectedFile;

	}

	/**
	 * Case-insensitive substring test, so "Mac OS X" matches, and so does any os.name that
	 * contains "mac".
	 */
	public static boolean isMacOs() {
		String name = System.getProperty("os.name", "");
		if (name.toLowerCase().indexOf("mac") > -1)
			return true;
		else
			return false;
	}

	/**
	 * Decides whether to use the AWT file dialog instead of Swing's
	 * JFileChooser.
	 *
	 * -DuseAWTFileDialog=true or -DuseAWTFileDialog=false forces the choice.
	 * Otherwise the AWT dialog is used on Mac.
	 *
	 * @return true or false based on whether AWT File Dialog should be used.
	 */
	public static boolean useAwtFileDialog() {
		// The value is trimmed and lowercased, so " TRUE " forces AWT; any value other than true
		// or false falls through to the OS test.
		String sprop = System.getProperty("useAWTFileDialog", "").trim().toLowerCase();
		if ("false".equalsIgnoreCase(sprop))
			return false;
		if ("true".equalsIgnoreCase(sprop))
			return true;
		if (isMacOs())
			return true;
		return false;
	}

	public static File pickDirectory(Component parent, FileKey key) {
		// settings is read without a null check, so this method needs settings to be assigned.
		// Only a selection that exists and is a directory is remembered.
		String lastpath = settings.prefs.get(key + ".lastdir", ".");
		File selectedFile = null;
		if (useAwtFileDialog())
			selectedFile = pickDirectoryAwt(parent, lastpath);
		else
			selectedFile = pickDirectorySwing(parent, lastpath);
		if (selectedFile != null) {
			if (selectedFile.exists() && selectedFile.isDirectory()) {
				try {
					settings.prefs.put(key + ".lastdir", selectedFile.getCanonicalPath());
				} catch (Throwable t) {

				}
			}
		}
		return selectedFile;
	}

	/**
	 * Opens at the given folder and neither reads nor updates the stored lastdir.
	 */
	public static File pickDirectoryAt(Component parent, FileKey key, String folder) {
		File selectedFile = null;
		if (useAwtFileDialog())
			selectedFile = pickDirectoryAwt(parent, folder);
		else
			selectedFile = pickDirectorySwing(parent, folder);
		return selectedFile;
	}

	public static File pickDirectorySwing(Component parent, String lastpath) {
		File selectedFile = null;
		if (lastpath == null || lastpath.equals(""))
			lastpath = ".";
		JFileChooser dlg = new JFileChooser(lastpath);
		// DIRECTORIES_ONLY lets the user approve only folders; a selection that does not exist is
		// still rejected and gives null.
		dlg.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (dlg.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
			File file = dlg.getSelectedFile();
			if (file.exists()) {
				if (file.isDirectory()) {
					selectedFile = file;
				}
			}
		}
		return selectedFile;
	}

	public static File pickDirectoryAwt(Component parent, String lastpath) {
		File selectedFile = null;
		Frame fadialog = null;
		Window w = SwingUtilities.getWindowAncestor(parent);
		if (w instanceof Frame) {
			fadialog = (Frame) w;
		}
		Dialog f = null;
		if (w instanceof Dialog) {
			f = (java.awt.Dialog) w;
		}
		FileDialog dirdialog = null;
		if (fadialog != null) {
			dirdialog = new FileDialog(fadialog, "Please select a folder", FileDialog.LOAD);
		} else {
			dirdialog = new FileDialog(f, "Please select a folder", FileDialog.LOAD);
		}
		// The dialog runs in LOAD mode, so the user picks an entry inside a folder; the result is
		// kept only when that entry is itself an existing directory, and other choices get an
		// alert and return null.
		dirdialog.setDirectory(lastpath);
		dirdialog.setVisible(true);
		String dirname = dirdialog.getFile() == null ? null : dirdialog.getDirectory() + File.separator + dirdialog.getFile();
		if (dirname != null) {
			File selFile = new File(dirname);
			if (selFile.exists()) {
				if (selFile.isDirectory()) {
					selectedFile = selFile;
				} else {
					JOptionPane.showMessageDialog(parent, "You need to select a folder/directory and not a file.", "ETS Alert", JOptionPane.ERROR_MESSAGE);
				}

			} else {
				JOptionPane.showMessageDialog(parent, "You need to select a valid folder/directory.", "ETS Alert", JOptionPane.ERROR_MESSAGE);
			}
		}
		return selectedFile;
	}

	/**
	 * Greedy match: the first <body> through the last </body>, case-insensitive and spanning
	 * lines.
	 */
	static Pattern bodyPattern = Pattern.compile("(<body>)(.*)(</body>)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	static Pattern htmlPattern = Pattern.compile("(<html>)(.*)(</html>)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * Reluctant match, so each <pre>...</pre> block is matched on its own rather than from the
	 * first opening tag to the last closing tag.
	 */
	static Pattern prePattern = Pattern.compile("(<pre>)(.*?)(</pre>)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	static Pattern imagePattern = Pattern.compile("img=(\\d+)");
	/**
	 * Matches a space that has another space right after it or right before it. Runs of two or
	 * more spaces therefore become one &nbsp; each, while a single space stays as is: "a  b"
	 * becomes "a&nbsp;&nbsp;b", and "a b" is unchanged.
	 */
	static Pattern spacePattern = Pattern.compile(" (?= )|(?<= ) ");
	static Pattern tabPattern = Pattern.compile("\\t");
	/**
	 * Captures the line ending so that "<br/>$1" keeps it; \r\n is tried first, so it counts as
	 * one break, not two.
	 */
	static Pattern newlinePattern = Pattern.compile("(\\r\\n|\\r|\\n)");
	static Pattern lineBreakPattern = Pattern.compile("(\\r\\n|\\r|\\n)");

	/**
	 * Joins the inner text of every <pre> block in order, with no separator, so
	 * "<pre>a</pre>x<pre>b</pre>" gives "ab". It returns null when there are no blocks or all of
	 * them are empty.
	 */
	public static String extractPreContent(String msg) {
		if (msg == null)
			return null;
		Pattern p = prePattern;
		Matcher m = p.matcher(msg);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			String body = m.group(2);
			sb.append(body);
		}
		if (sb.length() > 0)
			return sb.toString();
		else
			return null;
	}

	/**
	 * Both modes return markup, not plain text. Question text yields the inner body, else the
	 * inner html element, else the trimmed message. Other text goes through renderImageSegments,
	 * and if no segment is found the whole message is escaped with line breaks.
	 */
	public static String toPlainText(String msg, boolean forQuestionText) {
		if (msg == null)
			return "";
		msg = msg.trim();
		if (forQuestionText) {
			Pattern p = bodyPattern;
			Matcher m = p.matcher(msg);
			if (m.find())
				return m.group(2);
			p = htmlPattern;
			m = p.matcher(msg);
			if (m.find())
				return m.group(2);
			return msg;
		} else {
			// Passes a null bankid, which string concatenation writes as "null" in any image tag
			// produced.
			Object[] out = renderImageSegments(null, msg);
			if (Boolean.TRUE.equals(out[0])) {
				return (String) out[1];
			} else {
				return escapeHtmlWithBreaks((String) out[1]);
			}
		}
	}

	/**
	 * Returns {Boolean rendered, String}. The first pair of "///" markers is handled as a segment:
	 * text before it is escaped, and inside it each img=N becomes an img tag while any other text
	 * is left unescaped. A segment without img=N is escaped and wrapped in a monospace font. The
	 * rest is handled by recursion, and a tail without a complete pair is escaped. For example,
	 * "See ///img=7/// now" gives "See " + an img tag with imageid=7 + " now".
	 */
	public static Object[] renderImageSegments(String bankid, String text) {
		if (text == null)
			return new Object[] { Boolean.FALSE, "" };
		int imgIndex1 = text.indexOf("///");
		if (imgIndex1 == -1)
			return new Object[] { Boolean.FALSE, text };
		if (text.length() <= imgIndex1 + 3)
			return new Object[] { false, text };
		int imgIndex2 = text.indexOf("///", imgIndex1 + 3);
		if (imgIndex2 == -1)
			return new Object[] { Boolean.FALSE, text };

		StringBuilder sb = new StringBuilder();
		sb.append(escapeHtmlWithBreaks(text.substring(0, imgIndex1)));
		Matcher matcher = imagePattern.matcher(text.substring(imgIndex1 + 3, imgIndex2));
		if (matcher.find()) {
			sb.append(matcher.replaceAll("<img src=\"" + "http://image?bankid=" + bankid + "&imageid=$1\">"));
		} else {
			sb.append("<font face=\"monospace\">" + escapeHtmlWithBreaks(text.substring(imgIndex1 + 3, imgIndex2)) + "</font>");
		}
		//recurse
		if (text.length() > imgIndex2 + 3) {
			Object[] out = renderImageSegments(bankid, text.substring(imgIndex2 + 3));
			if (Boolean.TRUE.equals(out[0])) {
				sb.append((String) out[1]);
			} else {
				sb.append(escapeHtmlWithBreaks(text.substring(imgIndex2 + 3)));
			}
		}
		return new Object[] { true, sb.toString() };
	}

	/**
	 * Walks the text like renderImageSegments but drops each "///...///" segment and its markers
	 * without escaping anything: "a///x///b///y///c" gives "a", then the recursion on "b///y///c"
	 * gives "bc", so the result is "abc".
	 */
	public static Object[] stripImageSegments(String text) {
		StringBuilder sb = new StringBuilder();
		if (text == null)
			return new Object[] { Boolean.FALSE, "" };
		int imgIndex1 = text.indexOf("///");
		if (imgIndex1 == -1)
			return new Object[] { Boolean.FALSE, text };
		if (text.length() <= imgIndex1 + 3)
			return new Object[] { Boolean.FALSE, text };
		int imgIndex2 = text.indexOf("///", imgIndex1 + 3);
		if (imgIndex2 == -1)
			return new Object[] { Boolean.FALSE, text };

		sb.append(text.substring(0, imgIndex1));
		//recurse
		if (text.length() > imgIndex2 + 3) {
			Object[] out = stripImageSegments(text.substring(imgIndex2 + 3));
			if (Boolean.TRUE.equals(out[0])) {
				sb.append((String) out[1]);
			} else {
				sb.append(text.substring(imgIndex2 + 3));
			}
		}
		return new Object[] { true, sb.toString() };
	}

	/**
	 * Removes each <pre>...</pre> block, tags included, and keeps the text around it, matching the
	 * tags case-insensitively: "x<PRE>code</PRE>y" gives "xy". The flag is false and the text is
	 * unchanged when no complete block exists.
	 */
	public static Object[] splitPreBlocks(String text) {
		if (text == null)
			return new Object[] { Boolean.FALSE, "" };
		int imgIndex1 = text.toLowerCase().indexOf("<pre>");
		if (imgIndex1 == -1)
			return new Object[] { Boolean.FALSE, text };
		StringBuilder sb = new StringBuilder();
		// Text that ends right after "<pre>" counts as having no block.
		if (text.length() <= imgIndex1 + 5)
			return new Object[] { Boolean.FALSE, text };
		int imgIndex2 = text.toLowerCase().indexOf("</pre>", imgIndex1 + 5);
		if (imgIndex2 == -1)
			return new Object[] { Boolean.FALSE, text };
		sb.append(text.substring(0, imgIndex1));
		//recurse
		if (text.length() > imgIndex2 + 6) {
			Object[] out = splitPreBlocks(text.substring(imgIndex2 + 6));
			if (Boolean.TRUE.equals(out[0])) {
				sb.append((String) out[1]);
			} else {
				sb.append(text.substring(imgIndex2 + 6));
			}
		}
		return new Object[] { true, sb.toString() };
	}

	/**
	 * True when every "///" marker has a partner: "" and "a///b///c" are true, and "a///b" or a
	 * trailing lone marker is false. A null text throws NullPointerException.
	 */
	public static boolean hasBalancedSegments(String text) {
		int imgIndex1 = text.indexOf("///");
		if (imgIndex1 == -1)
			return true;
		if (text.length() <= imgIndex1 + 3)
			return false;
		int imgIndex2 = text.indexOf("///", imgIndex1 + 3);
		if (imgIndex2 == -1)
			return false;
		//recurse
		if (text.length() > imgIndex2 + 3) {
			return hasBalancedSegments(text.substring(imgIndex2 + 3));
		}
		return true;
	}

	/**
	 * Escapes &, >, < and / through charEntities and wraps the result in lowercase pre tags. The
	 * content then holds no raw < or >, so it passes isSafeMarkup and cannot contain the "pre>"
	 * that hasValidPre rejects.
	 */
	public static String wrapInPre(String msg) {
		if (msg == null)
			return null;
		StringBuilder sb = new StringBuilder("<pre>");
		for (char c : msg.toCharArray()) {
			String out = (String) charEntities.get(c);
			if (out != null) {
				sb.append(out);
			} else {
				sb.append(c);
			}
		}
		sb.append("</pre>");
		return sb.toString();
	}

	public static boolean isEntity(String s) {
		for (String e : xmlEntities) {
			if (e.equals(s))
				return true;
		}
		return false;
	}

	/**
	 * Accepts markup whose <pre> content has no raw <, > or /, and whose every & starts one of the
	 * four entities in xmlEntities; the check then repeats on the text after the first "</pre>".
	 * For example, "&lt;" passes, "&nbsp;" fails, and "a & b;" fails because the substring "& b;"
	 * is not an entity.
	 */
	public static boolean isSafeMarkup(String msg) {
		String content = extractPreContent(msg);
		if (content != null) {
			if (content.indexOf(">") > -1 || content.indexOf("<") > -1 || content.indexOf("/") > -1)
				return false;
			int start = content.indexOf("&");
			// end is the first ';' after the current '&'. If there is none, end is -1, which is
			// below start, so the method returns false.
			int end = content.indexOf(";", start + 1);
			while (start != -1) {
				if (start != -1 && end < start)
					return false;
				String s = content.substring(start, end + 1);
				if (!isEntity(s))
					return false;
				if (content.length() > end) {
					// The search for the next '&' starts at the ';' just matched. When no '&' is
					// left, start becomes -1 and the loop ends without using the recomputed end.
					start = content.indexOf("&", end);
					end = content.indexOf(";", start);
				} else {
					break;
				}
			}
		}
		// Uses a case-sensitive lowercase search for the closing tag to find the rest of the
		// message to check.
		int preEnd = msg.indexOf("</pre>");
		if (preEnd > -1 && msg.length() > preEnd + 6) {
			return isSafeMarkup(msg.substring(preEnd + 6));
		}
		return true;
	}

	/**
	 * Requires each lowercase "<pre>" to be closed by a later "</pre>", with no closing tag before
	 * an opening one. "<pre>a</pre>b<pre>c</pre>" passes through the recursion, while
	 * "</pre><pre>" fails.
	 */
	public static boolean hasValidPre(String msg) {
		//pre must not occur inside a pre
		String preBody = extractPreContent(msg);
		// Because prePattern is reluctant, "<pre><pre>x</pre>" yields the content "<pre>x"; it
		// contains "pre>", so nesting is rejected.
		if (preBody != null && preBody.indexOf("pre>") > -1)
			return false;
		int pre = msg.indexOf("<pre>");
		int prec = msg.indexOf("</pre>");
		if (pre == -1 && prec > -1)
			return false;
		if (pre == -1 && prec == -1)
			return true;
		if (pre > -1 && prec > pre) {
			if (msg.length() > prec + 6) {
				return hasValidPre(msg.substring(prec + 6));
			}
			return true;
		}
		return false;
	}

	/**
	 * Turns runs of spaces into &nbsp;, each tab into four &nbsp;, and appends <br/> before each
	 * line ending. For example, "a\tb\n" becomes "a&nbsp;&nbsp;&nbsp;&nbsp;b<br/>\n".
	 */
	public static String formatLineBreaks(String s) {
		s = spacePattern.matcher(s).replaceAll("&nbsp;");
		s = tabPattern.matcher(s).replaceAll("&nbsp;&nbsp;&nbsp;&nbsp;");
		return newlinePattern.matcher(s).replaceAll("<br/>$1");
	}

	/**
	 * Escapes five characters: &, >, <, / and the double quote. Every other char is copied
	 * unchanged.
	 */
	private static StringBuilder escapeToBuilder(String s) {
		StringBuilder out = new StringBuilder();
		int id = s.length();

		for (int i = 0; i < id; i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				out.append("&amp;");
				break;
			case '>':
				out.append("&gt;");
				break;
			case '<':
				out.append("&lt;");
				break;
			case '/':
				out.append("&#47;");
				break;
			case '"':
				out.append("&quot;");
				break;
			default:
				out.append(c);
				break;
			}
		}
		return out;
	}

	public static String escapeHtmlWithBreaks(String s) {
		if (s == null || s.length() == 0)
			return s;
		// Escaping runs before formatLineBreaks; in the other order, the inserted "<br/>" and
		// "&nbsp;" would be escaped into visible text.
		StringBuilder out = escapeToBuilder(s);
		return formatLineBreaks(out.toString());
	}

	public static String escapeHtml(String s) {
		// Null and empty input are returned unchanged.
		if (s == null || s.length() == 0)
			return s;
		StringBuilder out = escapeToBuilder(s);
		return out.toString();
	}

	public static void demoImageTag(String[] args) throws Exception {
		// Matches a whole "///img=N///" marker and turns each one into an img tag. The input holds
		// two adjacent markers, and both are replaced.
		Pattern p = Pattern.compile("(\\/\\/\\/img=)(\\d+)(\\/\\/\\/)");
		String input = "What will the following code print?///img=33//////img=33///";
		Matcher m;
		m = p.matcher(input);
		String s = m.replaceAll("<img src=\"http://images/ii_$2.jpg\">");
		System.out.println(s);
	}

	public static void demoPreCheck(String[] args) throws Exception {
		// Prints true: the pre content has no raw <, > or /, and its only '&' sequences are "&lt;"
		// and "&gt;".
		System.out.println(isSafeMarkup("What will the following code print?<pre>void crazyLoop(){   int c = 0;   JACK: while (c &lt; 8){       JILL: System.out.println(c);       if (c &gt; 3) break JILL; else c++;   }}</pre>"));
	}

	/**
	 * Demo frame whose button calls pickDirectory with FileKey.ETSFILE. If settings is null, the
	 * NullPointerException is caught and printed.
	 */
	public static void showGetDirDemo(String[] args) throws Exception {
		final JFrame frame = new JFrame();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setSize(100, 299);
		JButton btnGetDir = new JButton("Get Dir");
		frame.getContentPane().add(btnGetDir, BorderLayout.SOUTH);
		btnGetDir.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				try {
					File s = ViewerSupport.pickDirectory(frame, FileKey.ETSFILE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		frame.setVisible(true);
	}

	/**
	 * Computed once, during class initialization. isWindows tests a case-sensitive "Windows"
	 * prefix of os.name.
	 */
	public static boolean windows = isWindows();

	public static boolean isWindows() {
		String os = System.getProperty("os.name");
		if (os != null && os.startsWith("Windows"))
			return true;
		else
			return false;
	}

	public static void openFile(String filepath) {
		boolean opened = false;
		try {
			if (desktop == null)
				desktop = Desktop.getDesktop();
			desktop.open(new File(filepath));
			opened = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (opened)
			return;
		if (filepath.toLowerCase().endsWith("zip") || filepath.toLowerCase().endsWith("jar") || filepath.toLowerCase().endsWith("pdf") || filepath.toLowerCase().endsWith("doc")) {
			JOptionPane.showMessageDialog(null,
					"Unable to open appropriate application window.\r\n" + "The file has been extracted to: " + filepath + "\r\n" + "You may open the file from your OS File Explorer.");
			return;
		}
		try {
			openUrlViaShortcut("file://" + filepath);
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, "Unable to open appropriate application window for : " + filepath, "ETS Alert", JOptionPane.ERROR_MESSAGE);
		}
	}

	public static void openUrl(String url) {
		if (url == null)
			return;
		if (url.indexOf("://") == -1 && url.indexOf("mailto:") == -1)
			url = "http://" + url;
		String normalized = url.replace("\\", "/");
		boolean opened = false;
		try {
			if (desktop == null)
				desktop = Desktop.getDesktop();
			// Backslashes were turned into slashes first so that URI.create accepts Windows-style
			// paths. A syntax error throws IllegalArgumentException, which is caught here, and the
			// shortcut fallback runs.
			desktop.browse(URI.create(normalized));
			opened = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (opened)
			return;
		try {
			openUrlViaShortcut(normalized);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, "Unable to open appropriate browser window for : " + normalized, "ETS Alert", JOptionPane.ERROR_MESSAGE);
		}
	}

	// On Windows, writes an internet shortcut file and lets the shell open it.
	public static void openUrlViaShortcut(String url) throws Exception {
		File tempUrl = null;
		if (windows) {
			try {
				tempUrl = new File(System.getProperty("user.dir") + File.separator + "tempurl.url");
				BufferedWriter writer = new BufferedWriter(new FileWriter(tempUrl));
				writer.write("[InternetShortcut]");
				writer.newLine();
				writer.write("URL=" + url);
				writer.flush();
				writer.close();
				String cmd = "rundll32 url.dll,FileProtocolHandler " + tempUrl.getCanonicalPath();
				Runtime.getRuntime().exec(cmd);
				tempUrl.deleteOnExit();
			} catch (Exception e) {
			}
		} else {
			launchBrowser(url);
		}
	}

	/**
	 * Adds the parameters with '&' when backendURL already has a query and with '?' otherwise. A
	 * null or empty bankid is sent as "unknown". For example, "b?x=1" with bankid "" and qid "9"
	 * gives "b?x=1&cmd=discuss&etsbankid=unknown&qid=9".
	 */
	public static void openDiscussion(String backendURL, String bankid, String qid) {
		String url = null;
		if (backendURL.indexOf('?') != -1) {
			url = backendURL + "&cmd=discuss&etsbankid=" + (bankid == null || bankid.length() == 0 ? "unknown" : bankid) + "&qid=" + qid;
		} else {
			url = backendURL + "?cmd=discuss&etsbankid=" + (bankid == null || bankid.length() == 0 ? "unknown" : bankid) + "&qid=" + qid;
		}
		ViewerSupport.openUrl(url);
	}

	public static String checkForUpdates(String backendURL, String bankid, String currentMajorVersion, String currentMinorVersion) throws Exception {
		String url = null;
		if (backendURL.indexOf('?') != -1) {
			url = backendURL + "&src=etsviewer&cmd=checkforupdates&etsbankid=" + (bankid == null || bankid.length() == 0 ? "unknown" : bankid) + "&majorversion=" + currentMajorVersion + "&minorversion="
					+ currentMinorVersion;
		} else {
			url = backendURL + "?src=etsviewer&cmd=checkforupdates&etsbankid=" + (bankid == null || bankid.length() == 0 ? "unknown" : bankid) + "&majorversion=" + currentMajorVersion + "&minorversion="
					+ currentMinorVersion;
		}
		// Waits up to 15000 ms for the daemon thread. A recorded error is rethrown and a response
		// is returned; when both are still null, the thread has not finished, and a timeout
		// exception is thrown.
		FetchThread ft = new FetchThread(url);
		ft.start();
		ft.join(15000);
		if (ft.error == null) {
			if (ft.responseText != null) {
				return ft.responseText;
			} else {
				throw new Exception("No response for 15 seconds. Request Abandoned.");
			}
		} else {
			throw ft.error;
		}
	}

	/**
	 * Builds the query the same way as openDiscussion and uses the same 15-second wait as
	 * checkForUpdates.
	 */
	public static String fetchTopicList(String backendURL, String bankid, String qid) throws Exception {
		String url = null;
		if (backendURL.indexOf('?') != -1) {
			url = backendURL + "&src=etsviewer&cmd=topiclist&etsbankid=" + (bankid == null || bankid.length() == 0 ? "unknown" : bankid) + "&qid=" + qid;
		} else {
			url = backendURL + "?src=etsviewer&cmd=topiclist&etsbankid=" + (bankid == null || bankid.length() == 0 ? "unknown" : bankid) + "&qid=" + qid;
		}
		FetchThread ft = new FetchThread(url);
		ft.start();
		ft.join(15000);
		if (ft.error == null) {
			if (ft.responseText != null) {
				return ft.responseText;
			} else {
				throw new Exception("No response for 15 seconds. Request Abandoned.");
			}
		} else {
			throw ft.error;
		}
	}

	/**
	 * Sends a POST whose body is "data=" followed by the URL-encoded data. params are appended to
	 * the query string as given. The cast to HttpURLConnection means a URL that is not HTTP fails
	 * with ClassCastException.
	 */
	public static String postData(String url, String params, String data) throws Exception {
		String fullUrl = null;
		if (url.indexOf('?') != -1) {
			fullUrl = url + "&src=etsviewer&cmd=data";
		} else {
			fullUrl = url + "?src=etsviewer&cmd=data";
		}
		if (params != null) {
			fullUrl += ("&" + params);
		}
		// After URLEncoder the body is pure ASCII, so the default charset of the
		// OutputStreamWriter below does not alter it.
		String query = "data=" + URLEncoder.encode(data, "UTF-8");
		URL urlObject = new URL(fullUrl);
		URLConnection conn = proxy == null ? urlObject.openConnection() : urlObject.openConnection(proxy);
		((HttpURLConnection) conn).setConnectTimeout(CONNECTION_TIMEOUT);
		conn.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows 98)");
		if (proxyAuthorization != null) {
			conn.setRequestProperty("Proxy-Authorization", "Basic " + proxyAuthorization);
		}
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		conn.setRequestProperty("Referer", "http://www.vendor.example/etsviewer");
		((HttpURLConnection) conn).setRequestMethod("POST");
		conn.setDoOutput(true);
		OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream());
		try {
			out.write(query);
			out.flush();
		} finally {
			// The writer is closed before getInputStream, which sends the request and waits for
			// the response; the body must be complete by then.
			closeQuietly(out);
		}
		InputStream in = conn.getInputStream();
		try {
			int c = -1;
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			// Reads the whole response into memory one byte at a time and decodes it as UTF-8,
			// whatever charset the server declares.
			while ((c = in.read()) != -1) {
				bout.write(c);
			}
			return new String(bout.toByteArray(), "UTF-8");
		} finally {
			closeQuietly(in);
		}
	}

	/**
	 * Same 15-second wait and error rules as checkForUpdates, for any URL.
	 */
	public static String fetchUrl(String url) throws Exception {
		FetchThread ft = new FetchThread(url);
		ft.start();
		ft.join(15000);
		if (ft.error == null) {
			if (ft.responseText != null) {
				return ft.responseText;
			} else {
				throw new Exception("No response for 15 seconds. Request Abandoned.");
			}
		} else {
			throw ft.error;
		}
	}

	/**
	 * A ".url" address is first fetched, and the text after "URL=", trimmed, becomes the real
	 * address; without "URL=", the whole response is used. An address that does not end in ".ets"
	 * is opened in a browser and gives false. Otherwise the file downloads to "<filename>.new",
	 * the current file is renamed with a ddMMyyyy_HHmmss suffix, and the new file takes the
	 * original name. True only when both renames succeed; progress goes to logger as HTML
	 * fragments.
	 */
	public static boolean updateFile(String filename, String url, ActionListener logger) throws Exception {
		File file = new File(filename);
		String newfilename = filename + ".new";
		if (url.toLowerCase().endsWith(".url")) {
			logger.actionPerformed(new ActionEvent(ViewerSupport.class, 0, "Getting data from <font color='blue'>" + url + "</font> ...<br>"));
			url = ViewerSupport.fetchUrl(url);
			//url is like [InternetShortcut]\r\nURL=http://www.someurl.com
			int url_index = url.indexOf("URL=");
			if (url_index > -1) {
				url = url.substring(url_index + 4).trim();
			}
			logger.actionPerformed(new ActionEvent(ViewerSupport.class, 0, "New URL received <font color='blue'>" + url + "</font> <br>"));

		}

		if (!url.toLowerCase().endsWith(".ets")) {
			ViewerSupport.openUrl(url);
			return false;
		}
		boolean success = true;
		//download the update to new file
		logger.actionPerformed(new ActionEvent(ViewerSupport.class, 0, "Downloading new file from <font color='blue'>" + url + "</font> " + "and saving it to <font color='blue'>" + newfilename
				+ "</font> ...<br>"));
		try {
			downloadToFile(url, newfilename);
		} catch (Exception e) {
			logger.actionPerformed(new ActionEvent(ViewerSupport.class, 0, "<font color='red'>Failed:" + e.getMessage() + "</font><br>"));
			e.printStackTrace();
			return false;
		}

		logger.actionPerformed(new ActionEvent(ViewerSupport.class, 0, "<font color='green'>DONE</font><br>"));
		//rename current file with a timestamp suffix
		SimpleDateFormat dtf = new SimpleDateFormat("ddMMyyyy_HHmmss");
		String oldfilename = filename + "." + dtf.format(new Date());
		logger.actionPerformed(new ActionEvent(ViewerSupport.class, 0, "Renaming old file to <font color='blue'>" + oldfilename + "</font> : "));
		boolean ops = false;
		try {
			ops = file.renameTo(new File(oldfilename));
		} catch (Exception e) {
			logger.actionPerformed(new ActionEvent(ViewerSupport.class, 0, "<font color='red'>Failed:" + e.getMessage() + "</font><br>"));
			e.printStackTrace();
			return false;
		}
		if (ops)
			logger.actionPerformed(new ActionEvent(ViewerSupport.class, 0, "<font color='green'>DONE</font><br>"));
		else
			logger.actionPerformed(new ActionEvent(ViewerSupport.class, 0, "<font color='red'>Failed</font><br>"));

		// If the old file could not be renamed, the downloaded ".new" file is left in place and
		// the original is untouched.
		if (!ops) {
			success = false;
		}
		if (success) {
			//rename *.new to filename
			logger.actionPerformed(new ActionEvent(ViewerSupport.class, 0, "Renaming new file to <font color='blue'>" + filename + "</font> : "));
			success = false;
			try {
				success = new File(newfilename).renameTo(new File(filename));
			} catch (Exception e) {
				logger.actionPerformed(new ActionEvent(ViewerSupport.class, 0, "<font color='red'>Failed:" + e.getMessage() + "</font>"));
				e.printStackTrace();
				return false;
			}
			if (success)
				logger.actionPerformed(new ActionEvent(ViewerSupport.class, 0, "<font color='green'>DONE</font><br> "));
			else
				logger.actionPerformed(new ActionEvent(ViewerSupport.class, 0, "<font color='red'>Failed</font><br>"));
		}
		return success;
	}

	/**
	 * Logs a progress line every 1024 bytes and a final total in whole KB. For 2500 bytes, it logs
	 * "1KB", "2KB", then "2KB Downloaded". The file is created or truncated before connecting, so
	 * a failed download can leave an empty or partial file. Any failure is logged and returns
	 * false.
	 */
	public static boolean downloadFile(String url, String filename, ActionListener logger) throws Exception {
		File f = new File(filename);
		int count = 0;
		logger.actionPerformed(new ActionEvent(ViewerSupport.class, 0, "Downloading new file from <font color='blue'>" + url + "</font> " + "and saving it to <font color='blue'>" + f.getCanonicalPath()
				+ "</font> .....<br>"));
		FileOutputStream fo = null;
		InputStream b = null;
		try {
			fo = new FileOutputStream(f);
			if (url.indexOf("://") == -1)
				url = "http://" + url;
			URL uo = new URL(url);
			URLConnection uc = proxy == null ? uo.openConnection() : uo.openConnection(proxy);
			uc.setConnectTimeout(CONNECTION_TIMEOUT);
			b = uc.getInputStream();
			int c = -1;
			while ((c = b.read()) != -1) {
				fo.write(c);
				count++;
				if (count % 1024 == 0)
					logger.actionPerformed(new ActionEvent(ViewerSupport.class, 0, "<font color='green'>" + (count / 1024) + "KB ...<br></font><br> "));
			}
			logger.actionPerformed(new ActionEvent(ViewerSupport.class, 0, "<font color='green'>" + (count / 1024) + "KB Downloaded<br></font><br> "));
			fo.flush();
			fo.close();
			return true;
		} catch (Exception e) {
			logger.actionPerformed(new ActionEvent(ViewerSupport.class, 0, "<font color='red'>Failed:" + e.getMessage() + "</font><br>"));
			e.printStackTrace();
			return false;
		} finally {
			closeQuietly(b);
			closeQuietly(fo);
		}
	}

	/**
	 * Ignores null and swallows the IOException from close, so the finally blocks can close
	 * streams that may already be closed or were never opened.
	 */
	private static void closeQuietly(Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (IOException e) {
		}
	}

	public static void downloadToFile(String url, String filename) throws Exception {
		FileOutputStream fo = null;
		// The output file is opened before the try, so if this constructor throws, nothing needs
		// closing; later failures propagate after both streams are closed.
		fo = new FileOutputStream(filename);
		InputStream b = null;
		try {
			if (url.indexOf("://") == -1)
				url = "http://" + url;
			URL uo = new URL(url);
			URLConnection uc = proxy == null ? uo.openConnection() : uo.openConnection(proxy);
			uc.setConnectTimeout(CONNECTION_TIMEOUT);
			b = uc.getInputStream();
			int c = -1;
			while ((c = b.read()) != -1) {
				fo.write(c);
			}
			fo.flush();
			fo.close();
		} finally {
			closeQuietly(b);
			closeQuietly(fo);
		}
	}

	/**
	 * Writes the stream to user.dir/filename unless a file already there reports the expected
	 * filesize through available(); in that case the stream is not read. The stream is never
	 * closed here. Returns {canonical path, exception from openFile or null}.
	 */
	public static Object[] cacheAndOpen(InputStream b, String filename, long filesize) throws Exception {
		String dir = System.getProperty("user.dir", "");
		String filepath = dir + File.separator + filename;
		File f = new File(filepath);
		Object[] out = new Object[2];
		if (!f.exists()) {
			FileOutputStream fo = new FileOutputStream(f);
			int c = -1;
			while ((c = b.read()) != -1) {
				fo.write(c);
			}
			fo.flush();
			fo.close();
		} else {
			FileInputStream fin = new FileInputStream(f);
			if (fin.available() != filesize) {//file size is different
				fin.close();
				FileOutputStream fo = new FileOutputStream(f);
				int c = -1;
				while ((c = b.read()) != -1) {
					fo.write(c);
				}
				fo.flush();
				fo.close();
			} else {
				fin.close();
			}
		}
		out[0] = f.getCanonicalPath();
		try {
			openFile(filepath);
			out[1] = null;
		} catch (Exception e) {
			out[1] = e;
		}
		return out;
	}

	/**
	 * Returns MessageFormat templates in which {0} is the URL, or null when none are found.
	 * Windows always gets rundll32, SunOS gets a fixed path, and Mac gets "open" only if "which
	 * open" exits with 0. Other systems check a fixed list of browser executables with "which" and
	 * add any remote-control form before the plain form, so launchBrowser tries them in that
	 * order.
	 */
	public static String[] detectBrowserCommands() {
		if (System.getProperty("os.name").toLowerCase().startsWith("win")) {
			// Windows: let the shell's URL handler open it
			String[] out = { "rundll32 url.dll,FileProtocolHandler {0}" };
			return out;
		} else if (System.getProperty("os.name").startsWith("Mac")) {
			// Test for whether the "open" command is available: 
			ArrayList out = new ArrayList();
			try {
				Process p = Runtime.getRuntime().exec("which open");
				int exitCode = p.waitFor();
				if (exitCode == 0)
					out.add("open {0}");
			} catch (Exception ex) {
			}
			if (out.size() == 0)
				return null;
			else
				return (String[]) out.toArray(new String[0]);

		} else if (System.getProperty("os.name").startsWith("SunOS")) {
			//Solaris: assume the usual place.
			String[] out = { "/usr/dt/bin/sdtwebclient {0}" };
			return out;
		} else {
			// UNIX/Linux/etc: try a list of browsers using "which" command:
			ArrayList out = new ArrayList();
			try {
				Process p = Runtime.getRuntime().exec("which mozilla");
				int exitCode = p.waitFor();
				if (exitCode == 0) {
					out.add("mozilla -remote openURL({0})");
					out.add("mozilla {0}");
				}
			} catch (Exception ex) {
			}
			try {
				Process p = Runtime.getRuntime().exec("which firefox");
				int exitCode = p.waitFor();
				if (exitCode == 0) {
					out.add("firefox {0}");
				}
			} catch (Exception ex) {
			}

			try {
				Process p = Runtime.getRuntime().exec("which opera");
				int exitCode = p.waitFor();
				if (exitCode == 0) {
					out.add("opera -remote openURL({0})");
					out.add("opera {0}");
				}
			} catch (Exception ex) {
			}
			try {
				Process p = Runtime.getRuntime().exec("which konqueror");
				int exitCode = p.waitFor();
				if (exitCode == 0) {
					out.add("konqueror {0}");
				}
			} catch (Exception ex) {
			}
			try {
				Process p = Runtime.getRuntime().exec("which netscape");
				int exitCode = p.waitFor();
				if (exitCode == 0) {
					out.add("netscape -remote openURL({0})");
					out.add("netscape {0}");
				}
			} catch (Exception ex) {
			}

			try {
				Process p = Runtime.getRuntime().exec("which firebird");
				int exitCode = p.waitFor();
				if (exitCode == 0) {
					out.add("firebird -remote openURL({0})");
					out.add("firebird {0}");
				}
			} catch (Exception ex) {
			}
			if (out.size() == 0)
				return null;
			else
				return (String[]) out.toArray(new String[0]);
		}
	}

	/**
	 * Detected once, during class initialization, which runs the "which" child processes at that
	 * moment.
	 */
	static String[] browserCommands = detectBrowserCommands();

	/**
	 * With no command templates on Mac, it tries two platform classes through reflection and
	 * throws if both fail; on other systems with no templates it throws at once. With templates,
	 * the URL is checked, percent-encoded and passed to each command in turn until one counts as
	 * launched.
	 */
	private static void launchBrowser(String urlString) throws Exception {

		if (browserCommands == null || browserCommands.length == 0) {
			if (System.getProperty("os.name").toLowerCase().startsWith("mac")) {
				boolean opened = false;
				try {
					Class w = null;
					// Loads the class from /System/Library/Java through its own class loader when
					// the class file is present there, and otherwise from the normal classpath.
					if (new File("/System/Library/Java/com/apple/cocoa/application/NSWorkspace.class").exists()) {
						w = Class.forName("com.apple.cocoa.application.NSWorkspace", true, new URLClassLoader(new URL[] { new File("/System/Library/Java").toURL() }));
					} else {
						w = Class.forName("com.apple.cocoa.application.NSWorkspace");
					}
					Object o = w.getMethod("sharedWorkspace").invoke(null);
					opened = ((Boolean) w.getMethod("openURL", Class.forName("java.net.URL")).invoke(o, new URL(urlString))).booleanValue();
				} catch (Exception e) {
				}
				if (opened)
					return;
				try {
					Class w = Class.forName("com.apple.mrj.MRJFileUtils");
					w.getMethod("openURL", Class.forName("java.lang.String")).invoke(null, urlString);
				} catch (Exception e) {
					throw new Exception("Unable to open any browser to open: " + urlString);
				}
			} else {
				throw new Exception("Unable to open any browser to open: " + urlString);
			}
		} else {
			// validate the URL
			new URL(urlString);
			StringBuffer encodedUrl = new StringBuffer(urlString.length());
			for (int i = 0; i < urlString.length(); i++) {
				char c = urlString.charAt(i);
				if (((c >= 'a') && (c <= 'z')) || ((c >= 'A') && (c <= 'Z')) || ((c >= '0') && (c <= '9')) || (c == '.') || (c == ':') || (c == '&') || (c == '@') || (c == '/') || (c == '?') || (c == '%')
						|| (c == '+') || (c == '=') || (c == '#') || (c == '-') || (c == '\\')) {
					encodedUrl.append(c);
				} else {
					// Only the low 8 bits are kept, in lowercase hex: a space gives "%20", a tab
					// gives "%09", and 'é' (0xE9) gives "%e9".
					char value = (char) (c & 0xff);
					if (value < 16) {
						encodedUrl.append("%0" + Integer.toHexString(value));
					} else {
						encodedUrl.append("%" + Integer.toHexString(value));
					}
				}
			}

			// launch browser:
			Object[] messageArgs = new Object[1];
			messageArgs[0] = encodedUrl.toString();
			String command = null;
			boolean launched = false;
			try {
				for (int i = 0; (i < browserCommands.length) && (!launched); i++) {
					try {
						command = MessageFormat.format(browserCommands[i], messageArgs);
						Process p = Runtime.getRuntime().exec(command);
						// Waits two one-second sleeps before reading the exit status of the child
						// process.
						int wait = 2;
						if (wait > 0) {
							for (int j = 0; j < wait; j++) {
								try {
									Thread.currentThread().sleep(1000);
								} catch (InterruptedException ix) {
								}
							}
						}
						// exitValue throws IllegalThreadStateException while the process is still
						// running; the catch below counts that as a launch. Exit code 0 also
						// counts, and any other code moves on to the next template.
						int exitValue = p.exitValue();
						if (exitValue == 0) {
							launched = true;
						}
					} catch (IllegalThreadStateException ex) {
						launched = true;
					} catch (Exception ex) {
						System.err.println("Invalid command : " + command);
					}
				}
				if (!launched) {
					throw new Exception("Unable to open any browser");
				}
			} catch (IllegalThreadStateException ex) {
			}

		}

	}

	/**
	 * Standard Java serialization encoded as Base64 text; deserialize reverses it. A value that is
	 * not Serializable throws NotSerializableException.
	 */
	public static String serialize(Object o) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new ObjectOutputStream(out).writeObject(o);
		return SecurityUtil.encodeBase64(out.toByteArray());
	}

	/**
	 * Decodes the Base64 text and reads one object; a class that is not on the classpath gives
	 * ClassNotFoundException.
	 */
	public static Object deserialize(String s) throws Exception {
		byte[] value = SecurityUtil.decodeBase64(s);
		ByteArrayInputStream bin = new ByteArrayInputStream(value);
		ObjectInputStream oin = new ObjectInputStream(bin);
		return oin.readObject();
	}

	/**
	 * Set lazily by openFile and openUrl. Desktop.getDesktop throws on platforms that do not
	 * support it, and those callers catch it and fall back.
	 */
	public static Desktop desktop;

	public static String getStoredUserName() throws Exception {
		return settings.clearPrefs();
	}

	public static String getStoredUserId() throws Exception {
		return settings.exportPrefs();
	}

	/**
	 * Shared preferences holder; it is null until assigned. chooseFile and pickFile test it for
	 * null, while the other preference methods read settings.prefs directly.
	 */
	public static volatile AppPrefs settings = null;
	public static ThreadLocal requestContext = new ThreadLocal();

	/**
	 * Runs one GET and records either responseText or error. Both stay null until run finishes,
	 * which is how callers detect a timeout after join. The thread is a daemon, so a request
	 * abandoned after 15 seconds does not keep the JVM alive.
	 */
	private static class FetchThread extends Thread {
		public String responseText;
		public Exception error;
		private String url;

		public FetchThread(String url) {
			this.url = url;
			setDaemon(true);
		}

		@Override
		public void run() {
			if (url.indexOf("://") == -1)
				url = "http://" + url;
			URLConnection urc = null;
			try {
				URL unsafeURL = new URL(url);
				if (ViewerSupport.proxy == null) {
					urc = unsafeURL.openConnection();
				} else {
					urc = unsafeURL.openConnection(ViewerSupport.proxy);
				}
				// Only the connect phase has a timeout here; callers stop waiting through join
				// instead.
				urc.setConnectTimeout(CONNECTION_TIMEOUT);
				InputStream b = urc.getInputStream();
				try {
					int c = -1;
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					while ((c = b.read()) != -1) {
						baos.write(c);
					}
					responseText = new String(baos.toByteArray(), "UTF-8");
				} finally {
					closeQuietly(b);
				}
			} catch (Exception ex) {
				// Any failure, including a malformed URL, is stored for the waiting caller to
				// rethrow.
				responseText = null;
				error = ex;
			}
		}
	}
}
