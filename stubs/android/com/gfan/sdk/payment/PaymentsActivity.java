/*
 * Builds its layout in code. The preset RESULT_CANCELED also covers leaving by Back, and a tap
 * returns RESULT_OK only when sPaid is set and an order came.
 */
package com.gfan.sdk.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the GFan payment SDK's pay screen, a billing service that can't be had here. It shows
 * the order from the "com.mappn.sdk.paymentinfo" extra and takes no money: its 支付 button answers
 * RESULT_CANCELED, unless a test has called setPaidForTest(true), then RESULT_OK with the order.
 */
public class PaymentsActivity extends Activity
{
	public static final String EXTRA_PAYMENT_INFO = "com.mappn.sdk.paymentinfo";

	private static boolean sPaid;

	/**
	 * Only tests call this: it makes the stand-in report the next orders as paid.
	 */
	public static void setPaidForTest(boolean paid)
	{
		sPaid = paid;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		final PaymentInfo info = (PaymentInfo) getIntent().getSerializableExtra(EXTRA_PAYMENT_INFO);
		setResult(RESULT_CANCELED);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView title = new TextView(this);
		title.setText("机锋支付（替身，不收费）");
		layout.addView(title);
		TextView order = new TextView(this);
		if (info != null)
		{
			order.setText(info.getName() + "\n" + info.getDescription() + "\n价格：" + info.getPrice());
		}
		layout.addView(order);
		Button pay = new Button(this);
		pay.setText("支付");
		pay.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (sPaid && info != null)
				{
					Intent data = new Intent();
					data.putExtra(EXTRA_PAYMENT_INFO, info);
					setResult(RESULT_OK, data);
				}
				finish();
			}
		});
		layout.addView(pay);
		setContentView(layout);
	}
}
