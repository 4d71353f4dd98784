package com.lc.ibps.base.framework.executor;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FutureWrapper {
	// ------- private static fields ----------

	private static final Logger LOGGER =LoggerFactory.getLogger(FutureWrapper.class);

	// ------ private fields -------

	/* 任务名称*/
	private String taskName;

	private Future<?> future;
	
	/** the execution result of the future*/
	private Object ret;

	private Throwable cause;

	public FutureWrapper(String taskName, Future<?> future) {
		super();
		this.taskName = taskName;
		this.future = future;
	}

	public Future<?> getFuture() {
		return future;
	}

	public String getTaskName() {
		return taskName;
	}

	public Object getRet() {
		return ret;
	}

	public Throwable getCause() {
		return cause;
	}
	
	/**
	 * @return true if this task was proceeded okay, otherwise false.
	 */
	public boolean isOk() {
		safeGet();
		return cause == null;
	}

	/**
	 * Obtain the result of the future.
	 *
	 * @param <T> type of return object.
	 * @return the result of the task, or null if the task failed or was interrupted.
	 */
	@SuppressWarnings("unchecked")
	public <T> T  safeGet() {
		// A task that returned null is never cached here, so each call goes back to future.get(),
		// which returns at once for a finished task.
		if (ret != null) {
			return (T) ret;
		}
		
		// Once a failure is recorded, the future is not read again and the error is logged only
		// once.
		if (cause != null) {
			return null;
		}

		try {
			ret = future.get();
			return (T) ret;
		} catch (InterruptedException e) {
			cause = e;
			// Restores the interrupt flag cleared by get(); cause keeps the InterruptedException.
			Thread.currentThread().interrupt();
		} catch (ExecutionException e) {
			cause = e.getCause();
			LOGGER.error(this.taskName + " occured an exception:" + cause.getMessage() , cause);
		}
		
		return null;
	}

}
