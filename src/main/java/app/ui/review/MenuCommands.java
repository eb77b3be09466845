/*
 * Defines the string constants used as action commands. Each value starts with file_ or tools_,
 * and no two constants share a value, so a listener can tell commands apart with equals.
 */
package app.ui.review;

public class MenuCommands
{
    // action commands
    public static final String OPEN_BANK      = "file_openbank";
    public static final String CLOSE_BANK     = "file_closebank";
    public static final String EXIT           = "file_exit";
    public static final String OPTIONS        = "tools_options";
    public static final String VIEW_QUESTIONS = "tools_viewq";
    public static final String NEW_BANK       = "file_new";
    public static final String SAVE_BANK      = "file_save";
    public static final String SAVE_BANK_AS   = "file_saveas";
    public static final String OPEN           = "file_open";
    public static final String CLOSE          = "file_close";
    public static final String LICENSE        = "tools_license";
    public static final String UPDATE_BANK    = "tools_qbupdate";
    public static final String CLEAR_PREFS    = "tools_clearprefs";

}
