/*
 * Shows one given player's friends as a single paged list under a title built from that player's
 * nickname, using FriendTabView.FriendsAdapter for the rows. enrichContent lays out the title and
 * a list holding an empty adapter, and onFinishInit requests the first page from that player.
 * Footer taps on the inner list fetch further pages using the cursor kept in mNextCursor, and item
 * taps open the tapped player's profile.
 */
package com.talvetro.gamecenter.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvetro.gamecenter.resource.Player;
import com.talvetro.gamecenter.service.Res;
import com.talvetro.gc.Configuration;

import java.util.ArrayList;
import java.util.List;

final class FriendsListView extends AbstractView {

	/**
	 * Player whose friends are shown; its nickname appears in the title and messages, and its
	 * listFriends call fetches every page.
	 */
	private Player mPlayer;

	public FriendsListView(Profile profile, Player player) {
		super(profile);
		mPlayer = player;
	}

	/**
	 * Null until a non-empty page arrives; the adapter set in enrichContent is a separate empty
	 * placeholder.
	 */
	private FriendTabView.FriendsAdapter mAdapter;

	private FriendsLoadingListView mFriendList;

	// -2: 从头开始加载; -1: 没有更多
	private int mNextCursor = -2;

	@Override
	public void enrichContent(ViewGroup parent) {
		final Profile profile = mProfile;
		final float density = Configuration.getDensity(profile);

		final RelativeLayout container = (RelativeLayout) parent;
		final int sideMargin = (int) (7.0f * density);
		{
			// “好友”标题
			final TextView introduction = generateTextView(profile, 16, mPlayer.nickname
					+ "的好友", 16.0f, Gravity.CENTER, Res.drawable.dgc_bg_subtitle, null);
			introduction.setTextColor(Color.WHITE);
			final RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParam.setMargins(sideMargin, (int) (10.0f * density), sideMargin, 0);
			container.addView(introduction, layoutParam);
		}

		{
			// 添加好友列表
			final FriendsLoadingListView listView = new FriendsLoadingListView(profile);
			listView.setDivider(null);
			listView.setCacheColorHint(Color.TRANSPARENT);
			listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
			listView.setAdapter(new FriendTabView.FriendsAdapter(profile, new ArrayList<Player>()));
			final RelativeLayout.LayoutParams layoutParam1 = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
			layoutParam1.addRule(RelativeLayout.BELOW, 16);
			layoutParam1.setMargins(sideMargin, 0, sideMargin, 0);
			container.addView(listView, layoutParam1);

			mFriendList = listView;
		}
	}

	@Override
	protected void onFinishInit() {
		super.onFinishInit();
		// Requests the first page with a null cursor; on failure the cursor stays -2, so a footer
		// tap starts again from the first page.
		mPlayer.listFriends(null, null, new Player.ListFriendsOrFollowersCallback() {

			@Override
			public void onFail(String str) {
				mFriendList.setNetError();
				final StringBuilder builder = new StringBuilder();
				builder.append("无法获取").append(mPlayer.nickname).append("的好友信息");
				mFriendList.setNetErrorDescription(builder);
			}

			@Override
			public void onSuccess(Player.FriendsOrFollowers response) {
				mNextCursor = response.next_cursor;
				final List<Player> players = response.playerList;
				// An empty first page keeps the placeholder adapter and leaves mAdapter null.
				if (players.size() <= 0) {
					mFriendList.setNoData();
					final StringBuilder builder = new StringBuilder();
					builder.append(mPlayer.nickname).append("还没有添加好友");
					mFriendList.setNoDataDescription(builder);
				} else {
					mFriendList.setDataListNotEmpty();
					mAdapter = new FriendTabView.FriendsAdapter(mProfile, players);
					mFriendList.setAdapter(mAdapter);
				}
			}
		});
	}

	private final class FriendsLoadingListView extends LoadingListView {
		public FriendsLoadingListView(Context context) {
			super(context);
		}

		@Override
		public void onFooterClicked() {
			if (isLoading()) {
				return;
			}
			final FriendsLoadingListView listView = mFriendList;
			listView.setFooterLoading(true);
			final int cursor = mNextCursor;
			if (-1 == cursor) { // 没有更多了
				listView.postDelayed(new Runnable() { // 模拟更新
							@Override
							public void run() {
								listView.setFooterLoading(false);
							}
						}, 200);
			} else {
				final String nextCursor = (-2 == cursor) ? null : String
						.valueOf(cursor);
				mPlayer.listFriends(nextCursor, null, new Player.ListFriendsOrFollowersCallback() {

					@Override
					public void onFail(String str) {
						listView.setFooterLoading(false);
					}

					@Override
					public void onSuccess(Player.FriendsOrFollowers response) {
						listView.setFooterLoading(false);
						mNextCursor = response.next_cursor;
						final List<Player> list = response.playerList;
						// With no adapter yet, this page becomes the adapter and replaces the
						// placeholder.
						if (mAdapter != null) {
							mAdapter.appendMore(list);
						} else {
							mAdapter = new FriendTabView.FriendsAdapter(mProfile, list);
							mFriendList.setAdapter(mAdapter);
						}
						// Judged on all loaded rows, so an empty later page does not hide the
						// earlier ones.
						if (mAdapter.getCount() <= 0) {
							mFriendList.setNoData();
							final StringBuilder builder = new StringBuilder();
							builder.append(mPlayer.nickname).append("还没有添加好友");
							mFriendList.setNoDataDescription(builder);
						} else {
							mFriendList.setDataListNotEmpty();
						}
					}
				});
			}
		}

		@Override
		public void onHeadClicked() {
			// do nothing
		}

		@Override
		public void onItemClicked(int position) {
			// Opens the profile of the player at this position in mAdapter.
			final ProfileView view = new ProfileView(mProfile, mAdapter.getObject(position));
			view.bringSelfToFront();
		}
	}
}
