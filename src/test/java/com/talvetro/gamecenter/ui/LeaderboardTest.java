package com.talvetro.gamecenter.ui;

import static com.talvetro.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talvetro.TestSupport;
import com.talvetro.gamecenter.resource.HighScore;
import com.talvetro.gamecenter.resource.Leaderboard;
import com.talvetro.gamecenter.resource.Player;
import com.talvetro.tofu.Main;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

/**
 * Issue 5: the leaderboard, 提交成绩 for a started challenge, and the challenge history.
 */
@RunWith(RobolectricTestRunner.class)
public class LeaderboardTest
{
	@Test
	public void leaderboardTabsEmptyAndFailed() throws Exception
	{
		Main main = TestSupport.startMain();
		find(main.getWindow().getDecorView(), "排行榜").performClick();
		Profile profile = Robolectric.buildActivity(Profile.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		LeaderboardView board = (LeaderboardView) profile.getViewStrategy().getCurrentView();
		View page = board.getContentView();
		assertNotNull(find(page, "豆腐大作战 最高分"));

		// today, this week, all time: each tab its own list and the player's own rank
		String[][] tabs = {{"麻婆", "2", "8600"}, {"臭豆腐", "3", "8600"}, {"豆腐小子", "1", "15000"}};
		for (int tab = 0; tab < 3; tab++)
		{
			String[] want = tabs[tab];
			if (tab > 0)
			{
				page.findViewById(16 + tab).performClick();
			}
			ListView list = (ListView) page.findViewById(35);
			waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1
					&& ((HighScore) list.getAdapter().getItem(0)).player.nickname.equals(want[0])
					&& board.mPlayerRank.getText().toString().equals(want[1]));
			assertEquals(want[2], board.mPlayerScore.getText().toString());
			assertEquals("豆腐小子", board.mPlayerNickname.getText().toString());
			assertEquals(View.VISIBLE, page.findViewById(36).getVisibility());
		}

		// a leaderboard without scores, and one the stand-in does not know
		String[][] others = {{"lb2", "该排行榜今天还没有记录"}, {"lb9", "无法获取今天的排行榜信息"}};
		for (String[] other : others)
		{
			Leaderboard lb = new Leaderboard();
			lb.id = other[0];
			lb.title = "另一个";
			new LeaderboardView(profile, lb).bringSelfToFront();
			View shown = profile.getViewStrategy().getCurrentView().getContentView();
			waitFor(() -> find(shown, other[1]) != null
					&& shown.findViewById(36).getVisibility() == View.GONE);
		}
	}

	@Test
	public void submitScoreOfStartedChallenge() throws Exception
	{
		Main main = TestSupport.startMain();
		View screen = main.getWindow().getDecorView();
		int sent = challenges().length();

		// the challenge is started from the dashboard: mode, then the first desk
		Profile profile = Robolectric.buildActivity(Profile.class).setup().get();
		Player target = new Player();
		target.id = "p2";
		target.nickname = "麻婆";
		CreatePrivateChallenge create = new CreatePrivateChallenge(profile, target);
		create.bringSelfToFront();
		waitFor(() -> create.mGalleryAdapter != null);
		create.getContentView().findViewById(73).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		create.getContentView().findViewById(71).performClick();
		assertTrue(profile.isFinishing());
		assertNotNull(find(screen, "挑战 麻婆 中"));

		// no score typed: nothing is sent
		find(screen, "提交成绩").performClick();
		waitFor(() -> "请输入成绩".equals(ShadowToast.getTextOfLatestToast()));
		((EditText) find(screen, EditText.class)).setText("5000");
		find(screen, "提交成绩").performClick();
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Activity score = Robolectric.buildActivity(ScoreActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		assertNotNull(find(score.getWindow().getDecorView(),
				"你以5000分向 麻婆 发出了战书，请静心等待对方应战吧"));

		assertEquals(sent + 1, challenges().length());
		JSONObject c = challenges().getJSONObject(sent);
		assertEquals("p1 p2 5000 m1 1 ps g1", c.get("contender") + " " + c.get("contestant") + " "
				+ c.get("contenderScore") + " " + c.get("mode_id") + " " + c.get("factor") + " "
				+ c.get("type") + " " + c.get("game_id"));
		assertTrue(c.getString("context").length() > 0);

		// sent once: a second 提交成绩 needs a new challenge
		find(screen, "提交成绩").performClick();
		waitFor(() -> "还没有发起挑战".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(sent + 1, challenges().length());
	}

	@Test
	public void challengeHistoryOpensResults() throws Exception
	{
		TestSupport.startMain();
		Profile profile = Robolectric.buildActivity(Profile.class).setup().get();
		profile.getViewStrategy().getCurrentView().getContentView().findViewById(164).performClick();
		View page = profile.getViewStrategy().getCurrentView().getContentView();
		assertNotNull(find(page, "挑战历史记录 - 豆腐大作战"));
		waitFor(() -> find(page, "臭豆腐 向你发起挑战") != null);

		String[][] rows = {{"麻婆 向你发起挑战", "胜，你 9500 分，对方 9000 分",
				"恭喜你，轻松击败了麻婆的挑战，赢了他200乐豆"},
				{"臭豆腐 向你发起挑战", "负，你 7000 分，对方 8000 分", "很遗憾，你没有能够超越 臭豆腐 的分数"}};
		for (String[] row : rows)
		{
			View line = find(page, row[0]);
			assertNotNull(find((View) line.getParent(), row[1]));
			((View) line.getParent().getParent()).performClick();
			Activity score = Robolectric.buildActivity(ScoreActivity.class,
					shadowOf(profile).getNextStartedActivity()).setup().get();
			assertNotNull(find(score.getWindow().getDecorView(), row[2]));
		}
	}

	private static JSONArray challenges() throws Exception
	{
		return StubServer.get().state().getJSONObject("leaderboard").getJSONArray("challenges");
	}

	/** The first view whose text contains text, in tree order. */
	private static View find(View v, String text)
	{
		return find(v, v2 -> v2 instanceof TextView && v2.getVisibility() == View.VISIBLE
				&& ((TextView) v2).getText().toString().contains(text));
	}

	private static View find(View v, Class<?> type)
	{
		return find(v, type::isInstance);
	}

	private static View find(View v, java.util.function.Predicate<View> match)
	{
		if (match.test(v))
		{
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
		{
			View found = find(((ViewGroup) v).getChildAt(i), match);
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}
}
