/*
 * When the web application starts, reads the application name from the JNDI environment entry
 * java:comp/env/app-name, then calls Client.init and Client.setApplication with that name;
 * shutdown only logs.
 */
package cn.melneria.security2.authentication;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InitListener implements ServletContextListener {
	public static final String ENTRY_APP_NAME = "app-name";
	private static final Log LOG = LogFactory.getLog(InitListener.class);
	
	@Override
	public void contextInitialized(ServletContextEvent evt) {
		Context ctx = null;
		String appName = null;
		try {
			ctx = new InitialContext();
	        // A failed lookup is rethrown as a RuntimeException, so startup stops before Client is
	        // touched.
	        appName = ctx.lookup("java:comp/env/" + ENTRY_APP_NAME).toString();
		} catch (NamingException e) {
			throw new RuntimeException(e);
		} finally {
			// The finally block closes the context whether or not the lookup succeeded; a failure
			// while closing is only logged.
			if (ctx != null) {
				try {
					ctx.close();
				} catch (Exception e) {
					LOG.error(e);
				}
			}
		}
		Client.init();
		Client.setApplication(appName);
		LOG.info("Auth client init! appName : " + appName);
	}

	@Override
	public void contextDestroyed(ServletContextEvent evt) {
		LOG.info("InitListener Destroyed");
	}
}
