/*
 * Checks the current player's own profile: name, signature, level and growth value, the game's
 * achievements, the signature dialog and the gift button. The new signature is checked in three
 * places, the page, DGCInternal's current player and the first player in StubServer's state, so a
 * save that only updated the view would fail.
 */
package com.talvetro.gamecenter.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvetro.gc.DGCInternal;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.StubServer;

public class OwnProfileTest extends DashboardTestBase
{
	@Test
	public void ownProfileShowsPlayerAchievementsAndSignature() throws Exception
	{
		openProfile();
		assertTrue(top() instanceof ProfileView);
		for (String text : new String[] {"豆腐小子", "今天也要加油！", "等级 7", "成长值 1280"})
		{
			waitText(text);
		}
		TextView head = waitText("在豆腐大作战中的勋章(2/4)");

		// the third achievement is hidden and not yet earned: its detail row keeps it back
		ViewGroup rows = (ViewGroup) ((ViewGroup) head.getParent().getParent()).getChildAt(1);
		((ViewGroup) rows.getChildAt(0)).getChildAt(2).performClick();
		// The achievement rows are the second child of the header's grandparent; the tapped view
		// is the third child of the first row, and its detail must show the hidden achievement's
		// name and notice.
		assertEquals("《隐藏的豆腐》", waitText("《").getText().toString());
		waitText("隐藏勋章，获得后揭晓");

		clickId(3);
		assertTrue(top() instanceof MoreAchievementsView);
		waitText("《豆腐大师》");
		waitText("单局得分超过一万");
		back();

		// the talk button opens the signature dialog
		find(page(), ImageView.class, null, 160).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(171)).setText("豆腐要趁热吃");
		// Setting the text and clicking the view with id 173 must send the signature, close the
		// dialog and show 更新签名成功.
		dialog.findViewById(173).performClick();
		waitToast("更新签名成功");
		assertFalse(dialog.isShowing());
		waitText("豆腐要趁热吃");
		assertEquals("豆腐要趁热吃", DGCInternal.getInstance().getCurrentPlayer().message);
		assertEquals("豆腐要趁热吃", StubServer.get().state().getJSONObject("core")
				.getJSONArray("players").getJSONObject(0).getString("message"));

		// The view with id 177 opens a dialog showing only 礼物功能即将开放, which 确定 must dismiss.
		clickId(177);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertNotNull(find(dialog.getWindow().getDecorView(), TextView.class, "礼物功能即将开放", -1));
		find(dialog.getWindow().getDecorView(), TextView.class, "确定", -1).performClick();
		assertFalse(dialog.isShowing());
	}
}
