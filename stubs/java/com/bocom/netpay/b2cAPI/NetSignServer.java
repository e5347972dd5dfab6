// Stand-in for the bank's B2C merchant API: only the members that the components call.
package com.bocom.netpay.b2cAPI;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.encoders.Base64;

/** Detached PKCS#7 signatures, in base64, with the keys that BOCOMB2CClient.initialize loaded. */
public class NetSignServer {

	private byte[] plainText;

	private int lastErrnum;

	public void NSSetPlainText(byte[] plainText) {
		this.plainText = plainText;
	}

	/** Signs the plain text with the merchant key whose certificate has this DN; null on failure. */
	public byte[] NSDetachedSign(String dn) {
		lastErrnum = -1;
		try {
			if (!BOCOMSetting.MerchantCertDN.equals(dn)) {
				return null;
			}
			CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
			generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
					new JcaDigestCalculatorProviderBuilder().build()).build(
							new JcaContentSignerBuilder("SHA256withRSA").build(BOCOMSetting.merchantKey),
							BOCOMSetting.merchantCert));
			generator.addCertificate(new JcaX509CertificateHolder(BOCOMSetting.merchantCert));
			byte[] signature = Base64.encode(
					generator.generate(new CMSProcessableByteArray(plainText), false).getEncoded());
			lastErrnum = 0;
			return signature;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Checks a base64 detached signature against the text; 0 when it holds and its signer is the
	 * root certificate or is signed by its key, else -1. getLastErrnum returns the same.
	 */
	public int NSDetachedVerify(byte[] signature, byte[] plainText) {
		lastErrnum = -1;
		try {
			CMSSignedData signed = new CMSSignedData(new CMSProcessableByteArray(plainText), Base64.decode(signature));
			SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
			X509CertificateHolder cert = (X509CertificateHolder) signed.getCertificates()
					.getMatches(signer.getSID()).iterator().next();
			// the root certificate is signed by its own key
			boolean trusted = cert.isSignatureValid(new JcaContentVerifierProviderBuilder().build(BOCOMSetting.rootCert));
			if (trusted && signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert))) {
				lastErrnum = 0;
			}
		} catch (Exception e) {
			// a malformed signature, or no settings loaded
		}
		return lastErrnum;
	}

	public int getLastErrnum() {
		return lastErrnum;
	}
}
