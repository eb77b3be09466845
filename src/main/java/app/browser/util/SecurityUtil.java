package app.browser.util;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.util.Base64;

/**
 * Class offers some static methods for creating RSA keys, encrypting and decrypting
 * 
 * Keys can be converted into base64 Strings.
 * 
 * All values read into/out of Strings are base64 encoded.
 * Methods that take inputstreams will accept raw byte streams.
 * 
 * The demo program has a simple Swing GUI for doing keytool operations without 
 * the command line.
 */
public class SecurityUtil {
	
	protected static final String ALGORITHM = "RSA";
	
	// Registers the BouncyCastle provider
	static {
		Security.addProvider(new BouncyCastleProvider());
	}


	/**
	 * Generate a new 2048 bit public/private key pair
	 * @return a KeyPair object with a PublicKey and a PrivateKey
	 */
	public static KeyPair generateKeyPair() throws NoSuchAlgorithmException {
		KeyPairGenerator keyGen = KeyPairGenerator.getInstance(ALGORITHM);
		keyGen.initialize(2048);
		return keyGen.generateKeyPair();
	}
	
	/**
	 * Generate a new public/private key pair with a given keysize. 
	 * @return a KeyPair object with a PublicKey and a PrivateKey
	 */
	public static KeyPair generateKeyPair(int keysize) throws NoSuchAlgorithmException {
		KeyPairGenerator keyGen = KeyPairGenerator.getInstance(ALGORITHM);
		keyGen.initialize(keysize);
		return keyGen.generateKeyPair();
	}
	

