/*
 * Looks up the IdGenerator bean on every call, so it fails if none or several are registered.
 */
package com.lc.ibps.base.framework.id;

import com.lc.ibps.api.base.id.IdGenerator;
import com.lc.ibps.base.core.util.AppUtil;

/**
 * 供无法注入的代码从上下文的IdGenerator取id
 */
public class UniqueIdUtil {

	public static String getId() {
		return AppUtil.getBean(IdGenerator.class).getId();
	}

}
