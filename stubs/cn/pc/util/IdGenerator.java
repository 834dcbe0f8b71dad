package cn.pc.util;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Stand-in for the maker's IdGenerator, which no registry serves: the next id for a table and
 * column, counting on from the largest value already in that column.
 */
public class IdGenerator {

	private JdbcTemplate jdbcTemplate;

	private final Map<String, Long> lastIds = new HashMap<String, Long>();

	public void setDataSource(DataSource dataSource) {
		this.jdbcTemplate = new JdbcTemplate(dataSource);
	}

	public synchronized long generate(String table, String column) {
		String key = table + "." + column;
		Long last = lastIds.get(key);
		if (last == null) {
			last = jdbcTemplate.queryForObject("select max(" + column + ") from " + table, Long.class);
		}
		long next = (last == null ? 0 : last) + 1;
		lastIds.put(key, next);
		return next;
	}
}
