/*
 * Writes a small sample bank for trying the viewer: MCQ, SCQ, FIB and DnD questions in two
 * sections and two toughness levels, an image, a URL, one test environment and criteria.
 * Usage: SampleBank bankFile [metaDataField=value ...], e.g. serverurl=http://127.0.0.1:8080/ or licensed=true
 */
package app.bank;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.imageio.ImageIO;

/**
 * Every step builds plain objects and puts them into the maps and lists that QuestionBank hands
 * out. computeInfoMatrix is called last, after the questions, sections and criteria are all in
 * place.
 */
public class SampleBank {

	/**
	 * The bank is built in memory only; main applies the command line overrides afterwards and
	 * then saves it.
	 */
	public static QuestionBank create() throws Exception {
		QuestionBank b = new QuestionBank();
		BankMetaData md = b.getMetaData();
		md.setBankid("SAMPLE1");
		md.setBankname("Sample Question Bank");
		md.setMajorversion("1");
		md.setMinorversion("0");
		md.setPasspercent(60);
		// qidPrefix and minetsviewerversion are set below through the reflective set helper;
		// qidPrefix has to go that way because BankMetaData has no setter for it.
		md.setLicensed(false);
		set(md, "qidPrefix", "S");
		set(md, "minetsviewerversion", "1.0");
		String[] names = {"Language Basics", "Expressions"};
		// Ids start at 1, and each section and toughness level is stored under its own id. names[i
		// - 1] makes section 1 "Language Basics", and toughness 1 is "Easy".
		for (int i = 1; i <= 2; i++) {
			Section s = new Section(names[i - 1]);
			s.setId(i);
			b.getSections().put(i, s);
			ToughnessLevel t = new ToughnessLevel(i == 1 ? "Easy" : "Hard");
			t.setId(i);
			b.getToughnessLevels().put(i, t);
		}
		Author a = new Author();
		a.setId(1);
		a.setName("admin");
		a.setAdmin(true);
		b.getAuthors().put(1, a);
		Author writer = new Author(); // Bank Details -> Author Information shows the authors other than the admin
		writer.setId(2);
		// Author has no setter for otherinfo, so it is written by field name.
		writer.setName("writer");
		set(writer, "otherinfo", "Jane Roe wrote the questions of this sample.");
		b.getAuthors().put(2, writer);
		ImageInfo img = new ImageInfo();
		img.setId(1);
		img.setName("boxes");
		// png() draws the image at build time, so the bank holds real PNG bytes.
		img.setData(png());
		b.getImgs().put(1, img);
		UrlInfo url = new UrlInfo();
		url.setId(1);
		url.setName("Java tutorial");
		url.setUrl("http://localhost/tutorial.html");
		b.getUrls().put(1, url);

		// setExhibit can be chained here because add returns the Question it stored.
		add(b, "S.1", 1, 1, "Which of these are primitive types? ///img=1///", new McqPart(),
				"int", "true", "String", "false", "boolean", "true", "Integer", "false").setExhibit("Two boxes: ///img=1///");
		add(b, "S.2", 1, 2, "What is the value of ///2 + 3 * 4///?", new ScqPart(),
				"20", "false", "14", "true", "24", "false");
		add(b, "S.3", 2, 1, "Which keyword stops a class from being extended?", new FibPart(),
				"final", "true");
		Question q = add(b, "S.4", 2, 2, "What does the program in the exhibit print?", new ScqPart(),
				"Hello ///img=1///", "true", "Nothing", "false");
		q.setExhibit("<java>public class Hello {\n\tpublic static void main(String[] args) {\n\t\tSystem.out.println(\"Hello\"); // greet\n\t}\n}</java>");
		add(b, "S.5", 1, 2, "Which of these are loops?", new McqPart(),
				"for", "true", "if", "false", "while", "true");
		DndPanelInfo info = new DndPanelInfo();
		info.setWidth(360);
		info.setHeight(160);
		// The elements use the ids l1, t1, m1 and m2, and the associations below refer to them by
		// these ids.
		info.addComponent(new DesignElement("l1", "Capital of France:", DesignElement.LABEL, 130, 20, 10, 20, false, false, false));
		info.addComponent(new DesignElement("t1", "", DesignElement.TARGET, 100, 20, 150, 20, false, true, false));
		info.addComponent(new DesignElement("m1", "Paris", DesignElement.MOVABLE, 60, 20, 20, 100, true, false, false));
		info.addComponent(new DesignElement("m2", "Rome", DesignElement.MOVABLE, 60, 20, 100, 100, true, false, false));
		HashMap answers = new HashMap();
		// This sets one target with one movable as a plain String. setAssociations without the
		// flag leaves optionsDependent false, and getDependentAnswers would give {0: {t1: m1}}.
		answers.put("t1", "m1");
		info.setAssociations(answers);
		DndPart dnd = new DndPart();
		dnd.setPanelInfo(info);
		// No options follow dnd; add builds options only for a SpecificPart, so the empty varargs
		// array is never read.
		add(b, "S.6", 1, 1, "Drag the capital of France onto its place.", dnd);
		md.resetMaxQid(6);

		TestEnvironment env = new TestEnvironment();
		env.setName("Practice");
		env.setPasspercent(60);
		env.setSecsperq(120);
		env.setShownoc(true);
		b.getTestEnvironments().add(env);
		QuestionSelection sel = new QuestionSelection();
		sel.setType(QuestionSelection.RANDOM);
		sel.setEnvname("Practice");
		sel.setName("All questions");
		sel.setToughnesslevels(new int[] {1, 2});
		sel.setSectionranges(new int[][] {{1, 0, 0}, {2, 0, 0}});
		// Six matches the six questions added above, S.1 to S.6.
		sel.setNOQ(6);
		// The criteria are keyed by the environment name "Practice", the same name as env.setName
		// and sel.setEnvname.
		b.getTestcriteria().put("Practice", new ArrayList(Arrays.asList(sel)));
		b.computeInfoMatrix();
		return b;
	}

