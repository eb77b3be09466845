/*
 * Wraps any component in a modal OK/Cancel dialog and reports whether OK was pressed. Each static
 * show method creates a one-off instance, builds the dialog with createDialog and calls
 * setVisible, which blocks because the dialog is modal. OK, Cancel or closing the window sets
 * confirmed and disposes the dialog, which ends setVisible, and the flag is then returned. Both
 * methods share the stored window position under the preference keys inputgetter_x and
 * inputgetter_y, so a dialog reopens where the last one was left.
 */
package app.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;

import app.browser.util.AppPrefs;
import app.browser.util.ViewerSupport;

/**
 * Each instance serves exactly one dialog; the caller reads the body component's fields itself
 * once the method returns.
 */
public class DialogUtil implements ActionListener {
	private JButton okButton = ComponentFactory.createLinkButton("OK");
	private JButton cancelButton = ComponentFactory.createLinkButton("Cancel");

	private JComponent body;
	private boolean confirmed = false;
	private JPanel buttonPanel;
	private JDialog dialog;
	private JLabel messageLabel;
	/**
	 * Preferences store shared by all dialogs, used only for the remembered x and y position.
	 */
	static AppPrefs settings = ViewerSupport.settings;

	private DialogUtil(JComponent body) {
		this(body, null);
	}

	/**
	 * A non-null label becomes a message line placed above the body; with null, no north component
	 * is added.
	 */
	private DialogUtil(JComponent body, String label) {
		if (label != null) {
			this.messageLabel = ComponentFactory.createLabel(label);
		}
		this.body = body;
		buttonPanel = ComponentFactory.createPanel();
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);

