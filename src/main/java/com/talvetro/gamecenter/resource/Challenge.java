/*
 * Models a challenge and its desk factors, and wraps the challenge endpoints.
 * listAvailableFactors, create and list each send one ResourceCall and parse the JSON answer into
 * these classes through UpdateRequest. A caller lists factors to pick a desk, creates the
 * challenge, then lists challenges to follow its state. Implementing Serializable lets a Challenge
 * travel in an Intent or Bundle, which also requires its Player fields to be serializable.
 */
package com.talvetro.gamecenter.resource;

import com.talvetro.gc.request.UpdateRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.List;

/**
 * A challenge between two players: the contender sent it with a score and a stake, and the
 * contestant answers with a score (-1 until then).
 */
public class Challenge implements Serializable
{
	/**
	 * Kept fixed so that serialized challenges stay readable while the fields are unchanged.
	 */
	private static final long serialVersionUID = 1L;

	public Player contender;
	public Player contestant;
	public int contenderScore;
	/**
	 * -1 means the contestant has not answered yet; 0 is a real score.
	 */
	public int contestantScore = -1;
	public boolean isClosed;
	/** 1 when the contender won. */
	public int isContenderWon;
	public int stake;

	/**
	 * The desks a challenge can be set on. Each factor is a decimal integer; the current player
	 * may use the desks whose factor lies in [min_factor, max_factor], and a desk costs at least
	 * factor * base. zone_names and zone_levels go by the same index as factors.
	 */
	public static class ChallengeFactor
	{
		/**
		 * The factors are strings, so each is parsed as an integer before being compared with
		 * min_factor and max_factor. For example, with factors "1", "2", "5", min 1, max 2 and
		 * base 100, desks 1 and 2 are usable at a cost of at least 100 and 200, and desk 5 is not.
		 */
		public String[] factors;
		public int base;
		public int max_factor;
		public int min_factor;
		public String[] zone_names;
		public String[] zone_levels;
	}

	public interface ListFactorsCB
	{
		void onSuccess(ChallengeFactor factor);

		void onFail(String reason);
	}

	public static void listAvailableFactors(final ListFactorsCB callback)
	{
		new ResourceCall("GET", "challenges/factors", null)
		{
			@Override
			public void onSuccess(Object result)
			{
				// The answer is a single object, parsed whole into a ChallengeFactor.
				callback.onSuccess(UpdateRequest.parse((JSONObject) result, ChallengeFactor.class));
			}

			@Override
			public void onFail(String reason)
			{
				callback.onFail(reason);
			}
		}.makeRequest();
	}

	// ---- creating and listing challenges ----

	public interface CreateChallengeCallback
	{
		void onSuccess(Challenge challenge);

		void onFail(String reason);
	}

	public interface ListChallengesCallback
	{
		void onSuccess(List<Challenge> challenges);

		void onFail(String reason);
	}

	/**
	 * Sends a challenge to the target with the contender's score, on the mode and desk factor that
	 * CreatePrivateChallenge chose; context is the game's base64 context or null. The answer is the
	 * new, still open challenge.
	 */
	public static void create(String modeId, int factor, String type, String targetId,
			String context, String gameId, String score, final CreateChallengeCallback callback)
	{
		// factor is sent as decimal text, so 5 goes as "5"; score is passed on as the string the
		// game holds.
		new ResourceCall("POST", "challenges", ResourceCall.form("mode_id", modeId, "factor",
				String.valueOf(factor), "type", type, "target_id", targetId, "context", context,
				"game_id", gameId, "score", score))
		{
			@Override
			public void onSuccess(Object result)
			{
				callback.onSuccess(UpdateRequest.parse((JSONObject) result, Challenge.class));
			}

			@Override
			public void onFail(String reason)
			{
				callback.onFail(reason);
			}
		}.makeRequest();
	}

	/**
	 * The current player's challenges in the game, sent and received, newest first.
	 */
	public static void list(String gameId, final ListChallengesCallback callback)
	{
		new ResourceCall("GET", "challenges", ResourceCall.form("game_id", gameId))
		{
			@Override
			public void onSuccess(Object result)
			{
				// The answer is cast to a JSONArray with one element per challenge.
				callback.onSuccess(UpdateRequest.parseList((JSONArray) result, Challenge.class));
			}

			@Override
			public void onFail(String reason)
			{
				callback.onFail(reason);
			}
		}.makeRequest();
	}

	// ---- end of creating and listing challenges ----
}
