/*
 * Runs DefaultIdGenerator under each pair strategy against a live Redis: property ids, redis1.0's
 * stored list, redis1.1's counter, and redis1.2's per-node map with health probes and a scheduled
 * review. start records every context and System property it creates, and closeContexts undoes
 * both. Some tests call SnowWorkerCalculator directly with prepared input to force a full list or
 * a race.
 */
package com.lc.ibps.base.framework.id.snowflake;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lc.ibps.example.IdGeneratorExample;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.support.atomic.RedisAtomicLong;

import com.sun.net.httpserver.HttpServer;

/**
 * Starts the example's configuration against the local Redis, under an application name of its
 * own so that the Redis keys start empty.
 */
class IdGeneratorTest {

	/**
	 * JUnit creates a new instance for each test method, so each test gets its own name and with
	 * it its own snow.<app> keys.
	 */
	private final String app = "id-test-" + System.nanoTime();
	private final List<AnnotationConfigApplicationContext> contexts = new ArrayList<>();
	private final Set<String> properties = new HashSet<>();

	@AfterEach
	void closeContexts() {
		// Runs even when assertions fail, so no context or property reaches the next test.
		contexts.forEach(AnnotationConfigApplicationContext::close);
		properties.forEach(System::clearProperty);
	}

	/**
	 * Starts the example's context with these System properties, given as key, value, key, value...
	 * They stay set until the test ends, as the scheduled review reads them later.
	 */
	private AnnotationConfigApplicationContext start(String... keyValues) {
		// Defaults are set first so that keyValues can override them, as
		// reviewPutsTheMissingSlotBack does with the review switch.
		setProperty("spring.application.name", app);
		setProperty("id.snowflake.auto.review.open", "false");
		for (int i = 0; i < keyValues.length; i += 2) {
			setProperty(keyValues[i], keyValues[i + 1]);
		}
		// The constructor refreshes the context at once, so a bean failure throws here and that
		// context is never recorded.
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(IdGeneratorExample.class);
		contexts.add(context);
		return context;
	}

	private void setProperty(String key, String value) {
		properties.add(key);
		System.setProperty(key, value);
	}

	private static void assertPair(long datacenterId, long workerId, AnnotationConfigApplicationContext context) {
		IdWorker idWorker = context.getBean(DefaultIdGenerator.class).getIdWorker();
		assertEquals(datacenterId + "," + workerId, idWorker.getDatacenterId() + "," + idWorker.getWorkerId());
	}

	private static void assertPair(long datacenterId, long workerId, SnowIdDto snowIdDto) {
		assertEquals(datacenterId + "," + workerId, snowIdDto.getDataCenterId() + "," + snowIdDto.getWorkerId());
	}

	private static void assertIdCarries(long datacenterId, long workerId, long id) {
		// Shifts of 17 and 12 with mask 31 read back the datacenter and worker fields that
		// IdWorker packs.
		assertEquals(datacenterId + "," + workerId, ((id >> 17) & 31) + "," + ((id >> 12) & 31));
	}

	@Test
	void propertyStrategyGivesRisingIdsThatCarryThePair() {
		DefaultIdGenerator idGenerator = start("id.worker-id", "7", "id.datacenter-id", "3")
				.getBean(DefaultIdGenerator.class);
		// The unboxed Long seeds the comparison, so even the first getId must exceed it.
		long previous = idGenerator.getUId();
		// More than one millisecond's 4096 sequence values.
		for (int i = 0; i < 10000; i++) {
			long id = Long.parseLong(idGenerator.getId());
			assertTrue(id > previous);
			previous = id;
		}
		assertIdCarries(3, 7, previous);
	}

	@Test
	void propertyStrategyRefusesABadWorkerId() {
		// "abc" fails to parse, and "32" is one past IdWorker's maximum of 31.
		BeanCreationException notNumeric = assertThrows(BeanCreationException.class, () -> start("id.worker-id", "abc"));
		assertInstanceOf(NumberFormatException.class, notNumeric.getRootCause());
		BeanCreationException outOfRange = assertThrows(BeanCreationException.class, () -> start("id.worker-id", "32"));
		// The exact class is compared, not instanceOf, because NumberFormatException is itself an
		// IllegalArgumentException.
		assertEquals(IllegalArgumentException.class, outOfRange.getRootCause().getClass());
	}

	@Test
	void reInitGivesIdsWithTheNewPair() {
		DefaultIdGenerator idGenerator = start().getBean(DefaultIdGenerator.class);
		// Worker 9 and datacenter 4, as the checked id shows.
		idGenerator.reInit(9, 4);
		assertIdCarries(4, 9, idGenerator.getUId());
	}

	@Test
	void redis10HandsOutTheNextPairOnEachStart() {
		// The first start on a fresh key gets 0,0 and the next gets 0,1; the upper-case name shows
		// the strategy name is matched without regard to case.
		assertPair(0, 0, start("id.snowflake.strategy", "redis1.0"));
		assertPair(0, 1, start("id.snowflake.strategy", "REDIS1.0"));
	}

