/*
 * Groups the player and the security that an account update returns together.
 */
package com.talvetro.gamecenter.resource;

/**
 * The answer of an account update: the player and its security after the change.
 */
public class PlayerOptions
{
	public Player player;
	public Security security;
}
