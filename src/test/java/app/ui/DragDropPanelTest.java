/*
 * Works a DragDropPanel that has two movable items, a text field and two targets. It sends mouse
 * events straight to the items on the panel's layered pane, reads the answer with getValues, and
 * applies that answer to a fresh panel with setValues. A second test builds an AnswerPanel in
 * interdependent mode. It checks how a text field holding options separated by semicolons is
 * stored.
 */
package app.ui;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JList;
import javax.swing.JTextField;

import org.junit.Test;

import app.bank.DesignElement;

public class DragDropPanelTest {

	static DragDropPanel question() {
		// The drag offsets below come from the last two position numbers of each element: F at
		// 200,150 and NonRes at 100,10, E at 10,150 and RES at 200,50.
		List<DesignElement> elements = Arrays.asList(
				new DesignElement("NonRes", "Non Reusable", "MOVABLE", 0, 0, 100, 10, true, false, false),
				new DesignElement("RES", "Reusable", "MOVABLE", 0, 0, 200, 50, true, false, true),
				new DesignElement("C", "", "TEXTFIELD", 15, 1, 10, 90, false, false, false),
				new DesignElement("E", "TargetE", "TARGET", 20, 1, 10, 150, false, true, false),
				new DesignElement("F", "TargetF", "TARGET", 20, 1, 200, 150, false, true, false));
		DragDropPanel panel = new DragDropPanel(400, 250, null, elements);
		// The panel and its layered pane are both laid out, so the items have bounds before any
		// event is sent.
		panel.doLayout();
		panel.layeredPane.doLayout();
		return panel;
	}

	@Test
	public void answerByDraggingThenApplyItBack() {
		DragDropPanel panel = question();
		// the pointer is pressed at (2,2) on the source and released over the target
		drag(find(panel, "NonRes"), 2 + 200 - 100, 2 + 150 - 10, 2, 2);
		// For RES the offset is 10 - 200 and 150 - 50, that is (-190, 100), toward E; the release
		// repeats that point.
		drag(find(panel, "RES"), 2 + 10 - 200, 2 + 150 - 50, 2 + 10 - 200, 2 + 150 - 50);
		((JTextField) find(panel, "C")).setText("typed");
		panel.layeredPane.doLayout(); // a layout pass, as when the dialog is validated, keeps them
		// a plain click on a placed item leaves it there and adds no copy
		int count = panel.layeredPane.getComponentCount();
		click(find(panel, "NonRes"));
		click(find(panel, "RES"));
		assertEquals(count, panel.layeredPane.getComponentCount());

		// The answer maps each target id to the id of the item dropped on it, and the text field
		// id to its text.
		HashMap answer = panel.getValues();
		assertEquals(Map.of("E", "RES", "F", "NonRes", "C", "typed"), answer);

		DragDropPanel reopened = question();
		// A fresh panel given the same map must report the same values.
		reopened.setValues(answer);
		assertEquals(answer, reopened.getValues());
	}

	@Test
	public void interdependentAnswerTakesEachOptionOfATextFieldAsAnAnswerOfItsOwn() {
		DesignElement target = new DesignElement("E", "TargetE", "TARGET", 20, 1, 10, 150, false, true, false);
		DesignElement movable = new DesignElement("RES", "Reusable", "MOVABLE", 0, 0, 200, 50, true, false, true);
		AnswerPanel panel = new AnswerPanel(Arrays.asList(target, movable, new DesignElement("C", "", "TEXTFIELD", 15, 1, 10, 90, false, false, false)));
		// Interdependent mode is switched on before the answer is added.
		panel.interdependentBox.doClick();
		((JList) panel.components.get("E")).setSelectedIndex(0);
		((JTextField) panel.components.get("C")).setText("one;two");
		// With "one;two" in C, E's array repeats RES once per option and C's array holds each
		// option; C's order is not checked.
		panel.addButton.doClick();
		HashMap answers = panel.getAnswers();
		assertEquals(Set.of("E", "C"), answers.keySet());
		assertEquals(List.of("RES", "RES"), Arrays.asList((String[]) answers.get("E")));
		assertEquals(Set.of("one", "two"), Set.of((String[]) answers.get("C")));
	}

	/**
	 * Press at (2,2), then drag and release at the given points, all in the source's own
	 * coordinates, with button 1 and click count 1.
	 */
	static void drag(Component source, int dragX, int dragY, int releaseX, int releaseY) {
		source.dispatchEvent(new MouseEvent(source, MouseEvent.MOUSE_PRESSED, 0, 0, 2, 2, 1, false));
		source.dispatchEvent(new MouseEvent(source, MouseEvent.MOUSE_DRAGGED, 0, 0, dragX, dragY, 1, false));
		source.dispatchEvent(new MouseEvent(source, MouseEvent.MOUSE_RELEASED, 0, 0, releaseX, releaseY, 1, false));
	}

	/**
	 * A press and a release at the same point, with no drag event in between.
	 */
	static void click(Component source) {
		source.dispatchEvent(new MouseEvent(source, MouseEvent.MOUSE_PRESSED, 0, 0, 2, 2, 1, false));
		source.dispatchEvent(new MouseEvent(source, MouseEvent.MOUSE_RELEASED, 0, 0, 2, 2, 1, false));
	}

	/**
	 * Items are found by component name, and a name that is not there fails the test.
	 */
	static Component find(DragDropPanel panel, String name) {
		for (Component c : panel.layeredPane.getComponents())
			if (name.equals(c.getName()))
				return c;
		throw new AssertionError(name);
	}
}
