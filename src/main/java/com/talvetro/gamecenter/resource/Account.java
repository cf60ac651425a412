/*
 * Sends changes to the current player's account as ResourceCall POSTs and turns each JSON answer
 * into PlayerOptions for the callback. updateProfile passes the caller's map through unchanged,
 * while updateSecurity builds its own form. Both go through send, which fixes the method and the
 * parsing.
 */
package com.talvetro.gamecenter.resource;

import com.talvetro.gc.request.UpdateRequest;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Changes to the current player's account. Both calls answer the player and security as they
 * stand afterwards.
 */
public class Account
{
	public interface UpdateAccountCallback
	{
		void onSuccess(PlayerOptions options);

		void onFail(String reason);
	}

	/**
	 * Sends the given profile fields, for example "message" for the signature.
	 */
	public static void updateProfile(HashMap<String, String> profile, UpdateAccountCallback callback)
	{
		send("account/profile", profile, callback);
	}

	/**
	 * The current password confirms the change. A null email or cellphone and a negative
	 * question leave that part as it is.
	 */
	public static void updateSecurity(String password, String email, String cellphone,
			int question, UpdateAccountCallback callback)
	{
		HashMap<String, String> data = ResourceCall.form("password", password, "email", email,
				"cellphone", cellphone);
		// Question 0 is sent; only negative values leave it out, so -1 sends no question field.
		if (question >= 0)
		{
			data.put("question", String.valueOf(question));
		}
		send("account/security", data, callback);
	}

	private static void send(String path, HashMap<String, String> data,
			final UpdateAccountCallback callback)
	{
		new ResourceCall("POST", path, data)
		{
			@Override
			public void onSuccess(Object result)
			{
				// Both endpoints answer in the same shape, so one parser serves them.
				callback.onSuccess(UpdateRequest.parse((JSONObject) result, PlayerOptions.class));
			}

			@Override
			public void onFail(String reason)
			{
				callback.onFail(reason);
			}
		}.makeRequest();
	}
}
