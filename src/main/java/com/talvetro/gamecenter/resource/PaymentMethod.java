/*
 * Fetches the available payment methods with a request to payment_methods carrying no data, parses
 * the array answer into PaymentMethod objects and hands them to the callback as an array.
 */
package com.talvetro.gamecenter.resource;

import com.talvetro.gc.request.UpdateRequest;

import org.json.JSONArray;

import java.util.HashMap;
import java.util.List;

/**
 * 支付方式：identifier 如 alipay、gfan；listValues 是显示的金额，actualValues 是同一位置实际收取的金额。
 */
public class PaymentMethod
{
	public String identifier;
	public String name;
	public String iconUrl;
	public int[] listValues;
	public int[] actualValues;

	public interface ListCallback
	{
		void onSuccess(PaymentMethod[] methods);

		void onFail(String reason);
	}

	public static void list(final ListCallback cb)
	{
		new UpdateRequest()
		{
			@Override
			public String getPath()
			{
				return "payment_methods";
			}

			@Override
			public HashMap<String, String> getData()
			{
				return null;
			}

			@Override
			public void onSuccess(Object result)
			{
				List<PaymentMethod> list = UpdateRequest.parseList((JSONArray) result,
						PaymentMethod.class);
				// The array is sized to the list, so an empty answer gives an empty array rather
				// than null.
				cb.onSuccess(list.toArray(new PaymentMethod[list.size()]));
			}

			@Override
			public void onFail(String reason)
			{
				cb.onFail(reason);
			}
		}.makeRequest();
	}
}
