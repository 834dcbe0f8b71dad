package cn.pc.util;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Stand-in for the maker's EnvUtils, which no registry serves: the running Spring context, filled
 * by the context itself when this class is declared as a bean.
 */
public class EnvUtils implements ApplicationContextAware {

	private static EnvUtils env;

	private ApplicationContext applicationContext;

	public static EnvUtils getEnv() {
		return env;
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
		env = this;
	}

	public ApplicationContext getApplicationContext() {
		return applicationContext;
	}

	public Object getBean(Class type) {
		return applicationContext.getBean(type);
	}
}
