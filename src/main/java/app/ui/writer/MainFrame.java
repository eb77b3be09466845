/*
 * The bank editor's main window (started by MainW): it lists the open bank's questions, and its
 * menus create, open and save banks, edit the bank's information, sections, toughness levels and
 * security key, and import, design, remove and dump questions. Each menu item asks for its inputs
 * and hands them to the handler of its job. Its version is passed as the opener's version when it
 * opens a bank.
 */
package app.ui.writer;

import app.bank.Author;
import app.bank.BankDocument;
import app.bank.BankMetaData;
import app.bank.DndPanelInfo;
import app.bank.DndPart;
import app.bank.Option;
import app.bank.Question;
import app.bank.Question.QuestionType;
import app.bank.Section;
import app.bank.SpecificPart;
import app.bank.ToughnessLevel;
import app.browser.util.AppPrefs.FileKey;
import app.browser.util.ReflectiveProperty;
import app.browser.util.SecurityUtil;
import app.browser.util.ViewerSupport;
import app.export.AbcdQuestionParser;
import app.export.QuestionParser;
import app.export.TextExporter;
import app.ui.AppMenuBar;
import app.ui.ComponentFactory;
import app.ui.DesignerDialog;
import app.ui.DialogUtil;

import com.l2fprod.common.propertysheet.Property;
import com.l2fprod.common.propertysheet.PropertySheetPanel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.io.File;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.TreeMap;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;

public class MainFrame extends JFrame implements ActionListener, Observer {

	public static final int MAJORVERSION = 3;
	public static final int MINORVERSION = 66;

	volatile BankDocument doc;
	DefaultListModel questionList = new DefaultListModel();
	JList list = new JList(questionList);

	public MainFrame() {
		setTitle("Question Bank Editor");
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setJMenuBar(new AppMenuBar() {
			{
				fileMenu.setMnemonic('F');
				fileMenu.add(createItem("New Bank", 'N', KeyStroke.getKeyStroke('N', InputEvent.CTRL_MASK)));
				fileMenu.add(createItem("Open Bank", 'O', KeyStroke.getKeyStroke('O', InputEvent.CTRL_MASK)));
				fileMenu.add(createItem("Save", 'S', KeyStroke.getKeyStroke('S', InputEvent.CTRL_MASK)));
				fileMenu.add(createItem("Save As", 'A', null));
				fileMenu.add(new JSeparator());
				fileMenu.add(createItem("Exit", 'X', KeyStroke.getKeyStroke('X', InputEvent.CTRL_MASK)));
				add(fileMenu);
				JMenu bankMenu = new JMenu("Bank");
				bankMenu.setMnemonic('B');
				bankMenu.add(createItem("Bank Information", 'I', null));
				bankMenu.add(createItem("Add Section", 'S', null));
				bankMenu.add(createItem("Add Toughness Level", 'T', null));
				bankMenu.add(createItem("Security Key", 'K', null));
				add(bankMenu);
				JMenu questionsMenu = new JMenu("Questions");
				questionsMenu.setMnemonic('Q');
				questionsMenu.add(createItem("Import Questions", 'I', null));
				questionsMenu.add(createItem("New DnD Question", 'D', null));
				questionsMenu.add(createItem("Remove Question", 'R', null));
				questionsMenu.add(createItem("Dump Questions as Text", 'T', null));
				add(questionsMenu);
			}
			public void actionPerformed(ActionEvent e) {
				MainFrame.this.actionPerformed(e);
			}
		});
		getContentPane().add(ComponentFactory.createScrollPane(list));
		setSize(700, 500);
		setLocationByPlatform(true);
		setVisible(true);
	}

