/*
 * Callbacks from the SDK into the game: first the login result, then for a challenge
 * onChallengeCreate to collect the game's data and onChallengeStart to return it with the chosen
 * opponent.
 */
package com.talvetro.gamecenter;

import com.talvetro.gamecenter.resource.Player;

import java.util.HashMap;

/**
 * 游戏实现的回调。All methods run on the main thread.
 */
public interface DGCDelegate
{
	/**
	 * Login finished: the current player, game and settings are loaded.
	 */
	void onLoginSuccess(Player player);

	/**
	 * MainActivity shows reason directly in its status line.
	 */
	void onLoginFail(String reason);

	/**
	 * The game may return context for a new challenge in the mode, or null.
	 */
	HashMap<String, String> onChallengeCreate(String modeId);

	/**
	 * The player chose whom to challenge; the game starts playing. data is what onChallengeCreate
	 * returned.
	 */
	void onChallengeStart(String modeId, Contender target, HashMap<String, String> data);
}
