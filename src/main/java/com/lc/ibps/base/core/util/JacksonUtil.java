package com.lc.ibps.base.core.util;

import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON 工具类
 *
 */
public class JacksonUtil {
	/**
	 * One shared mapper; it is never reconfigured, so concurrent reads through it are fine.
	 */
	private final static ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * True unless the text parses as a JSON object.
	 */
	public static boolean isNotJsonObject(String json) {
		try {
			return !MAPPER.readTree(json).isObject();
		} catch (JsonProcessingException e) {
			return true;
		}
	}

	/**
	 * JSON arrays become Lists and JSON objects Maps.
	 */
	public static Map<String, Object> toMap(String json) {
		try {
			// The text "null" gives a null map, not an empty one.
			return MAPPER.readValue(json, new TypeReference<Map<String, Object>>() {});
		} catch (JsonProcessingException e) {
			// Malformed text becomes an unchecked exception that keeps Jackson's message.
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}
}
