/*
 * Shows the outcome of one challenge in a full-screen, portrait-only activity built entirely in
 * code. onCreate reads a serialized Challenge from the launching intent and keeps the context and
 * screen density in fields. It then stacks a title bar, the challenge panel, a confirm button and
 * a hint inside a scroll view. addPrivateChallengePanel lays out both players side by side with a
 * vs marker between them and picks the result text through getChallengeMessage. The confirm
 * button's listener closes the activity, and onResume passes the activity to
 * DGC.setCurrentActivity each time it returns to the foreground.
 */
package com.talvetro.gamecenter.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talvetro.gamecenter.DGC;
import com.talvetro.gamecenter.resource.Challenge;
import com.talvetro.gamecenter.resource.Player;
import com.talvetro.gamecenter.service.Res;
import com.talvetro.gc.Configuration;
import com.talvetro.gc.DGCInternal;
import com.talvetro.gc.request.BitmapRequest;

public class ScoreActivity extends Activity {
	/**
	 * Set in onCreate and read by addPrivateChallengePanel and addHeadView, so both must run only
	 * after onCreate has assigned it.
	 */
	private Context mContext;
	/**
	 * Screen density from Configuration, used to turn unit sizes into pixels; with a density of
	 * 1.5, a 7 unit padding becomes (int) 10.5 = 10 px.
	 */
	private float mDensity;
	/**
	 * These ids are RelativeLayout anchors inside the challenge panel, so they must stay distinct
	 * there.
	 */
	private static final int ID_TARGET_PLAYER_NAME = 61;
	private static final int ID_TARGET_PLAYER_PANEL = 62;
	private static final int ID_CUR_PLAYER_PANEL = 63;
	private static final int ID_CUR_PLAYER_NAME = 64;
	private static final int ID_DIVIDER = 68;
	private static final int ID_VS_TEXT = 70;

	/**
	 * Any click closes the activity; it is attached only to the confirm button built in onCreate.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	/**
	 * Maps a result code to the message shown under the players: 2 for a challenge that was sent
	 * and awaits an answer, 0 for failing to beat the contestant's score, and 1 for a win that
	 * quotes the stake won. Any other code leaves the message empty. Score appears only in code 2
	 * and stake only in code 1.
	 */
	private String getChallengeMessage(int type, String contestantName,
			int score, int stake) {
		String message = "";
		switch (type) {
		case 2:
			message = "你以" + score + "分向 " + contestantName + " 发出了战书，请静心等待对方应战吧";
			break;

		case 0:
			message = "很遗憾，你没有能够超越 " + contestantName
					+ " 的分数，应战失败! " + "不过没有关系，失败是成功之母，只要勤加联系，总有一天会击败他!";
			break;

		case 1:
			message = "恭喜你，轻松击败了" + contestantName + "的挑战，赢了他" + stake
					+ "乐豆,高手就是高手。你也回击他？让他知道什么叫一山更有一山高！";
			break;
		}

		return message;
	}

