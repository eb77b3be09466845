/*
 * Shows a borderless modal confirmation window centred over its owner and blocks the caller until
 * OK or Cancel is clicked. A static show method builds an instance whose constructor wires both
 * buttons to its own actionPerformed, then builds and packs a JWindow through createWindow, shows
 * it and waits. On the event dispatch thread it first enters a SecondaryLoop so events keep being
 * dispatched while the caller is parked; on any other thread it waits on a private monitor.
 * actionPerformed records the choice, disposes the window, sets the closed flag, exits the loop
 * and notifies the monitor, after which the show method returns the recorded choice.
 */
package app.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Point;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JWindow;

import app.browser.util.AppPrefs;
import app.browser.util.ViewerSupport;

/**
 * A modal dialog window where the user has to click ok/cancel.
 * This class displays the dialog on top of its parent rather than as a separate
 * window that can be moved around independently. (move it around the parent).
 */
public class ConfirmDialog implements ActionListener {

	/**
	 * Written by actionPerformed before closed is set; the show methods read it only after closed
	 * is true, so it stays false unless OK was clicked.
	 */
	private boolean confirmed = false;
	private JButton okButton = ComponentFactory.createLinkButton("OK");
	/**
	 * Both buttons share this object as listener, and actionPerformed treats any source other than
	 * okButton as Cancel.
	 */
	private JButton cancelButton = ComponentFactory.createLinkButton("Cancel");
	private JPanel buttonPanel;
	private JComponent content;
	/**
	 * Assigned by the show methods right after createWindow returns and disposed by
	 * actionPerformed when either button is clicked.
	 */
	private JWindow dialog;
	/**
	 * Stays null unless a title was given, and createWindow adds the NORTH label only when it is
	 * non-null.
	 */
	private JLabel messageLabel;
	static AppPrefs settings = ViewerSupport.settings;
	
	/**
	 * Monitor used to wait until the dialog is closed.
	 */
	private Object lock = new Object();
	/**
	 * Guarded by lock: set in actionPerformed and tested in the show methods' wait loop, so a
	 * notify that arrives before the caller starts waiting is not lost and spurious wakeups simply
	 * wait again.
	 */
	private boolean closed = false;
	/**
	 * Created only when a show method runs on the event dispatch thread; otherwise it stays null,
	 * which is why actionPerformed checks it before calling exit.
	 */
	private SecondaryLoop loop;
	
	
	/**
	 * Private constructor. 
	 * @param content The main component that will be displayed between the title at the top and the ok/cancel buttons at the bottom.
	 */
	private ConfirmDialog(JComponent content) {
		// A null title means no label is created, so createWindow leaves the NORTH area empty.
		this(content,null);
	}
	
	private ConfirmDialog(JComponent content, String title) {
		if(title!=null) messageLabel = ComponentFactory.createLabel(title);
		this.content = content;
		buttonPanel = ComponentFactory.createPanel();
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		
		// Lets the keyboard trigger the buttons through the O and C keys together with the
		// look-and-feel's mnemonic modifier.
		okButton.setMnemonic('O');
		cancelButton.setMnemonic('C');
	}
	
	/**
	 * Displays a modal dialog window containing the given component.
	 * @param content The content may contain a title e.g. JLabel. The title must be composed within the content.
	 * @param image The background image. Can be null.
	 * @return true if OK was clicked
	 */
	public static boolean showDialog(Window parent, JComponent content, Image image) {
		final ConfirmDialog dlg = new ConfirmDialog(content);
		final JWindow window = dlg.createWindow(parent,image);
		dlg.dialog = window;
		
		// The overridden setVisible in createWindow centres the window on its owner before it
		// appears.
		window.setVisible(true);
		// A plain wait here would stop all painting and input, including the click that ends the
		// dialog; the secondary loop blocks this call but keeps dispatching events until
		// actionPerformed calls exit.
		if(EventQueue.isDispatchThread()) {
			dlg.loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
			dlg.loop.enter();
		}
		// When the secondary loop has returned, closed is already true and this block falls
		// straight through; off the dispatch thread this is where the caller actually blocks until
		// notify.
		synchronized (dlg.lock) {
			try {
				while(!dlg.closed) dlg.lock.wait();
			}catch(Exception e) {
				
			}
		}
		return dlg.confirmed;
	}
	
