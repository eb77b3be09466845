/*
 * Lists token categories. getAllTypes returns a fresh copy of the constants array, and parse needs
 * an exact constant name such as "dotType"; any other name throws IllegalArgumentException.
 */
package app.ui;

enum TokenType {
    wordType, leftRoundBracketType, punctuationType, keywordType,
    delimiterType, dotType, quoteType, spaceType, newLineType, commentType,
    leftAngleBracketType, rightAngleBracketType, ampersandType, percentType,
    noType;

    public static TokenType[] getAllTypes() {
        return TokenType.values().clone();
    }

    public static TokenType parse(String notation) {
        return TokenType.valueOf(TokenType.class, notation);
    }
}
