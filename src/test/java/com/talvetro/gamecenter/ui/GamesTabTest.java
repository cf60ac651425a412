package com.talvetro.gamecenter.ui;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GamesTabTest extends DashboardTestBase
{
	@Test
	public void gamesTabListsTheGamesThePlayerPlayed() throws Exception
	{
		openProfile();
		clickTab("游戏");
		assertTrue(top() instanceof PlayRecordsListView);
		waitText("我玩过的游戏");
		waitText("豆腐大作战");
		waitText("豆腐消消乐");
		waitText("最近游戏 2026-12-01");
	}
}
