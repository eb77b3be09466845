/*
 * Static factory for Swing components that share the application's colors, cursors, insets, focus
 * keys and fonts. The class initializer fills these shared fields, widens focus traversal with the
 * arrow keys and calls applyFonts, which writes UIManager font defaults and sets fontScale for
 * scaleValue. Resource loaders read images and icons from the classpath relative to this class and
 * return null on failure. Editor panes route activated hyperlinks to the shared LinkOpener, and
 * the width-limited nested classes clamp their width to the enclosing window.
 */
package app.ui;

import app.browser.util.ViewerSupport;

import com.l2fprod.common.swing.JLinkButton;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.plaf.FontUIResource;
import javax.swing.table.TableModel;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyledDocument;
import javax.swing.tree.TreeModel;

public class ComponentFactory
{
    public static Color linkColor;
    public static Cursor handCursor;
    public static Cursor defaultCursor;
    /**
     * This single Insets instance is assigned to every GridBagConstraints that both constraint
     * builders return, so changing one result's insets in place changes them all.
     */
    private static Insets defaultInsets;
    /**
     * Empty attribute set, so ReplaceableTextPane inserts text with no styling of its own.
     */
    static SimpleAttributeSet plainStyle;
    public static LinkOpener linkOpener;
    /**
     * Never shown on screen; it only supplies the default focus traversal key sets copied below.
     */
    static JPanel focusPanel;
    public static Set forwardFocusKeys;
    public static Set initialForwardKeys;
    public static Set backwardFocusKeys;
    public static Set initialBackwardKeys;
    /**
     * Multiplier used by scaleValue. applyFonts sets it from the plain font size, and the
     * initializer then resets it to 1.0.
     */
    public static double fontScale;
    
    static {
        ComponentFactory.linkColor = new Color(0, 102, 200);
        // Cursor type 3 is HAND_CURSOR and 0 is DEFAULT_CURSOR.
        ComponentFactory.handCursor = new Cursor(3);
        ComponentFactory.defaultCursor = new Cursor(0);
        ComponentFactory.defaultInsets = new Insets(2, 5, 2, 5);
        ComponentFactory.plainStyle = new SimpleAttributeSet();
        ComponentFactory.linkOpener = new LinkOpener();
        ComponentFactory.focusPanel = new JPanel();
        // Traversal id 0 is forward and 1 is backward. The returned sets are unmodifiable, hence
        // the HashSet copies before RIGHT and LEFT are added.
        ComponentFactory.initialForwardKeys = ComponentFactory.focusPanel.getFocusTraversalKeys(0);
        final KeyStroke keyStroke = KeyStroke.getKeyStroke("RIGHT");
        (ComponentFactory.forwardFocusKeys = new HashSet(ComponentFactory.initialForwardKeys)).add(keyStroke);
        ComponentFactory.initialBackwardKeys = ComponentFactory.focusPanel.getFocusTraversalKeys(1);
        final KeyStroke keyStroke2 = KeyStroke.getKeyStroke("LEFT");
        (ComponentFactory.backwardFocusKeys = new HashSet(ComponentFactory.initialBackwardKeys)).add(keyStroke2);
        final double ad = 1.0;
        // Style 1 is bold and 0 is plain. With extraFontSize 2 this gives bold 12, plain 12 and a
        // tree ceiling of 14, each double sum truncated by the int cast.
        applyFonts(new FontUIResource("Verdana", 1, (int)(10.0 * ad + FontSizer.extraFontSize)), new FontUIResource("Verdana", 0, (int)(10.0 * ad + FontSizer.extraFontSize)), new FontUIResource("Verdana", 0, (int)(12.0 * ad + FontSizer.extraFontSize)));
        // Overwrites the value applyFonts just derived, so after class loading fontScale is 1.0
        // even when extraFontSize is nonzero; later applyFonts calls change it again.
        ComponentFactory.fontScale = ad;
    }
    
