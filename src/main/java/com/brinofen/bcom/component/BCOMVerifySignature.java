/*
 * Checks the signature on a pipe-delimited payment notification and, if it verifies, copies the
 * notification's fields into the current message's ETF body. execute splits off the text after the
 * last '|' as a detached signature and initializes a BOCOMB2CClient from a merchant XML file. It
 * then has NetSignServer verify that signature against the preceding text. It reports 0 on success
 * and -1 on any failure, exception included, and never lets an exception escape. parseNofityMsg
 * runs only after verification passes and stores fields by position. main repeats the split and
 * verify steps on a fixed sample message and prints the outcome to the console.
 */
package com.brinofen.bcom.component;

import com.bocom.netpay.b2cAPI.BOCOMB2CClient;
import com.bocom.netpay.b2cAPI.NetSignServer;
import com.brinofen.atc.common.HiArgUtils;
import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;

public class BCOMVerifySignature {

	/**
	 * Argument name whose value is the merchant XML config path handed to client.initialize.
	 */
	public static String PARAMS_B2CMerchantXMLFile = "B2CMerchantXMLFile";

	/**
	 * Argument name whose value is the whole notification: data fields, then '|', then the
	 * signature.
	 */
	public static String PARAMS_notifyMsg = "notifyMsg";

	/**
	 * Returned by execute for initialization failure, verification failure or any caught
	 * exception.
	 */
	public static int RETURNCODE_FAILURE_N1 = -1;

	public static int RETURNCODE_SUCCESS_0 = 0;

	/**
	 * Steps run in a fixed order: read args, split, initialize the client, verify, then write
	 * fields, so the ETF body is touched only for a verified message.
	 */
	public int execute(HiATLParam args, HiMessageContext ctx) throws HiException {

		HiMessage msg = ctx.getCurrentMsg();

		Logger log = HiLog.getLogger("bcom_verify_log");

		HiETF rootEtf = msg.getETFBody();

		try {

			String b2cMerchantXMLFile = HiArgUtils.getStringNotNull(args, PARAMS_B2CMerchantXMLFile);

			String notifyMsg = HiArgUtils.getStringNotNull(args, PARAMS_notifyMsg);

			// the signature is the part after the last '|'
			int lastIndex = notifyMsg.lastIndexOf("|");

			// Example: for "A|B|SIG", lastIndex is 3, so signMsg is "SIG" and srcMsg is "A|B|";
			// the trailing pipe stays in srcMsg and is part of the text that gets verified.
			String signMsg = notifyMsg.substring(lastIndex + 1, notifyMsg.length());

			String srcMsg = notifyMsg.substring(0, lastIndex + 1);

			if (log.isInfoEnabled()) {

				log.info("BOCOM verify,signMsg:" + signMsg);
				log.info("BOCOM verify,srcMsg:" + srcMsg);
			}
			log.info("file path:" + b2cMerchantXMLFile);

			log.info("initial BOCOMB2CClient......");

			BOCOMB2CClient client = new BOCOMB2CClient();

			// A nonzero result stops processing before any verification, and the client's last
			// error text is logged.
			int ret = client.initialize(b2cMerchantXMLFile);

			if (ret != 0) {

				if (log.isErrorEnabled()) {

					log.error("BOCOM verify failure[initial failure],error message:" + client.getLastErr());
				}
				return RETURNCODE_FAILURE_N1;
			}

			int veriyCode = -1;
			NetSignServer nss = new NetSignServer();
			// Both strings are encoded as GBK before verifying; the call's outcome is not returned
			// directly and is read afterwards through getLastErrnum.
			nss.NSDetachedVerify(signMsg.getBytes("GBK"), srcMsg.getBytes("GBK"));

			veriyCode = nss.getLastErrnum();

			// Only a negative error number counts as failure; zero or any positive value is
			// accepted.
			if (veriyCode < 0) {

				if (log.isErrorEnabled()) {

					log.error("BOCOM verify failure[verify failure],error code:" + veriyCode);
				}
				return RETURNCODE_FAILURE_N1;
			}
			if (log.isInfoEnabled()) {

				log.info("verify success,veriyCode:" + veriyCode);
			}
			log.info("set values to ETF");

			this.parseNofityMsg(rootEtf, log, srcMsg, signMsg);

			return RETURNCODE_SUCCESS_0;

		} catch (Exception ex) {

			ex.printStackTrace();
			if (log.isErrorEnabled()) {
				log.error("verify failure[exception]:",ex);
			}
			return RETURNCODE_FAILURE_N1;
		}
	}

