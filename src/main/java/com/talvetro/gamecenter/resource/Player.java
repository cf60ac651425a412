package com.talvetro.gamecenter.resource;

import com.talvetro.gc.request.UpdateRequest;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 玩家。Fields are filled from the server's JSON by name; two players are equal when their ids are.
 */
public class Player implements Serializable
{
	private static final long serialVersionUID = 1L;

	public String id;
	public String nickname;
	public String avatarUrl;
	public int level;
	public int points;
	public String message;
	public boolean isFriend;
	public boolean isSinaBinded;

	public interface GetPlayerCallback
	{
		void onSuccess(Player player);

		void onFail(String reason);
	}

	/**
	 * Fetches the player the access token belongs to.
	 */
	public static void getCurrentPlayer(final GetPlayerCallback cb)
	{
		new UpdateRequest()
		{
			@Override
			public String getPath()
			{
				return "players/current";
			}

			@Override
			public HashMap<String, String> getData()
			{
				return null;
			}

			@Override
			public void onSuccess(Object result)
			{
				cb.onSuccess(UpdateRequest.parse((JSONObject) result, Player.class));
			}

			@Override
			public void onFail(String reason)
			{
				cb.onFail(reason);
			}
		}.makeRequest();
	}

	@Override
	public boolean equals(Object o)
	{
		if (id == null)
		{
			return this == o;
		}
		return o instanceof Player && id.equals(((Player) o).id);
	}

	@Override
	public int hashCode()
	{
		return id == null ? System.identityHashCode(this) : id.hashCode();
	}
}
