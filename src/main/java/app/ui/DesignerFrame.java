/*
 * Provides a Swing editor where a user places named labels, movable items, targets and text fields
 * on a canvas and saves the result as a serialized panel description. The control panel's form
 * fields feed addComponent and updateComponent, which build a DesignElement; insertComponent then
 * puts the created component on the DesignCanvas. The canvas layout's map from component to
 * DesignElement is the state that the remove, click, preview, association and save paths all read.
 * Clicking a placed component copies its element back into the form. OK writes getPanelInfo to a
 * file in the temp directory and then forwards the event to the save listener, while LOAD reads
 * that file back through a class filter and rebuilds the canvas with applyPanelInfo.
 */
package app.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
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
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

import app.bank.DesignElement;
import app.bank.DndPanelInfo;

public class DesignerFrame extends JFrame implements ComponentListener, ActionListener,
        MouseListener,ItemListener, MouseMotionListener {

    /**
     * The constructor sets this as the OK button's action command, so the event that saveLayout
     * passes to the save listener carries this string.
     */
    public static final String OK_COMMAND="DND_DESIGNER_FRAME_OK";
    /*
     * Controls
     */

    JLabel locationLabel = new JLabel("");
    JButton updateButton = new JButton("Update");
    JButton removeButton = new JButton("Remove");
    JLabel panelSizeLabel = new JLabel("Panel Size");
    JLabel  panelSizeValueLabel = new JLabel("");
    JTextField backgroundField = new JTextField();
    JButton setBackgroundButton = new JButton("Set BG");
    JButton loadButton = new JButton("LOAD");
    JButton okButton = new JButton("OK");
    JButton addButton = new JButton("ADD");
    JButton viewButton = new JButton("View");
    JButton associationsButton = new JButton("Associations");

    JTextField nameField = new JTextField();
    JTextField valueField = new JTextField();
    JTextField sizeField = new JTextField();
    JCheckBox reusableBox=new JCheckBox("Reusable?");
    JComboBox typeComboBox = new JComboBox(new String[] {
            "LABEL", "MOVABLE", "TARGET", "TEXTFIELD" });

    JButton dialogOkButton=new JButton("OK");
    JButton dialogCancelButton=new JButton("CANCEL");

    JPanel controlPanel;
    DesignCanvas designPanel;
    Container contentPane;
    TitledBorder detailsBorder;
    /**
     * Created once and only hidden on close, so each View click reuses the same frame with a fresh
     * model.
     */
    DndQuestionsFrame previewFrame;
    
    /**
     * Starts with no components; showAssociations swaps in a panel built from the canvas once
     * anything has been added or removed.
     */
    QuestionFormPanel associationPanel=new QuestionFormPanel(null);
    JDialog associationDialog;
    /**
     * Set by every insert and removal; this class never clears it, so after the first change each
     * Associations click rebuilds the panel from the current components.
     */
    boolean modified=false;
    
    /**
     * Null until the association dialog is confirmed or a layout is loaded; getPanelInfo copies it
     * into the saved data as it stands.
     */
    HashMap associations;

    /**
     * Builds the canvas in the center and the controls below, then registers this frame as
     * listener for every button, the canvas and the type box.
     */
    public DesignerFrame() {
        super("DnD Designer");

        contentPane = this.getContentPane();
        contentPane.setLayout(new BorderLayout());

        controlPanel = createControlPanel();

        designPanel = new DesignCanvas();

        contentPane.add(designPanel, BorderLayout.CENTER);

        contentPane.add(controlPanel, BorderLayout.SOUTH);

        designPanel.addComponentListener(this);
        designPanel.addMouseListener(this);
        setBackgroundButton.addActionListener(this);
        addButton.addActionListener(this);
        removeButton.addActionListener(this);
        okButton.addActionListener(this);
        loadButton.addActionListener(this);
        updateButton.addActionListener(this);
        viewButton.addActionListener(this);
        associationsButton.addActionListener(this);
        dialogOkButton.addActionListener(this);
        dialogCancelButton.addActionListener(this);
        // The selection is set before the item listener is added, so no reset runs here and the
        // LABEL defaults are written by hand on the next lines.
        typeComboBox.setSelectedItem("LABEL");
        typeComboBox.addItemListener(this);
        sizeField.setEnabled(false);
        reusableBox.setEnabled(false);
        nameField.setText("label");
        valueField.setText("Enter Label Text here");
        previewFrame=new DndQuestionsFrame("DnD Preiew Frame",this);
        // Closing the preview only hides it, keeping the single instance that showPreview updates.
        previewFrame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        
       okButton.setActionCommand(OK_COMMAND);       
       associationDialog=createAssociationDialog();
      
    }
  
    /**
     * Optional; saveLayout calls it after each save attempt.
     */
    private ActionListener saveListener;
    
    public void setSaveListener(ActionListener aListener)
    {
        this.saveListener=aListener;
    }

    private JDialog createAssociationDialog()
    {
        // Modal, so the setVisible(true) call in showAssociations blocks until the OK or Cancel
        // handler hides the dialog.
        JDialog dialog=new JDialog(this,true);
        JPanel buttonPanel=new JPanel();
        buttonPanel.add(dialogOkButton);
        buttonPanel.add(dialogCancelButton);
        // An empty placeholder fills the center; showAssociations adds the association panel
        // itself at NORTH.
        dialog.getContentPane().add(new JPanel(),BorderLayout.CENTER);
        dialog.getContentPane().add(buttonPanel,BorderLayout.SOUTH);
        dialog.setSize(300,300);
        dialog.setTitle("Associate Movables with Targets");
        return dialog;
    }

    /**
     * Two titled grids stacked by GridBag: component details at row 1 above panel properties at
     * row 2, both stretched horizontally with full width weight.
     */
    private JPanel createControlPanel() {

        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new GridBagLayout());

        JPanel mainPanelSub1 = new JPanel();
        // GridLayout fills row by row, so the add order sets positions: field, Set BG, View and
        // LOAD on top, then size label, size value, Associations and OK beneath.
        mainPanelSub1.setLayout(new GridLayout(2, 4, 5, 5));

       
        mainPanelSub1.add(this.backgroundField);        
        mainPanelSub1.add(this.setBackgroundButton);
        mainPanelSub1.add(this.viewButton);
        mainPanelSub1.add(loadButton);
       
        mainPanelSub1.add(this.panelSizeLabel);
        mainPanelSub1.add(this.panelSizeValueLabel);
        mainPanelSub1.add(this.associationsButton);
        mainPanelSub1.add(okButton);
      
        mainPanelSub1.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(Color.gray), "Panel Properties"));

        JPanel mainPanelSub2 = new JPanel();
        // Three rows of four: name and value, then size, type and reusable, then location, ADD,
        // Update and Remove.
        mainPanelSub2.setLayout(new GridLayout(3, 4, 5, 5));

        mainPanelSub2.add(new JLabel("Name"));
        mainPanelSub2.add(nameField);
        mainPanelSub2.add(new JLabel("Value"));
        mainPanelSub2.add(valueField);

        mainPanelSub2.add(new JLabel("Size"));
        mainPanelSub2.add(sizeField);
        mainPanelSub2.add(typeComboBox);
        mainPanelSub2.add(reusableBox);

        mainPanelSub2.add(locationLabel);
        mainPanelSub2.add(addButton);

        mainPanelSub2.add(updateButton);
        mainPanelSub2.add(removeButton);

        detailsBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.gray),
                "Component Details ");

        mainPanelSub2.setBorder(detailsBorder);

        GridBagConstraints componentDetailsConstraints = new GridBagConstraints();

        GridBagConstraints backgroundPanelConstraints = new GridBagConstraints();
        backgroundPanelConstraints.gridheight = 1;
        backgroundPanelConstraints.gridwidth = 1;
        backgroundPanelConstraints.gridx = 0;
        backgroundPanelConstraints.gridy = 1;
        backgroundPanelConstraints.weightx = 1.0;
        backgroundPanelConstraints.fill = GridBagConstraints.HORIZONTAL;

        mainPanel.add(mainPanelSub2, backgroundPanelConstraints);

        GridBagConstraints componentPanelConstraints = new GridBagConstraints();
        componentPanelConstraints.gridheight = 1;
        componentPanelConstraints.gridwidth = 1;
        componentPanelConstraints.gridx = 0;
        componentPanelConstraints.gridy = 2;
        componentPanelConstraints.weightx = 1.0;
        componentPanelConstraints.fill = GridBagConstraints.HORIZONTAL;

        mainPanel.add(mainPanelSub1, componentPanelConstraints);

        return mainPanel;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
        // Dispatches on the event source; the frame's buttons and the association dialog's two
        // buttons each have their own branch.
        Object source = e.getSource();

        if (source == setBackgroundButton) {

        } else if (source == addButton) {
            addComponent();

        } else if (source == updateButton) {
            updateComponent();
        } else if (source == removeButton) {
            removeComponent();
        }
        else if(source==viewButton)
        {
            showPreview();
            
        }
        else if(source==associationsButton)
        {
            showAssociations();
        }
        else if(source==this.okButton)
        {
            saveLayout(e);
        }
        else if(source==this.loadButton)
        {
            loadLayout();
        }
        
        else if(source==this.dialogOkButton)
        {
            // Confirming keeps the panel's current values as the associations that getPanelInfo
            // attaches.
            associations=associationPanel.getValues();
            associationDialog.setVisible(false);
        }
        
        else if(source==this.dialogCancelButton)
        {
            //If the user chooses the cancel button, any associations validated will be ignored.
            //However they have to first be reset to the earlier state.If associations are not null
            //then reset the values
            if(this.associations!=null)
            {
                // Restoring the last confirmed map drops edits made in the dialog; with no
                // confirmed map the panel keeps whatever it shows.
                this.associationPanel.setValues(associations);
            }
            associationDialog.setVisible(false);
                        
        }
    }

    public DndPanelInfo getPanelInfo()
    {
        // Built fresh from the canvas on each call, with the current association map, possibly
        // null, attached.
        DndPanelInfo ret=this.designPanel.toDesignData();
        ret.setAssociations(this.associations);
        return ret;
        
    }

    /**
     *Stores the Dnd Panel State on disk
     */
    private void saveLayout(ActionEvent evt)
    {
        
        // The file is recentdndpanelinfo.ser in the JVM temp directory, the same file loadLayout
        // reads, so each save replaces the previous one.
        String tempDir=System.getProperties().getProperty("java.io.tmpdir");
        try
        {
            ObjectOutputStream out=new ObjectOutputStream(new FileOutputStream(new File(tempDir,"recentdndpanelinfo.ser")));
            out.writeObject(this.getPanelInfo());
            out.flush();
            out.close();
        }catch(FileNotFoundException e)
        {
            e.printStackTrace();
        }catch(IOException e)
        {
            e.printStackTrace();
        }
        
        // The listener is called even when writing failed, because the catches above only print
        // the error.
        if(this.saveListener!=null)
        {
            this.saveListener.actionPerformed(evt);
        }
        
    }
    
    /**
     *Loads the most recently stored Dnd Panel state from the temporary directory, if any.
     */
    private void loadLayout()
    {
        String tempDir=System.getProperties().getProperty("java.io.tmpdir");
        System.out.println(tempDir);
        ObjectInputStream in;
        FileInputStream fileIn=null;
        try
        {
            // A missing file raises FileNotFoundException, which the catch below turns into an
            // error dialog.
            fileIn=new FileInputStream(new File(tempDir,"recentdndpanelinfo.ser"));
            in = new ObjectInputStream(fileIn)
            {
                // Every class named in the stream is checked with isLayoutClass before it is
                // resolved; a stream naming any other class stops with InvalidClassException and
                // nothing is applied.
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
                {
                    if(!isLayoutClass(desc.getName()))
                    {
                        throw new InvalidClassException(desc.getName(), "Unexpected class in layout file");
                    }
                    return super.resolveClass(desc);
                }
            };
        
            // applyPanelInfo runs only after the whole object has been read and cast, so a failed
            // read leaves the canvas as it was.
            DndPanelInfo panelInfo=(DndPanelInfo)in.readObject();
            applyPanelInfo(panelInfo);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            JOptionPane.showMessageDialog(this, "Unable to load design due to " + e.getMessage(), "Load Design", JOptionPane.ERROR_MESSAGE);
        }
        finally
        {
            // Only the file stream is closed; the object stream reads through it.
            if(fileIn!=null)
            {
                try
                {
                    fileIn.close();
                }catch(IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        
        
    }

    /**
     *Tells whether a class may appear in a stored Dnd Panel state.
     */
    private static boolean isLayoutClass(String name)
    {
        String n=name;
        boolean array=false;
        // Strips every leading '[' of a JVM array name, so "[[I" becomes "I" and
        // "[Ljava.lang.String;" becomes "Ljava.lang.String;".
        while(n.startsWith("["))
        {
            n=n.substring(1);
            array=true;
        }
        // A single character left after the brackets is a primitive element type, so "[[I" is
        // accepted here.
        if(array && n.length()==1)
            return true;
        // Object arrays drop the L and ; wrapper so the element class is judged like a plain class
        // name.
        if(array && n.startsWith("L") && n.endsWith(";"))
            n=n.substring(1,n.length()-1);
        // Any name starting with app. is accepted.
        if(n.startsWith("app."))
            return true;
        // Otherwise only classes directly in java.lang or java.util pass: "java.util.HashMap"
        // gives pkg "java.util" and passes, "java.lang.reflect.Method" gives "java.lang.reflect"
        // and is refused, and a name with no dot gets an empty pkg and is refused.
        int dot=n.lastIndexOf('.');
        String pkg=dot<0?"":n.substring(0,dot);
        return "java.lang".equals(pkg) || "java.util".equals(pkg);
    }

    private void showAssociations()
    {
        // After any insert or removal the panel is rebuilt from the canvas's current elements and
        // replaces the old one at NORTH; removing a panel that was never added to the dialog does
        // nothing.
        if(modified)
        {
            QuestionFormPanel temp=new QuestionFormPanel(this.designPanel.layout.constraints.values());
            associationDialog.getContentPane().remove(this.associationPanel);
            this.associationPanel=temp;
            this.associationDialog.getContentPane().add(this.associationPanel,BorderLayout.NORTH);            
           
        }
        
        if(this.associations!=null)   
        {
            /*
             * Set the values first
             */
            this.associationPanel.setValues(associations);
         }
        //If this.associations==null, we want to keep showing the ones that were
     //earlier shown.hence, we do not clear the panel. In case we have associations collection and also
        //components have been modified, then we pass this to the dialog. If it modifies them then we store
        //the values
        
        associationDialog.setVisible(true);
    }

    private void showPreview()
    {
        // The preview gets the canvas data without the association map, unlike getPanelInfo.
        DndPanelInfo panelInfo=this.designPanel.toDesignData();
        this.previewFrame.setModel(panelInfo);
        this.previewFrame.setVisible(true);
    }
    /**
     * Adds a new component built from the name, value, size and type fields.
     * A label and a MOVABLE element need a value as their text, a TARGET needs a width and height,
     * a TEXTFIELD needs a width.
     */
    private void addComponent()
    {
       

        String name=nameField.getText();
        if(name==null || name.trim().length()==0)
        {
            JOptionPane.showMessageDialog(contentPane,"Please enter a name for the component.","Invalid Name",JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        // Names must be unique on the canvas because update, remove and clicks all find components
        // by name.
        if(this.designPanel.layout.hasComponent(name))
        {
            JOptionPane.showMessageDialog(contentPane,"A component by this name has already been added.","Duplicate Name",JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        String type=(String)typeComboBox.getSelectedItem();
        String value= valueField.getText();        
        String sizeStr=sizeField.getText();
        int width=0;
        int height=0;
        try
        {
            // Size is read as "width, height": "40, 1" gives 40 and 1, "10" gives width 10 and
            // leaves height 0 because s[1] is missing, and an empty or non-numeric part leaves
            // that value at 0.
            String []s=sizeStr.split(",");
            
            try
            {
                width=Integer.parseInt(s[0].trim());
            }catch(Exception e){}
            
            try
            {
                height=Integer.parseInt(s[1].trim());
            }catch(Exception e){}
       }catch(Exception e){}
       
       boolean reusable=this.reusableBox.isSelected();
       
       DesignElement compInfo=null;
       // The combo box offers only these four types and each has a branch that either returns or
       // sets compInfo, so insertComponent never gets null from here.
       if("LABEL".equals(type))
       {
           if(value==null || value.trim().length()<=0)
           {
               JOptionPane.showMessageDialog(contentPane,"Please enter the text for the label.","Invalid Value",JOptionPane.ERROR_MESSAGE);
               return;
           }
           
           // Labels and movables get size 0, 0 and start at 5, 5; only the MOVABLE branch passes
           // the Reusable box on.
           compInfo=new DesignElement(name, value, type, 0, 0, 5, 5, false, false,false);
       }
       else if("TARGET".equals(type))
       {
           // Zero covers both a missing and an unparsable number.
           if(height==0 || width==0)
           {
               JOptionPane.showMessageDialog(contentPane,"Please enter the width, height in the Size field for the Target box.","Invalid Width,Height",JOptionPane.ERROR_MESSAGE);
               return;
           }
           // A target carries no text, so the value field is ignored.
           compInfo=new DesignElement(name, "", type, width, height, 5, 5, false, true,false);
       }
       
       else if("MOVABLE".equals(type))
       {
           if(value==null || value.trim().length()<=0)
           {
               JOptionPane.showMessageDialog(contentPane,"Please enter the text to show on the Movable component.","Invalid Value",JOptionPane.ERROR_MESSAGE);
               return;
           }
           
           compInfo=new DesignElement(name, value, type, 0, 0, 5, 5, true, false,reusable);
       }
       
       else if("TEXTFIELD".equals(type))
       {
           if(width==0)
           {
               JOptionPane.showMessageDialog(contentPane,"Please enter the width in the Size field for the Textfield.","Invalid Width",JOptionPane.ERROR_MESSAGE);
               return;
           }
           
           // The height is kept as parsed, 0 when only a width was given.
           compInfo=new DesignElement(name,value==null?"":value, type, width, height, 5, 5, false, false,false);
           
       }
       
       
       insertComponent(compInfo);
       
    }
    
    private void updateComponent()
    {

        String name=nameField.getText();
        if(name==null || name.trim().length()==0)
        {
            JOptionPane.showMessageDialog(contentPane,"Please enter a name for the component.","Invalid Name",JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        // The name must already be on the canvas; a typed name that was never placed cannot be
        // updated.
        JComponent comp=this.designPanel.layout.findComponent(name);
        if(comp==null)
        {
            JOptionPane.showMessageDialog(contentPane,"There is no component by this name.","Unknown Component",JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        // The old element supplies the location, so an update keeps the component where it was
        // while type, text and size change.
        DesignElement origCompInfo= (DesignElement)this.designPanel.layout.constraints.get(comp);
       
        
        String type=(String)typeComboBox.getSelectedItem();
        String value= valueField.getText();        
        String sizeStr=sizeField.getText();
        int width=0;
        int height=0;
        try
        {
            String s[]=sizeStr.split(",");
            
            try
            {
                width=Integer.parseInt(s[0].trim());
            }catch(Exception e){}
            
            try
            {
                height=Integer.parseInt(s[1].trim());
            }catch(Exception e){}
       }catch(Exception e){}
       
       boolean reusable=this.reusableBox.isSelected();
       DesignElement compInfo=null;
       if("LABEL".equals(type))
       {
           if(value==null || value.trim().length()<=0)
           {
               JOptionPane.showMessageDialog(contentPane,"Please enter the text for the label.","Invalid Value",JOptionPane.ERROR_MESSAGE);
               return;
           }
           
           compInfo=new DesignElement(name, value, type, 0, 0, origCompInfo.getLocationx(), origCompInfo.getLocationy(), false, false,false);
           // A label does not use a size, so the field is emptied to match the new element.
           this.sizeField.setText("");
       }
       else if("TARGET".equals(type))
       {
           if(height==0 || width==0)
           {
               JOptionPane.showMessageDialog(contentPane,"Please enter the width, height in the Size field for the Target box.","Invalid Width,Height",JOptionPane.ERROR_MESSAGE);
               return;
           }
           compInfo=new DesignElement(name, "", type, width, height, origCompInfo.getLocationx(), origCompInfo.getLocationy(), false, true,false);
           // A target ignores its value, so the field is emptied to match.
           this.valueField.setText("");
       }
       
       else if("MOVABLE".equals(type))
       {
           if(value==null || value.trim().length()<=0)
           {
               JOptionPane.showMessageDialog(contentPane,"Please enter the text to show on the Movable component.","Invalid Value",JOptionPane.ERROR_MESSAGE);
               return;
           }
           
           compInfo=new DesignElement(name, value, type, 0, 0, origCompInfo.getLocationx(), origCompInfo.getLocationy(), true, false,reusable);
           this.sizeField.setText("");
       }
       
       else if("TEXTFIELD".equals(type))
       {
           if(width==0)
           {
               JOptionPane.showMessageDialog(contentPane,"Please enter the width in the Size field for the Textfield.","Invalid Width",JOptionPane.ERROR_MESSAGE);
               return;
           }
           
           compInfo=new DesignElement(name,value==null?"":value, type, width, height, origCompInfo.getLocationx(), origCompInfo.getLocationy(), false, false,false);
           
       }
       
       
       
       // The old component goes first and the new one is added under the same name, so the
       // duplicate check from addComponent is not needed.
       removeComponentByName(origCompInfo.getName());
       insertComponent(compInfo);
    }
    
    private void removeComponent()
    {
        String name=this.nameField.getText();
        if(name==null || name.trim().length()==0)
        {
            JOptionPane.showMessageDialog(contentPane,"Please select a component by clicking on a component.","Invalid Name",JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        if(this.designPanel.layout.findComponent(name)==null)
        {
            JOptionPane.showMessageDialog(contentPane,"There is no component by this name.","Unknown Component",JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        // After removal the form is reset; the type is set first because that change fires
        // itemStateChanged, which writes default text that the following lines then clear.
        this.removeComponentByName(name);
        this.locationLabel.setText("");
        this.typeComboBox.setSelectedItem("LABEL");
        this.sizeField.setText("");
        this.valueField.setText("");
        this.nameField.setText("");
        this.reusableBox.setSelected(false);
        
        
    }
    
    
    /**
     *Removes a component by its name
     */
    private void removeComponentByName(String name)
    {
        // A name with no component on the canvas is ignored.
        JComponent comp=this.designPanel.layout.findComponent(name);
        if(comp==null)
            return;
        
        this.designPanel.remove(comp);
        // Detaches the listeners that insertComponent attached, so a removed component no longer
        // reaches mousePressed or componentResized.
        comp.removeComponentListener(this);
        comp.removeMouseListener(this);
        this.designPanel.repaint();
        this.modified=true;
        
    }
    
    private void insertComponent(DesignElement info)
    {
        // Each placed component reports presses and moves to this frame, and its element is passed
        // as the add constraint, which mousePressed later reads back from layout.constraints.
        JComponent comp=DesignElement.createComponent(info);
        
        comp.addMouseListener(this);
        comp.addComponentListener(this);
        designPanel.add(comp, info);
        
        this.modified=true;
        
    }
    
    
    
    public void applyPanelInfo(DndPanelInfo panelInfo)
    {

        // The frame is sized from the stored panel size plus fixed margins of 8 and 225 pixels.
        this.setSize(panelInfo.getWidth()+8, panelInfo.getHeight()+225);

        // The keys are copied into a new HashSet first, so removals made while looping do not
        // change the set being iterated.
        Iterator keys = (new HashSet(this.designPanel.layout.constraints.keySet())).iterator();

        JComponent aComp;
        while(keys.hasNext())
        {
            aComp=(JComponent)keys.next();
            removeComponentByName(aComp.getName());
        }

        
        // The preview frame takes the stored panel size directly.
        this.previewFrame.setSize(panelInfo.getWidth(),panelInfo.getHeight());     
        Collection elems=panelInfo.getComponents();
        Iterator elemIterator=elems.iterator();
        DesignElement aDesignElement;

        while(elemIterator.hasNext())
        {
                aDesignElement=(DesignElement)elemIterator.next();                
                this.insertComponent(aDesignElement);
        }

        /*
         * Set the associations if any
         */
        this.associations=panelInfo.getAssociations();

        // Lays out the components added above.
        this.designPanel.validate();



    }

    public void mousePressed(MouseEvent e)
    {
        Object source=e.getSource();
        // Presses reach here from both the canvas and each placed component; only a placed
        // component is a key in the constraints map, so a press on empty canvas falls to the reset
        // branch.
        if(this.designPanel.layout.constraints.containsKey(source))
        {
            JComponent comp=(JComponent)source;
            DesignElement info=(DesignElement)designPanel.layout.constraints.get(comp);
            this.locationLabel.setText(info.getLocationx()+", "+info.getLocationy());
            // The type is set before the other fields because a changed selection fires
            // itemStateChanged, which overwrites name, value and size with defaults; the lines
            // after it then write the element's real values.
            this.typeComboBox.setSelectedItem(info.getType());
            
            // Written as "width, height", the same form that addComponent and updateComponent
            // parse.
            this.sizeField.setText(info.getWidth()+", "+info.getHeight());
            this.valueField.setText(info.getValue());
            this.nameField.setText(info.getName());
            this.reusableBox.setSelected(info.isReusable());
         }
         else
         {
             this.locationLabel.setText("");
             this.typeComboBox.setSelectedItem("LABEL");
             this.sizeField.setText("");
             this.valueField.setText("");
             this.nameField.setText("");
             this.reusableBox.setSelected(false);
         }
    }
    /* (non-Javadoc)
     * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
     */
    public void mouseClicked(MouseEvent e) {
        
        
    }
    /* (non-Javadoc)
     * @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent)
     */
    public void mouseEntered(MouseEvent e) {
    }
    /* (non-Javadoc)
     * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
     */
    public void mouseExited(MouseEvent e) {
       
    }
   
    /* (non-Javadoc)
     * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
     */
    public void mouseReleased(MouseEvent e) {
       
    }
    /* (non-Javadoc)
     * @see java.awt.event.MouseMotionListener#mouseDragged(java.awt.event.MouseEvent)
     */
    public void mouseDragged(MouseEvent e) {
       
    }
    /* (non-Javadoc)
     * @see java.awt.event.MouseMotionListener#mouseMoved(java.awt.event.MouseEvent)
     */
    public void mouseMoved(MouseEvent e) {
    }
    /* (non-Javadoc)
     * @see java.awt.event.ComponentListener#componentHidden(java.awt.event.ComponentEvent)
     */
    public void componentHidden(ComponentEvent e) {
    }
    /* (non-Javadoc)
     * @see java.awt.event.ComponentListener#componentMoved(java.awt.event.ComponentEvent)
     */
    public void componentMoved(ComponentEvent e) {
        JComponent source=(JComponent)e.getSource();
        
    }
    /* (non-Javadoc)
     * @see java.awt.event.ComponentListener#componentResized(java.awt.event.ComponentEvent)
     */
    public void componentResized(ComponentEvent e) {
        
        // Placed components also register this listener, so only the canvas's own resizes update
        // the size label.
        if(e.getSource()==designPanel)
        {
            this.panelSizeValueLabel.setText(designPanel.getSize().width+ ", "+designPanel.getSize().height);
        }
    }
    /* (non-Javadoc)
     * @see java.awt.event.ComponentListener#componentShown(java.awt.event.ComponentEvent)
     */
    public void componentShown(ComponentEvent e) {

    }
    /* (non-Javadoc)
     * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
     */
    public void itemStateChanged(ItemEvent e) {

        if(this.typeComboBox==e.getSource())
        {
            // A selection change fires once for the deselected and once for the selected item;
            // each call resets the form, and the call for the new selection leaves the final
            // state.
            String selectedType=(String)this.typeComboBox.getSelectedItem();
            // LABEL defaults are written first; the branches below change only what differs for
            // their type.
            this.sizeField.setEnabled(false);
            this.sizeField.setText("");
            this.reusableBox.setEnabled(false);
            this.valueField.setEnabled(true);
            this.nameField.setText("label");
            if("TARGET".equals(selectedType))
            {
                this.nameField.setText("target");
                this.sizeField.setEnabled(true);
                this.valueField.setText("");
                this.valueField.setEnabled(false);
                // Preset so a target can be added without typing a size: width 40 and height 1,
                // both nonzero as addComponent requires.
                this.sizeField.setText("40, 1");
            }
            else if("TEXTFIELD".equals(selectedType))
            {
                this.nameField.setText("text");
                this.sizeField.setEnabled(true);
                // A text field only needs a nonzero width; the height of 1 is parsed but not
                // checked.
                this.sizeField.setText("10, 1");
                this.valueField.setText("");
                this.valueField.setEnabled(false);
            }
            else if("MOVABLE".equals(selectedType))
            {
                this.nameField.setText("movable");                
                this.reusableBox.setEnabled(true);
            }
            
                
        }
        
    }
    
  
/**
 * JFrame calls this while being constructed, so every DesignerFrame gets the Escape binding, and
 * WHEN_IN_FOCUSED_WINDOW makes it fire whichever child has focus.
 */
protected JRootPane createRootPane() {
    //hides the frame when the Escape key is pressed
   
    ActionListener actionListener = new ActionListener() {
        public void actionPerformed(ActionEvent actionEvent) {
            // Only hides the frame, whatever the default close operation is.
            setVisible(false);
        }
    };
    JRootPane rootPane = new JRootPane();
    rootPane.registerKeyboardAction(actionListener, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_IN_FOCUSED_WINDOW);

    return rootPane;
}




    
    public static void main(String[] args)
    {

       // Installed look-and-feels are only printed; none is set here.
       UIManager.LookAndFeelInfo[] lafs = UIManager.getInstalledLookAndFeels();
       for(UIManager.LookAndFeelInfo aInfo:lafs)
       {
           System.out.println(aInfo);
       }

       
       DesignerFrame designerFrame=new DesignerFrame();
        
        // main picks its own starting size and EXIT_ON_CLOSE; applyPanelInfo resizes the frame
        // when a layout is loaded.
        designerFrame.setSize(528,548);
        designerFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        designerFrame.setVisible(true);

   }

    
}