	protected void parseNofityMsg(HiETF rootEtf, Logger log, String srcMsg, String signMsg) throws Exception {

		// The pipe is escaped because split takes a regex. Trailing empty strings are dropped, so
		// the '|' kept at the end of srcMsg adds no element. Only indexes 0 to 13 are read below,
		// so any further fields are not stored.
		String[] values = srcMsg.split("\\|");

		// Each field is stored under a fixed child name by position, so reordering the
		// notification's fields would put values under the wrong names.
		rootEtf.setChildValue("MERCHNO", values[0]);
		if (log.isInfoEnabled()) {
			log.info("KEY:MERCHNO VALUE:" + values[0]);
		}
		rootEtf.setChildValue("ORDERNO", values[1]);
		if (log.isInfoEnabled()) {
			log.info("KEY:ORDERNO VALUE:" + values[1]);
		}
		rootEtf.setChildValue("TRANAMOUNT", values[2]);
		if (log.isInfoEnabled()) {
			log.info("KEY:TRANAMOUNT VALUE:" + values[2]);
		}
		rootEtf.setChildValue("TRANCURRTYPE", values[3]);
		if (log.isInfoEnabled()) {
			log.info("KEY:TRANCURRTYPE VALUE:" + values[3]);
		}
		rootEtf.setChildValue("PAYBATNO", values[4]);
		if (log.isInfoEnabled()) {
			log.info("KEY:PAYBATNO VALUE:" + values[4]);
		}
		rootEtf.setChildValue("MERCHBATCHNO", values[5]);
		if (log.isInfoEnabled()) {
			log.info("KEY:MERCHBATCHNO VALUE:" + values[5]);
		}
		rootEtf.setChildValue("TRANDATE", values[6]);
		if (log.isInfoEnabled()) {
			log.info("KEY:TRANDATE VALUE:" + values[6]);
		}
		rootEtf.setChildValue("TRANTIME", values[7]);
		if (log.isInfoEnabled()) {
			log.info("KEY:TRANTIME VALUE:" + values[7]);
		}
		rootEtf.setChildValue("SERIALNO", values[8]);
		if (log.isInfoEnabled()) {
			log.info("KEY:SERIALNO \ufffd\u05bd\ufffdVALUE:" + values[8]);
		}
		rootEtf.setChildValue("TRANRST", values[9]);
		if (log.isInfoEnabled()) {
			log.info("KEY:TRANRST VALUE:" + values[9]);
		}
		rootEtf.setChildValue("FEESUM", values[10]);
		if (log.isInfoEnabled()) {
			log.info("KEY:FEESUM VALUE:" + values[10]);
		}
		rootEtf.setChildValue("CARDTYPE", values[11]);
		if (log.isInfoEnabled()) {
			log.info("KEY:CARDTYPE VALUE:" + values[11]);
		}
		rootEtf.setChildValue("BankMoNo", values[12]);
		if (log.isInfoEnabled()) {
			log.info("KEY:BankMoNo VALUE:" + values[12]);
		}
		rootEtf.setChildValue("ErrDis", values[13]);
		if (log.isInfoEnabled()) {
			log.info("KEY:ErrDis VALUE:" + values[13]);
		}
		// The signature is stored as split off in execute, without the separating pipe.
		rootEtf.setChildValue("SignMsg", signMsg);
		if (log.isInfoEnabled()) {
			log.info("KEY:SignMsg VALUE:" + signMsg);
		}

	}

