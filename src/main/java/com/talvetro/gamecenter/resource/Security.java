/*
 * Holds the account's bound phone; copySecurity takes over another instance's phone and does
 * nothing when that instance is null.
 */
package com.talvetro.gamecenter.resource;

/**
 * 账号安全信息：绑定的手机号码。
 */
public class Security
{
	public String phone;

	public void copySecurity(Security other)
	{
		if (other != null)
		{
			phone = other.phone;
		}
	}
}