	/**
	 * Displays a modal dialog window containing the given 
	 * component. The title is displayed separately at the top.
	 * @param image Not used; the dialog is shown without a background image.
	 * @return true if OK was clicked
	 */
	public static boolean showDialogWithTitle(Window parent, JComponent content, Image image, String title) {
		// The title becomes a separate label that createWindow places above the content.
		final ConfirmDialog dlg = new ConfirmDialog(content,title);
		
		final JWindow window = dlg.createWindow(parent,null);
		dlg.dialog = window;
		window.setVisible(true);
		if(EventQueue.isDispatchThread()) {
			dlg.loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
			dlg.loop.enter();
		}
		synchronized (dlg.lock) {
			try {
				while(!dlg.closed) dlg.lock.wait();
			}catch(Exception e) {
				
			}
		}
		return dlg.confirmed;
	}
	
	/**
	 * Both branches dispose the window first, then under the lock set closed, end the secondary
	 * loop if one exists and wake the waiting caller.
	 */
	public void actionPerformed(ActionEvent e) {
		if(e.getSource()==okButton) { 
			setConfirmed(true);
			dialog.dispose();
			synchronized(lock) {
				try{
					// closed must be set before exit and notify, because both waiting paths
					// re-check it as soon as they resume.
					closed = true;
					if(loop!=null) loop.exit();
					lock.notify();
				}catch(Exception ex) {
					
				}
			}
		} else {
			setConfirmed(false);
			dialog.dispose();
			synchronized(lock) {
				try{
					closed = true;
					if(loop!=null) loop.exit();
					lock.notify();
				}catch(Exception ex) {
					
				}
			}
		}
	}
	
	public boolean isConfirmed() {
		return confirmed;
	}

	public void setConfirmed(boolean confirmed) {
		this.confirmed = confirmed;
	}

	/**
	 * Lays out the title, content and buttons in a BorderLayout with 5-pixel gaps inside a
	 * black-bordered panel; a non-null image switches to ImagePanel and makes the children
	 * transparent so the picture shows through.
	 */
	private JWindow createWindow(Window parent, Image image) throws HeadlessException {
		final JWindow window = new JWindow(parent) {
			public void setVisible(boolean b) {
				if(b) {
					Dimension ownerSize = getOwner().getSize();
					Point ownerLoc = getOwner().getLocation();
					Dimension mySize = getSize();
					// Uses the packed size, so the window is centred. Example: owner at (100,50)
					// sized 800x600 and window 300x200 gives (100+250, 50+200) = (350,250).
					setLocation(ownerLoc.x+(ownerSize.width-mySize.width)/2,ownerLoc.y+(ownerSize.height-mySize.height)/2);
					toFront();
				}
				super.setVisible(b);
			}
		};
		
		// Pressing Enter anywhere in the window activates OK.
		window.getRootPane().setDefaultButton(okButton);
		Container top = window.getContentPane();
		BorderLayout borderLayout = new BorderLayout();
		borderLayout.setVgap(5);
		borderLayout.setHgap(5);
		JPanel panel = null;
		if(image!=null){
			panel = new ImagePanel(image);
		}else{
			panel = new JPanel();
		}
		panel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
		panel.setLayout(borderLayout);
		top.add(panel,BorderLayout.CENTER);
		if(messageLabel!=null) {
			panel.add(messageLabel, BorderLayout.NORTH);
			if(image!=null) messageLabel.setOpaque(false);
		}
		panel.add(content,BorderLayout.CENTER);
		panel.add(buttonPanel,BorderLayout.SOUTH);
		// The one-space labels in EAST and WEST act as side padding around the content.
		JLabel jlabel = new JLabel(" ");
		JLabel jlabel2 = new JLabel(" ");
		panel.add(jlabel,BorderLayout.EAST);
		panel.add(jlabel2,BorderLayout.WEST);
		if(image!=null) {
			buttonPanel.setOpaque(false);
			content.setOpaque(false);
			jlabel.setOpaque(false);
			jlabel2.setOpaque(false);
		}
		// Packing here gives the window a real size before setVisible centres it.
		window.pack();
		return window;
	}
	
	
	
