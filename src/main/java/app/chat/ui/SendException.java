package app.chat.ui;

/**
 * Thrown by ChatConnection.sendMessage when a message is not acknowledged; ChatWindow shows its
 * message in the chat log.
 */
public class SendException extends Exception {

	public SendException(String message) {
		super(message);
	}
}
