package com.talvetro.gc;

import android.util.Log;

public class LogUtil
{
	public static void e(String tag, String msg)
	{
		Log.e(tag, String.valueOf(msg));
	}
}
