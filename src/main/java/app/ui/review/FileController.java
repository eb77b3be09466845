/*
 * Runs the viewer's menu commands and opens question bank files into internal windows.
 * actionPerformed runs each command on a new thread and resets the cursor afterwards. openFile
 * takes openLock, checks the path, and records its lower-cased form in openFiles so the same file
 * cannot be opened twice. It then builds a BankDocument whose listener finishes the job in done:
 * it checks the minimum viewer version, runs checkLicense (which uses parseLicenseKey), and adds a
 * BankWindow on the Swing event thread. The internal-frame callbacks track the active window and
 * remove a closed window's path from openFiles, so that file can be opened again.
 */
package app.ui.review;

import app.bank.BankDocument;
import app.bank.BankLoader;
import app.bank.BankMetaData;
import app.bank.ProgressListener;
import app.browser.util.AppPrefs;
import app.browser.util.SecurityUtil;
import app.browser.util.ViewerSupport;
import app.ui.DialogUtil;
import app.ui.SplashWindow;
import app.ui.ComponentFactory;
import app.ui.ViewerController;

import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.StreamCorruptedException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.event.InternalFrameEvent;

public class FileController extends ViewerController{
	/**
	 * Index i holds month i+1, so checkLicense turns a month into its number as indexOf plus one:
	 * "mar" is at 2 and becomes "03". A month not in the list gives -1 and then "00".
	 */
	public static ArrayList monthAbbreviations = new ArrayList();
	static{
		monthAbbreviations.add("jan");
		monthAbbreviations.add("feb");
		monthAbbreviations.add("mar");
		monthAbbreviations.add("apr");
		monthAbbreviations.add("may");
		monthAbbreviations.add("jun");
		monthAbbreviations.add("jul");
		monthAbbreviations.add("aug");
		monthAbbreviations.add("sep");
		monthAbbreviations.add("oct");
		monthAbbreviations.add("nov");
		monthAbbreviations.add("dec");
	}
	/**
	 * Lower-cased full paths of banks that are open or still loading. Callers also synchronize on
	 * the set, so a contains check and the add that follows it happen as one step. Because paths
	 * are lower-cased, two paths that differ only in case count as the same file.
	 */
	private volatile Set openFiles = Collections.synchronizedSet(new HashSet());
	
