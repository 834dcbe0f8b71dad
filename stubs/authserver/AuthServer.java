package authserver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the authentication server (the user directory), which is not to be had here: a
 * small HTTP server on this machine that answers Client from a user data file. The file holds one
 * user a line, with tabs between id, name, area id, department id and the applications that the
 * user administers (comma separated); lines starting with # are left out. Answers are UTF-8 text:
 * GET /users?ids=1,2 or /users?areaId=1&amp;departmentId=2 (0 for any) gives "id TAB name" lines,
 * GET /admin?application=a&amp;userId=1 gives true or false.
 */
public class AuthServer {

	public static HttpServer start(int port, String usersFile) throws IOException {
		final List<String[]> users = new ArrayList<String[]>();
		for (String line : Files.readAllLines(Paths.get(usersFile), StandardCharsets.UTF_8)) {
			if (!line.trim().isEmpty() && !line.startsWith("#")) {
				users.add(line.split("\t", -1));
			}
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {

			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
				StringBuilder answer = new StringBuilder();
				if ("/admin".equals(path)) {
					boolean admin = false;
					for (String[] user : users) {
						admin |= user[0].equals(query.get("userId"))
										&& Arrays.asList(user[4].split(",")).contains(query.get("application"));
					}
					answer.append(admin);
				}
				else {
					List<String> ids = query.containsKey("ids") ? Arrays.asList(query.get("ids").split(",")) : null;
					for (String[] user : users) {
						if (ids != null ? ids.contains(user[0])
										: matches(query.get("areaId"), user[2]) && matches(query.get("departmentId"), user[3])) {
							answer.append(user[0]).append('\t').append(user[1]).append('\n');
						}
					}
				}
				byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		return server;
	}

	/**
	 * A missing id or 0 matches any value.
	 */
	private static boolean matches(String wanted, String value) {
		return wanted == null || "0".equals(wanted) || wanted.equals(value);
	}

	private static Map<String, String> parseQuery(String query) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				String[] kv = pair.split("=", 2);
				params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		}
		return params;
	}

	/**
	 * Arguments: the port (8090 unless given) and the user data file (stubs/users.txt unless given).
	 */
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		start(port, args.length > 1 ? args[1] : "stubs/users.txt");
		System.out.println("Authentication server stand-in on http://localhost:" + port);
	}
}
