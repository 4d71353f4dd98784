/*
 * Reads the context field directly, so AppUtil's bean must exist first; an absent key gives
 * defaultValue.
 */
package com.lc.ibps.base.core.util;

/**
 * 按类型读取AppUtil所持上下文的配置
 */
public class EnvUtil {

	public static <T> T getProperty(String key, Class<T> type, T defaultValue) {
		return AppUtil.context.getEnvironment().getProperty(key, type, defaultValue);
	}

}
