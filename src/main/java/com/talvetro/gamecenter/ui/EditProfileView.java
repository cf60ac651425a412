/*
 * Builds a scrolling card that shows the bound phone and places the bind button below the card.
 * mPhoneText is kept so that updateCellphonePanel can rewrite it after the phone changes, reading
 * DGCInternal's current security each time.
 */
package com.talvetro.gamecenter.ui;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talvetro.gamecenter.resource.Security;
import com.talvetro.gamecenter.service.Res;
import com.talvetro.gc.Configuration;
import com.talvetro.gc.DGCInternal;

/**
 * The current player's settings: the phone panel, from the current security, and a button to
 * SetCellphoneView, which refreshes the panel through updateCellphonePanel.
 */
final class EditProfileView extends AbstractView
{
	private TextView mPhoneText;

	public EditProfileView(Profile profile)
	{
		super(profile);
	}

	@Override
	protected ViewGroup returnParent(Profile profile)
	{
		return new ScrollView(profile);
	}

	@Override
	public void enrichContent(ViewGroup parent)
	{
		Profile profile = mProfile;
		float density = Configuration.getDensity(profile);
		int margin = (int) (7 * density);
		LinearLayout panel = addTitledCard(profile, parent, "编辑我的信息");
		// The card gets 20dp of padding on the sides and bottom and 10dp on top, so the label and
		// phone sit inside the list background.
		panel.setPadding((int) (20 * density), (int) (10 * density), (int) (20 * density),
				(int) (20 * density));

		TextView label = generateTextView(profile, -1, "绑定的手机号码", 16, -1, -1, null);
		label.setTextColor(Color.BLACK);
		panel.addView(label);
		mPhoneText = generateTextView(profile, -1, null, 16, -1, -1, null);
		mPhoneText.setTextColor(Profile.getSecondLineTextColor());
		panel.addView(mPhoneText);
		// updateCellphonePanel writes to mPhoneText, so it can only run after this point in
		// enrichContent, that is, once the page has been built.
		updateCellphonePanel();

		TextView bind = generateTextView(profile, -1, "绑定手机", 16, Gravity.CENTER,
				Res.drawable.dgc_btn_addfriend, new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Each tap creates a new SetCellphoneView and pushes it on the current
						// tab.
						new SetCellphoneView(mProfile).bringSelfToFront();
					}
				});
		// The button goes into the card's parent, the outer layout from addTitledCard, so it sits
		// below the card with its own 15dp top margin rather than inside the padded card.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(margin, (int) (15 * density), margin, 0);
		((LinearLayout) panel.getParent()).addView(bind, params);
	}

	/**
	 * Shows the phone of the current security, or that none is bound.
	 */
	void updateCellphonePanel()
	{
		Security security = DGCInternal.getInstance().getCurrentSecurity();
		// A null or empty phone is shown as 未绑定; getCurrentSecurity must return an object, because
		// its phone is read directly.
		boolean bound = security.phone != null && security.phone.length() > 0;
		mPhoneText.setText(bound ? security.phone : "未绑定");
	}
}
