/*
 * Creates a payment order with a POST to payments through UpdateRequest and hands the new order
 * back as a Payment, or a reason on failure.
 */
package com.talvetro.gamecenter.resource;

import com.talvetro.gc.request.UpdateRequest;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * A payment order on the game-center server. Its id is the order id that the GFan SDK carries and
 * that the offline support confirms later.
 */
public class Payment
{
	public String id;

	public interface PaymentCallback
	{
		void onSuccess(Payment payment);

		void onFail(String msg);
	}

	/**
	 * Creates an order of the given payment way (8 is GFan) for amount; sn and password are the
	 * card's and are left out when null.
	 */
	public static void create(final int way, final int quantity, final int amount, final String sn,
			final String password, final PaymentCallback cb)
	{
		new UpdateRequest()
		{
			@Override
			public String getPath()
			{
				return "payments";
			}

			@Override
			public String getMethod()
			{
				return "POST";
			}

			@Override
			public HashMap<String, String> getData()
			{
				// The map is built when the request asks for it, from the values captured in
				// create; way, quantity and amount are sent as integer text.
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("payment_way", String.valueOf(way));
				map.put("quantity", String.valueOf(quantity));
				map.put("amount", String.valueOf(amount));
				if (sn != null)
				{
					map.put("sn", sn);
				}
				if (password != null)
				{
					map.put("password", password);
				}
				return map;
			}

			@Override
			public void onSuccess(Object result)
			{
				if (result instanceof JSONObject)
				{
					cb.onSuccess(parse((JSONObject) result, Payment.class));
				}
				else
				{
					// An answer that is not a JSON object is reported as a failure with its text;
					// a null answer, for example, gives "bad answer: null".
					cb.onFail("bad answer: " + result);
				}
			}

			@Override
			public void onFail(String reason)
			{
				cb.onFail(reason);
			}
		}.makeRequest();
	}
}
