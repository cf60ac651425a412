package com.talvetro.gc.request;

import android.os.Handler;
import android.os.Looper;

import com.talvetro.gc.Configuration;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * One HTTP call to the SDK's servers. makeRequest runs it on a background thread and posts
 * onSuccess with the body, or onFail with the reason, to the main looper. GET sends getData() as
 * the query, POST as a form body.
 */
public abstract class DataRequest
{
	private static String sAccessToken;
	private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

	private final HashMap<String, String> mHeaders = new HashMap<String, String>();

	/**
	 * The access token that API calls carry from login on; null after logout.
	 */
	public static void setAccessToken(String token)
	{
		sAccessToken = token;
	}

	/**
	 * 1 is the API server, 2 the OAuth server.
	 */
	protected int getRequetUrlIdentifier()
	{
		return 1;
	}

	public abstract String getPath();

	public String getMethod()
	{
		return "GET";
	}

	public abstract HashMap<String, String> getData();

	public abstract void onSuccess(String body);

	public abstract void onFail(String reason);

	public String getFinalUrl()
	{
		return Configuration.getBaseUrl(getRequetUrlIdentifier()) + getPath();
	}

	public void setRequestHeader(String name, String value)
	{
		mHeaders.put(name, value);
	}

	public void makeRequest()
	{
		final String url = getFinalUrl();
		final String method = getMethod();
		final String form = encode(getData());
		if (getRequetUrlIdentifier() != 2 && sAccessToken != null && !mHeaders.containsKey("Authorization"))
		{
			mHeaders.put("Authorization", "OAuth oauth_token=\"" + sAccessToken + "\"");
		}
		new Thread()
		{
			@Override
			public void run()
			{
				String body = null;
				String fail = null;
				try
				{
					boolean post = "POST".equals(method);
					HttpURLConnection conn = (HttpURLConnection) new URL(post || form.length() == 0
							? url : url + "?" + form).openConnection();
					conn.setRequestMethod(method);
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(20000);
					for (Map.Entry<String, String> h : mHeaders.entrySet())
					{
						conn.setRequestProperty(h.getKey(), h.getValue());
					}
					if (post)
					{
						conn.setDoOutput(true);
						conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						OutputStream os = conn.getOutputStream();
						os.write(form.getBytes("UTF-8"));
						os.close();
					}
					int code = conn.getResponseCode();
					InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
					String text = in == null ? "" : read(in);
					if (code / 100 == 2)
					{
						body = text;
					}
					else
					{
						fail = text.length() > 0 ? text : "HTTP " + code;
					}
				}
				catch (Exception e)
				{
					fail = String.valueOf(e);
				}
				final String finalBody = body;
				final String finalFail = fail;
				sMainHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (finalFail == null)
						{
							onSuccess(finalBody);
						}
						else
						{
							onFail(finalFail);
						}
					}
				});
			}
		}.start();
	}

	static String read(InputStream in) throws java.io.IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0)
		{
			out.write(buf, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}

	private static String encode(HashMap<String, String> data)
	{
		StringBuilder sb = new StringBuilder();
		if (data != null)
		{
			try
			{
				for (Map.Entry<String, String> e : data.entrySet())
				{
					if (sb.length() > 0)
					{
						sb.append('&');
					}
					sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=');
					sb.append(e.getValue() == null ? "" : URLEncoder.encode(e.getValue(), "UTF-8"));
				}
			}
			catch (java.io.UnsupportedEncodingException e)
			{
				throw new RuntimeException(e);
			}
		}
		return sb.toString();
	}
}
