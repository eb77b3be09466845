/*
 * A Swing dialog for laying out a drag-and-drop panel. The user fills in name, value, size and
 * type fields, then adds, updates or removes elements on a DesignCanvas, whose layout keeps a map
 * from each placed component to its DesignElement. Clicking an element copies its DesignElement
 * back into the fields, so Update and Remove act on whatever name the name field holds. The canvas
 * and the movable-to-target associations chosen in a modal AnswerPanel dialog are packed into a
 * DndPanelInfo. OK serializes that to a fixed temp-directory file and then notifies the save
 * listener, while LOAD reads the file back and rebuilds the canvas through applyDesign.
 */
package app.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;

import app.bank.DesignElement;
import app.bank.DndPanelInfo;
import app.browser.util.AppPrefs;
import app.browser.util.ViewerSupport;

/**
 * The dialog is itself every listener it registers, so each callback tells buttons, the canvas and
 * placed components apart by comparing the event source.
 */
public class DesignerDialog extends JDialog implements ComponentListener,ActionListener,MouseListener,ItemListener,MouseMotionListener,KeyListener{
	/**
	 * When true, closing the window only hides it, keeping the design; the no-argument constructor
	 * leaves it false, so closing disposes the dialog.
	 */
	private boolean hideOnClose = false;
	/**
	 * Set as the OK button's action command, so the event that saveDesign passes on to the save
	 * listener carries this string.
	 */
	public static final String OK_ACTION_COMMAND = "DND_DESIGNER_FRAME_OK";
	
	JLabel locationLabel = new JLabel("");
	JButton updateButton = new JButton("Update");
	JButton removeButton = new JButton("Remove");
	JLabel panelSizeLabel = new JLabel("Panel Size");
	JLabel sizeValueLabel = new JLabel("");
	JTextField panelInfoField = new JTextField();
	JButton setBgButton = new JButton("Set BG");
	JButton loadButton = new JButton("LOAD");
	JButton okButton = new JButton("OK");
	JButton addButton = new JButton("ADD");
	JButton viewButton = new JButton("View");
	JButton associationsButton = new JButton("Associations");
	JTextField nameField = new JTextField();
	JTextField valueField = new JTextField();
	JTextField sizeField = new JTextField();
	JCheckBox reusableCheckBox = new JCheckBox("Reusable?");
	
	/**
	 * The chosen type drives both the field defaults in itemStateChanged and the branch that
	 * addComponent and updateComponent take.
	 */
	JComboBox typeComboBox = new JComboBox(new String[]{"LABEL","HEADING","MOVABLE","TARGET","TEXTFIELD"});
	JButton dialogOkButton = new JButton("OK");
	JButton dialogCancelButton = new JButton("CANCEL");
	JPanel controlPanel;
	DesignCanvas designCanvas;
	Container contentPane;
	TitledBorder detailsBorder;
	PreviewDialog previewDialog;
	/**
	 * Starts with a null option collection; openAssociations replaces it with a panel built from
	 * the current canvas elements on every open.
	 */
	AnswerPanel associationPanel = new AnswerPanel(null);
	JDialog associationDialog;
	/**
	 * Set to true whenever an element is added to or removed from the canvas.
	 */
	boolean modified = false;
	/**
	 * Last committed associations, from the association dialog's OK or a loaded design; null until
	 * then. They are kept apart from the panel so that CANCEL can restore them.
	 */
	HashMap associations;
	boolean optionsDependent = false;
	private ActionListener saveListener;
	
	/**
	 * Canvas component last pressed; only it has this dialog as a key listener, so keyReleased
	 * only ever fires for it.
	 */
	Component selectedComponent;
	
	public DesignerDialog(){
		hideOnClose = false;
		initUi();
	}
	
	/**
	 * Unlike the Frame constructor, this one also turns on the static DesignElement.showToolTip
	 * flag.
	 */
	public DesignerDialog(Dialog parent,boolean modal){
		super(parent,modal);
		DesignElement.showToolTip = true;
		this.hideOnClose = true;
		initUi();
	}

