/*
 * Stand-in for the library server (DEFINE.DEF_REQUEST_URL, DEF_LOGIN_REQUEST_URL,
 * DEF_PRETEST_REQUEST_URL), which can't be had: a small working replacement on 127.0.0.1 and a free
 * port, for the tests and the start runner.
 *
 * POST .../Library/RequestListener and .../Pretest/RequestListener take the XML bodies XMLMaker
 * builds (<request name="..."> with identity and parameters) and answer JSON with result_code and
 * result_message, "200" on success. GET /files/... serves covers, previews, content and patch ZIPs,
 * honouring "Range: bytes=N-" with 206.
 *
 * Data: data/issues.json (the media version answer and the issues, newest first: issue_order is the
 * position). An issue's status is "OK", event "N", charged "N", content version "1.0" and required
 * viewer "1.0" unless it says otherwise; "patch" (its force_to_update) gives it a patch from 1.0 to its
 * content version that replaces page2.png and adds page4.png. Covers are data/cover/ID.png; the
 * content ZIP (page1..3.png, patched when the issue has a patch) and the patch ZIP are built at start
 * from data/page/.
 */
package com.dravatix.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Loads data/issues.json and builds every cover, preview and ZIP into an in-memory map once, in
 * the constructor; after that, only RequestPublish changes data. request() parses the XML, stores
 * the raw body under its name attribute, and passes it to answer(). Errors are reported only in
 * result_code, because the JSON answer is always sent with HTTP 200. answer() is synchronized, so
 * RequestPublish's change to an issue's status cannot overlap with a listing. RequestIssueList
 * pages hold 10 issues each, from page 1, and issue_order keeps counting across pages: page 2
 * starts at 11. The file handler serves only GET requests for paths in the map.
 */
public class LibraryServer {
	private static final int PAGE_SIZE = 10;

	private final HttpServer http;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final String base;
	private final JSONObject media;
	private final Map<String, JSONObject> issues = new LinkedHashMap<>();
	private final Map<String, byte[]> files = new ConcurrentHashMap<>();
	private final Map<String, List<String>> received = new ConcurrentHashMap<>();

