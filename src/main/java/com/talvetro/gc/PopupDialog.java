package com.talvetro.gc;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.talvetro.gamecenter.service.Res;

/**
 * 弹出对话框，无标题栏，包含一个头部布局和一个中间容器
 */
public class PopupDialog extends Dialog
{
	private LinearLayout mRoot;
	private LinearLayout mHeaderLayout;
	private RelativeLayout mContainer;

	/**
	 * Order matters: prepare creates mRoot, which initHead and initContainer add to. The header is
	 * added first, so it sits above the container.
	 */
	public PopupDialog(Context context) {
		super(context);
		prepare(context);
		initHead(context);
		initContainer(context);

		// Android requires window features to be requested before content is set, so this must
		// stay ahead of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().getDecorView().setBackgroundDrawable(
				DGCInternal.getInstance().getDrawable(Res.drawable.dgc_popup_dialog));
		setContentView(mRoot);
	}

	private void initContainer(Context context)
	{
		mContainer = new RelativeLayout(context);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		mRoot.addView(mContainer, param);
	}

	private void initHead(Context context)
	{
		mHeaderLayout = new LinearLayout(context);

		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		mRoot.addView(mHeaderLayout, param);
	}

	private void prepare(Context context)
	{
		mRoot = new LinearLayout(context);
		mRoot.setBackgroundColor(0xffded9d0);
		mRoot.setOrientation(LinearLayout.VERTICAL);

		ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		mRoot.setLayoutParams(param);
	}

	public LinearLayout getHeaderLayout()
	{
		return mHeaderLayout;
	}

	public RelativeLayout getMiddleContainer()
	{
		return mContainer;
	}

	public LinearLayout getRootLayout()
	{
		return mRoot;
	}
}
