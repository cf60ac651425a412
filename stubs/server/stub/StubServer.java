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

	private void registerAnalytics()
	{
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

	private void registerPayment()
	{
		// a GFan order (way 8), which the GFan SDK then pays
		route("api/payments", q -> {
			JSONObject order = newOrder(Integer.parseInt(q.param("payment_way")), q.param("amount"));
			return new JSONObject().put("id", order.getString("id"));
		});
		// 乐豆 by recharge card (3 yeepay_yidong, 4 yeepay_liantong, 5 yeepay_dianxin) or alipay (6)
		route("api/payments/ledou", q -> {
			int way = Integer.parseInt(q.param("payment_way"));
			JSONObject order = newOrder(way, q.param("actual_value"));
			if (way == 6)
			{
				return new JSONObject().put("id", order.getString("id")).put("status", "unpaid")
						.put("url", "http://127.0.0.1:" + PORT + "/alipay/pay?order_id=" + order.getString("id"));
			}
			if (way < 3 || way > 5 || q.param("sn") == null || q.param("password") == null)
			{
				throw new Fail(400, "不支持的支付方式或缺少卡号、密码");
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
