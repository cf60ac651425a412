/*
 * Builds a paged list of the current player's Sina Weibo friends and, when a row is tapped, posts
 * an invitation to play the current game that mentions that friend. enrichContent creates the
 * PlayerListView backed by an empty placeholder adapter, and onFinishInit then binds the stored
 * Sina credentials and fetches the friend ids to work out the page count before loading the first
 * page. Each footer tap goes through handleMore and updateFriend to fetch the next page, which is
 * appended to FriendsAdapter. mCurrentCursor and mAllPages are shared across these callbacks to
 * decide when paging stops.
 */
package com.talvetro.gamecenter.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvetro.gamecenter.resource.UpdateInfo;
import com.talvetro.gamecenter.service.Res;
import com.talvetro.gc.Configuration;
import com.talvetro.gc.DGCInternal;
import com.talvetro.gc.LogUtil;
import com.talvetro.gc.request.BitmapRequest;
import com.talvetro.gc.social.api.SinaWeiboProx;
import com.talvetro.gc.social.api.SocialProx;
import com.talvetro.gc.social.api.User;
import com.talvetro.gc.social.net.OAuthConstant;

import java.util.ArrayList;
import java.util.List;

final class SinaFriendListView extends AbstractView implements View.OnClickListener {

  private static final String TAG = "SinaFriendListView";

  /**
   * Page size: used both to turn the friend-id count into a page count and as the count argument
   * of every friend query.
   */
  private static final int PER_QUERY_COUNT = 20;

  /**
   * Caches a row's nickname and icon views in the row's tag, so a recycled row can be rebound
   * without rebuilding it.
   */
  static class ViewHolder {
    TextView nickname;
    ImageView icon;
  }


  static class FriendsAdapter extends DGCBaseAdapter<User> {

    /**
     * View ids exist only so the nickname's RIGHT_OF rule can refer to the icon within a row's
     * RelativeLayout.
     */
    private static final int ID_ICON = 0x40;
    private static final int ID_NICKNAME = 0x41;

    public FriendsAdapter(Profile profile, List<User> data) {
      super(profile, data);
    }

    @Override
    protected boolean isUpdatable() {
      return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      final Profile profile = mProfile;
      DGCInternal internal = DGCInternal.getInstance();
      User user = this.getObject(position);
      View view = convertView;
      if (view == null) {
        final float density = Configuration.getDensity(profile);
        RelativeLayout rootLayout = new RelativeLayout(profile);
        rootLayout.setBackgroundDrawable(internal
            .getDrawable(Res.drawable.dgc_list_item_bg_selector));
        ImageView icon = new ImageView(profile);
        icon.setId(ID_ICON);
        icon.setImageDrawable(internal.getDrawable(Res.drawable.dgc_icon_head_defualt_small));
        icon.setBackgroundDrawable(internal
            .getDrawable(Res.drawable.dgc_icon_head_nomask_below_3_1_4_6));
        icon.setPadding(Math.round(3 * density), 1, Math.round(4 * density),
            Math.round(6 * density));

        RelativeLayout.LayoutParams iconLayoutParams =
            new RelativeLayout.LayoutParams((int) (65 * density), (int) (65 * density));
        iconLayoutParams.leftMargin = (int) (12 * density);
        iconLayoutParams.topMargin = (int) (12 * density);

        rootLayout.addView(icon, iconLayoutParams);
        // Loads the avatar from the user's image URL; until it arrives, the default head drawable
        // set above is shown.
        BitmapRequest.fillImageView(user.user_image_url, icon);
        TextView nickNameTextView =
            generateTextView(profile, ID_NICKNAME, user.user_srceen_name,
                Profile.getDefaultTextSize(), -1, -1, null);
        nickNameTextView.setTextColor(0xff224faa);
        nickNameTextView.setShadowLayer(1.0f, 0.0f, 1.0f, 0xfff6f6f6);
        RelativeLayout.LayoutParams nameParams =
            new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        nameParams.addRule(RelativeLayout.RIGHT_OF, ID_ICON);
        nameParams.leftMargin = (int) (10 * density);
        nameParams.topMargin = (int) (10 * density);
        rootLayout.addView(nickNameTextView, nameParams);
        ImageView indicator = new ImageView(profile);
        indicator.setImageDrawable(internal.getDrawable(Res.drawable.dgc_img_goleft));
        RelativeLayout.LayoutParams indicatorParams =
            new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        indicatorParams.addRule(RelativeLayout.CENTER_VERTICAL);
        indicatorParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rootLayout.addView(indicator, indicatorParams);
        ViewHolder holder = new ViewHolder();
        holder.icon = icon;
        holder.nickname = nickNameTextView;
        rootLayout.setTag(holder);
        rootLayout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        view = rootLayout;
      } else {
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.nickname.setText(user.user_srceen_name);
        ImageView icon = holder.icon;
        // The icon is reset to the default head before the new load, so a recycled row does not
        // keep showing the previous user's avatar while this one downloads.
        icon.setImageDrawable(internal.getDrawable(Res.drawable.dgc_icon_head_defualt_small));
        BitmapRequest.fillImageView(user.user_image_url, icon);
      }
      return view;
    }
  }

