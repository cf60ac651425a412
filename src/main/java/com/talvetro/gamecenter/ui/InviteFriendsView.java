/*
 * Builds a vertical page with a head view followed by two clickable rows. Each row opens a new
 * page on the current tab, FaceToFaceView or SearchFriendsFromSnsView. makeRow gives both rows the
 * same layout.
 */
package com.talvetro.gamecenter.ui;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvetro.gamecenter.service.Res;
import com.talvetro.gc.Configuration;
import com.talvetro.gc.DGCInternal;

/**
 * The ways to find friends (邀请好友列表), one row each.
 */
final class InviteFriendsView extends AbstractView
{
	public InviteFriendsView(Profile profile)
	{
		super(profile);
	}

	@Override
	protected ViewGroup returnParent(Profile profile)
	{
		// A vertical LinearLayout replaces the default RelativeLayout, so the head view and the
		// rows stack in the order they are added.
		LinearLayout container = new LinearLayout(profile);
		container.setOrientation(LinearLayout.VERTICAL);
		return container;
	}

	@Override
	public void enrichContent(ViewGroup parent)
	{
		Profile profile = mProfile;
		float density = Configuration.getDensity(profile);
		int margin = (int) (7 * density);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(margin, (int) (10 * density), margin, 0);
		// The same margins that addTitledCard uses for its head view: 7dp on the sides and 10dp on
		// top.
		Profile.addHeadView(profile, parent, params, "邀请好友", -1);

		// The rows have no top margin, so the first row sits directly under the head view; both
		// rows share this one params object.
		params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(margin, 0, margin, 0);
		parent.addView(makeRow("面对面", "和身边的人互相认识", new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Each tap creates a new page instead of reusing an earlier one.
				new FaceToFaceView(mProfile).bringSelfToFront();
			}
		}), params);
		parent.addView(makeRow("社交网络", "看看微博上的好友在玩什么", new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				new SearchFriendsFromSnsView(mProfile).bringSelfToFront();
			}
		}), params);
	}

	/**
	 * The listener is set on the whole row. The title uses the default size in black, the
	 * description is smaller by the gradient in the second-line colour, and there is 12dp of
	 * padding all around.
	 */
	private View makeRow(String title, String description, View.OnClickListener listener)
	{
		Profile profile = mProfile;
		float density = Configuration.getDensity(profile);
		LinearLayout row = new LinearLayout(profile);
		row.setOrientation(LinearLayout.VERTICAL);
		int padding = (int) (12 * density);
		row.setPadding(padding, padding, padding, padding);
		row.setBackgroundDrawable(DGCInternal.getInstance().getDrawable(
				Res.drawable.dgc_list_item_bg_selector));
		row.setOnClickListener(listener);
		TextView name = generateTextView(profile, -1, title, Profile.getDefaultTextSize(), -1,
				-1, null);
		name.setTextColor(Color.BLACK);
		row.addView(name);
		TextView desc = generateTextView(profile, -1, description,
				Profile.getDefaultTextSize() - Profile.getDefaultTextSizeGradient(), Gravity.LEFT,
				-1, null);
		desc.setTextColor(Profile.getSecondLineTextColor());
		row.addView(desc);
		return row;
	}
}
