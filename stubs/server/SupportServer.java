/*
 * Stand-in for the question-bank provider's support server: the address a bank names as its
 * serverurl and updateurl, and the viewer's own update address. On any path it answers
 *   cmd=checkforupdates  "true;Version M.m is available." when the latest version it knows for the
 *                        etsbankid (a product or bank id) is newer than majorversion/minorversion,
 *                        else "false;Version M.m is the latest.";
 *   cmd=topiclist        the topics it holds for etsbankid whose qid starts with qid, as records
 *                        "n:author:qid titleEND_TITLE\r\n\r\n";
 *   cmd=getavgscores     the average of the scores submitted for bankid, as HTML with a link
 *                        that submits one; with xcmd=submitscores it keeps avgscore/examscore;
 *   cmd=data (POST)      decrypts data with the private key of bankid; a dynamic test request
 *                        gets "status=true;message=...;data=qid,qid,..." chosen from the bank's
 *                        questions by its parameters noq, section (name) and toughness (level), a
 *                        test result is kept, answered "status=true;message=...;data=";
 * and serves the files of its bank folder under /files/<name>. The .ets files there also give
 * each bank id its latest version and its questions.
 * Started as: SupportServer <port> <properties file>, the file holding
 *   banks=<folder>                 bank files, served and read
 *   latest.<id>=<major>.<minor>    latest version of a product or bank id, over the folder's
 *   key.<bankid>=<key-pair file>   private then public key, as SecurityUtil.loadKeyPair reads them
 *   topics.<bankid>=<qid>:<author>:<title>;...
 */
package server;

