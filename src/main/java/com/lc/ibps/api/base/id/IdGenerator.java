/*
 * Unique id source, as text through getId or as a number through getUId.
 */
package com.lc.ibps.api.base.id;

/**
 * 唯一id生成器
 */
public interface IdGenerator {

	String getId();

	Long getUId();

}
