/*
 * Wraps Sina Weibo REST calls: each public method builds an anonymous SinaRequest with a verb, a
 * path relative to the "sina_url" setting, and form data, then calls makeRequest. SinaRequest
 * signs every call with an OAuth Authorization header built from the verb, full URL, data and the
 * token pair given to the constructor, then hands off to DataRequest. A successful body is parsed
 * as a JSON object and passed to onAnswer. A body that is not a JSON object, or that lacks a field
 * onAnswer needs, reaches the caller's onFail with the body text.
 */
package com.talvetro.gc.social.api;

import com.talvetro.gc.Configuration;
import com.talvetro.gc.OAuthUtils;
import com.talvetro.gc.request.DataRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 新浪微博接口：signed with the user's Sina token and secret, sent to sina_url.
 */
public class SinaWeiboProx extends SocialProx
{
	/**
	 * Fixed for the proxy's lifetime; every request it creates is signed with this pair.
	 */
	private final String mToken;
	private final String mSecret;

	public SinaWeiboProx(String token, String secret)
	{
		mToken = token;
		mSecret = secret;
	}

	/**
	 * A call to the Sina API; onAnswer gets the parsed JSON object.
	 */
	private abstract class SinaRequest extends DataRequest
	{
		private final String mMethod;
		private final String mPath;
		private final HashMap<String, String> mData;

		/**
		 * data may be null, as getFriendsIds passes. The same map is both sent and signed, so the
		 * signed parameters always match the sent ones.
		 */
		SinaRequest(String method, String path, HashMap<String, String> data)
		{
			mMethod = method;
			mPath = path;
			mData = data;
		}

		/**
		 * Throwing JSONException here sends the call to onFail with the raw body instead of the
		 * caller's success path.
		 */
		abstract void onAnswer(JSONObject answer) throws JSONException;

		@Override
		public String getFinalUrl()
		{
			// The signature below covers this same URL, so the two must stay in step.
			return Configuration.getSetting("sina_url") + mPath;
		}

		@Override
		public String getPath()
		{
			return mPath;
		}

		@Override
		public String getMethod()
		{
			return mMethod;
		}

		@Override
		public HashMap<String, String> getData()
		{
			return mData;
		}

		@Override
		public void onSuccess(String body)
		{
			try
			{
				// Both a body that fails to parse and a JSONException thrown by onAnswer land in
				// the catch below.
				onAnswer(new JSONObject(body));
			}
			catch (JSONException e)
			{
				onFail("bad answer: " + body);
			}
		}

		@Override
		public void makeRequest()
		{
			// The header has to be set before super.makeRequest sends the request.
			setRequestHeader("Authorization", OAuthUtils.generateOAuthHeader(mMethod,
					getFinalUrl(), mData, mToken, mSecret));
			super.makeRequest();
		}
	}

	/**
	 * The ids of the users the current Sina user follows.
	 */
	public void getFriendsIds(final GetFriendIdsCallback cb)
	{
		new SinaRequest("GET", "friends/ids", null)
		{
			@Override
			void onAnswer(JSONObject answer) throws JSONException
			{
				// getJSONArray throws when "ids" is missing, which turns into onFail rather than
				// an empty list.
				JSONArray ids = answer.getJSONArray("ids");
				List<String> list = new ArrayList<String>();
				for (int i = 0; i < ids.length(); i++)
				{
					list.add(ids.getString(i));
				}
				cb.onSuccess(list);
			}

			@Override
			public void onFail(String reason)
			{
				cb.onFail(reason);
			}
		}.makeRequest();
	}

	/**
	 * One page of the users the current Sina user follows: start is the 1-based index of the
	 * first, or -1 for the first page.
	 */
	public void getCurUserFriends(String start, String count, final GetFriendsCallback cb)
	{
		// start and count are passed through as given, with no checking.
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("start", start);
		data.put("count", count);
		new SinaRequest("GET", "statuses/friends", data)
		{
			@Override
			void onAnswer(JSONObject answer) throws JSONException
			{
				JSONArray users = answer.getJSONArray("users");
				List<User> list = new ArrayList<User>();
				for (int i = 0; i < users.length(); i++)
				{
					JSONObject u = users.getJSONObject(i);
					User user = new User();
					// optString gives "" for a missing name or screen name, but a missing image
					// URL becomes null, so callers must handle a null user_image_url.
					user.user_name = u.optString("name");
					user.user_srceen_name = u.optString("screen_name");
					user.user_image_url = u.optString("profile_image_url", null);
					list.add(user);
				}
				cb.onSuccess(list);
			}

			@Override
			public void onFail(String reason)
			{
				cb.onFail(reason);
			}
		}.makeRequest();
	}

	@Override
	public void postMessage(String message, PostMessageCallback cb)
	{
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("status", message);
		// Posting a status and following share send, which reports only success or failure and
		// never the answer's content.
		send("statuses/update", data, cb);
	}

	/**
	 * Follows the user with this screen name.
	 */
	public void follow(String screenName, PostMessageCallback cb)
	{
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("screen_name", screenName);
		send("friendships/create", data, cb);
	}

	/**
	 * cb may be null, as followDreamSky passes, so every use below checks it.
	 */
	private void send(String path, HashMap<String, String> data, final PostMessageCallback cb)
	{
		new SinaRequest("POST", path, data)
		{
			@Override
			void onAnswer(JSONObject answer)
			{
				// Any body that parses as a JSON object counts as success; its content is not
				// read.
				if (cb != null)
				{
					cb.onSuccess();
				}
			}

			@Override
			public void onFail(String reason)
			{
				if (cb != null)
				{
					cb.onFail(reason);
				}
			}
		}.makeRequest();
	}
}