	public FileController(ViewerApp frame){
		super(frame);
		openRecentFiles();
	}
	/**
	 * The cursor is changed on the calling thread, but the command itself runs on a fresh thread
	 * so slow work such as loading a file does not block the caller. Commands match without regard
	 * to case, except the "rf:" prefix, which is case-sensitive; the text after that prefix is a
	 * recent-file path.
	 */
	public void actionPerformed(ActionEvent e) {
		final String cmd = e.getActionCommand();
		parent.setCursor(ComponentFactory.handCursor);
		// Final copy so the thread can read the event source when the checkbox is toggled.
		final ActionEvent ev = e;
		Thread t = new Thread(){
			public void run(){
				try{
					if ("Open ETS File".equalsIgnoreCase(cmd)) 
						openFile((String) null);
					else if (cmd.startsWith("rf:"))
						openFile(cmd.substring(3));
					else if ("Exit".equalsIgnoreCase(cmd))
						exit();
					else if ("Font Size".equalsIgnoreCase(cmd)) {
						setFontSize();
					}else if ("Close ETS File".equalsIgnoreCase(cmd)) {
						closeActiveFrame();
					} else if ("Options".equalsIgnoreCase(cmd)) {
					} else if ("Show Answers By Default".equalsIgnoreCase(cmd)) {
						// The checkbox state becomes the static default and is saved under
						// r_show_ans_by_default, which the ViewerApp constructor reads back at the
						// next start.
						ViewerApp.showAnswersByDefault =((JCheckBoxMenuItem)ev.getSource()).isSelected();
							if(ViewerApp.showAnswersByDefault)
								JOptionPane.showMessageDialog(parent, "Questions will now display answer and explanation by default.","ETS Alert",JOptionPane.INFORMATION_MESSAGE);
							else
								JOptionPane.showMessageDialog(parent, "Questions will not display answer and explanation by default.\nYou must click on 'Evaluate' to see the answers.","ETS Alert",JOptionPane.INFORMATION_MESSAGE);
							settings.prefs.putBoolean("r_show_ans_by_default", ViewerApp.showAnswersByDefault);
					}else if ("Check For ETS Viewer Update".equalsIgnoreCase(cmd)) {
						checkForUpdates();
					}else if ("Clear Preferences".equalsIgnoreCase(cmd)) {
						clearPreferences();
					}else if ("About".equalsIgnoreCase(cmd)) {
						int year = Calendar.getInstance().get(Calendar.YEAR);
						if(year<2007)year=2007;
						JOptionPane.showMessageDialog(
							ViewerApp.instance,
							"<html>"
							+ "<center><b>Quizforge Test Studio v"
							+  ViewerApp.majorVersion
									+ "."
									+ ViewerApp.minorVersion
									+ "</b>"
									+ "<br><br>Build : "+ViewerApp.buildDate
									+ "</center><br>"
									+"Please visit www.quizforge.example for more information."
									+ "<br><br><center>Copyright Quizforge Inc. 2000 - "+year+"</center>" + "</html>",
							"About ETS", JOptionPane.INFORMATION_MESSAGE);
					} else if ("Help".equalsIgnoreCase(cmd)) {
						showHelp();
					} else if ("Proxy Settings".equalsIgnoreCase(cmd)) {
						setProxy();
					}
				
				}catch(Exception e){
					// Exceptions from any command are only printed; the user sees no message for
					// them.
					e.printStackTrace();
				}finally{
					parent.setCursor(ComponentFactory.defaultCursor);
				}
			}
		};
		t.start();
	}