	/**
	 * Manual check: shows a form of fields, check box and combo boxes in the dialog over an empty
	 * frame, then prints the result and the entered values once the call returns.
	 */
	public static void demo(String[] args) {
		JFrame frame = new JFrame();
		frame.setSize(400,400);
		frame.setVisible(true);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		final JTextField jtf = new JTextField();
		final JCheckBox jcb = new JCheckBox("CheckBox");
		final JComboBox jco = new JComboBox(new String[]{"AAA","BBB","CCC","DDD"});
		final JPanel panel = new JPanel();
		Box jbox = new Box(BoxLayout.X_AXIS);
		jbox.add(new JLabel("asdf"));
		jbox.add(new JLabel(" "));
		jbox.add(new JLabel("asdf"));
		jbox.add(new JLabel(" "));
		jbox.add(new JLabel("asdf"));
		jbox.add(new JLabel(" "));jbox.add(new JLabel("asdf"));
		jbox.add(new JLabel(" "));
		jbox.add(new JLabel("asdf"));
		jbox.add(new JLabel(" "));
		jbox.add(new JLabel("asdf"));
		jbox.add(new JLabel(" "));
		panel.add(jbox);
		Box jboxv = new Box(BoxLayout.Y_AXIS);
		jboxv.add(new JLabel("asdf"));
		jboxv.add(new JLabel(" "));
		jboxv.add(jtf);
		jboxv.add(jcb);
		jboxv.add(jco);
		jboxv.add(new JLabel("asdf"));
		jboxv.add(new JLabel(" "));
		jboxv.add(new JLabel("asdf"));
		jboxv.add(new JLabel(" "));
		
		JLabel lab = new JLabel("<html><a href=''>Text</a></html>");
		panel.add(lab);
		panel.add(jboxv);
		JComboBox cbx = new JComboBox(new String[]{"AAA","BBB","CCC"});
		panel.add(cbx);
		cbx.setMaximumRowCount(4);
		
		// Blocks until a button is clicked, so the prints below see the values as the user left
		// them.
		boolean yes = showDialog(frame,panel,null);
		System.out.println(yes);
		
		System.out.println(jtf.getText()+" "+jcb.isSelected()+" "+jco.getSelectedItem());
		System.out.println(cbx.getSelectedItem());
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent we){
				System.out.println(jtf.getText()+" "+jcb.isSelected()+" "+jco.getSelectedItem());
				
			}
		});
	}

	/**
	 * Manual check of the image variant: the content panel is sized to the loaded picture, so the
	 * packed dialog matches it, and ImagePanel stretches the picture behind transparent HTML text
	 * and a text area.
	 */
	public static void demoWarning(String[] args) {
		ImageIcon iia = new ImageIcon("c:\\temp\\warning.jpg");
		JFrame frame = new JFrame();
		frame.setSize(400,400);
		frame.setLocation(300, 300);
		frame.setVisible(true);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		JEditorPane jtf = new JEditorPane();
		jtf.setContentType("text/html");
		jtf.setEditable(false);
		jtf.setOpaque(false);
		String text = "";
		text+="<html><table width=500><tr><td><br><br><br><br><br><br>This question bank is claimed to be provided by " +
				"WWW.VENDOR.EXAMPLE<br> However, you should authenticate this claim by downloading their public key " +
				"from <a href='http://www.vendor.example/asdf.asdf.asdf.txt'>http://www.vendor.example/asdf.asdf.asdf.txt</a>" +
				" and pasting it below.</td></td></table></html>";
		jtf.setText(text);
		JTextArea jta = new JTextArea(5, 50);
		JPanel panel= new JPanel();
		panel.setLayout(new BorderLayout());
		panel.add(jtf,BorderLayout.NORTH);
		panel.add(jta,BorderLayout.CENTER);
		panel.setPreferredSize(new Dimension(iia.getIconWidth(), iia.getIconHeight()));
		
		boolean yes = showDialog(frame,panel,iia.getImage());
		System.out.println(yes);
	}
	
	/**
	 * Draws its image stretched to the full panel size; because the panel is not opaque,
	 * super.paintComponent does not fill a background over the picture.
	 */
	class ImagePanel extends JPanel {
		Image image = null;
		public ImagePanel(Image image){
			setOpaque(false);
			this.image = image;
		}
		public void paintComponent(Graphics g){
			if(image!=null){
				g.drawImage(image, 0, 0,getWidth(), getHeight(), null);
			}
			super.paintComponent(g);
		}
	}
}
