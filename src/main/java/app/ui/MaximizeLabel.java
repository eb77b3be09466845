/*
 * Clickable icon label that switches a window between near-full-screen bounds and its previously
 * saved bounds. The icon shown records which switch comes next.
 */
package app.ui;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Icon;
import javax.swing.JLabel;

public class MaximizeLabel extends JLabel implements MouseListener{
	
	Window window;
	Point savedLocation;
	Dimension savedSize;
	Icon maximizeIcon ;
	Icon minimizeIcon ;
		
	public MaximizeLabel(Window w){
		maximizeIcon = ComponentFactory.loadIcon("maximize.png");
		minimizeIcon = ComponentFactory.loadIcon("minimize.png");
		
		setIcon(maximizeIcon);
		window = w;
		setToolTipText("Minimize/Maximize");
		
		addMouseListener(this);
	}
		
	public void mousePressed(MouseEvent me){}
	public void mouseReleased(MouseEvent me){}
	
	public void mouseClicked(MouseEvent me){
		
		// A null window from the constructor is resolved from the label's ancestry on first click.
		if(window == null)
			window = DialogUtil.getWindowFor(this);		
		
		// The icon is the state flag: the starting maximize icon leads to minimize(), which
		// enlarges the window, and the other icon restores it.
		if(this.getIcon() == minimizeIcon){
			this.setIcon(maximizeIcon);
			maximize();
		}else{
			this.setIcon(minimizeIcon);
			minimize();
		}
	}
	
	public void mouseEntered(MouseEvent me){}
	public void mouseExited(MouseEvent me){}
	
	private void maximize(){
		// With nothing saved yet, restoring falls back to 400x400 centred, e.g. at (760,340) on a
		// 1920x1080 screen.
		if(savedSize == null)
			savedSize = new Dimension(400,400);
		if(savedLocation == null){
		Dimension dm = Toolkit.getDefaultToolkit().getScreenSize();
		savedLocation = new Point((dm.width-savedSize.width)/2,(dm.height-savedSize.height)/2);
		}		
		window.setSize(savedSize);
		window.setLocation(savedLocation);
		window.validate();
		
	}
	
	private void minimize(){		
		// Saves the current bounds, then covers the full screen width and all but 30 pixels of its
		// height from the origin.
		savedLocation = window.getLocation();
		savedSize = window.getSize();
				
		Dimension dm = Toolkit.getDefaultToolkit().getScreenSize();
	
		window.setSize(new Dimension(dm.width,dm.height-30));
		window.setLocation(new Point(0,0));
			
		window.validate();
	}
	
}
