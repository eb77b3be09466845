/*
 * Edits a note's title and content in a panel that has an editable title combo box above an
 * ExhibitEditor. update() takes a Note from a BankObservable whose binder is USERNOTE, keeps it as
 * currentNote and fills both fields from it. onUpdate() writes the title, HTML mode, content and a
 * fresh date back into that same Note. update must run before onUpdate, because otherwise there is
 * no note to write to. showDemo shows the intended order: load, edit in a confirm dialog, then
 * apply.
 */
package app.ui.review;

import app.progress.Note;
import app.ui.BankObservable;
import app.ui.ComponentFactory;
import app.ui.ConfirmDialog;
import app.ui.ContentType;
import app.ui.ExhibitEditor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Date;
import java.util.Observable;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * NoteEditorPanel edits the title and content of a user note
 */
public class NoteEditorPanel extends app.ui.ObservingPanel {
    /**
     * Suggested titles for the combo box; because the combo is made editable, the user can also
     * type any other title.
     */
    static String [] titleOptions = {"Point to remember", "Revisit Later", "Need more clarification", "Need to study this topic", "Ask on forums"};
    JComboBox titleCombo = ComponentFactory.createComboBoxWithItems(titleOptions);
    ExhibitEditor noteEditor;
    /**
     * Stays null until update receives a user note, and while it is null onUpdate does nothing.
     */
    Note currentNote = null;
    public NoteEditorPanel() {
        BorderLayout layout = new BorderLayout();
        layout.setVgap(5);
        layout.setHgap(5);
        setLayout(layout);
        
        noteEditor = new ExhibitEditor("Enter Note Below", true);
        noteEditor.setPreferredSize(new Dimension(400, 200));
        Box hBox = new Box(BoxLayout.X_AXIS);
        titleCombo.setEditable(true);
        hBox.add(new JLabel("Title : "));
        hBox.add(titleCombo);
        hBox.add(Box.createHorizontalStrut(5));


        Box vBox = new Box(BoxLayout.Y_AXIS);

        vBox.add(Box.createVerticalStrut(4));
        vBox.add(hBox);
        
        add(vBox, BorderLayout.NORTH);
        add(noteEditor, BorderLayout.CENTER);
    }

    public void update(Observable o, Object arg) {
        BankObservable model = (BankObservable) o;
        // Other content types are ignored, so the note that was loaded last stays in place.
        if (model.binder==ContentType.USERNOTE) {
            currentNote = (Note) model.getValue();
            titleCombo.setSelectedItem(currentNote.getTitle());
            noteEditor.setContent(null, currentNote.getValue(), currentNote.isHtml(), true);
        }
    }

    @Override
    public void onUpdate() {
        if (currentNote!=null) {
            // Concatenating with "" turns a null selection into the text "null" instead of
            // throwing.
            currentNote.setTitle(titleCombo.getSelectedItem()+"");
            currentNote.setHtml(noteEditor.isHtmlMode());
            currentNote.setValue(noteEditor.getContent());
            currentNote.setLud(new Date());
        }
    }

    public static void showDemo(String args[]) {
        JFrame frame = new JFrame();
        frame.setTitle("asdf");
        frame.setSize(400, 400);
        NoteEditorPanel panel = new NoteEditorPanel();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setVisible(true);
        Note note = new Note("", "test title", null, null, "test value", false);
        BankObservable model = new BankObservable();
        model.setValue(note, ContentType.USERNOTE);
        panel.update(model, null);
        System.out.println(note.getValue()+"  "+note.isHtml());
        // The edits are copied into the note only if the dialog is confirmed; the second print
        // shows whether that happened.
        if (ConfirmDialog.showDialogWithTitle(frame, panel, null, "<html><body><b>Add/Edit Note</b></body></html>")) {
            panel.onUpdate();
        }

        System.out.println(note.getValue()+"  "+note.isHtml());
    }
    
}
