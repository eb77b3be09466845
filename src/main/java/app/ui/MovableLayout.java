/*
 * Positions components absolutely, each at the location held in its DragOptions constraint, and
 * lets the user drag movable components onto targetable drop targets. Mouse listeners on movable
 * components drive a drag: mousePressed records the start and, for reusable JLabels, adds a blue
 * copy to drag; mouseDragged moves it; mouseReleased snaps it onto a free target under it or sends
 * it home. Four maps hold the shared state: placements (target to placed original), copyLabels
 * (copy to original), copyTargets (copy to target) and sourceTargets (a non-reusable source to
 * its target). collectValues reads placements and text fields back as names, applyValues replays
 * such a map after reset.
 */
package app.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class MovableLayout implements LayoutManager2, MouseListener, MouseMotionListener, KeyListener{
	
	/**
	 * Maps each laid-out component to its DragOptions; mouse handlers, reset and layout all read
	 * home locations from here.
	 */
	private Hashtable constraints = new Hashtable();
	/**
	 * Reported as both minimum and preferred size; never null after construction.
	 */
	private Dimension size;
	
	/**
	 * Holds the drop targets: components added with targetable but not movable options.
	 * findComponentAt and collectValues look only at these.
	 */
	private HashSet dropTargets = new HashSet();

	private Hashtable placements = new Hashtable(); //target/source
	
	private HashMap copyTargets = new HashMap(); // label/target

	private HashMap copyLabels = new HashMap(); // label/original

	private HashMap sourceTargets = new HashMap(); // original/target
	
	/**
	 * Pointer position inside the pressed component at press time; each drag offset is measured
	 * from it.
	 */
	private int dragStartX;
	private int dragStartY;
	/**
	 * Set by the first mouseDragged, so a press and release without movement returns early from
	 * mouseReleased.
	 */
	private boolean dragged = false;
	
	private JComponent dragSource;
	/**
	 * For a reusable source this is the component actually moved: a new copy, or an existing copy
	 * pressed again.
	 */
	private JComponent dragLabel;
	/**
	 * Target freed by the last press, put back if the mouse is released without dragging.
	 */
	private Object pressedTarget;
	
	/**
	 * Linear scan by getName; with duplicate names the match depends on Hashtable iteration order.
	 * Returns null for an unknown name.
	 */
	private DragOptions getConstraintsByName(String name){
		JComponent c = null;
		for(JComponent comp : (Set<JComponent>)constraints.keySet()){
			if(name.equals(comp.getName())){
				c = comp;
				break;
			}
		}
		if(c != null)
			return (DragOptions)constraints.get(c);
		return null;
	}
	
	private JComponent findComponentByName(String name){
		JComponent c = null;
		for(JComponent comp : (Set<JComponent>)constraints.keySet()){
			if(name.equals(comp.getName())){
				c = comp;
				break;
			}
		}
		return c;
	}
	
	/**
	 * For a text field target the value becomes its text; otherwise value names a source to place
	 * on the target. If either name is unknown and the target is not a text field, nothing
	 * happens.
	 */
	private void setComponentValue(String name, String value){
		JComponent source = null;
		JComponent target = null;
		// No early exit, so with duplicate names the last match in iteration order wins.
		for(JComponent comp : (Set<JComponent>)constraints.keySet()){
			if(value.equals(comp.getName()))
				source = comp;
			if(name.equals(comp.getName()))
				target = comp;
		}
		if(target instanceof JTextField){
			((JTextField)target).setText(value);
		}else if(source != null && target != null){
			placeComponent(target, source);
		}
	}
	
	/**
	 * A reusable source stays at home and a blue copy with the same name is placed on the target
	 * instead; a non-reusable source is moved itself. placements always records the original
	 * source, so collectValues reports its name either way.
	 */
	private void placeComponent(JComponent target, JComponent source){
		DragOptions sourceOptions = (DragOptions)constraints.get(source);
		Object locationOldValue = null;
		if(sourceOptions.reusable){
			JComponent newSource = new JLabel(((JLabel) source).getText());
			newSource.setFont(PreviewDialog.defaultFont);
			newSource.setForeground(Color.BLUE);
			newSource.setName(source.getName());
			DragOptions newOptions = new DragOptions(true,false,true,sourceOptions.location);
			// Index 0 puts the copy first in z-order so it paints above the original; when the
			// parent uses this layout, the add also passes newOptions through addLayoutComponent,
			// which registers the mouse listeners on the copy.
			source.getParent().add(newSource,newOptions,0);
			newSource.setBounds((int)target.getLocation().getX(),
					(int)target.getLocation().getY(), 
					source.getPreferredSize().width, source.getPreferredSize().height);
			placements.put(target, source);
			copyLabels.put(newSource, source);
			copyTargets.put(newSource, target);
		}else{
			source.setBounds((int)target.getLocation().getX(),
					(int)target.getLocation().getY(), 
					source.getPreferredSize().width, source.getPreferredSize().height);
			placements.put(target, source);
			sourceTargets.put(source, target);
		}
	}
	
	
	/**
	 * Resets, then replays a name-to-value map such as collectValues produces; entries are applied
	 * in HashMap order. A String value is applied directly, while a String[] lists candidate
	 * sources tried in order.
	 */
	public void applyValues(HashMap values){
		reset();
		int failureCount = 0;
		Iterator i = values.keySet().iterator();
		HashMap used = new HashMap(4);
		while(i.hasNext()){
			Object name = i.next();
			Object value = values.get(name);
			if(value == null)
				continue;
			if(value instanceof String){
				if(!((String) value).trim().equals("")){
					setComponentValue((String) name, (String) value);
				}
			}else if(value instanceof String[]){
				// Example: A maps to ["X","Y"] and B maps to ["X","Y"] with X not reusable;
				// whichever key comes first gets X, and the other finds X already used and takes
				// Y.
				String[] names = (String[]) value;
				if(names.length > 0){
					String valueToTransfer = null;
					for(int j=0;j<names.length;j++){
						// Only names applied from arrays are recorded in used; plain String
						// entries never mark a source as used.
						if(!used.containsKey(names[j])){
							// An empty candidate is picked here too, since it is never recorded as
							// used, and then produces no placement, so later candidates are not
							// tried.
							valueToTransfer = names[j];
							break;
						}else{
							if(names[j].equals("")){
								valueToTransfer = names[j];
								break;
							}
							DragOptions options = getConstraintsByName(names[j]);
							// An unknown source name for a target that is not a text field ends
							// the whole call, so later entries stay unapplied while earlier ones
							// remain placed.
							if(options == null){
								if(findComponentByName((String) name) instanceof JTextField){
									valueToTransfer = names[j];
									break;
								}else{
									// Progress may be lost at this point...
									return;
								}
							}
							// A reusable source may fill several targets, because each placement
							// makes a separate copy.
							if(options.reusable){
								valueToTransfer = names[j];
								break;
							}
						}
					}
					if(valueToTransfer != null && !valueToTransfer.equals("")){
						setComponentValue((String) name, valueToTransfer);
						used.put(valueToTransfer, "");
					}
				}
				if(names.length > 1)
					failureCount++;
			}
		}
	}
	
	/**
	 * Moves copies and placed non-reusable sources back to their DragOptions locations, removes
	 * the copies and clears all text fields. Unlike layoutContainer, these positions do not add
	 * the container insets.
	 */
	public void reset(){
		placements.clear();
		// Need to deal with the labels here...
		Iterator li = copyLabels.keySet().iterator();
		// Removal is deferred until after the loop because removing a component from its parent
		// calls removeLayoutComponent, which edits copyLabels and would break the running
		// iterator.
		ArrayList toRemove = new ArrayList();
		while(li.hasNext()){
			JComponent label = (JComponent) li.next();
			JComponent source = (JComponent) copyLabels.get(label);
			DragOptions options = (DragOptions) constraints.get(source);
			label.setBounds(options.location.x, options.location.y, 
					label.getPreferredSize().width, label.getPreferredSize().height);
			toRemove.add(label);
		}
		copyLabels.clear();
		copyTargets.clear();
		for(JComponent l : (ArrayList<JComponent>)toRemove)
			l.getParent().remove(l);
		
		for(JComponent c : (Set<JComponent>)sourceTargets.keySet()){
			JComponent label = (JComponent) sourceTargets.get(c);
			DragOptions options = (DragOptions) constraints.get(c);
			c.setBounds(options.location.x, options.location.y, 
					c.getPreferredSize().width, c.getPreferredSize().height);	
		}
		sourceTargets.clear();
		
		for(JComponent c : (Set<JComponent>)constraints.keySet()){
			if(c instanceof JTextField){
				((JTextField) c).setText("");
			}
		}
	}
	
	/**
	 * Produces target name to placed source name, or an empty string if the target is free, for
	 * every drop target, plus field name to text for every text field; other components are left
	 * out, and duplicate names overwrite one another.
	 */
	public HashMap collectValues(){
		HashMap values = new HashMap();
		for(JComponent comp : (Set<JComponent>)constraints.keySet()){
			if(dropTargets.contains(comp)){
				JComponent source = (JComponent) placements.get(comp);
				if(source != null){
					values.put(comp.getName(), source.getName());
				}else{
					values.put(comp.getName(), "");
				}
			}
			if(comp instanceof JTextField){
				JTextField text = (JTextField) comp;
				if(text.getText() == null){
					values.put(comp.getName(), "");
				}else{
					values.put(comp.getName(), text.getText());
				}
			}
		}
		return values;
	}
	
	
	/**
	 * Null is rejected at once because size is returned directly from the size queries.
	 */
	public MovableLayout(Dimension size){
		if(size != null){
			this.size = size;
		}else{
			throw new NullPointerException("MovableLayout must have size.");
		}
	}

	/**
	 * Movable components get this object as their mouse listener; targetable components that are
	 * not movable become drop targets. A constraint that is not a DragOptions fails the cast.
	 */
	public void addLayoutComponent(Component comp, Object constraints) {
		DragOptions options = (DragOptions) constraints;
		this.constraints.put(comp, options);
		if(options.movable){
			comp.addMouseListener(this);
			comp.addMouseMotionListener(this);
		}else if(options.targetable){
			dropTargets.add(comp);
		}
		// This check runs after registration, so the component is already in constraints when the
		// exception is thrown.
		if(options.reusable && !(comp instanceof JLabel))
			throw new RuntimeException("Only JLabel component can be made reusable.");
	}

	/**
	 * Besides dropping the component from every map, a removed copy or placed non-reusable source
	 * also frees the target it sat on, so collectValues then reports that target as empty.
	 */
	public void removeLayoutComponent(Component c) {
		constraints.remove(c);
		dropTargets.remove(c);
		c.removeMouseListener(this);
		c.removeMouseMotionListener(this);
		
		copyLabels.remove(c);
		
		// remove component references in copyTargets and placements
		Object o1 = copyTargets.get(c);
		if(o1 != null)
			placements.remove(o1);
		copyTargets.remove(c); 
		
		Object o2 = sourceTargets.get(c);
		if(o2 != null)
			placements.remove(o2);
		sourceTargets.remove(c);
	}

	/**
	 * Each component goes to its constraint location offset by the insets; placed sources and
	 * copies stay on their targets, and typed text stays.
	 */
	public void layoutContainer(Container parent) {
		synchronized (parent.getTreeLock()) {
			
				Insets insets = parent.getInsets();
				int ncomponents = parent.getComponentCount();
	
				if (ncomponents == 0) {
					return;
				}
	
				Dimension d = parent.getSize();
				int nw = d.width - (insets.left + insets.right);
				int nh = d.height - (insets.top + insets.bottom);
	
				for (int i = 0; i < ncomponents; ++i) {
					Component comp = parent.getComponent(i);
					DragOptions options = (DragOptions) constraints.get(comp);
					// Components added without DragOptions keep whatever bounds they already have.
					if (options != null && !sourceTargets.containsKey(comp) && !copyLabels.containsKey(comp)) {
						comp.setBounds(insets.left + options.location.x, insets.top
								+ options.location.y, comp.getPreferredSize().width, 
								comp.getPreferredSize().height);
					}
				}
		}
	}

	public void mouseClicked(MouseEvent e) {
	}

	/**
	 * Starts a possible drag. A reusable source either gets a new copy to drag or, if the pressed
	 * component is itself a copy, frees the target it was on and drags it again. A non-reusable
	 * source frees its target at once.
	 */
	public void mousePressed(MouseEvent e) {
		try{
		JComponent source = (JComponent) e.getSource();
		
		dragSource = source;
		dragStartX = e.getX();
		dragStartY = e.getY();
		pressedTarget = null;

		DragOptions options = (DragOptions) constraints.get(source);
		
		if(options.reusable){
			JComponent oldTarget = null;
			JComponent newTarget = null;
			dragLabel = null;
			boolean oldDrag = false;
			// A copy pressed again starts from where it is now, not from home.
			if(copyLabels.containsKey(source)){	//move
				oldDrag = true;
				oldTarget = (JComponent) copyLabels.get(dragSource);
				newTarget = dragSource;
				dragLabel = newTarget;
				Object targetToRemove = copyTargets.get(newTarget);
				if(targetToRemove != null)
					placements.remove(targetToRemove);
				pressedTarget = targetToRemove;
				copyTargets.remove(newTarget);
			}else{	//copy
				oldTarget = source;
				newTarget = new JLabel(((JLabel) oldTarget).getText());
				newTarget.setFont(PreviewDialog.defaultFont);
				newTarget.setForeground(Color.BLUE);
				newTarget.setName(oldTarget.getName());
				DragOptions newOptions = new DragOptions(true,false,true,options.location);
				copyLabels.put(newTarget, oldTarget);
				oldTarget.getParent().add(newTarget,newOptions,0);
				dragLabel = newTarget;
			}
			Insets insets = dragSource.getParent().getInsets();
	
			Dimension d = dragSource.getParent().getSize();
			int nx = d.width - (insets.left + insets.right);
			int ny = d.height - (insets.top + insets.bottom);
			
			// A new copy starts at the original's home location plus the insets; a copy pressed
			// again starts at its current location.
			int x = insets.left + options.location.x;
			int y = insets.top + options.location.y;
			if(oldDrag){
				x = (int)dragLabel.getLocation().getX();
				y = (int)dragLabel.getLocation().getY();
			}
			
			// Width and height come from the pressed component, which is the original when a new
			// copy was made.
			int w = dragSource.getPreferredSize().width;
			int h = dragSource.getPreferredSize().height;
			
			dragLabel.setBounds(x,y,w,h);
		}else{
			Object source2 = sourceTargets.remove(source);
			if(source2 != null)
				placements.remove(source2);
			pressedTarget = source2;
		}
		}catch(Exception ex){
			
		}
		
	}

	/**
	 * Finishes a drag by testing the dropped rectangle against the drop targets, then clears the
	 * drag state.
	 */
	public void mouseReleased(MouseEvent e) {
		if(!dragged){
			// A press without movement puts back what the press changed.
			if(((DragOptions) constraints.get(e.getSource())).reusable){
				if(dragLabel != dragSource){
					copyLabels.remove(dragLabel);
					dragSource.getParent().remove(dragLabel);
				}else if(pressedTarget != null){
					placements.put(pressedTarget, dragSource);
					copyTargets.put(dragLabel, pressedTarget);
				}
			}else if(pressedTarget != null){
				placements.put(pressedTarget, dragSource);
				sourceTargets.put(dragSource, pressedTarget);
			}
			return;
		}
		JComponent source = (JComponent) e.getSource();
		DragOptions options = (DragOptions) constraints.get(source);
		if(options.reusable){

			int x = e.getX();
			int y = e.getY();
			int oldx = source.getX();
			int oldy = source.getY();
			
			// Final top-left is the source's position plus the pointer offset since the press,
			// moved 2 pixels inward; e.g. a source at (100,50) pressed at (5,5) and released at
			// (25,15) is tested from (122,62). Height is passed before width, as findComponentAt
			// expects.
			Component success = findComponentAt(oldx+ (x-dragStartX) + 2, 
					oldy + (y-dragStartY) + 2, 
					source.getHeight() - 1, 
					source.getWidth() - 1);
			if(success != null){
				JComponent oldDropComponent = (JComponent) placements.get(success);
				// Target already taken: the copy goes home and is dropped.
				if(oldDropComponent != null){
					dragLabel.setBounds(options.location.x, options.location.y, 
							dragLabel.getPreferredSize().width, dragLabel.getPreferredSize().height);
					copyLabels.remove(dragLabel);
					copyTargets.remove(dragLabel);
					dragSource.getParent().remove(dragLabel);
				}else{
					// Free target: the original is recorded as placed there, and the copy snaps to
					// the target's top-left.
					placements.put(success, dragSource);
					dragLabel.setBounds(success.getLocation().x, success.getLocation().y, 
							source.getPreferredSize().width, source.getPreferredSize().height);
					copyTargets.put(dragLabel, success);
				}
			}else{
				dragLabel.setBounds(options.location.x, options.location.y, 
						dragLabel.getPreferredSize().width, dragLabel.getPreferredSize().height);
				dragSource.getParent().remove(dragLabel);
				copyLabels.remove(dragLabel);
				copyTargets.remove(dragLabel);
			}
			
		}else{
			
			int x = e.getX();
			int y = e.getY();
			int oldx = source.getX();
			int oldy = source.getY();
			
			Component success = findComponentAt(oldx + (x-dragStartX) + 2, 
					oldy + (y-dragStartY) + 2, 
					source.getHeight() - 1, 
					source.getWidth() - 1);
			// A free target takes the component; an occupied target or empty space sends it back
			// to its home location.
			if(success != null){
				JComponent oldDropComponent = (JComponent) placements.get(success);
				if(oldDropComponent == null){
					source.setBounds(success.getLocation().x, success.getLocation().y, 
							source.getPreferredSize().width, source.getPreferredSize().height);
					placements.put(success, dragSource);
					sourceTargets.put(dragSource, success);
				}else{
					source.setBounds(options.location.x, options.location.y, 
							source.getPreferredSize().width, source.getPreferredSize().height);
					sourceTargets.remove(dragSource);
				}
			}else{
				source.setBounds(options.location.x, options.location.y, 
						source.getPreferredSize().width, source.getPreferredSize().height);
				sourceTargets.remove(dragSource);
			}
		}
		dragSource = null;
		dragged = false;
		dragLabel = null;
	}
	
	private void animateMove(Component c, int x, int y, int w, int h){
		Rectangle r = c.getBounds();
		int originX = r.x;
		int originY = r.y;
		int moveY = y - originY; // the amount to move vertically
		int moveX = x - originX; // the amount to move horizontally
		
		float currentlyUnrepresentedMoveX = 0.5f;// +offset so that vertical moves or actual rounding take up leftover fractional x moves
		float currentlyUnrepresentedMoveY = 0.5f;
		
		if(Math.abs(moveX) > Math.abs(moveY)){
			// larger horizontal movement.  iterate over x
			float increaseYBy = (float) moveY/moveX;
			
			// Adjust for offset caused by rounding above.
			currentlyUnrepresentedMoveX = (float) 0.5;
			currentlyUnrepresentedMoveY = (float) originY + currentlyUnrepresentedMoveY;
			int direction = 1;
			if(moveX < 0){
				direction = -1;
			}
			float yIncForOneXMove = increaseYBy * direction;
			while(originX != x){
				originX += direction * 1;
				currentlyUnrepresentedMoveY += yIncForOneXMove;
				c.setBounds(originX,(int)currentlyUnrepresentedMoveY,w,h);
				c.getParent().repaint();
				try{
					Thread.sleep(10);
				}catch(InterruptedException ex){
					ex.printStackTrace();
				}
			}
		}else{
			// larger vertical movement.  iterate over y
			float increaseXBy = (float) moveX/moveY;
			
			// Adjust for offset caused by rounding above.
			currentlyUnrepresentedMoveX = (float) originX + currentlyUnrepresentedMoveX;
			currentlyUnrepresentedMoveY = (float) 0.5;
			int direction = 1;
			if(moveY < 0){
				direction = -1;
			}
			float xIncForOneYMove = increaseXBy * direction;
			while(originY != y){
				originY += direction * 1;
				currentlyUnrepresentedMoveX += xIncForOneYMove;
				c.setBounds(originX,(int)currentlyUnrepresentedMoveX,w,h);
				c.getParent().repaint();
				try{
					Thread.sleep(10);
				}catch(InterruptedException ex){
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns the first drop target, in HashSet order, whose current bounds overlap r, or null.
	 */
	private Component findIntersecting(Rectangle r){
		Rectangle comp = new Rectangle();
		for(Component c : (HashSet<Component>)dropTargets){
			comp.x = c.getX();
			comp.y = c.getY();
			comp.width = c.getWidth();
			comp.height = c.getHeight();
			if(r.intersects(comp)){
				return c;
			}
		}
		return null;
	}
	
	/**
	 * Tries the top-left point, then the bottom-left point, against each drop target's bounds with
	 * edges inclusive, and finally any overlap of the whole rectangle. Example: x1=122, y1=62,
	 * h=19 tests (122,62), then (122,81).
	 */
	private Component findComponentAt(int x1, int y1, int h, int w){
		// Corners first.
		int y2 = y1+h;
		for(Component c : (HashSet<Component>)dropTargets){
			Point p = c.getLocation();
			Dimension d = c.getSize();
			if(x1 >= p.x && x1 <= p.x + d.width){
				if(y1 >= p.y && y1 <= p.y + d.height){
					return c;
				}
			}
		}
		for(Component c : (HashSet<Component>)dropTargets){
			Point p = c.getLocation();
			Dimension d = c.getSize();
			if(x1 >= p.x && x1 <= p.x + d.width){
				if(y2 >= p.y && y2 <= p.y + d.height){
					return c;
				}
			}
		}		
		return findIntersecting(new Rectangle(x1,y1,w,h));
	}

	public void mouseEntered(MouseEvent e) {

	}

	public void mouseExited(MouseEvent e) {

	}

	public float getLayoutAlignmentX(Container target) {
		return 0;
	}

	public float getLayoutAlignmentY(Container target) {
		return 0;
	}

	public void invalidateLayout(Container target) {

	}

	public Dimension maximumLayoutSize(Container target) {
		return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	/**
	 * The string form is refused, so every component must be added with a DragOptions constraint.
	 */
	public void addLayoutComponent(String name, Component comp) {
		throw new RuntimeException("Must use addLayoutComponent(Component comp, Object constraints) method.");
	}

	public Dimension minimumLayoutSize(Container parent) {
		return size;
	}

	public Dimension preferredLayoutSize(Container parent) {
		return size;
	}

	/**
	 * Replaces options without adding or removing mouse listeners or drop-target membership.
	 */
	public void setConstraints(Component comp, Object constraints) {
		this.constraints.put(comp, constraints);
	}
	
	public void mouseDragged(MouseEvent e) {
		JComponent source = (JComponent) e.getSource();
		DragOptions options = (DragOptions) constraints.get(source);
		if(!options.movable){
			return;
		}
		// Events from any component other than the pressed one are ignored.
		if(dragSource != source){
			return;
		}
		dragged = true;
		int x = e.getX();
		int y = e.getY();
		int oldx = dragSource.getX();
		int oldy = dragSource.getY();
		
		
		// Event coordinates are relative to the source, so the offset from the press point keeps a
		// moving non-reusable source under the cursor. For a reusable source the original stays
		// still and the copy is set to the original's position plus the offset.
		int newx = oldx + (x-dragStartX);
		int newy = oldy + (y-dragStartY);
		
		if(!options.reusable){
			dragSource.setBounds(newx, newy, dragSource.getPreferredSize().width, dragSource.getPreferredSize().height);
		}else{
			dragLabel.setBounds(newx, newy, dragLabel.getPreferredSize().width, dragLabel.getPreferredSize().height);
		}
	}

	public void mouseMoved(MouseEvent e) {
	}
	
	public void keyPressed(KeyEvent e) {

	}

	public void keyReleased(KeyEvent e) {

	}

	public void keyTyped(KeyEvent e) {

	}
}
