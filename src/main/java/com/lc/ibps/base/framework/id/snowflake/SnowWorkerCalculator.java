/*
 * Assigns each running node of an application a data-center id and a worker id, each from 0 to 31,
 * for the snowflake IdWorker. The 32 by 32 pairs form 1024 slots, and slot n maps to data-center
 * n/32 and worker n%32 by writing n as two base-32 digits. Strategy 1.0 keeps a sorted list under
 * one Redis value, and 1.1 takes a Redis counter modulo 1024. Strategy 1.2 uses a shared Redisson
 * map of slots that records each holder's ip and port and drops holders whose health endpoint
 * stops answering. autoReviewSnowIdDto runs after start-up and puts this node's slot back into
 * that map if it has gone missing.
 */
package com.lc.ibps.base.framework.id.snowflake;

import cn.hutool.http.HttpUtil;

import com.lc.ibps.api.base.id.IdGenerator;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.EnvUtil;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.ScheduledUtil;
import com.lc.ibps.base.framework.id.SystemClock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.support.atomic.RedisAtomicLong;

public class SnowWorkerCalculator {

	private static final Logger LOGGER = LoggerFactory.getLogger(SnowWorkerCalculator.class);
	
	/**
	 * SnowFlake 前缀
	 */
	private static final String SNOW = "snow.";

	/**
	 * DataID和WorkId范围是从{0,1,2,3,...30,31}一共32个数字
	 */
	private static final Integer DATA_SIZE = 32;

