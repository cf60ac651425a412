/*
 * An activity that stacks a tab bar over a FrameLayout, with the inner ViewStrategy swapping page
 * content into that frame. onCreate first requires a current player, then picks the start page
 * from the intent's command extra: 10 shows the first leaderboard, 9 the payment page, and
 * anything else the 我 tab. Pages open through getViewStrategy; back pops them or finishes the
 * activity, and onDestroy tells every stacked page it was removed. The activity also holds shared
 * text sizes and colours, a waiting dialog and slide animations, and turns the GFan pay result
 * into an offline order.
 */
package com.talvetro.gamecenter.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gfan.sdk.payment.PaymentInfo;
import com.talvetro.gamecenter.DGC;
import com.talvetro.gamecenter.resource.Leaderboard;
import com.talvetro.gamecenter.service.Res;
import com.talvetro.gc.Configuration;
import com.talvetro.gc.DGCInternal;
import com.talvetro.gc.support.OfflineSupport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The dashboard ("乐逗空间"): a tab bar (16 我, 17 朋友, 18 游戏) over one content area. Each tab
 * keeps its own stack of pages; the view strategy shows the top page of the selected tab.
 */
public class Profile extends Activity
{
	/**
	 * Tab ids double as the tab views' ids, which the click listener reads back. Id 10, used for
	 * the lone leaderboard page, matches no tab view.
	 */
	private static final int TAB_ME = 16;
	static final int TAB_FRIENDS = 17;
	static final int TAB_GAMES = 18;

	private FrameLayout mContent;
	private LinearLayout mTabBar;
	private ViewStrategy mViewStrategy;
	private ProgressDialog mLoadingDialog;
	private PaymentView mPaymentView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// every page shows the current player or works for it: none before login or after logout
		if (DGCInternal.getInstance().getCurrentPlayer() == null)
		{
			DGCInternal.getInstance().makeToast("请先登录");
			finish();
			return;
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mViewStrategy = new ViewStrategy();

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(0xffded9d0);

		mTabBar = new LinearLayout(this);
		// Width 0 and weight 1, shared by all three tabs, gives each tab a third of the bar.
		LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(0,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		addTab(TAB_ME, "我", tabParams);
		addTab(TAB_FRIENDS, "朋友", tabParams);
		addTab(TAB_GAMES, "游戏", tabParams);
		root.addView(mTabBar, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		mContent = new FrameLayout(this);
		// Height 0 with weight 1 gives the content frame all the height below the tab bar.
		root.addView(mContent, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, 0, 1));
		setContentView(root);

		// -1 when the intent carries no command; that value falls through to the 我 tab.
		int command = getIntent().getIntExtra("command", -1);
		switch (command)
		{
		case 10:
			// 排行榜 alone: no tab bar, and back at the leaderboard finishes. Before login there is
			// no game to show.
			List<Leaderboard> boards = DGCInternal.getInstance().getCurrentGame().leaderboards;
			if (boards == null || boards.isEmpty())
			{
				DGCInternal.getInstance().makeToast("暂无排行榜");
				finish();
				return;
			}
			mTabBar.setVisibility(View.GONE);
			// No tab view has id 10, so no tab is selected, and createTabRoot builds a
			// LeaderboardView for the first board.
			performTabClicked(command);
			break;
		case 9:
			// 充值: the payment page alone, without the tab bar; tryClosePaymentWindow finishes
			mTabBar.setVisibility(View.GONE);
			mPaymentView = new PaymentView(this);
			// The payment view goes on no stack and the current tab stays -1. On back,
			// backToPreviousView therefore finds no stack and finishes the activity.
			mViewStrategy.show(mPaymentView);
			break;
		default:
			performTabClicked(TAB_ME);
			break;
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		DGC.setCurrentActivity(this);
	}

	private void addTab(int id, String title, LinearLayout.LayoutParams params)
	{
		// The tab id becomes the view id, so mTabListener can tell tabs apart with getId.
		TextView tab = AbstractView.generateTextView(this, id, title, 16, Gravity.CENTER,
				Res.drawable.dgc_btn_nav_selector, mTabListener);
		tab.setTextColor(Color.DKGRAY);
		mTabBar.addView(tab, params);
	}

	/**
	 * Field initializers run before onCreate, so this listener already exists when addTab hands it
	 * to the tabs.
	 */
	private View.OnClickListener mTabListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			performTabClicked(v.getId());
		}
	};

