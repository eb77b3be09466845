/*
 * Checks the close buttons that BlinkingTabbedPane puts on its tabs. It runs first with the UI the
 * pane picks for the running look and feel, then with ClosableTabbedPaneUI set by hand. The
 * message receiver throws for tab 0 and records every other tab, so a throw must keep its tab and
 * a normal return must remove it.
 */
package app.ui;

import static org.junit.Assert.*;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JPanel;
import javax.swing.plaf.UIResource;

import org.junit.Test;

public class BlinkingTabbedPaneTest {

	@Test
	public void closeButtonAsksTheReceiverWhichMayRefuse() {
		// the pane's own pick for the running look and feel, then the fallback for the others
		for (boolean fallback : new boolean[] { false, true }) {
			BlinkingTabbedPane tabs = new BlinkingTabbedPane();
			if (fallback)
				tabs.setUI(new ClosableTabbedPaneUI());
			List<Component> closed = new ArrayList<>();
			tabs.setMessageReceiver((index, component) -> {
				if (index == 0)
					throw new RuntimeException("main tab stays");
				closed.add(component);
			});
			JPanel main = new JPanel(), chat = new JPanel();
			tabs.add("Main", main);
			tabs.add("Chat", chat);
			tabs.setSize(400, 200);
			tabs.doLayout();

			// Tab 0 stays because the receiver throws for it; tab 1 is removed and is the only one
			// recorded.
			closeButton(tabs, 0).doClick();
			assertEquals(2, tabs.getTabCount());
			closeButton(tabs, 1).doClick();
			assertEquals(1, tabs.getTabCount());
			assertSame(main, tabs.getComponentAt(0));
			assertEquals(List.of(chat), closed);
		}
	}

	/**
	 * Close buttons are the children that are both an AbstractButton and a UIResource; n counts
	 * down, so the nth such child is returned.
	 */
	static AbstractButton closeButton(BlinkingTabbedPane tabs, int n) {
		for (Component c : tabs.getComponents())
			if (c instanceof AbstractButton && c instanceof UIResource && n-- == 0)
				return (AbstractButton) c;
		throw new AssertionError("no close button");
	}
}
