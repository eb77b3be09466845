/*
 * Draws a small "X" close button near the right end of every tab of a tabbed pane. The layout
 * manager creates buttons as tabs appear and positions them on each layout pass, inside extra
 * right padding added by getTabInsets. Clicking a button removes the tab at that button's fixed
 * index, first handing the tab's component to a BlinkingTabbedPane's message receiver when one
 * exists, which may refuse by throwing. Hover recolors the button through the layout's mouse
 * listener.
 */
package app.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

public class ClosableTabbedPaneUI extends BasicTabbedPaneUI {
    
    public ClosableTabbedPaneUI() {
    }
    
    @Override
	protected LayoutManager createLayoutManager() {
        return new CloseButtonLayout();
    }
    
    
    
    @Override
	protected Insets getTabInsets(int tabPlacement, int tabIndex) {
        // Cloned so the increments apply to a copy rather than to the Insets object the superclass
        // returns.
        Insets old= (Insets) super.getTabInsets(tabPlacement, tabIndex).clone();
        // The 40 extra pixels on the right hold the 15-pixel button placed 20 pixels in from the
        // tab's right edge, and top and bottom grow by 4 each.
        old.right += 40;
        old.top+=4;
        old.bottom+=4;
        return old;
    }
   
    class  CloseButtonLayout extends BasicTabbedPaneUI.TabbedPaneLayout implements MouseListener, FocusListener {
        ArrayList closeButtons = new ArrayList();

        CloseButtonLayout(){
            super();
        }

        /**
         * After the normal layout, this grows the button list to the tab count and places button i
         * on tab i's bounds. Surplus buttons are taken off the pane but kept in the list for
         * reuse.
         */
        @Override
		public void layoutContainer(Container arg0) {
            super.layoutContainer(arg0);
            while (tabPane.getTabCount() > closeButtons.size()){
                closeButtons.add(new CloseButton(closeButtons.size()));

            }
            int i = 0;
            Rectangle rec = new Rectangle();
            for (i = 0; i < tabPane.getTabCount(); i++) {
                rec = getTabBounds(i, rec);
                JButton closeButton = (JButton) closeButtons.get(i);
                closeButton.setLocation(rec.x + rec.width-20, rec.y+5);
                closeButton.setSize(15,15);
                tabPane.add(closeButton);
            }
            for (; i < closeButtons.size(); i++){

                tabPane.remove((Component)closeButtons.get(i));
            }

        }


        /**
         * The index is fixed at creation, so button i always closes whatever tab is at index i
         * when clicked.
         */
        class CloseTabAction extends AbstractAction {
            int tabIndex ;
            public CloseTabAction(int index) {
                super("X");
                tabIndex = index;
            }
           
			public void actionPerformed(ActionEvent arg0) {
			    // The component is handed over while tabIndex still refers to it, before the tab
			    // is removed.
			    if(tabPane instanceof BlinkingTabbedPane){
			        BlinkingTabbedPane pane = (BlinkingTabbedPane)tabPane;
			        if(pane.getMessageReceiver() != null){
			            try {
			                pane.getMessageReceiver().placeComponent(tabIndex, tabPane.getComponentAt(tabIndex));
			            } catch (Exception e) {
			                return; // a refusing receiver keeps the tab open
			            }
			        }
			    }
                tabPane.remove(tabIndex);
            }
        }

        /**
         * Starts gray and borderless and cannot take focus; hover colouring comes from the
         * layout's mouse listener.
         */
        class CloseButton extends JButton implements UIResource {
        	
            int tabIndex = -1;
            
            public CloseButton(int tabIndex) {
                super(new CloseTabAction(tabIndex));
                this.tabIndex = tabIndex;

                setBorder(null);
                setToolTipText("Close");
                setForeground(new Color(150, 150, 150));
                setMargin(new Insets(0,0,0,0));
                addMouseListener(CloseButtonLayout.this);
                setFocusable(false);
                setBorderPainted(false);
                setRolloverEnabled(false);
            }
           

        }

    
        public void focusLost(FocusEvent arg0) {

        }
        public void focusGained(FocusEvent arg0) {

        }

		public void mousePressed(MouseEvent e) {


        }
        public void mouseReleased(MouseEvent e) {

        }
        public void mouseClicked(MouseEvent e) {


        }
        /**
         * Turns the hovered button black; mouseExited restores the gray set in the CloseButton
         * constructor.
         */
        public void mouseEntered(MouseEvent e) {
            ((Component)e.getSource()).setForeground(new Color(0,0,0));
            
        }
        
        public void mouseExited(MouseEvent e) {
            ((Component)e.getSource()).setForeground(new Color(150, 150, 150));
        }
    }
}
