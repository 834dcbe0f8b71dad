/*
 * Keeps admin login sessions in table sec_session, with a cache in front of it. find reads the
 * cache first; on a miss it reads the row and refills the cache. putToCache writes two entries
 * with the same 20 minute expiry: the serialised session under its session key, and the session id
 * under its user key. createSession writes only the row, so the cache is filled on a later find.
 * removeSession clears both cache entries and the row, but deletes the user entry only if it still
 * names this session.
 */
package cn.melneria.security2.authorization;

import cn.pc.cache.CacheClient;
import cn.pc.cache.CacheParser3;
import cn.pc.util.EnvUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import org.codehaus.jackson.type.TypeReference;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.simple.ParameterizedRowMapper;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * @see AdminSession
 */
@Repository
class AdminSessionRepository {
    /**
     * Prefix of the cache key holding a serialised session; for session id "abc" the key is
     * "security-session-abc".
     */
    public static final String SECURITY_SESSION_KEY_PREFIX = "security-session-";

    /**
     * Prefix of the cache key that maps a user id to the id of that user's most recently cached
     * session.
     */
    public static final String SECURITY_USER_KEY_PREFIX = "security-user-";

    /**
     * The constant names double as sec_session column names in findFromDb, so renaming one changes
     * the column that is read.
     */
    enum Field {
        sessionId, userId, ip, loginTime, application;
    }

    @Autowired
    @Qualifier("simpleJdbcTemplate")
    protected SimpleJdbcTemplate simpleJdbcTemplate;
    @Autowired
    protected CacheClient cacheClient;
    @Autowired
    protected CacheParser3 cacheParser;

    public static AdminSessionRepository instance() {
        return (AdminSessionRepository) EnvUtils.getEnv().getApplicationContext().getBean("adminSessionRepository");
    }

    public AdminSession find(String sessionId) {
        // On a cache hit the database is not queried. On a miss with a matching row, putToCache
        // also repoints the user key at this session.
        AdminSession session = getFromCache(sessionId);
        if (null == session) {
            session = findFromDb(sessionId);
            if (null != session) {
                putToCache(session);
            }
        }
        return session;
    }

    public void removeSession(String sessionId) {
        String key = SECURITY_SESSION_KEY_PREFIX + sessionId;

        // remove from cache
        AdminSession s = getFromCache(sessionId);
        // The cached copy is read before this delete because it is the only source of the user id
        // needed for the user key; if the session was not cached, the user key is left untouched.
        this.cacheClient.delete(key);
        // The row is deleted whether or not the session was in the cache.
        simpleJdbcTemplate.update("delete from sec_session where sessionId = ?", sessionId);

        if (null != s) {
            String userKey = SECURITY_USER_KEY_PREFIX + s.getUserId();
            // The user key is kept when it already points at a later session of the same user.
            if (sessionId.equals(this.cacheClient.get(userKey)))
                this.cacheClient.delete(userKey);
        }
    }

    /**
     * Returns null when no row matches. queryForObject still throws when more than one row matches.
     */
    public AdminSession findFromDb(final String sessionId) {
        String sql = "select * from sec_session where sessionId = ? ";
        try {
        return simpleJdbcTemplate.queryForObject(sql, new ParameterizedRowMapper<AdminSession>() {
            @Override
            public AdminSession mapRow(ResultSet rs, int rowNum) throws SQLException {
                AdminSession adminSession = new AdminSession();
                // The session id comes from the argument, not from the row.
                adminSession.setSessionId(sessionId);
                adminSession.setUserId(rs.getString(Field.userId.name()));
                adminSession.setApplication(rs.getString(Field.application.name()));
                adminSession.setIp(rs.getString(Field.ip.name()));
                // getTimestamp keeps the time of day as well as the date of the login.
                adminSession.setLoginTime(rs.getTimestamp(Field.loginTime.name()));
                return adminSession;
            }
        }, sessionId);
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }

    public AdminSession getFromCache(String sessionId) {
        String key = SECURITY_SESSION_KEY_PREFIX + sessionId;
        String value = (String) cacheClient.get(key);
        if (null == value)
            return null;
        // The anonymous TypeReference subclass carries the generic type the parser needs to
        // rebuild an AdminSession.
        return (AdminSession) this.cacheParser.parse(value, new TypeReference<AdminSession>() {
        });
    }

    public void putToCache(AdminSession session) {
        // 20 * 60 * 1000 = 1,200,000 ms, an absolute expiry 20 minutes from now; every call
        // restarts it for both entries.
        Date expiryAt = new Date(System.currentTimeMillis() + 20 * 60 * 1000);
        String key = SECURITY_SESSION_KEY_PREFIX + session.getSessionId();
        String value = cacheParser.unparse(session);
        cacheClient.set(key, value, expiryAt);

        String userKey = SECURITY_USER_KEY_PREFIX + session.getUserId();
        // Adding "" stores the id as a String, which removeSession later compares with equals
        // against the session id.
        cacheClient.set(userKey, session.getSessionId() + "", expiryAt);
    }

    /**
     * Only the row is written; the cache entries appear on the first find for this session.
     */
    public void createSession(AdminSession adminSession) {
        String sql = "insert into sec_session (sessionId, userId, ip, loginTime, application) values (?,?,?,?,?)";

        simpleJdbcTemplate.update(sql, adminSession.getSessionId(), adminSession.getUserId(), adminSession.getIp(),
                adminSession.getLoginTime(), adminSession.getApplication());

    }

}
