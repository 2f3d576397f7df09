package com.event;

import android.content.Context;

/**
 * Click callbacks. BtnClickHandler calls only the int and String overloads, with or without a
 * button type.
 */
public interface IBtnClick {

	/**
	 * 按钮点击回调, 带按钮类型和字符串参数
	 * 
	 * @param btnType
	 *            BtnClickTypeEnum
	 * @param args
	 */
	void BtnClick(BtnClickTypeEnum btnType, String args);

	/**
	 * 按钮点击回调, 带字符串参数
	 * 
	 * @param args
	 */
	void BtnClick(String args);

	/**
	 * 按钮点击回调, 带按钮类型、Context和参数数组
	 * 
	 * @param btnType
	 *            BtnClickTypeEnum
	 * @param ctx
	 *            Context
	 * @param args
	 */
	void BtnClick(BtnClickTypeEnum btnType, Context ctx, Object[] args);

	/**
	 * 按钮点击回调, 带参数数组
	 * 
	 * @param args
	 */
	void BtnClick(Object[] args);

	/**
	 * @param args
	 */
	void BtnClick(int args);

	/**
	 * @param btnType
	 * @param args
	 */
	void BtnClick(BtnClickTypeEnum btnType, int args);
}
