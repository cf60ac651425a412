/*
 * Builds a leaderboard screen with three tabs (today, this week, all time), a list of high scores,
 * a hint line for empty or failed lists, and a "my score" panel pinned to the bottom.
 * enrichContent creates every view and marks the today tab current, and onFinishInit then asks for
 * today's list and the player's rank in range 1. Tab clicks either reuse a cached adapter and rank
 * for that range or send new requests, whose callbacks fill the list and panel and cache the
 * results. mCurrentTab is shared state that decides how arriving results are shown and filed, so
 * enrichContent must run before any request is made.
 */
package com.talvetro.gamecenter.ui;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvetro.gamecenter.resource.GameRank;
import com.talvetro.gamecenter.resource.HighScore;
import com.talvetro.gamecenter.resource.Leaderboard;
import com.talvetro.gamecenter.resource.Player;
import com.talvetro.gamecenter.service.Res;
import com.talvetro.gc.Configuration;
import com.talvetro.gc.DGCInternal;
import com.talvetro.gc.request.BitmapRequest;

import java.util.List;

final class LeaderboardView extends AbstractView
{
  /**
   * Tab ids double as the keys that the click listener and both callbacks switch on; the callbacks
   * map them to range codes 1, 2 and 0.
   */
  private static final int TAB_TODAY = 16;
  private static final int TAB_WEEK = 17;
  private static final int TAB_ALL = 18;

  /**
   * The signed-in player, read once at construction; the "my score" panel always shows this
   * player's avatar and nickname.
   */
  private final Player mPlayer;

  private Leaderboard mLeaderboard;

  private View mCurrentTab;
  private ListView mListView;
  /**
   * Filled in by getMyScoreView and written by updateMyScoreView.
   */
  ImageView mPlayerIcon;
  TextView mPlayerRank;
  TextView mPlayerNickname;
  TextView mPlayerScore;
  private View mMyScoreLayout;
  private TextView mTextNoItems;

  /**
   * True only between showing a loading dialog for a list request and the list callback that
   * releases it, so one dialog is released at most once.
   */
  private boolean mDialogDismissRequired = false;

  private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener()
  {
    // Rows map one to one onto HighScore items; the footer is added as not selectable, so a click
    // reaches here only for a score row, whose player opens in a profile view.
    public void onItemClick(
        AdapterView<?> parent, View view, int position, long id)
    {
      Adapter adapter = parent.getAdapter();
      HighScore hs = (HighScore)adapter.getItem(position);
      new ProfileView(mProfile, hs.player).bringSelfToFront();
    }
  };

  private HighScoresAdapter mTodayAdapter;
  private HighScoresAdapter mWeekAdapter;
  private HighScoresAdapter mAllAdapter;

  private GameRank mTodayRank;
  private GameRank mWeekRank;
  private GameRank mAllRank;

  private GameRank.GetPlayerRankCallback mRankCallback =
      new GameRank.GetPlayerRankCallback()
  {
    public void onFail(String message)
    {
      // The toast carries the server message; the panel is hidden rather than left showing a rank
      // from another range.
      DGCInternal.getInstance().makeToast("更新失败，%s", message);
      mMyScoreLayout.setVisibility(View.GONE);
    }

    public void onSuccess(GameRank result)
    {
      // The rank is shown only while the tab of its range is current, as it may come after the
      // user has moved on.
      int tab = mCurrentTab.getId();
      // Tab ids map to range codes: today 16 to 1, week 17 to 2, all 18 to 0. For example, a
      // range-2 answer arriving while the today tab is current is cached but not shown.
      if (result.range == (tab == TAB_TODAY ? 1 : tab == TAB_WEEK ? 2 : 0)) {
        updateMyScoreView(mPlayer, result);
      }
      // It is filed under the range it was asked for. A cached rank stops later clicks on that
      // tab from asking again.
      switch (result.range) {
      case 1:
        mTodayRank = result;
        break;

      case 2:
        mWeekRank = result;
        break;

      case 0:
        mAllRank = result;
        break;
      }
    }
  };

