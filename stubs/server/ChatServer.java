/*
 * Stand-in for the chat server a bank names as its chatserverurl, relaying chat as ChatConnection
 * expects. Each request is GET ?msg=<Base64 of "userId|\r\nchannel|\r\ncommand|\r\ntarget|\r\ntext">;
 * the channel is the bank id, and each user of a channel has a queue of records
 * "sender|recipient|msg|NNNNNtext" (NNNNN the text's length). Commands:
 *   reg, msgs  the user's queued records, Base64 (msgs answers a blank body when there are none);
 *   users      "id|id|..." of the channel's users, Base64;
 *   sendmsg    to the channel (or "*ALL*...") queues the text for every other user of the channel
 *              with recipient "*ALL*_<channel>", to a user id for that user alone; answers "s";
 *   logoff     drops the user.
 * Every request marks its user as seen; users not seen for the idle time are dropped.
 * Started as: ChatServer <port> [idle seconds, 120 by default]
 */
package server;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class ChatServer extends LoopbackServer {
	private final long idleMillis;
	private final Map<String, Map<String, User>> channels = new HashMap<>();

	private static class User {
		long seen;
		StringBuilder queue = new StringBuilder();
	}

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), 1000L * (args.length > 1 ? Integer.parseInt(args[1]) : 120));
	}

	public static ChatServer start(int port, long idleMillis) throws Exception {
		return (ChatServer) new ChatServer(port, idleMillis).begin();
	}

	private ChatServer(int port, long idleMillis) throws Exception {
		super(port);
		this.idleMillis = idleMillis;
	}

	protected byte[] answer(String path, Map<String, String> p) {
		return reply(new String(Base64.getMimeDecoder().decode(p.get("msg")), StandardCharsets.UTF_8).split("\\|\r\n", 5)).getBytes(StandardCharsets.UTF_8);
	}

	private synchronized String reply(String[] f) {
		if (f.length < 5)
			return "Bad request";
		String user = f[0], channel = f[1], command = f[2], target = f[3];
		Map<String, User> users = channels.computeIfAbsent(channel, k -> new HashMap<>());
		long now = System.currentTimeMillis();
		users.values().removeIf(u -> now - u.seen > idleMillis);
		User me = users.computeIfAbsent(user, k -> new User());
		me.seen = now;
		switch (command) {
		case "reg":
		case "msgs":
			String queued = me.queue.toString();
			me.queue.setLength(0);
			return queued.isEmpty() && command.equals("msgs") ? "" : encode(queued);
		case "users":
			return encode(String.join("|", users.keySet()));
		case "sendmsg":
			String record = "|msg|" + String.format("%05d", f[4].length()) + f[4] + "\r\n";
			if (target.equals(channel) || target.startsWith("*ALL*")) {
				for (Map.Entry<String, User> e : users.entrySet()) {
					if (!e.getKey().equals(user))
						e.getValue().queue.append(user).append("|*ALL*_").append(channel).append(record);
				}
			} else if (users.containsKey(target)) {
				users.get(target).queue.append(user).append('|').append(target).append(record);
			} else {
				return target + " is not in the chat.";
			}
			return "s";
		case "logoff":
			users.remove(user);
			return "";
		default:
			return "Unknown command " + command;
		}
	}

	private static String encode(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}
}
