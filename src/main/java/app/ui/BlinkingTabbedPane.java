/*
 * A tabbed pane that installs a tab UI chosen by the current look and feel and can flash one tab's
 * title colour; main shows three empty tabs in a frame and then flashes the third. It also holds a
 * MessageReceiver that callers set and read, which the pane itself does not use.
 */
package app.ui;

import com.sun.java.swing.plaf.windows.WindowsTabbedPaneUI;

import java.awt.Color;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.plaf.metal.MetalTabbedPaneUI;

public class BlinkingTabbedPane extends JTabbedPane {

    private MessageReceiver messageReceiver;

    public void setMessageReceiver(MessageReceiver messageReceiver) {
        this.messageReceiver = messageReceiver;
    }

    /**
     * The delegate that JTabbedPane installed is checked first. The Windows delegate, the Metal
     * delegate and any other delegate each get a different replacement UI.
     */
    public BlinkingTabbedPane() {
        if (getUI() instanceof WindowsTabbedPaneUI) {
            setUI(new CloseableTabUI());    
        } else if (getUI() instanceof MetalTabbedPaneUI) {
            setUI(new CloseableTabbedPaneUI());
        } else {
            setUI(new ClosableTabbedPaneUI());
        }
    }

    public MessageReceiver getMessageReceiver() {
        return messageReceiver;
    }

    /**
     * Alternates the title colour of tab ind 100 times, red on even steps and green on odd ones,
     * sleeping one second per step, so the calling thread is held for about 100 seconds. ind must
     * be a valid tab index or setForegroundAt throws.
     */
    public void blink(int ind) {
        for (int j = 0; j < 100; j++) {
            this.setForegroundAt(ind, (j % 2 == 0)? Color.red : Color.GREEN);
            try {
                Thread.sleep(1000);
            } catch(InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public static void main(String[] args) {
        JFrame frame = new JFrame("Tabs");
        BlinkingTabbedPane tp = new BlinkingTabbedPane();
        tp.add("Tab 1", new JPanel());
        tp.add("Tab 2", new JPanel());
        tp.add("Tab 3", new JPanel());
        frame.add(tp);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(300, 300);
        frame.setVisible(true);
        tp.blink(2);
    }
}
