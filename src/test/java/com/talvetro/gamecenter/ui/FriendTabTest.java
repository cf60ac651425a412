/*
 * Checks the friends tab's paged lists. Following shows three players, one footer tap loads a
 * fourth, and a further tap adds nothing because the last page is reached. Followers page from
 * three to five names, a row opens that player's profile, and id 0x73 opens the invite page.
 */
package com.talvetro.gamecenter.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talvetro.TestSupport;

import org.junit.Test;

import java.util.Arrays;

public class FriendTabTest extends DashboardTestBase
{
	@Test
	public void followingAndFollowersPageAndOpenProfilesAndInvite() throws Exception
	{
		openProfile();
		clickTab("朋友");
		assertTrue(top() instanceof FriendTabView);
		TestSupport.waitFor(() -> listed().size() == 3);
		assertEquals(Arrays.asList("麻婆", "豆花", "豆浆"), listed());
		clickFooter();
		TestSupport.waitFor(() -> listed().size() == 4);
		assertEquals("腐竹", listed().get(3));
		// the last page is reached: the footer only shows loading for a moment
		clickFooter();
		pass(300);
		assertEquals(4, listed().size());

		click("我的粉丝");
		TestSupport.waitFor(() -> listed().size() == 3);
		clickFooter();
		TestSupport.waitFor(() -> listed().size() == 5);
		assertEquals(Arrays.asList("麻婆", "豆花", "豆浆", "千张", "油豆腐"), listed());

		clickRow("千张");
		assertTrue(top() instanceof ProfileView);
		waitText("求挑战");
		waitText("加关注");
		back();

		clickId(0x73);
		assertTrue(top() instanceof InviteFriendsView);
		waitText("面对面");
	}
}
