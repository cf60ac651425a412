/*
 * Runs under Robolectric with TestSupport.startMain, which brings up the app and StubServer, then
 * reads the stub's JSON state to see what the app sent. It checks three things. The channel id and
 * product list come from the app's resources and fall back to empty strings without them. Offline
 * GFan order ids are stored encrypted and dropped only after their callback answers OK. Malformed
 * OAuth answers reach each fail callback with RESOLVE_SERVER_RESPONSE_ERROR.
 */
package com.talvetro.gc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.talvetro.TestSupport;
import com.talvetro.gc.support.OfflineSupport.GFanPaymentSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SupportTest
{
	@Test
	public void channelAndProductsComeFromAssets() throws Exception
	{
		TestSupport.startMain();
		DGCInternal dgc = DGCInternal.getInstance();
		assertEquals("tofu-demo", dgc.getChannelIdentifier());
		// The login sends channel_id, which the stub keeps on the request token and moves into
		// sessions at access_token; the first session is read here.
		JSONObject session = StubServer.get().state().getJSONObject("core").getJSONObject("sessions");
		assertEquals("tofu-demo", session.getJSONObject(session.keys().next()).getString("channel"));
		assertEquals("10乐币\n50乐币\n100乐币", new ResourceLoader(dgc.getApplicationConext()).readProducts().trim());

		ResourceLoader none = new ResourceLoader(new ContextWrapper(dgc.getApplicationConext())
		{
			@Override
			public Resources getResources()
			{
				// System resources hold none of the app's entries, so both reads must give an
				// empty string rather than throw.
				return Resources.getSystem();
			}
		});
		assertEquals("", none.readChannelIdentifier());
		assertEquals("", none.readProducts());
	}

	@Test
	public void offlineOrdersStayEncryptedUntilTheServerSaysOk() throws Exception
	{
		TestSupport.startMain();
		Context app = DGCInternal.getInstance().getApplicationConext();
		final File file = app.getFileStreamPath("GFanPaymentSupport");
		GFanPaymentSupport.addOfflineSupport("gfan-1001");
		GFanPaymentSupport.addOfflineSupport("gfan-9999");
		// The raw file bytes lack the ids, so each line must be stored encrypted.
		assertFalse(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("gfan-"));
		assertTrue(orders(file).contains("gfan-1001") && orders(file).contains("gfan-9999"));

		GFanPaymentSupport.lauch();
		final JSONObject core = StubServer.get().state().getJSONObject("core");
		// gfan-1001 is in the stub's orders, so its callback answers OK and it leaves the file.
		// gfan-9999 is unknown, so it gets UNKNOWN ORDER. Waiting on unknown_callbacks proves its
		// callback was sent before the test checks that it stayed in the file.
		TestSupport.waitFor(() -> !orders(file).contains("gfan-1001")
				&& core.optJSONArray("unknown_callbacks").toString().contains("gfan-9999"));
		assertTrue(orders(file).contains("gfan-9999"));
		assertTrue(core.getJSONArray("orders").getJSONObject(0).getBoolean("confirmed"));
	}

	@Test
	public void malformedTokenAnswersReachTheFailCallbacks() throws Exception
	{
		TestSupport.startMain();
		StubServer server = StubServer.get();
		server.route("oauth/request_token", q -> "oauth_token=only");
		server.route("oauth/authenticate", q -> "no form here");
		server.route("oauth/access_token", q -> "oauth_token_secret=s");
		final List<String> fails = new ArrayList<String>();
		OAuthRequest request = new OAuthRequest(new OAuthRequest.OAuthDelegate()
		{
			public void onRetrieveRequestTokenSuccess(String t, String s) {}
			public void onRetrieveRequestTokenFail(String r) { fails.add("request " + r); }
			public void onRetrieveAccessTokenSuccess(String t, String s) {}
			public void onRetrieveAccessTokenFail(String r) { fails.add("access " + r); }
			public void onAuthorizeRequestTokenSuccess(String t, String v) {}
			public void onAuthorizeRequestTokenFail(String r) { fails.add("authorize " + r); }
		});
		// The routes replaced here would stay on the shared server, since start() only reseeds
		// state, hence the stop in finally.
		try
		{
			request.retrieveRequestToken();
			request.userLoginForAuthorizedRequestToken("t", null, null, 0);
			request.retrieveAccessToken("t", "s");
			TestSupport.waitFor(() -> fails.size() == 3);
		}
		finally
		{
			// the next start builds the server again with its own routes
			StubServer.stop();
		}
		String err = OAuthRequest.RESOLVE_SERVER_RESPONSE_ERROR;
		assertTrue(fails.containsAll(List.of("request " + err, "authorize " + err, "access " + err)));
	}

	/**
	 * Decrypts each line with the "supports" key and wraps checked exceptions so the waitFor
	 * lambdas can call it; a missing file fails the test.
	 */
	private static List<String> orders(File file)
	{
		List<String> ids = new ArrayList<String>();
		try
		{
			CryptUtils crypt = new CryptUtils("supports");
			for (String line : Files.readAllLines(file.toPath()))
			{
				ids.add(crypt.decrypt(line));
			}
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
		return ids;
	}
}
