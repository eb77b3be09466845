package app.ui.review;

import app.browser.util.ViewerSupport;
import app.progress.Note;
import app.ui.ModelEvent;
import app.ui.BankObservable;
import app.ui.ObservingPanel;
import app.ui.ComponentFactory;
import app.ui.ContentType;
import app.ui.ConfirmDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Observable;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class NotesPanel extends ObservingPanel
	implements ActionListener, HyperlinkListener {

	JComboBox sortBox;
	/**
	 * Returning false keeps the pane from shrinking to the viewport width, so the scroll pane can
	 * scroll it horizontally.
	 */
	JEditorPane editorPane = new JEditorPane() {
		public boolean getScrollableTracksViewportWidth() {
			return false;
		}
	};
	JButton openButton = ComponentFactory.createLinkButton("Open in Browser");
	/**
	 * Last array received from update; renderNotes sorts it in place and findNoteById searches it.
	 * It stays null until the first USERNOTES update.
	 */
	Note[] notes=null;
	
	/**
	 * Static, so every panel formats note dates with this one instance.
	 */
	static SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yy HH:mm:ss");
	Comparator sectionComparator = new SectionComparator();
	Comparator qidComparator = new QidComparator();
	Comparator titleComparator = new TitleComparator();
	Comparator dateComparator = new DateComparator();
	
	public NotesPanel() {
		{
			// Any hyperlink listeners already on the pane are removed so only this panel, added
			// below, handles link clicks.
			javax.swing.event.HyperlinkListener[] listeners = editorPane.getHyperlinkListeners();
			for (HyperlinkListener l : listeners)
				editorPane.removeHyperlinkListener(l);
		}
		// The labels are matched case-insensitively in renderNotes; changing the selection fires
		// actionPerformed, which re-renders.
		sortBox = ComponentFactory.createComboBoxWithItems(new String[] { "Date", "Section", "Title", "Question ID"});
		sortBox.addActionListener(this);
		
		BorderLayout layout = new BorderLayout();
		layout.setVgap(5); layout.setHgap(5);
		setLayout(layout);
		editorPane.setEditable(false);
		editorPane.addHyperlinkListener(this);
		editorPane.setContentType("text/html");
		Box box = new Box(BoxLayout.X_AXIS);
		box.add(new JLabel("Sort By : "));
		box.add(sortBox);
		box.add(openButton);
		openButton.addActionListener(this);
		add(box, BorderLayout.NORTH);
		box.setBackground(Color.white);
		setBackground(Color.white);
		sortBox.setBackground(Color.white);
		JScrollPane scrollPane = new JScrollPane(editorPane);
		scrollPane.getViewport().setBackground(Color.white);
		scrollPane.setBorder(null);
		add(scrollPane, BorderLayout.CENTER);
	}
	
	/**
	 * The observable must be a BankObservable; values bound to anything but USERNOTES only trigger
	 * the resize and validate.
	 */
	public void update(Observable o, Object arg) {
		BankObservable m = (BankObservable) o;
		// Sizes the pane to the panel before new text is laid out.
		editorPane.setSize(getSize());
		if (m.binder == ContentType.USERNOTES) {
			notes = (Note[]) m.getValue();
			String content = renderNotes(notes);
			editorPane.setText(content);
		}
		validate();
	}
	
	public void actionPerformed(ActionEvent evnt) {
		if (evnt.getSource() == openButton) {
			try {
				File tf = File.createTempFile("mynotes", ".html");
				// The temp file is removed when the JVM exits, not when the viewer closes.
				tf.deleteOnExit();
				PrintWriter pw = new PrintWriter(tf);
				pw.write(editorPane.getText());
				pw.close();
				ViewerSupport.openFile(tf.getCanonicalPath());
			} catch (Exception err) {
				// Failures to write or open the file are only printed; the user sees no message.
				err.printStackTrace();
			}
			
		} else if (notes != null) {
			// Any other source is the sort box, so the stored notes are rendered again in the new
			// order; before the first update notes is null and nothing happens.
			String content = renderNotes(notes);
			editorPane.setText(content);
			validate();
		}
	}
	
	public void hyperlinkUpdate(HyperlinkEvent e) {
		if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
			String url = ""+e.getURL();
			if (url.startsWith("file://edit/")) {
				String id = url.substring(12);
				// Ids that match no loaded note are ignored.
				Note note = findNoteById(id);
				if (note != null)
					dispatch(new ModelEvent(ModelEvent.EventType.EDIT, ContentType.USERNOTE, 
					 	this, new ActionEvent(this, 0, "open"), null, note));
			} else if (url.startsWith("file://delete/")) {
				String id = url.substring(14);
				Note note = findNoteById(id);
				if (note != null)
					dispatch(new ModelEvent(ModelEvent.EventType.DELETE, ContentType.USERNOTE, 
					 this, new ActionEvent(this, 0, "delete"), null, note));
			} else if (url.startsWith("file://qid/")) {
				// The question id is passed on as the event value without checking it against the
				// notes.
				dispatch(new ModelEvent(ModelEvent.EventType.QP_EDIT_QID, ContentType.QUESTION, 
				 	this, new ActionEvent(this, 0, "open"), null, url.substring(11)));				
			} else 
				ViewerSupport.openUrl(url);
		}
	}
	
	private String renderNotes(Note[] notes) {
		// Sorting happens only while the panel is visible and sorts the passed array in place, so
		// the chosen order persists in the notes field. Arrays.sort on objects is stable, so ties
		// keep their previous order. When the panel is hidden, notes render in their current
		// order.
		if (isVisible()) {
			String sortby = (String) sortBox.getSelectedItem();
			if ( "section".equalsIgnoreCase(sortby) ) {
				Arrays.sort(notes, sectionComparator);
			} else if ( "question id".equalsIgnoreCase(sortby) )
				Arrays.sort(notes, qidComparator);
			else if ( "title".equalsIgnoreCase(sortby) )
				Arrays.sort(notes, titleComparator);
			else if ( "date".equalsIgnoreCase(sortby) )
				Arrays.sort(notes, dateComparator);
		}	
		int i = 1;
		// width is fixed at 0, so every width below resolves to 100%.
		int width = 0;
		// htmlHead ends inside the .data style rule, so the first width text lands in that rule
		// before htmlHeadEnd closes it. htmlHeadEnd ends with an open body tag that takes the
		// second width text and then htmlBodyStart.
		StringBuffer sb = new StringBuffer(htmlHead+
			" width:'"+((width > 0)?width+"px' ":"100%' ")+htmlHeadEnd + 
			" width='"+((width > 0)?width+"px' ":"100%' ")+htmlBodyStart);
		for (Note note : notes) {
			// Each note is an outer table whose dark background and 1-pixel padding frame an inner
			// table; htmlTableStart supplies the rest of the outer tag and opens the first inner
			// row.
			sb.append("<table width='"+( (width > 0)?(width+"px' ") : "100%' ") + " "+
				htmlTableStart);
			// HTML notes insert their value as markup, while plain notes are escaped and their
			// newlines become <br>; title and section are escaped in both. The idx cell numbers
			// notes from 1 in display order, and the edit and delete links carry the note id that
			// hyperlinkUpdate reads back.
			if (note.isHtml())
			sb.append("<td class='idx'>"+(i++)+"</td>"+
				"<td align=left nowrap class='title' width='100%'>"+escapeHtml(note.getTitle())+"</td>"+
				"<td nowrap align='left'><a class='qid' href='file://qid/"+note.getQid()+"'>"+note.getQid()+"</a></td>"+
				"<td class='section' nowrap align='left'>"+escapeHtml(note.getSection())+"</td>"+
				"<td class='dt' nowrap align='right'>"+dateFormat.format(note.getLud())+"</td>"+
				"</tr><tr bgcolor=\"#FFFFDF\"><td colspan=5><hr></td></tr>"+
				"<tr bgcolor=\"#FFFFDF\"><td colspan=5 class='data'>" +
				note.getValue()+"</td></tr>"+
				"<tr bgcolor=\"#FFFFDF\"><td colspan=4></td><td class='editanddelete'><a href='file://edit/"+note.getId()+"' class='editanddelete'>Edit</a> &nbsp;&nbsp;<a href='file://delete/"+note.getId()+"' class='editanddelete'>Delete</a></td>"+
				htmlTableEnd);
			else
			sb.append("<td class='idx'>"+(i++)+"</td>"+
					"<td align=left nowrap class='title' width='100%'>"+escapeHtml(note.getTitle())+"</td>"+
					"<td nowrap align='left'><a class='qid' href='file://qid/"+note.getQid()+"'>"+note.getQid()+"</a></td>"+
					"<td class='section' nowrap align='left'>"+escapeHtml(note.getSection())+"</td>"+
					"<td class='dt' nowrap align='right'>"+dateFormat.format(note.getLud())+"</td>"+
					"</tr><tr bgcolor=\"#FFFFDF\"><td colspan=5><hr></td></tr>"+
					"<tr bgcolor=\"#FFFFDF\"><td colspan=5 class='data'>" +
					escapeHtmlWithBreaks(note.getValue())+"</td></tr>"+
					"<tr bgcolor=\"#FFFFDF\"><td colspan=4></td><td class='editanddelete'><a href='file://edit/"+note.getId()+"' class='editanddelete'>Edit</a> &nbsp;&nbsp;<a href='file://delete/"+note.getId()+"' class='editanddelete'>Delete</a></td>"+
					htmlTableEnd);
			
		}
		// Closes the body opened through htmlHeadEnd and htmlBodyStart.
		sb.append("</body></html>");
		return sb.toString();
	}
	
	/**
	 * Shows a NoteEditorPanel for a sample note in a confirmation dialog and calls onUpdate when
	 * the dialog returns true; NotesPanel itself is not used.
	 */
	public static void main(String[] args) {
		JFrame f = new JFrame();
		f.setTitle("asdf");
		f.setSize(400,400);
		NoteEditorPanel n = new NoteEditorPanel();
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		f.setVisible(true);
		Note note = new Note("","test title",null,null,"test value",false);
		BankObservable m = new BankObservable();
		m.setValue(note,ContentType.USERNOTE);
		n.update(m,null);
		if (ConfirmDialog.showDialogWithTitle(f,n, null,"<html><body><b>Add/Edit Note</b></body></html>"))
			n.onUpdate();
	}
	public static class DateComparator implements Comparator {
		/**
		 * Notes without a date compare as this comparator's creation time, which for the panel's
		 * instance is when the panel was built.
		 */
		Date defaultDate = new Date();
		public int compare(Object arg0, Object arg1) {
			Date date0 = ((Note) arg0).getLud();
			date0 = (date0==null)?defaultDate:date0;
			Date date1 = ((Note) arg1).getLud();
			date1 = (date1==null)?defaultDate:date1;
			// Ascending, so the oldest note comes first.
			return date0.compareTo(date1);
		}
	}
	public static class TitleComparator implements Comparator {
		public int compare(Object arg0, Object arg1) {
			String str0 = ((Note) arg0).getTitle();
			// Null titles sort as empty, ahead of any text; compareTo is case-sensitive, so 'Zeta'
			// sorts before 'alpha'.
			str0 = (str0==null)?"":str0;
			String str1 = ((Note) arg1).getTitle();
			str1 = (str1==null)?"":str1;
			
			return str0.compareTo(str1);
		}
	}
	public static class QidComparator implements Comparator {
		public int compare(Object arg0, Object arg1) {
			String str0 = ((Note) arg0).getQid();
			// Same null and case rules as TitleComparator; ids compare as text, so 'Q10' sorts
			// before 'Q9'.
			str0 = (str0==null)?"":str0;
			String str1 = ((Note) arg1).getQid();
			str1 = (str1==null)?"":str1;
			
			return str0.compareTo(str1);
		}
	}
	public static class SectionComparator implements Comparator {
		public int compare(Object arg0, Object arg1) {
			String str0 = ((Note) arg0).getSection();
			// Same null and case rules, applied to section names.
			str0 = (str0==null)?"":str0;
			String str1 = ((Note) arg1).getSection();
			str1 = (str1==null)?"":str1;
			
			return str0.compareTo(str1);
		}
	}
	/**
	 * Ends inside the .data rule, which renderNotes completes with a width before htmlHeadEnd
	 * closes it.
	 */
	public static String htmlHead = "<html> <head> <style type=\"text/css\"> "+
	".section {  font-family: Verdana;  font-size: 9px; align:left; text-align: left;  color: #006400;  font-weight: bold; }"+
	" .title {  font-family: Verdana;  font-size: 9px; align : left; text-align: left;  color: black;  font-weight: bold; }"+
	" .idx {  font-family: Verdana;  font-size: 9px;  text-align: left;  color: Gray;  font-weight: bold; }  "+
	".dt {  font-family: Verdana;  font-size: 9px;  text-align: right;  color: Maroon;  font-weight: bold; }"+
	" .qid {  font-family: Verdana;  font-size: 9px;  text-align: left;  color: Blue;  font-weight: bold; }  "+
	"a.qid {  text-decoration: none; } "+
	" .editanddelete {   font-family: Verdana;  font-size: 9px;  text-align: right;  color: Blue; } "+
	" a.editanddelete {  text-decoration: none;  text-align: right; }"+
	" .data {  font-family: Verdana;  font-size: 9px;  text-align: left;  color: black;";
	static String htmlHeadEnd = "  } .heading {  border: thin dotted Black; } </style> </head> <body ";
	static String htmlBodyStart = " bgcolor=\"#FFFFFF\">";
	/**
	 * Begins with attributes, not a tag, since renderNotes writes the opening of the outer table
	 * before it; it ends with an open row that each note's cells fill.
	 */
	static String htmlTableStart = "border=\"0\" cellspacing=\"0\" cellpadding=\"1\" bgcolor=\"#000066\">"+
			" <tr  bgcolor=\"#000066\"> <td bgcolor=\"#000066\"> "+
			"<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"3\" bgcolor=\"#FFFFDF\">"+
			" <tr bgcolor=\"#FFFFDF\">";
	/**
	 * Closes the row, inner table, outer cell and outer table, then adds a break between notes.
	 */
	static String htmlTableEnd = "</tr></table></td></tr></table><br>";
	
	
	/**
	 * Escapes the five HTML-special characters and drops control characters below 32 except tab,
	 * newline, form feed and carriage return; null gives an empty string.
	 */
	public static String escapeHtml(String str) {
		if (str == null) {
			return "";
		}

		int sz;
		sz = str.length();
		// first pass: size of the escaped text and whether anything changes
		int newSize = sz;
		boolean changed = false;

		for (int i = 0; i < sz; i++) {
			char ch = str.charAt(i);

			if (ch < 32) {
				switch (ch) {
				case '\t':
				case '\n':
				case '\f':
				case '\r':
					break;
				default:
					newSize--;
					changed = true;
					break;
				}
			} else {
				switch (ch) {
				case '"':
					newSize += 5;
					changed = true;
					break;
				case '&':
				case '\'':
					newSize += 4;
					changed = true;
					break;
				case '<':
				case '>':
					newSize += 3;
					changed = true;
					break;
				default:
					break;
				}
			}
		}

		// With nothing to change, the same string instance is returned and no copy is made.
		if (!changed) {
			return str;
		}

		StringBuffer buffer = new StringBuffer(newSize);

		for (int i = 0; i < sz; i++) {
			char ch = str.charAt(i);

			// other control characters are dropped
			if (ch < 32) {
				switch (ch) {
				case '\t':
				case '\n':
				case '\f':
				case '\r':
					buffer.append(ch);
					break;
				default:
					break;
				}
			} else {
				switch (ch) {
				case '"':
					buffer.append("&quot;");
					break;
				case '&':
					buffer.append("&amp;");
					break;
				case '\'':
					buffer.append("&#39;");
					break;
				case '<':
					buffer.append("&lt;");
					break;
				case '>':
					buffer.append("&gt;");
					break;
				default:
					buffer.append(ch);
					break;
				}
			}

		}

		return buffer.toString();
	}
	/**
	 * Works like escapeHtml but turns each newline into <br>.
	 */
	public static String escapeHtmlWithBreaks(String str) {
		if (str == null) {
			return "";
		}

		int sz;
		sz = str.length();
		// first pass: size of the escaped text and whether anything changes
		int newSize = sz;
		boolean changed = false;

		for (int i = 0; i < sz; i++) {
			char ch = str.charAt(i);

			if (ch < 32) {
				switch (ch) {
				case '\t':
				case '\f':
				case '\r':
					break;
				// A newline always forces the second pass; its extra length is not added to
				// newSize, which only sets the buffer's initial capacity, and the buffer grows as
				// needed.
				case '\n':
					changed = true;
					break;
				default:
					newSize--;
					changed = true;
					break;
				}
			} else {
				switch (ch) {
				case '"':
					newSize += 5;
					changed = true;
					break;
				case '&':
				case '\'':
					newSize += 4;
					changed = true;
					break;
				case '<':
				case '>':
					newSize += 3;
					changed = true;
					break;
				default:
					break;
				}
			}
		}

		if (!changed) {
			return str;
		}

		StringBuffer buffer = new StringBuffer(newSize);

		for (int i = 0; i < sz; i++) {
			char ch = str.charAt(i);

			// line breaks become <br>, other control characters are dropped
			if (ch < 32) {
				switch (ch) {
				case '\t':
				case '\f':
				case '\r':
					buffer.append(ch);
					break;
				case '\n':
					buffer.append("<br>");
					break;
				default:
					break;
				}
			} else {
				switch (ch) {
				case '"':
					buffer.append("&quot;");
					break;
				case '&':
					buffer.append("&amp;");
					break;
				case '\'':
					buffer.append("&#39;");
					break;
				case '<':
					buffer.append("&lt;");
					break;
				case '>':
					buffer.append("&gt;");
					break;
				default:
					buffer.append(ch);
					break;
				}
			}

		}

		return buffer.toString();
	}
	// returns the loaded note with the given id, or null
	Note findNoteById(String id) {
		// The first note whose id equals the given id wins; notes is set here because links exist
		// only in text rendered from it.
		for (int i = 0; i < notes.length; i++) 
			if (notes[i].getId().equals(id))
				return notes[i];
		return null;
	}
}
