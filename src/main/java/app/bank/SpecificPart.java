/*
 * An answer part made of options (multiple choice, single choice, fill in, true/false).
 */
package app.bank;

import java.util.List;

public abstract class SpecificPart extends BankEntity implements AnswerSpec {

	private List options;

	public List getOptions() {
		return options;
	}

	public void setOptions(List options) {
		this.options = options;
	}

	/**
	 * A part that is not option-based, or a different option count (a null list counts as zero),
	 * returns only "OPTS,". Otherwise each differing index adds "OPT-i,", e.g. "OPT-1,OPT-3,".
	 */
	public String compareContents(AnswerSpec other) {
		if (!(other instanceof SpecificPart)) return "OPTS,";
		List o = ((SpecificPart)other).getOptions();
		int n = options == null ? 0 : options.size();
		if (n != (o == null ? 0 : o.size())) return "OPTS,";
		StringBuilder diffs = new StringBuilder();
		for (int i = 0; i < n; i++) {
			Option a = (Option)options.get(i), b = (Option)o.get(i);
			// String.valueOf turns a null statement into "null", so two null statements match
			// without a NullPointerException.
			if (a.isCorrect() != b.isCorrect() || !String.valueOf(a.getStatement()).equals(String.valueOf(b.getStatement()))) {
				diffs.append("OPT-" + i + ",");
			}
		}
		return diffs.toString();
	}
}
