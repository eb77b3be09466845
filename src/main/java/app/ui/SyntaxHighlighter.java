/*
 * Runs a small state machine over the tokens: output holds finished HTML, buffer holds text whose
 * style depends on what follows, and state says what that pending text is. A word after a space,
 * dot or '(' waits to see whether '(' follows, a string collects until its closing quote, and a
 * comment collects until the line ends.
 */
package app.ui;

import java.util.List;

/**
 * This class converts plain Java code into HTML with syntax coloring.
 */

public class SyntaxHighlighter {

	static final HtmlStyles styles = new HtmlStyles();

	static final StringMatcher wordSet = new StringMatcher();

	/**
	 * Used both as the delimiter list for Tokenizer.split and as the keyword list in classify. The
	 * escaped quote is a separate entry, and classify only treats a bare quote as quoteType.
	 */
	static final String KEYWORDS[] = {
		"\n", "... //", " //", "<", ">", "&", " ", ".", "(", ")",
		"{", "}", "[", "]", "\\\"", "\"", "+", "-", "*", "/", "@",
		"%%", "%", "#",

		"package", "import",
		"static", "final", "abstract", "synchronized", "transient", "default",
		"class", "interface", "@interface", "enum", "extends", "implements",

		"public", "private", "protected",
		"true", "false", "null", "instanceof", "void",
		"boolean", "int", "char", "long", "throws", "throw", "try", "catch",
		"finally", "new", "this", "super", "if", "else", "for", "while",
		"continue", "break", "return",
	};

	String source;
	StringBuilder output = new StringBuilder();
	StringBuilder buffer = new StringBuilder();
	TokenState state = TokenState.noState;
	static PrintfFormatter formatter = new PrintfFormatter();

	public SyntaxHighlighter(String source) {
		this.source = source;
	}

	/**
	 * Converts source into HTML.
	 * <p/>
	 * The source is split with Tokenizer.split and each token is classified
	 * as a TokenType. Keywords, quoted strings, comments and words followed by
	 * '(' are wrapped in spans styled from HtmlStyles; other tokens are copied
	 * unchanged, with '<', '>' and '&' escaped. A comment still open at the end
	 * of the source is styled as a comment.
	 */
	public static String highlight(String source) {
		return new SyntaxHighlighter(source).render();
	}

	protected String render() {
		List<String> tokens = Tokenizer.split(source, KEYWORDS);
		for (String token : tokens) {
			processToken(token);
		}
		// At the end an open comment is flushed in comment style, while an unclosed string or a
		// pending word is copied as is.
		if (buffer.length() > 0) {
			String tail = buffer.toString();
			if (state == TokenState.commentState) {
				tail = format(styles.mutedStyle, tail);
			}
			output.append(tail);
		}
		return output.toString();
	}

	protected void processToken(String token) {
		TokenType type = classify(token);
		String html = escape(token, type);

		// A newline closes a comment, so the collected text is flushed in the muted style before
		// the newline itself is appended below.
		if (type == TokenType.newLineType) {
			if (state == TokenState.commentState) {
				output.append(format(styles.mutedStyle, buffer.toString()));
				buffer.setLength(0);
			}
			state = TokenState.noState;
		}

		// Example " foo(x)": the space sets spaceState, foo is buffered in wordState, and '('
		// writes foo in bold and then '('. x is buffered the same way, but ')' is not '(', so x is
		// written plain.
		if (state == TokenState.wordState) {
			if (type == TokenType.leftRoundBracketType) {
				output.append(format(styles.boldStyle, buffer.toString()));
				output.append(html);
				buffer.setLength(0);
				state = TokenState.leftRoundBracketState;
				return;
			} else {
				state = TokenState.noState;
			}
		} else if (state == TokenState.quoteState) {
			// Inside a string every token, keywords included, is copied unstyled until a bare
			// quote closes it.
			if (type == TokenType.quoteType) {
				buffer.append(html);
				output.append(format(styles.tagStyle, buffer.toString()));
				buffer.setLength(0);
				state = TokenState.noState;
				return;
			} else {
				buffer.append(html);
				return;
			}
		} else if (state == TokenState.spaceState ||
				state == TokenState.dotState ||
				state == TokenState.leftRoundBracketState) {
			if (type == TokenType.wordType) {
				appendBuffer(html);
				state = TokenState.wordState;
				return;
			} else {
				state = TokenState.noState;
			}
		} else if (state == TokenState.commentState) {
			buffer.append(html);
			return;
		}

		// Reached when no pending state took the token. Quotes and comment markers start
		// collecting; spaces, dots and '(' set a state that may hold the next word; keywords are
		// styled.
		state = TokenState.noState;
		if (type == TokenType.quoteType) {
			appendBuffer(html);
			state = TokenState.quoteState;
			return;
		} else if (type == TokenType.commentType) {
			appendBuffer(html);
			state = TokenState.commentState;
			return;
		} else if (type == TokenType.newLineType) {
			state = TokenState.newLineState;
		} else if (type == TokenType.spaceType) {
			state = TokenState.spaceState;
		} else if (type == TokenType.leftRoundBracketType) {
			state = TokenState.leftRoundBracketState;
		} else if (type == TokenType.dotType) {
			state = TokenState.dotState;
		} else if (type == TokenType.keywordType) {
			html = format(styles.keywordStyle, html);
		}

		// The buffer can still hold a word not followed by '(', so it is written before the
		// current token.
		output.append(buffer);
		output.append(html);
		buffer.setLength(0);
	}

	protected TokenType classify(String token) {
		if (token.equals("\"")) {
			return TokenType.quoteType;
		} else if (token.equals("(")) {
			return TokenType.leftRoundBracketType;
		} else if (token.equals(" ")) {
			return TokenType.spaceType;
		} else if (token.equals("\t")) {
			return TokenType.spaceType;
		} else if (token.equals("\n")) {
			return TokenType.newLineType;
		} else if (token.equals(".")) {
			return TokenType.dotType;
		} else if (token.equals("<")) {
			return TokenType.leftAngleBracketType;
		} else if (token.equals(">")) {
			return TokenType.rightAngleBracketType;
		} else if (token.equals("&")) {
			return TokenType.ampersandType;
		} else if (token.equals("%")) {
			return TokenType.percentType;
		} else if (token.equals(" //")) {
			return TokenType.commentType;
		} else if (token.equals("... //")) {
			return TokenType.commentType;
		} else if (token.equals("...")) {
			return TokenType.commentType;
		} else if (wordSet.startsWithLetter(token)) {
			if (wordSet.equalsAny(token, KEYWORDS)) {
				return TokenType.keywordType;
			} else {
				return TokenType.wordType;
			}
		} else {
			return TokenType.noType;
		}
	}

	protected void appendBuffer(String nextToken) {
		output.append(buffer);
		buffer.setLength(0);
		buffer.append(nextToken);
	}

	protected String format(String style, String text) {
		return formatter.format("<span style='%s'>%s</span>", style, text);
	}

	/**
	 * Only the three HTML-special characters are escaped; quotes and everything else pass through.
	 */
	protected String escape(String token, TokenType type) {
		if (type == TokenType.leftAngleBracketType) {
			return "&lt;";
		} else if (type == TokenType.rightAngleBracketType) {
			return "&gt;";
		} else if (type == TokenType.ampersandType) {
			return "&amp;";
		} else {
			return token;
		}
	}

}
