/*
 * Holds the SDK's one shared state and drives login as a chain of callbacks. login clears the
 * state and asks OAuthRequest for a request token, then an authorized token, then an access token;
 * loadPlayer then fetches the player and five further pieces in parallel. Every callback keeps the
 * session number it started with, and an answer whose number no longer matches mSession is
 * dropped, so a new login, a logout or a failure cancels all older answers. The Sina bind reuses
 * the same flow with a Sina account. The class also offers toasts, a waiting box, score submission
 * and device facts.
 */
package com.talvetro.gc;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.talvetro.gamecenter.DGCDelegate;
import com.talvetro.gamecenter.resource.Challenge;
import com.talvetro.gamecenter.resource.Game;
import com.talvetro.gamecenter.resource.PaymentMethod;
import com.talvetro.gamecenter.resource.Player;
import com.talvetro.gamecenter.resource.Security;
import com.talvetro.gamecenter.resource.UpdateInfo;
import com.talvetro.gamecenter.ui.Profile;
import com.talvetro.gamecenter.ui.ScoreActivity;
import com.talvetro.gamecenter.ui.SinaWeiboLoginDialog;
import com.talvetro.gc.request.DataRequest;
import com.talvetro.gc.request.UpdateRequest;
import com.talvetro.gc.social.net.OAuthConstant;
import com.talvetro.gc.support.OfflineSupport;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * SDK 的核心：登录、当前玩家和游戏、资源、提示和等待框。
 * Login runs the OAuth steps through OAuthRequest, then loads the player's data; the delegate hears
 * the result on the main thread.
 */
public class DGCInternal
{
	private static final String TAG = "DGCInternal";
	/** The login_type sent with a device login (no name or password). */
	public static final int LOGIN_TYPE_DEVICE = 0;
	/** The login_type sent with a Sina account. */
	public static final int LOGIN_TYPE_SINA = 1;
	private static final DGCInternal sInstance = new DGCInternal();
	/**
	 * Bound to the main looper, so toasts and delayed runnables run on the UI thread whichever
	 * thread posts them.
	 */
	private static final Handler sHandler = new Handler(Looper.getMainLooper());

	public interface PlayerChangedListener
	{
		void onPlayerChanged(Player player);
	}

	/**
	 * The current player's Sina binding; both fields are null when the player has none.
	 */
	public static class SinaInfo
	{
		public String sinaToken;
		public String sinaSecret;
	}

	/**
	 * What CreatePrivateChallenge chose for the challenge the game is about to play.
	 */
	public static class CreateMode
	{
		public String modeId;
		public int factor;
		public String type;
		public String targetId;
		public String context;
	}

	private Context mContext;
	private Activity mCurrentActivity;
	private DGCDelegate mDelegate;
	private ResourceLoader mLoader;
	private OAuthRequest mOAuthRequest;
	/**
	 * Raised by every login, bind, failure and logout; callbacks compare their captured copy with
	 * it.
	 */
	private int mSession;
	/**
	 * Counts the loads still owed after the player; stepDone makes the player current when the
	 * count reaches 0.
	 */
	private int mPendingSteps;
	/**
	 * Stays null until every load of a login has arrived, and is cleared again on failure or
	 * logout.
	 */
	private Player mCurrentPlayer;
	private Security mCurrentSecurity = new Security();
	private SinaInfo mSinaInfo = new SinaInfo();
	private Game mCurrentGame = new Game();
	private UpdateInfo mUpdateInfo;
	private CreateMode mCreateMode;
	private String mDeviceId;
	private ProgressDialog mLoading;
	/** The Sina login dialog whose bind is loading its player, and the listener waiting for it. */
	private SinaWeiboLoginDialog mBindDialog;
	private PlayerChangedListener mBindListener;
	private final ArrayList<PlayerChangedListener> mPlayerChangedListeners = new ArrayList<PlayerChangedListener>();

	private DGCInternal()
	{
	}

	public static DGCInternal getInstance()
	{
		return sInstance;
	}

