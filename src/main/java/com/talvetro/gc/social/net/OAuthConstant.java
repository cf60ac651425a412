/*
 * Process-wide holder of the weibo the player logged in with. setCurWeibo stores the token pair
 * and builds the matching proxy, and the other methods act on whatever was set last. Before
 * setCurWeibo runs, followDreamSky does nothing, and importSinaFriends returns early because the
 * token is still null.
 */
package com.talvetro.gc.social.net;

import com.talvetro.gc.LogUtil;
import com.talvetro.gc.request.DataRequest;
import com.talvetro.gc.social.api.SinaWeiboProx;
import com.talvetro.gc.social.api.SocialProx;

import java.util.HashMap;

/**
 * Keeps the weibo the player is logged in to, and the calls made once after a Sina login.
 */
public class OAuthConstant
{
	private static final String TAG = "OAuthConstant";
	/** 官方微博 */
	public static final String DREAMSKY_SCREEN_NAME = "乐逗游戏";
	/**
	 * Created eagerly, so getInstance never returns null and every caller shares the same weibo
	 * and tokens.
	 */
	private static final OAuthConstant sInstance = new OAuthConstant();
	private SocialProx mCurWeibo;
	private String mToken;
	private String mSecret;

	public static OAuthConstant getInstance()
	{
		return sInstance;
	}

	/**
	 * Only "sina" is known; another type clears the current weibo.
	 */
	public void setCurWeibo(String type, String token, String secret)
	{
		// The tokens are kept even when type is not "sina", so importSinaFriends can still send
		// them after mCurWeibo is cleared.
		mToken = token;
		mSecret = secret;
		mCurWeibo = "sina".equals(type) ? new SinaWeiboProx(token, secret) : null;
	}

	public SocialProx getCurWeibo()
	{
		return mCurWeibo;
	}

	/**
	 * 关注官方微博
	 */
	public void followDreamSky()
	{
		// instanceof is false for null too, so with no weibo or another type this does nothing.
		// The null callback means the result is dropped.
		if (mCurWeibo instanceof SinaWeiboProx)
		{
			((SinaWeiboProx) mCurWeibo).follow(DREAMSKY_SCREEN_NAME, null);
		}
	}

	/**
	 * Asks the game center to befriend the players among the Sina user's followings. It is sent
	 * with the Sina token, because it runs before the game-center access token exists.
	 */
	public void importSinaFriends()
	{
		// Only the token is checked; a null secret is still put into the map.
		if (mToken == null)
		{
			return;
		}
		final HashMap<String, String> data = new HashMap<String, String>();
		data.put("sina_token", mToken);
		data.put("sina_secret", mSecret);
		// Unlike SinaRequest, no Authorization header is set here; the Sina token pair travels in
		// the form data instead.
		new DataRequest()
		{
			@Override
			public String getPath()
			{
				return "sina/import";
			}

			@Override
			public String getMethod()
			{
				return "POST";
			}

			@Override
			public HashMap<String, String> getData()
			{
				return data;
			}

			// A successful import reports nothing back; only failures are logged.
			@Override
			public void onSuccess(String body)
			{
			}

			@Override
			public void onFail(String reason)
			{
				LogUtil.e(TAG, "import failed: " + reason);
			}
		}.makeRequest();
	}
}
