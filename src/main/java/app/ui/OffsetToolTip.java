/*
 * Implements a tooltip that carries either a horizontal or a vertical offset, never both nonzero,
 * since each setter zeroes the other. Its UI comes from OffsetToolTipUI.createUI, installed in the
 * constructor and again on every updateUI call.
 */
package app.ui;

import javax.swing.JComponent;
import javax.swing.JToolTip;

	/**
	 * A tool-tip that can be offset horizontally or vertically.
	 * 
	 */
	public class OffsetToolTip extends JToolTip {
		private static final long serialVersionUID = 1L;
		String tipText;

		JComponent component;

		protected int horizontalOffset = 0;

		protected int verticalOffset = 0;

		/**
		 * Constructor
		 */
		public OffsetToolTip() {
			updateUI();
		}

		/**
		 * @see javax.swing.JComponent#updateUI()
		 */
		@Override
		public void updateUI() {
			// Installs OffsetToolTipUI in place of the look-and-feel default, including after
			// look-and-feel changes that call updateUI.
			setUI(OffsetToolTipUI.createUI(this));
		}

		/**
		 * Set horizontal offset
		 * 
		 * @param horizontalOffset
		 *            The horizontalOffset to set.
		 */
		public void setHorizontalOffset(int horizontalOffset) {
			this.horizontalOffset = horizontalOffset;
			// Zeroed so only the offset set last is nonzero.
			verticalOffset = 0;
		}

		/**
		 * Get horizontal offset
		 * 
		 * @return Returns the horizontalOffset.
		 */
		public int getHorizontalOffset() {
			return horizontalOffset;
		}

		/**
		 * Set vertical offset
		 * 
		 * @param verticalOffset
		 *            The verticalOffset to set.
		 */
		public void setVerticalOffset(int verticalOffset) {
			this.verticalOffset = verticalOffset;
			// Zeroed so only the offset set last is nonzero.
			horizontalOffset = 0;
		}

		/**
		 * Get vertical offset
		 * 
		 * @return Returns the verticalOffset.
		 */
		public int getVerticalOffset() {
			return verticalOffset;
		}

	}
