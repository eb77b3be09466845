/*
 * Lets the user pick a subset of items into an ordered list: the left list holds available items
 * and the right list holds the chosen ones. Select and Remove move the highlighted entries between
 * the two list models, while Up and Down move one chosen entry within the right list.
 * getSelectedItems returns the right list in its displayed order.
 */
package app.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

/**
 * UI for developing the left and right assignments.
 */
public class ColumnChooser extends JPanel implements ActionListener {
    
    JList availableList;
    
    JList selectedList;
    
    JButton selectButton;
    
    JButton removeButton;
    
    JButton upButton;
    
    JButton downButton;
    
    JLabel availableLabel;
    
    JLabel selectedLabel;
    
    /**
     * A copy of the caller's collection, replaced on each setItems call.
     */
    ArrayList items;
    
    DefaultListModel availableModel;
    DefaultListModel selectedModel;
    
    
    /**
     * The lists and buttons must exist before buildLayout adds them, and setItems then fills the
     * available list.
     */
    public ColumnChooser(Collection items) {
        this.items = new ArrayList(items);
        
        availableModel= new DefaultListModel();
        selectedModel =new DefaultListModel();
        
        availableList = ComponentFactory.createList();
        availableList.setModel(availableModel);
        
        selectedList =  ComponentFactory.createList();
        selectedList.setModel(selectedModel);
        
        removeButton =ComponentFactory.createLinkButton("Remove");
        selectButton =ComponentFactory.createLinkButton("Select");
        upButton     =ComponentFactory.createLinkButton("Up");
        downButton   =ComponentFactory.createLinkButton("Down");
        
        availableLabel = ComponentFactory.createLabel("Available Items");
        selectedLabel = ComponentFactory.createLabel("Selected Items");
        removeButton.addActionListener(this);
        selectButton.addActionListener(this);
        upButton.addActionListener(this);
        downButton.addActionListener(this);
        buildLayout();
        setItems(items);
    }
    
    /**
     * List model.
     * @param items
     */
    public void setItems(Collection items) {
        // Resets both lists and puts every item back into available, discarding any earlier
        // selection.
        this.items = new ArrayList(items);
        availableModel.removeAllElements();
        selectedModel.removeAllElements();
        for (Iterator iter = this.items.iterator(); iter.hasNext();) {
            availableModel.addElement(iter.next());
            
        }
    }
    
    /**
     * Only values currently in the available list move, appended in array order; unknown or
     * already-moved values are skipped, and removeElement takes the first equal entry.
     */
    public void moveToSelected(String[] listValue) {
        for (int i = 0; i < listValue.length; i++) {
            if(availableModel.removeElement(listValue[i])){
            selectedModel.addElement(listValue[i]);
            }
        }
        
    }
    
    
    private void buildLayout() {
        // Two equal-width columns, with the available side on the left and the selected side on
        // the right, each with its own GridBagLayout panel.
        this.setLayout(new GridLayout(0, 2));
        
        JPanel leftPanel= new JPanel();
        JPanel rightPanel= new JPanel();
        add(leftPanel);
        add(rightPanel);
        
        leftPanel.setLayout(new GridBagLayout());
        rightPanel.setLayout(new GridBagLayout());
        
        GridBagConstraints gc = ComponentFactory.createConstraints(0,0,1,1,0,0, 0);
        leftPanel.add(availableLabel,gc);
        
        gc= ComponentFactory.createConstraints(0,0,1,1,0,0, 0);
        rightPanel.add(selectedLabel,gc);
        
        gc =ComponentFactory.createConstraintsWithInsets(0,1,3,1,1,1, 1);
        leftPanel.add(ComponentFactory.createScrollPane(availableList),gc);
        
        gc = ComponentFactory.createConstraintsWithInsets(0,1,3,1,1,1, 1);
        rightPanel.add(ComponentFactory.createScrollPane(selectedList),gc);
        
        
        
        gc = ComponentFactory.createConstraintsWithInsets(0,2,1,1,0,0, 0);
        leftPanel.add(selectButton,gc);
        
        gc = ComponentFactory.createConstraintsWithInsets(0,2,1,1,0,0, 0);
        // Overrides the factory's insets with 1 pixel on each side for the three right-hand
        // buttons.
        gc.insets = new Insets(1,1,1,1);
        rightPanel.add(removeButton,gc);
        
        gc = ComponentFactory.createConstraintsWithInsets(1,2,1,1,0,0, 0);
        gc.insets = new Insets(1,1,1,1);
        rightPanel.add(upButton,gc);
        
        gc = ComponentFactory.createConstraintsWithInsets(2,2,1,1,0,0, 0);
        gc.insets = new Insets(1,1,1,1);
        rightPanel.add(downButton,gc);
        
        
    }
    
