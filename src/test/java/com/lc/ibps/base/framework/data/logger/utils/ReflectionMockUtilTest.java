/*
 * Builds a PO with String, Integer, boolean, Date and list fields, mocks it while the id
 * generator's context is open, and checks the value produced for each property type.
 */
package com.lc.ibps.base.framework.data.logger.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.lc.ibps.example.IdGeneratorExample;

import javassist.CannotCompileException;
import javassist.CtClass;
import javassist.NotFoundException;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.data.util.Pair;

class ReflectionMockUtilTest {

	private static final String ITEM = "com.lc.ibps.test.MockItem";

	/**
	 * Every class gets id, but only the PO, not MockItem, gets the other fields and the list, so
	 * the recursion stops at the item.
	 */
	private static boolean build(Pair<CtClass, Object> pair) {
		CtClass ctClass = pair.getFirst();
		try {
			JavassistUtil.createNormalField(ctClass, "String", "id", "主键");
			if (!ITEM.equals(ctClass.getName())) {
				JavassistUtil.createNormalField(ctClass, "String", "name", "名称");
				JavassistUtil.createNormalField(ctClass, "Integer", "count", "数量");
				JavassistUtil.createNormalField(ctClass, "boolean", "enabled", "启用");
				JavassistUtil.createNormalField(ctClass, "Date", "createTime", "创建时间");
				JavassistUtil.createListField(ctClass, ITEM, "MockItem", pair.getSecond(),
						ReflectionMockUtilTest::build, "t_item", "明细", "id", "items", "明细列表");
			}
		} catch (CannotCompileException | NotFoundException e) {
			throw new IllegalStateException(e);
		}
		return true;
	}

	@Test
	void mocksEveryPropertyOfASupportedType() throws Exception {
		Class<?> clazz = JavassistUtil.createDynamicPoClass(null, "com.lc.ibps.test.MockPo", "data",
				ReflectionMockUtilTest::build, "t_mock", "模拟");
		// A new application name per run keeps Redis keys from earlier runs apart; the two id
		// properties pin the pair, and the review is switched off.
		System.setProperty("spring.application.name", "mock-test-" + System.nanoTime());
		System.setProperty("id.worker-id", "9");
		System.setProperty("id.datacenter-id", "4");
		System.setProperty("id.snowflake.auto.review.open", "false");
		Object mock;
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(
				IdGeneratorExample.class)) {
			// Runs while the context is open; the properties are cleared in finally even if
			// startup fails.
			mock = ReflectionMockUtil.mock(clazz, "id");
		} finally {
			System.clearProperty("spring.application.name");
			System.clearProperty("id.worker-id");
			System.clearProperty("id.datacenter-id");
			System.clearProperty("id.snowflake.auto.review.open");
		}
		long id = Long.parseLong((String) clazz.getMethod("getId").invoke(mock));
		// The id comes from the context's generator, so it carries its datacenter 4 and worker 9.
		assertEquals("4,9", ((id >> 17) & 31) + "," + ((id >> 12) & 31));
		// Expected values: a String gives "string", an Integer 1, a boolean true, a Date a Date
		// instance, and the List stays null.
		assertEquals("string", clazz.getMethod("getName").invoke(mock));
		assertEquals(1, clazz.getMethod("getCount").invoke(mock));
		assertEquals(true, clazz.getMethod("getEnabled").invoke(mock));
		assertInstanceOf(java.util.Date.class, clazz.getMethod("getCreateTime").invoke(mock));
		assertNull(clazz.getMethod("getItems").invoke(mock));
		// A null class yields null rather than an exception.
		assertNull(ReflectionMockUtil.mock(null, "id"));
	}

}
