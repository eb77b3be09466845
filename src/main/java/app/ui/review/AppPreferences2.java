/*
 * Provides one shared preferences object for the review viewer, built on AppPrefs. A static block
 * gives the inherited key constants this viewer's own names, and the constructor binds the
 * inherited prefs field to the java.util.prefs user node for this package. Callers get the object
 * through getInstance and use the key names declared here.
 */
package app.ui.review;

import app.browser.util.AppPrefs;

import java.util.prefs.Preferences;

public class AppPreferences2 
	extends AppPrefs
{
    /**
     * Created eagerly, and static initializers run in textual order, so this constructor runs
     * before the static block below reassigns the AppPrefs keys.
     */
    public static AppPreferences2 instance = new AppPreferences2();
    public static final String userDataDir = "r_udr";
    public static final String primaryKey = "r_pk";
    public static final String questionTableColumn = "r_qtable_cn";
    public static final String questionDialogWidth = "r_qd_w";
    public static final String questionDialogHeight = "r_qd_h";
    public static final String questionDialogX = "r_qd_x";    
    public static final String questionDialogY = "r_qd_y";
    public static final String chatFile = "ets_chat_file";
    public static final String showAnswersByDefault = "r_show_ans_by_default";
    
    static{
        AppPrefs.mainFrameHeight = "r_mf_h";
        AppPrefs.mainFrameWidth = "r_mf_w";
        AppPrefs.mainFrameX = "r_mf_x";
        AppPrefs.mainFrameY = "r_mf_y";
        AppPrefs.bottomFrameWidth = "r_bf_w";
        AppPrefs.bottomFrameHeight = "r_bf_h";
        AppPrefs.bottomFrameSplit = "r_bf_split";
        AppPrefs.lastFile = "r_lastfile";
        AppPrefs.openFileNames = "r_open_file_names";
        AppPrefs.licenseKey = "r_license";
    }
    
    private AppPreferences2()
    {
        super();
        // If opening or writing the node fails, only a warning is printed, and prefs keeps the
        // value it had before this block.
        try {
            prefs = Preferences.userNodeForPackage(AppPreferences2.class);
            prefs.put("ETS_INIT", "INITED");
            String init = prefs.get("ETS_INIT", "");
            System.out.println("ETS_INIT: " + init);
        }
        catch (Exception e)
        {
            System.out.println("Warning - Exception in storing preferences. Please log in as administrator.");
        }
    }
    
    public static AppPreferences2 getInstance()
    {
        return instance;
    }
}
