package com.lc.ibps.base.core.util;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;
import org.springframework.util.StringUtils;

/**
 * 运行环境工具类，持有应用上下文，用于向运行中的系统注册 Bean
 *
 */
@Component("envUtil")
public class EnvUtil implements ApplicationContextAware {
	/**
	 * Static so the static helpers can use it; until Spring sets it they throw
	 * NullPointerException.
	 */
	private static ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		context = applicationContext;
	}

	/**
	 * 扫描包并注册其中的组件
	 */
	public static void scanBeans(String... packages) {
		// Unlike registerBean, a name that is already taken is not removed first.
		new ClassPathBeanDefinitionScanner(getRegistry()).scan(packages);
	}

	/**
	 * Registers under the simple class name decapitalised, as Spring names scanned components.
	 */
	public static void registerBean(Class<?> clazz) {
		// For com.x.FooBar the id is fooBar; for URLLoader it stays URLLoader, as two leading
		// capitals are kept.
		registerBean(StringUtils.uncapitalizeAsProperty(ClassUtils.getShortName(clazz)), clazz);
	}

	/**
	 * A name that is already registered is replaced, so reloading a plugin registers its beans again.
	 * The target type keeps Spring from typing the bean by the class of the same name that it replaces.
	 */
	public static void registerBean(String beanId, Class<?> clazz) {
		BeanDefinitionRegistry registry = getRegistry();
		if(registry.containsBeanDefinition(beanId)) {
			registry.removeBeanDefinition(beanId);
		}
		RootBeanDefinition beanDefinition = new RootBeanDefinition(clazz);
		beanDefinition.setTargetType(clazz);
		// After the removal above, the next getBean builds a new instance from this definition.
		registry.registerBeanDefinition(beanId, beanDefinition);
	}

	public static <T> T getBean(Class<T> clazz) {
		// Throws when no bean or more than one bean matches the type.
		return context.getBean(clazz);
	}

	private static BeanDefinitionRegistry getRegistry() {
		// Holds only for contexts that are bean definition registries; any other throws
		// ClassCastException.
		return (BeanDefinitionRegistry) context;
	}
}
