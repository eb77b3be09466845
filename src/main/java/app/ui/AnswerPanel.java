package app.ui;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import app.bank.DesignElement;

/*****************************************************
 An AnswerPanel contains one row per Target, each holding a JList of the Movables for the problem, followed by one row
 per text field. The user selection indicates which Movable should be set into the target for this answer to work.
 Multiple targets may be set. (Except if the options are interdependent, in which case multiple-selections are not
 allowed in the JLists.)

 The JList at the bottom displays combinations of movables from above. Each entry is a string of "target=movable;"
 pairs.

 *****************************************************/

public class AnswerPanel extends JPanel implements ActionListener
{   HashSet targets;
    HashSet movables;
    HashSet textFields;
    private DesignElement[] movableArray;
    HashMap components = new HashMap();
    JCheckBox interdependentBox = ComponentFactory.createCheckBox("Make Options Interdependent");
    JButton addButton = ComponentFactory.createLinkButton("Add Answer");
    JButton removeButton = ComponentFactory.createLinkButton("Remove Answer");
    JList answerList = new JList(new DefaultListModel());
    ArrayList answerLists = new ArrayList(5);

    public AnswerPanel(Collection d)
    {   targets = new HashSet(5);
        movables = new HashSet(5);
        textFields = new HashSet(5);
        if (d != null)
        for (Iterator iterator = d.iterator(); iterator.hasNext();)
        { DesignElement obj = (DesignElement) iterator.next();

            if (obj.getType().equals("TARGET")) targets.add(obj);
            else if (obj.getType().equals("MOVABLE")) { movables.add(obj); obj.helpMode = false; }
            else if (obj.getType().equals("TEXTFIELD")) textFields.add(obj);
        }

        if (movables != null) movableArray = (DesignElement[]) movables.toArray(new DesignElement[0]);
        buildUi();
    }

