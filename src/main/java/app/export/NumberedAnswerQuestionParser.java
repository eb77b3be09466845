package app.export;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NumberedAnswerQuestionParser implements QuestionParser {
	/**
	 * The question number has one to three digits. Each option's text runs lazily to the next
	 * label, and the last option runs to the next "digits." or the end of input.
	 */
	static Pattern questionPattern = Pattern.compile("\\s*(\\d|\\d\\d|\\d\\d\\d)\\.\\s*(.+?)\\(1\\)(.+?)\\(2\\)(.+?)\\(3\\)(.+?)\\(4\\)(.+?)(?=\\d+\\.|$)",Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
	/**
	 * Matches entries such as "12-3". No spaces are allowed around the hyphen, and the option must
	 * be a single digit.
	 */
	static Pattern answerPattern = Pattern.compile("(\\d+)-(\\d)",Pattern.CASE_INSENSITIVE);

	public HashMap createMap() throws Exception {
		return (new HashMap());
	}
	public ArrayList loadQuestions(String filename) throws Exception {
		TreeMap questions = new TreeMap (parseQuestions(filename));
		ArrayList answers = parseAnswerKey(filename+".ans.txt");
		for (Integer[] o : (ArrayList<Integer[]>) answers) {
			// Key digits are one-based, so "12-3" marks index 2, the third option.
			int optionIndex = o[1].intValue();
			System.out.println("setting answer for " + o[0] + " = " + optionIndex);
			Question q = (Question) questions.get(o[0]);
			// A key entry whose number has no parsed question is skipped.
			if (q == null) continue;
			((String[])q.getOptions().get(optionIndex-1))[2] = "true";
		}
		return new ArrayList (questions.values());
	}
	public static void main(String[] args) throws Exception {
		String filename =  "C:\\temp\\LLB Papers V2\\UP CJ 2012\\Raj APP 2011.txt";
		HashMap questions = parseQuestions(filename);
		System.out.println(questions.size());
	}
	public static HashMap parseQuestions(String filename) throws Exception {
		HashMap qmap = new HashMap();
		
		FileInputStream fis = new FileInputStream(filename);
		byte[] b = new byte[fis.available()];
		fis.read(b);
		fis.close();
		String s = new String(b);
		
		Matcher m = questionPattern.matcher(s);
		int qcount = 0;
		while (m.find()) {
			qcount++;
			if (qcount == 65) System.out.println("doing 65");
			Question question = new Question();
			question.setStem(m.group(2).trim());
			ArrayList options = new ArrayList();
			question.setOptions(options);
			options.add(new String[] {m.group(3).trim(),null, "false"});
			options.add(new String[] {m.group(4).trim(),null, "false"});
			options.add(new String[] {m.group(5).trim(),null, "false"});
			options.add(new String[] {m.group(6).trim(),null, "false"});
			// Keys are boxed Integers, matching the Integer values that loadQuestions looks up.
			qmap.put(Integer.parseInt(m.group(1))+0, question);
			System.out.println("Putting " + m.group(1) + " as " + qcount);
		}
		return qmap;
	}
	public static ArrayList parseAnswerKey(String filename) throws Exception {
		ArrayList answers = new ArrayList();
		FileInputStream fis = new FileInputStream(filename);
		byte[] b = new byte[fis.available()];
		fis.read(b);
		fis.close();
		String s = new String(b);
		
		Matcher m = answerPattern.matcher(s);
		int count = 0;
		while (m.find()) {
			count ++;
			System.out.println("------- Starting ----" + count);
			// Each entry is a two-element Integer array holding the question number and the
			// one-based option number.
			answers.add(new Integer[] {Integer.parseInt(m.group(1)),Integer.parseInt(m.group(2))});
		}
		return answers;
	}
	
}
