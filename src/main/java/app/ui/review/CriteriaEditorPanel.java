/*
 * Edits one question selection criteria of a bank document in a Swing panel, with changes kept in
 * a working copy until Save. A TESTCRITERIA notification to update stores the document's criteria
 * and clones it into `criteria`, and every nested panel reads and edits that clone. The nested
 * panels are the header, summary, toughness check boxes, selection-type radio buttons and section
 * table, and they share the outer fields `criteria`, `environment`, `sections`, `toughnessLevels`
 * and `infoMatrix`. Each edit ends in refreshPanels so all views redraw from the clone, and the
 * summary asks the environment to validate it. View Questions asks the environment for the
 * questions the clone selects, and the Navigable methods forward to that question table.
 */
package app.ui.review;

import app.bank.BankDocument;
import app.bank.BankLoader;
import app.bank.ProgressListener;
import app.bank.QuestionSelection;
import app.bank.Section;
import app.bank.ToughnessLevel;
import app.progress.UserDataStore;
import app.ui.BankObservable;
import app.ui.BaseTableModel;
import app.ui.ContentType;
import app.ui.DialogUtil;
import app.ui.ItemHandler;
import app.ui.Navigable;
import app.ui.ObservingPanel;
import app.ui.RowMapper;
import app.ui.ComponentFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.TitledBorder;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Listens to its own Save, Reset and View Questions buttons, and answers Navigable calls by
 * delegating to the question table.
 */
public class CriteriaEditorPanel extends ObservingPanel implements ActionListener, Navigable
{
   TitleHeaderPanel headerPanel = new TitleHeaderPanel();
   ToughnessPanel toughnessPanel = new ToughnessPanel();
   SectionPanel sectionPanel = new SectionPanel();
   SelectionCriteriaPanel selectionPanel = new SelectionCriteriaPanel();
   SummaryPanel summaryPanel = new SummaryPanel();
   QuestionTable2 questionsPanel; // the panel that shows the list of questions
   JPanel mainPanel;
   /**
    * Maps taken from the environment in setEnvironment. toughnessLevels is looked up by level id,
    * and infoMatrix is looked up by keys built as sectionId + "_" + levelId and holds Integer
    * question counts.
    */
   HashMap toughnessLevels, questions, infoMatrix;
   /**
    * Sections sorted by id, with the None entry included. The section table uses its row index
    * directly as an index into this array, so the array and the row count must stay in step.
    */
   Section[] sections;
   BankDocument environment;
   private Color borderColor = Color.black;
   /**
    * One instance is shared by every panel. The constructor sets its id to -1, so it sorts ahead
    * of any section with a larger id.
    */
   private static Section noneSection = new Section("None");

   /*
    * Serves as the buffer for all changes made and only saves the changes to the real content when the save button is clicked.
    * Selection type: 0 = random, 1 = range, 2 = hardcoded.
    */
   private QuestionSelection criteria;
   /**
    * The criteria as it lives in the document. Only saveCriteria writes to it, and its isDeletable
    * flag decides whether any control is enabled.
    */
   private QuestionSelection savedCriteria;
   private Font originalFont;
   JButton saveButton;
   JButton resetButton;
   JButton viewQuestionsButton;
   JTable sectionTable;
   JButton clearButton;
   JButton cancelButton;
   RowMapper sectionTableWrapper;
   JEditorPane commentsPane = ComponentFactory.createHtmlEditorPane();
   /**
    * Static so the loader callback in loadSampleEnvironment can hand the document to
    * showDemoFrame.
    */
   static BankDocument sampleEnvironment = null;

   /**
    * The order matters. The buttons must exist before initLayout adds them, and initLayout must
    * place the nested panels before setEnvironment, because its update(null, null) calls
    * refresh(true) on the toughness panel, which validates its parent. The question table is built
    * last and is only shown inside mainPanel by showQuestions.
    */
   public CriteriaEditorPanel(BankDocument env, UserDataStore dataStore, ItemHandler listener)
   {
      // Runs on each construction, so every panel resets the same shared None section to id -1.
      noneSection.setId(-1);
      saveButton = ComponentFactory.createLinkButton("Save");
      saveButton.setToolTipText("Saves the Test Criteria.");
      resetButton = ComponentFactory.createLinkButton("Reset");
      resetButton.setToolTipText("Reverts back to the original values.");
      viewQuestionsButton = ComponentFactory.createLinkButton("View Questions");
      viewQuestionsButton.setToolTipText("Shows the question ids for this test criteria.");
      saveButton.addActionListener(this);
      resetButton.addActionListener(this);
      viewQuestionsButton.addActionListener(this);
      initLayout();
      setEnvironment(env);
      // dataStore and listener are passed through unchecked; the demo frame passes null for both.
      questionsPanel = new QuestionTable2(this, env, dataStore);
      questionsPanel.setQuestionListener(listener);
      mainPanel = new JPanel();
      mainPanel.setLayout(new BorderLayout());
      mainPanel.add(new JScrollPane(questionsPanel));
      setPreferredSize(new Dimension(670, 540));
   }

