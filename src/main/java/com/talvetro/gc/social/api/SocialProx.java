/*
 * Declares the callback types shared by the social proxies, and posting a message, the one
 * operation every proxy must offer. Each callback has a success method and a failure method that
 * carries a reason string.
 */
package com.talvetro.gc.social.api;

import java.util.List;

/**
 * 社交网络接口；callbacks run on the main thread.
 */
public abstract class SocialProx
{
	public interface GetFriendIdsCallback
	{
		void onSuccess(List<String> ids);

		void onFail(String msg);
	}

	public interface GetFriendsCallback
	{
		/**
		 * users may be empty when the page is past the end.
		 */
		void onSuccess(List<User> users);

		void onFail(String msg);
	}

	public interface PostMessageCallback
	{
		void onSuccess();

		void onFail(String msg);
	}

	/**
	 * cb may be null when the caller does not need the result.
	 */
	public abstract void postMessage(String message, PostMessageCallback cb);
}
