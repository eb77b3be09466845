package app.chat.ui;

import app.ui.BlinkingTabbedPane;
import app.ui.MessageReceiver;
import app.ui.ComponentFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JPanel;
import javax.swing.text.StyledDocument;

public class ChatTabPanel extends JPanel implements MessageReceiver {
	
	private BlinkingTabbedPane tabs;
	private HashMap chatWindows = new HashMap(8);
	private ChatConnection connection;
	private String localUserId;
	private String roomName;
	ChatWindow mainChat;
	
	//this is an Integer constant that is used as a key in the text styles of the main chat log
	//for putting hidden metadata along with a message. 
	private static final Integer messageAttributeKey = 1;  

	//if we receive a message from a user that has not been opened yet, we store
	//it in this list until the user double clicks on the link in the main chat
	HashMap pendingMessages = new HashMap();

	public ChatTabPanel(String roomName,String localUserId,ChatConnection connection) {
		this.roomName = roomName;
		this.localUserId = localUserId;
		this.connection = connection;
		setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, ComponentFactory.initialForwardKeys);
		setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, ComponentFactory.initialBackwardKeys);
		tabs = new BlinkingTabbedPane();
		this.setLayout(new BorderLayout());
		this.add(tabs, BorderLayout.CENTER);
		tabs.setMessageReceiver(this);
		this.mainChat = this.openChat("*ALL*_"+roomName);
		mainChat.chatLog.addMouseListener(new AttributeClickListener());
	}

	
	public ChatWindow openChat(String remoteUser){
		ChatWindow window = getOrCreateChat(remoteUser,remoteUser);
		this.tabs.setSelectedComponent(window);
		return window;

	}
	
	public void receiveMessage(ChatConnection.ChatMessage message) {

		if (!message.recipient.startsWith("*ALL*") && ((ChatWindow) chatWindows.get(message.sender))==null){
			String remoteUser = handleOf(message.sender);
			try {
				if (pendingMessages.get(message.sender) == null){
					this.mainChat.appendAttributedMessage("ETS CHAT",remoteUser+" has sent a private message to you. Double click here to accept.",messageAttributeKey,message);
				}
				queueMessage(message);
			}
			catch (Exception e1) {
				e1.printStackTrace();
			}		
			return;
		}
		ChatWindow window = getOrCreateChat(message.sender, message.recipient);
		try {
			window.appendMessage(handleOf(message.sender),message.text);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	// a user id is the handle, "_" and the host; an id without "_" is shown whole
	static String handleOf(String userId) {
		int i = userId.indexOf("_");
		return i < 0 ? userId : userId.substring(0, i);
	}

	private ChatWindow getOrCreateChat(String key,String remoteUser) {
		Object main=null;
		Object other=null;
		String decidingKey= null;
		
		//if the remote user is a part of the main chat, then forced to use the main chat and ignore passed-in key value
		if (remoteUser.startsWith("*ALL*"))
			decidingKey = this.roomName;
		else
			decidingKey = key;

		ChatWindow well = (ChatWindow) chatWindows.get(decidingKey);

		if (well == null) {
			
			if (remoteUser.startsWith("*ALL*")){
				well = createChat(this.roomName);
				tabs.add("Main Chat", well);
			}
			else{
				well = createChat(key);
				tabs.add(handleOf(key), well);				
			}
			chatWindows.put(decidingKey, well);
		}

		return well;
	}

	private ChatWindow createChat(String remoteUser) {
		ChatWindow well = new ChatWindow(localUserId,remoteUser,connection);
		return well;
	}


	public void placeComponent(int arg0, Component arg1) {
		if (arg0 == 0)
			//main chat tab cannot be closed
			throw new RuntimeException();
		Iterator iter = chatWindows.keySet().iterator();
		// since there is no reverse-lookup, we need to manually search for component to remove name
		while (iter.hasNext()) {
			Object key = iter.next();
			if (chatWindows.get(key) == arg1)
				iter.remove();
		}
	}

	public void queueMessage(ChatConnection.ChatMessage message){
		ArrayList list = (ArrayList) this.pendingMessages.get(message.sender);
		if (list == null){
			list = new ArrayList();
			this.pendingMessages.put(message.sender, list);
		}
		list.add(message);
	}
	
	public class AttributeClickListener  extends MouseAdapter{

		@Override
		public void mouseClicked(MouseEvent e) {
			if (e.getClickCount()<=1)
				return;
			try {
				ChatConnection.ChatMessage message = (ChatConnection.ChatMessage) ((StyledDocument) ChatTabPanel.this.mainChat.chatLog.getDocument()).getCharacterElement(ChatTabPanel.this.mainChat.chatLog.viewToModel(e.getPoint())).getAttributes().getAttribute(messageAttributeKey);
				if (message != null){
					ArrayList list = (ArrayList) ChatTabPanel.this.pendingMessages.remove(message.sender);
					if (list != null){
						ChatTabPanel.this.getOrCreateChat(message.sender,message.recipient);
						Iterator iter = list.iterator();
						while (iter.hasNext()){
							ChatConnection.ChatMessage f = (ChatConnection.ChatMessage) iter.next();
							ChatTabPanel.this.receiveMessage(f);
						}
					}
					
				}
					
			}
			catch (Exception e1) {

				e1.printStackTrace();
			}
			
		}
		
	}


}
