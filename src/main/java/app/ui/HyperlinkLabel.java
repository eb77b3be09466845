/*
 * A JLabel that renders its text as an HTML anchor, shows the URL as its tooltip and switches to a
 * hand cursor while the mouse is over it; clicks themselves are not acted on.
 */
package app.ui;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URI;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JLabel;

public class HyperlinkLabel extends JLabel implements MouseListener {
	String url;
	String title;

	public HyperlinkLabel(URL url, String title) {
		this(url.toExternalForm(), title);
	}

	public HyperlinkLabel(URI uri, String title) {
		this(uri.toString(), title);
	}

	public HyperlinkLabel(String url) {
		this(url, url);
	}

	public HyperlinkLabel() {
		this("", "");
	}

	/**
	 * url and title go into the HTML unchanged. The preferred size is measured from the plain
	 * title with the label's font, so a title 100 px wide with a 13 px font height gives 105 x 18.
	 */
	public HyperlinkLabel(String url, String title) {
		super("<html><a href=\"" + url + "\">" + title + "</a></html");
		this.addMouseListener(this);
		this.setToolTipText(url);
		this.setPreferredSize(textSize(title));
	}

	/**
	 * Updates the fields and the HTML text, but the tooltip and preferred size keep the values
	 * from construction.
	 */
	public void setLink(String url, String title) {
		this.title = title;
		this.url = url;
		this.setText("<html><a href=\"" + url + "\">" + title + "</a></html");
	}

	/**
	 * The icon form has no HTML text and no computed preferred size; only the tooltip shows the
	 * URL.
	 */
	public HyperlinkLabel(String url, Icon image) {
		super(image);
		this.addMouseListener(this);
		this.setToolTipText(url);
	}

	/**
	 * Adds 5 px of padding to both the string width and the font height.
	 */
	private Dimension textSize(String label) {
		FontMetrics fm = this.getFontMetrics(this.getFont());
		int width = 5 + fm.stringWidth(label);
		int fontHeight = fm.getHeight();
		int height = fontHeight + 5;
		return new Dimension(width, height);
	}

	public void mouseEntered(MouseEvent e) {
		e.getComponent().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}

	public void mouseExited(MouseEvent e) {
		e.getComponent().setCursor(Cursor.getDefaultCursor());
	}

	public void mouseReleased(MouseEvent e) {
	}

	public void mousePressed(MouseEvent e) {
	}

	public void mouseClicked(MouseEvent e) {
	}

	public static void main(String args[]) throws Exception {
		JFrame f = new JFrame();
		f.setTitle("asdf");
		f.setSize(400, 400);
		f.add(new HyperlinkLabel("http://vendor.example", "Vendor Home Page"), BorderLayout.SOUTH);

		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		f.setVisible(true);
	}

}
