/*
 * Runs JDBC reads and writes on the authorization tables: functions, roles, role-function links,
 * ACL entries, sessions and log details. setDataSource must be called first, because it builds the
 * template every other method uses. Most methods are scoped by an application argument. hasRight
 * joins ACL entries to role-function links and functions, and counts whether a user holds a
 * function through any role on a resource id set. New function and role ids come from an
 * IdGenerator bean looked up through EnvUtils.
 */
package cn.melneria.security2.authorization;

import cn.pc.util.EnvUtils;
import cn.pc.util.IdGenerator;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.jdbc.core.simple.ParameterizedRowMapper;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

public class DAO {

    /**
     * Stays null until setDataSource runs, so any earlier query call throws NullPointerException.
     */
    private SimpleJdbcTemplate simpleJdbcTemplate;

    public void setDataSource(DataSource dataSource) {
        this.simpleJdbcTemplate = new SimpleJdbcTemplate(dataSource);
    }

    /**
     * The application column is not read; every mapped Function takes the argument instead. Rows
     * come back ordered by id.
     */
    public List<Function> getFunctions(final String application) {
        String sql = "select * from sec_function where application = ? order by id";
        return this.simpleJdbcTemplate.query(sql, new ParameterizedRowMapper<Function>() {
            @Override
            public Function mapRow(ResultSet rs, int index) throws SQLException {
                Function function = new Function();
                function.setId(rs.getInt("id"));
                function.setName(rs.getString("name"));
                function.setRank(rs.getInt("rank"));
                function.setApplication(application);
                return function;
            }
        }, application);
    }

    private int getNewFunctionId() {
        IdGenerator idGenerator = (IdGenerator) EnvUtils.getEnv().getBean(IdGenerator.class);
        // The generator returns a long, which is narrowed to int for the id column.
        return (int) idGenerator.generate("sec_function", "id");
    }

    /**
     * Sets the new id on the given object and returns that same object. The insert writes only id,
     * name and application.
     */
    public Function createFunction(Function function) {

        // getNewFunctionId
        function.setId(getNewFunctionId());

        simpleJdbcTemplate.update(
                "insert into sec_function (id, name, application) values(?,?,?)",
                function.getId(), function.getName(),
                function.getApplication());

        return function;

    }

    /**
     * queryForObject throws EmptyResultDataAccessException when no row matches and
     * IncorrectResultSizeDataAccessException when several do; it never returns null.
     */
    public Function getFunction(final int functionId) {
        String sql = "select * from sec_function where id = ? order by id";
        return this.simpleJdbcTemplate.queryForObject(sql, new ParameterizedRowMapper<Function>() {
            @Override
            public Function mapRow(ResultSet rs, int rowNum) throws SQLException {
                Function function = new Function();
                function.setId(rs.getInt("id"));
                function.setName(rs.getString("name"));
                function.setApplication(rs.getString("application"));
                return function;
            }
        }, functionId);
    }

    public void updateFunction(Function function) {
        // Only the name changes; application and rank keep their stored values.
        String sql = "update sec_function set name = ?  where id = ?";
        simpleJdbcTemplate.update(sql, function.getName(), function.getId());
    }

    public void removeFunction(int functionId) {

        // Link rows in SEC_ROLE_FUNCTION are deleted first, so none is left pointing at the
        // deleted function.
        simpleJdbcTemplate.update("delete from SEC_ROLE_FUNCTION where function_id = ?",
                functionId);
        simpleJdbcTemplate.update("delete from sec_function where id = ?",
                functionId);
    }

    /**
     * Package-private; each call inserts one sec_log_detail row.
     */
    void log(long logId, long adminId, Date logAt, String detail) {

        simpleJdbcTemplate.update("insert into sec_log_detail(historyLogId, historyById, historyAt, detail) values (?,?,?,?)",
                logId, adminId, logAt, detail);

    }

    private int getNewRoleId() {
        IdGenerator idGenerator = (IdGenerator) EnvUtils.getEnv().getBean(IdGenerator.class);
        return (int) idGenerator.generate("sec_role", "id");
    }

    public Role createRole(Role role) {

        // getNewRoleId
        role.setId(getNewRoleId());

        simpleJdbcTemplate.update(
                "insert into sec_role (id, name, description, rank, application) values(?,?,?,?,?)",
                role.getId(), role.getName(), role.getDescription(), role.getRank(),
                role.getApplication());

        return role;

    }

    /**
     * Throws rather than returning null when the id is unknown, as getFunction does.
     */
    public Role getRole(final int roleId) {
        String sql = "select * from sec_role where id = ? order by id";
        return this.simpleJdbcTemplate.queryForObject(sql, new ParameterizedRowMapper<Role>() {
            @Override
            public Role mapRow(ResultSet rs, int rowNum) throws SQLException {
                Role role = new Role();
                role.setId(rs.getInt("id"));
                role.setName(rs.getString("name"));
                role.setDescription(rs.getString("description"));
                role.setRank(rs.getInt("rank"));
                role.setApplication(rs.getString("application"));
                return role;
            }
        }, roleId);
    }