		//Either add an actionlistener to each button or use a common actionlistener to check the source and act accordingly.
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		//setting mnemonics
		okButton.setMnemonic('O');
		cancelButton.setMnemonic('C');
	}

	/**
	 * Displays a dialog with the given component and a title. The dialog is modal to the parentFrame or its ancestor.
	 * The ok button receives the 'Enter' keyboard event.
	 *
	 * @param parentComponent The component relative to which the dialog is displayed.
	 * @param body            the Component to display inside the dialog.
	 * @param title           The title for the dialog.
	 * @return true if the ok button is pressed, false otherwise.
	 */
	public static boolean showDialog(Component parentComponent, JComponent body, String title, Component locRelativeTo) {
		// ig.dialog must be assigned before setVisible, because actionPerformed disposes the
		// dialog through that field. The position is saved every time, even when the dialog was
		// placed relative to a component.
		DialogUtil ig = new DialogUtil(body);
		JDialog dialog = ig.createDialog(parentComponent, title, locRelativeTo);
		ig.dialog = dialog;
		dialog.setVisible(true);
		settings.prefs.putInt("inputgetter_x", dialog.getX());
		settings.prefs.putInt("inputgetter_y", dialog.getY());
		return ig.confirmed;
	}

	/**
	 * Displays a dialog with the given component and a title. The dialog is modal to the parentFrame.
	 * The ok button receives the 'Enter' keyboard event.
	 *
	 * @param parentFrame The frame to which the dialog is modal
	 * @param body        the Component to display inside the dialog.
	 * @param title       The title for the dialog.
	 * @return true if the ok button is pressed, false otherwise.
	 */
	public static boolean showDialogWithLabel(Component parentFrame, JComponent body, String title, String label, Component locRelativeTo) {
		DialogUtil ig = new DialogUtil(body, label);
		JDialog dialog = ig.createDialog(parentFrame, title, locRelativeTo);
		// Repositions after createDialog. With no reference component, the stored position is used
		// with a fallback of 10,10 instead of the -1 sentinel, so it never centres on the main
		// frame. The position is saved only in that case, so dialogs placed relative to a
		// component leave the stored spot untouched.
		if (locRelativeTo != null) {
			dialog.setLocationRelativeTo(locRelativeTo);
		} else {
			dialog.setLocation(ComponentFactory.clampToScreen(settings.prefs.getInt("inputgetter_x", 10), settings.prefs.getInt("inputgetter_y", 10)));
		}
		ig.dialog = dialog;
		dialog.setVisible(true);
		if (locRelativeTo == null) {
			settings.prefs.putInt("inputgetter_x", dialog.getLocation().x);
			settings.prefs.putInt("inputgetter_y", dialog.getLocation().y);
		}
		return ig.confirmed;
	}

	/**
	 * Any source other than the OK button counts as cancel. dispose() closes the modal dialog and
	 * lets the waiting show method return.
	 */
	public void actionPerformed(ActionEvent ae) {
		if (ae.getSource() == okButton) {
			setConfirmed(true);
			dialog.dispose();
		} else {
			setConfirmed(false);
			dialog.dispose();
		}
	}

	public boolean isConfirmed() {
		return confirmed;
	}

	public void setConfirmed(boolean confirmed) {
		this.confirmed = confirmed;
	}

	/**
	 * Creates and returns a dialog instance that contains other necessary components like the buttonpanel.
	 *
	 * @param parentComponent The component over which the dialog will be displayed. The dialog will be modal to the window containing this component
	 *                        or its ancestor.
	 * @param title           The title of the dialog.
	 * @return The configured dialog.
	 * @throws HeadlessException
	 */
	private JDialog createDialog(Component parentComponent, String title, Component locationRelativeTo) throws HeadlessException {
		// getWindowFor returns only a Frame, a Dialog or JOptionPane's root frame, so the cast in
		// the else branch holds. Making OK the default button means Enter confirms the dialog.
		final JDialog dialog;

		Window window = DialogUtil.getWindowFor(parentComponent);
		if (window instanceof Frame) {
			dialog = new EscapeCloseDialog((Frame) window, title, true);
		} else {
			dialog = new EscapeCloseDialog((Dialog) window, title, true);
		}

		//Catches 'Enter' keypresses (on supported Look and Feels like Metal, Nimbus etc).
		dialog.getRootPane().setDefaultButton(okButton);

		Container contentPane = dialog.getContentPane();
		if (messageLabel != null) {
			contentPane.add(messageLabel, BorderLayout.NORTH);
		}

		contentPane.add(body, BorderLayout.CENTER);
		contentPane.add(buttonPanel, BorderLayout.SOUTH);

		dialog.setResizable(true);
		// This runs before pack(), because pack makes the dialog displayable and setUndecorated is
		// then no longer allowed. It drops the native frame when the look and feel paints its own
		// decorations.
		if (JDialog.isDefaultLookAndFeelDecorated()) {
			boolean supportsWindowDecorations = UIManager.getLookAndFeel().getSupportsWindowDecorations();
			if (supportsWindowDecorations) {
				dialog.setUndecorated(true);
			}
		}
		dialog.pack();

		// -1 means no stored position, and a failed preferences read leaves it at -1. The dialog
		// centres on the main viewer frame only when both coordinates are -1; otherwise the stored
		// point, for example 1900,1200 on a smaller screen, is passed through clampToScreen.
		int loc_x = -1, loc_y = -1;
		try {
			loc_x = settings.prefs.getInt("inputgetter_x", -1);
			loc_y = settings.prefs.getInt("inputgetter_y", -1);
		} catch (Exception ex) {

		}
		if (locationRelativeTo == null) {
			if (loc_x == -1 && loc_y == -1) {
				dialog.setLocationRelativeTo(ViewerFrame.instance);
			} else {
				dialog.setLocation(ComponentFactory.clampToScreen(loc_x, loc_y));
			}
		} else {
			dialog.setLocationRelativeTo(locationRelativeTo);
		}


		// Closing from the title bar counts as cancel, so confirmed is false.
		dialog.addWindowListener(new WindowAdapter() {
			private boolean closed = false;

			public void windowClosing(WindowEvent e) {
				setConfirmed(false);
				dialog.dispose();
			}
		});

		return dialog;
	}

	/**
	 * Returns the parent Window of a component.
	 *
	 * @param component The component whose parent Window is need to get
	 * @return The parent Window of the passed component
	 * @throws HeadlessException
	 */
	public static Window getWindowFor(Component component) throws HeadlessException {
		// Walks up getParent() until it reaches a Frame or Dialog. For example, a text field
		// inside a panel in a JFrame yields that JFrame, and a null component or a chain with no
		// such window yields JOptionPane's root frame.
		if (component == null) {
			return JOptionPane.getRootFrame();
		} else if ((component instanceof Frame) || (component instanceof Dialog)) {
			return (Window) component;
		}
		return getWindowFor(component.getParent());
	}

	/**
	 * Demo: shows a mixed panel and prints the result and field values after the modal call
	 * returns. The frame's window listener prints them again when the frame closes.
	 */
	public static void main(String args[]) {
		JFrame f = new JFrame();
		f.setSize(400, 400);
		f.setVisible(true);
		final JTextField jtf = new JTextField();
		final JCheckBox jcb = new JCheckBox("CheckBox");
		final JComboBox jcomboBox = new JComboBox(new String[]{"AAA", "BBB", "CCC", "DDD"});
		JPanel panel = new JPanel();
		Box topBox = new Box(BoxLayout.X_AXIS);
		topBox.add(new JLabel("asdf"));
		topBox.add(new JLabel(" "));
		topBox.add(new JLabel("asdf"));
		topBox.add(new JLabel(" "));
		topBox.add(new JLabel("asdf"));
		topBox.add(new JLabel(" "));
		topBox.add(new JLabel("asdf"));
		topBox.add(new JLabel(" "));
		topBox.add(new JLabel("asdf"));
		topBox.add(new JLabel(" "));
		topBox.add(new JLabel("asdf"));
		topBox.add(new JLabel(" "));

		panel.add(topBox);

		Box test = new Box(BoxLayout.Y_AXIS);
		test.add(new JLabel("asdf"));
		test.add(new JLabel(" "));
		test.add(jtf);
		test.add(jcb);
		test.add(jcomboBox);
		test.add(new JLabel("asdf"));
		test.add(new JLabel(" "));
		test.add(new JLabel("asdf"));
		test.add(new JLabel(" "));

		panel.add(new JLabel("<html><a href=''>Text</a></html>"));
		panel.add(test);

		JComboBox bc = new JComboBox(new String[]{"AAA", "BBB", "CCC"});
		panel.add(bc);

		bc.setMaximumRowCount(4);
		boolean b = DialogUtil.showDialogWithLabel(f, panel, "Test", null, null);

		System.out.println(b);
		System.out.println(jtf.getText() + " " + jcb.isSelected() + " " + jcomboBox.getSelectedItem());
		System.out.println(bc.getSelectedItem());
		f.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				System.out.println(jtf.getText() + " " + jcb.isSelected() + " " + jcomboBox.getSelectedItem());
			}
		});
	}
}
