/*
 * Base panel for observer views: it installs the shared focus traversal keys, and dispatch runs
 * each event through the controller on a fresh thread, dropping it when no controller is set.
 * bindActions feeds every entry of an action map to bindAction. bindAction, onUpdate and onDetach
 * are empty hooks for subclasses, which must also supply Observer's update.
 */
package app.ui;

import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.util.Observer;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JPanel;

public abstract class ObservingPanel extends JPanel implements Observer {
	protected ItemHandler controller;

	public ObservingPanel() {
		setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, ComponentFactory.forwardFocusKeys);
		setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, ComponentFactory.backwardFocusKeys);
	}

	public void setController(ItemHandler controller) {
		this.controller = controller;
	}

	public void bindAction(Object key, Action action) {

	}

	public void bindActions(ActionMap actionMap) {
		Object[] keys = actionMap.allKeys();
		for (Object key : keys)
				bindAction(key, actionMap.get(key));
	}

	public void onUpdate() {

	}

	public void dispatch(final ModelEvent event) {
		if (controller != null) new Thread() {
			public void run() {
				controller.handleEvent(event);
			}
		}.start();
	}

	public Window getWindow() {
		return DialogUtil.getWindowFor(this);
	}

	public void onDetach() {

	}
}
