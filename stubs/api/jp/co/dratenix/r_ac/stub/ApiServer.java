/*
 * Stand-in for the clinic's API server, which can't be had here.
 *
 * It answers the calls that jp.co.dratenix.r_ac.common.DBA makes (an HTTP POST of
 * application/x-www-form-urlencoded UTF-8 fields to base URL + path, one JSON object back), on
 * 127.0.0.1 at a free port, from data held in memory. The data is loaded from the seed file
 * stubs/api/seed.json on each start(),
 * so every server starts fresh. Dates in the seed are day offsets from today ("0", "+3", "-10",
 * optionally followed by " HH:mm"), resolved to yyyy/MM/dd when the seed loads.
 *
 * start() also sets the system property r_ac.api_url, which DBA reads, to this server's base URL.
 */
package jp.co.dratenix.r_ac.stub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ApiServer {

	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy/MM/dd");

	/** A refusal: answered as {"ret":"NG","reason":...}. */
	private static class Ng extends RuntimeException {
		Ng(String reason) {
			super(reason);
		}
	}

	private final JSONObject db;
	private final HttpServer server;
	private final String url;

	private ApiServer(JSONObject seed) throws IOException {
		db = seed;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** Loads the seed, starts the server and points r_ac.api_url at it. */
	public static ApiServer start() throws IOException {
		Path seedPath = Path.of("stubs/api/seed.json");
		JSONObject seed;
		try {
			seed = new JSONObject(Files.readString(seedPath, StandardCharsets.UTF_8));
			resolveDates(seed, LocalDate.now());
		} catch (JSONException e) {
			throw new IOException("bad seed " + seedPath.toAbsolutePath(), e);
		}
		ApiServer s = new ApiServer(seed);
		System.setProperty("r_ac.api_url", s.url);
		return s;
	}

	/** The base URL, "http://127.0.0.1:PORT/". */
	public String url() {
		return url;
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		System.out.println(start().url());
	}

	// ---- seed loading ----

	/** Replaces the day offsets in every "date" and "update_date" value by yyyy/MM/dd dates. */
	private static void resolveDates(Object node, LocalDate today) throws JSONException {
		if (node instanceof JSONArray a) {
			for (int i = 0; i < a.length(); i++) {
				resolveDates(a.get(i), today);
			}
		} else if (node instanceof JSONObject o) {
			for (String key : keys(o)) {
				Object v = o.get(key);
				if ((key.equals("date") || key.equals("update_date")) && v instanceof String s
						&& s.matches("[+-]?\\d+( .*)?")) {
					int sp = s.indexOf(' ');
					String off = (sp < 0 ? s : s.substring(0, sp)).replace("+", "");
					o.put(key, today.plusDays(Integer.parseInt(off)).format(DAY) + (sp < 0 ? "" : s.substring(sp)));
				} else {
					resolveDates(v, today);
				}
			}
		}
	}

	private static List<String> keys(JSONObject o) {
		List<String> keys = new ArrayList<>();
		o.keys().forEachRemaining(keys::add);
		return keys;
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		String api = ex.getRequestURI().getPath().replaceFirst("^/+", "");
		Map<String, String> p = new HashMap<>();
		try (InputStream in = ex.getRequestBody()) {
			parseForm(new String(in.readAllBytes(), StandardCharsets.UTF_8), p);
		}
		JSONObject answer;
		int status = 200;
		try {
			synchronized (db) {
				answer = call(api, p);
			}
		} catch (RuntimeException | JSONException e) {
			answer = new JSONObject();
			try {
				answer.put("ret", "NG").put("reason", String.valueOf(e.getMessage()));
			} catch (JSONException ignored) {
			}
			if (String.valueOf(e.getMessage()).startsWith("unknown api")) {
				status = 404;
			}
		}
		byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static void parseForm(String form, Map<String, String> p) {
		if (form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			p.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	private static int num(Map<String, String> p, String key) {
		try {
			return Integer.parseInt(p.getOrDefault(key, "").trim());
		} catch (NumberFormatException e) {
			throw new Ng("bad " + key);
		}
	}

	private static String str(Map<String, String> p, String key) {
		return p.getOrDefault(key, "");
	}

	// ---- the calls ----

	private JSONObject call(String api, Map<String, String> p) throws JSONException {
		JSONObject ok = new JSONObject().put("ret", "OK");
		switch (api) {
		case "get_announce": {
			clinic(num(p, "clinic_id"));
			for (JSONObject a : list(db, "announces")) {
				if (a.getInt("clinic_id") == num(p, "clinic_id") && a.getString("version").equals(str(p, "version"))) {
					return new JSONObject().put("ret", "MSG")
							.put("data", new JSONObject().put("title", a.getString("title")).put("msg", a.getString("msg")));
				}
			}
			return ok;
		}
		case "get_all_clinic": {
			JSONObject c = clinic(num(p, "clinic_id"));
			JSONArray rows = new JSONArray();
			for (JSONObject b : list(c, "branches")) {
				rows.put(new JSONObject().put("clinic_id", c.getInt("clinic_id"))
						.put("branch_id", b.getInt("branch_id")).put("branch_name", b.getString("branch_name")));
			}
			return ok.put("clinic_list", rows);
		}
		case "login": {
			int clinicId = clinic(num(p, "clinic_id")).getInt("clinic_id");
			for (JSONObject u : list(db, "users")) {
				if (u.getInt("clinic_id") == clinicId && u.getString("mail").equals(str(p, "mail"))
						&& u.getString("pwd").equals(str(p, "pwd"))) {
					u.put("reg_id", str(p, "reg_id"));
					return ok.put("data", new JSONObject().put("user_id", String.valueOf(u.getInt("user_id")))
							.put("mail", u.getString("mail")).put("pwd", u.getString("pwd"))
							.put("badge_num", unseen(u, clinicId, 0)));
				}
			}
			throw new Ng("wrong mail or password");
		}
		case "signup_account": {
			clinic(num(p, "clinic_id"));
			String mail = str(p, "mail").trim();
			if (mail.isEmpty() || mailOwner(mail) != null) {
				throw new Ng("mail empty or registered");
			}
			JSONArray signups = db.optJSONArray("signups");
			if (signups == null) {
				db.put("signups", signups = new JSONArray());
			}
			for (int i = 0; i < signups.length(); i++) {
				if (signups.getString(i).equalsIgnoreCase(mail)) {
					throw new Ng("already signed up");
				}
			}
			signups.put(mail);
			return ok;
		}
		case "get_next_reserve": {
			JSONObject u = userIn(p, true);
			List<JSONObject> rs = activeReserves(u, num(p, "branch_id"));
			JSONObject r = rs.isEmpty() ? new JSONObject() : rs.get(0);
			JSONObject rank = u.optJSONObject("rank");
			JSONObject d = new JSONObject()
					.put("user_name", u.optString("name")).put("medical_no", u.optString("medical_no"))
					.put("shop_name", r.optString("shop_name")).put("reserve_date", r.optString("date"))
					.put("reserve_time", r.optString("time")).put("app_yoyaku_memo", r.optString("memo"))
					.put("telemedical_flg", r.optInt("telemedical_flg")).put("telemedical_url", r.optString("telemedical_url"))
					.put("reserve_today_flg", !rs.isEmpty() && r.getString("date").equals(today()) ? 1 : 0)
					.put("accept_seq", r.optInt("accept_seq")).put("status_name", r.optString("status_name"))
					.put("update_date", r.optString("update_date"))
					.put("special_text", rank == null ? "" : rank.optString("text"))
					.put("special_text_color", rank == null ? "" : rank.optString("color"))
					.put("special_bg_color", rank == null ? "" : rank.optString("bg"));
			return ok.put("data", d);
		}
		case "get_badge": {
			JSONObject u = userIn(p, true);
			return ok.put("badge", String.valueOf(unseen(u, num(p, "clinic_id"), num(p, "branch_id"))));
		}
		case "get_news": {
			JSONObject u = userIn(p, true);
			List<JSONObject> news = new ArrayList<>();
			for (JSONObject n : list(db, "news")) {
				if (n.getInt("clinic_id") == num(p, "clinic_id") && n.getInt("branch_id") == num(p, "branch_id")) {
					news.add(n);
				}
			}
			news.sort(Comparator.comparing((JSONObject n) -> n.optString("date"))
					.thenComparing(n -> n.optInt("news_id")).reversed());
			JSONArray rows = new JSONArray();
			for (JSONObject n : news) {
				rows.put(new JSONObject().put("title", n.getString("title")).put("news_date", n.getString("date"))
						.put("comment", n.optString("comment")).put("link_url", n.optString("link_url"))
						.put("link_title", n.optString("link_title")));
				if (!seen(u, n)) {
					u.getJSONArray("seen_news").put(n.getInt("news_id"));
				}
			}
			return ok.put("data", rows);
		}
		case "get_future_reserve": {
			JSONObject u = userIn(p, true);
			JSONArray rows = new JSONArray();
			for (JSONObject r : activeReserves(u, num(p, "branch_id"))) {
				rows.put(new JSONObject().put("r_id", r.getInt("r_id")).put("date", r.getString("date"))
						.put("start_time", r.getString("time")).put("s_name", r.optString("treatment"))
						.put("room_code", r.optString("room_code")).put("is_cancel", cancellable(r) ? 1 : 0));
			}
			return ok.put("data", rows);
		}
		case "reserve_cancel": {
			JSONObject u = userIn(p, true);
			int rid = num(p, "reserve_id");
			for (JSONObject r : activeReserves(u, num(p, "branch_id"))) {
				if (r.getInt("r_id") == rid && cancellable(r)) {
					r.put("cancelled", true).put("riyu", str(p, "riyu"));
					return ok;
				}
			}
			throw new Ng("no cancellable reservation " + rid);
		}
		case "get_reserve": {
			JSONObject u = userIn(p, true);
			Map<String, JSONArray> byDate = new TreeMap<>(Comparator.reverseOrder());
			for (JSONObject v : list(u, "visits")) {
				if (v.getInt("branch_id") == num(p, "branch_id") && v.getString("date").compareTo(today()) < 0) {
					byDate.computeIfAbsent(v.getString("date"), k -> new JSONArray()).put(new JSONObject()
							.put("shop_name", v.optString("shop_name")).put("treatment", v.optString("treatment")));
				}
			}
			JSONArray rows = new JSONArray();
			for (Map.Entry<String, JSONArray> e : byDate.entrySet()) {
				rows.put(new JSONObject().put("account_date", e.getKey()).put("account_hist_data", e.getValue()));
			}
			return ok.put("data", rows);
		}
		case "get_shop": {
			branch(num(p, "clinic_id"), num(p, "branch_id"));
			JSONArray rows = new JSONArray();
			for (JSONObject s : list(db, "shops")) {
				if (s.getInt("clinic_id") == num(p, "clinic_id") && s.getInt("branch_id") == num(p, "branch_id")) {
					JSONObject row = copy(s, "name", "address", "address2", "lat", "lon", "tel", "mail", "zip")
							.put("shop_id", s.getInt("shop_id"));
					for (String k : new String[] { "url", "url_name" }) {
						row.put(k, s.isNull(k) ? JSONObject.NULL : s.getString(k));
					}
					rows.put(row);
				}
			}
			return ok.put("data", rows);
		}
		case "get_etc_menu": {
			branch(num(p, "clinic_id"), num(p, "branch_id"));
			JSONArray rows = new JSONArray();
			for (JSONObject m : list(db, "etc_menu")) {
				if (m.getInt("clinic_id") == num(p, "clinic_id")) {
					rows.put(menuRow(m));
				}
			}
			return ok.put("data", rows);
		}
		case "get_ex_etc_menu": {
			clinic(num(p, "clinic_id"));
			JSONArray rows = new JSONArray();
			for (JSONObject m : list(db, "ex_etc_menu")) {
				if (m.getInt("clinic_id") == num(p, "clinic_id")) {
					JSONObject row = menuRow(m);
					if (m.has("data")) {
						JSONArray children = new JSONArray();
						for (JSONObject c : list(m, "data")) {
							children.put(menuRow(c));
						}
						row.put("data", children);
					}
					rows.put(row);
				}
			}
			return ok.put("exData", rows);
		}
		case "update_my_data": {
			JSONObject u = userIn(p, false);
			String mail = str(p, "mail").trim();
			JSONObject owner = mailOwner(mail);
			if (mail.isEmpty() || (owner != null && owner != u)) {
				throw new Ng("mail empty or another user's");
			}
			u.put("mail", mail);
			if (!str(p, "new_pass").isEmpty()) {
				u.put("pwd", str(p, "new_pass"));
			}
			return ok;
		}
		case "get_my_clinic": {
			JSONObject u = user(num(p, "user_id"));
			List<JSONObject> cs = new ArrayList<>();
			for (int i = 0; i < u.getJSONArray("clinics").length(); i++) {
				cs.add(clinic(u.getJSONArray("clinics").getInt(i)));
			}
			cs.sort(Comparator.comparing((JSONObject c) -> c.optString("name_kana")));
			Map<Integer, JSONArray> groups = new TreeMap<>();
			for (JSONObject c : cs) {
				groups.computeIfAbsent(c.getInt("name_idx"), k -> new JSONArray())
						.put(copy(c, "name", "name_kana", "name_idx_kana", "url", "img")
								.put("clinic_id", c.getInt("clinic_id")).put("name_idx", c.getInt("name_idx"))
								.put("badge", unseen(u, c.getInt("clinic_id"), 0)));
			}
			return ok.put("data", new JSONArray(groups.values()));
		}
		case "add_my_clinic":
		case "del_my_clinic": {
			JSONObject u = user(num(p, "user_id"));
			int cid = clinic(num(p, "clinic_id")).getInt("clinic_id");
			JSONArray mine = u.getJSONArray("clinics");
			int at = -1;
			for (int i = 0; i < mine.length(); i++) {
				if (mine.getInt(i) == cid) {
					at = i;
				}
			}
			boolean add = api.startsWith("add");
			if (add == (at >= 0)) {
				throw new Ng(add ? "already on the list" : "not on the list");
			}
			if (add) {
				mine.put(cid);
			} else {
				mine.remove(at);
			}
			return ok;
		}
		case "get_payment_account_hist": {
			JSONObject u = userIn(p, true);
			List<JSONObject> pays = new ArrayList<>();
			for (JSONObject pay : list(u, "payments")) {
				if (pay.getInt("branch_id") == num(p, "branch_id")) {
					pays.add(pay);
				}
			}
			pays.sort(Comparator.comparing((JSONObject pay) -> pay.optString("date")).reversed());
			JSONArray rows = new JSONArray();
			for (JSONObject pay : pays) {
				rows.put(new JSONObject().put("date", pay.getString("date")).put("title", pay.getString("title"))
						.put("amount", pay.get("amount")));
			}
			return ok.put("data", rows);
		}
		default:
			throw new Ng("unknown api " + api);
		}
	}

	// ---- data helpers ----

	private static String today() {
		return LocalDate.now().format(DAY);
	}

	/** The objects of an array member, or none where it is absent. */
	private static List<JSONObject> list(JSONObject o, String key) throws JSONException {
		List<JSONObject> out = new ArrayList<>();
		JSONArray a = o.optJSONArray(key);
		for (int i = 0; a != null && i < a.length(); i++) {
			out.add(a.getJSONObject(i));
		}
		return out;
	}

	private static JSONObject copy(JSONObject from, String... keys) throws JSONException {
		JSONObject to = new JSONObject();
		for (String k : keys) {
			to.put(k, from.optString(k));
		}
		return to;
	}

	private static JSONObject menuRow(JSONObject m) throws JSONException {
		return copy(m, "param", "title").put("clinic_id", m.getInt("clinic_id")).put("idx", m.getInt("idx"))
				.put("type", m.getInt("type"));
	}

	private JSONObject clinic(int id) throws JSONException {
		for (JSONObject c : list(db, "clinics")) {
			if (c.getInt("clinic_id") == id) {
				return c;
			}
		}
		throw new Ng("unknown clinic " + id);
	}

	private JSONObject branch(int clinicId, int branchId) throws JSONException {
		for (JSONObject b : list(clinic(clinicId), "branches")) {
			if (b.getInt("branch_id") == branchId) {
				return b;
			}
		}
		throw new Ng("unknown branch " + clinicId + "/" + branchId);
	}

	private JSONObject user(int id) throws JSONException {
		for (JSONObject u : list(db, "users")) {
			if (u.getInt("user_id") == id) {
				return u;
			}
		}
		throw new Ng("unknown user " + id);
	}

	/** The request's user_id, a user of its clinic_id (and branch_id, when withBranch). */
	private JSONObject userIn(Map<String, String> p, boolean withBranch) throws JSONException {
		int clinicId = num(p, "clinic_id");
		if (withBranch) {
			branch(clinicId, num(p, "branch_id"));
		} else {
			clinic(clinicId);
		}
		JSONObject u = user(num(p, "user_id"));
		if (u.getInt("clinic_id") != clinicId) {
			throw new Ng("user " + u.getInt("user_id") + " is not of clinic " + clinicId);
		}
		return u;
	}

	private JSONObject mailOwner(String mail) throws JSONException {
		for (JSONObject u : list(db, "users")) {
			if (u.getString("mail").equalsIgnoreCase(mail)) {
				return u;
			}
		}
		return null;
	}

	/** The user's reservations in the branch, not cancelled and not past, nearest first. */
	private static List<JSONObject> activeReserves(JSONObject u, int branchId) throws JSONException {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject r : list(u, "reserves")) {
			if (r.getInt("branch_id") == branchId && !r.optBoolean("cancelled")
					&& r.getString("date").compareTo(today()) >= 0) {
				out.add(r);
			}
		}
		out.sort(Comparator.comparing((JSONObject r) -> r.optString("date") + " " + r.optString("time")));
		return out;
	}

	/** Cancellable where the seed allows it and the date is after today. */
	private static boolean cancellable(JSONObject r) throws JSONException {
		return r.optBoolean("cancellable") && r.getString("date").compareTo(today()) > 0;
	}

	private static boolean seen(JSONObject u, JSONObject news) throws JSONException {
		JSONArray seen = u.getJSONArray("seen_news");
		for (int i = 0; i < seen.length(); i++) {
			if (seen.getInt(i) == news.getInt("news_id")) {
				return true;
			}
		}
		return false;
	}

	/** The count of the clinic's news (of one branch, or all where branchId is 0) the user has not seen. */
	private int unseen(JSONObject u, int clinicId, int branchId) throws JSONException {
		int count = 0;
		for (JSONObject n : list(db, "news")) {
			if (n.getInt("clinic_id") == clinicId && (branchId == 0 || n.getInt("branch_id") == branchId) && !seen(u, n)) {
				count++;
			}
		}
		return count;
	}
}
