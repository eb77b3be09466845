/*
 * Abstract base for internal frames that are resizable, closable, maximizable and iconifiable, and
 * that call the subclass's onClose when the user closes them. It can pop up an HTML message in a
 * small separate internal frame. Subclasses supply getReport, onClose and the ActionListener and
 * Observer callbacks. createScrollPane and the inner HtmlPanel both wrap a read-only HTML editor
 * pane with a preferred size of 298 by 67 and route its links to the listener given.
 */
package app.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.util.Observer;

import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

import app.bank.BankDocument;

public abstract class HtmlInternalFrame extends JInternalFrame
        implements ActionListener, Observer {

    abstract public BankDocument getReport();

    /**
     * Holds the message frame built by the latest showMessage call; each call replaces it.
     */
    protected JInternalFrame messageFrame;

    public HtmlInternalFrame() {
        super("", true, true, true, true);
        addInternalFrameListener(new InternalFrameAdapter() {
                public void internalFrameClosing(InternalFrameEvent e) {
                    onClose();
                }
            });
    }

    public void showMessage(String message, HyperlinkListener listener) {
        // Nothing happens while this frame is not on screen, so a message sent to a hidden frame
        // is dropped.
        if (isShowing()) {
            boolean resizable = false;
            boolean closeable = true;
            boolean maximizable = false;
            boolean iconifiable = false;
            messageFrame = new JInternalFrame("Important Message", resizable, closeable, maximizable, iconifiable);
            ImageIcon waiter = new ImageIcon(ComponentFactory.loadIconChecked("AboutETS.png", 1).getImage());
            messageFrame.setFrameIcon(waiter);
            messageFrame.getContentPane().add(createScrollPane(listener, message));
            messageFrame.pack();
            // The packed message frame is handed to the shared viewer, which places it on screen.
            ViewerFrame.instance.slideInFrame(messageFrame);
            // Here grabFocus resolves to this frame, not to the message frame, and it is requested
            // from a new thread rather than from the caller's thread.
            new Thread() {
                public void run() {
                    grabFocus();
                }
            }.start();
        }
    }

    public abstract void onClose();

    public JScrollPane createScrollPane(HyperlinkListener l, String text) {
        JEditorPane editorPane = ComponentFactory.createHtmlEditorPane();
        editorPane.setBorder(null);
        editorPane.setContentType("text/html");
        editorPane.setEditable(false);
        editorPane.setText(text);
        editorPane.setPreferredSize(new Dimension(298, 67));
        // When the factory-made pane has exactly one hyperlink listener, that listener is removed
        // so that l alone handles links. With no listeners or several, all existing ones stay.
        HyperlinkListener[] links = editorPane.getHyperlinkListeners();
        if (links != null && links.length == 1) {
            editorPane.removeHyperlinkListener(links[0]);
        }
        if (l != null) {
            editorPane.addHyperlinkListener(l);
        }
        JScrollPane scrollPane = ComponentFactory.createScrollPane(editorPane);
        scrollPane.setBorder(null);
        return scrollPane;
    }

    /**
     * Uses the same editor setup as createScrollPane but sets no text; editor is public, so
     * content can be set on it directly. The listener is also kept in a field.
     */
    class HtmlPanel extends JPanel {

        public JEditorPane editor = ComponentFactory.createHtmlEditorPane();

        HyperlinkListener listener;

        public HtmlPanel(HyperlinkListener listener) {
            super();
            setBorder(null);
            this.listener = listener;
            editor.setContentType("text/html");
            editor.setEditable(false);
            editor.setPreferredSize(new Dimension(298, 67));
            HyperlinkListener[] links = editor.getHyperlinkListeners();
            if (links != null && links.length == 1) {
                editor.removeHyperlinkListener(links[0]);
            }
            if (listener != null) {
                editor.addHyperlinkListener(listener);
            }
            setLayout(new BorderLayout());
            JScrollPane scrollPane = ComponentFactory.createScrollPane(editor);
            scrollPane.setBorder(null);
            add(scrollPane);
        }
    }
}
