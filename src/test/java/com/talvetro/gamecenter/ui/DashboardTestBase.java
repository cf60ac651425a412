/*
 * Base for the dashboard UI tests. openProfile starts Main through TestSupport, taps its button
 * and builds Profile from the recorded intent; after that, top() and page() give the view on top
 * of Profile's view stack. Lookups go through find, a depth-first search over visible views. The
 * click helpers wait for their target, tap it and run the main looper so work posted by the
 * handlers runs. Subclasses must call openProfile first, because every page helper reads mProfile.
 */
package com.talvetro.gamecenter.ui;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.talvetro.TestSupport;
import com.talvetro.gamecenter.resource.Player;
import com.talvetro.tofu.Main;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stub.StubServer;

/**
 * Shared by the dashboard tests: opens Profile from Main's 乐逗空间 button and finds views on the
 * page on top by text, id or type.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DashboardTestBase
{
	protected Main mMain;
	protected Profile mProfile;

	protected void openProfile() throws Exception
	{
		mMain = TestSupport.startMain();
		find(mMain.getWindow().getDecorView(), TextView.class, "乐逗空间", -1).performClick();
		// Robolectric records the started intent instead of launching it, and building the
		// activity from that intent gives Profile its extras.
		Intent intent = shadowOf(mMain).getNextStartedActivity();
		mProfile = Robolectric.buildActivity(Profile.class, intent).setup().get();
	}

	protected AbstractView top()
	{
		// Read again on every call, so after navigation it returns the new page.
		return mProfile.getViewStrategy().getCurrentView();
	}

	protected View page()
	{
		return top().getContentView();
	}

	/** Waits until the page on top shows the text, and returns its view. */
	protected TextView waitText(String text)
	{
		TestSupport.waitFor(() -> find(page(), TextView.class, text, -1) != null);
		// The search runs again after the wait because waitFor does not return the view it found.
		return find(page(), TextView.class, text, -1);
	}

	/** Taps the text, or the nearest view around it that listens for taps. */
	protected void click(String text)
	{
		View v = waitText(text);
		// Climbs parents until one has a click listener, and stops at the root when none does.
		while (!v.hasOnClickListeners() && v.getParent() instanceof View)
		{
			v = (View) v.getParent();
		}
		v.performClick();
		// Runs work posted by the click handler before the test goes on.
		idle();
	}

	/** Taps a tab of the tab bar above the pages. */
	protected void clickTab(String title)
	{
		// Searches Profile's whole window, because the tab bar lies outside page().
		find(mProfile.getWindow().getDecorView(), TextView.class, title, -1).performClick();
	}

	protected void clickId(int id)
	{
		// Any visible view with this id matches; -1 cannot be looked up here because find treats
		// it as "any id".
		View v = find(page(), View.class, null, id);
		assertNotNull("no view " + id, v);
		v.performClick();
		idle();
	}

	protected void back()
	{
		mProfile.onBackPressed();
	}

	protected static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper through the given time, for animations and delayed posts. */
	protected static void pass(long millis)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Holds the stand-in's answers on the path until the returned release runs. */
	protected static Runnable hold(String path)
	{
		CountDownLatch latch = new CountDownLatch(1);
		// route returns the route it replaced, which is stored here so the new lambda can hand
		// requests on to it.
		StubServer.Route[] held = new StubServer.Route[1];
		held[0] = StubServer.get().route(path, q -> {
			// The request thread blocks here; after ten seconds it goes on even without a release.
			latch.await(10, TimeUnit.SECONDS);
			return held[0].handle(q);
		});
		return () -> {
			// Putting the original route back first means new requests are answered at once, and
			// then the held ones are let go.
			StubServer.get().route(path, held[0]);
			latch.countDown();
		};
	}

	protected static void waitToast(String text)
	{
		TestSupport.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * The first visible view of the type whose text contains text (when not null) and whose id is
	 * id (when not -1), in tree order.
	 */
	protected static <T extends View> T find(View v, Class<T> type, String text, int id)
	{
		// An invisible view hides its whole subtree, so nothing under it is found.
		if (v.getVisibility() != View.VISIBLE)
		{
			return null;
		}
		// Text is matched as a substring and only on TextViews, so a non-null text never matches
		// any other view.
		if (type.isInstance(v) && (id == -1 || v.getId() == id) && (text == null
				|| v instanceof TextView && ((TextView) v).getText().toString().contains(text)))
		{
			return type.cast(v);
		}
		if (v instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
			{
				// The first match in depth-first order wins, so an earlier sibling shadows later
				// ones.
				T found = find(((ViewGroup) v).getChildAt(i), type, text, id);
				if (found != null)
				{
					return found;
				}
			}
		}
		return null;
	}

	/** The nicknames of the players the visible list shows. */
	protected List<String> listed()
	{
		ListAdapter adapter = find(page(), LoadingListView.class, null, -1).getAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
		{
			// Items that are not players are skipped, so names holds only the players, in list
			// order.
			if (adapter.getItem(i) instanceof Player)
			{
				names.add(((Player) adapter.getItem(i)).nickname);
			}
		}
		return names;
	}

	/** Taps the row of the visible list that shows the player. */
	protected void clickRow(String nickname)
	{
		TestSupport.waitFor(() -> listed().contains(nickname));
		LoadingListView list = find(page(), LoadingListView.class, null, -1);
		// listed() counts only players, so the header count is added to get the ListView position;
		// this holds only while the players come directly after the headers.
		int position = list.getHeaderViewsCount() + listed().indexOf(nickname);
		list.performItemClick(null, position, 0);
		idle();
	}

	protected void clickFooter()
	{
		LoadingListView list = find(page(), LoadingListView.class, null, -1);
		// Position getCount() - 1 is the last row, headers and footers included, which is the
		// footer.
		list.performItemClick(null, list.getCount() - 1, 0);
	}
}
