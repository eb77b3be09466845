/*
 * Collects the settings for starting a session: a focus level, a set of objectives, a duration
 * read as minutes or as a question count, and two option boxes. The list of objectives comes from
 * the bank's sections plus a last entry for questions without a section, and all entries start
 * selected. The "All Objectives" box and the list are kept in step in both directions. Ticking the
 * box selects every entry and unticking it clears them. Any list change ticks the box only when
 * all sectionCount entries are selected. The last-day box is enabled only when the bank has
 * last-day test questions.
 */
package app.ui.review;

import app.ui.ComponentFactory;
import app.ui.ContentPane;
import app.bank.BankDocument;
import app.bank.Section;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.TreeSet;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class SessionParametersPanel extends JPanel implements ActionListener, ListSelectionListener {

    JLabel sessionHeader = ComponentFactory.createLabel("Please provide the following parameters to start a session");
    JLabel focusLabel = ComponentFactory.createLabel("Focus On");
    JLabel objectivesLabel = ComponentFactory.createLabel("Objectives");
    JLabel durationLabel = ComponentFactory.createLabel("Duration");
    /**
     * The constructor selects index 0, "Unlearned Questions", as the default focus.
     */
    JComboBox focusCombo = ComponentFactory.createComboBoxWithItems(new String[]{"Unlearned Questions", "Level 1 Questions", "Level 2 Questions", "Learned Questions", "Questions Answered Incorrectly", "Questions Never Answered Correctly"});
    JList sectionList;
    JCheckBox allObjectivesBox = ComponentFactory.createCheckBox("All Objectives");
    JRadioButton minutesButton = ComponentFactory.createRadioButton("Minutes");
    JRadioButton questionCountButton = ComponentFactory.createRadioButton("No of Qs");
    ContentPane durationField = ComponentFactory.createLayoutHelper();
    JCheckBox correctOptionsBox = ComponentFactory.createCheckBox("Show Number of Correct Options?");
    JCheckBox lastDayBox = ComponentFactory.createCheckBox("Include Questions from Last Day Test?");
    /**
     * Number of list entries, counting the extra "Questions Without Section" row. It is used both
     * as the full selection size and as the last index plus one.
     */
    int sectionCount = 0;

    public SessionParametersPanel(BankDocument bank) {
        sectionList = ComponentFactory.createList();
        sectionList.setModel(new DefaultListModel());
        sectionList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        HashMap sections = (HashMap)bank.getSections().getValue();
        // The map is raw, with Integer ids mapped to Section. Sorting the ids through a TreeSet
        // lists names in ascending id order whatever the HashMap order: ids {7, 2, 5} list as 2,
        // 5, 7.
        for (Integer id : new TreeSet<Integer>(sections.keySet())) {
            ((DefaultListModel) sectionList.getModel()).addElement(((Section) sections.get(id)).getName());
        }
        ((DefaultListModel) sectionList.getModel()).addElement("Questions Without Section");
        // The extra row adds one, so 3 sections give 4 entries and indices 0 to 3 are selected.
        // With no sections the count is 1 and only the extra row exists.
        sectionCount = sections.size() + 1;
        // The full selection matches allObjectivesBox, which is ticked below. No listener is
        // attached yet, so valueChanged does not run here.
        sectionList.setSelectionInterval(0, sectionCount - 1);
        String tt = "<html>" + "Questions from the selected level will be included in the session.<br/>"
                + "<b>Questions Answered Incorrectly</b> includes those questions which were answered incorrectly <br/>even if they were subsequently answered correctly.<br/>"
                + "<b>Questions Never Answered Correctly</b> includes those questions which were answered incorrectly<br/> but excludes the ones that were subsequently answered correctly.<br/>Both of these modes exclude the questions that were never attempted.</br>"
                + "</html>";
        focusLabel.setToolTipText(tt);
        focusCombo.setToolTipText(tt);
        focusCombo.setSelectedIndex(0);
        objectivesLabel.setToolTipText("Questions from the selected Objectives will be included in the session.");
        sectionList.setToolTipText("Questions from the selected Objectives will be included in the session.");
        allObjectivesBox.setToolTipText("Check this to include questions from all Objectives");
        allObjectivesBox.setSelected(true);
        tt = "<html>" + "10 Minutes implies as many questions as you can answer in 10 minutes.<br>"
                + "10 No of Qs implies 10 random questions will asked in the session.<html>";
        durationLabel.setToolTipText(tt);
        durationField.setToolTipText(tt);
        durationField.setText("10");
        // The ButtonGroup makes minutes and question count mutually exclusive. The question count
        // is the default, with a duration of "10".
        ButtonGroup bg = new ButtonGroup();
        bg.add(minutesButton);
        bg.add(questionCountButton);
        questionCountButton.setSelected(true);
        correctOptionsBox.setSelected(true);
        // Listeners are attached only after the initial selections and ticks are set, so the setup
        // itself fires neither handler.
        sectionList.addListSelectionListener(this);
        allObjectivesBox.addActionListener(this);
        lastDayBox.setToolTipText("Check this option to include questions from Last Day Test (if present).");
        ArrayList questions = bank.getLastDayTestQuestions();
        // A null or empty list of last-day questions disables the box.
        if (questions != null && questions.size() != 0) {
            lastDayBox.setEnabled(true);
        } else {
            lastDayBox.setEnabled(false);
        }
        layoutComponents();
    }

    private void layoutComponents() {
        // Labels go in column 0 and controls in column 1. The scrolled list starts at row 1 with
        // height 4 and weighty 1.0, so it alone takes extra height. The "All Objectives" box sits
        // below it at row 5.
        setLayout(new GridBagLayout());
        GridBagConstraints gbc = ComponentFactory.createConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NONE);
        gbc.anchor = GridBagConstraints.WEST;
        add(focusLabel, gbc);
        GridBagConstraints gbc1 = ComponentFactory.createConstraintsWithInsets(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL);
        gbc1.anchor = GridBagConstraints.WEST;
        add(focusCombo, gbc1);
        GridBagConstraints gbc2 = ComponentFactory.createConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NONE);
        gbc2.anchor = GridBagConstraints.WEST;
        add(objectivesLabel, gbc2);
        GridBagConstraints gbc3 = ComponentFactory.createConstraintsWithInsets(1, 1, 1, 4, 1.0, 1.0, GridBagConstraints.BOTH);
        gbc3.anchor = GridBagConstraints.WEST;
        sectionList.setVisibleRowCount(4);
        add(new JScrollPane(sectionList), gbc3);
        GridBagConstraints gbc4 = ComponentFactory.createConstraints(1, 5, 1, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL);
        gbc4.anchor = GridBagConstraints.WEST;
        add(allObjectivesBox, gbc4);
        GridBagConstraints gbc5 = ComponentFactory.createConstraints(0, 6, 1, 1, 0.0, 0.0, GridBagConstraints.NONE);
        gbc5.anchor = GridBagConstraints.WEST;
        add(durationLabel, gbc5);
        durationField.setColumns(5);
        JPanel auxDurationPanel = ComponentFactory.createPanel();
        // The cast relies on createPanel returning a panel that uses FlowLayout. Left alignment
        // keeps the duration field and radio buttons together at the left edge.
        FlowLayout fl = (FlowLayout) auxDurationPanel.getLayout();
        fl.setAlignment(FlowLayout.LEFT);
        auxDurationPanel.add(durationField);
        auxDurationPanel.add(minutesButton);
        auxDurationPanel.add(questionCountButton);
        GridBagConstraints gbc7 = ComponentFactory.createConstraintsWithInsets(1, 6, 1, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL);
        gbc7.anchor = GridBagConstraints.WEST;
        add(auxDurationPanel, gbc7);
        GridBagConstraints gbc8 = ComponentFactory.createConstraintsWithInsets(1, 7, 1, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL);
        gbc8.anchor = GridBagConstraints.WEST;
        add(correctOptionsBox, gbc8);
        GridBagConstraints gbc9 = ComponentFactory.createConstraintsWithInsets(1, 8, 1, 1, 1.0, 0, GridBagConstraints.HORIZONTAL);
        gbc9.anchor = GridBagConstraints.WEST;
        add(lastDayBox, gbc9);
        setPreferredSize(new Dimension(400, 210));
    }

    public void update(Observable o, Object arg) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void actionPerformed(ActionEvent ae) {
        // Only the "All Objectives" box is handled. Selecting indices 0 to sectionCount - 1 makes
        // valueChanged see a full selection and keep the box ticked. Clearing gives zero selected,
        // which never equals sectionCount (at least 1), so the box stays unticked.
        if (ae.getSource() == allObjectivesBox) {
            if (allObjectivesBox.isSelected()) {
                sectionList.setSelectionInterval(0, sectionCount - 1);
            } else {
                sectionList.clearSelection();
            }
        }
    }

    public static void main(String args[]) throws Exception {
        JFrame frame = new JFrame("Test");
        frame.setSize(400, 400);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // Loads a bank from a fixed local file path to show the panel in a test frame.
        BankDocument bank = new BankDocument("c:\\works\\oca-j7p-i\\japv7.ets", false, null, 4, 0);
        SessionParametersPanel sessionPanel = new SessionParametersPanel(bank);
        frame.getContentPane().add(sessionPanel, BorderLayout.CENTER);
        frame.setVisible(true);

    }

    public void valueChanged(ListSelectionEvent lse) {
        // The box mirrors whether every entry is selected. With 4 entries, deselecting one leaves
        // 3, which is not 4, so the box unticks. Reselecting it gives 4 and ticks the box again.
        allObjectivesBox.setSelected(sectionList.getSelectedIndices().length == sectionCount);
    }
}
