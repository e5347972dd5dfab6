// Stand-in for the bank's B2C merchant API: only the members that the components call.
package com.bocom.netpay.b2cAPI;

/** The reply to a query: return code "0" with its results, or another code with an error message. */
public class BOCOMB2COPReply {

	private final String retCode;

	private final String errorMessage;

	private final OpResult opResult;

	private final OpResultSet opResultSet;

	BOCOMB2COPReply(String retCode, String errorMessage, OpResult opResult, OpResultSet opResultSet) {
		this.retCode = retCode;
		this.errorMessage = errorMessage;
		this.opResult = opResult;
		this.opResultSet = opResultSet;
	}

	public String getRetCode() {
		return retCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public OpResult getOpResult() {
		return opResult;
	}

	public OpResultSet getOpResultSet() {
		return opResultSet;
	}
}
