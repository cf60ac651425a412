/*
 * Builds and runs a player's profile screen inside a Profile activity. The screen has a header
 * with avatar, nickname, signature, level and points, and below it a row of navigation icons that
 * differs for the current player and for others. It can also show a follow or unfollow button and
 * carries a BookStore strip of achievements. enrichContent assembles the view tree into the
 * ScrollView that returnParent creates. onFinishInit then loads achievements and registers a
 * player-change listener, which onRemovedFromWindow unregisters. Most controls send clicks to one
 * shared listener, which dispatches on view id to open other views or dialogs, or to send
 * friendship and profile-update requests. Fields keep references to built views so later callbacks
 * can update them, and those callbacks expect enrichContent and initBookStore to have run first.
 */
package com.talvetro.gamecenter.ui;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talvetro.gamecenter.resource.Account;
import com.talvetro.gamecenter.resource.Achievement;
import com.talvetro.gamecenter.resource.Friendship;
import com.talvetro.gamecenter.resource.Game;
import com.talvetro.gamecenter.resource.Player;
import com.talvetro.gamecenter.resource.PlayerAchievement;
import com.talvetro.gamecenter.resource.PlayerOptions;
import com.talvetro.gamecenter.service.Res;
import com.talvetro.gc.Configuration;
import com.talvetro.gc.DGCInternal;
import com.talvetro.gc.request.BitmapRequest;

import java.util.HashMap;
import java.util.List;

final class ProfileView extends AbstractView {
	/**
	 * View ids that mClickListener compares against, so ids sharing a branch must stay distinct
	 * from the other branches; ID_PROFILE_MESSAGE is given both to the header signature text and
	 * to the current player's talk icon, and only the icon gets the click listener.
	 */
	private static final int ID_EDIT_PROFILE = 117;
	private static final int ID_ADD_FRIEND = 116;
	private static final int ID_MAIN_PANEL = 113;
	private static final int ID_ICON = 153;
	private static final int ID_LEVEL_TEXT = 154;

	private static final int ID_PROFILE_MESSAGE = 160;
	private static final int ID_PROFILE_NICKNAME = 161;

	private static final int ID_CHALLENGE = 164;
	private static final int ID_PRESENT_ICON = 177;

	private static final int ID_GAMES = 163;
	private static final int ID_FRIENDS = 162;

	private static final int ID_SET_SIGN_EDIT = 171;
	private static final int ID_SET_SIGN_TITLE = 172;
	private static final int ID_SET_SIGN_SUBMIT = 173;
	private static final int ID_SET_SIGN_CLOSE = 174;
	private static final int ID_DELETE_FRIEND = 169;

	/**
	 * Header views kept so mPlayerChangedListener can rewrite them in place when the current
	 * player changes.
	 */
	private TextView mProfileMessage;
	private TextView mProfileNickname;

	/**
	 * Points at the EditText of the most recently built signature dialog; the submit branch reads
	 * it, so submit works only after prepareSetSignView has run.
	 */
	private EditText mEditMessage;
	private TextView mPointsText;

	private TextView mAchievementHeadText;
	private TextView mBookStoreNickText;

	/**
	 * Assigned in onInitializeTop and hidden by both callbacks of refreshAchievements.
	 */
	private ProgressBar mHeaderProgressBar;
	private ImageView mImageAvatar;
	/**
	 * Created once by initBookStore; later calls reuse it.
	 */
	private BookStore<PlayerAchievement> mBookStore;

	/**
	 * Replaced each time the signature dialog is opened; the submit and close branches dismiss
	 * whichever instance is current.
	 */
	private AlertDialog mEditMsgDialog;

	private Player mPlayer;
	/**
	 * Read once when the view is constructed; refreshAchievements uses it for the header name
	 * while the request itself uses the game current at call time.
	 */
	private Game mCurGame = DGCInternal.getInstance().getCurrentGame();
	/**
	 * Holds whichever follow or unfollow button enrichContent added last; a successful follow
	 * hides it.
	 */
	private View middleView;
	private AlertDialog mPresentDialog;

	/**
	 * Only stores the player; no views exist until enrichContent runs.
	 */
	public ProfileView(Profile profileActivity, Player player) {
		super(profileActivity);
		mPlayer = player;
	}

	/**
	 * Navigation row for another player's profile: friends, games and challenge icons separated by
	 * thin divider images, each icon opening its branch in mClickListener.
	 */
	private void addExtraInfoPanel(Profile profileActivity, float density,
			LinearLayout main) {
		final DGCInternal instance = DGCInternal.getInstance();
		LinearLayout horizontalPanel = new LinearLayout(profileActivity);
		horizontalPanel.setBackgroundDrawable(instance
				.getDrawable(Res.drawable.dgc_bg_tablist_bottom));
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		// Side margins scale with density and are truncated to int, e.g. density 1.5 gives 7 * 1.5
		// = 10.5, stored as 10 px.
		layoutParams.setMargins((int) (7 * density), 0, (int) (7 * density), 0);
		main.addView(horizontalPanel, layoutParams);

		// Width WRAP_CONTENT with weight 1 lets the icons share the leftover width equally; the
		// same params object is passed to every icon, while the dividers use a fixed 3 px that is
		// not scaled by density.
		layoutParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT, 1);

