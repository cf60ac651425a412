package com.talvetro.gamecenter.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Gallery;
import android.widget.TextView;

import com.talvetro.TestSupport;
import com.talvetro.gc.DGCInternal;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.StubServer;

public class ChallengeCreateTest extends DashboardTestBase
{
	@Test
	public void createChallengeUpToTheDelegate() throws Exception
	{
		openProfile();
		clickTab("朋友");
		clickRow("麻婆");

		// a server without desks: a mode alone is not enough
		JSONObject factor = StubServer.get().state().getJSONObject("dashboard").getJSONObject("factor");
		JSONArray desks = factor.getJSONArray("factors");
		factor.put("factors", new JSONArray());
		clickId(164);
		Gallery gallery = find(page(), Gallery.class, null, -1);
		TestSupport.waitFor(() -> gallery.getAdapter() != null);
		click("建立挑战");
		waitToast("请选择模式");
		chooseMode();
		click("建立挑战");
		waitToast("未选择桌子");
		back();

		factor.put("factors", desks);
		clickId(164);
		Gallery desksGallery = find(page(), Gallery.class, null, -1);
		TestSupport.waitFor(() -> desksGallery.getAdapter() != null);
		assertEquals(4, desksGallery.getAdapter().getCount());
		chooseMode();
		desksGallery.setSelection(3);
		click("建立挑战");
		waitToast("不能进入高级桌，可能是因为乐豆不够或者等级太低");

		desksGallery.setSelection(1);
		click("建立挑战");
		DGCInternal.CreateMode mode = DGCInternal.getInstance().getCreateMode();
		assertEquals("m1", mode.modeId);
		assertEquals(2, mode.factor);
		assertEquals("ps", mode.type);
		assertEquals("p2", mode.targetId);
		assertTrue(mode.context != null);
		assertEquals("挑战 麻婆 中", find(mMain.getWindow().getDecorView(), TextView.class, "挑战", -1)
				.getText().toString());
		assertTrue(mProfile.isFinishing());
	}

	/** Opens the mode picker once the modes are in, and picks 经典模式. */
	private void chooseMode()
	{
		click("选择模式");
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitText("经典模式");
	}
}
