package com.talvetro.gamecenter.resource;

import com.talvetro.gc.request.UpdateRequest;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A challenge between two players: the contender sent it with a score and a stake, and the
 * contestant answers with a score (-1 until then).
 */
public class Challenge implements Serializable
{
	private static final long serialVersionUID = 1L;

	public Player contender;
	public Player contestant;
	public int contenderScore;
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
				callback.onSuccess(UpdateRequest.parse((JSONObject) result, ChallengeFactor.class));
			}

			@Override
			public void onFail(String reason)
			{
				callback.onFail(reason);
			}
		}.makeRequest();
	}
}