	/**
	 * Asks for the inputs of the chosen menu item and passes them to its handler.
	 */
	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		try {
			if ("Exit".equals(cmd)) {
				System.exit(0);
			} else if ("New Bank".equals(cmd) || "Open Bank".equals(cmd)) {
				boolean create = "New Bank".equals(cmd);
				File file = create ? ViewerSupport.pickFile(this, FileKey.ETSFILE) : null;
				String path = create ? (file == null ? null : file.getPath()) : ViewerSupport.chooseFile(this, FileKey.ETSFILE);
				String[] login = path == null ? null : askLogin(cmd);
				if (login == null) return;
				if (create) newBank(path, login[0], login[1]);
				else if (!openBank(path, login[0], login[1]))
					JOptionPane.showMessageDialog(this, "No author of this bank has that name and password.", cmd, JOptionPane.ERROR_MESSAGE);
			} else if (doc == null) {
				JOptionPane.showMessageDialog(this, "Please create or open a bank first.", cmd, JOptionPane.INFORMATION_MESSAGE);
			} else if ("Save".equals(cmd)) {
				doc.save();
			} else if ("Save As".equals(cmd)) {
				File file = ViewerSupport.pickFile(this, FileKey.ETSFILE);
				if (file != null) saveAs(file.getPath());
			} else if ("Bank Information".equals(cmd)) {
				PropertySheetPanel sheet = createBankInfoSheet();
				if (DialogUtil.showDialog(this, sheet, cmd, this)) updateBankInformation(sheet);
			} else if ("Add Section".equals(cmd) || "Add Toughness Level".equals(cmd)) {
				String name = JOptionPane.showInputDialog(this, "Name", cmd, JOptionPane.QUESTION_MESSAGE);
				if (name == null || name.trim().length() == 0) return;
				if ("Add Section".equals(cmd)) addSection(name);
				else addToughnessLevel(name);
			} else if ("Security Key".equals(cmd)) {
				String keyFile = ViewerSupport.chooseFile(this, FileKey.SECURITYKEY);
				if (keyFile != null) setSecurityKey(keyFile);
			} else if ("Import Questions".equals(cmd)) {
				String loader = (String)JOptionPane.showInputDialog(this, "Question loader class", cmd, JOptionPane.QUESTION_MESSAGE, null, null,
						ViewerSupport.getSetting(FileKey.ANYFORMATLOADERCLASS.name(), AbcdQuestionParser.class.getName()));
				String file = loader == null ? null : ViewerSupport.chooseFile(this, FileKey.ANYFORMATQUESTIONS);
				Object[] place = file == null ? null : askPlace(cmd);
				if (place == null) return;
				ViewerSupport.putSetting(FileKey.ANYFORMATLOADERCLASS.name(), loader);
				importQuestions(loader, file, (Section)place[0], (ToughnessLevel)place[1]);
			} else if ("New DnD Question".equals(cmd)) {
				String statement = JOptionPane.showInputDialog(this, "Problem statement", cmd, JOptionPane.QUESTION_MESSAGE);
				Object[] place = statement == null ? null : askPlace(cmd);
				if (place != null) openDesigner(statement, (Section)place[0], (ToughnessLevel)place[1]);
			} else if ("Remove Question".equals(cmd)) {
				String entry = (String)list.getSelectedValue();
				if (entry != null) removeQuestion(entry.substring(0, entry.indexOf(" : ")));
			} else if ("Dump Questions as Text".equals(cmd)) {
				File file = ViewerSupport.pickFile(this, FileKey.TXTDUMP);
				if (file != null) dumpQuestions(file.getPath());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			JOptionPane.showMessageDialog(this, cmd + " failed: " + ex, cmd, JOptionPane.ERROR_MESSAGE);
		}
	}

