/*
 * Paints a vertical stack of images with optional captions, or a light gray 10-pixel grid when it
 * has none. setImage shows one image and setItems a list, each setting the preferred size from the
 * icons. With doInvalidate true they repaint and validate the parent, so the panel must already be
 * added to one.
 */
package app.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.util.Collection;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

import app.bank.ImageInfo;

public class ImagePanel extends JPanel
{
	/**
	 * Slots past the last item with data stay null and are skipped when painting.
	 */
	private ImageIcon[] icons;
	/**
	 * Exactly what setItems last received, entries without data included; getItems returns it.
	 */
	private ImageInfo[] data;
	private String[] names;
	private Dimension defaultSize = new Dimension(100, 200);
	private static ImageInfo[] EMPTY = new ImageInfo[0];

	public ImagePanel() {
		super();
		this.setPreferredSize(defaultSize);
	}

	public ImagePanel(ImageInfo model) {
		super();
		setImage(model.getData(), false);
	}

	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		int x = 0;
		int y = 0;
		if(icons != null && icons.length > 0) {
			for(int i = 0; i < icons.length; i++) {
				if(icons[i] != null) {
					icons[i].paintIcon(this, g, x, y);
					if(names != null && names[i] != null) g.drawString(names[i], x, y + 10);
					// Images are 2 pixels apart, and each caption is drawn 10 pixels down, over
					// the top of its image.
					y = y + icons[i].getIconHeight() + 2;
				}
			}
		} else {
			// Panel is in designer and image is not there yet. So just draw the panel.
			int width = getSize().width;
			int height = getSize().height;
			g.setColor(Color.lightGray);
			for (int i = 10; i < height; i += 10)
				g.drawLine(0, i, width, i);
			for (int i = 10; i < width; i += 10)
				g.drawLine(i, 0, i, height);
		}

	}

	public void setImage(byte[] data) {
		setImage(data, true);
	}

	public void setImage(byte[] data, boolean doInvalidate) {
		names = null;
		if(data != null && data.length != 0) {
			icons = new ImageIcon[1];
			icons[0] = new ImageIcon(data);
			setPreferredSize(new Dimension(icons[0].getIconWidth(), icons[0].getIconHeight()));
		}
		else {
			icons = null;
		}
		if(doInvalidate) {
			repaint();
			invalidate();
			getParent().validate();
		}
	}

	public void setItems(ImageInfo[] items, boolean doInvalidate) {
		this.data = items;
		if(items != null && items.length != 0) {
			icons = new ImageIcon[items.length];
			names = new String[items.length];
			int width = 0;
			int height = 0;
			int index = 0;
			for(ImageInfo image : items) {
				if(image != null && image.getData() != null && image.getData().length != 0) {
					icons[index] = new ImageIcon(image.getData());
					// Width is the widest icon and height the sum of heights plus 2 each, e.g.
					// icons 50x20 and 80x30 give 80 by 54.
					width = icons[index].getIconWidth() > width? icons[index].getIconWidth() : width;
					height += icons[index].getIconHeight() + 2;
					names[index] = image.getName();
					index++;
				}
			}
			setPreferredSize(new Dimension(width, height));
		}
		else {
			icons = null;
			setPreferredSize(defaultSize);
		}
		if(doInvalidate) {
			repaint();
			invalidate();
			getParent().validate();
		}
	}

	public void setItems(Collection items, boolean doInvalidate) {
		// Every element must be an ImageInfo for the typed toArray to succeed.
		setItems(((ImageInfo[])items.toArray(EMPTY)), doInvalidate);
	}

	public ImageInfo[] getItems() {
		return data;
	}
}
