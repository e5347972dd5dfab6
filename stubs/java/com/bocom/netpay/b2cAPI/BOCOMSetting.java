// Stand-in for the bank's B2C merchant API: only the members that the components call.
package com.bocom.netpay.b2cAPI;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/** The settings that BOCOMB2CClient.initialize loaded last. */
public class BOCOMSetting {

	public static String MerchantID;

	public static String OrderURL;

	public static String MerchantCertDN;

	static PrivateKey merchantKey;

	static X509Certificate merchantCert;

	static X509Certificate rootCert;
}
