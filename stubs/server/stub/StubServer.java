/*
 * One process-wide server keeps its routes in a map keyed by path without the leading slash and
 * serves them on the JDK HttpServer. Handlers run under the instance lock and answer from a JSON
 * state that start and reset reload, while routes stay as set until stop. Unlike a real service
 * nothing outlives the process, and any handler exception other than Fail becomes a 500 carrying
 * its text.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the outside servers the app calls (game-center OAuth and API, the Sina Weibo API, the
 * analytics upload, the alipay and Sina register pages). It is not the real service: it keeps its
 * state in memory, seeded from stub-data.json beside it, and computes each answer from the request
 * and that state. Tests and the start command run it in-process on 127.0.0.1:18765.
 */
public class StubServer
{
	public static final int PORT = 18765;

	/** An error answer: the status and the body text. */
	public static class Fail extends Exception
	{
		final int status;

		public Fail(int status, String message)
		{
			super(message);
			this.status = status;
		}
	}

	/** One request, with the query and form fields merged into params. */
	public static class Req
	{
		public String method;
		public String path;
		public Map<String, String> params = new HashMap<String, String>();
		public Map<String, String> headers = new HashMap<String, String>();
		public byte[] body;

		public String param(String name)
		{
			return params.get(name);
		}
	}

	public interface Route
	{
		Object handle(Req q) throws Exception;
	}

	private static StubServer sInstance;

	private final HttpServer mServer;
	private final Map<String, Route> mRoutes = new HashMap<String, Route>();
	private JSONObject mState;

	private StubServer() throws Exception
	{
		reset();
		registerAnalytics();
		registerCore();
		registerSina();
		registerDashboard();
		registerLeaderboard();
		registerPayment();
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		mServer.createContext("/", this::serve);
		mServer.start();
	}

	/** Starts the server, or returns the running one, with its state seeded afresh. */
	public static synchronized StubServer start() throws Exception
	{
		if (sInstance == null)
		{
			sInstance = new StubServer();
		}
		sInstance.reset();
		return sInstance;
	}

	public static synchronized StubServer get()
	{
		return sInstance;
	}

	public static synchronized void stop()
	{
		if (sInstance != null)
		{
			sInstance.mServer.stop(0);
			sInstance = null;
		}
	}

