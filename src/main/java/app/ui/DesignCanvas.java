/*
 * Displays a design surface that shows a background image decoded from raw bytes, or a light-gray
 * grid when there is none. Child components are arranged by a DragLayout. toDesignData exports the
 * canvas size, the image bytes and the DesignElement values held in the layout's constraints map
 * as a DndPanelInfo.
 */
package app.ui;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;

import app.bank.DesignElement;
import app.bank.DndPanelInfo;

public class DesignCanvas extends JPanel implements MouseListener, ComponentListener, ActionListener {
    Icon image;
    JComponent component;
    HashMap componentCache = new HashMap();
    
    DragLayout layout = new DragLayout();
    
    /**
     * The bytes behind the current image, kept for export; null when no image is shown.
     */
    byte[] imageData ;
    
    
    
    
    
    public DesignCanvas() {
        setOpaque(true);
        setBackground(Color.white);
        
        setLayout(layout);
        
        
    }
    
    /**
     * Sets the image data 
     * @param imageData
     */
    public void setImageData(byte[] imageData) {
        
        // Null or empty input clears the image. If building the ImageIcon throws, both fields are
        // cleared, so imageData only holds bytes that produced an icon; repaint runs in every
        // case.
        try {
            if(imageData != null && imageData.length > 0){
            image = new ImageIcon(imageData);
            
            setOpaque(true);
            this.imageData = imageData;
            }else{
                image = null;
                this.imageData = null;
            }
            
        } catch (Exception e) {
            image = null;
            this.imageData = null;
            System.out.println("Unable to create ImageIcon : " + imageData);
        }
        repaint();
    }
    
    
    
    /**
    * Paints the image, or a grid when no image is set.
    */
    @Override
	public void paintComponent(java.awt.Graphics g) {
        
        // The panel is opaque, so super paints the white background before the image or the grid.
        super.paintComponent(g);
        
        if(image!=null){
            // Drawn at the origin at its natural size, without scaling.
            image.paintIcon(this, g, 0,0);
            
        }else{
            // Grid lines fall every 15 pixels starting at 15, so a 100×50 panel gets horizontal
            // lines at 15, 30 and 45 and vertical lines from 15 to 90.
            int width = this.getSize().width;
            int height =this.getSize().height;
            g.setColor(Color.lightGray);
            for(int i=15;i<height;){
               g.drawLine(0,i,width,i);
               i+=15;
            }
            for(int i=15;i<width;){
                g.drawLine(i,0,i,height);
                i+=15;
            }
            
        }
    }
    
    public void mouseClicked(MouseEvent e) {
    }
    
    public void mouseEntered(MouseEvent e) {
    }
    
    public void mouseExited(MouseEvent e) {
    }
    
    public void mousePressed(MouseEvent e) {
        
        
    }
    
    public void mouseReleased(MouseEvent e) {
    }
    
    public void componentHidden(ComponentEvent e) {
    }
    
    public void componentMoved(ComponentEvent e) {
    }
    
    public void componentResized(ComponentEvent e) {
    }
    
    public void componentShown(ComponentEvent e) {
    }
    
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
    }
    
    /**
     * Each value of layout.constraints is cast to DesignElement and added in that map's iteration
     * order, and the size is the current on-screen size.
     */
    public DndPanelInfo toDesignData(){
        DndPanelInfo info = new DndPanelInfo();
        info.setWidth((int) this.getSize().getWidth());
        info.setHeight((int) this.getSize().getHeight());
        info.setImagedata(this.imageData);
        Iterator iter = layout.constraints.keySet().iterator();
        while(iter.hasNext()) {
            DesignElement element = (DesignElement)layout.constraints.get(iter.next());
            info.addComponent(element);
        }
        
        
        return info;
        
    }
}
