/*
 * A ListView that puts the caller's rows between a fixed status header and a "more" footer, both
 * built in code with sizes scaled by screen density. The owner drives the header with setNoData,
 * setNetError and setDataListNotEmpty, and drives the footer with setFooterLoading. isLoading
 * combines the state of both, so a subclass can skip asking for a page while another request is
 * still running. One click listener splits every position into head, footer or data row and calls
 * the matching abstract hook.
 */
package com.talvetro.gamecenter.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talvetro.gc.Configuration;

/**
 * A list with a status header (loading, no data, net error) and a "load more" footer. Header,
 * footer and rows each reach their own hook; onItemClicked gets the index into the data.
 */
public abstract class LoadingListView extends ListView
{
	/**
	 * Holds the head's spinner and text. setDataListNotEmpty hides this panel, while its wrapper
	 * stays registered as the header view.
	 */
	private final LinearLayout mHeadPanel;
	private final ProgressBar mHeadProgress;
	private final TextView mHeadText;
	private final ProgressBar mFootProgress;
	private final TextView mFootText;
	/**
	 * Written only by setFooterLoading; isLoading also looks at the head spinner.
	 */
	private boolean mLoading;

	public LoadingListView(Context context)
	{
		super(context);
		float density = Configuration.getDensity(context);
		// 10 dp in pixels, truncated by the cast; for example 15 at density 1.5.
		int padding = (int) (10 * density);

		// The panel sits inside a wrapper, so hiding it collapses the header row.
		LinearLayout head = new LinearLayout(context);
		mHeadPanel = new LinearLayout(context);
		mHeadPanel.setGravity(Gravity.CENTER);
		mHeadPanel.setPadding(padding, padding, padding, padding);
		// Starts visible, so a fresh list shows the head spinner and isLoading returns true until
		// showHead or setDataListNotEmpty changes that.
		mHeadProgress = new ProgressBar(context);
		mHeadPanel.addView(mHeadProgress, new LinearLayout.LayoutParams(
				(int) (24 * density), (int) (24 * density)));
		mHeadText = AbstractView.generateTextView(context, -1, "正在加载...", 15, Gravity.CENTER,
				-1, null);
		mHeadText.setTextColor(Color.GRAY);
		mHeadPanel.addView(mHeadText);
		head.addView(mHeadPanel, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		addHeaderView(head);

		LinearLayout foot = new LinearLayout(context);
		foot.setGravity(Gravity.CENTER);
		foot.setPadding(padding, padding, padding, padding);
		mFootProgress = new ProgressBar(context);
		// Hidden until setFooterLoading(true), so an idle footer shows only its text.
		mFootProgress.setVisibility(View.GONE);
		foot.addView(mFootProgress, new LinearLayout.LayoutParams(
				(int) (24 * density), (int) (24 * density)));
		mFootText = AbstractView.generateTextView(context, -1, "更多", 15, Gravity.CENTER, -1, null);
		mFootText.setTextColor(Color.GRAY);
		foot.addView(mFootText);
		addFooterView(foot);

		setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Header rows come first in the positions. With one header, position 0 is the head
				// and position 3 is data row 2.
				int heads = getHeaderViewsCount();
				if (position < heads)
				{
					onHeadClicked();
				}
				else if (position >= getCount() - getFooterViewsCount())
				{
					// getCount includes the header and footer rows. With one header, three data
					// rows and one footer the count is 5, so only position 4 reaches here.
					onFooterClicked();
				}
				else
				{
					onItemClicked(position - heads);
				}
			}
		});
	}

	public abstract void onFooterClicked();

	public abstract void onHeadClicked();

	/**
	 * position is the index into the adapter's data, header and footer left out.
	 */
	public abstract void onItemClicked(int position);

	/**
	 * Also true while the first page loads (the head shows its spinner), so the footer does not
	 * ask for that page a second time.
	 */
	public boolean isLoading()
	{
		// && binds tighter than ||. The result is true when the footer is loading, or when the
		// head panel is visible with its spinner still showing.
		return mLoading || mHeadPanel.getVisibility() == View.VISIBLE
				&& mHeadProgress.getVisibility() == View.VISIBLE;
	}

	public void setFooterLoading(boolean loading)
	{
		mLoading = loading;
		mFootProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
		mFootText.setText(loading ? "加载中..." : "更多");
	}

	public void setNetError()
	{
		// showHead hides the head spinner, so after this isLoading no longer counts the first page
		// as loading.
		showHead("网络错误");
	}

	public void setNetErrorDescription(CharSequence description)
	{
		// Replaces the head text only and leaves the panel's visibility as it is;
		// setNoDataDescription does exactly the same.
		mHeadText.setText(description);
	}

	public void setNoData()
	{
		showHead("暂无数据");
	}

	public void setNoDataDescription(CharSequence description)
	{
		mHeadText.setText(description);
	}

	public void setDataListNotEmpty()
	{
		// Hides the inner panel and collapses the header row to nothing; showHead makes it visible
		// again.
		mHeadPanel.setVisibility(View.GONE);
	}

	private void showHead(CharSequence text)
	{
		mHeadPanel.setVisibility(View.VISIBLE);
		mHeadProgress.setVisibility(View.GONE);
		mHeadText.setText(text);
	}
}