import app.bank.BankMetaData;
import app.bank.BankReader;
import app.bank.Question;
import app.browser.util.SecurityUtil;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public class SupportServer extends LoopbackServer {
	private final Properties config;
	private final File folder;
	private final Map<String, int[]> latest = new HashMap<>();
	private final Map<String, BankReader> banks = new HashMap<>();
	private final Map<String, KeyPair> keys = new HashMap<>();
	private final Map<String, List<int[]>> scores = new HashMap<>();
	private final Map<String, List<Map<String, String>>> results = new HashMap<>();

	public static void main(String[] args) throws Exception {
		Properties config = new Properties();
		try (Reader r = new FileReader(args[1])) {
			config.load(r);
		}
		start(Integer.parseInt(args[0]), config);
	}

	public static SupportServer start(int port, Properties config) throws Exception {
		return (SupportServer) new SupportServer(port, config).begin();
	}

	private SupportServer(int port, Properties config) throws Exception {
		super(port);
		this.config = config;
		folder = new File(config.getProperty("banks", "."));
		for (File f : folder.listFiles((dir, name) -> name.endsWith(".ets"))) {
			BankReader bank = new BankReader(f.getPath());
			BankMetaData md = bank.getBankMetaData();
			int[] version = version(md.getMajorversion(), md.getMinorversion());
			if (Arrays.compare(version, latest.get(md.getBankid())) > 0) {
				latest.put(md.getBankid(), version);
				banks.put(md.getBankid(), bank);
			}
		}
		for (String name : config.stringPropertyNames()) {
			String value = config.getProperty(name);
			if (name.startsWith("latest."))
				latest.put(name.substring(7), version(value.substring(0, value.indexOf('.')), value.substring(value.indexOf('.') + 1)));
			else if (name.startsWith("key."))
				keys.put(name.substring(4), SecurityUtil.loadKeyPair(value));
		}
	}

	/** The test results uploaded for a bank, each as the fields of its request. */
	public synchronized List<Map<String, String>> getResults(String bankid) {
		return new ArrayList<>(results.getOrDefault(bankid, List.of()));
	}

	protected synchronized byte[] answer(String path, Map<String, String> p) throws Exception {
		if (path.startsWith("/files/")) {
			File f = new File(folder, new File(path).getName());
			return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
		}
		String reply;
		if ("submitscores".equals(p.get("xcmd")))
			reply = submitScores(p);
		else if ("checkforupdates".equals(p.get("cmd")))
			reply = checkForUpdates(p.get("etsbankid"), p.get("majorversion"), p.get("minorversion"));
		else if ("topiclist".equals(p.get("cmd")))
			reply = topicList(p.get("etsbankid"), p.get("qid"));
		else if ("getavgscores".equals(p.get("cmd")))
			reply = averageScores(p.get("bankid"));
		else if ("data".equals(p.get("cmd")))
			reply = data(p.get("bankid"), p.get("data"));
		else
			reply = "Error : unknown command " + p.get("cmd");
		return reply.getBytes(StandardCharsets.UTF_8);
	}

	private static int[] version(String major, String minor) {
		return new int[] { Integer.parseInt(major.trim()), Integer.parseInt(minor.trim()) };
	}

	private String checkForUpdates(String id, String major, String minor) {
		int[] newest = latest.get(id);
		if (newest == null)
			return "Error : no version is known for " + id;
		String v = newest[0] + "." + newest[1];
		return Arrays.compare(newest, version(major, minor)) > 0 ? "true;Version " + v + " is available." : "false;Version " + v + " is the latest.";
	}

	private String topicList(String bankid, String qidPrefix) {
		StringBuilder sb = new StringBuilder();
		String[] topics = config.getProperty("topics." + bankid, "").split(";");
		for (int i = 0; i < topics.length; i++) {
			String[] t = topics[i].split(":", 3);
			if (t.length == 3 && t[0].startsWith(qidPrefix))
				sb.append(i + 1).append(':').append(t[1]).append(':').append(t[0]).append(' ').append(t[2]).append("END_TITLE\r\n\r\n");
		}
		return sb.toString();
	}

	private String submitScores(Map<String, String> p) {
		List<int[]> list = scores.computeIfAbsent(p.get("bankid"), k -> new ArrayList<>());
		list.add(new int[] { Integer.parseInt(p.get("avgscore")), Integer.parseInt(p.get("examscore")) });
		return "Thank you. Your scores have been recorded: " + list.size() + " submitted for this question bank so far.";
	}

	private String averageScores(String bankid) {
		List<int[]> list = scores.getOrDefault(bankid, List.of());
		String body = "<p>No scores have been submitted for this question bank yet.</p>";
		if (!list.isEmpty()) {
			double test = list.stream().mapToInt(s -> s[0]).average().getAsDouble();
			double exam = list.stream().mapToInt(s -> s[1]).average().getAsDouble();
			body = String.format(Locale.ROOT, "<p>Scores submitted: %d<br>Average test score: %.1f%%<br>Average exam score: %.1f%%</p>", list.size(), test, exam);
		}
		return "<body><h3>Average Scores</h3>" + body + "<p><a href='http://submitscores'>Submit your scores</a></p></body>";
	}

	private String data(String bankid, String data) throws Exception {
		KeyPair key = keys.get(bankid);
		if (key == null)
			return "status=false;message=No key is held for question bank " + bankid + ";data=";
		// "actualcmd=<command class>&orderid=..&testname=..&localip=..&localhost=..&<fields>&"
		Map<String, String> request = new LinkedHashMap<>();
		for (String pair : SecurityUtil.decryptString(data, key.getPrivate()).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				request.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
		String command = request.getOrDefault("actualcmd", "");
		if (command.endsWith("SubmitTestResultCommand")) {
			results.computeIfAbsent(bankid, k -> new ArrayList<>()).add(request);
			System.out.println("Test result stored for " + bankid + ": " + request);
			return "status=true;message=Result of " + request.get("testname") + " stored;data=";
		}
		if (command.endsWith("GetDynamicTestCommand"))
			return dynamicTest(bankid, request);
		return "status=false;message=Unknown command " + command + ";data=";
	}

	private String dynamicTest(String bankid, Map<String, String> request) {
		BankReader bank = banks.get(bankid);
		if (bank == null)
			return "status=false;message=No question bank " + bankid + " is held here;data=";
		String section = request.get("section");
		String toughness = request.get("toughness");
		List<String> qids = new ArrayList<>();
		for (Object o : bank.getQuestions().values()) {
			Question q = (Question) o;
			if ((section == null || section.equals(bank.getFirstSectionName(q.getQid()))) && (toughness == null || toughness.equals(q.getToughness() + "")))
				qids.add(q.getQid());
		}
		Collections.shuffle(qids);
		qids = qids.subList(0, Math.min(qids.size(), Integer.parseInt(request.getOrDefault("noq", qids.size() + ""))));
		if (qids.isEmpty())
			return "status=false;message=No questions match the parameters;data=";
		return "status=true;message=" + qids.size() + " questions chosen;data=" + String.join(",", qids);
	}
}
