/*
 * Gives SDK code one fixed place to reach its drawable ids, each read from the host package's
 * generated R class. UI code such as AbstractView, BookStore, ChallengeView and EditProfileView
 * passes these ids to DGCInternal.getDrawable, or to generateTextView as a background. Nothing
 * here holds a number of its own: every value comes from R, so it follows R whenever R is
 * regenerated. A drawable that is renamed or removed in the resources makes this file fail to
 * compile, which keeps the SDK's resource references checked in one place.
 */
package com.talvetro.gamecenter.service;

import com.talvetro.tofu.R;

/**
 * The drawable ids the SDK screens use; each is the host package's resource of the same name.
 */
public final class Res
{
	/**
	 * Each field has the same name as its R.drawable entry. Making a new drawable available to the
	 * screens takes both the resource itself and a matching line here.
	 */
	public static final class drawable
	{
		public static final int dgc_bg_btn_selector = R.drawable.dgc_bg_btn_selector;
		public static final int dgc_bg_friend_profile = R.drawable.dgc_bg_friend_profile;
		public static final int dgc_bg_login_blank = R.drawable.dgc_bg_login_blank;
		public static final int dgc_bg_login_logo = R.drawable.dgc_bg_login_logo;
		public static final int dgc_bg_mainprofile = R.drawable.dgc_bg_mainprofile;
		public static final int dgc_bg_myscore = R.drawable.dgc_bg_myscore;
		public static final int dgc_bg_subtitle = R.drawable.dgc_bg_subtitle;
		/**
		 * BookStore.onInitializeTop sets this as the shelf header's background, together with a
		 * 50dp minimum height.
		 */
		public static final int dgc_bg_tablist = R.drawable.dgc_bg_tablist;
		/**
		 * Used as the background of the card under the head view in addTitledCard and of
		 * BookStore's rows, so headers and bodies share the same pair of backgrounds.
		 */
		public static final int dgc_bg_tablist_bottom = R.drawable.dgc_bg_tablist_bottom;
		public static final int dgc_bg_tablist_moreinfo = R.drawable.dgc_bg_tablist_moreinfo;
		public static final int dgc_bg_user_01 = R.drawable.dgc_bg_user_01;
		public static final int dgc_bg_user_02 = R.drawable.dgc_bg_user_02;
		/**
		 * EditProfileView uses this as the background of its bind-phone button, which is a
		 * clickable TextView.
		 */
		public static final int dgc_btn_addfriend = R.drawable.dgc_btn_addfriend;
		public static final int dgc_btn_addfriends = R.drawable.dgc_btn_addfriends;
		public static final int dgc_btn_allgames_selector = R.drawable.dgc_btn_allgames_selector;
		public static final int dgc_btn_arrow_left = R.drawable.dgc_btn_arrow_left;
		public static final int dgc_btn_arrow_right = R.drawable.dgc_btn_arrow_right;
		public static final int dgc_btn_book_more_selector = R.drawable.dgc_btn_book_more_selector;
		public static final int dgc_btn_challenge_friend = R.drawable.dgc_btn_challenge_friend;
		public static final int dgc_btn_close_popup = R.drawable.dgc_btn_close_popup;
		public static final int dgc_btn_delfriend = R.drawable.dgc_btn_delfriend;
		public static final int dgc_btn_editpsw = R.drawable.dgc_btn_editpsw;
		public static final int dgc_btn_face_back = R.drawable.dgc_btn_face_back;
		public static final int dgc_btn_face_search = R.drawable.dgc_btn_face_search;
		public static final int dgc_btn_icon_challenge = R.drawable.dgc_btn_icon_challenge;
		public static final int dgc_btn_icon_game = R.drawable.dgc_btn_icon_game;
		public static final int dgc_btn_icon_present = R.drawable.dgc_btn_icon_present;
		public static final int dgc_btn_icon_setting = R.drawable.dgc_btn_icon_setting;
		public static final int dgc_btn_icon_talk = R.drawable.dgc_btn_icon_talk;
		public static final int dgc_btn_icon_user = R.drawable.dgc_btn_icon_user;
		public static final int dgc_btn_icon_userinfo = R.drawable.dgc_btn_icon_userinfo;
		public static final int dgc_btn_long_blue = R.drawable.dgc_btn_long_blue;
		public static final int dgc_btn_mygames_selector = R.drawable.dgc_btn_mygames_selector;
		public static final int dgc_btn_nav_selector = R.drawable.dgc_btn_nav_selector;
		public static final int dgc_btn_score_alltime_selector = R.drawable.dgc_btn_score_alltime_selector;
		public static final int dgc_btn_score_today_selector = R.drawable.dgc_btn_score_today_selector;
		public static final int dgc_btn_score_week_selector = R.drawable.dgc_btn_score_week_selector;
		public static final int dgc_btn_short_blue = R.drawable.dgc_btn_short_blue;
		public static final int dgc_btn_short_green = R.drawable.dgc_btn_short_green;
		public static final int dgc_ico_sina_s = R.drawable.dgc_ico_sina_s;
		public static final int dgc_icon_acv_default = R.drawable.dgc_icon_acv_default;
		public static final int dgc_icon_acv_default_grey = R.drawable.dgc_icon_acv_default_grey;
		public static final int dgc_icon_acv_default_mask = R.drawable.dgc_icon_acv_default_mask;
		public static final int dgc_icon_game_default_small = R.drawable.dgc_icon_game_default_small;
		public static final int dgc_icon_head_6_2_6_10 = R.drawable.dgc_icon_head_6_2_6_10;
		public static final int dgc_icon_head_defualt = R.drawable.dgc_icon_head_defualt;
		/**
		 * ChallengeView shows this in each row as a placeholder until BitmapRequest.fillImageView
		 * replaces it with the other player's avatar.
		 */
		public static final int dgc_icon_head_defualt_small = R.drawable.dgc_icon_head_defualt_small;
		public static final int dgc_icon_head_nomask_below_3_1_4_6 = R.drawable.dgc_icon_head_nomask_below_3_1_4_6;
		public static final int dgc_img_arrowdown = R.drawable.dgc_img_arrowdown;
		public static final int dgc_img_big_head = R.drawable.dgc_img_big_head;
		public static final int dgc_img_chalenge1 = R.drawable.dgc_img_chalenge1;
		public static final int dgc_img_chalenge2 = R.drawable.dgc_img_chalenge2;
		public static final int dgc_img_challenge_table07 = R.drawable.dgc_img_challenge_table07;
		public static final int dgc_img_challenge_table07_gray = R.drawable.dgc_img_challenge_table07_gray;
		public static final int dgc_img_coin_line_1px = R.drawable.dgc_img_coin_line_1px;
		public static final int dgc_img_facetofacenotice = R.drawable.dgc_img_facetofacenotice;
		public static final int dgc_img_game_line_1px = R.drawable.dgc_img_game_line_1px;
		public static final int dgc_img_goleft = R.drawable.dgc_img_goleft;
		public static final int dgc_img_no_user = R.drawable.dgc_img_no_user;
		public static final int dgc_img_payment_cover = R.drawable.dgc_img_payment_cover;
		public static final int dgc_img_popup_icon = R.drawable.dgc_img_popup_icon;
		public static final int dgc_img_vs_01 = R.drawable.dgc_img_vs_01;
		/**
		 * The pressable background of whole clickable rows in ChallengeView and InviteFriendsView.
		 */
		public static final int dgc_list_item_bg_selector = R.drawable.dgc_list_item_bg_selector;
		public static final int dgc_list_item_last_bg_selector = R.drawable.dgc_list_item_last_bg_selector;
		public static final int dgc_popup_dialog = R.drawable.dgc_popup_dialog;
		public static final int dgc_sico_sina16 = R.drawable.dgc_sico_sina16;
		public static final int dgc_sico_weibo = R.drawable.dgc_sico_weibo;
		public static final int dgc_sinalogo_big = R.drawable.dgc_sinalogo_big;
		public static final int dgc_weibo_post_bg = R.drawable.dgc_weibo_post_bg;
	}
}
