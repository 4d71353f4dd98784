/*
 * Ordering uses only the timestamp, while equals and hashCode use only the datacenter, worker, ip
 * and port. Sorting therefore finds the oldest or the newest allocation, and an entry whose
 * timestamp is refreshed still equals its earlier self in maps and in assertions.
 */
package com.lc.ibps.base.framework.id.snowflake;

import java.io.Serializable;
import java.util.Objects;

/**
 * 一个节点所占的DataCenterId和WorkerId，按分配时间先后排序
 */
public class SnowIdDto implements Serializable, Comparable<SnowIdDto> {

	private static final long serialVersionUID = 1L;

	/**
	 * The same path for every node; only the ip and port differ between nodes.
	 */
	private static final String HEALTH_URI = "/actuator/health";

	private long timestamp;
	private Integer dataCenterId;
	private Integer workerId;
	private String ip;
	private Integer port;

	/**
	 * ip and port stay null, as in the list entries the redis1.0 test stores.
	 */
	public SnowIdDto(long timestamp, Integer dataCenterId, Integer workerId) {
		this(timestamp, dataCenterId, workerId, null, null);
	}

	public SnowIdDto(long timestamp, Integer dataCenterId, Integer workerId, String ip, Integer port) {
		this.timestamp = timestamp;
		this.dataCenterId = dataCenterId;
		this.workerId = workerId;
		this.ip = ip;
		this.port = port;
	}

	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * The only setter, and it touches a field outside equality, so map keys and equals are
	 * unaffected.
	 */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public Integer getDataCenterId() {
		return dataCenterId;
	}

	public Integer getWorkerId() {
		return workerId;
	}

	public String getIp() {
		return ip;
	}

	public Integer getPort() {
		return port;
	}

	/**
	 * @return 节点健康检查的路径
	 */
	public String getHealthUri() {
		return HEALTH_URI;
	}

	@Override
	public int compareTo(SnowIdDto o) {
		return Long.compare(timestamp, o.timestamp);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof SnowIdDto)) {
			return false;
		}
		SnowIdDto other = (SnowIdDto) o;
		return Objects.equals(dataCenterId, other.dataCenterId) && Objects.equals(workerId, other.workerId)
				&& Objects.equals(ip, other.ip) && Objects.equals(port, other.port);
	}

	@Override
	public int hashCode() {
		return Objects.hash(dataCenterId, workerId, ip, port);
	}

}
