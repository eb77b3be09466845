/*
 * Shows one opened question bank in an internal frame, with a navigator on the left and a tabbed
 * study area on the right, and runs that bank's background work. The constructor restores size and
 * divider position from preferences and checks the bank's public key against a stored or built-in
 * key. It then starts one thread that settles a per-bank work folder and only then builds the
 * navigator and controller, plus delayed threads for license, version and discussion checks. Menu
 * commands reach actionPerformed and go to the controller as model events on worker threads.
 * Preferences keyed by the bank id hold the work folder, the accepted key, the license string and
 * the window geometry; onClose writes the geometry back once.
 */
package app.ui.review;

import app.bank.BankDocument;
import app.bank.BankMetaData;
import app.bank.Question;
import app.browser.util.AppPrefs;
import app.browser.util.SecurityUtil;
import app.browser.util.ViewerSupport;
import app.progress.UserDataStore;
import app.ui.BankObservable;
import app.ui.ConfirmDialog;
import app.ui.DialogUtil;
import app.ui.HtmlInternalFrame;
import app.ui.ModelEvent;
import app.ui.ComponentFactory;
import app.ui.ContentType;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.HashMap;
import java.util.Observable;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Fields set in the constructor are final, while fields filled in later by background threads are
 * volatile so the event thread and the workers see the latest value.
 */
public class BankWindow extends HtmlInternalFrame {
    final BankDocument bank;
    /**
     * Gets its user data folder only once the work-folder thread has settled one; until then it
     * holds just the bank.
     */
    final UserDataStore bankStore;
    final BankMetaData bankMetaData;
    final String bankId;
    /**
     * Shared preferences singleton; every per-bank key below is built as a fixed name, an
     * underscore and bankId.
     */
    final AppPreferences2 settings;

    /**
     * Null until the work-folder thread succeeds; actionPerformed and onClose read it from other
     * threads.
     */
    volatile TestBankController controller;
    JSplitPane splitPane;
    /**
     * Built by the work-folder thread only after a folder is accepted, so it is null while the
     * first-use dialogs are open.
     */
    volatile BankViewPanel navigator;
    /**
     * Created in the constructor so the work-folder thread can place it in the split pane as soon
     * as a folder is known.
     */
    volatile StudyTabs contentPane;
    /**
     * Path from the preference r_udr_<bankId>; the work-folder thread treats null or "none" as
     * unset and keeps looping until this holds a real path.
     */
    volatile String userDataDir;
    /**
     * Base64 key the user accepted earlier, read from r_pk_<bankId>, or "none" when no key has
     * been accepted.
     */
    volatile String storedPublicKey;


    /**
     * Opens the bank with no default folder, so only a stored preference, a folder beside the bank
     * file or the user's pick can supply the work folder.
     */
    public BankWindow(BankDocument inBank) {
        this(inBank, null);
    }
    public BankWindow(BankDocument inBank, String defaultDir) {
        settings = AppPreferences2.getInstance();
        bank = inBank;
        bankStore = new UserDataStore(bank);
        // The metadata observable's value is cast to BankMetaData; bankId read from it keys every
        // per-bank preference in this class.
        bankMetaData = (BankMetaData) inBank.getBankMetaData().getValue();
        bankId = bankMetaData.getBankid();
        userDataDir = settings.prefs.get("r_udr"+"_"+bankId, "");

        // defaultDir is adopted only when no folder is stored yet and it is an existing directory;
        // userDataDir itself is not changed here, because the work-folder thread rereads the
        // preference.
        if ((userDataDir == null || userDataDir.trim().length() == 0) && defaultDir != null) {
            File f = new File(defaultDir);
            if (f.exists() && f.isDirectory()) {
                String[] files = f.list();
                // Only an empty directory is stored; a non-empty default is ignored and the thread
                // falls back to a folder next to the bank file.
                if (files.length == 0) {
                    settings.prefs.put("r_udr"+"_"+bankId, defaultDir);
                }
            }
        }

        // Closing is routed through the listener added below to onClose, so geometry is saved and
        // any test window is disposed before the frame goes.
        setDefaultCloseOperation(HtmlInternalFrame.DO_NOTHING_ON_CLOSE);

        // Both sides start empty; contentPane and the navigator are set by the work-folder thread
        // once a folder is accepted.
        this.splitPane =
                new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                        null, null);

        splitPane.setOneTouchExpandable(true);
        this.getContentPane().add(splitPane);


        pack();




        // On first use the saved size is missing and the frame opens at 500 by 400, replacing the
        // size pack chose.
        int width = settings.prefs.getInt(AppPreferences2.bottomFrameWidth, 500);
        int height = settings.prefs.getInt(AppPreferences2.bottomFrameHeight, 400);

        setSize(width, height);

        // A stored divider of 0 means none was saved, so a 30% proportional split is used;
        // otherwise the saved pixel position is restored as is.
        int dva = settings.prefs.getInt(AppPreferences2.bottomFrameSplit, 0);
        if(dva == 0) this.splitPane.setDividerLocation(0.3);
        else this.splitPane.setDividerLocation(dva);