	/**
	 * Selects the tab and shows its top page. The root page of a tab is made on its first use.
	 */
	public void performTabClicked(int tabId)
	{
		// Marks only the matching tab as selected, so the selector drawable highlights that tab.
		// An id with no matching tab clears them all.
		for (int i = 0; i < mTabBar.getChildCount(); i++)
		{
			View tab = mTabBar.getChildAt(i);
			tab.setSelected(tab.getId() == tabId);
		}
		mViewStrategy.showTab(tabId);
	}

	AbstractView createTabRoot(int tabId)
	{
		DGCInternal internal = DGCInternal.getInstance();
		switch (tabId)
		{
		case TAB_FRIENDS:
			return new FriendTabView(this);
		case TAB_GAMES:
			return new PlayRecordsListView(this, internal.getCurrentPlayer());
		case 10:
			// Reached only for command 10, after onCreate has checked that the list is not empty.
			return new LeaderboardView(this, internal.getCurrentGame().leaderboards.get(0));
		default:
			return new ProfileView(this, internal.getCurrentPlayer());
		}
	}

	public ViewStrategy getViewStrategy()
	{
		return mViewStrategy;
	}

	public void setLoading(String message)
	{
		// One dialog is created on first use and reused. It cannot be cancelled by back, so only
		// releaseLoading dismisses it.
		if (mLoadingDialog == null)
		{
			mLoadingDialog = new ProgressDialog(this);
			mLoadingDialog.setCancelable(false);
		}
		mLoadingDialog.setMessage(message == null ? "加载中，请稍候" : message);
		mLoadingDialog.show();
	}

	public void releaseLoading()
	{
		if (mLoadingDialog != null && mLoadingDialog.isShowing())
		{
			mLoadingDialog.dismiss();
		}
	}

