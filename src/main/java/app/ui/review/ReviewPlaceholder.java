/*
 * Declares an empty public class in the review package.
 */
package app.ui.review;

public class ReviewPlaceholder {
}
