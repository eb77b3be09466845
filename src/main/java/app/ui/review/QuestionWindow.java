/*
 * Subclass of QuestionFrame that passes its arguments to the parent constructor and prints a
 * console message.
 */
package app.ui.review;

import app.bank.BankDocument;
import app.progress.UserDataStore;

import javax.swing.JFrame;

public class QuestionWindow extends QuestionFrame {
	public QuestionWindow(JFrame parent,BankDocument bd,UserDataStore store)
	{
		super(parent,bd,store);
		System.out.println("Created QDWin");
	}
	
}
