/*
 * Builds a bar-delimited order message from the arguments, signs it with the merchant certificate
 * through NetSignServer, and stores the signature and the bank's order URL in the current message
 * body. The client is initialized before BOCOMSetting.MerchantCertDN and BOCOMSetting.OrderURL are
 * read. execute returns 0 on success, 1 when initialization fails and -1 when signing fails. main
 * signs a fixed sample text the same way and prints the result.
 */
package com.brinofen.bcom.component;

import com.bocom.netpay.b2cAPI.BOCOMB2CClient;
import com.bocom.netpay.b2cAPI.BOCOMSetting;
import com.bocom.netpay.b2cAPI.NetSignServer;
import com.brinofen.atc.common.HiArgUtils;
import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;

import java.io.File;
import java.io.UnsupportedEncodingException;

public class BCOMSignature 
{
	/**
	 * Argument keys; merID, orderContent, orderMono, the two URLs, jumpSeconds, payBatchNo, the
	 * three proxy fields and netType are read with plain get, the rest with
	 * HiArgUtils.getStringNotNull.
	 */
	public static String	PARAMS_B2CMerchantXMLFile	= "B2CMerchantXMLFile";
	public static String	PARAMS_interfaceVersion		= "interfaceVersion";
	public static String	PARAMS_merID				= "merID";
	public static String	PARAMS_orderid				= "orderid";
	public static String	PARAMS_orderDate			= "orderDate";
	public static String	PARAMS_orderTime			= "orderTime";
	public static String	PARAMS_tranType				= "tranType";
	public static String	PARAMS_amount				= "amount";
	public static String	PARAMS_curType				= "curType";
	public static String	PARAMS_orderContent			= "orderContent";
	public static String	PARAMS_orderMono			= "orderMono";
	public static String	PARAMS_phdFlag				= "phdFlag";
	public static String	PARAMS_notifyType			= "notifyType";
	public static String	PARAMS_merURL				= "merURL";
	public static String	PARAMS_goodsURL				= "goodsURL";
	public static String	PARAMS_jumpSeconds			= "jumpSeconds";
	public static String	PARAMS_payBatchNo			= "payBatchNo";
	public static String	PARAMS_proxyMerName			= "proxyMerName";
	public static String	PARAMS_proxyMerType			= "proxyMerType";
	public static String	PARAMS_proxyMerCredentials	= "proxyMerCredentials";
	public static String	PARAMS_netType				= "netType";
	/**
	 * merSignMsgETF and the literal key orderURL name child nodes of the message body that receive
	 * the signature and the order URL; their values are not part of the signed text.
	 */
	public static String	PARAMS_merSignMsgETF        =  "merSignMsgETF";
	/**
	 * Return values; an initialization failure returns the literal 1 instead of either constant.
	 */
	public static int		RETURNCODE_FAILURE_N1		= -1;
	public static int		RETURNCODE_SUCCESS_0		= 0;
	
	public int execute(HiATLParam args, HiMessageContext ctx) throws HiException, UnsupportedEncodingException
	{
		HiMessage msg = ctx.getCurrentMsg();
		Logger log = HiLog.getLogger("bcom_sign_log");
		// rootEtf is the body of the current message and is changed in place only on the success
		// path, after signing.
		HiETF rootEtf = msg.getETFBody();
        
		String b2cMerchantXMLFile = HiArgUtils.getStringNotNull(args,PARAMS_B2CMerchantXMLFile);
		String interfaceVersion =  HiArgUtils.getStringNotNull(args,PARAMS_interfaceVersion);
		String merID = args.get(PARAMS_merID);
		
		String orderid = HiArgUtils.getStringNotNull(args,PARAMS_orderid);
		String orderDate = HiArgUtils.getStringNotNull(args,PARAMS_orderDate);
		String orderTime = HiArgUtils.getStringNotNull(args,PARAMS_orderTime);
		
		
		String tranType = HiArgUtils.getStringNotNull(args,PARAMS_tranType);
		String amount = HiArgUtils.getStringNotNull(args,PARAMS_amount);
		String curType = HiArgUtils.getStringNotNull(args,PARAMS_curType);
        String orderContent = args.get(PARAMS_orderContent);
		String orderMono = args.get(PARAMS_orderMono);
		String phdFlag = HiArgUtils.getStringNotNull(args,PARAMS_phdFlag);
		
		String notifyType = HiArgUtils.getStringNotNull(args,PARAMS_notifyType);
		String merURL = args.get(PARAMS_merURL);
		String goodsURL = args.get(PARAMS_goodsURL);
		String jumpSeconds = args.get(PARAMS_jumpSeconds);
		String payBatchNo = args.get(PARAMS_payBatchNo);
		String proxyMerName = args.get(PARAMS_proxyMerName);
		
		String proxyMerType = args.get(PARAMS_proxyMerType);
		String proxyMerCredentials = args.get(PARAMS_proxyMerCredentials);
		String netType = args.get(PARAMS_netType);
		String merSignMsgETF = HiArgUtils.getStringNotNull(args,PARAMS_merSignMsgETF);
		String orderURL = HiArgUtils.getStringNotNull(args,"orderURL");

        // The existence check only logs; execution continues whatever it reports.
        log.info("file path:"+b2cMerchantXMLFile);
        log.info("is file exist:"+new File(b2cMerchantXMLFile).exists());
		log.info("initial B2CMerchantXMLFile.");
		BOCOMB2CClient client = new BOCOMB2CClient();
		//初始化商户信息，这一步是必须的
		int ret = client.initialize(b2cMerchantXMLFile);
		if (ret != 0)
		{
			log.info("initial B2CMerchantXMLFile failure."+client.getLastErr());
			if(log.isErrorEnabled()){
				log.error("BOCOM signature failure[initial failure],error message:"+client.getLastErr());
			}	
			
			return 1;
		}
		
		//拼接待签名消息
		String sourceMsg = interfaceVersion + "|" + merID + "|" + orderid
				+ "|" + orderDate + "|" + orderTime + "|" + tranType + "|"
				+ amount + "|" + curType + "|" + orderContent + "|" + orderMono
				+ "|" + phdFlag + "|" + notifyType + "|" + merURL + "|"
				+ goodsURL + "|" + jumpSeconds + "|" + payBatchNo + "|"
				+ proxyMerName + "|" + proxyMerType + "|" + proxyMerCredentials
				+ "|" + netType;
		// The plain text is the 20 values joined by bars in this fixed order with no trailing bar;
		// a null from get appears as the text null, and changing the order or count changes what
		// is signed.
		if (log.isInfoEnabled())
		{
			log.info("plain data:"+sourceMsg);
		}	
		NetSignServer nss = new NetSignServer();
		String merchantDN = BOCOMSetting.MerchantCertDN;
		// The text is signed as GBK bytes, so any non-ASCII content, such as in orderContent, is
		// signed in that encoding.
		nss.NSSetPlainText(sourceMsg.getBytes("GBK"));
		// NSDetachedSign signs the plain text set above with the certificate named by merchantDN;
		// success is judged only by getLastErrnum, where a negative value means failure.
		byte[] bSignMsg = nss.NSDetachedSign(merchantDN);
		//判断返回信息是否错误
		if (nss.getLastErrnum() < 0)
		{
			if(log.isErrorEnabled()){
				log.error("signature failure!");
			}	
			return RETURNCODE_FAILURE_N1;
		}
		// The signature bytes are decoded with the same GBK charset before they go into the
		// message.
		String signMsg = new String(bSignMsg,"GBK");
		//将签名数据和订单提交地址设置到报文中
		rootEtf.setChildValue(merSignMsgETF, signMsg);
		rootEtf.setChildValue(orderURL,BOCOMSetting.OrderURL);
		
		if(log.isInfoEnabled())
		{
			log.info("encData:"+signMsg);
		}
		return RETURNCODE_SUCCESS_0;
	}

