/*
 * Runs a chat between two viewers of one bank through a ChatServer started inside the test. The
 * first viewer's bank window opens a chat tab, and a second StudyTabs on the same report opens
 * another. Each asks for a handle, answered through the fixture's queued replies. Once both user
 * lists hold two users, Ann sends a broadcast and a private message. Bob's main log must then show
 * the broadcast, while the private message gets a window only after a double click on its notice.
 */
package app.chat.ui;

import static app.ui.review.ViewerFixture.*;
import static org.junit.Assert.*;

import app.ui.BankObservable;
import app.ui.ContentType;
import app.ui.review.BankWindow;
import app.ui.review.ServerJobsTest;
import app.ui.review.StudyTabs;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import server.ChatServer;

public class ChatTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void twoViewersOnOneBankSeeEachOtherAndExchangeABroadcastAndAnAcceptedPrivateMessage() throws Exception {
		ChatServer server = ChatServer.start(0, 120000);
		// The chat server URL goes into the bank's own settings, so every viewer of this bank
		// talks to the server just started on its port.
		String path = ServerJobsTest.save(ServerJobsTest.bank("CHAT1", false, "chatserverurl=http://127.0.0.1:" + server.getPort() + "/ChatServer/ChatServlet"), tmp.getRoot());

		// the first viewer: its bank window opens the chat tab (the code's "sc" switch) and asks a handle
		System.setProperty("sc", "true");
		// The handle is queued before the window opens, so the prompt that comes up while the chat
		// tab is set up gets ann.
		type("used as your handle", "ann");
		BankWindow bw = open(path);
		waitFor(() -> find(bw, ChatConnection.class, c -> true) != null);
		ChatConnection ann = find(bw, ChatConnection.class, c -> true);
		// the second viewer's study tabs on the same bank, in a window of their own
		StudyTabs other = new StudyTabs(bw.getReport(), null);
		JFrame second = new JFrame("second viewer");
		second.add(other);
		second.setSize(600, 400);
		SwingUtilities.invokeAndWait(() -> second.setVisible(true));
		// A BankObservable with a null value and the CHAT type is what showTab is given to open
		// the chat tab in the second viewer.
		BankObservable chat = new BankObservable();
		chat.setValue(null, ContentType.CHAT);
		type("used as your handle", "bob");
		SwingUtilities.invokeLater(() -> other.showTab(chat, bw.getReport()));
		waitFor(() -> find(other, ChatConnection.class, c -> true) != null);
		ChatConnection bob = find(other, ChatConnection.class, c -> true);

		// Bob's list reaches two users once he joins, because Ann is already connected; Ann's list
		// catches up only after her Refresh Users click.
		waitFor(() -> bob.userList.getModel().getSize() == 2);
		click(ann, "Refresh Users");
		waitFor(() -> ann.userList.getModel().getSize() == 2);

		ann.chatPanel.mainChat.inputPane.setText("hello all");
		click(ann.chatPanel.mainChat, "Send");
		// a private chat opened by double-clicking Bob in the user list
		JList users = ann.userList;
		// List order is not fixed, so the row whose text is Bob is picked, and otherwise row 1.
		int row = users.getModel().getElementAt(0).toString().equals("Bob") ? 0 : 1;
		SwingUtilities.invokeAndWait(() -> {
			Rectangle r = users.getCellBounds(row, row);
			// A MOUSE_CLICKED event with click count 2, just inside the cell, is sent as a double
			// click; it runs on the event thread, where Swing components are touched.
			users.dispatchEvent(new MouseEvent(users, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 2, r.y + 2, 2, false));
		});
		// The private chat is the ChatWindow under Ann's chat panel that is not the main one.
		ChatWindow toBob = find(ann.chatPanel, ChatWindow.class, w -> w != ann.chatPanel.mainChat);
		toBob.inputPane.setText("psst");
		click(toBob, "Send");

		// Bob's poll (every 15 s) brings both: the broadcast shows, the private message waits to be accepted
		JTextPane main = bob.chatPanel.mainChat.chatLog;
		waitFor(() -> main.getText().contains("Ann has sent a private message to you. Double click here to accept."));
		assertTrue(main.getText(), main.getText().contains("Ann:hello all"));
		// Until the notice is accepted, Bob has no ChatWindow other than his main one.
		assertNull(find(bob.chatPanel, ChatWindow.class, w -> w != bob.chatPanel.mainChat));
		SwingUtilities.invokeAndWait(() -> {
			try {
				// modelToView2D gives the screen box of the first character of "Double click", so
				// the double click lands on the notice itself.
				Rectangle r = main.modelToView2D(main.getText().indexOf("Double click")).getBounds();
				main.dispatchEvent(new MouseEvent(main, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 2, r.y + 2, 2, false));
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		// After acceptance the private window exists and already holds Ann's message.
		ChatWindow fromAnn = find(bob.chatPanel, ChatWindow.class, w -> w != bob.chatPanel.mainChat);
		assertTrue(fromAnn.chatLog.getText().contains("Ann:psst"));
	}
}
