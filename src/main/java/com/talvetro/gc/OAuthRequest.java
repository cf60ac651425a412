package com.talvetro.gc;

import android.content.pm.PackageManager;

import com.talvetro.gamecenter.resource.UpdateInfo;
import com.talvetro.gc.request.DataRequest;
import com.talvetro.gc.request.UpdateRequest;
import com.talvetro.gc.social.net.OAuthConstant;

import java.util.HashMap;

/**
 * 请求服务器一次性的OAuth请求授权令牌，以及用户登录接口.
 */
public final class OAuthRequest
{
	/**
	 * Passed to the delegate's fail callbacks when the server answered but the body could not be
	 * parsed, so it is distinct from transport failure reasons.
	 */
	public final static String RESOLVE_SERVER_RESPONSE_ERROR = "resolve error";
	private final static String TAG = "OAuthRequest";
	private OAuthDelegate mDelegate;
	private OAuthUtils mUtils;

	/**
	 * Receives the result of each token step. Each request calls exactly one of the matching
	 * success or fail methods, except logout, which reports nothing.
	 */
	public static abstract class OAuthDelegate
	{
		public abstract void onRetrieveRequestTokenSuccess(String oauthToken, String oauthSecret);

		public abstract void onRetrieveRequestTokenFail(String failReason);

		public abstract void onRetrieveAccessTokenSuccess(String oauthToken, String oauthSecret);

		public abstract void onRetrieveAccessTokenFail(String failReason);

		public abstract void onAuthorizeRequestTokenSuccess(String oauthToken, String oauthVerifier);

		public abstract void onAuthorizeRequestTokenFail(String failReason);

	}

	public OAuthRequest(OAuthDelegate delegate) {
		mDelegate = delegate;
		mUtils = new OAuthUtils();
	}

	/*
	 * 以下4个getXXX的接口是对OAuthUtils的接口封装
	 */
	public String getAuthorizedRequestToken() {
		return mUtils.getAuthorizedRequestToken();
	}

	public String getAuthorizedRequestTokenVerifier() {
		return mUtils.getAuthorizedRequestTokenVerifier();
	}

	public String getUnauthorizedRequestToken() {
		return mUtils.getUnauthorizedToken();
	}

	public String getUnauthorizedTokenSecret() {
		return mUtils.getUnauthorizedSecret();
	}

	/**
	 * Fire-and-forget logout. Both callbacks are empty, so the caller is never told whether the
	 * server accepted it.
	 */
	public final void requestLogout(final String deviceId, final String verifier)
	{
		final HashMap<String, String> data = new HashMap<String, String>();
		data.put("device_identifier", deviceId);
		data.put("login_verifier", verifier);

		// 游戏用户登出
		new UpdateRequest()
		{
			@Override
			protected boolean parseJsonRequired()
			{
				return false;
			}

			@Override
			public void onSuccess(Object tagObj)
			{
			}

			@Override
			public void onFail(String failReason)
			{
			}

			@Override
			public int getParserType()
			{
				return 0;
			}

			@Override
			public HashMap<String, String> getData()
			{
				return data;
			}

			@Override
			public String getPath()
			{
				return "oauth/unauthenticate";
			}

		}.makeRequest();
	}

	public final void resolveAuthorizedToken(String body)
	{
		mUtils.resolveAuthorizedToken(body);
	}

	/**
	 * Exchanges an authorized request token and secret for an access token. On success the
	 * delegate gets the values that mUtils stored while resolving the response.
	 */
	public final void retrieveAccessToken(String token, String secret)
	{
		DataRequest req = new DataRequest()
		{

			@Override
			protected int getRequetUrlIdentifier()
			{
				return 2;
			}

			@Override
			public void onSuccess(String body)
			{
				// The fields are read when the response arrives, so this uses the delegate and
				// utils current at that time.
				OAuthUtils utils = mUtils;
				OAuthDelegate delegate = mDelegate;

				boolean ok = utils.resolveAccessToken(body);
				if (!ok)
				{
					delegate.onRetrieveAccessTokenFail(RESOLVE_SERVER_RESPONSE_ERROR);
				}
				else
				{
					delegate
							.onRetrieveAccessTokenSuccess(utils.getAccessToken(),
									utils.getAccessTokenSecret());
				}
			}

			@Override
			public void onFail(String reason)
			{
				mDelegate.onRetrieveAccessTokenFail(reason);
			}

			@Override
			public String getPath()
			{
				return "oauth/access_token";
			}

			@Override
			public String getMethod()
			{
				return "POST";
			}

			@Override
			public HashMap<String, String> getData()
			{
				return null;
			}
		};

		// The signature covers the request's own method and final URL, so it must be built from
		// this request object after its overrides exist. It must also be set before makeRequest or
		// the request goes out unsigned.
		String header = mUtils.generateGetAccessTokenOAuthHeader(req.getMethod(),
				req.getFinalUrl(), token, secret);
		req.setRequestHeader("Authorization", header);
		req.makeRequest();
	}

