/*
 * Stand-in for the app's backend, which can't be had: a small HTTP server on the JDK's built-in
 * server (localhost:8765, the port of user_agent_url_format) that answers the app's requests from
 * the data file stubs/backend/data.json and serves the placeholder images in stubs/backend/images
 * and plain imprint and privacy pages.
 * At start it lays the file's week of broadcasts, given relative to the current broadcast day
 * (05:30 to 05:30 in the data file's time zone), out on absolute times. Users, sessions, watch
 * lists and organizer alert times are kept in memory.
 *
 * Broadcast requests (GET /?data=<json>) follow the broadcast protocol in the README. Coupons and
 * subscriber numbers lift the app's ad and purchase gate, so this stand-in knows none and refuses
 * each one.
 *
 * Standalone (from the project root):
 *   java -cp ~/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar stubs/backend/backend/Backend.java
 * Tests: Backend.start() and Backend.stop(); Backend.nullInAppData(keys) makes the app data answer give those as JSON null.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Backend {

	public static final int PORT = 8765;

	private static final String DATA_FILE = "stubs/backend/data.json";
	private static final String IMAGE_DIR = "stubs/backend/images";
	private static final LocalTime DAY_START = LocalTime.of(5, 30);
	private static final String[] PROFILE_KEYS = {"username", "email", "firstName", "lastName", "isMale", "birthday", "address", "zip", "city", "phone"};
	/** readable keys of the data file → keys of the broadcast objects the app parses (BroadcastNG) */
	private static final String[][] WIRE_KEYS = {{"channel", "n"}, {"genre", "t"}, {"genres", "m"}, {"description", "o"}, {"facts", "p"}, {"actors", "r"},
			{"director", "q"}, {"country", "u"}, {"year", "v"}, {"season", "B"}, {"episode", "C"}, {"episodeTitle", "E"}, {"rating", "k"},
			{"ratings", "F"}, {"persons", "G"}, {"moreInfo", "H"}, {"fsk", "K"}, {"tip", "L"}, {"live", "d"}, {"new", "j"}};
	/** the plain pages of the app's web views (Remote Config imprint_url and PIT_privacy_policy_url) */
	private static final Map<String, String> PAGES = Map.of(
			"/imprint", "<html><body><h1>Impressum</h1><p>TV-Programm-App, Musterstraße 1, 12345 Musterstadt</p></body></html>",
			"/privacy", "<html><body><h1>Datenschutz</h1><p>Die App speichert Ihre Einstellungen auf diesem Gerät.</p></body></html>");
	private static final Comparator<JSONObject> BY_START = Comparator.comparingLong(b -> b.has("startTime") ? b.optLong("startTime") : Long.MAX_VALUE);

	private static HttpServer sServer;
	private static ExecutorService sExecutor;
	/** keys that the app data answer gives as JSON null, a test's switch (nullInAppData) */
	private static final Set<String> sNullAppData = ConcurrentHashMap.newKeySet();

	private final String base = "http://localhost:" + PORT;
	private final String imageBase = base + "/images/";
	private final JSONObject data;
	private final String sessionName;
	private final long sessionLifetime;
	private final int watchItemLimit;
	/** all broadcasts in the app's form, by start time, the streaming ones (without a time) last */
	private final List<JSONObject> broadcasts = new ArrayList<>();
	private final Map<Long, JSONObject> broadcastById = new HashMap<>();
	private final Map<Long, JSONArray> galleries = new HashMap<>();
	private final Map<Integer, String> channelNames = new HashMap<>();
	private final Map<String, JSONObject> users = new HashMap<>();
	/** session value → [user name, expiry in epoch seconds] */
	private final Map<String, Object[]> sessions = new HashMap<>();
	/** organizer token → alert times */
	private final Map<String, Set<Integer>> alertTimes = new HashMap<>();

	private Backend() throws IOException, JSONException {
		data = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8));
		sessionName = data.getString("sessionName");
		sessionLifetime = data.getLong("sessionLifetime");
		watchItemLimit = data.getJSONObject("appdata").getInt("watchItemLimit");
		JSONArray channels = data.getJSONObject("appdata").getJSONArray("channels");
		for (int i = 0; i < channels.length(); i++) {
			channelNames.put(channels.getJSONObject(i).getInt("id"), channels.getJSONObject(i).getString("name"));
		}
		JSONArray userList = data.getJSONArray("users");
		for (int i = 0; i < userList.length(); i++) {
			users.put(userList.getJSONObject(i).getString("username"), userList.getJSONObject(i));
		}
		layOutBroadcasts();
	}

	public static synchronized void start() throws IOException {
		if (sServer != null) {
			return;
		}
		final Backend backend;
		try {
			backend = new Backend();
		} catch (JSONException e) {
			throw new IOException("bad data file " + DATA_FILE, e);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
		server.createContext("/", backend::handle);
		sExecutor = Executors.newCachedThreadPool();
		server.setExecutor(sExecutor);
		server.start();
		sServer = server;
	}

	public static synchronized void stop() {
		if (sServer != null) {
			sServer.stop(0);
			sExecutor.shutdownNow();
			sServer = null;
			sExecutor = null;
		}
		sNullAppData.clear();
	}

	/** Tests: until stop(), the app data answer gives the values of these keys as JSON null. */
	public static void nullInAppData(String... keys) {
		sNullAppData.addAll(Arrays.asList(keys));
	}

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("backend stand-in on http://localhost:" + PORT + "/");
	}

	// ******************************************************************************************
	// data
	// ******************************************************************************************

	/**
	 * Turns the file's entries into broadcasts: an entry runs on the day offset "day" or on each of
	 * "days" (0 = the current broadcast day), at "start" (a time before 05:30 belongs to the
	 * night after that day), for "duration" minutes; an occurrence's id is the entry's id * 10 +
	 * day + 1, and a series' episode counts up from one occurrence to the next. An entry with
	 * "repeatOf" airs the content of that (single-day) entry again: they are each other's repeats.
	 * Streaming entries ("st") have no time.
	 */
	private void layOutBroadcasts() throws JSONException {
		ZoneId zone = ZoneId.of(data.getString("timeZone"));
		ZonedDateTime now = ZonedDateTime.now(zone);
		LocalDate today = now.toLocalTime().isBefore(DAY_START) ? now.toLocalDate().minusDays(1) : now.toLocalDate();
		JSONArray entries = data.getJSONArray("broadcasts");
		Map<Long, JSONObject> entryById = new HashMap<>();
		for (int i = 0; i < entries.length(); i++) {
			entryById.put(entries.getJSONObject(i).getLong("id"), entries.getJSONObject(i));
		}
		Map<JSONObject, Long> repeatGroup = new HashMap<>();
		for (int i = 0; i < entries.length(); i++) {
			JSONObject entry = entries.getJSONObject(i);
			long group = entry.optLong("repeatOf", entry.getLong("id"));
			JSONObject content = entry;
			if (entry.has("repeatOf")) {
				content = new JSONObject(entryById.get(group).toString());
				for (Iterator<String> keys = entry.keys(); keys.hasNext(); ) {
					String key = keys.next();
					content.put(key, entry.get(key));
				}
			}
			if (content.optBoolean("st")) {
				add(content, entry.getLong("id") * 10, null);
				continue;
			}
			JSONArray days = entry.has("days") ? entry.getJSONArray("days") : new JSONArray().put(entry.getInt("day"));
			LocalTime start = LocalTime.parse(entry.getString("start"));
			for (int j = 0; j < days.length(); j++) {
				int day = days.getInt(j);
				LocalDate date = today.plusDays(day + (start.isBefore(DAY_START) ? 1 : 0));
				JSONObject broadcast = add(content, entry.getLong("id") * 10 + day + 1, ZonedDateTime.of(date, start, zone).toEpochSecond());
				if (content.has("episode")) {
					broadcast.put("C", content.getInt("episode") + j);
				}
				if (!entry.has("days")) {
					repeatGroup.put(broadcast, group);
				}
			}
		}
		broadcasts.sort(BY_START);
		Map<Integer, JSONObject> lastOnChannel = new HashMap<>();
		for (JSONObject broadcast : broadcasts) {
			if (!broadcast.has("startTime")) {
				continue;
			}
			JSONObject before = lastOnChannel.put(broadcast.getInt("n"), broadcast);
			if (before != null) {
				before.put("y", broadcast.getLong("id")).put("z", broadcast.getLong("startTime")).put("A", broadcast.getString("title"));
			}
			JSONArray repeats = new JSONArray();
			JSONArray episodes = new JSONArray();
			for (JSONObject other : broadcasts) {
				if (!other.has("startTime") || other.getLong("startTime") <= broadcast.getLong("startTime")) {
					continue;
				}
				if (repeatGroup.containsKey(broadcast) && repeatGroup.get(broadcast).equals(repeatGroup.get(other))) {
					repeats.put(subBroadcast(other));
				} else if (broadcast.has("C") && other.has("C") && broadcast.getString("title").equals(other.getString("title"))) {
					episodes.put(subBroadcast(other));
				}
			}
			if (repeats.length() > 0) {
				broadcast.put("I", repeats).put("s", true);
			}
			if (episodes.length() > 0) {
				broadcast.put("J", episodes);
			}
		}
	}

	private JSONObject add(JSONObject content, long id, Long startTime) throws JSONException {
		JSONObject broadcast = new JSONObject().put("id", id);
		for (Iterator<String> keys = content.keys(); keys.hasNext(); ) {
			String key = keys.next();
			String wireKey = key;
			for (String[] pair : WIRE_KEYS) {
				if (pair[0].equals(key)) {
					wireKey = pair[1];
				}
			}
			switch (key) {
				case "id": case "day": case "days": case "start": case "repeatOf":
					break;
				case "image":
					broadcast.put("l", imageBase + content.getString(key)).put("w", imageBase + content.getString(key));
					break;
				case "gallery":
					galleries.put(id, content.getJSONArray(key));
					broadcast.put("x", true);
					break;
				default:
					broadcast.put(wireKey, content.get(key));
			}
		}
		if (startTime != null) {
			broadcast.put("startTime", (long) startTime);
		}
		broadcasts.add(broadcast);
		broadcastById.put(id, broadcast);
		return broadcast;
	}

	private static JSONObject subBroadcast(JSONObject broadcast) throws JSONException {
		return new JSONObject().put("a", broadcast.getLong("id")).put("b", broadcast.getLong("startTime")).put("c", broadcast.getInt("n"))
				.put("d", broadcast.opt("E")).put("e", broadcast.getInt("duration"));
	}

	// ******************************************************************************************
	// HTTP
	// ******************************************************************************************

	private void handle(HttpExchange exchange) throws IOException {
		try {
			Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
			params.putAll(parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith("/images/")) {
				image(exchange, path.substring("/images/".length()));
				return;
			}
			if (PAGES.containsKey(path)) {
				send(exchange, 200, "text/html; charset=utf-8", PAGES.get(path).getBytes(StandardCharsets.UTF_8));
				return;
			}
			Object answer;
			synchronized (this) {
				switch (path) {
					case "/": answer = broadcastRequest(params); break;
					case "/appdata": answer = appData(); break;
					case "/login": answer = login(params); break;
					case "/logout": answer = logout(exchange); break;
					case "/register": answer = register(params); break;
					case "/usersettings": answer = userSettings(exchange, params); break;
					case "/preselection": answer = new JSONObject().put("searchtypes", data.getJSONArray("preselection")); break;
					case "/remember": answer = remember(exchange, params); break;
					case "/coupon": answer = coupon(params); break;
					case "/subscription": answer = subscription(params); break;
					case "/broadcastimages": answer = gallery(params); break;
					case "/api/putOrganizerMessage.json": answer = organizerMessage(params); break;
					default: throw new Failure(404, "Unbekannte Adresse " + path);
				}
			}
			send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
		} catch (Failure failure) {
			send(exchange, failure.status, "application/json; charset=utf-8", failed(failure.getMessage()).toString().getBytes(StandardCharsets.UTF_8));
		} catch (JSONException | NumberFormatException e) {
			send(exchange, 400, "application/json; charset=utf-8", failed("Fehlerhafte Anfrage: " + e.getMessage()).toString().getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			send(exchange, 500, "application/json; charset=utf-8", failed(String.valueOf(e)).toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> parseForm(String form) {
		Map<String, String> params = new HashMap<>();
		if (form != null && !form.isEmpty()) {
			for (String pair : form.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return params;
	}

	/** A request that gets the error shape of its endpoint, with this HTTP status. */
	private static final class Failure extends Exception {
		final int status;

		Failure(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	private static JSONObject failed(String message) {
		try {
			return new JSONObject().put("state", "failed").put("msg", message);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static JSONObject okay(String message) throws JSONException {
		return new JSONObject().put("state", "okay").put("msg", message);
	}

	/** the JSON object in parameter "data" */
	private static JSONObject dataParam(Map<String, String> params) throws Failure {
		String value = params.get("data");
		if (value == null || value.isEmpty()) {
			throw new Failure(400, "Parameter data fehlt");
		}
		try {
			return new JSONObject(value);
		} catch (JSONException e) {
			throw new Failure(400, "Parameter data ist kein JSON-Objekt");
		}
	}

	private static String required(JSONObject object, String key) throws Failure {
		String value = object.optString(key);
		if (value.isEmpty()) {
			throw new Failure(400, "Angabe " + key + " fehlt");
		}
		return value;
	}

	private void image(HttpExchange exchange, String name) throws IOException {
		Path file = Paths.get(IMAGE_DIR, name);
		if (!name.matches("[A-Za-z0-9_.-]+") || !Files.isRegularFile(file)) {
			send(exchange, 404, "application/json; charset=utf-8", failed("Kein Bild " + name).toString().getBytes(StandardCharsets.UTF_8));
			return;
		}
		send(exchange, 200, "image/png", Files.readAllBytes(file));
	}

	// ******************************************************************************************
	// app data, images
	// ******************************************************************************************

	private JSONObject appData() throws JSONException {
		JSONObject answer = new JSONObject(data.getJSONObject("appdata").toString()).put("imageServer", base).put("channelBasePath", "/images/").put("genreBasePath", "/images/");
		for (String key : sNullAppData) {
			answer.put(key, JSONObject.NULL);
		}
		return answer;
	}

	private JSONObject gallery(Map<String, String> params) throws Failure, JSONException {
		JSONObject request = dataParam(params);
		long id = Long.parseLong(required(request, "broadcastId"));
		if (!broadcastById.containsKey(id)) {
			throw new Failure(404, "Sendung " + id + " unbekannt");
		}
		JSONArray images = galleries.get(id);
		return new JSONObject().put("path", imageBase).put("images", images != null ? images : new JSONArray());
	}

	// ******************************************************************************************
	// users and sessions
	// ******************************************************************************************

	private JSONObject login(Map<String, String> params) throws JSONException {
		JSONObject request;
		try {
			request = dataParam(params);
		} catch (Failure failure) {
			return failed(failure.getMessage());
		}
		JSONObject user = users.get(request.optString("username"));
		if (user == null || !user.getString("password").equals(request.optString("password"))) {
			return failed("Benutzername oder Passwort ist falsch.");
		}
		String session = UUID.randomUUID().toString();
		sessions.put(session, new Object[] {user.getString("username"), Instant.now().getEpochSecond() + sessionLifetime});
		return new JSONObject().put("state", "okay").put("sessionName", sessionName).put("session", session).put("lifetime", sessionLifetime);
	}

	/** the user of the request's session cookie, or null; a used session lives on for its lifetime */
	private JSONObject sessionUser(HttpExchange exchange, boolean end) {
		String cookies = exchange.getRequestHeaders().getFirst("Cookie");
		if (cookies == null) {
			return null;
		}
		for (String cookie : cookies.split(";")) {
			String[] pair = cookie.trim().split("=", 2);
			if (pair.length == 2 && pair[0].equals(sessionName)) {
				Object[] session = sessions.get(pair[1]);
				long now = Instant.now().getEpochSecond();
				if (session != null && (long) session[1] > now && !end) {
					session[1] = now + sessionLifetime;
					return users.get((String) session[0]);
				}
				sessions.remove(pair[1]);
			}
		}
		return null;
	}

	private JSONObject logout(HttpExchange exchange) throws JSONException {
		sessionUser(exchange, true);
		return okay("Abgemeldet.");
	}

	private JSONObject register(Map<String, String> params) throws JSONException {
		try {
			JSONObject request = dataParam(params);
			String username = required(request, "username");
			String password = required(request, "password");
			String email = required(request, "email");
			if (users.containsKey(username)) {
				return failed("Der Benutzername ist bereits vergeben.");
			}
			users.put(username, new JSONObject().put("username", username).put("password", password).put("email", email)
					.put("searchtypes", new JSONArray()).put("watchlist", new JSONArray()));
			return okay("Die Registrierung war erfolgreich.");
		} catch (Failure failure) {
			return failed(failure.getMessage());
		}
	}

	/**
	 * GET: the user's channel groups, watch list and profile. POST data may replace "searchtypes"
	 * and "watchlist" (broadcast ids) and change the "user" profile and password.
	 */
	private JSONObject userSettings(HttpExchange exchange, Map<String, String> params) throws JSONException {
		JSONObject user = sessionUser(exchange, false);
		if (user == null) {
			return failed("Die Sitzung ist ungültig.");
		}
		if (params.containsKey("data")) {
			try {
				JSONObject request = dataParam(params);
				JSONArray groups = request.has("searchtypes") ? request.getJSONArray("searchtypes") : user.getJSONArray("searchtypes");
				for (int i = 0; i < groups.length(); i++) {
					groups.getJSONObject(i).getInt("id");
					groups.getJSONObject(i).getString("name");
				}
				JSONArray ids = request.has("watchlist") ? request.getJSONArray("watchlist") : user.getJSONArray("watchlist");
				JSONArray known = new JSONArray();
				for (int i = 0; i < ids.length() && known.length() < watchItemLimit; i++) {
					if (broadcastById.containsKey(ids.getLong(i))) {
						known.put(ids.getLong(i));
					}
				}
				JSONObject profile = request.has("user") ? request.getJSONObject("user") : new JSONObject();
				user.put("searchtypes", groups).put("watchlist", known);
				for (String key : PROFILE_KEYS) {
					if (!key.equals("username") && profile.has(key)) {
						user.put(key, profile.getString(key));
					}
				}
				if (!profile.optString("password").isEmpty() && profile.optString("password").equals(profile.optString("passwordRepeat"))) {
					user.put("password", profile.getString("password"));
				}
			} catch (Failure | JSONException e) {
				return failed("Die Einstellungen sind fehlerhaft: " + e.getMessage());
			}
		}
		JSONObject profile = new JSONObject();
		for (String key : PROFILE_KEYS) {
			if (user.has(key)) {
				profile.put(key, user.getString(key));
			}
		}
		return new JSONObject().put("searchtypes", user.getJSONArray("searchtypes")).put("watchlist", watchList(user)).put("user", profile);
	}

	private JSONArray watchList(JSONObject user) throws JSONException {
		JSONArray ids = user.getJSONArray("watchlist");
		JSONArray items = new JSONArray();
		for (int i = 0; i < ids.length(); i++) {
			JSONObject broadcast = broadcastById.get(ids.getLong(i));
			if (broadcast == null) {
				continue;
			}
			JSONObject item = new JSONObject().put("id", broadcast.getLong("id")).put("title", broadcast.getString("title"))
					.put("startTime", broadcast.optLong("startTime")).put("duration", broadcast.optInt("duration"))
					.put("channelId", broadcast.getInt("n")).put("channelName", channelNames.get(broadcast.getInt("n")))
					.put("st", broadcast.optBoolean("st"));
			if (broadcast.has("w")) {
				item.put("imageUrl", broadcast.getString("w"));
			}
			items.put(item);
		}
		return items;
	}

	/** data {"action":"add"|"remove","broadcast":"<id>"} changes the session user's watch list */
	private JSONObject remember(HttpExchange exchange, Map<String, String> params) throws JSONException {
		JSONObject user = sessionUser(exchange, false);
		if (user == null) {
			return failed("Bitte melden Sie sich an.");
		}
		long id;
		String action;
		try {
			JSONObject request = dataParam(params);
			action = required(request, "action");
			id = Long.parseLong(required(request, "broadcast"));
		} catch (Failure | NumberFormatException e) {
			return failed(e instanceof Failure ? e.getMessage() : "Ungültige Sendungs-Id");
		}
		if (!broadcastById.containsKey(id)) {
			return failed("Diese Sendung ist unbekannt.");
		}
		JSONArray ids = user.getJSONArray("watchlist");
		int index = -1;
		for (int i = 0; i < ids.length(); i++) {
			if (ids.getLong(i) == id) {
				index = i;
			}
		}
		String message;
		if ("add".equals(action)) {
			if (index < 0 && ids.length() >= watchItemLimit) {
				return failed("Ihr Merkzettel ist voll.");
			}
			if (index < 0) {
				ids.put(id);
			}
			message = "Die Sendung wurde gemerkt.";
		} else if ("remove".equals(action)) {
			if (index >= 0) {
				ids.remove(index);
			}
			message = "Die Sendung wurde entfernt.";
		} else {
			return failed("Unbekannte Aktion " + action);
		}
		return okay(message).put("watchlist", watchList(user));
	}

	private static JSONArray coupon(Map<String, String> params) {
		String code = params.get("cnr");
		return new JSONArray().put(false).put(code == null || code.isEmpty() ? "Bitte geben Sie einen Gutscheincode ein." : "Dieser Gutschein ist ungültig.");
	}

	private static JSONObject subscription(Map<String, String> params) {
		String number = params.get("snr");
		return failed(number == null || number.isEmpty() ? "Bitte geben Sie Ihre Abonnentennummer ein." : "Diese Abonnentennummer ist unbekannt.");
	}

	/** params {"action":"add"|"remove"|"clear","token":…,"times":[…]}: the alert times kept for a device token */
	private JSONObject organizerMessage(Map<String, String> params) throws Failure, JSONException {
		if (params.get("params") == null || params.get("checksum") == null || params.get("checksum").isEmpty()) {
			throw new Failure(400, "Parameter params oder checksum fehlt");
		}
		JSONObject request = new JSONObject(params.get("params"));
		String token = required(request, "token");
		String action = required(request, "action");
		Set<Integer> times = alertTimes.computeIfAbsent(token, key -> new TreeSet<>());
		if ("clear".equals(action)) {
			times.clear();
		} else if ("add".equals(action) || "remove".equals(action)) {
			JSONArray given = request.getJSONArray("times");
			for (int i = 0; i < given.length(); i++) {
				if ("add".equals(action)) {
					times.add(given.getInt(i));
				} else {
					times.remove(given.getInt(i));
				}
			}
		} else {
			throw new Failure(400, "Unbekannte Aktion " + action);
		}
		return new JSONObject().put("state", "ok");
	}

	// ******************************************************************************************
	// broadcasts (the README's broadcast protocol)
	// ******************************************************************************************

	private JSONObject broadcastRequest(Map<String, String> params) throws Failure, JSONException {
		JSONObject request = dataParam(params);
		int type = request.optInt("type");
		List<JSONObject> result = new ArrayList<>();
		switch (type) {
			case 1: case 6: {
				Set<Integer> channels = channels(request);
				long from = number(request, "from"), to = number(request, "to");
				int genre = type == 6 ? (int) number(request, "genre") : 0;
				for (JSONObject b : broadcasts) {
					if (channels.contains(b.getInt("n")) && (b.has("startTime") ? start(b) < to && end(b) > from : type == 1)
							&& (type == 1 || hasGenre(b, genre))) {
						result.add(b);
					}
				}
				break;
			}
			case 2: {
				Set<Integer> channels = channels(request);
				long time = number(request, "time");
				Map<Integer, Integer> count = new HashMap<>();
				for (JSONObject b : broadcasts) {
					if (b.has("startTime") && channels.contains(b.getInt("n")) && end(b) > time && count.merge(b.getInt("n"), 1, Integer::sum) <= 2) {
						result.add(b);
					}
				}
				break;
			}
			case 3: {
				JSONObject b = broadcastById.get(number(request, "id"));
				if (b != null) {
					result.add(b);
				}
				break;
			}
			case 4: {
				long from = number(request, "from"), to = number(request, "to");
				for (JSONObject b : broadcasts) {
					if (b.optBoolean("L") && b.has("startTime") && start(b) >= from && start(b) < to) {
						result.add(b);
					}
				}
				break;
			}
			case 5: {
				JSONArray ids = request.optJSONArray("ids");
				if (ids == null) {
					throw new Failure(400, "Angabe ids fehlt");
				}
				Set<Long> wanted = new HashSet<>();
				for (int i = 0; i < ids.length(); i++) {
					wanted.add(ids.getLong(i));
				}
				for (JSONObject b : broadcasts) {
					if (wanted.contains(b.getLong("id"))) {
						result.add(b);
					}
				}
				break;
			}
			case 7: {
				Set<Integer> channels = channels(request);
				long from = number(request, "from");
				String[][] fields = {{"title", "title"}, {"text", "o"}, {"person", "r", "q"}, {"all", "title", "o", "r", "q"}};
				boolean any = false;
				for (String[] field : fields) {
					any |= !request.optString(field[0]).trim().isEmpty();
				}
				if (!any) {
					throw new Failure(400, "Kein Suchbegriff angegeben");
				}
				for (JSONObject b : broadcasts) {
					if (channels.contains(b.getInt("n")) && (!b.has("startTime") || end(b) > from) && matches(b, request, fields)) {
						result.add(b);
					}
				}
				break;
			}
			case 8: {
				Set<Integer> channels = channels(request);
				JSONObject original = broadcastById.get(number(request, "id"));
				if (original == null) {
					throw new Failure(400, "Sendung unbekannt");
				}
				for (JSONObject b : broadcasts) {
					if (b != original && channels.contains(b.getInt("n")) && b.has("startTime") && original.has("startTime")
							&& start(b) > start(original) && b.optString("title").equals(original.optString("title"))) {
						result.add(b);
					}
				}
				break;
			}
			default:
				throw new Failure(400, "Unbekannter Anfragetyp " + request.opt("type"));
		}
		return new JSONObject().put("broadcasts", new JSONArray(result));
	}

	private static long number(JSONObject request, String key) throws Failure {
		if (!request.has(key)) {
			throw new Failure(400, "Angabe " + key + " fehlt");
		}
		try {
			return request.getLong(key);
		} catch (JSONException e) {
			throw new Failure(400, "Angabe " + key + " ist keine Zahl");
		}
	}

	private static Set<Integer> channels(JSONObject request) throws Failure, JSONException {
		JSONArray channels = request.optJSONArray("channels");
		if (channels == null) {
			throw new Failure(400, "Angabe channels fehlt");
		}
		Set<Integer> set = new HashSet<>();
		for (int i = 0; i < channels.length(); i++) {
			set.add(channels.getInt(i));
		}
		return set;
	}

	private static long start(JSONObject broadcast) {
		return broadcast.optLong("startTime");
	}

	private static long end(JSONObject broadcast) {
		return broadcast.optLong("startTime") + broadcast.optLong("duration") * 60;
	}

	private static boolean hasGenre(JSONObject broadcast, int genre) {
		JSONArray genres = broadcast.optJSONArray("m");
		for (int i = 0; genres != null && i < genres.length(); i++) {
			if (genres.optInt(i) == genre) {
				return true;
			}
		}
		return false;
	}

	/** each word of each given search field occurs, ignoring case, in one of the field's keys */
	private static boolean matches(JSONObject broadcast, JSONObject request, String[][] fields) {
		for (String[] field : fields) {
			for (String word : request.optString(field[0]).toLowerCase(Locale.GERMAN).split(" ")) {
				if (word.isEmpty()) {
					continue;
				}
				boolean found = false;
				for (int i = 1; i < field.length; i++) {
					found |= broadcast.optString(field[i]).toLowerCase(Locale.GERMAN).contains(word);
				}
				if (!found) {
					return false;
				}
			}
		}
		return true;
	}
}
