/*
 * Checks the HTML that SyntaxHighlighter.highlight gives for Java code. Keywords, the method name
 * and string literals get their own styled spans, and < is escaped. A // comment's span runs only
 * to the end of its line.
 */
package app.ui;

import static org.junit.Assert.*;

import org.junit.Test;

public class SyntaxHighlighterTest {

	@Test
	public void javaBlockIsColouredAndEscaped() {
		String html = SyntaxHighlighter.highlight("public int f(a<b) { return g(\"s\"); } // end");
		assertTrue(html, html.startsWith("<span style='color: #000099; font-weight: bold;'>public</span> "));
		assertTrue(html, html.contains("<span style='font-weight: bold;'>f</span>(a&lt;b)"));
		assertTrue(html, html.contains("<span style='color: #99006b;'>\"s\"</span>"));
		assertTrue(html, html.endsWith("}<span style='color: #707070;'> // end</span>"));
		html = SyntaxHighlighter.highlight("int a; // note\nint b;");
		// The comment span stops before the newline, so the next line's code stays outside it.
		assertTrue(html, html.contains("<span style='color: #707070;'> // note</span>\n"));
	}
}
