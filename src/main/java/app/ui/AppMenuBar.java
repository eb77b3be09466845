/*
 * A base menu bar that routes menu actions either to the active HTML internal frame or to a
 * fallback controller, and enables or disables the frame-specific items as frames are activated
 * and closed. It also keeps a capped list of recent files.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.HashMap;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

public abstract class AppMenuBar extends JMenuBar implements ActionListener, InternalFrameListener {
    /**
     * Values must be JMenuItems; items stored here are frame-specific and receive frame routing
     * and enable toggling.
     */
    protected HashMap menuItems = new HashMap();
    protected JMenu fileMenu = new JMenu("File");

    protected JMenu toolsMenu = new JMenu("Tools");

    protected JMenu helpMenu = new JMenu("Help");

    protected JMenu recentMenu = new JMenu("Recent Files");
    protected ViewerController fallbackListener;
    protected HtmlInternalFrame activeFrame;

    /**
     * Cap on entries in the Recent Files menu.
     */
    public static int maxRecent = 15;


    /**
     * No action command is set, so the event's command is the caption text.
     */
    public JMenuItem createItem(String caption, int mnemonic, KeyStroke ks) {
        JMenuItem item = new JMenuItem(caption, mnemonic);

        if (ks != null) {
            item.setAccelerator(ks);
        }
        item.addActionListener(this);
        return item;
    }

    public JMenuItem createCommandItem(String caption, String command, int mnemonic, KeyStroke ks) {
        JMenuItem item = new JMenuItem(caption, mnemonic);
        item.setActionCommand(command);
        if (ks != null) {
            item.setAccelerator(ks);
        }
        item.addActionListener(this);
        return item;
    }

    /**
     * An item found among the menuItems values goes to the active frame and is dropped when no
     * frame is active. Every other item, including recent-file entries, goes to fallbackListener,
     * which must be set before such an item fires.
     */
    public void actionPerformed(ActionEvent e) {
        if (menuItems.values().contains(e.getSource())) {
            if (activeFrame != null) {
                activeFrame.actionPerformed(e);
            }
        } else {
            fallbackListener.actionPerformed(e);
        }
    }

    public void setFallbackListener(ViewerController listener) {
        this.fallbackListener = listener;
    }

    /**
     * The source must be an HtmlInternalFrame, otherwise the cast throws.
     */
    public void internalFrameActivated(InternalFrameEvent e) {
        activeFrame = (HtmlInternalFrame) e.getSource();
        setMenuItemsEnabled(true);
    }

    public void internalFrameClosed(InternalFrameEvent e) {
    }

    /**
     * Only the closing of the frame currently active clears the routing target and disables the
     * frame items; closing a background frame changes nothing.
     */
    public void internalFrameClosing(InternalFrameEvent e) {
        HtmlInternalFrame closing = (HtmlInternalFrame) e.getSource();
        if (activeFrame == closing) {
            activeFrame = null;
            setMenuItemsEnabled(false);
        }
    }

    public void internalFrameDeactivated(InternalFrameEvent e) {
    }

    public void internalFrameDeiconified(InternalFrameEvent e) {
    }

    public void internalFrameIconified(InternalFrameEvent e) {
    }

    public void internalFrameOpened(InternalFrameEvent e) {
    }

    protected void setMenuItemsEnabled(boolean enabled) {
        Collection<JMenuItem> items = (Collection<JMenuItem>) menuItems.values();
        for (JMenuItem item : items) {
            item.setEnabled(enabled);
        }
    }

    //Creates a JMenuItem with an "rf:" command for a recent file and adds it at the start or the end of the recentMenu,
    //dropping the last item when the menu is full.
    public void addRecentFile(String path, boolean atBeg) {
        // With 15 entries, index 14 is removed and loses this listener before the new one is
        // added, so the count never exceeds maxRecent.
        if (recentMenu.getItemCount() == maxRecent) {
            JMenuItem item = recentMenu.getItem(maxRecent - 1);
            recentMenu.remove(item);
            item.removeActionListener(this);
        }
        if (atBeg) recentMenu.add(createCommandItem(path, "rf:" + path, 0, null), 0);
        else recentMenu.add(createCommandItem(path, "rf:" + path, 0, null));

    }

}
