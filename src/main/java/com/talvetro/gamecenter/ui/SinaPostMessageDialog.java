/*
 * Builds a title-less dialog for editing and sending a Sina Weibo message. The dialog shows a
 * logo, a five-line text box pre-filled with the given message, and a send button. The whole
 * layout is built in the constructor, so the accessors can be used as soon as the dialog exists.
 * The send button does nothing until the caller attaches a listener through
 * setPositiveBtnClickListener; the caller then reads the edited text with getMessage.
 */
package com.talvetro.gamecenter.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talvetro.gamecenter.service.Res;
import com.talvetro.gc.Configuration;
import com.talvetro.gc.DGCInternal;

public class SinaPostMessageDialog extends Dialog {

  private EditText mMessage;

  private Button sendBtn;

  private Context mContext;

  private DGCInternal mInternal;

  private String msg;

  // -------------------------------------------------------------------------
  // constructors
  // -------------------------------------------------------------------------

  public SinaPostMessageDialog(Context context, String message) {
    super(context);
    // Called before setContentView in setupSinaPostMessage, because a window feature must be
    // requested before content is added.
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);

    mContext = context;
    mInternal = DGCInternal.getInstance();
    msg = message;
    this.getWindow().getDecorView()
        .setBackgroundDrawable(mInternal.getDrawable(Res.drawable.dgc_weibo_post_bg));
    setupSinaPostMessage(mContext);
  }

  // -------------------------------------------------------------------------
  // public methods
  // -------------------------------------------------------------------------

  public void clearEditText() {
    // Passing null empties the EditText; a later getMessage then returns an empty string.
    mMessage.setText(null);
  }

  public String getMessage() {
    // Returns the text as edited by the user, not the message passed to the constructor.
    return mMessage.getText().toString();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  /**
   * Replaces any earlier listener, because a view holds only one click listener.
   */
  public void setPositiveBtnClickListener(View.OnClickListener onClickListener) {
    sendBtn.setOnClickListener(onClickListener);
  }

  public void setText(String string) {
    mMessage.setText(string);
  }

  // -------------------------------------------------------------------------
  // private methods
  // -------------------------------------------------------------------------

  private void setupSinaPostMessage(Context context) {
    final float density = Configuration.getDensity(mContext);
    LinearLayout rootlayout = new LinearLayout(mContext);
    rootlayout.setOrientation(LinearLayout.VERTICAL);
    View spacer = new View(mContext);
    // A 1-pixel-high spacer as wide as the screen forces the vertical layout, and so the dialog
    // content, to span the full display width.
    int widthPixels = context.getResources().getDisplayMetrics().widthPixels;
    android.widget.LinearLayout.LayoutParams widthParams =
        new LinearLayout.LayoutParams(widthPixels, 1);
    rootlayout.addView(spacer, widthParams);
    ImageView imageView = new ImageView(mContext);
    imageView.setImageDrawable(mInternal.getDrawable(Res.drawable.dgc_sinalogo_big));
    LinearLayout.LayoutParams logoParams =
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
    logoParams.leftMargin = (int) (20 * density);
    logoParams.topMargin = (int) (15 * density);
    logoParams.gravity = Gravity.TOP | Gravity.LEFT;
    rootlayout.addView(imageView, logoParams);
    EditText editText = new EditText(mContext);
    editText.setGravity(Gravity.TOP);
    // Five lines tall regardless of message length, with text anchored to the top.
    editText.setLines(5);
    editText.setText(msg);
    LinearLayout.LayoutParams editParams =
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
    editParams.leftMargin = (int) (20 * density);
    editParams.rightMargin = (int) (20 * density);
    editParams.topMargin = (int) (15 * density);
    editParams.gravity = Gravity.CENTER;
    rootlayout.addView(editText, editParams);
    mMessage = editText;

    Button sendBtn = new Button(mContext);
    sendBtn.setText("发送新浪微博");
    sendBtn.setBackgroundDrawable(mInternal.getDrawable(Res.drawable.dgc_bg_btn_selector));
    LinearLayout.LayoutParams btnParams =
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
    btnParams.leftMargin = (int) (20 * density);
    btnParams.rightMargin = (int) (20 * density);
    btnParams.bottomMargin = (int) (20 * density);
    btnParams.topMargin = (int) (10 * density);
    rootlayout.addView(sendBtn, btnParams);
    // The local button shadows the field here, so it must be stored explicitly for
    // setPositiveBtnClickListener to reach it.
    this.sendBtn = sendBtn;
    this.setContentView(rootlayout);
  }

}
