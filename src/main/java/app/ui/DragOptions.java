/*
 * Holds the drag flags and starting location of one element; a null location becomes (0, 0), so
 * the constructor never leaves location null.
 */
package app.ui;

import java.awt.Point;

public class DragOptions
	{
		public boolean movable;
		public boolean targetable;
		public boolean reusable;
		public Point location;

		public DragOptions(boolean movable, boolean targetable, boolean reusable, Point location) {
			this.movable = movable;
			this.targetable = targetable;
			this.reusable = reusable;
			if(location != null) this.location = location;
			else this.location = new Point(0, 0);
		}
	}
