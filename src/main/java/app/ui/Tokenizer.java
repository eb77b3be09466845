/*
 * Splits a string on any of the given delimiter tokens and keeps the delimiters themselves in the
 * result list, using the scanning methods inherited from Tokenizer2.
 */
package app.ui;

import java.util.ArrayList;
import java.util.List;

class Tokenizer extends Tokenizer2 {

	protected int position2 = 0;
	protected int limit = 0;
	protected List results = null;
	protected String[] tokens;	//list of tokens

	public static List split(String str, String... tokens) {
		return new Tokenizer(str, tokens).collect();
	}

	public Tokenizer(String str, String... tokens) {
		super(str);
		this.tokens = tokens;
	}

	/**
	 * Each pass adds the non-empty text before the next delimiter and then the delimiter matched.
	 * Any exception ends the loop, and the partial list is returned.
	 */
	public List collect() {
		results = new ArrayList();
		try {
			while (hasNext()) {
				String s = nextToken(this.tokens);
				if (s != null && s.length() > 0) {
					results.add(s);
				}
				if (this.token == null) break;
				results.add(this.token);
			}
		} catch (Exception ex) {
		}
		return results;
	}

}
