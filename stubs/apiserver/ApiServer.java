/*
 * A working replacement of the app's REST backend: the API host (host_api_endpoint) and the web
 * host (host_endpoint: token refresh, pictures, browser sign-in flows) on one loopback port. Plain
 * JDK HTTP server plus org.json; all state lives in memory and is changed by the requests. The
 * events come from events.json beside this file (system property apiserver.events overrides the
 * path). Tests call start(port) and seed other users with the small public API below; main()
 * listens on 127.0.0.1:18080.
 */
package apiserver;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class ApiServer implements HttpHandler {
	static final String CLIENT_ID = "lemonade-android", CLIENT_SECRET = "lemonade-test-secret";
	static final List<String> SERVICES = Arrays.asList("facebook", "yahoojp", "twitter", "instagram", "runkeeper", "strava");
	static final String[] NOTIFY = {"notify_followed", "notify_comment_add", "notify_like_liked"};
	static final List<String> PRIVACY = Arrays.asList("everyone", "followers", "only_me");
	static final DateTimeFormatter OUT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);
	static final DateTimeFormatter IN = new DateTimeFormatterBuilder().appendPattern("yyyy-MM-dd'T'HH:mm:ss")
			.optionalStart().appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, true).optionalEnd()
			.appendPattern("[XXX][XX]").toFormatter();
	static final SecureRandom RND = new SecureRandom();

	static class Fail extends RuntimeException {
		final int code;

		Fail(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	static class User {
		int id;
		String email, password = "", name, about = "", cover = "", portrait = "", coverPic = "", measure = "km", push;
		boolean prot, usable = true;
		final Set<Integer> follows = new LinkedHashSet<Integer>(), blocks = new HashSet<Integer>();
		/** service -> {uid, username, private} */
		final Map<String, String[]> social = new TreeMap<String, String[]>();
		final Map<String, Boolean> notify = new HashMap<String, Boolean>();
	}

	static class Session {
		int user;
		String access, refresh;
	}

	/** A moment, a comment or an event timeline feed. */
	static class Item {
		int id, user;
		String text = "", pic = "";
		long at = System.currentTimeMillis();
	}

	static class Report {
		int id, owner, event = -1;
		String uid, privacy = "only_me", title = "", note = "";
		long posted = System.currentTimeMillis(), updated = posted;
		boolean reported;
		RunLog perf;
		final List<Item> moments = new ArrayList<Item>(), comments = new ArrayList<Item>();
		final List<Integer> likes = new ArrayList<Integer>();
	}

	static class Note {
		int id, to, from, request = -1;
		String type, url, text;
		long at = System.currentTimeMillis();
		boolean read;
	}

	static class Event {
		JSONObject def;
		JSONArray conditions;
		/** member -> course id; roles default to "runner" */
		final Map<Integer, Integer> members = new LinkedHashMap<Integer, Integer>();
		final Map<Integer, String> roles = new HashMap<Integer, String>();
		/** member -> {longitude, latitude, time} */
		final Map<Integer, double[]> positions = new LinkedHashMap<Integer, double[]>();
		final Map<Integer, Set<Integer>> reached = new HashMap<Integer, Set<Integer>>();
		final List<Item> feeds = new ArrayList<Item>();
	}

	private HttpServer server;
	private ExecutorService pool;
	private int seq = 1;
	final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	final Map<String, Session> byAccess = new HashMap<String, Session>(), byRefresh = new HashMap<String, Session>();
	final Map<String, Integer> onetime = new HashMap<String, Integer>();
	/** follow request id -> {from, to} */
	final Map<Integer, int[]> requests = new HashMap<Integer, int[]>();
	final Map<Integer, Report> reports = new LinkedHashMap<Integer, Report>();
	final List<Note> notes = new ArrayList<Note>();
	final Map<String, byte[]> pictures = new HashMap<String, byte[]>();
	final Map<Integer, Event> events = new LinkedHashMap<Integer, Event>();

	public static ApiServer start(int port) throws IOException {
		ApiServer s = new ApiServer();
		try {
			s.loadEvents();
		} catch (JSONException e) {
			throw new IOException(e);
		}
		s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		s.server.createContext("/", s);
		s.pool = Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "apiserver");
			t.setDaemon(true);
			return t;
		});
		s.server.setExecutor(s.pool);
		s.server.start();
		return s;
	}

	public static void main(String[] args) throws Exception {
		ApiServer s = start(18080);
		System.out.println("Backend replacement listening on http://127.0.0.1:" + s.getPort());
		Thread.currentThread().join();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	// ---- Seeding API for tests: the same rules as the endpoints ----

	public synchronized int createUser(String email, String password, String name, boolean isProtected) {
		return newUser(email, password, name, isProtected).id;
	}

	public synchronized void follow(int fromId, int toId) {
		follow(users.get(fromId), users.get(toId));
	}

	/** The push device token that the user's app sent last, or null. */
	public synchronized String pushToken(int userId) {
		return users.get(userId).push;
	}

	/** A published report of the user made from a TCX run log; returns its id. */
	public synchronized int postReport(int userId, String title, String privacy, String tcx) {
		Report p = newReport(users.get(userId), hex(20));
		p.perf = new RunLog(tcx);
		p.perf.id = next();
		p.title = title;
		p.privacy = privacy;
		p.reported = true;
		return p.id;
	}

	public synchronized int comment(int userId, int reportId, String text) {
		return comment(users.get(userId), reports.get(reportId), text);
	}

	public synchronized void like(int userId, int reportId) {
		like(users.get(userId), reports.get(reportId));
	}

	/** A photo (moment) added to the report, as its owner uploads one; returns its id. */
	public synchronized int photo(int reportId, byte[] picture) {
		return addMoment(reports.get(reportId), picture);
	}

	/** The user joins the event on the course. */
	public synchronized void joinEvent(int userId, int eventId, int courseId) {
		events.get(eventId).members.put(userId, courseId);
	}

	/** A member's live position on the event, as the position upload leaves it. */
	public synchronized void position(int userId, int eventId, double longitude, double latitude) {
		events.get(eventId).positions.put(userId, new double[] {longitude, latitude, System.currentTimeMillis()});
	}

	/** A post of the user on the event's timeline; returns its id. */
	public synchronized int postFeed(int userId, int eventId, String text) {
		return addFeed(events.get(eventId), userId, text, null);
	}

	/** Counts the report to the event, as the upload of an event run does. */
	public synchronized void reportEvent(int reportId, int eventId) {
		reports.get(reportId).event = eventId;
	}

	// ---- HTTP ----

	static class Req {
		final String method, auth;
		final String[] seg, arg = new String[4];
		final Map<String, String> q = new HashMap<String, String>(), f = new HashMap<String, String>();
		final Map<String, byte[]> files = new HashMap<String, byte[]>();

		Req(HttpExchange ex) throws IOException {
			method = ex.getRequestMethod();
			URI u = ex.getRequestURI();
			List<String> s = new ArrayList<String>();
			for (String p : u.getRawPath().split("/")) {
				if (!p.isEmpty()) {
					s.add(dec(p));
				}
			}
			seg = s.toArray(new String[0]);
			form(u.getRawQuery(), q);
			auth = ex.getRequestHeaders().getFirst("Authorization");
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
			if (type.startsWith("multipart/") && m.find()) {
				multipart(body, m.group(1));
			} else {
				form(new String(body, StandardCharsets.UTF_8), f);
			}
		}

		boolean is(String m, String pattern) {
			String[] p = pattern.split("/");
			if (!(m.equals("*") || method.equals(m)) || p.length != seg.length) {
				return false;
			}
			for (int i = 0, k = 0; i < p.length; i++) {
				if (p[i].equals("*")) {
					arg[k++] = seg[i];
				} else if (!p[i].equals(seg[i])) {
					return false;
				}
			}
			return true;
		}

		int n(int i) {
			try {
				return Integer.parseInt(arg[i]);
			} catch (NumberFormatException e) {
				throw new Fail(404, "Not found.");
			}
		}

		String need(String key) {
			String v = f.get(key);
			if (v == null || v.trim().isEmpty()) {
				throw new Fail(400, "The field " + key + " is required.");
			}
			return v;
		}

		void multipart(byte[] b, String boundary) {
			byte[] d = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), crlf = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
			int i = find(b, d, 0);
			while (i >= 0) {
				int h = i + d.length;
				if (h >= b.length || b[h] == '-') {
					break;
				}
				int e = find(b, crlf, h), next = e < 0 ? -1 : find(b, d, e + 4);
				if (next < 0) {
					break;
				}
				String head = new String(b, h, e - h, StandardCharsets.ISO_8859_1), name = attr(head, "name"), file = attr(head, "filename");
				byte[] v = Arrays.copyOfRange(b, e + 4, Math.max(e + 4, next - 2));
				if (name != null && file != null) {
					files.put(name, v);
				} else if (name != null) {
					f.put(name, text(v));
				}
				i = next;
			}
		}
	}

	static String attr(String head, String key) {
		Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	static int find(byte[] b, byte[] p, int from) {
		outer: for (int i = from; i <= b.length - p.length; i++) {
			for (int j = 0; j < p.length; j++) {
				if (b[i + j] != p[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/** Text parts without a charset: UTF-8 when valid, else ISO-8859-1 (httpmime's default). */
	static String text(byte[] b) {
		try {
			return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(b)).toString();
		} catch (CharacterCodingException e) {
			return new String(b, StandardCharsets.ISO_8859_1);
		}
	}

	static void form(String s, Map<String, String> m) {
		if (s != null) {
			for (String kv : s.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0) {
					m.put(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
				}
			}
		}
	}

	static String dec(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	public void handle(HttpExchange ex) throws IOException {
		int code = 200;
		Object out;
		try {
			Req r = new Req(ex);
			synchronized (this) {
				out = route(r);
			}
		} catch (Fail e) {
			code = e.code;
			out = o("message", e.getMessage());
		} catch (JSONException e) {
			code = 400;
			out = o("message", "Malformed field: " + e.getMessage());
		} catch (Exception e) {
			code = 500;
			out = o("message", "Server error: " + e);
		}
		Headers h = ex.getResponseHeaders();
		String type = "application/json; charset=utf-8";
		byte[] b;
		if (out instanceof byte[]) {
			b = (byte[]) out;
			type = b.length > 3 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G' ? "image/png" : "image/jpeg";
		} else if (out instanceof String) {
			code = 302;
			h.set("Location", (String) out);
			type = "text/html; charset=utf-8";
			b = ("<html><body><a href=\"" + out + "\">Open the app</a></body></html>").getBytes(StandardCharsets.UTF_8);
		} else {
			b = out.toString().getBytes(StandardCharsets.UTF_8);
		}
		if (code == 401) {
			h.set("WWW-Authenticate", "Bearer realm=\"api\"");
		}
		h.set("Content-Type", type);
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}

	// ---- helpers ----

	static JSONObject o(Object... kv) {
		JSONObject j = new JSONObject();
		try {
			for (int i = 0; i < kv.length; i += 2) {
				j.put((String) kv[i], kv[i + 1]);
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return j;
	}

	static String iso(long ms) {
		return OUT.format(java.time.Instant.ofEpochMilli(ms));
	}

	static long time(String s, long def) {
		try {
			TemporalAccessor t = IN.parseBest(s, OffsetDateTime::from, LocalDateTime::from);
			return t instanceof OffsetDateTime ? ((OffsetDateTime) t).toInstant().toEpochMilli()
					: ((LocalDateTime) t).toInstant(ZoneOffset.UTC).toEpochMilli();
		} catch (RuntimeException e) {
			return def;
		}
	}

	static long num(String s, long def) {
		try {
			return Long.parseLong(s.trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	static String hex(int bytes) {
		byte[] b = new byte[bytes];
		RND.nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			s.append(String.format("%02x", x & 0xff));
		}
		return s.toString();
	}

	static String sha1(String s) throws Exception {
		StringBuilder h = new StringBuilder();
		for (byte x : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) {
			h.append(String.format("%02x", x & 0xff));
		}
		return h.toString();
	}

	int next() {
		return ++seq;
	}

	String putPicture(byte[] b) {
		String id = "pic" + next();
		pictures.put(id, b);
		return id;
	}

	/** The signature of the sign-in requests: SHA-1 of the secret plus "&k=v" for the sorted keys. */
	void signed(Req r) throws Exception {
		StringBuilder s = new StringBuilder(CLIENT_SECRET);
		for (Map.Entry<String, String> e : new TreeMap<String, String>(r.f).entrySet()) {
			if (!e.getKey().equals("signature")) {
				s.append('&').append(e.getKey()).append('=').append(e.getValue());
			}
		}
		if (!sha1(s.toString()).equals(r.f.get("signature"))) {
			throw new Fail(400, "The request signature is invalid.");
		}
		if (!CLIENT_ID.equals(r.f.get("client_id"))) {
			throw new Fail(400, "Unknown client.");
		}
	}

	User me(Req r) {
		Session s = r.auth != null && r.auth.startsWith("Bearer ") ? byAccess.get(r.auth.substring(7)) : null;
		if (s == null) {
			throw new Fail(401, "Please sign in again.");
		}
		return users.get(s.user);
	}

	User user(String key, User me) {
		User u = key.equals("me") ? me : users.get((int) num(key, -1));
		if (u == null) {
			throw new Fail(404, "User not found.");
		}
		return u;
	}

	User byEmail(String email) {
		for (User u : users.values()) {
			if (email != null && email.trim().equalsIgnoreCase(u.email)) {
				return u;
			}
		}
		return null;
	}

	User newUser(String email, String password, String name, boolean prot) {
		if (!isEmail(email)) {
			throw new Fail(400, "Enter a valid email address.");
		}
		if (password == null || password.isEmpty() || name == null || name.trim().isEmpty()) {
			throw new Fail(400, "Enter a name and a password.");
		}
		if (byEmail(email) != null) {
			throw new Fail(400, "This email address is already registered.");
		}
		User u = addUser(name.trim(), email.trim());
		u.password = password;
		u.prot = prot;
		return u;
	}

	static boolean isEmail(String email) {
		return email != null && email.matches("[^@\\s]+@[^@\\s]+");
	}

	static void checkPassword(User me, JSONObject j) {
		if (me.usable && !me.password.equals(j.optString("current_password"))) {
			throw new Fail(400, "The current password is incorrect.");
		}
	}

	User addUser(String name, String email) {
		User u = new User();
		u.id = next();
		u.name = name;
		u.email = email;
		for (String k : NOTIFY) {
			u.notify.put(k, true);
			u.notify.put(k + "_push", true);
		}
		users.put(u.id, u);
		return u;
	}

	/** The user signed in by an outside service; an unknown identity gets a new account. */
	User bySocial(String service, String uid, String name) {
		for (User u : users.values()) {
			if (u.social.containsKey(service) && u.social.get(service)[0].equals(uid)) {
				return u;
			}
		}
		User u = addUser(name, "");
		u.usable = false;
		u.social.put(service, new String[] {uid, name, "false"});
		return u;
	}

	void connect(User u, String service, String uid) {
		for (User x : users.values()) {
			if (x != u && x.social.containsKey(service) && x.social.get(service)[0].equals(uid)) {
				throw new Fail(400, "This " + service + " account is connected to another user.");
			}
		}
		u.social.put(service, new String[] {uid, u.name, "false"});
	}

	JSONObject session(User u) {
		Session s = new Session();
		s.user = u.id;
		s.access = hex(16);
		s.refresh = hex(16);
		byAccess.put(s.access, s);
		byRefresh.put(s.refresh, s);
		return token(s);
	}

	static JSONObject token(Session s) {
		return o("access_token", s.access, "token_type", "Bearer", "expires_in", 86400, "refresh_token", s.refresh);
	}

	Integer request(int from, int to) {
		for (Map.Entry<Integer, int[]> e : requests.entrySet()) {
			if (e.getValue()[0] == from && e.getValue()[1] == to) {
				return e.getKey();
			}
		}
		return null;
	}

	int count(int id) {
		int n = 0;
		for (User x : users.values()) {
			n += x.follows.contains(id) ? 1 : 0;
		}
		return n;
	}

	/** A user as the viewer sees them. */
	JSONObject user(User u, User v) {
		boolean a = v.follows.contains(u.id), b = u.follows.contains(v.id);
		return o("id", u.id, "name", u.name, "portrait_picture_id", u.portrait, "cover_picture_id", u.coverPic,
				"cover_title", u.cover, "about_me", u.about, "is_protected", u.prot,
				"friend_status", u == v ? "myself" : a && b ? "friend" : a ? "followee" : b ? "follower" : "other",
				"is_blocked", v.blocks.contains(u.id), "is_blocking", u.blocks.contains(v.id),
				"followees_count", u.follows.size(), "followers_count", count(u.id),
				"sent_request_id", request(v.id, u.id), "received_request_id", request(u.id, v.id));
	}

	JSONArray users(Iterable<User> list, User v) {
		JSONArray a = new JSONArray();
		for (User u : list) {
			a.put(user(u, v));
		}
		return a;
	}

	JSONObject setting(User u) throws JSONException {
		JSONObject social = new JSONObject(), notify = new JSONObject(u.notify);
		for (Map.Entry<String, String[]> e : u.social.entrySet()) {
			String[] v = e.getValue();
			social.put(e.getKey(), o("uid", v[0], "username", v[1], "private", Boolean.parseBoolean(v[2])));
		}
		return o("id", u.id, "role", "user", "account", o("email", u.email, "usable_password", u.usable,
				"is_protected", u.prot, "measure", u.measure), "profile", user(u, u), "notification", notify, "social", social);
	}

	JSONObject signedIn(User u) throws JSONException {
		return o("access_token", session(u), "setting", setting(u));
	}

	void note(User to, User from, String type, int request, String url, String text) {
		if (to.id != from.id) {
			Note n = new Note();
			n.id = next();
			n.to = to.id;
			n.from = from.id;
			n.type = type;
			n.request = request;
			n.url = url;
			n.text = text;
			notes.add(n);
		}
	}

	void follow(User a, User b) {
		if (a.id == b.id || a.blocks.contains(b.id) || b.blocks.contains(a.id)) {
			throw new Fail(400, "You can't follow this user.");
		}
		if (a.follows.contains(b.id) || request(a.id, b.id) != null) {
			return;
		}
		if (b.prot) {
			int id = next();
			requests.put(id, new int[] {a.id, b.id});
			note(b, a, "request_follow", id, "/notebook/" + a.id + "/", a.name + " wants to follow you.");
		} else {
			a.follows.add(b.id);
			note(b, a, "followed", -1, "/notebook/" + a.id + "/", a.name + " started following you.");
		}
	}

	// ---- reports ----

	Report newReport(User owner, String uid) {
		Report p = new Report();
		p.id = next();
		p.uid = uid;
		p.owner = owner.id;
		reports.put(p.id, p);
		return p;
	}

	boolean sees(User v, Report p) {
		User o = users.get(p.owner);
		if (o.id == v.id) {
			return true;
		}
		if (!p.reported || o.blocks.contains(v.id) || v.blocks.contains(o.id)) {
			return false;
		}
		boolean f = v.follows.contains(o.id);
		return p.privacy.equals("everyone") ? !o.prot || f : p.privacy.equals("followers") && f;
	}

	/** By numeric id or uid; for the owner's writes an unknown 40-hex uid makes the report. */
	Report report(String key, User me, boolean write) {
		Report p = null;
		if (key.matches("\\d{1,9}")) {
			p = reports.get(Integer.parseInt(key));
		} else {
			for (Report x : reports.values()) {
				p = key.equalsIgnoreCase(x.uid) ? x : p;
			}
		}
		if (p == null && write && key.matches("[0-9a-fA-F]{40}")) {
			p = newReport(me, key);
		}
		if (p == null || (write ? p.owner != me.id : !sees(me, p))) {
			throw new Fail(404, "Report not found.");
		}
		return p;
	}

	JSONObject report(Report p, User v) throws JSONException {
		User o = users.get(p.owner);
		JSONArray likes = new JSONArray(), comments = new JSONArray(), contents = new JSONArray();
		for (int id : p.likes) {
			likes.put(user(users.get(id), v));
		}
		for (Item c : p.comments) {
			comments.put(o("id", c.id, "comment", c.text, "created_at", iso(c.at), "user", user(users.get(c.user), v)));
		}
		for (Item m : p.moments) {
			contents.put(o("content_type", "moment", "id", m.id, "picture_id", m.pic, "text", m.text));
		}
		if (p.perf != null) {
			contents.put(p.perf.json(o.measure));
		}
		Event e = events.get(p.event);
		JSONObject tracker = e == null ? o() : o("name", e.def.getString("name"), "event", o("id", p.event));
		return o("object_name", "report", "object_id", p.id, "feed_id", String.valueOf(p.id), "privacy", p.privacy,
				"posted_at", iso(p.posted), "updatedAt", iso(p.updated), "user", user(o, v), "like", o("users", likes),
				"comment", o("comments", comments), "data", o("title", p.title, "note", p.note, "is_reported", p.reported,
						"uid", p.uid, "tracker_type", tracker, "contents", contents));
	}

	/** Newest first; before (Unix seconds) with the base id of the last item loaded, after, limit. */
	JSONArray page(List<Report> list, Req r, String baseKey, User v) throws JSONException {
		Collections.sort(list, (x, y) -> x.posted / 1000 != y.posted / 1000 ? Long.compare(y.posted / 1000, x.posted / 1000) : y.id - x.id);
		long before = num(r.q.get("before"), Long.MAX_VALUE), after = num(r.q.get("after"), Long.MIN_VALUE);
		long base = num(r.q.get(baseKey), Long.MIN_VALUE), limit = num(r.q.get("limit"), 20);
		JSONArray a = new JSONArray();
		for (Report p : list) {
			long s = p.posted / 1000;
			if (a.length() < limit && s > after && (s < before || s == before && p.id < base)) {
				a.put(report(p, v));
			}
		}
		return a;
	}

	int comment(User u, Report p, String text) {
		if (text == null || text.trim().isEmpty()) {
			throw new Fail(400, "Write a comment first.");
		}
		Item c = new Item();
		c.id = next();
		c.user = u.id;
		c.text = text;
		p.comments.add(c);
		note(users.get(p.owner), u, "comment_add", -1, "/notebook/" + p.owner + "/report/" + p.id + "/", u.name + " commented on your report.");
		return c.id;
	}

	void like(User u, Report p) {
		if (!p.likes.contains(u.id)) {
			p.likes.add(u.id);
			note(users.get(p.owner), u, "like_liked", -1, "/notebook/" + p.owner + "/report/" + p.id + "/", u.name + " likes your report.");
		}
	}

	/** The request's privacy, or the report's when it sends none. */
	static String privacy(Req r, Report p) {
		String privacy = r.f.getOrDefault("privacy", p.privacy);
		if (!PRIVACY.contains(privacy)) {
			throw new Fail(400, "Unknown privacy.");
		}
		return privacy;
	}

	/** A photo added to the report; returns its id. */
	int addMoment(Report p, byte[] picture) {
		Item m = new Item();
		m.id = next();
		m.pic = putPicture(picture);
		p.moments.add(m);
		p.updated = System.currentTimeMillis();
		return m.id;
	}

	void perfParams(RunLog l, Req r) {
		l.sport = (int) num(r.f.get("sports_type"), l.sport);
		l.start = time(r.f.get("start_time"), l.start);
		l.end = time(r.f.get("end_time"), l.end);
		l.map = Boolean.parseBoolean(r.f.getOrDefault("display_map", "" + l.map));
		l.graph = Boolean.parseBoolean(r.f.getOrDefault("display_graph", "" + l.graph));
		l.stats = Boolean.parseBoolean(r.f.getOrDefault("display_stats", "" + l.stats));
		l.geofence = Boolean.parseBoolean(r.f.getOrDefault("geofence", "" + l.geofence));
	}

	// ---- events ----

	void loadEvents() throws IOException, JSONException {
		File file = new File(System.getProperty("apiserver.events", "stubs/apiserver/events.json"));
		if (!file.exists()) {
			System.err.println("apiserver: no events file at " + file.getAbsolutePath());
			return;
		}
		JSONArray list = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getJSONArray("events");
		for (int i = 0; i < list.length(); i++) {
			JSONObject d = list.getJSONObject(i);
			LocalDate from = LocalDate.now().plusDays(d.getInt("start_day")), to = LocalDate.now().plusDays(d.getInt("end_day"));
			ZonedDateTime day = from.atStartOfDay(ZoneId.systemDefault());
			String live = iso(day.plusHours(d.getJSONArray("live_hours").getInt(0)).toInstant().toEpochMilli());
			JSONObject j = o("id", d.getInt("id"), "sports_type", o("id", d.getInt("sports_type")), "date", from.toString(),
					"start_date", from.toString(), "end_date", to.toString(), "live_start_time", live,
					"live_end_time", iso(day.plusHours(d.getJSONArray("live_hours").getInt(1)).toInstant().toEpochMilli()),
					"picture", o("picture_id", d.getString("logo")));
			for (String k : new String[] {"event_type", "name", "code", "description", "place", "terms_of_use", "url"}) {
				j.put(k, d.optString(k));
			}
			JSONArray pics = new JSONArray(), courses = new JSONArray(), src = d.getJSONArray("courses");
			for (int k = 0; k < d.getJSONArray("pictures").length(); k++) {
				pics.put(o("picture_id", d.getJSONArray("pictures").getString(k)));
			}
			for (int k = 0; k < src.length(); k++) {
				JSONObject c = src.getJSONObject(k);
				List<double[]> line = new ArrayList<double[]>();
				for (int n = 0; n < c.getJSONArray("route").length(); n++) {
					JSONArray p = c.getJSONArray("route").getJSONArray(n);
					line.add(new double[] {p.getDouble(1), p.getDouble(0)});
				}
				JSONArray cps = c.getJSONArray("checkpoints");
				for (int n = 0; n < cps.length(); n++) {
					JSONObject cp = cps.getJSONObject(n), opt = o("radius", 100, "lap", false, "post_location", true,
							"checkpoint_id", cp.getInt("id"), "post_interval", 60, "activate_at", live);
					JSONObject given = cp.optJSONObject("options");
					for (String key : given == null ? new ArrayList<String>() : keys(given)) {
						opt.put(key, given.get(key));
					}
					cp.put("url", cp.optString("url")).put("options", opt);
				}
				courses.put(o("id", c.getInt("id"), "name", c.getString("name"), "route_id", c.getInt("id"),
						"encoded_route_data", RunLog.poly(line), "checkpoints", cps));
			}
			j.put("pictures", pics).put("courses", courses);
			Event e = new Event();
			e.def = j;
			e.conditions = d.has("conditions") ? d.getJSONArray("conditions") : new JSONArray();
			JSONArray officials = d.optJSONArray("officials");
			for (int k = 0; officials != null && k < officials.length(); k++) {
				User u = addUser(officials.getString(k), "");
				u.usable = false;
				e.members.put(u.id, courses.getJSONObject(0).getInt("id"));
				e.roles.put(u.id, "official");
			}
			events.put(j.getInt("id"), e);
		}
	}

	static List<String> keys(JSONObject j) {
		List<String> l = new ArrayList<String>();
		for (java.util.Iterator<String> it = j.keys(); it.hasNext();) {
			l.add(it.next());
		}
		return l;
	}

	Event event(Req r, int i) {
		Event e = events.get(r.n(i));
		if (e == null) {
			throw new Fail(404, "Event not found.");
		}
		return e;
	}

	JSONArray conditions(Event e, User v) throws JSONException {
		JSONArray a = new JSONArray();
		Set<Integer> got = e.reached.getOrDefault(v.id, Collections.<Integer>emptySet());
		for (int i = 0; i < e.conditions.length(); i++) {
			JSONObject c = new JSONObject(e.conditions.getJSONObject(i).toString());
			a.put(c.put("is_achieved", got.contains(c.getInt("checkpoint_id"))));
		}
		return a;
	}

	static boolean achieved(JSONArray conditions) throws JSONException {
		boolean all = conditions.length() > 0;
		for (int i = 0; i < conditions.length(); i++) {
			all &= conditions.getJSONObject(i).getBoolean("is_achieved");
		}
		return all;
	}

	JSONObject event(Event e, User v) throws JSONException {
		JSONObject j = new JSONObject(e.def.toString());
		JSONArray members = new JSONArray(), conds = conditions(e, v);
		for (Map.Entry<Integer, Integer> m : e.members.entrySet()) {
			members.put(o("user", user(users.get(m.getKey()), v), "role", e.roles.getOrDefault(m.getKey(), "runner"), "course_id", m.getValue()));
		}
		return j.put("is_joined", e.members.containsKey(v.id)).put("is_achieved", achieved(conds)).put("members", members).put("conditions", conds);
	}

	JSONObject positions(Event e, User v) throws JSONException {
		JSONArray a = new JSONArray();
		for (Map.Entry<Integer, double[]> m : e.positions.entrySet()) {
			double[] p = m.getValue();
			a.put(o("user", user(users.get(m.getKey()), v), "lnglat", new JSONArray(Arrays.asList(p[0], p[1])), "last_updated", iso((long) p[2])));
		}
		return o("members", a);
	}

	JSONObject feeds(Event e, User v) {
		JSONArray a = new JSONArray();
		for (int i = e.feeds.size() - 1; i >= 0; i--) {
			Item f = e.feeds.get(i);
			a.put(o("feed_id", String.valueOf(f.id), "user", user(users.get(f.user), v), "message", f.text, "picture_id", f.pic, "posted_at", iso(f.at), "url", ""));
		}
		return o("feeds", a);
	}

	/** A post on the event's timeline, with a message or a photo; returns its id. */
	int addFeed(Event e, int userId, String text, byte[] picture) {
		if (text.trim().isEmpty() && picture == null) {
			throw new Fail(400, "Write a message or add a photo.");
		}
		Item f = new Item();
		f.id = next();
		f.user = userId;
		f.text = text;
		f.pic = picture != null ? putPicture(picture) : "";
		e.feeds.add(f);
		return f.id;
	}

	Item feed(Event e, Req r, User me) {
		for (Item f : e.feeds) {
			if (f.id == r.n(1) && f.user == me.id) {
				return f;
			}
		}
		throw new Fail(404, "Timeline post not found.");
	}

	// ---- routes ----

	Object route(Req r) throws Exception {
		// web host and sign-in: no bearer needed, a bad one is ignored
		if (r.is("GET", "picture/*/trim/*/*/*")) {
			byte[] b = pictures.get(r.arg[3].replaceAll("\\.\\w+$", ""));
			if (b == null) throw new Fail(404, "Picture not found.");
			return b;
		}
		if (r.is("POST", "auth/oauth2/token")) {
			signed(r);
			Session s = byRefresh.get(r.f.get("refresh_token"));
			if (!CLIENT_SECRET.equals(r.f.get("client_secret")) || !"refresh_token".equals(r.f.get("grant_type")) || s == null) {
				throw new Fail(401, "The refresh token is invalid.");
			}
			byAccess.remove(s.access);
			s.access = hex(16);
			byAccess.put(s.access, s);
			return token(s);
		}
		if (r.is("GET", "auth/login/yahoojp")) {
			User u = bySocial("yahoojp", r.q.getOrDefault("uid", "yahoojp-user"), "Yahoo! JAPAN User");
			String t = hex(16), next = r.q.getOrDefault("next", "/app/login/yahoojp");
			onetime.put(t, u.id);
			return "lemonade://app" + next + (next.contains("?") ? "&" : "?") + "onetime_token=" + t;
		}
		if (r.is("GET", "auth/onetime/*")) {
			Integer id = onetime.remove(r.arg[0]);
			String next = r.q.getOrDefault("next", "/app/settings");
			if (id == null) {
				throw new Fail(400, "The one-time link is invalid or used.");
			}
			Matcher m = Pattern.compile("^/auth/associate/(\\w+)/?\\??(.*)$").matcher(next);
			if (m.matches() && SERVICES.contains(m.group(1))) {
				connect(users.get(id), m.group(1), m.group(1) + "-" + id);
				Map<String, String> q = new HashMap<String, String>();
				form(m.group(2), q);
				next = q.getOrDefault("next", "/app/settings");
			}
			return next.startsWith("/") ? "lemonade://app" + next : next;
		}
		if (r.is("POST", "v4/auth/logout")) {
			Session s = r.auth != null ? byAccess.remove(r.auth.replaceFirst("^Bearer ", "")) : null;
			if (s != null) {
				byRefresh.remove(s.refresh);
			}
			return o();
		}
		if (r.is("POST", "v4/auth/login")) {
			signed(r);
			User u = byEmail(r.f.get("email"));
			if (u == null || !u.usable || !u.password.equals(r.f.get("password"))) {
				throw new Fail(400, "The email address or password is incorrect.");
			}
			return signedIn(u);
		}
		if (r.is("POST", "v4/auth/signup")) {
			signed(r);
			return signedIn(newUser(r.f.get("email"), r.f.get("password"), r.f.get("name"), false));
		}
		if (r.is("POST", "v4/auth/login_by_onetime_token")) {
			signed(r);
			Integer id = onetime.remove(r.need("onetime_token"));
			if (id == null) {
				throw new Fail(400, "The one-time token is invalid or used.");
			}
			return signedIn(users.get(id));
		}
		if (r.is("POST", "v4/auth/login_by_access_token")) {
			signed(r);
			if (!"facebook".equals(r.f.get("backend"))) {
				throw new Fail(400, "Unknown sign-in service.");
			}
			return signedIn(bySocial("facebook", r.need("backend_access_token"), "Facebook User"));
		}
		if (r.is("POST", "v4/auth/reminder")) {
			signed(r);
			if (byEmail(r.f.get("email")) == null) {
				throw new Fail(400, "No account uses this email address.");
			}
			return o("status", "success");
		}

		User me = me(r);
		if (r.is("POST", "v4/auth/onetime_login_uri")) {
			String t = hex(16);
			onetime.put(t, me.id);
			return o("status", "success", "url", "/auth/onetime/" + t);
		}
		if (r.is("POST", "v4/auth/push_device_token")) {
			me.push = r.f.get("push_device_token");
			return o();
		}

		// users
		if (r.is("POST", "v4/user/search")) {
			String k = r.f.getOrDefault("keyword", "").trim().toLowerCase();
			List<User> found = new ArrayList<User>();
			for (User u : users.values()) {
				if (!k.isEmpty() && u != me && !u.blocks.contains(me.id) && (u.name.toLowerCase().contains(k) || u.email.equalsIgnoreCase(k))) {
					found.add(u);
				}
			}
			return o("status", "success", "users", users(found, me));
		}
		if (r.is("GET", "v4/user/*")) {
			return o("user", user(user(r.arg[0], me), me));
		}
		if (r.is("GET", "v4/user/*/followee") || r.is("GET", "v4/user/*/follower")) {
			User u = user(r.arg[0], me);
			List<User> l = new ArrayList<User>();
			boolean open = u == me || !u.blocks.contains(me.id) && (!u.prot || me.follows.contains(u.id));
			for (User x : users.values()) {
				if (open && (r.seg[3].equals("followee") ? u.follows.contains(x.id) : x.follows.contains(u.id))) {
					l.add(x);
				}
			}
			return o(r.seg[3] + "s", users(l, me));
		}
		if (r.is("GET", "v4/user/*/report")) {
			User u = user(r.arg[0], me);
			List<Report> l = new ArrayList<Report>();
			for (Report p : reports.values()) {
				if (p.owner == u.id && sees(me, p)) {
					l.add(p);
				}
			}
			return o("reports", page(l, r, "base_report_id", me));
		}
		if (r.is("GET", "v4/user/me/event")) {
			JSONArray a = new JSONArray();
			for (Event e : events.values()) {
				if (e.members.containsKey(me.id)) {
					a.put(event(e, me));
				}
			}
			return o("events", a);
		}
		if (r.is("POST", "v4/user/*/*")) {
			User u = user(r.arg[0], me);
			String act = r.arg[1];
			if (act.equals("follow")) {
				follow(me, u);
			} else if (act.equals("unfollow")) {
				me.follows.remove(u.id);
			} else if (act.equals("block") && u != me) {
				me.blocks.add(u.id);
				me.follows.remove(u.id);
				u.follows.remove(me.id);
				requests.values().removeIf(q -> q[0] == u.id && q[1] == me.id || q[0] == me.id && q[1] == u.id);
			} else if (act.equals("unblock")) {
				me.blocks.remove(u.id);
			} else {
				throw new Fail(404, "Not found.");
			}
			return o("user", user(u, me));
		}
		if (r.is("POST", "v4/request/follow/*/*")) {
			int[] q = requests.get(r.n(0));
			String act = r.arg[1];
			boolean mine = q != null && (act.equals("cancel") ? q[0] == me.id : q[1] == me.id);
			if (!mine || !Arrays.asList("approve", "decline", "cancel").contains(act)) {
				throw new Fail(404, "Follow request not found.");
			}
			requests.remove(r.n(0));
			if (act.equals("approve")) {
				users.get(q[0]).follows.add(me.id);
			}
			return o("user", user(users.get(act.equals("cancel") ? q[1] : q[0]), me));
		}

		// settings
		if (r.is("GET", "v4/setting")) {
			return o("setting", setting(me));
		}
		if (r.is("PUT", "v4/setting")) {
			JSONObject j;
			if (r.f.containsKey("email")) {
				j = new JSONObject(r.f.get("email"));
				checkPassword(me, j);
				User other = byEmail(j.optString("email"));
				if (other != null && other != me || !isEmail(j.optString("email"))) {
					throw new Fail(400, other != null ? "This email address is already registered." : "Enter a valid email address.");
				}
				me.email = j.getString("email").trim();
			}
			if (r.f.containsKey("password")) {
				j = new JSONObject(r.f.get("password"));
				checkPassword(me, j);
				if (j.optString("password").isEmpty()) {
					throw new Fail(400, "Enter a new password.");
				}
				me.password = j.getString("password");
				me.usable = true;
			}
			if (r.f.containsKey("account")) {
				j = new JSONObject(r.f.get("account"));
				me.measure = j.optString("measure", me.measure);
				me.prot = j.optBoolean("is_protected", me.prot);
			}
			if (r.f.containsKey("profile")) {
				j = new JSONObject(r.f.get("profile"));
				me.name = j.optString("name", me.name).trim().isEmpty() ? me.name : j.optString("name", me.name);
				me.cover = j.optString("cover_title", me.cover);
				me.about = j.optString("about_me", me.about);
			}
			if (r.f.containsKey("notification")) {
				j = new JSONObject(r.f.get("notification"));
				for (String k : new ArrayList<String>(me.notify.keySet())) {
					me.notify.put(k, j.optBoolean(k, me.notify.get(k)));
				}
			}
			return o("setting", setting(me));
		}
		if (r.is("PUT", "v4/setting/profile/*")) {
			String k = r.arg[0], v = r.f.get(k);
			if (k.equals("name")) {
				me.name = r.need("name").trim();
			} else if (k.equals("about_me") && v != null) {
				me.about = v;
			} else if (k.equals("cover_title") && v != null) {
				me.cover = v;
			} else {
				throw new Fail(400, "Nothing to update.");
			}
			return o("setting", setting(me));
		}
		if (r.is("POST", "v4/setting/picture/*")) {
			byte[] b = r.files.get("picture");
			if (b == null || !Arrays.asList("portrait", "cover").contains(r.arg[0])) {
				throw new Fail(400, "Choose a picture.");
			}
			if (r.arg[0].equals("portrait")) {
				me.portrait = putPicture(b);
			} else {
				me.coverPic = putPicture(b);
			}
			return o("setting", setting(me));
		}
		if (r.is("*", "v4/setting/social/*")) {
			String s = r.arg[0];
			if (!SERVICES.contains(s)) {
				throw new Fail(404, "Unknown service.");
			}
			if (r.method.equals("POST")) {
				connect(me, s, r.need("backend_access_token"));
			} else if (r.method.equals("PUT") && me.social.containsKey(s)) {
				me.social.get(s)[2] = String.valueOf(Boolean.parseBoolean(r.f.get("private")));
			} else if (r.method.equals("DELETE")) {
				me.social.remove(s);
			} else {
				throw new Fail(400, "The service is not connected.");
			}
			return o("setting", setting(me));
		}

		// timelines
		if (r.is("GET", "v4/timeline") || r.is("GET", "v4/timeline/discover")) {
			boolean world = r.seg.length == 3;
			List<Report> l = new ArrayList<Report>();
			for (Report p : reports.values()) {
				boolean mine = p.owner == me.id || me.follows.contains(p.owner);
				if (p.reported && sees(me, p) && (world ? p.privacy.equals("everyone") : mine)) {
					l.add(p);
				}
			}
			return o("feeds", page(l, r, "base_feed_id", me));
		}

		// reports
		if (r.is("GET", "v4/report/*")) {
			return o("report", report(report(r.arg[0], me, false), me));
		}
		if (r.is("PUT", "v4/report/*")) {
			Report p = report(r.arg[0], me, true);
			String privacy = privacy(r, p);
			p.title = r.f.getOrDefault("title", p.title);
			p.note = r.f.getOrDefault("note", p.note);
			p.privacy = privacy;
			p.posted = time(r.f.get("posted_at"), p.posted);
			p.updated = System.currentTimeMillis();
			p.reported = true;
			return o("report", report(p, me));
		}
		if (r.is("DELETE", "v4/report/*")) {
			reports.remove(report(r.arg[0], me, true).id);
			return o("status", "success");
		}
		if (r.is("POST", "v4/report/*/share")) {
			Report p = report(r.arg[0], me, true);
			p.privacy = privacy(r, p);
			p.updated = System.currentTimeMillis();
			return o("report", report(p, me));
		}
		if (r.is("POST", "v4/report/*/moment")) {
			Report p = report(r.arg[0], me, true);
			byte[] b = r.files.get("picture");
			if (b == null) {
				throw new Fail(400, "Choose a picture.");
			}
			addMoment(p, b);
			return o("report", report(p, me));
		}
		if (r.is("DELETE", "v4/report/*/moment/*")) {
			Report p = report(r.arg[0], me, true);
			int id = r.n(1);
			if (!p.moments.removeIf(m -> m.id == id)) {
				throw new Fail(404, "Photo not found.");
			}
			return o("report", report(p, me));
		}
		if (r.is("POST", "v4/report/*/performance_data/*")) {
			Report p = report(r.arg[0], me, true);
			byte[] log = r.files.get("log");
			if (log == null) {
				throw new Fail(400, "The run log is missing.");
			}
			RunLog old = p.perf, l = new RunLog(text(log));
			l.id = old != null ? old.id : next();
			if (old != null) {
				l.map = old.map;
				l.graph = old.graph;
				l.stats = old.stats;
				l.geofence = old.geofence;
			}
			perfParams(l, r);
			p.perf = l;
			p.event = events.containsKey((int) num(r.f.get("event"), -1)) ? (int) num(r.f.get("event"), -1) : p.event;
			p.updated = System.currentTimeMillis();
			return o("report", report(p, me));
		}
		if (r.is("PUT", "v4/report/*/performance_data/*")) {
			Report p = report(r.arg[0], me, true);
			if (p.perf == null) {
				p.perf = new RunLog("");
				p.perf.id = next();
			}
			perfParams(p.perf, r);
			p.updated = System.currentTimeMillis();
			return o("report", report(p, me));
		}
		if (r.is("GET", "v4/report/*/performance_data/*/route")) {
			Report p = report(r.arg[0], me, false);
			if (p.perf == null) {
				throw new Fail(404, "No route.");
			}
			return o("route", p.perf.route());
		}
		if (r.is("DELETE", "v4/comment/report/*/*")) {
			Report p = report(r.arg[0], me, false);
			int id = r.n(1);
			if (!p.comments.removeIf(c -> c.id == id && (c.user == me.id || p.owner == me.id))) {
				throw new Fail(404, "Comment not found.");
			}
			return o("comment", o("comments", report(p, me).getJSONObject("comment").getJSONArray("comments")));
		}
		if (r.is("*", "v4/comment/report/*")) {
			Report p = report(r.arg[0], me, false);
			if (r.method.equals("POST")) {
				comment(me, p, r.f.get("comment"));
			}
			return o("comment", report(p, me).getJSONObject("comment"));
		}
		if (r.is("*", "v4/like/report/*")) {
			Report p = report(r.arg[0], me, false);
			if (r.method.equals("POST")) {
				like(me, p);
			} else if (r.method.equals("DELETE")) {
				p.likes.remove(Integer.valueOf(me.id));
			}
			return o("like", report(p, me).getJSONObject("like"));
		}

		// events
		if (r.is("GET", "v4/event")) {
			JSONArray a = new JSONArray();
			for (Event e : events.values()) {
				a.put(event(e, me));
			}
			return o("events", a);
		}
		if (r.is("GET", "v4/event/*")) {
			return o("event", event(event(r, 0), me));
		}
		if (r.is("POST", "v4/event/*/join")) {
			Event e = event(r, 0);
			JSONArray courses = e.def.getJSONArray("courses");
			int course = courses.getJSONObject(0).getInt("id"), want = (int) num(r.f.get("course_id"), -1);
			for (int i = 0; i < courses.length(); i++) {
				course = courses.getJSONObject(i).getInt("id") == want ? want : course;
			}
			e.members.put(me.id, course);
			return o("status", "success");
		}
		if (r.is("POST", "v4/event/*/leave")) {
			Event e = event(r, 0);
			e.members.remove(me.id);
			e.positions.remove(me.id);
			return o("status", "success");
		}
		if (r.is("GET", "v4/event/*/condition")) {
			JSONArray c = conditions(event(r, 0), me);
			return o("conditions", c, "is_achieved", achieved(c));
		}
		if (r.is("*", "v4/event/*/member/position")) {
			Event e = event(r, 0);
			if (r.method.equals("POST")) {
				if (!e.members.containsKey(me.id)) {
					throw new Fail(404, "You have not joined this event.");
				}
				double lng = RunLog.num(r.f.get("longitude")), lat = RunLog.num(r.f.get("latitude"));
				if (Double.isNaN(lng) || Double.isNaN(lat)) {
					throw new Fail(400, "The position is missing.");
				}
				e.positions.put(me.id, new double[] {lng, lat, time(r.f.get("posted_at"), System.currentTimeMillis())});
				int cp = (int) num(r.f.get("checkpoint_id"), -1);
				if (cp > 0) {
					e.reached.computeIfAbsent(me.id, k -> new HashSet<Integer>()).add(cp);
				}
			}
			return positions(e, me);
		}
		if (r.is("GET", "v4/event/*/report")) {
			int id = event(r, 0).def.getInt("id");
			List<Report> l = new ArrayList<Report>();
			for (Report p : reports.values()) {
				if (p.event == id && p.reported && sees(me, p)) {
					l.add(p);
				}
			}
			return o("reports", page(l, r, "base_feed_id", me));
		}
		if (r.is("*", "v4/event/*/timeline")) {
			Event e = event(r, 0);
			if (r.method.equals("POST")) {
				addFeed(e, me.id, r.f.getOrDefault("message", ""), r.files.get("picture"));
			}
			return feeds(e, me);
		}
		if (r.is("PUT", "v4/event/*/timeline/*")) {
			Event e = event(r, 0);
			Item f = feed(e, r, me);
			f.text = r.f.getOrDefault("message", f.text);
			f.pic = r.f.getOrDefault("picture_id", ""); // none sent: the photo was removed
			return feeds(e, me);
		}
		if (r.is("DELETE", "v4/event/*/timeline/*")) {
			Event e = event(r, 0);
			e.feeds.remove(feed(e, r, me));
			return feeds(e, me);
		}

		// notifications
		if (r.is("GET", "v4/notification")) {
			long before = num(r.q.get("before_id"), Long.MAX_VALUE), limit = num(r.q.get("limit"), 20);
			JSONArray a = new JSONArray();
			for (int i = notes.size() - 1; i >= 0 && a.length() < limit; i--) {
				Note n = notes.get(i);
				if (n.to == me.id && n.id < before) {
					a.put(o("id", n.id, "notification_type", n.type, "request_id", requests.containsKey(n.request) ? n.request : -1,
							"url", n.url, "message", n.text, "picture_name", "portrait", "picture_id", users.get(n.from).portrait,
							"created_at", iso(n.at), "is_read", n.read));
				}
			}
			return o("notifications", a);
		}
		if (r.is("POST", "v4/notification/read")) {
			long latest = num(r.f.get("latest_id"), Long.MAX_VALUE);
			for (Note n : notes) {
				n.read |= n.to == me.id && n.id <= latest;
			}
			return o("status", "success");
		}
		throw new Fail(404, "Not found.");
	}
}
