// Stand-in for React Native's bridge (com.facebook.react.bridge.WritableMap): the map an event carries to JavaScript.
package com.facebook.react.bridge;

import java.util.HashMap;

public class WritableMap {

	private final HashMap<String, Object> values = new HashMap<String, Object>();

	public void putString(String key, String value) {
		values.put(key, value);
	}

	public void putInt(String key, int value) {
		values.put(key, value);
	}

	public HashMap<String, Object> toHashMap() {
		return new HashMap<String, Object>(values);
	}

	@Override
	public String toString() {
		return values.toString();
	}
}