	private LibraryServer() throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + http.getAddress().getPort();
		try {
			JSONObject data = new JSONObject(new String(read("issues.json"), StandardCharsets.UTF_8));
			media = data.getJSONObject("media");
			JSONArray list = data.getJSONArray("issues");
			byte[][] pages = { read("page/page1.png"), read("page/page2.png"), read("page/page3.png") };
			byte[][] patch = { read("page/page2_v1.1.png"), read("page/page4.png") };
			for (int i = 0; i < list.length(); i++) {
				JSONObject in = list.getJSONObject(i);
				String id = in.getString("id");
				issues.put(id, in);
				byte[] cover = read("cover/" + id + ".png");
				files.put("cover/" + id + "_s.png", cover);
				files.put("cover/" + id + "_l.png", cover);
				for (int p = 0; p < 3; p++) {
					files.put("preview/" + id + "_" + (p + 1) + ".png", pages[p]);
				}
				if (in.has("patch")) {
					files.put("content/" + id + ".zip", zip(pages[0], patch[0], pages[2], patch[1]));
					files.put("patch/" + id + ".zip", zip(null, patch[0], null, patch[1]));
				} else {
					files.put("content/" + id + ".zip", zip(pages[0], pages[1], pages[2], null));
				}
			}
		} catch (Exception e) {
			throw new IOException("LibraryServer: bad data", e);
		}
		http.createContext("/Library/RequestListener", this::request);
		http.createContext("/Pretest/RequestListener", this::request);
		http.createContext("/files/", this::file);
		http.setExecutor(executor);
	}

	public static LibraryServer start() throws IOException {
		LibraryServer server = new LibraryServer();
		server.http.start();
		return server;
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
	}

	public String requestUrl() {
		return base + "/Library/RequestListener";
	}

	public String loginUrl() {
		return base + "/Pretest/RequestListener";
	}

	/** The media version answer (update_info), for a test to change. */
	public JSONObject media() {
		return media;
	}

	/** The raw bodies received under that request name, in order. */
	public List<String> received(String requestName) {
		List<String> bodies = received.get(requestName);
		return bodies == null ? new ArrayList<>() : new ArrayList<>(bodies);
	}

	private void request(HttpExchange ex) throws IOException {
		JSONObject answer;
		try {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newDefaultInstance();
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			db.setErrorHandler(new DefaultHandler());
			Element root = db.parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
			String name = root.getAttribute("name");
			if (!"request".equals(root.getTagName()) || name.isEmpty()) {
				answer = result("400", "not a request");
			} else {
				received.computeIfAbsent(name, k -> new CopyOnWriteArrayList<>()).add(body);
				answer = answer(name, root);
			}
		} catch (Exception e) {
			answer = result("400", "malformed request: " + e.getMessage());
		}
		send(ex, 200, null, answer.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=UTF-8");
	}

	private synchronized JSONObject answer(String name, Element root) throws Exception {
		switch (name) {
		case "RequestUAID":
			return ok().put("uaid", UUID.randomUUID().toString());
		case "RequestIssueList": {
			int page = Integer.parseInt(param(root, "page"));
			if (page < 1) {
				return result("400", "bad page");
			}
			JSONArray items = new JSONArray();
			List<JSONObject> all = new ArrayList<>(issues.values());
			for (int i = (page - 1) * PAGE_SIZE; i < Math.min(all.size(), page * PAGE_SIZE); i++) {
				items.put(item(all.get(i), i + 1));
			}
			return ok().put("issue_items", items);
		}
		case "RequestPatchInfo": {
			JSONObject in = issues.get(param(root, "issue_id"));
			String asked = param(root, "content_version_name");
			if (in == null) {
				return result("404", "no such issue");
			}
			JSONObject answer = ok();
			if (in.has("patch") && newer(in.optString("content", "1.0"), asked)) {
				answer.put("patch_info", new JSONObject().put("content_version_name", in.getString("content"))
						.put("patch_url", base + "/files/patch/" + in.getString("id") + ".zip")
						.put("force_to_update", in.getString("patch")));
			}
			return answer;
		}
		case "RequestMediaVersion":
			return ok().put("update_info", media);
		case "RequestPublish": {
			JSONObject in = issues.get(param(root, "issue_id"));
			if (in == null) {
				return result("404", "no such issue");
			}
			in.put("status", "OK");
			return ok();
		}
		case "RequestIssueDownloadNotification":
		case "RequestIssuePatchDownloadNotification":
		case "RequestMediaLaunchNotification":
		case "RequestIssueViewNotification": {
			NodeList logs = root.getElementsByTagName("logs");
			if (logs.getLength() != 1 || ((Element) logs.item(0)).getElementsByTagName("log").getLength() == 0) {
				return result("400", "no logs");
			}
			return ok();
		}
		default:
			return result("404", "unknown request " + name);
		}
	}

	private JSONObject item(JSONObject in, int order) throws Exception {
		String id = in.getString("id");
		String content = in.optString("content", "1.0");
		String viewer = in.optString("viewer", "1.0");
		String files = base + "/files/";
		return new JSONObject().put("issue_id", id).put("issue_name", in.getString("name"))
				.put("issue_desc", "The " + in.getString("name") + " issue.")
				.put("publish_year", in.getString("year")).put("publish_month", in.getString("month"))
				.put("status", in.optString("status", "OK")).put("event_badge", in.optString("event", "N"))
				.put("charged_item", in.optString("charged", "N"))
				.put("content_url", files + "content/" + id + ".zip")
				.put("content_version_name", content)
				.put("content_major_version", content.split("\\.")[0]).put("content_minor_version", content.split("\\.")[1])
				.put("required_viewer_version_name", viewer)
				.put("required_viewer_major_version", viewer.split("\\.")[0]).put("required_viewer_minor_version", viewer.split("\\.")[1])
				.put("large_cover_url", files + "cover/" + id + "_l.png").put("small_cover_url", files + "cover/" + id + "_s.png")
				.put("preview_url1", files + "preview/" + id + "_1.png").put("preview_url2", files + "preview/" + id + "_2.png")
				.put("preview_url3", files + "preview/" + id + "_3.png")
				.put("issue_order", String.valueOf(order));
	}

	/** The text of the request's element of that name; a missing one makes the request malformed. */
	private static String param(Element root, String name) {
		NodeList nodes = root.getElementsByTagName(name);
		if (nodes.getLength() == 0) {
			throw new IllegalArgumentException("missing " + name);
		}
		return nodes.item(0).getTextContent().trim();
	}

	/** Compares "major.minor" numerically; an unreadable asked version counts as older. */
	private static boolean newer(String server, String asked) {
		String[] s = server.split("\\."), a = asked.split("\\.");
		try {
			int major = Integer.parseInt(s[0]) - Integer.parseInt(a[0]);
			return major > 0 || (major == 0 && Integer.parseInt(s[1]) > Integer.parseInt(a[1]));
		} catch (RuntimeException e) {
			return true;
		}
	}

	private static JSONObject ok() {
		return result("200", "OK");
	}

	private static JSONObject result(String code, String message) {
		try {
			return new JSONObject().put("result_code", code).put("result_message", message);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private void file(HttpExchange ex) throws IOException {
		byte[] data = files.get(ex.getRequestURI().getPath().substring("/files/".length()));
		String range = ex.getRequestHeaders().getFirst("Range");
		if (data == null || !"GET".equals(ex.getRequestMethod())) {
			send(ex, 404, null, "not found".getBytes(StandardCharsets.UTF_8), "text/plain");
		} else if (range != null && range.matches("bytes=\\d+-")) {
			long from = Long.parseLong(range.substring(6, range.length() - 1));
			if (from >= data.length) {
				send(ex, 416, "bytes */" + data.length, new byte[0], "text/plain");
			} else {
				byte[] rest = Arrays.copyOfRange(data, (int) from, data.length);
				send(ex, 206, "bytes " + from + "-" + (data.length - 1) + "/" + data.length, rest, type(ex));
			}
		} else {
			send(ex, 200, null, data, type(ex));
		}
	}

	private static String type(HttpExchange ex) {
		return ex.getRequestURI().getPath().endsWith(".zip") ? "application/zip" : "image/png";
	}

	private static void send(HttpExchange ex, int status, String contentRange, byte[] body, String type) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (contentRange != null) {
			ex.getResponseHeaders().set("Content-Range", contentRange);
		}
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** page1..page4.png at the ZIP's root, skipping the null ones. */
	private static byte[] zip(byte[]... pages) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (int i = 0; i < pages.length; i++) {
				if (pages[i] != null) {
					zip.putNextEntry(new ZipEntry("page" + (i + 1) + ".png"));
					zip.write(pages[i]);
					zip.closeEntry();
				}
			}
		}
		return bytes.toByteArray();
	}

	private static byte[] read(String name) throws IOException {
		try (InputStream in = LibraryServer.class.getResourceAsStream("data/" + name)) {
			if (in == null) {
				throw new IOException("missing data/" + name);
			}
			return in.readAllBytes();
		}
	}
}