  private HighScore.ListRankCallback mCallback = new HighScore.ListRankCallback()
  {
    public void onFail(String message)
    {
      // Only list requests set the flag, so a rank failure never releases the dialog of a list
      // request.
      if (mDialogDismissRequired) {
        mProfile.releaseLoading();
        mDialogDismissRequired = false;
      }

      // The message is picked by whichever tab is current when the answer arrives, not by the tab
      // that asked.
      switch (mCurrentTab.getId()) {
      case TAB_TODAY:
        showDescIfNecessary("无法获取今天的排行榜信息");
        break;

      case TAB_WEEK:
        showDescIfNecessary("无法获取本周的排行榜信息");
        break;

      case TAB_ALL:
        showDescIfNecessary("无法获取所有排行榜信息");
        break;
      }
      // Clearing the adapter empties the list so rows from an earlier range are not left under the
      // error text.
      mListView.setAdapter(null);
    }

    public void onSuccess(List<HighScore> scores)
    {
      if (mDialogDismissRequired) {
        mProfile.releaseLoading();
        mDialogDismissRequired = false;
      }

      HighScoresAdapter adapter = new HighScoresAdapter(mProfile, scores);
      // The footer is added only once across all loads; it is also added before setAdapter, which
      // older ListView versions require.
      if (mListView.getFooterViewsCount() < 1) {
        mListView.addFooterView(getListFooterView(), null, false);
      }

      mListView.setAdapter(adapter);
      boolean bToggleHint = false;

      // An empty result still gets an adapter, so a later click on the same tab shows the hint
      // from cache instead of asking again.
      if (adapter.getCount() <= 0) {
        bToggleHint = true;
      }

      // The adapter is cached under the tab current on arrival, and only a cached adapter stops
      // the tab listener from requesting that list again.
      switch (mCurrentTab.getId()) {
      case TAB_TODAY:
        mTodayAdapter = adapter;
        if (bToggleHint) {
          showDescIfNecessary("该排行榜今天还没有记录");
        } else {
          hideDesc();
        }
        break;

      case TAB_WEEK:
        mWeekAdapter = adapter;
        if (bToggleHint) {
          showDescIfNecessary("该排行榜本周还没有记录");
        } else {
          hideDesc();
        }
        break;

      case TAB_ALL:
        mAllAdapter = adapter;
        if (bToggleHint) {
          showDescIfNecessary("该排行榜还没有任何记录");
        } else {
          hideDesc();
        }
        break;
      }
    }
  };

