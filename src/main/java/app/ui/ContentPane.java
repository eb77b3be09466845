/*
 * The small text field the viewer uses for a number typed in by the user, such as the question
 * number or the duration of a session.
 */
package app.ui;

import javax.swing.JTextField;

public class ContentPane extends JTextField {

	public ContentPane() {
	}

	public ContentPane(int columns) {
		super(columns);
	}
}
