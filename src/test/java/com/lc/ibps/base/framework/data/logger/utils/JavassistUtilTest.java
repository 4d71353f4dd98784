/*
 * One callback defines the fields both for a generated PO and, through its object and list fields,
 * for the nested item class. The tests check annotations, accessors and generic types on the
 * loaded class; that a repeat request for the same name returns the cached Class without running
 * the callback; that a false callback ends in a BaseException; and what main prints.
 */
package com.lc.ibps.base.framework.data.logger.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.framework.data.logger.annotations.FieldList;
import com.lc.ibps.base.framework.data.logger.annotations.FieldObject;
import com.lc.ibps.base.framework.data.logger.annotations.ModelId;
import com.lc.ibps.base.framework.data.logger.annotations.Table;

import io.swagger.annotations.ApiModelProperty;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javassist.CannotCompileException;
import javassist.CtClass;
import javassist.NotFoundException;

import org.junit.jupiter.api.Test;
import org.springframework.data.util.Pair;

class JavassistUtilTest {

	/**
	 * The nested class name; build compares against it to tell the item from the PO.
	 */
	private static final String ITEM = "com.lc.ibps.test.JavassistItem";

	/**
	 * Counts the callback runs for this test instance, so the repeat request can be shown to skip
	 * the callback.
	 */
	private final AtomicInteger calls = new AtomicInteger();

	/** The callback for the PO and for its nested item class. */
	private boolean build(Pair<CtClass, Object> pair) {
		// Counted before branching, so runs for both the item and the PO add to the count.
		calls.incrementAndGet();
		CtClass ctClass = pair.getFirst();
		try {
			if (ITEM.equals(ctClass.getName())) {
				JavassistUtil.createNormalField(ctClass, "String", "title", "标题");
				// The item gets only title and returns early, so the recursion ends here.
				return true;
			}
			JavassistUtil.createNormalField(ctClass, "String", "name", "名称");
			JavassistUtil.createNormalField(ctClass, "Date", "createTime", "创建时间");
			// pair.getSecond() is passed on so the nested class gets the same second value, and
			// this::build is reused as its callback; itemId becomes the ModelId value and item the
			// field name.
			JavassistUtil.createObjectField(ctClass, ITEM, "JavassistItem", pair.getSecond(), this::build, "t_item",
					"明细", "itemId", "item", "明细");
			// The test expects this field's List element to be the same Class as the item field's
			// type.
			JavassistUtil.createListField(ctClass, ITEM, "JavassistItem", pair.getSecond(), this::build, "t_item",
					"明细", "itemId", "items", "明细列表");
		} catch (CannotCompileException | NotFoundException e) {
			// Checked Javassist failures become unchecked, since the callback can only return a
			// boolean.
			throw new IllegalStateException(e);
		}
		return true;
	}

	@Test
	void createsAPoClassWithItsFieldsAccessorsAndAnnotations() throws Exception {
		// The arguments are null, the class name, the pair's second value, the callback, the table
		// name and its meaning; the last two come back as the Table annotation.
		Class<?> clazz = JavassistUtil.createDynamicPoClass(null, "com.lc.ibps.test.JavassistPo", "data", this::build,
				"t_po", "实体");
		Table table = clazz.getAnnotation(Table.class);
		assertEquals("t_po:实体", table.name() + ":" + table.value());

		// Each field needs ApiModelProperty, a getter returning the field type and a setter with
		// one argument of that type.
		for (String name : Arrays.asList("name", "createTime", "item", "items")) {
			assertNotNull(clazz.getDeclaredField(name).getAnnotation(ApiModelProperty.class), name);
			String accessor = DataLogUtil.firstWordsToUpperCase(name);
			Class<?> type = clazz.getDeclaredField(name).getType();
			assertEquals(type, clazz.getMethod("get" + accessor).getReturnType());
			assertNotNull(clazz.getMethod("set" + accessor, type));
		}
		Field createTime = clazz.getDeclaredField("createTime");
		assertEquals(Date.class, createTime.getType());
		assertEquals("yyyy-MM-dd HH:mm:ss", createTime.getAnnotation(JsonFormat.class).pattern());

		Field item = clazz.getDeclaredField("item");
		assertEquals(ITEM, item.getType().getName());
		assertEquals("itemId", item.getAnnotation(ModelId.class).value());
		assertNotNull(item.getAnnotation(FieldObject.class));

		Field items = clazz.getDeclaredField("items");
		assertEquals(List.class, items.getType());
		// The generic argument must be the very same Class object as the item field's type.
		assertEquals(item.getType(), ((ParameterizedType) items.getGenericType()).getActualTypeArguments()[0]);
		assertNotNull(items.getAnnotation(FieldList.class));
		assertNotNull(items.getAnnotation(ModelId.class));

		// Snapshot before the repeat call; an unchanged count shows the callback did not run
		// again.
		int callsSoFar = calls.get();
		assertSame(clazz, JavassistUtil.createDynamicPoClass(null, "com.lc.ibps.test.JavassistPo", "data",
				this::build, "t_po", "实体"));
		assertEquals(callsSoFar, calls.get());
	}

	@Test
	void aFailedCallbackGivesABaseException() {
		// The callback returning false must surface as a BaseException with the class-creation
		// code and the class name in its message.
		BaseException e = assertThrows(BaseException.class, () -> JavassistUtil.createDynamicPoClass(null,
				"com.lc.ibps.test.FailedPo", "data", pair -> false, "t_failed", "失败"));
		assertEquals(StateEnum.ERROR_SYSTEM_CLASS_CREATE_FAILED.getCode(), e.getCode());
		assertTrue(e.getMessage().contains("com.lc.ibps.test.FailedPo"));
	}

	@Test
	void mainPrintsTheDemoClass() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush is on and UTF-8 is used so the captured bytes decode with the same charset
		// below.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			JavassistUtil.main(new String[0]);
		} finally {
			// Restored in finally so that a failure in main still leaves System.out working for
			// later tests.
			System.setOut(out);
		}
		String text = printed.toString("UTF-8");
		// Fields print as type, tab, name; methods as return type, tab, name, tab and the list of
		// parameter types.
		for (String line : Arrays.asList("class com.lc.ibps.TestDynamicPo", "class java.lang.String\tid",
				"class java.lang.String\tmingCheng", "void\tsetId\t[class java.lang.String]",
				"class java.lang.String\tgetMingCheng\t[]")) {
			assertTrue(text.contains(line), line);
		}
	}

}