  private final View.OnClickListener mTabListener = new View.OnClickListener()
  {
    public void onClick(View view)
    {
      View old = mCurrentTab;
      // Clicking the already current tab does nothing, so it cannot start a duplicate request.
      if (view == old) {
        return;
      }
      // Selected state drives the tab's selector background, so exactly one tab looks pressed.
      old.setSelected(false);

      view.setSelected(true);
      mCurrentTab = view;

      final Profile p = mProfile;
      final String leaderboardId = mLeaderboard.id;
      final ListView listView = mListView;

      switch (view.getId()) {
      case TAB_TODAY:
        // A cached adapter is reused without a request; if it holds no rows the hint is shown and
        // the panel hidden, because there is no score of this range to sit beside.
        if (mTodayAdapter != null) {
          if (mTodayAdapter.getCount() <= 0) {
            showDescIfNecessary("该排行榜今天还没有记录");
            // 在没有数据的情况下隐藏“我的分数”显示
            if (mMyScoreLayout.getVisibility() == View.VISIBLE) {
              mMyScoreLayout.setVisibility(View.GONE);
            }
          } else {
            hideDesc();
          }
          listView.setAdapter(mTodayAdapter);
        } else {
          // Without a cached list, a loading dialog is shown and the flag set so that mCallback
          // can release it.
          p.setLoading(null);
          mDialogDismissRequired = true;
          HighScore.listDayRank(leaderboardId, mCallback);
        }

        // The rank is cached separately from the list, so it can be missing even when the list is
        // cached, and the other way round.
        if (mTodayRank != null) {
          updateMyScoreView(mPlayer, mTodayRank);
        } else {
          // Range 1 is today; mRankCallback files the answer under mTodayRank.
          GameRank.getPlayerRank(mPlayer.id, leaderboardId, 1, mRankCallback);
        }
        break;

      case TAB_WEEK:
        if (mWeekAdapter != null) {
          if (mWeekAdapter.getCount() <= 0) {
            showDescIfNecessary("该排行榜本周还没有记录");
            // 在没有数据的情况下隐藏“我的分数”显示
            if (mMyScoreLayout.getVisibility() == View.VISIBLE) {
              mMyScoreLayout.setVisibility(View.GONE);
            }
          } else {
            hideDesc();
          }
          listView.setAdapter(mWeekAdapter);
        } else {
          p.setLoading(null);
          mDialogDismissRequired = true;
          HighScore.listWeekRank(leaderboardId, mCallback);
        }

        if (mWeekRank != null) {
          updateMyScoreView(mPlayer, mWeekRank);
        } else {
          // Range 2 is this week.
          GameRank.getPlayerRank(mPlayer.id, leaderboardId, 2, mRankCallback);
        }
        break;

      case TAB_ALL:
        if (mAllAdapter != null) {
          if (mAllAdapter.getCount() <= 0) {
            showDescIfNecessary("该排行榜还没有任何记录");
            // 在没有数据的情况下隐藏“我的分数”显示
            if (mMyScoreLayout.getVisibility() == View.VISIBLE) {
              mMyScoreLayout.setVisibility(View.GONE);
            }
          } else {
            hideDesc();
          }
          listView.setAdapter(mAllAdapter);
        } else {
          p.setLoading(null);
          mDialogDismissRequired = true;
          HighScore.listAllRank(leaderboardId, mCallback);
        }

        if (mAllRank != null) {
          updateMyScoreView(mPlayer, mAllRank);
        } else {
          // Range 0 is all time.
          GameRank.getPlayerRank(mPlayer.id, leaderboardId, 0, mRankCallback);
        }
        break;
      }
    }
  };

  public LeaderboardView(Profile profile, Leaderboard leaderboard)
  {
    super(profile);

    // Read before any view is built, because both the rank requests and the panel use it.
    mPlayer = DGCInternal.getInstance().getCurrentPlayer();
    mLeaderboard = leaderboard;
  }

  @Override
  public void enrichContent(ViewGroup groupContent)
  {
    RelativeLayout content = (RelativeLayout)groupContent;
    final Profile p = mProfile;
    float density = Configuration.getDensity(p);
    final Leaderboard leaderboard = mLeaderboard;
    final DGCInternal dgc = DGCInternal.getInstance();

    // Pixel margins come from dp times density and are truncated. For example, density 1.5 gives
    // dm7 = 10 and dm8 = 12, so most blocks get a 7dp left and 8dp right inset.
    final int dm7 = (int)(7 * density);
    final int dm8 = (int)(8 * density);

    // 标题
    TextView title = generateTextView(p, 33,
        leaderboard.title, 16, Gravity.CENTER, Res.drawable.dgc_bg_subtitle,
        null);
    title.setTextColor(Color.WHITE);

    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
        LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    params.setMargins(dm7, (int)(10 * density), dm8, 0);
    content.addView(title, params);

    // 标签项
    LinearLayout linear = new LinearLayout(p);
    // Ids 33 to 36 let later siblings in this RelativeLayout anchor to the title, tab row and list
    // with BELOW.
    linear.setId(34);

    params = new RelativeLayout.LayoutParams(
        LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    params.addRule(RelativeLayout.BELOW, title.getId());
    params.setMargins(dm7, 0, dm8, 0);
    content.addView(linear, params);

    // 今日排行
    ImageView image = new ImageView(p);
    image.setId(TAB_TODAY);
    image.setOnClickListener(mTabListener);
    image.setBackgroundDrawable(dgc.getDrawable(Res.drawable.dgc_btn_score_today_selector));
    // Equal weights of 1 split the row into three equal tab buttons.
    linear.addView(image,
        new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.FILL_PARENT,
            LinearLayout.LayoutParams.FILL_PARENT, 1));
    // Today is the tab that starts current, matching the day list and range-1 rank that
    // onFinishInit asks for.
    image.setSelected(true);
    mCurrentTab = image;

    // 本周排行
    image = new ImageView(p);
    image.setId(TAB_WEEK);
    image.setOnClickListener(mTabListener);
    image.setBackgroundDrawable(dgc.getDrawable(Res.drawable.dgc_btn_score_week_selector));
    linear.addView(image,
        new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.FILL_PARENT,
            LinearLayout.LayoutParams.FILL_PARENT, 1));