	@Override
	public void internalFrameActivated(InternalFrameEvent arg0) {
		// The cast relies on the listener being registered on BankWindows, as openFile does.
		activeFrame = (BankWindow)arg0.getSource();
	}
	@Override
	public void internalFrameClosed(InternalFrameEvent arg0) {
	}
	@Override
	public void internalFrameClosing(InternalFrameEvent arg0) {
		// Removing the path key lets the same file be opened again. activeFrame is cleared only if
		// it was this window.
		BankWindow bw = (BankWindow)arg0.getSource();
		removeFrame(bw);
		synchronized(openFiles){
			openFiles.remove(bw.getReport().getFullFilePathWithExtension().toLowerCase());
		}
		if (activeFrame == bw)
			activeFrame = null;
	}
	

	
	@Override
	public void setFontSize(){
		// The prompt is pre-filled with the stored increment, which defaults to 0. Cancel returns
		// null and blank input is ignored; "2" or "-1" is stored, while "abc" shows an error. The
		// stored value is used only after a restart.
		String fs = JOptionPane.showInputDialog(ViewerApp.instance,"Please enter a number by which you want to adjust font size",settings.prefs.getInt("FONTSIZEINCR", 0));
		if(fs!=null && fs.trim().length()>0){
			try{
				int i = Integer.parseInt(fs.trim());
				settings.prefs.putInt("FONTSIZEINCR", i);
				JOptionPane.showMessageDialog(ViewerApp.instance,"New font size will take effect next time you start the application.","ETS Alert",JOptionPane.INFORMATION_MESSAGE);
			}catch(Exception e){
				JOptionPane.showMessageDialog(ViewerApp.instance,fs+" is not a valid number.","ETS Alert",JOptionPane.ERROR_MESSAGE);
			}
		}
		
	}
	public void openFile(String file) throws Exception{
		// A null file makes openFile show a chooser, and the null work folder is passed on to the
		// BankWindow.
		this.openFile(file,null);
	}
	public void clearPreferences() throws Exception{
		if(JOptionPane.showConfirmDialog(ViewerApp.instance, "This will remove all your settings such as - \r\n"+
				"Proxy, Licenses, Workfolder Locations, Window Location, and Window Sizes.\r\n"+
				"Your work folder and its contents (i.e. your test history and notes) will not be deleted.\r\n"+
				"Are you sure you want to clear all preferences? ","ETS Alert",JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION){
			try{
			ViewerSupport.getStoredUserName();
			JOptionPane.showMessageDialog(ViewerApp.instance,"All Preferences were deleted.","ETS Alert",JOptionPane.INFORMATION_MESSAGE);
			}catch(Exception e){
				e.printStackTrace();
				JOptionPane.showMessageDialog(ViewerApp.instance,"Unable to delete Preferences due to exception : "+e+" "+ e.getMessage(),"ETS Alert",JOptionPane.ERROR_MESSAGE);
			}
		}else
			System.out.println(ViewerSupport.getStoredUserId());
	}
	// Checks whether a file exists and is readable. Note that it checks only for
	// permissions to read.
	public String checkFile(String fileName) {
		// An empty result means every check passed, and openFile treats it as success. The checks
		// run in order, so the message names the first one that fails; a readable directory
		// reaches the regular-file test.
		String ers = "";
		try {
			File file = new File(fileName);
			if (!file.exists())
				return file.getCanonicalPath()+" does not exist.";
			else if (!file.canRead())
				return "No permission to read "+file.getCanonicalPath();
			else if (!file.isFile())
				return file.getCanonicalPath()+" is not a regular file.";
		} catch (Exception e) {
			e.printStackTrace();
			return "Unable to check file: "+e.getClass().getName()+":"+e.getMessage();
		}

		return ers;
	}
	/**
	 * The document currently loading. It is set when the BankDocument is created and cleared at
	 * the end of its done callback.
	 */
	private volatile BankDocument loadingBank = null;
	private final Object openLock = new Object();
	@Override
	public void openFile(String file, String workFolder) throws Exception {
		synchronized(openLock){
		while(loadingBank!=null)Thread.sleep(100);
		// A cancelled chooser returns null, which ends the open.
		if( file == null) file = ViewerSupport.chooseFile(parent,AppPrefs.FileKey.ETSFILE);
		if (file == null)return;
		String ers = checkFile(file);
		if (ers != null && ers.length() > 0) {
			JOptionPane.showMessageDialog(
						parent,
						"There seems to be a problem with this file. " + ers,
						"ETS Alert", JOptionPane.ERROR_MESSAGE);
			return;
		}
		try {
			
			synchronized(openFiles){
				// A file that is already open, compared case-insensitively, is ignored without a
				// message.
				if(openFiles.contains(file.toLowerCase()))return;
				openFiles.add(file.toLowerCase());
			}
			
			// The anonymous listener moves the progress monitor and, in done, completes the open
			// or releases the path.
			BankDocument opened = loadingBank = new BankDocument(file,false,new ProgressListener(){
				ProgressMonitor monitor = new ProgressMonitor(parent,"Operation in progress...","",0,100);
				public void progressed(int complete) {
					monitor.setProgress(complete);
				}

				public void done(BankLoader loader) {
					SplashWindow.hideSplash();
					String pubKey = ((BankMetaData)loadingBank.getBankMetaData().getValue()).getBankpublickey();
					boolean verToBeEnforced = true;
					try{
						// The bank's minimum version "major.minor" is compared with this viewer's
						// version, and verToBeEnforced stays true only if the viewer is new
						// enough. With viewer 3.66: "3.70" is refused, "3.5" is accepted, and
						// "2.99" is accepted because the majors differ. Any exception while
						// reading the value, such as a null or non-numeric part, also refuses.
						String[] arr =((BankMetaData)loadingBank.getBankMetaData().getValue()).getMinetsviewerversion().split("\\.");
						if(ViewerApp.majorVersion < Integer.parseInt(arr[0])){
							throw new Exception();
						}
						if(ViewerApp.majorVersion == Integer.parseInt(arr[0]) && ViewerApp.minorVersion < Integer.parseInt(arr[1]))
							verToBeEnforced = false;
					}catch(Exception e){verToBeEnforced=false;}
					// On refusal the path is removed from openFiles so the file can be tried
					// again.
					if(verToBeEnforced==false){
						JOptionPane.showMessageDialog(ViewerApp.instance,"This ETS Question Bank file cannot be opened by the current version of ETS Viewer.\nPlease download the latest version from : "+parent.downloadUrl,"ETS Alert",JOptionPane.ERROR_MESSAGE);
						synchronized(openFiles){
							openFiles.remove(loadingBank.getFullFilePathWithExtension().toLowerCase());
						}
					}else{
						if(pubKey == null || pubKey.length() == 0){
							JOptionPane.showMessageDialog(ViewerApp.instance,"This ETS Question Bank file is not encrypted. Therefore, its provider's identity cannot be verified.\nYou should use it only if you trust the source of this file. ","ETS Alert",JOptionPane.INFORMATION_MESSAGE);
						}
						boolean newWindow=false;
						boolean attachTimeOut = false;
						// A valid license opens a window. Otherwise, only bank ids containing
						// "trial" in any case are offered a timed session; every other bank gets
						// an error and no window.
						if (checkLicense(loadingBank)){
							newWindow = true;
						}else{
							String bankid = ((BankMetaData)loadingBank.getBankMetaData().getValue()).getBankid();
							if(bankid!=null && bankid.toLowerCase().indexOf("trial")!=-1){
								if(JOptionPane.showConfirmDialog(ViewerApp.instance,"Unable to validate the license. Would you like to have a quick 10 minute emergency trial session?","ETS Alert",JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION){
									newWindow = true;
									attachTimeOut = true;
								}
							}else
								JOptionPane.showMessageDialog(ViewerApp.instance,"Unable to validate the license. Please contact the ETS Question Bank Provider.","ETS Alert",JOptionPane.ERROR_MESSAGE);

						}
						if (newWindow){
							final BankWindow bw = new BankWindow(loadingBank, workFolder);
							
							if(attachTimeOut){
								// Sleeps 600000 ms (10 minutes), shows the notice, waits 1 s and
								// then runs the default close action, which fires
								// internalFrameClosing and frees the path.
								new Thread(){
									public void run(){
										try{
											Thread.sleep(10*60*1000);
											JOptionPane.showMessageDialog(ViewerApp.instance,"Your emergency session has expired. Bank Window will close in another minute.");
											Thread.sleep(1000);
											bw.doDefaultCloseAction();
										}catch(Exception e){}
									}
								}.start();
							}
							// The listener is registered so that activating or closing this window
							// updates activeFrame and openFiles.
							openFrames.add(bw);
							bw.addInternalFrameListener(FileController.this);
	
							// Adding the window and maximising it are done on the event thread; a
							// vetoed maximise is ignored.
							SwingUtilities.invokeLater(new Runnable(){
								public void run() {
									parent.addFrame(bw);
									try {
										bw.setMaximum(true);
									} catch (Exception e) {
									}
								}
							});
						}else{
							synchronized(openFiles){
								openFiles.remove(loadingBank.getFullFilePathWithExtension().toLowerCase());
							}	
						}
					}
					// Clearing this ends the waiting loop at the start of openFile.
					loadingBank=null;
					// 101 is past the monitor's maximum of 100, and a ProgressMonitor closes once
					// its progress reaches the maximum.
					monitor.setProgress(101);
				}
			},ViewerApp.majorVersion,ViewerApp.minorVersion);
			// The splash is shown only if the bank supplies an image; done hides it.
			if(opened.splashscreenimg!=null){
				SplashWindow.parent = ViewerApp.instance;
				SplashWindow.show(opened.splashscreenimg);
			}
			parent.addRecentFile(file);
			// Returning here skips the removal at the end, so the path stays marked while done
			// completes the open.
			return;
		} catch (StreamCorruptedException e) {
			// The message depends on the file name: etsviewer.jar, any other .jar, or a generic
			// corrupt-file text.
			if (file.toLowerCase().indexOf("etsviewer.jar") > -1)
				JOptionPane.showMessageDialog(parent, "Looks like you are trying to open etsviewer.jar instead of a question bank file.\r\n"+
						"etsviewer.jar implements the ETS Viewer program that you are currently looking at. It is not a question bank file.\r\n"+
						"You need to download the question bank file separately from quizforge.example and then open that file.\r\n"+
						"(A question bank file name ends with .ets)","ETS Alert",JOptionPane.ERROR_MESSAGE);
			else if (file.toLowerCase().endsWith(".jar"))
				JOptionPane.showMessageDialog(parent, "Looks like you are trying to open a jar file instead of a question bank file.\r\n"+
						"A jar file is a zipped archive of java class files. It is not a question bank file.\r\n"+
						"You need to download the question bank file separately from quizforge.example and then open that file.\r\n"+
						"(A question bank file name ends with .ets)","ETS Alert",JOptionPane.ERROR_MESSAGE);
			else
				JOptionPane.showMessageDialog(parent,
					"Unable to open file: " + e.getClass().getName() + ":"
							           + e.getMessage()
							           +"\r\n"+"It seems that "+file+" is either corrupt or is not a valid ETS Question Bank file.",
					"ETS Alert", JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
		} catch (EOFException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(parent,
					"Unable to open file: " + e.getClass().getName() + ":"
							           + e.getMessage()
							           +"\r\n"+"It seems that "+file+" is corrupt. Please download it again.",
					"ETS Alert", JOptionPane.ERROR_MESSAGE);

		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(parent,
					"Unable to open file: " + e.getClass().getName() + ":"
							+ e.getMessage(), "ETS Alert",
					JOptionPane.ERROR_MESSAGE);
		}
		// Reached only after one of the exceptions above, so a later attempt can open the file.
		openFiles.remove(file.toLowerCase());
		}
	}
	JEditorPane helpPane;
	JScrollPane scrollPane;
	JPanel panel = new JPanel();
	/**
	 * Holds the dialog from the latest checkLicense call.
	 */
	LicenseDialog license;

	//Returns true if the etsFile has a valid license or does not need one.
	public boolean checkLicense(BankDocument etsFile){
		license = new LicenseDialog(etsFile);
		BankMetaData md = (BankMetaData)etsFile.getBankMetaData().getValue();
		String key = md.getBankpublickey();
		// The saved key is stored under licenseKey, "_" and the bank id, with "" when none has
		// been saved.
		String sl = settings.prefs.get(AppPrefs.licenseKey+"_"+md.getBankid(),"");
		// A bank that is not licensed, or has no public key, passes without any prompt.
		if(!md.isLicensed() || key==null){
			return true;
		}else{
			boolean b = true;
			// Each pass tries the current key text sl. If it does not yield a valid, current key
			// for this bank, the license dialog opens; cancelling returns false, and otherwise the
			// newly entered text is tried on the next pass. The loop ends only by returning.
			while(b){
			b=false;
			String[][] entries=null;
			if(sl.length()>0){
				try{
					// A key that cannot be parsed leaves entries null, so this pass ends at the
					// dialog.
					entries = parseLicenseKey(sl,key);
				}catch(Exception e){
					JOptionPane.showMessageDialog(ViewerApp.instance,"The License Key that you entered is invalid.","ETS Alert",JOptionPane.ERROR_MESSAGE);
				}
				// A fixed default expiry applies when the key has no usable "Valid Till" entry.
				SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd");
				Date validTill =null;
				try{
					validTill = date.parse("2012-01-01");
				}catch(Exception e){
					Calendar c = Calendar.getInstance();
					c.set(Calendar.YEAR, 2012);
					validTill = c.getTime();
				}
				// At least two entries are needed. The value of the first entry lists the
				// supported bank ids, and this bank is matched by substring.
				if(entries!=null && entries.length>1){
					String safes = entries[0][1];
					String qsids = md.getBankid();
					if(safes.indexOf(qsids)!=-1){
						//license key has entry for current qs document..
						etsFile.license = entries;
						// The key is saved once it names this bank, before expiry is checked.
						FileController.this.settings.prefs.put(AppPrefs.licenseKey+"_"+md.getBankid(), sl);
						for(int i=0; i<entries.length;i++){
							if("Valid Till".equalsIgnoreCase(entries[i][0])){
								// The value is day, month abbreviation and year separated by
								// spaces, so day D, "mar", year Y becomes "Y-03-D".
								String[] arr = entries[i][1].split(" ");
								String mon = arr[1];
								int idx = monthAbbreviations.indexOf(mon.toLowerCase());
								idx = idx+1;
								String month = idx<10?"0"+idx:""+idx;
								String s = arr[2]+"-"+month+"-"+arr[0];
								try{
								validTill = date.parse(s);
								}catch(Exception e){e.printStackTrace();}
								break;
							}
						}
						Date now = new Date();
						// Valid only if the expiry is strictly after the current time.
						if(validTill.after(now))//valid.
							return true;
						else{
							JOptionPane.showMessageDialog(ViewerApp.instance,"The License Key that you entered has expired.\r\n"+
									"It was valid only until "+date.format(validTill),"ETS Alert",JOptionPane.ERROR_MESSAGE);
						}
						
					}else{
						JOptionPane.showMessageDialog(ViewerApp.instance,"The License Key that you entered does not support the current Question Bank.\r\n"+
								"Quesion Bank ID that you are trying to use: "+qsids+"\r\n"+"Question Bank IDs supported by the license: "+safes,"ETS Alert",JOptionPane.ERROR_MESSAGE);
					}
				}
			}
			// When the dialog reports false, the check fails.
			if(!DialogUtil.showDialogWithLabel(ViewerApp.instance,license,"ETS License Acquisition",null,null))return false;
			sl = license.getLicenseText();
			b=true;
			}
		}
		return false;
	}
	/**
	 * Trims each line and joins them with no separator, so "ab \n  cd" becomes "abcd".
	 */
	public static String joinTrimmedLines(String str){
		BufferedReader in = null;
		in = new BufferedReader(new StringReader(str));
		StringBuilder b = new StringBuilder();
		String line = null; //not declared within while loop
		try{
			while (( line = in.readLine()) != null) {
				b.append(line.trim());
			}
			}catch(Exception e){}
		return b.toString();
			
	}
	
	/**
	 * Returns name/value pairs from a license key, or null for a null key. Decryption is tried on
	 * the text as given and then once more with its lines trimmed and joined; a second failure
	 * propagates to the caller. Blank lines and lines without '=' are skipped, and the rest are
	 * split on '=' with both parts trimmed.
	 */
	public static String[][] parseLicenseKey(String key, String pkey) throws Exception{
		if(key==null)return null;
		int start = key.indexOf("(start)");
		int end = key.indexOf("(end)");
		// When both markers are present, the text between them is used, and 7 skips the length of
		// "(start)"; otherwise the whole key is used.
		if(start>-1 && end >-1)
			key = key.substring(start+7,end);
		String decrypted=null;
		try{
			decrypted = SecurityUtil.decryptString(key, SecurityUtil.parsePublicKey(pkey));
		}catch(Exception e){
			key = joinTrimmedLines(key);
			decrypted = SecurityUtil.decryptString(key, SecurityUtil.parsePublicKey(pkey));
		}
		ArrayList list = new ArrayList();
		String arr[] = decrypted.split("\\n");
		String qsid = arr[0];
		int i =0;
		for(String s : arr){
			if(s.trim().length()==0)continue;
			if(s.indexOf('=')==-1)continue;
			String[] arr2 = s.split("=");
			arr2[0] = arr2[0].trim();
			arr2[1] = arr2[1].trim();
			list.add(arr2);
			i++;
		}
		
		return (String[][])list.toArray(new String[0][]);
	}
	
}
