/*
 * A dialog whose dispatch hands each event to the controller on a new thread so the caller doesn't
 * wait; with no controller set, the event is dropped.
 */
package app.ui;

import javax.swing.JFrame;

public class ModalDialog extends EscapeCloseDialog {
	protected ItemHandler controller;

	public ModalDialog(JFrame frame) {
		super(frame, true);
	}

	public void setController(ItemHandler controller) {
		this.controller = controller;
	}

	public void dispatch(final ModelEvent event) {
		if (controller != null) new Thread() {
			public void run() {
				controller.handleEvent(event);
			}
		}.start();
	}
}
