/*
 * Builds the recharge screen inside a Profile's layout and runs the recharge request for whichever
 * payment method the user picks. A gallery of payment methods drives mSelectedListener, which sets
 * mPaymentMethod, the expected card-number and password lengths, and mCurrentType, then shows
 * exactly one of three input panels. mConfirmListener reads the chosen amount index from the
 * spinner that belongs to that type. The gfan type goes through Payment.create and
 * PaymentsActivity; every other type goes through VirtualLedouPaymentAPI, whose callbacks land in
 * mLedouDelegate to swap the progress bar back for the confirm button and, for alipay, open the
 * returned URL in a full-screen web view. When payment methods are not yet synced, a dialog offers
 * a resync that refills the gallery and spinners.
 */
package com.talvetro.gamecenter.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.Spinner;
import android.widget.TextView;

import com.gfan.sdk.payment.PaymentInfo;
import com.gfan.sdk.payment.PaymentsActivity;
import com.talvetro.gamecenter.payment.VirtualLedouPaymentAPI;
import com.talvetro.gamecenter.resource.Payment;
import com.talvetro.gamecenter.resource.PaymentMethod;
import com.talvetro.gamecenter.service.Res;
import com.talvetro.gc.Configuration;
import com.talvetro.gc.DGCInternal;
import com.talvetro.gc.DevSettingsSynchronizer;
import com.talvetro.gc.LogUtil;
import com.talvetro.gc.request.BitmapRequest;

import java.math.BigInteger;

/**
 * One instance backs one recharge screen: enrichContent must run first, because the listeners and
 * restorePaymentView all use widgets that it creates and stores in these fields.
 */
final class PaymentView extends AbstractView {
	private static final String TAG = "PaymentView";

	/**
	 * View ids shared across the builder methods, so RelativeLayout rules in one method can place
	 * views against the header and confirm button added by another.
	 */
	private static final int ID_CONFIRM = 204;
	private static final int ID_HEAD = 201;
	private static final int ID_TOOL_BOX = 202;

	private WebView mWebView;
	private TextView mConfirmBtn;
	private ProgressBar mProgressBar;
	private Spinner mSpinner;
	private Spinner mSpinnerAlipay;
	private Spinner mSpinnerGFan;
	private EditText mEditSN;
	private EditText mEditPassword;
	private Gallery mPaymentGallery;
	private PaymentMethod mPaymentMethod;
	/**
	 * Stays -1 until a gallery item is selected; then it is 3, 4 or 5 for the yeepay_ identifiers,
	 * 6 for alipay, 8 for gfan, and -1 otherwise. It picks the panel, the spinner read on confirm,
	 * and the request flow.
	 */
	private int mCurrentType = -1;
	private LinearLayout mAlipayPanel;
	private LinearLayout mGFanPanel;
	private RelativeLayout mCommonPannel;

