/*
 * Keeps one shared instance that remembers the screen's pixel size after DisplayWidth reads it
 * from an activity, and starts another activity from any context. GetScreenWidth and
 * GetScreenHeight return 0 until DisplayWidth has run.
 */
package com.melmenix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;

/**
 * Shared screen helpers: the screen size that DisplayWidth keeps, and opening another screen.
 */
public class Common {
	private static Common instance = null;
	private int screenWidth = 0;
	private int screenHeight = 0;

	public static Common GetInstance() {
		if (instance == null) {
			instance = new Common();
		}
		return instance;
	}

	/**
	 * 记录屏幕宽高
	 */
	public void DisplayWidth(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
	}

	public int GetScreenWidth() {
		return screenWidth;
	}

	public int GetScreenHeight() {
		return screenHeight;
	}

	/**
	 * 跳转到另外的界面
	 */
	public void goToNewOperate(Class<?> cls, Context context) {
		// An explicit intent naming only the target class, with no extras or flags.
		Intent intent = new Intent();
		intent.setClass(context, cls);
		context.startActivity(intent);
	}
}
