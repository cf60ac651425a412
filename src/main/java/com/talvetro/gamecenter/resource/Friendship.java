/*
 * Wraps the follow and unfollow endpoints: each method POSTs the player id through ResourceCall
 * and passes success or the failure reason to its callback. createFriendship parses the answer
 * into the followed Player.
 */
package com.talvetro.gamecenter.resource;

import com.talvetro.gc.request.UpdateRequest;

import org.json.JSONObject;

/**
 * Following and unfollowing other players.
 */
public class Friendship
{
	public interface CreateFriendshipCallback
	{
		void onSuccess(Player player);

		void onFail(String reason);
	}

	public interface DestroyFriendshipCallback
	{
		void onSuccess();

		void onFail(String reason);
	}

	/**
	 * source names where the follow came from ("1" is face-to-face); null sends none. The answer
	 * is the followed player.
	 */
	public static void createFriendship(String playerId, String source,
			final CreateFriendshipCallback callback)
	{
		new ResourceCall("POST", "friendships/create", ResourceCall.form("id", playerId,
				"source", source))
		{
			@Override
			public void onSuccess(Object result)
			{
				callback.onSuccess(UpdateRequest.parse((JSONObject) result, Player.class));
			}

			@Override
			public void onFail(String reason)
			{
				callback.onFail(reason);
			}
		}.makeRequest();
	}

	public static void destoryFriendship(String playerId, final DestroyFriendshipCallback callback)
	{
		new ResourceCall("POST", "friendships/destroy", ResourceCall.form("id", playerId))
		{
			@Override
			public void onSuccess(Object result)
			{
				// The answer body is not read; success only means the call went through.
				callback.onSuccess();
			}

			@Override
			public void onFail(String reason)
			{
				callback.onFail(reason);
			}
		}.makeRequest();
	}
}
