/*
 * Checks login through Main against StubServer. A normal device login shows the nickname in the
 * status line. Logout clears the player and removes the session on the server. A blocked device
 * makes the login fail, and the server's message appears in the status line.
 */
package com.talvetro.dgc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;

import com.talvetro.TestSupport;
import com.talvetro.gamecenter.ui.Profile;
import com.talvetro.gc.DGCInternal;
import com.talvetro.tofu.Main;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest
{
	@Test
	public void mainLogsInWithTheDeviceAndShowsTheNickname() throws Exception
	{
		Main main = TestSupport.startMain();
		assertEquals("已登录：豆腐小子", main.mStatusText.getText().toString());
		assertEquals("p1", DGCInternal.getInstance().getCurrentPlayer().id);
		assertEquals("豆腐大作战", DGCInternal.getInstance().getCurrentGame().name);
	}

	@Test
	public void logoutEndsTheSessionOnTheServer() throws Exception
	{
		Main main = TestSupport.startMain();
		// Held by reference, so waitFor below sees the server remove the entry when it happens.
		final JSONObject sessions = StubServer.get().state().getJSONObject("core").getJSONObject("sessions");
		assertEquals(1, sessions.length());
		// Finds the logout button by its text rather than by its position.
		for (int i = 0; i < main.mButtons.getChildCount(); i++)
		{
			Button b = (Button) main.mButtons.getChildAt(i);
			if ("注销".contentEquals(b.getText()))
			{
				b.performClick();
			}
		}
		assertEquals("已注销", main.mStatusText.getText().toString());
		assertNull(DGCInternal.getInstance().getCurrentPlayer());
		// The server-side session goes away asynchronously, while the local player was cleared at
		// once.
		TestSupport.waitFor(() -> sessions.length() == 0);

		// the dashboard needs a player: it tells the user and closes, Main stays
		main.mButtons.getChildAt(0).performClick();
		// Main only asks for Profile to start; the test builds Profile from the recorded intent.
		Profile profile = Robolectric.buildActivity(Profile.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		TestSupport.waitFor(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(profile.isFinishing());
	}

	@Test
	public void aRefusedLoginShowsOnTheStatusLine() throws Exception
	{
		// start returns the freshly seeded server, and its state is changed before Main exists so
		// that the first login is already refused.
		JSONObject core = StubServer.start().state().getJSONObject("core");
		// Puts the first seeded device id into blocked_devices.
		core.getJSONArray("blocked_devices").put(core.getJSONObject("devices").keys().next());
		final Main main = Robolectric.buildActivity(Main.class).setup().get();
		TestSupport.waitFor(() -> main.mStatusText.getText().toString().startsWith("登录失败"));
		assertTrue(main.mStatusText.getText().toString().contains("该设备已被停用"));
	}
}
