/*
 * Places each component at absolute coordinates held in its DesignElement and lets the user move
 * it. Mouse drags and arrow keys change the bounds directly, and release events write the new
 * location back into the DesignElement so later layoutContainer passes keep it. The layout
 * registers itself as mouse, motion and key listener on every component it manages. The
 * constraints table is both the registry of managed components and the source of their positions.
 */
package app.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.JComponent;

import app.bank.DesignElement;

public class DragLayout implements LayoutManager2,MouseListener,MouseMotionListener,KeyListener{
	/**
	 * Keyed by component, not by name.
	 */
	Hashtable constraints = new Hashtable();
	/**
	 * Returned as both minimum and preferred size, so it stays null until a caller assigns it.
	 */
	public Dimension layoutSize;
	
	/**
	 * Linear scan by component name; every managed component needs a non-null name or the
	 * comparison throws.
	 */
	public synchronized boolean hasComponent(String id){
	
		Iterator items = constraints.keySet().iterator();
		
		while(items.hasNext()){
			JComponent component = (JComponent)items.next();
		
		if(component.getName().equals(id)){
			return true;			
		}
		}
		
		return false;
	}
	
	public synchronized JComponent findComponent(String id){
		
		Iterator items = constraints.keySet().iterator();
		while(items.hasNext()){
			JComponent component = (JComponent)items.next();
		
		if(component.getName().equals(id))
			return component;			
		}
		return null;	
	}
	
	public void addLayoutComponent(Component comp, Object constraints){
		
			// Constraints must be a DesignElement, or the cast throws before anything is
			// registered.
			DesignElement de = (DesignElement)constraints;
			this.constraints.put(comp,de);			
			comp.addMouseListener(this);
			comp.addMouseMotionListener(this);
			comp.addKeyListener(this);
			int d1 = comp.getPreferredSize().width;
			int d2 =  comp.getPreferredSize().height;
			// Placed at once at its stored location and preferred size, before any layout pass.
			comp.setBounds(de.getLocationx(),de.getLocationy(),d1,d2);			
	}
	
	public void removeLayoutComponent(Component comp){
		constraints.remove(comp);
		comp.removeMouseListener(this);
			comp.removeMouseMotionListener(this);		
			comp.removeKeyListener(this);
	}
	
	public void layoutContainer(Container parent){
		
		synchronized (parent.getTreeLock()) {
		    Insets insets = parent.getInsets();
		    int ncomponents = parent.getComponentCount();
		    if (ncomponents == 0) {
			return;
		    }
		    
		    Dimension pc = parent.getSize();
		    int w = pc.width - (insets.left + insets.right);
		    int h = pc.height - (insets.top + insets.bottom); 
		    
		    for(int i = 0; i < ncomponents; i++){
		    	Component comp = parent.getComponent(i);
		    	DesignElement de = (DesignElement)constraints.get(comp);
		    	
		    	// Components without a DesignElement keep whatever bounds they already have.
		    	if(de == null) continue;
		    	
		    	int x = insets.left+de.getLocationx();
		    	int y = insets.top+de.getLocationy();
		    		    	
		    	int width = comp.getPreferredSize().width;
		    	int height = comp.getPreferredSize().height;
		    	
		    	// keep components below the bottom edge visible
		    	if(y >= pc.getHeight()) y =(int)pc.getHeight()-10;
		    	
		    	// A clamped component keeps its stored y: stored y 500 in a 400-high parent draws
		    	// at 390 while 500 stays in the DesignElement.
		    	comp.setBounds(x,y,width,height);
		    	
		    }
		}
	}
	
	private int pressX,pressY;
	private boolean dragged =false;
	private JComponent activeComponent;
	public JComponent selectedComponent = null;
	
	public void mousePressed(MouseEvent me){
		// determine the component.
		try{
			// Event coordinates are relative to the pressed component, so pressX/pressY record the
			// grab point inside it.
			activeComponent = (JComponent)me.getSource();
			pressX = me.getX();
			pressY = me.getY();
			
		}catch(Exception e){
			
		}
		// Only a managed component becomes the target of arrow-key moves.
		if(constraints.get(activeComponent) != null) selectedComponent=activeComponent;
		else selectedComponent = null;
	}
	
