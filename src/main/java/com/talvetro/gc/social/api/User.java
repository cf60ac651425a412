/*
 * Plain holder for one followed user's name, screen name and avatar URL.
 */
package com.talvetro.gc.social.api;

/**
 * 微博用户
 */
public class User
{
	public String user_name;
	public String user_srceen_name;
	public String user_image_url;
}
