/*
 * Tests the export package's question-paper parsers and writers against files in a temporary
 * folder. Each paper is written with its answer key beside it, then parsed with loadQuestions.
 * paper() gives two parsed questions with ids Q1 and Q2. The GroupedHtmlWriter, XmlExporter and
 * TextExporter tests alter those questions, export them, and check substrings of the output, which
 * ends its lines with CRLF.
 */
package app.export;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExportTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// writes a paper and its key, parses them and returns "stem=correct option" per question
	String parse(QuestionParser p, String paper, String key) throws Exception {
		File f = tmp.newFile();
		Files.writeString(f.toPath(), paper);
		// The key goes beside the paper, at the paper's path with ".ans.txt" appended.
		Files.writeString(Path.of(f + ".ans.txt"), key);
		String s = "";
		for (Question q : (ArrayList<Question>) p.loadQuestions(f.getPath()))
			for (String[] o : (ArrayList<String[]>) q.getOptions())
				if ("true".equals(o[2])) s += q.getStem() + "=" + o[0] + ";";
		return s;
	}

	ArrayList<Question> paper() throws Exception {
		File f = tmp.newFile();
		Files.writeString(f.toPath(), "1. Capital? (a) Delhi (b) Pune (c) Goa (d) Agra\n2. Planet? (a) Mars (b) Earth (c) Moon (d) Sun\n");
		Files.writeString(Path.of(f + ".ans.txt"), "1. (a)\n2. (b)\n");
		ArrayList<Question> qs = new AbcdQuestionParser().loadQuestions(f.getPath());
		for (Question q : qs) {
			// indexOf gives 0 and 1, so the ids are Q1 and Q2 in parsed order; providerQuestionId
			// takes the same value, and description and body both take the stem.
			q.id = q.providerQuestionId = "Q" + (qs.indexOf(q) + 1);
			q.description = q.body = q.getStem();
		}
		return qs;
	}

	@Test
	public void abcdParserSortsByNumberAndTakesUpperCaseKeys() throws Exception {
		// The paper lists question 2 first in upper-case letters, and the key has a third entry
		// with no question. The result still follows question number, and (B) picks Earth.
		assertEquals("Capital?=Delhi;Planet?=Earth;", parse(new AbcdQuestionParser(),
				"2. Planet? (A) Mars (B) Earth (C) Moon (D) Sun\n1. Capital? (a) Delhi (b) Pune (c) Goa (d) Agra\n", "1. (a)\n2. (B)\n3. (c)\n"));
	}

	@Test
	public void abcdDotParser() throws Exception {
		// The stem "Capital of India." keeps its closing full stop, and the key's bare "2 B" form
		// still selects Earth.
		assertEquals("Capital of India.=Delhi;Planet?=Earth;", parse(new AbcdDotQuestionParser(),
				"1. Capital of India. a. Delhi b. Pune c. Goa d. Agra\n2. Planet? a. Mars b. Earth c. Moon d. Sun\n", "1 a\n2 B\n3 c\n"));
	}

	@Test
	public void numberedAnswerParser() throws Exception {
		// Options here are numbered (1) to (4) and key lines read question-option, so 1-1 is Delhi
		// and 2-2 is Earth.
		assertEquals("Capital?=Delhi;Planet?=Earth;", parse(new NumberedAnswerQuestionParser(),
				"1. Capital? (1) Delhi (2) Pune (3) Goa (4) Agra\n2. Planet? (1) Mars (2) Earth (3) Moon (4) Sun\n", "1-1\n2-2\n3-3\n"));
	}

	@Test
	public void groupedHtmlWriterSortsTopicsAndRendersMonospace() throws Exception {
		ArrayList<Question> qs = paper();
		qs.get(0).topic = "Geo";
		qs.get(1).topic = "Astro";
		// The text between the /// marks comes out in a monospace font with < escaped as &lt;, as
		// the expected output below shows.
		qs.get(1).body += " ///a<b///";
		File out = tmp.newFile("q.html");
		new GroupedHtmlWriter().writeOutput(qs, null, null, out.getPath());
		String s = Files.readString(out.toPath());
		// Astro comes before Geo although Geo's question is first in the list, so topics are
		// written sorted, with an hr between groups.
		assertTrue(s.contains("<h1>Astro</h1>: <br/>\r\n<b>Q2</b>: <br/>\r\nPlanet? <font face=\"monospace\">a&lt;b</font>\r\n"
				+ "<br/>\r\n\r\n<hr/>\r\n\r\n<h1>Geo</h1>: <br/>\r\n<b>Q1</b>: <br/>\r\nCapital?\r\n"));
	}

	@Test
	public void xmlExporterWritesQuestionsOfEachSectionAndImages() throws Exception {
		ArrayList<Question> qs = paper();
		qs.get(0).section = "Geo";
		qs.get(0).code = "a < b";
		// Sections map a section id to its name; images map a name to the bytes to write.
		HashMap sections = new HashMap();
		sections.put("Geo", "Geography");
		HashMap images = new HashMap();
		images.put("map", new byte[] {1, 2});
		File out = tmp.newFile("q.xml");
		new XmlExporter().export(qs, images, sections, out.getPath());
		String s = Files.readString(out.toPath());
		assertTrue(s.contains("providerQuestionId=\"Q1\""));
		assertTrue(s.contains("<option correct=\"true\">\r\n                  <description><![CDATA[Delhi]]>"));
		assertTrue(s.contains("<code><![CDATA[a < b]]></code>"));
		// Only Q1 is given a section, and Q2's stem is absent, so a question without a section is
		// not written here.
		assertFalse(s.contains("Planet?"));
		// The image named map is written beside the output as map.gif, holding its two bytes.
		assertEquals(2, new File(tmp.getRoot(), "map.gif").length());
	}

	@Test
	public void textExporterWritesIdsOptionsAndExplanation() throws Exception {
		ArrayList<Question> qs = paper();
		qs.get(1).explanation = "Third rock.";
		File out = tmp.newFile("q.txt");
		new TextExporter().export(qs, null, null, out.getPath());
		String s = Files.readString(out.toPath());
		// Each question is written as its id, its stem and an Options list, followed by a ---
		// separator; Q1 has no Explanation part.
		assertTrue(s.startsWith("Q1: \r\nCapital?\r\nOptions:\r\nDelhi\r\nPune\r\nGoa\r\nAgra\r\n\r\n---"));
		// The Explanation part follows the options only for the question that has one.
		assertTrue(s.contains("Q2: \r\nPlanet?\r\nOptions:\r\nMars\r\nEarth\r\nMoon\r\nSun\r\nExplanation:\r\nThird rock.\r\n"));
	}
}
