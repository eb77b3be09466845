/*
 * Renders a bank document's counts as an HTML table with sections as rows and toughness levels as
 * columns, and rebuilds it each time an observed subject passes a BankDocument to update.
 * buildReport reads three maps from the document: levels and sections keyed by Integer, and the
 * info matrix keyed by strings. Each cell shows the matrix count for its section and level, and
 * each row ends with its sum. A closing row shows the per-level totals stored in the matrix
 * itself, followed by their grand total.
 */
package app.ui;

import java.awt.BorderLayout;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Observable;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

import app.bank.BankDocument;
import app.bank.Section;
import app.bank.ToughnessLevel;

// Shows the info matrix of a bank document as an HTML table of sections by toughness levels.
public class ToughnessReport extends ObservingPanel{

    /**
     * Holds the last HTML produced by update; it is kept after being shown.
     */
    String html;
    JEditorPane editor = ComponentFactory.createHtmlEditorPane();

    public ToughnessReport() {

        super();
        setLayout(new BorderLayout());
        JScrollPane pane = ComponentFactory.createScrollPane(editor);
        add(pane, BorderLayout.CENTER);
        pane.setBorder(null);
    }

    /**
     * o must be a BankDocument, or the cast fails. On each call the editor is reset to read-only
     * HTML before the new text replaces the old.
     */
    public void update(Observable subject, Object o) {

        html = buildReport((BankDocument) o);
        editor.setEditable(false);
        editor.setContentType("text/html");
        editor.setText(html);
    }

    public String buildReport(BankDocument document) {
        // range is the number of levels, and it sets the colspan of the divider rows to range * 2
        // + 3; for example, 3 levels give colspan 9.
        HashMap hashLevels = (HashMap) document.getToughnessLevels().getValue();
        int range = hashLevels.size();
        HashMap hashTab = (HashMap) document.getSections().getValue();
        HashMap hashTrb = (HashMap) document.getInfomatrix().getValue();
        // The TreeSets sort level keys and section keys in ascending order, so columns and rows
        // follow key order rather than map order.
        SortedSet setLevels = new TreeSet(hashLevels.keySet());
        SortedSet titles = new TreeSet(hashTab.keySet());
        // Key -1 is always added. If no section is stored under -1, this yields an extra row
        // labelled " --- ", and that row's cells read matrix keys that begin with "-1_".
        titles.add(new Integer(-1));
        StringBuffer buffer = new StringBuffer(HEADER_HTML);
        int total = 0;
        buffer.append("<tr " +
              "bgcolor='#FFFFFF'><td class='empty'>&nbsp;</td><td class='corner'>" +
                document.getToughnessLabel() + " &#8594" + "<br>"+
                document.getSectionLabel() + " &#8595" +
                "</td><td class='empty'></td>");
        for (Iterator iterator = setLevels.iterator(); iterator.hasNext(); ) {
            Integer entry = (Integer)iterator.next();
            buffer.append("<td nowrap class='toughtitle'>" + ((ToughnessLevel)hashLevels.get(entry)).getName() + "</td><td class='empty'>&nbsp;&nbsp;</td>");
        }
        buffer.append("<td class='corner'>Total</td><td class='empty'>&nbsp;</td></tr>" +
                "<tr " +
                " bgcolor='#FFFFFF'>" +
                "<td class='empty'></td><td colspan=" + (range * 2 + 3) + "><hr></td></tr>");

        for (Iterator iterator = titles.iterator(); iterator.hasNext(); ) {
            Integer son = (Integer)iterator.next();
            Section section = (Section) hashTab.get(son);
            if (section == null)
                buffer.append("<tr " +
                        "bgcolor='#FFFFFF'><td class='empty'>&nbsp;</td><td nowrap class='sectitle'>" + " --- " + "<td class='empty'>&nbsp;&nbsp;</td>");
            else
                buffer.append("<tr " +
                        "bgcolor='#FFFFFF'><td class='empty'>&nbsp;</td><td nowrap class='sectitle'>" + section.getName() + "<td class='empty'>&nbsp;&nbsp;</td>");
            int subtotal = 0;
            for (Iterator iterator2 = setLevels.iterator(); iterator2.hasNext(); ) {
                Integer entry = (Integer)iterator2.next();
                // A cell key joins the section key and the level key with an underscore; for
                // example, section 2 and level 5 read "2_5". A missing key counts as 0.
                String key = son+"_"+entry;
                Integer count = (Integer)hashTrb.get(key);
                if (count == null) count = new Integer(0);
                subtotal+=count.intValue();
                buffer.append("<td class='regular'>" + count+ "</td>" + "<td class='empty'></td>");
            }
            // subtotal is the sum of the cells just written for this row.
            buffer.append("<td class='regular'>"+subtotal+"</td></tr>");
        }
        buffer.append("<tr " +
                " bgcolor='#FFFFFF'><td class='empty'>&nbsp;</td><td colspan=" + (range * 2 + 3) + "><hr></td></tr>" +
                "<tr " +
                "bgcolor='#FFFFFF'><td class='empty'>&nbsp;</td><td class='sectitle'>Total</td><td class='empty'>&nbsp;&nbsp;</td>");
        // Column totals are not summed from the rows. They come from matrix keys made of "_" plus
        // the level key, such as "_5", with 0 when the key is absent, so they equal the row sums
        // only if the document stores them that way.
        for (Iterator iterator = setLevels.iterator(); iterator.hasNext(); ) {
            Integer entry = (Integer)iterator.next();
            int val = ( hashTrb.get("_"+entry)==null?0:((Integer) hashTrb.get("_"+entry)).intValue() );
            buffer.append("<td class='regular'>"+val+ "</td><td class='empty'></td>");
            total+= val;
        }
        // total is the sum of the stored column totals. The closing tags end both nested tables
        // that HEADER_HTML opens.
        buffer.append("<td class='sectitle'>" + total + "</td></tr>" +
                "</table></td></tr></table></body></html>");
        return buffer.toString();
    }

    /**
     * Opens an outer one-cell table with a dark background and cellpadding 1, which appears as a
     * thin border around the inner white table that buildReport fills.
     */
    static String HEADER_HTML =
        "<html><head><style type='text/css'>" +
            ".toughtitle{ font-family: Verdana; font-size: 10px; text-align: left; color: #006400; font-weight: bold;}" +
            ".sectitle{ font-family: Verdana; font-size: 10px; text-align: left; color: black; font-weight: bold;}" +
            ".regular{ font-family: Verdana; font-size: 10px; text-align: center; color: Gray; font-weight: bold;}" +
            ".corner{ font-family: Verdana; font-size: 10px; text-align: center; color: maroon; font-weight: bold;}" +
            "</style></head>" +
            "<body bgcolor='#FFFFFF'><table border='0' cellspacing='0' cellpadding='1' bgcolor='#000066'><tr  bgcolor=\"#000066\"> " +
            "<td bgcolor=\"#000066\">" +
            "<table width='100%' border='0' cellspacing='0' cellpadding='0' bgcolor='#FFFFFF'>";

    /**
     * Loads a document from a file path, waits five seconds, and then prints the generated HTML to
     * standard output.
     */
    public static void main(String args[]) throws Exception{
        BankDocument document;
        document = new BankDocument("C:\\temp\\scmad.ets", false, null, 2, 0);
        Thread.sleep(5000);
        System.out.println(new ToughnessReport().buildReport(document));
    }
}