    public void updateRole(Role role) {
        String sql = "update sec_role set name = ?, description = ?, rank = ? where id = ?";
        simpleJdbcTemplate.update(sql, role.getName(), role.getDescription(), role.getRank(),
                role.getId());
    }

    public void removeRole(int roleId) {
        // ACL entries for the role are removed before the role row itself.
        simpleJdbcTemplate.update("delete from sec_acl where role_id = ?", roleId);
        // TODO: del SEC_ROLE_FUNCTION
        simpleJdbcTemplate.update("delete from sec_role where id = ?", roleId);
    }

    /**
     * Returns a raw List whose elements are Role objects, each taking its application from the
     * argument.
     */
    public List getRoles(final String application) {
        String sql = "select * from sec_role where application = ? order by id";
        return this.simpleJdbcTemplate.query(sql, new ParameterizedRowMapper<Role>() {
            @Override
            public Role mapRow(ResultSet rs, int rowNum) throws SQLException {
                Role role = new Role();
                role.setId(rs.getInt("id"));
                role.setName(rs.getString("name"));
                role.setDescription(rs.getString("description"));
                role.setRank(rs.getInt("rank"));
                role.setApplication(application);
                return role;
            }
        }, application);
    }

    public void addACLItem(Resource resource, int roleId, long userId, long accountId,
            String application) {
        // No existence check is made, so each call inserts a new grant row.
        String sql = "insert into sec_acl (resource_id, role_id, user_id, account_id, application) values (?,?,?,?,?)";
        simpleJdbcTemplate.update(sql,
                resource.getId(), roleId, userId, accountId, application);
    }

    public void removeACLItem(Resource resource, int roleId, long userId, String application) {
        // account_id is not part of the match, so entries for every account with this resource,
        // role, user and application are removed.
        String sql = "delete from sec_acl where resource_id = ? and role_id"
                + " = ? and user_id = ? and application = ?";
        simpleJdbcTemplate.update(sql, resource.getId(), roleId, userId, application);
    }

    public void removeACLByResource(String resourceId, String application) {
        // Removes every ACL entry for the resource in this application, whatever its role or user.
        String sql = "delete from sec_acl where resource_id = ? and application = ? ";
        simpleJdbcTemplate.update(sql, resourceId, application);
    }

    public List listACLOfResource(String resourceId, String application) {
        // The join with sec_role keeps only entries whose role row exists. The role columns are
        // selected but not mapped.
        String sql = "select a.*, r.name, r.description, r.rank from sec_acl a,"
                + " sec_role r where a.resource_id = ? and a.application = ? "
                + " and r.id = a.role_id";
        return this.simpleJdbcTemplate.query(sql, new ParameterizedRowMapper<String[]>() {
            @Override
            public String[] mapRow(ResultSet rs, int index) throws SQLException {
                // Each element is {resource_id, role_id, user_id, account_id}, all read as
                // strings.
                String[] userRole = new String[4];
                userRole[0] = rs.getString("resource_id");
                userRole[1] = rs.getString("role_id");
                userRole[2] = rs.getString("user_id");
                userRole[3] = rs.getString("account_id");
                return userRole;
            }
        }, resourceId, application);
    }

    public List listACLOfUser(long userId, String application) {
        String sql = "select a.*, r.name, r.description, r.rank from sec_acl a,"
                + " sec_role r  where a.user_id = ? and a.application = ? "
                + " and a.role_id = r.id ";
        return this.simpleJdbcTemplate.query(sql, new ParameterizedRowMapper<String[]>() {
            @Override
            public String[] mapRow(ResultSet rs, int rowNum) throws SQLException {
                // Same layout as listACLOfResource: {resource_id, role_id, user_id, account_id}.
                String[] userRole = new String[4];
                userRole[0] = rs.getString("resource_id");
                userRole[1] = rs.getString("role_id");
                userRole[2] = rs.getString("user_id");
                userRole[3] = rs.getString("account_id");
                return userRole;
            }
        }, userId, application);
    }

    public List listUserInApplication(String application) {
        // Each user appears once, however many ACL entries it has; ids are returned as strings.
        String sql = "select distinct user_id from sec_acl where application = ?";
        return this.simpleJdbcTemplate.query(sql, new ParameterizedRowMapper<String>() {
            @Override
            public String mapRow(ResultSet rs, int rowNum) throws SQLException {
                return rs.getString("user_id");
            }
        }, application);
    }