	public static void postDelayed(Runnable r, long delayMillis)
	{
		sHandler.postDelayed(r, delayMillis);
	}

	/**
	 * Starts the SDK for the game's activity and logs in with this device. Calling it again starts
	 * over with a new login.
	 */
	public void initialize(Activity activity, DGCDelegate delegate)
	{
		mContext = activity.getApplicationContext();
		mCurrentActivity = activity;
		mDelegate = delegate;
		Configuration.load(mContext);
		mLoader = new ResourceLoader(mContext);
		login();
	}

	private void login()
	{
		// Taking a new number makes every callback of any earlier login stale from here on.
		final int session = ++mSession;
		mCurrentPlayer = null;
		mCurrentSecurity = new Security();
		mSinaInfo = new SinaInfo();
		mCurrentGame = new Game();
		mUpdateInfo = null;
		// Cleared before the new token arrives, so no request goes out with the old player's
		// token.
		DataRequest.setAccessToken(null);
		DevSettingsSynchronizer.getInstance().setPaymentMethods(null);

		mOAuthRequest = new OAuthRequest(new OAuthRequest.OAuthDelegate()
		{
			@Override
			public void onRetrieveRequestTokenSuccess(String oauthToken, String oauthSecret)
			{
				if (session == mSession)
				{
					// Device login: no name or password, only LOGIN_TYPE_DEVICE.
					mOAuthRequest.userLoginForAuthorizedRequestToken(oauthToken, null, null,
							LOGIN_TYPE_DEVICE);
				}
			}

			@Override
			public void onRetrieveRequestTokenFail(String failReason)
			{
				loginFailed(session, failReason);
			}

			@Override
			public void onAuthorizeRequestTokenSuccess(String oauthToken, String oauthVerifier)
			{
				if (session == mSession)
				{
					mOAuthRequest.retrieveAccessToken(oauthToken,
							mOAuthRequest.getUnauthorizedTokenSecret());
				}
			}

			@Override
			public void onAuthorizeRequestTokenFail(String failReason)
			{
				loginFailed(session, failReason);
			}

			@Override
			public void onRetrieveAccessTokenSuccess(String oauthToken, String oauthSecret)
			{
				if (session == mSession)
				{
					DataRequest.setAccessToken(oauthToken);
					loadPlayer(session);
				}
			}

			@Override
			public void onRetrieveAccessTokenFail(String failReason)
			{
				loginFailed(session, failReason);
			}
		});
		mOAuthRequest.retrieveRequestToken();
	}

	/**
	 * After the access token: the player, then its security, Sina info, the game, the update info
	 * and the payment methods side by side. The player becomes current only when all have come.
	 */
	private void loadPlayer(final int session)
	{
		Player.getCurrentPlayer(new Player.GetPlayerCallback()
		{
			@Override
			public void onSuccess(final Player player)
			{
				if (session != mSession)
				{
					return;
				}
				// Four Step loads plus the payment methods make five, and each success calls
				// stepDone once; when the fourth answer arrives the count drops to 1, and the
				// fifth brings it to 0. The count is set before any request starts, so an early
				// answer cannot reach zero too soon.
				mPendingSteps = 5;
				new Step<Security>(session, player, "players/current/security", Security.class)
				{
					@Override
					void onLoaded(Security value)
					{
						mCurrentSecurity = value;
					}
				}.makeRequest();
				new Step<SinaInfo>(session, player, "players/current/sina", SinaInfo.class)
				{
					@Override
					void onLoaded(SinaInfo value)
					{
						mSinaInfo = value;
					}
				}.makeRequest();
				new Step<Game>(session, player, "games/current", Game.class)
				{
					@Override
					void onLoaded(Game value)
					{
						mCurrentGame = value;
					}
				}.makeRequest();
				new Step<UpdateInfo>(session, player, "games/current/update", UpdateInfo.class)
				{
					@Override
					void onLoaded(UpdateInfo value)
					{
						mUpdateInfo = value;
					}
				}.makeRequest();
				PaymentMethod.list(new PaymentMethod.ListCallback()
				{
					@Override
					public void onSuccess(PaymentMethod[] methods)
					{
						if (session == mSession)
						{
							DevSettingsSynchronizer.getInstance().setPaymentMethods(methods);
							stepDone(session, player);
						}
					}

					@Override
					public void onFail(String reason)
					{
						// Any single failure fails the whole login. The other loads' later answers
						// then see a new session and are dropped.
						loginFailed(session, reason);
					}
				});
			}

			@Override
			public void onFail(String reason)
			{
				loginFailed(session, reason);
			}
		});
	}

