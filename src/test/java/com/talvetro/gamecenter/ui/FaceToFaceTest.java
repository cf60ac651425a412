/*
 * Exercises the face-to-face page reached from the friends tab: declining and accepting suggested
 * players, the tool box that then holds the accepted player, and searching by preferences.
 * Accepting is checked in StubServer's state, where the first player's friends list must gain
 * "p3". The search helper flips to the preference page, fills it and confirms, so each call ends
 * with the result page showing before the next wait.
 */
package com.talvetro.gamecenter.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvetro.TestSupport;
import com.talvetro.tofu.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.StubServer;

public class FaceToFaceTest extends DashboardTestBase
{
	@Test
	public void searchFollowToolBoxAndPreferences() throws Exception
	{
		openProfile();
		clickTab("朋友");
		clickId(0x73);
		click("面对面");
		assertTrue(top() instanceof FaceToFaceView);
		waitText("麻婆");

		click("我没兴趣");
		waitText("臭豆腐");
		click("我有兴趣");
		waitToast("您已将臭豆腐加为好友");
		assertTrue(StubServer.get().state().getJSONObject("core").getJSONArray("players")
				.getJSONObject(0).getJSONArray("friends").toString().contains("p3"));
		// the tool box on top now holds the accepted player, while the next search goes on
		assertEquals("臭豆腐", find(page(), TextView.class, null, 52).getText().toString());
		clickId(12);
		assertTrue(top() instanceof CreatePrivateChallenge);
		back();
		clickId(13);
		assertTrue(top() instanceof ProfileView);
		waitText("臭豆腐");
		back();

		search("腐", "北京", 3, 1);
		waitText("腐竹");
		waitText("新手上路");

		search("没有这个人", "", 0, 0);
		// A search with no match is recognised by the view with id 23 disappearing, after which
		// the face image must show the no-user drawable.
		TestSupport.waitFor(() -> find(page(), View.class, null, 23) == null);
		ImageView face = find(page(), ImageView.class, null, 22);
		assertEquals(R.drawable.dgc_img_no_user, shadowOf(face.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void interestedBeforeTheFirstResultAcceptsNobody() throws Exception
	{
		openProfile();
		clickTab("朋友");
		clickId(0x73);
		// Holding the search route keeps the first result from arriving, so the 我有兴趣 tap happens
		// with no candidate; after release, the view with id 52 staying absent shows that nobody
		// was accepted.
		Runnable release = hold("api/players/search");
		click("面对面");
		click("我有兴趣");
		release.run();
		waitText("等级");
		assertNull(find(page(), TextView.class, null, 52));
	}

	/** Flips to the preference page, fills it (age and gender by their list index), confirms. */
	private void search(String name, String city, int age, int gender)
	{
		clickId(101);
		pass(1000);
		EditText nameEdit = find(page(), EditText.class, null, -1);
		assertTrue(nameEdit.getHint().toString().equals("用户名"));
		// The city field is taken as the third child of this field's parent, so the test depends
		// on that form's child order.
		nameEdit.setText(name);
		((EditText) ((ViewGroup) nameEdit.getParent()).getChildAt(2)).setText(city);
		clickId(71);
		// Age and gender are picked by their index in each dialog's list, not by label;
		// search("腐", "北京", 3, 1) picks the fourth age item and the second gender item.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(age);
		clickId(72);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(gender);
		clickId(73);
		pass(1000);
		assertTrue(find(page(), ImageView.class, null, 22) != null);
	}
}
