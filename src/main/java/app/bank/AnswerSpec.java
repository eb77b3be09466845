/*
 * The answer part of a question: its options, or its drag and drop panel.
 */
package app.bank;

import java.io.Serializable;

public interface AnswerSpec extends Serializable {

	/**
	 * Returns the differences to the other answer part as a list of tags, or "" when there are none.
	 */
	String compareContents(AnswerSpec other);
}
