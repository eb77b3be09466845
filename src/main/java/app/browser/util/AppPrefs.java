/*
 * Holds preference key names, an enum of file kinds, static window and file settings, and a
 * Preferences node that can be exported as text or wiped. The static block tells the JVM to use
 * the operating system's proxy settings when the class loads. clearPrefs calls exportPrefs first,
 * so it returns the node's contents as they were just before removal.
 */
package app.browser.util;

import java.io.ByteArrayOutputStream;
import java.util.prefs.Preferences;

public class AppPrefs {

    public static final String LAST_DIR_KEY = "lastdir";

    public static final String INPUT_GETTER_X_KEY = "inputgetter_x";

    public static final String INPUT_GETTER_Y_KEY = "inputgetter_y";

    public static final String PROXY_HOST_PORT_KEY = "proxyhostport";

    public static final String RECENT_FILES_KEY = "recentfiles";

    public static final String FONT_SIZE_INCR_KEY = "FONTSIZEINCR";

    public static final String FODS = "fods";

    public static final String SEARCH_ALL = "searchall";

    /**
     * Both instance methods return a fixed message instead of failing while this is null;
     * clearPrefs swaps it for a fresh node.
     */
    public volatile Preferences prefs;

    public enum FileKey {

        /**
         * Security Key
         */
        SECURITYKEY,
        /**
         * ETS File!
         */
        ETSFILE,
        /**
         * Working folder
         */
        WORKFOLDER,
        /**
         * Just a temp file
         */
        TEMPFILE,
        /**
         * Images file!
         */
        IMGFILE,
        /**
         * Trial template
         */
        TRIALTMPL,
        ANYFORMATQUESTIONS,
        /**
         * File containing fully qualified class name for question loader for
         * the selected format!
         */
        ANYFORMATLOADERCLASS,
        /**
         * For dumping the questions in text format
         */
        TXTDUMP,
        /**
         * Chat file!
         */
        CHATFILE;

        public static FileKey[] all() {
            return (FileKey[]) (FileKey.values().clone());
        }

        public static FileKey parse(String name) {
            // Enum.valueOf needs the exact constant name: an unknown or differently cased name
            // throws IllegalArgumentException, and null throws NullPointerException.
            return Enum.valueOf(FileKey.class, name);
        }
    }

    static {
        try {
            // A SecurityException is ignored, which leaves the default proxy handling in place.
            System.setProperty("java.net.useSystemProxies", "true");
        } catch (SecurityException ex) {
        }
    }

    public static volatile String mainFrameHeight, mainFrameWidth, mainFrameX, mainFrameY, bottomFrameWidth, bottomFrameHeight,
            bottomFrameSplit, lastFile, openFileNames, licenseKey;

    public String exportPrefs() throws Exception {
        if (this.prefs == null) {
            return "null - should not happen.";
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        this.prefs.exportSubtree(bos);
        // exportSubtree writes this node and its descendants as an XML document, and a line giving
        // the node's path is put in front.
        return "AbsolutePath=" + this.prefs.absolutePath() + "\r\n" + new String(bos.toByteArray());
    }

    public String clearPrefs() throws Exception {
        if (this.prefs == null) {
            return "null - should not happen.";
        }
        String ret = this.exportPrefs();
        this.prefs.removeNode();
        this.prefs.flush();
        // Makes an empty node at the same absolute path, so later calls work on a live node and
        // not on the removed one.
        this.prefs = Preferences.userRoot().node(this.prefs.absolutePath());
        return ret;
    }

    public static void main(String[] args) {
        System.out.println(AppPrefs.FileKey.ETSFILE);
    }
}
