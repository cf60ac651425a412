/*
 * Lists a leaderboard's best scores for one time range. The three public methods each fix a range
 * code and share list, which sends a GET to leaderboards/scores and parses the array answer into
 * HighScore objects.
 */
package com.talvetro.gamecenter.resource;

import com.talvetro.gc.request.UpdateRequest;

import org.json.JSONArray;

import java.util.List;

/**
 * One player's best score on a leaderboard; rank_at_all is its place in the list it came with.
 */
public class HighScore
{
	public Player player;
	public int score;
	public int rank_at_all;

	public interface ListRankCallback
	{
		void onSuccess(List<HighScore> scores);

		void onFail(String reason);
	}

	public static void listDayRank(String leaderboardId, ListRankCallback callback)
	{
		list(leaderboardId, 1, callback);
	}

	public static void listWeekRank(String leaderboardId, ListRankCallback callback)
	{
		list(leaderboardId, 2, callback);
	}

	public static void listAllRank(String leaderboardId, ListRankCallback callback)
	{
		list(leaderboardId, 0, callback);
	}

	/**
	 * range is 1 for today, 2 for this week and 0 for all time, as in GameRank.getPlayerRank.
	 */
	private static void list(String leaderboardId, int range, final ListRankCallback callback)
	{
		// The range is sent as text, so listWeekRank sends "2".
		new ResourceCall("GET", "leaderboards/scores", ResourceCall.form("leaderboard_id",
				leaderboardId, "range", String.valueOf(range)))
		{
			@Override
			public void onSuccess(Object result)
			{
				callback.onSuccess(UpdateRequest.parseList((JSONArray) result, HighScore.class));
			}

			@Override
			public void onFail(String reason)
			{
				callback.onFail(reason);
			}
		}.makeRequest();
	}
}