    // 历史排行
    image = new ImageView(p);
    image.setId(TAB_ALL);
    image.setOnClickListener(mTabListener);
    image.setBackgroundDrawable(dgc.getDrawable(Res.drawable.dgc_btn_score_alltime_selector));
    linear.addView(image,
        new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.FILL_PARENT,
            LinearLayout.LayoutParams.FILL_PARENT, 1));

    // list
    ListView lv = new ListView(p);
    mListView = lv;
    lv.setId(35);
    // No divider, a transparent cache hint and a transparent selector leave row looks to each
    // row's own background selector.
    lv.setDivider(null);
    lv.setCacheColorHint(Color.TRANSPARENT);
    lv.setOnItemClickListener(mItemClickListener);
    lv.setSelector(new ColorDrawable(Color.TRANSPARENT));
    params = new RelativeLayout.LayoutParams(
        LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
    params.setMargins(dm7, 0, dm8, 0);
    params.addRule(RelativeLayout.BELOW, linear.getId());
    content.addView(lv, params);

    // 我的分数
    RelativeLayout myScoreLayout = getMyScoreView();
    mMyScoreLayout = myScoreLayout;
    myScoreLayout.setId(36);
    params = new RelativeLayout.LayoutParams(
        LayoutParams.FILL_PARENT, (int)(103 * density));
    params.setMargins(dm7, 0, dm8, 0);
    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    content.addView(myScoreLayout, params);

    // 没有记录
    TextView textView = generateTextView(p, -1,
        null, 16, Gravity.CENTER, Res.drawable.dgc_bg_tablist_bottom, null);
    mTextNoItems = textView;
    textView.setTextColor(0xFF909090);
    textView.setVisibility(View.GONE);
    params = new RelativeLayout.LayoutParams(
        LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    params.addRule(RelativeLayout.BELOW, linear.getId());
    params.setMargins(dm7, 0, dm8, 0);
    content.addView(textView, params);
  }

  /**
   * Footer with an empty string and the more-info background; mCallback adds it once as a
   * non-selectable row.
   */
  protected View getListFooterView()
  {
    return generateTextView(mProfile, -1, "", -1,
        Gravity.CENTER_HORIZONTAL, Res.drawable.dgc_bg_tablist_moreinfo, null);
  }

  @Override
  protected void onFinishInit()
  {
    // The base init runs first; then the first load is started, the same way a click on the today
    // tab would start it with nothing cached.
    super.onFinishInit();
    final Profile p = mProfile;
    final Leaderboard lb = mLeaderboard;
    p.setLoading(null);
    mDialogDismissRequired = true;
    HighScore.listDayRank(lb.id, mCallback);
    GameRank.getPlayerRank(mPlayer.id, lb.id, 1, mRankCallback);
  }

  /**
   * Visibility is changed only when the hint is showing; the text is left as it is.
   */
  private void hideDesc()
  {
    final TextView desc = mTextNoItems;

    if (desc.getVisibility() == View.VISIBLE) {
      desc.setVisibility(View.GONE);
    }
  }

  /**
   * Shows the hint if it is hidden, and always replaces its text, so switching between empty tabs
   * updates the message.
   */
  private void showDescIfNecessary(String text)
  {
    final TextView desc = mTextNoItems;

    if (View.GONE == desc.getVisibility()) {
      desc.setVisibility(View.VISIBLE);
    }

    desc.setText(text);
  }

  /**
   * A rank result with no high score, or one whose score has no player, hides the panel instead of
   * showing a blank rank. Otherwise rank and score come from the result and the avatar and
   * nickname from the given player; for example, rank 5 and score 1200 show as "5" and "1200".
   */
  private void updateMyScoreView(Player player, GameRank result)
  {
    HighScore score = result.highScore;
    if (score == null || score.player == null) {
      mMyScoreLayout.setVisibility(View.GONE);
      return;
    }

    BitmapRequest.fillImageView(player.avatarUrl, mPlayerIcon);
    mPlayerRank.setText(result.rank + "");
    mPlayerScore.setText(score.score + "");
    mPlayerNickname.setText(player.nickname);

    mMyScoreLayout.setVisibility(View.VISIBLE);
  }

  private RelativeLayout getMyScoreView()
  {
    final DGCInternal dgc = DGCInternal.getInstance();
    final Profile p = mProfile;
    float density = Configuration.getDensity(p);
    RelativeLayout rl = new RelativeLayout(p);

    // 头像
    ImageView image = new ImageView(p);
    mPlayerIcon = image;
    // These ids are resolved only among siblings inside this panel, so they do not clash with the
    // tab ids that hold the same numbers in another parent.
    image.setId(16);
    image.setBackgroundDrawable(dgc.getDrawable(Res.drawable.dgc_icon_head_nomask_below_3_1_4_6));
    image.setImageDrawable(dgc.getDrawable(Res.drawable.dgc_icon_head_defualt_small));
    // Padding is asymmetric to fit the avatar inside the frame background, in dp rounded to
    // pixels.
    image.setPadding(Math.round(3 * density), 1, Math.round(4 * density), Math.round(6 * density));
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
        (int)(65 * density), (int)(65 * density));
    params.addRule(RelativeLayout.CENTER_VERTICAL);
    params.leftMargin = (int)(20 * density);
    rl.addView(image, params);

    // Rank
    TextView textView = generateTextView(p, 18, "",
        Profile.getDefaultTextSize(), -1, -1, null);
    mPlayerRank = textView;
    textView.setTextColor(Profile.getFirstLineTextColor());
    textView.setTypeface(Typeface.DEFAULT_BOLD);
    textView.setSingleLine(true);
    params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
        LayoutParams.WRAP_CONTENT);
    params.addRule(RelativeLayout.ALIGN_TOP, image.getId());
    params.addRule(RelativeLayout.RIGHT_OF, image.getId());
    params.leftMargin = (int)(10 * density);
    rl.addView(textView, params);

    // Nickname
    textView = generateTextView(p, 17, "", 16, -1, -1, null);
    mPlayerNickname = textView;
    textView.setTextColor(Profile.getFirstLineTextColor());
    textView.setSingleLine(true);
    params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
        LayoutParams.WRAP_CONTENT);
    // Id 18 is the rank TextView above, so the nickname sits under the rank and lines up with its
    // left edge.
    params.addRule(RelativeLayout.BELOW, 18);
    params.addRule(RelativeLayout.ALIGN_LEFT, 18);
    params.topMargin = (int)(5 * density);
    rl.addView(textView, params);

    // Score
    textView = generateTextView(p, 19, "0", 16, -1, -1, null);
    mPlayerScore = textView;
    textView.setTypeface(Typeface.DEFAULT_BOLD);
    textView.setTextColor(Profile.getShadowTextColor());
    params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
        LayoutParams.WRAP_CONTENT);
    params.addRule(RelativeLayout.CENTER_VERTICAL);
    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    params.rightMargin = (int)(30 * density);
    rl.addView(textView, params);

    Drawable bg = dgc.getDrawable(Res.drawable.dgc_bg_myscore);
    // Alpha 224 of 255 leaves the panel about 88% opaque, so list rows behind it show faintly.
    bg.setAlpha(224);
    rl.setBackgroundDrawable(bg);
    // Making the panel clickable makes it take the touches that land on it, so they do not reach
    // the list rows drawn underneath.
    rl.setClickable(true);

    return rl;
  }

  /**
   * Builds one row per HighScore; the row layout matches the "my score" panel but shows
   * rank_at_all and adds an arrow after the score.
   */
  private static final class HighScoresAdapter extends DGCBaseAdapter<HighScore>
  {
    public HighScoresAdapter(Profile p, List<HighScore> data)
    {
      super(p, data);
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
      View view;
      HighScore hs = getObject(position);
      Player player = hs.player;
      final DGCInternal dgc = DGCInternal.getInstance();

      // New rows are built once and keep their child views in a ViewHolder tag; recycled rows only
      // get fresh values.
      if (convertView == null) {
        final Profile p = mProfile;
        float density = Configuration.getDensity(p);
        RelativeLayout rl = new RelativeLayout(p);
        rl.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.FILL_PARENT,
            LayoutParams.WRAP_CONTENT));

        ImageView image = new ImageView(p);
        image.setId(16);
        image.setBackgroundDrawable(dgc.getDrawable(Res.drawable.dgc_icon_head_nomask_below_3_1_4_6));
        image.setImageDrawable(dgc.getDrawable(Res.drawable.dgc_icon_head_defualt_small));
        image.setPadding(Math.round(3 * density), 1, Math.round(4 * density), Math.round(6 * density));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
            (int)(65 * density), (int)(65 * density));
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.leftMargin = (int)(10 * density);
        rl.addView(image, params);

        // The avatar request is started after the default head image is set, so the placeholder
        // shows until the bitmap arrives.
        BitmapRequest.fillImageView(player.avatarUrl, image);

        TextView rank = generateTextView(p, 18, "" + hs.rank_at_all,
            Profile.getDefaultTextSize(), -1, -1, null);
        rank.setTextColor(Profile.getFirstLineTextColor());
        rank.setSingleLine(true);
        rank.setTypeface(Typeface.DEFAULT_BOLD);
        params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
            LayoutParams.WRAP_CONTENT);
        params.topMargin = (int)(10 * density);
        params.addRule(RelativeLayout.ALIGN_TOP, image.getId());
        params.addRule(RelativeLayout.RIGHT_OF, image.getId());
        params.leftMargin = (int)(10 * density);
        rl.addView(rank, params);

        TextView nickname = generateTextView(p, 17, player.nickname, 16, -1, -1,
                                             null);
        nickname.setTextColor(Profile.getFirstLineTextColor());
        nickname.setSingleLine(true);
        params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
            LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, 18);
        params.addRule(RelativeLayout.ALIGN_LEFT, 18);
        params.topMargin = (int)(5 * density);
        rl.addView(nickname, params);

        TextView score = generateTextView(p, 19,
            String.valueOf(hs.score), 16, -1, -1, null);
        score.setTypeface(Typeface.DEFAULT_BOLD);
        score.setTextColor(Profile.getShadowTextColor());
        params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        Drawable d = dgc.getDrawable(Res.drawable.dgc_img_goleft);
        // The arrow needs explicit bounds because setCompoundDrawables, unlike its
        // WithIntrinsicBounds form, draws with the bounds already set: 30dp square.
        d.setBounds(0, 0, (int)(30 * density), (int)(30 * density));
        score.setCompoundDrawables(null, null, d, null);
        score.setCompoundDrawablePadding(
            (int)(Profile.getDefaultPadding() * density));
        rl.addView(score, params);

        view = rl;
        ViewHolder holder = new ViewHolder();
        holder.icon = image;
        holder.nickname = nickname;
        holder.rank = rank;
        holder.score = score;
        rl.setTag(holder);
      } else {
        view = convertView;
        ViewHolder holder = (ViewHolder)view.getTag();
        // A recycled row is reset to the default head first, so the previous player's avatar does
        // not stay visible while the new one loads.
        holder.icon.setImageDrawable(dgc.getDrawable(
            Res.drawable.dgc_icon_head_defualt_small));
        BitmapRequest.fillImageView(player.avatarUrl, holder.icon);
        holder.nickname.setText(player.nickname);
        holder.rank.setText(hs.rank_at_all + "");
        holder.score.setText(String.valueOf(hs.score));
      }

      // The background is set on both paths, so new and recycled rows get the same pressed-state
      // selector.
      view.setBackgroundDrawable(
          dgc.getDrawable(Res.drawable.dgc_list_item_bg_selector));
      return view;
    }
  }

  /**
   * Holds a row's child views so recycled rows can be updated without findViewById.
   */
  private static final class ViewHolder
  {
    ImageView icon;
    TextView nickname;
    TextView rank;
    TextView score;
  }
}
