/*
 * Provides a Swing panel that edits one TestEnvironment through a categorized property sheet with
 * four fields, plus Save and Reset link buttons. It gets its data only through update(), which an
 * Observable calls: this stores the BankObservable and its TestEnvironment, loads the values into
 * the sheet and shows the description above it. Save runs onUpdate(), which writes the sheet back
 * into the same environment object and marks the bank changed, and then notifies the model's
 * observers. Reset reloads the sheet from the environment and drops unsaved edits. Until update()
 * has run, model and environment are null, so Save does nothing.
 */
package app.ui.review;

import app.browser.util.ReflectiveProperty;
import app.bank.BankDocument;
import app.bank.TestEnvironment;
import app.ui.BankObservable;
import app.ui.ContentType;
import app.ui.DialogUtil;
import app.ui.ObservingPanel;
import app.ui.ComponentFactory;

import com.l2fprod.common.propertysheet.Property;
import com.l2fprod.common.propertysheet.PropertySheetPanel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Observable;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;

public class EnvironmentEditor extends ObservingPanel implements ActionListener {

	/**
	 * The four sheet rows built by initProperties(); the sheet keeps reading and writing through
	 * these same descriptors.
	 */
	Property[] properties;
	BankObservable model;
	/**
	 * The object being edited, set by update(); readFromObject and writeToObject both act on it
	 * directly.
	 */
	TestEnvironment environment;
	PropertySheetPanel propertySheet;
	BankDocument bank;
	JButton saveButton = ComponentFactory.createLinkButton("Save");
	JButton resetButton = ComponentFactory.createLinkButton("Reset");
	JLabel descriptionLabel = ComponentFactory.createLabel("");
	
	public EnvironmentEditor(BankDocument bank, boolean isEditable){
		// The properties must exist before setProperties below reads the array.
		initProperties(isEditable);
		propertySheet = new PropertySheetPanel();
		propertySheet.setMode(PropertySheetPanel.VIEW_AS_CATEGORIES);
		propertySheet.setProperties(properties);
		propertySheet.setDescriptionVisible(true);
		propertySheet.setPreferredSize(new Dimension(350,280));
		PropertyChangeListener pcl = new PropertyChangeListener(){
			public void propertyChange(PropertyChangeEvent evt) {
				Property pty = (Property)evt.getSource();
			}
		};
		propertySheet.addPropertySheetChangeListener(pcl);
		
		saveButton.addActionListener(this);
		resetButton.addActionListener(this);
		
		setLayout( new GridBagLayout());
		// Label, sheet and buttons are given increasing row positions, with Save and Reset sharing
		// the last row; NONE keeps the two buttons at their natural size.
		GridBagConstraints gbc = ComponentFactory.createConstraintsWithInsets(0, 0, 2, 1, 1, .0, GridBagConstraints.BOTH);
		add(descriptionLabel, gbc);
		
		gbc = ComponentFactory.createConstraintsWithInsets(0, 1, 2, 1, 1, 1, GridBagConstraints.BOTH);
		add(propertySheet, gbc);
		
		gbc = ComponentFactory.createConstraintsWithInsets(0, 2, 1, 1, 0, 0, GridBagConstraints.NONE);
		add(saveButton, gbc);

		gbc = ComponentFactory.createConstraintsWithInsets(1, 2, 1, 1, 0, 0, GridBagConstraints.NONE);
		add(resetButton, gbc);
		// The bank is only stored here; onUpdate() later flags it as changed.
		setBank(bank);
	}
	
	public void setBank(BankDocument bank){
		if(this.bank!=null){
		}
		this.bank = bank;
	}
	
	public void actionPerformed(ActionEvent e) {
		// The sheet is written into the environment before observers are notified, so they see the
		// saved values.
		if(e.getSource() == saveButton){
			
			if(model != null){
				onUpdate();
				model.notifyObservers();
			}
		}else if(e.getSource() == resetButton){
			// Reloading from the environment replaces any edits that were not saved.
			propertySheet.readFromObject(environment);
		}
	}
	
	public void initProperties(boolean editable){
		// All four rows share the "Test Environment" category and one editable flag; each row
		// names a TestEnvironment property such as "passpercent".
		properties = new Property[4];
		properties[0] = new ReflectiveProperty(TestEnvironment.class, "name", "Test Environment", "Name", "",editable);
		properties[1] = new ReflectiveProperty(TestEnvironment.class, "passpercent", "Test Environment", "Pass %", "This is the score required to pass the tests under this environment.",editable);
		properties[2] = new ReflectiveProperty(TestEnvironment.class, "secsperq", "Test Environment", "Seconds Per Question", "Time alloted per question. Time alloted for the test will be seconds per question multiplied by the number of questions in the test.",editable);
		properties[3] = new ReflectiveProperty(TestEnvironment.class, "shownoc", "Test Environment", "Show number of correct options", "If checked, \"number of correct options\" will be displayed for each question while taking the tests.",editable);
		
	}

	public void update(Observable o, Object arg){
		// The casts assume a BankObservable holding a TestEnvironment; any other observable or
		// value fails with ClassCastException.
		model = (BankObservable)o;
		environment = (TestEnvironment)model.getValue();
		propertySheet.readFromObject(environment);
		descriptionLabel.setText(environment.getDescription());
	}
	
	@Override
	public void onUpdate(){
		// Any cell still being edited is committed first, so its value is included in
		// writeToObject.
		propertySheet.getTable().commitEditing();
		propertySheet.writeToObject(environment);
		bank.setChanged(true);
	}
	
	/**
	 * Standalone harness: it shows the editor in a dialog, and after five seconds a background
	 * thread sets the pass percent to 70.5, sets overridetest and notifies, which drives update()
	 * while the dialog is open.
	 */
	public static void main(String[] args) throws Exception{
		javax.swing.JFrame frame = new javax.swing.JFrame();
		frame.setTitle("asdf");
		frame.setSize(400, 400);
		
		BankDocument bank = new BankDocument("asdf", true, null, 2, 0);
		TestEnvironment env = new TestEnvironment();
		final BankObservable observable = new BankObservable();
		observable.setValue(env, ContentType.TESTENV);
		EnvironmentEditor editor = new EnvironmentEditor(bank, true);
		observable.addObserver(editor);
		Thread t = new Thread(){
			public void run(){
				try{
					Thread.sleep(5000);
					TestEnvironment env = (TestEnvironment)observable.getValue();
					env.setOverridetest(true);
					env.setPasspercent(70.5);
					observable.notifyObservers();
				}catch(Exception e){e.printStackTrace();}
			}
		};
		t.start();
		// If the dialog returns true, the sheet is written into the environment after it closes.
		if(DialogUtil.showDialog(frame, editor, "Test Environment", null)){
			editor.onUpdate();
		}
		env = (TestEnvironment)observable.getValue();
		// Exits the JVM, which also ends the helper thread and Swing.
		System.exit(0);

	}
}
