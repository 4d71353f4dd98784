/*
 * capitalize returns null and empty input unchanged; the tests use it to build getter and setter
 * names.
 */
package com.lc.ibps.base.framework.data.logger.utils;

import org.apache.commons.lang3.StringUtils;

public class DataLogUtil {

	/**
	 * 首字母大写，如 mingCheng 转为 MingCheng
	 */
	public static String firstWordsToUpperCase(String words) {
		return StringUtils.capitalize(words);
	}

}