	/**
	 * One of the loads after the player; it reads the JSON object into type.
	 */
	private abstract class Step<T> extends UpdateRequest
	{
		private final int mStepSession;
		private final Player mPlayer;
		private final String mPath;
		private final Class<T> mType;

		Step(int session, Player player, String path, Class<T> type)
		{
			mStepSession = session;
			mPlayer = player;
			mPath = path;
			mType = type;
		}

		abstract void onLoaded(T value);

		@Override
		public String getPath()
		{
			return mPath;
		}

		@Override
		public HashMap<String, String> getData()
		{
			return null;
		}

		@Override
		public void onSuccess(Object result)
		{
			// A stale step neither stores its value nor counts down, so a late answer cannot
			// overwrite a newer login's data.
			if (mStepSession == mSession)
			{
				// The cast means each of these paths must answer with a JSON object.
				onLoaded(UpdateRequest.parse((JSONObject) result, mType));
				stepDone(mStepSession, mPlayer);
			}
		}

		@Override
		public void onFail(String reason)
		{
			loginFailed(mStepSession, reason);
		}
	}

	private void stepDone(int session, Player player)
	{
		// A stale session returns before the count is touched, because the session test comes
		// first and short-circuits the decrement.
		if (session != mSession || --mPendingSteps != 0)
		{
			return;
		}
		mCurrentPlayer = player;
		// Listeners hear of the new player before the delegate does; this is how a pending Sina
		// bind closes its dialog.
		notifyPlayerChanged(player);
		if (mDelegate != null)
		{
			mDelegate.onLoginSuccess(player);
		}
		// 把未完成的金流重新送出
		OfflineSupport.GFanPaymentSupport.lauch();
	}

	/**
	 * Reports the first failure of a login; later answers of the same login are ignored.
	 */
	private void loginFailed(int session, String reason)
	{
		if (session != mSession)
		{
			return;
		}
		// Raising the session makes the other loads of this login stale, so only the first failure
		// is reported.
		mSession++;
		mCurrentPlayer = null;
		DataRequest.setAccessToken(null);
		LogUtil.e(TAG, "login failed: " + reason);
		if (mDelegate != null)
		{
			mDelegate.onLoginFail(reason);
		}
		// A failing bind also reports the reason through its dialog and turns the button back on.
		// The bind listener is removed so that a later login does not run onBound.
		if (mBindDialog != null)
		{
			unregisterPlayerChangedListener(mBindListener);
			sinaLoginFailed(mBindDialog, reason);
			mBindDialog = null;
		}
	}

	/**
	 * Tells the server to end this device's login, then forgets the player and the access token.
	 */
	public void requestLogout()
	{
		// The server is told only when a player is logged in, but the local state is cleared
		// either way.
		if (mOAuthRequest != null && mCurrentPlayer != null)
		{
			mOAuthRequest.requestLogout(getDeviceId(),
					mOAuthRequest.getAuthorizedRequestTokenVerifier());
		}
		// Makes any login still running stale, so its late answers cannot bring a player back.
		mSession++;
		mCurrentPlayer = null;
		DataRequest.setAccessToken(null);
	}

	public void setCurrentActivity(Activity activity)
	{
		mCurrentActivity = activity;
	}

	public DGCDelegate getDelegate()
	{
		return mDelegate;
	}

	public Context getApplicationConext()
	{
		return mContext;
	}

	public Drawable getDrawable(int resId)
	{
		return mLoader.getDrawable(resId);
	}

