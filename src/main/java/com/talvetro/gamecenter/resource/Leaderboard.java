/*
 * Data for one leaderboard; its id is what GameRank and HighScore requests send as leaderboard_id.
 */
package com.talvetro.gamecenter.resource;

/**
 * 排行榜：一个游戏可以有多个，按 id 取分数和名次。
 */
public class Leaderboard
{
	public String id;
	public String title;
}
