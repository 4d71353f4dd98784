/*
 * Parses JSON into the given class with one shared ObjectMapper; malformed input or unknown fields
 * throw JsonProcessingException.
 */
package com.lc.ibps.base.core.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JacksonUtil {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	public static <T> T getDTO(String json, Class<T> clazz) throws JsonProcessingException {
		return MAPPER.readValue(json, clazz);
	}

}
