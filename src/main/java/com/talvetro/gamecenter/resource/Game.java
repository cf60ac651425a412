/*
 * Data for the current game as the server returns it, including its leaderboards.
 */
package com.talvetro.gamecenter.resource;

import java.util.List;

/**
 * 当前游戏。
 */
public class Game
{
	public String id;
	public String name;
	public String icon_url;
	public List<Leaderboard> leaderboards;
}
