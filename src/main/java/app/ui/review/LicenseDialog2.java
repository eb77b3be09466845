/*
 * Modal dialog that shows a question bank's license as an HTML table in a label, with the bank's
 * large image as the label icon, and lets the user enter a new license key. Construction loads the
 * bank's metadata, lays out the label and an Update License button, then calls refresh, which
 * turns the bank's license rows into HTML through buildLicenseHtml. Pressing the button runs
 * acquireLicense, which repeats a key-entry dialog until a key parses against the bank's public
 * key and lists this bank's id. On success the rows are stored on the document and the key is
 * saved in preferences, and the dialog refreshes, repacks and recentres.
 */
package app.ui.review;

import app.ui.ComponentFactory;
import app.ui.DialogUtil;
import app.ui.EscapeCloseDialog;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import app.bank.BankDocument;
import app.bank.BankMetaData;
import app.bank.ImageInfo;

public class LicenseDialog2 extends EscapeCloseDialog implements ActionListener
{
    JLabel licenseLabel = ComponentFactory.createLabel("");
    JButton updateButton = ComponentFactory.createLinkButton("Update License");
    BankDocument bank;
    BankMetaData bankMeta;
    AppPreferences2 settings = AppPreferences2.getInstance();
    /**
     * Name/value rows taken from the bank's license; row 0 is skipped when rendering because
     * acquireLicense reads its second cell as the list of supported bank ids.
     */
    String[][] licenseRows;
    public String licenseHtml;


    /**
     * The head and foot wrap the rows in a nested table, and each ordinary row is built as
     * ROW_START, name plus colon, ROW_MIDDLE, value, ROW_END, giving a bold name cell, a spacer
     * cell and a plain value cell.
     */
    static String HTML_HEAD = "<html> <head> <style type='text/css'> <!-- .title { font-size: 12px; text-align: left; color: black; font-weight: bold; font-family: Verdana } .pname { font-size: 10px; text-align: left; color: black; font-weight: bold; font-family: Verdana } .pvalue { font-size: 10px; text-align: left; color: black; font-weight: plain; font-family: Verdana } --> </style> </head> <body>"
    +"\t<table cellspacing='0' border='0'>"
    +"\t\t<tr >"
    +"\t\t <td>\t<table width='100%' cellspacing='0' cellpadding='1' border='0'>";
    static String HTML_FOOT = " </table></td></tr></table> </body></html>";

    static String ROW_START = "<tr><td class='pname' nowrap>";
    static String ROW_MIDDLE = "</td><td>&nbsp;</td><td nowrap='nowrap' class='pvalue' align='left'>";
    static String ROW_END = "</td><td>&nbsp;</td></tr>";

    public LicenseDialog2(Dialog parent,BankDocument bank)
    {
        super(parent,true);
        loadBank(bank);
    }
    public LicenseDialog2(Frame parent,BankDocument bank)
    {
        super(parent,true);
        loadBank(bank);
    }
    private void loadBank(BankDocument bank)
    {
        this.bank = bank;
        bankMeta = (BankMetaData) bank.getBankMetaData().getValue();
        setLayout(new BorderLayout());
        add( licenseLabel );
        JPanel panel = new JPanel();
        panel.add( updateButton );
        add(panel,BorderLayout.SOUTH);
        licenseLabel.setVerticalAlignment( javax.swing.SwingConstants.TOP );
        licenseLabel.setHorizontalAlignment( javax.swing.SwingConstants.LEFT );
        updateButton.addActionListener( this );
        // The big image is looked up by id and used only when found, so a bank without one shows
        // the text alone.
        ImageInfo image = bank.getImageInfo( bankMeta.getBigimageid() );
        if(image != null)
        {
            ImageIcon icon = new ImageIcon( image.getData());
            licenseLabel.setIcon( icon );
        }
        setTitle(bankMeta.getBankname()+" License Information");
        refresh();

    }

    public void refresh()
    {
        BankMetaData bankmetadata = (BankMetaData) bank.getBankMetaData().getValue();
        ImageInfo imageinfo = null;
        if (bankmetadata.getImageid() != -1) {
            imageinfo = bank.getImageInfo(bankmetadata.getImageid());
        }
        licenseRows = (String[][]) bank.license;
        licenseHtml = buildLicenseHtml();
        licenseLabel.setText( licenseHtml );
        // The button is enabled only when the bank carries license rows; with none the label shows
        // the fixed notice instead.
        if(licenseRows == null)
            updateButton.setEnabled( false );
        else updateButton.setEnabled( true );



    }

