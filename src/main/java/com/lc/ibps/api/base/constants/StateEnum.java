/*
 * The tests expect this code, with the class name in the message, when a generated class cannot be
 * built.
 */
package com.lc.ibps.api.base.constants;

/**
 * 状态码及其提示，提示是带参数的格式串
 */
public enum StateEnum {

	ERROR_SYSTEM_CLASS_CREATE_FAILED(6000101, "Failed to create class [%s]");

	private final int code;
	private final String text;

	StateEnum(int code, String text) {
		this.code = code;
		this.text = text;
	}

	public int getCode() {
		return code;
	}

	public String getText() {
		return text;
	}

}