	public DesignerDialog(Frame parent,boolean modal){
		super(parent,modal);
		this.hideOnClose = true;
		initUi();
	}

	/**
	 * Places the canvas in the centre and the controls to the south, then registers this dialog on
	 * them. DO_NOTHING_ON_CLOSE leaves the close decision to the window handler, which follows
	 * hideOnClose. The LABEL selection is made before the item listener is added, so
	 * itemStateChanged does not run here and the defaults are written by hand below.
	 */
	private void initUi(){
		setTitle("DnD Designer");
		this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				if(!hideOnClose){
					DesignerDialog.this.dispose();
				}else{
					DesignerDialog.this.setVisible(false);
				}
			}
		});
		contentPane = this.getContentPane();
		contentPane.setLayout(new BorderLayout());
		controlPanel = createControlPanel();
		designCanvas = new DesignCanvas();
		contentPane.add(designCanvas,BorderLayout.CENTER);
		contentPane.add(controlPanel,BorderLayout.SOUTH);
		designCanvas.addComponentListener(this);
		designCanvas.addMouseListener(this);
		setBgButton.addActionListener(this);
		addButton.addActionListener(this);
		removeButton.addActionListener(this);
		okButton.addActionListener(this);
		loadButton.addActionListener(this);
		updateButton.addActionListener(this);
		viewButton.addActionListener(this);
		associationsButton.addActionListener(this);
		dialogOkButton.addActionListener(this);
		dialogCancelButton.addActionListener(this);
		typeComboBox.setSelectedItem("LABEL");
		typeComboBox.addItemListener(this);
		// LABEL takes no size and is never reusable, so both controls start disabled.
		sizeField.setEnabled(false);
		reusableCheckBox.setEnabled(false);
		nameField.setText("label");
		valueField.setText("Enter Label Text here");
		
		okButton.setActionCommand(OK_ACTION_COMMAND);

	}
	
	/**
	 * Only one listener is kept; a later call replaces the earlier one. saveDesign calls it after
	 * the write attempt, whether or not that succeeded.
	 */
	public void setSaveListener(ActionListener listener){
		this.saveListener = listener;
	}
	
	/**
	 * Builds a modal child dialog holding only the shared OK and CANCEL buttons; openAssociations
	 * adds the panel in the centre. Because those buttons are fields, each new dialog takes them
	 * over from the previous one.
	 */
	private JDialog createAssociationDialog(){
		JDialog jd = new JDialog(this,true);
		JPanel dialogControl = new JPanel();
		dialogControl.add(dialogOkButton);
		dialogControl.add(dialogCancelButton);
		jd.getContentPane().add(dialogControl,BorderLayout.SOUTH);
		jd.setSize(300, 300);
		jd.setTitle("Associate Movables with Targets");
		return jd;
	}
	
	/**
	 * Stacks the component-details grid in row 1 above the panel-properties grid in row 2; both
	 * stretch horizontally with weightx 1.
	 */
	private JPanel createControlPanel(){
		JPanel controlPanel = new JPanel();
		controlPanel.setLayout(new GridBagLayout());
		
		JPanel panelDetails = new JPanel();
		// Two rows of four give eight cells, one for each control added below, filled row by row.
		panelDetails.setLayout(new GridLayout(2,4,5,5));
		panelDetails.add(panelInfoField);
		panelDetails.add(setBgButton);
		panelDetails.add(viewButton);
		panelDetails.add(loadButton);
		panelDetails.add(panelSizeLabel);
		panelDetails.add(sizeValueLabel);
		panelDetails.add(associationsButton);
		panelDetails.add(okButton);
		panelDetails.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.gray), "Panel Properties"));
		
		JPanel compDetails = new JPanel();
		// Three rows of four give twelve cells for the twelve controls added below.
		compDetails.setLayout(new GridLayout(3,4,5,5));
		compDetails.add(new JLabel("Name"));
		compDetails.add(nameField);
		compDetails.add(new JLabel("Value"));
		compDetails.add(valueField);
		compDetails.add(new JLabel("Size"));
		compDetails.add(sizeField);
		compDetails.add(	typeComboBox);
		compDetails.add(reusableCheckBox);
		compDetails.add(locationLabel);
		compDetails.add(addButton);
		compDetails.add(updateButton);
		compDetails.add(removeButton);
		detailsBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.gray), "Component Details ");
		compDetails.setBorder(detailsBorder);
		
		
		
		GridBagConstraints gbc = new GridBagConstraints();
		GridBagConstraints cd = new GridBagConstraints();
		cd.gridheight=1;
		cd.gridwidth=1;
		cd.gridx=0;
		cd.gridy=1;
		cd.weightx=1.0;
		cd.fill=GridBagConstraints.HORIZONTAL;
		
		controlPanel.add(compDetails,cd);
		
		GridBagConstraints pd = new GridBagConstraints();
		pd.gridheight=1;
		pd.gridwidth=1;
		pd.gridx=0;
		pd.gridy=2;
		pd.weightx=1.0;
		pd.fill=GridBagConstraints.HORIZONTAL;
		
		controlPanel.add(panelDetails,pd);

		return controlPanel;
	}
	
	
	/**
	 * Dispatches by event source. The association dialog's OK commits the panel's answers; its
	 * CANCEL writes the last committed answers back into the panel, so discarded edits do not
	 * appear in a later getAnswers.
	 */
	public void actionPerformed(ActionEvent ae){
		Object o = ae.getSource();
		if(o==setBgButton){
			loadBackgroundImage();
		}else if(o==addButton){
			addComponent();
		}else if(o==updateButton){
			updateComponent();
		}else if(o==removeButton){
			removeComponent();
		}else if(o==viewButton){
			openPreview();
		}else if(o==associationsButton){
			openAssociations();
		}else if(o==okButton){
			saveDesign(ae);
		}else if(o==loadButton){
			loadDesign();
		}else if(o==dialogOkButton){
			associations = associationPanel.getAnswers();
			optionsDependent = associationPanel.isInterdependent();
			associationDialog.setVisible(false);
			this.toFront();
		}else if(o==dialogCancelButton){
			// With nothing committed yet, the panel is left as it is; the next openAssociations
			// builds a new panel anyway.
			if(associations!=null){
				associationPanel.setAnswers(associations,optionsDependent);
			}
			associationDialog.setVisible(false);
			this.toFront();
		}

	}
	
	/**
	 * Takes a snapshot of the canvas plus the committed associations; a null associations value is
	 * passed on as it is.
	 */
	public DndPanelInfo getDesign(){
		DndPanelInfo design = designCanvas.toDesignData();
		design.setAssociations(associations, optionsDependent);
		return design;
	}
	
	/**
	 * Reads the whole chosen file into a byte array sized by available() and hands the raw bytes
	 * to the canvas. A null or empty path returns without change, and any exception is shown in an
	 * error dialog.
	 */
	private void loadBackgroundImage(){
		String imageFilePath = ViewerSupport.chooseFile(this, AppPrefs.FileKey.IMGFILE);
		if(imageFilePath!=null && imageFilePath.length()>0){
			try {
				FileInputStream fis = new FileInputStream(imageFilePath);
				int bytesAvailable = fis.available();
				byte[] data = new byte[bytesAvailable];
				fis.read(data);
				fis.close();
				designCanvas.setImageData(data);
			} catch (Exception exp) {
				JOptionPane.showMessageDialog(this, "Unable to load image due to " + exp.getMessage(),"Background Image", JOptionPane.ERROR_MESSAGE);
			}
		}
	}
	
	/**
	 * Serializes the design to recentdndpanelinfo.ser in java.io.tmpdir, replacing any earlier
	 * save. I/O errors are only printed; the listener still receives the original event either
	 * way.
	 */
	private void saveDesign(ActionEvent ae){
		String tempDirPath = System.getProperties().getProperty("java.io.tmpdir");

		try {
			ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(tempDirPath+File.separator+"recentdndpanelinfo.ser"));
			oos.writeObject(getDesign());
			oos.flush();
			oos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch(IOException e){
			e.printStackTrace();
		}
		if(this.saveListener!=null){
			saveListener.actionPerformed(ae);
		}

	}

	/**
	 * Reads back the file that saveDesign writes. Any failure, a missing file included, is printed
	 * and also reported in an error dialog.
	 */
	private void loadDesign(){
		String tempDirPath = System.getProperties().getProperty("java.io.tmpdir");
		System.out.println(tempDirPath);
		try {
			FileInputStream fis = new FileInputStream(tempDirPath+File.separator+"recentdndpanelinfo.ser");
			try{
				ObjectInputStream ois = new ObjectInputStream(fis);
				// The filter must be set before the first readObject. It admits classes of the
				// java.lang and java.util packages and of app and all its subpackages, and the
				// closing !* rejects every other class, which makes readObject fail.
				ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.lang.*;java.util.*;app.**;!*"));
				// An object of another type throws ClassCastException here, which the outer catch
				// reports like any other load error.
				DndPanelInfo design1 = (DndPanelInfo) ois.readObject();
				applyDesign(design1);
			}finally{
				fis.close();
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			JOptionPane.showMessageDialog(this, "Unable to load design due to " + e1.getMessage(),"Load Design", JOptionPane.ERROR_MESSAGE);
		} 

	}

	
	/**
	 * Rebuilds both the dialog and the panel from the canvas's current DesignElements, so elements
	 * added since the last open are listed; the old dialog is disposed first. The committed
	 * associations are then replayed into the new panel. The dialog is modal, so setVisible blocks
	 * until OK or CANCEL hides it.
	 */
	private void openAssociations(){
		if(associationDialog!=null){
			associationDialog.dispose();
		}
		associationDialog = createAssociationDialog();
		associationPanel = new AnswerPanel(designCanvas.layout.constraints.values());
		JScrollPane jsp = ComponentFactory.createScrollPane(associationPanel);
		associationDialog.getContentPane().add(jsp,BorderLayout.CENTER);
		if(associations!=null){
			associationPanel.setAnswers(associations,optionsDependent);
		}
		associationDialog.setSize(500,600);
		associationDialog.setLocationRelativeTo(this);
		associationDialog.setVisible(true);
	}
	
	/**
	 * Builds the design the way getDesign does, but skips setAssociations while none are
	 * committed. A new PreviewDialog is created on every click and disposes itself when closed.
	 */
	private void openPreview(){
		DndPanelInfo design = designCanvas.toDesignData();
		if(associations!=null){
			design.setAssociations(associations, optionsDependent);
		}
		previewDialog = new PreviewDialog(this,"DnD Preview",this);
		previewDialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		previewDialog.showQuestion(design);
		previewDialog.setVisible(true);
		this.toFront();
	}
	
	/**
	 * Checks that the name is present and unused, parses Size as "width, height" and builds a
	 * DesignElement for the type at location 5, 5. A missing or non-numeric part leaves that
	 * dimension at 0. For example, "40" gives width 40 and height 0, because tokens[1] throws and
	 * the exception is swallowed.
	 */
	private void addComponent(){
		String name = nameField.getText();
		if(name==null || name.trim().length()==0){
			JOptionPane.showMessageDialog(this, "Please enter a name for the component.", "Invalid Name", JOptionPane.ERROR_MESSAGE);
			return;
		}
		if(designCanvas.layout.hasComponent(name)){
			JOptionPane.showMessageDialog(this, "A component by this name has already been added.", "Duplicate Name", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		String type = (String) typeComboBox.getSelectedItem();
		String value = valueField.getText();
		String sizeStr = sizeField.getText();
		int width = 0;
		int height = 0;
		try{
			String[] tokens = sizeStr.split(",");
			try{
				width = Integer.parseInt(tokens[0].trim());
			}catch(Exception ae){
				
			}

			try{
				height = Integer.parseInt(tokens[1].trim());
			}catch(Exception ae){
				
			}

		}catch(Exception ae){
			
		}
		boolean reusable = reusableCheckBox.isSelected();
		
		DesignElement element = null;
		// HEADING is stored with type "LABEL", so a heading becomes a label whose value holds the
		// markup typed into the field.
		if("LABEL".equals(type) || "HEADING".equals(type)){
			if(value==null || value.trim().length()<=0){
				JOptionPane.showMessageDialog(this, "Please enter the text for the label.", "Invalid Value", JOptionPane.ERROR_MESSAGE);
				return;
			}
			// Only MOVABLE passes true as the first flag and the checkbox state as the last one,
			// and only TARGET passes true as the second flag.
			element = new DesignElement(name,value,"LABEL",0,0,5,5,false,false,false);
			
		}else if("TARGET".equals(type)){
			// Both dimensions must be non-zero; "40, 1" passes, while "40" leaves height 0 and is
			// rejected.
			if(height==0 || width==0){
				JOptionPane.showMessageDialog(this, "Please enter the width, height in the Size field for the Target box.", "Invalid Width,Height", JOptionPane.ERROR_MESSAGE);
				return;
			}
			element = new DesignElement(name,"",type,width,height,5,5,false,true,false);

		}else if("MOVABLE".equals(type)){
			if(value==null || value.trim().length()<=0){
				JOptionPane.showMessageDialog(this, "Please enter the text to show on the Movable component.", "Invalid Value", JOptionPane.ERROR_MESSAGE);
				return;
			}
			element = new DesignElement(name,value,type,0,0,5,5,true,false,reusable);

		}else if("TEXTFIELD".equals(type)){
			// Only the width is required here; height may stay 0.
			if(width==0){
				JOptionPane.showMessageDialog(this, "Please enter the width in the Size field for the Textfield.", "Invalid Width", JOptionPane.ERROR_MESSAGE);
				return;
			}
			element = new DesignElement(name,value==null?"":value,type,width,height,5,5,false,false,false);
		}
		
		// All five combo items are handled above, so element is never null at this point.
		addComponentToCanvas(element);
	}
	
	/**
	 * Replaces the element named in the name field with one rebuilt from the fields, keeping the
	 * old element's location. The type may change, but the name cannot, because that same field is
	 * used for the lookup. The same Size parsing as in addComponent applies.
	 */
	private void updateComponent(){
		String name = nameField.getText();
		if(name==null || name.trim().length()==0){
			JOptionPane.showMessageDialog(this, "Please enter a name for the component.", "Invalid Name", JOptionPane.ERROR_MESSAGE);
			return;
		}
		JComponent comp = designCanvas.layout.findComponent(name);
		if(comp==null){
			JOptionPane.showMessageDialog(this, "There is no component by this name.", "Unknown Component", JOptionPane.ERROR_MESSAGE);
			return;
		}
		DesignElement compActual = (DesignElement) designCanvas.layout.constraints.get(comp);

		
		
		String type = (String) typeComboBox.getSelectedItem();
		String value = valueField.getText();
		String sizeStr = sizeField.getText();
		int width = 0;
		int height = 0;
		try{
			String[] tokens = sizeStr.split(",");
			try{
				width = Integer.parseInt(tokens[0].trim());
			}catch(Exception ae){
				
			}

			try{
				height = Integer.parseInt(tokens[1].trim());
			}catch(Exception ae){
				
			}

		}catch(Exception ae){
			
		}
		boolean reusable = reusableCheckBox.isSelected();
		
		DesignElement element = null;
		if("LABEL".equals(type) || "HEADING".equals(type)){
			if(value==null || value.trim().length()<=0){
				JOptionPane.showMessageDialog(this, "Please enter the text for the label.", "Invalid Value", JOptionPane.ERROR_MESSAGE);
				return;
			}else{
				// The old location is carried over so that an update does not move the element
				// back to 5, 5.
				element = new DesignElement(name,value,"LABEL",0,0,compActual.getLocationx(),compActual.getLocationy(),false,false,false);
				// Labels ignore size, so the field is cleared to match.
				sizeField.setText("");
				// the "<<img>>" value asks for an image file to show instead of text
				if("<<img>>".equals(value)){
					try{

						// The picked file is read whole into a byte array sized by available(). If
						// picking or reading throws, the error is shown and the element is still
						// replaced, without setData having been called.
						File imgFile = ViewerSupport.pickFile(this, AppPrefs.FileKey.IMGFILE);
						FileInputStream fis = new FileInputStream(imgFile);
						try{
							int bytesAvailable  = fis.available();
							byte[] data = new byte[bytesAvailable];
							fis.read(data);
							element.setData(data);
						}finally{
							fis.close();
						}
					}catch(Exception ex){
						JOptionPane.showMessageDialog(this, "The image could not be loaded.","Image", JOptionPane.ERROR_MESSAGE);
						
					}
				}else{
					element.setData(null);
				}
			}
		}else if("TARGET".equals(type)){
			if(height==0 || width==0){
				JOptionPane.showMessageDialog(this, "Please enter the width, height in the Size field for the Target box.", "Invalid Width,Height", JOptionPane.ERROR_MESSAGE);
				return;
			}
			element = new DesignElement(name,"",type,width,height,compActual.getLocationx(),compActual.getLocationy(),false,true,false);
			// Targets carry no text, so the value field is cleared to match.
			valueField.setText("");

		}else if("MOVABLE".equals(type)){
			if(value==null || value.trim().length()<=0){
				JOptionPane.showMessageDialog(this, "Please enter the text to show on the Movable component.", "Invalid Value", JOptionPane.ERROR_MESSAGE);
				return;
			}
			element = new DesignElement(name,value,type,0,0,compActual.getLocationx(),compActual.getLocationy(),true,false,reusable);
			sizeField.setText("");
			
			// Same image handling as for labels, applied to movables.
			if("<<img>>".equals(value)){
				try{
					File imgFile = ViewerSupport.pickFile(this, AppPrefs.FileKey.IMGFILE);
					FileInputStream fis = new FileInputStream(imgFile);
					try{
						int bytesAvailable  = fis.available();
						byte[] data = new byte[bytesAvailable];
						fis.read(data);
						element.setData(data);
					}finally{
						fis.close();
					}
				}catch(Exception ex){
					JOptionPane.showMessageDialog(this, "The image could not be loaded.","Image", JOptionPane.ERROR_MESSAGE);
					
				}
			}else{
				element.setData(null);
			}

		}else if("TEXTFIELD".equals(type)){
			if(width==0){
				JOptionPane.showMessageDialog(this, "Please enter the width in the Size field for the Textfield.", "Invalid Width", JOptionPane.ERROR_MESSAGE);
				return;
			}
			element = new DesignElement(name,value==null?"":value,type,width,height,compActual.getLocationx(),compActual.getLocationy(),false,false,false);
		}
		
		// The old element is removed before the rebuilt one is added, so no duplicate check is
		// needed.
		removeComponentByName(compActual.getName());
		addComponentToCanvas(element);
	}
	
	/**
	 * Removes the named element and resets the fields to a blank LABEL state. The fields are
	 * cleared after the type change, so the LABEL defaults that itemStateChanged writes, if the
	 * type really changed, are overwritten.
	 */
	private void removeComponent(){
		String name = nameField.getText();
		if(name==null || name.trim().length()==0){
			JOptionPane.showMessageDialog(this, "Please select a component by clicking on a component.", "Invalid Name", JOptionPane.ERROR_MESSAGE);
			return;
		}
		JComponent comp = designCanvas.layout.findComponent(name);
		if(comp==null){
			JOptionPane.showMessageDialog(this, "There is no component by this name.", "Unknown Component", JOptionPane.ERROR_MESSAGE);
			return;
		}
				
		removeComponentByName(name);
		locationLabel.setText("");
		typeComboBox.setSelectedItem("LABEL");
		sizeField.setText("");
		valueField.setText("");
		nameField.setText("");
		reusableCheckBox.setSelected(false);
	}
		
	
	/**
	 * Detaches this dialog's listeners so the removed component no longer reports to it; a name
	 * with no matching component is ignored.
	 */
	private void removeComponentByName(String name){
		JComponent comp = designCanvas.layout.findComponent(name);
		if(comp!=null){
			designCanvas.remove(comp);
			comp.removeComponentListener(this);
			comp.removeMouseListener(this);
			designCanvas.repaint();
			modified = true;
		}
	}
			
	/**
	 * Creates the Swing component for the element and makes it focusable, so it can take key
	 * events once selected. The element is passed as the layout constraint, which mousePressed and
	 * updateComponent later read back from layout.constraints by component.
	 */
	private void addComponentToCanvas(DesignElement de){
		JComponent comp = DesignElement.createComponentForDesigner(de);
		comp.setFocusable(true);
		comp.addMouseListener(this);
		comp.addComponentListener(this);
		designCanvas.add(comp, de);
		modified = true;
	}
	
	/**
	 * Sizes the dialog from the design's width and height plus fixed extra amounts, removes every
	 * current component, then installs the design's image, elements and associations. Associations
	 * are replaced even when the new design has none, so earlier ones do not carry over.
	 */
	public void applyDesign(DndPanelInfo design){
		setSize(design.getWidth()+8, design.getHeight()+225);
		// The loop runs over a copy of the keys, so removing components cannot disturb the
		// iteration.
		Set set = new HashSet(designCanvas.layout.constraints.keySet());
		for (Iterator iterator = set.iterator(); iterator.hasNext();) {
			JComponent comp = (JComponent) iterator.next();
			removeComponentByName(comp.getName());
		}
		designCanvas.setImageData(design.getImagedata());
		Collection components = design.getComponents();
		for (Iterator iterator = components.iterator(); iterator.hasNext();) {
			DesignElement de = (DesignElement) iterator.next();
			addComponentToCanvas(de);
		}
		this.associations = design.getAssociations();
		this.optionsDependent = design.isOptionsDependent();
		designCanvas.validate();
	}
	
	/**
	 * A press on a placed component loads its element into the fields and moves the key listener
	 * to it. A press on the canvas itself clears the selection, the fields and the layout's own
	 * selectedComponent.
	 */
	public void mousePressed(MouseEvent me){
		Object src = me.getSource();
		if(designCanvas.layout.constraints.containsKey(src)){
			JComponent c = (JComponent) src;
			DesignElement de = (DesignElement) designCanvas.layout.constraints.get(c);
			locationLabel.setText(de.getLocationx()+", "+de.getLocationy());
			// The type must be set first: if it changes, itemStateChanged resets name, value and
			// size to that type's defaults, and the following lines then restore the element's own
			// values.
			typeComboBox.setSelectedItem(de.getType());
			// Shown in the same "w, h" form that addComponent and updateComponent parse back.
			sizeField.setText(de.getWidth()+", "+de.getHeight());
			valueField.setText(de.getValue());
			nameField.setText(de.getName());
			reusableCheckBox.setSelected(de.isReusable());
			if(selectedComponent!=null){
				selectedComponent.removeKeyListener(this);
			}
			selectedComponent = c;
			selectedComponent.addKeyListener(this);
		}else{
			if(selectedComponent!=null){
				selectedComponent.removeKeyListener(this);
			}
			selectedComponent = null;
			locationLabel.setText("");
			typeComboBox.setSelectedItem("LABEL");
			sizeField.setText("");
			valueField.setText("");
			nameField.setText("");
			reusableCheckBox.setSelected(false);
			designCanvas.layout.selectedComponent = null;
		}
	}
	
	/**
	 * Resets the field defaults for the newly selected type. Size is enabled only for TARGET and
	 * TEXTFIELD, Reusable only for MOVABLE, and Value is disabled for TARGET and TEXTFIELD. Item
	 * events fire for both deselection and selection; each reads the current selection, so the
	 * result is the same.
	 */
	public void itemStateChanged(ItemEvent ie){
		if(typeComboBox==ie.getSource()){
			String type = (String) typeComboBox.getSelectedItem();
			sizeField.setEnabled(false);
			sizeField.setText("");
			reusableCheckBox.setEnabled(false);
			valueField.setEnabled(true);
			nameField.setText("label");
			if("TARGET".equals(type)){
				nameField.setText("target");
				sizeField.setEnabled(true);
				valueField.setText("");
				valueField.setEnabled(false);
				sizeField.setText("40, 1");
			}else if("TEXTFIELD".equals(type)){
				nameField.setText("text");
				sizeField.setEnabled(true);
				sizeField.setText("10, 1");
				valueField.setText("");
				valueField.setEnabled(false);
			}else if("MOVABLE".equals(type)){
				nameField.setText("movable");
				reusableCheckBox.setEnabled(true);
			}else if("HEADING".equals(type)){
				// HEADING keeps the default "label" name and pre-fills the value with an HTML
				// wrapper around an empty font element.
				valueField.setText("<html><h3><font color=green></font></h3></html>");
				valueField.moveCaretPosition(35);
			}
		}
	}
	
	public void componentMoved(ComponentEvent ce){
		JComponent jc = (JComponent) ce.getSource();
	}
	
	/**
	 * Placed components report resizes here too, but only the canvas's size is shown.
	 */
	public void componentResized(ComponentEvent ce){
		if(ce.getSource()==designCanvas){
			sizeValueLabel.setText(designCanvas.getSize().width+", "+designCanvas.getSize().height);
		}
	}
	
	public void componentHidden(ComponentEvent ce){}
	
	public void componentShown(ComponentEvent ce){}
	
	public void mouseClicked(MouseEvent me){}

	public void mouseDragged(MouseEvent me){}

	public void mouseMoved(MouseEvent me){}

	public void mouseEntered(MouseEvent me){}

	public void mouseExited(MouseEvent me){}

	public void mouseReleased(MouseEvent me){}
	
	public void keyPressed(KeyEvent ke){}

	/**
	 * Reads the element's current location after every key release on the selected component, so
	 * the label follows any change to it.
	 */
	public void keyReleased(KeyEvent ke){
		Object src = ke.getSource();
		if(designCanvas.layout.constraints.containsKey(src)){
			JComponent c = (JComponent) src;
			DesignElement de = (DesignElement) designCanvas.layout.constraints.get(c);
			locationLabel.setText(de.getLocationx()+", "+de.getLocationy());
		}
	}
	
	public void keyTyped(KeyEvent ke){}
	
	
	
	/**
	 * Escape anywhere in the focused dialog only hides it, whatever hideOnClose says, so this path
	 * never disposes the dialog.
	 */
	@Override
	protected JRootPane createRootPane() {
		ActionListener escAL = new ActionListener(){

			public void actionPerformed(ActionEvent e) {
				DesignerDialog.this.setVisible(false);
				
			}
			
		};
		JRootPane rootPane = new JRootPane();
		KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		rootPane.registerKeyboardAction(escAL, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
		return rootPane;
	}
	
	/**
	 * Prints the installed look-and-feels and opens a standalone designer that is disposed when
	 * closed.
	 */
	public static void main(String[] args){
		UIManager.LookAndFeelInfo[] lafInfos = UIManager.getInstalledLookAndFeels();
		for(UIManager.LookAndFeelInfo li:lafInfos){
			System.out.println(li);
		}
		DesignerDialog dm = new DesignerDialog();
		dm.setSize(528, 548);
		dm.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		dm.setVisible(true);
	}
	
}
