/*
 * Splits a string step by step into pieces separated by delimiter strings that the caller
 * supplies, keeping its read position between calls. getToken returns the delimiter found by the
 * last nextToken call, and hasNext tells whether any input remains.
 */
package app.ui;

class Tokenizer2 {

    /**
     * All instances share one matcher.
     */
    static StringMatcher matcher = new StringMatcher();
    protected int position = 0;
    protected String input;
    protected String token;

    public Tokenizer2 (String input) {
        this.input = input;
    }

    public String getInput() {
        return input;
    }

    public String getToken() {
        return token;
    }

    // Returns the text before the next delimiter (the delimiter is kept in token);
    // returns null when a whole word itself matched a delimiter.
    public String nextToken(String ... delimiters)
            throws Exception {

        boolean found = false;
        String token = null;
        String result = null;
        this.token = null;

        // Delimiters are tested only at non-letter characters. A letter run is compared as a whole
        // only when a non-letter ends it, so a run that reaches the end of the input is never
        // compared.
        for (int i = position; i < input.length(); i++) {
            if (Character.isLetter(input.charAt(i))) {
                found = true;
            } else {
                if (found) {
                    found = false;
                    // The compared text starts at position, not at the start of the letter run, so
                    // it equals a delimiter only when nothing has come before the word since the
                    // last stop. For example, with input "and x" and delimiter "and", if equalsAny
                    // counts "and" as a match at i = 3, the call returns null and leaves position
                    // at 3.
                    token = input.substring(position, i);
                    if (matcher.equalsAny(token, delimiters)) {
                        this.token = token;
                    } else {
                        this.token = null;
                    }
                    if (this.token != null) {
                        position = i;
                        return null;
                    }
                }
                this.token = matcher.startsWithAny(input, i, delimiters);                
                if (this.token != null) {
                    result = input.substring(position, i);
                    position = i + this.token.length();
                    return result;
                }
            }            
        }
        // When no delimiter is found, the rest of the input is returned and getToken gives null.
        // Once position reaches the end, a further call throws, so callers check hasNext first.
        if (position < input.length()) {
            result = input.substring(position);
            position = input.length();
            return result;
        } else {
            throw new Exception();
        }
    }

    public boolean hasNext() {
        return inRange(position);
    }

    protected boolean inRange(int value) {
        if (value < 0) return false;
        if (value >= input.length()) return false;
        return true;
    }
}
