/*
 * Builds a face-to-face matching screen in which a show box flips between a face page and a search
 * page. The face page shows one searched player with an interest button and a no-interest button.
 * The search page collects name, city, age range and gender filters. startSearch copies those
 * filters into the key fields through bindKey, shows or hides the tool box, and calls
 * Player.searchPlayer, whose callback passes the result to updateFaceBox, which stores it in
 * mFaceBoxPlayer. The tool box across the top is built detached and is inserted only once
 * showToolBox has a player with an id.
 */
package com.talvetro.gamecenter.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvetro.gamecenter.resource.Friendship;
import com.talvetro.gamecenter.resource.Player;
import com.talvetro.gamecenter.service.Res;
import com.talvetro.gc.Configuration;
import com.talvetro.gc.DGCInternal;
import com.talvetro.gc.request.BitmapRequest;

import java.util.Calendar;
import java.util.Date;

/**
 * Acts as the single click listener for every interactive child, telling them apart by the ids
 * below, so each id must stay unique among the views passed to onClick.
 */
final class FaceToFaceView extends AbstractView implements View.OnClickListener {

	/**
	 * Shared by the switch buttons on both pages and by the throwaway view that the confirm branch
	 * builds, so one case handles every flip.
	 */
	private static final int ID_SWITCH_VIEW = 101;

	private static final int ID_HINT_VIEW = 102;

	/**
	 * Ids 12 to 15 also serve as RelativeLayout anchors: the tool box lays out detail, divider,
	 * challenge and second divider from right to left through LEFT_OF rules on these values.
	 */
	private static final int ID_CHALLENGE = 12;

	private static final int ID_DETAIL = 13;

	private static final int ID_DIVIDER = 14;

	private static final int ID_DIVIDER_2 = 15;

	private static final int ID_NO = 82;

	private static final int ID_YES = 81;

	private static final int ID_CHOOSE_AGE = 71;

	private static final int ID_CHOOSE_GENDER = 72;
	
	private static final int ID_BTN_CONFIRM = 73;

	/**
	 * Indexes match the `which` value from the age dialog. Index 0 leaves the age tag null, and
	 * indexes 1 to 4 are turned into decade-based age ranges.
	 */
	private static final String[] AGES = { "不限", "60后", "70后", "80后", "90后" };
	
	/**
	 * Index 0 maps to gender code -1, index 1 to 1 and index 2 to 2. These codes are stored as
	 * view tags and later parsed as ints by bindKey.
	 */
	private static final String[] GENDERS = { "不限", "男", "女" };

	private ImageView mIcon;

	private TextView mNickname;
	
	/**
	 * Set only in showToolBox, and only to a player with a non-null id, before the tool box is
	 * first attached. The challenge and detail buttons can therefore only be clicked once this
	 * field is assigned.
	 */
	private Player mToolBoxPlayer;

	/**
	 * Notice bubble beside the face page's switch button. It starts visible and is hidden three
	 * seconds later by showHint(false).
	 */
	private ImageView mImageHint = null;

	private LinearLayout mRootLayout;

	/**
	 * Not added to the root by addToolBox. showToolBox inserts it at index 0 and hideToolBox
	 * removes it, so its parent being null means "hidden".
	 */
	private RelativeLayout mToolBox;

	/**
	 * Hosts both pages stacked in one FrameLayout and is the view that both rotation halves
	 * animate; its centre is the rotation pivot.
	 */
	private FrameLayout mShowBox;

	private LinearLayout mFaceLayout;

	private LinearLayout mSearchLayout;

	private ImageView mFaceIcon;

	private TextView mFaceDesc;

	private TextView mFaceLevel;

	private TextView mFaceMessage;
	
	/**
	 * Shown at the start of each search and hidden again by both branches of mSearchPlayerCB.
	 */
	private ProgressBar mFaceLoadingBar;

	private EditText mEditName;

	private EditText mEditCity;

	private EditText mEditAge;

	private EditText mEditGender;
	
	/**
	 * Created lazily on the first age choice and reused for later choices, since it is only used
	 * to read years.
	 */
	private Calendar mCalendar;

