/*
 * Runs one long user scenario on a sample bank saved to a temporary folder: it opens question
 * windows by ID, answers the dialogs they raise through the fixture's reply handlers, and checks
 * what the windows render and store. The question helper types an ID, registers a reply that
 * captures the window titled with that ID, picks View Question and waits, so each later step acts
 * on the window it returns. imageWidths walks the Swing text views of every showing editor pane on
 * the event thread and reports each image's width, so a loaded image can be told from a missing
 * one. The last part opens the Bank Details tab, runs a search and exercises column choosing and
 * header sorting.
 */
package app.ui.review;

import static app.ui.review.ViewerFixture.*;
import static org.junit.Assert.*;

import app.bank.BankLoader;
import app.bank.SampleBank;
import app.browser.util.ViewerSupport;
import app.ui.ContentType;
import app.ui.ModelEvent;
import app.ui.PrintLabel;

import java.awt.Dialog;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;
import javax.swing.text.View;
import javax.swing.text.html.ImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class QuestionExtrasTest {
	/**
	 * Each run gets a fresh root, so the saved bank and anything written beside it start empty.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void questionWindowShowsExhibitAndImagesHidesSectionPrintsAndTheListChoosesAndSortsColumns() throws Exception {
		String path = tmp.getRoot() + "/sample.ets";
		BankLoader.save(SampleBank.create(), path, null);
		BankWindow bw = open(path);

		Window q = question("4");
		AtomicReference<String> exhibit = new AtomicReference<>();
		// Runs when the Exhibit window appears: it keeps the first editor pane's HTML, then
		// disposes the window in a later event-thread task so the capture is finished before the
		// window closes.
		reply("Exhibit", w -> {
			exhibit.set(find(w, JEditorPane.class, p -> true).getText());
			SwingUtilities.invokeLater(w::dispose);
		});
		click(q, "Exhibit");
		// Without this wait the assertion could run before the exhibit window has opened and the
		// handler has stored its text.
		waitFor(() -> exhibit.get() != null);
		// The exhibit is rendered as preformatted code with bold keywords, so its HTML must hold
		// both a pre tag and a bold class keyword.
		assertTrue(exhibit.get(), exhibit.get().contains("<pre>") && exhibit.get().contains("<b>class</b>"));
		// Question 4 has exactly one image, inside an option, and it must be loaded at width 48;
		// an unloaded image would show as -1.
		assertEquals("the image in an option", List.of(48), imageWidths(q));

		JCheckBox hide = find(q, JCheckBox.class, b -> b.getText().startsWith("Hide"));
		SwingUtilities.invokeAndWait(hide::doClick);
		// Hiding changes the title to end in " are hidden" and stores r_qd_hideSection as true;
		// the second click brings back the title with section and difficulty.
		assertTrue(((Dialog) q).getTitle().endsWith(" are hidden"));
		assertTrue(ViewerSupport.settings.prefs.getBoolean("r_qd_hideSection", false));
		SwingUtilities.invokeAndWait(hide::doClick);
		assertEquals("Expressions  :  Hard", ((Dialog) q).getTitle());

		// the print icon goes to the printer dialog (here: no printer, so the system says so)
		reply("Print", w -> click(w, "Cancel"));
		PrintLabel print = find(q, PrintLabel.class, p -> true);
		// Posted with invokeLater because the print dialog can block the event thread; the wait
		// below accepts either a Print dialog or a no-print-service message, so the step passes
		// with or without a printer.
		SwingUtilities.invokeLater(() -> print.dispatchEvent(new MouseEvent(print, MouseEvent.MOUSE_CLICKED, 0, 0, 2, 2, 1, false)));
		waitFor(() -> seen.stream().anyMatch(s -> s.startsWith("Print") || s.contains("No print service")));
		SwingUtilities.invokeAndWait(q::dispose);

		q = question("1");
		assertEquals("the image in the statement", List.of(48), imageWidths(q));
		AtomicReference<List<Integer>> exhibitImages = new AtomicReference<>();
		reply("Exhibit", w -> {
			// imageWidths throws a checked exception, which the handler lambda cannot, so it is
			// wrapped.
			try {
				exhibitImages.set(imageWidths(w));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			SwingUtilities.invokeLater(w::dispose);
		});
		click(q, "Exhibit");
		waitFor(() -> exhibitImages.get() != null);
		assertEquals("the image in the exhibit", List.of(48), exhibitImages.get());
		SwingUtilities.invokeAndWait(q::dispose);

		// the question list of Bank Details: its header's menu chooses the columns, a click sorts
		bw.controller.handleEvent(new ModelEvent(ModelEvent.EventType.OPEN, ContentType.BANKMETADATA, null));
		waitFor(() -> bw.contentPane.isTabSelected(ContentType.BANKMETADATA));
		QuestionFilterPanel search = ((BankTabbedPanel) bw.contentPane.tabsByType.get(ContentType.BANKMETADATA)).searchPanel;
		QuestionTable2 table = search.questionCursor;
		// Go with no filter set lists every question; the sample bank has 6, which the wait below
		// expects.
		SwingUtilities.invokeAndWait(search.goButton::doClick);
		waitFor(() -> table.getRowCount() == 6);
		reply("Column Chooser", w -> SwingUtilities.invokeLater(() -> {
			// The chooser holds two lists; the one with 8 entries is the shown columns, so
			// removing one leaves the 7 columns waited for below.
			JList chosen = find(w, JList.class, l -> l.getModel().getSize() == 8); // the columns shown
			chosen.setSelectedValue("Problem Statement", false);
			click(w, "Remove");
			click(w, "OK");
		}));
		JTableHeader header = table.getTableHeader();
		// The header's popup menu has the column chooser as its first item, which opens the dialog
		// handled above.
		SwingUtilities.invokeAndWait(() -> find(header.getComponentPopupMenu(), JMenuItem.class, i -> true).doClick());
		waitFor(() -> table.getColumnCount() == 7);
		assertFalse(ViewerSupport.settings.prefs.get("r_qtable_cn", "").contains("Problem Statement"));
		int id = table.getColumnModel().getColumnIndex("ID");
		List<Object> ids = new ArrayList<>();
		// Two clicks on the ID header: the first sorts ascending, the second descending, and the 6
		// IDs are read after each, giving 1 to 6 and then 6 to 1.
		for (int n = 0; n < 2; n++) {
			Rectangle r = header.getHeaderRect(id);
			// invokeAndWait makes sure the sort has run before the rows are read.
			SwingUtilities.invokeAndWait(() -> header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 5, r.y + 5, 1, false)));
			for (int row = 0; row < 6; row++) ids.add(table.getValueAt(row, id));
		}
		assertEquals(List.of("1", "2", "3", "4", "5", "6", "6", "5", "4", "3", "2", "1"), ids);
	}

	/**
	 * Returns the question window for an ID such as "4", whose title starts "QID :  S.4"; the
	 * reply is registered before the menu is used so the window is not missed.
	 */
	static Window question(String id) throws Exception {
		AtomicReference<Window> win = new AtomicReference<>();
		type("Question ID", id);
		reply("QID :  S." + id, win::set);
		menu("View Question");
		waitFor(() -> win.get() != null);
		return win.get();
	}

	// widths of the images that the window's HTML panes show (-1: not loaded)
	static List<Integer> imageWidths(Window w) throws Exception {
		List<Integer> widths = new ArrayList<>();
		// The predicate always returns false, so the search does not stop at the first pane; it
		// only serves to reach every pane, and only showing ones are walked.
		SwingUtilities.invokeAndWait(() -> find(w, JEditorPane.class, p -> {
			if (p.isShowing()) collect(p.getUI().getRootView(p), widths);
			return false;
		}));
		return widths;
	}

	/**
	 * Depth-first over the view tree, so widths come in document order; an image that is null
	 * gives -1, as does one whose width AWT does not yet know.
	 */
	static void collect(View v, List<Integer> widths) {
		if (v instanceof ImageView) {
			Image i = ((ImageView) v).getImage();
			widths.add(i == null ? -1 : i.getWidth(null));
		}
		for (int i = 0; i < v.getViewCount(); i++) collect(v.getView(i), widths);
	}
}