	/**
	 * The channel.txt asset without surrounding blanks; "" when it is missing.
	 */
	public String getChannelIdentifier()
	{
		return mLoader.readChannelIdentifier().trim();
	}

	public Player getCurrentPlayer()
	{
		return mCurrentPlayer;
	}

	public boolean isCurrentPlayer(Player player)
	{
		// Compares with Player.equals; false whenever nobody is logged in.
		return mCurrentPlayer != null && mCurrentPlayer.equals(player);
	}

	public Security getCurrentSecurity()
	{
		return mCurrentSecurity;
	}

	public Game getCurrentGame()
	{
		return mCurrentGame;
	}

	public UpdateInfo getUpdateInfo()
	{
		return mUpdateInfo;
	}

	public SinaInfo getCurPlayerSinaInfo()
	{
		return mSinaInfo;
	}

	public void setCreateMode(String modeId, int factor, String type, String targetId,
			String context)
	{
		CreateMode mode = new CreateMode();
		mode.modeId = modeId;
		mode.factor = factor;
		mode.type = type;
		mode.targetId = targetId;
		mode.context = context;
		mCreateMode = mode;
	}

	public CreateMode getCreateMode()
	{
		return mCreateMode;
	}

	/**
	 * 提交成绩: sends the challenge recorded by setCreateMode with the game's score, then shows the
	 * sent challenge in ScoreActivity. Without a started challenge or a score it only says so.
	 */
	public void submitScore(final Activity activity, String score)
	{
		final CreateMode mode = mCreateMode;
		if (mode == null)
		{
			makeToast("还没有发起挑战");
			return;
		}
		// A blank or spaces-only score is refused; the score that is sent has its surrounding
		// spaces trimmed.
		if (score == null || score.trim().length() == 0)
		{
			makeToast("请输入成绩");
			return;
		}
		Challenge.create(mode.modeId, mode.factor, mode.type, mode.targetId, mode.context,
				mCurrentGame.id, score.trim(), new Challenge.CreateChallengeCallback()
				{
					@Override
					public void onSuccess(Challenge challenge)
					{
						// Sent once: a second 提交成绩 needs a new challenge.
						if (mCreateMode == mode)
						{
							mCreateMode = null;
						}
						Intent intent = new Intent(activity, ScoreActivity.class);
						intent.putExtra("challenge", challenge);
						activity.startActivity(intent);
					}

					@Override
					public void onFail(String reason)
					{
						// reason fills the %s in the format string.
						makeToast("提交成绩失败，%s", reason);
					}
				});
	}

	public void registerPlayerChangedListener(PlayerChangedListener l)
	{
		// No duplicates: registering the same listener twice still gives one call.
		if (!mPlayerChangedListeners.contains(l))
		{
			mPlayerChangedListeners.add(l);
		}
	}

	public void unregisterPlayerChangedListener(PlayerChangedListener l)
	{
		mPlayerChangedListeners.remove(l);
	}

	public void notifyPlayerChanged(Player player)
	{
		// Iterates over a copy, because a listener such as the bind listener removes itself during
		// the call.
		for (PlayerChangedListener l : new ArrayList<PlayerChangedListener>(mPlayerChangedListeners))
		{
			l.onPlayerChanged(player);
		}
	}