	/**
	 * First OAuth step. It gets an unauthorized token and secret, which the getters above expose
	 * afterwards.
	 */
	public final void retrieveRequestToken()
	{
		DataRequest req = new DataRequest()
		{

			@Override
			protected int getRequetUrlIdentifier()
			{
				return 2;
			}

			@Override
			public void onSuccess(String body)
			{
				OAuthUtils utils = mUtils;
				OAuthDelegate delegate = mDelegate;

				boolean ok = utils.resolveUnauthorizedRequestTokenResponse(body);
				if (!ok)
				{
					delegate.onRetrieveRequestTokenFail(RESOLVE_SERVER_RESPONSE_ERROR);
				}
				else
				{
					delegate.onRetrieveRequestTokenSuccess(utils.getUnauthorizedToken(),
							utils.getUnauthorizedSecret());
				}
			}

			@Override
			public void onFail(String reason)
			{
				mDelegate.onRetrieveRequestTokenFail(reason);
			}

			@Override
			public String getPath()
			{
				return "oauth/request_token";
			}

			@Override
			public String getMethod()
			{
				return "POST";
			}

			@Override
			public HashMap<String, String> getData()
			{
				return null;
			}
		};

		String header = mUtils.generateGetRequestTokenOAuthHeader(req.getMethod(),
				req.getFinalUrl());
		req.setRequestHeader("Authorization", header);
		req.makeRequest();
	}

	/**
	 * 授权类登陆，获得AuthorizedRequestToken，结果通过OAuthDelegate回调。
	 *
	 * @param token
	 * @param loginName
	 * @param loginPassword
	 * @param loginType
	 */
	public final void userLoginForAuthorizedRequestToken(final String token, final String loginName,
			final String loginPassword, final int loginType)
	{

		DataRequest req = new DataRequest()
		{

			@Override
			protected int getRequetUrlIdentifier()
			{
				return 2;
			}

			// Built when the request asks for its data, so the device and channel values are read
			// at request time.
			@Override
			public HashMap<String, String> getData()
			{
				DGCInternal dgc = DGCInternal.getInstance();
				HashMap<String, String> map = new HashMap<String, String>();

				// loginPassword
				if (loginPassword != null)
				{
					map.put("login_password", loginPassword);
				}

				// loginName
				if (loginName != null)
				{
					map.put("login_name", loginName);
				}

				map.put("device_resolution", dgc.getResolutionAsString());
				map.put("login_type", String.valueOf(loginType));
				map.put("oauth_token", token);
				map.put("device_identifier", dgc.getDeviceId());
				map.put("device_model", android.os.Build.MODEL);
				map.put("device_brand", android.os.Build.BRAND);
				map.put("device_system_version", android.os.Build.VERSION.RELEASE);

				String cid = dgc.getChannelIdentifier();

				// A null channel id is sent as an empty value so the channel_id key is always
				// present.
				if (cid == null)
				{
					cid = "";
				}

				map.put("channel_id", cid);
				map.put("device_cpu_freq", dgc.getCpuFre() + "");
				map.put("device_google_account", dgc.getAccountInfo());
				map.put("device_number", dgc.getPhoneNum());

				return map;
			}

			@Override
			public String getMethod()
			{
				return "POST";
			}

			@Override
			public String getPath()
			{
				return "oauth/authenticate";
			}

			// Every transport failure is reported as a credentials error, with the server reason
			// appended.
			@Override
			public void onFail(String reason)
			{
				mDelegate.onAuthorizeRequestTokenFail("用户名或者密码错误: " + reason);
			}

			@Override
			public void onSuccess(String body)
			{
				OAuthUtils utils = mUtils;
				OAuthDelegate delegate = mDelegate;

				boolean ok = utils.resolveAuthorizedToken(body);
				if (!ok)
				{
					delegate.onAuthorizeRequestTokenFail(RESOLVE_SERVER_RESPONSE_ERROR);
				}
				else
				{
					delegate
							.onAuthorizeRequestTokenSuccess(utils.getAuthorizedRequestToken(),
									utils.getAuthorizedRequestTokenVerifier());
				}

			}
		};

		req.makeRequest();
	}