    /**
     * Binds navigation keys in the WHEN_IN_FOCUSED_WINDOW map (condition 2), so they fire wherever
     * focus is in the window. They only act if the component's ActionMap holds actions under these
     * names.
     */
    public static void bindScrollKeys(final JComponent component) {
        final InputMap inputMap = component.getInputMap(2);
        inputMap.put(KeyStroke.getKeyStroke("DOWN"), "positiveUnitIncrement");
        inputMap.put(KeyStroke.getKeyStroke("UP"), "negativeUnitIncrement");
        inputMap.put(KeyStroke.getKeyStroke("PAGE_DOWN"), "positiveBlockIncrement");
        inputMap.put(KeyStroke.getKeyStroke("PAGE_UP"), "negativeBlockIncrement");
        inputMap.put(KeyStroke.getKeyStroke("END"), "maxScroll");
        inputMap.put(KeyStroke.getKeyStroke("HOME"), "minScroll");
    }
    
    /**
     * Sizes the buffer from available() and reads until that many bytes arrive. A missing
     * resource, an early end of stream or any other exception yields null.
     */
    public static Image loadImage(final String s) {
        final InputStream resourceAsStream = ComponentFactory.class.getResourceAsStream(s);
        Image image = null;
        try {
            final byte[] array = new byte[resourceAsStream.available()];
            int n = 0;
            while (n < array.length) {
                final int read = resourceAsStream.read(array, n, array.length - n);
                if (read < 0) {
                    // The stream ended before the buffer filled; this jumps to the catch so null
                    // is returned.
                    throw new Exception();
                }
                n += read;
            }
            image = Toolkit.getDefaultToolkit().createImage(array);
        }
        catch (Exception ex) {}
        finally {
            if (resourceAsStream != null) {
                try {
                    resourceAsStream.close();
                }
                catch (Exception ex2) {}
            }
        }
        return image;
    }
    
    /**
     * Unlike loadImage, this waits until the image is decoded. prepareImage starts loading, and
     * checkImage is polled every 100 ms until the image is complete, a frame is ready, or loading
     * failed or aborted. A decode error still returns the image; only exceptions such as a missing
     * resource give null.
     */
    public static Image loadImageBlocking(final String s) {
        try {
            final InputStream resourceAsStream = ComponentFactory.class.getResourceAsStream(s);
            final byte[] array;
            try {
                array = resourceAsStream.readAllBytes();
            }
            finally {
                resourceAsStream.close();
            }
            final Image image = Toolkit.getDefaultToolkit().createImage(array);
            Toolkit.getDefaultToolkit().prepareImage(image, -1, -1, null);
            // ALLBITS means fully loaded and FRAMEBITS a complete frame of an animated image.
            // ERROR and ABORT also end the wait, so the loop does not keep polling a failed image.
            while ((Toolkit.getDefaultToolkit().checkImage(image, -1, -1, null) & (ImageObserver.ALLBITS | ImageObserver.FRAMEBITS | ImageObserver.ERROR | ImageObserver.ABORT)) == 0x0) {
                try {
                    Thread.sleep(100L);
                }
                catch (Exception ex) {}
            }
            return image;
        }
        catch (Exception ex2) {
            return null;
        }
    }
    
