/*
 * Shows a string as HTML in an editor pane or as plain text in a text area, held as two cards with
 * the HTML view first. setContent sends HTML straight to the pane. Plain text is first passed to
 * ViewerSupport.renderImageSegments, whose result holds a success flag and, on success, HTML to
 * show instead. The image cache, when set, is attached before each HTML load.
 */
package app.ui;

import java.awt.CardLayout;
import java.awt.event.MouseListener;
import java.util.Hashtable;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

import app.browser.util.ViewerSupport;

public class TextCardPanel extends JPanel {
	JEditorPane htmlPane;
	JTextArea textArea;
	CardLayout cardLayout;
	private Hashtable imageCache;

	public TextCardPanel() {
		htmlPane = ComponentFactory.createHtmlEditorPane();
		textArea = ComponentFactory.createTextArea();
		cardLayout = new CardLayout();

		htmlPane.setContentType("text/html");
		htmlPane.setEditable(false);
		textArea.setEditable(false);

		setLayout(cardLayout);
		add(htmlPane, "a");
		add(textArea, "b");

		htmlPane.setText("");
		textArea.setText("");
		cardLayout.first(this);
	}

	public void setContent(String modelFile, boolean html, String text) {
		if (html) {
			textArea.setText("");
			if (imageCache != null) {
				// Set as the document's imageCache property before setText, so it is in place when
				// the new HTML is read.
				htmlPane.getDocument().putProperty("imageCache", imageCache);
			}
			htmlPane.setText(text);
			cardLayout.first(this);
		} else {
			Object[] attempt;

			attempt = ViewerSupport.renderImageSegments(modelFile, text);
			if (Boolean.TRUE.equals(attempt[0])) {
				textArea.setText("");
				if (imageCache != null) {
					htmlPane.getDocument().putProperty("imageCache", imageCache);
				}
				htmlPane.setText((String) attempt[1]);
				cardLayout.first(this);
			} else {
				// Otherwise the raw text goes to the text card; as in every branch, the hidden
				// card is emptied.
				htmlPane.setText("");
				textArea.setText(text);
				cardLayout.last(this);
			}
		}
	}

	public static void main(String[] args) {
		JFrame frame = new JFrame();
		frame.setSize(300, 399);
		frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		final TextCardPanel panel = new TextCardPanel();
		frame.getContentPane().add(panel);
		frame.setVisible(true);
		new Thread() {
			public void run() {
				// Demo loop: every two seconds the same sample is shown as HTML or text at random,
				// and any exception is ignored.
				while (true) {
					try {
						Thread.sleep(2000);
						panel.setContent(null, Math.random() > 0.5,
								"this is plain or html text\r\n" +
										"another line<br>another line aksdhf askdh fkajdhf askdujfhak sdfak sdfakdhf akdsjhf aksdfhakds faskdjh fkadjshf aksdjhfaks djfhkadj hfakdas f.");
					} catch (Exception e) {
					}
				}
			}
		}.start();
	}

	/**
	 * Listeners are added to both child views, not to the panel itself.
	 */
	public void addMouseListener(MouseListener l) {
		htmlPane.addMouseListener(l);
		textArea.addMouseListener(l);
	}


	public void setToolTipText(String text) {
		super.setToolTipText(text);
		htmlPane.setToolTipText(text);
		textArea.setToolTipText(text);
	}

	public void removeMouseListener(MouseListener l) {
		htmlPane.removeMouseListener(l);
		textArea.removeMouseListener(l);
	}

	public Hashtable getImageCache() {
		return imageCache;
	}

	public void setImageCache(Hashtable imageCache) {
		this.imageCache = imageCache;
	}
}
