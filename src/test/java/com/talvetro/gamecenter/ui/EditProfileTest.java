/*
 * Drives phone binding from the profile editor. The form must reject a bad number first, then an
 * empty password, and only then bind. A successful bind is confirmed three ways: the editor is
 * back on top, it shows the new number, and DGCInternal's current security record holds it.
 */
package com.talvetro.gamecenter.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.EditText;

import com.talvetro.gc.DGCInternal;

import org.junit.Test;

public class EditProfileTest extends DashboardTestBase
{
	@Test
	public void phonePanelAndBindingACellphone() throws Exception
	{
		openProfile();
		clickId(117);
		assertTrue(top() instanceof EditProfileView);
		waitText("13800138000");

		click("绑定手机");
		assertTrue(top() instanceof SetCellphoneView);
		EditText phone = find(page(), EditText.class, null, -1);
		phone.setText("12345");
		click("完 成");
		waitToast("手机号输入有误");

		phone.setText("13912345678");
		click("完 成");
		waitToast("密码不能为空");

		// the password field follows the phone field
		ViewGroup form = (ViewGroup) phone.getParent();
		// Adding two to the phone field's index skips the one child between the two fields; if
		// that form gains or loses a view there, this cast picks the wrong child.
		EditText password = (EditText) form.getChildAt(form.indexOfChild(phone) + 2);
		password.setText("secret");
		click("完 成");
		waitToast("绑定成功！");
		assertTrue(top() instanceof EditProfileView);
		waitText("13912345678");
		assertEquals("13912345678", DGCInternal.getInstance().getCurrentSecurity().phone);
	}
}