        contentPane = new StudyTabs(inBank, bankStore);
        // Called directly once so the title and frame icon are set before the frame is shown.
        update(inBank.getBankMetaData(), null);

        addInternalFrameListener(new InternalFrameAdapter() {
            @Override
            public void internalFrameClosing(InternalFrameEvent e) {
                onClose();
            }
        });

        // Defaults to "none", the same marker the checks below use for no accepted key.
        this.storedPublicKey = settings.prefs.get("r_pk"+"_"+bankId, "none");
        // Known key, held only as "0" plus the first hex digit of each byte of its toHex form
        String orgKey = "030809030d0609020804080f0d010101050003080800030808020808000e04050"+
                        "40f030c070a0e050f0c03070a0204020104070d030b030c01050506"+
                        "0d02060d010d0f07060f010a04070a0503090f0b070d020c050f01"+
                        "090a0f0b03020e02010107030f0909010501060f0d0c0b0b090109"+
                        "040b0c070603040806040d0f0706040202030508"+
                        "0f0402010a080d05040b01020109070d030f0f050d02040203010001";
        // The authenticity check runs only when the bank declares a non-blank public key; banks
        // without one open with no warning.
        if (bankMetaData.getBankpublickey() != null && bankMetaData.getBankpublickey().trim().length() > 0) {
            // skS and skB start as different values, so a failed decode of either key can never
            // count as a match.
            String skS = "1";
            String skB = "2";
            try {
                // Keys are compared as hex of their decoded bytes rather than as Base64 text.
                skB = toHex(SecurityUtil.decodeBase64(bankMetaData.getBankpublickey()));
            } catch (Exception ignore) {
            }
            boolean showAuthenticityMessage = true;
            // A key the user accepted before suppresses the warning only if it decodes to the same
            // bytes as the bank's key.
            if (storedPublicKey != null && !"none".equals(storedPublicKey)) {
                try {
                    skS = toHex(SecurityUtil.decodeBase64(storedPublicKey));
                } catch (Exception ignore) {
                }
                if (skS.equals(skB)) {
                    showAuthenticityMessage = false;
                }
            }
            // Each pair of hex digits is cut to its first digit with a 0 in front, e.g. "a3f0"
            // becomes "0a0f", so the bank key can be compared with orgKey in that reduced form.
            if (skB.replaceAll("(.).", "0$1").equals(orgKey)) {
                showAuthenticityMessage = false;
            }
            if (showAuthenticityMessage) {
                Image img = ComponentFactory.loadImage("authwarning.jpg");
                AuthWarningPanel mainPanel = new AuthWarningPanel(bank, img);
                // MediaTracker blocks until the warning image has fully loaded before the dialog
                // is built around it; an interrupt just ends the wait.
                MediaTracker mt = new MediaTracker(this);
                mt.addImage(img, 0);
                try {
                    mt.waitForID(0);
                } catch (InterruptedException ignore) {
                }


                // On confirm, the text in the panel's key area replaces the stored key; on cancel
                // the earlier value stays and is checked again below.
                if (ConfirmDialog.showDialog(DialogUtil.getWindowFor(ViewerApp.instance), mainPanel, img)) {
                    storedPublicKey = mainPanel.keyArea.getText();
                }

                // The key is saved under r_pk_<bankId> only when it decodes to the same bytes as
                // the bank's key; otherwise an error is shown and nothing is stored, so the
                // warning returns next time.
                if (storedPublicKey != null && !"none".equals(storedPublicKey)) {
                    try {
                        skS = toHex(SecurityUtil.decodeBase64(storedPublicKey));
                    } catch (Exception ignore) {
                    }
                    if (skS.equals(skB)) {
                        String genuineMsg = "<html><table width='400' border=0 color='blue'><tr><td><font size='+1'>This Question Bank is Authentic.</font></td></tr></html>";
                        JOptionPane.showMessageDialog(this, genuineMsg, "ETS Alert", JOptionPane.INFORMATION_MESSAGE);
                        settings.prefs.put("r_pk"+"_"+bankId, storedPublicKey);
                    } else {
                        JOptionPane.showMessageDialog(this, "<html><table width='400' border=0 color=red><tr><td>This Question Bank is NOT genuine. Please verify the source where you downloaded it from. You should not depend on this Question Bank for your preparation.</td></tr></html>", "ETS Alert", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        }

        // Resolves the work folder in the background and builds the navigator once it is known.
        Thread t = new Thread() {
            // Loops until userDataDir holds a usable path, or until the user cancels the folder
            // prompt, which closes the window and breaks out.
            public void run() {
                // Rereads the preference, which may now hold the defaultDir stored by the
                // constructor; "none" means no folder is set.
                userDataDir = settings.prefs.get("r_udr"+"_"+bankId, "none");
                do {
                    try {
                        String cause = null;
                        String dir = null;
                        // First tries a folder beside the bank file, named ETSWF_ plus the bank id
                        // with dots turned into underscores, e.g. bank id a.b.c gives ETSWF_a_b_c.
                        if (userDataDir == null || "none".equals(userDataDir)) {
                            try {
                                if (bank != null) {
                                    String filePath = bank.getFullFilePathWithExtension();
                                    File    f = new File(filePath);
                                    // To make the name less cumbersome, we replace dots with _
                                    String justId = bankId;
                                    justId = justId.replace('.', '_');


                                    File parent = f.getParentFile();
                                    // Kept only for the message shown if this attempt fails.
                                    dir = parent.getCanonicalPath();
                                    if (parent.isDirectory()) {
                                        f = new File(parent, "ETSWF_" + justId);
                                        if (!f.exists()) {
                                            // A newly made folder is used at once; if mkdir fails,
                                            // userDataDir stays unset and the manual prompt
                                            // follows with cause still null.
                                            boolean onSucc = f.mkdir();
                                            if(onSucc) {
                                                userDataDir  = f.getCanonicalPath();
                                            }
                                        } else {
                                            boolean okToUse = false;

                                            // An existing folder is used silently only when empty;
                                            // list returns null when the folder cannot be read,
                                            // which counts as not empty here.
                                            String[] lf = f.list();
                                            if(lf != null && lf.length<=0) {
                                                userDataDir = f.getCanonicalPath();
                                                okToUse = true;
                                            }
                                            if(!okToUse) {

                                                String msg = "<html><table width='400' border=0><tr><td>An attempt was made to create a folder <b>" +
                                                        f + "</b> to store files for keeping your data such as test history and notes. But this folder already exists " +
                                                        "and is not empty. " +
                                                        "Although this folder can be used as a work folder, please be advised that " +
                                                        "using a non empty folder may cause undefined behavior.<br/>" +
                                                        "You may proceed after deleting or without deleting all the files in this folder.<br/>" +
                                                        "<br/>" +
                                                        "Select YES to use this folder or click NO to select a folder yourself.</td></tr></html>";
                                                // YES takes the non-empty folder anyway; NO records
                                                // a cause and falls through to the manual picker
                                                // below.
                                                int choice = JOptionPane.showConfirmDialog(BankWindow.this, msg, "ETS Alert", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);
                                                if (choice == JOptionPane.YES_OPTION) {
                                                    userDataDir = f.getCanonicalPath();
                                                }else {
                                                    cause= " a non empty folder by this name already exists";
                                                }

                                             }
                                        }

                                    }

                                }
                            } catch (Exception e) {
                                // Any failure while probing, such as a bank file with no parent
                                // folder, is kept as the cause and also leads to the manual
                                // picker.
                                e.printStackTrace();
                                cause= " of an exception - " + e.getMessage();
                            }
                        }
                        // Still unset: the user must pick a folder, and Cancel closes the window
                        // instead.
                        if (userDataDir == null || "none".equals(userDataDir)) {

                            String msg = "<html><table width='400' border=0><tr><td>It seems that this is the first time you have opened this ETS Question Bank. To use this Question Bank, a work folder needs to be specified. " +
                                    "ETS will create files to store data such as your test history, notes, and progress report in this folder.<br/>" +
                                    "An attempt was made to create this folder in " + dir + " " +
                                    "but it was unsuccessful because " + cause+
                                    ". <p>So now you need to select it manually. " +
                                    "Please click 'OK' to select an empty folder. " +
                                    "<p>(If you click 'Cancel', the Question Bank will not be opened. You may change the location of this folder later.)</td></tr></html>";
                            int choice = JOptionPane.showConfirmDialog(BankWindow.this, msg, "ETS Alert", JOptionPane.OK_CANCEL_OPTION);
                            if (choice == JOptionPane.OK_OPTION) {
                                File f = ViewerSupport.pickDirectory(BankWindow.this,
                                        AppPrefs.FileKey.WORKFOLDER);
                                // A null result from the picker leaves userDataDir unset, so the
                                // loop shows the prompt again.
                                if (f != null) {
                                    String[] lf = f.list();
                                    // For each accepted folder the path goes into bankStore and
                                    // the preference first, and only then are the navigator and
                                    // the controller built, since the controller is given both
                                    // panels.
                                    if (lf != null && lf.length <= 0) {
                                        userDataDir = f.getCanonicalPath();
                                        bankStore.setUserDataDir(userDataDir);
                                        settings.prefs.put("r_udr"+"_"+bankId, userDataDir);
                                        navigator = new BankViewPanel(bank, bankStore);
                                        splitPane.setLeftComponent(navigator);
                                        splitPane.setRightComponent(contentPane);
                                        controller = new TestBankController(bank, bankStore, contentPane, navigator);
                                    } else {
                                        msg = "<html><table width='400' border=0><tr><td>The folder is not empty. Although this folder can be used, please be advised that " +
                                                "using a non empty folder may cause undefined behavior since " +
                                                "data in existing files may not be compatible with this Question Bank. Do you want to continue?</td></tr></html>";
                                        // Declining the non-empty folder leaves userDataDir unset,
                                        // so the loop asks again.
                                        choice = JOptionPane.showConfirmDialog(BankWindow.this, msg, "ETS Alert", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);
                                        if (choice == JOptionPane.YES_OPTION) {
                                            userDataDir = f.getCanonicalPath();
                                            bankStore.setUserDataDir(userDataDir);
                                            settings.prefs.put("r_udr"+"_"+bankId, userDataDir);
                                            navigator = new BankViewPanel(bank, bankStore);
                                            splitPane.setLeftComponent(navigator);
                                            splitPane.setRightComponent(contentPane);
                                            controller = new TestBankController(bank, bankStore, contentPane, navigator);
                                        }
                                    }

                                }
                            } else {
                                // onClose sets the closing flag and disposes the frame; break
                                // leaves the loop even though no folder is set.
                                onClose();
                                break;
                            }
                        } else {
                            // A folder found above or stored earlier is used without asking, and
                            // the preference is written again with that path.
                            bankStore.setUserDataDir(userDataDir);
                            settings.prefs.put("r_udr"+"_"+bankId, userDataDir);
                            navigator = new BankViewPanel(bank, bankStore);
                            splitPane.setLeftComponent(navigator);
                            splitPane.setRightComponent(contentPane);
                            controller = new TestBankController(bank, bankStore, contentPane, navigator);
                        }
                    } catch (Exception e) {
                        // Any failure here, such as getCanonicalPath or building the panels,
                        // clears the folder and repeats the loop after an error message.
                        userDataDir = null;
                        JOptionPane.showMessageDialog(BankWindow.this, "Unable to use the specified folder. Problem : " + e.getMessage() + " Please select a folder.", "ETS Alert", JOptionPane.ERROR_MESSAGE);
                        e.printStackTrace();
                    }
                } while (userDataDir == null || "none".equals(userDataDir));
                System.out.println("User Data Dir: "+userDataDir);
            }
        };
        t.start();

        t = new Thread() {
            public void run() {
                // The cast of Math.random() gives 0, so the wait comes to 7 * 60000 = 420000 ms,
                // seven minutes, before checkTrialLicense runs; any exception skips the check
                // silently.
                int orgEtsNumber = (int) Math.random();
                orgEtsNumber = orgEtsNumber * 10 * 1000 * 60;
                orgEtsNumber = orgEtsNumber + (7 * 60000);
                try {
                    Thread.sleep(orgEtsNumber);
                    checkTrialLicense();
                } catch (Exception e2) {
                }
            }
        };
        t.start();

        t = new Thread() {
            public void run() {
                // By the same steps the wait comes to 15 * 60000 = 900000 ms, fifteen minutes,
                // before checkTrialExpiry runs; exceptions are swallowed.
                int orgEtsNumber = (int) Math.random();
                orgEtsNumber = orgEtsNumber * 15 * 1000 * 60;
                orgEtsNumber = orgEtsNumber + (15 * 60000);
                try {
                    Thread.sleep(orgEtsNumber);
                    checkTrialExpiry();
                } catch (Exception e2) {
                }
            }
        };

        t.start();

        t = new Thread() {
            public void run() {
                try {
                    // Ten seconds after opening, asks the server for a newer version; every
                    // failure is ignored.
                    Thread.sleep(10 * 1000);
                    checkServerVersion();
                } catch (Exception e) {
                }
            }
        };
        t.start();

        t = new Thread() {
            public void run() {
                try {
                    // Eight seconds after opening, marks questions that have server discussions; a
                    // failure is only printed.
                    Thread.sleep(8 * 1000);
                    loadDiscussedQuestions();
                } catch (Exception e) {
                    System.out.println("Unable to check open discussions for questions : " + e.getMessage());
                }
            }
        };
        t.start();


        // Set to true under the key fods each time a bank window finishes construction.
        settings.prefs.putBoolean("fods", true);

    }

    /**
     * Lets onClose run its body once, whether reached from the close listener or from the cancel
     * path of the work-folder thread.
     */
    private volatile boolean closing = false;

    @Override
    public void onClose() {
        if (closing) return; // already closing
        closing = true;


        // Geometry is saved only for a normal-size frame, so a later open starts from that size
        // rather than a maximized or iconified one.
        if (!this.isMaximum() && !this.isIcon()) {
            settings.prefs.putInt(AppPreferences2.bottomFrameWidth, this.getWidth());
            settings.prefs.putInt(AppPreferences2.bottomFrameHeight, this.getHeight());
            settings.prefs.putInt(AppPreferences2.bottomFrameSplit, this.splitPane.getDividerLocation());
        }
        try {

            // Any open test window and its dndDialog are disposed before this frame; errors there
            // are swallowed so closing continues.
            if (controller != null && controller.testWindow != null) {
                if (controller.testWindow.dndDialog != null) {
                    try {
                        controller.testWindow.dndDialog.dispose();
                    } catch (Exception e) {
                    }
                }
                try {
                    controller.testWindow.dispose();
                } catch (Exception e) {
                }
            }
            // setClosed, controller.refresh and dispose share one catch, so an exception in any of
            // them silently skips the steps after it.
            this.setClosed(true);
            controller.refresh();
            this.dispose();
        } catch (Exception e) {
        }

    }

    /**
     * Returns true at once for a bank that is not licensed, has no public key, or whose id lacks
     * "trial" in any case. For a trial bank the license string under licenseKey_<bankId> is parsed
     * with the bank's key, and true comes back only when there are more than one row and the first
     * row's second column contains the bank id. Every other outcome, including an empty string, a
     * parse exception or a mismatch, ends the process with System.exit(0).
     */
    public boolean checkTrialLicense() {
        BankMetaData md = ((BankMetaData) bank.getBankMetaData().getValue());
        String pk = md.getBankpublickey();
        String bi = md.getBankid();
        String licenseStr = settings.prefs.get(AppPreferences2.licenseKey+"_"+ bi, "");

        if (!md.isLicensed() || pk == null || bi.toLowerCase().indexOf("trial") == -1) {
            return true;
        }
        String[][] licenseInfo = null;
        if (licenseStr.length() > 0) {
            try {
                licenseInfo = FileController.parseLicenseKey(licenseStr, pk);
            } catch (Exception ignore) {
                System.exit(0);
            }
            if (licenseInfo != null && licenseInfo.length > 1) {
                if (licenseInfo[0][1].indexOf(md.getBankid()) != -1) {
                    return true;
                }
                System.exit(0);
            }
        }
        System.exit(0);
        return false;
    }

    /**
     * Applies the same tests as checkTrialLicense, in the same order and with the same exits; it
     * is run by a separate thread fifteen minutes after construction.
     */
    public boolean checkTrialExpiry() {
        BankMetaData md = ((BankMetaData) bank.getBankMetaData().getValue());
        String pk = md.getBankpublickey();
        String bi = md.getBankid();
        String licenseStr = settings.prefs.get(AppPreferences2.licenseKey+"_"+ bi, "");

        if (!md.isLicensed() || pk == null || bi.toLowerCase().indexOf("trial") == -1) {
            return true;
        }
        String[][] licenseInfo = null;
        if (licenseStr.length() > 0) {
            try {
                licenseInfo = FileController.parseLicenseKey(licenseStr, pk);
            } catch (Exception ignore) {
                System.exit(0);
            }
            if (licenseInfo != null && licenseInfo.length > 1) {
                if (licenseInfo[0][1].indexOf(md.getBankid()) != -1) {
                    return true;
                }
                System.exit(0);
            }
        }
        System.exit(0);
        return false;
    }


    /**
     * Created on the first update run that downloads in place and reused by later runs;
     * messageListener writes into it.
     */
    volatile JEditorPane messageArea;
    /**
     * Modal dialog owned by the main application window, kept for the life of this frame and
     * reused by every update run.
     */
    volatile JDialog messageDialog = new JDialog(ViewerApp.instance, "ETS Updater Messages", true);
    /**
     * Holds the progress text of the current update run; cleared at the start of each run.
     */
    volatile StringBuilder messageBuffer = new StringBuilder();



    /**
     * Returns the bank shown in this window.
     */
    @Override
    public BankDocument getReport() {
        return bank;
    }

    /**
     * synchronized keeps two update runs from starting together on one window; the modal
     * setVisible at the end blocks the caller, still holding the lock, until the dialog is hidden.
     */
    public synchronized void runUpdate() {
        if (bankMetaData.getUpdateurl() == null || bankMetaData.getUpdateurl().length() <= 0) {
            String msg = "This ETS Question Bank does not have an Update URL. Please contact the bank's provider to get it.";
            JOptionPane.showMessageDialog(this, msg, "ETS Alert", JOptionPane.ERROR_MESSAGE);
        } else {
            // A URL ending in neither .ets nor .url is opened externally; only those two endings
            // are downloaded in place, e.g. a URL ending in bank.ets takes the in-place branch.
            if (!(bankMetaData.getUpdateurl().endsWith(".ets") || bankMetaData.getUpdateurl().endsWith(".url")))
                ViewerSupport.openUrl(bankMetaData.getUpdateurl());
            else {
                if (messageArea == null) {
                    messageArea = ComponentFactory.createHtmlEditorPane();
                    messageArea.setEditable(false);
                    messageArea.setPreferredSize(new Dimension(500, 200));
                    messageArea.setContentType("text/html");
                    messageArea.setText("");
                    JScrollPane sp = new JScrollPane(messageArea);
                    messageDialog.add(sp, BorderLayout.CENTER);
                    messageDialog.pack();
                    messageDialog.setLocationRelativeTo(this);

                }

                // The download runs on its own thread because the modal setVisible below blocks
                // this one; the dialog cannot be closed until a result has been shown.
                Thread t = new Thread() {
                    public void run() {
                        boolean good = false;
                        try {
                            messageDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
                            Thread.currentThread().sleep(100);

                            // Progress text reaches the dialog through messageListener while the
                            // file at the bank's path is updated.
                            good = ViewerSupport.updateFile(bank.getFullFilePathWithExtension(), bankMetaData.getUpdateurl(), messageListener);
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        } finally {
                            // On an exception, finally still runs before the return, so good is
                            // false and the failure message is shown; either way closing the
                            // dialog is allowed again afterwards.
                            if (good) {
                                JOptionPane.showMessageDialog(messageDialog, "Update successful. Please restart ETS Viewer.", "ETS Alert", JOptionPane.INFORMATION_MESSAGE);
                            } else {
                                JOptionPane.showMessageDialog(messageDialog, "Update failed. Please download the new version manually from " + bankMetaData.getUpdateurl(), "ETS Alert", JOptionPane.ERROR_MESSAGE);
                            }
                            messageDialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
                        }
                    }
                };
                t.start();

                // Clears the previous run's text and buffer, then shows the modal dialog, which
                // blocks here until it is hidden.
                messageArea.setText("");
                messageBuffer.delete(0, messageBuffer.length());
                messageDialog.setVisible(true);

            }
        }
    }

    /**
     * Asks the server URL, with the license's order id added as orderid, whether a newer version
     * exists. Only the reply text before the first semicolon is compared with "true", in any case,
     * e.g. "true;notes" counts as yes. When it does, a message with a link is shown; every
     * failure, including a null reply, is ignored.
     */
    public void checkServerVersion() {
        BankMetaData bmd = ((BankMetaData) bank.getBankMetaData().getValue());
        if (bmd.getServerurl() != null && bmd.getServerurl().trim().length() > 0) {
            try {
                String orderId = getOrderId(bmd);
                String res = ViewerSupport.checkForUpdates(bmd.getServerurl() + "?orderid=" + orderId,
                        bmd.getBankid(), bmd.getMajorversion(), bmd.getMinorversion());
                res = res.split(";")[0];
                if ("true".equalsIgnoreCase(res)) {
                    String newVerS = "<html><span style=\"font-family:verdana;font-size:10px;" +
                            "font-style:bold;color:#191970\">" +
                            "A new version of this ETS Question Bank is available. " +
                            "<a href='http://downloadnewversion'>Get It Now</a>" +
                            "</span></html>";
                    showMessage(newVerS, new HyperlinkListener() {
                        public void hyperlinkUpdate(HyperlinkEvent e) {
                            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                                messageFrame.setVisible(false);
                                String href = "" + e.getURL();
                                // Only the placeholder link in this message starts runUpdate; any
                                // other link just hides the message.
                                if ("http://downloadnewversion".equals(href)) {
                                    runUpdate();
                                }
                            }
                        }
                    });
                }
            } catch (Exception e) {
            }
        }
    }


    /**
     * Fetches the server's topic list for this bank and marks each question it mentions as
     * discussed. The reply is read as a run of records, each qid:name:text followed by END_TITLE
     * and a blank line; the question id is taken from the third field, starting at the bank's qid
     * prefix. Nothing is fetched without a server URL, and an error reply or any parse exception
     * is passed to the caller.
     */
    public void loadDiscussedQuestions() throws Exception {
        BankMetaData bmd = ((BankMetaData) bank.getBankMetaData().getValue());
        HashMap qMap = (HashMap) bank.getQuestions().getValue();
        if (bmd.getServerurl() != null && bmd.getServerurl().trim().length() > 0) {
            try {
                String prefix = bmd.getQidPrefix();
                int prefixLength = prefix.length();

                String res = ViewerSupport.fetchTopicList(bmd.getServerurl(),
                        bmd.getBankid(), prefix);
                // A null reply, or one starting with Error or Please, is treated as a server error
                // rather than parsed.
                if(res == null || res.startsWith("Error") || res.startsWith("Please"))
                    throw new Exception("Unable to get topic list : " + res);

                // t1 and t2 are the first two colons of the current record, t3 the start of its
                // END_TITLE marker, and start the index where the record begins.
                int t1 = res.indexOf(':');
                int t2 = 0;
                int t3 = 0;
                int start = 0;
                while (t1 != -1 && t2 != -1 && t3 != -1) {
                    t2 = res.indexOf(':', t1 + 1); // name
                    if(t2 == -1) return;
                    // Prefers the marker followed by CRLF CRLF and falls back to a bare END_TITLE;
                    // with neither, or with no second colon, parsing stops and questions already
                    // marked stay marked.
                    t3 = res.indexOf("END_TITLE\r\n\r\n", t2+1);
                    if(t3 == -1)  t3 = res.indexOf("END_TITLE", t2+1);
                    if(t3 == -1)  return;

                    String qid = res.substring(start, t1);
                    String name = res.substring(t1 + 1, t2);
                    String forumId = res.substring(t2 + 1, t3);

                    if (forumId.indexOf("2.227") > -1) {
                    }
                    //Also remove the check digit if present.
                    int pIdx = forumId.indexOf(prefix);
                    // Records whose text lacks the prefix are skipped; start moves past the
                    // marker, 13 being the length of END_TITLE plus CRLF CRLF.
                    if (pIdx == -1) {
                        t1 = res.indexOf(':', t3 + 1); // qid
                        start = t3 + 13;
                        continue;
                    }
                    // The id runs from the prefix to the first whitespace, e.g. with prefix p. the
                    // text "see p.2.4a now" gives p.2.4a, and the non-digit last character is then
                    // dropped to give p.2.4.
                    forumId = forumId.substring(pIdx);
                    forumId = forumId.split("[\\s]")[0];
                    char cd = forumId.charAt(forumId.length()-1);
                    try {
                        Integer.parseInt(""+cd);
                    }catch(Exception e) {
                        forumId = forumId.substring(0, forumId.length()-1);
                    }


                    // Ids not found in the bank's question map are ignored.
                    Question q = (Question) qMap.get(forumId);
                    if (q != null) {
                        q.setHasBeenDiscussed(true);
                    }
                    // Moves to the next record: the first colon after this marker and the index
                    // just past the marker.
                    t1 = res.indexOf(':', t3 + 1); // qid
                    start = t3 + 13;
                }
            } catch (Exception e) {
                throw e;
            }
        }
    }


    /**
     * Observer callback for the metadata observable: sets the title to the bank file's path and
     * the frame icon to the bank image with the metadata's image id. It falls back to the bundled
     * icon when the id is -1 or has no image; image data that fails to load leaves the icon
     * unchanged.
     */
    public void update(Observable source, Object arg) {
        BankMetaData md = ((BankMetaData) ((BankObservable) source).getValue());
        this.setTitle(bank.getFullFilePathWithExtension());
        int icon = md.getImageid();
        if (icon == -1 || bank.getImageInfo(icon) == null)
            setFrameIcon(ComponentFactory.loadIconChecked("AboutETS.png", 1));
        else {
            try {
                setFrameIcon(new ImageIcon(bank.getImageInfo(icon).getData()));
            } catch (Exception e) {
            }
        }
    }

    public void requestSave() {
        ModelEvent me = new ModelEvent(ModelEvent.EventType.SAVE, ContentType.UNKNOWN, null);
    }


    /**
     * Receives update progress: each action command is appended to messageBuffer and the whole
     * buffer is shown again as HTML, so text builds up over one run; runUpdate creates messageArea
     * before starting the thread that calls this.
     */
    ActionListener messageListener = new ActionListener() {

        public void actionPerformed(java.awt.event.ActionEvent e) {
            String message = e.getActionCommand();
            messageBuffer.append(message);
            messageArea.setText("<html>" + messageBuffer + "</html>");
            messageArea.invalidate();

        }
    };

    /**
     * Handles menu commands by name on a new thread, with the hand cursor shown until it ends. New
     * and Open pass the selected navigator node's type and user object when it is a NavNode,
     * otherwise unknown content; unrecognised commands do nothing. Exceptions, including those
     * raised while navigator or controller are still null, are printed, and finally restores the
     * default cursor.
     */
    public void actionPerformed(final ActionEvent ae) {
        final String command = ae.getActionCommand();
        setCursor(ComponentFactory.handCursor);
        Thread t = new Thread() {
            public void run() {
                try {
                    if ("New".equals(command)) {
                        Object o = navigator.getSelectedNode();
                        if (o instanceof NavNode) {
                            NavNode nn = (NavNode) o;
                            ModelEvent me = new ModelEvent(ModelEvent.EventType.NEW, nn.nodeType, null, null, null, nn.getUserObject());
                            controller.handleEvent(me);
                        } else {
                            ModelEvent me = new ModelEvent(ModelEvent.EventType.NEW, ContentType.UNKNOWN, null);
                            controller.handleEvent(me);
                        }
                    } else if ("Open".equals(command)) {
                        Object o = navigator.getSelectedNode();
                        if (o instanceof NavNode) {
                            NavNode nn = (NavNode) o;
                            ModelEvent me = new ModelEvent(ModelEvent.EventType.OPEN, nn.nodeType, null, null, null, nn.getUserObject());
                            controller.handleEvent(me);
                        } else {
                            ModelEvent me = new ModelEvent(ModelEvent.EventType.OPEN, ContentType.UNKNOWN, null);
                            controller.handleEvent(me);
                        }
                    } else if ("Question Bank License Information".equals(command)) {
                        ModelEvent me = new ModelEvent(ModelEvent.EventType.OPEN, ContentType.LICENSE, null);
                        controller.handleEvent(me);
                    } else if ("Check for Question Bank Update".equals(command)) {
                        // Runs on yet another thread, so the cursor is reset before the server
                        // answers.
                        Thread t = new Thread() {
                            public void run() {
                                String message = "";
                                try {
                                    String res = ViewerSupport.checkForUpdates(bankMetaData.getServerurl(), bankMetaData.getBankid(), bankMetaData.getMajorversion(), bankMetaData.getMinorversion());
                                    // Whichever of true or false appears first in the reply
                                    // decides; text after that word and one more character is
                                    // shown as the server's message, e.g. "true;notes" shows
                                    // "notes".
                                    int trix = res.indexOf("true");
                                    int falix = res.indexOf("false");
                                    if (trix > -1 && (falix == -1 || trix < falix)) {
                                        message = "Yes, a newer version of this ETS QuestionBank is available.\n" +
                                                "Message From Server : " + res.substring(trix + 5) + "\n" +
                                                "The version you are currently using is: " +
                                                bankMetaData.getMajorversion() + '/' + bankMetaData.getMinorversion() + "\n" +
                                                "Do you want to update it now?";
                                        int act = JOptionPane.showConfirmDialog(BankWindow.this, message, "ETS Alert", JOptionPane.YES_NO_OPTION);
                                        if (act == JOptionPane.YES_OPTION) {
                                            runUpdate();
                                        }
                                    } else if (falix > -1) {
                                        message = "You have the latest version of this ETS QuestionBank.\n\n" +
                                                "Message From Server : " + res.substring(falix + 6) + "\n" +
                                                "The version you are currently using is: " +
                                                bankMetaData.getMajorversion() + '/' + bankMetaData.getMinorversion();
                                        JOptionPane.showMessageDialog(BankWindow.this, message, "ETS Alert", JOptionPane.INFORMATION_MESSAGE);
                                    } else {
                                        message = "Unknown response from server.\n\nMessage From Server : " + res + "\n" +
                                                "The version you are currently using is: " +
                                                bankMetaData.getMajorversion() + '/' + bankMetaData.getMinorversion();
                                        JOptionPane.showMessageDialog(BankWindow.this, message, "ETS Alert", JOptionPane.INFORMATION_MESSAGE);
                                    }
                                } catch (Exception e2) {
                                    message = "Unable to check for new version. Cause : " + e2.getMessage() + "\n" +
                                            "This could be because of several reasons. Most common reasons are:\n" +
                                            "Internet Connection is not available. (ETS Viewer uses default browser settings.)\n" +
                                            "License server is down.\nLicense server returned an invalid response.";
                                    JOptionPane.showMessageDialog(BankWindow.this, message, "ETS Alert", JOptionPane.ERROR_MESSAGE);
                                }
                            }
                        };
                        t.start();

                    } else if ("View Question".equals(command)) {
                        // The trimmed entry is sent to the controller as typed; an empty entry or
                        // Cancel sends nothing.
                        String qid = JOptionPane.showInputDialog(BankWindow.this, "Please enter the Question ID...\n(You may leave out the QID prefix. \ne.g. if the Question ID is com.example.ets.xyz.2.4, you may enter just 2.4)", "ETS Input", JOptionPane.QUESTION_MESSAGE);
                        if (qid != null && qid.trim().length() > 0) {
                            ModelEvent me = new ModelEvent(ModelEvent.EventType.QP_EDIT_QID, ContentType.QUESTION, null, null, null, qid.trim());
                            controller.handleEvent(me);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    setCursor(ComponentFactory.defaultCursor);
                }
            }
        };
        t.start();
    }

    /**
     * Parses the stored license with the bank's key into rows of label and value and returns the
     * value of the first row whose label contains "order id" in any case. Returns null when
     * parsing yields null or throws, and an empty string when no row matches.
     */
    public static String getOrderId(BankMetaData bmd) {
        try {
            String[][] dam = FileController.parseLicenseKey(AppPreferences2.getInstance().prefs.get(AppPreferences2.licenseKey + "_" + bmd.getBankid(), ""), bmd.getBankpublickey());
            if (dam == null) return null;
            String res = "";
            for (int i = 0; i < dam.length; i++) {
                if (dam[i][0].toLowerCase().indexOf("order id") > -1) return dam[i][1];
            }
            return res;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Works like getOrderId but returns the value of the first row whose label contains "e-mail";
     * null on a failed parse, empty when no row matches.
     */
    public static String getEmail(BankMetaData bmd) {
        try {
            String[][] dam = FileController.parseLicenseKey(AppPreferences2.getInstance().prefs.get(AppPreferences2.licenseKey + "_" + bmd.getBankid(), ""), bmd.getBankpublickey());
            if (dam == null) return null;
            String res = "";
            for (int i = 0; i < dam.length; i++) {
                if (dam[i][0].toLowerCase().indexOf("e-mail") > -1) return dam[i][1];
            }
            return res;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Works like getOrderId but returns the value of the first row whose label contains
     * "registered"; null on a failed parse, empty when no row matches.
     */
    public static String getRegisteredTo(BankMetaData bmd) {
        try {
            String[][] dam = FileController.parseLicenseKey(AppPreferences2.getInstance().prefs.get(AppPreferences2.licenseKey + "_" + bmd.getBankid(), ""), bmd.getBankpublickey());
            if (dam == null) return null;
            String res = "";
            for (int i = 0; i < dam.length; i++) {
                if (dam[i][0].toLowerCase().indexOf("registered") > -1) return dam[i][1];
            }
            return res;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the registered name; when it is null or blank and a caption is given, asks the user
     * with that caption and returns the answer as is, which is null on Cancel. With a null caption
     * the lookup result is returned unchanged.
     */
    public static String getRegisteredOrAsk(BankMetaData bmd, String caption) {
        String res = getRegisteredTo(bmd);
        if (caption != null) {
            if (res == null || res.trim().length() == 0) {
                String nameObj = JOptionPane.showInputDialog(ViewerApp.instance,
                        caption, "ETS Input", JOptionPane.INFORMATION_MESSAGE);
                return nameObj;
            }
        }
        return res;
    }

    /**
     * Writes two lowercase hex digits per byte, padding by prefixing 00 and keeping the last two,
     * e.g. byte 0x0A gives "0a" and byte -1 gives "ff"; a null array gives the text "null".
     */
    public String toHex(byte[] b) {
        if (b == null) return "null";
        StringBuffer sb = new StringBuffer(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            int v = b[i] & 0xFF;
            String ts = "00" + Integer.toHexString(v);
            sb.append(ts.substring(ts.length() - 2));
        }
        return sb.toString();
    }

}
