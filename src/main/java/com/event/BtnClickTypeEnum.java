/*
 * Button kinds for click handlers; only ReturnBtn gets special handling, which finishes the
 * screen.
 */
package com.event;

public enum BtnClickTypeEnum {
	ReturnBtn,
	Btn,
	ImgBtn,
	HelpBtn
}
