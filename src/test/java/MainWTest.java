/*
 * Starts the bank editor through MainW.main on its own thread, waits until its MainFrame is
 * showing, checks the title and the three menus File, Bank and Questions, then posts a closing
 * event to the window and expects the program to exit.
 */
import static app.ui.review.ViewerFixture.*;
import static org.junit.Assert.*;

import app.ui.writer.MainFrame;

import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;

import org.junit.Test;

public class MainWTest {
	@Test
	public void theEditorsStartOpensItsWindowAndClosingItExits() throws Exception {
		answerDialogsFromNowOn(); // MainW's warning about this JVM's vendor gets OK
		new Thread(() -> {
			try {
				MainW.main(new String[0]);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}).start();
		// A one-element array, because the lambda passed to waitFor can change an element of a
		// local but cannot assign the local itself.
		MainFrame[] editor = new MainFrame[1];
		waitFor(() -> {
			for (Frame f : Frame.getFrames()) if (f instanceof MainFrame && f.isShowing()) editor[0] = (MainFrame) f;
			return editor[0] != null;
		});
		assertEquals("Question Bank Editor", editor[0].getTitle());
		assertEquals(3, editor[0].getJMenuBar().getMenuCount());
		exitBy(() -> Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new WindowEvent(editor[0], WindowEvent.WINDOW_CLOSING)));
	}
}
