/*
 * Answer part of a multiple choice question: any number of options may be correct.
 */
package app.bank;

public class McqPart extends SpecificPart {
}
