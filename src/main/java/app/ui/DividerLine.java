/*
 * A horizontal rule in the foreground colour that divides the options listed one under the other;
 * it stretches across the width but never grows taller, also in a vertical Box.
 */
package app.ui;

import java.awt.Dimension;

import javax.swing.JSeparator;

public class DividerLine extends JSeparator {

	@Override
	public Dimension getMaximumSize() {
		return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
	}
}
