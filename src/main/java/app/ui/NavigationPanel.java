/*
 * Shows a swappable content component above a centred row of four link buttons, and passes every
 * button click on to one outside ActionListener. Each button carries an action command that the
 * receiver can switch on: "Save" sends NPOC_OK, "Cancel" sends NPOC_CANCEL, "Previous" sends
 * NPOC_PREVIOUS and "Next" sends NPOC_NEXT. setContent replaces the centre component, and
 * setListener can change the receiver at any time. When there is no receiver, a click shows an
 * information dialog instead.
 */
package app.ui;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class NavigationPanel extends JPanel implements ActionListener {

    JButton saveButton, cancelButton, nextButton, previousButton;
    JComponent content;
    ActionListener listener;

    public NavigationPanel(ActionListener list) {
        listener = list;
        buildLayout();
    }

    private void buildLayout() {
        setOpaque(true);
        setLayout(new BorderLayout());
        saveButton = ComponentFactory.createLinkButton("Save");
        cancelButton = ComponentFactory.createLinkButton("Cancel");
        nextButton = ComponentFactory.createLinkButton("Next");
        previousButton = ComponentFactory.createLinkButton("Previous");
        saveButton.addActionListener(this);
        cancelButton.addActionListener(this);
        nextButton.addActionListener(this);
        previousButton.addActionListener(this);
        // The forwarded event carries these command strings rather than the button labels, so
        // receivers must compare against them.
        saveButton.setActionCommand("NPOC_OK");
        cancelButton.setActionCommand("NPOC_CANCEL");
        previousButton.setActionCommand("NPOC_PREVIOUS");
        nextButton.setActionCommand("NPOC_NEXT");
        GridBagLayout lm = new GridBagLayout();
        JPanel temp = new JPanel();
        temp.setLayout(lm);
        // Empty panels in columns 0 and 5 take all extra width (weightx 1.0). This keeps Previous,
        // Save, Cancel and Next centred, in that order, in columns 1 to 4.
        GridBagConstraints leftPadConstraints = ComponentFactory.createConstraintsWithInsets(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL);
        temp.add(new JPanel(), leftPadConstraints);
        GridBagConstraints gbc = ComponentFactory.createConstraintsWithInsets(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NONE);
        temp.add(previousButton, gbc);
        GridBagConstraints gbc11 = ComponentFactory.createConstraintsWithInsets(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NONE);
        temp.add(saveButton, gbc11);
        GridBagConstraints gbc1 = ComponentFactory.createConstraintsWithInsets(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NONE);
        temp.add(cancelButton, gbc1);
        GridBagConstraints gbc12 = ComponentFactory.createConstraintsWithInsets(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NONE);
        temp.add(nextButton, gbc12);
        GridBagConstraints rightPadConstraints = ComponentFactory.createConstraintsWithInsets(5, 0, 1, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL);
        temp.add(new JPanel(), rightPadConstraints);
        add(temp, BorderLayout.SOUTH);
    }

    public void setContent(JComponent comp) {
        // The old component is removed first so that only one child ever occupies CENTER.
        if (content != null) {
            remove(content);
        }
        content = comp;
        add(content, BorderLayout.CENTER);
    }

    public void setListener(ActionListener list) {
        listener = list;
    }

    public void actionPerformed(ActionEvent ae) {
        if (listener != null) {
            // The event is passed on unchanged, so the receiver sees the original source button
            // and its action command.
            listener.actionPerformed(ae);
        } else {
            JOptionPane.showMessageDialog(this, "Feature not Implemented.", "ETS Alert", JOptionPane.INFORMATION_MESSAGE);
        }

    }

    public static void main(String[] args) {
        // The listener is null, so every click in this test frame shows the information dialog.
        NavigationPanel np = new NavigationPanel(null);
        JFrame frame = new JFrame("test");
        frame.add(np, BorderLayout.CENTER);
        frame.pack();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setVisible(true);
    }
}