	@Test
	@SuppressWarnings({ "rawtypes", "unchecked" })
	void redis10MovesToTheNextDatacenterAndReusesTheOldestPairWhenFull() {
		RedisTemplate redisTemplate = start().getBean(RedisTemplate.class);
		// Stored newest first: the order comes from the timestamps alone.
		redisTemplate.opsForValue().set("snow." + app,
				new ArrayList<>(Arrays.asList(new SnowIdDto(2000, 2, 31), new SnowIdDto(1000, 5, 5))));
		// The newest entry is 2,31, and worker 32 would exceed 31, so the next pair is datacenter
		// 3, worker 0.
		assertPair(3, 0, SnowWorkerCalculator.calculateDataIdAndWorkId1_0(redisTemplate, app));

		List<SnowIdDto> full = new ArrayList<>();
		// 1024 = 32 x 32 entries fill every pair; they are listed newest first, with slot (i +
		// 100) % 1024 for timestamp 1000 + i.
		for (int i = 1023; i >= 0; i--) {
			int slot = (i + 100) % 1024;
			full.add(new SnowIdDto(1000 + i, slot / 32, slot % 32));
		}
		redisTemplate.opsForValue().set("snow." + app, full);
		// The oldest entry, i = 0 at timestamp 1000, holds slot 100: datacenter 100 / 32 = 3 and
		// worker 100 % 32 = 4.
		assertPair(3, 4, SnowWorkerCalculator.calculateDataIdAndWorkId1_0(redisTemplate, app));
	}

	@Test
	void redis11SplitsTheCounterIntoThePair() {
		RedisConnectionFactory connectionFactory = start("id.snowflake.strategy", "redis1.1")
				.getBean(RedisConnectionFactory.class);
		// 1061 = 1024 + 37 and 37 = 1 x 32 + 5, so the expected pair 1,5 is the counter's low ten
		// bits split into two five-bit halves.
		new RedisAtomicLong("snow." + app, connectionFactory).set(1061);
		assertPair(1, 5, start("id.snowflake.strategy", "redis1.1"));
	}

	@Test
	void redis12KeepsTheSlotOfTheSameNode() {
		// The second start has the same ip and server.port and is expected to keep slot 0 rather
		// than add a second entry.
		assertPair(0, 0, start("id.snowflake.strategy", "redis1.2", "server.port", "18080"));
		AnnotationConfigApplicationContext again = start("id.snowflake.strategy", "redis1.2", "server.port", "18080");
		assertPair(0, 0, again);
		assertEquals(1, again.getBean(SnowRedissonManager.class).getMap(app).size());
	}

	@Test
	void redis12TakesTheNextSlotWhenAnotherNodeClaimsSlotZeroFirst() {
		// Sets the application name property and AppUtil's static context before the calculator is
		// called directly.
		start();
		SnowIdDto other = new SnowIdDto(1000, 0, 0, "127.0.0.1", 18079);
		// Seen empty, but the other node's claim on slot 0 lands before this node's own.
		Map<Integer, SnowIdDto> map = new HashMap<Integer, SnowIdDto>() {
			@Override
			public boolean isEmpty() {
				boolean empty = super.isEmpty();
				// putIfAbsent inserts only on the first call, so later isEmpty calls see the entry
				// and report false.
				putIfAbsent(0, other);
				return empty;
			}
		};
		// A null client is enough, because getMap is overridden to return the local map.
		SnowRedissonManager manager = new SnowRedissonManager(null) {
			@Override
			public Map<Integer, SnowIdDto> getMap(String appName) {
				return map;
			}
		};
		assertPair(0, 1, SnowWorkerCalculator.calculateDataIdAndWorkId1_2(manager, app));
		// The other node keeps slot 0; this node's claim did not overwrite it.
		assertEquals(other, map.get(0));
	}

	@Test
	void redis12PrunesDeadNodesAndTakesTheSlotAfterTheHighest() throws Exception {
		// The https probe sends a TLS handshake that this plain server would wait on for the probe's
		// whole 30 s; read before the first server starts.
		System.setProperty("sun.net.httpserver.maxReqTime", "1");
		// Port 0 picks a free port on loopback; this server answers as a live node.
		HttpServer health = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		health.createContext("/actuator/health", exchange -> {
			byte[] body = "{\"status\":\"UP\"}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		health.start();
		int deadPort;
		// The socket is bound and closed at once, so the port is known but nothing listens on it,
		// which makes a dead node.
		try (ServerSocket socket = new ServerSocket(0)) {
			deadPort = socket.getLocalPort();
		}
		try {
			// A plain start, used only to reach the Redisson map; as the final key set shows, it
			// claims no slot.
			Map<Integer, SnowIdDto> map = start().getBean(SnowRedissonManager.class).getMap(app);
			map.put(5, new SnowIdDto(1000, 0, 5, "127.0.0.1", health.getAddress().getPort()));
			map.put(9, new SnowIdDto(1000, 0, 9, "127.0.0.1", deadPort));

			// Slot 9 fails the probe and is removed; the highest live slot is 5, so this node
			// takes 6.
			assertPair(0, 6, start("id.snowflake.strategy", "redis1.2", "server.port", "18081"));
			assertEquals(new HashSet<>(Arrays.asList(5, 6)), map.keySet());
		} finally {
			health.stop(0);
		}
	}

	@Test
	void reviewPutsTheMissingSlotBack() throws Exception {
		AnnotationConfigApplicationContext context = start("id.snowflake.strategy", "redis1.2", "server.port", "18082",
				"id.snowflake.auto.review.open", "true", "id.snowflake.auto.review.interval", "60");
		Map<Integer, SnowIdDto> map = context.getBean(SnowRedissonManager.class).getMap(app);
		// remove returns this node's own entry so it can be compared once the review restores it.
		SnowIdDto own = map.remove(0);
		// The review's first run comes one minute after the start.
		for (int i = 0; i < 90 && !map.containsKey(0); i++) {
			Thread.sleep(1000);
		}
		// SnowIdDto equality ignores the timestamp, so this holds even if the review stores a new
		// one.
		assertEquals(own, map.get(0));
	}

}
