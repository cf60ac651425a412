/*
 * Builds the screen for starting a private challenge against one chosen player in the current
 * game. enrichContent stacks three things inside the ScrollView from returnParent: a panel with
 * the game and both players, a gallery of desks (stake levels) with a mode picker, and a create
 * button. onFinishInit then starts two independent asynchronous loads. Desk factors fill the
 * gallery through DeskGalleryAdapter, and challenge modes fill the mode dialog through
 * ChallengeModesAdapter. The create click reads the chosen mode and the selected desk, passes them
 * with the target player id to DGCInternal.setCreateMode, notifies the delegate and finishes the
 * activity.
 */
package com.talvetro.gamecenter.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talvetro.gamecenter.Contender;
import com.talvetro.gamecenter.DGCDelegate;
import com.talvetro.gamecenter.resource.Challenge;
import com.talvetro.gamecenter.resource.ChallengeMode;
import com.talvetro.gamecenter.resource.Game;
import com.talvetro.gamecenter.resource.Player;
import com.talvetro.gamecenter.service.Res;
import com.talvetro.gc.Configuration;
import com.talvetro.gc.DGCInternal;
import com.talvetro.gc.JsonContextWrapper;
import com.talvetro.gc.request.BitmapRequest;

import java.util.HashMap;
import java.util.List;

/**
 * Screen state is shared between the click listeners and the load callbacks. mAdapter,
 * mGalleryAdapter and mChoosenMode stay null until their load or user choice happens, and the
 * listeners test those nulls to decide what to do.
 */
public class CreatePrivateChallenge extends AbstractView {

	/**
	 * View ids used as RelativeLayout anchors and, for the create button and the picker views, to
	 * tell clicks apart in mClickListener. They only need to be distinct among the views that
	 * refer to each other.
	 */
	private static final int ID_TARGET_PLAYER_NAME = 61;
	private static final int ID_CUR_PLAYER_PANEL = 63;
	private static final int ID_CUR_PLAYER_NAME = 64;
	private static final int ID_GAME_ICON = 66;
	private static final int ID_GAME_NAME = 67;
	private static final int ID_DIVIDER = 68;
	private static final int ID_VS_TEXT = 70;
	private static final int ID_TARGET_PLAYER_PANEL = 62;
	private static final int ID_CREATE_CHALLENGE = 71;
	private static final int id_choose_mode = 73;
	private static final int id_choose_mode_icon = 74;
	private static final int id_desks_gallery = 72;
	/**
	 * Opponent whose avatar and nickname fill the right-hand panel and whose id is sent to
	 * setCreateMode.
	 */
	private Player mTargetPlayer;
	/**
	 * Built once, on the first picker click after modes have loaded or when a pending load
	 * completes, and then reshown on later clicks instead of being rebuilt.
	 */
	private AlertDialog modeDialog;
	/**
	 * Created only when the picker is clicked before the modes have arrived. Being non-null tells
	 * the modes callback to dismiss it and open the mode dialog itself.
	 */
	private ProgressDialog mLoadModesDialog;
	/**
	 * Stays null until the user picks a mode in the dialog; the create button refuses to proceed
	 * while it is null.
	 */
	private ChallengeMode mChoosenMode;
	/**
	 * Null until the factor load succeeds; the create handler checks it together with the gallery
	 * selection.
	 */
	DeskGalleryAdapter mGalleryAdapter;
	private Gallery mGallery;

	public CreatePrivateChallenge(Profile profile, Player targetPlayer) {
		super(profile);
		mTargetPlayer = targetPlayer;
	}

