/*
 * purchaseVirtualLedou gathers the subclass hook values and the way set through setPaymentWay into
 * a form, then POSTs it to payments/ledou through UpdateRequest. It passes the JSON answer to one
 * delegate method, checked in order: a url wins over a status. Any other answer, including one
 * that is not a JSON object, counts as a failure. The delegate is fixed at construction.
 */
package com.talvetro.gamecenter.payment;

import com.talvetro.gamecenter.resource.Payment;
import com.talvetro.gc.request.UpdateRequest;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Buys virtual 乐豆 with a recharge card (ways 3, 4 and 5) or through alipay (6). The caller supplies
 * the method, amounts, card number and password through the hooks; the server's answer goes to the
 * delegate: alipay answers the URL of its pay page, a card is charged or fails.
 */
public abstract class VirtualLedouPaymentAPI
{
	public interface VirtualLedouDelegate
	{
		void onServerResponse(String url);

		void onVirtualCreditChargeFailed(String msg);

		void onVirtualCreditCharged(Payment payment);
	}

	private final VirtualLedouDelegate mLedouDelegate;
	/**
	 * Stays -1 until setPaymentWay is called and is then sent as "-1", so set the way before
	 * purchasing.
	 */
	private int mPaymentWay = -1;

	public VirtualLedouPaymentAPI(VirtualLedouDelegate delegate)
	{
		mLedouDelegate = delegate;
	}

	protected abstract String getPaymentMethod();

	protected abstract float getWapMoney();

	protected abstract float getCardValue();

	protected abstract String getSN();

	protected abstract String getPassword();

	public void setPaymentWay(int way)
	{
		mPaymentWay = way;
	}

	public void purchaseVirtualLedou(final int actualValue)
	{
		final HashMap<String, String> map = new HashMap<String, String>();
		map.put("payment_method", getPaymentMethod());
		map.put("payment_way", String.valueOf(mPaymentWay));
		map.put("actual_value", String.valueOf(actualValue));
		// Floats print with a decimal point; for example, a card value of 50 is sent as "50.0".
		map.put("card_value", String.valueOf(getCardValue()));
		map.put("wap_money", String.valueOf(getWapMoney()));
		// getSN and getPassword are each called twice, once for the test and once for the value,
		// so they should return the same result both times.
		if (getSN() != null)
		{
			map.put("sn", getSN());
		}
		if (getPassword() != null)
		{
			map.put("password", getPassword());
		}
		new UpdateRequest()
		{
			@Override
			public String getPath()
			{
				return "payments/ledou";
			}

			@Override
			public String getMethod()
			{
				return "POST";
			}

			@Override
			public HashMap<String, String> getData()
			{
				return map;
			}

			@Override
			public void onSuccess(Object result)
			{
				// An answer that is not an object becomes an empty object, which has neither url
				// nor status and so falls to the failure branch with "未知的回应".
				JSONObject o = result instanceof JSONObject ? (JSONObject) result : new JSONObject();
				if (o.has("url"))
				{
					mLedouDelegate.onServerResponse(o.optString("url"));
				}
				else if ("paid".equals(o.optString("status")))
				{
					// A "paid" status means the same object is parsed as the resulting Payment.
					mLedouDelegate.onVirtualCreditCharged(parse(o, Payment.class));
				}
				else
				{
					// The server's message is used when present; otherwise the fallback text is
					// used.
					mLedouDelegate.onVirtualCreditChargeFailed(o.optString("message", "未知的回应"));
				}
			}

			@Override
			public void onFail(String reason)
			{
				mLedouDelegate.onVirtualCreditChargeFailed(reason);
			}
		}.makeRequest();
	}
}
