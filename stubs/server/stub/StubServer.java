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

	public void route(String path, Route r)
	{
		mRoutes.put(path, r);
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
			out = String.valueOf(result).getBytes(StandardCharsets.UTF_8);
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
			String text = new String(new java.util.zip.GZIPInputStream(new java.io.ByteArrayInputStream(q.body))
					.readAllBytes(), StandardCharsets.UTF_8);
			for (String line : text.split("\n"))
			{
				if (!line.isEmpty())
				{
					ANALYTICS_LINES.add(line);
				}
			}
			if (sAnalyticsFail)
			{
				throw new Fail(500, "analytics upload failed");
			}
			return "OK";
		});
	}

	// ---- end of analytics routes ----

	// ---- core routes ----

	private void registerCore()
	{
	}

	// ---- end of core routes ----

	// ---- sina routes ----

	private void registerSina()
	{
	}

	// ---- end of sina routes ----

	// ---- dashboard routes ----

	private void registerDashboard()
	{
	}

	// ---- end of dashboard routes ----

	// ---- leaderboard routes ----

	private void registerLeaderboard()
	{
	}

	// ---- end of leaderboard routes ----

	// ---- payment routes ----

	private void registerPayment()
	{
	}

	// ---- end of payment routes ----
}
