// Stand-in for the bank's B2C merchant API: only the members that the components call.
package com.bocom.netpay.b2cAPI;

import java.util.List;

/** The rows of one page of a query. */
public class OpResultSet {

	private final List<OpResult> rows;

	OpResultSet(List<OpResult> rows) {
		this.rows = rows;
	}

	public int getOpresultNum() {
		return rows.size();
	}

	public String getResultValueByName(int index, String name) {
		return rows.get(index).getValueByName(name);
	}
}
