/*
 * Metal tabbed-pane UI that pads each tab and draws a small "X" close button at its right end.
 * TabLayout keeps a growing list of buttons, one per tab position, and on every layout pass places
 * them over the tab bounds and detaches surplus ones. Clicking a button first asks a
 * BlinkingTabbedPane's message receiver to take the tab's component; if that throws, the tab stays
 * open.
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
import javax.swing.plaf.metal.MetalTabbedPaneUI;

public class CloseableTabbedPaneUI extends MetalTabbedPaneUI {
	
	protected LayoutManager createLayoutManager() {
	   return new TabLayout();
	}
	
	@Override
	protected Insets getTabInsets(int tabPlacement, int tabIndex) {
		// Cloned so the added padding is not written into the Insets object the superclass
		// returns, which would otherwise grow on each call.
		Insets ins = (Insets)super.getTabInsets(tabPlacement, tabIndex).clone();
		// The 40 extra pixels on the right leave room for the 15-pixel button that layoutContainer
		// places 20 pixels in from the tab's right edge.
		ins.right += 40;
		ins.top +=4;
		ins.bottom += 4;
		return ins;
	}
	
	class TabLayout extends MetalTabbedPaneUI.TabbedPaneLayout implements MouseListener, FocusListener{
		
		ArrayList closeButtons = new ArrayList();

		class CloseTabAction extends AbstractAction {
			/**
			 * Fixed when the button is built. Because buttons are reused by position, the button
			 * in slot k always closes whatever tab is at index k.
			 */
			int tabIndex;
			public CloseTabAction(int index){
				super("X");
				tabIndex = index;
			}
			
			public void actionPerformed(ActionEvent e) {
				boolean postponeClosure = false;
				if(tabPane instanceof BlinkingTabbedPane){
					BlinkingTabbedPane btp = (BlinkingTabbedPane)tabPane;
					if(btp.getMessageReceiver() != null){
						try{
							// a failing listener keeps the tab open
							btp.getMessageReceiver().placeComponent(tabIndex, tabPane.getComponentAt(tabIndex));
						}catch(Exception ex){
							postponeClosure = true;
						}
					}
				}
				if(!postponeClosure)
					tabPane.remove(tabIndex);
			}
		};
		
		class CloseTabButton extends JButton implements UIResource {
			int index = -1;
			public CloseTabButton(int inx){
				super(new CloseTabAction(inx));
				index = inx;
				setBorder(null);
				setToolTipText("Close");
				this.setForeground(new Color(150,150,150));
				setMargin(new Insets(0,0,0,0));
				addMouseListener(TabLayout.this);
				setFocusable(false);
				setBorderPainted(false);
				setRolloverEnabled(false);
			}
		}
		

		
		public void mousePressed(MouseEvent e) {

		}

		public void mouseReleased(MouseEvent e) {

		}

		public void mouseClicked(MouseEvent e) {

		}

		/**
		 * Hovering darkens the button text from grey to black; mouseExited restores the grey set
		 * in the constructor.
		 */
		public void mouseEntered(MouseEvent e) {
			Component close = (Component)e.getSource();
			close.setForeground(new Color(0,0,0));
		}

		public void mouseExited(MouseEvent e) {
			Component close = (Component)e.getSource();
			close.setForeground(new Color(150,150,150));
		}

		public void focusLost(FocusEvent e) {
		}

		public void focusGained(FocusEvent e) {
		}

		public void layoutContainer(Container parent) {
			super.layoutContainer(parent);
			// Buttons are only ever appended, each created with the current list size as its
			// index, so the list stays aligned with tab positions.
			while(tabPane.getTabCount() > closeButtons.size()){
				CloseTabButton b = new CloseTabButton(closeButtons.size());
				closeButtons.add(b);
			}
			
			Rectangle rect = new Rectangle();
			int i = 0;
			for(i = 0; i < tabPane.getTabCount(); i++){
				rect = CloseableTabbedPaneUI.this.getTabBounds(i, rect);
				JButton c = (JButton)closeButtons.get(i);
				// Example: a tab at x=100, y=2 with width 120 gets its button at (200, 7).
				c.setLocation(rect.x+rect.width-20, rect.y+5);
				c.setSize(15,15);
				tabPane.add(c);
			}
			// After tabs close, buttons past the tab count are taken off the pane but kept in the
			// list for reuse.
			for(; i<closeButtons.size(); i++){
				tabPane.remove((Component)closeButtons.get(i));
			}
		}
	}
}
