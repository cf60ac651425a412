/*
 * openBoard starts Main, taps 排行榜 and builds Profile from the intent Main started, so mMain and
 * mProfile are set before a test touches the board. Results are checked both in views and in
 * StubServer's state: challenges() reads the leaderboard's stored challenges, and the count taken
 * before a submit shows exactly how many were added. Tests that need slow answers hold a route and
 * release it later, so a tab switch can be placed between request and answer.
 */
package com.talvetro.gamecenter.ui;

import static com.talvetro.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talvetro.TestSupport;
import com.talvetro.gamecenter.resource.HighScore;
import com.talvetro.gamecenter.resource.Leaderboard;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.StubServer;

/**
 * The leaderboard, 提交成绩 for a started challenge, and the challenge history.
 */
public class LeaderboardTest extends DashboardTestBase
{
	@Test
	public void leaderboardTabsEmptyAndFailed() throws Exception
	{
		LeaderboardView board = openBoard();
		waitText("豆腐大作战 最高分");

		// today, this week, all time: each tab its own list and the player's own rank
		String[][] tabs = {{"麻婆", "2", "8600"}, {"臭豆腐", "3", "8600"}, {"豆腐小子", "1", "15000"}};
		// Tab 0 is shown when the board opens; tabs 1 and 2 are reached through ids 17 and 18 (16
		// + tab).
		for (int tab = 0; tab < 3; tab++)
		{
			String[] want = tabs[tab];
			if (tab > 0)
			{
				clickId(16 + tab);
			}
			ListView list = find(page(), ListView.class, null, 35);
			// The wait requires more than one row, the expected first nickname and the expected
			// rank, so it cannot pass on the previous tab's adapter still in place.
			waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1
					&& ((HighScore) list.getAdapter().getItem(0)).player.nickname.equals(want[0])
					&& board.mPlayerRank.getText().toString().equals(want[1]));
			assertEquals(want[2], board.mPlayerScore.getText().toString());
			assertEquals("豆腐小子", board.mPlayerNickname.getText().toString());
			assertNotNull(find(page(), View.class, null, 36));
		}

