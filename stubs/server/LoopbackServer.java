/*
 * Stand-in for the web server under the support, licence and chat servers the viewer calls: the
 * plain HTTP they share, on 127.0.0.1 only. The JDK's com.sun.net.httpserver answers 400 to a
 * request line that java.net.URI refuses, and the viewer sends such lines (StudyTabs' score
 * submission puts "host|ip" unencoded in its query), so the request line is read as it comes.
 * One request per connection, each on its own thread; the reply is 200 with the answer's bytes,
 * 404 when there is none, and "Error : message" when answering fails.
 */
package server;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public abstract class LoopbackServer implements Runnable {
	private final ServerSocket socket;

	protected LoopbackServer(int port) throws IOException {
		socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	/** Starts answering and prints the port, a free one when 0 was asked for. */
	protected LoopbackServer begin() {
		new Thread(this, getClass().getSimpleName()).start();
		System.out.println(getClass().getSimpleName() + " listening on http://127.0.0.1:" + getPort() + "/");
		return this;
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	public void close() throws IOException {
		socket.close();
	}

	/** The reply to a request for path with the parameters of its query and POSTed form; null for 404. */
	protected abstract byte[] answer(String path, Map<String, String> params) throws Exception;

	public void run() {
		while (!socket.isClosed()) {
			try {
				Socket s = socket.accept();
				new Thread(() -> serve(s)).start();
			} catch (IOException e) {
			}
		}
	}

	private void serve(Socket s) {
		try (s) {
			InputStream in = new BufferedInputStream(s.getInputStream());
			String line = readLine(in);
			int length = 0;
			for (String h = readLine(in); h.length() > 0; h = readLine(in)) {
				if (h.toLowerCase().startsWith("content-length:"))
					length = Integer.parseInt(h.substring(15).trim());
			}
			// "GET /path?query HTTP/1.1"; the query may hold spaces and characters URI refuses
			String target = line.substring(line.indexOf(' ') + 1, line.lastIndexOf(' '));
			int q = target.indexOf('?');
			Map<String, String> params = new HashMap<>();
			if (q > -1)
				parse(target.substring(q + 1), params);
			parse(new String(in.readNBytes(length), StandardCharsets.UTF_8), params);
			String status = "200 OK";
			byte[] body;
			try {
				body = answer(q > -1 ? target.substring(0, q) : target, params);
			} catch (Exception e) {
				body = ("Error : " + e.getMessage()).getBytes(StandardCharsets.UTF_8);
			}
			if (body == null) {
				status = "404 Not Found";
				body = status.getBytes(StandardCharsets.UTF_8);
			}
			OutputStream out = s.getOutputStream();
			out.write(("HTTP/1.1 " + status + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.write(body);
			out.flush();
		} catch (Exception e) {
		}
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
			if (c != '\r')
				sb.append((char) c);
		}
		return sb.toString();
	}

	/** Adds the name=value pairs of a query or form; the first value of a name is kept. */
	private static void parse(String query, Map<String, String> params) {
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				params.putIfAbsent(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}
}
