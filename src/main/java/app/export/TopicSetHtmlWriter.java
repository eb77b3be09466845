/*
 * Writes one or more HTML pages per topic, each holding at most 50 of that topic's questions, then
 * an index page that links every page. For each entry in the topics map, writeOutput scans the
 * whole question list for questions with that topic. openTopicWriter opens each page and records
 * its file name in topicFiles. The index loop reads those names back, so the pages must be written
 * first. topicFiles is an instance field, so names keep accumulating across calls on the same
 * object.
 */
package app.export;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class TopicSetHtmlWriter implements QuestionExporter {

	private String outputDir = "c:\\works\\CivilJudgeExam\\CJQuestHtmlQuestions\\";
	/**
	 * Maps each topic to the page file names opened for it, in set order.
	 */
	private HashMap topicFiles = new HashMap();

	private BufferedWriter openTopicWriter(String topic, int setnum) throws Exception{
		// Spaces become underscores so the topic can form part of a file name.
		String fileTopic = topic.replace(' ','_');
		String fileName = outputDir +"avery_CJQCore_" + fileTopic + "_set" + setnum + ".html";
		ArrayList al = (ArrayList)topicFiles.get(topic);
		if (al == null) {
			al = new ArrayList();
			topicFiles.put(topic, al);
		}
		al.add("avery_CJQCore_" + fileTopic + "_set" + setnum + ".html");
		FileOutputStream fos = new FileOutputStream(fileName);
		
		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));
		bw.write("<html lang=\"en-us\">\r\n");
		bw.write("<head>\r\n");
		bw.write("<link rel=\"stylesheet\" type=\"text/css\" href=\"styles.css\">\r\n");
		bw.write("<title>Avery's CJQuest Core - Objective Questions on " + topic+" - Set "+setnum+"</title>\r\n");
		bw.write("</head>\r\n");
		bw.write("<body style=\"background-image: url(watermark.jpg);\">\r\n");
		bw.write("<h3>Avery's CJQuest Core - Objective Questions on " + topic+" - Set "+setnum+"</h3>\r\n");
		// Returns the writer with the page head and heading already written. The caller must write
		// the closing tags and close it.
		return bw;
	}
	
	int counter = 0;
	public void writeOutput(ArrayList questions, HashMap answers, HashMap topics, String filename) {
		try {
			// Pages are produced in the map's iteration order, which is unspecified for a HashMap.
			for (Map.Entry<String, ArrayList> e : (Set <Map.Entry>) topics.entrySet()) {
				String topic = e.getKey();
				int setnum = 0;
				// setnum counts from 0, while the set number in the file name starts at 1.
				BufferedWriter bw = openTopicWriter(topic, setnum+1);
				try {
				int qnum = 0;
				for (Question q : (ArrayList<Question>) questions) {
					
					if (!topic.equals(q.getTopic())) continue;
					ArrayList options = q.getOptions();
					// Questions without options are skipped and do not count toward the 50 per
					// page.
					if (options == null) {
						continue;
					}
					
					// When qnum reaches 50, the current page is closed and set 2 is opened, and
					// likewise at 100 and beyond. Question numbering continues across pages, so
					// set 2 starts at Q. No. 51.
					if (qnum > 0 && qnum % 50 == 0) {
						bw.write("</body>");
						bw.write("</html>");
						bw.flush();
						bw.close();
						setnum++;
						bw = openTopicWriter(topic, setnum+1);
					}
					bw.write("<br>" + "<b>Q. No. " + (qnum + 1) + "</b><br>\r\n");
					bw.write("<b>" + q.getStem() + "</b><br>\r\n");
					
					// '?' remains when no option is flagged. If several are flagged, the last one
					// wins.
					char cc = '?';
					char c = 'a';
					if (options != null && options.size()>0) {
			
						for (String[] o : (ArrayList<String[]>) options) {
							bw.write("(" + c + ") " + o[0] + "<br>");
							if ("true".equals(o[2])) {
								cc = c;
							}
							// Steps the label through a, b, c and so on.
							c += 1;
						}
					}
					
					
					// The answer letter is printed in white, so it shows only when the reader
					// selects the line.
					bw.write("<br><b>Select this line to see correct answer  : <font color=\"white\">"+cc+"</font></b>\r\n");
					// end question
					bw.write("<br><br><hr>\r\n");
					qnum++;
				}
				bw.flush();
				} finally {
				// A topic with no matching questions still gets a set 1 page containing only the
				// header.
				bw.close();
				}
			}
			
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputDir + "index.html")));
			bw.write("<html lang=\"en-us\">\r\n");
			bw.write("<head>\r\n");
			bw.write("<link rel=\"stylesheet\" type=\"text/css\" href=\"styles.css\">\r\n");
			bw.write("<title>Avery's CJQuest Core - Objective Questions for Civil Judge Exams</title>\r\n");
			bw.write("</head>\r\n");
			bw.write("<body style=\"background-image: url(watermark.jpg);\">\r\n");
			bw.write("<center><h3>Avery's CJQuest Core - Objective Questions on Core Topics for Civil Judge Exams</h3></center>\r\n");
			bw.write("<center><h4>Total Questions : "+ questions.size() +"</h4></center>\r\n");
			bw.write("<ol>");
			for (Map.Entry<String, ArrayList> e : (Set <Map.Entry>) topics.entrySet()) {
				bw.write("<li><h3>" + e.getKey() + "</h3>\r\n");
				// Reads back the names that openTopicWriter recorded for this topic.
				ArrayList al = (ArrayList) topicFiles.get(e.getKey());
				bw.write("<ol>");
				int n = 1;
				for (String fn : (ArrayList<String>)al) {
					// Links use a fixed site path rather than outputDir.
					bw.write("<li><a href=\"/cjexampapers/"  + fn + "\">" + e.getKey() + " Set " + n + "</a></li>\r\n");
					n++;
				}
				bw.write("</ol></li>\r\n");
			}
			bw.write("</ol>");
			bw.write("</body>");
			bw.write("</html>");
	
			bw.flush();
			bw.close();
		} catch (Exception e) {
			
			e.printStackTrace();
		}
	}

	
}