	// Shows the two fields, each after its label, in a dialog; true if the author clicks OK.
	private boolean ask(String title, String label1, JComponent field1, String label2, JComponent field2) {
		JPanel panel = new JPanel(new GridLayout(2, 2, 5, 5));
		panel.add(new JLabel(label1));
		panel.add(field1);
		panel.add(new JLabel(label2));
		panel.add(field2);
		return JOptionPane.showConfirmDialog(this, panel, title, JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION;
	}

	private String[] askLogin(String title) {
		JTextField name = new JTextField();
		JPasswordField passwd = new JPasswordField();
		if (!ask(title, "Author", name, "Password", passwd)) return null;
		return new String[] {name.getText(), new String(passwd.getPassword())};
	}

	/**
	 * Asks for the section and the toughness level of new questions, each a choice among the bank's own.
	 * @return the two, each null where the bank has none, or null if the author cancels.
	 */
	private Object[] askPlace(String title) {
		JComboBox sections = new JComboBox(((HashMap)doc.getSections().getValue()).values().toArray());
		JComboBox levels = new JComboBox(((HashMap)doc.getToughnessLevels().getValue()).values().toArray());
		ListCellRenderer names = new DefaultListCellRenderer() {
			public Component getListCellRendererComponent(JList l, Object v, int i, boolean selected, boolean focus) {
				String name = v instanceof Section ? ((Section)v).getName() : v == null ? null : ((ToughnessLevel)v).getName();
				return super.getListCellRendererComponent(l, name, i, selected, focus);
			}
		};
		sections.setRenderer(names);
		levels.setRenderer(names);
		if ((sections.getItemCount() > 0 || levels.getItemCount() > 0) && !ask(title, "Section", sections, "Toughness Level", levels)) return null;
		return new Object[] {sections.getSelectedItem(), levels.getSelectedItem()};
	}

	/**
	 * Creates a bank at the given path whose first author, its admin, is the given one, and opens it.
	 */
	public void newBank(String path, String author, String passwd) throws Exception {
		BankDocument d = new BankDocument(path, true, null, MAJORVERSION, MINORVERSION);
		Author admin = d.createNewAuthor(author, passwd);
		d.addNewAuthor(admin);
		BankMetaData md = (BankMetaData)d.getBankMetaData().getValue();
		// the viewer opens a bank only if it is at least the version this field names
		md.setMinetsviewerversion(MAJORVERSION + "." + MINORVERSION);
		// question ids are <prefix>.<author id>.<number>; Bank Information can change the prefix
		md.setQidPrefix("Q");
		d.save();
		setDocument(d, admin);
	}

	/**
	 * Opens the bank at the given path for the author of that name and password.
	 * @return false, leaving the open bank as it is, if no author of the bank matches.
	 */
	public boolean openBank(String path, String author, String passwd) throws Exception {
		BankDocument d = new BankDocument(path, false, null, MAJORVERSION, MINORVERSION);
		for (Object o : ((HashMap)d.getAuthors().getValue()).values()) {
			Author a = (Author)o;
			if (author.equals(a.getName()) && passwd.equals(a.getPasswd())) {
				setDocument(d, a);
				return true;
			}
		}
		return false;
	}

	private void setDocument(BankDocument d, Author user) {
		if (doc != null) doc.getQuestions().deleteObserver(this);
		doc = d;
		doc.loggedinuser = user;
		doc.getQuestions().addObserver(this);
		update(null, null);
	}

	/**
	 * Lists the bank's questions, by id, with the start of their statement.
	 */
	public void update(Observable o, Object arg) {
		questionList.clear();
		for (Object q : new TreeMap((HashMap)doc.getQuestions().getValue()).values()) {
			String s = String.valueOf(((Question)q).getProblemstatement());
			questionList.addElement(((Question)q).getQid() + " : " + (s.length() > 80 ? s.substring(0, 80) + "..." : s));
		}
		setTitle("Question Bank Editor - " + doc.getFullFilePathWithExtension());
	}

	public void saveAs(String path) throws Exception {
		doc.saveAs(path);
		update(null, null);
	}

	private BankMetaData metaData() {
		return (BankMetaData)doc.getBankMetaData().getValue();
	}

	/**
	 * Returns a property sheet showing the editable fields of the bank's meta data.
	 */
	public PropertySheetPanel createBankInfoSheet() {
		String[][] fields = {{"bankid", "Identifier"}, {"bankname", "Name"}, {"qidPrefix", "Question Id Prefix"}, {"majorversion", "Major Version"},
				{"minorversion", "Minor Version"}, {"passpercent", "Passing Score"}, {"companyurl", "Company Home Page"},
				{"homepageurl", "Bank HomePage"}, {"serverurl", "Server URL"}, {"updateurl", "Update URL"},
				{"licenseurl", "License URL"}, {"licenseurlalt", "License URL/Email (Manual)"},
				{"chatserverurl", "Chat Server URL"}, {"licensed", "License Verification"}};
		Property[] properties = new Property[fields.length];
		for (int i = 0; i < fields.length; i++)
			properties[i] = new ReflectiveProperty(BankMetaData.class, fields[i][0], "Bank Information", fields[i][1], null);
		PropertySheetPanel sheet = new PropertySheetPanel();
		sheet.setProperties(properties);
		sheet.setPreferredSize(new Dimension(450, 300));
		sheet.readFromObject(metaData());
		return sheet;
	}

	/**
	 * Writes the values of the given sheet, made by createBankInfoSheet, into the bank's meta data.
	 */
	public void updateBankInformation(PropertySheetPanel sheet) {
		sheet.getTable().commitEditing();
		sheet.writeToObject(metaData());
		doc.getBankMetaData().notifyObservers();
		doc.setChanged(true);
	}

	public void addSection(String name) {
		doc.addNewSection(doc.createNewSection(name));
	}

	public void addToughnessLevel(String name) {
		doc.addNewToughnessLevel(doc.createNewToughnessLevel(name));
	}

	/**
	 * Takes the key pair of the given file (written by SecurityUtil.saveKeyPair) as the bank's keys,
	 * so that the bank is encrypted when it is saved.
	 */
	public void setSecurityKey(String keyFile) throws Exception {
		KeyPair kp = SecurityUtil.loadKeyPair(keyFile);
		metaData().setBankpublickey(SecurityUtil.encodeKey(kp.getPublic()));
		metaData().setBankprivatekey(SecurityUtil.encodeKey(kp.getPrivate()));
		doc.setChanged(true);
	}

	/**
	 * Adds the questions that the named QuestionParser reads from the given file, each as a
	 * multiple choice question if more than one of its options is right, else as a single choice one,
	 * in the given section and at the given toughness level (where they are not null).
	 */
	public void importQuestions(String loaderClass, String file, Section section, ToughnessLevel level) throws Exception {
		QuestionParser parser = (QuestionParser)Class.forName(loaderClass).getDeclaredConstructor().newInstance();
		for (Object o : parser.loadQuestions(file)) {
			app.export.Question read = (app.export.Question)o;
			ArrayList options = new ArrayList();
			int right = 0;
			for (Object r : read.getOptions()) {
				String[] row = (String[])r;
				Option option = new Option();
				option.setStatement(row[0]);
				option.setShortcomment(row[1]);
				option.setCorrect("true".equals(row[2]));
				if (option.isCorrect()) right++;
				options.add(option);
			}
			Question q = doc.createNewQuestion(right > 1 ? QuestionType.MCQ : QuestionType.SCQ);
			q.setProblemstatement(read.getStem());
			((SpecificPart)q.getSpecificPart()).setOptions(options);
			addQuestion(q, section, level);
		}
	}

	// Adds the new question to the bank, in the section and at the toughness level where they are not null.
	private void addQuestion(Question q, Section section, ToughnessLevel level) {
		if (level != null) q.setToughness(level.getId());
		doc.addNewQuestion(q);
		if (section != null) doc.updateSectionsForQuestion(q, new ArrayList(List.of(section)));
	}

	/**
	 * Opens the DnD designer; its OK adds a DnD question with the given statement and the design,
	 * in the given section and at the given toughness level.
	 */
	public DesignerDialog openDesigner(final String statement, final Section section, final ToughnessLevel level) {
		final DesignerDialog designer = new DesignerDialog(this, false);
		designer.setSaveListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addDndQuestion(statement, designer.getDesign(), section, level);
				designer.dispose();
			}
		});
		designer.setSize(528, 548);
		designer.setLocationRelativeTo(this);
		designer.setVisible(true);
		return designer;
	}

	public void addDndQuestion(String statement, DndPanelInfo design, Section section, ToughnessLevel level) {
		Question q = doc.createNewQuestion(QuestionType.DND);
		q.setProblemstatement(statement);
		((DndPart)q.getSpecificPart()).setPanelInfo(design);
		addQuestion(q, section, level);
	}

	public void removeQuestion(String qid) {
		doc.removeQuestion((Question)((HashMap)doc.getQuestions().getValue()).get(qid), true);
	}

	/**
	 * Writes every question, with its options, to the given file as text, in the order of their ids.
	 */
	public void dumpQuestions(String file) {
		ArrayList questions = new ArrayList();
		for (Object q : new TreeMap((HashMap)doc.getQuestions().getValue()).values())
			questions.add(new TextQuestion((Question)q));
		new TextExporter().export(questions, null, null, file);
	}

	// A bank question as app.export's writers read it: id, statement, options and explanation.
	static class TextQuestion extends app.export.Question {
		final Question q;

		TextQuestion(Question q) {
			this.q = q;
			ArrayList rows = new ArrayList();
			List options = q.getSpecificPart() instanceof SpecificPart ? ((SpecificPart)q.getSpecificPart()).getOptions() : null;
			for (int i = 0; options != null && i < options.size(); i++) {
				Option option = (Option)options.get(i);
				rows.add(new String[] {option.getStatement(), option.getShortcomment(), String.valueOf(option.isCorrect())});
			}
			setOptions(rows);
		}
		public String getProviderQuestionId() {
			return q.getQid();
		}
		public String getDescription() {
			return q.getProblemstatement();
		}
		public String getExplanation() {
			return q.getExplanation();
		}
	}
}
