package com.talvetro.gamecenter.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvetro.gamecenter.service.Res;
import com.talvetro.gc.Configuration;
import com.talvetro.gc.DGCInternal;

/**
 * Lists where to look for friends; only the row with id bt_sina is built. Its content view must be
 * the LinearLayout from returnParent, because enrichContent casts it.
 */
final class SearchFriendsFromSnsView extends AbstractView
{
    final int bt_sina = 1;
    final int bt_qq = 2;

    public SearchFriendsFromSnsView(Profile profile)
    {
        super(profile);
    }

    private android.view.View.OnClickListener mFindClickListener = new android.view.View.OnClickListener()
    {

        public void onClick(View view)
        {
            // A player without Sina binds it first; the friends page opens after either way.
            Runnable showFriends = new Runnable()
            {
                public void run()
                {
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
        float density = Configuration.getDensity(profile);
        DGCInternal dgcInstance = DGCInternal.getInstance();
        LinearLayout linearlayout = (LinearLayout)contentView;
        int sidePadding = (int)(7F * density);
        int topPadding = (int)(10F * density);
        linearlayout.setPadding(sidePadding, topPadding, sidePadding, 0);
        // 1 is LinearLayout.VERTICAL. Below, gravity 3 is Gravity.LEFT, and sizes -1 and -2 are
        // FILL_PARENT and WRAP_CONTENT.
        linearlayout.setOrientation(1);
        TextView titleView = generateTextView(profile, -1, "你的好友都在玩什么?", 16F, 3, Res.drawable.dgc_bg_subtitle, null);
        titleView.setTextColor(-1);
        linearlayout.addView(titleView, new android.widget.LinearLayout.LayoutParams(-1, -2));
        android.widget.LinearLayout.LayoutParams linearLayoutParam = new android.widget.LinearLayout.LayoutParams(-1, -2);

        LinearLayout linearlayoutSina = new LinearLayout(profile);
        // Id 1 equals bt_sina.
        linearlayoutSina.setId(1);
        linearlayoutSina.setBackgroundDrawable(dgcInstance
                .getDrawable(Res.drawable.dgc_list_item_last_bg_selector));
        linearlayoutSina.setOnClickListener(mFindClickListener);
        linearlayout.addView(linearlayoutSina, linearLayoutParam);

        // Icon and text share this params object. Both get vertical centering (gravity 16) and a
        // 10 dp left margin, and a change for one changes both.
        linearLayoutParam = new LinearLayout.LayoutParams(-2, -2);
        linearLayoutParam.gravity = 16;
        linearLayoutParam.leftMargin = (int)(10F * density);
        ImageView sinaico = new ImageView(profile);
        sinaico.setImageDrawable(dgcInstance.getDrawable(Res.drawable.dgc_sico_weibo));
        linearlayoutSina.addView(sinaico, linearLayoutParam);
        TextView sinashareText = new TextView(profile);
        sinashareText.setText("新浪微博的好友在干嘛？");
        // -16777216 is opaque black.
        sinashareText.setTextColor(-16777216);
        sinashareText.setTextSize(16F);
        linearlayoutSina.addView(sinashareText, linearLayoutParam);

    }

    public ViewGroup returnParent(Profile profile)
    {
        return new LinearLayout(profile);
    }
}
