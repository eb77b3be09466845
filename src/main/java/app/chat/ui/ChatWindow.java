/*
 * Shows a read-only, styled chat log above an input box with Send, Save and Clear buttons, and
 * sends typed text through a ChatConnection to one remote user. Both append methods also copy each
 * line into a plain-text transcript, which a save appends to a file and then empties. ChatTabPanel
 * creates one of these per conversation and feeds incoming text in through appendMessage. It posts
 * notices through appendAttributedMessage, which tags the text so ChatTabPanel's click listener
 * can read a stored message object back out of the log.
 */
package app.chat.ui;

import app.browser.util.AppPrefs;
import app.browser.util.ViewerSupport;
import app.ui.ObservingPanel;
import app.ui.ComponentFactory;
import app.ui.review.AppPreferences2;
import app.ui.review.ViewerApp;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Observable;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

public class ChatWindow extends ObservingPanel implements ActionListener {

	JTextPane chatLog = ComponentFactory.createTextPane();

	JTextPane inputPane = ComponentFactory.createTextPane();

	private JButton sendButton = ComponentFactory.createLinkButton("Send");

	private JButton clearButton = ComponentFactory.createLinkButton("Clear Messages");

	private JButton saveButton = ComponentFactory.createLinkButton("Save Messages");

	private String localUserId = "none";
	private String localName = "Anonymous";
	private String remoteUser = "none";
	private ChatConnection connection;

	public ChatWindow(String localUserId,String remoteUser,ChatConnection connection) {
		this.connection = connection;
		this.localUserId = localUserId;
		// localUserId must contain "_": the handle before it becomes localName, and with no "_"
		// indexOf gives -1, so substring throws.
		this.localName = localUserId.substring(0,localUserId.indexOf("_"));
		this.remoteUser = remoteUser;


		layoutComponents();
		// set the ActionListeners
		sendButton.addActionListener(this);
		clearButton.addActionListener(this);
		saveButton.addActionListener(this);

	}

	private void layoutComponents() {
		chatLog.setEditable(false);
		initStyles(chatLog.getStyledDocument());

		Dimension dim = new Dimension(200, 300);
		this.setMinimumSize(dim);
		JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		JScrollPane chatLogP = new JScrollPane(this.chatLog);
		chatLogP.setMinimumSize(dim);
		splitPane.add(chatLogP, JSplitPane.TOP);

		JPanel bottomPanel = new JPanel();
		bottomPanel.setLayout(new BorderLayout());
		bottomPanel.add(new JScrollPane(this.inputPane), BorderLayout.CENTER);
		Box buttonPanel = Box.createVerticalBox();
		buttonPanel.setBackground(Color.white);
		buttonPanel.add(this.sendButton);
		buttonPanel.add(this.saveButton);
		buttonPanel.add(this.clearButton);
		bottomPanel.add(buttonPanel, BorderLayout.EAST);

		splitPane.add(bottomPanel, JSplitPane.BOTTOM);

		// A resize weight of 1 gives all extra height to the chat log, so the input area keeps its
		// size as the window grows.
		splitPane.setResizeWeight(1);
		this.setLayout(new BorderLayout());
		this.add(splitPane);

	}

	public void update(Observable arg0, Object arg1) {
	}

	
	public static void showDemo(String[] args) {
		JFrame frame = new JFrame("Chat Panel");
		frame.setSize(400, 400);
		frame.getContentPane().add(new ChatWindow("tester_asdf","asdf",null));
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setVisible(true);
	}

	public void actionPerformed(ActionEvent event) {
		if (event.getSource() == this.sendButton)
			this.sendMessage();
		else if (event.getSource() == this.clearButton)
			this.clearMessages();
		else if (event.getSource() == this.saveButton) {
			this.saveMessages();
		}
	}

