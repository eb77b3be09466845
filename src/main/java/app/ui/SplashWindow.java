/*
 * Shows an image in a borderless, always-on-top window centred on parent, with at most one
 * instance held in a static field. show and hideSplash are synchronized on the class and share the
 * splashShown and splashAllowed flags. hideSplash removes the window and sets splashAllowed
 * according to whether a splash was shown since the last reset.
 */
package app.ui;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.net.URL;

import javax.swing.JFrame;
import javax.swing.JWindow;
import javax.swing.WindowConstants;

public class SplashWindow extends JWindow {

	private static SplashWindow instance;
	public static Component parent;
	private Image image;
	private boolean ready = false;
    private static boolean splashShown = false;
    static boolean splashAllowed = true;
    
	/**
	 * Waits for the image to load so that its width and height are known before sizing; an
	 * interrupt just ends the wait.
	 */
	private SplashWindow(final Image image){
		this.image = image;
    	MediaTracker tracker = new MediaTracker(this);
		tracker.addImage(image, 0);
        try {
        	tracker.waitForID(0);
     } catch (InterruptedException e) {
     } 
     setSize(image.getWidth(this), image.getHeight(this));
     setLocationRelativeTo(parent);
     setAlwaysOnTop(true);
	}

    /**
     * Paints straight over the window without clearing the background first.
     */
    public void update(Graphics g) { 
    	paint(g);
    }

    public void paint(Graphics g) {
        g.drawImage(image, 0, 0, this);
    }
  
    // Shows the splash only on alternate calls; any call that does not show it resets the flags.
    public static synchronized void show(final Image image){
    	if(instance==null && image!=null && splashAllowed && !splashShown){
    		instance = new SplashWindow(image);
    		splashShown = true;
    		instance.setVisible(true);
    		splashAllowed = false;
    	}else{
    		splashShown = false;
    		splashAllowed = true;
    	}
    }
    
    public static void show(final URL url){
    	if(url!=null){
			show(Toolkit.getDefaultToolkit().createImage(url));
    	}
    }

    @Override
	public void dispose() {
		super.dispose();
	}

	/**
	 * A hide with no splash shown since the last reset clears splashAllowed, so the next show only
	 * resets the flags and the one after it can display.
	 */
	public static synchronized void hideSplash(){
    	if(instance!=null){
    		instance.setVisible(false);
    		instance.dispose();
    		instance=null;
    	}
    	if(splashShown){
    		splashAllowed = true;
    	}else{
    		splashAllowed = false;
    	}
    	splashShown = false;
    }
    
    public static void main(String[] args) throws Exception {
		JFrame tester = new JFrame("asdf");
		tester.setSize(400,400);
		tester.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		tester.setVisible(true);
		// Resolves browse.gif next to this class; if the resource is absent, show(URL) does
		// nothing.
		SplashWindow.show(SplashWindow.class.getResource("browse.gif"));
		Thread.sleep(15000);
		SplashWindow.hideSplash();
    	
    }
}
