/*
 * Static entry point for analytics reporting: each public method forwards its arguments unchanged
 * to the same-named method of SkyNetAgentWapper, which is package-private and so is reachable only
 * through this class from outside the package. No state is kept here, and getAgentVersion is the
 * only method that returns a value, passing back the wrapper's result.
 */
package com.talvetro.analysis;

import android.content.Context;

import java.util.Map;

/**
 * 调用{@link SkyNetAgentWapper}的公用方法
 * */
public class SkyNetAgent{
	
	/**
	 * Starts only the Flurry session; the SkyNet session is started separately by onStartSession,
	 * so a caller that reports to both services calls both methods.
	 */
	public static void onStartFlurrySession(Context context, String apiKey) {
		SkyNetAgentWapper.onStartFlurrySession(context, apiKey);
	}
	
	public static void onStartSession(Context context, String apiKey) {
		SkyNetAgentWapper.onStartSession(context, apiKey);
	}
	
	/**
	 * Unlike the two start methods, this one ends the session in both Flurry and SkyNet.
	 */
	public static void onEndSession(Context context) {
		SkyNetAgentWapper.onEndSession(context);
	}
	
	public static void setContinueSessionMillis(long sessionContinueMillis) {
		SkyNetAgentWapper.setContinueSessionMillis(sessionContinueMillis);
	}
	
	public static void setReportLocation(boolean reportLocation) {
		SkyNetAgentWapper.setReportLocation(reportLocation);
	}
	
	public static void setCaptureUncaughtExceptions(boolean captureExceptions) {
		SkyNetAgentWapper.setCaptureUncaughtExceptions(captureExceptions);
	}
	
	public static void logEvent(String eventName) {
		SkyNetAgentWapper.logEvent(eventName);
	}
	
	public static void logEvent(String eventName, boolean timed) {
		SkyNetAgentWapper.logEvent(eventName, timed);
	}
	
	public static void logEvent(String eventName,
			Map<String, Object> parameters) {
		SkyNetAgentWapper.logEvent(eventName, parameters);
	}

	public static void logEvent(String eventName,
			Map<String, Object> parameters, boolean timed) {
		SkyNetAgentWapper.logEvent(eventName, parameters, timed);
	}
	
	public static void endTimedEvent(String eventName) {
		SkyNetAgentWapper.endTimedEvent(eventName);
	}
	
	public static void onError(String errorId, String message, String errorClass) {
		SkyNetAgentWapper.onError(errorId, message, errorClass);
	}
	
	/**
	 * Only SkyNet receives the page id. The Flurry page view is called with no arguments.
	 */
	public static void onPageView(String pageId) {
		SkyNetAgentWapper.onPageView(pageId);
	}
	
	/**
	 * Purchases, like setCategory and getAgentVersion, are handled only by SkyNet, and Flurry
	 * never sees them.
	 */
	public static void onPurchased(String items, float totalPrice) {
		SkyNetAgentWapper.onPurchased(items, totalPrice);
	}
	
	public static void onPurchased(String items, float totalPrice, String category) {
		SkyNetAgentWapper.onPurchased(items, totalPrice, category);
	}
	
	public static void setCategory(String category, String level) {
		SkyNetAgentWapper.setCategory(category, level);
	}
	
	public static void setLogEnabled(boolean enableLog) {
		SkyNetAgentWapper.setLogEnabled(enableLog);
	}
	
	public static void setUseHttps(boolean useHttps) {
		SkyNetAgentWapper.setUseHttps(useHttps);
	}
	
	public static void setUserId(String userID) {
		SkyNetAgentWapper.setUserId(userID);
	}
	
	public static void setAge(int age) {
		SkyNetAgentWapper.setAge(age);
	}
	
	/**
	 * Kept as a byte to match the wrapper, which looks up Flurry's setGender by the exact
	 * primitive type byte.class.
	 */
	public static void setGender(byte gender) {
		SkyNetAgentWapper.setGender(gender);
	}

    /**
     * 获取Agent的版本号
     * @return Agent版本号
     */
	public static String getAgentVersion() {
		return SkyNetAgentWapper.getAgentVersion();
	}
}