	public synchronized void reset() throws Exception
	{
		try (InputStream in = StubServer.class.getResourceAsStream("/stub/stub-data.json"))
		{
			mState = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	public synchronized JSONObject state()
	{
		return mState;
	}

	/** Sets the route of the path; returns the one it replaces. */
	public Route route(String path, Route r)
	{
		return mRoutes.put(path, r);
	}

	private void serve(HttpExchange ex) throws java.io.IOException
	{
		int status = 200;
		String type = "text/plain; charset=utf-8";
		byte[] out;
		try
		{
			Req q = new Req();
			q.method = ex.getRequestMethod();
			q.path = ex.getRequestURI().getPath().substring(1);
			q.body = ex.getRequestBody().readAllBytes();
			for (Map.Entry<String, java.util.List<String>> h : ex.getRequestHeaders().entrySet())
			{
				q.headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
			}
			parseForm(ex.getRequestURI().getRawQuery(), q.params);
			String ct = q.headers.get("content-type");
			if (ct != null && ct.startsWith("application/x-www-form-urlencoded"))
			{
				parseForm(new String(q.body, StandardCharsets.UTF_8), q.params);
			}
			Route r = mRoutes.get(q.path);
			if (r == null)
			{
				throw new Fail(404, "no such path: " + q.path);
			}
			Object result;
			synchronized (this)
			{
				result = r.handle(q);
			}
			if (result instanceof JSONObject || result instanceof JSONArray)
			{
				type = "application/json; charset=utf-8";
			}
			else if (result instanceof String && ((String) result).startsWith("<"))
			{
				type = "text/html; charset=utf-8";
			}
			else if (result instanceof byte[])
			{
				type = "image/png";
			}
			out = result instanceof byte[] ? (byte[]) result : String.valueOf(result).getBytes(StandardCharsets.UTF_8);
		}
		catch (Fail f)
		{
			status = f.status;
			out = f.getMessage().getBytes(StandardCharsets.UTF_8);
		}
		catch (Exception e)
		{
			status = 500;
			out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		try (OutputStream os = ex.getResponseBody())
		{
			os.write(out);
		}
	}

	private static void parseForm(String s, Map<String, String> into)
	{
		if (s == null || s.isEmpty())
		{
			return;
		}
		for (String pair : s.split("&"))
		{
			int i = pair.indexOf('=');
			String k = i < 0 ? pair : pair.substring(0, i);
			String v = i < 0 ? "" : pair.substring(i + 1);
			into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	// ---- analytics routes ----

	/** Every JSON line the analytics upload received, oldest first. */
	public static final java.util.List<String> ANALYTICS_LINES =
			java.util.Collections.synchronizedList(new java.util.ArrayList<String>());
	private static volatile boolean sAnalyticsFail;

	/** Test-only: while set, the upload keeps the lines but answers 500, as a failing server would. */
	public static void setAnalyticsFail(boolean fail)
	{
		sAnalyticsFail = fail;
	}

	private void registerAnalytics()
	{
		// The body is a gzip stream of JSON lines (one row of the agent's event_logs each).
		route("analytics/upload", q -> {
			// read before the lines are kept: a test that sees them may switch the flag at once
			boolean fail = sAnalyticsFail;
			String text = new String(new java.util.zip.GZIPInputStream(new java.io.ByteArrayInputStream(q.body))
					.readAllBytes(), StandardCharsets.UTF_8);
			for (String line : text.split("\n"))
			{
				if (!line.isEmpty())
				{
					ANALYTICS_LINES.add(line);
				}
			}
			if (fail)
			{
				throw new Fail(500, "analytics upload failed");
			}
			return "OK";
		});
	}

	// ---- end of analytics routes ----

	// ---- core routes ----

	private JSONObject core() throws Exception
	{
		return mState.getJSONObject("core");
	}

	static boolean contains(JSONArray a, String value)
	{
		for (int i = 0; i < a.length(); i++)
		{
			if (a.optString(i).equals(value))
			{
				return true;
			}
		}
		return false;
	}

	static java.util.List<String> names(JSONObject o)
	{
		java.util.List<String> list = new java.util.ArrayList<String>();
		for (java.util.Iterator<String> it = o.keys(); it.hasNext();)
		{
			list.add(it.next());
		}
		return list;
	}

	/** The values of an OAuth Authorization header, or an empty map. */
	static Map<String, String> oauthHeader(Req q)
	{
		Map<String, String> m = new HashMap<String, String>();
		String h = q.headers.get("authorization");
		if (h != null && h.startsWith("OAuth "))
		{
			java.util.regex.Matcher mt = java.util.regex.Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(h);
			while (mt.find())
			{
				m.put(mt.group(1), URLDecoder.decode(mt.group(2), StandardCharsets.UTF_8));
			}
		}
		return m;
	}

	/** Loose check of a signed OAuth call: our consumer key and a signature are present. */
	private Map<String, String> signed(Req q) throws Exception
	{
		// Only presence is tested: the signature value, timestamp and nonce are never checked,
		// whereas an OAuth 1.0 provider recomputes the signature from the consumer and token
		// secrets and rejects replayed requests.
		Map<String, String> h = oauthHeader(q);
		if (!core().getString("consumer_key").equals(h.get("oauth_consumer_key")) || h.get("oauth_signature") == null)
		{
			throw new Fail(401, "bad oauth signature");
		}
		return h;
	}

	private static String newToken(String prefix)
	{
		return prefix + java.util.UUID.randomUUID().toString().replace("-", "").substring(0, 16);
	}

	JSONObject playerById(String id) throws Exception
	{
		JSONArray players = core().getJSONArray("players");
		for (int i = 0; i < players.length(); i++)
		{
			if (players.getJSONObject(i).getString("id").equals(id))
			{
				return players.getJSONObject(i);
			}
		}
		return null;
	}

	/** The player whose access token the call carries; 401 without a live session. */
	JSONObject currentPlayer(Req q) throws Exception
	{
		JSONObject session = core().getJSONObject("sessions").optJSONObject(String.valueOf(oauthHeader(q).get("oauth_token")));
		if (session == null)
		{
			throw new Fail(401, "not logged in");
		}
		return playerById(session.getString("player"));
	}

	/** A player as others may see it: the public fields only. */
	static JSONObject publicPlayer(JSONObject p) throws Exception
	{
		JSONObject o = new JSONObject();
		for (String k : new String[] {"id", "nickname", "avatarUrl", "level", "points", "message"})
		{
			o.put(k, p.opt(k));
		}
		o.put("isSinaBinded", p.has("sina_id"));
		return o;
	}

	private JSONObject newPlayer(String nickname) throws Exception
	{
		JSONArray players = core().getJSONArray("players");
		JSONObject p = new JSONObject().put("id", "p" + (players.length() + 1)).put("nickname", nickname)
				.put("level", 1).put("points", 0).put("message", "");
		players.put(p);
		return p;
	}

	/**
	 * The player logging in: by the Sina account when sina_id is sent, else by the device; an unknown
	 * device gets a new guest player. core.devices maps device ids to players; its seeded id is the
	 * one DGCInternal.getDeviceId() makes under Robolectric, so tests log in as p1.
	 */
	private JSONObject loginPlayer(Req q) throws Exception
	{
		String sinaId = q.param("sina_id");
		if (sinaId != null && !sinaId.isEmpty())
		{
			JSONArray players = core().getJSONArray("players");
			for (int i = 0; i < players.length(); i++)
			{
				if (sinaId.equals(players.getJSONObject(i).optString("sina_id")))
				{
					return players.getJSONObject(i);
				}
			}
			// binding: an unbound device player takes the account
			JSONObject mine = playerById(core().getJSONObject("devices").optString(String.valueOf(q.param("device_identifier"))));
			if (mine != null && !mine.has("sina_id"))
			{
				return mine.put("sina_id", sinaId);
			}
			return newPlayer(q.param("sina_screen_name")).put("sina_id", sinaId);
		}
		String device = q.param("device_identifier");
		if (device == null || device.isEmpty())
		{
			throw new Fail(400, "no device_identifier");
		}
		if (contains(core().getJSONArray("blocked_devices"), device))
		{
			throw new Fail(403, "该设备已被停用");
		}
		JSONObject devices = core().getJSONObject("devices");
		if (!devices.has(device))
		{
			devices.put(device, newPlayer("游客" + (core().getJSONArray("players").length() + 1)).getString("id"));
		}
		return playerById(devices.getString(device));
	}

	private void registerCore()
	{
		route("oauth/request_token", q -> {
			signed(q);
			String token = newToken("rt");
			String secret = newToken("rs");
			core().getJSONObject("request_tokens").put(token, new JSONObject().put("secret", secret));
			return "oauth_token=" + token + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true";
		});
		route("oauth/authenticate", q -> {
			JSONObject rt = core().getJSONObject("request_tokens").optJSONObject(String.valueOf(q.param("oauth_token")));
			if (rt == null)
			{
				throw new Fail(401, "unknown request token");
			}
			JSONObject p = loginPlayer(q);
			String verifier = newToken("v");
			rt.put("player", p.getString("id")).put("verifier", verifier).put("device", q.param("device_identifier"))
					.put("channel", q.param("channel_id"));
			return "oauth_token=" + q.param("oauth_token") + "&oauth_verifier=" + verifier;
		});
		route("oauth/access_token", q -> {
			Map<String, String> h = signed(q);
			JSONObject rt = core().getJSONObject("request_tokens").optJSONObject(String.valueOf(h.get("oauth_token")));
			if (rt == null || !rt.has("verifier") || !rt.getString("verifier").equals(h.get("oauth_verifier")))
			{
				throw new Fail(401, "request token not authorized");
			}
			core().getJSONObject("request_tokens").remove(h.get("oauth_token"));
			String token = newToken("at");
			String secret = newToken("as");
			core().getJSONObject("sessions").put(token, rt.put("secret", secret));
			return "oauth_token=" + token + "&oauth_token_secret=" + secret;
		});
		// OAuthRequest.requestLogout goes to the API server
		route("api/oauth/unauthenticate", q -> {
			JSONObject sessions = core().getJSONObject("sessions");
			int ended = 0;
			for (String token : names(sessions))
			{
				JSONObject s = sessions.getJSONObject(token);
				if (s.optString("device").equals(q.param("device_identifier"))
						&& s.optString("verifier").equals(q.param("login_verifier")))
				{
					sessions.remove(token);
					ended++;
				}
			}
			return new JSONObject().put("ended", ended);
		});
		route("api/players/current", q -> publicPlayer(currentPlayer(q)));
		route("api/players/current/security", q -> new JSONObject().put("phone", currentPlayer(q).optString("phone")));
		route("api/players/current/sina", q -> {
			JSONObject u = sinaUser(currentPlayer(q).optString("sina_id"));
			return u == null ? new JSONObject() : new JSONObject().put("sinaToken", u.getString("token"))
					.put("sinaSecret", u.getString("secret"));
		});
		route("api/games/current", q -> core().getJSONObject("game"));
		route("api/games/current/update", q -> core().getJSONObject("update"));
		route("api/payment_methods", q -> core().getJSONArray("payment_methods"));
		// the GFan order callback: OK once for each order the server knows
		route("api/paymentcallback/fromsdk", q -> {
			JSONArray orders = core().getJSONArray("orders");
			for (int i = 0; i < orders.length(); i++)
			{
				if (orders.getJSONObject(i).getString("id").equals(q.param("order_id")))
				{
					orders.getJSONObject(i).put("confirmed", true);
					return "OK";
				}
			}
			core().getJSONArray("unknown_callbacks").put(q.param("order_id"));
			return "UNKNOWN ORDER";
		});
	}

	// ---- end of core routes ----

	// ---- sina routes ----

	/** The Sina user with this id, screen name or account name. */
	JSONObject sinaUser(String id) throws Exception
	{
		JSONArray users = mState.getJSONObject("sina").getJSONArray("users");
		for (int i = 0; i < users.length(); i++)
		{
			JSONObject u = users.getJSONObject(i);
			if (u.getString("id").equals(id) || u.getString("screen_name").equals(id) || u.optString("name").equals(id))
			{
				return u;
			}
		}
		return null;
	}

	/** The Sina user whose token signs the call (or is sent as sina_token). */
	private JSONObject sinaCaller(Req q) throws Exception
	{
		String token = q.param("sina_token") != null ? q.param("sina_token") : oauthHeader(q).get("oauth_token");
		JSONArray users = mState.getJSONObject("sina").getJSONArray("users");
		for (int i = 0; i < users.length(); i++)
		{
			if (users.getJSONObject(i).optString("token").equals(token))
			{
				return users.getJSONObject(i);
			}
		}
		throw new Fail(401, "invalid sina token");
	}

	private static JSONObject sinaPublic(JSONObject u) throws Exception
	{
		return new JSONObject().put("id", u.getString("id")).put("screen_name", u.getString("screen_name"))
				.put("name", u.getString("name")).put("profile_image_url", u.optString("profile_image_url"));
	}

	/** A form page of the Sina stand-in. */
	private static String sinaPage(String body)
	{
		return "<html><head><meta charset=\"utf-8\"><title>新浪微博注册</title></head><body>" + body + "</body></html>";
	}

	private void registerSina()
	{
		// xAuth login with the account name and password
		route("sina/oauth/access_token", q -> {
			signed(q);
			JSONObject u = sinaUser(String.valueOf(q.param("x_auth_username")));
			if (u == null || !u.has("password") || !u.getString("password").equals(q.param("x_auth_password")))
			{
				throw new Fail(401, "用户名或密码错误");
			}
			return new JSONObject().put("token", u.getString("token")).put("secret", u.getString("secret"))
					.put("user", sinaPublic(u).put("gender", u.optString("gender")));
		});
		// the register page (GET) and its form (POST): a new account with its own token
		route("sina/register", q -> {
			if (!"POST".equals(q.method))
			{
				return sinaPage("<form method=\"post\" action=\"register\">账号 <input name=\"name\"> 昵称 <input name=\"screen_name\"> "
						+ "密码 <input name=\"password\" type=\"password\"> <input type=\"submit\" value=\"注册\"></form>");
			}
			String name = q.param("name");
			String screenName = q.param("screen_name");
			if (name == null || name.isEmpty() || screenName == null || screenName.isEmpty() || q.param("password") == null
					|| sinaUser(name) != null || sinaUser(screenName) != null)
			{
				return sinaPage("账号或昵称无效或已被注册");
			}
			JSONArray users = mState.getJSONObject("sina").getJSONArray("users");
			users.put(new JSONObject().put("id", "r" + (users.length() + 1)).put("name", name).put("screen_name", screenName)
					.put("password", q.param("password")).put("token", newToken("st")).put("secret", newToken("ss"))
					.put("following", new JSONArray()).put("statuses", new JSONArray()));
			return sinaPage("注册成功，请返回登录");
		});
		route("sina/friends/ids", q -> new JSONObject().put("ids", sinaCaller(q).getJSONArray("following")));
		route("sina/statuses/friends", q -> {
			JSONArray following = sinaCaller(q).getJSONArray("following");
			int start = Integer.parseInt(q.params.getOrDefault("start", "-1"));
			int from = start <= 0 ? 0 : start - 1;
			int count = Integer.parseInt(q.params.getOrDefault("count", "20"));
			JSONArray page = new JSONArray();
			for (int i = from; i < following.length() && i < from + count; i++)
			{
				page.put(sinaPublic(sinaUser(following.getString(i))));
			}
			return new JSONObject().put("users", page).put("total_number", following.length());
		});
		route("sina/friendships/create", q -> {
			JSONObject me = sinaCaller(q);
			JSONObject target = sinaUser(String.valueOf(q.param("screen_name")));
			if (target == null)
			{
				throw new Fail(404, "no such user");
			}
			if (!contains(me.getJSONArray("following"), target.getString("id")))
			{
				me.getJSONArray("following").put(target.getString("id"));
			}
			return sinaPublic(target);
		});
		route("sina/statuses/update", q -> {
			JSONObject me = sinaCaller(q);
			String text = q.param("status");
			if (text == null || text.isEmpty())
			{
				throw new Fail(400, "empty status");
			}
			JSONObject status = new JSONObject().put("id", me.getJSONArray("statuses").length() + 1).put("text", text);
			me.getJSONArray("statuses").put(status);
			return status;
		});
		// game center: the players among the Sina user's followings become friends of its player
		route("api/sina/import", q -> {
			JSONObject me = sinaCaller(q);
			JSONArray players = core().getJSONArray("players");
			JSONObject mine = null;
			for (int i = 0; i < players.length(); i++)
			{
				if (me.getString("id").equals(players.getJSONObject(i).optString("sina_id")))
				{
					mine = players.getJSONObject(i);
				}
			}
			if (mine == null)
			{
				throw new Fail(404, "sina account not bound");
			}
			JSONArray friends = mine.optJSONArray("friends") == null ? new JSONArray() : mine.getJSONArray("friends");
			mine.put("friends", friends);
			int imported = 0;
			for (int i = 0; i < players.length(); i++)
			{
				JSONObject p = players.getJSONObject(i);
				if (p != mine && contains(me.getJSONArray("following"), p.optString("sina_id"))
						&& !contains(friends, p.getString("id")))
				{
					friends.put(p.getString("id"));
					imported++;
				}
			}
			return new JSONObject().put("imported", imported);
		});
	}

	// ---- end of sina routes ----

	// ---- dashboard routes ----

	/**
	 * Friends, followers, search, follow and unfollow, profile and security changes, achievements,
	 * play records and challenge modes and desks. Whom a player follows is the "friends" list of its
	 * record; a record without one starts from "follows" in state "dashboard". That key also holds
	 * "players" (more players, with city, birth_year and gender for the search), "achievements" with
	 * "progress" (player id to achievement id to percentage), "play_records" (by player id), "modes"
	 * (by game id), "factor" and "page_size".
	 */
	private void registerDashboard()
	{
		route("api/players/friends", q -> dashPage(q, dashFollows(q.param("id"))));
		route("api/players/followers", q -> {
			JSONArray followers = new JSONArray();
			for (JSONObject p : dashPlayers())
			{
				if (contains(dashFollows(p.getString("id")), q.param("id")))
				{
					followers.put(p.getString("id"));
				}
			}
			return dashPage(q, followers);
		});
		route("api/players/search", q -> {
			java.util.List<JSONObject> found = new java.util.ArrayList<JSONObject>();
			String me = currentPlayer(q).getString("id");
			String gender = q.param("gender");
			for (JSONObject p : dashPlayers())
			{
				if (!p.getString("id").equals(me)
						&& (q.param("name") == null || p.getString("nickname").contains(q.param("name")))
						&& (q.param("city") == null || q.param("city").equals(p.optString("city")))
						&& (gender == null || "-1".equals(gender) || gender.equals(p.optString("gender")))
						&& (q.param("age") == null || (p.has("birth_year") && dashInRange(
								java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - p.getInt("birth_year"), q.param("age")))))
				{
					found.add(p);
				}
			}
			if (found.isEmpty())
			{
				return new JSONObject();
			}
			// Each search answers the next match in turn.
			int turn = dash().optInt("search_turn");
			dash().put("search_turn", turn + 1);
			return dashPlayer(q, found.get(turn % found.size()).getString("id"));
		});
		route("api/friendships/create", q -> {
			JSONArray follows = dashFollows(currentPlayer(q).getString("id"));
			JSONObject player = dashPlayer(q, q.param("id"));
			if (!contains(follows, q.param("id")))
			{
				follows.put(q.param("id"));
			}
			return player.put("isFriend", true);
		});
		route("api/friendships/destroy", q -> {
			JSONArray follows = dashFollows(currentPlayer(q).getString("id"));
			for (int i = 0; i < follows.length(); i++)
			{
				if (follows.getString(i).equals(q.param("id")))
				{
					follows.remove(i);
					return new JSONObject();
				}
			}
			throw new Fail(404, "not followed: " + q.param("id"));
		});
		route("api/account/profile", q -> {
			if (q.param("message") != null)
			{
				currentPlayer(q).put("message", q.param("message"));
			}
			return dashOptions(q);
		});
		route("api/account/security", q -> {
			if (q.param("password") == null || q.param("password").isEmpty())
			{
				throw new Fail(403, "密码错误");
			}
			if (q.param("cellphone") != null)
			{
				currentPlayer(q).put("phone", q.param("cellphone"));
			}
			return dashOptions(q);
		});
		route("api/achievements", q -> {
			JSONArray answer = new JSONArray();
			JSONArray achievements = dash().getJSONArray("achievements");
			JSONObject progress = dash().getJSONObject("progress").optJSONObject(String.valueOf(q.param("player_id")));
			for (int i = 0; i < achievements.length(); i++)
			{
				JSONObject a = achievements.getJSONObject(i);
				if (a.getString("game_id").equals(q.param("game_id")))
				{
					double done = progress == null ? 0 : progress.optDouble(a.getString("id"), 0);
					answer.put(new JSONObject().put("achievement", a).put("percentage", done));
				}
			}
			return answer;
		});
		route("api/play_records", q -> {
			JSONArray records = dash().getJSONObject("play_records").optJSONArray(String.valueOf(q.param("player_id")));
			return records == null ? new JSONArray() : records;
		});
		route("api/challenges/modes", q -> {
			JSONArray modes = dash().getJSONObject("modes").optJSONArray(String.valueOf(q.param("game_id")));
			return modes == null ? new JSONArray() : modes;
		});
		route("api/challenges/factors", q -> dash().getJSONObject("factor"));
	}

	private JSONObject dash() throws Exception
	{
		return mState.getJSONObject("dashboard");
	}

	/** The core players, then the dashboard's. */
	private java.util.List<JSONObject> dashPlayers() throws Exception
	{
		java.util.List<JSONObject> all = new java.util.ArrayList<JSONObject>();
		for (JSONArray players : new JSONArray[] {core().getJSONArray("players"), dash().getJSONArray("players")})
		{
			for (int i = 0; i < players.length(); i++)
			{
				all.add(players.getJSONObject(i));
			}
		}
		return all;
	}

	private JSONObject dashRecord(String id) throws Exception
	{
		for (JSONObject p : dashPlayers())
		{
			if (p.getString("id").equals(id))
			{
				return p;
			}
		}
		throw new Fail(404, "no such player: " + id);
	}

	/** The ids the player follows: its record's "friends", seeded from "follows". */
	private JSONArray dashFollows(String id) throws Exception
	{
		JSONObject p = dashRecord(id);
		if (!p.has("friends"))
		{
			JSONArray seed = dash().getJSONObject("follows").optJSONArray(id);
			p.put("friends", seed == null ? new JSONArray() : new JSONArray(seed.toString()));
		}
		return p.getJSONArray("friends");
	}

	/** "31-40" holds 31 to 40. */
	private static boolean dashInRange(int age, String range)
	{
		String[] ends = range.split("-");
		return age >= Integer.parseInt(ends[0]) && age <= Integer.parseInt(ends[1]);
	}

	/** One page of players: the cursor is the index of its first one; next_cursor -1 ends. */
	private JSONObject dashPage(Req q, JSONArray ids) throws Exception
	{
		int size = dash().getInt("page_size");
		int start = q.param("cursor") == null ? 0 : Integer.parseInt(q.param("cursor"));
		JSONArray page = new JSONArray();
		for (int i = start; i < Math.min(start + size, ids.length()); i++)
		{
			page.put(dashPlayer(q, ids.getString(i)));
		}
		int next = start + size < ids.length() ? start + size : -1;
		return new JSONObject().put("next_cursor", next).put("playerList", page);
	}

	/** The player as the caller sees it: isFriend tells if the caller follows it. */
	private JSONObject dashPlayer(Req q, String id) throws Exception
	{
		JSONObject player = publicPlayer(dashRecord(id));
		return player.put("isFriend", contains(dashFollows(currentPlayer(q).getString("id")), id));
	}

	private JSONObject dashOptions(Req q) throws Exception
	{
		JSONObject me = currentPlayer(q);
		return new JSONObject().put("player", publicPlayer(me))
				.put("security", new JSONObject().put("phone", me.optString("phone")));
	}

	// ---- end of dashboard routes ----

	// ---- leaderboard routes ----

	/**
	 * Leaderboards, their scores and ranks, and challenges. State "leaderboard" holds "leaderboards"
	 * (id, game_id, title), "scores" (by leaderboard id: player, score, days_ago) and "challenges"
	 * (players by id). Today counts scores of days_ago 0, this week those under 7, all time every
	 * one; each player's best score in the range is listed, highest first.
	 */
	private void registerLeaderboard()
	{
		// The current game comes with its leaderboards; core's answer is copied, not changed.
		Route game = mRoutes.get("api/games/current");
		route("api/games/current", q -> {
			JSONObject g = new JSONObject(game.handle(q).toString());
			JSONArray boards = new JSONArray();
			JSONArray all = board().getJSONArray("leaderboards");
			for (int i = 0; i < all.length(); i++)
			{
				if (all.getJSONObject(i).getString("game_id").equals(g.getString("id")))
				{
					boards.put(all.getJSONObject(i));
				}
			}
			return g.put("leaderboards", boards);
		});
		route("api/leaderboards/scores", q -> boardRanking(q));
		route("api/leaderboards/rank", q -> {
			JSONArray ranking = boardRanking(q);
			for (int i = 0; i < ranking.length(); i++)
			{
				if (ranking.getJSONObject(i).getJSONObject("player").getString("id").equals(q.param("player_id")))
				{
					return new JSONObject().put("rank", i + 1).put("highScore", ranking.getJSONObject(i));
				}
			}
			return new JSONObject().put("rank", 0);
		});
		route("api/challenges", q -> {
			JSONArray challenges = board().getJSONArray("challenges");
			String me = currentPlayer(q).getString("id");
			if ("POST".equals(q.method))
			{
				dashRecord(String.valueOf(q.param("target_id")));
				int score;
				int factor;
				try
				{
					score = Integer.parseInt(String.valueOf(q.param("score")));
					factor = Integer.parseInt(String.valueOf(q.param("factor")));
				}
				catch (NumberFormatException e)
				{
					throw new Fail(400, "成绩无效");
				}
				JSONObject c = new JSONObject().put("id", "c" + (challenges.length() + 1))
						.put("game_id", q.param("game_id")).put("mode_id", q.param("mode_id"))
						.put("factor", factor).put("type", q.param("type")).put("context", q.param("context"))
						.put("contender", me).put("contestant", q.param("target_id"))
						.put("contenderScore", score).put("contestantScore", -1).put("isClosed", false)
						.put("isContenderWon", 0).put("stake", factor * dash().getJSONObject("factor").getInt("base"));
				challenges.put(c);
				return boardChallenge(c);
			}
			JSONArray mine = new JSONArray();
			for (int i = challenges.length() - 1; i >= 0; i--)
			{
				JSONObject c = challenges.getJSONObject(i);
				if (c.getString("game_id").equals(q.param("game_id"))
						&& (c.getString("contender").equals(me) || c.getString("contestant").equals(me)))
				{
					mine.put(boardChallenge(c));
				}
			}
			return mine;
		});
	}

	private JSONObject board() throws Exception
	{
		return mState.getJSONObject("leaderboard");
	}

	/** The best score of each player in the asked range, highest first, with its place. */
	private JSONArray boardRanking(Req q) throws Exception
	{
		JSONArray scores = board().getJSONObject("scores").optJSONArray(String.valueOf(q.param("leaderboard_id")));
		if (scores == null)
		{
			throw new Fail(404, "no such leaderboard: " + q.param("leaderboard_id"));
		}
		String range = String.valueOf(q.param("range"));
		int days = "1".equals(range) ? 1 : "2".equals(range) ? 7 : Integer.MAX_VALUE;
		Map<String, Integer> best = new HashMap<String, Integer>();
		for (int i = 0; i < scores.length(); i++)
		{
			JSONObject s = scores.getJSONObject(i);
			if (s.getInt("days_ago") < days)
			{
				best.merge(s.getString("player"), s.getInt("score"), Math::max);
			}
		}
		java.util.List<Map.Entry<String, Integer>> sorted = new java.util.ArrayList<Map.Entry<String, Integer>>(best.entrySet());
		sorted.sort((a, b) -> b.getValue() - a.getValue());
		JSONArray ranking = new JSONArray();
		for (Map.Entry<String, Integer> e : sorted)
		{
			ranking.put(new JSONObject().put("player", publicPlayer(dashRecord(e.getKey())))
					.put("score", e.getValue()).put("rank_at_all", ranking.length() + 1));
		}
		return ranking;
	}

	/** A stored challenge with its players filled in. */
	private JSONObject boardChallenge(JSONObject c) throws Exception
	{
		return new JSONObject(c.toString()).put("contender", publicPlayer(dashRecord(c.getString("contender"))))
				.put("contestant", publicPlayer(dashRecord(c.getString("contestant"))));
	}

	// ---- end of leaderboard routes ----

	// ---- payment routes ----

	private static volatile boolean sPaid;

	/**
	 * Only tests call this. While it is false (the default) the billing takes no money: card charges
	 * fail and GFan orders stay unpaid. True makes them paid.
	 */
	public static void setPaid(boolean paid)
	{
		sPaid = paid;
	}

	/** Records an order under payment.orders: a way, an amount and the status unpaid. */
	private JSONObject newOrder(int way, String amount) throws Exception
	{
		JSONObject payment = mState.getJSONObject("payment");
		String id = "P" + payment.getInt("next_order");
		payment.put("next_order", payment.getInt("next_order") + 1);
		JSONObject order = new JSONObject().put("id", id).put("way", way)
				.put("amount", Integer.parseInt(amount)).put("status", "unpaid");
		payment.getJSONObject("orders").put(id, order);
		return order;
	}

	private void registerPayment() throws Exception
	{
		// each method's icon (its iconUrl): a PNG file beside stub-data.json
		JSONArray methods = core().getJSONArray("payment_methods");
		for (int i = 0; i < methods.length(); i++)
		{
			route("payment_icon_" + methods.getJSONObject(i).getString("identifier") + ".png", q -> {
				try (InputStream in = StubServer.class.getResourceAsStream("/stub/" + q.path))
				{
					return in.readAllBytes();
				}
			});
		}
		// a GFan order (way 8), which the GFan SDK then pays
		route("api/payments", q -> {
			JSONObject order = newOrder(Integer.parseInt(q.param("payment_way")), q.param("amount"));
			return new JSONObject().put("id", order.getString("id"));
		});
		// 乐豆 by recharge card (3 yeepay_yidong, 4 yeepay_liantong, 5 yeepay_dianxin) or alipay (6)
		route("api/payments/ledou", q -> {
			int way = Integer.parseInt(q.param("payment_way"));
			if (way != 6 && (way < 3 || way > 5 || q.param("sn") == null || q.param("password") == null))
			{
				throw new Fail(400, "不支持的支付方式或缺少卡号、密码");
			}
			JSONObject order = newOrder(way, q.param("actual_value"));
			if (way == 6)
			{
				return new JSONObject().put("id", order.getString("id")).put("status", "unpaid")
						.put("url", "http://" + q.headers.get("host") + "/alipay/pay?order_id=" + order.getString("id"));
			}
			order.put("sn", q.param("sn"));
			if (sPaid)
			{
				order.put("status", "paid");
				return new JSONObject().put("id", order.getString("id")).put("status", "paid");
			}
			return new JSONObject().put("id", order.getString("id")).put("status", "unpaid")
					.put("message", "充值卡扣款失败，未到账");
		});
		// the GFan order callback, extended: a GFan order made here is confirmed with OK once the
		// billing has it paid (setPaid); other order ids go on to the core route
		final Route coreCallback = mRoutes.get("api/paymentcallback/fromsdk");
		route("api/paymentcallback/fromsdk", q -> {
			JSONObject order = mState.getJSONObject("payment").getJSONObject("orders")
					.optJSONObject(String.valueOf(q.param("order_id")));
			if (order == null || order.getInt("way") != 8)
			{
				return coreCallback.handle(q);
			}
			if (!sPaid)
			{
				return "UNPAID";
			}
			order.put("status", "confirmed");
			return "OK";
		});
		// the alipay stand-in's pay page; it takes no money
		route("alipay/pay", q -> {
			JSONObject order = mState.getJSONObject("payment").getJSONObject("orders")
					.optJSONObject(String.valueOf(q.param("order_id")));
			if (order == null)
			{
				throw new Fail(404, "没有这个订单");
			}
			return "<html><body><h1>支付宝（替身）</h1><p>订单 " + order.getString("id") + "，金额 "
					+ order.getInt("amount") + " 元</p><p>此页面不收款，订单未支付</p></body></html>";
		});
	}

	// ---- end of payment routes ----
}
