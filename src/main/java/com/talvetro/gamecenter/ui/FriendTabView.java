/*
 * Shows the current player's friends and followers as two paged lists under an add-friends button
 * and a title, with a two-button tab strip choosing which list is visible. enrichContent builds
 * both lists over the same area with a shared empty adapter, then onFinishInit asks the current
 * player for the first page of each. The callbacks swap in a real FriendsAdapter or show an empty
 * or error state. Footer taps go through handleMore, which uses each list's cursor field to fetch
 * and append the next page, and addFriend and removeFriend edit the friends list in place.
 */
package com.talvetro.gamecenter.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvetro.gamecenter.resource.Player;
import com.talvetro.gamecenter.service.Res;
import com.talvetro.gc.Configuration;
import com.talvetro.gc.DGCInternal;
import com.talvetro.gc.request.BitmapRequest;

import java.util.ArrayList;
import java.util.List;

final class FriendTabView extends AbstractView {

	/**
	 * Caches a row's child views in its tag so a recycled row can be rebound in getView without
	 * searching the view tree again.
	 */
	static class ViewHolder {
		TextView nickname;
		TextView status;
		ImageView icon;
		ImageView sinaIcon;
	}

	/**
	 * Row adapter for players, also used by FriendsListView; each row shows an avatar, an optional
	 * sina badge, the nickname, the level and a trailing arrow.
	 */
	static class FriendsAdapter extends DGCBaseAdapter<Player> {
		/**
		 * View ids used only inside one row, so RelativeLayout rules can position siblings and the
		 * holder can find them; they must stay distinct from each other.
		 */
		private static final int ID_ICON = 64;

		private static final int ID_NICKNAME = 65;

		private static final int ID_STATUS = 66;

		private static final int ID_SINA_ICON = 68;

		public FriendsAdapter(Profile profile, List<Player> list) {
			super(profile, list);
		}

