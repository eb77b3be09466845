/*
 * Answer part of a single choice question: one option is correct.
 */
package app.bank;

public class ScqPart extends SpecificPart {
}