	private void addPrivateChallengePanel(ViewGroup parentView,
			Challenge challenge) {
		// Copied into a local because every size below is scaled by it.
		float density = mDensity;
		DGCInternal dgcInstance = DGCInternal.getInstance();
		int sidePadding = (int) (7 * density);
		// The contender fills the left panel as the current player and the contestant fills the
		// right panel as the target.
		Player currentPlayer = challenge.contender;
		Player targetPlayer = challenge.contestant;
		// A RelativeLayout lets the two player panels, the vs marker and the message position
		// against one another by id.
		RelativeLayout challengePanelContainer = new RelativeLayout(mContext);
		challengePanelContainer.setGravity(Gravity.CENTER_HORIZONTAL);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(sidePadding, 0, sidePadding, 0);
		challengePanelContainer.setBackgroundDrawable(dgcInstance
				.getDrawable(Res.drawable.dgc_bg_tablist_bottom));
		challengePanelContainer.setPadding(0, 0, 0, (int) (20 * density));
		parentView.addView(challengePanelContainer, params);

		LinearLayout challengeInitiatorPanel = new LinearLayout(mContext);
		challengeInitiatorPanel.setBackgroundDrawable(dgcInstance
				.getDrawable(Res.drawable.dgc_bg_user_01));
		challengeInitiatorPanel.setId(ID_CUR_PLAYER_PANEL);
		challengeInitiatorPanel.setOrientation(LinearLayout.VERTICAL);
		challengeInitiatorPanel.setGravity(Gravity.CENTER_HORIZONTAL);
		challengeInitiatorPanel.setPadding(0, 0, 0, (int) (10 * density));
		// Anchored below ID_DIVIDER with a 60 unit left margin and a 30 unit top margin, so this
		// panel sits on the left side of the container.
		RelativeLayout.LayoutParams relPara = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		relPara.addRule(RelativeLayout.BELOW, ID_DIVIDER);
		relPara.setMargins((int) (60 * density), (int) (30 * density), 0, 0);
		challengePanelContainer.addView(challengeInitiatorPanel, relPara);

		ImageView currentPlayerAvatar = new ImageView(mContext);
		currentPlayerAvatar.setImageDrawable(dgcInstance
				.getDrawable(Res.drawable.dgc_icon_head_defualt_small));
		currentPlayerAvatar.setBackgroundDrawable(dgcInstance
				.getDrawable(Res.drawable.dgc_icon_head_nomask_below_3_1_4_6));
		// Padding is rounded rather than truncated; with density 1.5, Math.round(4.5f) gives 5 and
		// Math.round(9f) gives 9, while the top inset stays a fixed 1 px.
		currentPlayerAvatar.setPadding(
				Math.round(3 * density),
				1,
				Math.round(4 * density),
				Math.round(6 * density));
		LinearLayout.LayoutParams avatarLayoutParam = new LinearLayout.LayoutParams(
				(int) (65 * density), (int) (65 * density));
		challengeInitiatorPanel.addView(currentPlayerAvatar, avatarLayoutParam);
		// The avatar keeps a reference to this params object, so the top margin set after addView
		// still takes effect when the panel is first laid out.
		avatarLayoutParam.topMargin = (int) (15 * density);
		// The default head icon stays in place until BitmapRequest fills the view from the
		// player's avatar URL.
		BitmapRequest.fillImageView(currentPlayer.avatarUrl, currentPlayerAvatar);

		TextView playerNameView = AbstractView
				.generateTextView(this, ID_CUR_PLAYER_NAME,
						currentPlayer.nickname, -1, -1, -1, null);
		playerNameView.setTextColor(Color.BLACK);
		playerNameView.setSingleLine();
		// Names are single-line, at most 90 units wide and cut with a trailing ellipsis, so a long
		// nickname cannot push the two panels into each other.
		playerNameView.setMaxWidth((int) (90 * density));
		playerNameView.setEllipsize(TextUtils.TruncateAt.END);
		LinearLayout.LayoutParams playerNameViewParam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		playerNameViewParam.topMargin = (int) (10 * density);
		challengeInitiatorPanel.addView(playerNameView, playerNameViewParam);

		// Concatenating with an empty string turns the int score into its decimal text.
		TextView scoreView = AbstractView.generateTextView(this, -1, ""
				+ challenge.contenderScore, -1, -1, -1, null);
		scoreView.setTextColor(0xffd35e00);
		challengeInitiatorPanel.addView(scoreView,
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));

		// The vs image is the background and the text is empty; it is centered horizontally and
		// placed 60 units below the anchor, lower than the two panels' 30 unit top margin.
		TextView vsView = AbstractView.generateTextView(this, ID_VS_TEXT, "",
				16, Gravity.CENTER, Res.drawable.dgc_img_vs_01, null);
		vsView.setTextColor(Color.BLACK);
		relPara = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		relPara.addRule(RelativeLayout.BELOW, ID_DIVIDER);
		relPara.addRule(RelativeLayout.CENTER_HORIZONTAL);
		relPara.setMargins(0, (int) (60 * density), 0, 0);
		challengePanelContainer.addView(vsView, relPara);

