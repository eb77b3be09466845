/*
 * Starts the viewer window. It sets the static version fields and product settings, builds the
 * menu bar and FileController, restores the window size and position from preferences, and creates
 * an install id on first run. Two background threads load the recent files and show a first-run
 * hint. pendingStartTasks counts those two threads plus the constructor itself, and a file given
 * to the constructor is opened only once that count reaches zero.
 */
package app.ui.review;

import app.browser.util.AppPrefs;
import app.ui.ComponentFactory;
import app.ui.ViewerFrame;

import java.awt.Component;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class ViewerApp extends ViewerFrame{
	/**
	 * 3 covers the two startup threads plus the constructor's own call. Both accessors are
	 * synchronized, so each decrement and read is atomic.
	 */
	private static volatile int pendingStartTasks = 3;
	public volatile static String osName  = null;
	
	private static synchronized void finishStartTask() {
		pendingStartTasks--;
	}

	private static synchronized int getPendingStartTasks() {
		return pendingStartTasks;
	}
	static {majorVersion=3; minorVersion = 66; buildDate="20160112";}
	public ViewerApp(){this(null,null);}
	public ViewerApp(String file, String userFolderName){
		serverUrl = System.getProperty("updateServerUrl", "https://support.quizforge.example/ETSServer/ETSServlet");
		productId= "etsviewer";
		downloadUrl = "https://quizforge.example/etsviewer/etsviewer.jar";
		productTitle = "ETS Viewer";
		// Reads the setting that FileController writes when the menu checkbox changes.
		showAnswersByDefault = settings.prefs.getBoolean("r_show_ans_by_default", false);
		
		instance = this;
		chatFolder = this;
		recentFilesManager= new MainMenuBar();
		controller = new FileController(this);
		// The menu bar passes any command it does not handle itself to the controller.
		recentFilesManager.setFallbackListener(controller);
		setTitle("Quizforge Test Studio");
		setJMenuBar(recentFilesManager);
		setIconImage(ComponentFactory.loadIconChecked("AboutETS.png",1).getImage());
		setSize(settings.prefs.getInt(AppPrefs.mainFrameWidth, 670), settings.prefs.getInt(AppPrefs.mainFrameHeight, 550));
		int x = settings.prefs.getInt(AppPrefs.mainFrameX, 5);
		int y = settings.prefs.getInt(AppPrefs.mainFrameY, 5);
		// The stored position is used, clamped to the screen, only if both coordinates are
		// positive; otherwise the platform chooses where the window goes.
		if(x>0 && y>0){
			setLocation(ComponentFactory.clampToScreen(x, y));
		}else 
			setLocationByPlatform(true);
		version = settings.prefs.get("ETSVIID","none");
		// The id is created once, as "V" plus a timestamp to the millisecond plus a random digit
		// 0-9, and saved so that later starts reuse it.
		if("none".equals(version)){
			version = "V"+(new SimpleDateFormat("yyMMddHHmmssSSS") ).format(new Date())+(int)(Math.random()*10);
			settings.prefs.put("ETSVIID", version);
		}
		
        setVisible(true);
        
        new Thread(){
        	public void run(){
        		// Recent files are stored as one semicolon-separated string, and blank entries are
        		// skipped.
        		String[] arr = settings.prefs.get("recentfiles","").split(";");
        		for(String rm:arr){
        			if(rm.trim().length()>0)
        				recentFilesManager.addRecentFile(rm,false);
        		}
        		finishStartTask();
        	}
        }.start();
        
        new Thread(){
        	public void run(){
        		try{
        			// The hint appears while "fods" is false. If the preferences cannot be read,
        			// advice to run as administrator is shown instead.
        			if(settings.prefs.getBoolean("fods",false) == false)
        				JOptionPane.showMessageDialog(ViewerApp.this, "Please use File->\"Open ETS File\" menu to open a .ets file...","ETS Alert",JOptionPane.INFORMATION_MESSAGE);
        		}catch(Exception e){
        			JOptionPane.showMessageDialog(ViewerApp.this, "<html>ETS Viewer is not able to use Java Preferences API because of an exception:"+e.getMessage()+"<br>You need to run ETS Viewer as administrator to fix this issue." +
        					"<br>If you are on Windows, open Command Prompt as admin and run it like this: "+
        					"<br><b>c:\\downloads\\>java -jar .\\etsviewer.jar</b>"+
        					"<br>If you are on Mac, please run it with sudo like this:" +
        					"<br><b>sudo java -jar ./etsviewer.jar</b></html>","ETS Alert",JOptionPane.INFORMATION_MESSAGE);
        		}
        		finishStartTask();
        	}
        }.start();
        finishStartTask();
		if(file != null) {
			File fileToVerify = new File(file);
			if ( fileToVerify.exists() && !fileToVerify.isDirectory()) {
				
			// make sure other initialization tasks are complete before opening the file.
			while(getPendingStartTasks() > 0){
				try{
					Thread.sleep(1000);
				}catch(Throwable t){}
			}

			try {
					// The work folder sits under the user's home when a name is given. If the
					// folder cannot be made, a message is shown but the open still goes ahead with
					// that path.
					String userDir = userFolderName == null ? null : System.getProperty("user.home")+File.separator+ userFolderName;
					if (userDir != null) try{
						File dir = new File(userDir);
						if (!dir.mkdir() && !dir.isDirectory()) throw new java.io.IOException("Cannot create directory " + userDir);
					}catch(Exception e){
						e.printStackTrace();
						JOptionPane.showMessageDialog(null, "Unable to create directory "+userFolderName+" in User folder "+fileToVerify.getAbsolutePath());
					}
					controller.openFile(fileToVerify.getAbsolutePath(), userDir);
				
			} catch (Throwable e) {
				System.out.println("Unable to open ETS file : " + file + " "
						+ e.getMessage());
				e.printStackTrace();
			}
 		}
		}
	}
    
	public static boolean showAnswersByDefault = false;
	public static boolean answersDefaultChanged = false;
	// Kept by the question window's "Hide section" box.
	public static boolean hideSection = false;
	// Parent of the chat transcript file picker.
	public static Component chatFolder;
	// Component the licence dialog of LicenseDialog.main is placed by; null keeps its stored place.
	public static Component dialogOptions;
	public static void main(String[] args) throws Exception{
		 UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		 new ViewerApp();
	}
}