	/**
	 * Slides a view in from above its own top edge.
	 */
	public Animation checkTopInAnimation()
	{
		// Y moves from -1 to 0 of the view's own height, so the view starts one full height above
		// and ends in place after 400 ms.
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1,
				Animation.RELATIVE_TO_SELF, 0);
		animation.setDuration(400);
		return animation;
	}

	/**
	 * Slides a view out above its own top edge.
	 */
	public Animation checkTopOutAnimation()
	{
		// The reverse path: Y moves from 0 to -1 of the view's own height, over the same 400 ms.
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, -1);
		animation.setDuration(400);
		return animation;
	}

	@Override
	public void onBackPressed()
	{
		// PaymentView adds the alipay web view last, over its form: while it shows, back returns
		// to the form
		View top = mPaymentView == null ? null : mPaymentView.getContentView()
				.getChildAt(mPaymentView.getContentView().getChildCount() - 1);
		// instanceof is false for null, so without a payment view back always goes to the view
		// strategy.
		if (top instanceof WebView && top.getVisibility() == View.VISIBLE)
		{
			mPaymentView.restorePaymentView();
			return;
		}
		mViewStrategy.backToPreviousView();
	}

	/**
	 * Closes the payment page: the whole activity when it was opened for payment alone (command 9),
	 * else back to the previous page.
	 */
	public void tryClosePaymentWindow()
	{
		// Reads the same command extra that onCreate used to choose the start page.
		if (getIntent().getIntExtra("command", -1) == 9)
		{
			finish();
		}
		else
		{
			mViewStrategy.backToPreviousView();
		}
	}

	/**
	 * 101 is the GFan pay screen's answer. A paid order is kept on disk until the server confirms
	 * it, and sent for confirmation at once.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Results for any other request code pass through untouched.
		if (requestCode == 101)
		{
			// A null data intent counts as an unfinished payment.
			PaymentInfo info = data == null ? null
					: (PaymentInfo) data.getSerializableExtra("com.mappn.sdk.paymentinfo");
			if (resultCode == RESULT_OK && info != null)
			{
				OfflineSupport.GFanPaymentSupport.addOfflineSupport(info.getOrderId());
				OfflineSupport.GFanPaymentSupport.lauch();
				DGCInternal.getInstance().makeToast("支付成功，乐币在服务器确认后到账");
			}
			else
			{
				DGCInternal.getInstance().makeToast("支付未完成");
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		releaseLoading();
		// Lets each stacked page clean up before the activity goes; the stacks are empty
		// afterwards.
		mViewStrategy.removeAll();
		super.onDestroy();
	}

	public static float getDefaultTextSize()
	{
		return 16;
	}

	/**
	 * Rows use the default size for their first line and the default minus this for the second, 16
	 * − 3 = 13.
	 */
	public static float getDefaultTextSizeGradient()
	{
		return 3;
	}

	public static int getFirstLineTextColor()
	{
		return 0xff224faa;
	}

	public static int getSecondLineTextColor()
	{
		return 0xff797979;
	}

	public static int getShadowTextColor()
	{
		return 0xff3a3a3a;
	}

	public static float getDefaultPadding()
	{
		return 7;
	}

	/**
	 * Adds a subtitle bar to the parent. The id is set only when textId is above 0, and null
	 * params mean full width and wrapped height.
	 */
	public static TextView addHeadView(Context context, ViewGroup parent,
			ViewGroup.LayoutParams params, String title, int textId)
	{
		float density = Configuration.getDensity(context);
		TextView head = AbstractView.generateTextView(context, textId, title, 16,
				Gravity.CENTER_VERTICAL, Res.drawable.dgc_bg_subtitle, null);
		head.setTextColor(Color.WHITE);
		head.setPadding((int) (15 * density), 0, 0, 0);
		if (params == null)
		{
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		parent.addView(head, params);
		return head;
	}

	/**
	 * Keeps one stack of pages per tab, the tab's root page at the bottom.
	 */
	public final class ViewStrategy
	{
		/**
		 * Keys are tab ids. Each list holds one tab's pages, with the root at index 0 and the
		 * shown page last.
		 */
		private final HashMap<Integer, List<AbstractView>> mStacks = new HashMap<Integer, List<AbstractView>>();
		/**
		 * -1 until showTab runs; the lone payment page leaves it at -1.
		 */
		private int mCurrentTab = -1;

		void showTab(int tabId)
		{
			mCurrentTab = tabId;
			List<AbstractView> stack = mStacks.get(tabId);
			// The first visit builds the root through createTabRoot. Later visits return to
			// whichever page was last on top.
			if (stack == null)
			{
				stack = new ArrayList<AbstractView>();
				mStacks.put(tabId, stack);
				stack.add(createTabRoot(tabId));
			}
			show(stack.get(stack.size() - 1));
		}

		void push(AbstractView view)
		{
			// Pushes onto whichever tab is current, so a page opened from 朋友 belongs to that tab's
			// stack.
			mStacks.get(mCurrentTab).add(view);
			show(view);
		}

		private void show(AbstractView view)
		{
			View content = view.getContentView();
			// The frame is cleared so only one page shows. The page's view is detached from any
			// old parent first, because a view can have only one parent.
			mContent.removeAllViews();
			if (content.getParent() != null)
			{
				((ViewGroup) content.getParent()).removeView(content);
			}
			mContent.addView(content, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		}

		/**
		 * The root page of the tab, when it exists and is of the given type; otherwise null.
		 */
		public AbstractView getView(int tabId, Class<?> type)
		{
			List<AbstractView> stack = mStacks.get(tabId);
			// Only the root is checked; a page of that type higher up the stack still gives null.
			if (stack == null || !type.isInstance(stack.get(0)))
			{
				return null;
			}
			return stack.get(0);
		}

		/**
		 * Every open page of the given type, in all tabs.
		 */
		public List<AbstractView> getAllViews(Class<?> type)
		{
			List<AbstractView> views = new ArrayList<AbstractView>();
			for (List<AbstractView> stack : mStacks.values())
			{
				for (AbstractView view : stack)
				{
					if (type.isInstance(view))
					{
						views.add(view);
					}
				}
			}
			return views;
		}

		/**
		 * The page on top of the current tab.
		 */
		public AbstractView getCurrentView()
		{
			List<AbstractView> stack = mStacks.get(mCurrentTab);
			return stack.get(stack.size() - 1);
		}

		/**
		 * Drops the top page of the current tab; at the tab's root page it finishes Profile.
		 */
		public void backToPreviousView()
		{
			List<AbstractView> stack = mStacks.get(mCurrentTab);
			if (stack == null || stack.size() <= 1)
			{
				finish();
				return;
			}
			// The popped page is told it left the window, then the page beneath it is shown again.
			stack.remove(stack.size() - 1).onRemovedFromWindow();
			show(stack.get(stack.size() - 1));
		}

		void removeAll()
		{
			for (List<AbstractView> stack : mStacks.values())
			{
				for (AbstractView view : stack)
				{
					view.onRemovedFromWindow();
				}
			}
			mStacks.clear();
		}
	}
}