	/**
	 * Runs the same split and verify as execute with a hard-coded message and config path. It
	 * prints results instead of returning codes, and it goes on to the verify step even after an
	 * initialization error.
	 */
	public static void main(String[] args) {

		try {

			// Sample notification: sixteen pipe-separated fields followed by a base64 signature;
			// execute would store only the first fourteen of those fields.
			String notifyMsg = "301310063009501|17050200016620000000|0.30|CNY|20100304|0224150206|20100224|150959|09145531|1|00000000080.0000|0| | |203.0.113.10|192.168.1.239|MIIHaQYJKoZIhvcNAQcCoIIHWjCCB1YCAQExCzAJBgUrDgMCGgUAMAsGCSqGSIb3DQEHAaCCBlIwggMnMIICkKADAgECAgQx5gAeMA0GCSqGSIb3DQEBBQUAMDMxCzAJBgNVBAYTAkNOMRAwDgYDVQQKEwdCT0NUZXN0MRIwEAYDVQQDEwlCT0NUZXN0Q0EwHhcNMDgxMTAzMDc0MTM1WhcNMTYxMTAzMDc0MTM1WjBkMQswCQYDVQQGEwJDTjEQMA4GA1UEChMHQk9DVGVzdDERMA8GA1UECxMIQkFOS0NPTU0xEjAQBgNVBAsTCU1lcmNoYW50czEcMBoGA1UEAxMTTWVyY2hhbnROZXRTaWduWzAyXTCBnzANBgkqhkiG9w0BAQEFAAOBjQAwgYkCgYEAprMiTGRz+6sa0LtM+Y9GkcNddWth9tPwLarISxl7uPWXrO30Plfmfewz716HQbfuZfHrFMcweZ4qm+cd3ouS9OqKwYH0ZPhfEEt1xsLV9qy+qE5nmH8jejRa2ys5M8WGGT0mubMh8n9ZNpVNeOjMUm0yjINVDaPEJPUZG1KzjlcCAwEAAaOCARUwggERMBEGCWCGSAGG+EIBAQQEAwIFoDAfBgNVHSMEGDAWgBTjgWYAe8mPP1p34G1c60FCx0haEDA/BgNVHSAEODA2MDQGBFUdIAAwLDAqBggrBgEFBQcCARYeaHR0cDovLzE4Mi4xMTkuMTcxLjEwNi9jcHMuaHRtME8GA1UdHwRIMEYwRKBCoECkPjA8MQswCQYDVQQGEwJDTjEQMA4GA1UEChMHQk9DVGVzdDEMMAoGA1UECxMDY3JsMQ0wCwYDVQQDEwRjcmwxMAsGA1UdDwQEAwIGwDAdBgNVHQ4EFgQUirG+yDixZibNi4BPny0rGf/LS7owHQYDVR0lBBYwFAYIKwYBBQUHAwIGCCsGAQUFBwMEMA0GCSqGSIb3DQEBBQUAA4GBADTmljtqZwwUwFwUT80tI4PuQodPq9u8CKmkOkcMNRlOaoxYBWqbXhhRWWtDLywALLiVvfBNmyccw0xBlBtFHtQFsqCmwwnaUHPDhVROEqTrjK53ZoYQRa/UxmdcP3DKztun8YR+rAh8AGBYF45SVLvsej+FxIlfLCU2CVlG1AimMIIDIzCCAoygAwIBAgIEMeYAATANBgkqhkiG9w0BAQUFADAzMQswCQYDVQQGEwJDTjEQMA4GA1UEChMHQk9DVGVzdDESMBAGA1UEAxMJQk9DVGVzdENBMB4XDTA4MTAyODA4NTQyNloXDTI4MTAyODA4NTQyNlowMzELMAkGA1UEBhMCQ04xEDAOBgNVBAoTB0JPQ1Rlc3QxEjAQBgNVBAMTCUJPQ1Rlc3RDQTCBnzANBgkqhkiG9w0BAQEFAAOBjQAwgYkCgYEAkT8hD3Bx7c0rO1R+KpIlGTPQXkNjxBbXPuqxYEpI3aa12XsDfwqTrjiMnUj9YlebPx8zwpR/JexnhGI2jV4fTwCBzNdTcfaDRiAS8dALmEvbJtPDzAy8xtMd3VHQ7VQbjHb0yjjSTBCJAz0fba/WoInENBqPvpUACk6TNaHHH5sCAwEAAaOCAUIwggE+MDkGCCsGAQUFBwEBBC0wKzApBggrBgEFBQcwAYYdaHR0cDovLzE4Mi4xMTkuMTcxLjEwNjoxMjMzMy8wEQYJYIZIAYb4QgEBBAQDAgAHMB8GA1UdIwQYMBaAFOOBZgB7yY8/WnfgbVzrQULHSFoQMA8GA1UdEwEB/wQFMAMBAf8wPwYDVR0gBDgwNjA0BgRVHSAAMCwwKgYIKwYBBQUHAgEWHmh0dHA6Ly8xODIuMTE5LjE3MS4xMDYvY3BzLmh0bTBPBgNVHR8ESDBGMESgQqBApD4wPDELMAkGA1UEBhMCQ04xEDAOBgNVBAoTB0JPQ1Rlc3QxDDAKBgNVBAsTA2NybDENMAsGA1UEAxMEY3JsMTALBgNVHQ8EBAMCAf4wHQYDVR0OBBYEFOOBZgB7yY8/WnfgbVzrQULHSFoQMA0GCSqGSIb3DQEBBQUAA4GBAIRyYw9SUNnT7xuMN1SV2F0v7g11jBaLPZZCDtUgXsVwv0vmYCiH/lCa81HI4Slg490dsrGSjzaefbeH1/w/7RGuHhpt4APxUyz8sDSSPUUwEx1THch9fBbvceXs15twPwXdWIF7TUtUVaDK14gMXLf9qeTyWimiyOzPmhxZfq4JMYHgMIHdAgEBMDswMzELMAkGA1UEBhMCQ04xEDAOBgNVBAoTB0JPQ1Rlc3QxEjAQBgNVBAMTCUJPQ1Rlc3RDQQIEMeYAHjAJBgUrDgMCGgUAMA0GCSqGSIb3DQEBAQUABIGAH49zttnWqjgbV15fMAx8gjoszcN0oZ0t3R+9I0jxX6QPr7mYQ+7PO5aT3N/1fR61yNv4KSgrbYxUL4xivn+Whys2IiXbe86AVAB/odGDSP8K7yMnrJbRtwCWxZFaQ236WN0Ug3Z6CHOHnsn3XhKczyx8hEKrPjBUIvIpltkWRi4=";

			// Same split as execute: signature after the last pipe, and the signed text keeps the
			// trailing pipe.
			int lastIndex = notifyMsg.lastIndexOf("|");

			String signMsg = notifyMsg.substring(lastIndex + 1, notifyMsg.length());

			String srcMsg = notifyMsg.substring(0, lastIndex + 1);

			System.out.println("\ufffd\ufffd\u0368\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u01e9signMsg:" + signMsg);
			System.out.println("\ufffd\ufffd\u0368\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u01e9srcMsg:" + srcMsg);
			BOCOMB2CClient client = new BOCOMB2CClient();

			// Fixed config path on a local drive; change it to point at a real merchant XML file
			// before running.
			int ret = client.initialize("D:\\bocommjava\\B2CMerchant.xml");

			if (ret != 0) {
				System.out.println("\ufffd\ufffd\u02bc\ufffd\ufffd\u02a7\ufffd\ufffd,\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u03e2\ufffd\ufffd" + client.getLastErr());
			} 

			int veriyCode = -1;
			NetSignServer nss = new NetSignServer();
			// Verification uses the same GBK byte encoding as execute, so a success here matches
			// what execute would accept.
			nss.NSDetachedVerify(signMsg.getBytes("GBK"), srcMsg.getBytes("GBK"));

			veriyCode = nss.getLastErrnum();

			// Negative means the signature was rejected; otherwise the verify code is printed as a
			// success.
			if (veriyCode < 0) {
				System.out.println("\ufffd\ufffd\u0368\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u01e9\u02a7\ufffd\ufffd:\ufffd\u033b\ufffd\ufffd\ufffd\ufffd\ufffd\u05a4\u01e9\ufffd\ufffd\u02a7\ufffd\ufffd,\ufffd\ufffd\ufffd\udb9f\udd7b\ufffd\ufffd\ufffd:" + veriyCode);
			} else {
				System.out.println("\ufffd\ufffd\u0368\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u01e9\ufffd\ufffd\ufffd:[veriyCode>0\u03aa\ufffd\ufffd\u01e9\u0368\ufffd\ufffd]veriyCode:" + veriyCode);
			}

		} catch (Exception ex) {
			// Exceptions are only printed, so main finishes normally whatever happens.
			ex.printStackTrace();
		}
	}
}