	/**
	 * Schedules the delayed hiding of mImageHint. Repeated calls queue more hide runnables; they
	 * are not cancelled.
	 */
	private final Handler mHintHandler = new Handler();

	public FaceToFaceView(Profile context) {
		super(context);
	}

	@Override
	protected ViewGroup returnParent(Profile context) {
		// Vertical so the tool box, once inserted at index 0, sits above the show box added in
		// enrichContent.
		LinearLayout container = new LinearLayout(context);
		container.setOrientation(LinearLayout.VERTICAL);
		return container;
	}

	@Override
	public void onClick(View v) {
		Profile context = mProfile;
		switch (v.getId()) {
		case ID_SWITCH_VIEW: {
			// The face page is visible when the flip should go to search. The first half then
			// turns 0 to 90 degrees with position 0; otherwise it turns 360 to 270 with position
			// -1. SwapViews reads that position to pick which page to reveal and the matching
			// second half.
			boolean showSearch = View.VISIBLE == mFaceLayout.getVisibility();
			float fromDegrees = showSearch ? 0 : 360;
			float toDegrees = showSearch ? 90 : 270;
			int position = showSearch ? 0 : -1;
			// When flipping back to the face page, the hint is shown again and its hide is
			// scheduled three seconds later.
			if (!showSearch) {
				showHint(true);
				showHint(false);
			}
			applyRotation(position, fromDegrees, toDegrees);
		}
			break;
		case ID_CHOOSE_AGE: {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setSingleChoiceItems(AGES, -1,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							String age = null;
							if (0 != which) {
								// The deprecated Date constructor counts years from 1900, so index
								// 1 gives year offset 60, index 3 gives 80, and so on: the first
								// year of that decade.
								Date pointDate = new Date((which + 5) * 10, 0, 1);
								Date nowDate = new Date();
								Calendar c = mCalendar;
								if (null == c) {
									mCalendar = c = Calendar.getInstance();
								}
								c.setTime(pointDate);
								int pointYear = c.get(Calendar.YEAR);
								c.setTime(nowDate);
								int nowYear = c.get(Calendar.YEAR);
								// Age span is the current year minus the decade's start year. For
								// an offset of 35 the tag becomes "26-35", which covers people
								// born in that decade's ten years.
								int offset = nowYear - pointYear;
								age = (offset - 9) + "-"
										+ offset;
							}
							// The tag, not the visible text, carries the value that bindKey sends;
							// the "no limit" choice stores null here.
							mEditAge.setTag(age);
							mEditAge.setText(AGES[which]);
						}
					});
			builder.show();
		}
			break;
		case ID_CHOOSE_GENDER: {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setSingleChoiceItems(GENDERS, -1,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							String gender;
							switch (which) {
							case 0:
								gender = "-1";
								break;
							case 1:
								gender = "1";
								break;
							// Only three items exist, so the default branch is the third entry,
							// code 2.
							default:
								gender = "2";
								break;
							}
							mEditGender.setTag(gender);
							mEditGender.setText(GENDERS[which]);
						}
					});
			builder.show();
		}
			break;
		// Searches with the new filters and hides the tool box. It then reuses the switch case
		// through a synthetic view: confirm lives on the search page, so the face page is GONE and
		// the flip goes back to the face page.
		case ID_BTN_CONFIRM: {
			startSearch(false);
			View switchBtn = new View(mProfile);
			switchBtn.setId(ID_SWITCH_VIEW);
			onClick(switchBtn);
		}
			break;
		case ID_CHALLENGE:
			// Guards against a placeholder player without an id. mToolBoxPlayer itself is assigned
			// before the tool box can be clicked.
			if (null != mToolBoxPlayer.id) {
				new CreatePrivateChallenge(mProfile, mToolBoxPlayer).bringSelfToFront();
			}
			break;
		case ID_DETAIL:
			if (null != mToolBoxPlayer.id) {
				new ProfileView(mProfile, mToolBoxPlayer).bringSelfToFront();
			}
			break;
		case ID_YES:
			// Acts on the player currently on the face page, which may be the empty placeholder
			// set after a failure or before the first result.
			Player playerApart = mFaceBoxPlayer;
			Log.d("facetoface", playerApart + "face");
			if (null != playerApart.id) {
				// The friendship request runs asynchronously. The next search below starts
				// immediately without waiting for its outcome.
				Friendship.createFriendship(playerApart.id, "1", new Friendship.CreateFriendshipCallback() {

					@Override
					public void onSuccess(Player player) {
						DGCInternal.getInstance().makeToast("您已将%s加为好友", player.nickname);
						// The friends tab may not have been built yet, in which case the lookup
						// yields null and only the toast is shown.
						FriendTabView friendTab = (FriendTabView) mProfile.getViewStrategy().getView(
								Profile.TAB_FRIENDS, FriendTabView.class);
						if (null != friendTab) {
							friendTab.addFriend(player);
						}
					}

					@Override
					public void onFail(String reason) {
						DGCInternal.getInstance().makeToast(reason);
					}
				});
			}
			// Called before the new result replaces mFaceBoxPlayer, so showToolBox puts the player
			// just accepted into the tool box while the next candidate loads.
			startSearch(true);
			break;
		case ID_NO:
			// Rejecting hides the tool box and fetches another candidate.
			startSearch(false);
			break;
		default:
			break;
		}
	}

	@Override
	public void enrichContent(ViewGroup contentView) {
		Profile context = mProfile;
		float density = Configuration.getDensity(context);

		LinearLayout root = (LinearLayout) contentView;
		mRootLayout = root;

		// Builds the tool box detached before the show box; only the show box is attached to root
		// here.
		addToolBox(context, density, root);
		addShowBox(context, density, root);
	}

	@Override
	protected void onFinishInit() {
		super.onFinishInit();
		// Runs the first search with no filters set: bindKey yields null strings and gender -1,
		// and the tool box stays hidden.
		startSearch(false);
	}

	@SuppressWarnings("deprecation")
	private void addShowBox(Profile context, float density, LinearLayout root) {
		FrameLayout flipper = new FrameLayout(context);
		mShowBox = flipper;
		flipper.setPadding((int) (7 * density), 0, 0, 0);
		// Keeps the children's drawing cache during animation, which the rotation of this
		// container relies on for smooth frames.
		flipper.setPersistentDrawingCache(ViewGroup.PERSISTENT_ANIMATION_CACHE);
		LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		linearParams.topMargin = (int) (10 * density);
		root.addView(flipper, linearParams);

		LinearLayout faceLayout = new LinearLayout(context);
		mFaceLayout = faceLayout;
		faceLayout.setOrientation(LinearLayout.VERTICAL);
		FrameLayout.LayoutParams flipLayoutParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		flipper.addView(faceLayout, flipLayoutParams);

		LinearLayout searchLayout = new LinearLayout(context);
		mSearchLayout = searchLayout;
		// Starts hidden; only SwapViews toggles which of the two pages is visible.
		searchLayout.setVisibility(View.GONE);
		searchLayout.setOrientation(LinearLayout.VERTICAL);
		FrameLayout.LayoutParams flipLayoutParams1 = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		flipper.addView(searchLayout, flipLayoutParams1);

		fillFacePage(context, density, faceLayout);

		fillSearchPage(context, density, searchLayout);

		// The hint starts visible, so this only schedules its hide.
		showHint(false);
	}

	private void fillFacePage(Profile context, float density, LinearLayout faceLayout) {
		DGCInternal ins = DGCInternal.getInstance();
		RelativeLayout faceBox = new RelativeLayout(context);
		faceBox.setBackgroundDrawable(ins.getDrawable(Res.drawable.dgc_btn_face_search));
		LinearLayout.LayoutParams faceBoxParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		faceLayout.addView(faceBox, faceBoxParams);

		final int faceMargin = (int) (20 * density);

		ImageView faceIcon = new ImageView(context);
		mFaceIcon = faceIcon;
		faceIcon.setId(22);
		faceIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		faceIcon.setImageDrawable(DGCInternal.getInstance()
				.getDrawable(Res.drawable.dgc_img_big_head));
		RelativeLayout.LayoutParams iconLayoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		iconLayoutParams.setMargins(faceMargin, faceMargin, (int) (32 * density), 0);
		// Ids 22 to 25 chain bottom-up: the message sits at the bottom, the level sits above the
		// message, the description above the level, and the icon fills the space above the
		// description.
		iconLayoutParams.addRule(RelativeLayout.ABOVE, 23);
		faceBox.addView(faceIcon, iconLayoutParams);

		TextView faceDesc = generateTextView(context, 23, null, 18, -1, -1, null);
		mFaceDesc = faceDesc;
		faceDesc.setTextColor(Profile.getSecondLineTextColor());
		RelativeLayout.LayoutParams descLayoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		descLayoutParams.leftMargin = faceMargin;
		descLayoutParams.addRule(RelativeLayout.ABOVE, 25);
		faceBox.addView(faceDesc, descLayoutParams);

		TextView faceLevel = generateTextView(context, 25, null, 16, -1, -1, null);
		mFaceLevel = faceLevel;
		faceLevel.setTextColor(Profile.getSecondLineTextColor());
		RelativeLayout.LayoutParams levelLayoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		levelLayoutParams.leftMargin = faceMargin;
		levelLayoutParams.addRule(RelativeLayout.ABOVE, 24);
		faceBox.addView(faceLevel, levelLayoutParams);

		TextView faceMessage = generateTextView(context, 24, null, 15, -1, -1, null);
		mFaceMessage = faceMessage;
		faceMessage.setTextColor(Profile.getSecondLineTextColor());
		RelativeLayout.LayoutParams msgLayoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		msgLayoutParams.leftMargin = faceMargin;
		msgLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		faceBox.addView(faceMessage, msgLayoutParams);

		addChooseBox(context, density, faceLayout);

		// Transparent hit area over the top-right corner of the face background.
		ImageView switchBtn = new ImageView(context);
		switchBtn.setId(ID_SWITCH_VIEW);
		switchBtn.setOnClickListener(this);
		switchBtn.setBackgroundColor(Color.TRANSPARENT);
		RelativeLayout.LayoutParams switchParams = new RelativeLayout.LayoutParams(
				(int) (60 * density), (int) (72 * density));
		switchParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		switchParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		faceBox.addView(switchBtn, switchParams);

		ImageView hintView = new ImageView(context);
		mImageHint = hintView;
		hintView.setId(ID_HINT_VIEW);
		hintView.setBackgroundResource(Res.drawable.dgc_img_facetofacenotice);
		RelativeLayout.LayoutParams bubbleParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Places the hint bubble immediately left of the switch button, pointing the user to it.
		bubbleParams.addRule(RelativeLayout.LEFT_OF, ID_SWITCH_VIEW);
		bubbleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		faceBox.addView(hintView, bubbleParams);

		// Centred over the face box; visible while a search is running.
		ProgressBar progressBar = new ProgressBar(context);
		mFaceLoadingBar = progressBar;
		RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(
				(int) (48 * density), (int) (48 * density));
		progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		faceBox.addView(progressBar, progressParams);
	}

	private void fillSearchPage(Profile context, float density,
			LinearLayout searchLayout) {
		final int hPadding = (int) (40 * density);
		final int rPadding = (int) (47 * density);
		final int topPadding = (int) (15 * density);

		DGCInternal ins = DGCInternal.getInstance();
		FrameLayout searchBox = new FrameLayout(context);
		searchBox.setBackgroundDrawable(ins.getDrawable(Res.drawable.dgc_btn_face_back));
		LinearLayout.LayoutParams searchBoxParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		searchLayout.addView(searchBox, searchBoxParams);

		LinearLayout dialog = new LinearLayout(context);
		dialog.setOrientation(LinearLayout.VERTICAL);
		FrameLayout.LayoutParams dialogParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		dialogParams.gravity = Gravity.CENTER_VERTICAL;
		searchBox.addView(dialog, dialogParams);

		ImageView switchBtn = new ImageView(context);
		switchBtn.setId(ID_SWITCH_VIEW);
		switchBtn.setOnClickListener(this);
		switchBtn.setBackgroundColor(Color.TRANSPARENT);
		FrameLayout.LayoutParams switchParams = new FrameLayout.LayoutParams(
				(int) (60 * density), (int) (72 * density));
		switchParams.gravity = Gravity.RIGHT | Gravity.TOP;
		searchBox.addView(switchBtn, switchParams);

		TextView titleDesc = generateTextView(context, -1, "偏好设定", 16, Gravity.CENTER, -1, null);
		LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		titleParams.gravity = Gravity.CENTER;
		dialog.addView(titleDesc, titleParams);

		EditText etName = new EditText(context);
		mEditName = etName;
		etName.setHint("用户名");
		LinearLayout.LayoutParams firstParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		firstParams.setMargins(hPadding, (int) (5 * density), rPadding, 0);
		dialog.addView(etName, firstParams);

		EditText etCity = new EditText(context);
		mEditCity = etCity;
		etCity.setHint("城市");
		LinearLayout.LayoutParams secondParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		secondParams.setMargins(hPadding, topPadding, rPadding, 0);
		dialog.addView(etCity, secondParams);

		EditText etAge = new EditText(context);
		etAge.setId(ID_CHOOSE_AGE);
		mEditAge = etAge;
		etAge.setOnClickListener(this);
		// Not focusable, so a tap fires onClick and opens the choice dialog instead of the soft
		// keyboard; the text only mirrors the chosen label.
		etAge.setFocusable(false);
		etAge.setHint("选择年龄范围");
		LinearLayout.LayoutParams thirdParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		thirdParams.setMargins(hPadding, topPadding, rPadding, 0);
		dialog.addView(etAge, thirdParams);

		EditText etGender = new EditText(context);
		etGender.setId(ID_CHOOSE_GENDER);
		mEditGender = etGender;
		etGender.setOnClickListener(this);
		etGender.setFocusable(false);
		etGender.setHint("选择性别");
		LinearLayout.LayoutParams fourthParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		fourthParams.setMargins(hPadding, topPadding, rPadding, 0);
		dialog.addView(etGender, fourthParams);

		// Sits outside searchBox, directly in searchLayout, so it stays below the form.
		TextView confirmButton = generateTextView(context, ID_BTN_CONFIRM, "确认", 16, Gravity.CENTER,
				Res.drawable.dgc_btn_addfriend, this);
		LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		confirmParams.rightMargin = (int) (7 * density);
		confirmParams.topMargin = (int) (10 * density);
		searchLayout.addView(confirmButton, confirmParams);
	}

	@SuppressWarnings("deprecation")
	private void addChooseBox(Profile context, float density, LinearLayout root) {
		RelativeLayout chooseLayout = new RelativeLayout(context);
		LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		backParams.bottomMargin = 20;
		root.addView(chooseLayout, backParams);

		int vPadding = (int) (6 * density);
		int hPadding = (int) (40 * density);

		TextView yesText = generateTextView(context, ID_YES, "我有兴趣", 16, Gravity.CENTER,
				Res.drawable.dgc_btn_short_green, this);
		// Both buttons are 160 dp wide. The yes button is pinned left and the no button pinned
		// right, with equal 40 dp side margins.
		RelativeLayout.LayoutParams yesParams = new RelativeLayout.LayoutParams(
				(int) (160 * density), ViewGroup.LayoutParams.WRAP_CONTENT);
		yesParams.setMargins(hPadding, vPadding, 0, vPadding);
		chooseLayout.addView(yesText, yesParams);

		TextView noText = generateTextView(context, ID_NO, "我没兴趣", 16, Gravity.CENTER,
				Res.drawable.dgc_btn_short_blue, this);
		RelativeLayout.LayoutParams noParams = new RelativeLayout.LayoutParams(
				(int) (160 * density), ViewGroup.LayoutParams.WRAP_CONTENT);
		noParams.setMargins(0, vPadding, hPadding, vPadding);
		noParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		chooseLayout.addView(noText, noParams);
	}

	private void bindKey() {
		// Empty text fields map to null. The age and gender come from view tags set by the dialogs
		// and default to null and -1 when never chosen.
		CharSequence nameSequence = mEditName.getText();
		CharSequence citySequence = mEditCity.getText();
		Object tagAge = mEditAge.getTag();
		Object tagGender = mEditGender.getTag();

		String name = null;
		String city = null;
		String ageRange = null;
		int gender = -1;
		if (0 < nameSequence.length()) {
			name = nameSequence.toString();
		}
		if (0 < citySequence.length()) {
			city = citySequence.toString();
		}
		if (null != tagAge) {
			ageRange = tagAge.toString();
		}
		if (null != tagGender) {
			// The tag is always one of "-1", "1" or "2" as set by the gender dialog.
			gender = Integer.parseInt(tagGender.toString());
		}
		mKeyName = name;
		mKeyCity = city;
		mKeyAge = ageRange;
		mKeyGender = gender;
	}

	private void addToolBox(Profile context, float density, LinearLayout root) {
		DGCInternal ins = DGCInternal.getInstance();
		RelativeLayout toolBox = new RelativeLayout(context);
		mToolBox = toolBox;
		toolBox.setBackgroundDrawable(ins.getDrawable(Res.drawable.dgc_bg_mainprofile));
		LinearLayout.LayoutParams toolParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, (int) (100 * density));
		int hPadding = (int) (7 * density);
		toolParams.setMargins(hPadding, (int) (10 * density), hPadding, 0);
		// Layout params are stored on the view itself because showToolBox later re-adds it with
		// getLayoutParams().
		toolBox.setLayoutParams(toolParams);

		ImageView userIcon = new ImageView(context);
		mIcon = userIcon;
		// Ids 51 and 52 let the nickname be laid out RIGHT_OF the icon.
		userIcon.setId(51);
		userIcon.setImageDrawable(ins.getDrawable(Res.drawable.dgc_icon_head_defualt_small));
		userIcon.setBackgroundDrawable(ins
				.getDrawable(Res.drawable.dgc_icon_head_nomask_below_3_1_4_6));
		userIcon.setPadding(Math.round(3 * density), 1, Math.round(4 * density),
				Math.round(6 * density));
		RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(
				(int) (58 * density), (int) (58 * density));
		iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
		iconParams.leftMargin = (int) (15 * density);
		toolBox.addView(userIcon, iconParams);

		TextView nickname = generateTextView(context, 52, null, 16, -1, -1, null);
		mNickname = nickname;
		RelativeLayout.LayoutParams nickParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		nickParams.leftMargin = (int) (15 * density);
		nickParams.addRule(RelativeLayout.CENTER_VERTICAL);
		nickParams.addRule(RelativeLayout.RIGHT_OF, 51);
		toolBox.addView(nickname, nickParams);

		ImageView firstLine = new ImageView(context);
		firstLine.setId(ID_DIVIDER_2);
		firstLine.setImageDrawable(ins.getDrawable(Res.drawable.dgc_img_game_line_1px));
		RelativeLayout.LayoutParams line1Params = new RelativeLayout.LayoutParams(
				(int) (2 * density), ViewGroup.LayoutParams.FILL_PARENT);
		line1Params.addRule(RelativeLayout.CENTER_VERTICAL);
		line1Params.addRule(RelativeLayout.LEFT_OF, ID_CHALLENGE);
		line1Params.setMargins(0, 0, (int) (5 * density), 0);
		toolBox.addView(firstLine, line1Params);

		TextView challenge = generateTextView(context, ID_CHALLENGE, null, -1, Gravity.CENTER_VERTICAL,
				Res.drawable.dgc_btn_challenge_friend, this);
		RelativeLayout.LayoutParams challengeParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		challengeParams.addRule(RelativeLayout.LEFT_OF, ID_DIVIDER);
		challengeParams.addRule(RelativeLayout.CENTER_VERTICAL);
		challengeParams.rightMargin = (int) (7 * density);
		toolBox.addView(challenge, challengeParams);

		ImageView secondLine = new ImageView(context);
		secondLine.setId(ID_DIVIDER);
		secondLine.setImageDrawable(ins.getDrawable(Res.drawable.dgc_img_game_line_1px));
		RelativeLayout.LayoutParams line2Params = new RelativeLayout.LayoutParams(
				(int) (2 * density), ViewGroup.LayoutParams.FILL_PARENT);
		line2Params.addRule(RelativeLayout.CENTER_VERTICAL);
		line2Params.addRule(RelativeLayout.LEFT_OF, ID_DETAIL);
		line2Params.setMargins(0, 0, (int) (5 * density), 0);
		toolBox.addView(secondLine, line2Params);

		TextView detail = generateTextView(context, ID_DETAIL, null, -1, Gravity.CENTER_VERTICAL,
				Res.drawable.dgc_btn_icon_userinfo, this);
		RelativeLayout.LayoutParams detailParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		detailParams.addRule(RelativeLayout.CENTER_VERTICAL);
		// Anchors the right-to-left chain: detail at the right edge, then the second divider,
		// challenge and first divider each LEFT_OF the previous one.
		detailParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		detailParams.rightMargin = (int) (10 * density);
		toolBox.addView(detail, detailParams);
	}

	private void applyRotation(int position, float start, float end) {
		// The pivot is the show box centre, read at click time, so the box must already be laid
		// out.
		final float centerX = mShowBox.getWidth() / 2.0f;
		final float centerY = mShowBox.getHeight() / 2.0f;
		float depthZ = 310.0f;

		// Create a new 3D rotation with the supplied parameter The animation
		// listener is used to trigger the next animation
		Rotate3dAnimation rotation = new Rotate3dAnimation(start, end, centerX, centerY, depthZ, true);
		rotation.setDuration(400);
		rotation.setFillAfter(true);
		rotation.setInterpolator(new AccelerateInterpolator());
		// When this first half ends, DisplayNextView posts SwapViews, which swaps pages and runs
		// the second half.
		rotation.setAnimationListener(new DisplayNextView(position));
		mShowBox.startAnimation(rotation);
	}

	private void showHint(boolean visible) {
		if (visible) {
			mImageHint.setVisibility(View.VISIBLE);
		} else {
			// The hint is hidden after 3000 ms on the handler's thread instead of at once.
			mHintHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mImageHint.setVisibility(View.INVISIBLE);
				}
			}, 3000);
		}
	}

	/**
	 * Second half of a flip: it swaps visible pages while the box is edge-on, then rotates the
	 * rest of the way. Forward goes 270 to 360 to show the search page; back goes 90 to 0 to show
	 * the face page.
	 */
	private final class SwapViews implements Runnable {
		private final int mPosition;

		public SwapViews(int position) {
			mPosition = position;
		}

		@Override
		public void run() {
			final float centerX = mShowBox.getWidth() / 2.0f;
			final float centerY = mShowBox.getHeight() / 2.0f;
			float depthZ = 310.0f;

			float start;
			float end;
			// Position 0 comes from the face-to-search flip, and -1 from the reverse.
			if (mPosition > -1) {
				start = 270;
				end = 360;
				mFaceLayout.setVisibility(View.GONE);
				mSearchLayout.setVisibility(View.VISIBLE);
				// Moves focus into the page being revealed, since the hidden page was just set
				// GONE.
				mSearchLayout.requestFocus();
			} else {
				start = 90;
				end = 0;
				mSearchLayout.setVisibility(View.GONE);
				mFaceLayout.setVisibility(View.VISIBLE);
				mFaceLayout.requestFocus();
			}

			Rotate3dAnimation rotation = new Rotate3dAnimation(start, end, centerX, centerY, depthZ, false);
			rotation.setDuration(400);
			rotation.setFillAfter(true);
			rotation.setInterpolator(new DecelerateInterpolator());
			mShowBox.startAnimation(rotation);
		}
	}

	/**
	 * Carries the flip direction from applyRotation to SwapViews.
	 */
	private final class DisplayNextView implements Animation.AnimationListener {
		private final int mPosition;

		private DisplayNextView(int position) {
			mPosition = position;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Posted to the show box's queue, so the swap and new animation start after the
			// finished animation's callback returns.
			mShowBox.post(new SwapViews(mPosition));
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	}
	/**
	 * Hides the loading spinner in both branches. A failure shows a toast and passes an id-less
	 * Player so the face page switches to the no-user image.
	 */
	private Player.GetPlayerCallback mSearchPlayerCB = new Player.GetPlayerCallback() {
		@Override
		public void onSuccess(Player player) {
			mFaceLoadingBar.setVisibility(View.GONE);
			updateFaceBox(player);
		}

		@Override
		public void onFail(String reason) {
			DGCInternal.getInstance().makeToast("搜索失败");
			mFaceLoadingBar.setVisibility(View.GONE);
			updateFaceBox(new Player());
		}
	};

	private String mKeyName;

	private String mKeyCity;

	private String mKeyAge;

	private int mKeyGender = -1;

	// Empty, as after a failed search, until the first result comes.
	private Player mFaceBoxPlayer = new Player();

	/**
	 * Does nothing when the displayed player has no id, leaving the tool box as it is.
	 */
	private void showToolBox() {
		Player player = mFaceBoxPlayer;
		if (null != player.id) {
			mToolBoxPlayer = player;
			// Resets to the default head first, so a previous player's avatar is not shown while
			// the new one loads asynchronously.
			mIcon.setImageDrawable(DGCInternal.getInstance().getDrawable(
					Res.drawable.dgc_icon_head_defualt_small));
			BitmapRequest.fillImageView(player.avatarUrl, mIcon);

			mNickname.setText(player.nickname);

			RelativeLayout toolBox = mToolBox;
			ViewGroup parent = (ViewGroup) toolBox.getParent();
			// Inserts and animates in only when detached; if already shown, only the icon and
			// nickname change.
			if (null == parent) {
				mRootLayout.addView(toolBox, 0, toolBox.getLayoutParams());
				toolBox.startAnimation(mProfile.checkTopInAnimation());
			}
		}
	}

	private void hideToolBox() {
		RelativeLayout toolBox = mToolBox;
		// Captured before the delayed removal, because the tool box's parent must still be known
		// when the runnable fires.
		final ViewGroup parent = (ViewGroup) toolBox.getParent();
		if (null != parent) {
			// Removal waits 400 ms so the out animation can play while the box is still attached.
			toolBox.postDelayed(new Runnable() {
				@Override
				public void run() {
					parent.removeView(mToolBox);
				}
			}, 400);
			toolBox.startAnimation(mProfile.checkTopOutAnimation());
		}
	}

	private void startSearch(boolean showTool) {
		// The filters are read at every search, so pressing yes or no reuses whatever the search
		// page currently holds.
		bindKey();
		if (showTool) {
			showToolBox();
		} else {
			hideToolBox();
		}
		mFaceLoadingBar.setVisibility(View.VISIBLE);
		// Clears the previous candidate's picture while the spinner shows.
		mFaceIcon.setImageDrawable(null);
		Player.searchPlayer(mKeyName, mKeyCity, mKeyAge, mKeyGender,
				mSearchPlayerCB);
	}

	/**
	 * Records the player the yes button will act on, then fills the face page. A player with an id
	 * gets the placeholder image, then the large avatar, nickname, level and slogan; a player
	 * without one gets the no-user image and hidden text.
	 */
	private void updateFaceBox(Player player) {
		mFaceBoxPlayer = player;

		DGCInternal ins = DGCInternal.getInstance();
		if (null != player.id) {
			mFaceIcon.setImageDrawable(ins.getDrawable(Res.drawable.dgc_img_big_head));
			BitmapRequest.fillImageView(Player.getLargeAvatarUrl(player),
					mFaceIcon);

			TextView desc = mFaceDesc;
			if (View.GONE == desc.getVisibility()) {
				desc.setVisibility(View.VISIBLE);
			}
			desc.setText(player.nickname);

			TextView level = mFaceLevel;
			if (View.GONE == level.getVisibility()) {
				level.setVisibility(View.VISIBLE);
			}
			level.setText("等级 " + player.level);

			TextView message = mFaceMessage;
			if (View.GONE == message.getVisibility()) {
				message.setVisibility(View.VISIBLE);
			}
			StringBuilder builder = new StringBuilder();
			String slogan = player.message;
			// The slogan is wrapped in double quotes only when non-empty. Otherwise an empty
			// builder clears the message text.
			if (null != slogan) {
				if (0 < slogan.length()) {
					builder.append("\"");
					builder.append(slogan);
					builder.append("\"");
				}
			}
			message.setText(builder);
		} else {
			mFaceIcon.setImageDrawable(ins.getDrawable(Res.drawable.dgc_img_no_user));
			mFaceDesc.setVisibility(View.GONE);
			mFaceLevel.setVisibility(View.GONE);
			mFaceMessage.setVisibility(View.GONE);
		}
	}

}
