/*
 * A JDialog that hides itself when Escape is pressed anywhere in its window. The constructors only
 * forward the owner, title and modality, and default to a null title and non-modal.
 */
package app.ui;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

public class EscapeCloseDialog extends JDialog {

    public EscapeCloseDialog() {
        // The cast selects the Frame chain over the Dialog chain, because a bare null would match
        // both.
        this((Frame)null);
    }

    public EscapeCloseDialog(Frame f) {
        this(f, false);
    }

    public EscapeCloseDialog(Frame f, boolean modal) {
        this(f, null, modal);
    }

    public EscapeCloseDialog(Frame f, String t) {
        this(f, t, false);
    }

    public EscapeCloseDialog(Frame f, String t, boolean modal) {
        super(f, t, modal);
    }

    public EscapeCloseDialog(Dialog d) {
        this(d, false);
    }

    public EscapeCloseDialog(Dialog d, boolean modal) {
        this(d, null, modal);        
    }

    public EscapeCloseDialog(Dialog d, String t) {
        this(d, t, false);
    }

    public EscapeCloseDialog(Dialog d, String t, boolean modal) {
        super(d, t, modal);
    }

    /**
     * JDialog calls this while it is being constructed, so every instance gets the Escape binding.
     * The action only calls setVisible(false) and does not dispose the dialog, so the same dialog
     * can be shown again.
     */
    protected JRootPane createRootPane() {
        ActionListener actionListener = new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                setVisible(false);
            }
        };
        JRootPane rootPane = new JRootPane();
        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        rootPane.registerKeyboardAction(actionListener,stroke,JComponent.WHEN_IN_FOCUSED_WINDOW);
        return rootPane;
    }
}
