// Stand-in for the integration platform that loads the components: only what they and the example host use.
package com.brinofen.message;

import java.util.LinkedHashMap;

/** A flat, ordered set of named values. */
public class HiETF extends LinkedHashMap<String, String> {

	public void setChildValue(String name, String value) {
		put(name, value);
	}

	public String getChildValue(String name) {
		return get(name);
	}
}
