package com.sylelin.dataset;

import java.util.LinkedHashMap;
import java.util.Vector;

/**
 * Post-back parameters; a key may come several times, its values kept in order.
 */
public class PostBackParser {

	// 键按首次出现的顺序保存
	private LinkedHashMap params = new LinkedHashMap();

	public void addParam(String key, String value) {
		Vector values = (Vector) params.get(key);
		if (values == null) {
			values = new Vector();
			params.put(key, values);
		}
		values.add(value);
	}

	/**
	 * The first value of the key, or "" when absent.
	 */
	public String getRawParam(String key) {
		Vector values = (Vector) params.get(key);
		return values == null ? "" : (String) values.get(0);
	}

	/**
	 * All values of the key, an empty array when absent.
	 */
	public String[] getParams(String key) {
		Vector values = (Vector) params.get(key);
		return values == null ? new String[0] : (String[]) values.toArray(new String[0]);
	}

	public String[] getNames() {
		return (String[]) params.keySet().toArray(new String[0]);
	}
}
