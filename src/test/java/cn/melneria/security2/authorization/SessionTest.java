/*
 * Checks login sessions through Facade: saving one sets a cookie whose value is the session id,
 * recognize reads it back through the cache, and clearSession removes cookie, cache entries and
 * the sec_session row. The cookie domain follows the server name, and the cookie name can be
 * changed. A last test drives DAO's session records directly.
 */
package cn.melneria.security2.authorization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import cn.melneria.security2.TestEnv;
import cn.melneria.security2.authentication.UserInfo;
import cn.pc.cache.CacheClient;

import javax.servlet.http.Cookie;
import javax.sql.DataSource;

import org.junit.Before;
import org.junit.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class SessionTest {

	private ApplicationContext context;

	@Before
	public void init() throws Exception {
		context = TestEnv.start();
		// The two-argument init, without a resource class; sessions need none.
		Facade.init(TestEnv.APPLICATION, context.getBean(DataSource.class));
	}

	private static MockHttpServletRequest request(String serverName) {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setServerName(serverName);
		request.setRemoteAddr("127.0.0.1");
		return request;
	}

	/**
	 * The user has only an id; every request comes from 127.0.0.1.
	 */
	private static MockHttpServletResponse save(String sessionId, long userId, String serverName) {
		UserInfo user = new UserInfo();
		user.setId(userId);
		MockHttpServletResponse response = new MockHttpServletResponse();
		Facade.saveSession(sessionId, user, request(serverName), response);
		return response;
	}

	@Test
	public void saveRecognizeClear() {
		Cookie cookie = save("s10", 2, "www.example.com").getCookie("_st_");
		assertEquals("s10", cookie.getValue());
		assertEquals(".example.com", cookie.getDomain());
		assertEquals("/", cookie.getPath());
		assertEquals("example.com", save("s12", 4, "example.com").getCookie("_st_").getDomain());

		MockHttpServletRequest request = request("www.example.com");
		request.setCookies(cookie);
		AdminSession session = Facade.recognize(request);
		assertEquals("2", session.getUserId());
		assertEquals("127.0.0.1", session.getIp());
		assertEquals(TestEnv.APPLICATION, session.getApplication());
		CacheClient cache = context.getBean(CacheClient.class);
		// The session is cached under "security-session-" plus its id, and a second recognize
		// still finds the user.
		assertNotNull(cache.get("security-session-s10"));
		assertEquals("2", Facade.recognize(request).getUserId());

		MockHttpServletResponse response = new MockHttpServletResponse();
		Facade.clearSession(request, response);
		// Max age 0 on the same domain and path makes the browser delete the cookie; the session
		// and user cache entries and the database row must all be gone too.
		assertEquals(0, response.getCookie("_st_").getMaxAge());
		assertEquals(".example.com", response.getCookie("_st_").getDomain());
		assertNull(cache.get("security-session-s10"));
		assertNull(cache.get("security-user-2"));
		assertEquals(0, (int) new JdbcTemplate(context.getBean(DataSource.class)).queryForObject(
						"select count(*) from sec_session where sessionId = 's10'", Integer.class));
		assertNull(Facade.recognize(request));
	}

	@Test
	public void noCookieGivesNull() {
		// A request without the cookie yields null rather than an exception.
		assertNull(Facade.recognize(request("www.example.com")));
	}

	@Test
	public void cookieOfLocalhostHasNoDomain() {
		// The cookie name is shared state, so it is set back to "_st_" afterwards for the other
		// tests.
		Facade.setTokenCookieName("_token_");
		try {
			Cookie cookie = save("s11", 3, "localhost").getCookie("_token_");
			// For localhost no domain is set at all.
			assertNull(cookie.getDomain());
			MockHttpServletRequest request = request("localhost");
			request.setCookies(cookie);
			assertEquals("s11", Facade.getCookie(request, "_token_"));
			assertEquals("3", Facade.recognize(request).getUserId());
		}
		finally {
			Facade.setTokenCookieName("_st_");
		}
	}

	@Test
	public void daoSessionRecords() {
		DAO dao = new DAO();
		dao.setDataSource(context.getBean(DataSource.class));
		dao.saveSession("d11", "127.0.0.1", TestEnv.APPLICATION, 7, true);
		// Recognition gives the user id only for the address the session was saved with; another
		// address or a cleared session throws.
		assertEquals(7, dao.recognize("d11", "127.0.0.1"));
		assertThrows(RuntimeException.class, () -> dao.recognize("d11", "127.0.0.2"));
		dao.clearSession("d11");
		assertThrows(RuntimeException.class, () -> dao.recognize("d11", "127.0.0.1"));
	}
}
