/*
 * Data for one achievement, with static helpers that pick its icon: getLockedIconUrl before it is
 * earned and getUnlockedIconUrl after.
 */
package com.talvetro.gamecenter.resource;

/**
 * One achievement of a game.
 */
public class Achievement
{
	public String title;
	/**
	 * When true, pre_earned_desc is what a player sees until the achievement is earned.
	 */
	public boolean is_hidden;
	/** Shown for a hidden achievement until it is earned. */
	public String pre_earned_desc;
	/** The description of the achievement. */
	public String earned_sec;
	public int points;
	/** The coloured icon of an earned achievement. */
	public String icon_url;
	/** The grey icon of an achievement not yet earned. */
	public String grey_icon_url;

	/**
	 * The icon of an achievement not yet earned: ProfileView asks for it below 100 percent.
	 */
	public static String getLockedIconUrl(Achievement achievement)
	{
		return achievement.grey_icon_url;
	}

	/**
	 * The icon of an earned achievement: ProfileView asks for it at 100 percent.
	 */
	public static String getUnlockedIconUrl(Achievement achievement)
	{
		return achievement.icon_url;
	}
}
