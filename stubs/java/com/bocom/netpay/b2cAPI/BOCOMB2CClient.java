// Stand-in for the bank's B2C merchant API: only the members that the components call.
package com.bocom.netpay.b2cAPI;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public class BOCOMB2CClient {

	/** The fields of one order in the bank's records, in their order on a line. */
	private static final String[] FIELDS = { "order", "orderDate", "orderTime", "curType", "amount", "tranDate",
			"tranTime", "tranState", "orderState", "fee", "bankSerialNo", "bankBatNo", "cardType", "merchantBatNo",
			"merchantComment", "bankComment" };

	private static final int PAGE_SIZE = 20;

	private String lastErr;

	private String historyOrderFile;

	/** Loads the merchant's XML settings; 0 on success, else 1 with getLastErr saying why. */
	public int initialize(String xmlFile) {
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(xmlFile))
					.getDocumentElement();
			if (!"BOCOMB2C".equals(root.getTagName())) {
				throw new Exception("the root element is not BOCOMB2C");
			}
			char[] password = setting(root, "MerchantCertPassword").toCharArray();
			KeyStore merchant = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(setting(root, "MerchantCertFile"))) {
				merchant.load(in, password);
			}
			String alias = merchant.aliases().nextElement();
			PrivateKey key = (PrivateKey) merchant.getKey(alias, password);
			X509Certificate cert = (X509Certificate) merchant.getCertificate(alias);
			X509Certificate rootCert;
			try (InputStream in = new FileInputStream(setting(root, "RootCertFile"))) {
				rootCert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
			}
			historyOrderFile = setting(root, "HistoryOrderFile");
			BOCOMSetting.MerchantID = setting(root, "MerchantID");
			BOCOMSetting.OrderURL = setting(root, "OrderURL");
			BOCOMSetting.MerchantCertDN = cert.getSubjectX500Principal().getName();
			BOCOMSetting.merchantKey = key;
			BOCOMSetting.merchantCert = cert;
			BOCOMSetting.rootCert = rootCert;
			return 0;
		} catch (Exception e) {
			lastErr = "cannot load the settings " + xmlFile + ": " + e;
			return 1;
		}
	}

	private static String setting(Element root, String name) throws Exception {
		NodeList nodes = root.getElementsByTagName(name);
		if (nodes.getLength() == 0) {
			throw new Exception("no " + name + " in the settings");
		}
		return nodes.item(0).getTextContent().trim();
	}

	public String getLastErr() {
		return lastErr;
	}

	/**
	 * One page of at most 20 orders from the bank's records whose order date and time lie between
	 * begDate and endDate (yyyyMMddHHmmss, both included), from position begIndex of the list sorted
	 * by sortField (1 order, 2 amount, 3 order date and time), sortOrder 1 descending or 2 ascending.
	 * The records hold no states or order bounds to select on: flag, begOrder and endOrder are not
	 * read. Null when the records cannot be read.
	 */
	public BOCOMB2COPReply queryHistoryOrder(String begDate, String endDate, int flag, int begIndex,
			String begOrder, String endOrder, int sortField, int sortOrder) {
		if (!begDate.matches("\\d{14}") || !endDate.matches("\\d{14}")) {
			return failure("begDate and endDate must be 14 digits, yyyyMMddHHmmss: " + begDate + ", " + endDate);
		}
		if (sortField < 1 || sortField > 3) {
			return failure("sortField must be 1 (order), 2 (amount) or 3 (order date and time): " + sortField);
		}
		if (sortOrder < 1 || sortOrder > 2) {
			return failure("sortOrder must be 1 (descending) or 2 (ascending): " + sortOrder);
		}
		List<OpResult> orders = new ArrayList<OpResult>();
		try (BufferedReader in = new BufferedReader(
				new InputStreamReader(new FileInputStream(historyOrderFile), "UTF-8"))) {
			for (String line; (line = in.readLine()) != null;) {
				String[] values = line.split("\\|", -1);
				Map<String, String> order = new HashMap<String, String>();
				for (int i = 0; i < FIELDS.length; i++) {
					order.put(FIELDS[i], values[i]);
				}
				String orderTime = values[1] + values[2];
				if (orderTime.compareTo(begDate) >= 0 && orderTime.compareTo(endDate) <= 0) {
					orders.add(new OpResult(order));
				}
			}
			Comparator<OpResult> comparator;
			if (sortField == 1) {
				comparator = Comparator.comparing((OpResult o) -> o.getValueByName("order"));
			} else if (sortField == 2) {
				comparator = Comparator.comparing((OpResult o) -> new BigDecimal(o.getValueByName("amount")));
			} else {
				comparator = Comparator.comparing(
						(OpResult o) -> o.getValueByName("orderDate") + o.getValueByName("orderTime"));
			}
			orders.sort(sortOrder == 1 ? comparator.reversed() : comparator);
		} catch (Exception e) {
			lastErr = "cannot read the history orders " + historyOrderFile + ": " + e;
			return null;
		}
		int from = Math.min(begIndex, orders.size());
		OpResult head = new OpResult(Collections.singletonMap("totalNumber", String.valueOf(orders.size())));
		return new BOCOMB2COPReply("0", "", head,
				new OpResultSet(orders.subList(from, Math.min(from + PAGE_SIZE, orders.size()))));
	}

	private static BOCOMB2COPReply failure(String message) {
		return new BOCOMB2COPReply("1", message, null, null);
	}
}
