/*
 * Checks the three outcomes of FutureWrapper: a finished task's value, a failed task's own
 * exception with a null result, and an interrupted wait.
 */
package com.lc.ibps.base.framework.executor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;

class FutureWrapperTest {

	@Test
	void givesTheResultOrTheFailureOfATask() {
		ExecutorService executor = Executors.newSingleThreadExecutor();
		try {
			FutureWrapper ok = new FutureWrapper("ok", executor.submit(() -> "value"));
			assertTrue(ok.isOk());
			assertEquals("value", ok.safeGet());

			IllegalStateException failure = new IllegalStateException("boom");
			FutureWrapper failed = new FutureWrapper("failed", executor.submit(() -> {
				// Thrown from the task; getCause is expected to return this same instance, not a
				// wrapper around it.
				throw failure;
			}));
			assertFalse(failed.isOk());
			assertSame(failure, failed.getCause());
			assertNull(failed.safeGet());
		} finally {
			executor.shutdown();
		}
	}

	@Test
	void keepsTheInterruptOfAWaitingThread() {
		// Never completed, so only the interrupt can end the wait.
		FutureWrapper waiting = new FutureWrapper("waiting", new CompletableFuture<>());
		// Set before safeGet, so the wait ends at once with InterruptedException.
		Thread.currentThread().interrupt();
		// Returns null and, as the next lines check, sets the interrupt flag again.
		assertNull(waiting.safeGet());
		// Thread.interrupted() also clears the flag again for the next test.
		assertTrue(Thread.interrupted());
		assertInstanceOf(InterruptedException.class, waiting.getCause());
	}

}
