/*
 * Holds four final fields set once by the constructor, none of them checked.
 */
package com.gfan.sdk.payment;

import java.io.Serializable;

/**
 * Stand-in for the GFan payment SDK's order description (the SDK itself can't be had). It carries
 * the order that PaymentsActivity shows and hands back: name, description, price and the game
 * server's order id (the pay type is taken and not kept).
 */
public class PaymentInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String mName;
	private final String mDescription;
	private final int mPrice;
	private final String mOrderId;

	public PaymentInfo(String name, String description, int price, String payType, String orderId)
	{
		mName = name;
		mDescription = description;
		mPrice = price;
		mOrderId = orderId;
	}

	public String getName()
	{
		return mName;
	}

	public String getDescription()
	{
		return mDescription;
	}

	public int getPrice()
	{
		return mPrice;
	}

	public String getOrderId()
	{
		return mOrderId;
	}
}