    public void actionPerformed(ActionEvent e)
    {
       if(acquireLicense( bank ))
       {
           refresh();
           pack();
           // The new text can change the preferred size, so the dialog is repacked before it is
           // recentred.
           setLocationRelativeTo(ViewerApp.instance );
       }

    }
    /**
     * Example: rows {"ids","B1"}, {"header","Terms"}, {"Licensee","Lab"}, {"","x"} give a
     * full-width bold Terms row and one row reading Licensee: Lab; the first row is dropped and
     * the last is skipped for its empty name.
     */
    public String buildLicenseHtml() {
        if (licenseRows != null) {
            StringBuffer sb = new StringBuffer(HTML_HEAD);
            int index = 0;
            for (String[] detail : licenseRows) {
                // the first row is skipped
                index++;
                if (index == 1) {
                    continue;
                }
                // Header and footer rows show only their second cell, in a bold cell spanning
                // three columns.
                if ("header".equalsIgnoreCase(detail[0])) {
                    sb.append("<tr><td class='pname' colspan=3 width='400px'>" +
                              detail[1] + "</td><td>&nbsp;</td></tr>");
                } else if ("footer".equalsIgnoreCase(detail[0])) {
                    sb.append("<tr><td class='pname' colspan=3 width='400px'>" +
                              detail[1] + "</td><td>&nbsp;</td></tr>");
                } else {
                    if (detail[0] == null || detail[0].length()<=0) {
                        continue;
                    }
                    sb.append(ROW_START).append(detail[0] + ":").append(
                            ROW_MIDDLE).append(detail[1]).append(ROW_END);
                }
            }
            sb.append(HTML_FOOT);
            return sb.toString();
        }
        else
            return "<html><body><table width=400><tr><td><b>This ETS Question Bank does not contain License Information. "
                      + "However, it does not necessarily mean that it is license free. "
                      +"You must contact the ETS Question Bank provider for your license.</b></td></tr></table></body></html>";
    }

    /**
     * Returns true without asking when the bank is not marked licensed or has no public key.
     * Otherwise each pass shows the key dialog: cancelling returns false, an empty entry shows the
     * dialog again, a key that fails to parse shows an error, and a parsed key needs at least two
     * rows whose first row's second cell contains this bank's id; a key listing other ids shows
     * those ids and asks again.
     */
    public boolean acquireLicense(BankDocument doc)
    {
        BankMetaData bankmetadata = (BankMetaData) doc.getBankMetaData().getValue();

        String publicKey = bankmetadata.getBankpublickey();
        Preferences p = settings.prefs;
        String licenseFromPrefs = p.get(settings.licenseKey+"_"+bankmetadata.getBankid(),"");

        if(bankmetadata.isLicensed()){
            if (publicKey == null)
                return true;
        LicenseDialog licenseDiag = new LicenseDialog(doc);
        boolean success = false;
        while(!success){
            boolean b = DialogUtil.showDialogWithLabel(this, licenseDiag,
                    "ETS License Acquisition", null, null);
            if (!b) {
                return false;
            }
        String data = licenseDiag.getLicenseText();
            String[][] license = null;
        if(data != null && data.length() > 0){
                try {
                    license = FileController.parseLicenseKey(data,
                        publicKey);
                } catch (Exception e) {
                     javax.swing.JOptionPane.showMessageDialog(this, "The License Key that you entered is invalid.", "ETS Alert",
                          javax.swing.JOptionPane.ERROR_MESSAGE);
                }
                if (license != null && license.length > 1) {
                    String bids = license[0][1];
                    if (bids.indexOf(bankmetadata.getBankid()) != -1) {
                        success = true;
                        doc.license = license;
                    // Stored under licenseKey plus an underscore plus the bank id, so each bank
                    // keeps its own key text.
                    p.put(settings.licenseKey + "_" +
                          bankmetadata.getBankid(), data);
                        return true;
                    } else {

                        javax.swing.JOptionPane.showMessageDialog(this, "The License Key that you entered does not support the current Question Bank.\r\n"+
                                "Quesion Bank ID that you are trying to use: "+bankmetadata.getBankid()+"\r\n"+
                                "Question Bank IDs supported by the license: "+bids, "ETS Alert",
                             javax.swing.JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        }
        }
        else return true;



         return false;
    }
}
