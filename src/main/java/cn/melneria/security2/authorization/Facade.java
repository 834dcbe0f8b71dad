/*
 * Static authorization entry point for one application: init stores the application name, an
 * optional custom resource class and a DAO over the data source, and must run before the
 * DAO-backed methods. Function, role and ACL calls delegate to that DAO, scoped by the application
 * name. Removals and changes to role functions or ACL entries clear a shared right cache. Right
 * checks let admins through and otherwise consult that cache before the DAO. Session methods store
 * an admin session through a repository and carry its id in a cookie whose domain is derived from
 * the server name.
 */
package cn.melneria.security2.authorization;

import cn.melneria.security2.authentication.Client;
import cn.melneria.security2.authentication.UserInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

/**
 * 主要方法必须初始化之后才能用
 */
public class Facade {

	private static String application;

	private static Class resourceClass;

	private static DAO dao;

	public static void init(String application, DataSource dataSource) {
		// A null resource class makes createResource return the shared root resource for every id.
		init(application, null, dataSource);
	}

	/**
	 * @param application
	 * @param resourceClass 定制资源类
	 * @param dataSource
	 */
	public static void init(String application, Class resourceClass, DataSource dataSource) {
		if (application == null || dataSource == null) {
			throw new IllegalArgumentException("application and dataSource must not be null!");
		}

		// Stored statically, so a later init replaces the application, resource class, DAO and
		// cache for all callers.
		Facade.application = application;
		// Client is given the same application name that the DAO calls below use.
		Client.setApplication(application);

		Facade.resourceClass = resourceClass;

		dao = new DAO();
		dao.setDataSource(dataSource);

		// Created fresh on every init, which drops answers cached against any earlier data source;
		// hasRight and the clearing writes throw NullPointerException if called before init.
		rightCache = new ConcurrentHashMap();
	}

	public static String getApplication() {
		return application;
	}

	public static void log(long logId, long adminId, Date logAt, String detail) {
		dao.log(logId, adminId, logAt, detail);
	}

