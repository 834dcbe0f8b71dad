package cn.melneria.security2;

import authserver.AuthServer;
import cn.melneria.security2.authentication.Client;

import java.io.IOException;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Starts, once for all tests, the authentication server stand-in and the shipped Spring context,
 * and initialises Client as a caller does.
 */
public class TestEnv {

	public static final String APPLICATION = "security-demo";

	private static ApplicationContext context;

	public static synchronized ApplicationContext start() throws IOException {
		if (context == null) {
			AuthServer.start(8090, "stubs/users.txt");
			context = new ClassPathXmlApplicationContext("security-context.xml");
			Client.init();
		}
		return context;
	}
}