   /**
    * Reloads the lookup maps and the sorted section array, then calls update(null, null) so the
    * check boxes and table columns are rebuilt for this environment. It is called once by the
    * constructor, and calling it again switches the panel to another document.
    */
   public void setEnvironment(BankDocument env)
   {
      environment = env;
      this.toughnessLevels = (HashMap) environment.getToughnessLevels().getValue();
      this.infoMatrix = (HashMap) environment.getInfomatrix().getValue();
      this.questions = (HashMap) environment.getQuestions().getValue();
      // Orders sections by subtracting ids, for example 3 - (-1) = 4 puts None before id 3. The
      // TreeSet treats equal ids as the same element, so it keeps only the first section added for
      // any id.
      TreeSet secSet = new TreeSet(new Comparator()
      {
         public int compare(Object sec1, Object sec2)
         {
            return ((Section) sec1).getId() - ((Section) sec2).getId();
         }
      });
      secSet.addAll(((HashMap) environment.getSections().getValue()).values());
      // None is added after the real sections, so if a real section already had id -1, that
      // section would keep its place and None would not be added.
      secSet.add(noneSection);
      // The typed array lets the table model index sections by row without casting each element.
      sections = (Section[]) secSet.toArray(new Section[secSet.size()]);

      update(null, null);
   }

