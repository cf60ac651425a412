/*
 * Lets the player bind a phone number to the account by entering the number and a password. The
 * constructor takes the current Security so that enrichContent can prefill the phone field.
 * enrichContent builds a title, the two input fields and Finish and Cancel buttons inside the
 * ScrollView that returnParent supplies. A single click listener tells the buttons apart by view
 * id: Finish validates the input and sends it through Account.updateSecurity, and Cancel goes back
 * to the previous view.
 */
package com.talvetro.gamecenter.ui;

import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talvetro.gamecenter.resource.Account;
import com.talvetro.gamecenter.resource.PlayerOptions;
import com.talvetro.gamecenter.resource.Security;
import com.talvetro.gamecenter.service.Res;
import com.talvetro.gc.Configuration;
import com.talvetro.gc.DGCInternal;
import com.talvetro.gc.DGCUtils;
import com.talvetro.gc.LogUtil;

public class SetCellphoneView extends AbstractView
{
    /**
     * Switch keys in mClickListener; ID_CANCEL is one more than ID_FINISH, so the two stay
     * distinct.
     */
    private static final int ID_FINISH = 61;
    private static final int ID_CANCEL = ID_FINISH + 1;
    /**
     * Assigned in enrichContent and read by the Finish handler; the buttons are created in the
     * same method, so no click can arrive before these are set.
     */
    private EditText mEtCellphone;
    private EditText mEtPasswd;
    /**
     * Captured once at construction; the phone field is prefilled from it when the content is
     * built.
     */
    private Security mPlayerSecurity;

    public SetCellphoneView(Profile profile)
    {
        super(profile);
        mPlayerSecurity = DGCInternal.getInstance().getCurrentSecurity();
    }

    public void enrichContent(ViewGroup contentView)
    {
        Profile profile = mProfile;
        float density = Configuration.getDensity(profile);
        final DGCInternal dgcInstance = DGCInternal.getInstance();
        LinearLayout content = new LinearLayout(profile);
        content.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParams;
        int sidePadding = (int)(7 * density);
        layoutParams = new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(sidePadding, (int) (10 * density), sidePadding, 0);
        Profile.addHeadView(profile, content, layoutParams, "绑定手机号码", -1);

        LinearLayout inputContent = new LinearLayout(profile);
        inputContent.setOrientation(LinearLayout.VERTICAL);
        inputContent.setPadding(0, 0, 0, (int) (30 * density));
        inputContent.setBackgroundDrawable(dgcInstance
                .getDrawable(Res.drawable.dgc_bg_tablist_bottom));
        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(sidePadding, 0, sidePadding, 0);
        content.addView(inputContent, layoutParams);

        TextView tvHint = AbstractView.generateTextView(profile, -1, "输入手机号", 16, -1, -1, null); 
        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins((int) (20 * density), (int) (10 * density), (int) (20 * density), 0);
        inputContent.addView(tvHint, layoutParams);
        // The number field accepts digits only and starts with the stored phone.
        EditText etCellphone = new EditText(profile);
        mEtCellphone = etCellphone;
        etCellphone.setText(mPlayerSecurity.phone);
        etCellphone.setSingleLine();
        etCellphone.setInputType(InputType.TYPE_CLASS_NUMBER);
        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins((int) (20 * density), (int) (6 * density), (int) (20 * density), 0);
        inputContent.addView(etCellphone, layoutParams);

        tvHint = AbstractView.generateTextView(profile, -1, "输入密码", 16, -1, -1, null);
        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins((int) (20 * density), (int) (10 * density), (int) (20 * density), 0);
        inputContent.addView(tvHint, layoutParams);
        EditText etPassword = new EditText(profile);
        mEtPasswd = etPassword;
        etCellphone.setSingleLine();
        // The password variation masks the typed characters.
        etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins((int) (20 * density), (int) (6 * density), (int) (20 * density), 0);
        inputContent.addView(etPassword, layoutParams);

        TextView finishBtn = AbstractView.generateTextView(profile, ID_FINISH, "完 成", 16, Gravity.CENTER, Res.drawable.dgc_btn_addfriend, mClickListener);
        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(sidePadding, (int) (15 * density), sidePadding, 0);
        content.addView(finishBtn, layoutParams);

        TextView cancelBtn = AbstractView.generateTextView(profile, ID_CANCEL, "取 消", 16, Gravity.CENTER, Res.drawable.dgc_btn_delfriend, mClickListener);
        cancelBtn.setShadowLayer(1.0f, 0F, 1.0f, Color.WHITE);
        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(sidePadding, (int) (15 * density), sidePadding, 0);
        content.addView(cancelBtn, layoutParams);
        ((ScrollView) contentView).addView(content, new LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
    }

    private android.view.View.OnClickListener mClickListener = new android.view.View.OnClickListener()
    {

        public void onClick(View v)
        {

            final Profile profile = mProfile;
            switch (v.getId()) {
            case ID_FINISH:
                // Both inputs are trimmed, so a number typed with spaces around it still passes,
                // and a password of only spaces becomes an empty string and is rejected.
                final String cellphone = mEtCellphone.getText().toString().trim();
                String password = mEtPasswd.getText().toString().trim();

                final DGCInternal instance = DGCInternal.getInstance();
                // The phone is checked first, and only one toast is shown per click, for the first
                // rule that fails.
                if(!DGCUtils.checkCellphone(cellphone)){
                    instance.makeToast("手机号输入有误");
                }else if(password==null || password.equals("")){
                    instance.makeToast("密码不能为空");
                }else {
                    // The loading indicator stays up until one of the callbacks releases it.
                    profile.setLoading("更新中，请稍候...");
                    // The new phone and the password go to updateSecurity, and the outcome arrives
                    // only through this callback.
                    Account.updateSecurity(password, null, cellphone, -1, new Account.UpdateAccountCallback() {
                        @Override
                        public void onSuccess(PlayerOptions playerOptions) {
                            profile.releaseLoading();
                            // The returned security is copied into the current one, so later reads
                            // of the current security see the new phone.
                            DGCInternal.getInstance().getCurrentSecurity().copySecurity(playerOptions.security);
                            instance.makeToast("绑定成功！");
                            // Every EditProfileView held by the view strategy refreshes its phone
                            // panel before this view is left, so the profile editor shows the new
                            // number on return.
                            for(AbstractView v : profile.getViewStrategy().getAllViews(EditProfileView.class)){
                                EditProfileView editView =  (EditProfileView) v;
                                editView.updateCellphonePanel();
                            }
                            profile.getViewStrategy().backToPreviousView();
                        }
                        @Override
                        public void onFail(String exceptionDescription) {
                            // On failure the view stays open with both inputs kept, and the error
                            // text is shown as a toast.
                            LogUtil.e("SetCellPhoneView", "updateSecurity:" + exceptionDescription);
                            profile.releaseLoading();
                            instance.makeToast(exceptionDescription);
                        }
                    });
                }
                break;
            case ID_CANCEL:
                // Cancel leaves without sending anything.
                profile.getViewStrategy().backToPreviousView();
                break;
            }
        }
    };
    /**
     * enrichContent casts its content view to ScrollView, so this must stay a ScrollView or the
     * cast fails.
     */
    public ViewGroup returnParent(Profile profile)
    {
        return new ScrollView(profile);
    }
}
