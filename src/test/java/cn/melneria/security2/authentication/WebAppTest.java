/*
 * Runs the web application from src/main/webapp in an embedded Jetty server against the user
 * directory TestEnv starts, and checks the user options page. A second test checks that the init
 * listener refuses to start without an application name.
 */
package cn.melneria.security2.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cn.melneria.security2.TestEnv;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;

public class WebAppTest {

	/**
	 * Fails unless the page declares GBK, then decodes the raw bytes as GBK so the Chinese names
	 * compare as text.
	 */
	private static String get(String address) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
		assertTrue(connection.getContentType().contains("GBK"));
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = connection.getInputStream();
		for (int b = in.read(); b >= 0; b = in.read()) {
			body.write(b);
		}
		in.close();
		return new String(body.toByteArray(), "GBK");
	}

	@Test
	public void webApplicationListsUsers() throws Exception {
		TestEnv.start();
		// Port 0 takes any free port; the one chosen is read back from the connector below.
		Server server = new Server(0);
		// Adds Jetty's environment and plus configurations after the fragment step, so JNDI
		// entries of the web application are set up.
		Configuration.ClassList.setServerDefault(server).addAfter("org.eclipse.jetty.webapp.FragmentConfiguration",
						"org.eclipse.jetty.plus.webapp.EnvConfiguration", "org.eclipse.jetty.plus.webapp.PlusConfiguration");
		server.setHandler(new WebAppContext("src/main/webapp", "/"));
		server.start();
		try {
			String address = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/selectUser";
			assertEquals("<option value=\"2\">李四</option>\n<option value=\"3\">王五</option>\n\n",
							get(address + "?areaId=1&departmentId=2").replace("\r", ""));
			// A non-numeric departmentId still yields area 2's users, and the name with &, quotes
			// and angle brackets comes out escaped.
			assertEquals("<option value=\"4\">赵六</option>\n<option value=\"5\">Tom &amp; &quot;Jerry&quot; &lt;QA&gt;</option>\n\n",
							get(address + "?areaId=2&departmentId=x").replace("\r", ""));
		}
		finally {
			server.stop();
		}
	}

	@Test
	public void startWithoutAppNameStops() {
		// With a null event and no application name set, the listener must throw.
		assertThrows(RuntimeException.class, () -> new InitListener().contextInitialized(null));
	}
}
