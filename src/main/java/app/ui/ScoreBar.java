/*
 * A vertical percentage bar that turns red below a threshold and green at or above it; clicking it
 * can open a popup menu whose first item is tagged with this bar's command.
 */
package app.ui;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;

public class ScoreBar extends Box implements MouseListener {
    JPopupMenu popup;
    JProgressBar bar = new JProgressBar(JProgressBar.VERTICAL, 0, 100);
    /**
     * Boundary value in the bar's 0 to 100 range; a value equal to it counts as good.
     */
    int threshold;
    String command;
    public static Color goodColor = new Color(0, 93, 30);

    public ScoreBar(int threshold, JPopupMenu pm, String command) {
        super(BoxLayout.Y_AXIS);
        this.popup = pm;
        this.command = command;
        bar.setBackground(Color.white);
        this.threshold = threshold;
        this.setBackground(Color.white);
        bar.setBorder(null);
        bar.setBorderPainted(false);
        bar.setStringPainted(true);
        bar.setAlignmentX(0.5f);
        this.add(bar);
        this.addMouseListener(this);
    }

    /**
     * Sets the raw value and colour only; the bar keeps its default percentage text.
     */
    public void setProgress(int value) {
        bar.setValue(value);
        if (value < threshold) {
            bar.setForeground(Color.red);
        } else {
            bar.setForeground(goodColor);
        }
    }

    /**
     * total must be non-zero or the integer division throws. Truncating division gives number 7
     * and total 9 as 700/9 = 77, shown as "77% 7/9", which is green at threshold 50. At threshold
     * 78 the same bar turns red.
     */
    public void setProgressFraction(int number, int total) {
        int value = (number * 100) / total;
        bar.setValue(value);
        if (value < threshold) {
            bar.setForeground(Color.red);
        } else {
            bar.setForeground(goodColor);
        }
        bar.setString(value + "% " + number + "/" + total);
    }

    /**
     * Demo: nine bars at 40, 90 and 45 against threshold 50, so those at 40 and 45 show red.
     */
    public static void main(String args[]) throws Exception {
        JFrame f = new JFrame();
        f.setTitle("asdf");
        f.setSize(400, 400);
        f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        Box b = new Box(BoxLayout.X_AXIS);
        ScoreBar sb = new ScoreBar(50, null, null);
        sb.setProgress(40);
        b.add(sb);
        sb = new ScoreBar(50, null, null);
        sb.setProgress(90);
        b.add(sb);
        sb = new ScoreBar(50, null, null);
        sb.setProgress(45);
        b.add(sb);
        sb = new ScoreBar(50, null, null);
        sb.setProgress(40);
        b.add(sb);
        sb = new ScoreBar(50, null, null);
        sb.setProgress(90);
        b.add(sb);
        sb = new ScoreBar(50, null, null);
        sb.setProgress(45);
        b.add(sb);
        sb = new ScoreBar(50, null, null);
        sb.setProgress(40);
        b.add(sb);
        sb = new ScoreBar(50, null, null);
        sb.setProgress(90);
        b.add(sb);
        sb = new ScoreBar(50, null, null);
        sb.setProgress(45);
        b.add(sb);
        b.add(Box.createHorizontalGlue());
        f.add(new JScrollPane(b));
        f.setVisible(true);
    }

    /**
     * With a null command, clicks are ignored. Otherwise the popup's first component must be a
     * JMenuItem; its command is overwritten before each show, so one popup can be shared by
     * several bars.
     */
    public void mouseClicked(MouseEvent me) {

        if (command != null) {
            ((JMenuItem) popup.getComponent(0)).setActionCommand(command);
            popup.show(this, me.getX(), me.getY());
        }
    }

    public void mousePressed(MouseEvent me) {
    }

    public void mouseReleased(MouseEvent me) {
    }

    public void mouseEntered(MouseEvent me) {
    }

    public void mouseExited(MouseEvent me) {
    }

}