    // Builds a quoted, comma separated list for an SQL IN clause (without the closing quote)
    private static String list2Sql(List list) {
        // Opens with a quote, doubles any quote inside an item and joins items with "','". For
        // ["a","b'c"] it returns 'a','b''c, and the caller adds the final quote. An empty list
        // gives a lone quote, so the clause becomes IN (''). A null item is appended as the text
        // null.
        StringBuffer sql = new StringBuffer("'");
        int c = list.size();
        for (int i = 0; i < c; i++) {
            String item = (String) list.get(i);
            sql.append(item == null ? null : item.replace("'", "''"));
            if (i < c - 1)
                sql.append("','");
        }
        return sql.toString();
    }

    /**
     * Ends at "sec_acl.resource_id " so that hasRight can append either an equality test or an IN
     * list.
     */
    private static final String sqlCheckRight = "SELECT COUNT(*) cc FROM sec_acl, "
            + "sec_role_function, sec_function WHERE sec_acl.role_id = "
            + "sec_role_function.role_id AND sec_role_function.function_id = "
            + "sec_function.id AND sec_acl.application = ? AND sec_role_function.application "
            + "= sec_acl.application AND sec_function.application = "
            + "sec_acl.application  AND sec_acl.user_id = ? AND "
            + "sec_function.id = ? AND sec_acl.resource_id ";

    /**
     * With a null or root resource, only the root id is matched. Otherwise the ids from
     * getAncestors are matched, e.g. ["r1","r2"] gives resource_id IN ('r1','r2'). The bound
     * values follow placeholder order: application, user id, function id. Any count above zero
     * means the user holds the function.
     */
    public boolean hasRight(Resource resource, int functionId, long userId, String application) {
        StringBuffer sql = new StringBuffer(sqlCheckRight);
        if (resource == null || resource == Resource.RootResource)
            sql.append("= '").append(Resource.RootResource.getId()).append("'");
        else
            sql.append("IN (").append(list2Sql(resource.getAncestors())).append("')");
        int count = simpleJdbcTemplate.queryForInt(sql.toString(), application, userId, functionId);
        if (count > 0)
            return true;
        else
            return false;
    }

    public boolean hasRight(int functionId, long userId, String application) {
        // Checks the right against the root resource only.
        return hasRight(null, functionId, userId, application);
    }

    public List listFunctionsInRole(final int roleId, final String application) {
        // Both the function and its link row must belong to the application. Rows come back
        // ordered by function id.
        String sql = "select f.* from sec_function f, sec_role_function rf"
                + " where f.application = ? and rf.application = f.application "
                + " and f.id = rf.function_id and rf.role_id = ? order by id";
        return this.simpleJdbcTemplate.query(sql, new ParameterizedRowMapper<Function>() {
            @Override
            public Function mapRow(ResultSet rs, int rowNum) throws SQLException {
                Function function = new Function();
                function.setId(rs.getInt("id"));
                function.setName(rs.getString("name"));
                function.setRank(rs.getInt("rank"));
                function.setApplication(application);
                return function;
            }
        }, application, roleId);
    }

    public void addFunctionToRole(int roleId, int functionId, String application) {

        // Each call inserts one link row for the role and function within the application.
        simpleJdbcTemplate.update(
                "insert into sec_role_function (role_id, function_id, application) values(?,?,?)",
                roleId, functionId, application);

    }

    public void removeFunctionFromRole(int roleId, int functionId, String application) {

        // All three of role, function and application must match for a link row to be removed.
        simpleJdbcTemplate
                .update("delete from sec_role_function where role_id = ?"
                        + " and function_id = ? and application = ?", roleId, functionId,
                        application);

    }

    public void saveSession(String sessionId, String ip, String application, long userId,
            boolean isSafe) {
        // The login time comes from the database clock (sysdate) and the status starts at 1.
        // isSafe is stored as 1 or 0.
        simpleJdbcTemplate
                .update("insert into sec_session (session_id, application, user_id, ip,"
                        + " login_time, status, issafe) values(?,?,?,?,sysdate,1,?)", sessionId,
                        application, userId, ip, isSafe ? 1 : 0);
    }

    public void clearSession(String sessionId) {
        // The row is kept but its status set to 0, so recognize no longer matches this session.
        simpleJdbcTemplate.update("update sec_session set status = 0 where session_id = ?",
                sessionId);
    }

    public long recognize(String sessionId, String ip) {
        long userId;
        try {
            // Matches only an active session (status 1) from the same IP. queryForLong throws when
            // no row or more than one row matches, and that exception is rethrown as a
            // RuntimeException, so an unknown session never yields a user id.
            userId = simpleJdbcTemplate.queryForLong("select user_id from sec_session"
                    + " where session_id = ? and ip = ? and status = 1", sessionId, ip);
        } catch (Exception exception) {
            throw new RuntimeException(exception);
        }
        return userId;
    }

}