	/**
	 * 默认有32个数字表示方式是32进制，即{0,1,2,3,...30,31}一共32组拼成DataCenterID和WorkID，
	 * 由于SnowFlake限定了DataCenterID和WorkID均为5位大小，
	 * 具体映射关系是00-00,01-01,02-02,03-03,04-04,05-05,06-06,07-07,08-08,09-09,0a-10,0b-11,0c-12,0d-13,0e-14,0f-15,0g-16,0h-17,0i-18,0j-19,0k-20,0l-21,0m-22,0n-23,0o-24,0p-25,0q-26,0r-27,0s-28,0t-29,0u-30,0v-31
	 * 即第一位是数据中心，第二位是机器ID
	 */
	private static final String[] RADIX_STR = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a", "b", "c", "d",
			"e", "f", "g", "h", "i", "j", "k", "l", "m", "n", "o", "p", "q", "r", "s", "t", "u", "v" };

	/**
	 * 与RADIX_STR对应的key-value集合
	 */
	private static Map<String, Integer> RADIX_MAP = new LinkedHashMap<>();

	static {
		// Builds the reverse lookup from a base-32 digit to its value, so '0' to '9' give 0 to 9
		// and 'a' to 'v' give 10 to 31.
		for (int i = 0; i < DATA_SIZE; i++) {
			RADIX_MAP.put(RADIX_STR[i], i);
		}
	}

	/**
	 * 使用 redis 的key-values对 在 服务注册时算出 唯一的 DataCenterId 和 WorkId。
	 * 因为1.0方案存在缺陷，有可能因系统迭代引起宕机异常丢掉的DataCenterId和WorkId不能再使用
	 * @param redisTemplate
	 * @return
	 */
	@Deprecated
	public static SnowIdDto calculateDataIdAndWorkId1_0(RedisTemplate redisTemplate, String appName) {
		String key = SNOW + appName;
		Object o = redisTemplate.opsForValue().get(key);
		// The first node of the application takes data-center 0 and worker 0, and the list is
		// stored holding only that entry.
		if (o == null) {
			SnowIdDto snowIdDto = new SnowIdDto(SystemClock.now(), 0, 0);
			List<SnowIdDto> list = new ArrayList<>(1);
			list.add(snowIdDto);
			redisTemplate.opsForValue().set(key, list);
			return snowIdDto;
		}
		List<SnowIdDto> list = (List<SnowIdDto>) o;
		// The list is sorted before its last element is read as the latest issued pair;
		// SnowIdDto's own ordering decides which entry that is.
		Collections.sort(list);
		if (list.size() < DATA_SIZE * DATA_SIZE) {
			SnowIdDto snowIdDto = list.get(list.size() - 1);
			SnowIdDto nextNode = null;
			// Pairs are issued worker by worker within a data-center, and after worker 31 comes
			// the next data-center with worker 0, e.g. (2,31) is followed by (3,0).
			if (snowIdDto.getWorkerId() < DATA_SIZE - 1) {
				nextNode = new SnowIdDto(SystemClock.now(), snowIdDto.getDataCenterId(), snowIdDto.getWorkerId() + 1);
			} else {
				nextNode = new SnowIdDto(SystemClock.now(), snowIdDto.getDataCenterId() + 1, 0);
			}
			list.add(nextNode);
			redisTemplate.opsForValue().set(key, list);
			return nextNode;
		}
		// Once all 1024 pairs exist, the first entry of the sorted list is handed out again with a
		// fresh timestamp, then the list is re-sorted and stored.
		SnowIdDto snowIdDto = list.get(0);
		snowIdDto.setTimestamp(SystemClock.now());
		Collections.sort(list);
		redisTemplate.opsForValue().set(key, list);
		return snowIdDto;
	}

	/**
	 * 使用 redis 的key-values对 在 服务注册时算出 唯一的 DataCenterId 和 WorkId。
	 * 使用 redis 自增计数并对 32*32 取模，再按32进制拆分出 DataCenterId 和 WorkId。
	 * @return
	 */
	public static SnowIdDto calculateDataIdAndWorkId1_1(RedisTemplate redisTemplate, String appName) {
		String key = SNOW + appName;
		RedisAtomicLong redisAtomicLong = new RedisAtomicLong(key, redisTemplate.getConnectionFactory());
        // getAndIncrement returns the value before the increment, so the first caller gets 0. The
        // modulo wraps the counter, so the 1025th caller gets slot 0 again.
        long result = redisAtomicLong.getAndIncrement() % (DATA_SIZE * DATA_SIZE);

        // Example: a count of 37 is "15" in base 32, giving data-center 1 and worker 5. A count of
        // 6 is "6", padded to "06", giving data-center 0 and worker 6.
        String strResult = Integer.toString(Math.toIntExact(result), DATA_SIZE);
        String paddedResult = StringUtils.leftPad(strResult, 2, "0");
        String dataCenterDigit = paddedResult.substring(0, 1);
        String workerDigit = paddedResult.substring(1, 2);
        Integer dataId = RADIX_MAP.get(dataCenterDigit);
        Integer workId = RADIX_MAP.get(workerDigit);
        SnowIdDto snowIdDto = new SnowIdDto(SystemClock.now(), dataId, workId);
		return snowIdDto;
	}

	/**
	 * 使用 redis 的key-values对 在 服务注册时算出 唯一的 DataCenterId 和 WorkId。
	 * workId和dataId是按照存入的节点的先后算出的，分别是00,01,02,03,04,05,06等等，
	 * 再加上ping方法去掉宕机的节点
	 * 使用过程可能会出现数据节点的主机或端口发生变化的情况，程序获取到dataId和workId却不是当前节点的，
	 * 这ping的时候会直接被清理掉。
	 * 但是不影响使用，因为先对ip和port做了判断。
	 * 因此每个节点的dataId和workId还是能保证唯一性
	 * @return
	 */
	public static SnowIdDto calculateDataIdAndWorkId1_2(SnowRedissonManager snowRedissonManager, String appName) {
		Map<Integer, SnowIdDto> map = snowRedissonManager.getMap(appName);
		SnowIdDto snowIdDto = null;
		String currentIp = AppUtil.getApplicationClientIp();
		Integer port = AppUtil.getServerPort();

		LOGGER.info("Current Server<{}:{}> ", currentIp, port);

		// The first node of an application takes slot 0; when another node took it first, the
		// search for a free slot starts at slot 1.
		if (BeanUtils.isEmpty(map)) {
			Integer result = 0;
			snowIdDto = createSnowIdDto(currentIp, port, result);
			// A null result from putIfAbsent means this node won slot 0. Otherwise another node
			// stored it after the emptiness check, and the search resumes at slot 1 with 0 as its
			// stop point.
			if (map.putIfAbsent(result, snowIdDto) == null) {
				return snowIdDto;
			}
			return putSnowIdDto(map, currentIp, port, result, result + 1);
		}

		Collection<SnowIdDto> values = map.values();
		// A node restarting on the same ip and port finds its earlier slot here and keeps the same
		// pair.
		for (SnowIdDto value : values) {
			if (currentIp.equals(value.getIp()) && port == value.getPort().intValue()) {
				snowIdDto = value;
				break;
			}
		}

		// 清空无效节点
		Set<Map.Entry<Integer, SnowIdDto>> entrySet = map.entrySet();
		for (Iterator<Map.Entry<Integer, SnowIdDto>> it = entrySet.iterator(); it.hasNext();) {
			Map.Entry<Integer, SnowIdDto> entry = it.next();

			// Each holder's health path is appended to its ip and port and probed over both http
			// and https. An entry is removed only if neither probe reports UP, and this node's own
			// entry is kept.
			String uri = entry.getValue().getIp() + ":" + entry.getValue().getPort() + entry.getValue().getHealthUri();

			boolean hasHttpHeart = hasHeart("http://" + uri);

			boolean hasHttpsHeart = hasHeart("https://" + uri);

			if (!hasHttpHeart && !hasHttpsHeart && !entry.getValue().equals(snowIdDto)) {
				LOGGER.info("Remove Server<{}:{}> SnowIdDto<DataCenterId:{},WorkerId:{}>", entry.getValue().getIp(),
						entry.getValue().getPort(), entry.getValue().getDataCenterId(),
						entry.getValue().getWorkerId());
				it.remove();
			}
		}

		// The earlier slot is returned only after the cleanup, so a restarting node still clears
		// dead holders.
		if (snowIdDto != null) {
			return snowIdDto;
		}

		Set<Integer> keySet = map.keySet();
		// Sorting puts the highest taken slot last, and the search for a free slot starts just
		// above it.
		List<Integer> keyList = new ArrayList<>(keySet);
		Collections.sort(keyList);
		
		//此方案需要id不能超过1024，现在不会溢出
		snowIdDto = putSnowIdDto(map, currentIp, port, keyList);

		return snowIdDto;
	}

	/**
	 * 检查是否存活
	 * 
	 * @param healthUri
	 * @return
	 */
	private static boolean hasHeart(String healthUri) {
		try {
			// Waits up to 30000 ms. The body must be JSON whose status field equals UP ignoring
			// case; an exception, an empty body or any other status counts as no heartbeat.
			String data = HttpUtil.get(healthUri, 30000);
			@SuppressWarnings("unchecked")
			Map<String, Object> dataMap = (Map<String, Object>) JacksonUtil.getDTO(data, Map.class);
			if (BeanUtils.isEmpty(dataMap)) {
				return false;
			}

			String status = (String) dataMap.get("status");
			if (!"UP".equalsIgnoreCase(status)) {
				return false;
			}

			return true;

		} catch (Exception e) {
			return false;
		}
	}

	private static SnowIdDto putSnowIdDto(Map<Integer, SnowIdDto> map, String currentIp, Integer port,
			List<Integer> keyList) {
		// With no keys, start is -1 and the first candidate is slot 0. For example, keys 0, 1 and
		// 4 give start 4 and first candidate 5.
		Integer start = BeanUtils.isEmpty(keyList) ? -1 : keyList.get(keyList.size() - 1);
		Integer next = start + 1;
		return putSnowIdDto(map, currentIp, port, start, next);
	}

	private static SnowIdDto putSnowIdDto(Map<Integer, SnowIdDto> map, String currentIp, Integer port, Integer start,
			Integer next) {
		// Candidates wrap modulo 1024, so after start 1023 the next candidate is 0. Coming back
		// round to start means every slot was tried, and the JVM is stopped.
		Integer result = next % (DATA_SIZE * DATA_SIZE);
		// 返回到起点处，让应用停机
		if (start.intValue() == result.intValue()) {
			LOGGER.error("SnowFlake datacenterId and workId is over of 32.");
			System.exit(-1);
		}
		// Taken slots are skipped by recursion, so the call depth can grow with the number of
		// taken slots.
		if (map.containsKey(result)) {
			return putSnowIdDto(map, currentIp, port, start, result + 1);
		}
		SnowIdDto snowIdDto = createSnowIdDto(currentIp, port, result);

		// put returns an earlier holder if another node filled the slot after containsKey. That
		// holder is written back and the search moves to the next candidate.
		SnowIdDto previousSnowIdDto = map.put(result, snowIdDto);

		if (previousSnowIdDto == null) {
			return snowIdDto;
		}
		//恢复原样
		map.put(result, previousSnowIdDto);
		
		return putSnowIdDto(map, currentIp, port, start, result + 1);

	}

	private static SnowIdDto createSnowIdDto(String currentIp, Integer port, Integer result) {

		// Slot 100 is "34" in base 32, giving data-center 3 and worker 4.
		String strResult = Integer.toString(result, DATA_SIZE);
		String paddedResult = StringUtils.leftPad(strResult, 2, "0");

		String dataCenterDigit = paddedResult.substring(0, 1);
		String workerDigit = paddedResult.substring(1, 2);

		Integer dataId = RADIX_MAP.get(dataCenterDigit);
		Integer workId = RADIX_MAP.get(workerDigit);

		SnowIdDto snowIdDto = new SnowIdDto(SystemClock.now(), dataId, workId, currentIp, port);
		return snowIdDto;
	}

	public static void autoReviewSnowIdDto() {
		// The task is on unless id.snowflake.auto.review.open is false, and the interval property
		// defaults to 5 minutes.
		boolean isOpen = EnvUtil.getProperty("id.snowflake.auto.review.open", Boolean.class, true);
		if (isOpen) {
			long period = EnvUtil.getProperty("id.snowflake.auto.review.interval", Long.class, 5l);
			Function<Void, Void> execution = new Function<Void, Void>() {

				@Override
				public Void apply(Void t) {
					try {
						SnowRedissonManager snowRedissonManager = AppUtil.getBean(SnowRedissonManager.class);
						Map<Integer, SnowIdDto> map = snowRedissonManager.getMap(AppUtil.getApplicationName());
						// 因为每个进程只能有一个IdGerator，因此这里可以强制输入到defaultIdGenerator类型
						IdGenerator idGenerator = AppUtil.getBean(IdGenerator.class);

						// Any failure in the task, including this cast, is caught below and logged
						// as a warning.
						DefaultIdGenerator defaultIdGenerator = (DefaultIdGenerator) idGenerator;
						String currentIp = AppUtil.getApplicationClientIp();
						Integer port = AppUtil.getServerPort();

						int datacenterId = (int) defaultIdGenerator.getIdWorker().getDatacenterId();
						int workerId = (int) defaultIdGenerator.getIdWorker().getWorkerId();

						SnowIdDto snowIdDto = new SnowIdDto(SystemClock.now(), datacenterId, workerId, currentIp, port);

						// Rebuilds the slot key from the worker's two ids as base-32 digits. For
						// example, data-center 1 and worker 5 give "15", which parses to 37, the
						// key createSnowIdDto decodes the same way.
						String strResult = RADIX_STR[datacenterId] + RADIX_STR[workerId];
						Integer intResult = Integer.parseUnsignedInt(strResult, DATA_SIZE);

						// A present key is left as it is, whoever holds it. Only a missing slot,
						// such as one removed by another node's health cleanup, is written back
						// for this node.
						if (map.containsKey(intResult)) {
							return null;
						}

						map.put(intResult, snowIdDto);

						LOGGER.info("Resave Server<{}:{}> SnowIdDto<DataCenterId:{},WorkerId:{}>", snowIdDto.getIp(),
								snowIdDto.getPort(), snowIdDto.getDataCenterId(), snowIdDto.getWorkerId());
					} catch (Exception e) {
						LOGGER.warn(e.getMessage(),e);
					}

					return null;
				}
			};
			// The task runs on a single thread, with 1 and the interval passed in minutes.
			ScheduledUtil.createAndRunningScheduledThreadPoolExecutor(1, "id.snowflake.auto.review", 1L, period,
					TimeUnit.MINUTES, execution);
		}

	}

}