	public void makeToast(final String text)
	{
		// Posted to the main thread so callers on any thread can show a toast.
		sHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public void makeToast(String format, Object... args)
	{
		makeToast(String.format(format, args));
	}

	/**
	 * Shows a waiting box over the current activity until releaseLoading.
	 */
	public void setLoading(String message)
	{
		// Any earlier box is closed first, so at most one is tracked. Nothing shows when there is
		// no live activity.
		releaseLoading();
		if (mCurrentActivity != null && !mCurrentActivity.isFinishing())
		{
			mLoading = ProgressDialog.show(mCurrentActivity, null,
					message == null ? "请稍候…" : message, true, false);
		}
	}

	public void releaseLoading()
	{
		if (mLoading != null)
		{
			if (mLoading.isShowing())
			{
				mLoading.dismiss();
			}
			mLoading = null;
		}
	}

	/**
	 * 新浪微博注册页，显示在弹出框里。
	 */
	public void showSinaRegist()
	{
		PopupDialog dialog = new PopupDialog(mCurrentActivity);
		WebView web = new WebView(mCurrentActivity);
		web.setWebViewClient(new WebViewClient());
		// The Sina base URL from dgc.properties with register appended.
		web.loadUrl(Configuration.getSetting("sina_url") + "register");
		dialog.getMiddleContainer().addView(web, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		dialog.show();
	}

	/**
	 * 新浪微博登录: the dialog's login button signs in on Sina with the typed account, then logs in
	 * to the game center with that account, which binds it to the player. onBound runs once the
	 * player is loaded again. A refused account is told and keeps the dialog.
	 */
	public void showSinaLogin(final Runnable onBound)
	{
		final SinaWeiboLoginDialog dialog = new SinaWeiboLoginDialog(mCurrentActivity);
		dialog.setPositiveBtnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The button stays off while the login runs; sinaLoginFailed turns it back on, and
				// success dismisses the dialog.
				dialog.setButtonClickable(false);
				sinaLogin(dialog, onBound);
			}
		});
		// Captured now, because the current activity may change before the dialog closes.
		final Activity owner = mCurrentActivity;
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface d)
			{
				// a failed bind leaves no player, which a dashboard needs, as in Profile.onCreate
				if (mCurrentPlayer == null && owner instanceof Profile)
				{
					makeToast("请先登录");
					owner.finish();
				}
			}
		});
		dialog.show();
	}

	/**
	 * xAuth on the Sina server: the answer holds the account's token, secret and user.
	 */
	private void sinaLogin(final SinaWeiboLoginDialog dialog, final Runnable onBound)
	{
		// xAuth fields: the typed account and password go into the POST body and into the
		// signature.
		final HashMap<String, String> data = new HashMap<String, String>();
		data.put("x_auth_username", dialog.getUserName());
		data.put("x_auth_password", dialog.getPassword());
		data.put("x_auth_mode", "client_auth");
		DataRequest req = new DataRequest()
		{
			@Override
			public String getFinalUrl()
			{
				return Configuration.getSetting("sina_url") + getPath();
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
				return data;
			}

			@Override
			public void onSuccess(String body)
			{
				try
				{
					bindSina(new JSONObject(body), dialog, onBound);
				}
				catch (JSONException e)
				{
					// A body that is not JSON, or that lacks token, secret or user, makes the body
					// itself the failure reason.
					onFail(body);
				}
			}

			@Override
			public void onFail(String reason)
			{
				sinaLoginFailed(dialog, reason);
			}
		};
		// Signed with the consumer key alone, so the game center's access token stays here.
		req.setRequestHeader("Authorization", OAuthUtils.generateOAuthHeader(req.getMethod(),
				req.getFinalUrl(), data, null, null));
		req.makeRequest();
	}

	private void sinaLoginFailed(SinaWeiboLoginDialog dialog, String reason)
	{
		makeToast("新浪微博登录失败：" + reason);
		dialog.setButtonClickable(true);
	}

	/**
	 * The game-center login with the Sina account, as at start but through
	 * userLoginForAuthorizedRequestTokenWithSina. Its answer follows the official weibo and posts
	 * through the current weibo, so that is set first.
	 */
	private void bindSina(JSONObject account, final SinaWeiboLoginDialog dialog,
			final Runnable onBound) throws JSONException
	{
		final String sinaToken = account.getString("token");
		final String sinaSecret = account.getString("secret");
		final JSONObject user = account.getJSONObject("user");
		OAuthConstant.getInstance().setCurWeibo("sina", sinaToken, sinaSecret);
		// A one-element array lets the anonymous delegate reach the request it is passed to, which
		// is assigned only after the delegate is built.
		final OAuthRequest[] request = new OAuthRequest[1];
		request[0] = new OAuthRequest(new OAuthRequest.OAuthDelegate()
		{
			@Override
			public void onRetrieveRequestTokenSuccess(String oauthToken, String oauthSecret)
			{
				request[0].userLoginForAuthorizedRequestTokenWithSina(oauthToken,
						user.optString("id"), user.optString("profile_image_url"),
						user.optString("screen_name"), user.optString("gender"), LOGIN_TYPE_SINA,
						sinaToken, sinaSecret);
			}

			@Override
			public void onRetrieveRequestTokenFail(String failReason)
			{
				sinaLoginFailed(dialog, failReason);
			}

			@Override
			public void onAuthorizeRequestTokenSuccess(String oauthToken, String oauthVerifier)
			{
				request[0].retrieveAccessToken(oauthToken, request[0].getUnauthorizedTokenSecret());
			}

			@Override
			public void onAuthorizeRequestTokenFail(String failReason)
			{
				sinaLoginFailed(dialog, failReason);
			}

			@Override
			public void onRetrieveAccessTokenSuccess(String oauthToken, String oauthSecret)
			{
				// Only the access-token step starts a new session. Failures before it go to
				// sinaLoginFailed, so the old player stays current.
				final int session = ++mSession;
				// From here on this request is the one requestLogout uses.
				mOAuthRequest = request[0];
				DataRequest.setAccessToken(oauthToken);
				mBindDialog = dialog;
				mBindListener = new PlayerChangedListener()
				{
					@Override
					public void onPlayerChanged(Player player)
					{
						unregisterPlayerChangedListener(this);
						mBindDialog = null;
						// A later login may have taken over; in that case the dialog stays open
						// and onBound does not run.
						if (session == mSession)
						{
							dialog.dismiss();
							onBound.run();
						}
					}
				};
				registerPlayerChangedListener(mBindListener);
				// The bind reloads the player like a first login, and stepDone's notify reaches
				// mBindListener.
				loadPlayer(session);
			}

			@Override
			public void onRetrieveAccessTokenFail(String failReason)
			{
				sinaLoginFailed(dialog, failReason);
			}
		});
		request[0].retrieveRequestToken();
	}

	/**
	 * ANDROID_ID, or when the system has none, an id made from the build so it stays the same.
	 */
	public String getDeviceId()
	{
		if (mDeviceId == null)
		{
			String id = Settings.Secure.getString(mContext.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			if (id == null || id.length() == 0)
			{
				// Hashes build facts into a name-based UUID, so the id is the same on every call
				// for this device model and build.
				id = UUID.nameUUIDFromBytes((Build.BRAND + Build.MODEL + Build.FINGERPRINT)
						.getBytes()).toString();
			}
			mDeviceId = id;
		}
		return mDeviceId;
	}

	public String getResolutionAsString()
	{
		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		return dm.widthPixels + "*" + dm.heightPixels;
	}

	/**
	 * The highest CPU frequency in kHz, or 0 when the system does not tell.
	 */
	public int getCpuFre()
	{
		try (BufferedReader r = new BufferedReader(new FileReader(
				"/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq")))
		{
			// A null line or a non-numeric value lands in the catch and gives 0.
			return Integer.parseInt(r.readLine().trim());
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	/**
	 * The first Google account, or "" without the permission or an account.
	 */
	public String getAccountInfo()
	{
		if (!granted("android.permission.GET_ACCOUNTS"))
		{
			return "";
		}
		Account[] accounts = AccountManager.get(mContext).getAccountsByType("com.google");
		return accounts.length > 0 ? accounts[0].name : "";
	}

	/**
	 * The SIM's phone number, or "" without the permission or a number.
	 */
	public String getPhoneNum()
	{
		if (!granted("android.permission.READ_PHONE_STATE"))
		{
			return "";
		}
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		String number = tm == null ? null : tm.getLine1Number();
		return number == null ? "" : number;
	}

	private boolean granted(String permission)
	{
		// Checked on the application context, so the answer reflects this app's own grant.
		return mContext.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}
}
