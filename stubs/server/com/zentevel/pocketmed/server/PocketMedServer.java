/*
 * Stand-in for the PocketMed server, which can't be had here: a small HTTP server on 127.0.0.1:80
 * (stubs/hosts points the app's server names here). It keeps users, the question board, today's
 * exam with its scores and ranks, and serves the data file files/1.00.zip. Its paths and answer
 * words are read from res/values/strings.xml, its notices and exam from
 * stubs/server/pocketmed-server.properties. Everything it keeps lives in memory.
 */
package com.zentevel.pocketmed.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PocketMedServer {
	private static HttpServer server;

	private final Map<String, String> words = new HashMap<String, String>();
	private final Properties data = new Properties();
	private final String base;
	private final Map<String, String[]> users = new HashMap<String, String[]>(); // id -> password, UDID
	private final List<Post> posts = new ArrayList<Post>();
	private final List<Submission> submissions = new ArrayList<Submission>();
	private final byte[] dataFile;

	static class Post {
		int id, parentID, questionID;
		String member, text, timestamp;
	}

	static class Submission {
		String user, date, answers;
		int score;
	}

	public static synchronized void start() throws Exception {
		if (server != null) return;
		final PocketMedServer s = new PocketMedServer();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", exchange -> s.handle(exchange));
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) server.stop(0);
		server = null;
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("PocketMed stand-in server on http://127.0.0.1:80/");
	}

	PocketMedServer() throws Exception {
		NodeList strings = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse("res/values/strings.xml").getElementsByTagName("string");
		for (int i = 0; i < strings.getLength(); i++) {
			Element e = (Element) strings.item(i);
			words.put(e.getAttribute("name"), e.getTextContent());
		}
		try (InputStreamReader in = new InputStreamReader(
				new FileInputStream("stubs/server/pocketmed-server.properties"), StandardCharsets.UTF_8)) {
			data.load(in);
		}
		base = new URL(words.get("SERVER_BASE")).getPath();
		dataFile = makeDataFile(data.getProperty("datafile.pictures").split(" "));
	}

	/** A zip of placeholder pictures, each one solid colour of its own. */
	private static byte[] makeDataFile(String[] pictures) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (int i = 0; i < pictures.length; i++) {
				BufferedImage image = new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB);
				int rgb = Color.HSBtoRGB(i / (float) pictures.length, 0.5f, 0.9f);
				for (int x = 0; x < 320; x++)
					for (int y = 0; y < 200; y++) image.setRGB(x, y, rgb);
				zip.putNextEntry(new ZipEntry(pictures[i]));
				ImageIO.write(image, "png", zip);
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
		byte[] body;
		String type = "text/plain; charset=utf-8";
		if (path.equals("/files/" + "1.00.zip")) {
			body = dataFile;
			type = "application/zip";
		} else if (path.startsWith(base + "notices/")) {
			String n = path.substring((base + "notices/").length()).replace(".html", "");
			String text = data.getProperty("notice." + n);
			body = text == null ? null : utf8("<html><body><p>" + escape(text) + "</p></body></html>");
			type = "text/html; charset=utf-8";
		} else {
			String answer = answer(path.substring(Math.min(base.length(), path.length())), q,
					"http://" + exchange.getRequestHeaders().getFirst("Host") + base);
			body = answer == null ? null : utf8(answer);
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	private String answer(String name, Map<String, String> q, String baseURL) {
		if (name.equals(words.get("SERVER_REGISTER"))) return register(q.get("NAME"), q.get("PASSWORD"), q.get("UDID"));
		if (name.equals(words.get("SERVER_LOGIN"))) return login(q.get("name"), q.get("password"));
		if (name.equals(words.get("SERVER_LOST")))
			return users.containsKey(q.get("USERID")) ? words.get("SERVER_LOST_RESULT_SUCCEED")
					: words.get("SERVER_LOGIN_RESULT_UNREGISTERED");
		if (name.equals(words.get("SERVER_BBS_VIEW"))) {
			if (q.containsKey("textfield")) return write(q, 0, intOf(q.get("questionID")));
			return board(intOf(q.get("questionID")));
		}
		if (name.equals(words.get("SERVER_REPLY_WRITE"))) {
			Post parent = post(intOf(q.get("parentID")));
			return parent == null ? null : write(q, parent.id, parent.questionID);
		}
		if (name.equals(words.get("SERVER_NOTICE"))) return notices(baseURL);
		if (name.equals(words.get("SERVER_TODAY"))) return today(q);
		return null;
	}

	private String register(String id, String password, String udid) {
		if (id == null || id.isEmpty() || password == null || password.isEmpty() || udid == null || udid.isEmpty())
			return words.get("SERVER_REGISTER_RESULT_UNKNOWN");
		if (users.containsKey(id)) return words.get("SERVER_REGISTER_RESULT_DUPLICATE_ID");
		for (String[] user : users.values())
			if (user[1].equals(udid)) return words.get("SERVER_REGISTER_RESULT_DUPLICATE_UDID");
		users.put(id, new String[] {password, udid});
		return words.get("SERVER_REGISTER_RESULT_SUCCEED");
	}

	private String login(String id, String password) {
		String[] user = users.get(id);
		if (user == null) return words.get("SERVER_LOGIN_RESULT_UNREGISTERED");
		if (!user[0].equals(password)) return words.get("SERVER_LOGIN_RESULT_INCORRECT");
		return words.get("SERVER_LOGIN_RESULT_SUCCEED");
	}

	private boolean loggedIn(Map<String, String> q) {
		return login(q.get("USERID"), q.get("password")).equals(words.get("SERVER_LOGIN_RESULT_SUCCEED"));
	}

	private String write(Map<String, String> q, int parentID, int questionID) {
		if (!loggedIn(q)) return words.get("SERVER_REPLY_WRITE_RESULT_NOTREGISTERED");
		Post p = new Post();
		p.id = posts.size() + 1;
		p.parentID = parentID;
		p.questionID = questionID;
		p.member = q.get("USERID");
		p.text = q.get("textfield");
		p.timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
		posts.add(p);
		return words.get("SERVER_REPLY_WRITE_RESULT_SUCCESS");
	}

	private Post post(int id) {
		for (Post p : posts)
			if (p.id == id) return p;
		return null;
	}

	private String board(int questionID) {
		StringBuilder xml = new StringBuilder("<items>");
		for (Post p : posts) {
			if (p.questionID != questionID) continue;
			int replies = 0;
			for (Post r : posts)
				if (r.parentID == p.id) replies++;
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("ID", p.id);
			item.put("parentID", p.parentID);
			item.put("type", p.parentID == 0 ? "parent" : "child");
			item.put("memberName", p.member);
			item.put("text", p.text);
			item.put("timestamp", p.timestamp);
			item.put("numOfReplys", replies);
			item(xml, item);
		}
		return xml.append("</items>").toString();
	}

	/** The notices, then the ten latest posts and replies, newest first. */
	private String notices(String baseURL) {
		StringBuilder xml = new StringBuilder("<items>");
		for (int n = 1; data.getProperty("notice." + n) != null; n++) {
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("ID", n);
			item.put("type", words.get("SERVER_TODAY_TYPE_NOTICE"));
			item.put("text", data.getProperty("notice." + n));
			item.put("noticeurl", baseURL + "notices/" + n + ".html");
			item(xml, item);
		}
		for (int i = posts.size() - 1; i >= Math.max(0, posts.size() - 10); i--) {
			Post p = posts.get(i);
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("ID", p.id);
			item.put("type", words.get(p.parentID == 0 ? "SERVER_TODAY_TYPE_QUESTION" : "SERVER_TODAY_TYPE_REPLY"));
			item.put("text", p.text);
			item.put("questionID", p.questionID);
			item.put("memberName", p.member);
			item.put("timestamp", p.timestamp);
			item(xml, item);
		}
		return xml.append("</items>").toString();
	}

	private String today(Map<String, String> q) {
		String[] exam = data.getProperty("exam.questions").split(" ");
		String ids = "", key = "";
		for (String e : exam) {
			ids += e.split(":")[0] + " ";
			key += e.split(":")[1];
		}
		String examType = data.getProperty("exam.type");
		String date = LocalDate.now().toString();
		boolean login = loggedIn(q);
		StringBuilder xml = new StringBuilder("<items>");
		Map<String, Object> item = new LinkedHashMap<String, Object>();
		String mode = String.valueOf(q.get("mode"));
		if (mode.equals("todayquestionQuery")) {
			item.put("login", login ? "TRUE" : "FALSE");
			item.put("questiontype", examType);
			item.put("questiondate", date);
			item.put("questionIDString", ids.trim());
			item(xml, item);
		} else if (mode.equals("todayquestionsubmit")) {
			String answers = String.valueOf(q.get("ANSWER"));
			boolean open = login && date.equals(q.get("questiondate")) && examType.equals(q.get("questiontype"))
					&& answers.length() == key.length();
			item.put("login", login ? "TRUE" : "FALSE");
			item.put("expired", open ? "FALSE" : "TRUE");
			if (open) {
				Submission s = null;
				for (Submission old : submissions)
					if (old.user.equals(q.get("USERID")) && old.date.equals(date)) s = old;
				if (s == null) {
					s = new Submission();
					submissions.add(s);
				}
				s.user = q.get("USERID");
				s.date = date;
				s.answers = answers;
				s.score = 0;
				for (int i = 0; i < key.length(); i++)
					if (answers.charAt(i) == key.charAt(i)) s.score++;
				scores(item, s, key.length());
			}
			item(xml, item);
		} else if (mode.equals("mystastics") && login) {
			for (Submission s : submissions) {
				if (!s.user.equals(q.get("USERID"))) continue;
				item = new LinkedHashMap<String, Object>();
				item.put("questiondate", s.date);
				item.put("questiontype", examType);
				item.put("questionIDString", ids.trim());
				item.put("answerString", s.answers);
				scores(item, s, key.length());
				item(xml, item);
			}
		}
		return xml.append("</items>").toString();
	}

	/** The score, and the rank among all who submitted that day's exam. */
	private void scores(Map<String, Object> item, Submission s, int totalScore) {
		int rank = 1, taken = 0;
		for (Submission other : submissions) {
			if (!other.date.equals(s.date)) continue;
			taken++;
			if (other.score > s.score) rank++;
		}
		item.put("myscore", s.score);
		item.put("totalscore", totalScore);
		item.put("myrank", rank);
		item.put("totalrank", taken);
	}

	private static void item(StringBuilder xml, Map<String, Object> fields) {
		xml.append("<item>");
		for (Map.Entry<String, Object> f : fields.entrySet())
			xml.append('<').append(f.getKey()).append('>').append(escape(String.valueOf(f.getValue())))
					.append("</").append(f.getKey()).append('>');
		xml.append("</item>");
	}

	private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
		Map<String, String> q = new HashMap<String, String>();
		if (raw == null) return q;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "utf-8"));
		}
		return q;
	}

	private static int intOf(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static byte[] utf8(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}
}