	public void mouseDragged(MouseEvent me){
		// change the position of the component, indicate position.
		JComponent obj = (JComponent)me.getSource();
		if(activeComponent != obj) return;
		dragged = true;
		
		// compute the position. and set the new position.
		int x = me.getX();
		int y = me.getY();
		
		int cx = activeComponent.getX();
		int cy = activeComponent.getY();
		
		// Adding the pointer's offset from the grab point keeps that point under the cursor: a
		// component at (100,50), grabbed at (5,5), with the pointer now at (8,5), moves to
		// (103,50).
		int nx = cx+(x-pressX);
		int ny = cy+(y-pressY);
		
		activeComponent.setBounds(nx,ny, activeComponent.getPreferredSize().width, activeComponent.getPreferredSize().height);
	}
	
	public void mouseReleased(MouseEvent me){
		// place the component.
		if(!dragged) return;
		
		JComponent obj = (JComponent)me.getSource();
		
		// Only a real drag stores the final location; a plain click leaves the DesignElement
		// untouched.
		DesignElement de = (DesignElement)constraints.get(activeComponent);
		de.setLocationx(obj.getLocation().x - obj.getParent().getInsets().left);
		de.setLocationy(obj.getLocation().y - obj.getParent().getInsets().top);
		
		// With no active component, later drags are ignored until a new press.
		activeComponent = null;
		dragged = false;
		
	}
	
	public void mouseClicked(MouseEvent me){
	}
	
	public void mouseEntered(MouseEvent me){
		
	}
	
	public void mouseExited(MouseEvent me){
		
	}
	
	public float getLayoutAlignmentX(Container target){
		return 0.0f;
	}
	
	public float getLayoutAlignmentY(Container target){
		return 0.0f;
	}
	
	public void invalidateLayout(Container container){}
	
	public Dimension maximumLayoutSize(Container container){
		return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}
	
	public void addLayoutComponent(String s,Component component){
		// throw exception.
		throw new RuntimeException("Must use addLayoutComponent(Component comp, Object constraints) method.");
	}
	
	public Dimension minimumLayoutSize(Container container){
		return layoutSize;	
	}
	
	public Dimension preferredLayoutSize(Container container){
		return layoutSize;	
	}
	
	/**
	 * Stores any object, but layoutContainer and the release handlers later cast it to
	 * DesignElement.
	 */
	public void setConstraint(Component comp,Object constraint){
		constraints.put(comp,constraint);
	}
	
	public void mouseMoved(MouseEvent me){
	}
	
	public void keyPressed(KeyEvent ke){
		
		// determine the arrow keys, and move the arrow keys.
		if(selectedComponent == null) return; // no component is selected.
		int keycode = ke.getKeyCode();
		if(keycode != KeyEvent.VK_UP &&keycode != KeyEvent.VK_DOWN && keycode != KeyEvent.VK_RIGHT &&
				keycode != KeyEvent.VK_LEFT) return;
		
		JComponent jcomp = selectedComponent;
		int x = jcomp.getX();
		int y = jcomp.getY();
		
		int xm = 0;
		int ym = 0;
		
		// determine the orientation.
		if(ke.getKeyCode() == KeyEvent.VK_UP)
			ym = -1;
		else if(ke.getKeyCode() == KeyEvent.VK_DOWN)
			ym = 1;
		else if(ke.getKeyCode() == KeyEvent.VK_RIGHT)
			xm = 1;
		else if(ke.getKeyCode() == KeyEvent.VK_LEFT)
			xm = -1;
		
		// Each arrow press moves the selected component one pixel; nothing is stored until the key
		// is released.
		jcomp.setBounds(x+xm,y+ym,jcomp.getPreferredSize().width,jcomp.getPreferredSize().height);		
	}
	
	public void keyReleased(KeyEvent ke){
		// save the location in the design element.
		if(selectedComponent == null) return; // no component is selected.
		JComponent obj = selectedComponent;
		
		// Runs after every key release, including non-arrow keys, copying the selected component's
		// current location.
		DesignElement de = (DesignElement)constraints.get(selectedComponent);
		de.setLocationx(obj.getLocation().x - obj.getParent().getInsets().left);
		de.setLocationy(obj.getLocation().y - obj.getParent().getInsets().top);
	}
	
	public void keyTyped(KeyEvent ke){
		
	}
}