	/**
	 * Encrypt the data in the byte array using the public key specified as a
	 * String. This function will read the String and create a public key before
	 * encrypting the data.
	 * 
	 * @param data
	 *            The data to be encrypted
	 * @param publicKey
	 *            the public key as a String
	 * @return an encrypted byte array with the data encrypted using RSA
	 */
	public static byte[] encrypt(byte[] data, String publicKey) throws Exception {    	
		PublicKey key = parsePublicKey(publicKey);
		return encryptBytes(data, key);
	}
	
	
	/**
	 * Encrypt the data in the byte array using the given key.
	 * 
	 * @param data
	 *            The data to be encrypted
	 * @param key
	 *            the public/private key to be used
	 * @return an encrypted byte array with the data encrypted using RSA
	 */
	public static byte[] encryptBytes(byte[] data, Key key) throws Exception {    	
		Cipher cipher = null;
		cipher = Cipher.getInstance(ALGORITHM + "/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return cipher.doFinal(data);
	}


	/**
	 * Encrypt the UTF8 bytes of the String using the given key.
	 * 
	 * @param data
	 *            The data to be encrypted
	 * @param key
	 *            the public/private key to be used
	 * @return the encrypted data as a BASE64 encoded String
	 */
	public static String encryptString(String data, Key key) throws Exception {    	
		byte[] bytes = data.getBytes("UTF8");
		
		if (bytes.length < 100) {
			byte[] enc = encryptBytes(bytes,key);
			return encodeBase64(enc);
		}
		
		InputStream in = new ByteArrayInputStream(bytes);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		encryptStream(in, out, key);
		return encodeBase64(out.toByteArray());
	}
	
	
	/**
	 * Decrypt the byte array given using the key specified in the String representation.
	 * This function will read the String and create a private key before
	 * decrypting the data.
	 * 
	 * @param data
	 *            The data to be decrypted
	 * @param privateKey
	 *            the private key as a String
	 * @return a decrypted byte array containing the decrypted data
	 */
	public static byte[] decryptBytes(byte[] data, String privateKey) throws Exception {    	
		PrivateKey key = parsePrivateKey(privateKey);
		return decryptBytes(data, key);
	}
	
	
	/**
	 * Decrypt the stream given using the key specified in the String representation.
	 * This function will read the String and create a private key before
	 * decrypting the data.
	 * 
	 * @param data
	 * 			   An Inputstream that reads the encrypted data
	 * @param privateKey
	 *            the private key as a String
	 * @return an InputStream over the decrypted data
	 */
	public static InputStream decryptStream(InputStream data, String privateKey) throws Exception {    	
		byte[] out = decryptStream(data, parsePrivateKey(privateKey));
		return new ByteArrayInputStream(out);
	}

	
	
	/**
	 * Read the encrypted data in blocks and decrypt it with the given key
	 * into a byte array
	 * 
	 * @param data
	 * 			   An Inputstream that reads the encrypted data
	 * @param key
	 *            the cipher will be initialized to use this key for decryption
	 * @return a decrypted byte array containing the decrypted data
	 */
	public static byte[] decryptStream(InputStream data, Key key) throws Exception {    	
		int blockSize = cipherBlockSize(key);
		Cipher cipher = Cipher.getInstance(ALGORITHM + "/ECB/PKCS1Padding");
		int dataLength = data.available();
		ArrayList<byte[]> output = new ArrayList<byte[]>(dataLength/blockSize);
		
		byte[] buffer = new byte[blockSize];
		cipher.init(Cipher.DECRYPT_MODE, key);
		for (int i;(i = data.read(buffer))!=-1;) {
			byte[] shortBuf = copyPrefix(buffer,i);
			byte[] cipherOut = cipher.doFinal(shortBuf);
			output.add(cipherOut);
		}
		
		int total = 0;
		for (byte[] oute:output) {
			total+=oute.length;
		}
		
		byte[] ret = new byte[total];
		int pos = 0;
		for (byte[] oute:output) {
			int outlen = oute.length;
			System.arraycopy(oute, 0, ret, pos, outlen);
			pos+=outlen;
		}
		return ret;
	}
	
	/**
	 * Decrypt the byte array given using the specified Key
	 * 
	 * @param data
	 *            The data to be decrypted
	 * @param key
	 *            the private key to be used for decryption
	 * @return a decrypted byte array containing the decrypted data
	 */
	public static byte[] decryptBytes(byte[] data, Key key) throws Exception {
		Cipher cipher = null;
		cipher = Cipher.getInstance(ALGORITHM + "/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, key);
		return cipher.doFinal(data);
	}
	
	
	/**
	 * Decrypt the Inputstream and write decrypted data to Outputstream
	 * 
	 * @param in
	 *            Inputstream containing the encrypted data
	 * @param out
	 * 			  Outputstream to receive the decrypted data
	 * @param key
	 *            the private key to be used for decryption
	 */
	public static void decryptStream(InputStream in, OutputStream out, Key key) throws Exception {		
		Cipher cipher = Cipher.getInstance(ALGORITHM + "/ECB/PKCS1Padding");
		byte[] buffer = new byte[cipherBlockSize(key)];
		cipher.init(Cipher.DECRYPT_MODE, key);
		for (int i;(i = in.read(buffer))!=-1;) {
			byte[] shortBuf = copyPrefix(buffer,i);
			byte[] cipherOut = cipher.doFinal(shortBuf);
			out.write(cipherOut);
		}
	}


	/**
	 * Decrypt the BASE64 encoded String given using the specified key which should be
	 * loaded into memory properly beforehand. (NOT AS A STRING)
	 * 
	 * @param data
	 *            The string containing the data to be decrypted
	 * @param key
	 *            the public/private key to be used
	 * @return a decrypted String representation of the data
	 */
	public static String decryptString(String data, Key key) throws Exception {    	
		byte[] dataByte = decodeBase64(data); 
		
		if (dataByte.length < 100) {
			byte[] outBuf = decryptBytes(dataByte,key);
			return new String(outBuf,"UTF8");
		}
		
		InputStream in = new ByteArrayInputStream(dataByte);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		decryptStream(in, out, key);
		byte[] outBuf = out.toByteArray();
		
		return new String(outBuf,"UTF8");
	}

    /**
     * Get a String representation of a key
     * @param pubKey the key
     * @return a String representation of the key
     */
    public static String encodeKey(Key pubKey) {
        return Base64.getMimeEncoder().encodeToString(pubKey.getEncoded());
    }

    /**
     * With a String representation of a key, re-build the private key
     * @param keyStr the private key represented as a String
     * @return the actual PrivateKey object
     * @throws Exception
     */
    @SuppressWarnings("restriction")
	public static PrivateKey parsePrivateKey(String keyStr) throws Exception {
    	KeyFactory keyFact = KeyFactory.getInstance(ALGORITHM);
        PKCS8EncodedKeySpec pkcs = new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(keyStr));        
        return keyFact.generatePrivate(pkcs);
    }
    
    
    /**
     * With a String representation of a key, re-build the public key
     * @param keyStr the public key represented as a String
     * @return the actual PublicKey object
     * @throws Exception
     */
    @SuppressWarnings("restriction")
	public static PublicKey parsePublicKey(String keyStr) throws Exception {
        X509EncodedKeySpec rsaPub = new X509EncodedKeySpec(Base64.getMimeDecoder().decode(keyStr));
        KeyFactory keyFact = KeyFactory.getInstance(ALGORITHM);
        PublicKey pk = keyFact.generatePublic(rsaPub);
        return pk;
    }
    
    /**
     * Checks that a test string encrypted with the public key decrypts
     * back to the same string with the private key.
     *  
     * @param pubPart the public key
     * @param privPart the private key
     * @return true if the keys belong together
     */
    public static boolean isKeyPairValid(PublicKey pubPart, PrivateKey privPart) {
    	try {
    		String TESTSTRING = "teststr123";
    		String encryptedStr = encryptString(TESTSTRING,pubPart);
    		String decryptedStr = decryptString(encryptedStr,privPart);
    		
    		return (TESTSTRING.equals(decryptedStr));
    	} catch (Exception e) {
    		return false;
    	}
    }

    /*
     * HELPER UTILITY METHODS
     */

	/**
	 * Size in bytes of one encrypted block for the given key
	 */
	private static int cipherBlockSize(Key key) {
		if (key instanceof RSAKey) {
			return (((RSAKey) key).getModulus().bitLength() + 7) / 8;
		}
		return key.getEncoded().length < 100 ? 64 : 128;
	}

	/**
	* Put the byte array into a string encoded in BASE64
	* 
	* @param data A byte array to be stored as a String
	* @return the byte array represented as a BASE64 string
	*/
    public static String encodeBase64(byte[] data) {
        return Base64.getMimeEncoder().encodeToString(data);
    }
    
	/**
	* Decode a BASE64 string into a byte array
	* 
	* @param data the BASE64 string
	* @return the decoded bytes
	*/
    public static byte[] decodeBase64(String data) throws IOException {
        return Base64.getMimeDecoder().decode(data);
    }
    
	/**
	 * Encrypt the input stream acording to the key specified into the output stream
	 *  
	 * @param in  The input data as an inputstream.
	 * @param out  the output data
	 * @param key The key to be used for encryption.
	 */
	public static void encryptStream(InputStream in, OutputStream out, Key key) throws Exception {    	
		int blockSize = key.getEncoded().length < 630 ? 53 : 100;
		Cipher cipher = Cipher.getInstance(ALGORITHM + "/ECB/PKCS1Padding");
		byte[] buffer = new byte[blockSize];
		cipher.init(Cipher.ENCRYPT_MODE, key);
		
		int blSz = cipher.getBlockSize();
		for (int i;(i = in.read(buffer))!=-1;) {
			byte[] shortBuf = copyPrefix(buffer,i);
			byte[] cipherOut = cipher.doFinal(shortBuf);
			out.write(cipherOut);
		}
	}

    
    
    /**
     * Return a byte array and make sure it is of the correct size as defined by length param
     * @param arr The byte array that needs to be resized
     * @param length the wanted length
     * @return the same array if it already has that length, otherwise a copy of its first length bytes
     */
    public static byte[] copyPrefix(byte[] arr, int length) {
		byte[] outBuf = arr.length == length ? arr : new byte[length];
		if (outBuf != arr) {
			System.arraycopy(arr, 0, outBuf, 0, length);
		}
		return outBuf;
	}
    
    
    
    /**
     * Load a KeyPair from disk given a path
     * Keys shall be read private/public
     * 
     * @param path the filepath to the keys
     * @return the KeyPair that was created from parsing the key file
     */
    public static KeyPair loadKeyPair(String path) throws Exception {
        try (DataInputStream fIn = new DataInputStream(new FileInputStream(path))) {
        PrivateKey privKey = parsePrivateKey(fIn.readUTF());
        PublicKey pubKey = parsePublicKey(fIn.readUTF());
        fIn.close();
        return new KeyPair(pubKey, privKey);
        }
    }

    /**
     * Save a KeyPair to disk at the given path
     * Keys shall be written private/public, as loadKeyPair reads them
     */
    public static void saveKeyPair(KeyPair kp, String path) throws Exception {
        DataOutputStream fOut = new DataOutputStream(new FileOutputStream(path));
        fOut.writeUTF(encodeKey(kp.getPrivate()));
        fOut.writeUTF(encodeKey(kp.getPublic()));
        fOut.close();
    }

    
    /**
     * Reads a KeyPair from an open inputstream
     * Keys shall be read private/public
     */
    public static KeyPair readKeyPair(InputStream in) throws Exception {
    	DataInputStream fIn = new DataInputStream(in);
        PrivateKey privKey = parsePrivateKey(fIn.readUTF());
        PublicKey pubKey = parsePublicKey(fIn.readUTF());
        fIn.close();
        return new KeyPair(pubKey, privKey);
    }
    
    
    /*
     * DEMO PROGRAM
     */
    
    public static void main(String[] args) throws Exception {
    	if (args.length==0) {
        	JFrame mainFrame = new JFrame("Security Util");
        	mainFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        	mainFrame.setSize(600, 550);
        	mainFrame.add(new KeyToolPanel());
        	mainFrame.setVisible(true);
        	return;
    	}
    	
    	if (args[0].equals("gen")) {
            KeyPair kp = generateKeyPair();
            System.out.println(encodeKey(kp.getPrivate()));
            System.out.println(encodeKey(kp.getPublic()));
            if (args.length > 1) saveKeyPair(kp, args[1]);
    	} else if (args[0].equals("enc")) {
    		KeyPair kp = loadKeyPair(args[1]);
    		InputStream in = new FileInputStream(args[2]);
    		OutputStream out = new FileOutputStream(args[3]);
    		out.flush();
    		encryptStream(in, out, kp.getPrivate());
    		in.close();
    		out.close();
    	} else if (args[0].equals("dec")) {
    		KeyPair kp = loadKeyPair(args[1]);
    		InputStream in = new FileInputStream(args[2]);
    		OutputStream out = new FileOutputStream(args[3]);		
			out.write(decryptStream(in,kp.getPublic()));
			in.close();
			out.close();
    	} else if (args[0].equals("test")) {
    		KeyPair kp = generateKeyPair();
    		InputStream in = new FileInputStream(args[1]);
    		OutputStream out = new FileOutputStream(args[2]);
    		encryptStream(in, out, kp.getPrivate());
    		in.close();
    		out.close();

    		in = new FileInputStream(args[2]);
    		out = new FileOutputStream(args[3]);		
			out.write(decryptStream(in,kp.getPublic()));
			in.close();
			out.close();
    	} else if (args[0].equals("loadkey")) {
            DataInputStream fIn = new DataInputStream(new FileInputStream("c:\\temp\\scmad.key"));
            PrivateKey privKey = parsePrivateKey(fIn.readUTF());
            System.out.println("Able to load private key :"+privKey);
            fIn.close();
            
            fIn = new DataInputStream(new FileInputStream("c:\\temp\\scmad.key"));
            privKey = parsePrivateKey(fIn.readUTF());
            System.out.println("Able to load private key :"+privKey);
            fIn.close();
    	} else {
    		System.out.println("Usage : java SecurityUtil gen|enc <in> <out>|dec <in> <out>");
    		return;
    	}
    }
    
    
    public static class KeyToolPanel extends JPanel implements ActionListener {
    	
    	JTextField fromField = new JTextField();
    	JTextField toField = new JTextField();
    	JTextArea publicKeyArea = new JTextArea();
    	JTextArea privateKeyArea = new JTextArea();
    	JTextArea inputArea = new JTextArea();
    	
    	
    	JButton generateButton = new JButton("Generate");
    	JButton encryptButton = new JButton("Encrypt");
    	JButton decryptButton = new JButton("Decrypt");
    	JButton browseButton = new JButton("Browse");
    	JButton clearButton = new JButton("Clear");
    	JButton revEncButton = new JButton("Rev Enc");
    	JButton revDecButton = new JButton("Rev Dec");
    	JButton loadKeysButton = new JButton("Load Keys");
    	JButton encryptBase64Button = new JButton("Encrypt Base 64 String"); // Encrypts contents of inputarea
    	JButton decryptBase64Button = new JButton("Decrypt Base 64 String"); // Decrypts contents of inputarea
    	
    	public KeyToolPanel() {
    		generateButton.addActionListener(this);
    		encryptButton.addActionListener(this);
    		decryptButton.addActionListener(this);
    		revEncButton.addActionListener(this);
    		revDecButton.addActionListener(this);
    		browseButton.addActionListener(this);
    		clearButton.addActionListener(this);
    		loadKeysButton.addActionListener(this);
    		encryptBase64Button.addActionListener(this);
    		decryptBase64Button.addActionListener(this);
    		
    		GridBagConstraints gbc = null;
    		setLayout(new GridBagLayout());
    		
    		gbc = new GridBagConstraints();
    		gbc.gridx = 0;
    		gbc.gridy = 0;
    		gbc.gridwidth = 1;
    		gbc.gridheight = 1;
    		gbc.weightx = 0;
    		gbc.weighty = 0;
    		gbc.insets = new Insets(5, 5, 5, 5);
    		gbc.fill = GridBagConstraints.NONE;
    		add(new JLabel("From :"),gbc);
    		gbc = new GridBagConstraints();
    		gbc.gridx = 1;
    		gbc.gridy = 0;
    		gbc.gridwidth = 3;
    		gbc.gridheight = 1;
    		gbc.weightx = 1;
    		gbc.weighty = 0;
    		gbc.insets = new Insets(5, 5, 5, 5);
    		gbc.fill = GridBagConstraints.HORIZONTAL;
    		add(fromField,gbc);

    		gbc = new GridBagConstraints();
    		gbc.gridx = 0;
    		gbc.gridy = 1;
    		gbc.gridwidth = 1;
    		gbc.gridheight = 1;
    		gbc.weightx = 0;
    		gbc.weighty = 0;
    		gbc.insets = new Insets(5, 5, 5, 5);
    		gbc.fill = GridBagConstraints.NONE;
    		add(new JLabel("To :"),gbc);
    		gbc = new GridBagConstraints();
    		gbc.gridx = 1;
    		gbc.gridy = 1;
    		gbc.gridwidth = 3;
    		gbc.gridheight = 1;
    		gbc.weightx = 1;
    		gbc.weighty = 0;
    		gbc.insets = new Insets(5, 5, 5, 5);
    		gbc.fill = GridBagConstraints.HORIZONTAL;
    		add(toField,gbc);        

    		gbc = new GridBagConstraints();
    		gbc.gridx = 0;
    		gbc.gridy = 2;
    		gbc.gridwidth = 1;
    		gbc.gridheight = 1;
    		gbc.weightx = 0;
    		gbc.weighty = 0;
    		gbc.insets = new Insets(5, 5, 5, 5);
    		gbc.fill = GridBagConstraints.NONE;
    		add(new JLabel("Public Key :"),gbc);
    		gbc = new GridBagConstraints();
    		gbc.gridx = 1;
    		gbc.gridy = 2;
    		gbc.gridwidth = 3;
    		gbc.gridheight = 1;
    		gbc.weightx = 1;
    		gbc.weighty = 1;
    		gbc.insets = new Insets(5, 5, 5, 5);
    		gbc.fill = GridBagConstraints.BOTH;
    		add(publicKeyArea,gbc);        

    		gbc = new GridBagConstraints();
    		gbc.gridx = 0;
    		gbc.gridy = 3;
    		gbc.gridwidth = 1;
    		gbc.gridheight = 1;
    		gbc.weightx = 0;
    		gbc.weighty = 0;
    		gbc.insets = new Insets(5, 5, 5, 5);
    		gbc.fill = GridBagConstraints.NONE;
    		add(new JLabel("Private Key :"),gbc);
    		gbc = new GridBagConstraints();
    		gbc.gridx = 1;
    		gbc.gridy = 3;
    		gbc.gridwidth = 3;
    		gbc.gridheight = 1;
    		gbc.weightx = 1;
    		gbc.weighty = 1;
    		gbc.insets = new Insets(5, 5, 5, 5);
    		gbc.fill = GridBagConstraints.BOTH;
    		add(privateKeyArea,gbc);

    		gbc = new GridBagConstraints();
    		gbc.gridx = 0;
    		gbc.gridy = 4;
    		gbc.gridwidth = 1;
    		gbc.gridheight = 1;
    		gbc.weightx = 0;
    		gbc.weighty = 0;
    		gbc.insets = new Insets(5, 5, 5, 5);
    		gbc.fill = GridBagConstraints.NONE;
    		add(new JLabel("String to encrypt/decrypt:"),gbc);

    		gbc = new GridBagConstraints();
    		gbc.gridx = 1;
    		gbc.gridy = 5;
    		gbc.gridwidth = 3;
    		gbc.gridheight = 1;
    		gbc.weightx = 1;
    		gbc.weighty = 1;
    		gbc.insets = new Insets(5, 5, 5, 5);
    		gbc.fill = GridBagConstraints.BOTH;
    		add(inputArea,gbc);
    		
    		JPanel buttonPanel = new JPanel();
    		buttonPanel.setLayout(new GridLayout(0, 3));
			gbc = new GridBagConstraints();
			gbc.gridx = 0;
			gbc.gridy = 6;
			gbc.gridwidth = 4;
			gbc.gridheight = 1;
			gbc.weightx = 1;
			gbc.weighty = 0;
			gbc.insets = new Insets(5, 5, 5, 5);
			gbc.fill = GridBagConstraints.BOTH;
			add(buttonPanel, gbc);
			buttonPanel.add(generateButton);
			buttonPanel.add(encryptButton);
			buttonPanel.add(revEncButton);
			buttonPanel.add(decryptButton);
			buttonPanel.add(revDecButton);
			buttonPanel.add(clearButton);
			buttonPanel.add(loadKeysButton);
			buttonPanel.add(encryptBase64Button);
			buttonPanel.add(decryptBase64Button);
		}

    	@Override
    	public void actionPerformed(ActionEvent e) {
    		Object src = e.getSource();
    		if (src == generateButton) {
    			try {
					KeyPair kp = generateKeyPair();
					publicKeyArea.setText(encodeKey(kp.getPublic()));
					privateKeyArea.setText(encodeKey(kp.getPrivate()));					
				} catch (Exception e1) {
					e1.printStackTrace();
				}
    		} else if (src == encryptButton) {
    			try {
					PublicKey pk = parsePublicKey(publicKeyArea.getText());
					// read the fromfield file and encrypt into tofield location
					try (FileInputStream fis = new FileInputStream(fromField.getText());
					FileOutputStream fos = new FileOutputStream(toField.getText())) {
					encryptStream(fis,fos,pk);
					fis.close();
					fos.close();
					}
				} catch (Exception e1) {
					e1.printStackTrace();
					JOptionPane.showMessageDialog(this, "Encryption failed: " + e1.getMessage());
				}
    		} else if (src == decryptButton) {
    			try {
					PrivateKey pvk = parsePrivateKey(privateKeyArea.getText());
					// read the tofield file and decrypt into fromfield location
					FileInputStream fis = new FileInputStream(toField.getText());
					FileOutputStream fos = new FileOutputStream(fromField.getText());
					decryptStream(fis,fos,pvk);
					fis.close();
					fos.close();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
    		} else if (src == revEncButton) { // Encrypts with the private key, so the result is decrypted with the public key
    			try {
					PrivateKey rvk = parsePrivateKey(privateKeyArea.getText());
					// read the fromfield file and encrypt into tofield location
					try (FileInputStream fis = new FileInputStream(fromField.getText());
					FileOutputStream fos = new FileOutputStream(toField.getText())) {
					encryptStream(fis,fos,rvk);
					fis.close();
					fos.close();
					}
				} catch (Exception e1) {
					e1.printStackTrace();
					JOptionPane.showMessageDialog(this, "Encryption failed: " + e1.getMessage());
				}
    		} else if (src == revDecButton) {
    			try {
					PublicKey rbk = parsePublicKey(publicKeyArea.getText());
					// read the tofield file and decrypt into fromfield location
					FileInputStream fis = new FileInputStream(toField.getText());
					FileOutputStream fos = new FileOutputStream(fromField.getText());
					decryptStream(fis,fos,rbk);
					fis.close();
					fos.close();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
    		} else if (src == loadKeysButton) {
    			try {
    				File f = ViewerSupport.pickFile(null, AppPrefs.FileKey.TEMPFILE);
    				if (f!=null) {
	    				KeyPair kp = loadKeyPair(f.getCanonicalPath());
						publicKeyArea.setText(encodeKey(kp.getPublic()));
						privateKeyArea.setText(encodeKey(kp.getPrivate()));
    				}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
    		} else if (src == clearButton){
    			publicKeyArea.setText("");
    			privateKeyArea.setText("");
    		} else if (src == encryptBase64Button) {
    			try{
	    			PrivateKey pk = parsePrivateKey(privateKeyArea.getText());
	    			String enc = encryptString(inputArea.getText(), pk);
	    			inputArea.setText(enc);
    			} catch (Exception e1) {
					e1.printStackTrace();
				}    			    				
    		} else if (src == decryptBase64Button) {
    			try{
	    			PublicKey pvk = parsePublicKey(publicKeyArea.getText());
	    			String dec = decryptString(inputArea.getText(), pvk);
	    			inputArea.setText(dec);
    			} catch (Exception e1) {
					e1.printStackTrace();
				}  
    		}
    	}
    }


}