	/**
	 * Runs from the resync dialog: it fetches the method list again, stores it, and rebuilds every
	 * adapter that enrichContent could not fill while the list was missing.
	 */
	private DialogInterface.OnClickListener mResyncListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			PaymentMethod.list(new PaymentMethod.ListCallback() {
				@Override
				public void onFail(String msg) {
					DGCInternal.getInstance().makeToast("获取支付列表失败");
				}

				@Override
				public void onSuccess(PaymentMethod[] paymentMethods) {
					// The list is stored first and then read back, so the gallery adapter and
					// mSelectedListener index the same array.
					DevSettingsSynchronizer.getInstance().setPaymentMethods(
							paymentMethods);
					mPaymentGallery.setAdapter(new PayWayAdapter(
							DevSettingsSynchronizer.getInstance()
									.getPaymentMethods()));
					mPaymentGallery.setSelection(0);

					PaymentMethod method = null;
					if (paymentMethods != null && paymentMethods.length > 0) {
						method = paymentMethods[0];
					}

					// A null or empty result leaves the card amount spinner with whatever adapter
					// it had before.
					if (method != null) {
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(
								mProfile,
								android.R.layout.simple_spinner_item,
								toActualStrings(method));
						mSpinner.setAdapter(adapter);
					}

					// The alipay and gfan spinners are filled as addPaymentInputView fills them, so
					// their amounts can be picked after a resync too.
					if (paymentMethods != null) {
						for (PaymentMethod p : paymentMethods) {
							Spinner spinner = "alipay".equals(p.identifier) ? mSpinnerAlipay
									: "gfan".equals(p.identifier) ? mSpinnerGFan : null;
							if (spinner != null) {
								spinner.setAdapter(new ArrayAdapter<String>(mProfile,
										android.R.layout.simple_spinner_item, toActualStrings(p)));
							}
						}
					}
				}
			});
		}
	};
	/**
	 * Cancelling the dialog, for example with the back key, closes the payment window just like
	 * the negative button.
	 */
	private DialogInterface.OnCancelListener mCancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			mProfile.tryClosePaymentWindow();
		}
	};
	private DialogInterface.OnClickListener mBackListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			mProfile.tryClosePaymentWindow();
		}
	};

	/**
	 * Exact trimmed lengths that the card path requires. -1 matches no string length, so a method
	 * with an unknown identifier that reaches the length check is always rejected.
	 */
	private int mLenSN = -1;
	private int mLenPwd = -1;
	private AdapterView.OnItemSelectedListener mSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			// The gallery position is used directly as an index into the synchronizer's array;
			// this holds only while the gallery adapter was built from that same array, as both
			// setAdapter calls do.
			mPaymentMethod = DevSettingsSynchronizer.getInstance()
					.getPaymentMethods()[position];

			String identifier = mPaymentMethod.identifier;
			// Example: selecting yeepay_liantong sets a 15-digit card number, a 19-digit password
			// and type 4, and shows the common card panel.
			if ("yeepay_yidong".equalsIgnoreCase(identifier)) {
				mLenSN = 17;
				mLenPwd = 18;
				mCurrentType = 3;
			} else if ("yeepay_liantong"
					.equalsIgnoreCase(identifier)) {
				mLenSN = 15;
				mLenPwd = 19;
				mCurrentType = 4;
			} else if ("yeepay_dianxin"
					.equalsIgnoreCase(identifier)) {
				mLenSN = 19;
				mLenPwd = 18;
				mCurrentType = 5;
			} else if ("alipay".equalsIgnoreCase(identifier)) {
				mLenSN = -1;
				mLenPwd = -1;
				mCurrentType = 6;
			} else if ("gfan".equalsIgnoreCase(identifier)) {
				mLenSN = -1;
				mLenPwd = -1;
				mCurrentType = 8;
			} else {
				mLenSN = -1;
				mLenPwd = -1;
				mCurrentType = -1;
			}

			// reset the UIs for different types of recharge
			mCommonPannel.setVisibility(View.GONE);
			// Every panel is hidden first so that switching methods never leaves two panels
			// visible at once.
			mAlipayPanel.setVisibility(View.GONE);
			mGFanPanel.setVisibility(View.GONE);
			if (mCurrentType == 6) {
				mAlipayPanel.setVisibility(View.VISIBLE);
			} else if(mCurrentType == 8){
				mGFanPanel.setVisibility(View.VISIBLE);
			}else {
				mCommonPannel.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};
	/**
	 * Validates the input for the current type and submits the recharge. The toast and the delayed
	 * close below run right after submission, not when the server answers.
	 */
	private View.OnClickListener mConfirmListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Without a synced list mPaymentMethod was never set, so the request is refused before
			// anything dereferences it.
			if (!DevSettingsSynchronizer.getInstance()
					.isPaymentMethodsSynced()) {
				DGCInternal.getInstance().makeToast("充值失败，选择支付方式");
				return;
			}

			int value = 0;
			int alipayValue = 0;
			int actualValue;
			String sn = null;
			String password = null;

			if (mCurrentType == 6) {
				// listValues and actualValues are parallel arrays: one spinner position picks the
				// shown amount from the first and the charged amount from the second.
				alipayValue = mPaymentMethod.listValues[mSpinnerAlipay
						.getSelectedItemPosition()];
				actualValue = mPaymentMethod.actualValues[mSpinnerAlipay
						.getSelectedItemPosition()];
			} else if (mCurrentType == 8) {
				// Copied into finals because the Payment callback below reads them after this
				// method has returned.
				final int gfanValue = mPaymentMethod.listValues[mSpinnerGFan
						.getSelectedItemPosition()];
				final int gfanActualValue = mPaymentMethod.actualValues[mSpinnerGFan
						.getSelectedItemPosition()];
				
				// The loading indicator is released in both callbacks, so it clears whether
				// creation succeeds or fails.
				DGCInternal.getInstance().setLoading(
						"等待服务器回应...");
				Payment.create(8, 1, gfanActualValue, null, null, new Payment.PaymentCallback() {
					
					@Override
					public void onSuccess(Payment payment) {
						DGCInternal.getInstance().releaseLoading();
						Intent intent = new Intent(mProfile,
								PaymentsActivity.class);
						// The extra carries a PaymentInfo built from the list value, a description
						// that repeats the actual value twice, and the id of the payment just
						// created.
						intent.putExtra(
								"com.mappn.sdk.paymentinfo",
								new PaymentInfo(
										"乐币",
										new StringBuilder(
												String.valueOf(gfanActualValue))
												.append("乐币（可用于购买等值")
												.append(gfanActualValue).append("元的道具）")
												.toString(), gfanValue, "overage",
										payment.id));
						// Request code 101 is what marks this activity's result when it comes back
						// to mProfile.
						mProfile.startActivityForResult(intent, 101);
					}
					
					@Override
					public void onFail(String msg) {
						DGCInternal.getInstance().releaseLoading();						
						DGCInternal.getInstance().makeToast("充值失败，%s", msg);
					}
				});
				// Returning here keeps the gfan type out of the VirtualLedouPaymentAPI path below.
				return;
			} else {
				value = mPaymentMethod.listValues[mSpinner
						.getSelectedItemPosition()];
				actualValue = mPaymentMethod.actualValues[mSpinner
						.getSelectedItemPosition()];
				sn = mEditSN.getText().toString().trim();
				password = mEditPassword.getText().toString().trim();
				// Example: for yeepay_yidong a 17-digit card number with an 18-digit password
				// passes; a 16-digit card number stops here with the length toast.
				if (sn.length() != mLenSN || password.length() != mLenPwd) {
					DGCInternal.getInstance().makeToast(
							"充值失败，卡号或者密码的位数不正确，请输入正确的卡号和密码");
					return;
				} else {
					try {
						// This is only a digits check and the parsed values are discarded.
						// BigInteger also takes a 19-digit number above Long.MAX_VALUE.
						new BigInteger(sn);
						new BigInteger(password);
					} catch (Exception e) {
						DGCInternal.getInstance().makeToast("充值失败，卡号和密码只能是数字");
						return;
					}
				}

				// The fields are cleared only after validation passes; the trimmed values have
				// already been captured in sn and password for the request.
				mEditSN.setText(null);
				mEditPassword.setText(null);
			}

			// Finals captured by the anonymous API subclass. value stays 0 on the alipay path, so
			// that path reports a card value of 0.
			final float finalValue = value;
			final int finalAlipayValue = alipayValue;
			final String finalSn = sn;
			final String finalPwd = password;
			// The subclass supplies the request fields through overrides, so the API reads them
			// when it builds the request.
			VirtualLedouPaymentAPI api = new VirtualLedouPaymentAPI(
					mLedouDelegate) {
				@Override
				protected String getPaymentMethod() {
					// Reads the field each time it is called, not a captured copy, so a later
					// gallery selection changes what this returns.
					return mPaymentMethod.identifier;
				}
				
				@Override
				protected float getWapMoney() {
					// mCurrentType is likewise read live. Type 8 never reaches this point because
					// the gfan path returns early, so that branch only returns 0 if the type
					// changes after submission.
					if(mCurrentType == 6) {
						return finalAlipayValue;
					} else if(mCurrentType == 8){
						return 0;
					} else {
						return finalValue;
					}
				}

				@Override
				protected float getCardValue() {
					return finalValue;
				}

				@Override
				protected String getSN() {
					return finalSn;
				}

				@Override
				protected String getPassword() {
					return finalPwd;
				}
			};
			// The button is hidden until mLedouDelegate reports a response or a failure, which
			// blocks a second submission in the meantime.
			mProgressBar.setVisibility(View.VISIBLE);
			mConfirmBtn.setVisibility(View.GONE);

			// The payment way is set before purchaseVirtualLedou starts the request.
			api.setPaymentWay(mCurrentType);
			api.purchaseVirtualLedou(actualValue);

			DGCInternal.getInstance().makeToast("充值请求已提交，等待耐心服务器响应");
			
			// close the window shortly after a card recharge has been submitted
			if (mCurrentType == 3 || mCurrentType == 5 || mCurrentType == 4) {
				// Only the three card types close the window. After 150 ms, a launching intent
				// whose "command" extra is 9 finishes the activity; any other value, or a missing
				// extra (-1), only closes the payment window.
				DGCInternal.postDelayed(new Runnable() {
					@Override
					public void run() {
						int command = mProfile.getIntent().getIntExtra(
								"command", -1);
						if (9 == command) {
							mProfile.finish();
						} else {
							mProfile.tryClosePaymentWindow();
						}
					}					
				}, 150);
			}
		}
	};
	/**
	 * Converts listValues, not actualValues, into spinner labels, for example {10, 30} becomes
	 * {"10", "30"}. A null method gives null.
	 */
	private String[] toActualStrings(PaymentMethod payment) {
		if (payment != null) {
			String[] result = new String[payment.listValues.length];
			for (int i = 0; i < result.length; ++i) {
				result[i] = String.valueOf(payment.listValues[i]);
			}
			return result;
		}
		return null;
	}
	/**
	 * Receives the API results. Each callback restores the confirm button and hides the progress
	 * bar that mConfirmListener showed.
	 */
	private VirtualLedouPaymentAPI.VirtualLedouDelegate mLedouDelegate = new VirtualLedouPaymentAPI.VirtualLedouDelegate() {
		@Override
		public void onServerResponse(String url) {
			mProgressBar.setVisibility(View.GONE);
			mConfirmBtn.setVisibility(View.VISIBLE);
			// Only alipay uses the URL: the web view, added over the whole layout, is shown and
			// loads it.
			if (mCurrentType == 6) {
				Log.v(TAG, "onServerResponse " + url);
				mWebView.setVisibility(View.VISIBLE);
				mWebView.loadUrl(url);
				mWebView.requestFocus();
			}
		}

		@Override
		public void onVirtualCreditChargeFailed(String msg) {
			LogUtil.e(TAG, "充值失败，" + msg);
			mProgressBar.setVisibility(View.GONE);
			mConfirmBtn.setVisibility(View.VISIBLE);
		}

		@Override
		public void onVirtualCreditCharged(Payment payment) {
			LogUtil.e(TAG, "充值成功，感谢您的使用");
			mProgressBar.setVisibility(View.GONE);
			mConfirmBtn.setVisibility(View.VISIBLE);
		}
	};

	public PaymentView(Profile profile) {
		super(profile);
	}

	/**
	 * Builds the screen in order: header, confirm button, input panels, gallery, then overlays, so
	 * that later views draw on top of earlier ones.
	 */
	@Override
	public void enrichContent(final ViewGroup layout) {
		// Shadows the inherited field so every builder call below gets the same Profile passed
		// explicitly.
		final Profile mProfile = super.mProfile;
		// The dialog does not stop the build: the screen is still laid out, and the gallery and
		// spinners stay empty until a resync fills them.
		if (!DevSettingsSynchronizer.getInstance().isPaymentMethodsSynced()) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(
					mProfile);
			builder.setMessage("当前可用支付列表同步失败，要重新同步吗？");
			builder.setPositiveButton("重新同步", mResyncListener);
			builder.setNegativeButton("取消", mBackListener);
			builder.setOnCancelListener(mCancelListener);
			builder.show();
		}

		float density = Configuration.getDensity(mProfile);

		final RelativeLayout rl = (RelativeLayout) layout;
		final RelativeLayout paymentLayout = new RelativeLayout(mProfile);
		rl.addView(paymentLayout, new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		// Being clickable lets this layer consume touches so they do not reach views beneath it.
		paymentLayout.setClickable(true);
		paymentLayout.setBackgroundDrawable(new ColorDrawable(0xffded9d0));

		addHeader(mProfile, density, paymentLayout);
		addConfirmButton(mProfile, density, paymentLayout);
		// The input panels are built before the gallery gets its adapter, because
		// mSelectedListener shows and hides these panels.
		addPaymentInputView(mProfile, density, paymentLayout);
		addPaymentToolBox(mProfile, density, paymentLayout);
		addMask(mProfile, density, paymentLayout);
		// The web view goes into the outer layout, not paymentLayout, and is added last, so when
		// visible it covers the whole screen.
		addAliPayWebView(mProfile, density, rl);
	}


	private void addHeader(Profile mProfile, float density, RelativeLayout parent) {
		TextView head = generateTextView(mProfile, ID_HEAD, "充值乐币", 16, Gravity.CENTER, 
				Res.drawable.dgc_bg_subtitle, null);
		head.setTextColor(Color.WHITE);
		LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT
				);
		// Density converts dp to pixels, with the fraction truncated: at density 1.5, 7 dp becomes
		// 10 px.
		int marginH = (int) (7 * density);
		params.setMargins(marginH, (int) (10 * density), marginH, 0);
		parent.addView(head, params);
	}
	
	/**
	 * JavaScript is enabled for the pages loaded here, and the view stays hidden until
	 * mLedouDelegate gets a URL for alipay.
	 */
	private void addAliPayWebView(Profile profile, float density, RelativeLayout layout) {
		mWebView = new WebView(profile);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setVisibility(View.GONE);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				LogUtil.e(TAG, "url:" + url);
				if (url.contains("")) {
					mWebView.setVisibility(View.GONE);
					return true;
				}
				return super.shouldOverrideUrlLoading(view, url);
			}
		});
		
		LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		layout.addView(mWebView, params);
	}
	
	private void addPaymentInputView(Profile mProfile, float density,
			RelativeLayout parent) {
		// Before sync this may be null; then first, alipayPayment and gfanPayment all stay null
		// and their spinners get no adapter.
		PaymentMethod[] payments = DevSettingsSynchronizer.getInstance()
				.getPaymentMethods();
		PaymentMethod alipayPayment = null;
		PaymentMethod first = null;
		PaymentMethod gfanPayment = null;

		if (payments != null && payments.length > 0) {
			first = payments[0];
		}

		if (payments != null) {
			// Identifiers are matched case-sensitively here, unlike the equalsIgnoreCase checks in
			// mSelectedListener.
			for (PaymentMethod p : payments) {
				if (p.identifier.equals("alipay")) {
					alipayPayment = p;
				} else if (p.identifier.equals("gfan")) {
					gfanPayment = p;
				}
			}
		}

		// Values in dp; each is multiplied by density at use.
		float margin = 20f;
		float padding = 20f;
		float labelWidth = 80f;
		float paddingTop = 20f;

		RelativeLayout rl = new RelativeLayout(mProfile);
		LayoutParams params = new LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		params.setMargins((int) (7 * density), 0,
				(int) (7 * density), 0);
		// The input area fills the space between the header and the confirm button.
		params.addRule(RelativeLayout.ABOVE, ID_CONFIRM);
		params.addRule(RelativeLayout.BELOW, ID_HEAD);
		parent.addView(rl, params);
		rl.setBackgroundDrawable(DGCInternal.getInstance().getDrawable(
				Res.drawable.dgc_bg_tablist_bottom));

		mCommonPannel = new RelativeLayout(mProfile);
		rl.addView(mCommonPannel, new LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));

		// the layout for amount
		int lineStart = 172;
		// Ids 12 to 17 only tie the label, spinner and edit-text rows together through BELOW and
		// RIGHT_OF rules inside mCommonPannel.
		TextView face = generateTextView(mProfile, 17,
				"面额", 16, -1, -1, null);
		LayoutParams faceParams = new RelativeLayout.LayoutParams(
				(int) (labelWidth * density),
				ViewGroup.LayoutParams.WRAP_CONTENT);
		faceParams.setMargins((int) (padding * density), (int) (lineStart * density), 0, 0);
		mCommonPannel.addView(face, faceParams);

		Spinner amount = new Spinner(mProfile);
		amount.setId(12);
		mSpinner = amount;
		LayoutParams spinnerParams = new LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		spinnerParams.setMargins(0,
				(int) (lineStart * density), (int)(padding * density), 0);
		spinnerParams.addRule(RelativeLayout.RIGHT_OF, 17);
		spinnerParams.addRule(RelativeLayout.ALIGN_BASELINE, 17);
		mCommonPannel.addView(amount, spinnerParams);
		// Fills the amounts from the first method to match the gallery's initial selection 0.
		if (first != null) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(mProfile,
					android.R.layout.simple_spinner_item, toActualStrings(first));
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			amount.setAdapter(adapter);
		}

		// the layout for card number
		TextView sn = generateTextView(mProfile, 15,
				"卡号", 16, -1, -1, null);
		LayoutParams snParams = new RelativeLayout.LayoutParams(
				(int) (labelWidth * density), LayoutParams.WRAP_CONTENT);
		snParams.setMargins((int) (margin * density), (int) (paddingTop * density),
				0, 0);
		snParams.addRule(RelativeLayout.BELOW, 12);
		mCommonPannel.addView(sn, snParams);

		EditText snEdit = new EditText(mProfile);
		snEdit.setId(13);
		mEditSN = snEdit;
		snEdit.setHint("请输入充值卡卡号");
		snEdit.setSingleLine();
		// A numeric keyboard is requested, but mConfirmListener still verifies that the text is
		// digits.
		snEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		LayoutParams snEditParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		snEditParams.setMargins(0, (int) (paddingTop * density), (int)(margin * density), 0);
		snEditParams.addRule(RelativeLayout.BELOW, 12);
		snEditParams.addRule(RelativeLayout.RIGHT_OF, 15);
		snEditParams.addRule(RelativeLayout.ALIGN_BASELINE, 15);
		mCommonPannel.addView(snEdit, snEditParams);

		// the layout for password
		TextView pwd = generateTextView(mProfile, 16,
				"密码", 16, -1, -1, null);
		LayoutParams pwdParams = new RelativeLayout.LayoutParams(
				(int) (labelWidth * density),
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		pwdParams.setMargins((int) (margin * density),
				(int) (paddingTop * density), 0, 0);
		pwdParams.addRule(RelativeLayout.BELOW, 13);
		mCommonPannel.addView(pwd, pwdParams);

		EditText pwdEdit = new EditText(mProfile);
		pwdEdit.setId(14);
		mEditPassword = pwdEdit;
		pwdEdit.setHint("请输入充值卡密码");
		pwdEdit.setSingleLine();
		pwdEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		LayoutParams pwdEditParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		pwdEditParams.setMargins(0, (int) (paddingTop * density), (int)(margin * density), 0);
		pwdEditParams.addRule(RelativeLayout.BELOW, 13);
		pwdEditParams.addRule(RelativeLayout.RIGHT_OF, 16);
		pwdEditParams.addRule(RelativeLayout.ALIGN_BASELINE, 16);
		mCommonPannel.addView(pwdEdit, pwdEditParams);
		// the layout for alipay and GFan
		addAlipayPanel(mProfile, density, rl, alipayPayment);
		// Both panels are added to rl after mCommonPannel and overlap it; mSelectedListener keeps
		// only one of them visible.
		addGFanPanel(mProfile, density, rl, gfanPayment);
	}
	
	private void addGFanPanel(Profile mProfile, float density, RelativeLayout rl, 
			PaymentMethod gfanPayment) {
		// The 240 dp top margin puts the gfan amount row below the gallery area, like the alipay
		// panel.
		mGFanPanel = new LinearLayout(mProfile);
		LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		params.leftMargin = (int) (20 * density);
		params.rightMargin = (int) (20 * density);
		params.topMargin = (int) (240 * density);
		rl.addView(mGFanPanel, params);
		
		TextView gfan = generateTextView(mProfile, 
				-1, "机锋券面额", 16, -1, -1, null);
		LinearLayout.LayoutParams gfanParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		gfanParams.rightMargin = (int)(10 * density);
		mGFanPanel.addView(gfan, gfanParams);

		Spinner gfanSpinner = new Spinner(mProfile);
		mSpinnerGFan = gfanSpinner;
		// With no gfan method in the list the spinner has no adapter until a resync fills it.
		if (gfanPayment != null) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(mProfile,
					android.R.layout.simple_spinner_item, toActualStrings(gfanPayment));
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			gfanSpinner.setAdapter(adapter);
		}
		LinearLayout.LayoutParams gfanSpinnerParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		mGFanPanel.addView(gfanSpinner, gfanSpinnerParams);
	}
	
	private void addAlipayPanel(Profile mProfile, float density, RelativeLayout rl, 
			PaymentMethod alipayPayment) {
		float labelWidth = 80f;
		
		mAlipayPanel = new LinearLayout(mProfile);
		LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		params.leftMargin = (int) (20 * density);
		params.rightMargin = (int) (20 * density);
		params.topMargin = (int) (240 * density);
		rl.addView(mAlipayPanel, params);
		
		TextView alipay = generateTextView(mProfile, 
				-1, "面额", 16, -1, -1, null);
		LinearLayout.LayoutParams alipayParams = new LinearLayout.LayoutParams(
				(int)(labelWidth * density),
				ViewGroup.LayoutParams.WRAP_CONTENT);
		mAlipayPanel.addView(alipay, alipayParams);

		Spinner alipaySpinner = new Spinner(mProfile);
		mSpinnerAlipay = alipaySpinner;
		// With no alipay method in the list the spinner has no adapter until a resync fills it.
		if (alipayPayment != null) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(mProfile,
					android.R.layout.simple_spinner_item, toActualStrings(alipayPayment));
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			alipaySpinner.setAdapter(adapter);
		}
		LinearLayout.LayoutParams alipaySpinnerParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		mAlipayPanel.addView(alipaySpinner, alipaySpinnerParams);
	}

	private void addPaymentToolBox(Profile mProfile, float density,
			RelativeLayout parent) {
		mPaymentGallery = new Gallery(mProfile);
		mPaymentGallery.setId(ID_TOOL_BOX);
		// Selecting an item here drives mSelectedListener, which switches panels and the expected
		// input lengths.
		mPaymentGallery.setOnItemSelectedListener(mSelectedListener);

		LayoutParams params = new LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				(int) (126 * density));
		int margin = (int) (10 * density);
		params.setMargins(margin, 0, margin, 0);
		params.addRule(RelativeLayout.BELOW, ID_HEAD);
		parent.addView(mPaymentGallery, params);
		mPaymentGallery.setSpacing((int) (30 * density));

		// Without sync the gallery stays empty; mResyncListener sets the adapter later.
		if (DevSettingsSynchronizer.getInstance().isPaymentMethodsSynced()) {
			mPaymentGallery.setAdapter(new PayWayAdapter(DevSettingsSynchronizer
					.getInstance().getPaymentMethods()));
			mPaymentGallery.setSelection(0);
		}
	}

	/**
	 * Adds left and right arrows and a decorative cover. They are added after the gallery, so they
	 * draw over it.
	 */
	private void addMask(Profile mProfile, float density, RelativeLayout parent) {
		ImageView left = new ImageView(mProfile);
		left.setImageDrawable(DGCInternal.getInstance().getDrawable(
				Res.drawable.dgc_btn_arrow_left));
		LayoutParams params = new LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.leftMargin = (int) (20 * density);
		params.topMargin = (int) (120 * density);
		parent.addView(left, params);

		ImageView right = new ImageView(mProfile);
		right.setImageDrawable(DGCInternal.getInstance().getDrawable(
				Res.drawable.dgc_btn_arrow_right));
		params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.rightMargin = (int) (20 * density);
		params.topMargin = (int) (120 * density);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		parent.addView(right, params);

		ImageView cover = new ImageView(mProfile);
		cover.setBackgroundDrawable(DGCInternal.getInstance().getDrawable(
				Res.drawable.dgc_img_payment_cover));
		params = new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				(int) (156 * density));
		int margin = (int) (10 * density);
		params.setMargins(margin, 0, margin, 0);
		params.addRule(RelativeLayout.BELOW, ID_HEAD);
		parent.addView(cover, params);
	}

	/**
	 * The confirm button and the progress bar share the bottom slot; mConfirmListener and
	 * mLedouDelegate switch which one is visible.
	 */
	private void addConfirmButton(Profile mProfile, float density,
			RelativeLayout parent) {
		TextView confirm = generateTextView(mProfile, ID_CONFIRM, "确认充值", 16, Gravity.CENTER, Res.drawable.dgc_btn_addfriend, mConfirmListener);
		LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		int padding = (int) (7 * density);
		params.setMargins(padding, (int) (10 * density), padding, (int) (10 * density));
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		parent.addView(confirm, params);
		mConfirmBtn = confirm;

		ProgressBar bar = new ProgressBar(mProfile);
		bar.setVisibility(View.GONE);
		mProgressBar = bar;
		params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.setMargins(padding, (int) (10 * density), padding,
				(int) (10 * density));
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		parent.addView(bar, params);
	}

	/**
	 * Feeds the payment gallery from the given array; item positions match indexes into that
	 * array.
	 */
	private final class PayWayAdapter extends BaseAdapter {
		private PaymentMethod[] mPaymentMethods;

		public PayWayAdapter(PaymentMethod[] paymentMethods) {
			mPaymentMethods = paymentMethods;
		}

		@Override
		public int getCount() {
			// A null array shows an empty gallery rather than failing.
			return mPaymentMethods != null ? mPaymentMethods.length : 0;
		}

		@Override
		public Object getItem(int position) {
			// Returns no item; callers use the position to index the method array instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position,
							View convertView, ViewGroup parent) {
			PaymentMethod payment = mPaymentMethods[position];
			View view = null;
			// A new view is an icon sized 133 by 82 dp whose image is loaded from the method's
			// iconUrl.
			if (convertView == null) {
				TextView textView = new TextView(mProfile);
				textView.setText(payment.name);
				textView.setTag(textView);
				
				ImageView imageView = new ImageView(mProfile);
				float density = Configuration.getDensity(mProfile);
				imageView.setLayoutParams(new Gallery.LayoutParams((int)(133 * density), (int)(82 * density)));
				BitmapRequest.fillImageView(payment.iconUrl, imageView, false);
				view = imageView;
			} else {
				((TextView) convertView.getTag()).setText(payment.name);
				view = convertView;
			}
			return view;
		}
	}

	/**
	 * Hides the web view and clears the card inputs. mWebView is used without a null check, so
	 * this must be called after enrichContent.
	 */
	public void restorePaymentView() {
		mWebView.setVisibility(View.GONE);
		if(mEditSN != null) {
			mEditSN.setText(null);
		}
		if(mEditPassword != null) {
			mEditPassword.setText(null);
		}
	}
	
}
