/*
 * Pairs an achievement with one player's progress on it, and loads every achievement of a game for
 * a player with a GET to achievements. The answer must be a JSON array; UpdateRequest.parseList
 * turns its elements into PlayerAchievement objects, and a failure passes the reason through
 * unchanged.
 */
package com.talvetro.gamecenter.resource;

import com.talvetro.gc.request.UpdateRequest;

import org.json.JSONArray;

import java.util.List;

/**
 * One player's progress on one achievement; a percentage of 1.0 means earned.
 */
public class PlayerAchievement
{
	public Achievement achievement;
	public float percentage;

	public interface ListPACallback
	{
		void onSuccess(List<PlayerAchievement> achievements);

		void onFail(String reason);
	}

	/**
	 * All achievements of the game, each with the player's progress.
	 */
	public static void listPA(String playerId, String gameId, final ListPACallback callback)
	{
		// A null playerId or gameId is dropped from the form by ResourceCall.form instead of being
		// sent.
		new ResourceCall("GET", "achievements", ResourceCall.form("player_id", playerId,
				"game_id", gameId))
		{
			@Override
			public void onSuccess(Object result)
			{
				callback.onSuccess(UpdateRequest.parseList((JSONArray) result,
						PlayerAchievement.class));
			}

			@Override
			public void onFail(String reason)
			{
				callback.onFail(reason);
			}
		}.makeRequest();
	}
}