	/**
	 * Manual check that initializes from a fixed path, prints the merchant ID and order URL from
	 * BOCOMSetting, and signs a sample text in the layout execute builds.
	 */
	public static void main(String[] args)
	{

		BOCOMB2CClient client = new BOCOMB2CClient();
		int ret = client.initialize("D:\\bocommjava\\B2CMerchant.xml");

		if (ret != 0)
		{
			System.out.println("\ufffd\ufffd\u0368\ufffd\ufffd\ufffd\ufffd\u01e9\ufffd\ufffd\u02a7\ufffd\ufffd:\ufffd\ufffd\u02bc\ufffd\ufffd\u02a7\ufffd\ufffd,\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u03e2:"+ client.getLastErr());
			return;
		}
		System.out.println("\ufffd\u033b\ufffd\ufffd\ufffd\u0163\ufffd" + BOCOMSetting.MerchantID);
		System.out.println("\u013f\ufffd\ufffd\ufffd\u05b7\ufffd\ufffd" + BOCOMSetting.OrderURL);
        try {
        	// Two sample texts in execute's 20-field layout, with empty fields where values are
        	// absent; they are compared and the outcome printed before the first one is signed.
        	String sourceMsgCCBA = "1.0.0.0|YOUR_MERCHANT_ID|17050200015467000000|20100205|160250|0|0.10|CNY|||0|1|http://merchant.example:9002/ips/OBCOM203200.dow|http://merchant.example:9002/ips/OBCOM203200.dow|1|||||0";
        	String sourceMsgMPAY = "1.0.0.0|YOUR_MERCHANT_ID|17050200015467000000|20100205|160250|0|0.10|CNY|||0|1|http://merchant.example:9002/ips/OBCOM203200.dow|http://merchant.example:9002/ips/OBCOM203200.dow|1|||||0";
		    if(sourceMsgCCBA.equals(sourceMsgMPAY)){
		    	System.out.println("\ufffd\ufffd\u0368\ufffd\ufffd\ufffd\ufffd\u01e9\ufffd\ufffd=");
		    }else{
		    	System.out.println("\ufffd\ufffd\u0368\ufffd\ufffd\ufffd\ufffd\u01e9\ufffd\ufffd!=");
		    }
        	NetSignServer nss = new NetSignServer();
			String merchantDN = BOCOMSetting.MerchantCertDN;
			nss.NSSetPlainText(sourceMsgCCBA.getBytes("GBK"));
			byte[] bSignMsg = nss.NSDetachedSign(merchantDN);
			
			//判断返回信息是否错误
			if (nss.getLastErrnum() < 0)
			{
				// On a signing error main returns without printing getLastErrnum or any message.
				return;
			}			
			String signMsg =  new String(bSignMsg,"GBK");			
			System.out.println("\ufffd\ufffd\u0368\ufffd\ufffd\ufffd\ufffd\u01e9\ufffd\ufffd\ufffd\ufffd:"+signMsg);
        } catch (Exception ex) {
        	ex.printStackTrace();
        }
	}
}
