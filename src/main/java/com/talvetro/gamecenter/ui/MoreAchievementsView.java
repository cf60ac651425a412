/*
 * Builds a scrolling page with one titled card that first holds a loading status line. When the
 * player's achievements for the current game arrive, that line is replaced with one row per
 * achievement. enrichContent creates the card and the status line; the request started in
 * onFinishInit answers by writing to mList and mStatus. Each row sets a placeholder icon first and
 * lets BitmapRequest fill in the real one, and the progress value chooses between earned and
 * locked art.
 */
package com.talvetro.gamecenter.ui;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talvetro.gamecenter.resource.Achievement;
import com.talvetro.gamecenter.resource.Player;
import com.talvetro.gamecenter.resource.PlayerAchievement;
import com.talvetro.gamecenter.service.Res;
import com.talvetro.gc.Configuration;
import com.talvetro.gc.DGCInternal;
import com.talvetro.gc.request.BitmapRequest;

import java.util.List;

/**
 * All of a player's achievements in the current game, one row each: icon, title, description,
 * points and progress. Note the argument order: the player comes first.
 */
final class MoreAchievementsView extends AbstractView
{
	private Player mPlayer;
	private LinearLayout mList;
	private TextView mStatus;

	public MoreAchievementsView(Player player, Profile profile)
	{
		super(profile);
		mPlayer = player;
	}

	@Override
	protected ViewGroup returnParent(Profile profile)
	{
		// The page's root scrolls, so a long achievement list can run past the screen.
		return new ScrollView(profile);
	}

	@Override
	public void enrichContent(ViewGroup parent)
	{
		Profile profile = mProfile;
		// The title is the nickname, then 在, the game name, then 中的勋章.
		mList = addTitledCard(profile, parent, mPlayer.nickname + "在"
				+ DGCInternal.getInstance().getCurrentGame().name + "中的勋章");

		mStatus = addLoadingStatus(profile, mList);
	}

	@Override
	protected void onFinishInit()
	{
		super.onFinishInit();
		PlayerAchievement.listPA(mPlayer.id, DGCInternal.getInstance().getCurrentGame().id,
				new PlayerAchievement.ListPACallback()
				{
					@Override
					public void onSuccess(List<PlayerAchievement> achievements)
					{
						// An empty list keeps the status line and only changes its text, so the
						// card holds no rows.
						if (achievements.isEmpty())
						{
							mStatus.setText("这个游戏还没有勋章");
							return;
						}
						// The status line is removed before the rows are added, so the rows start
						// at the top of the card.
						mList.removeView(mStatus);
						for (PlayerAchievement achievement : achievements)
						{
							addRow(achievement);
						}
					}

					@Override
					public void onFail(String reason)
					{
						// The failure reason is not shown; the status line gets a fixed message.
						mStatus.setText("获取勋章失败");
					}
				});
	}

	private void addRow(PlayerAchievement object)
	{
		Profile profile = mProfile;
		float density = Configuration.getDensity(profile);
		Achievement achievement = object.achievement;
		// percentage is a fraction: 1.0 or more counts as earned, and 0.5 means half way.
		boolean earned = object.percentage >= 1.0F;
		LinearLayout row = new LinearLayout(profile);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding((int) (12 * density), (int) (8 * density), (int) (12 * density),
				(int) (8 * density));

		ImageView icon = new ImageView(profile);
		// The default icon shows until the download lands. Achievements not yet earned get the
		// grey art.
		icon.setImageDrawable(DGCInternal.getInstance().getDrawable(earned
				? Res.drawable.dgc_icon_acv_default : Res.drawable.dgc_icon_acv_default_grey));
		row.addView(icon, new LinearLayout.LayoutParams((int) (48 * density), (int) (48 * density)));
		BitmapRequest.fillImageView(earned ? Achievement.getUnlockedIconUrl(achievement)
				: Achievement.getLockedIconUrl(achievement), icon);

		// As on the profile page: a hidden achievement keeps its description back until earned.
		String description = achievement.is_hidden && !earned ? achievement.pre_earned_desc
				: achievement.earned_sec;
		LinearLayout texts = new LinearLayout(profile);
		texts.setOrientation(LinearLayout.VERTICAL);
		TextView title = generateTextView(profile, -1, "《" + achievement.title + "》",
				Profile.getDefaultTextSize(), -1, -1, null);
		title.setTextColor(Profile.getFirstLineTextColor());
		texts.addView(title);
		TextView desc = generateTextView(profile, -1, description,
				Profile.getDefaultTextSize() - Profile.getDefaultTextSizeGradient(), -1, -1, null);
		desc.setTextColor(Profile.getSecondLineTextColor());
		texts.addView(desc);
		// Width 0 with weight 1 lets the text column take the space left between the icon and the
		// right-hand column.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		params.leftMargin = (int) (10 * density);
		row.addView(texts, params);

		// Progress is truncated to a whole percent, so 0.456 gives 45%. Any value of 1.0 or more
		// shows 已获得 instead.
		String state = earned ? "已获得" : (int) (object.percentage * 100) + "%";
		TextView right = generateTextView(profile, -1, "成长值 " + achievement.points + "\n" + state,
				12, Gravity.RIGHT, -1, null);
		right.setTextColor(Profile.getSecondLineTextColor());
		row.addView(right);
		mList.addView(row);
	}
}
