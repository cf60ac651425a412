/*
 * Fans each analytics call out to two back ends: Flurry, reached only by reflection on its class
 * name so the code has no compile-time dependency on the Flurry library, and SkyNet, reached
 * through the object returned by SkyNetInternal.getInstance(). Where both are notified, the Flurry
 * call always comes first and any reflection failure is swallowed, so SkyNet still receives the
 * call. Session start is split into separate Flurry and SkyNet methods, while purchases,
 * categories and the version query go to SkyNet alone.
 */
package com.talvetro.analysis;

import android.content.Context;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * 插件用于上报数据的包装类
 * */
class SkyNetAgentWapper {
	/**主要用于编译时判定是否需要调用flurry的开关*/
	private static final boolean USE_FLURRY = true;
	
	/**
	 * Looks up a public static method of FlurryAgent by exact name and parameter types and invokes
	 * it with the given arguments, returning nothing. A missing class, a missing overload, or an
	 * exception thrown inside Flurry (wrapped in InvocationTargetException) is caught and only
	 * printed, so callers cannot tell whether Flurry received the call.
	 */
	private static void invokeFlurryMethod(String methodName, Class<?>[] parameterTypes,
			Object[] params) {
		try {
			// The class and method are resolved again on every call, and nothing is cached.
			Class<?> flurryAgent = Class.forName("com.flurry.android.FlurryAgent");
			// 获取合适的方法
			Method method = flurryAgent.getMethod(methodName, parameterTypes);
			method.invoke(null, params); // since the method is static
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts only the SkyNet session; Flurry's session start is handled separately by
	 * onStartFlurrySession.
	 */
	static void onStartSession(Context context, String appKey) {
		SkyNetInternal.getInstance().onStartSession(context, appKey);
	}
	
	static void onStartFlurrySession(Context context, String appKey) {
		// USE_FLURRY is a compile-time constant, so setting it to false lets the compiler drop every
		// Flurry branch.
		if(USE_FLURRY)
		invokeFlurryMethod("onStartSession", new Class[] { Context.class,
				String.class }, new Object[] { context, appKey });
	}

	/**
	 * Flurry is notified first, then SkyNet. A Flurry failure never prevents the SkyNet call,
	 * because invokeFlurryMethod catches every exception.
	 */
	static void onEndSession(Context context) {
        if (USE_FLURRY) {
            invokeFlurryMethod("onEndSession", new Class[] { Context.class },
                    new Object[] { context });
        }

		SkyNetInternal.getInstance().onEndSession();
	}
	
	static void setContinueSessionMillis(long milliseconds) {
        if (USE_FLURRY) {
            // getMethod matches primitive parameters exactly, so long.class is required; the long
            // is boxed to a Long in the argument array and invoke unboxes it, so for example
            // 30000L becomes Long 30000 and reaches Flurry as 30000.
            invokeFlurryMethod("setContinueSessionMillis", new Class[] { long.class },
                    new Object[] { milliseconds });
        }

		SkyNetInternal.getInstance().setContinueSessionMillis(milliseconds);
	}
	
	static void setReportLocation(boolean reportLocation) {
        if (USE_FLURRY) {
            invokeFlurryMethod("setReportLocation", new Class[] { boolean.class },
                    new Object[] { reportLocation });
        }

		SkyNetInternal.getInstance().setReportLocation(reportLocation);
	}
	
	static void setCaptureUncaughtExceptions(boolean enabled) {
        if (USE_FLURRY) {
            invokeFlurryMethod("setCaptureUncaughtExceptions", new Class[] { boolean.class },
                    new Object[] { enabled });
        }

		SkyNetInternal.getInstance().setCaptureUncaughtExceptions(enabled);
	}
	
	static void logEvent(String eventId) {
        if (USE_FLURRY) {
            invokeFlurryMethod("logEvent", new Class[] { String.class },
                    new Object[] { eventId });
        }

		SkyNetInternal.getInstance().logEvent(eventId);
	}
	
	static void logEvent(String eventId, boolean timed) {
        if (USE_FLURRY) {
            invokeFlurryMethod("logEvent", new Class[] { String.class, boolean.class },
                    new Object[] { eventId, timed });
        }

		SkyNetInternal.getInstance().logEvent(eventId, timed);
	}
	
	static void logEvent(String eventId, Map<String, Object> parameters) {
        if (USE_FLURRY) {
            invokeFlurryMethod("logEvent", new Class[] { String.class, Map.class },
                    new Object[] { eventId, parameters });
        }

		SkyNetInternal.getInstance().logEvent(eventId, parameters);
	}
	
	static void logEvent(String eventId, Map<String, Object> parameters, boolean timed) {
        if (USE_FLURRY) {
            // The three-element type array selects the logEvent(String, Map, boolean) overload;
            // Map.class matches a parameter declared as Map, and any Map implementation the caller
            // supplies can be passed as the argument.
            invokeFlurryMethod("logEvent", new Class[] { String.class, Map.class, boolean.class },
                    new Object[] { eventId, parameters, timed });
        }

		SkyNetInternal.getInstance().logEvent(eventId, parameters, timed);
	}
	
	static void endTimedEvent(String eventId) {
        if (USE_FLURRY) {
            invokeFlurryMethod("endTimedEvent", new Class[] { String.class },
                    new Object[] { eventId });
        }

		SkyNetInternal.getInstance().endTimedEvent(eventId);
	}
	
	static void onError(String errorId, String message, String exceptionClass) {
        if (USE_FLURRY) {
            invokeFlurryMethod("onError", new Class[] { String.class, String.class, String.class },
                    new Object[] { errorId, message, exceptionClass });
        }

		SkyNetInternal.getInstance().onError(errorId, message, exceptionClass);
	}
	
	static void onPageView(String pageID) {
        if (USE_FLURRY) {
            // Null parameter types make getMethod look for the no-argument overload and null
            // arguments invoke it with none, so pageID reaches SkyNet only.
            invokeFlurryMethod("onPageView", null, null);
        }

		SkyNetInternal.getInstance().onPageView(pageID);
	}
	
	static void setLogEnabled(boolean enabled) {
        if (USE_FLURRY) {
            invokeFlurryMethod("setLogEnabled", new Class[] { boolean.class },
                    new Object[] { enabled });
        }

		SkyNetInternal.getInstance().setLogEnabled(enabled);
	}
	
	static void setUseHttps(boolean useHttps) {
        if (USE_FLURRY) {
            invokeFlurryMethod("setUseHttps", new Class[] { boolean.class },
                    new Object[] { useHttps });
        }

		SkyNetInternal.getInstance().setUseHttps(useHttps);
	}
	
	static void setUserId(String userId) {
        if (USE_FLURRY) {
            invokeFlurryMethod("setUserId", new Class[] { String.class },
                    new Object[] { userId });
        }

		SkyNetInternal.getInstance().setUserID(userId);
	}
	
	static void setAge(int age) {
        if (USE_FLURRY) {
            invokeFlurryMethod("setAge", new Class[] { int.class },
                    new Object[] { age });
        }

		SkyNetInternal.getInstance().setAge(age);
	}
	
	static void setGender(byte gender) {
        if (USE_FLURRY) {
            // byte.class must match Flurry's parameter exactly; the byte is boxed as a Byte in the
            // argument array and unboxed by invoke.
            invokeFlurryMethod("setGender", new Class[] { byte.class },
                    new Object[] { gender });
        }

		SkyNetInternal.getInstance().setGender(gender);
	}
	
	/**
	 * SkyNet定制接口
	 * */
	static void onPurchased(String itemName, float price) {
		// There is no Flurry branch here or in setCategory, so these calls go to SkyNet only.
		SkyNetInternal.getInstance().onPurchased(itemName, price);
	}
	
	static void onPurchased(String itemName, float price, String itemCategory) {
		SkyNetInternal.getInstance().onPurchased(itemName, price, itemCategory);
	}
	
	static void setCategory(String userCategory, String userScale) {
		SkyNetInternal.getInstance().setCategory(userCategory, userScale);
	}
	
	/**
	 * 获取Agent的版本号
	 * @return agent版本号
	 */
	static String getAgentVersion() {
		// The version comes from SkyNetInternal, and Flurry's version is never queried.
		return SkyNetInternal.getInstance().getAgentVersion();
	}
	
}
