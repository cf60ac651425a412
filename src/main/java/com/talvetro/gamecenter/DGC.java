/*
 * Static front of the game-center SDK that forwards each call to the DGCInternal singleton. Games
 * call initialize once, setCurrentActivity on every resume, and requestLogout to end the login.
 * The private constructor allows no instances.
 */
package com.talvetro.gamecenter;

import android.app.Activity;

import com.talvetro.gc.DGCInternal;

/**
 * 游戏中心SDK的入口
 */
public final class DGC
{
	private DGC()
	{
	}

	/**
	 * Starts the SDK from the game's first activity and logs in with the device; the delegate
	 * hears the result.
	 */
	public static void initialize(Activity activity, DGCDelegate delegate)
	{
		DGCInternal.getInstance().initialize(activity, delegate);
	}

	/**
	 * Each activity that shows SDK dialogs or toasts calls this from onResume.
	 */
	public static void setCurrentActivity(Activity activity)
	{
		DGCInternal.getInstance().setCurrentActivity(activity);
	}

	public static void requestLogout()
	{
		DGCInternal.getInstance().requestLogout();
	}
}
