/*
 * Describes one element of a question's layout (name, shown value, kind, size, position, flags and
 * optional image bytes) and turns it into a Swing component. Both static factories switch on the
 * type string against the four constants and build from the same fields. They differ only for
 * LABEL: the designer variant gets a PlainLabel that takes focus on a mouse press, and the other
 * gets a plain JLabel. The nested label classes enable key events and request focus when pressed,
 * so a clicked label can take keyboard input. Equality and hashing use the name alone.
 */
package app.bank;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class DesignElement extends BankEntity {

    /**
     * Read only inside the TargetLabel constructor. A target built while this is false gets no
     * tooltip, and changing it later does not affect targets that already exist.
     */
    public static boolean showToolTip = false;

    private String name;
    private String value;
    private String type;
    private int width;
    private int height;
    private int locationx;
    private int locationy;
    private boolean movable;
    private boolean targetable;
    private boolean reusable;
    /**
     * Encoded image bytes, used only when value is the marker "<<img>>"; they are passed to
     * ImageIcon(byte[]).
     */
    private byte data[]; /* data for the image */

    public static final String TARGET = "TARGET";
    public static final String TEXTFIELD = "TEXTFIELD";
    public static final String MOVABLE = "MOVABLE";
    public static final String LABEL = "LABEL";

    /**
     * Selects what toString returns: the help text when true (the default), or the bare name when
     * false.
     */
    public boolean helpMode = true;

    public DesignElement() {

    }

    public DesignElement(
        String name,
        String value,
        String type,
        int width,
        int height,
        int locationx,
        int locationy,
        boolean movable,
        boolean targetable,
        boolean reusable
    ) {
        this.name = name;
        this.value = value;
        this.type = type;
        this.width = width;
        this.height = height;
        this.locationx = locationx;
        this.locationy = locationy;
        this.movable = movable;
        this.targetable = targetable;
        this.reusable = reusable;
    }

    public int getHeight() {
        return this.height;
    }

    public int getLocationx() {
        return this.locationx;
    }

    public int getLocationy() {
        return this.locationy;
    }

    public boolean isMovable() {
        return this.movable;
    }

    public String getName() {
        return this.name;
    }

    public boolean isReusable() {
        return this.reusable;
    }

    public boolean isTargetable() {
        return this.targetable;
    }

    public String getType() {
        return this.type;
    }

    public String getValue() {
        return this.value;
    }

    public int getWidth() {
        return this.width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setLocationx(int locationx) {
        this.locationx = locationx;
    }

    public void setLocationy(int locationy) {
        this.locationy = locationy;
    }

    public void setMovable(boolean movable) {
        this.movable = movable;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setReusable(boolean reusable) {
        this.reusable = reusable;
    }

    public void setTargetable(boolean targetable) {
        this.targetable = targetable;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * Returns null for a null type or any type outside the four constants, and then sets no name.
     * Every component it does build carries the element's name through setName.
     */
    public static JComponent createComponentForDesigner(DesignElement element) {
        JComponent comp = null;
        if (LABEL.equals(element.type)) {
            // The "<<img>>" marker switches to an icon built from data. If building the icon
            // throws, the label falls back to showing the marker text itself.
            if (element.value != null && element.value.equals("<<img>>")) {
                try {
                    ImageIcon ii = new ImageIcon(element.data);
                    comp = new PlainLabel(ii);
                }
                catch (Exception e) {
                    comp = new PlainLabel(element.value);
                }
            } else {
                comp = new PlainLabel(element.value);
            }
        }
        else if (TEXTFIELD.equals(element.getType())) {
            // JTextField's int constructor takes a column count, so width here means characters,
            // not pixels.
            comp = new JTextField(element.getWidth());
            ((JTextField)comp).setText(element.getValue());
        }
        else if (TARGET.equals(element.getType())) {
            // Targets and movable labels use the same classes in both factories.
            comp = new TargetLabel(element.getName(), element.getWidth(), element.getHeight());
        }
        else if (MOVABLE.equals(element.getType())) {
            if (element.value != null && element.value.equals("<<img>>")) {
                try {
                    ImageIcon ii = new ImageIcon(element.data);
                    comp = new DraggableLabel(ii);
                }
                catch (Exception e) {
                    comp = new DraggableLabel(element.value);
                }
            } else {
                comp = new DraggableLabel(element.getValue());
            }
        }
        if (comp != null) {
            comp.setName(element.name);
        }

        return comp;
    }

    public static JComponent createComponent(DesignElement element) {
        JComponent comp = null;
        // Unlike createComponentForDesigner, LABEL elements here become plain JLabels with no
        // mouse listener or key-event setup.
        if (LABEL.equals(element.type)) {
            if (element.value != null && element.value.equals("<<img>>")) {
                try {
                    ImageIcon ii = new ImageIcon(element.data);
                    comp = new JLabel(ii);
                }
                catch (Exception e) {
                    comp = new JLabel(element.value);
                }
            } else {
                comp = new JLabel(element.value);
            }
        }
        else if (TEXTFIELD.equals(element.getType())) {
            comp = new JTextField(element.getWidth());
            ((JTextField)comp).setText(element.getValue());
        }
        else if (TARGET.equals(element.getType())) {
            comp = new TargetLabel(element.getName(), element.getWidth(), element.getHeight());
        }
        else if (MOVABLE.equals(element.getType())) {
            if (element.value != null && element.value.equals("<<img>>")) {
                try {
                    ImageIcon ii = new ImageIcon(element.data);
                    comp = new DraggableLabel(ii);
                }
                catch (Exception e) {
                    comp = new DraggableLabel(element.value);
                }
            } else {
                comp = new DraggableLabel(element.getValue());
            }
        }
        if (comp != null) {
            comp.setName(element.name);
        }

        return comp;
    }

    /**
     * Two elements are equal when their names match, whatever their other fields, so a set holds
     * at most one element per name. The argument must have a non-null name, and hashCode needs
     * this element's name to be non-null.
     */
    public boolean equals(Object o) {
        if (o instanceof DesignElement && ((DesignElement)o).getName().equals(name)) {
            return true;
        }
        return false;
    }

    public int hashCode() {
        return name.hashCode();
    }

    public String toString() {
        return helpMode ? toHelpString() : name;
    }

    /**
     * Example: value "Paris" with reusable true gives "Paris : Reusable". A null value prints as
     * "null".
     */
    public String toHelpString() {
        return value + (reusable ? " : Reusable" : "");
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public static class PlainLabel extends JLabel implements MouseListener {

        public PlainLabel(String text) {
            super(text);
            // Enabling key events lets the label receive them through processKeyEvent even without
            // a KeyListener; mousePressed below gives it the focus those events need.
            enableEvents(AWTEvent.KEY_EVENT_MASK);
            addMouseListener(this);
        }

        public PlainLabel(Icon icon) {
            super(icon);
            enableEvents(AWTEvent.KEY_EVENT_MASK);
            addMouseListener(this);
        }

        public void mouseClicked(MouseEvent e) {}
        public void mousePressed(MouseEvent e) {
            requestFocusInWindow();
        }
        public void mouseDragged(MouseEvent e) {}
        public void mouseMoved(MouseEvent e) {}

        public void mouseEntered(MouseEvent e) {}
        public void mouseExited(MouseEvent e) {}
        public void mouseReleased(MouseEvent e) {}

    }

    public static class TargetLabel extends JLabel implements MouseListener {

        /**
         * Sizes the label through text rather than pixels: width non-breaking spaces on the first
         * line, then height - 1 further lines. For example, width 3 and height 2 give
         * "<html>&nbsp;&nbsp;&nbsp;<br>&nbsp;</html>". A height of 0 or 1 still yields one line.
         * The opaque yellow background and black border make it the yellow target named in
         * DraggableLabel's tooltip.
         */
        public TargetLabel(String tt, int width, int height) {
            enableEvents(AWTEvent.KEY_EVENT_MASK);
            addMouseListener(this);
            setOpaque(true);
            setBackground(Color.YELLOW);
            StringBuffer txt = new StringBuffer("<html>");
            for (int i = 0 ; i < width ; i++) {
                txt.append("&nbsp;");
            }
            for (int i = 0 ; i < height - 1 ; i++) {
                txt.append("<br>&nbsp;");
            }
            txt.append("</html>");
            setText(txt.toString());
            setBorder(BorderFactory.createLineBorder(Color.BLACK));
            if (showToolTip) {
                setToolTipText(tt);
            }
        }

        public void mouseClicked(MouseEvent e) {}
        public void mousePressed(MouseEvent e) {
            requestFocusInWindow();
        }
        public void mouseDragged(MouseEvent e) {}
        public void mouseMoved(MouseEvent e) {}

        public void mouseEntered(MouseEvent e) {}
        public void mouseExited(MouseEvent e) {}
        public void mouseReleased(MouseEvent e) {}

    }

    public static class DraggableLabel extends JLabel implements MouseListener {

        public DraggableLabel(String text) {
            super(text);
            enableEvents(AWTEvent.KEY_EVENT_MASK);
            addMouseListener(this);
            // The tooltip points the user to the yellow TargetLabel areas.
            setToolTipText("Please drag this and drop it to one of the yellow targets.");
            setForeground(Color.BLUE);
        }

        public DraggableLabel(Icon icon) {
            super(icon);
            enableEvents(AWTEvent.KEY_EVENT_MASK);
            addMouseListener(this);
            setToolTipText("Please drag this and drop it to one of the yellow targets.");
            setForeground(Color.BLUE);
        }


        public void mouseClicked(MouseEvent e) {}
        public void mousePressed(MouseEvent e) {
            requestFocusInWindow();
        }
        public void mouseDragged(MouseEvent e) {}
        public void mouseMoved(MouseEvent e) {}

        public void mouseEntered(MouseEvent e) {}
        public void mouseExited(MouseEvent e) {}
        public void mouseReleased(MouseEvent e) {}

    }
}
