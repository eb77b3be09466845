/*
 * Writes a single HTML page containing only the questions whose ids appear in a fixed
 * comma-separated list. Questions keep the order of the input list, and each gets a number, a
 * stem, an optional exhibit and its options. Plain-text stems and exhibits are escaped and
 * hard-wrapped by shortenLines inside a pre block, while HTML ones are written as they are. Each
 * question ends with a button whose click shows an alert listing every option letter flagged as
 * correct.
 */
package app.export;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public class ToughestQuestionsHtmlWriter implements QuestionExporter {

	
	private String outputDir = "c:\\works\\SCBCD\\";
	private HashMap pendingTopics = new HashMap();

	
	/**
	 * Always writes the same file in outputDir, replacing it on each run. The page has no html or
	 * body wrapper, only a heading.
	 */
	private BufferedWriter openWriter() throws Exception{
		String fileName = outputDir + "toughest_questions_ejb50_certification.html";
		FileOutputStream fos = new FileOutputStream(fileName);
		
		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));
		bw.write("<h3>Toughest Questions for - Oracle EJB 5.0 (SCBCD) Certification</h3>\r\n");
		return bw;
	}
	

	
	int questionCount = 0;
	public void writeOutput(ArrayList questions, HashMap answers, HashMap topics, String filename) {
		HashSet questIds = new HashSet();
		String ss = "com.enthuware.ets.scbcd.v5.2.102,com.enthuware.ets.scbcd.v5.2.119,com.enthuware.ets.scbcd.v5.2.333,com.enthuware.ets.scbcd.v5.2.75,com.enthuware.ets.scbcd.v5.2.297,com.enthuware.ets.scbcd.v5.2.258,com.enthuware.ets.scbcd.v5.2.81,com.enthuware.ets.scbcd.v5.2.251,com.enthuware.ets.scbcd.v5.2.204,com.enthuware.ets.scbcd.v5.2.287,com.enthuware.ets.scbcd.v5.2.267,com.enthuware.ets.scbcd.v5.2.188,com.enthuware.ets.scbcd.v5.2.61,com.enthuware.ets.scbcd.v5.2.230,com.enthuware.ets.scbcd.v5.2.148,com.enthuware.ets.scbcd.v5.2.138,com.enthuware.ets.scbcd.v5.2.327,com.enthuware.ets.scbcd.v5.2.269,com.enthuware.ets.scbcd.v5.2.311,com.enthuware.ets.scbcd.v5.2.118,com.enthuware.ets.scbcd.v5.2.96,com.enthuware.ets.scbcd.v5.2.11,com.enthuware.ets.scbcd.v5.2.329,com.enthuware.ets.scbcd.v5.2.48,com.enthuware.ets.scbcd.v5.2.88,com.enthuware.ets.scbcd.v5.2.276,com.enthuware.ets.scbcd.v5.2.290,com.enthuware.ets.scbcd.v5.2.278,com.enthuware.ets.scbcd.v5.2.144,com.enthuware.ets.scbcd.v5.2.256";
		// The HashSet gives quick id lookups. The order of ids in the list has no effect on output
		// order.
		questIds.addAll(Arrays.asList(ss.split(",")));
		BufferedWriter bw = null;
		try {
			bw = openWriter();
			int qnum = 0;
			for (Question q : (ArrayList<Question>) questions) {
				if (!questIds.contains(q.getId())) continue;
				ArrayList options = q.getOptions();
				// Questions with zero or one option are skipped and are not numbered.
				if (options == null || options.size()<=1) {
					continue;
				}
				
				bw.write("\r\n<span class='question'>" + "<b>Q. No. " + (qnum + 1) + "</b><br>\r\n");
				
				if (q.isStemHtml()){
					bw.write("<span class=\"pstmt\">" + q.getStem() + "</span><br>\r\n");
				} else {
					String stem = q.getStem();
					bw.write("<span class=\"pstmt\"><pre>" + shortenLines(escapeHtml(stem)) + "</pre></span><br>\r\n");
				}
				
				// An exhibit of five characters or fewer is treated as absent.
				if (q.getExhibit() != null && q.getExhibit().length() > 5) {
					bw.write("<span class=\"exhibit\">");
					if (q.isExhibitHtml()) {
						bw.write(q.getExhibit() +  "</span><br>\r\n");
					} else {
						bw.write("<pre>" + shortenLines(escapeHtml(q.getExhibit())) +   "</pre></span><br>\r\n");
					}
				}

				char c = 'a';
				String defans = "";
				if (options != null && options.size()>0) {
		
					for (String[] o : (ArrayList<String[]>) options) {
						bw.write("(" + c + ") " + escapeHtml(o[0]) + "<br>");
						if ("true".equals(o[2])) {
							// Collects every flagged letter. For example, flags on the first and
							// third options give "a c ".
							defans += c + " ";
						}
						c += 1;
					}
				}
				
				bw.write("<br><input type='button' class=\"showans\" onClick=\"javascript:alert('Right Option(s) is/are : " + defans + "')\" value=\"Click here to see the correct answer(s).\"></span>\r\n");
				// end question
				bw.write("<br><hr>\r\n");
				qnum++;
			}
			// The finally block closes the writer again. Closing a BufferedWriter that is already
			// closed has no effect.
			bw.flush();
			bw.close();
			System.out.println("Total q " + qnum);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (bw != null) {
				try {
					bw.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Escapes only <, > and &, which is enough for text inside element content and pre blocks. s
	 * must not be null.
	 */
	public static final String escapeHtml(String s) {
		final StringBuilder result = new StringBuilder();
		
		final int n = s.length();
		for (int i = 0; i < n; i++) {
			final char c = s.charAt(i);
			switch (c) {
			case '<':
				result.append("&lt;");
				break;
			case '>':
				result.append("&gt;");
				break;
			case '&':
				result.append("&amp;");
				break;
			default:
				result.append(c);
			}
		}
		
		return result.toString();
	}
	
	/**
	 * Splits on LF or CRLF, wraps each line and rejoins them with CRLF, so every line, including
	 * the last, ends in CRLF. A lone CR is not treated as a line break.
	 */
	public static String shortenLines(String s) {
		System.out.println("Shorting:" + s);
		StringBuilder sb = new StringBuilder();
		String[] lines = s.split("[\\r]?\\n");
		for (String line: lines) {
			appendWrapped(sb, line);
		}
		System.out.println("Shorted:" + sb.toString());
		return sb.toString();
	}
	
	// Breaks a line at the first space at or after column 100, repeatedly
	private static void appendWrapped(StringBuilder sb, String line) {
		// For example, a 150-character line whose first space at or after index 100 is at 104
		// emits its first 104 characters. The text after that space is then processed again, and
		// the space itself is dropped.
		while (line.length() > 100) {
			int splitAt = line.indexOf(' ', 100);
			// With no space past column 100, the rest is emitted whole, so an output line can be
			// longer than 100 characters.
			if (splitAt == -1) {
				sb.append(line).append("\r\n");
				return;
			}
			String part1 = line.substring(0,splitAt);
			sb.append(part1).append("\r\n");
			line = line.substring(splitAt+1);
		}
		sb.append(line).append("\r\n");
	}


	/**
	 * Prints the wrapped form of three sample lines for a manual check of shortenLines.
	 */
	public static void main(String[] args) {
		System.out.println(shortenLines("akjhk faskdjhfk jahkdj fkajdhf kajk akdjshfkjah dskfjhakjdhf akjdhfka jk adkfjhakjhdf line\r\n" + 
				"line kajdhfkjahdkfjha kjdfha ksdfjhakd fkajdh fkaj fkajhdfkj adkfjhadk fkaj dfhka jdfkajhdfk adhfk akjfhak dfkjahdkf akj dhfka dfkah dfkajdhfkajd line\r\n" + 
				"line hfk adfkj "));
	}
}