	private void saveMessages() {
		File file = null;
		AppPreferences2 prefs = AppPreferences2.getInstance();
		// first check whether the user has already chosen a chat file
		String fileName = prefs.prefs.get("ets_chat_file","none");
		if (fileName != null && !fileName.equals("none")){
			file = new File(fileName);
			if (!file.exists())
				file = null;
		}
		if (file == null){
			// The canonical path is stored so later saves reuse it without asking; an IOException
			// here only skips storing it, and the save still goes ahead.
			file = ViewerSupport.pickFile(ViewerApp.chatFolder, AppPrefs.FileKey.CHATFILE);
			try {
				if (file != null)
					prefs.prefs.put("ets_chat_file", file.getCanonicalPath());
			}
			catch (IOException e) {
			}
		}
				
		if (file != null) {
			try {
				// Opened in append mode, so each save adds to the end of the file. The transcript
				// is emptied only after a successful write, so a failed save keeps its lines for
				// the next try.
				FileWriter writer = new FileWriter(file,true);
				String message = this.transcript.toString();
				writer.append(message);
				writer.flush();
				writer.close();
				this.transcript.delete(0, this.transcript.length());
				JOptionPane.showMessageDialog(this, "Messages saved to :\r\n" + file.getCanonicalPath(), "ETS Alert", JOptionPane.INFORMATION_MESSAGE);
			}
			catch (Exception e) {
				JOptionPane.showMessageDialog(this, "Unable to save to file. Cause : " + e.getMessage(), "ETS Error Message", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	private StringBuilder transcript = new StringBuilder();

	private void sendMessage() {
		String message = this.inputPane.getText();
		// Empty input sends nothing. Text longer than 500 characters, for example 501, is refused
		// with a dialog and left in the input box.
		if (message == null || message.length()<=0)
			return;
		int length = message.length();
		if (length>500){
			JOptionPane.showMessageDialog(this, "Message size is "+length+". Can't accept more than 500. ", "ETS Alert", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		
		try {
			this.connection.sendMessage(this.remoteUser, this.inputPane.getText());
			this.appendMessage(this.localName, this.inputPane.getText());
			this.inputPane.setText("");
		}
		catch (SendException e){
			try {
				
				this.appendAttributedMessage("ETS Chat","Unable to send message : "+e.getMessage(), new Integer(2),e);
			}
			catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		catch (Exception e) {
			JOptionPane.showMessageDialog(this, "Unable to send message. Cause : " + e.getMessage(), "ETS Error Message", JOptionPane.ERROR_MESSAGE);
		}
	}

	public void appendMessage(String source, String message) throws Exception {
		StyledDocument doc = this.chatLog.getStyledDocument();
		// Sources starting with "ETS" are treated as system notices and written as one green line.
		if (source.startsWith("ETS")){
			doc.insertString(doc.getLength(), source + ":" + message + "\r\n", doc.getStyle("green"));
		}
		else if (this.localName == source){
			doc.insertString(doc.getLength(), source + ":", doc.getStyle("blue"));
			doc.insertString(doc.getLength(), message + "\r\n", doc.getStyle("bold"));
		}
		else {
			doc.insertString(doc.getLength(), source + ":", doc.getStyle("red"));
			doc.insertString(doc.getLength(), message + "\r\n", null);
		}
		// Moving the caret to the end keeps the newest line scrolled into view.
		this.chatLog.setCaretPosition(this.chatLog.getDocument().getLength());
		this.transcript.append(source + ":" + message + "\r\n");

	}

	public void appendAttributedMessage(String source, String message, Object attribute, Object object) throws Exception {
		StyledDocument doc = this.chatLog.getStyledDocument();
		Style green = doc.getStyle("green");
		// The attribute is set on the document's "green" style, so the inserted text carries the
		// key and object pair; ChatTabPanel reads it back by key through getCharacterElement on a
		// double click.
		green.addAttribute(attribute, object);
		doc.insertString(doc.getLength(), source + ":" + message + "\r\n", green);
		this.transcript.append(source + ":" + message + "\r\n");
		this.chatLog.setCaretPosition(this.chatLog.getDocument().getLength());

	}

	private void clearMessages() {
		// Only the visible log is cleared; the transcript keeps its lines, so a later save still
		// writes them.
		this.chatLog.setText("");
	}

	private void initStyles(StyledDocument doc) {

		// Initialize some styles.
		Style def = StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE);

		// Every named style derives from "regular", which resolves through the default style, so
		// setting the font family on def gives all of them SansSerif.
		Style regular = doc.addStyle("regular", def);
		StyleConstants.setFontFamily(def, "SansSerif");

		Style s = doc.addStyle("italic", regular);
		StyleConstants.setItalic(s, true);

		s = doc.addStyle("bold", regular);
		StyleConstants.setBold(s, true);

		s = doc.addStyle("red", regular);
		StyleConstants.setForeground(s, Color.RED);

		s = doc.addStyle("blue", regular);
		StyleConstants.setForeground(s, Color.BLUE);

		s = doc.addStyle("green", regular);
		StyleConstants.setForeground(s, new Color(38, 94, 34));
		StyleConstants.setBold(s, true);
	}

}
