/*
 * Models a player record and sends the player-related API calls. getCurrentPlayer and searchPlayer
 * are static, while listFriends and listFollowers act on this player's id through listPage. Each
 * builds an anonymous request and sends it with makeRequest. On success, the JSON object is
 * converted with UpdateRequest.parse into a Player or a FriendsOrFollowers page and handed to the
 * caller's callback; on failure the reason is passed through unchanged. equals and hashCode both
 * follow id, so players parsed from different responses match in sets and maps when their ids are
 * equal.
 */
package com.talvetro.gamecenter.resource;

import com.talvetro.gc.request.UpdateRequest;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

/**
 * 玩家。Fields are filled from the server's JSON by name; two players are equal when their ids are.
 */
public class Player implements Serializable
{
	/**
	 * Fixed so that serialized Player objects keep the same stream class id while the fields stay
	 * compatible.
	 */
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
		// Uses UpdateRequest directly and does not override getMethod, so the HTTP method is
		// UpdateRequest's default, unlike ResourceCall, which fixes it; getData returns null
		// rather than an empty form.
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
				// The answer must be a JSON object; any other shape makes this cast throw inside
				// onSuccess, before the caller's callback is reached.
				cb.onSuccess(UpdateRequest.parse((JSONObject) result, Player.class));
			}

			@Override
			public void onFail(String reason)
			{
				cb.onFail(reason);
			}
		}.makeRequest();
	}

	// ---- friends, followers, search and large avatar ----

	/**
	 * One page of a friend or follower list; next_cursor is -1 on the last page.
	 */
	public static class FriendsOrFollowers
	{
		public int next_cursor;
		public List<Player> playerList;
	}

	public interface ListFriendsOrFollowersCallback
	{
		void onSuccess(FriendsOrFollowers result);

		void onFail(String reason);
	}

	/**
	 * The players this player follows. A null cursor asks for the first page, a null count for
	 * the server's page size.
	 */
	public void listFriends(String cursor, String count, ListFriendsOrFollowersCallback cb)
	{
		listPage("players/friends", cursor, count, cb);
	}

	/**
	 * The players who follow this player, paged like listFriends.
	 */
	public void listFollowers(String cursor, String count, ListFriendsOrFollowersCallback cb)
	{
		listPage("players/followers", cursor, count, cb);
	}

	/**
	 * ResourceCall.form drops null values, so a null cursor or count is left out of the request
	 * rather than sent as text; for example listFriends(null, "20", cb) sends only id and
	 * count=20, and a null id is dropped as well.
	 */
	private void listPage(String path, String cursor, String count,
			final ListFriendsOrFollowersCallback cb)
	{
		new ResourceCall("GET", path, ResourceCall.form("id", id, "cursor", cursor, "count", count))
		{
			@Override
			public void onSuccess(Object result)
			{
				cb.onSuccess(UpdateRequest.parse((JSONObject) result, FriendsOrFollowers.class));
			}

			@Override
			public void onFail(String reason)
			{
				cb.onFail(reason);
			}
		}.makeRequest();
	}

	/**
	 * One player matching the keys (null name, city or age and gender -1 match any; age is
	 * "min-max"). When none matches, the player has a null id.
	 */
	public static void searchPlayer(String name, String city, String age, int gender,
			final GetPlayerCallback cb)
	{
		// gender is always sent, because String.valueOf never yields null; -1 goes out as "-1",
		// while null name, city or age are left out.
		new ResourceCall("GET", "players/search", ResourceCall.form("name", name, "city", city,
				"age", age, "gender", String.valueOf(gender)))
		{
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

	/**
	 * The avatar in its large size, or null without an avatar.
	 */
	public static String getLargeAvatarUrl(Player player)
	{
		// Both null and an empty string count as having no avatar.
		if (player.avatarUrl == null || player.avatarUrl.length() == 0)
		{
			return null;
		}
		return player.avatarUrl + (player.avatarUrl.indexOf('?') < 0 ? "?" : "&") + "size=large";
	}

	// ---- end of dashboard members ----

	@Override
	public boolean equals(Object o)
	{
		// Without an id, a player equals only itself; this matches hashCode, which then uses the
		// identity hash.
		if (id == null)
		{
			return this == o;
		}
		return o instanceof Player && id.equals(((Player) o).id);
	}

	@Override
	public int hashCode()
	{
		// Equal ids give equal hashes, which keeps hashing consistent with equals; players without
		// an id fall back to identity.
		return id == null ? System.identityHashCode(this) : id.hashCode();
	}
}
