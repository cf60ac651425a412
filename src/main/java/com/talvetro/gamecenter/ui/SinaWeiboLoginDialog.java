/*
 * Shows a full-screen Sina Weibo login form with account and password fields, a login button and a
 * button that opens registration. setupSinaLogin stacks the widgets in a RelativeLayout from the
 * bottom up: the register button sits at the bottom, and each widget above it is placed with an
 * ABOVE rule that uses the id of the widget below. The login button does nothing until the caller
 * attaches a listener. The caller then reads the credentials through getUserName and getPassword
 * and can block repeat taps with setButtonClickable.
 */
package com.talvetro.gamecenter.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvetro.gamecenter.service.Res;
import com.talvetro.gc.Configuration;
import com.talvetro.gc.DGCInternal;

public class SinaWeiboLoginDialog extends Dialog {

  /**
   * These ids exist so the ABOVE rules can chain each widget to the one below it; each id must be
   * set on its view before a rule refers to it.
   */
  private static final int ID_LOGIN_USERNAME_SINA = 0x31;

  private static final int ID_LOGIN_PASSWORD_SINA = 0x32;

  private static final int ID_LOGIN_SINA_SURE_BTN = 114;

  private static final int ID_LOGIN_SINA_REGISTER_BTN = 116;

  private EditText mUserName;

  private EditText mPassword;

  private TextView sureBtn;

  private Context mContext;

  private DGCInternal mInternal;

  // -------------------------------------------------------------------------
  // constructors
  // -------------------------------------------------------------------------

  public SinaWeiboLoginDialog(Context context) {
    // The full-screen theme, FLAG_FULLSCREEN and FEATURE_NO_TITLE together hide both the status
    // bar and the title. The feature request comes before setContentView in setupSinaLogin, as the
    // window requires.
    super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    mContext = context;
    mInternal = DGCInternal.getInstance();
    setupSinaLogin();
  }

  // -------------------------------------------------------------------------
  // public methods
  // -------------------------------------------------------------------------

  private EditText generateEditText(Context context, int id) {
    EditText editText = new EditText(context);
    editText.setId(id);
    return editText;
  }

  private TextView generateTextView(Context context, int id, String text) {
    TextView tv = new TextView(context);
    // Ids of zero or less are not applied, leaving the view with no id.
    if (id > 0) {
      tv.setId(id);
    }
    tv.setText(text);
    return tv;
  }

  public void clearEditText() {
    mUserName.setText(null);
    mPassword.setText(null);
  }

  /**
   * Unlike getUserName, the password is returned untrimmed, so leading or trailing spaces are
   * kept.
   */
  public String getPassword() {
    return mPassword.getText().toString();
  }

