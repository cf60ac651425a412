/*
 * Lays the shelf out as one vertical LinearLayout that holds a RelativeLayout header and then
 * mRows. mRows contains one horizontal LinearLayout per five items and, at most, the single shared
 * detail view. assignObjects rebuilds the rows from a list, and each item's ItemClick moves the
 * detail view to the slot after that item's row, rebinding it to the tapped object. mDetail and
 * mOpenIndex are shared state between these two paths.
 */
package com.talvetro.gamecenter.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvetro.gamecenter.service.Res;
import com.talvetro.gc.Configuration;
import com.talvetro.gc.DGCInternal;

import java.util.List;

/**
 * A shelf of items: a header built by onInitializeTop, then the items as line items, five to a
 * row. Tapping an item opens one hidden item, the detail row, under the item's row; tapping the
 * same item again closes it.
 */
public abstract class BookStore<T>
{
	private static final int ITEMS_PER_ROW = 5;

	public static class HiddenHolder
	{
		public TextView line1;
		public TextView line2;
		public TextView right;
		public TextView grow;
		public ImageView arrow;
	}

	private final Profile mOwner;
	/**
	 * The dp-to-pixel factor; it is set before onInitializeTop runs, because the default header
	 * height uses it.
	 */
	private final float mScale;
	private final LinearLayout mShelf;
	private final LinearLayout mRows;
	/**
	 * Created on the first tap and reused afterwards, so there is never more than one detail view.
	 */
	private View mDetail;
	/**
	 * -1 means no detail is open; otherwise this is an index into mObjects.
	 */
	private int mOpenIndex = -1;
	private List<T> mObjects;

	/**
	 * Builds the header at once, so onInitializeTop has run when the constructor returns.
	 */
	public BookStore(Profile profile)
	{
		mOwner = profile;
		mScale = Configuration.getDensity(profile);
		mShelf = new LinearLayout(profile);
		mShelf.setOrientation(LinearLayout.VERTICAL);
		RelativeLayout top = new RelativeLayout(profile);
		// Called from the constructor, so subclass field initializers have not run yet and an
		// override sees those fields at their default values.
		onInitializeTop(top);
		mShelf.addView(top, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mRows = new LinearLayout(profile);
		mRows.setOrientation(LinearLayout.VERTICAL);
		mRows.setBackgroundDrawable(DGCInternal.getInstance().getDrawable(
				Res.drawable.dgc_bg_tablist_bottom));
		mShelf.addView(mRows, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void onInitializeTop(RelativeLayout top)
	{
		top.setBackgroundDrawable(DGCInternal.getInstance().getDrawable(
				Res.drawable.dgc_bg_tablist));
		top.setMinimumHeight((int) (50 * mScale));
	}

	public abstract View generateLineItem();

	public abstract void bindLineItem(T object, View view);

	/**
	 * The detail row; its tag is the HiddenHolder that bindHiddenItem fills.
	 */
	public abstract View generateHiddenItem();

	public abstract void bindHiddenItem(T object, View view);

	/**
	 * Called after the detail row is placed; width is the x offset of the tapped item's centre.
	 */
	protected void onClickOver(View hiddenItem, int width)
	{
	}

	public void addToParent(ViewGroup parent, LinearLayout.LayoutParams params)
	{
		parent.addView(mShelf, params);
	}

	public void assignObjects(List<T> objects)
	{
		mObjects = objects;
		// The detail lives inside mRows, so removeAllViews below also removes it; mDetail itself
		// is kept for reuse, and the open index is cleared because it may not fit the new list.
		mOpenIndex = -1;
		mRows.removeAllViews();
		LinearLayout row = null;
		// An empty list adds no rows, and the filler loop below does not run because 0 % 5 is 0,
		// so the null row is never used.
		for (int i = 0; i < objects.size(); i++)
		{
			// A new row starts at every multiple of five; with 7 items, rows start at i = 0 and i
			// = 5.
			if (i % ITEMS_PER_ROW == 0)
			{
				row = new LinearLayout(mOwner);
				mRows.addView(row, new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			View item = generateLineItem();
			bindLineItem(objects.get(i), item);
			item.setOnClickListener(new ItemClick(i));
			// A width of 0 with weight 1 makes the items share the row's width equally; each item
			// is 60dp high.
			row.addView(item, new LinearLayout.LayoutParams(0, (int) (60 * mScale), 1));
		}
		// Empty places keep the items of the last row the same width as the others.
		for (int i = objects.size(); i % ITEMS_PER_ROW != 0; i++)
		{
			// For example, with 7 items i runs 7, 8, 9, adding three 1 px fillers so the last row
			// holds 2 items and 3 empty places.
			row.addView(new View(mOwner), new LinearLayout.LayoutParams(0, 1, 1));
		}
	}

	private final class ItemClick implements View.OnClickListener
	{
		private final int mIndex;

		ItemClick(int index)
		{
			mIndex = index;
		}

		@Override
		public void onClick(View item)
		{
			// The first tap creates the detail view; later taps first take it out of mRows so that
			// it can be placed again or left closed.
			if (mDetail == null)
			{
				mDetail = generateHiddenItem();
			}
			else if (mDetail.getParent() != null)
			{
				mRows.removeView(mDetail);
			}
			// Tapping the open item again only clears the index, because the detail was already
			// removed above.
			if (mOpenIndex == mIndex)
			{
				mOpenIndex = -1;
				return;
			}
			mOpenIndex = mIndex;
			bindHiddenItem(mObjects.get(mIndex), mDetail);
			// With the detail removed, the children of mRows are only the rows, so child index row
			// + 1 falls right after the tapped row; for example, item 7 is in row 1 and the detail
			// goes in at index 2.
			mRows.addView(mDetail, mIndex / ITEMS_PER_ROW + 1, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// getLeft is relative to the item's row; an item with left 96 and width 96 reports
			// 144.
			onClickOver(mDetail, item.getLeft() + item.getWidth() / 2);
		}
	}
}
