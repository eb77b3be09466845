package app.ui;

/**
 * Each possible state the tokenizer can be in.
 */
enum TokenState {
	quoteState, spaceState, newLineState, dotState, commentState, wordState, leftRoundBracketState, noState;

	public static TokenState[] allStates() {
		return (TokenState[]) values().clone();
	}

	public static TokenState fromName(String name) {
		return Enum.valueOf(TokenState.class, name);
	}
}
