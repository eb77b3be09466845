/*
 * Callback that takes a component with an int code for its placement.
 */
package app.ui;

import java.awt.Component;

public interface MessageReceiver{
	public void placeComponent(int component,Component obj);
}
