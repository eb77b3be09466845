/*
 * Stand-in for the licence server a bank names as its licenseurl. It refuses every request: the
 * reply "message=No licence is issued here for question bank <BankID>." is what LicenseDialog
 * shows as the server's message. No licence key is ever made here.
 * Started as: LicenseServer <port>
 */
package server;

import java.nio.charset.StandardCharsets;
import java.util.Map;

public class LicenseServer extends LoopbackServer {

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]));
	}

	public static LicenseServer start(int port) throws Exception {
		return (LicenseServer) new LicenseServer(port).begin();
	}

	private LicenseServer(int port) throws Exception {
		super(port);
	}

	protected byte[] answer(String path, Map<String, String> p) {
		return ("message=No licence is issued here for question bank " + p.get("BankID") + ".").getBytes(StandardCharsets.UTF_8);
	}
}
