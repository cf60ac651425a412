/*
 * Holds one public url field and has no behaviour of its own.
 */
package com.talvetro.gamecenter.resource;

/**
 * 游戏的更新信息；url 是下载地址，可能为空。
 */
public class UpdateInfo
{
	public String url;
}
