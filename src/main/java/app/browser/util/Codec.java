package app.browser.util;

import java.util.Base64;

/**
 * Encoding of the chat protocol's records (ChatConnection): Base64 text. Decoding skips line
 * breaks, so a reply may end with one.
 */
public class Codec {

	public static String encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(String text) {
		return Base64.getMimeDecoder().decode(text);
	}
}