	// options are given as statement, "true"/"false" pairs
	static Question add(QuestionBank b, String qid, int section, int toughness, String statement, AnswerSpec part, String... options) {
		// Options come in statement and flag pairs, so an odd count throws
		// ArrayIndexOutOfBoundsException at options[i + 1]. Boolean.parseBoolean turns anything
		// but "true" (in any case) into false.
		if (part instanceof SpecificPart) {
			ArrayList list = new ArrayList();
			for (int i = 0; i < options.length; i += 2) {
				Option o = new Option();
				o.setStatement(options[i]);
				o.setCorrect(Boolean.parseBoolean(options[i + 1]));
				list.add(o);
			}
			((SpecificPart)part).setOptions(list);
		}
		// The same array is passed in both id positions; only S.1 gets {1}, and every other qid
		// gets an empty array.
		int[] ids = qid.equals("S.1") ? new int[] {1} : new int[0]; // S.1 refers to the image and the URL
		Question q = new Question(qid, toughness, statement, false, "The explanation of " + qid + ".", false,
				null, false, ids, ids, 1, part);
		b.getQuestions().put(qid, q);
		// Any earlier sections of this qid are replaced by a list holding only the given section.
		b.getQuestionSectionMap().setSectionsForQuestion(qid, Arrays.asList(section));
		return q;
	}

	// the value is converted to the field's type: boolean, int, double or String
	static void set(Object bean, String field, String value) throws Exception {
		// getDeclaredField finds only fields declared on the bean's own class, not inherited ones,
		// and throws NoSuchFieldException for an unknown name. setAccessible lets private fields
		// be written.
		Field f = bean.getClass().getDeclaredField(field);
		f.setAccessible(true);
		// Any field type other than boolean, int or double gets the raw String, so a field such as
		// a Date would fail with IllegalArgumentException.
		if (f.getType() == boolean.class) f.setBoolean(bean, Boolean.parseBoolean(value));
		else if (f.getType() == int.class) f.setInt(bean, Integer.parseInt(value));
		else if (f.getType() == double.class) f.setDouble(bean, Double.parseDouble(value));
		else f.set(bean, value);
	}

	static byte[] png() throws Exception {
		// This draws a 48x24 white image with two 16x16 blue box outlines, at x 4 and x 28.
		BufferedImage image = new BufferedImage(48, 24, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 48, 24);
		g.setColor(Color.BLUE);
		g.drawRect(4, 4, 16, 16);
		g.drawRect(28, 4, 16, 16);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	public static void main(String[] args) throws Exception {
		QuestionBank b = create();
		// Each argument after the bank file is field=value. The split limit of 2 keeps any later
		// '=' inside the value, and an argument with no '=' makes kv[1] throw.
		for (int i = 1; i < args.length; i++) {
			String[] kv = args[i].split("=", 2);
			set(b.getMetaData(), kv[0], kv[1]);
		}
		// The overrides are applied before saving, so they end up in the written file.
		BankLoader.save(b, args[0], null);
		System.out.println("Sample bank written to " + args[0]);
	}
}
