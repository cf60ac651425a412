/*
 * Supplies the page lifecycle and the shared building blocks for Profile's pages. getContentView
 * builds a page lazily and caches it, and bringSelfToFront hands the page to Profile's view
 * strategy. The static helpers addTitledCard, addLoadingStatus and generateTextView produce the
 * titled card, the loading line and the configured text views that subclasses such as
 * ChallengeView and EditProfileView put together.
 */
package com.talvetro.gamecenter.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvetro.gamecenter.service.Res;
import com.talvetro.gc.Configuration;
import com.talvetro.gc.DGCInternal;

/**
 * Base of every page shown inside Profile. The constructor only keeps the Profile; the page is
 * built when the view strategy first shows it: returnParent, then enrichContent, then
 * onFinishInit, so subclass fields are set by then.
 */
public abstract class AbstractView
{
	protected Profile mProfile;

	/**
	 * Stays null until the first getContentView call and is never rebuilt afterwards, so
	 * enrichContent runs at most once per instance.
	 */
	private ViewGroup mContentView;

	public AbstractView(Profile profile)
	{
		mProfile = profile;
	}

	/**
	 * The content view that enrichContent fills. Pages that do not override it get a
	 * RelativeLayout.
	 */
	protected ViewGroup returnParent(Profile profile)
	{
		return new RelativeLayout(profile);
	}

	public abstract void enrichContent(ViewGroup parent);

	/**
	 * Runs once, after enrichContent has built the page.
	 */
	protected void onFinishInit()
	{
	}

	/**
	 * Runs when the view strategy drops this page: on going back, or when Profile is destroyed.
	 */
	protected void onRemovedFromWindow()
	{
	}

	/**
	 * Pushes this page on the stack of the current tab and shows it.
	 */
	public void bringSelfToFront()
	{
		mProfile.getViewStrategy().push(this);
	}

	/**
	 * Builds the page on first use and returns its content view.
	 */
	ViewGroup getContentView()
	{
		// Because the view is cached, a page that is shown again keeps its views and loaded data,
		// and any load started in onFinishInit is not repeated.
		if (mContentView == null)
		{
			mContentView = returnParent(mProfile);
			enrichContent(mContentView);
			onFinishInit();
		}
		return mContentView;
	}

	/**
	 * Adds the head view with the title and, below it, a card on the list background to a page's
	 * parent; returns the card, whose parent holds both.
	 */
	static LinearLayout addTitledCard(Profile profile, ViewGroup parent, String title)
	{
		// Sizes are given in dp and multiplied by density; for example, a density of 1.5 gives a
		// 10 px side margin and a 15 px top margin.
		float density = Configuration.getDensity(profile);
		int margin = (int) (7 * density);
		LinearLayout content = new LinearLayout(profile);
		content.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(margin, (int) (10 * density), margin, 0);
		// The head view is added before the card, so in the vertical content the title sits above
		// the card.
		Profile.addHeadView(profile, content, params, title, -1);

		LinearLayout card = new LinearLayout(profile);
		card.setOrientation(LinearLayout.VERTICAL);
		card.setBackgroundDrawable(DGCInternal.getInstance().getDrawable(
				Res.drawable.dgc_bg_tablist_bottom));
		params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(margin, 0, margin, 0);
		content.addView(card, params);
		// The content is added without layout params, so the parent's default params for its
		// children apply.
		parent.addView(content);
		// Callers reach the outer layout through card.getParent(), as EditProfileView does to
		// place its button below the card.
		return card;
	}

	/**
	 * Adds the grey "正在加载..." line to a card; the page sets its text when the load ends.
	 */
	static TextView addLoadingStatus(Profile profile, LinearLayout card)
	{
		float density = Configuration.getDensity(profile);
		// Passing -1 leaves the id and the background unset; the text is 15 sp and centred.
		TextView status = generateTextView(profile, -1, "正在加载...", 15, Gravity.CENTER, -1, null);
		status.setTextColor(Color.GRAY);
		status.setPadding(0, (int) (15 * density), 0, (int) (15 * density));
		card.addView(status);
		return status;
	}

	/**
	 * -1 leaves the id, text size, gravity or background unset; a null listener sets none.
	 */
	public static TextView generateTextView(Context context, int id, String text, float textSize,
			int gravity, int backgroundResId, View.OnClickListener listener)
	{
		TextView textView = new TextView(context);
		// Only positive ids are set, so 0 and any negative id are skipped, not just -1.
		if (id > 0)
		{
			textView.setId(id);
		}
		textView.setText(text);
		// A size of 0 or less keeps the platform default; setTextSize(float) takes the value in
		// sp.
		if (textSize > 0)
		{
			textView.setTextSize(textSize);
		}
		// Only exactly -1 is skipped here; any other value, including 0, is passed to setGravity.
		if (gravity != -1)
		{
			textView.setGravity(gravity);
		}
		if (backgroundResId != -1)
		{
			textView.setBackgroundDrawable(DGCInternal.getInstance().getDrawable(backgroundResId));
		}
		if (listener != null)
		{
			textView.setOnClickListener(listener);
		}
		return textView;
	}
}
