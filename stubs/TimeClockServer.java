/*
 * Stand-in for the clocking server (the PHP service at LnSetting.REMOTE_SERVER_URL), which can't
 * be had here. A small working replacement written from the app's callers: it keeps users,
 * sessions, activities, rules and clocks in memory and answers each page as the app reads it,
 * <__Response>{"response":{"event":E,"code":C,"message":".."}, ..fields}</__Response>.
 * Run: java stubs/TimeClockServer.java PORT [MIN_APP_VERSION]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TimeClockServer {
	static final int OK = 100, ERROR = 101, INVALID_PARAM = 102, INVALID_SESSION = 104, INVALID_USER = 105,
			INVALID_ACTIVITY = 106, PERMISSION = 107, UPDATE = 108, UNREGISTERED_USER = 507,
			UNREGISTERED_EMAIL = 508, REGISTERED_EMAIL = 509, PASSWORD_MISMATCH = 510;
	static final int OWNER = 1, MANAGER = 2, USER = 3;
	static final Map<String, Integer> EVENTS = new HashMap<>();
	static {
		Object[] pages = { "login.php", 1000, "logout.php", 1001, "recover.php", 500, "user_add.php", 700,
				"user_update.php", 702, "user_view.php", 703, "activity_add.php", 2000, "activity_del.php", 2001,
				"activity_update.php", 2003, "activity_view.php", 2004, "clock_in.php", 3000, "clock_del.php", 3001,
				"clock_view.php", 3003, "rule_add.php", 5000, "rule_del.php", 5001, "rule_view.php", 5003 };
		for (int i = 0; i < pages.length; i += 2)
			EVENTS.put((String) pages[i], (Integer) pages[i + 1]);
	}

	static class User { int id, visited; String name, email, password; }
	static class Activity { int id, owner, expiry, locationEn, paymentType; String title, clockIn, clockOut; }
	static class Rule { int id, activity, user, permission, expiry, locationEn, paymentType; String clockIn, clockOut; Date created; }
	static class Clock { int id, user, activity; Date time; String latitude, longitude; }

	private final List<User> users = new ArrayList<>();
	private final List<Activity> activities = new ArrayList<>();
	private final List<Rule> rules = new ArrayList<>();
	private final List<Clock> clocks = new ArrayList<>();
	private final Map<String, Integer> sessions = new HashMap<>();
	private int nextId = 1;
	private final String minVersion;
	private final HttpServer server;

	public TimeClockServer(int port, String minVersion) throws IOException {
		this.minVersion = minVersion;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
	}

	public static void main(String[] args) throws IOException {
		TimeClockServer s = new TimeClockServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null);
		s.start();
		System.out.println("TimeClockServer on http://127.0.0.1:" + s.port() + "/");
	}

	public void start() { server.start(); }
	public void stop() { server.stop(0); }
	public int port() { return server.getAddress().getPort(); }

	/** A reply under construction: its code, message and top-level fields. */
	static class Reply {
		int code = OK; String message = "ok"; String cookie;
		final Map<String, Object> fields = new LinkedHashMap<>();
		Reply fail(int c, String m) { code = c; message = m; return this; }
		Reply put(String k, Object v) { fields.put(k, v); return this; }
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String page = path.substring(path.lastIndexOf('/') + 1);
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		// the web app posts from its own page (a file: URL in the app) with its session cookie
		String origin = ex.getRequestHeaders().getFirst("Origin");
		ex.getResponseHeaders().add("Access-Control-Allow-Origin", origin == null ? "*" : origin);
		ex.getResponseHeaders().add("Access-Control-Allow-Credentials", "true");
		if (page.equals("calendar_view.htm")) {
			send(ex, 200, calendar(body));
			return;
		}
		Integer event = EVENTS.get(page);
		if (event == null) {
			send(ex, 404, "no page " + page);
			return;
		}
		Map<String, String> p = parse(ex.getRequestURI().getRawQuery());
		p.putAll(parse(body));
		// the session comes as a cookie, or as a PHPSESSID parameter from the web app, whose page
		// on another origin gets no cookie sent
		String cookies = ex.getRequestHeaders().getFirst("Cookie");
		if (p.containsKey("PHPSESSID"))
			cookies = "PHPSESSID=" + p.get("PHPSESSID");
		Matcher m = Pattern.compile("PHPSESSID=([^;\\s]+)").matcher(cookies == null ? "" : cookies);
		User me = m.find() && sessions.containsKey(m.group(1)) ? user(sessions.get(m.group(1))) : null;
		String sid = me == null ? null : m.group(1);
		Reply r = new Reply();
		if (minVersion != null && p.containsKey("appversion") && compareVersion(p.get("appversion"), minVersion) < 0) {
			r.fail(UPDATE, "update the app");
		} else if (me == null && !page.matches("login.php|logout.php|recover.php|user_add.php|user_view.php")) {
			r.fail(INVALID_SESSION, "no session");
		} else {
			try {
				serve(page, p, me, sid, r);
			} catch (MissingParam e) {
				r.fail(INVALID_PARAM, "missing " + e.getMessage());
			}
		}
		StringBuilder json = new StringBuilder("{\"response\":{\"event\":" + event + ",\"code\":" + r.code + ",\"message\":" + json(r.message) + "}");
		for (Map.Entry<String, Object> e : r.fields.entrySet())
			json.append(",").append(json(e.getKey())).append(":").append(json(e.getValue()));
		if (r.cookie != null)
			ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + r.cookie + "; path=/");
		send(ex, 200, "<__Response>" + json + "}</__Response>");
	}

	static class MissingParam extends RuntimeException {
		MissingParam(String name) { super(name); }
	}

	private static String need(Map<String, String> p, String name) {
		String v = p.get(name);
		if (v == null || v.isEmpty())
			throw new MissingParam(name);
		return v;
	}

	private static int needInt(Map<String, String> p, String name) {
		try {
			return Integer.parseInt(need(p, name).trim());
		} catch (NumberFormatException e) {
			throw new MissingParam(name);
		}
	}

	private void serve(String page, Map<String, String> p, User me, String sid, Reply r) {
		switch (page) {
		case "login.php": {
			User u = byEmail(need(p, "email"));
			String password = need(p, "password");
			if (u == null) { r.fail(UNREGISTERED_EMAIL, "unknown email"); break; }
			if (!u.password.equals(password)) { r.fail(PASSWORD_MISMATCH, "wrong password"); break; }
			u.visited++;
			r.cookie = UUID.randomUUID().toString().replace("-", "");
			sessions.put(r.cookie, u.id);
			r.put("user_id", u.id).put("username", u.name).put("visited", u.visited).put("PHPSESSID", r.cookie);
			break;
		}
		case "logout.php":
			if (sid != null)
				sessions.remove(sid);
			r.cookie = "deleted";
			break;
		case "recover.php": {
			User u = byEmail(need(p, "email"));
			if (u == null) { r.fail(UNREGISTERED_EMAIL, "unknown email"); break; }
			System.out.println("mail to " + u.email + ": your password is " + u.password);
			break;
		}
		case "user_add.php": {
			String name = need(p, "username"), email = need(p, "email"), password = need(p, "password"), confirm = need(p, "confirm_password");
			if (byEmail(email) != null) { r.fail(REGISTERED_EMAIL, "email taken"); break; }
			if (!password.equals(confirm)) { r.fail(ERROR, "passwords differ"); break; }
			User u = new User();
			u.id = nextId++; u.name = name; u.email = email; u.password = password;
			users.add(u);
			r.put("user_id", u.id);
			break;
		}
		case "user_update.php": {
			int id = needInt(p, "id");
			String name = need(p, "username"), password = need(p, "new_password"), confirm = need(p, "confirm_password");
			if (id != me.id) { r.fail(PERMISSION, "not your account"); break; }
			if (!password.equals(confirm)) { r.fail(ERROR, "passwords differ"); break; }
			me.name = name; me.password = password;
			break;
		}
		case "user_view.php": {
			User u = user(needInt(p, "id"));
			if (u == null) { r.fail(INVALID_USER, "unknown user"); break; }
			r.put("user_id", u.id).put("picture_id", 0).put("username", u.name).put("email", u.email);
			break;
		}
		case "activity_view.php": {
			int[] limit = limit(p);
			List<Object> rows = new ArrayList<>();
			for (Activity a : activities) {
				Rule rule = rule(a.id, me.id);
				if (rule == null)
					continue;
				Map<String, Object> row = new LinkedHashMap<>();
				row.put("activity_id", a.id); row.put("activity_owner_id", a.owner);
				row.put("activity_owner_username", user(a.owner).name); row.put("title", a.title);
				row.put("default_clock_in", a.clockIn); row.put("default_clock_out", a.clockOut);
				row.put("default_expiry", a.expiry); row.put("default_location_clock_in_en", a.locationEn);
				row.put("default_payment_type", a.paymentType); row.put("user_id", me.id);
				row.put("username", me.name); row.put("email", me.email); row.put("clock_in", rule.clockIn);
				row.put("clock_out", rule.clockOut); row.put("expiry", rule.expiry); row.put("permission", rule.permission);
				rows.add(row);
			}
			r.put("total_activities", rows.size()).put("offset", limit[0]).put("maxrows", limit[1]).put("activities", page(rows, limit));
			break;
		}
		case "activity_add.php": {
			Activity a = new Activity();
			a.title = need(p, "activity_title");
			a.id = nextId++; a.owner = me.id;
			a.clockIn = p.getOrDefault("activity_default_clock_in", "09:00:00");
			a.clockOut = p.getOrDefault("activity_default_clock_out", "18:00:00");
			a.expiry = Integer.parseInt(p.getOrDefault("activity_default_access_expiry", "-1"));
			a.locationEn = Integer.parseInt(p.getOrDefault("default_location_clock_in_en", "0"));
			a.paymentType = Integer.parseInt(p.getOrDefault("activity_default_payment_type", "0"));
			activities.add(a);
			addRule(a, me.id, OWNER);
			r.put("activity_id", a.id);
			break;
		}
		case "activity_update.php":
		case "activity_del.php": {
			Activity a = activity(needInt(p, "activity_id"));
			if (a == null) { r.fail(INVALID_ACTIVITY, "unknown activity"); break; }
			if (a.owner != me.id) { r.fail(PERMISSION, "not the owner"); break; }
			if (page.equals("activity_del.php")) {
				activities.remove(a);
				rules.removeIf(x -> x.activity == a.id);
				clocks.removeIf(x -> x.activity == a.id);
				break;
			}
			a.title = need(p, "activity_title");
			a.clockIn = p.getOrDefault("activity_default_clock_in", a.clockIn);
			a.clockOut = p.getOrDefault("activity_default_clock_out", a.clockOut);
			a.expiry = Integer.parseInt(p.getOrDefault("activity_default_access_expiry", "" + a.expiry));
			a.locationEn = Integer.parseInt(p.getOrDefault("default_location_clock_in_en", "" + a.locationEn));
			break;
		}
		case "rule_view.php": {
			Activity a = activity(needInt(p, "activity_id"));
			int[] limit = limit(p);
			if (a == null) { r.fail(INVALID_ACTIVITY, "unknown activity"); break; }
			Rule mine = rule(a.id, me.id);
			if (mine == null) { r.fail(PERMISSION, "no rule there"); break; }
			List<Object> rows = new ArrayList<>();
			for (Rule x : rules) {
				if (x.activity != a.id)
					continue;
				User u = user(x.user);
				Date last = x.created;
				for (Clock c : clocks)
					if (c.activity == a.id && c.user == x.user && c.time.after(last))
						last = c.time;
				Map<String, Object> row = new LinkedHashMap<>();
				row.put("rule_id", x.id); row.put("activity_id", a.id); row.put("permission", x.permission);
				row.put("clock_in", x.clockIn); row.put("clock_out", x.clockOut); row.put("clock_time", gmt("yyyy-MM-dd HH:mm:ss").format(last));
				row.put("expiry", x.expiry); row.put("location_clock_in_en", x.locationEn); row.put("payment_type", x.paymentType);
				row.put("user_id", u.id); row.put("username", u.name); row.put("email", u.email);
				rows.add(row);
			}
			r.put("total_rules", rows.size()).put("activity_owner", a.owner).put("permission", mine.permission)
					.put("offset", limit[0]).put("maxrows", limit[1]).put("rules", page(rows, limit));
			break;
		}
		case "rule_add.php":
		case "rule_del.php": {
			Activity a = activity(needInt(p, "activity_id"));
			int userId = needInt(p, "rule_user_id");
			if (a == null) { r.fail(INVALID_ACTIVITY, "unknown activity"); break; }
			if (!canManage(a, me)) { r.fail(PERMISSION, "owner or manager only"); break; }
			if (user(userId) == null) { r.fail(INVALID_USER, "unknown user"); break; }
			Rule x = rule(a.id, userId);
			if (page.equals("rule_del.php")) {
				if (x == null) { r.fail(INVALID_USER, "no rule for that user"); break; }
				if (userId == a.owner) { r.fail(PERMISSION, "the owner's rule stays"); break; }
				rules.remove(x);
				break;
			}
			if (x == null)
				x = addRule(a, userId, USER);
			x.permission = userId == a.owner ? OWNER : Integer.parseInt(p.getOrDefault("permission", "" + USER));
			x.clockIn = p.getOrDefault("expect_clock_in", x.clockIn);
			x.clockOut = p.getOrDefault("expect_clock_out", x.clockOut);
			x.expiry = Integer.parseInt(p.getOrDefault("expect_expiry", "" + x.expiry));
			x.locationEn = Integer.parseInt(p.getOrDefault("expect_location_clock_in_en", "" + x.locationEn));
			x.paymentType = Integer.parseInt(p.getOrDefault("expect_payment_type", "" + x.paymentType));
			r.put("rule_id", x.id);
			break;
		}
		case "clock_in.php": {
			int userId = needInt(p, "clock_user_id");
			Activity a = activity(needInt(p, "activity_id"));
			User u = user(userId);
			if (u == null) { r.fail(UNREGISTERED_USER, "unknown user"); break; }
			if (a == null) { r.fail(INVALID_ACTIVITY, "unknown activity"); break; }
			if (!canManage(a, me)) { r.fail(PERMISSION, "owner or manager only"); break; }
			if (rule(a.id, userId) == null)
				addRule(a, userId, USER);
			Clock c = new Clock();
			c.id = nextId++; c.user = userId; c.activity = a.id; c.time = new Date();
			c.latitude = p.getOrDefault("clock_latitude", "0"); c.longitude = p.getOrDefault("clock_longitude", "0");
			clocks.add(c);
			r.put("clock_id", c.id).put("username", u.name);
			break;
		}
		case "clock_view.php": {
			Activity a = activity(needInt(p, "activity_id"));
			int[] limit = limit(p);
			if (a == null) { r.fail(INVALID_ACTIVITY, "unknown activity"); break; }
			Rule mine = rule(a.id, me.id);
			int filter = p.containsKey("filter_id") ? needInt(p, "filter_id") : 0;
			if (mine == null || (mine.permission == USER && filter != 0 && filter != me.id)) { r.fail(PERMISSION, "not your clocks"); break; }
			if (mine.permission == USER)
				filter = me.id;
			Date from = null, to = null;
			if (p.containsKey("filter_startdate") && p.containsKey("filter_enddate")) {
				try {
					from = gmt("yyyy-MM-dd_H:mm:ss").parse(p.get("filter_startdate"));
					to = gmt("yyyy-MM-dd_H:mm:ss").parse(p.get("filter_enddate"));
				} catch (java.text.ParseException e) {
					throw new MissingParam("filter dates");
				}
			}
			List<Object> rows = new ArrayList<>();
			for (int i = clocks.size() - 1; i >= 0; i--) {
				Clock c = clocks.get(i);
				if (c.activity != a.id || (filter != 0 && c.user != filter)
						|| (from != null && (c.time.before(from) || c.time.after(to))))
					continue;
				Map<String, Object> row = new LinkedHashMap<>();
				row.put("clock_id", c.id); row.put("user_id", c.user); row.put("activity_id", c.activity);
				row.put("clock_time", gmt("yyyy-MM-dd HH:mm:ss").format(c.time));
				row.put("latitude", c.latitude); row.put("longitude", c.longitude);
				rows.add(row);
			}
			r.put("total_clocks", rows.size()).put("offset", limit[0]).put("maxrows", limit[1]).put("clocks", page(rows, limit));
			break;
		}
		case "clock_del.php": {
			int clockId = needInt(p, "clock_id");
			Activity a = activity(needInt(p, "activity_id"));
			if (a == null) { r.fail(INVALID_ACTIVITY, "unknown activity"); break; }
			if (a.owner != me.id) { r.fail(PERMISSION, "owner only"); break; }
			if (!clocks.removeIf(c -> c.id == clockId && c.activity == a.id))
				r.fail(ERROR, "unknown clock");
			break;
		}
		default:
			break;
		}
	}

	/** The report page: one table row per posted time frame. */
	private String calendar(String body) {
		String json = URLDecoder.decode(body.substring(body.indexOf('=') + 1), StandardCharsets.UTF_8);
		StringBuilder html = new StringBuilder("<!DOCTYPE html><html><body><table border=\"1\"><tr><th>Start</th><th>End</th></tr>\n");
		Matcher start = Pattern.compile("\"start_date\":\"([^\"]*)\"").matcher(json);
		Matcher end = Pattern.compile("\"end_date\":\"([^\"]*)\"").matcher(json);
		while (start.find() && end.find())
			html.append("<tr><td>").append(start.group(1)).append("</td><td>").append(end.group(1)).append("</td></tr>\n");
		return html.append("</table></body></html>").toString();
	}

	private Rule addRule(Activity a, int userId, int permission) {
		Rule x = new Rule();
		x.id = nextId++; x.activity = a.id; x.user = userId; x.permission = permission;
		x.clockIn = a.clockIn; x.clockOut = a.clockOut; x.expiry = a.expiry; x.locationEn = a.locationEn;
		x.paymentType = a.paymentType; x.created = new Date();
		rules.add(x);
		return x;
	}

	private boolean canManage(Activity a, User u) {
		Rule x = rule(a.id, u.id);
		return x != null && x.permission <= MANAGER;
	}

	private User user(int id) {
		for (User u : users) if (u.id == id) return u;
		return null;
	}

	private User byEmail(String email) {
		for (User u : users) if (u.email.equalsIgnoreCase(email)) return u;
		return null;
	}

	private Activity activity(int id) {
		for (Activity a : activities) if (a.id == id) return a;
		return null;
	}

	private Rule rule(int activity, int user) {
		for (Rule x : rules) if (x.activity == activity && x.user == user) return x;
		return null;
	}

	/** limit=offset,maxrows */
	private static int[] limit(Map<String, String> p) {
		String[] v = p.getOrDefault("limit", "0,10").split(",");
		return new int[] { Integer.parseInt(v[0].trim()), Integer.parseInt(v[1].trim()) };
	}

	private static List<Object> page(List<Object> rows, int[] limit) {
		int from = Math.min(Math.max(limit[0], 0), rows.size());
		return rows.subList(from, Math.min(from + limit[1], rows.size()));
	}

	private static SimpleDateFormat gmt(String pattern) {
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f;
	}

	private static int compareVersion(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
			if (d != 0)
				return d;
		}
		return 0;
	}

	private static Map<String, String> parse(String s) {
		Map<String, String> p = new LinkedHashMap<>();
		if (s == null || s.isEmpty())
			return p;
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0)
				p.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
		}
		return p;
	}

	@SuppressWarnings("unchecked")
	private static String json(Object v) {
		if (v instanceof Number)
			return v.toString();
		if (v instanceof Map) {
			StringBuilder sb = new StringBuilder("{");
			for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet())
				sb.append(sb.length() > 1 ? "," : "").append(json(e.getKey())).append(":").append(json(e.getValue()));
			return sb.append("}").toString();
		}
		if (v instanceof List) {
			StringBuilder sb = new StringBuilder("[");
			for (Object o : (List<Object>) v)
				sb.append(sb.length() > 1 ? "," : "").append(json(o));
			return sb.append("]").toString();
		}
		return "\"" + String.valueOf(v).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
	}

	private static void send(HttpExchange ex, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
