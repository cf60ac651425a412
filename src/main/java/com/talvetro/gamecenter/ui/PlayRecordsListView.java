/*
 * Builds a scrolling page whose titled card lists the games a player has played, filled in when
 * PlayRecord.list answers for that player's id. The card first holds a status line. On success
 * that line is dropped and one row per record is added; on an empty list or a failure only its
 * text changes. Each row shows a default game icon that BitmapRequest later replaces from the
 * game's icon URL.
 */
package com.talvetro.gamecenter.ui;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talvetro.gamecenter.resource.Player;
import com.talvetro.gamecenter.resource.PlayRecord;
import com.talvetro.gamecenter.service.Res;
import com.talvetro.gc.Configuration;
import com.talvetro.gc.DGCInternal;
import com.talvetro.gc.request.BitmapRequest;

import java.util.List;

/**
 * The games a player has played, one row each with the icon, the name and the last play.
 */
final class PlayRecordsListView extends AbstractView
{
	private Player mPlayer;
	private LinearLayout mList;
	private TextView mStatus;

	public PlayRecordsListView(Profile profile, Player player)
	{
		super(profile);
		mPlayer = player;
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
		float density = Configuration.getDensity(profile);
		// The title says 我 for the signed-in player and uses the nickname for anyone else, so the
		// same page serves both.
		String owner = DGCInternal.getInstance().isCurrentPlayer(mPlayer) ? "我" : mPlayer.nickname;
		mList = addTitledCard(profile, parent, owner + "玩过的游戏");

		mStatus = addLoadingStatus(profile, mList);
	}

	@Override
	protected void onFinishInit()
	{
		super.onFinishInit();
		PlayRecord.list(mPlayer.id, new PlayRecord.ListRecordsCallback()
		{
			@Override
			public void onSuccess(List<PlayRecord> records)
			{
				// An empty list leaves the status line as the card's only child.
				if (records.isEmpty())
				{
					mStatus.setText("还没有玩过游戏");
					return;
				}
				mList.removeView(mStatus);
				for (PlayRecord record : records)
				{
					addRow(record);
				}
			}

			@Override
			public void onFail(String reason)
			{
				mStatus.setText("获取游戏记录失败");
			}
		});
	}

	private void addRow(PlayRecord record)
	{
		Profile profile = mProfile;
		float density = Configuration.getDensity(profile);
		LinearLayout row = new LinearLayout(profile);
		row.setGravity(Gravity.CENTER_VERTICAL);
		// No right padding, because these rows have no right-hand column, unlike the achievement
		// rows.
		row.setPadding((int) (12 * density), (int) (8 * density), 0, (int) (8 * density));

		ImageView icon = new ImageView(profile);
		icon.setImageDrawable(DGCInternal.getInstance().getDrawable(
				Res.drawable.dgc_icon_game_default_small));
		row.addView(icon, new LinearLayout.LayoutParams((int) (48 * density), (int) (48 * density)));
		BitmapRequest.fillImageView(record.game.icon_url, icon);

		LinearLayout texts = new LinearLayout(profile);
		texts.setOrientation(LinearLayout.VERTICAL);
		TextView name = generateTextView(profile, -1, record.game.name,
				Profile.getDefaultTextSize(), -1, -1, null);
		name.setTextColor(Profile.getFirstLineTextColor());
		texts.addView(name);
		// The last-play line is left out when played_at is null, so such a row shows the game name
		// alone.
		if (record.played_at != null)
		{
			TextView time = generateTextView(profile, -1, "最近游戏 " + record.played_at,
					Profile.getDefaultTextSize() - Profile.getDefaultTextSizeGradient(), -1, -1,
					null);
			time.setTextColor(Profile.getSecondLineTextColor());
			texts.addView(time);
		}
		// Wrapped width, unlike the weighted text column in MoreAchievementsView, since nothing
		// sits to its right.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = (int) (10 * density);
		row.addView(texts, params);
		mList.addView(row);
	}
}