		LinearLayout challengeTargetPanel = new LinearLayout(mContext);
		challengeTargetPanel.setId(ID_TARGET_PLAYER_PANEL);
		challengeTargetPanel.setOrientation(LinearLayout.VERTICAL);
		challengeTargetPanel.setGravity(Gravity.CENTER_HORIZONTAL);
		challengeTargetPanel.setBackgroundDrawable(dgcInstance
				.getDrawable(Res.drawable.dgc_bg_user_02));
		challengeTargetPanel.setPadding(0, 0, 0, (int) (10 * density));
		relPara = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		relPara.addRule(RelativeLayout.BELOW, ID_DIVIDER);
		// Right-aligned in the container with a 60 unit right margin, mirroring the placement of
		// the left panel.
		relPara.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		relPara.setMargins(0, (int) (30 * density), (int) (60 * density), 0);
		challengePanelContainer.addView(challengeTargetPanel, relPara);

		ImageView targetPlayerAvatar = new ImageView(mContext);
		targetPlayerAvatar.setImageDrawable(dgcInstance
				.getDrawable(Res.drawable.dgc_icon_head_defualt_small));
		targetPlayerAvatar.setBackgroundDrawable(dgcInstance
				.getDrawable(Res.drawable.dgc_icon_head_nomask_below_3_1_4_6));
		targetPlayerAvatar.setPadding(
				Math.round(3 * density),
				1,
				Math.round(4 * density),
				Math.round(6 * density));
		// Unlike the left panel, this avatar's params get their margin before addView; the
		// resulting layout is the same.
		BitmapRequest.fillImageView(targetPlayer.avatarUrl, targetPlayerAvatar);
		avatarLayoutParam = new LinearLayout.LayoutParams(
				(int) (65 * density), (int) (65 * density));
		avatarLayoutParam.topMargin = (int) (15 * density);
		challengeTargetPanel.addView(targetPlayerAvatar, avatarLayoutParam);

		playerNameView = AbstractView.generateTextView(this, ID_TARGET_PLAYER_NAME,
				targetPlayer.nickname, -1, -1, -1, null);
		playerNameView.setTextColor(Color.BLACK);
		playerNameView.setSingleLine();
		playerNameView.setMaxWidth((int) (90 * density));
		playerNameView.setEllipsize(TextUtils.TruncateAt.END);
		playerNameViewParam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		playerNameViewParam.topMargin = (int) (10 * density);
		challengeTargetPanel.addView(playerNameView, playerNameViewParam);

		// -1 means the target player has not answered yet
		String scoreStr = "";
		if (challenge.contestantScore != -1) {
			scoreStr = "" + challenge.contestantScore;
		}
		scoreView = AbstractView.generateTextView(this, -1, scoreStr, -1,
				-1, -1, null);
		scoreView.setTextColor(0xffd35e00);

		challengeTargetPanel.addView(scoreView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		// Spans the full width below the left player panel, and its 40 unit top and bottom padding
		// sets the message apart from the players.
		LinearLayout challengeTextContainer = new LinearLayout(mContext);
		challengeTextContainer.setPadding(sidePadding, (int) (40 * density),
				sidePadding, (int) (40 * density));
		relPara = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		relPara.addRule(RelativeLayout.BELOW, ID_CUR_PLAYER_PANEL);
		relPara.addRule(RelativeLayout.CENTER_HORIZONTAL);
		relPara.setMargins(sidePadding, 0, sidePadding, 0);

		challengePanelContainer.addView(challengeTextContainer, relPara);

		String message;

		// A closed challenge picks code 0 when isContenderWon is 1 and code 1 otherwise, both
		// naming the contender; an open challenge picks code 2, naming the contestant and quoting
		// the contender's score.
		if (challenge.isClosed) {
			if (challenge.isContenderWon == 1) {
				message = getChallengeMessage(0, challenge.contender.nickname,
						challenge.contestantScore, challenge.stake);
			} else {
				message = getChallengeMessage(1, challenge.contender.nickname,
						challenge.contestantScore, challenge.stake);
			}
		} else {
			message = getChallengeMessage(2, challenge.contestant.nickname,
					challenge.contenderScore, challenge.stake);
		}

		TextView challengeContent = AbstractView.generateTextView(this, -1,
				message, -1, Gravity.LEFT, -1, null);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins((int) (30 * density), (int) (10 * density),
				(int) (30 * density), 0);
		challengeTextContainer.addView(challengeContent, layoutParams);
	}

