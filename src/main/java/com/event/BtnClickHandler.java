package com.event;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

/**
 * Click listener. A ReturnBtn click finishes the activity first. The click is then forwarded to
 * the IBtnClick overload that matches the arguments that were set.
 */
public class BtnClickHandler implements View.OnClickListener {
	private IBtnClick myMethod = null;
	private Context sender = null;
	private String myArgs = "";
	private int myIntArgs = 0;
	private BtnClickTypeEnum MyBtnType = null;
	private BtnClickHandler() {
	}

	public BtnClickHandler(int args, BtnClickTypeEnum btnType) {
		myIntArgs = args;
		MyBtnType = btnType;
	}

	public BtnClickHandler(int args, BtnClickTypeEnum btnType, Context context) {
		myIntArgs = args;
		MyBtnType = btnType;
		this.context = context;
	}

	public BtnClickHandler(int args, IBtnClick method, Context menu,
			BtnClickTypeEnum btnType) {
		myIntArgs = args;
		myMethod = method;
		sender = menu;
		MyBtnType = btnType;
	}

	public BtnClickHandler(int args, IBtnClick method, BtnClickTypeEnum btnType) {
		myIntArgs = args;
		myMethod = method;
		MyBtnType = btnType;
	}

	public BtnClickHandler(String args, BtnClickTypeEnum btnType) {
		myArgs = args;
		MyBtnType = btnType;
	}

	/**
	 * No button type is set here, so onClick calls BtnClick(String) when args differs from the
	 * default "".
	 */
	public BtnClickHandler(String args, IBtnClick method) {
		myArgs = args;
		myMethod = method;
	}

	public BtnClickHandler(String args, IBtnClick method, Context menu,
			BtnClickTypeEnum btnType) {
		myArgs = args;
		myMethod = method;
		sender = menu;
		MyBtnType = btnType;
	}

	@Override
	public void onClick(View v) {
		// ReturnBtn finishes the Activity given as context, or else as sender; without one there
		// is no screen to finish.
		if (MyBtnType != null)
			switch (MyBtnType) {
			case ReturnBtn:
				Context screen = context != null ? context : sender;
				if (screen instanceof Activity)
					((Activity) screen).finish();
				break;
			default:
				break;
			}
		
		// The overload depends on two things: whether myArgs is empty, as it starts, and whether a
		// button type was set. Without myMethod, nothing is called.
		if (myMethod != null && "".equals(myArgs) && MyBtnType != null) {
			myMethod.BtnClick(MyBtnType, myIntArgs);
		} else if (myMethod != null && !"".equals(myArgs) && MyBtnType != null) {
			myMethod.BtnClick(MyBtnType, myArgs);
		} else if (myMethod != null && !"".equals(myArgs) && MyBtnType == null) {
			myMethod.BtnClick(myArgs);
		} else if (myMethod != null && "".equals(myArgs) && MyBtnType == null) {
			myMethod.BtnClick(myIntArgs);
		}
	}
	private Context context;
	/**
	 * 跳转到另外的OPERATE界面
	 * 
	 * @param cls
	 *            下一个界面
	 */
	private void goToNewOperate(Class<?> cls) {
		Intent intent = new Intent();
		intent.setClass(context, cls);
		context.startActivity(intent);
	}

}
