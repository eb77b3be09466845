/*
 * Paints an OffsetToolTip's text moved right by its horizontal offset or down by its vertical
 * offset, and makes the tip that much larger so that the moved text still fits.
 */
package app.ui;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicToolTipUI;

public class OffsetToolTipUI extends BasicToolTipUI {

	private static final OffsetToolTipUI INSTANCE = new OffsetToolTipUI();

	public static ComponentUI createUI(JComponent c) {
		return INSTANCE;
	}

	@Override
	public void paint(Graphics g, JComponent c) {
		OffsetToolTip tip = (OffsetToolTip) c;
		g.translate(tip.getHorizontalOffset(), tip.getVerticalOffset());
		super.paint(g, c);
		g.translate(-tip.getHorizontalOffset(), -tip.getVerticalOffset());
	}

	@Override
	public Dimension getPreferredSize(JComponent c) {
		OffsetToolTip tip = (OffsetToolTip) c;
		Dimension size = super.getPreferredSize(c);
		size.width += tip.getHorizontalOffset();
		size.height += tip.getVerticalOffset();
		return size;
	}
}