	/**
	 * Adds a white, left-padded title bar with the subtitle background to parentLayout and returns
	 * it. An id is set only when textId is positive, so -1 leaves the view without one. A null
	 * layoutParams falls back to full width and wrapped height. The view and its density both come
	 * from mContext rather than the context argument, so onCreate must have set mContext before
	 * this is called.
	 */
	public final TextView addHeadView(Context context, ViewGroup parentLayout,
			ViewGroup.LayoutParams layoutParams, String title, int textId) {
		float density = Configuration.getDensity(mContext);
		TextView headView = new TextView(mContext);
		if (textId > 0) {
			headView.setId(textId);
		}
		headView.setTextColor(Color.WHITE);
		headView.setShadowLayer(1, 0, -1, 0xff67a2d6);
		headView.setText(title);
		headView.setGravity(Gravity.CENTER_VERTICAL);
		headView.setPadding((int) (15 * density), 0, 0, 0);
		headView.setTextSize(16);
		headView.setBackgroundDrawable(DGCInternal.getInstance()
				.getDrawable(Res.drawable.dgc_bg_subtitle));

		if (layoutParams == null) {
			parentLayout.addView(headView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		} else {
			parentLayout.addView(headView, layoutParams);
		}

		return headView;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds any content, which is why
		// these calls come first.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		Challenge challenge = (Challenge) getIntent().getSerializableExtra(
				"challenge");
		// Without a challenge there is nothing to show, so the activity closes before mContext or
		// mDensity are ever set.
		if (challenge == null) {
			finish();
			return;
		}
		Context context = this;
		mContext = context;
		mDensity = Configuration.getDensity(context);
		int sidePadding = (int) (7 * mDensity);
		int topPadding = (int) (10 * mDensity);
		ScrollView scrollView = new ScrollView(context);
		scrollView.setBackgroundColor(0xffded9d0);

		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(sidePadding, topPadding,
				sidePadding, 0);

		// Built only after mContext is assigned above, which addHeadView and
		// addPrivateChallengePanel both need.
		addHeadView(context, content, layoutParams, "挑战结束", -1);
		addPrivateChallengePanel(content, challenge);
		// Confirm button; its listener closes the activity.
		TextView btn = AbstractView.generateTextView(this, -1, "确定", -1,
				Gravity.CENTER, Res.drawable.dgc_btn_addfriend, mClickListener);
		layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(sidePadding, (int) (20 * mDensity),
				sidePadding, 0);
		content.addView(btn, layoutParams);
		
		// Tells the player to look in the challenge history for the final result.
		TextView hint =AbstractView.generateTextView(this, -1, "敬请在乐逗空间的 \"挑战历史记录\"中\n查看挑战胜负结果!", -1,
				Gravity.CENTER, -1, null);
		layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(sidePadding, topPadding, sidePadding, 0);
		content.addView(hint, layoutParams);
		
		// The scroll view wraps the whole column so the panel, button and hint stay reachable on
		// short screens.
		scrollView.addView(content, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		setContentView(scrollView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, not only after creation, so DGC points to this activity again
		// after the player returns from another one.
		DGC.setCurrentActivity(this);
	}

}
