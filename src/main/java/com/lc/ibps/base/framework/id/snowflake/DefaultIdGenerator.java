/*
 * Produces snowflake ids through an IdWorker whose data-center and worker ids come from the
 * strategy named by the id.snowflake.strategy property. The strategies redis1.0, redis1.1 and
 * redis1.2 ask SnowWorkerCalculator for a pair through Redis. Any other value reads id.worker-id
 * and id.datacenter-id, both defaulting to 0. Spring calls afterPropertiesSet once the Redis
 * helpers are injected, which builds the worker and starts the periodic re-registration of its
 * slot.
 */
package com.lc.ibps.base.framework.id.snowflake;

import com.lc.ibps.api.base.id.IdGenerator;
import com.lc.ibps.base.core.util.AppUtil;

import java.io.Serializable;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.data.redis.core.RedisTemplate;

public class DefaultIdGenerator implements IdGenerator, InitializingBean, Serializable {

	private static final Logger LOGGER = LoggerFactory.getLogger(DefaultIdGenerator.class);
	private static final long serialVersionUID = 3405824291434808429L;

	private IdWorker idWorker;

	@Resource
	private RedisTemplate redisTemplate;
	@Resource
	private SnowRedissonManager snowRedissonManager;

	@Override
	public String getId() {
		return getUId().toString();
	}
	
	@Override
	public Long getUId() {
		// A null worker means init has not run yet, so the worker is built here on the first id
		// request.
		if (idWorker == null) {
			this.init();
		}
		return idWorker.nextId();
	}

	public IdWorker getIdWorker() {
		return idWorker;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		init();
		// Runs after init so that the scheduled task can read this worker's ids when it
		// re-registers the slot.
		SnowWorkerCalculator.autoReviewSnowIdDto();
	}

	/**
	 * 重新设置workId和dataCenterId
	 * 
	 * @param workId
	 * @param dataCenterId
	 */
	public void reInit(long workId, long dataCenterId) {
		// Only swaps the worker; nothing is written to Redis here.
		idWorker = new IdWorker(workId, dataCenterId);
	}

	private void init() {
		String snowflakeStrategy = AppUtil.getProperty("id.snowflake.strategy", "property");
		// Strategy names are matched ignoring case, and an unknown name falls through to the
		// property branch.
		if ("redis1.0".equalsIgnoreCase(snowflakeStrategy)) {
			SnowIdDto snowIdDto = SnowWorkerCalculator.calculateDataIdAndWorkId1_0(redisTemplate,
					AppUtil.getApplicationName());
			this.idWorker = new IdWorker(snowIdDto.getWorkerId(),snowIdDto.getDataCenterId());
		} else if ("redis1.1".equalsIgnoreCase(snowflakeStrategy)) {
			SnowIdDto snowIdDto = SnowWorkerCalculator.calculateDataIdAndWorkId1_1(redisTemplate,
					AppUtil.getApplicationName());
			this.idWorker = new IdWorker(snowIdDto.getWorkerId(),snowIdDto.getDataCenterId());
		}else if ("redis1.2".equalsIgnoreCase(snowflakeStrategy)) {
			SnowIdDto snowIdDto = SnowWorkerCalculator.calculateDataIdAndWorkId1_2(snowRedissonManager,
					AppUtil.getApplicationName());
			this.idWorker = new IdWorker(snowIdDto.getWorkerId(),snowIdDto.getDataCenterId());
		} else {
			//默认从property中取
			this.idWorker = new IdWorker(Long.parseLong(AppUtil.getProperty("id.worker-id", "0")), Long.parseLong(AppUtil.getProperty("id.datacenter-id", "0")));
		}
		LOGGER.info("IdWorker<DatacenterId:{},WorkerId:{}>", idWorker.getDatacenterId(), idWorker.getWorkerId());
	}

}
