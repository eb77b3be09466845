/*
 * The bank editor's main window (started by MainW). For now only its version, which it passes
 * as the opener's version when it opens a bank.
 */
package app.ui.writer;

public class MainFrame {

	public static final int MAJORVERSION = 3;
	public static final int MINORVERSION = 66;
}
