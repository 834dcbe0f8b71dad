/*
 * Carries one login session: its id, which is also the cookie value, the user, the client address,
 * login time and application.
 */
package cn.melneria.security2.authorization;

import java.util.Date;

/**
 * A login session, kept in sec_session and cached as JSON by AdminSessionRepository.
 */
public class AdminSession {

	private String sessionId;

	/**
	 * A string even though saveSession takes a UserInfo with a long id, so SessionTest compares it
	 * with "2".
	 */
	private String userId;

	private String ip;

	private Date loginTime;

	private String application;

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public Date getLoginTime() {
		return loginTime;
	}

	public void setLoginTime(Date loginTime) {
		this.loginTime = loginTime;
	}

	public String getApplication() {
		return application;
	}

	public void setApplication(String application) {
		this.application = application;
	}
}
