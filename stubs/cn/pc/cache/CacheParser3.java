package cn.pc.cache;

import java.io.IOException;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * Stand-in for the maker's cache parser, which no registry serves: cached values as JSON, through
 * Jackson.
 */
public class CacheParser3 {

	private final ObjectMapper mapper = new ObjectMapper();

	public Object parse(String value, TypeReference type) {
		try {
			return mapper.readValue(value, type);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public String unparse(Object value) {
		try {
			return mapper.writeValueAsString(value);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