		@Override
		protected boolean isUpdatable() {
			return true;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view;
			final Profile profile = mProfile;
			final Player player = getObject(position);
			final DGCInternal gc = DGCInternal.getInstance();
			if (convertView == null) {
				final float density = Configuration.getDensity(profile);
				final RelativeLayout container = new RelativeLayout(profile);
				container.setBackgroundDrawable(gc.getDrawable(Res.drawable.dgc_list_item_bg_selector));
				{
					final ImageView icon = new ImageView(profile);
					icon.setId(ID_ICON);
					icon.setImageDrawable(gc.getDrawable(Res.drawable.dgc_icon_head_defualt_small));
					icon.setBackgroundDrawable(gc.getDrawable(Res.drawable.dgc_icon_head_nomask_below_3_1_4_6));
					// Left, right and bottom padding scale with density and are rounded, but the
					// top padding is a fixed 1 px at every density.
					icon.setPadding(Math.round(3.0f * density), 1, Math.round(4.0f * density),
							Math.round(6.0f * density));
					final RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(
							(int) (65.0f * density), (int) (65.0f * density));
					layoutParam.leftMargin = (int) (12.0f * density);
					layoutParam.topMargin = (int) (12.0f * density);
					container.addView(icon, layoutParam);
					// The default head drawable set above stays visible until the request fills in
					// the real avatar.
					BitmapRequest.fillImageView(player.avatarUrl, icon);
				}

				{
					// Added even when it has no image: its fixed 16 dp box keeps the nickname,
					// which sits to its right, at the same offset on every row.
					final ImageView sinaIcon = new ImageView(profile);
					sinaIcon.setId(ID_SINA_ICON);
					if (player.isSinaBinded) {
						sinaIcon.setImageDrawable(gc.getDrawable(Res.drawable.dgc_sico_sina16));
					}
					final RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(
							(int) (16.0f * density), (int) (16.0f * density));
					layoutParam.leftMargin = (int) (10.0f * density);
					layoutParam.topMargin = (int) (20.0f * density);
					layoutParam.addRule(RelativeLayout.RIGHT_OF, ID_ICON);
					container.addView(sinaIcon, layoutParam);
				}

				{
					final TextView nickname = generateTextView(profile, ID_NICKNAME, player.nickname,
							Profile.getDefaultTextSize(), -1, -1, null);
					nickname.setTextColor(0xff224faa);
					nickname.setShadowLayer(1, 0, 1, 0xfff6f6f6);
					final RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					// Anchored to the badge rather than the avatar, so the name starts 10 dp after
					// the badge's 16 dp box.
					layoutParam.addRule(RelativeLayout.RIGHT_OF, ID_SINA_ICON);
					layoutParam.leftMargin = (int) (10.0f * density);
					layoutParam.topMargin = (int) (10.0f * density);
					container.addView(nickname, layoutParam);
				}

				{
					// Level line, e.g. level 5 gives "等级 5"; its text size is the default size
					// minus one gradient step, so it is smaller than the nickname.
					final TextView statusView = generateTextView(profile, ID_STATUS, "等级 " + player.level,
							Profile.getDefaultTextSize() - Profile.getDefaultTextSizeGradient(),
							-1, -1, null);
					statusView.setTextColor(0xff797979);
					final RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					layoutParam.addRule(RelativeLayout.RIGHT_OF, ID_ICON);
					// Placed right of the avatar and below the nickname, so it lines up under the
					// badge rather than under the name.
					layoutParam.addRule(RelativeLayout.BELOW, ID_NICKNAME);
					layoutParam.topMargin = (int) (15.0f * density);
					layoutParam.leftMargin = (int) (10.0f * density);
					container.addView(statusView, layoutParam);
				}

				{
					// Arrow at the right edge, vertically centred; it needs no id because no rule
					// or lookup refers to it.
					final ImageView image = new ImageView(profile);
					image.setImageDrawable(gc.getDrawable(Res.drawable.dgc_img_goleft));
					final RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					layoutParam.addRule(RelativeLayout.CENTER_VERTICAL);
					layoutParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					container.addView(image, layoutParam);
				}

				final ViewHolder holder = new ViewHolder();
				holder.icon = (ImageView) container.findViewById(ID_ICON);
				holder.nickname = (TextView) container.findViewById(ID_NICKNAME);
				holder.status = (TextView) container.findViewById(ID_STATUS);
				holder.sinaIcon = (ImageView) container.findViewById(ID_SINA_ICON);
				container.setTag(holder);

				// AbsListView params are used because the row is handed to a list: full width,
				// with height taken from the content.
				container.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,
						AbsListView.LayoutParams.WRAP_CONTENT));
				view = container;
			} else {
				// Recycled row: every value set on creation is set again here, or the row would
				// keep the previous player's data.
				final ViewHolder holder = (ViewHolder) convertView.getTag();
				holder.nickname.setText(player.nickname);
				holder.status.setText("等级 " + player.level);
				// Reset to the default head first, so the old player's avatar is not shown while
				// the new one loads.
				holder.icon.setImageDrawable(gc.getDrawable(Res.drawable.dgc_icon_head_defualt_small));
				BitmapRequest.fillImageView(player.avatarUrl, holder.icon);

				// Cleared first, because the recycled row may still show the badge of a player who
				// had it.
				holder.sinaIcon.setImageDrawable(null);
				if (player.isSinaBinded) {
					holder.sinaIcon.setImageDrawable(gc.getDrawable(Res.drawable.dgc_sico_sina16));
				}
				view = convertView;
			}
			return view;
		}

	}

	/**
	 * List class used for both tabs; its handlers pick data by the current tab rather than by
	 * which list was tapped, which matches because only the current tab's list is visible.
	 */
	private final class PlayerListView extends LoadingListView {
		public PlayerListView(Context context) {
			super(context);
		}

		@Override
		public void onFooterClicked() {
			// Ignored while a page is already loading, so one footer tap sends at most one
			// request.
			if (!isLoading()) {
				handleMore(isFriendsTab());
			}
		}

		@Override
		public void onHeadClicked() {
			//do nothing
		}

		@Override
		public void onItemClicked(int position) {
			// The current tab picks the adapter, and position indexes that adapter's players.
			final FriendsAdapter adapter = isFriendsTab() ? mFriendsAdapter : mFollowersAdapter;
			final Player player = adapter.getObject(position);
			new ProfileView(mProfile, player).bringSelfToFront();
		}

	}

	/**
	 * View ids for this screen's top-level children, used by the click check and BELOW rules; the
	 * title uses the literal id 16 instead.
	 */
	private static final int ID_ADD_FRIENDS = 0x73;

	private static final int ID_MY_FOLLOWERS = 0x15;
	private static final int ID_MY_FRIENDS = 0x16;

	private static final int ID_TAB_LAYOUT = 0x17;

	private FriendsAdapter mFollowersAdapter;

	private FriendsAdapter mFriendsAdapter;

	/**
	 * The tab TextView that is selected now; it is set to the friends tab in enrichContent and
	 * changed only by mTabListener.
	 */
	private View mCurrentTab;

	private PlayerListView mListFriends;

	private PlayerListView mListFollowers;

	public FriendTabView(Profile profile) {
		super(profile);
	}

	/**
	 * Handles the first friends page requested in onFinishInit. It records the next cursor, then
	 * either shows the empty state, which leaves the shared empty adapter in place and
	 * mFriendsAdapter null, or installs a new adapter holding the page.
	 */
	private Player.ListFriendsOrFollowersCallback mFriendsCallback = new Player.ListFriendsOrFollowersCallback() {

		@Override
		public void onFail(String str) {
			// A failure leaves the cursor at -2, so a later footer tap requests the first page
			// again.
			mListFriends.setNetError();
			mListFriends.setNetErrorDescription("获取好友信息失败");
		}

		@Override
		public void onSuccess(Player.FriendsOrFollowers response) {
			mNextFriendsCursor = response.next_cursor;
			final List<Player> players = response.playerList;
			if (players.size() <= 0) {
				mListFriends.setNoData();
				mListFriends.setNoDataDescription("你好像什么都不关注！");
			} else {
				mListFriends.setDataListNotEmpty();
				mFriendsAdapter = new FriendsAdapter(mProfile, players);
				mListFriends.setAdapter(mFriendsAdapter);
			}
		}
	};

	/**
	 * Same steps as mFriendsCallback, applied to the followers list, cursor and adapter.
	 */
	private Player.ListFriendsOrFollowersCallback mFollowersCallback = new Player.ListFriendsOrFollowersCallback() {

		@Override
		public void onFail(String reason) {
			mListFollowers.setNetError();
			mListFollowers.setNetErrorDescription("获取粉丝信息失败");
		}

		@Override
		public void onSuccess(Player.FriendsOrFollowers response) {
			mNextFollowersCursor = response.next_cursor;
			final List<Player> players = response.playerList;
			if (players.size() <= 0) {
				mListFollowers.setNoData();
				mListFollowers.setNoDataDescription("你隐藏的太深了，没有一个追你的粉丝！");
			} else {
				mListFollowers.setDataListNotEmpty();
				mFollowersAdapter = new FriendsAdapter(mProfile, players);
				mListFollowers.setAdapter(mFollowersAdapter);
			}
		}
	};

	private View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// Only the add-friends button uses this listener; any other id is ignored.
			if (ID_ADD_FRIENDS == view.getId()) {
				// 邀请好友列表
				new InviteFriendsView(mProfile).bringSelfToFront();
			}
		}
	};

	/**
	 * Moves the selection between the two tabs: the tapped tab turns white and selected, the old
	 * one black and unselected, and switchToTab shows the matching list. Tapping the tab that is
	 * already current returns early.
	 */
	private View.OnClickListener mTabListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			final View originSelected = mCurrentTab;
			if (view == originSelected) {
				return;
			}
			((TextView) view).setTextColor(Color.WHITE);
			switchToTab(view.getId());
			originSelected.setSelected(false);
			((TextView) originSelected).setTextColor(Color.BLACK);
			view.setSelected(true);
			mCurrentTab = view;
		}
	};
	// -2: 从头开始加载; -1: 没有更多
	private int mNextFriendsCursor = -2;
	/**
	 * Cursor from the last followers page, with the same -2 and -1 meanings as the friends cursor
	 * above.
	 */
	private int mNextFollowersCursor = -2;

	/**
	 * Placeholder that both lists start with, so each ListView has an adapter before any page
	 * arrives.
	 */
	private FriendsAdapter mEmptyAdapter = new FriendsAdapter(mProfile, new ArrayList<Player>());

	@Override
	public void enrichContent(ViewGroup parent) {
		final Profile profile = mProfile;
		final float density = Configuration.getDensity(profile);

		final RelativeLayout container = (RelativeLayout) parent;
		// Horizontal margin shared by every child, e.g. 14 px at density 2.0.
		final int sideMargin = (int) (7.0f * density);
		{
			// 顶部添加朋友按钮
			final TextView button = generateTextView(profile, ID_ADD_FRIENDS, "", 16.0f, Gravity.CENTER,
					Res.drawable.dgc_btn_addfriends, mClickListener);
			final RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParam.setMargins(sideMargin, (int) (10.0f * density), sideMargin, 0);
			container.addView(button, layoutParam);
		}

		{
			// “好友”标题
			final TextView introduction = generateTextView(profile, 16, "朋友", 16.0f, Gravity.CENTER,
					Res.drawable.dgc_bg_subtitle, null);
			introduction.setTextColor(Color.WHITE);
			final RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParam.setMargins(sideMargin, (int) (10.0f * density), sideMargin, 0);
			layoutParam.addRule(RelativeLayout.BELOW, ID_ADD_FRIENDS);
			container.addView(introduction, layoutParam);
		}

		{
			// tab布局
			final LinearLayout tabLayout = new LinearLayout(mProfile);
			tabLayout.setId(ID_TAB_LAYOUT);
			final RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParam.setMargins(sideMargin, 0, sideMargin, 0);
			// Refers to the title by its literal id 16.
			layoutParam.addRule(RelativeLayout.BELOW, 16);
			container.addView(tabLayout, layoutParam);

			// 我关注tab - 默认展示
			LinearLayout.LayoutParams tabParam = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1);
			// tabParam gives both tabs weight 1, so they share the strip's width equally.
			final TextView friendsTab = generateTextView(profile, ID_MY_FRIENDS, "我关注的", 15, Gravity.CENTER,
					Res.drawable.dgc_btn_allgames_selector, mTabListener);
			friendsTab.setTextColor(Color.WHITE);
			// Must be set here, because mTabListener and isFriendsTab read mCurrentTab.
			mCurrentTab = friendsTab;
			friendsTab.setSelected(true);
			tabLayout.addView(friendsTab, tabParam);

			// 我的粉丝tab
			final TextView followersTab = generateTextView(profile, ID_MY_FOLLOWERS, "我的粉丝", 15, Gravity.CENTER,
					Res.drawable.dgc_btn_mygames_selector, mTabListener);
			tabLayout.addView(followersTab, tabParam);

			// 添加好友列表
			{
				final PlayerListView listView = new PlayerListView(profile);
				listView.setDivider(null);
				listView.setCacheColorHint(Color.TRANSPARENT);
				listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
				listView.setAdapter(mEmptyAdapter);
				final RelativeLayout.LayoutParams layoutParam1 = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
				layoutParam1.addRule(RelativeLayout.BELOW, ID_TAB_LAYOUT);
				layoutParam1.setMargins(sideMargin, 0, sideMargin, 0);
				container.addView(listView, layoutParam1);

				mListFriends = listView;
			}

			// 添加粉丝列表
			{
				final PlayerListView listView = new PlayerListView(profile);
				listView.setDivider(null);
				listView.setCacheColorHint(Color.TRANSPARENT);
				listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
				listView.setAdapter(mEmptyAdapter);
				final RelativeLayout.LayoutParams layoutParam1 = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
				layoutParam1.addRule(RelativeLayout.BELOW, ID_TAB_LAYOUT);
				layoutParam1.setMargins(sideMargin, 0, sideMargin, 0);
				container.addView(listView, layoutParam1);

				mListFollowers = listView;
			}

			// Hides the followers list; the two lists overlap, so visibility alone decides which
			// one shows.
			switchToTab(ID_MY_FRIENDS);
		}

	}

	/**
	 * Loads the next page for the friends list when friends is true, otherwise for the followers
	 * list. A cursor of -1 means there is nothing more: the footer shows loading for 200 ms and
	 * then clears, with no request sent. Otherwise -2 becomes a null cursor for the first page,
	 * and any other value is sent as text, e.g. 40 becomes "40".
	 */
	private void handleMore(final boolean friends) {
		final int cursor = friends ? mNextFriendsCursor : mNextFollowersCursor;
		if (-1 == cursor) { // 没有更多了
			final PlayerListView plv = friends ? mListFriends : mListFollowers;
			plv.setFooterLoading(true);
			plv.postDelayed(new Runnable() { // 模拟更新
						@Override
						public void run() {
							plv.setFooterLoading(false);
						}
					}, 200);
		} else {
			final String nextCursor = (-2 == cursor) ? null : String
					.valueOf(cursor);
			final Profile profile = mProfile;
			// Requests go through the current player, the same one used in onFinishInit.
			final Player player = DGCInternal.getInstance().getCurrentPlayer();
			if (friends) {
				mListFriends.setFooterLoading(true);
				player.listFriends(nextCursor, null, new Player.ListFriendsOrFollowersCallback() {

					@Override
					public void onFail(String str) {
						mListFriends.setFooterLoading(false);
					}

					@Override
					public void onSuccess(Player.FriendsOrFollowers response) {
						mListFriends.setFooterLoading(false);
						// Stored before appending, so the next tap continues from this page.
						mNextFriendsCursor = response.next_cursor;
						final List<Player> list = response.playerList;
						// There is no adapter yet when the first page failed or came back empty;
						// this page then becomes a new adapter that replaces the shared empty one.
						if (mFriendsAdapter != null) {
							mFriendsAdapter.appendMore(list);
						} else {
							mFriendsAdapter = new FriendsAdapter(profile, list);
							mListFriends.setAdapter(mFriendsAdapter);
						}
						// The empty state is judged on the whole adapter, not on this page, so an
						// empty later page keeps the earlier rows shown.
						if (mFriendsAdapter.getCount() > 0) {
							mListFriends.setDataListNotEmpty();
						} else {
							mListFriends.setNoData();
							mListFriends.setNoDataDescription("你好像什么都不关注！");
						}
					}
				});
			} else {
				mListFollowers.setFooterLoading(true);
				// Same steps as the friends branch, applied to the followers list, cursor and
				// adapter.
				player.listFollowers(nextCursor, null, new Player.ListFriendsOrFollowersCallback() {

					@Override
					public void onFail(String reason) {
						mListFollowers.setFooterLoading(false);
					}

					@Override
					public void onSuccess(Player.FriendsOrFollowers response) {
						mListFollowers.setFooterLoading(false);
						mNextFollowersCursor = response.next_cursor;
						final List<Player> players = response.playerList;

						if (mFollowersAdapter != null) {
							mFollowersAdapter.appendMore(players);
						} else {
							mFollowersAdapter = new FriendsAdapter(profile, players);
							mListFollowers.setAdapter(mFollowersAdapter);
						}
						if (mFollowersAdapter.getCount() > 0) {
							mListFollowers.setDataListNotEmpty();
						} else {
							mListFollowers.setNoData();
							mListFollowers.setNoDataDescription("你隐藏的太深了，没有一个追你的粉丝！");
						}
					}
				});
			}
		}
	}

	/**
	 * Reads mCurrentTab, so it relies on enrichContent having run.
	 */
	private boolean isFriendsTab() {
		return mCurrentTab.getId() == ID_MY_FRIENDS;
	}

	@Override
	protected void onFinishInit() {
		super.onFinishInit();
		final Player player = DGCInternal.getInstance().getCurrentPlayer();
		player.listFriends(null, null, mFriendsCallback);
		player.listFollowers(null, null, mFollowersCallback);
	}

	/**
	 * Any id other than ID_MY_FRIENDS shows the followers list.
	 */
	private void switchToTab(int id) {
		if (ID_MY_FRIENDS == id) {
			mListFriends.setVisibility(View.VISIBLE);
			mListFollowers.setVisibility(View.GONE);
		} else {
			mListFollowers.setVisibility(View.VISIBLE);
			mListFriends.setVisibility(View.GONE);
		}
	}

	/**
	 * Adds a player to the friends list without a request. A null player is ignored; if there is
	 * no adapter yet, a one-item adapter replaces the placeholder, otherwise the player is
	 * appended. Either way the list is then marked not empty.
	 */
	public void addFriend(Player player) {
		if (player == null) {
			return;
		}
		if (mFriendsAdapter == null) {
			List<Player> list = new ArrayList<Player>(1);
			list.add(player);
			mFriendsAdapter = new FriendsAdapter(mProfile, list);
			mListFriends.setAdapter(mFriendsAdapter);
		} else {
			mFriendsAdapter.append(player);
		}
		mListFriends.setDataListNotEmpty();
	}

	/**
	 * Removes a player from the friends adapter. It does nothing if the player or the adapter is
	 * null, and it leaves the list's empty or error state unchanged.
	 */
	public void removeFriend(Player player) {
		if (player == null || mFriendsAdapter == null) {
			return;
		}
		mFriendsAdapter.remove(player);
	}
}
