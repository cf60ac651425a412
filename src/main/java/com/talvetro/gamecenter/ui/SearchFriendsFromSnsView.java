/*
 * Builds a panel that invites the player to see what their Sina Weibo friends are playing.
 * enrichContent fills the LinearLayout that returnParent creates with a title and one tappable row
 * holding an icon and text. Tapping the row shows SinaFriendListView straight away when the
 * current player is already bound to Sina, and otherwise hands the same runnable to the Sina login
 * flow.
 */
package com.talvetro.gamecenter.ui;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvetro.gamecenter.service.Res;
import com.talvetro.gc.Configuration;
import com.talvetro.gc.DGCInternal;

final class SearchFriendsFromSnsView extends AbstractView
{
    /**
     * Used as the view id of the Sina row.
     */
    final int bt_sina = 1;
    final int bt_qq = 2;

    public SearchFriendsFromSnsView(Profile profile)
    {
        super(profile);
    }

    private View.OnClickListener mFindClickListener = new View.OnClickListener()
    {

        public void onClick(View view)
        {
            // A player without Sina binds it first; the friends page opens after either way.
            Runnable showFriends = new Runnable()
            {
                public void run()
                {
                    // Each run builds a new SinaFriendListView for the same profile and brings it
                    // to the front.
                    new SinaFriendListView(mProfile).bringSelfToFront();
                }
            };
            if (DGCInternal.getInstance().getCurrentPlayer().isSinaBinded)
            {
                showFriends.run();
            }
            else
            {
                DGCInternal.getInstance().showSinaLogin(showFriends);
            }
        }
    };

    public void enrichContent(ViewGroup contentView)
    {
        Profile profile = mProfile;
        // profile also serves as the Context for every view built here; at a density of 2.0 the 7
        // and 10 unit paddings become 14 and 20 px.
        float density = Configuration.getDensity(profile);
        DGCInternal dgcInstance = DGCInternal.getInstance();
        // The cast requires contentView to be a LinearLayout, otherwise it throws
        // ClassCastException; returnParent creates one.
        LinearLayout linearlayout = (LinearLayout)contentView;
        int sidePadding = (int)(7F * density);
        int topPadding = (int)(10F * density);
        linearlayout.setPadding(sidePadding, topPadding, sidePadding, 0);
        linearlayout.setOrientation(LinearLayout.VERTICAL);
        TextView titleView = generateTextView(profile, -1, "你的好友都在玩什么?", 16F, Gravity.LEFT, Res.drawable.dgc_bg_subtitle, null);
        titleView.setTextColor(Color.WHITE);
        linearlayout.addView(titleView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams linearLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        // The whole row carries the click listener, so taps on the icon or the text, which are not
        // clickable themselves, open the friends page too.
        LinearLayout linearlayoutSina = new LinearLayout(profile);
        linearlayoutSina.setId(bt_sina);
        linearlayoutSina.setBackgroundDrawable(dgcInstance
                .getDrawable(Res.drawable.dgc_list_item_last_bg_selector));
        linearlayoutSina.setOnClickListener(mFindClickListener);
        linearlayout.addView(linearlayoutSina, linearLayoutParam);

        // Icon and text share this params object. Both get vertical centering and a
        // 10 dp left margin, and a change for one changes both.
        linearLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayoutParam.gravity = Gravity.CENTER_VERTICAL;
        linearLayoutParam.leftMargin = (int)(10F * density);
        ImageView sinaico = new ImageView(profile);
        sinaico.setImageDrawable(dgcInstance.getDrawable(Res.drawable.dgc_sico_weibo));
        linearlayoutSina.addView(sinaico, linearLayoutParam);
        TextView sinashareText = new TextView(profile);
        sinashareText.setText("新浪微博的好友在干嘛？");
        sinashareText.setTextColor(Color.BLACK);
        sinashareText.setTextSize(16F);
        linearlayoutSina.addView(sinashareText, linearLayoutParam);

    }

    /**
     * Returns a new LinearLayout on each call, which enrichContent expects to receive as its
     * content view.
     */
    public ViewGroup returnParent(Profile profile)
    {
        return new LinearLayout(profile);
    }
}
