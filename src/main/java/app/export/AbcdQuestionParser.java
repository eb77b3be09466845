package app.export;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AbcdQuestionParser implements QuestionParser {
	/**
	 * Labels match case-insensitively, so "(A)" works as well. The last option stops lazily before
	 * the next "digits." or at the end of input.
	 */
	static Pattern questionPattern = Pattern.compile("\\s*(\\d+)\\.\\s*(.+?)\\(a\\)(.+?)\\(b\\)(.+?)\\(c\\)(.+?)\\(d\\)(.+?)(?=\\d+\\.|$)",Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
	/**
	 * Key lines look like "12. (b)". Because DOTALL is off, the trailing .* stops at the line end,
	 * so at most one entry is taken per line.
	 */
	static Pattern answerPattern = Pattern.compile("\\s*(\\d+)\\s*\\.\\s*\\(([a|b|c|d])\\).*",Pattern.CASE_INSENSITIVE);

	public HashMap createMap() throws Exception {
		return (new HashMap());
	}
	public ArrayList loadQuestions(String filename) throws Exception {
		// Sorting by Integer key puts the returned list in question-number order.
		TreeMap questions = new TreeMap (parseQuestions(filename));
		ArrayList answers = parseAnswerKey(filename+".ans.txt");
		for (Object[] o : (ArrayList<Object[]>) answers) {
			char c = Character.toLowerCase(((String) o[1]).charAt(0));
			// For example, 'b' minus 'a' gives index 1, the second option.
			int optionIndex = (int)c - (int)'a';
			System.out.println("setting answer for " + o[0]);
			Question q = (Question) questions.get((Integer)o[0]);
			// An answer whose number never parsed as a question is skipped without a message.
			if (q == null) continue;
			((String[])q.getOptions().get(optionIndex))[2] = "true";
		}
		return new ArrayList (questions.values());
	}
	public static void main(String[] args) throws Exception {
		String filename =  "C:\\temp\\LLB Papers V2\\UP CJ 2012\\MP CJ 2012.txt";
		ArrayList questions = (new AbcdQuestionParser()).loadQuestions(filename);
		System.out.println(questions.size());
	}
	public static HashMap parseQuestions(String filename) throws Exception {
		HashMap qmap = new HashMap();
		
		FileInputStream fis = new FileInputStream(filename);
		byte[] b;
		// The stream is closed in finally, so the file is released even when the read fails.
		try {
			b = new byte[fis.available()];
			fis.read(b);
		} finally {
			fis.close();
		}
		String s = new String(b);
		
		Matcher m = questionPattern.matcher(s);
		int qcount = 0;
		while (m.find()) {
			qcount++;
			if (qcount == 98) System.out.println("doing 98");
			Question question = new Question();
			question.setStem(m.group(2).trim());
			ArrayList options = new ArrayList();
			question.setOptions(options);
			options.add(new String[] {m.group(3).trim(),null, "false"});
			options.add(new String[] {m.group(4).trim(),null, "false"});
			options.add(new String[] {m.group(5).trim(),null, "false"});
			options.add(new String[] {m.group(6).trim(),null, "false"});
			System.out.println(qcount + " --- " + m.group(1));
			qmap.put(Integer.parseInt(m.group(1)), question);
		}
		return qmap;
	}
	public static ArrayList parseAnswerKey(String filename) throws Exception {
		ArrayList answers = new ArrayList();
		FileInputStream fis = new FileInputStream(filename);
		byte[] b;
		try {
			b = new byte[fis.available()];
			fis.read(b);
		} finally {
			fis.close();
		}
		String s = new String(b);
		
		Matcher m = answerPattern.matcher(s);
		int count = 0;
		while (m.find()) {
			count ++;
			System.out.println("Ans - " + m.group(1) + " --- " + count + " " + m.group(2));
			answers.add(new Object[] {Integer.parseInt(m.group(1)),m.group(2)});
		}
		return answers;
	}
	
}
