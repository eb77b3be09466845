/*
 * One option of a question, or one accepted answer of a fill in question.
 */
package app.bank;

public class Option extends BankEntity {

	private String statement;
	private String shortcomment;
	private boolean correct;
	private boolean HTML;

	public String getStatement() {
		return statement;
	}

	public void setStatement(String statement) {
		this.statement = statement;
	}

	public String getShortcomment() {
		return shortcomment;
	}

	public void setShortcomment(String shortcomment) {
		this.shortcomment = shortcomment;
	}

	public boolean isCorrect() {
		return correct;
	}

	public void setCorrect(boolean correct) {
		this.correct = correct;
	}

	public boolean isHTML() {
		return HTML;
	}

	public void setHTML(boolean HTML) {
		this.HTML = HTML;
	}
}
