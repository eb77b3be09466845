/*
 * Answer part of a fill in question: each option is an accepted answer.
 */
package app.bank;

public class FibPart extends SpecificPart {
}
