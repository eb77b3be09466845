/*
 * Starts the viewer: checkJVM logs JVM and system properties, records the OS name and may stop on
 * an old Java version, then main picks a look and feel, loads preferences and proxy settings,
 * applies a font size increment and opens ViewerApp with up to two command-line arguments. main
 * reads the osName that checkJVM fills in, so checkJVM must run first.
 */
import app.browser.util.ViewerSupport;
import app.ui.review.ViewerApp;
import app.ui.review.AppPreferences2;
import app.ui.FontSizer;

import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class MainR {

	/**
	 * Holds the os.name property once checkJVM has run, and stays null before that.
	 */
	public static String osName = null;

	public static void checkJVM() {
		
		Properties props = System.getProperties();
		String vendor = props.getProperty("java.vm.vendor");
		String version = props.getProperty("java.version");
		
		System.out.println("JVM Vendor : " + props.getProperty("java.vendor"));
		System.out.println("JVM VM Vendor : " + props.getProperty("java.vm.vendor"));
		System.out.println("JVM Version: " + props.getProperty("java.version"));
		System.out.println("Java User Dir: " + System.getProperty("user.dir", ""));
		System.out.println("OS: " + System.getProperty("os.name", ""));
		osName = System.getProperty("os.name");
		System.out.println("user.name: " + System.getProperty("user.name"));
		System.out.println("user.home: " + System.getProperty("user.home"));
		System.out.println("-DfontSizeIncrement=" + System.getProperty("fontSizeIncrement"));
		System.out.println("-DuseAWTFileDialog=" + System.getProperty("useAWTFileDialog"));
		System.out.println("-Dswing.defaultlaf=" + System.getProperty("swing.defaultlaf"));	
		
		// A missing version, or one starting with 1.4 or 1.5, shows an error and ends the process
		// with status 0; any other version string, such as 1.6 or 17, passes.
		if (version == null || version.startsWith("1.5") || version.startsWith("1.4")) {
			JOptionPane.showMessageDialog(null, "ETS Viewer requires Java 1.6 or higher, while you seem to be using " + version, "ETS Error", JOptionPane.ERROR_MESSAGE);
			System.exit(0);
		}
		
		// This only warns and never stops startup: the dialog appears when the VM vendor is null
		// or its lower-cased form contains neither accepted vendor name.
		if ((vendor==null || vendor.toLowerCase().indexOf("sun")==-1) && (vendor==null || vendor.toLowerCase().indexOf("oracle")==-1)) {
			JOptionPane.showMessageDialog(null, "You seems to be using a JVM from "+vendor+". \r\nETS Viewer is not tested on this VM and may not work correctly.\r\nPlease use Sun/Oracle's regular JVM."
					, "ETS Warning", JOptionPane.WARNING_MESSAGE);
		}		
	}	
	
	public static void main(String[] args) throws Exception {

		MainR.checkJVM();
		MainR mr = new MainR();
		
		String defaultLAF = null;

		defaultLAF = System.getProperty("swing.defaultlaf");
		boolean nativeLAF = true;
		// The named class must load before it is used; if loading fails, the trace is printed and
		// the system look and feel is used instead.
		if (defaultLAF != null) {
			try {
				Class.forName(defaultLAF);
				nativeLAF = false;
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		
		try {
			if (nativeLAF) {
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			} else {
				UIManager.setLookAndFeel(defaultLAF);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		System.out.println("L&F In Use : " + UIManager.getLookAndFeel());
		
		try {

			ViewerSupport.settings = AppPreferences2.getInstance();
			ViewerSupport.loadProxySettings();
			
			int savedincr = ViewerSupport.settings.prefs.getInt("FONTSIZEINCR", 0);
			String font = System.getProperty("fontSizeIncrement");		
			// Example: on Windows with FONTSIZEINCR unset and no -DfontSizeIncrement, font becomes
			// "2" and fonts grow by 2, while on Linux the same case leaves the increment at 0.
			if(!"linux".equalsIgnoreCase(osName) && (savedincr == 0) && (font == null)){
				font = "2";  
			}
			
			// If the property is missing or not a number, the saved increment is kept.
			try{savedincr = Integer.parseInt(font);}catch(Exception e){}
			if (savedincr != 0){
				FontSizer.changeFontSize(savedincr);
			}
				
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	
		ViewerApp.osName = osName;
		
		new ViewerApp(args.length > 0 ? args[0] : null, args.length > 1 ? args[1] : null);

	}

}
