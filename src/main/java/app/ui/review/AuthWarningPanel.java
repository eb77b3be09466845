/*
 * Builds a panel that warns that a question bank claims to come from the company URL in its
 * metadata. It asks the user to paste that company's public key into a text area. The key page
 * address is derived from the URL and the bank id. The HTML warning sits in a read-only,
 * transparent editor pane above a five-row, 65-column area, and keyArea holds whatever the user
 * pastes.
 */
package app.ui.review;

import app.ui.ComponentFactory;
import app.ui.ConfirmDialog;
import app.bank.BankDocument;
import app.bank.BankMetaData;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class AuthWarningPanel extends JPanel {

    BankDocument bank;
    JTextArea keyArea;

    public AuthWarningPanel(BankDocument doc, Image warningImage) {
        bank = doc;
        BankMetaData metaData = (BankMetaData)bank.getBankMetaData().getValue();
        // Only the literal suffix is lowercased, because toLowerCase binds to the string literal.
        // The URL and bank id keep their case: URL "site" with id "B7" gives
        // "site/B7.publickey.html".
        String location = metaData.getCompanyurl() + "/" + metaData.getBankid() + ".publickey.html".toLowerCase();
        if(!location.startsWith("htt"))
            location = "http://" + location;
        JEditorPane warning = ComponentFactory.createHtmlEditorPane();
        warning.setContentType("text/html");
        warning.setEditable(false);
        warning.setOpaque(false);
        // Metadata values pass through escapeHtml, so characters such as < or quotes show as text
        // instead of being parsed as markup or ending the href attribute.
        String warningString = "<html><table width=550><tr><td><br><br><br><span style=\"font-size:9px;font-family:verdana\">"
                + "This question bank is claimed to be provided by <span style='color:red'>" + escapeHtml(metaData.getCompanyurl())
                + "</span>" + "<br> However, you should authenticate this claim "
                + "by downloading their public key from <a href='" + escapeHtml(location) +"'>" + escapeHtml(location) +  "</a> and pasting it below. This needs to be done only once."
                + "</span>" + "</td></td></table></html>";
        warning.setText(warningString);
        keyArea = ComponentFactory.createTextArea();
        keyArea.setRows(5);
        keyArea.setColumns(65);
        setLayout(new BorderLayout());
        add(warning, BorderLayout.NORTH);
        add(keyArea, BorderLayout.CENTER);
        setPreferredSize(new Dimension(575, 192));
    }

    private static String escapeHtml(String text) {
        // String.valueOf turns null into the text "null", so a missing value prints as that word
        // instead of throwing.
        String s = String.valueOf(text);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Five characters become entities. For example, a<b&"c" becomes
            // a&lt;b&amp;&quot;c&quot;.
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    public static void main(String args[]) {
        Image img = ComponentFactory.loadImageBlocking("authwarning.jpg");
        JFrame frame = new JFrame();
        frame.setSize(400, 400);
        frame.setLocation(300, 300);
        frame.setVisible(true);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        AuthWarningPanel awp = new AuthWarningPanel(null, img);
        // Shows the panel through ConfirmDialog and prints the boolean that showDialog returns.
        boolean okSelected = ConfirmDialog.showDialog(frame, awp, img);
        System.out.println(okSelected);
    }
}