    private void buildUi()
    {
        interdependentBox.setToolTipText("Checked means that correct value for one option " +
                    "depends on the value of another. Unchecked means that every target can be answered independently.");
        addButton.setToolTipText("Click this to add the above selections as a correct answer.");
        removeButton.setToolTipText("Select an answer from the list of answers at the bottom and click this to remove that answer.");
        setInterdependent(false);

        answerList.addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
            {   if (e.getValueIsAdjusting()) return;
                String ans = (String) answerList.getSelectedValue();

                if (ans == null) return;
                restoreAnswer(ans);
            }
        });
        removeButton.addActionListener(this);
        interdependentBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent actionEvent)
            {   setInterdependent(interdependentBox.isSelected());
                if (!interdependentBox.isSelected()) JOptionPane.showMessageDialog(AnswerPanel.this, "You can select multiple Movables for a Target", "ETS Alert", JOptionPane.INFORMATION_MESSAGE);
            }
        });
        // Now construct the GUI contents:

        setLayout(new BorderLayout());
        JPanel answerTable = new JPanel();
        answerTable.setLayout(new GridLayout(0,2,5,5));
        Box buttonBox = Box.createVerticalBox();
        buttonBox.add(addButton);
        buttonBox.add(removeButton);

        answerTable.add(interdependentBox);
        answerTable.add(buttonBox);

        for (Iterator iterator = targets.iterator(); iterator.hasNext();)
        { DesignElement target = (DesignElement) iterator.next();
            JLabel label = new JLabel(target.getName());

            label.setToolTipText(target.toHelpString());
            answerTable.add(label);
            JComponent movableCombo = createAnswerList();
            answerTable.add(ComponentFactory.createScrollPane(movableCombo));
            components.put(target.getName(), movableCombo);
        }

        for (Iterator iterator = textFields.iterator(); iterator.hasNext();)
        { DesignElement field = (DesignElement) iterator.next();
            answerTable.add(new JLabel(field.getName()));
            JComponent combo = new JTextField();
            combo.setToolTipText("You may enter multiple correct options by separating them with ;");
            answerTable.add(combo);
            components.put(field.getName(), combo);
        }
        add(ComponentFactory.createScrollPane(answerTable), BorderLayout.NORTH);
        add(ComponentFactory.createScrollPane(answerList), BorderLayout.CENTER);
        addButton.addActionListener(this);
    }

    public void actionPerformed(ActionEvent e)
    {
        if (e.getSource() ==addButton)
        {   ArrayList answerStrings = new ArrayList(); // each option of a text field, separated by ;, makes an answer of its own
            answerStrings.add("");
            for (Iterator i = components.keySet().iterator(); i.hasNext();)
            { String key = (String) i.next();
                JComponent component = (JComponent) components.get(key);
                String[] values = { "" };
                if (component instanceof  JList)
                { DesignElement obj = (DesignElement) ((JList) component).getSelectedValue();
                    if (obj != null) values[0] = obj.getName();
                } else if (component instanceof JTextField)
                { String text = ((JTextField) component).getText();
                    String[] options = text == null ? new String[0] : text.split(";");
                    if (options.length > 0) values = options;
                }
                ArrayList combined = new ArrayList();
                for (Iterator r = answerStrings.iterator(); r.hasNext();)
                {   String answerString = (String) r.next();
                    for (int j = 0; j < values.length; j++) combined.add(answerString + key + "=" + values[j] + ";");
                }
                answerStrings = combined;
            }
            for (Iterator r = answerStrings.iterator(); r.hasNext();) ((DefaultListModel) answerList.getModel()).add(0, r.next());
        } else if (e.getSource() == removeButton)
        {   int index = answerList.getSelectedIndex();
            if (index != -1)
            { ((DefaultListModel) answerList.getModel()).remove(index);
            }
        }
   }
    // This ensures that we have a tooltip on each movable in the list. The list is shown when the user is selecting an
    // answer.

    private JComponent createAnswerList()
    {    JList list = new JList(movableArray)
        {
            @Override
            public String getToolTipText(MouseEvent event)
            {   int index = locationToIndex(event.getPoint());
                if (index == -1) return null; // empty list, nothing under the mouse
                return ((DesignElement) getModel().getElementAt(index)).toHelpString();
            }
        };
        if (movableArray.length > 4) list.setVisibleRowCount(4);
        else list.setVisibleRowCount(movableArray.length);
        answerLists.add(list);
        return list;
    }

    public boolean isInterdependent() { return interdependentBox.isSelected();}

    // As you might guess, this interconverts between a "horizontally structured" answer (ie. target vs {movables}) and
    // a vertical answer {t1=m1, t2=m2.

    // This is returned as a HashMap of keys (Target Names) to String[](Array of item[i].getName().

    public HashMap getAnswers()
    {   HashMap map = new HashMap(), targetAnswers = new HashMap(); // targetAnswers is a collection of ArrayLists indexed by target names.

        if (interdependentBox.isSelected())
        {   for (Enumeration e = ((DefaultListModel) answerList.getModel()).elements(); e.hasMoreElements();)
            { String answerString = (String) e.nextElement();
                String[] answers = answerString.split(";");  // Each is a set of t=m; Add it to a hash by array.
                for (int i = 0; i < answers.length; i++)
                { String answer = answers[i];
                     String[] answerSplit = answer.split("=");
                    if (answerSplit.length == 2)
                    {   ArrayList movableSet = (ArrayList) targetAnswers.get(answerSplit[0]);
                        if (movableSet == null) { movableSet = new ArrayList(3); targetAnswers.put(answerSplit[0], movableSet); }
                        movableSet.add(answerSplit[1]); // add the movable string to the array.
                    } else
                    {   ArrayList movableSet = (ArrayList) targetAnswers.get(answerSplit[0]);
                        if (movableSet == null) { movableSet = new ArrayList(3); targetAnswers.put(answerSplit[0], movableSet); }
                        movableSet.add("");                    }
                }
            }
            // Now strip out all the ArrayLists and put them in the map:
            for (Iterator i = targetAnswers.keySet().iterator(); i.hasNext();)
            {   String targetName = (String) i.next();
                map.put(targetName, ((ArrayList) targetAnswers.get(targetName)).toArray(new String[0]));
            }
        } else // Not interdependent. The Lists can be examined individually and a single combination of movables returned.
        {   for (Iterator i = components.keySet().iterator(); i.hasNext();)
            { String key = (String) i.next();
                JComponent component = (JComponent) components.get(key);
                if (component instanceof  JList)
                { Object[] items = ((JList) component).getSelectedValues();
                    String[] itemString = new String[items.length];
                    for (int j = 0; j < items.length; j++) itemString[j] = ((DesignElement) items[j]).getName();
                    map.put(key, itemString);
                } else if (component instanceof JTextField)
                { String text = ((JTextField) component).getText();
                    if (text == null) text = "";
                    map.put(key, text.split(";"));
                }
            }
        }
        return map;
    }

    private void setInterdependent(boolean isIt)
    {   interdependentBox.setSelected(isIt);
        addButton.setEnabled(isIt);
        removeButton.setEnabled(isIt);
        answerList.setEnabled(isIt);
        for (Iterator iterator = answerLists.iterator(); iterator.hasNext();)
        {   JList list = (JList) iterator.next();
            list.setSelectionMode(isIt ? ListSelectionModel.SINGLE_SELECTION : ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            list.clearSelection();
        }
    }

    // Do the opposite of getAnswers. This is passed a hashMap<String eltName, String[] movableNames>.
    public void setAnswers(HashMap answers, boolean isInterdependent)
    {
        if (isInterdependent) // The hash map might contain a value that is just a string or a string[]
        {   HashMap targetAnswers = new HashMap(); // targetAnswers is a collection of StringBuffers containing t=m; items.

            for (Iterator i = answers.keySet().iterator(); i.hasNext();)
            {   String targetName = (String) i.next();
                Object movables = answers.get(targetName);
                if (movables == null) continue;

                if (movables instanceof String) movables = new String[] { movables + ""};
                                                        // current buffer for this one.
                for (int j = 0; j < ((String[]) movables).length; j++)
                {   StringBuffer buffer = (StringBuffer) targetAnswers.get(j);
                    if (buffer == null) { buffer = new StringBuffer();
                      targetAnswers.put(j, buffer); }
                    buffer.append(targetName + "=" + ((String[]) movables)[j] + ";");
                }
            }
            // Set it into the answer list.
            setInterdependent(true);
            ((DefaultListModel) answerList.getModel()).removeAllElements();
            for (Iterator iterator = targetAnswers.values().iterator(); iterator.hasNext();)
            {   StringBuffer buffer = (StringBuffer) iterator.next();
                ((DefaultListModel) answerList.getModel()).add(0, buffer.toString());
            }
        } else // ok, it's easy. Stuff in the combinations into the selectableLists
        { setInterdependent(false);
            for (Iterator i = answers.keySet().iterator(); i.hasNext();)
            { String targetName = (String) i.next();
              Object movables = answers.get(targetName);
              if (movables == null) continue;

              if (movables instanceof String) movables = new String[] { movables + ""};
              selectValues(targetName, (String[]) movables);
            }
        }
    }

    private void selectItem(JList list, String itemName)
    {   for (int i = 0, size= list.getModel().getSize(); i < size; i++)
        {   DesignElement item = (DesignElement) list.getModel().getElementAt(i);
            if (item.getName().equals(itemName)) { list.addSelectionInterval(i, i); break; }
        }
    }

    // Resets the selections to whatever answer key has been selected in the answer list.
    private void restoreAnswer(String ans)
    {   String[] answers = ans.split(";");
        for (int i = 0; i < answers.length; i++)
        {   String[] answerSet = answers[i].split("=");
            String value = (answerSet.length == 2) ? answerSet[1] : ""; // There are some answers that are blank.
            {   if (components.get(answerSet[0]) instanceof JList) 
                {   ((JList) components.get(answerSet[0])).clearSelection();
                    selectItem((JList) components.get(answerSet[0]), value);
                }
                else if (components.get(answerSet[0]) instanceof JTextField) 
                    ((JTextField) components.get(answerSet[0])).setText(value);
            }
        }
    }

    private void selectValues(String componentName, String[] values)
    {   if ((components.get(componentName)) instanceof JList)
        {   JList list = (JList) components.get(componentName);
            list.setSelectedIndices(new int[0]); // clear it out.
            int holeSize = list.getModel().getSize();
            for (int i = 0; i < values.length; i++)
            {   selectItem(list, values[i]);
            }
        } else if ((components.get(componentName)) instanceof JTextField)
        {   JTextField field = (JTextField) components.get(componentName);
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < values.length; i++) buffer.append(values[i]+ ";");
            field.setText(buffer.toString());
        }
     }

}