	// root 节点无法定制，在此做特殊处理
	private static Resource createResource(String resourceId) {
		Resource resource;
		try {
			// The root id, or no custom class, yields the shared root constant, whose setId does
			// nothing, so without a custom class every id resolves to ROOT.
			if (resourceClass == null || Resource.RootResource.getId().equals(resourceId)) {
				resource = Resource.RootResource;
			}
			else {
				// The custom class needs an accessible no-argument constructor; any failure here
				// is rethrown unchecked.
				resource = (Resource) resourceClass.newInstance();
			}
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
		resource.setId(resourceId);
		return resource;
	}

	/*
		functions
	*/

	public static List getFunctions() {
		return dao.getFunctions(application);
	}

	public static Function createFunction(Function function) {
		function.setApplication(application);
		return dao.createFunction(function);
	}

	public static Function getFunction(int functionId) {
		return dao.getFunction(functionId);
	}

	public static void updateFunction(Function function) {
		dao.updateFunction(function);
	}

	public static void removeFunction(int functionId) {
		dao.removeFunction(functionId);
		// Removing a function can revoke rights, so cached answers are dropped; updateFunction and
		// updateRole leave the cache untouched.
		rightCache.clear();
	}

	/*
		roles
	*/

	public static Role createRole(Role role) {
		role.setApplication(application);
		return dao.createRole(role);
	}

	public static Role getRole(int roleId) {
		return dao.getRole(roleId);
	}

	public static void updateRole(Role role) {
		dao.updateRole(role);
	}

	public static void removeRole(int roleId) {
		dao.removeRole(roleId);
		rightCache.clear();
	}

	public static List getRoles() {
		return dao.getRoles(application);
	}

	public static List listFunntionsInRole(int roleId) {
		return dao.listFunctionsInRole(roleId, application);
	}

	public static void addFunctionToRole(int roleId, int functionId) {
		dao.addFunctionToRole(roleId, functionId, application);
		rightCache.clear();
	}

	public static void removeFunctionFromRole(int roleId, int functionId) {
		dao.removeFunctionFromRole(roleId, functionId, application);
		rightCache.clear();
	}

	/*
		acl
	*/

	public static void addACLItem(String resourceId, int roleId, long userId, long accountId) {
		// The whole cache is cleared because one ACL entry can affect many resource, function and
		// user keys.
		dao.addACLItem(createResource(resourceId), roleId,userId, accountId, application);
		rightCache.clear();
	}

	public static void removeACLItem(String resourceId, int roleId, long userId) {
		dao.removeACLItem(createResource(resourceId), roleId,userId, application);
		rightCache.clear();
	}

	/**
	 * 資應節點移除會連帶資源相應的權限
	 */
	public static void removeACLByResource(String resourceId) {
		dao.removeACLByResource(resourceId, application);
		rightCache.clear();
	}

	/*
		全局定义和删除
	*/

	public static void addACLItem(int roleId, long userId, long accountId) {
		// Global grants are ordinary ACL entries on the root resource id.
		addACLItem(Resource.RootResource.getId(), roleId, userId, accountId);
	}

	public static void removeACLItem(int roleId, long userId) {
		removeACLItem(Resource.RootResource.getId(), roleId, userId);
	}

	public static List<ACLItem> listACLOfResource(String resourceId) {
		return genACL(dao.listACLOfResource(resourceId, application));
	}

	/**
	 * 全部定义的权限
	 * @return
	 */
	public static List<ACLItem> listACLOfRoot() {
		return listACLOfResource(Resource.RootResource.getId());
	}

	public static List<ACLItem> listACLOfUser(long userId) {
		return genACL(dao.listACLOfUser(userId, application));
	}

	private static List<ACLItem> genACL(List aclKeyList) {
		if (aclKeyList.size() == 0) {
			return aclKeyList;
		}
		else {
			List<ACLItem> result = new ArrayList<ACLItem>();
			for (int i = 0, c = aclKeyList.size(); i < c; i++) {
				ACLItem item = new ACLItem();
				item.setApplication(application);

				// Each record holds resource id, role id, user id and account id as strings, in
				// that order.
				String[] rec = (String[]) aclKeyList.get(i);

				item.setResource(createResource(rec[0]));
				item.setRole(getRole(Integer.parseInt(rec[1])));
				item.setUserId(Long.parseLong(rec[2]));
				String accountId=rec[3];
				// A null account id becomes 0; a non-numeric one throws NumberFormatException.
				item.setAccountId(accountId==null?0:Long.parseLong(accountId));
				// Entries whose user id is zero or negative are dropped.
				if(item.getUserId()>0){	
					result.add(item);
				}				
			}

			// Sorted ascending by user id; the sort is stable, so one user's entries keep their
			// DAO order.
			Collections.sort(result, new Comparator<ACLItem>() {

				public int compare(ACLItem o1, ACLItem o2) {
					return Long.compare(o1.getUserId(), o2.getUserId());
				}
			});

			return result;
		}
	}

	public static List listUsersInApplication() {
		// Client resolves whatever the DAO lists for this application into the user list.
		return Client.getUsers(dao.listUserInApplication(application));
	}

	/*
		isRight
	*/

	private static ConcurrentHashMap rightCache;

	public static boolean hasRight(String resourceId, int functionId, long userId) {
		if (isAdmin(userId)) {
			return true;
		}
		else {
			// Example: resource R1, function 5 and user 7 give the key R1-5-7; the function-only
			// overload uses 5-7, and both kinds share one map.
			final String key = resourceId + "-" + functionId + "-" + userId;
			Boolean has = (Boolean) rightCache.get(key);
			if (has == null) {
				has = dao.hasRight(createResource(resourceId), functionId, userId, application);
				// Both true and false are cached until the next clear, so a denied answer persists
				// until a permission write or clearCache; concurrent misses may both query the
				// DAO, and the later put wins.
				rightCache.put(key, has);
			}
			return has;
		}
	}

	public static void checkRight(String resourceId, int functionId, long userId) {
		if (!hasRight(resourceId, functionId, userId)) {
			throw new SecurityException(resourceId + "." + functionId + "." + userId);
		}
	}

	public static boolean hasRight(int functionId, long userId) {
		if (isAdmin(userId)) {
			return true;
		}
		else {
			final String key = functionId + "-" + userId;

			Boolean has = (Boolean) rightCache.get(key);
			if (has == null) {
				has = dao.hasRight(functionId, userId, application);
				rightCache.put(key, has);
			}
			return has;
		}
	}

	public static void checkRight(int functionId, long userId) {
		if (!hasRight(functionId, userId)) {
			// Uses 0 where the resource part of the message would be.
			throw new SecurityException("0." + functionId + "." + userId);
		}
	}

	public static boolean isAdmin(long userId) {
		return Client.isAdmin(userId);
	}

	public static void checkAdmin(long userId) {
		if (!isAdmin(userId)) {
			throw new SecurityException("this function need administrator!");
		}
	}

	public static boolean isApplicationUser(long userId) {
		boolean result = false;
		if (!isAdmin(userId)) {
			// Admins skip this; everyone else triggers a full user-list load and a linear scan for
			// a matching id.
			List users = listUsersInApplication();
			for (int i = 0, c = users.size(); i < c; i++) {
				UserInfo userInfo = (UserInfo) users.get(i);
				if (userInfo.getId() == userId) {
					result = true;
					break;
				}
			}
		}
		else {
			result = true;
		}
		return result;
	}

	public static void clearCache() {
		// Needed when permissions change outside this class, since nothing else here would evict
		// those entries.
		rightCache.clear();
	}

	/*
		session recognize
	*/

	static String tokenCookieName = "_st_";
	static String userSessionName = "_user_";

	/**
	 * 可以自订 cookie 名
	 */
	public static void setTokenCookieName(String tokenCookieName) {
		// Set this before sessions are saved or read, or the cookies written and the cookies read
		// may use different names.
		Facade.tokenCookieName = tokenCookieName;
	}

	/**
	 * 可以自订 session 键
	 */
	public static void setUserSessionName(String userSessionName) {
		Facade.userSessionName = userSessionName;
	}


	public static void saveSession(String sessionId, UserInfo user, HttpServletRequest request, HttpServletResponse response) {
		try {
			AdminSession session = new AdminSession();
			session.setSessionId(sessionId);
			session.setUserId(String.valueOf(user.getId()));
			session.setIp(getIp(request));
			session.setApplication(application);
			session.setLoginTime(new Date());
			// A repository failure is only printed, and the cookie is still set below.
			AdminSessionRepository.instance().createSession(session);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		Cookie c = new Cookie(tokenCookieName, sessionId);
		String domain = getDomainSuffix(request.getServerName());
		// The domain is set only when the suffix contains a dot; for a host such as localhost the
		// cookie stays host-only.
		if (domain.indexOf('.') != -1) {
			c.setDomain(domain);
		}
		c.setPath("/");
		response.addCookie(c);
	}

	public static AdminSession recognize(HttpServletRequest request) {

		// A missing cookie and an unknown session id both yield null.
		String sessionId = getCookie(request, tokenCookieName);
		if (sessionId == null) {
			return null;
		}

		final AdminSession adminSession = AdminSessionRepository.instance().find(sessionId);
		if (adminSession == null) {
			return null;
		}

		return adminSession;
	}

	public static void clearSession(HttpServletRequest request, HttpServletResponse response) {

		String sessionId = getCookie(request, tokenCookieName);
		if (sessionId != null) {
			try {
				AdminSessionRepository.instance().removeSession(sessionId);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		String domain = getDomainSuffix(request.getServerName());

		// Uses the same name, domain and path as saveSession, so that maxAge 0 replaces and
		// deletes that cookie; sessionId may be null here.
		Cookie c = new Cookie(tokenCookieName, sessionId);
		if (domain.indexOf('.') != -1) {
			c.setDomain(domain);
		}
		c.setPath("/");
		c.setMaxAge(0);
		response.addCookie(c);
	}




	public static String getCookie(HttpServletRequest request, String cookieName) {

		try {
			Cookie[] cookies = request.getCookies();
			if (cookies != null) {
				for (int i = 0, l = cookies.length; i < l; i++) {
					Cookie cookie = cookies[i];
					// Returns the first cookie with the name; returns null when none matches, no
					// cookies were sent, or reading throws.
					if (cookieName.equals(cookie.getName())) {
						return cookie.getValue();
					}
				}
			}
			else {
				return null;
			}
		}
		catch (Exception e) {
			return null;
		}
		return null;
	}


	static String getIp(HttpServletRequest request) {

		String remoteAddr = request.getRemoteAddr();
		String forwarded = request.getHeader("X-Forwarded-For");
		String realIp = request.getHeader("X-Real-IP");

		String ip = null;
		// Example: X-Real-IP B with X-Forwarded-For "A, B" strips ", B" and gives B/A; without
		// X-Real-IP, a forwarded chain is appended to the socket address as remote/forwarded.
		if (realIp == null) {
			if (forwarded == null) {
				ip = remoteAddr;
			}
			else {
				ip = remoteAddr + "/" + forwarded;
			}
		} else {
			if (forwarded == null || realIp.equals(forwarded)) {
				ip = realIp;
			} else {
				forwarded = forwarded.replace(", " + realIp, "");
				ip = realIp + "/" + forwarded;
			}
		}
		return ip;
	}

	static String getDomainSuffix(String serverName) {
		String domain = null;
		if (serverName == null || "".equals(serverName)) {
			return null;
		} else {
			serverName = serverName.trim();
		}
		// A name of four one-to-three digit groups joined by single characters is returned whole,
		// so IP hosts get no domain suffix.
		if (serverName.matches("^\\d{1,3}.\\d{1,3}.\\d{1,3}.\\d{1,3}$")) { // IP段的情况
			return serverName;
		}
		int i = serverName.indexOf('.');
		// The suffix keeps its leading dot. A name with fewer than three labels is returned unchanged.
		domain = i < 0 || serverName.indexOf('.', i + 1) < 0 ? serverName : serverName.substring(i);

		return domain;
	}
}
