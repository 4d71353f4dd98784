/*
 * nextId is synchronized over sequence and lastTimestamp, so one instance gives strictly rising
 * ids across threads, and a clock that steps back makes it throw. Two instances that share the
 * same datacenter and worker pair can produce the same id.
 */
package com.lc.ibps.base.framework.id.snowflake;

import com.lc.ibps.base.framework.id.SystemClock;

/**
 * 雪花算法：自固定纪元起的毫秒数，其后5位数据中心、5位机器和12位序列
 */
public class IdWorker {

	private static final long EPOCH = 1288834974657L;

	private static final long WORKER_ID_BITS = 5L;
	private static final long DATACENTER_ID_BITS = 5L;
	private static final long SEQUENCE_BITS = 12L;

	/**
	 * ~(-1 << 5) = 31 and ~(-1 << 12) = 4095, so ids run from 0 to 31 and the sequence from 0 to
	 * 4095.
	 */
	private static final long MAX_WORKER_ID = ~(-1L << WORKER_ID_BITS);
	private static final long MAX_DATACENTER_ID = ~(-1L << DATACENTER_ID_BITS);
	private static final long SEQUENCE_MASK = ~(-1L << SEQUENCE_BITS);

	private static final long WORKER_ID_SHIFT = SEQUENCE_BITS;
	private static final long DATACENTER_ID_SHIFT = SEQUENCE_BITS + WORKER_ID_BITS;
	/**
	 * The shifts are 12, 17 and 22: datacenter 3, worker 7 and sequence 0 give 3 << 17 | 7 << 12 =
	 * 421888 below the time bits.
	 */
	private static final long TIMESTAMP_SHIFT = SEQUENCE_BITS + WORKER_ID_BITS + DATACENTER_ID_BITS;

	private final long workerId;
	private final long datacenterId;
	private long sequence = 0L;
	private long lastTimestamp = -1L;

	public IdWorker(long workerId, long datacenterId) {
		// The range is checked here so that a shifted id cannot spill into the neighbouring
		// fields.
		if (workerId > MAX_WORKER_ID || workerId < 0) {
			throw new IllegalArgumentException(
					String.format("worker Id can't be greater than %d or less than 0", MAX_WORKER_ID));
		}
		if (datacenterId > MAX_DATACENTER_ID || datacenterId < 0) {
			throw new IllegalArgumentException(
					String.format("datacenter Id can't be greater than %d or less than 0", MAX_DATACENTER_ID));
		}
		this.workerId = workerId;
		this.datacenterId = datacenterId;
	}

	public synchronized long nextId() {
		long timestamp = SystemClock.now();
		if (timestamp < lastTimestamp) {
			throw new IllegalStateException(String.format(
					"Clock moved backwards. Refusing to generate id for %d milliseconds", lastTimestamp - timestamp));
		}
		if (lastTimestamp == timestamp) {
			// 4095 + 1 masks to 0, which signals that this millisecond has no values left.
			sequence = (sequence + 1) & SEQUENCE_MASK;
			// 本毫秒的序列已用完，等到下一毫秒
			if (sequence == 0) {
				// Spins while holding the lock; the new millisecond then starts at sequence 0.
				while (timestamp <= lastTimestamp) {
					timestamp = SystemClock.now();
				}
			}
		} else {
			// The first call also takes this path, because lastTimestamp starts at -1.
			sequence = 0L;
		}
		lastTimestamp = timestamp;
		return ((timestamp - EPOCH) << TIMESTAMP_SHIFT) | (datacenterId << DATACENTER_ID_SHIFT)
				| (workerId << WORKER_ID_SHIFT) | sequence;
	}

	public long getWorkerId() {
		return workerId;
	}

	public long getDatacenterId() {
		return datacenterId;
	}

}
