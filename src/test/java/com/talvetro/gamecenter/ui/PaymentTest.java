/*
 * Drives the recharge page that Main's 充值 button opens, one payment way per test: card recharge,
 * the web pay page, the PaymentsActivity screen, and resyncing the method list. openPayment builds
 * Profile from Main's started intent and keeps its decor view in mPage; select then picks a method
 * by its index in DevSettingsSynchronizer's list. Orders are read from StubServer's payment state,
 * pending ids from the encrypted file the app keeps, and outcomes from PaymentView's log. unpaid
 * resets both paid switches after every test so one test's paid state cannot carry into the next.
 */
package com.talvetro.gamecenter.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.TextView;

import com.gfan.sdk.payment.PaymentInfo;
import com.gfan.sdk.payment.PaymentsActivity;
import com.talvetro.TestSupport;
import com.talvetro.gamecenter.resource.PaymentMethod;
import com.talvetro.gc.CryptUtils;
import com.talvetro.gc.DGCInternal;
import com.talvetro.gc.DevSettingsSynchronizer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stub.StubServer;

/**
 * 充值 from Main's button: Profile with command 9 shows PaymentView alone.
 */
public class PaymentTest extends DashboardTestBase
{
	/**
	 * The Profile window's decor view, searched by every lookup; set anew by each openPayment.
	 */
	private View mPage;

	@After
	public void unpaid()
	{
		// Both switches are set through static calls, so without this reset a paid test would make
		// the next test's orders succeed.
		PaymentsActivity.setPaidForTest(false);
		StubServer.setPaid(false);
	}

	@Test
	public void cardRechargeChecksTheCardAndFailsWhileUnpaid() throws Exception
	{
		openPayment("yeepay_yidong");
		EditText sn = find(mPage, EditText.class, null, 13);
		EditText pwd = find(mPage, EditText.class, null, 14);
		View confirm = find(mPage, TextView.class, "确认充值", -1);
		// Four digits fail the length check; the next number has 17 characters but a '-', so it
		// fails only the digits check, and the later success shows 17 and 18 characters are
		// accepted.
		sn.setText("1234");
		pwd.setText("123456789012345678");
		confirm.performClick();
		waitToast("充值失败，卡号或者密码的位数不正确，请输入正确的卡号和密码");
		sn.setText("1234567890123456-");
		confirm.performClick();
		waitToast("充值失败，卡号和密码只能是数字");
		// Neither rejected attempt may create an order.
		assertEquals(0, orders().length());

		sn.setText("12345678901234567");
		confirm.performClick();
		// The confirm button is hidden while the order is in flight and shown again when it ends,
		// which is how the wait knows the attempt is over.
		assertEquals(View.GONE, confirm.getVisibility());
		TestSupport.waitFor(() -> confirm.getVisibility() == View.VISIBLE);
		// The first order is P1001; it keeps the card number and stays unpaid, the failure is
		// logged, and both fields are cleared.
		JSONObject order = orders().getJSONObject("P1001");
		assertEquals("12345678901234567", order.getString("sn"));
		assertEquals(3, order.getInt("way"));
		assertEquals("unpaid", order.getString("status"));
		assertTrue(logged("充值失败，充值卡扣款失败，未到账"));
		assertTrue(sn.getText().length() == 0 && pwd.getText().length() == 0);

		// a charge the billing has paid reaches the charged callback
		StubServer.setPaid(true);
		// With the server paying, the same card completes, and Profile finishes shortly after the
		// success is logged.
		sn.setText("12345678901234567");
		pwd.setText("123456789012345678");
		confirm.performClick();
		TestSupport.waitFor(() -> logged("充值成功，感谢您的使用"));
		pass(150);
		assertTrue(mProfile.isFinishing());
	}

	@Test
	public void alipayOpensTheStandInsPayPage() throws Exception
	{
		openPayment("alipay");
		// Confirming with the alipay method must put a WebView on the page loading the pay page
		// for the new order.
		find(mPage, TextView.class, "确认充值", -1).performClick();
		TestSupport.waitFor(() -> find(mPage, WebView.class, null, -1) != null);
		String url = shadowOf(find(mPage, WebView.class, null, -1)).getLastLoadedUrl();
		assertEquals("http://127.0.0.1:18765/alipay/pay?order_id=P1001", url);

		// back leaves the page for the payment form
		mProfile.onBackPressed();
		assertNull(find(mPage, WebView.class, null, -1));
		assertFalse(mProfile.isFinishing());
	}

