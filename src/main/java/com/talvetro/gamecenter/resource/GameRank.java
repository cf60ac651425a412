/*
 * Fetches one player's rank on one leaderboard for a time range with a GET to leaderboards/rank,
 * parses the answer into a GameRank and passes it to the callback.
 */
package com.talvetro.gamecenter.resource;

import com.talvetro.gc.request.UpdateRequest;

import org.json.JSONObject;

/**
 * A player's place on a leaderboard; highScore is null when the player has no score in the range.
 */
public class GameRank
{
	public int rank;
	public HighScore highScore;
	/** The range it was asked for, as getPlayerRank takes it. */
	public int range;

	public interface GetPlayerRankCallback
	{
		void onSuccess(GameRank rank);

		void onFail(String reason);
	}

	/**
	 * range is 1 for today, 2 for this week and 0 for all time.
	 */
	public static void getPlayerRank(String playerId, String leaderboardId, int range,
			final GetPlayerRankCallback callback)
	{
		new ResourceCall("GET", "leaderboards/rank", ResourceCall.form("player_id", playerId,
				"leaderboard_id", leaderboardId, "range", String.valueOf(range)))
		{
			@Override
			public void onSuccess(Object result)
			{
				GameRank rank = UpdateRequest.parse((JSONObject) result, GameRank.class);
				// Overwrites whatever range the parse set with the requested one, so the result
				// records the range that was asked for; for example, 2 for this week.
				rank.range = range;
				callback.onSuccess(rank);
			}

			@Override
			public void onFail(String reason)
			{
				callback.onFail(reason);
			}
		}.makeRequest();
	}
}
