/*
 * Lists the games a player has played with a GET to play_records and parses the array answer into
 * PlayRecord objects for the callback.
 */
package com.talvetro.gamecenter.resource;

import com.talvetro.gc.request.UpdateRequest;

import org.json.JSONArray;

import java.util.List;

/**
 * A game a player has played, with the time of the last play.
 */
public class PlayRecord
{
	public Game game;
	/**
	 * Kept as the server's text; it is not parsed into a date here.
	 */
	public String played_at;

	public interface ListRecordsCallback
	{
		void onSuccess(List<PlayRecord> records);

		void onFail(String reason);
	}

	public static void list(String playerId, final ListRecordsCallback callback)
	{
		new ResourceCall("GET", "play_records", ResourceCall.form("player_id", playerId))
		{
			@Override
			public void onSuccess(Object result)
			{
				callback.onSuccess(UpdateRequest.parseList((JSONArray) result, PlayRecord.class));
			}

			@Override
			public void onFail(String reason)
			{
				callback.onFail(reason);
			}
		}.makeRequest();
	}
}
