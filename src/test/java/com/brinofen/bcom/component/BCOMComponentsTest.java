/*
 * Runs the three BCOM components through ComponentHost.execute, which finds their
 * execute(HiATLParam, HiMessageContext) by reflection, and through their main methods with
 * standard output captured. Arguments come from name=value pairs, and each run points at the
 * sample settings. Signatures are checked with NetSignServer.NSDetachedVerify, which reads the
 * root certificate from static BOCOMSetting fields that only BOCOMB2CClient.initialize sets. For
 * that reason bankAccepts is only called after a component has run in the same test.
 */
package com.brinofen.bcom.component;

import static host.ComponentHost.params;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bocom.netpay.b2cAPI.NetSignServer;
import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessageContext;

import host.ComponentHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Runs each component as ComponentHost does, on the sample files in stubs/. */
class BCOMComponentsTest {

	/**
	 * Every call passes this settings file; the failure tests replace it with stubs/none.xml.
	 */
	private static final String SETTINGS = "B2CMerchantXMLFile=stubs/B2CMerchant.xml";

	private static final String ORDER_URL = "https://pay.bank.example/netpay/B2CMerchantOrder";

	/**
	 * merSignMsgETF=SIGN and orderURL=URL name the ETF fields that receive the signature and the
	 * order URL, which is where the tests read them back.
	 */
	private static HiATLParam order() {
		return params(SETTINGS, "interfaceVersion=1.0.0.0", "orderid=17050200015467000000", "orderDate=20100205",
				"orderTime=160250", "tranType=0", "amount=0.10", "curType=CNY", "phdFlag=0", "notifyType=1",
				"merURL=http://merchant.example/notify", "merSignMsgETF=SIGN", "orderURL=URL");
	}

	/**
	 * sortField 2 with sortOrder 1 asks BOCOMB2CClient for amount, descending; begDate is a
	 * parameter so a malformed date can be passed.
	 */
	private static HiATLParam checkFile(String begDate) {
		return params(SETTINGS, "FilePath=target/check.dat", "begDate=" + begDate, "endDate=20101123235959",
				"sortField=2", "sortOrder=1");
	}

