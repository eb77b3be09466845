package com.sun.java.swing.plaf.windows;

import javax.swing.plaf.basic.BasicTabbedPaneUI;

/**
 * Stand-in for the Windows look and feel's tabbed pane UI, which only Windows
 * JDKs ship. It is the plain basic UI, so the tab UIs that extend or test it
 * run on any platform.
 */
public class WindowsTabbedPaneUI extends BasicTabbedPaneUI {
}
