/*
 * Each static helper reads the stored context, so a call made before Spring has created this bean
 * throws NullPointerException. Each new context replaces the one stored before, which matters when
 * tests start several in one JVM.
 */
package com.lc.ibps.base.core.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * 持有Spring上下文，供无法注入的代码取配置和bean。须在使用它的bean初始化之前设置。
 */
public class AppUtil implements ApplicationContextAware {

	/**
	 * Package-private so that EnvUtil, in the same package, can read it without a getter.
	 */
	static ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		context = applicationContext;
	}

	public static String getProperty(String key, String defaultValue) {
		return context.getEnvironment().getProperty(key, defaultValue);
	}

	public static String getApplicationName() {
		return context.getEnvironment().getProperty("spring.application.name");
	}

	/**
	 * @return spring.cloud.client.ip-address，未配置时取本机地址
	 */
	public static String getApplicationClientIp() {
		String ip = context.getEnvironment().getProperty("spring.cloud.client.ip-address");
		// isEmpty catches only null and the empty string, so a value made of spaces is returned as
		// it is.
		if (BeanUtils.isEmpty(ip)) {
			try {
				ip = InetAddress.getLocalHost().getHostAddress();
			} catch (UnknownHostException e) {
				throw new IllegalStateException(e);
			}
		}
		return ip;
	}

	public static Integer getServerPort() {
		// Defaults to 8080 when server.port is unset; the tests set it so that nodes can be told
		// apart.
		return context.getEnvironment().getProperty("server.port", Integer.class, 8080);
	}

	public static <T> T getBean(Class<T> clazz) {
		return context.getBean(clazz);
	}

}