	/**
	 * The finally block restores System.out even if main throws, so later tests don't print into a
	 * stale buffer.
	 */
	private static String printed(Runnable main) {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			main.run();
		} finally {
			System.setOut(out);
		}
		return buffer.toString();
	}

	/**
	 * The main methods read settings from fixed Windows-style paths; REPLACE_EXISTING lets a rerun
	 * overwrite the copy.
	 */
	private static void copySettingsTo(String file) throws Exception {
		Files.copy(Paths.get("stubs/B2CMerchant.xml"), Paths.get(file), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Both texts are encoded as GBK before verifying; 0 means the signature holds and its signer
	 * chains to the root certificate.
	 */
	private static boolean bankAccepts(String signature, String text) throws Exception {
		return new NetSignServer().NSDetachedVerify(signature.getBytes("GBK"), text.getBytes("GBK")) == 0;
	}

	@Test
	void signsAnOrderThatTheBankAccepts() throws Exception {
		HiMessageContext ctx = new HiMessageContext();
		assertEquals(0, ComponentHost.execute(BCOMSignature.class.getName(), order(), ctx));
		HiETF etf = ctx.getCurrentMsg().getETFBody();
		assertEquals(ORDER_URL, etf.getChildValue("URL"));
		// Order arguments that order() does not set appear as the literal text null in the signed
		// text.
		assertTrue(bankAccepts(etf.getChildValue("SIGN"), "1.0.0.0|null|17050200015467000000|20100205|160250|0|0.10"
				+ "|CNY|null|null|0|1|http://merchant.example/notify|null|null|null|null|null|null|null"));
	}

	@Test
	void signatureStopsOnAnEmptyArgumentOrMissingSettings() throws Exception {
		HiATLParam args = order();
		args.put("amount", "");
		HiException e = assertThrows(HiException.class,
				() -> ComponentHost.execute(BCOMSignature.class.getName(), args, new HiMessageContext()));
		// An empty argument must throw, and the message must name it.
		assertTrue(e.getMessage().contains("amount"), e.getMessage());
		HiATLParam noSettings = order();
		noSettings.put("B2CMerchantXMLFile", "stubs/none.xml");
		// Unreadable settings give return code 1 here, not an exception.
		assertEquals(1, ComponentHost.execute(BCOMSignature.class.getName(), noSettings, new HiMessageContext()));
	}

	@Test
	void signatureMainSignsItsSample() throws Exception {
		copySettingsTo("D:\\bocommjava\\B2CMerchant.xml");
		// Splitting on \r?\n accepts either line ending.
		String[] lines = printed(() -> BCOMSignature.main(new String[0])).split("\\r?\\n");
		assertTrue(lines[0].endsWith("301310063009501"), lines[0]);
		assertTrue(lines[1].endsWith(ORDER_URL), lines[1]);
		String last = lines[lines.length - 1];
		// Base64 has no colon, so the signature is everything after the last ':'.
		assertTrue(bankAccepts(last.substring(last.lastIndexOf(':') + 1), "1.0.0.0|YOUR_MERCHANT_ID|"
				+ "17050200015467000000|20100205|160250|0|0.10|CNY|||0|1|http://merchant.example:9002/ips/OBCOM203200.dow"
				+ "|http://merchant.example:9002/ips/OBCOM203200.dow|1|||||0"));
	}

	@Test
	void verifiesTheBankNotificationAndRejectsAChangedOne() throws Exception {
		// trim drops the file's trailing newline, which would otherwise end up in the signature
		// field.
		String notify = new String(Files.readAllBytes(Paths.get("stubs/notify.txt")), "UTF-8").trim();
		HiMessageContext ctx = new HiMessageContext();
		String name = BCOMVerifySignature.class.getName();
		assertEquals(0, ComponentHost.execute(name, params(SETTINGS, "notifyMsg=" + notify), ctx));
		HiETF etf = ctx.getCurrentMsg().getETFBody();
		assertEquals("301310063009501", etf.getChildValue("MERCHNO"));
		// On success, ErrDis holds a single space.
		assertEquals(" ", etf.getChildValue("ErrDis"));
		assertEquals(notify.substring(notify.lastIndexOf('|') + 1), etf.getChildValue("SignMsg"));

		HiMessageContext changed = new HiMessageContext();
		// Changing 0.30 to 0.31 breaks the signature, so the result is -1 and nothing is written
		// to the body.
		String amount = notify.replaceFirst("\\|0\\.30\\|", "|0.31|");
		assertEquals(-1, ComponentHost.execute(name, params(SETTINGS, "notifyMsg=" + amount), changed));
		assertTrue(changed.getCurrentMsg().getETFBody().isEmpty());
	}

	@Test
	void verifyMainRejectsItsUnsignedSample() throws Exception {
		copySettingsTo("D:\\bocommjava\\B2CMerchant.xml");
		String out = printed(() -> BCOMVerifySignature.main(new String[0]));
		assertTrue(out.contains("srcMsg:301310063009501|17050200016620000000|"), out);
		assertTrue(out.trim().endsWith(":-1"), out);
	}

	@Test
	void checkFileHoldsEveryPageInTheOrderAsked() throws Exception {
		// The dates cover 25 orders, and queryHistoryOrder returns at most 20 per call, so the
		// file needs pages from begIndex 0 and 20.
		assertEquals(0, ComponentHost.execute(BCOMGetChkFile.class.getName(), checkFile("20100920000000"),
				new HiMessageContext()));
		List<String> lines = Files.readAllLines(Paths.get("target/check.dat"));
		assertEquals(25, lines.size());
		assertEquals("17050200490340809498|20100928|CNY|1018.00|20100928|192535|1|1|0.00|18377915|0019|0|B019||",
				lines.get(0));
		List<String> orders = new ArrayList<String>();
		for (int i = 0; i < lines.size(); i++) {
			// The -1 limit keeps trailing empty fields, so a line ending in || still counts 15.
			String[] fields = lines.get(i).split("\\|", -1);
			assertEquals(15, fields.length);
			orders.add(fields[0]);
			if (i > 0) {
				BigDecimal before = new BigDecimal(lines.get(i - 1).split("\\|")[3]);
				// Amounts must not rise anywhere, including across the 20th line, where the pages
				// meet.
				assertTrue(before.compareTo(new BigDecimal(fields[3])) >= 0, lines.get(i));
			}
		}
		// 25 distinct order numbers means no page was repeated or overlapped.
		assertEquals(25, new HashSet<String>(orders).size());
	}

	private static int openFiles() {
		// Counts this process's open descriptors; it needs /proc, so it runs on Linux only.
		return new File("/proc/self/fd").list().length;
	}

	@Test
	void checkFileFailsWithTheBankErrorAndClosesTheFile() throws Exception {
		int open = openFiles();
		Exception e = assertThrows(Exception.class, () -> ComponentHost.execute(BCOMGetChkFile.class.getName(),
				checkFile("2010-09-20"), new HiMessageContext()));
		assertTrue(e.getMessage().contains("begDate and endDate must be 14 digits"), e.getMessage());
		HiATLParam noSettings = checkFile("20100920000000");
		noSettings.put("B2CMerchantXMLFile", "stubs/none.xml");
		// Missing settings give -1 here, unlike the signature component's 1.
		assertEquals(-1, ComponentHost.execute(BCOMGetChkFile.class.getName(), noSettings, new HiMessageContext()));
		// An unchanged count means neither failing run left a file open.
		assertEquals(open, openFiles());
	}

	@Test
	void checkFileMainWritesAllOrdersOnce() throws Exception {
		copySettingsTo("D:\\cert\\B2CMerchant.xml");
		String out = printed(() -> BCOMGetChkFile.main(new String[0]));
		List<String> lines = Files.readAllLines(Paths.get("D:\\cert\\BCOM0420101011.dat"));
		assertEquals(25, lines.size());
		assertEquals(25, new HashSet<String>(lines).size());
		for (String lastPage : lines.subList(20, 25)) {
			assertTrue(out.contains(lastPage + System.lineSeparator()), lastPage);
		}
	}
}
