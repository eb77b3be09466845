/*
 * A tool-tip whose text RichToolTipUI wraps: to a number of columns when columns is set, else to
 * fixedWidth pixels when that is set; with neither (0) the text stays on one line.
 */
package app.ui;

import javax.swing.JToolTip;

public class MultiLineToolTip extends JToolTip {

	protected int columns = 0;

	protected int fixedWidth = 0;

	@Override
	public void updateUI() {
		setUI(RichToolTipUI.createUI(this));
	}

	public int getColumns() {
		return columns;
	}

	public int getFixedWidth() {
		return fixedWidth;
	}
}