	/**
	 * 使用新浪微博账号授权登陆，获得AuthorizedRequestToken，结果通过OAuthDelegate回调。
	 *
	 * @param token
	 * @param sina_id
	 * @param sina_avatar_url
	 * @param sina_screen_name
	 * @param sina_gender
	 * @param loginType
	 * @param sina_token
	 * @param sina_secret
	 */
	public final void userLoginForAuthorizedRequestTokenWithSina(final String token,
			final String sina_id, final String sina_avatar_url, final String sina_screen_name,
			final String sina_gender, final int loginType, final String sina_token,
			final String sina_secret)
	{

		DataRequest req = new DataRequest()
		{

			@Override
			protected int getRequetUrlIdentifier()
			{
				return 2;
			}

			// Unlike the plain login, these Sina fields are put in the map even when null.
			@Override
			public HashMap<String, String> getData()
			{
				DGCInternal dgc = DGCInternal.getInstance();
				HashMap<String, String> map = new HashMap<String, String>();

				// sina 相关信息
				map.put("sina_id", sina_id);
				map.put("sina_avatar_url", sina_avatar_url);
				map.put("sina_screen_name", sina_screen_name);
				map.put("sina_gender", sina_gender);
				map.put("login_type", String.valueOf(loginType));
				map.put("sina_token", sina_token);
				map.put("sina_secret", sina_secret);

				map.put("oauth_token", token);
				map.put("device_resolution", dgc.getResolutionAsString());
				map.put("device_identifier", dgc.getDeviceId());
				map.put("device_model", android.os.Build.MODEL);
				map.put("device_brand", android.os.Build.BRAND);
				map.put("device_system_version", android.os.Build.VERSION.RELEASE);

				String cid = dgc.getChannelIdentifier();

				if (cid == null)
				{
					cid = "";
				}

				map.put("channel_id", cid);
				map.put("device_cpu_freq", dgc.getCpuFre() + "");
				map.put("device_google_account", dgc.getAccountInfo());
				map.put("device_number", dgc.getPhoneNum());

				return map;
			}

			@Override
			public String getMethod()
			{
				return "POST";
			}

			@Override
			public String getPath()
			{
				return "oauth/authenticate";
			}

			@Override
			public void onFail(String reason)
			{
				mDelegate.onAuthorizeRequestTokenFail("用户名或者密码错误: " + reason);
			}

			@Override
			public void onSuccess(String body)
			{
				OAuthUtils utils = mUtils;
				OAuthDelegate delegate = mDelegate;

				boolean ok = utils.resolveAuthorizedToken(body);
				if (!ok)
				{
					delegate.onAuthorizeRequestTokenFail(RESOLVE_SERVER_RESPONSE_ERROR);
				}
				else
				{
					delegate
							.onAuthorizeRequestTokenSuccess(utils.getAuthorizedRequestToken(),
									utils.getAuthorizedRequestTokenVerifier());
				}

				// Everything from here on runs whether or not the token resolved above, and after
				// the delegate has already been called.
				OAuthConstant weibo = OAuthConstant.getInstance();
				UpdateInfo updateInfo = DGCInternal.getInstance().getUpdateInfo();
				String url = null;

				// Without an update URL the shared message gets no download-address suffix.
				if (updateInfo != null && updateInfo.url != null)
				{
					url = updateInfo.url;
				}

				// 登陆成功后自动关注微博
				weibo.followDreamSky();

				// 获取游戏名称
				DGCInternal dgc = DGCInternal.getInstance();

				// If the app label can't be loaded, the message is not posted and friends are not
				// imported. The follow above has already happened.
				try
				{
					String gameName = dgc.getApplicationConext().getPackageManager()
							.getApplicationInfo(dgc.getApplicationConext().getPackageName(), 0)
							.loadLabel(dgc.getApplicationConext().getPackageManager()).toString();

					// 分享
					StringBuilder sb = new StringBuilder();
					sb.append("好游戏必须分享！我最近在体验很好玩的#示例平台##");
					sb.append(gameName).append("#");
					sb.append("，并完全沉浸在游戏的美妙乐趣中。一起来，召唤同道中人从幕后现身。#");
					sb.append(gameName).append("#");

					sb.append(url == null ? "" : ("下载地址：" + url));

					weibo.getCurWeibo().postMessage(sb.toString(), null);

					weibo.importSinaFriends();

				}
				catch (PackageManager.NameNotFoundException e)
				{
					e.printStackTrace();
				}

			}
		};

		req.makeRequest();
	}

}
