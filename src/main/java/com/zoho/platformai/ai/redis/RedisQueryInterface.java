/*
 * String lookup by key plus counter increment and decrement, each returning a Long.
 */
package com.zoho.platformai.ai.redis;

public interface RedisQueryInterface {
	String getString(String key);
	Long increment(String key);
	Long decrement(String key);
}
