package cn.melneria.security2.authentication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Client of the authentication server, the user directory. All state is static; init() must be
 * called once before the other methods. The server answers in UTF-8 text, one user a line as
 * "id TAB name", or "true" / "false".
 */
public class Client {

	/**
	 * The settings file on the classpath, with the server's address under "server".
	 */
	public static final String SETTINGS = "/auth-client.properties";

	private static String server;

	private static String application;

	/**
	 * Reads the server's address once. Later calls do nothing.
	 */
	public static synchronized void init() {
		if (server != null) {
			return;
		}
		Properties settings = new Properties();
		try {
			InputStream in = Client.class.getResourceAsStream(SETTINGS);
			try {
				settings.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		server = settings.getProperty("server");
	}

	public static void setApplication(String application) {
		Client.application = application;
	}

	/**
	 * @param userIds user ids as strings
	 * @return the users that the server knows, as UserInfo
	 */
	public static List getUsers(List userIds) {
		StringBuilder ids = new StringBuilder();
		for (Object id : userIds) {
			ids.append(ids.length() == 0 ? "" : ",").append(id);
		}
		return parseUsers(get("/users?ids=" + ids));
	}

	/**
	 * Whether the server names the user an administrator of the application set.
	 */
	public static boolean isAdmin(long userId) {
		return get("/admin?application=" + encode(application) + "&userId=" + userId).contains("true");
	}

	/**
	 * The users of an area and department, 0 meaning any, as HTML options with id and name.
	 */
	public static String getUserListHtml(int areaId, int departmentId) {
		StringBuilder html = new StringBuilder();
		for (Object o : parseUsers(get("/users?areaId=" + areaId + "&departmentId=" + departmentId))) {
			UserInfo user = (UserInfo) o;
			html.append("<option value=\"").append(user.getId()).append("\">").append(escape(user.getName()))
							.append("</option>\n");
		}
		return html.toString();
	}

	private static List parseUsers(List<String> lines) {
		List users = new ArrayList();
		for (String line : lines) {
			String[] fields = line.split("\t", 2);
			UserInfo user = new UserInfo();
			user.setId(Long.parseLong(fields[0]));
			user.setName(fields[1]);
			users.add(user);
		}
		return users;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private static List<String> get(String path) {
		List<String> lines = new ArrayList<String>();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(new URL(server + path).openStream(), "UTF-8"));
			try {
				for (String line = in.readLine(); line != null; line = in.readLine()) {
					lines.add(line);
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return lines;
	}
}
