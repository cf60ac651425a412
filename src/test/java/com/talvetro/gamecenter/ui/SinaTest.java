/*
 * Covers the Sina login, friend invitation, the register page and sharing, reached from Main and
 * from the dashboard. The class runs without DashboardTestBase, so it carries its own find, click
 * and page helpers. startUnbound starts StubServer, maps the device to player p3, who has no Sina
 * account, and waits for Main's login; openSinaRow then walks Profile to the Sina row. Effects are
 * checked in StubServer's state, where sina() reads one user's statuses and following list. Tests
 * that leave a changed route in place stop the server at the end, since the next start builds it
 * again.
 */
package com.talvetro.gamecenter.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talvetro.TestSupport;
import com.talvetro.gc.Configuration;
import com.talvetro.gc.DGCInternal;
import com.talvetro.gc.PopupDialog;
import com.talvetro.tofu.Main;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SinaTest
{
	@Test
	public void findFriendsViaSinaBindsThenInvites() throws Exception
	{
		Main main = startUnbound();
		Profile profile = openSinaRow(main);

		// After the row click the latest dialog is the login; a wrong password must keep it open
		// with an error toast.
		SinaWeiboLoginDialog login = (SinaWeiboLoginDialog) ShadowDialog.getLatestDialog();
		logIn(login, "wrong");
		TestSupport.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("用户名或密码错误"));
		assertTrue(login.isShowing());
		logIn(login, "tofu123");
		// A correct login closes the dialog, binds the current player and moves Profile on to
		// SinaFriendListView.
		TestSupport.waitFor(() -> profile.getViewStrategy().getCurrentView() instanceof SinaFriendListView);
		assertFalse(login.isShowing());
		assertTrue(DGCInternal.getInstance().getCurrentPlayer().isSinaBinded);

		// the first commit's steps after a Sina login: follow, share, import
		JSONObject s3 = sina("s3");
		// p3 is the third player in the state; once bound its sina_id is s3 and its imported
		// friends are ["p2"].
		JSONObject p3 = StubServer.get().state().getJSONObject("core").getJSONArray("players").getJSONObject(2);
		TestSupport.waitFor(() -> s3.optJSONArray("statuses").length() == 1 && p3.has("friends")
				&& s3.optJSONArray("following").toString().contains("s9"));
		assertEquals("s3", p3.getString("sina_id"));
		assertEquals("[\"p2\"]", p3.getJSONArray("friends").toString());

		// 20 friends with the header and footer; the footer brings the second page
		ListView list = find(page(profile), ListView.class, null, -1);
		// 22 rows are 20 friends plus header and footer; position 21 is the footer, which loads
		// the next page, after which position 21 is a friend row that asks for confirmation before
		// posting the invitation.
		TestSupport.waitFor(() -> list.getCount() == 22);
		list.performItemClick(null, 21, 0);
		TestSupport.waitFor(() -> list.getCount() > 22);
		list.performItemClick(null, 21, 0);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> s3.optJSONArray("statuses").length() == 2);
		String invitation = s3.getJSONArray("statuses").getJSONObject(1).getString("text");
		// The invitation status must mention that friend by name together with the game tag.
		assertTrue(invitation, invitation.contains("@douyou29，赶快加入我的队伍，感受#豆腐大作战#"));
		TestSupport.waitFor(() -> "恭喜您，邀请好友成功".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aPageLoadedAfterAFailedFirstPageInvites() throws Exception
	{
		Main main = TestSupport.startMain();
		boolean[] down = new boolean[1];
		// Only the first page (start "-1") fails with 500; every other page answers with the
		// single user douyou9.
		StubServer.get().route("sina/statuses/friends", q -> {
			if ("-1".equals(q.param("start")))
			{
				down[0] = true;
				throw new StubServer.Fail(500, "down");
			}
			return new JSONObject().put("users", new JSONArray().put(new JSONObject().put("name", "douyou9")));
		});
		try
		{
			Profile profile = openSinaRow(main);
			ListView list = find(page(profile), ListView.class, null, -1);
			// Each pass of the next wait clicks the footer again; the list reaches 3 rows, header,
			// douyou9 and footer, only once a later page has arrived.
			TestSupport.waitFor(() -> down[0]);
			// the footer asks again until its page is in
			TestSupport.waitFor(() -> list.performItemClick(null, list.getCount() - 1, 0) && list.getCount() == 3);
			// Position 1 is douyou9, the only friend row; inviting from a page loaded after the
			// failed first page must still succeed.
			list.performItemClick(null, 1, 0);
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			TestSupport.waitFor(() -> "恭喜您，邀请好友成功".equals(ShadowToast.getTextOfLatestToast()));
		}
		finally
		{
			// the next start builds the server again with its own routes
			StubServer.stop();
		}
	}

	@Test
	public void theRegisterPageOpensFromTheLoginDialog() throws Exception
	{
		Main main = startUnbound();
		click(main.getWindow().getDecorView(), "分享到微博", -1);
		Dialog login = ShadowDialog.getLatestDialog();
		// The register link closes the login dialog and opens a PopupDialog whose WebView loads
		// the configured sina_url followed by "register".
		click(login.getWindow().getDecorView(), "新浪微博账号註冊", -1);
		assertFalse(login.isShowing());

		Dialog popup = ShadowDialog.getLatestDialog();
		assertTrue(popup instanceof PopupDialog && popup.isShowing());
		WebView web = find(popup.getWindow().getDecorView(), WebView.class, null, -1);
		String url = shadowOf(web).getLastLoadedUrl();
		assertEquals(Configuration.getSetting("sina_url") + "register", url);
	}

	@Test
	public void shareSendsTheDialogsText() throws Exception
	{
		// unbound: Sina login first, then the share dialog
		Main main = startUnbound();
		// For an unbound player, 分享到微博 shows the login first; after login the share dialog
		// follows, its default message holding the game tag.
		click(main.getWindow().getDecorView(), "分享到微博", -1);
		logIn(ShadowDialog.getLatestDialog(), "tofu123");
		TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SinaPostMessageDialog);
		SinaPostMessageDialog share = (SinaPostMessageDialog) ShadowDialog.getLatestDialog();
		assertTrue(share.getMessage().contains("#豆腐大作战#"));
		share.setText("今天打到了第三关！");
		click(share.getWindow().getDecorView(), "发送新浪微博", -1);
		TestSupport.waitFor(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(share.isShowing());
		// The typed text, not the default message, must be what is posted as s3's status.
		assertTrue(sina("s3").getJSONArray("statuses").toString().contains("\"今天打到了第三关！\""));
	}

	@Test
	public void aBindWhosePlayerLoadFailsCanBeTriedAgain() throws Exception
	{
		Main main = startUnbound();
		click(main.getWindow().getDecorView(), "分享到微博", -1);
		SinaWeiboLoginDialog login = (SinaWeiboLoginDialog) ShadowDialog.getLatestDialog();
		StubServer.Route[] players = new StubServer.Route[1];
		// The handler puts back the route returned by route(), held in an array because a lambda
		// cannot read a local variable that is assigned afterwards, and then fails, so only the
		// first current-player request fails.
		players[0] = StubServer.get().route("api/players/current", q -> {
			StubServer.get().route("api/players/current", players[0]);
			throw new StubServer.Fail(503, "维护中");
		});
		// Reflection reads DGCInternal's private listener list so the test can check that a failed
		// login leaves its size unchanged.
		Field field = DGCInternal.class.getDeclaredField("mPlayerChangedListeners");
		field.setAccessible(true);
		List<?> listeners = (List<?>) field.get(DGCInternal.getInstance());
		int listening = listeners.size();
		logIn(login, "tofu123");
		TestSupport.waitFor(() -> "新浪微博登录失败：维护中".equals(ShadowToast.getTextOfLatestToast()));
		// the failed login leaves no player, like its cleared token, and no listener waiting
		assertTrue(login.isShowing() && find(login.getWindow().getDecorView(), View.class, null, 114).isClickable());
		// The login button, id 114 as logIn uses it, must still be clickable for another try.
		assertEquals(null, DGCInternal.getInstance().getCurrentPlayer());
		assertEquals(listening, listeners.size());

		logIn(login, "tofu123");
		TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SinaPostMessageDialog);
		assertTrue(DGCInternal.getInstance().getCurrentPlayer().isSinaBinded);
	}

	@Test
	public void closingTheDialogAfterAFailedBindClosesTheDashboard() throws Exception
	{
		Profile profile = openSinaRow(startUnbound());
		SinaWeiboLoginDialog login = (SinaWeiboLoginDialog) ShadowDialog.getLatestDialog();
		// This failure is permanent, so backing out of the login after it must finish Profile with
		// 请先登录; the server is stopped because the route stays in place.
		StubServer.get().route("api/players/current", q -> {
			throw new StubServer.Fail(503, "维护中");
		});
		try
		{
			logIn(login, "tofu123");
			TestSupport.waitFor(() -> "新浪微博登录失败：维护中".equals(ShadowToast.getTextOfLatestToast()));
			login.onBackPressed();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(profile.isFinishing());
			assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		}
		finally
		{
			StubServer.stop();
		}
	}

	/** From Main, 乐逗空间 → 朋友 → 邀请好友 → 社交网络 → the Sina row. */
	private static Profile openSinaRow(Main main)
	{
		// Each step clicks by text or id and idles the main looper, so the right page is current
		// when page(profile) is next read.
		click(main.getWindow().getDecorView(), "乐逗空间", -1);
		Profile profile = Robolectric.buildActivity(Profile.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
		profile.performTabClicked(17);
		click(page(profile), null, 0x73);
		click(page(profile), "社交网络", -1);
		click(page(profile), null, 1);
		return profile;
	}

	/** Main logged in as p3, a player without a Sina account. */
	private static Main startUnbound() throws Exception
	{
		// The first device entry is remapped to p3 before Main is built, so Main's login picks up
		// p3.
		JSONObject devices = StubServer.start().state().getJSONObject("core").getJSONObject("devices");
		devices.put(devices.keys().next(), "p3");
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		TestSupport.waitFor(() -> DGCInternal.getInstance().getCurrentPlayer() != null);
		assertFalse(DGCInternal.getInstance().getCurrentPlayer().isSinaBinded);
		return main;
	}

	private static void logIn(Dialog login, String password)
	{
		View root = login.getWindow().getDecorView();
		// The user name is always choudoufu; only the password varies between attempts.
		find(root, EditText.class, null, 0x31).setText("choudoufu");
		find(root, EditText.class, null, 0x32).setText(password);
		click(root, "登录", 114);
	}

	private static JSONObject sina(String id) throws Exception
	{
		JSONArray users = StubServer.get().state().getJSONObject("sina").getJSONArray("users");
		for (int i = 0; i < users.length(); i++)
		{
			if (users.getJSONObject(i).getString("id").equals(id))
			{
				return users.getJSONObject(i);
			}
		}
		return null;
	}

	private static View page(Profile profile)
	{
		// The content view of whatever view Profile's view strategy currently shows.
		return profile.getViewStrategy().getCurrentView().getContentView();
	}

	/** Clicks the view found, or the row holding it. */
	private static void click(View root, String text, int id)
	{
		// Climbs from the found view to the first ancestor with a click listener; a text inside a
		// row clicks the row.
		View v = find(root, View.class, text, id);
		while (!v.hasOnClickListeners())
		{
			v = (View) v.getParent();
		}
		v.performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** The first view of the type with the text (unless null) and id (unless -1), in tree order. */
	private static <T extends View> T find(View v, Class<T> type, String text, int id)
	{
		// Searches depth first, parent before children; a view matches when it is an instance of
		// type, id is -1 or equal, and text is null or equals a TextView's text exactly.
		// find(root, EditText.class, null, 0x31) returns the first EditText with that id, or null.
		if (type.isInstance(v) && (id == -1 || v.getId() == id)
				&& (text == null || v instanceof TextView && ((TextView) v).getText().toString().equals(text)))
		{
			return type.cast(v);
		}
		// The ViewGroup test sits in the loop condition, so leaf views skip the loop and fall
		// through to null.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
		{
			T found = find(((ViewGroup) v).getChildAt(i), type, text, id);
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}
}
