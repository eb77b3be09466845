package app.export;

import java.util.ArrayList;
import java.util.HashMap;

// Reads a question paper (and its answer key) into a list of Question
public interface QuestionParser {
	public ArrayList loadQuestions(String filename) throws Exception;
	public HashMap createMap() throws Exception;
}
