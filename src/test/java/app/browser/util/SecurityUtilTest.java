/*
 * Checks the key pair made once in the static block on strings and byte streams, with encryption
 * run in both key directions. It also checks that keys written as text by encodeKey parse back to
 * equal keys. Both tests share that one pair. A failure while making it is rethrown unchecked,
 * because a static initializer cannot throw a checked exception.
 */
package app.browser.util;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.util.Arrays;

import org.junit.Test;

public class SecurityUtilTest {
	static final KeyPair KP;
	static {
		try {
			KP = SecurityUtil.generateKeyPair();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void stringAndStreamRoundTrip() throws Exception {
		// 19 characters repeated 40 times gives 760 characters, so the round trip is tried on a
		// long input as well as a short one.
		String longText = "question bank body ".repeat(40);
		assertEquals("short", SecurityUtil.decryptString(SecurityUtil.encryptString("short", KP.getPublic()), KP.getPrivate()));
		// The long text is encrypted with the private key and decrypted with the public one, the
		// opposite direction to the line above.
		assertEquals(longText, SecurityUtil.decryptString(SecurityUtil.encryptString(longText, KP.getPrivate()), KP.getPublic()));

		byte[] data = longText.getBytes("UTF-8");
		ByteArrayOutputStream enc = new ByteArrayOutputStream();
		SecurityUtil.encryptStream(new ByteArrayInputStream(data), enc, KP.getPrivate());
		// Output that differs from the input shows the stream was transformed and not passed
		// through.
		assertFalse(Arrays.equals(data, enc.toByteArray()));
		assertArrayEquals(data, SecurityUtil.decryptStream(new ByteArrayInputStream(enc.toByteArray()), KP.getPublic()));
	}

	@Test
	public void encodedKeysParseBackEvenWithLineBreaks() throws Exception {
		String pub = SecurityUtil.encodeKey(KP.getPublic());
		String priv = SecurityUtil.encodeKey(KP.getPrivate());
		// The private key's text holds a line break, and the parse below must still give back an
		// equal key.
		assertTrue(priv.contains("\n"));
		assertEquals(KP.getPublic(), SecurityUtil.parsePublicKey(pub));
		assertEquals(KP.getPrivate(), SecurityUtil.parsePrivateKey(priv));
		assertTrue(SecurityUtil.isKeyPairValid(SecurityUtil.parsePublicKey(pub), SecurityUtil.parsePrivateKey(priv)));
		// A freshly generated public key paired with this class's private key must be reported as
		// not matching.
		assertFalse(SecurityUtil.isKeyPairValid(SecurityUtil.generateKeyPair().getPublic(), KP.getPrivate()));
	}
}
