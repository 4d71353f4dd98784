/*
 * Fills a bean with sample values by reflection. mock creates an instance through the no-argument
 * constructor and sets the named id property to a fresh UniqueIdUtil id through its String setter.
 * It then walks the bean's JavaBean properties and lets setValue write a fixed value chosen by
 * property type. Properties of other types and read-only properties keep their defaults.
 */
package com.lc.ibps.base.framework.data.logger.utils;

import com.lc.ibps.base.framework.id.UniqueIdUtil;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Objects;

/**
 * 反射mock工具类
 */
public class ReflectionMockUtil {
	
	/**
	 * mock 基本类型对象
	 * @param clazz
	 * @param idAttr 类的主键属性
	 * @return
	 * @throws NoSuchMethodException
	 * @throws SecurityException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws IllegalArgumentException
	 * @throws InvocationTargetException
	 * @throws IntrospectionException
	 */
	public static Object mock(Class<?> clazz, String idAttr) throws NoSuchMethodException, SecurityException,
		InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, IntrospectionException {
		if(Objects.isNull(clazz))return null;
		Object data = clazz.newInstance();
		
		//设置主键
		Method setId = clazz.getMethod("set"+DataLogUtil.firstWordsToUpperCase(idAttr), String.class);
		setId.invoke(data, UniqueIdUtil.getId());
		
		// Using Object as the stop class leaves out getClass, so no "class" property appears in
		// the list.
		PropertyDescriptor pds[] = Introspector.getBeanInfo(clazz, Object.class).getPropertyDescriptors();  
		for(PropertyDescriptor pd : pds){
			// The id property is skipped so the generated id is not overwritten.
			if(idAttr.equals(pd.getName()))continue;
			setValue(pd, data);
		}
		
		return data;
	}

	private static void setValue(PropertyDescriptor pd, Object data)
			throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		Method setMethod = pd.getWriteMethod();
		
		// Read-only properties have no write method and are left unchanged.
		if(Objects.isNull(setMethod)) return;
		
		Class<?> propertyType = pd.getPropertyType();
		
		// Boxed and primitive types share a branch; invoke unboxes the value for a primitive
		// setter.
		if(Boolean.class.equals(propertyType) || boolean.class.equals(propertyType)) {
			setMethod.invoke(data, true);
		}else if(Character.class.equals(propertyType) || char.class.equals(propertyType)) {
			setMethod.invoke(data, 'C');
		}else if(Long.class.equals(propertyType) || long.class.equals(propertyType)) {
			setMethod.invoke(data, 1L);
		}else if(Integer.class.equals(propertyType) || int.class.equals(propertyType)) {
			setMethod.invoke(data, 1);
		}else if(Short.class.equals(propertyType) || short.class.equals(propertyType)) {
			setMethod.invoke(data, (short)1);
		}else if(Byte.class.equals(propertyType) || byte.class.equals(propertyType)) {
			setMethod.invoke(data, (byte)1);
		}else if(Double.class.equals(propertyType) || double.class.equals(propertyType)) {
			setMethod.invoke(data, 1.0);
		}else if(Float.class.equals(propertyType) || float.class.equals(propertyType)){
			setMethod.invoke(data, 1.0f);
		}else if(Date.class.equals(propertyType)) {
			setMethod.invoke(data, new Date());
		}else if(String.class.equals(propertyType)) {
			setMethod.invoke(data, "string");
		}
	}
}
