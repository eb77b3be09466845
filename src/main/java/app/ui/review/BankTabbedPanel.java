/*
 * Puts four views of a question bank into tabs (distribution, search, authors, bank information)
 * and passes each observer notification on to them. update expects its argument to be the
 * BankDocument. It hands that document to the distribution and search tabs, gives the bank's
 * metadata holder to the info tab and rebuilds the author HTML. setController shares one
 * ItemHandler with the two tabs that accept it.
 */
package app.ui.review;

import app.ui.ComponentFactory;
import app.ui.ItemHandler;
import app.ui.ObservingPanel;
import app.ui.ToughnessReport;
import app.progress.UserDataStore;
import app.bank.Author;
import app.bank.BankDocument;

import java.awt.BorderLayout;
import java.util.Collection;
import java.util.HashMap;
import java.util.Observable;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class BankTabbedPanel extends ObservingPanel {

    JTabbedPane tabs;
    BankInfoPanel bankInfoPanel;
    ToughnessReport distributionPanel;
    QuestionFilterPanel searchPanel;
    AuthorInfoPanel authorPanel;

    public BankTabbedPanel(BankDocument bank, UserDataStore userDataStore) {
        tabs = ComponentFactory.createTabbedPane();
        distributionPanel = new ToughnessReport();
        // Tabs are added in this order, so tab indices 0 to 3 follow it.
        tabs.add("Question Distribuition", distributionPanel);
        searchPanel = new QuestionFilterPanel(bank, userDataStore);
        tabs.add("Question Search", searchPanel);
        authorPanel = new AuthorInfoPanel();
        tabs.add("Author Information", authorPanel);
        bankInfoPanel = new BankInfoPanel();
        tabs.add("Bank Information", bankInfoPanel);
        tabs.setBorder(null);
        setLayout(new BorderLayout());
        add(tabs, BorderLayout.CENTER);
    }

    public void update(Observable o, Object arg) {
        // The argument must be a BankDocument; any other type throws ClassCastException here.
        BankDocument bank = (BankDocument) arg;
        distributionPanel.update(o, bank);
        searchPanel.update(o, bank);
        // The metadata holder goes in the Observable slot and the argument is null, unlike the two
        // calls above.
        bankInfoPanel.update(bank.getBankMetaData(), null);
        authorPanel.showAuthors(bank);
    }

    @Override
    public void setController(ItemHandler controller) {
        // The controller field comes from ObservingPanel. The author and bank-information tabs
        // never receive it.
        this.controller = controller;
        distributionPanel.setController(controller);
        searchPanel.setController(controller);
    }

    public class AuthorInfoPanel extends JPanel {

        JEditorPane authorPane;

        public AuthorInfoPanel() {
            authorPane = ComponentFactory.createHtmlEditorPane();
            setLayout(new BorderLayout());
            add(authorPane);
        }

        /**
         * Rebuilds the whole page on each call: a fixed stylesheet, then each author's otherinfo
         * followed by <br>, centred. Admins and authors with null otherinfo are skipped. otherinfo
         * is appended as HTML, so any markup in it is rendered.
         */
        public void showAuthors(BankDocument doc) {
            StringBuffer tempBuffer = new StringBuffer();
            tempBuffer.append("<html>"
                    + "  <head>"
                    + "    <style type='text/css'>"
                    + "      <!--"
                    + "       .idx { font-weight: bold; font-family: Verdana; text-align: left; color: Gray; font-size: 9px } a.qid { text-decoration: none } .heading { border: thin dotted Black } .title { font-weight: bold; font-family: Verdana; text-align: left; color: black; font-size: 9px } .dt { font-weight: bold; font-family: Verdana; text-align: right; color: Maroon; font-size: 9px } .data { font-family: Verdana; text-align: left; color: black; width: 100%; font-size: 9px } .qid { font-weight: bold; font-family: Verdana; text-align: left; color: Blue; font-size: 9px } .section { font-weight: bold; font-family: Verdana; text-align: left; color: #006400; font-size: 9px } a.editanddelete { text-align: right; text-decoration: none } .editanddelete { font-family: Verdana; text-align: right; color: Blue; font-size: 9px } "
                    + "--> "
                    + "</style> </head> <body width=\"100%\" bgcolor=\"#FFFFFF\"> <center>");
            // The authors holder's value must be a HashMap keyed by String. Its values iterate in
            // no defined order, so the author order on screen is not fixed.
            HashMap<String,Author> authors = (HashMap)doc.getAuthors().getValue();
            Collection<Author> aset = authors.values();
            for(Author auth : aset){
                if(auth.isAdmin()){
                    continue;
                }
                if(auth.getOtherinfo() == null)
                    continue;
                tempBuffer.append(auth.getOtherinfo()+ "<br>");
            }
            tempBuffer.append("</center>  </body> </html>");
            // The content type is set before setText, so the text is parsed as HTML.
            authorPane.setContentType("text/html");
            authorPane.setText(tempBuffer.toString());
            authorPane.setEditable(false);
        }
    }
}
