/*
 * Declares the beans the id generator runs on: AppUtil first, then two Redis clients built from
 * spring.redis.host and spring.redis.port, and the Redisson-backed manager. main prints the
 * generator's pair and three ids, then runs the mock on a worker thread and reads the outcome
 * through FutureWrapper. The tests start this same configuration under their own System
 * properties.
 */
package com.lc.ibps.example;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.framework.data.logger.utils.JavassistUtil;
import com.lc.ibps.base.framework.data.logger.utils.ReflectionMockUtil;
import com.lc.ibps.base.framework.executor.FutureWrapper;
import com.lc.ibps.base.framework.id.snowflake.DefaultIdGenerator;
import com.lc.ibps.base.framework.id.snowflake.SnowRedissonManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javassist.CannotCompileException;

import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.PropertySource;
import org.springframework.core.env.Environment;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * 示例：装配id生成器并取id，再动态创建po类并mock它。系统属性(-D...)覆盖application.properties。
 */
@Configuration
@PropertySource("classpath:application.properties")
public class IdGeneratorExample {

	/**
	 * Spring passes it the context when it is created, which fills AppUtil's static field.
	 */
	@Bean
	public AppUtil appUtil() {
		return new AppUtil();
	}

	@Bean
	public JedisConnectionFactory jedisConnectionFactory(Environment env) {
		return new JedisConnectionFactory(new RedisStandaloneConfiguration(env.getProperty("spring.redis.host"),
				env.getProperty("spring.redis.port", Integer.class)));
	}

	@Bean
	public RedisTemplate<Object, Object> redisTemplate(RedisConnectionFactory redisConnectionFactory) {
		// With no serializers set, RedisTemplate uses JDK serialization, which is why the
		// SnowIdDto lists stored through it must be Serializable.
		RedisTemplate<Object, Object> redisTemplate = new RedisTemplate<>();
		redisTemplate.setConnectionFactory(redisConnectionFactory);
		return redisTemplate;
	}

	/**
	 * shutdown runs when the context closes and releases Redisson's connections and threads.
	 */
	@Bean(destroyMethod = "shutdown")
	public RedissonClient redissonClient(Environment env) {
		Config config = new Config();
		config.useSingleServer().setAddress(
				"redis://" + env.getProperty("spring.redis.host") + ":" + env.getProperty("spring.redis.port"));
		return Redisson.create(config);
	}

	@Bean
	public SnowRedissonManager snowRedissonManager(RedissonClient redissonClient) {
		return new SnowRedissonManager(redissonClient);
	}

	/**
	 * DependsOn makes Spring create appUtil first, so AppUtil's static context is set before this
	 * bean is built.
	 */
	@Bean
	@DependsOn("appUtil")
	public DefaultIdGenerator idGenerator() {
		return new DefaultIdGenerator();
	}

	public static void main(String[] args) throws Exception {
		// try-with-resources closes the context, which in turn runs the Redisson shutdown.
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(
				IdGeneratorExample.class)) {
			DefaultIdGenerator idGenerator = context.getBean(DefaultIdGenerator.class);
			System.out.println("DatacenterId: " + idGenerator.getIdWorker().getDatacenterId() + ", WorkerId: "
					+ idGenerator.getIdWorker().getWorkerId());
			for (int i = 0; i < 3; i++) {
				System.out.println("Id: " + idGenerator.getId());
			}

			// The callback adds id and createTime; on a CannotCompileException it returns false,
			// which JavassistUtilTest expects to end in a BaseException.
			Class<?> poClass = JavassistUtil.createDynamicPoClass(null, "com.lc.ibps.example.ExamplePo", new Object(), t -> {
				try {
					JavassistUtil.createNormalField(t.getFirst(), "String", "id", "主键");
					JavassistUtil.createNormalField(t.getFirst(), "Date", "createTime", "创建时间");
				} catch (CannotCompileException e) {
					return false;
				}
				return true;
			}, "example", "示例");

			// The default threads of Executors are not daemons, so the shutdown below is needed
			// for the JVM to exit.
			ExecutorService executor = Executors.newSingleThreadExecutor();
			FutureWrapper mock = new FutureWrapper("mock " + poClass.getSimpleName(),
					executor.submit(() -> ReflectionMockUtil.mock(poClass, "id")));
			// safeGet gives null on failure, so isOk decides which message is printed.
			Object po = mock.safeGet();
			executor.shutdown();
			if (mock.isOk()) {
				// getId is called reflectively because the class exists only at runtime.
				System.out.println("Mocked " + poClass.getName() + " id: " + poClass.getMethod("getId").invoke(po));
			} else {
				System.out.println("Mock failed: " + mock.getCause());
			}
		}
	}

}