    /**
     * Copies the resource into memory in 4 KB chunks and builds the icon from the bytes. A missing
     * resource raises an exception that is printed, and the result is null.
     */
    public static ImageIcon readIcon(final String s) {
        try {
            final InputStream resourceAsStream = ComponentFactory.class.getResourceAsStream(s);
            try {
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                final byte[] buffer = new byte[4096];
                int read;
                while ((read = resourceAsStream.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                return new ImageIcon(out.toByteArray());
            }
            finally {
                resourceAsStream.close();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
    
    public static ImageIcon loadIcon(final String s) {
        return loadIconChecked(s, 0);
    }
    
    /**
     * The suffix test has no dot and ignores case, so any name ending in "ico" throws. Every other
     * name is read by readIcon.
     */
    public static ImageIcon loadIconChecked(final String s, final int n) {
        if (s.toLowerCase().endsWith("ico")) {
            throw new RuntimeException("Not Implemented. Please contact support@vendor.example");
        }
        return readIcon(s);
    }
    
    /**
     * Grid cells, fill and weights come from the arguments; insets are always the shared
     * defaultInsets.
     */
    public static GridBagConstraints createConstraints(final int gridx, final int gridy, final int gridwidth, final int gridheight, final double weightx, final double weighty, final int fill) {
        final GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = gridx;
        gridBagConstraints.gridy = gridy;
        gridBagConstraints.gridwidth = gridwidth;
        gridBagConstraints.gridheight = gridheight;
        gridBagConstraints.fill = fill;
        gridBagConstraints.weightx = weightx;
        gridBagConstraints.weighty = weighty;
        gridBagConstraints.insets = ComponentFactory.defaultInsets;
        return gridBagConstraints;
    }
    
    /**
     * Produces the same constraints as createConstraints, including the shared defaultInsets.
     */
    public static GridBagConstraints createConstraintsWithInsets(final int gridx, final int gridy, final int gridwidth, final int gridheight, final double weightx, final double weighty, final int fill) {
        final GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = gridx;
        gridBagConstraints.gridy = gridy;
        gridBagConstraints.gridwidth = gridwidth;
        gridBagConstraints.gridheight = gridheight;
        gridBagConstraints.fill = fill;
        gridBagConstraints.weightx = weightx;
        gridBagConstraints.weighty = weighty;
        gridBagConstraints.insets = ComponentFactory.defaultInsets;
        return gridBagConstraints;
    }
    
    public static JLabel createLabel(final String text) {
        return new JLabel(text);
    }
    
    public static JList createList() {
        return new JList();
    }
    
    public static JCheckBox createCheckBox(final String s) {
        return new JCheckBox(s);
    }
    
    public static JRadioButton createRadioButton(final String s) {
        return new JRadioButton(s);
    }
    
    public static JRadioButton createBlankRadioButton() {
        return new JRadioButton();
    }
    
    public static JTabbedPane createTabbedPane() {
        return new JTabbedPane();
    }
    
    public static JTree createTree(final TreeModel treeModel) {
        return new ObjectTree(treeModel);
    }
    
    /**
     * A null view yields an empty scroll pane whose view can be set later.
     */
    public static JScrollPane createScrollPane(final JComponent view) {
        if (view == null) {
            return new JScrollPane();
        }
        return new JScrollPane(view);
    }
    
    public static JTextField createTextField() {
        return new JTextField();
    }
    
    public static JTextArea createTextArea() {
        final JTextArea textArea = new JTextArea();
        // Wraps at word boundaries rather than at any character.
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        return textArea;
    }
    
    public static ContentPane createLayoutHelper() {
        return new ContentPane();
    }
    
    public static JButton createLinkButton(final String text) {
        JLinkButton linkButton = null;
        linkButton = new JLinkButton(text);
        linkButton.setForeground(ComponentFactory.linkColor);
        return linkButton;
    }
    
    /**
     * Configured exactly like createLinkButton.
     */
    public static JButton createUnderlinedLinkButton(final String text) {
        JLinkButton linkButton = null;
        linkButton = new JLinkButton(text);
        linkButton.setForeground(ComponentFactory.linkColor);
        return linkButton;
    }
    
    public static JComboBox createComboBox() {
        return new JComboBox();
    }
    
    public static JComboBox createComboBoxWithItems(final Object[] items) {
        return new JComboBox(items);
    }
    
    public static JEditorPane createWrappingEditorPane() {
        // Tracking the viewport width makes text wrap to the visible width. Not tracking the
        // height lets the pane grow taller and scroll vertically.
        final JEditorPane juicedEditorPane = new JEditorPane() {
            public boolean getScrollableTracksViewportHeight() {
                return false;
            }
            
            public boolean getScrollableTracksViewportWidth() {
                return true;
            }
        };
        juicedEditorPane.addHyperlinkListener(ComponentFactory.linkOpener);
        // Makes the pane render styled text with the component's own font and foreground rather
        // than the document defaults.
        juicedEditorPane.putClientProperty("JEditorPane.honorDisplayProperties", Boolean.TRUE);
        return juicedEditorPane;
    }
    
    public static JEditorPane createHtmlEditorPane() {
        final JEditorPane htmlEditorPane = new JEditorPane();
        htmlEditorPane.addHyperlinkListener(ComponentFactory.linkOpener);
        htmlEditorPane.putClientProperty("JEditorPane.honorDisplayProperties", Boolean.TRUE);
        // Tells the HTML reader to ignore charset declarations in loaded markup instead of
        // restarting the load with the declared charset.
        htmlEditorPane.getDocument().putProperty("IgnoreCharsetDirective", Boolean.TRUE);
        return htmlEditorPane;
    }
    
    public static JTextPane createTextPane() {
        return new ReplaceableTextPane();
    }
    
    public static RowHeightTable createTable(final TableModel tableModel) {
        return new RowHeightTable(tableModel);
    }
    
    public static RowHeightTable createEmptyTable() {
        return new RowHeightTable();
    }
    
    public static JPanel createPanel() {
        final JPanel panel = new JPanel();
        // Adds RIGHT and LEFT to the usual traversal keys, so arrow keys also move focus between
        // the panel's children.
        panel.setFocusTraversalKeys(0, ComponentFactory.forwardFocusKeys);
        panel.setFocusTraversalKeys(1, ComponentFactory.backwardFocusKeys);
        return panel;
    }
    
    /**
     * The first font goes to buttons, table headers and titled borders, and the second to the
     * other listed text, list-style and table components. The third only sets the tree font's
     * size.
     */
    public static void applyFonts(final FontUIResource fontUIResource, final FontUIResource fontUIResource2, final FontUIResource fontUIResource3) {
        final UIDefaults uiDefaults = UIManager.getDefaults();
        uiDefaults.put("TextArea.font", fontUIResource2);
        uiDefaults.put("Label.font", fontUIResource2);
        uiDefaults.put("Button.font", fontUIResource);
        uiDefaults.put("CheckBox.font", fontUIResource2);
        uiDefaults.put("ComboBox.font", fontUIResource2);
        uiDefaults.put("TextPane.font", fontUIResource2);
        uiDefaults.put("TextField.font", fontUIResource2);
        uiDefaults.put("RadioButton.font", fontUIResource2);
        uiDefaults.put("Table.font", fontUIResource2);
        uiDefaults.put("EditorPane.font", fontUIResource2);
        uiDefaults.put("TabbedPane.font", fontUIResource2);
        uiDefaults.put("TableHeader.font", fontUIResource);
        uiDefaults.put("TitledBorder.font", fontUIResource);
        // The cast requires the current Tree.font to be a FontUIResource.
        final FontUIResource fontUIResource4 = (FontUIResource)uiDefaults.get("Tree.font");
        FontUIResource fontUIResource5;
        // Both branches use the third font's size. A tree font at least that large keeps its own
        // name and style, while a smaller one takes the third font's name in plain style. Example:
        // a tree font of 14 with a third font of 12 keeps the tree's face at 12.
        if (fontUIResource4.getSize() >= fontUIResource3.getSize()) {
            fontUIResource5 = new FontUIResource(fontUIResource4.getName(), fontUIResource4.getStyle(), fontUIResource3.getSize());
        }
        else {
            fontUIResource5 = new FontUIResource(fontUIResource3.getName(), 0, fontUIResource3.getSize());
        }
        uiDefaults.put("Tree.font", fontUIResource5);
        // A plain size of 12 gives a fontScale of 1.2.
        ComponentFactory.fontScale = fontUIResource2.getSize() / 10.0;
    }
    
    /**
     * Truncates toward zero: with fontScale 1.2, 20 gives 24 and 7 gives 8 (from 8.4).
     */
    public static int scaleValue(final int n) {
        return (int)(ComponentFactory.fontScale * n);
    }
    
    /**
     * Wraps a point into the area formed by all screens side by side, where the width is the sum
     * of screen widths and the height is the tallest screen. With two 1920-wide screens, x=5000
     * becomes 1160. Values equal to the total, or negative, are left unchanged, and any exception,
     * such as in a headless environment, returns the input point.
     */
    public static Point clampToScreen(final int n, final int n2) {
        Point point = null;
        try {
            final GraphicsDevice[] screenDevices = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
            int n3 = 0;
            int n4 = 0;
            for (int i = 0; i < screenDevices.length; ++i) {
                n3 += screenDevices[i].getDisplayMode().getWidth();
                n4 = Math.max(n4, screenDevices[i].getDisplayMode().getHeight());
            }
            int n5 = n;
            int n6 = n2;
            while (n5 > n3) {
                n5 -= n3;
            }
            while (n6 > n4) {
                n6 -= n4;
            }
            point = new Point(n5, n6);
        }
        catch (Exception ex) {
            point = new Point(n, n2);
        }
        return point;
    }
    
    public static class ReplaceableTextPane extends JTextPane
    {
        /**
         * Clears the whole document and inserts the text in plainStyle. A failure from either edit
         * is swallowed, which can leave the pane empty.
         */
        public void replaceText(final boolean b, final String s) {
            final StyledDocument styledDocument = this.getStyledDocument();
            try {
                styledDocument.remove(0, styledDocument.getLength());
                styledDocument.insertString(0, s, ComponentFactory.plainStyle);
            }
            catch (Exception ex) {}
        }
    }
    
    public static class LinkOpener implements HyperlinkListener
    {
        public void hyperlinkUpdate(final HyperlinkEvent hyperlinkEvent) {
            if (hyperlinkEvent.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                String string = (hyperlinkEvent.getURL() != null) ? (hyperlinkEvent.getURL() + "") : (hyperlinkEvent.getDescription() + "");
                if (!string.contains("://")) {
                    string = "http://" + string;
                }
                ViewerSupport.openUrl(string);
            }
        }
    }
    
    public static class WidthLimitedEditorPane extends JEditorPane
    {
        /**
         * Caps the preferred width at the width of the window from DialogUtil.getWindowFor and
         * sets the maximum size to match. With a 600-wide window, a preferred 800 by 300 becomes
         * 600 by 300.
         */
        public Dimension getPreferredSize() {
            final Dimension size = DialogUtil.getWindowFor(this).getSize();
            this.setMaximumSize(new Dimension(size.width, Integer.MAX_VALUE));
            final Dimension preferredSize = super.getPreferredSize();
            if (preferredSize.width > size.width) {
                preferredSize.width = size.width;
            }
            return preferredSize;
        }
    }
    
    public static class WidthLimitedPanel extends JPanel
    {
        /**
         * Same width cap as WidthLimitedEditorPane.
         */
        public Dimension getPreferredSize() {
            final Dimension size = DialogUtil.getWindowFor(this).getSize();
            this.setMaximumSize(new Dimension(size.width, Integer.MAX_VALUE));
            final Dimension preferredSize = super.getPreferredSize();
            if (preferredSize.width > size.width) {
                preferredSize.width = size.width;
            }
            return preferredSize;
        }
        
        /**
         * Clamps the passed Dimension in place, so the caller's object changes too, and logs the
         * new width to standard output.
         */
        public void setSize(final Dimension dimension) {
            final Dimension size = DialogUtil.getWindowFor(this).getSize();
            if (dimension.width > size.width) {
                dimension.width = size.width;
                System.out.println("changing ejp width = " + dimension.width);
            }
            super.setSize(dimension);
        }
    }
}
