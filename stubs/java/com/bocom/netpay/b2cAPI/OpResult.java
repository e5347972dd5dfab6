// Stand-in for the bank's B2C merchant API: only the members that the components call.
package com.bocom.netpay.b2cAPI;

import java.util.Map;

public class OpResult {

	private final Map<String, String> values;

	OpResult(Map<String, String> values) {
		this.values = values;
	}

	public String getValueByName(String name) {
		return values.get(name);
	}
}