	/**
	 * Builds the top panel: game icon and name, a divider, then the current player on the left, a
	 * VS image in the middle and the target player on the right. Current player and game come from
	 * DGCInternal and must be non-null. Sizes are dp scaled by density and truncated by the int
	 * cast, e.g. at density 1.5 the 58dp icon is 87px and a 7dp margin is 10px.
	 */
	private void addChallengePanel(ViewGroup container) {
		Profile profile = mProfile;
		float density = Configuration.getDensity(profile);
		DGCInternal internal = DGCInternal.getInstance();
		Player curPlayer = internal.getCurrentPlayer();
		Game curGame = internal.getCurrentGame();
		RelativeLayout panel = new RelativeLayout(profile);
		panel.setGravity(Gravity.CENTER_HORIZONTAL);
		int margins = (int) (7 * density);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(margins, 0, margins, 0);
		panel.setBackgroundDrawable(internal
				.getDrawable(Res.drawable.dgc_bg_tablist));
		panel.setPadding(0, 0, 0, (int) (20 * density));
		container.addView(panel, lp);
		ImageView gameIcon = new ImageView(profile);
		gameIcon.setId(ID_GAME_ICON);
		gameIcon.setImageDrawable(internal
				.getDrawable(Res.drawable.dgc_icon_game_default_small));
		RelativeLayout.LayoutParams gameIconLp = new RelativeLayout.LayoutParams((int) (58 * density),
				(int) (58 * density));
		gameIconLp.setMargins((int) (20 * density), (int) (10 * density), 0, 0);
		panel.addView(gameIcon, gameIconLp);
		// The default icon was assigned just above, so the view has an image before the URL
		// request is made.
		BitmapRequest.fillImageView(curGame.icon_url, gameIcon);
		TextView gameName = generateTextView(profile, ID_GAME_NAME,
				curGame.name, -1, -1, -1, null);
		gameName.setTextColor(Color.BLACK);
		RelativeLayout.LayoutParams gameNameLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		gameNameLp.setMargins((int) (20 * density), (int) (10 * density), 0, 0);
		// The name sits to the right of the icon and shares its baseline rather than being
		// vertically centred.
		gameNameLp.addRule(RelativeLayout.RIGHT_OF, ID_GAME_ICON);
		gameNameLp.addRule(RelativeLayout.ALIGN_BASELINE, ID_GAME_ICON);
		panel.addView(gameName, gameNameLp);

		ImageView divider = new ImageView(profile);
		divider.setId(ID_DIVIDER);
		divider.setImageDrawable(internal
				.getDrawable(Res.drawable.dgc_img_coin_line_1px));
		RelativeLayout.LayoutParams dividerLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		dividerLp.setMargins((int) (20 * density), (int) (20 * density),
				(int) (20 * density), 0);
		// The divider anchors everything below it; both player panels and the VS image use BELOW
		// ID_DIVIDER.
		dividerLp.addRule(RelativeLayout.BELOW, ID_GAME_ICON);
		panel.addView(divider, dividerLp);

		LinearLayout curPlayerPanel = new LinearLayout(profile);
		curPlayerPanel.setBackgroundDrawable(internal
				.getDrawable(Res.drawable.dgc_bg_user_01));
		curPlayerPanel.setId(ID_CUR_PLAYER_PANEL);
		curPlayerPanel.setOrientation(LinearLayout.VERTICAL);
		curPlayerPanel.setGravity(Gravity.CENTER_HORIZONTAL);

		RelativeLayout.LayoutParams curPlayerLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		curPlayerLp.addRule(RelativeLayout.BELOW, ID_DIVIDER);
		// The current player panel is inset 60dp from the left, and the target panel mirrors it
		// 60dp from the right, so the centred VS image sits between them.
		curPlayerLp.setMargins((int) (60 * density), (int) (20 * density), 0, 0);
		panel.addView(curPlayerPanel, curPlayerLp);
		ImageView curAvatar = new ImageView(profile);

		curAvatar.setImageDrawable(internal
				.getDrawable(Res.drawable.dgc_icon_head_defualt_small));
		curAvatar.setBackgroundDrawable(internal
				.getDrawable(Res.drawable.dgc_icon_head_nomask_below_3_1_4_6));
		// Insets the avatar inside its frame background. The top inset is 1 raw pixel, not scaled
		// by density.
		curAvatar.setPadding(Math.round(3 * density), 1,
				Math.round(4 * density), Math.round(6 * density));
		LinearLayout.LayoutParams curAvatarLp = new LinearLayout.LayoutParams(
				(int) (65 * density), (int) (65 * density));
		curPlayerPanel.addView(curAvatar, curAvatarLp);
		// Setting the margin after addView still takes effect, because the view keeps this same
		// params object and no layout pass has run yet.
		curAvatarLp.topMargin = (int) (15 * density);
		BitmapRequest.fillImageView(curPlayer.avatarUrl, curAvatar);

		TextView curPlayerName = generateTextView(profile,
				ID_CUR_PLAYER_NAME, curPlayer.nickname, -1, -1, -1, null);
		// Capping the width at 90dp with single-line end ellipsis keeps a long nickname from
		// running into the VS image.
		curPlayerName.setMaxWidth((int)(90 * density));
		curPlayerName.setSingleLine(true);
		curPlayerName.setEllipsize(TextUtils.TruncateAt.END);
		curPlayerName.setTextColor(Color.BLACK);

		LinearLayout.LayoutParams curPlayerNameLp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		curPlayerNameLp.topMargin = (int) (density * 10);
		curPlayerPanel.addView(curPlayerName, curPlayerNameLp);

		// The label has empty text; the VS image is supplied as its drawable resource.
		TextView vs = generateTextView(profile, ID_VS_TEXT, "", 16, Gravity.CENTER,
				Res.drawable.dgc_img_vs_01, null);
		vs.setTextColor(Color.BLACK);
		RelativeLayout.LayoutParams vsLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		vsLp.addRule(RelativeLayout.BELOW, ID_DIVIDER);
		vsLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		vsLp.setMargins(0, (int) (density * 45), 0, 0);
		panel.addView(vs, vsLp);

		LinearLayout targetPlayerPanel = new LinearLayout(profile);
		targetPlayerPanel.setBackgroundDrawable(internal
				.getDrawable(Res.drawable.dgc_bg_user_02));
		targetPlayerPanel.setId(ID_TARGET_PLAYER_PANEL);
		targetPlayerPanel.setOrientation(LinearLayout.VERTICAL);
		targetPlayerPanel.setGravity(Gravity.CENTER_HORIZONTAL);

		RelativeLayout.LayoutParams targetPlayerLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		targetPlayerLp.addRule(RelativeLayout.BELOW, ID_DIVIDER);

		targetPlayerLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		targetPlayerLp.setMargins(0, (int) (20 * density),
				(int) (60 * density), 0);
		panel.addView(targetPlayerPanel, targetPlayerLp);

		ImageView targetAvatar = new ImageView(profile);

		targetAvatar.setImageDrawable(internal
				.getDrawable(Res.drawable.dgc_icon_head_defualt_small));
		targetAvatar.setBackgroundDrawable(internal
				.getDrawable(Res.drawable.dgc_icon_head_nomask_below_3_1_4_6));
		targetAvatar.setPadding(Math.round(3 * density), 1,
				Math.round(4 * density), Math.round(6 * density));
		BitmapRequest.fillImageView(mTargetPlayer.avatarUrl, targetAvatar);
		LinearLayout.LayoutParams targetAvatarLp = new LinearLayout.LayoutParams(
				(int) (65 * density), (int) (65 * density));
		targetAvatarLp.topMargin = (int) (15 * density);
		targetPlayerPanel.addView(targetAvatar, targetAvatarLp);

		TextView targetPlayerName = generateTextView(profile,
				ID_TARGET_PLAYER_NAME, mTargetPlayer.nickname, -1, -1, -1, null);
		targetPlayerName.setSingleLine(true);
		targetPlayerName.setTextColor(Color.BLACK);
		targetPlayerName.setMaxWidth((int)(90 * density));
		targetPlayerName.setEllipsize(TextUtils.TruncateAt.END);
		LinearLayout.LayoutParams targetPlayerNameLp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		targetPlayerNameLp.topMargin = (int) (density * 10);
		targetPlayerPanel.addView(targetPlayerName, targetPlayerNameLp);
	}

