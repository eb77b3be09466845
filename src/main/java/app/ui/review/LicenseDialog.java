/*
 * Builds a two-tab panel through which a user gets a license key for a question bank, either by
 * downloading it from the bank's license server or by pasting it by hand. The constructor reads
 * the bank's metadata once, lays out both tabs and an optional bank image, then calls update to
 * fill the bank ID fields, enable or disable the automatic tab and the license page button, and
 * prefill form fields from any stored key. buildAutoPanel records each generated text field in
 * fieldsByKey and its label in labelsByKey, and update and actionPerformed both depend on those
 * maps. The download runs on its own thread and writes the server's reply into the shared key
 * editor, whose text getLicenseText hands back to the caller.
 */
package app.ui.review;

import app.bank.BankDocument;
import app.bank.BankLoader;
import app.bank.BankMetaData;
import app.bank.ImageInfo;
import app.bank.ProgressListener;
import app.browser.util.SecurityUtil;
import app.browser.util.ViewerSupport;
import app.ui.DialogUtil;
import app.ui.ObservingPanel;
import app.ui.ComponentFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Observable;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class LicenseDialog extends ObservingPanel implements ActionListener {

	final BankDocument bank;
	/**
	 * Read once in the constructor; update and the download code use this same object and do not
	 * fetch the metadata from the bank again.
	 */
	final BankMetaData bankMetaData;
	/**
	 * Holds the license text: update fills it from preferences, a successful download replaces it,
	 * and getLicenseText returns whatever it holds at that moment.
	 */
	final JEditorPane keyEditor;
	final JButton applyButton = ComponentFactory.createLinkButton("Apply License");
	final JButton downloadButton = ComponentFactory
			.createLinkButton("Download License");
	final JButton licensePageButton = ComponentFactory
			.createLinkButton("License Page");
	final JButton cancelButton = ComponentFactory.createLinkButton("Cancel");
	final JTabbedPane tabs = ComponentFactory.createTabbedPane();
	String automaticHelpText = "<html>Use Automatic Licensing if you have internet connection.\r\n"
			+ "<br/>Once you download the license from here, it can be seen on the Manual Licensing tab.\r\n"
			+ "<br/>You should copy the license to a text file and keep it safe because Automatic License <br/>"
			+ "download will not work after 6 months of purchase.</html>";
	JTextField manualBankIdField = ComponentFactory.createTextField();
	JTextField autoBankIdField = ComponentFactory.createTextField();

	/**
	 * Maps a normalized key (orderid, endusername, enduseremail, orderemail, or otherwise the raw
	 * label) to its text field; only buildAutoPanel fills it, so it stays empty when the bank
	 * defines no license parameters.
	 */
	HashMap fieldsByKey = new HashMap();

	/**
	 * Same keys as fieldsByKey, mapped to the raw label text, which becomes the query parameter
	 * name when the download URL is built.
	 */
	HashMap labelsByKey = new HashMap();

	/**
	 * Volatile because the URL is assembled on the event thread and then read by the download
	 * thread.
	 */
	volatile String downloadUrl;

	public LicenseDialog(BankDocument bank) {
		keyEditor = ComponentFactory.createHtmlEditorPane();
		this.bank = bank;
		bankMetaData = (BankMetaData) bank.getBankMetaData().getValue();
		// Must run after bank and bankMetaData are assigned, because buildLayout and
		// buildAutoPanel read both.
		initialize(bank);
	}

	private void initialize(BankDocument bank) {
		buildLayout();
		applyButton.addActionListener(this);
		downloadButton.addActionListener(this);
		licensePageButton.addActionListener(this);
		cancelButton.addActionListener(this);
		// The observable argument is not used by update, so passing null just performs the first
		// fill of the fields.
		update(null, bank);
	}

	public void buildLayout() {
		setLayout(new BorderLayout());
		JPanel autoPanel = buildAutoPanel();
		tabs.add("Automatic Licensing", autoPanel);
		// Index 0 is the automatic tab because it is added first; update enables, disables and
		// retitles it by that same index, and the manual tab is index 1.
		tabs.setToolTipTextAt(0, automaticHelpText);
		autoPanel.setToolTipText(automaticHelpText);
		JPanel manualPanel = buildManualPanel();
		tabs.add("Manual Licensing", manualPanel);
		tabs.setToolTipTextAt(1,
				"Use Manual Licensing if you have received a license in your email");
		add(tabs, BorderLayout.CENTER);
		
		// The image is optional: when the bank returns no image info for the big image ID, nothing
		// is placed in the west region.
		ImageInfo imageInfo=bank.getImageInfo(bankMetaData.getBigimageid());
		if(imageInfo!=null){
			ImageIcon imageIcon=new ImageIcon(imageInfo.getData());

			JLabel imageLabel=ComponentFactory.createLabel("");
			imageLabel.setIcon(imageIcon);
			
			add(imageLabel,BorderLayout.WEST);
		}		
	}

	/**
	 * Creates the panel with controls in manual-panel.
	 */
	private JPanel buildManualPanel() {
		JPanel panel = new JPanel();
		panel.setBorder(BorderFactory.createTitledBorder(BorderFactory
				.createLineBorder(Color.black),
				"Please enter ETS Question Bank License Key"));
		panel.setLayout(new BorderLayout());

		Box mainBox = Box.createHorizontalBox();
		mainBox.add(ComponentFactory.createLabel(" ETS Question Bank ID "));
		manualBankIdField.setEditable(false);
		mainBox.add(manualBankIdField);
		panel.add(mainBox, BorderLayout.NORTH);

		// Plain text content type, so a pasted key is kept as typed rather than being rendered as
		// HTML.
		keyEditor.setContentType("text/plain");

		keyEditor
				.setToolTipText("The license key should have been provided to you by the ETS Question Bank provider. You should copy and paste that key here.");

		JScrollPane scrollPane = ComponentFactory.createScrollPane(keyEditor);
		scrollPane.setBorder(null);
		keyEditor.setPreferredSize(new Dimension(600, 220));
		panel.add(scrollPane, BorderLayout.CENTER);

		panel.add(licensePageButton, BorderLayout.SOUTH);

		return panel;
	}

	private JPanel buildAutoPanel() {
		downloadButton.setToolTipText("Requires Internet Connection");
		JPanel autoPanel = new JPanel();
		autoPanel
				.setBorder(BorderFactory
						.createTitledBorder(BorderFactory
								.createLineBorder(Color.black),
								"Please enter the following information and click 'Download License'"));
		autoPanel.setLayout(new GridBagLayout());

		GridBagConstraints constraints = null;
		// Row 1 holds the bank ID; each license parameter then gets its own row starting at row 2.
		int row = 1;
		int column = 0;
		constraints = ComponentFactory.createConstraintsWithInsets(column, row,
				1, 1, 0.0, 0.0, GridBagConstraints.NONE);
		autoPanel.add(new JLabel("ETS Question Bank ID"), constraints);

		autoBankIdField.setEditable(false);
		constraints = ComponentFactory.createConstraintsWithInsets(++column, row,
				1, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL);
		autoPanel.add(autoBankIdField, constraints);

		++row;
		// Parameters are separated by semicolons, each being either "Label" or
		// "Label=help<default>". For example "Order ID=Your order number<12345>" gives the label
		// "Order ID", the tooltip "Your order number" and the field prefilled with "12345".
		String licenseparams = bankMetaData.getLicenseparams();
		if (licenseparams != null && licenseparams.length() > 0) {
			String paramList[] = licenseparams.split(";");
			for (int i = 0; i < paramList.length; i++) {
				String param = paramList[i];
				String label = param;
				String helpText = null;
				String defaultValue = null;
				int pos = param.indexOf('=');
				if (pos != -1) {
					label = param.substring(0, pos);
					helpText = param.substring(pos + 1);
					defaultValue = helpText;
					int leftIndex = helpText.indexOf("<");
					int rightIndex = helpText.indexOf(">");
					// When there is no "<" followed later by ">", all the text after "=" stays as
					// the tooltip and the field gets no default.
					if (leftIndex > -1 && rightIndex > leftIndex) {
						helpText = helpText.substring(0, leftIndex);
						defaultValue = defaultValue.substring(leftIndex + 1,
								rightIndex);
					} else {
						defaultValue = null;
					}
				}

				JLabel label1 = ComponentFactory.createLabel(label);
				label1.setToolTipText(helpText);

				JTextField textField = ComponentFactory.createTextField();
				textField.setToolTipText(helpText);
				if (defaultValue != null) {
					textField.setText(defaultValue);
				}

				column = 0;
				constraints = ComponentFactory.createConstraintsWithInsets(column,
						row, 1, 1, 0.0, 0.0, GridBagConstraints.HORIZONTAL);
				autoPanel.add(label1, constraints);

				constraints = ComponentFactory.createConstraintsWithInsets(++column,
						row, 1, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL);
				autoPanel.add(textField, constraints);

				++row;
				// Labels are normalized so that update can match them with parseFields output:
				// "Customer Order ID" becomes orderid and "Name" becomes endusername. A label
				// matching no rule keeps its own text as key, and if two labels give the same key
				// the later field replaces the earlier one in both maps.
				String key = label;
				if (label.toLowerCase().indexOf("order id") > -1) {
					key = "orderid";
				} else if (label.trim().equalsIgnoreCase("end user name")) {
					key = "endusername";
				} else if (label.trim().equalsIgnoreCase("name")) {
					key = "endusername";
				} else if (label.trim().equalsIgnoreCase("end user e-mail")) {
					key = "enduseremail";
				} else if (label.toLowerCase().indexOf("order e-mail") > -1) {
					key = "orderemail";
				} else if (label.trim().equalsIgnoreCase("e-mail")) {
					key = "orderemail";
				}
				fieldsByKey.put(key, textField);
				labelsByKey.put(key, label);
			}
		}
		// An empty label with vertical weight 1.0 takes up the spare height, which pushes the
		// download button to the bottom of the panel.
		column = 0;
		constraints = ComponentFactory.createConstraintsWithInsets(column, row, 1,
				1, 0.0, 1.0, GridBagConstraints.BOTH);
		autoPanel.add(new JLabel(), constraints);

		++row;
		constraints = ComponentFactory.createConstraintsWithInsets(column, row, 1,
				1, 0.0, 0.0, GridBagConstraints.HORIZONTAL);
		constraints.insets = new Insets(0, 0, 0, 0);
		autoPanel.add(downloadButton, constraints);

		return autoPanel;
	}

	public void update(Observable o, Object arg) {
		autoBankIdField.setText(bankMetaData.getBankid());
		manualBankIdField.setText(bankMetaData.getBankid());

		// Without online licensing the automatic tab is disabled and the manual tab is selected;
		// the else branch restores the tab, so repeated calls follow the current metadata.
		if (!bankMetaData.isOnlinelicensing()) {
			tabs.setEnabledAt(0, false);
			tabs.setToolTipTextAt(0,
					"This ETS Question Bank does not support automatic licensing.");
			tabs.setSelectedIndex(1);
		} else {
			tabs.setEnabledAt(0, true);
			tabs.setToolTipTextAt(0, null);
		}
		// The stored key is looked up under the preference name licenseKey + "_" + bank ID, with
		// an empty string as the default when none is saved.
		String licenseKey = ViewerSupport.settings.prefs.get(
				AppPreferences2.licenseKey + "_" + bankMetaData.getBankid(), "");
		keyEditor.setText(licenseKey);

		if (bankMetaData.getLicenseurlalt() == null
				|| bankMetaData.getLicenseurlalt().length() == 0) {
			licensePageButton.setEnabled(false);
			licensePageButton
					.setToolTipText("This ETS Question Bank does not have a license page specified.");
		} else {
			licensePageButton.setEnabled(true);
			// A "mailto:" alternate URL turns the button into an email prompt; mailpos + 7 skips
			// the seven characters of that prefix, so only the address appears in the label.
			int mailpos = bankMetaData.getLicenseurlalt().indexOf("mailto:");
			if (mailpos > -1) {
				licensePageButton.setText("Click to send an email to "
						+ bankMetaData.getLicenseurlalt()
								.substring(mailpos + 7) + " to get a license.");
				licensePageButton.setToolTipText(null);
			} else {
				licensePageButton
						.setToolTipText("Opens a browser window to ETS Question Bank Provider's License Page");
			}
		}
		if (licenseKey == null) {
			// no license key found
		} else {
			try {
				String publicKey = bankMetaData.getBankpublickey();
				// The key is checked against the bank's public key and comes back as name/value
				// rows; parseFields normalizes the names, and only names that have a matching form
				// field are copied into it.
				String[][] data = FileController.parseLicenseKey(licenseKey,
						publicKey);
				if (data != null && data.length > 0) {
					HashMap map = parseFields(data);
					for (Iterator iter = map.keySet().iterator(); iter
							.hasNext();) {
						Object element = iter.next();
						if (fieldsByKey.get(element) != null) {
							((JTextField) fieldsByKey.get(element))
									.setText((String) map.get(element));
						}
					}
				}
			} catch (Exception e) {
				// an unreadable key leaves the fields as they are
			}
		}
	}

	/**
	 * Each non-null row is read as [name, value]. A plain "E-mail" row sets orderemail and fills
	 * enduseremail only if it is still unset. So with rows E-mail=a then End User E-mail=b,
	 * enduseremail ends as b; in the reverse order it also stays b.
	 */
	public HashMap parseFields(String data[][]) {
		HashMap map = new HashMap();
		if (data == null) {
			return map;
		}
		for (int i = 0; i < data.length; i++) {
			String[] strings = data[i];
			if (strings == null) {
				continue;
			}
			String key = strings[0];
			String value = strings[1];
			if (key.toLowerCase().indexOf("order id") > -1) {
				map.put("orderid", value);
			} else if (key.trim().equalsIgnoreCase("e-mail")) {
				map.put("orderemail", value);
				if (map.get("enduseremail") == null) {
					map.put("enduseremail", value);
				}
			} else if (key.trim().equalsIgnoreCase("order e-mail")) {
				map.put("orderemail", value);
			} else if (key.trim().equalsIgnoreCase("end user e-mail")) {
				map.put("enduseremail", value);
			} else if (key.toLowerCase().indexOf("registered to") > -1) {
				map.put("endusername", value);
			}
		}
		return map;
	}

	/**
	 * Only the download and license page buttons have branches here.
	 */
	public void actionPerformed(ActionEvent ae) {
		Object source = ae.getSource();
		if (source == downloadButton) {
			downloadUrl = bankMetaData.getLicenseurl();
			// A license URL without a query part gets "?" added, so the parameters that follow
			// read "?&src=..."; a URL that already has one just has them appended.
			if (downloadUrl.indexOf('?') == -1) {
				downloadUrl = downloadUrl + "?";
			}
			String connectorUrl = "&src=etsviewer&BankID="
					+ bankMetaData.getBankid();
			for (Iterator iter = fieldsByKey.keySet().iterator(); iter
					.hasNext();) {
				String key = (String) iter.next();
				try {
					String modifiedFieldValue = ((JTextField) fieldsByKey.get(key))
							.getText();

					// Any key containing "name" is checked, and a value containing either of two
					// blocked substrings aborts the download; prefixing "" keeps a null text from
					// failing in toLowerCase.
					if (key.toLowerCase().indexOf("name") > -1) {
						String lcName = ("" + modifiedFieldValue).toLowerCase();
						if (lcName.indexOf("examplesoft") > -1
								|| lcName.indexOf("support") > -1) {
							throw new Exception("Invalid Name : "
									+ modifiedFieldValue);
						}
					}

					// The parameter name is the original label, not the normalized key, and both
					// the name and the value are URL-encoded as UTF-8.
					connectorUrl += "&"
							+ URLEncoder.encode((String) labelsByKey.get(key),
									"UTF-8") + "="
							+ URLEncoder.encode(modifiedFieldValue, "UTF-8");
				} catch (Exception e) {
					JOptionPane.showMessageDialog(this,
							"Exception in processing :\n" + e.getMessage(),
							"ETS Alert", JOptionPane.ERROR_MESSAGE);
					return;
				}
			}
			try {
				// The local host address and host name, joined by ";", are encrypted with the
				// bank's public key and sent URL-encoded as mccode.
				InetAddress ipAddress = InetAddress.getLocalHost();
				String ipHostEncodedString = SecurityUtil
						.encryptString(
								ipAddress.getHostAddress() + ";"
										+ ipAddress.getHostName(),
								SecurityUtil.parsePublicKey(bankMetaData
										.getBankpublickey()));
				connectorUrl += "&mccode="
						+ URLEncoder.encode(ipHostEncodedString, "UTF-8");
			} catch (Exception e) {
				JOptionPane.showMessageDialog(this,
						"Exception in processing :\n" + e.getMessage(),
						"ETS Alert", JOptionPane.ERROR_MESSAGE);
				return;
			}
			// The full URL is stored before the thread starts, so the thread reads the finished
			// value.
			downloadUrl = (downloadUrl + connectorUrl);
			Thread thread = new Thread() {
				public void run() {
					try {
						// The button is disabled while the request is in progress; the finally
						// block re-enables it and restores its label whether the request succeeds
						// or fails.
						downloadButton.setText("Connecting & Downloading ...");
						downloadButton.setEnabled(false);
						String urlText = ViewerSupport.fetchUrl(downloadUrl);
						// A reply containing "message=" is treated as a server refusal, and the
						// text after those eight characters is shown; any other reply is taken as
						// the license text itself.
						int pos = urlText.indexOf("message=");
						if (pos == -1) {
							keyEditor.setText(urlText);
							tabs.setSelectedIndex(0);
							JOptionPane
									.showMessageDialog(
											LicenseDialog.this,
											"License has been downloaded successfully. Please click OK on ETS License Acquisition dialog.",
											"ETS Alert",
											JOptionPane.INFORMATION_MESSAGE);
						} else {
							JOptionPane
									.showMessageDialog(
											LicenseDialog.this,
											"License Server returned the following message :\n"
													+ urlText
															.substring(pos + 8)
													+ "\nIf you have purchased a license, you should have received the license key in your email as well.\n"
													+ "You may copy-paste the license key from the email to Manual Licensing tab.",
											"ETS Alert",
											JOptionPane.ERROR_MESSAGE);
						}
					} catch (Exception e) {
						// Reached when fetching the URL throws or the reply cannot be processed;
						// the dialog shows the exception message along with ways to recover.
						JOptionPane
								.showMessageDialog(
										LicenseDialog.this,
										"Unable to download the license form the license server. Cause : "
												+ e.getMessage()
												+ "\nThis could be because of several reasons. Most common reasons are:\n"
												+ "Internet Connection is not available. (ETS Viewer uses default browser settings.)\n"
												+ "License server is down.\n"
												+ "License server returned an invalid response.\n\n"
												+ "You should try setting the Proxy using Tools -> Proxy Setting menu.\n\n"
												+ "If you have purchased a license, you should have received the license key in your email as well.\n"
												+ "You may copy-paste the license key from the email to Manual Licensing tab.",
										"ETS Alert", JOptionPane.ERROR_MESSAGE);
					} finally {
						downloadButton.setText("Download License");
						downloadButton.setEnabled(true);
					}
				}
			};
			thread.start();
		} else if (source == licensePageButton) {
			// Opens the alternate license URL, which update may have labelled as an email address
			// when it is a mailto link.
			ViewerSupport.openUrl(bankMetaData.getLicenseurlalt());
		}
	}

	public void onCancel() {
		System.out.println("Do cancel called");
	}

	/**
	 * Standalone harness: it loads a bank file, blocks on the lock until the loader's done
	 * callback calls notifyAll, and then shows this panel in a dialog.
	 */
	public static void main(String[] args) throws Exception {

		ViewerSupport.settings = AppPreferences2.getInstance();
		final JFrame f = new JFrame();
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		f.setTitle("asdf");
		f.setSize(400, 400);
		f.setVisible(true);

		final Object lock = new Object();
		BankDocument bank = new BankDocument("c:\\temp\\scmad.ets", false,
				new ProgressListener() {
					public void progressed(int percentage) {

					}

					public void done(BankLoader loader) {
						System.out.println("bank loaded");
						synchronized (lock) {
							lock.notifyAll();
						}
					}
				}, 2, 0);

		synchronized (lock) {
			lock.wait();
			DialogUtil.showDialogWithLabel(f, new LicenseDialog(bank), "ETS License",
					null, ViewerApp.dialogOptions);
		}
	}

	/**
	 * Returns the editor's current text, whether it was loaded from preferences, downloaded or
	 * pasted.
	 */
	public String getLicenseText() {
		return keyEditor.getText();
	}
}
