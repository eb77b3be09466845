/*
 * Told how far a bank load has got, and when it is done.
 */
package app.bank;

public interface ProgressListener {

	void progressed(int percent);

	void done(BankLoader loader);
}