   /**
    * Stacks the parts in one GridBag column, rows 0 to 6. Only the section panel in row 4 gets
    * vertical weight 1.0, so it alone takes extra height when the panel grows.
    */
   private void initLayout()
   {
      commentsPane.setPreferredSize(new Dimension(200, 100));
      originalFont = getFont();
      setOpaque(true);
      setBackground(Color.white);
      setLayout(new GridBagLayout());

      // One shared Insets object serves every row except the button row, which sets its own.
      Insets emptyInsets = new Insets(5, 5, 5, 5);

      GridBagConstraints gbc = ComponentFactory.createConstraintsWithInsets(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL);
      gbc.insets = emptyInsets;
      add(headerPanel, gbc);

      gbc = ComponentFactory.createConstraintsWithInsets(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL);
      gbc.insets = emptyInsets;
      add(summaryPanel, gbc);

      gbc = ComponentFactory.createConstraintsWithInsets(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL);
      gbc.insets = emptyInsets;
      add(toughnessPanel, gbc);

      gbc = ComponentFactory.createConstraintsWithInsets(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL);
      gbc.insets = emptyInsets;
      add(selectionPanel, gbc);

      gbc = ComponentFactory.createConstraintsWithInsets(0, 4, 1, 1, 1.0, 1.0, GridBagConstraints.BOTH);
      gbc.insets = emptyInsets;
      add(sectionPanel, gbc);

      JScrollPane comments = new JScrollPane(commentsPane);
      comments.setToolTipText("Add comments for this Test Criteria.");
      commentsPane.setToolTipText("Add comments for this Test Criteria.");
      comments.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(borderColor), "Comments"));
      comments.setBackground(Color.white);
      gbc = ComponentFactory.createConstraintsWithInsets(0, 5, 1, 1, 1.0, 0.0, GridBagConstraints.BOTH);
      gbc.insets = emptyInsets;
      comments.setPreferredSize(new Dimension(100, 140));
      add(comments, gbc);

      // Glue on both sides of the three link buttons centres them in row 6, which neither
      // stretches nor grows.
      Box buttonPanel = new Box(BoxLayout.X_AXIS);
      buttonPanel.add(Box.createHorizontalGlue());
      buttonPanel.add(saveButton);
      buttonPanel.add(resetButton);
      buttonPanel.add(viewQuestionsButton);
      buttonPanel.add(Box.createHorizontalGlue());
      gbc = ComponentFactory.createConstraintsWithInsets(0, 6, 1, 1, 0.0, 0.0, GridBagConstraints.NONE);
      gbc.insets = new Insets(0, 0, 3, 0);
      add(buttonPanel, gbc);
   }

   /**
    * Needs a criteria loaded through update first, since savedCriteria is null until then. The
    * comments pane is not bound to the working copy while the user types, so its text is copied in
    * here, just before the whole copy is written back. For a criteria that is not deletable
    * nothing is written, and the edits stay only in the working copy.
    */
   public void saveCriteria()
   {
      if (savedCriteria.isDeletable())
      {
         criteria.setComments(commentsPane.getText());
         savedCriteria.copyFrom(criteria);
      }
   }

   /**
    * Overwrites the working copy with the stored values and redraws the panels. The comments pane
    * is not reloaded here, so it keeps whatever text it currently holds.
    */
   public void resetCriteria()
   {
      criteria.copyFrom(savedCriteria);
      refreshPanels();
   }

   /**
    * Uses the working copy rather than the saved criteria, so unsaved edits are previewed. The
    * result is pushed straight into the question table before mainPanel is shown in a dialog.
    */
   public void showQuestions()
   {
      BankObservable observable = environment.getQuestions(criteria);
      questionsPanel.update(observable, null);
      DialogUtil.showDialogWithLabel(this, mainPanel, "Questions List", null, null);
   }

   /**
    * Tells the three link buttons apart by comparing the event source by identity.
    */
   public void actionPerformed(ActionEvent ae)
   {
      if (ae.getSource() == saveButton)
      {
         saveCriteria();
      }
      else if (ae.getSource() == resetButton)
         resetCriteria();
      else if (ae.getSource() == viewQuestionsButton)
         showQuestions();
   }

   /**
    * Redraws every nested panel from the working copy. The false flags keep the existing check
    * boxes and table columns, so this is the light path each edit takes.
    */
   public void refreshPanels()
   {
      headerPanel.updateTitle();
      summaryPanel.updateSummary();
      toughnessPanel.refresh(false);
      selectionPanel.updateSelection();
      sectionPanel.refresh(false);
   }

   /*
    * Updates this panel with the test set represented by the test set wrapper object.
    */
   public void update(Observable ob, Object arg)
   {
      // The cast accepts null or a BankObservable; any other Observable subclass would fail here.
      BankObservable observable = (BankObservable) ob;
      // A null observable comes from setEnvironment. Check boxes and table columns are rebuilt
      // (true) from the environment, while the current criteria, which may still be null, is only
      // redrawn.
      if (observable == null)
      {
         headerPanel.updateTitle();
         toughnessPanel.refresh(true);
         selectionPanel.updateSelection();
         sectionPanel.refresh(true);
         summaryPanel.updateSummary();
         return;
      }
      switch (observable.binder)
      {
         case TESTCRITERIA:
            // Each notification replaces the stored criteria and clones a fresh working copy, so
            // any unsaved edits to the previous copy are dropped.
            savedCriteria = (QuestionSelection) ((BankObservable) ob).getValue();
            criteria = (QuestionSelection) savedCriteria.clone();
            headerPanel.updateTitle();
            toughnessPanel.refresh(false);
            selectionPanel.updateSelection();
            sectionPanel.refresh(false);
            summaryPanel.updateSummary();
            // The comments pane is filled only on this path, so it shows the text from the moment
            // the criteria arrived.
            commentsPane.setText(criteria.getComments());
            // Save and Reset are enabled only for a deletable criteria, matching the check inside
            // saveCriteria.
            saveButton.setEnabled(savedCriteria.isDeletable());
            resetButton.setEnabled(savedCriteria.isDeletable());
            break;
         default:
            break;
      }
   }

   /**
    * Shows the criteria name and its environment name in navy, or fixed placeholder text while no
    * criteria is loaded.
    */
   public class TitleHeaderPanel extends JPanel
   {
      JLabel titleLabel;

      public TitleHeaderPanel()
      {
         titleLabel = ComponentFactory.createLabel("");
         setOpaque(true);
         setBackground(Color.white);
         setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
         add(titleLabel);
      }

      public void updateTitle()
      {
         String labelText;
         if (criteria != null)
            labelText = "<html><font color=navy><b>" + criteria.getName() + "</b></font> of <font color=navy><b>" + criteria.getEnvname()
                  + "</b></font></html>";
         else
            labelText = "<html><font color=navy>Unnamed Test Criteria</font> of <font color=navy>Unknown Test Environment</font></html>";
         titleLabel.setText(labelText);
      }
   }

   public class SummaryPanel extends JPanel
   {
      JLabel summaryLabel;

      public SummaryPanel()
      {
         summaryLabel = ComponentFactory.createLabel("");
         setOpaque(true);
         setBackground(Color.white);
         setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(borderColor), "Summary"));
         setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
         add(summaryLabel);
      }

      /**
       * Asks the environment to validate the working copy on every call. With no errors it
       * describes the question count according to the selection type; otherwise it lists the
       * errors in red.
       */
      public void updateSummary()
      {
         if (criteria == null)
         {
            summaryLabel.setText("<html><font color='red'>This is an invalid test criteria.</font></html>");
         }
         else
         {
            List errorList = environment.validate(criteria);
            if (errorList == null || errorList.size() == 0)
            {
               // Type 0 (random) reports the stored number from getNOQ; the other types report
               // calcNOQ.
               if (criteria.getType() == 0)
                  summaryLabel.setText(
                        "<html><b><font color='#2F4F4F'>Tests generated with this criteria will have " + criteria.getNOQ() + " randomly selected question(s).</font></b></html>");
               else
                  if (criteria.getType() == 2)
                  {
                     // For type 2 the ids are joined with ", ", so ids a, b and c read "a, b, c".
                     // The joined text is cut to 600 characters plus "..." so a long list cannot
                     // swamp the label.
                     if (criteria.getQuestionIds() != null && criteria.getQuestionIds().length > 0)
                     {
                        StringBuffer sb = new StringBuffer();
                        int len = criteria.getQuestionIds().length;
                        for (int i = 0; i < len - 1; i++)
                           sb.append(criteria.getQuestionIds()[i] + ", ");
                        sb.append(criteria.getQuestionIds()[len - 1]);

                        if (sb.length() > 600)
                           sb = new StringBuffer(sb.substring(0, 600) + "...");
                        summaryLabel.setText("<html><b><font color='#2F4F4F'>Tests generated with this criteria will have " + criteria.calcNOQ()
                              + " question(s). It has the following hardcoded QuestionIds:" + sb + "</font></b></html>");
                     }
                     else
                     {
                        summaryLabel.setText("<html><b><font color='#2F4F4F'>Tests generated with this criteria will have " + criteria.calcNOQ()
                              + " question(s). No questionids have been specified.</font></b></html>");
                     }
                  }
                  else
                  {
                     summaryLabel.setText("<html><b><font color='#2F4F4F'>Tests generated with this criteria will have " + criteria.calcNOQ() + " question(s).</font></b></html>");
                  }
            }
            else
            {
               StringBuffer err = new StringBuffer("<html><font color='red'><b>This is an invalid test criteria.</b><ul>");
               String errString;
               // The list is shortened only when there are more than five errors and the criteria
               // is disabled. For example, 8 errors on a disabled criteria show five items and "3
               // more...". Otherwise every error is listed, each cut at 600 characters.
               if (errorList.size() > 5 && criteria.isDisabled())
               {
                  for (int i = 0; i < 5; i++)
                  {
                     errString = "" + (String) errorList.get(i);
                     if (errString.length() > 600)
                        errString = errString.substring(0, 600) + "...";
                     err.append("<li>" + errString);
                  }
                  err.append("<li>" + (errorList.size() - 5) + " more...");
               }
               else
               {
                  for (Iterator iter = errorList.iterator(); iter.hasNext();)
                  {
                     errString = (String) iter.next();
                     err.append("<li>" + (errString.length() > 600 ? errString.substring(0, 600) + "..." : errString));
                  }
               }
               err.append("</ul></font></html>");
               summaryLabel.setText(err.toString());
            }
         }
      }
   }

   /**
    * Holds one check box per toughness level in a grid five columns wide. Ticking or unticking any
    * box rewrites the working copy's whole level list from the ticked boxes.
    */
   public class ToughnessPanel extends JPanel implements ActionListener, ItemListener
   {
      /**
       * Keyed by level id as an Integer; the same keys are read back in actionPerformed and looked
       * up from the criteria's level ids in refresh.
       */
      HashMap checkBoxes;

      public ToughnessPanel()
      {
         checkBoxes = new HashMap();
         setOpaque(true);
         setBackground(Color.white);
         // Field initialisers of the outer panel build this before its constructor sets
         // environment, so the title falls back to "Toughness" here and refresh puts in the
         // environment's label later.
         setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(borderColor), "Step 1: " + (environment == null ? "Toughness" : environment.getToughnessLabel()) + " Criteria"));
         setLayout(new GridLayout(0, 5));
      }

      /**
       * With rebuild true, the old boxes are detached and replaced from toughnessLevels. In both
       * cases the enabled and ticked states are then set again from the working copy.
       */
      public void refresh(boolean rebuild)
      {
         if (rebuild)
         {
            if (checkBoxes != null)
               for (Iterator iter = checkBoxes.values().iterator(); iter.hasNext();)
               {
                  JCheckBox element = (JCheckBox) iter.next();
                  this.remove(element);
                  element.removeActionListener(this);
               }
            checkBoxes.clear();
            // Copying the keys into a TreeSet lays the boxes out in ascending level-id order
            // instead of the HashMap's order.
            TreeSet set = new TreeSet(toughnessLevels.keySet());
            JCheckBox checkBox;
            for (Iterator iter = set.iterator(); iter.hasNext();)
            {
               int elementId = ((Integer) iter.next()).intValue();
               ToughnessLevel level = (ToughnessLevel) toughnessLevels.get(elementId);
               checkBox = ComponentFactory.createCheckBox(level.getName());
               checkBox.setBackground(Color.white);
               checkBox.addActionListener(this);
               checkBoxes.put(level.getId(), checkBox);
               add(checkBox);
            }
            // Relays out after adding or removing boxes. getParent must be non-null, which is why
            // the constructor calls initLayout before setEnvironment.
            invalidate();
            getParent().validate();
         }
         // For hardcoded selection (type 2) every box is disabled. Otherwise the boxes are enabled
         // only for a deletable criteria, and disabled while no criteria is loaded.
         if (criteria != null && criteria.getType() == 2)
            for (Iterator iter = checkBoxes.values().iterator(); iter.hasNext();)
            {
               JCheckBox element = (JCheckBox) iter.next();
               element.setEnabled(false);
            }
         else
            for (Iterator iter = checkBoxes.values().iterator(); iter.hasNext();)
            {
               JCheckBox element = (JCheckBox) iter.next();
               element.setEnabled(criteria == null ? false : criteria.isDeletable());
            }
         // Every box is cleared first, then boxes are ticked from the criteria only for types 0
         // and 1, so a hardcoded criteria shows none ticked.
         for (Iterator iter = checkBoxes.values().iterator(); iter.hasNext();)
         {
            JCheckBox checkBox = (JCheckBox) iter.next();
            checkBox.setSelected(false);
         }
         if (criteria != null && (criteria.getType() == 1 || criteria.getType() == 0) && criteria.getToughnesslevels() != null)
         {
            int[] levelArray = criteria.getToughnesslevels();
            // Each level id stored in the criteria must have a box, since the box is fetched by
            // that id and used straight away.
            for (int i = 0; i < levelArray.length; i++)
               ((JCheckBox) checkBoxes.get(levelArray[i])).setSelected(true);
         }
         ((TitledBorder) getBorder()).setTitle("Step 1: " + environment.getToughnessLabel() + " Criteria");
      }

      public void itemStateChanged(ItemEvent e)
      {
         JCheckBox checkBox = (JCheckBox) e.getSource();
      }

      /**
       * Builds the new level list from every ticked box rather than from the one clicked. The ids
       * come in HashMap iteration order, for example boxes 1 and 3 ticked give the two ids in
       * whatever order the map yields them.
       */
      public void actionPerformed(ActionEvent e)
      {
         ArrayList selectedCheckBoxes = new ArrayList(5);
         for (Iterator iter = checkBoxes.entrySet().iterator(); iter.hasNext();)
         {
            Map.Entry element = (Map.Entry) iter.next();
            if (((JCheckBox) element.getValue()).isSelected())
               selectedCheckBoxes.add(element.getKey());
         }
         int[] allLevels = new int[selectedCheckBoxes.size()];
         for (int i = 0; i < allLevels.length; i++)
            allLevels[i] = ((Integer) selectedCheckBoxes.get(i)).intValue();
         criteria.setToughnesslevels(allLevels);
         refreshPanels();
      }
   }

   /**
    * Three grouped radio buttons set the selection type: Random prompts for a count and
    * exclusions, Range defers to the section table, and HardCoded prompts for a list of ids.
    */
   public class SelectionCriteriaPanel extends JPanel implements ActionListener
   {
      JRadioButton rangeButton;
      JRadioButton randomButton;
      JRadioButton hardcodedButton;
      ButtonGroup buttonGroup = new ButtonGroup();

      public SelectionCriteriaPanel()
      {
         rangeButton = ComponentFactory.createRadioButton("Range");
         // The same fallback as the toughness title applies here, because environment is still
         // null; updateSelection rewrites this tooltip with the real section label.
         rangeButton.setToolTipText(
               "Double click on the range column for a " + (environment == null ? "Exam Objective" : environment.getSectionLabel()) + " below to change the range.");
         randomButton = ComponentFactory.createRadioButton("Random");
         randomButton.setToolTipText("Click to set the number of questions appearing in the test.");
         hardcodedButton = ComponentFactory.createRadioButton("HardCoded");
         hardcodedButton.setToolTipText("Click to set the comma separated list of questionids.");
         buttonGroup.add(rangeButton);
         buttonGroup.add(randomButton);
         buttonGroup.add(hardcodedButton);
         setOpaque(true);
         setBackground(Color.white);
         setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(borderColor), "Step 2: Question Selection Criteria"));
         setLayout(new GridLayout(1, 0));
         add(randomButton);
         add(rangeButton);
         add(hardcodedButton);
         rangeButton.addActionListener(this);
         randomButton.addActionListener(this);
         hardcodedButton.addActionListener(this);
         rangeButton.setBackground(Color.white);
         randomButton.setBackground(Color.white);
         hardcodedButton.setBackground(Color.white);
      }

      /**
       * Clears all three buttons, then selects the one matching the type. Only the Random label
       * carries a count, so it is reset first to drop a count from an earlier call.
       */
      public void updateSelection()
      {
         randomButton.setSelected(false);
         rangeButton.setSelected(false);
         hardcodedButton.setSelected(false);
         randomButton.setText("Random"); // Reset the property
         if (criteria == null)
         {
            randomButton.setText("Random");
            rangeButton.setText("Range");
            hardcodedButton.setText("Hardcoded");
         }
         else
            if (criteria.getType() == 0)
            {
               randomButton.setSelected(true);
               randomButton.setText("Random : " + criteria.calcNOQ() + " question(s)");
            }
            else
               if (criteria.getType() == 1)
                  rangeButton.setSelected(true);
               else
                  if (criteria.getType() == 2)
                     hardcodedButton.setSelected(true);
         randomButton.setEnabled(criteria == null ? false : criteria.isDeletable());
         rangeButton.setEnabled(criteria == null ? false : criteria.isDeletable());
         hardcodedButton.setEnabled(criteria == null ? false : criteria.isDeletable());
         rangeButton.setToolTipText("Double click on the range column for a " + environment.getSectionLabel() + " below to change the range.");
      }

      /**
       * Does nothing until a criteria is loaded. Each branch edits the working copy and then falls
       * through to one refreshPanels at the end.
       */
      public void actionPerformed(ActionEvent e)
      {
         if (criteria == null)
            return;
         if (e.getSource() == randomButton)
         {
            if (randomButton.isSelected())
            {
               // The prompt is prefilled with calcNOQ. Cancelling returns null, parseInt throws,
               // and the catch switches to range. Entering 0 sets NOQ to 0 and type 0, then the
               // deliberate throw also reaches the catch, which leaves NOQ at 0 but sets type 1.
               String s = JOptionPane.showInputDialog(this, "Please enter the number of questions ...", criteria.calcNOQ());
               try
               {
                  criteria.setNOQ(Integer.parseInt(s));
                  criteria.setType(0);
                  if (criteria.getNOQ() == 0)
                     throw new Exception(); // Zero is rejected through the catch block below.
                  StringBuffer str = new StringBuffer();
                  // Existing exclusions are offered back as "a, b, " so the user can edit them.
                  if (criteria.getExcludeQids() != null)
                  {
                     for (String qid : criteria.getExcludeQids())
                     {
                        str.append(qid + ", ");
                     }
                  }
                  // If excludeQids is already defined, then pre-fill the input field with
                  // these qids
                  String excludeQidlist = JOptionPane.showInputDialog(this, "Please enter questionsIds (csv) to be excluded (if any) ...", str);
                  // A cancelled or blank answer clears the exclusions altogether.
                  if (excludeQidlist == null || excludeQidlist.trim().length() == 0)
                  {
                     criteria.setExcludeQids(null);
                  }
                  else
                  {
                     // Entries are split on commas and trimmed only. Unlike the hardcoded list,
                     // empty or repeated entries are kept as given.
                     String[] tempQid = excludeQidlist.split(",");
                     ArrayList tempList = new ArrayList(tempQid.length);
                     for (String string : tempQid)
                        tempList.add(string.trim());

                     criteria.setExcludeQids((String[]) tempList.toArray(new String[0]));
                  }
               }
               catch (Exception exc)
               {
                  JOptionPane.showMessageDialog(this, "Must specify a number greater than 0.", "ETS Alert - Invalid Data", JOptionPane.ERROR_MESSAGE);
                  // On any failure the type falls back to range, and the Range button is selected
                  // to show it.
                  criteria.setType(1);
                  rangeButton.setSelected(true);
               }
            }
            else
            {
               // Leaving Random through its own action event sets the type to range.
               criteria.setType(1);
            }
         }
         else
            if (e.getSource() == rangeButton)
            {
               if (rangeButton.isSelected())
               {
                  criteria.setType(1);
               }
            }
            else
               if (hardcodedButton.isSelected())
               {
                  criteria.setType(2);
                  StringBuffer str = new StringBuffer();
                  if (criteria.getQuestionIds() != null)
                  {
                     for (String qid : criteria.getQuestionIds())
                     {
                        str.append(qid + ", ");
                     }
                  }
                  String idlist = JOptionPane.showInputDialog(this, "Please enter the questionids separated by commas ...", str);
                  if (idlist == null)
                     idlist = str.toString();
                  try
                  {
                     // StringTokenizer skips empty tokens, each id is trimmed, and a repeat keeps
                     // only its first position. For example "q1, q2,,q1 " becomes q1, q2.
                     StringTokenizer tokenizer = new StringTokenizer(idlist, ",");
                     ArrayList qidList = new ArrayList();
                     while (tokenizer.hasMoreTokens())
                     {
                        String element = tokenizer.nextToken().trim();
                        // If the element is NOT empty and the actual qid is not already in
                        // the collection
                        if (element.length() > 0 && !qidList.contains(element))
                           qidList.add(element);
                     }
                     criteria.setQuestionIds((String[]) qidList.toArray(new String[0]));
                  }
                  catch (Exception exc)
                  {
                     // Any failure while parsing leaves an empty id list instead of a partial one.
                     criteria.setQuestionIds(new String[0]);
                  }
               }
         refreshPanels();
      }
   }

   /**
    * Backs the section table. Each row is one entry of sections, and the criteria's section ranges
    * are int triples of section id, low bound and high bound.
    */
   private class SectionTableModel extends BaseTableModel
   {
      /**
       * Column 1's header is replaced by the environment's section label in SectionPanel.refresh.
       */
      String[] columnNames = new String[] {"Select", "Sections", "Available Questions", "Selected Range", "Number of Questions in Test"};

      public SectionTableModel()
      {}

      /**
       * Column 0 reports Boolean so the table can show the Select column as check boxes.
       */
      public Class getColumnClass(int i)
      {
         if (i == 0)
            return Boolean.class;
         else
            return String.class;
      }

      public String getColumnName(int i)
      {
         return columnNames[i];
      }

      public int getRowCount()
      {
         if (sections == null)
            return 0;
         return sections.length;
      }

      public int getColumnCount()
      {
         return columnNames.length;
      }

      /**
       * Every cell is computed on demand from the working copy, so refreshPanels only has to fire
       * a data change.
       */
      public Object getValueAt(int row, int column)
      {
         int rowIndex = row;
         switch (column)
         {
            case 0:
               // A row counts as selected when any range triple starts with that row's section id.
               int[][] sectionRanges = criteria.getSectionranges();
               if (sectionRanges == null || sectionRanges.length == 0)
                  return Boolean.FALSE;
               int sectionId = sections[row].getId();
               for (int[] sectionRange : sectionRanges)
                  if (sectionRange[0] == sectionId)
                     return Boolean.TRUE;
               return Boolean.FALSE;
            case 1:
               return sections[row].getName();
            case 2:
               // Sums the infoMatrix counts for this section over the selected levels. For
               // example, for section 4 with levels 1 and 2, "4_1" = 10 and no "4_2" entry give
               // 10, and no selected levels give 0.
               int[] levelIds = criteria.getToughnesslevels();
               if (levelIds == null || levelIds.length == 0)
                  return Integer.valueOf(0);
               int availableQuestionCount = 0;
               for (int levelId : levelIds)
               {
                  Integer val = (Integer) infoMatrix.get(sections[row].getId() + "_" + levelId);
                  if (val != null)
                     availableQuestionCount += val.intValue();
               }
               return Integer.valueOf(availableQuestionCount);
            case 3:
               // Shows "low - high" from the matching triple, or " - " for a section without one.
               sectionRanges = criteria.getSectionranges();
               if (sectionRanges == null || sectionRanges.length == 0)
                  return " - ";
               sectionId = sections[row].getId();
               for (int[] sectionRange : sectionRanges)
                  if (sectionRange[0] == sectionId)
                     return String.valueOf(sectionRange[1]) + " - " + String.valueOf(sectionRange[2]);
               return " - ";
            case 4:
               // Random selection has no per-section count. Otherwise a range of 3 to 7 gives 7 -
               // 3 + 1 = 5, and a zero bound shows " - ".
               if (criteria.getType() == 0)
                  return " - ";
               sectionRanges = criteria.getSectionranges();
               if (sectionRanges == null || sectionRanges.length == 0)
                  return Integer.valueOf(0);
               sectionId = sections[row].getId();
               for (int[] sectionRange : sectionRanges)
                  if (sectionRange[0] == sectionId)
                  {
                     return (sectionRange[2] == 0 || sectionRange[1] == 0 ? " - " : Integer.valueOf(sectionRange[2] - sectionRange[1] + 1));
                  }
               return " - ";
         }
         return "asdf";
      }

      /**
       * Editing is allowed only on a deletable criteria. Range type may toggle any row and edit
       * the range of selected rows, random may only toggle rows, and hardcoded edits nothing. The
       * message dialogs open from inside this check, so any caller asking about column 3 triggers
       * them.
       */
      public boolean isCellEditable(int row, int column)
      {
         if (criteria == null)
            return false;
         if (!criteria.isDeletable())
            return false;
         if (criteria.getType() == 1)
         {
            if (column == 0)
               return true;
            if (column == 3)
            {
               int[][] sectionRanges = criteria.getSectionranges();
               if (sectionRanges == null)
               {
                  JOptionPane.showMessageDialog(CriteriaEditorPanel.this, "Please select this section first to change the range of questions.", "ETS Alert", JOptionPane.ERROR_MESSAGE);
                  return false;
               }
               for (int[] sectionRange : sectionRanges)
                  if (sectionRange[0] == sections[row].getId())
                     return true;
               JOptionPane.showMessageDialog(CriteriaEditorPanel.this, "Please select this section first to change the range of questions.", "ETS Alert", JOptionPane.ERROR_MESSAGE);
               return false;
            }
            return false;
         }
         else
            if (criteria.getType() == 0)
            {
               if (column == 0)
                  return true;
               if (column == 3)
                  JOptionPane.showMessageDialog(CriteriaEditorPanel.this, "You cannot set section ranges if the Question Selection Criteria is Random.", "ETS Alert", JOptionPane.ERROR_MESSAGE);
               return false;
            }
         return false;
      }

      /**
       * Column 0 adds or removes this section's triple, and column 3 parses new bounds into an
       * existing triple. Both paths redraw afterwards.
       */
      public void setValueAt(Object val, int row, int column)
      {
         if (column == 0)
         {
            int[][] sectionRanges = criteria.getSectionranges();
            if (sectionRanges == null || sectionRanges.length == 0)
               sectionRanges = new int[0][0];
            int sectionId = sections[row].getId();
            boolean found = false;
            for (int[] sectionRange : sectionRanges)
               if (sectionRange[0] == sectionId)
               {
                  found = true;
                  if (!((Boolean) val).booleanValue())
                  {
                     // The new array is exactly one shorter, which holds because this method adds
                     // at most one triple per section id.
                     int[][] newRanges = new int[sectionRanges.length - 1][];
                     for (int i = 0, j = 0; i < sectionRanges.length; i++)
                        if (sectionRanges[i][0] != sectionId)
                           newRanges[j++] = sectionRanges[i];
                     criteria.setSectionranges(newRanges);
                     refreshPanels();
                  }
                  break;
               }
            if (!found && ((Boolean) val).booleanValue())
            {
               int[][] newRanges = new int[sectionRanges.length + 1][];
               int j = 0;
               for (int i = 0; i < sectionRanges.length; i++)
                  newRanges[i] = sectionRanges[i];
               // A newly ticked section starts with the range 1 to 1, one question.
               newRanges[newRanges.length - 1] = new int[] {sectionId, 1, 1};
               criteria.setSectionranges(newRanges);
               refreshPanels();
            }
         }
         else
            if (column == 3)
            {
               // Range text for an unticked row is ignored, since it has no triple to update.
               if (!((Boolean) getValueAt(row, 0)).booleanValue())
                  return; // can only set range for selected criterias
               String[] rangeEntries = new String[2];
               // Bounds may be separated by a comma, dash, semicolon or space, and exactly two
               // tokens are required. "3-7" and "3, 7" both give 3 and 7, while "3 to 7" gives
               // three tokens and is ignored.
               StringTokenizer tokenizer = new StringTokenizer("" + val, ",-; ");
               if (tokenizer.countTokens() != 2)
                  return;
               rangeEntries[0] = tokenizer.nextToken().trim();
               rangeEntries[1] = tokenizer.nextToken().trim();
               int sectionId = sections[row].getId();
               if (rangeEntries.length == 2)
                  try
                  {
                     // Non-numeric text throws and is dropped by the empty catch, leaving the
                     // range unchanged. A zero bound is refused with a message.
                     int lBound = Integer.parseInt(rangeEntries[0]);
                     int uBound = Integer.parseInt(rangeEntries[1]);
                     if (lBound == 0 || uBound == 0)
                     {
                        JOptionPane.showMessageDialog(CriteriaEditorPanel.this, "The range value cannot be 0.", "ETS Alert", JOptionPane.ERROR_MESSAGE);
                        return;
                     }

                     // The bounds are written into the arrays returned by getSectionranges in
                     // place, without calling setSectionranges.
                     int[][] sectionRanges = criteria.getSectionranges();
                     boolean found = false;
                     for (int i = 0; i < sectionRanges.length; i++)
                     {
                        if (sectionRanges[i][0] == sectionId)
                        {
                           sectionRanges[i][1] = lBound;
                           sectionRanges[i][2] = uBound;
                        }
                     }
                     refreshPanels();
                  }
                  catch (Exception e)
                  {
                  }
            }
      }
   }

   /**
    * Wraps the section model in a RowMapper inside a scroll pane, and keeps its header and column
    * widths in step with the environment.
    */
   public class SectionPanel extends JPanel
   {
      SectionTableModel tableModel;
      RowMapper tableWrapper;
      JTable table;

      public SectionPanel()
      {
         setOpaque(true);
         setBackground(Color.white);
         setLayout(new BorderLayout());
         // The title falls back to "Exam Objective" because environment is null when this is
         // built; refresh(true) sets the real label later.
         setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(borderColor), "Step 3: " + (environment == null ? "Exam Objective" : environment.getSectionLabel()) + " Criteria"));
         setPreferredSize(new Dimension(300, 200));
         tableModel = new SectionTableModel();
         tableWrapper = new RowMapper(tableModel);
         table = ComponentFactory.createTable(tableWrapper);
         tableWrapper.setHeader(table.getTableHeader());
         // With auto-resize off, the preferred widths from resizeColumns hold, 640 pixels in
         // total, and the horizontal scroll bar appears when the pane is narrower.
         table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
         resizeColumns();
         JScrollPane scrollPane = new JScrollPane(table);
         scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
         scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

         add(scrollPane, BorderLayout.CENTER);
      }

      /**
       * The widths are set on the current column objects, so refresh calls this again after a
       * structure change.
       */
      private void resizeColumns()
      {
         TableColumnModel columnModel = table.getColumnModel();
         TableColumn column = columnModel.getColumn(0);
         column.setPreferredWidth(80);
         column = columnModel.getColumn(1);
         column.setPreferredWidth(120);
         column = columnModel.getColumn(2);
         column.setPreferredWidth(120);
         column = columnModel.getColumn(3);
         column.setPreferredWidth(120);
         column = columnModel.getColumn(4);
         column.setPreferredWidth(200);
      }

      /**
       * A structure change renames column 1 and the border to the environment's section label.
       * Otherwise only the cell values are redrawn.
       */
      public void refresh(boolean structureChanged)
      {
         if (structureChanged)
         {
            tableModel.columnNames = new String[] {"Select", environment.getSectionLabel(), "Available Questions", "Selected Range", "Number of Questions in Test"};
            ((TitledBorder) this.getBorder()).setTitle("Step 3: " + environment.getSectionLabel() + " Criteria");
            tableModel.fireTableStructureChanged();
            resizeColumns();
         }
         else
            tableModel.fireTableDataChanged();
      }
   }

   /**
    * The Navigable methods all forward to the question table, which holds data only after
    * showQuestions has loaded it.
    */
   public boolean hasNext()
   {
      return questionsPanel.hasNext();
   }

   public boolean hasPrevious()
   {
      return questionsPanel.hasPrevious();
   }

   public Object getNext()
   {
      return questionsPanel.getNext();
   }

   public Object getPrevious()
   {
      return questionsPanel.getPrevious();
   }

   public Object get(int pos)
   {
      return questionsPanel.get(pos);
   }

   public int getIndex(Object obj)
   {
      return questionsPanel.getIndex(obj);
   }

   public int getCount()
   {
      return questionsPanel.getCount();
   }

   public Object getCurrentObject()
   {
      return questionsPanel.getCurrentObject();
   }

   public int getCurrentIndex()
   {
      return questionsPanel.getCurrentIndex();
   }

   /**
    * Starts loading a sample document asynchronously. The listener's done callback opens the demo
    * frame once loading finishes, and progress updates are ignored.
    */
   public static void loadSampleEnvironment(String[] args) throws Exception
   {
      sampleEnvironment = new BankDocument("c:\\temp\\test.ets", false, new ProgressListener()
      {
         public void progressed(int percent)
         {}

         public void done(BankLoader ldr)
         {
            showDemoFrame();
         }
      }, 2, 0);
   }

   /**
    * Builds a standalone frame around a panel with no data store or question listener. A fresh
    * criteria is sent through a BankObservable so the panel takes the same TESTCRITERIA path as in
    * normal use.
    */
   public static void showDemoFrame()
   {
      sampleEnvironment.setChanged(true);
      final JFrame frame = new JFrame();
      frame.setTitle("asdf");
      CriteriaEditorPanel panel = new CriteriaEditorPanel(sampleEnvironment, null, null);
      QuestionSelection criteria = new QuestionSelection();
      criteria.setComments("asdf adfasdfadsf");
      BankObservable obs = new BankObservable();
      // The TESTCRITERIA content type is what the switch in update acts on; any other type would
      // leave the panel empty.
      obs.setValue(criteria, ContentType.TESTCRITERIA);
      obs.addObserver(panel);
      obs.notifyObservers();
      frame.add(panel);
      frame.pack();
      frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      frame.setVisible(true);
   }
}
