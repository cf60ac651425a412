/*
 * Builds a scrolling card with a loading line in enrichContent, then requests the game's
 * challenges through Challenge.list in onFinishInit. The callback either replaces the loading text
 * or removes it and adds one row per challenge through addRow. mList and mStatus carry state from
 * the build step to the callback, and getContentView sets them before onFinishInit runs.
 */
package com.talvetro.gamecenter.ui;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talvetro.gamecenter.resource.Challenge;
import com.talvetro.gamecenter.resource.Game;
import com.talvetro.gamecenter.resource.Player;
import com.talvetro.gamecenter.service.Res;
import com.talvetro.gc.Configuration;
import com.talvetro.gc.DGCInternal;
import com.talvetro.gc.request.BitmapRequest;

import java.util.List;

/**
 * 挑战历史记录: the current player's challenges in a game, sent and received. A row opens
 * ScoreActivity for its challenge.
 */
final class ChallengeView extends AbstractView
{
	private Game mGame;
	private LinearLayout mList;
	private TextView mStatus;

	public ChallengeView(Profile profile, Game game)
	{
		super(profile);
		mGame = game;
	}

	@Override
	protected ViewGroup returnParent(Profile profile)
	{
		return new ScrollView(profile);
	}

	@Override
	public void enrichContent(ViewGroup parent)
	{
		Profile profile = mProfile;
		mList = addTitledCard(profile, parent, "挑战历史记录 - " + mGame.name);

		mStatus = addLoadingStatus(profile, mList);
	}

	@Override
	protected void onFinishInit()
	{
		super.onFinishInit();
		// Runs only once per page instance, because getContentView caches the built page; after a
		// failure the message stays, and this class does not retry.
		Challenge.list(mGame.id, new Challenge.ListChallengesCallback()
		{
			@Override
			public void onSuccess(List<Challenge> challenges)
			{
				// An empty list keeps the status line and changes its text; only a non-empty list
				// removes it.
				if (challenges.isEmpty())
				{
					mStatus.setText("还没有挑战记录");
					return;
				}
				mList.removeView(mStatus);
				for (Challenge challenge : challenges)
				{
					addRow(challenge);
				}
			}

			@Override
			public void onFail(String reason)
			{
				mStatus.setText("获取挑战记录失败");
			}
		});
	}

	/**
	 * The other player's avatar, who challenged whom, and the result as the current player sees
	 * it.
	 */
	private void addRow(final Challenge challenge)
	{
		final Profile profile = mProfile;
		DGCInternal internal = DGCInternal.getInstance();
		float density = Configuration.getDensity(profile);
		// The current player sent the challenge when they are the contender, so the other player
		// is the contestant; otherwise the other player is the contender.
		boolean sent = internal.isCurrentPlayer(challenge.contender);
		Player other = sent ? challenge.contestant : challenge.contender;

		LinearLayout row = new LinearLayout(profile);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding((int) (12 * density), (int) (8 * density), 0, (int) (8 * density));
		row.setBackgroundDrawable(internal.getDrawable(Res.drawable.dgc_list_item_bg_selector));
		row.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(profile, ScoreActivity.class);
				// profile is the activity that opens ScoreActivity; each listener keeps the
				// challenge of its own row.
				intent.putExtra("challenge", challenge);
				profile.startActivity(intent);
			}
		});

		ImageView icon = new ImageView(profile);
		// A placeholder that stays if the avatar cannot be loaded.
		icon.setImageDrawable(internal.getDrawable(Res.drawable.dgc_icon_head_defualt_small));
		row.addView(icon, new LinearLayout.LayoutParams((int) (48 * density), (int) (48 * density)));
		BitmapRequest.fillImageView(other.avatarUrl, icon);

		LinearLayout texts = new LinearLayout(profile);
		texts.setOrientation(LinearLayout.VERTICAL);
		TextView who = generateTextView(profile, -1, sent ? "你向 " + other.nickname + " 发起挑战"
				: other.nickname + " 向你发起挑战", Profile.getDefaultTextSize(), -1, -1, null);
		who.setTextColor(Profile.getFirstLineTextColor());
		texts.addView(who);

		String result;
		// An open challenge shows who still has to answer: the sender waits for the other player,
		// and the receiver is asked to respond.
		if (!challenge.isClosed)
		{
			result = sent ? "等待对方应战" : "等待你应战";
		}
		else
		{
			// The two scores swap with the side the current player is on, so mine is always the
			// current player's own score.
			int mine = sent ? challenge.contenderScore : challenge.contestantScore;
			int theirs = sent ? challenge.contestantScore : challenge.contenderScore;
			// The current player won when sent matches whether the contender won. For example,
			// sent with isContenderWon 1 gives 胜, and received with isContenderWon 1 gives 负; any
			// value other than 1 counts as the contender not winning.
			result = (sent == (challenge.isContenderWon == 1) ? "胜" : "负") + "，你 " + mine
					+ " 分，对方 " + theirs + " 分";
		}
		// The second line is smaller than the first by the default gradient.
		TextView state = generateTextView(profile, -1, result,
				Profile.getDefaultTextSize() - Profile.getDefaultTextSizeGradient(), -1, -1, null);
		state.setTextColor(Profile.getSecondLineTextColor());
		texts.addView(state);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// A 10dp gap between the 48dp icon and the texts.
		params.leftMargin = (int) (10 * density);
		row.addView(texts, params);
		mList.addView(row);
	}
}