    public List getSelectedItems() {
      // A fixed-size snapshot taken from an array copy of the model, so later list changes do not
      // show in it.
      return Arrays.asList(selectedModel.toArray());   
    }
    
    /**
     * Dispatches on the buttons' action command strings: Select and Remove are matched
     * case-sensitively, and Up and Down ignore case.
     */
    public void actionPerformed(ActionEvent e) {
        String command = e.getActionCommand();
        if(command.equals("Select")){
            // Every highlighted value is removed first and then appended to the end of the
            // selected list in selection order; with nothing highlighted, nothing changes.
            Object[] selectedValues = availableList.getSelectedValues();
            for (int i = 0; i < selectedValues.length; i++) {
                availableModel.removeElement(selectedValues[i]);
                
            }
            for (int i = 0; i < selectedValues.length; i++) {
                selectedModel.addElement(selectedValues[i]);
                
            }
        }else if(command.equals("Remove")){
            Object[] selectedValues = selectedList.getSelectedValues();
            for (int i = 0; i < selectedValues.length; i++) {
                selectedModel.removeElement(selectedValues[i]);
                
            }
            for (int i = 0; i < selectedValues.length; i++) {
                availableModel.addElement(selectedValues[i]);
                
            }
        }else if(command.equalsIgnoreCase("Up")){
            int index = selectedList.getSelectedIndex();
            // Does nothing for the first row or no selection; getSelectedIndex gives the lowest
            // selected row, so only that row moves. For example, [a,b,c] with c at 2 becomes
            // [a,c,b], and c stays selected and scrolled into view.
            if(index==0 ||index==-1){return;}
            Object old = selectedModel.getElementAt(index);
            selectedModel.removeElementAt(index);
            selectedModel.insertElementAt(old,index-1);
            selectedList.setSelectedValue(old, true);
        }else if(command.equalsIgnoreCase("Down")){
            int index = selectedList.getSelectedIndex();
            // Mirror of Up: does nothing for the last row or no selection, otherwise swaps the
            // entry with the one below.
            if(index==selectedModel.getSize()-1||index==-1){return;}
            Object old = selectedModel.getElementAt(index);
            selectedModel.removeElementAt(index);
            selectedModel.insertElementAt(old,index+1);
            selectedList.setSelectedValue(old, true);
        }
        
    }
   
    
    /**
     * Demo that fills the chooser with five strings, shows it through DialogUtil, and prints
     * getSelectedItems after showDialogWithLabel returns.
     */
    public static void main(String[] args) throws Exception{
        ArrayList test = new ArrayList();
        test.add("aaa");
        test.add("bbbb");
        test.add("vvvv");
        test.add("ccc");
        test.add("nnn");
        ColumnChooser chooser = new ColumnChooser(test);
        
        JFrame frame = new JFrame();
        frame.setTitle("asdf asdf");
        frame.setSize(400,400);
        frame.setVisible(true);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        
        DialogUtil.showDialogWithLabel(frame,chooser, "Selector", null, frame);
        
        System.out.println(chooser.getSelectedItems());
        
    }
    
}
