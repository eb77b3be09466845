/*
 * Writes questions into one HTML file, grouped under a heading per topic. Topics appear in sorted
 * order, and within a topic questions keep their input order. Each question shows its id and, when
 * present, its body passed through formatText. formatText keeps HTML bodies, stripping an outer
 * body or html wrapper. It turns plain text into escaped HTML, wrapping text between pairs of
 * "///" markers in a monospace font tag.
 */
package app.export;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GroupedHtmlWriter implements QuestionExporter {

	/**
	 * Group 2 captures everything between the tags. DOTALL lets it span lines, and the greedy .*
	 * reaches the last closing tag.
	 */
	static Pattern bodyPattern = Pattern.compile("(<body>)(.*)(</body>)", Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
	static Pattern htmlPattern = Pattern.compile("(<html>)(.*)(</html>)", Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
	/**
	 * Matches each space that has another space beside it, so "a   b" gets three &nbsp; while a
	 * single space stays an ordinary breakable space.
	 */
	static Pattern spacePattern = Pattern.compile(" (?= )|(?<= ) " );
	static Pattern tabPattern = Pattern.compile("\\t");
	/**
	 * The captured line ending is put back after the <br/>, so the source line breaks survive in
	 * the output.
	 */
	static Pattern lineBreakPattern = Pattern.compile("(\\r\\n|\\r|\\n)");
	static Pattern lineEndPattern = Pattern.compile("(\\r\\n|\\r|\\n)");

	public void writeOutput(ArrayList questions, HashMap answers, HashMap topics, String filename) {
		// The TreeMap keys by topic so headings come out sorted. Its natural ordering rejects null
		// keys, so every question needs a non-null topic.
		TreeMap sorted = new TreeMap();
		for (Question q : (ArrayList<Question>) questions) {
			String t = q.getTopic();
			List list = (List) sorted.get(t);
			if (list == null) {
				list = new ArrayList();
				sorted.put(t, list);
			}
			list.add(q);
		}
		
		// Exceptions are printed rather than thrown, so the caller is not told that a write
		// failed.
		try (FileOutputStream fos = new FileOutputStream(filename);
				BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos))) {
			String s = "";
			bw.write("<html><body>");
			
			for (String topic : (Set<String>) sorted.keySet()) {
				
				bw.write("<h1>" + topic + "</h1>: <br/>\r\n");
				for (Question q : (List<Question>) sorted.get(topic)) {
					bw.write("<b>" + q.getId() + "</b>: <br/>\r\n");
					// A null or empty body writes only the id and the rule.
					if (q.getBody() != null && q.getBody().length()>0) {
						bw.write(formatText(q.getBody(), q.isBodyHtml()) + "\r\n" + "<br/>" + "\r\n");
					} 

					bw.write("\r\n<hr/>\r\n\r\n");
				}
			}
			
			bw.write("</body></html>");
			bw.flush();
			bw.close();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
	}
	
	public static String formatText(String text, boolean isHtml) {
		if (text == null) return "";
		text = text.trim();
		if (isHtml) {
			Matcher m = bodyPattern.matcher(text);
			// Returns the inner content of the body element if there is one, otherwise of the html
			// element, otherwise the trimmed text unchanged.
			if (m.find()) {
				return m.group(2);
			}
			m = htmlPattern.matcher(text);
			if (m.find()) {
				return m.group(2);
			}
			return text;
		}
		// TRUE means renderMonospace has already escaped the text. FALSE means it returned the
		// input raw, so the text still needs escaping.
		Object[] two = renderMonospace(text);
		if (Boolean.TRUE.equals(two[0])) {
			return (String)two[1];
		}
		return escapeAndBreak((String)two[1]);
	}
	
	public static Object[] renderMonospace(String input) {
		if (input == null) {
			return new Object[] {Boolean.FALSE,""};
		}
		int openPoint = input.indexOf("///");
		if (openPoint == -1) {
			return new Object[] {Boolean.FALSE,input};
		}
		// There must be at least one character after the opening marker for a closing marker to
		// follow.
		if (input.length() <= openPoint+3) {
			return new Object[] {Boolean.FALSE,input};
		}
		int closePoint = input.indexOf("///", openPoint+3);
		if (closePoint == -1) {
			return new Object[] {Boolean.FALSE,input};
		}
		// For example, "x ///a<b/// y" yields an escaped "x ", then "a&lt;b" inside the font tag,
		// and then the handled tail.
		StringBuilder sb = new StringBuilder(escapeAndBreak(input.substring(0, openPoint)));
		sb.append("<font face=\"monospace\">").append(escapeAndBreak(input.substring(openPoint+3,closePoint))).append("</font>");
		// we may have more
		if (input.length() > closePoint+3) {
			// Recurses on the tail. A tail with no complete marker pair comes back raw and
			// unescaped, so it is escaped here.
			Object[] two = renderMonospace(input.substring(closePoint+3));
			if (Boolean.TRUE.equals(two[0])) {
				sb.append((String)two[1]);
			} else {
				sb.append(escapeAndBreak(input.substring(closePoint+3)));
			}
		}
		return new Object[] {Boolean.TRUE,sb.toString()};
	}
	
	public static String escapeAndBreak(String input) {
		// Null and empty input are returned as given.
		if (input == null || input.length() == 0) return input;
		return toHtmlWhitespace(escapeHtml(input).toString());
	}
	
	/**
	 * Escaping runs before this, so the &nbsp; entities and <br/> tags added here are not
	 * themselves escaped. A tab becomes four &nbsp;.
	 */
	public static String toHtmlWhitespace(String inputString)
	{
	    // We use three different regular expressions that are then 
	    // used to identify certain characters and replace them with
	    // an HTML entry and/or special tags.
	    return lineBreakPattern.matcher(
	            tabPattern.matcher(
	                    spacePattern.matcher(inputString).replaceAll("&nbsp;")
	                ).replaceAll("&nbsp;&nbsp;&nbsp;&nbsp;")
	            ).replaceAll("<br/>$1");
	}
	/**
	 * Unlike ToughestQuestionsHtmlWriter.escapeHtml, this version also encodes double quotes and
	 * '/'.
	 */
	private static StringBuilder escapeHtml(String input) {
		StringBuilder result = new StringBuilder();
		
		int n = input.length();
		for (int i = 0; i < n; i++) {
			char c = input.charAt(i);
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
			case '"':
				result.append("&quot;");
				break;
			case '/':
				result.append("&#47;");
				break;
			default:
				result.append(c);
			}
		}
		
		return result;
	}
	
	
}
