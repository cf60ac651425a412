/*
 * Lists a game's challenge modes with one GET to challenges/modes and parses the array answer into
 * ChallengeMode objects for the callback. identifier lets the game match each mode to its own ways
 * of playing.
 */
package com.talvetro.gamecenter.resource;

import com.talvetro.gc.request.UpdateRequest;

import org.json.JSONArray;

import java.util.List;

/**
 * A way the game can be played as a challenge. identifier is the game's own name for it.
 */
public class ChallengeMode
{
	public String id;
	public String identifier;
	public String title;

	public interface ListModesCallback
	{
		void onSuccess(List<ChallengeMode> modes);

		void onFail(String reason);
	}

	public static void list(String gameId, final ListModesCallback callback)
	{
		new ResourceCall("GET", "challenges/modes", ResourceCall.form("game_id", gameId))
		{
			@Override
			public void onSuccess(Object result)
			{
				callback.onSuccess(UpdateRequest.parseList((JSONArray) result, ChallengeMode.class));
			}

			@Override
			public void onFail(String reason)
			{
				callback.onFail(reason);
			}
		}.makeRequest();
	}
}
