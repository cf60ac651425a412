/*
 * Walks another player's profile from the friends tab: their friends list, following one of them,
 * their games, a challenge, and finally unfollowing them. The FriendTabView kept under id 17 is
 * taken before leaving, and after 取消关注 it must be back on top, listing the newly followed 臭豆腐 but
 * no longer 麻婆.
 */
package com.talvetro.gamecenter.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.talvetro.TestSupport;

import org.junit.Test;

public class OtherProfileTest extends DashboardTestBase
{
	@Test
	public void followUnfollowAndTheirFriendsGamesAndChallenge() throws Exception
	{
		openProfile();
		clickTab("朋友");
		clickRow("麻婆");
		assertTrue(top() instanceof ProfileView);
		waitText("来挑战吧");

		// their friends, then the profile of one the current player does not follow yet
		find(page(), View.class, null, 162).performClick();
		assertTrue(top() instanceof FriendsListView);
		// a footer tap before the first page is shown (its answer waits on the looper) does not
		// ask for it again
		Thread.sleep(500);
		clickFooter();
		waitText("麻婆的好友");
		LoadingListView list = find(page(), LoadingListView.class, null, -1);
		// Exactly two rows with loading finished shows that the early footer tap did not add a
		// second request for the same page.
		TestSupport.waitFor(() -> listed().size() == 2 && !list.isLoading());
		clickRow("臭豆腐");
		click("加关注");
		waitToast("您已经关注了臭豆腐");
		FriendTabView friends = (FriendTabView) mProfile.getViewStrategy().getView(17, FriendTabView.class);
		back();
		back();

		clickId(163);
		assertTrue(top() instanceof PlayRecordsListView);
		waitText("麻婆玩过的游戏");
		waitText("豆腐大作战");
		back();

		clickId(164);
		assertTrue(top() instanceof CreatePrivateChallenge);
		back();

		click("取消关注");
		waitToast("取消关注成功");
		assertTrue(top() == friends);
		assertTrue(listed().contains("臭豆腐"));
		assertFalse(listed().contains("麻婆"));
	}
}
