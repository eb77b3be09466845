package app.ui;

import com.sun.java.swing.plaf.windows.WindowsTabbedPaneUI;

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

/******************************************************************************************
 This class adds a close tab button ("x") to every Tab on a standard JTabbedPane.

 We plug in a layout manager that adds the close buttons whenever the tabs are laid out.

 This extends the Windows tabbed pane UI, so it might not work on other OSes.
 
 *****************************************************************************************/

public class CloseableTabUI extends WindowsTabbedPaneUI
{
    protected LayoutManager createLayoutManager() { return new CloseButtonLayout(); }

    // Layout manager that places a close button on every tab and highlights the button on mouse hover.
    class CloseButtonLayout extends BasicTabbedPaneUI.TabbedPaneLayout implements MouseListener, FocusListener
    {   ArrayList closeButtons = new ArrayList();
        CloseButtonLayout() { super(); }
        // when we layout the container we are free to stick our new buttons on it.
        public void layoutContainer(Container container)
        {   super.layoutContainer(container); // this sets the layout bounds so that we can get proper values from getTabBounds
            int index;
            // have to add X buttons as necessary for each tab
            while (tabPane.getTabCount() > closeButtons.size()) { JButton button = new CloseTabButton(closeButtons.size()); closeButtons.add(button); }

            Rectangle tabRect = new Rectangle();
            for (index = 0; index < tabPane.getTabCount(); index++)
            {  tabRect = getTabBounds(index, tabRect); // read actual calculated label bounds
               JButton button = (JButton) closeButtons.get(index);

               button.setLocation(tabRect.x + tabRect.width - 20, tabRect.y + 5);
               button.setSize(15, 15);
               tabPane.add(button);
            }
            // now remove any left over buttons for tabs that no longer exist
            for (; index < closeButtons.size(); index++) tabPane.remove((Component) closeButtons.get(index));
        }
        // Only the mouse enter and exit events are used, to highlight the close button.
        public void focusLost(FocusEvent e) { }
        public void focusGained(FocusEvent e) { }
        public void mousePressed(MouseEvent event) { }
        public void mouseReleased(MouseEvent event) { }
        public void mouseClicked(MouseEvent event) { }
        public void mouseEntered(MouseEvent event) { Component c = (Component) event.getSource(); c.setForeground(new Color(0, 0, 0)); }
        public void mouseExited(MouseEvent event) { Component c = (Component) event.getSource(); c.setForeground(new Color(150, 150, 150)); }

        // The "x" button shown on a tab; clicking it closes that tab.
        class CloseTabButton extends JButton implements UIResource
        {   int tabIndex = -1;
            public CloseTabButton(int tabIndex)
            {   super(new CloseTabAction(tabIndex));
                this.tabIndex = tabIndex;
                setBorder(null);
                setToolTipText("Close");
                setForeground(new Color(150, 150, 150));
                setMargin(new Insets(0, 0, 0, 0));
                addMouseListener(CloseButtonLayout.this);
                setFocusable(false);
                setBorderPainted(false);
                setRolloverEnabled(false);
            }
        }

        class CloseTabAction extends AbstractAction
        {   int tabIndex = 0;

            public CloseTabAction(int tabIndex)
            {   super("X");
                this.tabIndex = tabIndex;
            }

            public void actionPerformed(ActionEvent actionEvent)
            {   boolean isCancel = false;
                if (tabPane instanceof BlinkingTabbedPane)
                {   BlinkingTabbedPane pane = (BlinkingTabbedPane) tabPane;
                    if (pane.getMessageReceiver() != null)
                        try { pane.getMessageReceiver().placeComponent(tabIndex, tabPane.getComponentAt(tabIndex)); } catch (Exception e) { isCancel = true; }
                }
                if (!isCancel) tabPane.remove(tabIndex);
            }
        }
    }
                        
    protected Insets getTabInsets(int tabPlacement, int tabIndex)
    {   Insets insets = (Insets) super.getTabInsets(tabPlacement, tabIndex).clone(); // These decide how many pixels are padded around a tab's label. Call super, which returns the windows defaults, and enlarge them to make room for the close button.
        insets.right = insets.right +40;
        insets.top = insets.top + 4;
        insets.bottom = insets.bottom + 4;

        return insets;
    }
}
