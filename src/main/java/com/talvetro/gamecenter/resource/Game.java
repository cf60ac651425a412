package com.talvetro.gamecenter.resource;

/**
 * 当前游戏。
 */
public class Game
{
	public String id;
	public String name;
	public String icon_url;
}