	@Test
	public void gfanOrderIsKeptAndConfirmedOnlyWhenPaid() throws Exception
	{
		openPayment("gfan");
		find(mPage, TextView.class, "确认充值", -1).performClick();
		// the list also holds Main's start of Profile (request code -1): wait for the GFan screen's
		TestSupport.waitFor(() -> shadowOf(mProfile).peekNextStartedActivityForResult() != null
				&& shadowOf(mProfile).peekNextStartedActivityForResult().requestCode == 101);
		// The payment info travels in the intent as a serializable extra, and its order must
		// already exist on the server before any pay.
		Intent intent = shadowOf(mProfile).getNextStartedActivityForResult().intent;
		String order = ((PaymentInfo) intent.getSerializableExtra("com.mappn.sdk.paymentinfo")).getOrderId();
		assertTrue(orders().has(order));

		// A cancelled result shows 支付未完成 and never records the order as pending.
		assertEquals(Activity.RESULT_CANCELED, pay(intent));
		waitToast("支付未完成");
		assertFalse(pending().contains(order));

		// With both the payment screen and the server paid, the order is first kept in the pending
		// file and removed once the server confirms it, ending in status "confirmed".
		PaymentsActivity.setPaidForTest(true);
		StubServer.setPaid(true);
		assertEquals(Activity.RESULT_OK, pay(intent));
		assertTrue(pending().contains(order));
		TestSupport.waitFor(() -> !pending().contains(order));
		assertEquals("confirmed", orders().getJSONObject(order).getString("status"));
	}

	@Test
	public void unsyncedMethodsAreLoadedByTheResyncDialog() throws Exception
	{
		// Main is started before the list is cleared, so openPayment reuses it and the page sees
		// the cleared method list.
		mMain = TestSupport.startMain();
		// as if the sync at login had failed
		DevSettingsSynchronizer.getInstance().setPaymentMethods(null);
		openPayment(null);
		Gallery gallery = find(mPage, Gallery.class, null, -1);
		// Without methods the gallery has no adapter; confirming fails and offers a resync dialog.
		assertNull(gallery.getAdapter());
		find(mPage, TextView.class, "确认充值", -1).performClick();
		waitToast("充值失败，选择支付方式");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("当前可用支付列表同步失败，要重新同步吗？", shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Accepting the resync must fill the gallery with five methods and mark them synced.
		TestSupport.waitFor(() -> gallery.getAdapter() != null && gallery.getAdapter().getCount() == 5);
		assertTrue(DevSettingsSynchronizer.getInstance().isPaymentMethodsSynced());

		// the alipay amounts came with them
		select("alipay");
		find(mPage, TextView.class, "确认充值", -1).performClick();
		TestSupport.waitFor(() -> find(mPage, WebView.class, null, -1) != null);
	}

	/** Opens the payment page from Main's 充值 button and picks the method, when one is given. */
	private void openPayment(String identifier) throws Exception
	{
		// A Main already started by the test is reused; otherwise a new one is started here.
		if (mMain == null)
		{
			mMain = TestSupport.startMain();
		}
		find(mMain.getWindow().getDecorView(), Button.class, "充值", -1).performClick();
		mProfile = Robolectric.buildActivity(Profile.class, shadowOf(mMain).getNextStartedActivity())
				.setup().get();
		mPage = mProfile.getWindow().getDecorView();
		if (identifier != null)
		{
			select(identifier);
		}
	}

	private void select(String identifier)
	{
		// Sets the gallery selection to each index whose identifier matches, so with duplicates
		// the last wins and with no match the selection is left unchanged.
		PaymentMethod[] methods = DevSettingsSynchronizer.getInstance().getPaymentMethods();
		for (int i = 0; i < methods.length; i++)
		{
			if (methods[i].identifier.equals(identifier))
			{
				find(mPage, Gallery.class, null, -1).setSelection(i);
			}
		}
		pass(100);
	}

	/** Shows the order in the GFan stand-in, taps 支付 and hands its answer to Profile. */
	private int pay(Intent intent)
	{
		// Builds the payment screen from the same intent Profile started, taps 支付, and hands the
		// resulting code and data to Profile through receiveResult as if that screen had returned;
		// the code is returned for asserting.
		PaymentsActivity pay = Robolectric.buildActivity(PaymentsActivity.class, intent).setup().get();
		View screen = pay.getWindow().getDecorView();
		assertNotNull(find(screen, TextView.class, "乐币\n10乐币（可用于购买等值10元的道具）\n价格：10", -1));
		find(screen, Button.class, "支付", -1).performClick();
		shadowOf(mProfile).receiveResult(intent, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
		return shadowOf(pay).getResultCode();
	}

	private static JSONObject orders() throws Exception
	{
		return StubServer.get().state().getJSONObject("payment").getJSONObject("orders");
	}

	/** The order ids OfflineSupport keeps on disk. */
	private static List<String> pending()
	{
		List<String> ids = new ArrayList<String>();
		// Each line of the file is one encrypted order id; a missing file means no pending orders,
		// and any read or decrypt failure fails the test.
		File file = DGCInternal.getInstance().getApplicationConext().getFileStreamPath("GFanPaymentSupport");
		try
		{
			for (String line : file.exists() ? Files.readAllLines(file.toPath()) : new ArrayList<String>())
			{
				ids.add(new CryptUtils("supports").decrypt(line));
			}
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
		return ids;
	}

	private static boolean logged(String message)
	{
		// True when any PaymentView log entry equals the message exactly.
		return ShadowLog.getLogsForTag("PaymentView").stream().anyMatch(l -> message.equals(l.msg));
	}
}
