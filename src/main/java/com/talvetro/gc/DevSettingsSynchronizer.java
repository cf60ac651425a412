package com.talvetro.gc;

import com.talvetro.gamecenter.resource.PaymentMethod;

/**
 * Holds the developer settings fetched from the server: for now the payment methods, loaded at
 * login.
 */
public class DevSettingsSynchronizer
{
	private static final DevSettingsSynchronizer sInstance = new DevSettingsSynchronizer();
	private PaymentMethod[] mPaymentMethods;

	public static DevSettingsSynchronizer getInstance()
	{
		return sInstance;
	}

	public void setPaymentMethods(PaymentMethod[] methods)
	{
		mPaymentMethods = methods;
	}

	/**
	 * Null until the list has been fetched.
	 */
	public PaymentMethod[] getPaymentMethods()
	{
		return mPaymentMethods;
	}

	public boolean isPaymentMethodsSynced()
	{
		return mPaymentMethods != null;
	}
}
