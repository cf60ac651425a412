/*
 * Static helpers: load fills one shared Properties from an asset on the first call, getSetting and
 * getBaseUrl read it, and getDensity reads the display scale. load and getSetting both lock the
 * class, so a read made during the first load waits for it to finish.
 */
package com.talvetro.gc;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The SDK's settings, read once from assets/dgc.properties, and the screen density.
 */
public class Configuration
{
	private static Properties sSettings;

	public static float getDensity(Context context)
	{
		return context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Reads assets/dgc.properties on the first call; a missing file leaves every setting empty.
	 */
	public static synchronized void load(Context context)
	{
		if (sSettings != null)
		{
			return;
		}
		// Assigned before reading, so a failed read still counts as loaded and later calls do not
		// try again.
		sSettings = new Properties();
		try
		{
			InputStream in = context.getAssets().open("dgc.properties");
			sSettings.load(in);
			in.close();
		}
		catch (IOException e)
		{
			LogUtil.e("Configuration", "no dgc.properties: " + e);
		}
	}

	/**
	 * Returns the setting, or null when it is not set or load has not run yet.
	 */
	public static synchronized String getSetting(String key)
	{
		return sSettings == null ? null : sSettings.getProperty(key);
	}

	/**
	 * The base URL for a request's url identifier: 2 is the OAuth server, anything else the API.
	 */
	public static String getBaseUrl(int identifier)
	{
		// Before load has run, both keys give null.
		return getSetting(identifier == 2 ? "oauth_url" : "api_url");
	}
}
