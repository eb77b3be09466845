/*
 * Answer part of a true/false question.
 */
package app.bank;

public class TrueFalsePart extends SpecificPart {
}
