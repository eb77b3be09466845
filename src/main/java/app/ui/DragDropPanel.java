/*
 * Shows an optional background picture with positioned components on top, built from design
 * element records and held in a JLayeredPane laid out by MovableLayout. The collection constructor
 * turns each record into a component through DesignElement.createComponent and adds it with
 * DragOptions carrying its movable, targetable and reusable flags and its start point. getValues,
 * setValues and reset delegate to the layout.
 */
package app.ui;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;

import app.bank.DesignElement;
import app.bank.DndPanelInfo;

/**
 * JPanel that contains an image and other draggable components.
 */
public class DragDropPanel extends JPanel {
	
	/**
	 * Stays null when no image bytes are given or decoding throws; paintComponent then draws only
	 * the white background.
	 */
	Icon backgroundIcon;
	
	MovableLayout layout;
	JLayeredPane layeredPane;
	
	/**
	 * The layout receives the same dimension as the panel, so components are positioned within
	 * that area.
	 */
	public DragDropPanel(int width, int height, byte[] imagedata){
		
		Dimension d = new Dimension(width, height);
		setSize(d);
		if(imagedata!=null && imagedata.length >0){
			// A decoding failure is swallowed and leaves backgroundIcon null, so a bad image never
			// stops the panel from being built.
			try{
				backgroundIcon = new ImageIcon(imagedata);
				// Opaque, so super.paintComponent fills the white background before the icon is
				// painted over it.
				setOpaque(true);
			}catch(Exception e){
			}
		}
		layeredPane = new JLayeredPane();
		layout = new MovableLayout(d);
		layeredPane.setLayout(layout);
		add(layeredPane);
		setBackground(Color.WHITE);
	}
	
	public DragDropPanel(int width, int height, byte[] imagedata, Collection elements){
		this(width, height, imagedata);
		
		if(elements!=null && elements.size()>0){
			Iterator it = elements.iterator();
			// The count comes from size() and each element is read through the iterator; every
			// element must be a DesignElement or the cast throws.
			for(int i=0, n=elements.size(); i<n; i++){
				DesignElement e = (DesignElement)it.next();
				JComponent c = DesignElement.createComponent(e);
				// Records for which createComponent returns null are skipped.
				if(c!=null){
					c.setName(e.getName());
					// Movable elements are inserted at position 0, which JLayeredPane paints in
					// front of later positions in the same layer, so they stay above fixed
					// elements added at position 100.
					DragOptions dragOptions = new DragOptions(e.isMovable(), e.isTargetable(), e.isReusable(), new Point(e.getLocationx(), e.getLocationy()));
					// the last argument is the position within the component's layer
					layeredPane.add(c, dragOptions, e.isMovable()?0:100);
				}
			}
		}
	}
	public DragDropPanel(DndPanelInfo info){
		this(info.getWidth(), info.getHeight(), info.getImagedata(), info.getComponents());
	}
	public void paintComponent(Graphics g){
		super.paintComponent(g);
		// The icon is drawn at a 4-pixel offset from the top-left corner, over the background.
		if(backgroundIcon!=null) backgroundIcon.paintIcon(this, g, 4, 4);
	}
	
	public HashMap getValues(){
		return layout.collectValues();
	}
	public void setValues(HashMap h){
		layout.applyValues(h);
	}
	public void reset(){
		layout.reset();
	}
	/**
	 * Manual check: shows a 200x300 panel with a label, a text field, two movable items and two
	 * targets inside a frame.
	 */
	public static void demo(String[] args) {
		MovableLayout layout = new MovableLayout(new Dimension(400,400));
		HashMap values = new HashMap();
		values.put("R", "A");
		values.put("R", "B");
		values.put("NR", "C");
		values.put("classname", "String");
		ArrayList elements = new ArrayList();
		elements.add(new DesignElement("A", "AAA", "LABEL", 0, 0, 10,10, false, false, false));
		elements.add(new DesignElement("B", "Non Reusable", "MOVABLE", 0, 0, 100,10, true, false, false));
		elements.add(new DesignElement("C", "some text", "TEXTFIELD", 0, 0, 10,50, false, false ,false));
		elements.add(new DesignElement("D", "Reusable", "MOVABLE", 0, 0, 100,50, true, false, true));
		elements.add(new DesignElement("D", "TargetD", "TARGET", 20, 1, 10,150, false, true, false));
		elements.add(new DesignElement("E", "TargetE", "TARGET", 20, 1, 100,150, false, true, false));
		JFrame frame = new JFrame("DnDPanelTest");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setSize(500,500);
		
		Container contentPane = frame.getContentPane();
		DragDropPanel panel = new DragDropPanel(200, 300, null,elements);
		contentPane.add(panel);
		frame.setVisible(true);
		contentPane.setBackground(Color.blue);
	}
}
