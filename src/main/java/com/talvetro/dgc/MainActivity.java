/*
 * Builds the game's one screen in code: a login status line, a score field and a column of
 * buttons, each wired to a game-center call or screen. onCreate starts the SDK with this activity
 * as both host and DGCDelegate, so the login and challenge callbacks update mStatusText. onResume
 * and onPause register the activity with DGC and open and close the SkyNet session, so each return
 * to the screen starts a session and each pause ends it. Sharing goes through the player's Sina
 * weibo, binding it first when needed.
 */
package com.talvetro.dgc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvetro.analysis.SkyNetAgent;
import com.talvetro.gamecenter.Contender;
import com.talvetro.gamecenter.DGC;
import com.talvetro.gamecenter.DGCDelegate;
import com.talvetro.gamecenter.resource.Player;
import com.talvetro.gamecenter.ui.Profile;
import com.talvetro.gamecenter.ui.SinaPostMessageDialog;
import com.talvetro.gc.Configuration;
import com.talvetro.gc.DGCInternal;
import com.talvetro.gc.social.api.SocialProx;
import com.talvetro.gc.social.net.OAuthConstant;

import java.util.HashMap;

/**
 * 游戏的主界面：登录状态一行，下面是按钮。It starts the game-center SDK and the SkyNet session.
 */
public class MainActivity extends Activity implements DGCDelegate
{
	/** The key the game reports its analytics under. */
	private static final String SKYNET_APP_KEY = "tofu-skynet";

	protected TextView mStatusText;
	protected LinearLayout mButtons;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		final float density = Configuration.getDensity(this);
		// Converts 16 dp to pixels; for example, at density 1.5 the padding is 24 px, and the cast
		// truncates any fraction.
		int padding = (int) (16 * density);

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(padding, padding, padding, padding);

		mStatusText = new TextView(this);
		mStatusText.setTextSize(18);
		mStatusText.setGravity(Gravity.CENTER_HORIZONTAL);
		mStatusText.setText("登录中…");
		root.addView(mStatusText, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		mButtons = new LinearLayout(this);
		mButtons.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams buttonsParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		buttonsParams.topMargin = padding;
		root.addView(mButtons, buttonsParams);

		// Profile with no extra opens the player's space; the recharge and leaderboard buttons
		// open the same activity with "command" set to 9 and 10.
		addButton("乐逗空间", new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startActivity(new Intent(MainActivity.this, Profile.class));
			}
		});
		addButton("充值", new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startActivity(new Intent(MainActivity.this, Profile.class).putExtra("command", 9));
			}
		});
		addButton("排行榜", new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startActivity(new Intent(MainActivity.this, Profile.class).putExtra("command", 10));
			}
		});
		// The score the game reports for the challenge it plays, above the buttons, which hold
		// only buttons.
		final EditText score = new EditText(this);
		score.setHint("成绩");
		score.setInputType(InputType.TYPE_CLASS_NUMBER);
		// indexOfChild returns 1 here, since the status line is 0, so the field takes index 1 and
		// pushes mButtons to 2.
		root.addView(score, root.indexOfChild(mButtons), new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		addButton("提交成绩", new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The field's text is sent as typed, so an empty field sends an empty string.
				DGCInternal.getInstance().submitScore(MainActivity.this, score.getText().toString());
			}
		});
		addButton("分享到微博", new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				shareToWeibo();
			}
		});
		addButton("注销", new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The status changes at once, without waiting for the SDK to confirm the logout.
				DGC.requestLogout();
				mStatusText.setText("已注销");
			}
		});

		setContentView(root);
		// This activity is passed twice: as the host, and as the DGCDelegate whose onLoginSuccess
		// and onLoginFail set the status line.
		DGC.initialize(this, this);
	}

	/**
	 * Adds a full-width button below the others.
	 */
	protected Button addButton(String text, View.OnClickListener listener)
	{
		Button button = new Button(this);
		button.setText(text);
		button.setOnClickListener(listener);
		mButtons.addView(button, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		return button;
	}

	/**
	 * 分享到微博: the player edits the text and sends it through the current weibo. A player
	 * without Sina binds it first.
	 */
	private void shareToWeibo()
	{
		final DGCInternal internal = DGCInternal.getInstance();
		Player player = internal.getCurrentPlayer();
		if (player == null)
		{
			internal.makeToast("请先登录");
			return;
		}
		if (!player.isSinaBinded)
		{
			// After the Sina login the runnable calls shareToWeibo again, so both checks run
			// afresh before any dialog opens.
			internal.showSinaLogin(new Runnable()
			{
				@Override
				public void run()
				{
					shareToWeibo();
				}
			});
			return;
		}
		final SinaPostMessageDialog dialog = new SinaPostMessageDialog(this,
				"我在玩#" + internal.getCurrentGame().name + "#，快来一起玩吧！");
		dialog.setPositiveBtnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				DGCInternal.SinaInfo info = internal.getCurPlayerSinaInfo();
				OAuthConstant weibo = OAuthConstant.getInstance();
				// The shared OAuthConstant is pointed at Sina with this player's token and secret
				// right before posting, so the post uses the current player's keys.
				weibo.setCurWeibo("sina", info.sinaToken, info.sinaSecret);
				weibo.getCurWeibo().postMessage(dialog.getMessage(), new SocialProx.PostMessageCallback()
				{
					@Override
					public void onSuccess()
					{
						internal.makeToast("分享成功");
						// The dialog closes only on success; after a failure it stays open with
						// the same text so the player can retry.
						dialog.dismiss();
					}

					@Override
					public void onFail(String msg)
					{
						internal.makeToast("分享失败：" + msg);
					}
				});
			}
		});
		dialog.show();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Setting the activity here, not in onCreate, points DGC back at this screen whenever
		// another activity such as Profile returns.
		DGC.setCurrentActivity(this);
		// Both sessions use SKYNET_APP_KEY. With onEndSession in onPause, a session spans one
		// visible period of this screen.
		SkyNetAgent.onStartSession(this, SKYNET_APP_KEY);
		SkyNetAgent.onStartFlurrySession(this, SKYNET_APP_KEY);
	}

	@Override
	protected void onPause()
	{
		SkyNetAgent.onEndSession(this);
		super.onPause();
	}

	@Override
	public void onLoginSuccess(Player player)
	{
		mStatusText.setText("已登录：" + player.nickname);
	}

	@Override
	public void onLoginFail(String reason)
	{
		mStatusText.setText("登录失败：" + reason);
	}

	/**
	 * The game keeps its level in the challenge context.
	 */
	@Override
	public HashMap<String, String> onChallengeCreate(String modeId)
	{
		// Every new challenge gets level "1"; onChallengeStart receives this same map back as
		// data.
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("level", "1");
		return data;
	}

	@Override
	public void onChallengeStart(String modeId, Contender target, HashMap<String, String> data)
	{
		// A contender without a player shows an empty name, giving "挑战  中".
		String name = target.player == null ? "" : target.player.nickname;
		mStatusText.setText("挑战 " + name + " 中");
	}
}
