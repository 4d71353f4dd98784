/*
 * Starts the pool and its first schedule in one call; the caller owns the returned executor and
 * must shut it down.
 */
package com.lc.ibps.base.core.util;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

public class ScheduledUtil {

	/**
	 * 创建守护线程的定时线程池，并按固定频率执行execution
	 */
	public static ScheduledThreadPoolExecutor createAndRunningScheduledThreadPoolExecutor(int corePoolSize,
			String name, long initialDelay, long period, TimeUnit unit, Function<Void, Void> execution) {
		AtomicInteger count = new AtomicInteger();
		// Threads are named name-1, name-2 and so on, and as daemons they do not keep the JVM
		// alive.
		ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(corePoolSize, r -> {
			Thread thread = new Thread(r, name + "-" + count.incrementAndGet());
			thread.setDaemon(true);
			return thread;
		});
		// By the ScheduledExecutorService contract, an exception thrown by execution cancels all
		// later runs.
		executor.scheduleAtFixedRate(() -> execution.apply(null), initialDelay, period, unit);
		return executor;
	}

}