		// a leaderboard without scores, and one the stand-in does not know: my score is hidden
		String[][] others = {{"lb2", "该排行榜今天还没有记录"}, {"lb9", "无法获取今天的排行榜信息"}};
		for (String[] other : others)
		{
			Leaderboard lb = new Leaderboard();
			lb.id = other[0];
			lb.title = "另一个";
			// Each board is built directly from a bare Leaderboard with id "lb2" or "lb9"; the
			// wait passes only when the message shows and the view with id 36 is gone.
			new LeaderboardView(mProfile, lb).bringSelfToFront();
			waitFor(() -> find(page(), TextView.class, other[1], -1) != null
					&& find(page(), View.class, null, 36) == null);
		}
	}

	@Test
	public void aRankThatComesAfterItsTabWasLeftStaysWithIt() throws Exception
	{
		LeaderboardView board = openBoard();
		waitFor(() -> board.mPlayerRank.getText().toString().equals("2"));
		// this week's rank fails at first, so the week tab asks for it again when chosen next
		StubServer.Route rank = StubServer.get().route("api/leaderboards/rank", q -> {
			throw new StubServer.Fail(503, "维护中");
		});
		ListView list = find(page(), ListView.class, null, 35);
		ListAdapter today = list.getAdapter();
		clickId(17);
		waitToast("更新失败，维护中");
		// The list still gets a new adapter though the rank failed, so only the rank is left to be
		// asked for again.
		waitFor(() -> list.getAdapter() != null && list.getAdapter() != today);
		StubServer.get().route("api/leaderboards/rank", rank);
		clickId(16);

		// back on today before the week's rank comes: today keeps its own
		Runnable release = hold("api/leaderboards/rank");
		// The week request starts and is overtaken by the switch back to today; the rank still
		// reading "2" afterwards shows the late week answer was not applied to today.
		clickId(17);
		clickId(16);
		release.run();
		// its answer waits on the looper until the idle
		Thread.sleep(500);
		idle();
		assertEquals("2", board.mPlayerRank.getText().toString());
	}

	@Test
	public void submitScoreOfStartedChallenge() throws Exception
	{
		openProfile();
		// The challenge count before the flow is kept so the new challenge is found at index sent.
		int sent = challenges().length();
		clickTab("朋友");
		clickRow("麻婆");
		clickId(164);
		Gallery desks = find(page(), Gallery.class, null, -1);
		// 选择模式 is only tapped once the desk gallery has its adapter.
		waitFor(() -> desks.getAdapter() != null);
		click("选择模式");
		// before the modes are in, a progress dialog shows first
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// Picking the first mode gives the mode_id "m1" checked below.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		click("建立挑战");
		// Creating the challenge finishes Profile, so the score is submitted from Main's own 提交成绩
		// button.
		assertTrue(mProfile.isFinishing());

		// no score typed: nothing is sent
		click(mMain, "提交成绩");
		waitToast("请输入成绩");
		find(mMain.getWindow().getDecorView(), EditText.class, null, -1).setText("5000");
		click(mMain, "提交成绩");
		// The submit starts ScoreActivity from Main; building it from that intent lets its
		// confirmation text be checked.
		waitFor(() -> shadowOf(mMain).peekNextStartedActivity() != null);
		Activity score = Robolectric.buildActivity(ScoreActivity.class,
				shadowOf(mMain).getNextStartedActivity()).setup().get();
		assertNotNull(find(score.getWindow().getDecorView(), TextView.class,
				"你以5000分向 麻婆 发出了战书，请静心等待对方应战吧", -1));

		assertEquals(sent + 1, challenges().length());
		JSONObject c = challenges().getJSONObject(sent);
		// Joining the seven fields into one string makes any wrong field show in a single failure
		// message.
		assertEquals("p1 p2 5000 m1 1 ps g1", c.get("contender") + " " + c.get("contestant") + " "
				+ c.get("contenderScore") + " " + c.get("mode_id") + " " + c.get("factor") + " "
				+ c.get("type") + " " + c.get("game_id"));
		assertTrue(c.getString("context").length() > 0);

		// sent once: a second 提交成绩 needs a new challenge
		click(mMain, "提交成绩");
		waitToast("还没有发起挑战");
		assertEquals(sent + 1, challenges().length());
	}

	@Test
	public void challengeHistoryOpensResults() throws Exception
	{
		openProfile();
		clickId(164);
		waitText("挑战历史记录 - 豆腐大作战");
		String[][] rows = {{"麻婆 向你发起挑战", "胜，你 9500 分，对方 9000 分",
				"恭喜你，轻松击败了麻婆的挑战，赢了他200乐豆"},
				{"臭豆腐 向你发起挑战", "负，你 7000 分，对方 8000 分", "很遗憾，你没有能够超越 臭豆腐 的分数"}};
		for (String[] row : rows)
		{
			// The row text's parent holds the result line, and that parent's parent is the
			// clickable row.
			View line = (View) waitText(row[0]).getParent();
			assertNotNull(find(line, TextView.class, row[1], -1));
			((View) line.getParent()).performClick();
			// The click starts ScoreActivity from Profile; building it from that intent shows the
			// outcome text for that challenge.
			Activity score = Robolectric.buildActivity(ScoreActivity.class,
					shadowOf(mProfile).getNextStartedActivity()).setup().get();
			assertNotNull(find(score.getWindow().getDecorView(), TextView.class, row[2], -1));
		}
	}

	/** Opens the leaderboard from Main's 排行榜 button. */
	private LeaderboardView openBoard() throws Exception
	{
		mMain = TestSupport.startMain();
		click(mMain, "排行榜");
		mProfile = Robolectric.buildActivity(Profile.class,
				shadowOf(mMain).getNextStartedActivity()).setup().get();
		return (LeaderboardView) top();
	}

	/**
	 * Finds the TextView with exactly this text anywhere in the activity's window, clicks it, then
	 * idles so the test continues only after that.
	 */
	private static void click(Activity activity, String text)
	{
		find(activity.getWindow().getDecorView(), TextView.class, text, -1).performClick();
		idle();
	}

	private static JSONArray challenges() throws Exception
	{
		return StubServer.get().state().getJSONObject("leaderboard").getJSONArray("challenges");
	}
}