		ImageView friend = new ImageView(profileActivity);
		friend.setId(ID_FRIENDS);
		friend.setImageDrawable(instance
				.getDrawable(Res.drawable.dgc_btn_icon_user));
		friend.setBackgroundDrawable(instance
				.getDrawable(Res.drawable.dgc_btn_nav_selector));
		friend.setFocusable(true);
		friend.setScaleType(ScaleType.CENTER_INSIDE);
		friend.setOnClickListener(mClickListener);
		horizontalPanel.addView(friend, layoutParams);

		ImageView line2 = new ImageView(profileActivity);
		line2.setImageDrawable(instance
				.getDrawable(Res.drawable.dgc_img_game_line_1px));
		horizontalPanel.addView(line2, new LinearLayout.LayoutParams(3,
				LayoutParams.FILL_PARENT));

		ImageView game = new ImageView(profileActivity);
		game.setId(ID_GAMES);
		game.setImageDrawable(instance
				.getDrawable(Res.drawable.dgc_btn_icon_game));
		game.setBackgroundDrawable(instance
				.getDrawable(Res.drawable.dgc_btn_nav_selector));
		game.setFocusable(true);
		game.setScaleType(ScaleType.CENTER_INSIDE);
		game.setOnClickListener(mClickListener);
		horizontalPanel.addView(game, layoutParams);

		ImageView line3 = new ImageView(profileActivity);
		line3.setImageDrawable(instance
				.getDrawable(Res.drawable.dgc_img_game_line_1px));
		horizontalPanel.addView(line3, new LinearLayout.LayoutParams(3,
				LayoutParams.FILL_PARENT));