  private LinearLayout mRootLayout;

  private PlayerListView mListView;

  /**
   * Placeholder adapter with an empty list, so the list view has an adapter before any friend data
   * arrives.
   */
  private FriendsAdapter mEmptyAdapter;

  private FriendsAdapter mFriendsAdapter;

  /**
   * First page of friends, or the first non-empty page from updateFriend; onItemClicked indexes
   * into this list by row position.
   */
  private List<User> mFriends = null;

  /**
   * Total number of pages of friend ids, rounded up.
   */
  private int mAllPages;

  /**
   * Number of pages loaded so far. It is set to 1 after the first page and goes up by one for each
   * non-empty page that follows.
   */
  private int mCurrentCursor;

  private String mGameName;

  private DGCInternal mDgcInternal;

  /**
   * Text appended to every invitation: a labelled download link when an update URL exists,
   * otherwise empty.
   */
  private String mSuffixFinal;

  private SinaWeiboProx mProx;

  // -------------------------------------------------------------------------
  // constructors
  // -------------------------------------------------------------------------

  public SinaFriendListView(Profile profile) {
    super(profile);
    mEmptyAdapter = new FriendsAdapter(profile, new ArrayList<User>());
  }

  // -------------------------------------------------------------------------
  // overriden methods
  // -------------------------------------------------------------------------

  @Override
  public void enrichContent(ViewGroup parentView) {
    // The cast fails unless parentView is a LinearLayout.
    mRootLayout = (LinearLayout) parentView;
    addView();
  }

  @Override
  public void onClick(View v) {
  }

  @Override
  protected void onFinishInit() {
    super.onFinishInit();
    mDgcInternal = DGCInternal.getInstance();
    mGameName = this.mDgcInternal.getCurrentGame().name;
    UpdateInfo info = this.mDgcInternal.getUpdateInfo();
    String url = "";
    if (info != null) {
      url = info.url;
      // An update URL is kept only if it is non-empty and starts with "http"; in every other case,
      // including a null UpdateInfo, the suffix stays empty.
      if (url == null || "".equals(url) || !(url.startsWith("http"))) {
        url = "";
      } else {
        url = "下载地址：" + url;
      }
    }
    mSuffixFinal = url;
    // The current player's Sina token and secret are registered before getCurWeibo is read, so the
    // proxy fetched on the next line uses them.
    OAuthConstant.getInstance().setCurWeibo("sina",
        DGCInternal.getInstance().getCurPlayerSinaInfo().sinaToken,
        DGCInternal.getInstance().getCurPlayerSinaInfo().sinaSecret);
    mProx = (SinaWeiboProx) OAuthConstant
        .getInstance().getCurWeibo();
    mProx.getFriendsIds(new SocialProx.GetFriendIdsCallback() {

      @Override
      public void onFail(String msg) {
        mListView.setNetError();
        mListView.setNetErrorDescription("获取好友信息失败");
      }

      @Override
      public void onSuccess(List<String> ids) {
        int size = ids.size();
        LogUtil.e(TAG, "size:" + size);
        // Ceiling division: 45 ids gives 45 % 20 = 5 > 0, so 45 / 20 + 1 = 3 pages; 40 ids gives
        // exactly 2; 0 ids gives 0.
        int allpages = size % PER_QUERY_COUNT > 0 ? size / PER_QUERY_COUNT + 1 : size
            / PER_QUERY_COUNT;
        mAllPages = allpages;
        LogUtil.e(TAG, "size:" + allpages);
        // The first page is requested with "-1" as the cursor argument; later pages are requested
        // by updateFriend.
        mProx.getCurUserFriends("-1", String.valueOf(PER_QUERY_COUNT), new SocialProx.GetFriendsCallback() {

          @Override
          public void onFail(String msg) {
            mListView.setNetError();
            mListView.setNetErrorDescription("获取好友信息失败");
          }

          @Override
          public void onSuccess(List<User> users) {
            // An empty or null first page shows the no-data state and leaves mFriendsAdapter null
            // and mCurrentCursor at 0, so a later footer tap can still try updateFriend.
            if (users != null && users.size() > 0) {
              mCurrentCursor = 1;
              mListView.setDataListNotEmpty();
              mFriends = users;
              mFriendsAdapter = new FriendsAdapter(mProfile, mFriends);
              mListView.setAdapter(mFriendsAdapter);
            } else {
              mListView.setNoData();
              mListView.setNoDataDescription("你好像什么都不关注！");
            }
          }
        });
      }
    });

  }

  @Override
  protected ViewGroup returnParent(Profile profile) {
    LinearLayout root = new LinearLayout(profile);
    root.setOrientation(LinearLayout.VERTICAL);
    return root;
  }

