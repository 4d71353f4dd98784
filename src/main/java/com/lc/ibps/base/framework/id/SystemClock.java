/*
 * Wall-clock milliseconds, which IdWorker reads for its timestamps and for its spin-wait.
 */
package com.lc.ibps.base.framework.id;

public class SystemClock {

	/**
	 * @return 当前时间毫秒数
	 */
	public static long now() {
		return System.currentTimeMillis();
	}

}
