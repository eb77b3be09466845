/*
 * Starts the editor: checkJVM logs JVM properties and may stop on an old Java version, then main
 * applies a font size increment, installs the writer preferences as ViewerSupport.settings, copies
 * os.name into ViewerApp and builds MainFrame, choosing the look and feel last.
 */
import app.browser.util.ViewerSupport;
import app.ui.review.ViewerApp;
import app.ui.FontSizer;

import app.ui.writer.AppPreferences;
import app.ui.writer.MainFrame;

import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class MainW {

	
	public static void checkJVM() {
		
		Properties props = System.getProperties();
		String vendor = props.getProperty("java.vm.vendor");
		String version = props.getProperty("java.version");
		
		System.out.println("JVM Vendor : " + props.getProperty("java.vendor"));
		System.out.println("JVM VM Vendor : " + props.getProperty("java.vm.vendor"));
		System.out.println("JVM Version: " + props.getProperty("java.version"));	
		
		// A null version, or one starting with 1.4 or 1.5, shows an error dialog and exits with
		// status 0.
		if (version == null || version.startsWith("1.5") || version.startsWith("1.4")) {
			JOptionPane.showMessageDialog(null, "ETS Editor requires Java 1.6 or higher, while you seem to be using " + version, "ETS Error", JOptionPane.ERROR_MESSAGE);
			System.exit(0);
		}
		
		if ((vendor==null || vendor.toLowerCase().indexOf("sun")==-1) && (vendor==null || vendor.toLowerCase().indexOf("oracle")==-1)) {
			JOptionPane.showMessageDialog(null, "You seems to be using a JVM from "+vendor+". \r\nETS Editor is not tested on this VM and may not work correctly.\r\nPlease use Sun/Oracle's regular JVM."
					, "ETS Warning", JOptionPane.WARNING_MESSAGE);
		}		
	}	
		
	
	
	public static void main(String[] args) throws Exception {

		MainW.checkJVM();
		
		// No saved preference is read here: the property defaults to "2", and a value of 0 or one
		// that is not an integer leaves font sizes unchanged.
		String font =System.getProperty("fontSizeIncrement","2");
		int savedincr = 0;
		try{savedincr = Integer.parseInt(font);}catch(Exception e){}
		if (savedincr != 0){
			FontSizer.changeFontSize(savedincr);
		}
		ViewerSupport.settings = AppPreferences.getInstance();
		ViewerApp.osName =System.getProperty("os.name");
		new MainFrame();
        String defaultLAF = null;
        defaultLAF = System.getProperty("swing.defaultlaf");
        boolean nativeLAF = true;
        
        // A swing.defaultlaf class that loads is used as given; otherwise the system look and feel
        // is set, and any failure is only printed.
        if (defaultLAF != null) {
			try {
				Class.forName(defaultLAF);
				nativeLAF = false;
							
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
        
        try {			
			if(nativeLAF) {
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			} else {
				UIManager.setLookAndFeel(defaultLAF);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
    
		
	}
}
