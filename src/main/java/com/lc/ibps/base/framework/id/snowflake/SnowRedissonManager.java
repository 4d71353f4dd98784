/*
 * Gives each application its own Redisson map, named lc.snow.map plus a dot and the application
 * name. The map goes from slot number to the SnowIdDto holding that slot and is shared by every
 * node of that application.
 */
package com.lc.ibps.base.framework.id.snowflake;

import java.util.Map;

import org.redisson.api.RedissonClient;
import org.springframework.beans.factory.annotation.Autowired;

public class SnowRedissonManager {

	private static final String SNOW = "lc.snow.map";

	@Autowired(required = false)
	private RedissonClient redissonClient;

	public SnowRedissonManager(RedissonClient redissonClient) {
		this.redissonClient = redissonClient;
	}

	/**
	 * 获取应用对应的 SnowIdDto 映射
	 * 
	 * @param appName
	 * @return
	 */
	public Map<Integer, SnowIdDto> getMap(String appName) {
		Map<Integer, SnowIdDto> map = redissonClient.getMap(SNOW+"."+appName);
		return map;
	}
	
}
