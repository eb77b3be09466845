/*
 * Runs one user's session with an HTTP chat server and shows it as a Swing panel: registering on a
 * channel, polling for messages, refreshing the user list and sending messages. Every request is a
 * text record of fields ending in a pipe and CRLF (user id, channel, command, target, text). The
 * record is passed through Codec.encode, URL-encoded into a msg query parameter and fetched with
 * ViewerSupport.fetchUrl; replies are decoded with Codec the same way. The constructor builds the
 * UI and then starts a login thread, a 15-second poll thread and a 5-minute user refresh thread,
 * which share the volatile connected and closed flags with the UI. Incoming messages go to
 * ChatTabPanel, and to a tray popup whose pseudo-links come back through hyperlinkUpdate.
 */
package app.chat.ui;

import app.browser.util.Codec;
import app.browser.util.ViewerSupport;
import app.ui.BankObservable;
import app.ui.ComponentFactory;
import app.ui.ObservingPanel;
import app.ui.ContentType;
import app.ui.review.StudyTabs;
import app.ui.review.ViewerApp;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class ChatConnection extends ObservingPanel implements ActionListener,
        HyperlinkListener {
    /**
     * Holds UserEntry items, and is replaced as a whole by updateUserList on each successful user
     * refresh.
     */
    JList userList = new JList(new UserEntry[]{});
    ArrayList users = new ArrayList();
    JPanel mainPanel = ComponentFactory.createPanel();
    /**
     * userId is userName, an underscore and the local host address; it is the sender field of
     * every request and the prefix openChatWith checks.
     */
    String userName;
    String userId;
    /**
     * channel and channelName both start as the channel code; channelName is sent as the target of
     * the MSGS poll.
     */
    String channel;
    String channelName;
    String serverUrl;
    JButton preferencesButton = ComponentFactory.createLinkButton("Preferences");
    JButton refreshButton = ComponentFactory.createLinkButton("Refresh Users");
    JButton reconnectButton = ComponentFactory.createLinkButton("Reconnect");
    /**
     * Created here but started only at the end of the constructor, after the UI and notifier
     * exist.
     */
    PollThread pollThread = new PollThread();
    JLabel userCountLabel = ComponentFactory.createLabel("0 User(s)");
    ChatTabPanel chatPanel;
    /**
     * The broadcast chat window named "*ALL*_" plus the channel; all system notices are appended
     * here.
     */
    ChatWindow notifier;
    StudyTabs session;

    public static final String SEND_MSG = "sendmsg";
    public static final String REG = "reg";
    public static final String LOGOFF = "logoff";
    public static final String MSGS = "msgs";
    public static final String USERS = "users";
    /**
     * Makes sure the "N users" tray prompt is shown at most once for this connection object.
     */
    private volatile boolean interactPrompted = false;

    /**
     * Starts true, so the poll thread may send MSGS before login finishes; login and any poll
     * failure reset it.
     */
    private volatile boolean connected=true;

    /**
     * Set only by onDetach; once true, the loops end after their current sleep and no further
     * notices or popups are shown.
     */
    private volatile boolean closed=false;

    public ChatConnection(String channelcode, String userName, String sUrl,StudyTabs session) {

        this.session=session;
        this.userName = userName;
        // A null name or the literal text "null" is replaced by "UNK-" plus a timestamp in
        // ddMMMyy-HHmmss form, and the parameter is reassigned so userId uses it too.
        if(userName==null || "null".equalsIgnoreCase(userName.trim())) {
            this.userName = "UNK-"+new SimpleDateFormat("ddMMMyy-HHmmss").format(new Date());
            userName = this.userName;
        }
        // Reconnect stays disabled until a login or poll failure enables it.
        this.reconnectButton.setEnabled(false);
        try{
               this.userId = userName + "_" + InetAddress.getLocalHost().getHostAddress();
        }
        catch(Exception e)
        {
            userId=userName+"_"+"UNKNOWNHOST";
        }
        channel = channelcode;
        channelName = channelcode;
        this.serverUrl = sUrl;

        // The chat panel must exist before layoutComponents adds it and before login writes to
        // notifier.
        chatPanel = new ChatTabPanel(channelcode,this.userId, this);
        notifier = chatPanel.openChat("*ALL*_" + channelcode);

        this.layoutComponents();
        preferencesButton.addActionListener(this);
        refreshButton.addActionListener(this);
        reconnectButton.addActionListener(this);

        userList.addMouseListener(new UserListClickListener(userList));

        // Login runs on its own thread so the constructor never waits on the network; it still
        // takes this object's lock, like every other request method.
        Thread t = new Thread() {
            public void run() {
                login();
            }
        };
        t.start();

        this.pollThread.start();

        // Not a daemon thread, unlike PollThread, so it keeps running until closed is set.
        RefreshThread r = new RefreshThread();
        r.start();


    }

    /**
     * Chat tabs fill the centre, a user column with count label and Refresh button sits on the
     * east, and Preferences and Reconnect run along the bottom.
     */
    private void layoutComponents() {
        this.setLayout(new BorderLayout());
        this.add(chatPanel, BorderLayout.CENTER);

        Dimension d1 = new Dimension(20, 100);
        JScrollPane scroller = new JScrollPane(userList);
        scroller.setPreferredSize(d1);

        JPanel c = new JPanel();
        c.setLayout(new BorderLayout());


        c.add(userCountLabel, BorderLayout.NORTH);
        c.add(scroller);
        c.add(refreshButton, BorderLayout.SOUTH);

        this.add(c, BorderLayout.EAST);


        Box bx = Box.createHorizontalBox();
        bx.add(preferencesButton);
        bx.add(reconnectButton);
        this.add(bx, BorderLayout.SOUTH);
    }

    /**
     * Sends a USERS command with the channel as target and hands the decoded reply to
     * updateUserList; every exception is swallowed, so on failure the list simply keeps its
     * previous contents.
     */
    private synchronized void refreshUsers() {
        StringBuffer sb = new StringBuffer();
        sb.append(this.userId).append("|\r\n");
        sb.append(this.channel).append("|\r\n");
        sb.append(USERS).append("|\r\n");
        sb.append(this.channel).append("|\r\n");
        // The text field gets the filler "xxx", the same as in the REG and MSGS requests.
        sb.append("xxx");
        String data_str = sb.toString();
        String enc = null;
        String resp = null;
        try {
            enc = Codec.encode(data_str.getBytes());
            String url = this.serverUrl + "?msg=" + URLEncoder.encode(enc);
            resp = ViewerSupport.fetchUrl(url);
        	// A null reply leaves the user list and count unchanged.
        	if(resp!=null){
                resp = new String(Codec.decode(resp));
                updateUserList(resp);
            }
        }
        catch (Exception e) {}
    }

    /**
     * Double-clicking one's own entry does nothing: the check is a prefix match of the entry's
     * full id against userId.
     */
    public void openChatWith(UserEntry u) {
        if(u.fullId.startsWith(this.userId)) return;
        chatPanel.openChat(u.fullId);
    }


    /**
     * Refresh and Reconnect run their network calls on new threads so the event thread is not
     * blocked by the fetch.
     */
    public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();
        if (src == refreshButton) {
            Thread t = new Thread() {
                public void run() {
                    refreshUsers();
                }
            };
            t.start();
        } else if (src == preferencesButton) {
            // The setting is stored as the text "true" or "false" with "true" as default;
            // parseMessages reads it again before each popup.
            String b = ViewerSupport.getSetting("chat_shownotif", "true");
            String msg = "Enable Message Received Notifications? (Currently, it is "+("true".equals(b)?"Enabled":"Disabled")+")";
            Object[] options = { "YES", "NO" };
            Object answer = JOptionPane.showInputDialog(ChatConnection.this, msg,
                    "ETS Alert", JOptionPane.INFORMATION_MESSAGE, null,
                    options, "YES");
            // Cancelling the dialog leaves the setting as it was.
            if (answer == null) {
                return;
            } else {
                if (answer.equals("YES")) {
                    ViewerSupport.putSetting("chat_shownotif", "true");
                } else if (answer.equals("NO")) {
                    ViewerSupport.putSetting("chat_shownotif", "false");
                }
            }
        } else if (src == reconnectButton) {
            Thread t = new Thread() {
                public void run() {
                    login();
                }
            };
            t.start();
        }
    }

    /**
     * Sends a SEND_MSG record to toUserId; the server acknowledges with "s", any other non-null
     * reply becomes the SendException message, and a null reply counts as success. The reply is
     * compared as received, without Codec.decode, unlike the other requests.
     */
    public synchronized void sendMessage(String toUserId,	String message) throws SendException {
        /*
            <userid>|
            <channel>|
            <command>|
            <targetuserid>|
            <msgtext>
         */
        StringBuffer sb = new StringBuffer();
        sb.append(this.userId).append("|\r\n");
        sb.append(this.channel).append("|\r\n");
        sb.append(SEND_MSG).append("|\r\n");
        sb.append(toUserId).append("|\r\n");
        sb.append(message);

        String data_str = sb.toString();
        String enc = null;

        String resp = null;
        try {
            enc = Codec.encode(data_str.getBytes());
            String url = this.serverUrl + "?msg=" + URLEncoder.encode(enc);
            resp = ViewerSupport.fetchUrl(url);
        } catch (Exception e) {
            // Encoding and fetch failures are all wrapped into SendException so callers handle one
            // exception type.
            throw new SendException("Unable to get valid response : " + e.getMessage());
        }
        if (resp != null && !resp.trim().equals("s")) {
            throw new SendException(resp);
        }


    }

    public static void main(String[] args) {
        launchWindow();
    }

    /**
     * Opens a standalone frame with one connection; closing it exits the program.
     */
    public static void launchWindow() {
        JFrame f = new JFrame("Main Chat - MMM");
        f.setSize(600, 400);
        ChatConnection c = null;

        c = new ChatConnection("com.example.ets.scbcd.v5","MMM MMM", "http://localhost:8080/ChatServer/ChatServlet",null);

        f.getContentPane().add(c);
        f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        f.setVisible(true);
    }

    /**
     * Sends a REG command; a decoded reply is parsed for queued messages and followed by a user
     * refresh. A null reply or a successful parse sets connected and disables Reconnect, while a
     * decode or parse failure shows the raw reply, clears connected and enables Reconnect. A fetch
     * failure posts a connection notice, and if even that fails a modal error dialog appears.
     */
    private synchronized void login() {

            /*
            <userid>|
            <channel>|
            <command>|
            <targetuserid>|
            <msgtext>
         */
        StringBuffer sb = new StringBuffer();
        sb.append(this.userId).append("|\r\n");
        sb.append(this.channel).append("|\r\n");
        sb.append(REG).append("|\r\n");
        sb.append(this.channel).append("|\r\n");
        sb.append("xxx");

        String data_str = sb.toString();
        String enc = null;

        String resp = null;
        boolean error = false;
        try {
            enc = Codec.encode(data_str.getBytes());
            String url = this.serverUrl + "?msg=" + URLEncoder.encode(enc);
            resp = ViewerSupport.fetchUrl(url);
            if(resp!=null){
                try{resp = new String(Codec.decode(resp));
                parseMessages(resp);
                // refreshUsers is synchronized on the same object, but Java monitors are
                // reentrant, so this nested call does not block.
                refreshUsers();}
                catch(Exception e){
                    error=true;
                    if(!closed) this.notifier.appendMessage("ETS CHAT", "Unable to login to ChatServer. Message from Chat Server : "+resp);
                }
            }
            if(!error){
            connected=true;
            this.reconnectButton.setEnabled(false);
            if(!closed){
                    this.notifier.appendMessage("ETS CHAT", 
                            "Welcome to ETS Community Chat, " + this.userName + "."+ "\r\n"
                            + "Please note that this is a limited feature chat. It does not guarantee message delivery " +
                            "and does not accept messages greater than 500 characters."+ "\r\n"+
                            "----------------------");
                }
            }
            else{
               connected=false;
               this.reconnectButton.setEnabled(true);
             }
        }
        catch (Exception e) {
            connected=false;
            this.reconnectButton.setEnabled(true);
            try{
                if(!closed){
                this.notifier.appendMessage("ETS CHAT", "Unable to connect to ChatServer. This could be because " +
                        " the server is down or you do not have internet access. Please click on Reconnect after some time.");
                }
            }catch(Exception ee){
                JOptionPane.showMessageDialog(this, "Serious problem with Chat System : "+e.getMessage()+"\r\n"+
                        "Please contact support.", "ETS Error Message", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Splits a reply into records of the form sender|channel|command|NNNNNtext, where NNNNN is a
     * five-digit text length, possibly several records back to back. For example
     * "a_1|ch|msg|00005hello": the third pipe is at index 10, chars 11 to 15 give length 5, text
     * is chars 16 to 20, "hello", and end becomes 21, the buffer length, so the loop stops.
     * Replies under 10 characters are ignored.
     */
    private synchronized void parseMessages(String buffer) throws Exception{
            if(closed) return;
            if(buffer==null || buffer.length()<10) return;
            int i1 = -1;
            String from,cha,cmd,msg;
            i1 = buffer.indexOf("|");
            from=null;
            cha=null;
            cmd=null;
            msg=null;


            int len = 0;
            int end = 0;
        int len_len=0;
            String len_str=null;
            int tot_len = buffer.length();
            while (i1 != -1) {
                // Sender, channel and command are trimmed, so CRLF after each pipe is harmless,
                // but the length digits are read untrimmed and must directly follow the third
                // pipe.
                from = buffer.substring(0, i1).trim();
                end = i1 + 1;
                i1 = buffer.indexOf("|", end);
                if (i1 == -1) break;
                cha = buffer.substring(end, i1).trim();
                end = i1 + 1;
                i1 = buffer.indexOf("|", end);
                if (i1 == -1) break;
                cmd = buffer.substring(end, i1).trim();
                len_len=0;
                len=0;
                // a five-digit length field follows the command, then the message text
                if(tot_len >= i1+6) len_len=5;
                if(len_len==5){
                    try{
                        len_str=buffer.substring(i1+1, i1+6);
                        len = Integer.parseInt(len_str);
                        msg=buffer.substring(i1+6,i1+6+len);
                    }
                    catch(Exception e){
                        msg="";
                    }
                }
                else msg="";
                ChatMessage cm = new ChatMessage();
                cm.recipient = cha;
                cm.sender = from;
                cm.command = cmd;
                cm.text = msg;
                this.chatPanel.receiveMessage(cm);
                // A popup appears only while open, with the chat tab not selected and
                // notifications set to "true"; the link carries the sender after the
                // chat_msgreceived_ prefix that hyperlinkUpdate checks for, and the label shows
                // the sender up to its first underscore.
                if(!closed && this.session != null && !this.session.isTabSelected(ContentType.CHAT) && "true".equals((ViewerSupport.getSetting("chat_shownotif", "true"))))
                    ViewerApp.instance.showMessage("<html><span style=\"font-family:verdana;font-size:10px;font-style:bold;color:#191970\"> "+
                        "<a href='http://chat_msgreceived_"+escapeHtml(cm.sender)+"'>"+escapeHtml(ChatTabPanel.handleOf(cm.sender))+" : "+escapeHtml(cm.text)+"</a>"+ 
                        "<br><br><a href='http://chat_disablenotif'>DISABLE CHAT NOTIFICATIONS" +
                        "</a></span></html>", this);
                // Skips past the length field and the text; if nothing remains, parsing stops.
                end = i1 + 6 + len;
                if(tot_len<=end)break;
                // The remainder is rescanned from its start, and any leading line breaks end up in
                // the next sender field, where trim removes them.
                buffer = buffer.substring(end);
                i1 = buffer.indexOf("|");
                tot_len = buffer.length();
            }


    }

    // Escapes server-supplied text before it is placed into notification HTML.
    private static String escapeHtml(String text) {
        if (text == null) return null;
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Handles the pseudo-links in tray popups: the message and user-count links switch to the chat
     * tab via a BankObservable carrying ContentType.CHAT, and the disable link turns notifications off
     * and confirms it. Only ACTIVATED events are acted on.
     */
    public void hyperlinkUpdate(HyperlinkEvent hle) {
        if (hle.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            // String concatenation gives text even when getURL returns null, in which case neither
            // branch matches.
            String s = ""+hle.getURL();
            if(s.startsWith("http://chat_msgreceived_") || "http://chat_interactwithusers".equals(s)){
                BankObservable o = new BankObservable();
                o.setValue(null, ContentType.CHAT);
                this.session.showTab(o, null);
            }
            else if(s.startsWith("http://chat_disablenotif")) {
                ViewerSupport.putSetting("chat_shownotif", "false");
                JOptionPane.showMessageDialog(ChatConnection.this, "Chat Message Notifications are now disabled. To re-enable, go to Chat Tab and click on Preferences.","ETS Alert", JOptionPane.INFORMATION_MESSAGE);
            }

        }
    }

    private synchronized void updateUserList(String users_str) throws Exception {
        if(users_str==null || users_str.length()<10) return;
        String[] nm = users_str.split("\\|");
        String s = null;
        ArrayList names = new ArrayList();
        UserEntry ue = null;
        for (int i = 0; i < nm.length; i++) {
            s = nm[i];
            if (s.trim().length() > 2) {
                ue = new UserEntry(s.trim());
                names.add(ue);
            }
        }
        userList.setListData(names.toArray());
        userCountLabel.setText(names.size() + " User(s)");

        // Prompts once when more than one user is listed, the panel is open and the chat tab is
        // not selected.
        if(!closed && names.size()>1 &&  !this.interactPrompted && this.session != null && !this.session.isTabSelected(ContentType.CHAT)){
            ViewerApp.instance.showMessage("<html><span style=\"font-family:verdana;font-size:10px;font-style:bold;color:#191970\"> "+
                    "<a href='http://chat_interactwithusers'>"+names.size()+" users are using this ETS file at this moment. Click here to interact with them!"+
                    "</a></span></html>",this);
            this.interactPrompted = true;
        }
    }

    /**
     * Observable updates are ignored; the panel reacts only to its own threads and buttons.
     */
    public void update(Observable o, Object arg) { }

    /**
     * Refreshes users every 300000 ms (five minutes), sleeping before the first refresh;
     * exceptions are ignored and closed is only checked between sleeps.
     */
    public class RefreshThread extends Thread{
        public void run(){
            while(!closed){
        try {
            Thread.sleep(300000);
            refreshUsers();
        } catch (Exception e) {
        }
        }
        }
    }

    /**
     * Polls for messages every 15 seconds; as a daemon thread it does not keep the JVM alive on
     * its own.
     */
    class PollThread extends Thread {
        public PollThread() {
            setDaemon(true);
        }

        public void run() {
            while(!closed){
            try {
                Thread.sleep(15000);
                // While disconnected the thread keeps waking but sends nothing until a login sets
                // connected again.
                if(!connected) continue;

                StringBuffer sb = new StringBuffer();
                sb.append(userId).append("|\r\n");
                sb.append(channel).append("|\r\n");
                sb.append(MSGS).append("|\r\n");
                sb.append(channelName).append("|\r\n");
                sb.append("xxx");

                String data_str = sb.toString();
                String enc = null;

                String resp = null;

                enc = Codec.encode(data_str.getBytes());
                String url = serverUrl + "?msg=" + URLEncoder.encode(enc);
                resp = ViewerSupport.fetchUrl(url);
                try{
                    // A null or blank reply means no new messages.
                    if(resp!=null && resp.trim().length()>0){
                        try{resp = new String(Codec.decode(resp));
                        parseMessages(resp);}
                        catch(Exception e){
                            notifier.appendMessage("ETS CHAT", "Unable to login to ChatServer. Message from Chat Server : "+resp);
                            connected=false;
                             reconnectButton.setEnabled(true);
                        }
                }
                }
                catch(Exception e){
                    JOptionPane.showMessageDialog(ChatConnection.this, "Serious problem with Chat System : "+e.getMessage()+"\r\n"+
                        "Please contact support.", "ETS Error Message", JOptionPane.ERROR_MESSAGE);
                    reconnectButton.setEnabled(true);
                    connected=false;
                }
            } catch (Exception e) {
                try{
                    if(!closed) notifier.appendMessage("ETS CHAT", "Unable to connect to ChatServer. This could be because " +
                        " the server is down or you do not have internet access. Please click on Reconnect after some time.");
                }
                catch(Exception ee){
                    JOptionPane.showMessageDialog(ChatConnection.this, "Serious problem with Chat System : "+e.getMessage()+"\r\n"+
                        "Please contact support.", "ETS Error Message", JOptionPane.ERROR_MESSAGE);
                }
                reconnectButton.setEnabled(true);
                connected=false;
            }
            }
        }


    }

    /**
     * Plain holder for one parsed record, handed to ChatTabPanel.receiveMessage; command is kept
     * exactly as the server sent it.
     */
    class ChatMessage {

        public String sender;

        public String recipient;

        public String command;

        public String text;

    }

    /**
     * Wraps a server-side user id; the list shows toString, the part before the first underscore,
     * or "Unknown" when there is none, and a null id leaves displayName null.
     */
    private class UserEntry {

        UserEntry(String fullId) {
            this.fullId = fullId;
            if (fullId == null) {
                return;
            }
            int i = fullId.indexOf("_");
            if (i == -1) {
                displayName = "Unknown";
            } else {
                displayName = fullId.substring(0, i);
            }
        }

        public String toString() {
            return displayName;
        }

        public String fullId;
        public String displayName;
    }

    /**
     * A double click opens a private chat with the user in the cell nearest the click point.
     */
    class UserListClickListener extends MouseAdapter {
        public UserListClickListener(JList list) {
            this.list = list;
        }

        public void mouseClicked(MouseEvent e) {
            if (e.getClickCount() == 2) {
                int index = list.locationToIndex(e.getPoint());
                if (index < 0) return;
                Object item = list.getModel().getElementAt(index);
                list.ensureIndexIsVisible(index);
                openChatWith((UserEntry) item);
            }
        }

        protected JList list;
    }

    /**
     * Only sets closed; a fetch already in progress is not interrupted, and the threads end after
     * their current sleep.
     */
    @Override
    public void onDetach() {
        closed=true;
    }

    /**
     * Puts num_users independent connections in one frame, each starting its own three threads.
     * For 10 users the grid is 10*2/5 = 4 rows by 10*3/5+1 = 7 columns, 28 cells for 10 panels.
     */
    public static void runLoadTest(int num_users){
        JFrame f = new JFrame("Server Load Test");
        int r = num_users*2/5;
        int c = num_users*3/5+1;
        f.getContentPane().setLayout(new GridLayout(r,c));
        f.setSize(800, 600);
        ChatConnection cc=null;
        for(int i=0; i<num_users;i++) {
            cc = new ChatConnection("com.example.ets.scbcd.v5","Test "+i, "http://localhost:8080/ChatServer/ChatServlet",null);
            f.getContentPane().add(cc);
        }
        f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        f.setVisible(true);
    }

    /**
     * Repeatedly waits N seconds, N from 1 to 10, then sends "Random Msg : N" with channel as the
     * target id; send failures are ignored and the loop ends once closed is set.
     */
    public class RandomMessageThread extends Thread{
        public void run(){
            while(!closed){
            try{
                int rand = (int)(Math.random()*10)+1;
                Thread.sleep(rand*1000);
                sendMessage(channel,"Random Msg : "+rand);
            }
            catch(Exception e){
            }
            }
        }
    }
    
}
