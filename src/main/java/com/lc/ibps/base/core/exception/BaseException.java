package com.lc.ibps.base.core.exception;

/**
 * 带状态码的运行时异常
 */
public class BaseException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final int code;

	/**
	 * @param code 状态码
	 * @param message 已格式化的提示
	 * @param args 格式化提示所用的参数
	 */
	public BaseException(int code, String message, Object... args) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}

}