	// 开始创建一局新的对战
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final Profile profile = mProfile;
			switch (v.getId()) {
			case ID_CREATE_CHALLENGE:
				// A mode must be picked before a desk is even considered.
				if (mChoosenMode == null) {
					DGCInternal.getInstance().makeToast("请选择模式");
					return;
				} else {
					// INVALID_POSITION means no desk is selected, for example while the factor
					// list is still loading or came back empty.
					if (Gallery.INVALID_POSITION != mGallery.getSelectedItemPosition()
							&& mGalleryAdapter != null) {
						// The adapter stores factors as strings, so the selected one is parsed
						// here; Integer.parseInt throws on a non-numeric value.
						int factor = Integer.parseInt((String) mGalleryAdapter.getItem(mGallery.getSelectedItemPosition()));
						String zoneName = mGalleryAdapter.getZoneName(mGallery.getSelectedItemPosition());

						// Uses the same min/max rule that greys out desks in getView. With min 1
						// and max 5, a selected factor of 10 is refused and the toast names that
						// desk's zone.
						if (factor > mGalleryAdapter.getMaxFactor()
								|| factor < mGalleryAdapter.getMinFactor()) {
							DGCInternal.getInstance().makeToast("不能进入%s桌，可能是因为乐豆不够或者等级太低",zoneName);
							return;
						}
						final String modeId = mChoosenMode.identifier;
						DGCInternal internal = DGCInternal.getInstance();
						DGCDelegate delegate = internal.getDelegate();
						// The delegate may return extra data for the new challenge. It is
						// JSON-wrapped and base64-encoded into contextStr; both stay null without
						// a delegate or when the delegate returns null.
						HashMap<String, String> data = null;
						String contextStr = null;
						if (delegate != null) {
							data = delegate.onChallengeCreate(modeId);
							if (data != null) {
								contextStr = new JsonContextWrapper().encodeToBase64(data);
							}
						}
						// With no delegate registered, nothing is created and the screen stays
						// open without a message.
						if (delegate != null) {
							Contender target = new Contender();
							target.player = mTargetPlayer;
							// Records mode id, factor and target player id in DGCInternal before
							// onChallengeStart runs, so the creation data is already stored when
							// the delegate is called.
							internal.setCreateMode(mChoosenMode.id,factor,"ps",mTargetPlayer.id,contextStr);
							delegate.onChallengeStart(modeId, target, data);
							// Closes the activity once the challenge has been handed off.
							mProfile.finish();
						}
					} else {
						DGCInternal.getInstance().makeToast("未选择桌子");
						return;
					}
				}
				return;
			// Label and icon share one handler. It shows a progress dialog if modes have not
			// loaded yet, builds the mode dialog on first use, and otherwise reshows it.
			case id_choose_mode_icon:
			case id_choose_mode:
				if (mAdapter == null) {
					mLoadModesDialog = new ProgressDialog(profile);
					mLoadModesDialog.setMessage("正在挑战加载模式列表...");
					mLoadModesDialog.show();
				} else if (modeDialog == null) {
					modeDialog = new AlertDialog.Builder(profile)
							.setTitle("选择挑战模式")
							.setAdapter(mAdapter, mChooseListener).show();
				} else {
					modeDialog.show();
				}
			// The picker cases reach here with no break of their own; default only breaks, so
			// nothing more runs.
			default:
				break;
			}
		}

	};
	/**
	 * Stores the picked mode and replaces the picker label's prompt with the mode's title, which
	 * is how the user sees the choice.
	 */
	private DialogInterface.OnClickListener mChooseListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			mChoosenMode = (ChallengeMode) mAdapter.getObject(which);
			mTvChooseMode.setText(mChoosenMode.title);
		}
	};
	/**
	 * Picker label; set in addDesksPanel and updated by mChooseListener.
	 */
	private TextView mTvChooseMode;
	/**
	 * Null until the mode list loads; the picker handler tests it to choose between the progress
	 * dialog and the mode dialog.
	 */
	private ChallengeModesAdapter mAdapter;

	/**
	 * Builds the lower panel. It holds the desk gallery with two images aligned to its left edge
	 * (one over its top, one under it), the mode label centred below the gallery, and the popup
	 * icon beside the label. The gallery has no adapter yet; onFinishInit supplies it once factors
	 * arrive.
	 */
	private void addDesksPanel(ViewGroup container) {
		final Profile profile = mProfile;
		float density = Configuration.getDensity(profile);
		DGCInternal internal = DGCInternal.getInstance();
		int margins = (int) (7 * density);

		RelativeLayout panel = new RelativeLayout(profile);
		panel.setBackgroundDrawable(internal
				.getDrawable(Res.drawable.dgc_bg_tablist_bottom));
		panel.setPadding(0, 0, 0, (int) (40 * density));
		LinearLayout.LayoutParams panelLayout = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		panelLayout.setMargins(margins, 0, margins, 0);
		container.addView(panel, panelLayout);

		Gallery gallery = new Gallery(profile);
		// Kept in a field because the create handler reads its selection and the factor callback
		// sets its adapter.
		mGallery = gallery;
		gallery.setId(id_desks_gallery);
		gallery.setBackgroundDrawable(internal
				.getDrawable(Res.drawable.dgc_img_payment_cover));
		gallery.setGravity(Gravity.TOP);
		gallery.setSpacing((int) (20 * density));
		// Unselected desks are drawn at half opacity so the selected desk, the one the create
		// handler uses, stands out.
		gallery.setUnselectedAlpha(0.5f);
		RelativeLayout.LayoutParams galleryLayout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		galleryLayout.setMargins((int) (4 * density), 0, (int) (4 * density), 0);
		panel.addView(gallery, galleryLayout);

		ImageView img1 = new ImageView(profile);
		img1.setImageDrawable(internal
				.getDrawable(Res.drawable.dgc_img_chalenge1));
		RelativeLayout.LayoutParams layout1 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layout1.addRule(RelativeLayout.ALIGN_LEFT, id_desks_gallery);
		layout1.addRule(RelativeLayout.ALIGN_TOP, id_desks_gallery);
		panel.addView(img1, layout1);

		ImageView img2 = new ImageView(profile);
		img2.setImageDrawable(internal
				.getDrawable(Res.drawable.dgc_img_chalenge2));
		RelativeLayout.LayoutParams layout2 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layout2.addRule(RelativeLayout.ALIGN_LEFT, id_desks_gallery);
		layout2.addRule(RelativeLayout.BELOW, id_desks_gallery);
		panel.addView(img2, layout2);

		mTvChooseMode = new TextView(profile);
		final TextView choose = mTvChooseMode;
		choose.setId(id_choose_mode);
		choose.setText("选择模式");
		choose.setTextColor(Color.BLACK);
		choose.setTextSize(18);
		choose.setOnClickListener(mClickListener);
		RelativeLayout.LayoutParams chooseLp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		chooseLp.addRule(RelativeLayout.BELOW, id_desks_gallery);
		chooseLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		chooseLp.topMargin = (int) (density * 20);
		panel.addView(choose, chooseLp);
		ImageView chooseIcon = new ImageView(profile);
		chooseIcon.setId(id_choose_mode_icon);
		chooseIcon.setOnClickListener(mClickListener);
		chooseIcon.setImageDrawable(internal
				.getDrawable(Res.drawable.dgc_img_popup_icon));
		RelativeLayout.LayoutParams chooseIconLp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		chooseIconLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		chooseIconLp.addRule(RelativeLayout.RIGHT_OF, id_choose_mode);
		// Bottom-aligned with the label so the icon lines up with its text.
		chooseIconLp.addRule(RelativeLayout.ALIGN_BOTTOM, id_choose_mode);
		chooseIconLp.leftMargin = (int) (density * 20);
		panel.addView(chooseIcon, chooseIconLp);
	}

	/**
	 * Stacks the header, challenge panel, a divider, desks panel and create button vertically in
	 * one LinearLayout. This must run before the factor load completes, since that callback uses
	 * mGallery.
	 */
	@Override
	public void enrichContent(ViewGroup container) {
		Profile profile = mProfile;
		float density = Configuration.getDensity(profile);
		LinearLayout content = new LinearLayout(profile);
		content.setOrientation(LinearLayout.VERTICAL);
		int margins = (int) (7 * density);
		LinearLayout.LayoutParams contentLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		contentLp.setMargins(margins, (int) (density * 10), margins, 0);
		Profile.addHeadView(profile, content, contentLp, "挑战", -1);

		addChallengePanel(content);
		ImageView divider = new ImageView(profile);
		divider.setId(ID_DIVIDER);
		divider.setBackgroundDrawable(DGCInternal.getInstance().getDrawable(
				Res.drawable.dgc_img_coin_line_1px));
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// The divider's margins are the 7dp margin plus 4 raw pixels; at density 2 that is 14 + 4
		// = 18px on each side.
		lp.setMargins(margins + 4, 0, margins + 4, 0);
		content.addView(divider, lp);
		addDesksPanel(content);
		TextView createChallenge = generateTextView(profile,
				ID_CREATE_CHALLENGE, "建立挑战", -1, Gravity.CENTER,
				Res.drawable.dgc_btn_editpsw, mClickListener);
		LinearLayout.LayoutParams createChallengeLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		createChallengeLp.setMargins(margins, (int) (density * 15), margins, 0);
		content.addView(createChallenge, createChallengeLp);
		// The cast holds because returnParent creates a ScrollView. A ScrollView takes a single
		// child, which is why everything is wrapped in content first.
		ScrollView scroll = (ScrollView) container;
		scroll.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
	}

	/**
	 * Caches a gallery item's child views so recycled items are updated rather than rebuilt. The
	 * field named factor holds the zone name view.
	 */
	private static final class DeskViewHolder {
		ImageView table;
		TextView desc;
		TextView factor;
	}

	/**
	 * Wraps a ChallengeFactor response. Each entry of factors is a numeric string for one desk,
	 * its displayed cost is factor times base, and only factors within min..max are enterable.
	 * Zone names and levels are matched to factors by index.
	 */
	private static final class DeskGalleryAdapter extends BaseAdapter {
		protected String[] factors;
		protected int base;
		protected Profile mProfile;
		int max;
		int min;
		protected String[] zoneNames;
		protected String[] zoneLevels;

		public DeskGalleryAdapter(Profile profile, Challenge.ChallengeFactor factorBean) {
			factors = factorBean.factors;
			base = factorBean.base;
			this.mProfile = profile;
			max = factorBean.max_factor;
			min = factorBean.min_factor;
			zoneNames = factorBean.zone_names;
			zoneLevels = factorBean.zone_levels;
		}

		@Override
		public int getCount() {
			// A null factor array yields an empty gallery, so nothing is ever selected.
			return factors == null ? 0 : factors.length;
		}

		@Override
		public Object getItem(int position) {
			return factors == null ? null : factors[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public int getMaxFactor() {
			return max;
		}

		public int getMinFactor() {
			return min;
		}

		/**
		 * Returns "" when the zone list is shorter than the factor list. zoneNames itself must be
		 * non-null.
		 */
		public String getZoneName(int index) {
			return zoneNames.length > index ? zoneNames[index] : "";
		}

		/**
		 * Builds the item view on first use and afterwards only refreshes the cached views. For
		 * example, factor "3" with base 100, min 1 and max 5 is enabled and shows a cost of 300 on
		 * a normal table. Factor "10" gets the grey table and the required zone level instead of a
		 * cost.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String factor = (String) getItem(position);
			DGCInternal internal = DGCInternal.getInstance();
			String zoneName = "";
			if (zoneNames.length > position)
				zoneName = zoneNames[position];
			String zoneLevel = "";
			if (zoneLevels.length > position)
				zoneLevel = zoneLevels[position];
			int factorNum = Integer.parseInt(factor);
			boolean enabled = factorNum >= min && factorNum <= max;
			if (null == convertView) {
				Profile profile = mProfile;
				float density = Configuration.getDensity(profile);
				RelativeLayout container = new RelativeLayout(profile);
				ImageView img = new ImageView(profile);
				// Ids 1 and 2 are local to this item's container; the description is positioned
				// BELOW id 1.
				img.setId(1);
				img.setImageDrawable(enabled ? internal
						.getDrawable(Res.drawable.dgc_img_challenge_table07)
						: internal
								.getDrawable(Res.drawable.dgc_img_challenge_table07_gray));
				RelativeLayout.LayoutParams tableParams = new RelativeLayout.LayoutParams(
						(int) (170 * density), RelativeLayout.LayoutParams.WRAP_CONTENT);
				tableParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				container.addView(img, tableParams);
				TextView zoneNameView = new TextView(profile);
				zoneNameView.setId(2);
				zoneNameView.setText(zoneName + "桌");
				zoneNameView.setTextColor(Color.WHITE);
				zoneNameView.setMaxLines(3);
				zoneNameView.setGravity(Gravity.CENTER_HORIZONTAL);
				RelativeLayout.LayoutParams zoneNameParams = new RelativeLayout.LayoutParams(
						(int) (139 * density), RelativeLayout.LayoutParams.WRAP_CONTENT);
				zoneNameParams.topMargin = (int) (10 * density);
				zoneNameParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				container.addView(zoneNameView, zoneNameParams);
				TextView descView = new TextView(profile);
				descView.setTextSize(12);
				descView.setGravity(Gravity.CENTER_HORIZONTAL);
				descView.setText(enabled ? "最低花费乐豆\n"
						+ Integer.parseInt(factor) * base + "乐豆" : "需要等级"
						+ zoneLevel);
				descView.setTextColor(Color.BLACK);
				descView.setTypeface(Typeface.DEFAULT_BOLD);
				descView.setWidth((int) (130 * density));
				RelativeLayout.LayoutParams descParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				descParams.addRule(RelativeLayout.BELOW, 1);
				descParams.setMargins(0, (int) (density * 4), 0, 0);
				descParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				container.addView(descView, descParams);

				DeskViewHolder holder = new DeskViewHolder();
				holder.desc = descView;
				holder.factor = zoneNameView;
				holder.table = img;
				container.setTag(holder);
				// Gallery items need Gallery.LayoutParams; the 170dp width matches the table
				// image.
				container.setLayoutParams(new Gallery.LayoutParams(
						(int) (170 * density), Gallery.LayoutParams.WRAP_CONTENT));
				return container;
			}
			DeskViewHolder holder = (DeskViewHolder) convertView.getTag();
			holder.desc.setText(enabled ? "最低花费\n" + Integer.parseInt(factor) * base
					+ "乐豆" : "需要等级" + zoneLevel);
			holder.factor.setText(zoneName + "桌");
			// Same enabled rule as above, restated inline.
			holder.table.setImageDrawable(factorNum <= max
					&& factorNum >= min ? internal
					.getDrawable(Res.drawable.dgc_img_challenge_table07)
					: internal
							.getDrawable(Res.drawable.dgc_img_challenge_table07_gray));
			return convertView;
		}

	}

	/**
	 * Supplies the ScrollView that enrichContent casts its container to.
	 */
	@Override
	public ViewGroup returnParent(Profile activity) {
		return new ScrollView(activity);
	}

	/**
	 * Starts the desk-factor and mode-list requests independently, so either callback may run
	 * first.
	 */
	@Override
	protected void onFinishInit() {
		super.onFinishInit();
		Challenge.listAvailableFactors(new Challenge.ListFactorsCB() {

			@Override
			public void onSuccess(Challenge.ChallengeFactor factorBean) {
				DeskGalleryAdapter adapter = new DeskGalleryAdapter(mProfile,
						factorBean);
				mGalleryAdapter = adapter;
				// Until this adapter is set, the gallery selection is INVALID_POSITION and the
				// create button reports that no desk is chosen.
				mGallery.setAdapter(adapter);
			}

			@Override
			public void onFail(String msg) {
				DGCInternal.getInstance().makeToast("读取桌子失败");
			}
		});
		ChallengeMode.list(DGCInternal.getInstance().getCurrentGame().id,
				new ChallengeMode.ListModesCallback() {
					@Override
					public void onSuccess(List<ChallengeMode> list) {
						final Profile profile = mProfile;
						ChallengeModesAdapter modesAdapter = new ChallengeModesAdapter(
								profile, list);
						mAdapter = modesAdapter;
						// A progress dialog exists only if the user opened the picker during
						// loading. In that case it is dismissed and the mode dialog is opened
						// directly, and it is stored in modeDialog for later clicks.
						if (null != mLoadModesDialog) {
							mLoadModesDialog.dismiss();
							modeDialog = new AlertDialog.Builder(profile)
									.setTitle("选择挑战模式")
									.setAdapter(modesAdapter, mChooseListener)
									.show();
						}

					}

					@Override
					public void onFail(String msg) {
						// A progress dialog opened by the picker meanwhile is closed.
						if (null != mLoadModesDialog) {
							mLoadModesDialog.dismiss();
						}
						DGCInternal.getInstance().makeToast("读取模式失败");
					}
				});
	}
}
