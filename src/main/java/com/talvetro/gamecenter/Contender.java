/*
 * The opponent handed to DGCDelegate.onChallengeStart; its player may be null.
 */
package com.talvetro.gamecenter;

import com.talvetro.gamecenter.resource.Player;

/**
 * 挑战的对手。
 */
public class Contender
{
	public Player player;
}