  // -------------------------------------------------------------------------
  // private methods
  // -------------------------------------------------------------------------

  private void addView() {
    final float density = Configuration.getDensity(mProfile);
    LinearLayout.LayoutParams layoutParams =
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
    layoutParams.topMargin = (int) (25 * density);
    layoutParams.leftMargin = (int) (10 * density);
    layoutParams.rightMargin = (int) (10 * density);

    PlayerListView listView = new PlayerListView(mProfile);
    mListView = listView;
    mListView.setCacheColorHint(Color.TRANSPARENT);
    mListView.setDivider(null);
    mListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
    // Starts on the empty adapter; onFinishInit replaces it once the first page arrives.
    mListView.setAdapter(mEmptyAdapter);
    mRootLayout.addView(listView, layoutParams);
  }

  private void handleMore() {
    // When every page is already loaded, the footer spinner is shown and cleared after 200 ms
    // instead of sending a request. For example, with mAllPages = 3 and mCurrentCursor = 3 nothing
    // is fetched.
    final int cursor = mCurrentCursor;
    if (cursor >= mAllPages) {
      mListView.setFooterLoading(true);
      final PlayerListView plv = mListView;
      plv.postDelayed(new Runnable() {

        @Override
        public void run() {
          plv.setFooterLoading(false);
        }
      }, 200);
      return;
    } else {
      mListView.setFooterLoading(true);
    }
    updateFriend(cursor);
  }

  private void updateFriend(final int cursor) {
    // The start argument is cursor * 20 + 1, so cursor 1 asks from "21" and cursor 2 from "41",
    // each for 20 entries.
    mProx.getCurUserFriends(String.valueOf(cursor * PER_QUERY_COUNT + 1),
        String.valueOf(PER_QUERY_COUNT),
        new SocialProx.GetFriendsCallback() {

          @Override
          public void onFail(String msg) {
            mListView.setFooterLoading(false);
          }

          @Override
          public void onSuccess(List<User> users) {
            if (users != null && users.size() > 0) {
              // The cursor advances only on a non-empty result. An empty or failed page leaves it
              // unchanged, so the next footer tap asks for the same range again.
              mCurrentCursor = mCurrentCursor + 1;
              if (mFriendsAdapter != null) {
                mFriendsAdapter.appendMore(users);
              } else {
                // This covers the case where the first page came back empty or failed, so no
                // friends adapter exists yet. onItemClicked reads mFriends, so it holds this page.
                mFriends = users;
                mFriendsAdapter = new FriendsAdapter(mProfile, users);
                mListView.setAdapter(mFriendsAdapter);
              }
              int count = mFriendsAdapter.getCount();
              if (count > 0) {
                mListView.setDataListNotEmpty();
              } else {
                mListView.setNoData();
                mListView.setNoDataDescription("你好像什么都不关注！");
              }

            }
            // The footer spinner is cleared on every success, including an empty or null page.
            mListView.setFooterLoading(false);
          }

        });
  }

  private final class PlayerListView extends LoadingListView {

    public PlayerListView(Context context) {
      super(context);
    }

    @Override
    public void onFooterClicked() {
      // Skips the request while the footer is already loading, so repeated taps do not start
      // overlapping page fetches.
      if (!isLoading()) {
        handleMore();
      }
    }

    @Override
    public void onHeadClicked() {
      // do nothing
    }

    @Override
    public void onItemClicked(final int position) {
      new AlertDialog.Builder(
          SinaFriendListView.this.mProfile).setMessage(
          "是否确定邀请您微博的好友和你一起玩游戏")
          .setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
              // The friend is looked up by the clicked row's position in mFriends, not through the
              // adapter.
              User user = mFriends.get(position);
              // The invitation text is the fixed phrases with the game name inserted, the friend's
              // user_name mentioned with "@", and mSuffixFinal at the end.
              StringBuilder builder = new StringBuilder();
              builder.append("微博、游戏，一个都不能少！");
              builder.append("#乐逗游戏#");
              builder.append("#");
              builder.append(mGameName);
              builder.append("#");
              builder.append("很时尚也很好玩。");
              builder.append("@" + user.user_name + "，赶快加入我的队伍，感受");
              builder.append("#" + mGameName + "#");
              builder.append("的别样精彩吧。");
              builder.append("#" + mGameName + "#");
              builder.append(mSuffixFinal);

              SinaWeiboProx weibo = (SinaWeiboProx) OAuthConstant.getInstance().getCurWeibo();
              // Only success is reported to the user, through a toast; a failed post is ignored.
              weibo.postMessage(builder.toString(), new SocialProx.PostMessageCallback() {

                @Override
                public void onSuccess() {
                  DGCInternal.getInstance().makeToast("恭喜您，邀请好友成功");
                }

                @Override
                public void onFail(String msg) {
                }
              });
            }
          }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
          }).show();
    }

  }

}