		ImageView challenge = new ImageView(profileActivity);
		challenge.setId(ID_CHALLENGE);
		challenge.setImageDrawable(instance
				.getDrawable(Res.drawable.dgc_btn_challenge_friend));
		challenge.setBackgroundDrawable(instance
				.getDrawable(Res.drawable.dgc_btn_nav_selector));
		challenge.setFocusable(true);
		challenge.setScaleType(ScaleType.CENTER_INSIDE);
		challenge.setOnClickListener(mClickListener);
		horizontalPanel.addView(challenge, layoutParams);
	}

	/**
	 * Navigation row for the current player's own profile: challenge, present, talk and settings
	 * icons, laid out like addExtraInfoPanel.
	 */
	private void addExtraInfoPanelOfCurPlayer(Profile profileActivity,
			float density, LinearLayout main) {
		final DGCInternal instance = DGCInternal.getInstance();
		LinearLayout horizontalPanel = new LinearLayout(profileActivity);
		horizontalPanel.setBackgroundDrawable(instance
				.getDrawable(Res.drawable.dgc_bg_tablist_bottom));
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins((int) (7 * density), 0, (int) (7 * density), 0);
		main.addView(horizontalPanel, layoutParams);

		layoutParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT, 1);

		ImageView challenge = new ImageView(profileActivity);
		challenge.setId(ID_CHALLENGE);
		challenge.setImageDrawable(instance
				.getDrawable(Res.drawable.dgc_btn_icon_challenge));
		challenge.setBackgroundDrawable(instance
				.getDrawable(Res.drawable.dgc_btn_nav_selector));

		challenge.setScaleType(ScaleType.CENTER_INSIDE);
		challenge.setFocusable(true);
		challenge.setOnClickListener(mClickListener);
		horizontalPanel.addView(challenge, layoutParams);

		ImageView line2 = new ImageView(profileActivity);
		line2.setImageDrawable(instance
				.getDrawable(Res.drawable.dgc_img_game_line_1px));
		horizontalPanel.addView(line2, new LinearLayout.LayoutParams(3,
				LayoutParams.FILL_PARENT));

		ImageView present = new ImageView(profileActivity);
		present.setId(ID_PRESENT_ICON);
		present.setImageDrawable(instance
				.getDrawable(Res.drawable.dgc_btn_icon_present));
		present.setBackgroundDrawable(instance
				.getDrawable(Res.drawable.dgc_btn_nav_selector));
		present.setScaleType(ScaleType.CENTER_INSIDE);
		present.setFocusable(true);
		present.setOnClickListener(mClickListener);
		horizontalPanel.addView(present, layoutParams);


		ImageView line3 = new ImageView(profileActivity);
		line3.setImageDrawable(instance
				.getDrawable(Res.drawable.dgc_img_game_line_1px));
		horizontalPanel.addView(line3, new LinearLayout.LayoutParams(3,
				LayoutParams.FILL_PARENT));

		ImageView talk = new ImageView(profileActivity);
		// Sharing ID_PROFILE_MESSAGE routes a tap on this icon to the set-signature branch of
		// mClickListener.
		talk.setId(ID_PROFILE_MESSAGE);
		talk.setImageDrawable(instance
				.getDrawable(Res.drawable.dgc_btn_icon_talk));
		talk.setBackgroundDrawable(instance
				.getDrawable(Res.drawable.dgc_btn_nav_selector));
		talk.setScaleType(ScaleType.CENTER_INSIDE);
		talk.setFocusable(true);
		talk.setOnClickListener(mClickListener);
		horizontalPanel.addView(talk, layoutParams);


		ImageView line4 = new ImageView(profileActivity);
		line4.setImageDrawable(instance
				.getDrawable(Res.drawable.dgc_img_game_line_1px));
		horizontalPanel.addView(line4, new LinearLayout.LayoutParams(3,
				LayoutParams.FILL_PARENT));

		ImageView setting = new ImageView(profileActivity);
		setting.setId(ID_EDIT_PROFILE);
		setting.setImageDrawable(instance
				.getDrawable(Res.drawable.dgc_btn_icon_setting));
		setting.setBackgroundDrawable(instance
				.getDrawable(Res.drawable.dgc_btn_nav_selector));
		setting.setScaleType(ScaleType.CENTER_INSIDE);
		setting.setFocusable(true);
		setting.setOnClickListener(mClickListener);
		horizontalPanel.addView(setting, layoutParams);
	}

	/**
	 * Fills the header card: an 82 dp avatar on the left, the nickname to its right, the signature
	 * below the nickname in an 80 dp box, and a 20 dp strip below that holding level on the left
	 * and points on the right.
	 */
	private void addMainProfilePanel(Profile profileActivity, float density,
			LinearLayout main, boolean isMe) {
		final Player player = mPlayer;
		final DGCInternal instance = DGCInternal.getInstance();
		RelativeLayout mainPanel = new RelativeLayout(profileActivity);
		mainPanel.setId(ID_MAIN_PANEL);
		mainPanel.setPadding(
				(int) (17 * density),
				(int) (17 * density),
				(int) (17 * density),
				(int) (12 * density));
		mainPanel.setBackgroundDrawable(instance
				.getDrawable(Res.drawable.dgc_bg_friend_profile));

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		layoutParams.leftMargin = (int) (7 * density);
		layoutParams.rightMargin = (int) (7 * density);
		layoutParams.topMargin = (int) (10 * density);

		main.addView(mainPanel, layoutParams);

		ImageView icon = new ImageView(profileActivity);
		// Kept so mPlayerChangedListener can reset and reload the avatar.
		mImageAvatar = icon;
		icon.setId(ID_ICON);
		icon.setBackgroundDrawable(instance
				.getDrawable(Res.drawable.dgc_icon_head_6_2_6_10));
		icon.setPadding((int) (6 * density),
				(int) (2 * density),
				(int) (6 * density),
				(int) (10 * density));
		// Default head drawable is set before fillImageView is called with the player's avatar
		// URL.
		icon.setImageDrawable(instance
				.getDrawable(Res.drawable.dgc_icon_head_defualt));

		RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(
				(int) (82 * density), (int) (82 * density));
		mainPanel.addView(icon, iconParams);

		BitmapRequest.fillImageView(player.avatarUrl, icon);

		TextView nickname = generateTextView(profileActivity,
				ID_PROFILE_NICKNAME, player.nickname,
				16, -1, -1, null);
		mProfileNickname = nickname;
		RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

		// The nickname is positioned from ID_ICON, and the signature and level strip chain below
		// it, so these ids must stay unique inside mainPanel.
		relativeParams.addRule(RelativeLayout.RIGHT_OF, ID_ICON);
		relativeParams.leftMargin = (int) (15 * density);

		mainPanel.addView(nickname, relativeParams);

		TextView signature = generateTextView(profileActivity,
				ID_PROFILE_MESSAGE, player.message, -1,
				-1, -1, null);
		signature.setTextColor(Profile.getSecondLineTextColor());
		mProfileMessage = signature;
		signature.setEllipsize(TruncateAt.END);
		// The fixed 80 dp height plus end ellipsizing keeps a long signature from pushing the
		// level strip down.
		relativeParams = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, (int) (80 * density));
		relativeParams.addRule(RelativeLayout.BELOW, ID_PROFILE_NICKNAME);
		relativeParams.addRule(RelativeLayout.ALIGN_LEFT, ID_PROFILE_NICKNAME);
		mainPanel.addView(signature, relativeParams);

		RelativeLayout levelPanel = new RelativeLayout(profileActivity);
		relativeParams = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT,
				(int) (20 * density));
		// BELOW ID_PROFILE_MESSAGE resolves to the signature TextView, which is a sibling in
		// mainPanel; the talk icon with the same id lives in a different layout.
		relativeParams.addRule(RelativeLayout.BELOW, ID_PROFILE_MESSAGE);
		relativeParams.topMargin = (int) (12 * density);
		mainPanel.addView(levelPanel, relativeParams);

		TextView level = generateTextView(profileActivity, ID_LEVEL_TEXT, "等级 " + player.level,
				10, -1, -1, null);
		level.setTypeface(Typeface.DEFAULT_BOLD);
		
		relativeParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		relativeParams.addRule(RelativeLayout.CENTER_VERTICAL);
		relativeParams.leftMargin = (int) (5 * density);
		levelPanel.addView(level, relativeParams);

		// No id is needed because nothing positions against it; the label format here matches the
		// one mPlayerChangedListener writes, so a refresh looks the same.
		TextView point = generateTextView(profileActivity, -1, "成长值 "
				+ player.points, 10, -1, -1, null);
		mPointsText = point;
		point.setTypeface(Typeface.DEFAULT_BOLD);
		relativeParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		relativeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		relativeParams.addRule(RelativeLayout.CENTER_VERTICAL);
		relativeParams.rightMargin = (int) (5 * density);
		levelPanel.addView(point, relativeParams);
	}

	/**
	 * Adds one full-width text button; ID_ADD_FRIEND gets the follow label and any other id gets
	 * the edit-my-info label, and the button becomes middleView.
	 */
	private void addMiddleView(Profile profileActivity, float density,
			int viewID, LinearLayout main) {
		String text = viewID == ID_ADD_FRIEND ? "加关注" : "编辑我的信息";
		TextView addFriend = generateTextView(profileActivity, viewID, text,
				16, Gravity.CENTER, Res.drawable.dgc_btn_addfriend, mClickListener);
		this.middleView = addFriend;
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins((int) (7 * density), (int) (10 * density),
				(int) (7 * density), 0);
		main.addView(addFriend, layoutParams);
	}

	/**
	 * Builds the achievement BookStore on first call only; the subclass supplies icon line items,
	 * an expandable detail item, and the header row with spinner, nickname, title and a more
	 * button.
	 */
	private void initBookStore() {
		if (mBookStore == null) {
			final Profile profileActivity = mProfile;
			final float density = Configuration.getDensity(profileActivity);
			mBookStore = new BookStore<PlayerAchievement>(profileActivity) {

				@Override
				public void bindHiddenItem(PlayerAchievement object, View view) {
					// The holder is the tag set in generateHiddenItem, so the view passed here
					// must come from that method.
					HiddenHolder holder = (HiddenHolder) view.getTag();

					Achievement achievement = object.achievement;

					// A null title is replaced by a placeholder, and the result is wrapped in the
					// title brackets before it is shown.
					CharSequence title = achievement.title == null ? "未知"
							: achievement.title;
					StringBuilder builder = new StringBuilder();
					builder.append("《").append(title).append("》");
					holder.line1.setText(builder);

					// Hidden achievements not yet complete show pre_earned_desc, and all others
					// show earned_sec; e.g. is_hidden with percentage 0.5 gives pre_earned_desc,
					// while percentage 1.0 or a non-hidden one gives earned_sec.
					CharSequence message = achievement.is_hidden
							&& object.percentage < 1.0F ? achievement.pre_earned_desc
							: achievement.earned_sec;
					holder.line2.setText(message);

					holder.right.setText(Integer.toString(achievement.points));
				}

				@Override
				public void bindLineItem(PlayerAchievement object, View view) {
					Achievement achievement = object.achievement;

					// percentage >= 1.0 counts as unlocked, the same threshold refreshAchievements
					// uses when counting achieved items.
					String imageUrl = object.percentage >= 1.0F ? Achievement
							.getUnlockedIconUrl(achievement) : Achievement
							.getLockedIconUrl(achievement);
					ImageView imageView = (ImageView) view;
					// Only locked items are reset to the grey placeholder before their locked-icon
					// URL is handed to fillImageView.
					if (object.percentage < 1.0F) {
						imageView
								.setImageDrawable(DGCInternal.getInstance()
										.getDrawable(
												Res.drawable.dgc_icon_acv_default_grey));
					}
					BitmapRequest.fillImageView(imageUrl, imageView);
				}

				// child ids: 16 title, 17 description, 18 points, 19 points label
				@Override
				public View generateHiddenItem() {
					RelativeLayout main = new RelativeLayout(profileActivity);
					TextView line1 = ProfileView.generateTextView(
							profileActivity, 16, null,
							15, -1, -1,
							null);

					line1.setSingleLine();
					line1.setTextColor(0xffD7B073);
					line1.setEllipsize(TruncateAt.END);
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
							LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
					// The title ends left of the points label (19), which sits left of the points
					// value (18) at the right edge, so a long title ellipsizes before reaching
					// them.
					layoutParams
							.addRule(RelativeLayout.LEFT_OF, 19);
					layoutParams.leftMargin = (int) (22 * density);
					layoutParams.topMargin = (int) (5 * density);
					main.addView(line1, layoutParams);

					TextView line2 = ProfileView.generateTextView(
							profileActivity, 17, null,
							13, -1, -1, null);
					line2.setMaxLines(2);
					line2.setTextColor(0xffC49957);
					layoutParams = new RelativeLayout.LayoutParams(
							LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
					layoutParams.leftMargin = (int) (60 * density);
					// The description hangs below the title (16) and shares its right edge, with a
					// 60 dp left indent.
					layoutParams.addRule(RelativeLayout.BELOW, 16);
					layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, 16);
					main.addView(line2, layoutParams);

					TextView rightPoint = ProfileView.generateTextView(
							profileActivity, 18, null, -1,
							Gravity.CENTER, -1, null);
					rightPoint.setTextColor(0xffFFCD83);
					layoutParams = new RelativeLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					layoutParams
							.addRule(RelativeLayout.CENTER_VERTICAL);
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					// The right margin mixes a scaled 27 dp with an unscaled 5 px; e.g. density 2
					// gives 54 + 5 = 59 px.
					layoutParams.rightMargin = (int) (27 * density) + 5;
					main.addView(rightPoint, layoutParams);

					TextView point = ProfileView.generateTextView(profileActivity,
							19, "成长值: ",
							12, Gravity.CENTER, -1, null);
					point.setTextColor(0xffFFCD83);
					layoutParams = new RelativeLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
					layoutParams.addRule(RelativeLayout.LEFT_OF, 18);
					main.addView(point, layoutParams);

					// The arrow is only created and stored here; onClickOver attaches it at a
					// position that depends on the tapped item.
					ImageView arrow = new ImageView(profileActivity);
					arrow.setImageDrawable(DGCInternal.getInstance()
							.getDrawable(Res.drawable.dgc_img_arrowdown));

					HiddenHolder holder = new HiddenHolder();
					holder.line1 = line1;
					holder.line2 = line2;
					holder.right = rightPoint;
					holder.grow = point;
					holder.arrow = arrow;

					// bindHiddenItem and onClickOver both read this holder back through getTag.
					main.setTag(holder);

					main.setLayoutParams(new RelativeLayout.LayoutParams(
							LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
					return main;
				}

				@Override
				public View generateLineItem() {
					ImageView imageView = new ImageView(profileActivity);
					float scale = Configuration.getDensity(ProfileView.this.mProfile);
					imageView.setPadding((int) (4 * scale), (int) (3 * scale),
							(int) (6 * scale), (int) (6 * scale));
					imageView.setBackgroundDrawable(DGCInternal.getInstance()
							.getDrawable(Res.drawable.dgc_icon_acv_default_mask));
					imageView.setImageDrawable(DGCInternal.getInstance()
							.getDrawable(Res.drawable.dgc_icon_acv_default));
					return imageView;
				}

				@Override
				protected void onClickOver(View item, int width) {
					if (item != null) {
						RelativeLayout hiddenItem = (RelativeLayout) item;
						HiddenHolder holder = (HiddenHolder) item.getTag();
						ImageView arrow = holder.arrow;
						if (arrow.getParent() != null) {
							hiddenItem.removeView(arrow);
						}
						RelativeLayout.LayoutParams arrowParam = new RelativeLayout.LayoutParams(
								LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT);
						arrowParam.leftMargin = width
								- (int) (12 * density);
						hiddenItem.addView(arrow, arrowParam);
					}
				}

				@Override
				public void onInitializeTop(RelativeLayout top) {
					super.onInitializeTop(top);
					float scale = Configuration.getDensity(profileActivity);
					Game game = DGCInternal.getInstance().getCurrentGame();

					ProgressBar progressBar = new ProgressBar(profileActivity);
					// refreshAchievements' callbacks dereference this field, so the header must be
					// initialized before a result arrives.
					mHeaderProgressBar = progressBar;
					progressBar.setId(111);
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
							(int) (32 * scale), (int) (32 * scale));
					layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
					layoutParams.leftMargin = (int) (20 * scale);
					top.addView(progressBar, layoutParams);

					TextView textView = ProfileView.generateTextView(
							profileActivity, 1, mPlayer.nickname,
							-1, -1, -1, null);
					mBookStoreNickText = textView;
					textView.setSingleLine();
					textView.setEllipsize(TruncateAt.END);
					textView.setMaxWidth((int) (90 * scale));
					textView.setTextColor(0xff573A1C);
					textView.setShadowLayer(1.0F, 0, 1, 0xfff0ddc5);
					layoutParams = new RelativeLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					// RelativeLayout resolves these id rules at layout time, so ids 3 and 111 may
					// belong to views added before or after this one.
					layoutParams.addRule(RelativeLayout.RIGHT_OF, 111);
					layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
					layoutParams.leftMargin = (int) (15 * scale);
					top.addView(textView, layoutParams);

					// Initial title without a count; a successful refreshAchievements rewrites it
					// with the achieved/total pair.
					String text = "在" + game.name + "中的勋章";
					TextView head = ProfileView.generateTextView(profileActivity,
							2, text, -1, -1, -1, null);
					head.setSingleLine();
					head.setEllipsize(TruncateAt.END);
					mAchievementHeadText = head;
					head.setTextColor(0xff573A1C);
					head.setShadowLayer(1.0F, 0, 1, 0xfff0ddc5);
					layoutParams = new RelativeLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
					layoutParams.addRule(RelativeLayout.LEFT_OF, 3);
					layoutParams.addRule(RelativeLayout.RIGHT_OF, 1);
					top.addView(head, layoutParams);

					ImageView more = new ImageView(profileActivity);
					more.setId(3);
					more.setBackgroundDrawable(DGCInternal
							.getInstance()
							.getDrawable(Res.drawable.dgc_btn_book_more_selector));
					// The more button opens MoreAchievementsView for the same player.
					more.setOnClickListener(mMoreListener);
					layoutParams = new RelativeLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					layoutParams
							.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					layoutParams.rightMargin = (int) (15 * scale);
					layoutParams.topMargin = (int) (10 * scale);
					top.addView(more, layoutParams);
				}
			};
		}
	}

	/**
	 * Builds the present dialog body: a centered notice and a confirm button that only dismisses
	 * the dialog.
	 */
	private ViewGroup preparePresentDialog(float density) {
		Profile profileActivity = mProfile;
		LinearLayout linearLayout = new LinearLayout(profileActivity);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setLayoutParams(new ViewGroup.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER_HORIZONTAL;

		TextView message = new TextView(profileActivity);
		message.setText("礼物功能即将开放");
		message.setTextSize(16F);
		message.setTextColor(Color.WHITE);
		message.setGravity(Gravity.CENTER);

		linearLayout.addView(message, layoutParams);

		TextView submitButton = ProfileView.generateTextView(profileActivity, -1,
				"确定", -1, Gravity.CENTER, Res.drawable.dgc_btn_short_blue,
				mClickListener);
		submitButton.setTextColor(Color.WHITE);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				(int) (150 * density), LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_HORIZONTAL;
		params.topMargin = (int) (70 * density);
		// This listener replaces mClickListener given to generateTextView, so the shared
		// dispatcher never handles this button.
		submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// mPresentDialog is assigned only when show() returns in mClickListener, after
				// this view is built; the null check covers a tap before that.
				if (mPresentDialog != null && mPresentDialog.isShowing()) {
					mPresentDialog.dismiss();
				}

			}
		});
		linearLayout.addView(submitButton, params);
		return linearLayout;

	}

	/**
	 * Builds the set-signature dialog body: a centered title aligned to the bottom of a 50 dp
	 * close icon at the top right, an EditText below the title prefilled with the current message,
	 * and a submit button below that.
	 */
	private View prepareSetSignView(float density) {
		final DGCInternal instance = DGCInternal.getInstance();
		Profile profileActivity = mProfile;
		RelativeLayout main = new RelativeLayout(profileActivity);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		main.setLayoutParams(layoutParams);

		TextView title = generateTextView(profileActivity, ID_SET_SIGN_TITLE,
				"设置签名", 16, Gravity.CENTER, -1, null);
		title.setTextColor(Color.WHITE);
		RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams2.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// The title aligns to the close icon although the icon is added afterwards; RelativeLayout
		// resolves the rule at layout time.
		layoutParams2.addRule(RelativeLayout.ALIGN_BOTTOM, ID_SET_SIGN_CLOSE);
		main.addView(title, layoutParams2);

		ImageView close = new ImageView(profileActivity);
		close.setImageDrawable(instance
				.getDrawable(Res.drawable.dgc_btn_close_popup));
		close.setId(ID_SET_SIGN_CLOSE);
		close.setOnClickListener(mClickListener);
		RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(
				(int) (50 * density),
				(int) (50 * density));
		layoutParams1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		main.addView(close, layoutParams1);

		EditText signature = new EditText(profileActivity);
		// Repointed on every build, so the submit branch always reads the EditText of the dialog
		// just opened.
		mEditMessage = signature;
		signature.setId(ID_SET_SIGN_EDIT);
		signature.setText(mPlayer.message);
		signature.setGravity(Gravity.TOP);
		signature.setSingleLine(true);
		signature.setLines(4);
		signature.setHorizontallyScrolling(false);
		layoutParams2 = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		layoutParams2.addRule(RelativeLayout.BELOW, ID_SET_SIGN_TITLE);
		layoutParams2.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layoutParams2.setMargins((int) (10 * density), (int) (15 * density),
				(int) (10 * density), 0);
		main.addView(signature, layoutParams2);

		TextView submitButton = ProfileView.generateTextView(profileActivity,
				ID_SET_SIGN_SUBMIT, "提交", -1, Gravity.CENTER,
				Res.drawable.dgc_btn_short_blue, mClickListener);
		submitButton.setTextColor(Color.WHITE);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				(int) (150 * density),
				(int) (60 * density));
		params.addRule(RelativeLayout.BELOW, ID_SET_SIGN_EDIT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.setMargins(0, (int) (10 * density), 0,
				(int) (10 * density));
		main.addView(submitButton, params);

		return main;
	}

	@Override
	public void enrichContent(ViewGroup wrapper) {
		final Profile profileActivity = mProfile;
		final Player player = mPlayer;
		final float density = Configuration.getDensity(profileActivity);
		// isMe picks the icon row; isFriend comes from the player's own flag.
		boolean isMe = DGCInternal.getInstance().isCurrentPlayer(player);
		boolean isFriend = player.isFriend;

		ScrollView parent = (ScrollView) wrapper;
		LinearLayout main = new LinearLayout(profileActivity);
		main.setOrientation(LinearLayout.VERTICAL);

		addMainProfilePanel(profileActivity, density, main, isMe);

		if (isMe) {
			addExtraInfoPanelOfCurPlayer(profileActivity, density, main);

		} else {
			addExtraInfoPanel(profileActivity, density, main);
		}

		// The follow button appears only for another player who is not yet followed; for the
		// current player neither button is added unless isFriend is set.
		if (!isMe && !isFriend) {
			addMiddleView(profileActivity, density, ID_ADD_FRIEND, main);
		}

		// initBookStore is a no-op if the store already exists, so repeated calls keep one
		// BookStore.
		initBookStore();
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins((int) (7 * density), (int) (10 * density),
				(int) (7 * density), 0);
		mBookStore.addToParent(main, layoutParams);

		if (isFriend) {
			TextView unfollowButton = ProfileView.generateTextView(
					profileActivity, ID_DELETE_FRIEND, "取消关注", 16,
					Gravity.CENTER, Res.drawable.dgc_btn_delfriend, mClickListener);
			unfollowButton.setTextColor(Color.WHITE);
			// middleView now refers to the unfollow button.
			middleView = unfollowButton;
			layoutParams = new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins((int) (10 * density),
					(int) (10 * density), (int) (10 * density),
					(int) (10 * density));
			main.addView(unfollowButton, layoutParams);
		}
		// A ScrollView takes a single direct child, so everything goes into main and main is added
		// once.
		parent.addView(main, new FrameLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	}

	@Override
	protected void onFinishInit() {
		super.onFinishInit();
		refreshAchievements();

		DGCInternal.getInstance().registerPlayerChangedListener(
				mPlayerChangedListener);
	}

	@Override
	protected void onRemovedFromWindow() {
		DGCInternal.getInstance().unregisterPlayerChangedListener(
				mPlayerChangedListener);
	}

	/**
	 * Requests this player's achievements for the current game. On success it hides the spinner,
	 * counts entries with percentage >= 1.0, rewrites the header and hands the list to the store;
	 * e.g. 10 entries with 3 complete gives "(3/10)".
	 */
	public void refreshAchievements() {
		Player player = mPlayer;
		DGCInternal internalInstance = DGCInternal.getInstance();
		Game game = internalInstance.getCurrentGame();

		PlayerAchievement.listPA(player.id, game.id,
				new PlayerAchievement.ListPACallback() {

					@Override
					public void onSuccess(List<PlayerAchievement> achievements) {
						// The result handling dereferences views built by initBookStore, so this
						// must run after the store's header exists.
						mHeaderProgressBar.setVisibility(View.GONE);

						int achieved = 0;

						int size = achievements.size();

						for (int i = 0; i < size; i++) {
							PlayerAchievement achievement = achievements.get(i);
							if (achievement.percentage >= 1.0F) {
								achieved++;
							}
						}

						Game currentGame = mCurGame;
						StringBuilder builder = new StringBuilder();
						builder.append("在").append(currentGame.name).append("中的勋章(")
								.append(achieved).append("/").append(size)
								.append(")");
						mAchievementHeadText.setText(builder);

						mBookStore.assignObjects(achievements);
					}

					@Override
					public void onFail(String error) {
						// On failure only the spinner goes away; the header keeps its text without
						// a count and the store is not given objects.
						mHeaderProgressBar.setVisibility(View.GONE);
					}
				});
	}

	@Override
	public ViewGroup returnParent(Profile profile) {
		return new ScrollView(profile);
	}

	/**
	 * One listener shared by the header icons and dialog buttons, dispatching on the clicked
	 * view's id.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			final Profile profileActivity = mProfile;
			int id = view.getId();
			if (ID_EDIT_PROFILE == id) {
				new EditProfileView(mProfile).bringSelfToFront();
			} else if (ID_CHALLENGE == id) {
				// The current player gets the challenge list for the current game; another player
				// gets a private challenge aimed at them.
				if (DGCInternal.getInstance().isCurrentPlayer(mPlayer)) {
					new ChallengeView(mProfile, DGCInternal.getInstance()
							.getCurrentGame()).bringSelfToFront();
				} else {
					new CreatePrivateChallenge(mProfile, mPlayer)
							.bringSelfToFront();
				}

			} else if (ID_ADD_FRIEND == id) {
				Friendship.createFriendship(mPlayer.id, null,
						new Friendship.CreateFriendshipCallback() {

							@Override
							public void onSuccess(Player player) {
								// On success the friends tab, if one is registered, gains the new
								// player, and the follow button is hidden.
								DGCInternal.getInstance().makeToast("您已经关注了%s",
										player.nickname);
								// TAB_FRIENDS is also the tab that ID_FRIENDS opens for the current
								// player. The cast requires whatever is stored under it to be a
								// FriendTabView, and a null result is skipped.
								FriendTabView friendTabView = (FriendTabView) mProfile
										.getViewStrategy().getView(
												Profile.TAB_FRIENDS,
												FriendTabView.class);
								if (friendTabView != null) {
									friendTabView.addFriend(player);
								}
								if (middleView != null) {
									middleView.setVisibility(View.GONE);
								}
							}

							@Override
							public void onFail(String error) {
								DGCInternal.getInstance().makeToast("添加好友失败");
							}
						});
			} else if (ID_PROFILE_MESSAGE == id) {
				// A new dialog body and dialog are built on every tap, replacing mEditMsgDialog.
				View parent = prepareSetSignView(Configuration
						.getDensity(profileActivity));

				mEditMsgDialog = new AlertDialog.Builder(profileActivity)
						.setView(parent).show();
			} else if (ID_SET_SIGN_SUBMIT == id) {
				// The loading state is shown before the request, and both callbacks release it.
				profileActivity.setLoading("更新中，请稍候");
				HashMap<String, String> map = new HashMap<String, String>();
				// Only the message key is sent, taken from the EditText of the open dialog.
				map.put("message", mEditMessage.getText().toString());
				Account.updateProfile(map, new Account.UpdateAccountCallback() {

					@Override
					public void onSuccess(PlayerOptions options) {
						profileActivity.releaseLoading();
						DGCInternal.getInstance().makeToast("更新签名成功");
						if (mEditMsgDialog.isShowing()) {
							mEditMsgDialog.dismiss();
						}
						Player updatedPlayer = options.player;
						// Listeners are notified with the returned player, including this view's
						// own, which refreshes the header when it shows the current player. The
						// local copies are then updated so the next dialog is prefilled with the
						// new message.
						DGCInternal.getInstance().notifyPlayerChanged(updatedPlayer);
						String message = updatedPlayer.message;
						mPlayer.message = message;
						Player player = DGCInternal.getInstance().getCurrentPlayer();
						player.message = message;
					}

					@Override
					public void onFail(String error) {
						profileActivity.releaseLoading();
						DGCInternal.getInstance().makeToast("更新签名失败");
					}
				});
			} else if (ID_SET_SIGN_CLOSE == id) {
				// Closing only dismisses the dialog; no request is sent and the typed text is
				// dropped.
				if (mEditMsgDialog.isShowing()) {
					mEditMsgDialog.dismiss();
				}
			} else if (ID_DELETE_FRIEND == id) {
				Friendship.destoryFriendship(mPlayer.id,
						new Friendship.DestroyFriendshipCallback() {

							@Override
							public void onSuccess() {
								DGCInternal.getInstance().makeToast("取消关注成功");
								// Every FriendTabView the strategy holds drops this player, then
								// the screen returns to the previous view.
								for (AbstractView abstractView : mProfile
										.getViewStrategy().getAllViews(
												FriendTabView.class)) {
									FriendTabView friendTabView = (FriendTabView) abstractView;
									friendTabView.removeFriend(mPlayer);
								}
								profileActivity.getViewStrategy()
										.backToPreviousView();

							}

							@Override
							public void onFail(String error) {
								DGCInternal.getInstance().makeToast("取消关注失败");

							}
						});

			} else if (ID_GAMES == id) {
				// Other players open a list view for that player; the current player is sent to
				// the matching tab instead.
				if (!DGCInternal.getInstance().isCurrentPlayer(mPlayer)) {
					new PlayRecordsListView(profileActivity, mPlayer)
							.bringSelfToFront();
				} else {
					profileActivity
							.performTabClicked(Profile.TAB_GAMES);
				}
			} else if (ID_FRIENDS == id) {
				if (!DGCInternal.getInstance().isCurrentPlayer(mPlayer)) {
					new FriendsListView(profileActivity, mPlayer)
							.bringSelfToFront();
				} else {
					profileActivity
							.performTabClicked(Profile.TAB_FRIENDS);
				}
			} else if (ID_PRESENT_ICON == id) {

				// The present dialog body is built on each tap, and mPresentDialog is set to the
				// newly shown dialog.
				View parent = preparePresentDialog(Configuration.getDensity(profileActivity));
				parent.setLayoutParams(new ViewGroup.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				mPresentDialog = new AlertDialog.Builder(profileActivity)
						.setView(parent).show();
			}
		}
	};

	/**
	 * Updates the header only when this profile shows the current player, using the values of the
	 * player passed in. The avatar is reset to the default drawable before the new URL is handed
	 * to fillImageView.
	 */
	private DGCInternal.PlayerChangedListener mPlayerChangedListener = new DGCInternal.PlayerChangedListener() {

		@Override
		public void onPlayerChanged(Player player) {
			if (DGCInternal.getInstance().isCurrentPlayer(mPlayer)) {
				mProfileMessage.setText(player.message);
				mProfileNickname.setText(player.nickname);
				mImageAvatar.setImageDrawable(DGCInternal.getInstance()
						.getDrawable(Res.drawable.dgc_icon_head_defualt));
				BitmapRequest.fillImageView(player.avatarUrl, mImageAvatar);
				mBookStoreNickText.setText(player.nickname);
				mPointsText.setText("成长值 " + player.points);
			}
		}
	};

	/**
	 * Opens the full achievements view for this profile's player.
	 */
	private View.OnClickListener mMoreListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			new MoreAchievementsView(mPlayer, mProfile).bringSelfToFront();
		}
	};
}