  public String getUserName() {
    return mUserName.getText().toString().trim();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  /**
   * Can be used to block repeat taps while a login request is in flight; sureBtn is set in the
   * constructor, so this is non-null after construction.
   */
  public void setButtonClickable(boolean clickable) {
    sureBtn.setClickable(clickable);
  }

  public void setPositiveBtnClickListener(View.OnClickListener onClickListener) {
    sureBtn.setOnClickListener(onClickListener);
  }

  // -------------------------------------------------------------------------
  // private methods
  // -------------------------------------------------------------------------

  private void setupSinaLogin() {
    final float density = Configuration.getDensity(mContext);
    RelativeLayout rootLayout = new RelativeLayout(mContext);
    rootLayout.setBackgroundDrawable(mInternal.getDrawable(Res.drawable.dgc_bg_login_blank));
    // Added first and filling the parent, so the logo background is drawn beneath every widget
    // added after it.
    RelativeLayout titleLayout = new RelativeLayout(mContext);
    titleLayout.setBackgroundDrawable(mInternal.getDrawable(Res.drawable.dgc_bg_login_logo));
    rootLayout.addView(titleLayout, new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));

    TextView weiboRegister =
        generateTextView(mContext, ID_LOGIN_SINA_REGISTER_BTN,
            "新浪微博账号註冊");
    weiboRegister.setGravity(Gravity.CENTER);
    weiboRegister.setTextColor(0xff393939);
    weiboRegister.setTextSize(16);
    weiboRegister.setBackgroundDrawable(mInternal.getDrawable(Res.drawable.dgc_btn_long_blue));
    weiboRegister.setOnClickListener(new View.OnClickListener() {

      // The dialog is dismissed before registration is shown, so the two do not stay open
      // together.
      @Override
      public void onClick(View v) {
        SinaWeiboLoginDialog.this.dismiss();
        mInternal.showSinaRegist();
      }
    });

    RelativeLayout.LayoutParams weiboRegisterParams =
        new RelativeLayout.LayoutParams((int) (369 * density),
            RelativeLayout.LayoutParams.WRAP_CONTENT);
    weiboRegisterParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
    // Anchors the bottom of the stack; every widget added after this one is positioned relative to
    // it through the ABOVE chain.
    weiboRegisterParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
    weiboRegisterParams.bottomMargin = (int) (30 * density);
    rootLayout.addView(weiboRegister, weiboRegisterParams);
    TextView go = generateTextView(mContext, ID_LOGIN_SINA_SURE_BTN, "登录");
    this.sureBtn = go;
    go.setGravity(Gravity.CENTER);
    go.setTextColor(0xff393939);
    go.setTextSize(16);
    go.setBackgroundDrawable(mInternal.getDrawable(Res.drawable.dgc_btn_addfriend));
    RelativeLayout.LayoutParams goParams =
        new RelativeLayout.LayoutParams((int) (369 * density),
            RelativeLayout.LayoutParams.WRAP_CONTENT);
    goParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
    // The login button sits 10 dp above the register button. The password, account and title
    // widgets follow the same ABOVE pattern upward.
    goParams.addRule(RelativeLayout.ABOVE, ID_LOGIN_SINA_REGISTER_BTN);
    goParams.bottomMargin = (int) (10 * density);
    rootLayout.addView(go, goParams);
    EditText password = generateEditText(mContext, ID_LOGIN_PASSWORD_SINA);
    this.mPassword = password;
    password.setSingleLine();
    password.setHint("密码");
    // The transformation masks the typed characters, and the password input type also signals the
    // keyboard not to suggest words.
    password.setTransformationMethod(PasswordTransformationMethod.getInstance());
    password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    password.setCompoundDrawablePadding((int) (10 * density));
    RelativeLayout.LayoutParams passwordParams =
        new RelativeLayout.LayoutParams(((int) (369 * density)),
            RelativeLayout.LayoutParams.WRAP_CONTENT);
    passwordParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
    passwordParams.addRule(RelativeLayout.ABOVE, ID_LOGIN_SINA_SURE_BTN);
    passwordParams.bottomMargin = (int) (10 * density);
    rootLayout.addView(password, passwordParams);
    EditText username = generateEditText(mContext, ID_LOGIN_USERNAME_SINA);
    this.mUserName = username;
    username.setHint("输入新浪账号");
    username.setSingleLine();
    username.setCompoundDrawablePadding((int) (10 * density));
    RelativeLayout.LayoutParams usernameParams =
        new RelativeLayout.LayoutParams((int) (369 * density),
            RelativeLayout.LayoutParams.WRAP_CONTENT);
    usernameParams.bottomMargin = (int) (10 * density);
    usernameParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
    usernameParams.addRule(RelativeLayout.ABOVE, ID_LOGIN_PASSWORD_SINA);
    rootLayout.addView(username, usernameParams);
    TextView weiboTitle = new TextView(mContext);
    weiboTitle.setText("新浪微博账号登录");
    weiboTitle.setTextColor(Color.GRAY);
    weiboTitle.setTextSize(15.0f);
    weiboTitle.setCompoundDrawablesWithIntrinsicBounds(
        mInternal.getDrawable(Res.drawable.dgc_ico_sina_s), null, null, null);
    RelativeLayout.LayoutParams weiboTitleParams =
        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
    // The title has no horizontal centring rule. It is offset 60 dp from the left edge and sits
    // directly above the account field.
    weiboTitleParams.leftMargin = (int) (60 * density);
    weiboTitleParams.addRule(RelativeLayout.ABOVE, ID_LOGIN_USERNAME_SINA);
    rootLayout.addView(weiboTitle, weiboTitleParams);
    this.setContentView(rootLayout);
  }

}
