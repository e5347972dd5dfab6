/*
 * Downloads a merchant's historical orders for a date range from the bank's B2C interface and
 * writes them to a local file, one bar-delimited line per order. execute reads the output path,
 * merchant XML and query settings from its arguments, truncates the file and initializes
 * BOCOMB2CClient. It then calls the instance download20HisPerPage once at offset 0, and again for
 * each further page of 20 implied by the returned total. All pages share one BufferedWriter, which
 * execute closes on every exit. The static overload and main repeat the same flow with fixed
 * inputs and console output.
 */
package com.brinofen.bcom.component;

import com.bocom.netpay.b2cAPI.BOCOMB2CClient;
import com.bocom.netpay.b2cAPI.BOCOMB2COPReply;
import com.bocom.netpay.b2cAPI.OpResult;
import com.bocom.netpay.b2cAPI.OpResultSet;
import com.brinofen.atc.common.HiArgUtils;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiMessageContext;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

//后台交易类：远程下载商户终端的交易数据到本地文件
public class BCOMGetChkFile
{
	/**
	 * Keys under which execute reads its arguments from HiATLParam; each one is read with
	 * HiArgUtils.getStringNotNull.
	 */
	public static String	PARAMS_B2CMerchantXMLFile	= "B2CMerchantXMLFile";
	public static String	PARAMS_begDate			= "begDate";
	public static String	PARAMS_endDate				= "endDate";
	public static String	PARAMS_sortField			= "sortField";
	public static String	PARAMS_sortOrder			= "sortOrder";
	public static String	PARAMS_FILEPATH			= "FilePath";
	/**
	 * Values execute returns: -1 when the client fails to initialize, 0 after every page is
	 * written; other failures leave execute as exceptions.
	 */
	public static int	RETURNCODE_FAILURE_N1		= -1;
	public static int	RETURNCODE_SUCCESS_0		= 0;
	
	
	public int execute(HiATLParam args, HiMessageContext ctx) throws Exception
	{
		Logger log = HiLog.getLogger("bcom_getFile_log");
		
		String filePath = HiArgUtils.getStringNotNull(args,
				PARAMS_FILEPATH);		
		String b2cMerchantXMLFile = HiArgUtils.getStringNotNull(args,
				PARAMS_B2CMerchantXMLFile);
		String begDate = HiArgUtils.getStringNotNull(args,
				PARAMS_begDate);
		String endDate = HiArgUtils.getStringNotNull(args,
				PARAMS_endDate);
		String strSortField = HiArgUtils.getStringNotNull(args,
				PARAMS_sortField);
		String strSortOrder = HiArgUtils.getStringNotNull(args,
				PARAMS_sortOrder);		
		
		// begIndex is the zero-based record offset passed to queryHistoryOrder; it is 0 for the
		// first page and recomputed for each later page.
		int begIndex = 0; //搜索起始位置
        int sortField = 0; //排序字段
		int sortOrder = 0; //排序方式
		
		// The file is created and the writer opened before the client is initialized, so an
		// initialization failure or a non-numeric sort argument leaves an empty file behind.
		File file = new File(filePath);
        //如果文件不存在，则创建，如果已存在，则覆盖
        if(!file.exists()){
        	file.createNewFile();
        }        
        // FileWriter without the append flag truncates existing content, which is what overwrites
        // an existing file; createNewFile above only handles a missing one.
        BufferedWriter bw = new BufferedWriter(new FileWriter(file));
		// Parsing and downloading sit inside try so the finally closes the writer on every exit,
		// including the -1 return, a NumberFormatException from the sort arguments, or an
		// exception from download20HisPerPage.
		try
		{
	        sortField = Integer.parseInt(strSortField);
	        sortOrder = Integer.parseInt(strSortOrder);
			//创建交易对象
			BOCOMB2CClient client = new BOCOMB2CClient();		
			// A nonzero result from initialize is treated as failure, and getLastErr supplies the
			// text that is logged.
			int ret = client.initialize(b2cMerchantXMLFile);
			if (ret != 0)
			{
				if(log.isErrorEnabled()){
					log.error("initial failure,error msg:"+client.getLastErr());
				}
				return RETURNCODE_FAILURE_N1;
			}

			//每页20笔，如果超过20笔就需要分次下载
			int total = download20HisPerPage(log, bw,client, begDate,endDate,begIndex, sortField, sortOrder);

	        // The first call both writes page one and returns totalNumber for the whole range;
	        // pages is its ceiling over 20. Example: total 45 gives 45/20 = 2 with remainder 5, so
	        // pages = 3 and the loop fetches offsets 20 and 40.
	        int pages = total / 20;

			if (total % 20 > 0)
				pages++;
		
			// Page one is already written, so the loop starts at 2; for a total of 0 to 20 no
			// further query runs. Totals returned by the later calls are ignored.
			for (int iPage = 2; iPage <= pages; iPage++)
			{

				begIndex = (iPage - 1) * 20;
				download20HisPerPage(log, bw,client, begDate, endDate, begIndex, sortField, sortOrder);
			}
			return RETURNCODE_SUCCESS_0;
		}
		finally
		{
			// Closing flushes the BufferedWriter; before this, written lines may still sit only in
			// its buffer.
			bw.close();
		}
	}

	//======================下载交易数据
	public int download20HisPerPage(
			Logger log, BufferedWriter bw,
			BOCOMB2CClient client, 
			String begDate, String endDate,int begIndex, 
			int sortField, int sortOrder) throws Exception
	{
		// Queries one page starting at record offset begIndex; the third argument and the two
		// nulls are the same on every call, and execute assumes each page holds 20 records.
		BOCOMB2COPReply rep = client.queryHistoryOrder(begDate, endDate, 0,
				begIndex, null, null, sortField, sortOrder);
		
		// A null reply means the call itself failed. Throwing aborts the whole download; execute
		// still closes bw.
		if(rep==null){
			if(log.isErrorEnabled()){
				log.error("get check_file failure:"+client.getLastErr());
			}
			throw new Exception("get check_file failure:"+client.getLastErr());
		}else
		{
			// Any return code other than the string 0 is thrown, so a failure on a later page
			// leaves the earlier pages already written to the file.
			String code = rep.getRetCode();
			String msg = rep.getErrorMessage();
			
			if (!code.equals("0"))
			{
				if(log.isErrorEnabled()){
					log.error("get check_file failure,return code:"+code+",err_msg:"+msg);
				}
				throw new Exception("get check_file failure,return code:"+code+",err_msg:"+msg);
			}else
			{
				int iNum = 0;
				int index = 0;
				OpResult opr = rep.getOpResult();
				// totalNumber counts the whole date range, not this page; Integer.parseInt throws
				// NumberFormatException if it is missing or not numeric, which aborts the download
				// like the other failures.
				int total = Integer.parseInt(opr.getValueByName("totalNumber"));

				OpResultSet oprSet = rep.getOpResultSet();

				// iNum is the number of records on this page; the loop visits indexes 0 to iNum -
				// 1, so an empty page writes nothing.
				iNum = oprSet.getOpresultNum();
				if(log.isInfoEnabled()){
					log.info("total:"+total);
					log.info("curr_total:"+iNum);
				}
				for (index = 0; index <= iNum - 1; index++)
				{
							String order = oprSet.getResultValueByName(index,
									"order");
							String orderDate = oprSet.getResultValueByName(
									index, "orderDate");
							String curType = oprSet.getResultValueByName(index,
									"curType");
							String amount = oprSet.getResultValueByName(index,
									"amount");
							String tranDate = oprSet.getResultValueByName(index,
									"tranDate");
							String tranTime = oprSet.getResultValueByName(index,
									"tranTime");
							String tranState = oprSet.getResultValueByName(
									index, "tranState");
							String orderState = oprSet.getResultValueByName(
									index, "orderState");
							String fee = oprSet.getResultValueByName(index,
									"fee");
							String bankSerialNo = oprSet.getResultValueByName(
									index, "bankSerialNo");
							String bankBatNo = oprSet.getResultValueByName(
									index, "bankBatNo");
							String cardType = oprSet.getResultValueByName(index,
									"cardType");
							String merchantBatNo = oprSet
									.getResultValueByName(index,
											"merchantBatNo");
							String bankComment = oprSet.getResultValueByName(
									index, "bankComment");
							//===拼串
							String hisData = order + "|" + orderDate + "|"
									+ curType + "|" + amount + "|" + tranDate
									+ "|" + tranTime + "|" + tranState + "|"
									+ orderState + "|" + fee + "|"
									+ bankSerialNo + "|" + bankBatNo + "|"
									+ cardType + "|" + merchantBatNo + "|"
									+bankComment + "|";
							if(log.isInfoEnabled()){
								log.info("downloaded data:"+hisData);
							}
							// Each record becomes one line of the 14 fields in the order read
							// above, each followed by a bar, so the line ends with a bar before
							// the newline; a null field appears as the text null.
							bw.write(hisData+"\n");
				}
				// Returns the range total rather than iNum, because execute needs it to count the
				// pages.
				return  total;
			}
		}
	}
	
	//======================下载交易数据
	public static int download20HisPerPage(
			BufferedWriter bw,
			BOCOMB2CClient client, String begDate, String endDate,
			int begIndex, int sortField, int sortOrder) throws Exception
	{
		// Same query and line format as the instance overload, called only from main, but it
		// checks neither a null reply nor the return code, so a null reply fails with a
		// NullPointerException.
		BOCOMB2COPReply rep = client.queryHistoryOrder(begDate, endDate, 0,
				begIndex, null, null, sortField, sortOrder);
		
		int iNum = 0;
		int index = 0;

		OpResult opr = rep.getOpResult(); //得到结果的头数据结果集
		int total = Integer.parseInt(opr.getValueByName("totalNumber"));

		OpResultSet oprSet = rep.getOpResultSet();
		
		iNum = oprSet.getOpresultNum();
		//======获得每条交易数据
		for (index = 0; index <= iNum - 1; index++)
		{
			String order = oprSet.getResultValueByName(index, "order");
			// Prints each order number with the page offset and page size to standard output.
			System.out.println("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd:"+order+"\tbegIndex:"+begIndex+"\tiNum:"+iNum);
			String orderDate = oprSet.getResultValueByName(index, "orderDate");
			String curType = oprSet.getResultValueByName(index, "curType");

			String amount = oprSet.getResultValueByName(index, "amount");
			String tranDate = oprSet.getResultValueByName(index, "tranDate");
			String tranTime = oprSet.getResultValueByName(index, "tranTime");

			String tranState = oprSet.getResultValueByName(index, "tranState");
			String orderState = oprSet
					.getResultValueByName(index, "orderState");
			String fee = oprSet.getResultValueByName(index, "fee");

			String bankSerialNo = oprSet.getResultValueByName(index,
					"bankSerialNo");
			String bankBatNo = oprSet.getResultValueByName(index, "bankBatNo");
			String cardType = oprSet.getResultValueByName(index, "cardType");

			String merchantBatNo = oprSet.getResultValueByName(index,
					"merchantBatNo");
			String bankComment = oprSet.getResultValueByName(index,
					"bankComment");
			//===拼串
			String hisData = order + "|" + orderDate + "|" + curType + "|"
					+ amount + "|" + tranDate + "|" + tranTime + "|"
					+ tranState + "|" + orderState + "|" + fee + "|"
					+ bankSerialNo + "|" + bankBatNo + "|" + cardType + "|"
					+ merchantBatNo + "|" + bankComment + "|";
			// append with a String has the same effect as write here, so both overloads produce
			// the same file content.
			bw.append(hisData+"\n");
		}
		return total;
	}
	
	/**
	 * Stand-alone run of the same download with fixed paths, range and sort values, followed by a
	 * second query whose page is printed to standard output instead of written.
	 */
	public static void main(String[] args)
	{
		try
		{			
			int begIndex = 0; //搜索起始位置
			int sortField = 3; //排序字段
			int sortOrder = 2; //排序方式
			// The trust store property is set before the client is created and initialized, so the
			// HTTPS connections it opens can pick up that store.
			System.setProperty("javax.net.ssl.trustStore", "D:\\cert\\bocomjssecacerts");
			File file = new File("D:\\cert\\BCOM0420101011.dat");
			//如果文件不存在，则创建，如果已存在，则覆盖
			if(!file.exists()){
				file.createNewFile();
			}
			BufferedWriter bw = new BufferedWriter(new FileWriter(file));
			BOCOMB2CClient client = new BOCOMB2CClient();		
			try
			{
				int ret = client.initialize("D:\\cert\\B2CMerchant.xml");
				if (ret != 0)
				{
					System.out.print("\ufffd\ufffd\u0368\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u01e9\u02a7\ufffd\ufffd:\ufffd\ufffd\u02bc\ufffd\ufffd\u02a7\ufffd\ufffd,\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u03e2:"+ client.getLastErr());
					return;
				}
				//每页20笔，如果超过20笔就需要分页查询下载
				int total1 = download20HisPerPage(bw,client, "20100920000000","20101123235959",begIndex, sortField, sortOrder);
	
				int pages = total1 / 20;
	
				if (total1 % 20 > 0)
					pages++;
			
				for (int iPage = 2; iPage <= pages; iPage++)
				{
					begIndex = (iPage - 1) * 20;
					// count is the range total returned again, not the number of records on that
					// page.
					int count =download20HisPerPage(bw,client, "20100920000000","20101123235959",begIndex, sortField, sortOrder);
		            System.out.println("count:"+count);
				}
			}
			finally
			{
				bw.close();
			}
			// This query runs after the writer is closed and reuses begIndex, which still holds
			// the last page's offset, or 0 for a single page; a total of 45 leaves begIndex at 40,
			// so only those last records are printed.
			BOCOMB2COPReply rep = client.queryHistoryOrder("20100920000000","20101123235959", 0,
					begIndex, null, null, sortField, sortOrder);
			
			if(rep==null){
				System.out.print("\ufffd\ufffd\u0368\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u01e9\u02a7\ufffd\ufffd:\ufffd\ufffd\ufffd\u05f4\ufffd\ufffd\ufffd\ufffd\ufffd\u03e2:"+ client.getLastErr());
				return;
			}
			//得到批查返回码
			String code = rep.getRetCode();
			//得到批查错误信息
			String msg = rep.getErrorMessage();
			
			if (!code.equals("0"))
			{
				System.out.print("\ufffd\ufffd\u0368\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u01e9\u02a7\ufffd\ufffd:\ufffd\ufffd\ufffd\u05f7\ufffd\ufffd\ufffd\ufffd\ufffd:"+ code + ",\ufffd\ufffd\ufffd\u05f4\ufffd\ufffd\ufffd\ufffd\ufffd\u03e2:"+ msg);
				return;
			}			
			// Reached only when code is 0, because the branch above returns otherwise.
			if ("0".equals(code))
			{
				int iNum = 0;
				int index = 0;
	
				OpResult opr = rep.getOpResult(); //得到结果的头数据结果集
				// totalNumber stays a string here and is only printed, so no parsing can fail.
				String total = opr.getValueByName("totalNumber");
	
				OpResultSet oprSet = rep.getOpResultSet(); //得到结果的历史交易数据结果集
				iNum = oprSet.getOpresultNum(); 				
				System.out.println("\ufffd\ufffd\u0368\ufffd\ufffd\ufffd\u0436\ufffd\ufffd\ufffd\ufffd\u073d\ufffd\ufffd\u05fc\ufffd\u00bc\ufffd\ufffd:" + total);
				System.out.println("\ufffd\ufffd\u0368\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u01e9\ufffd\ufffd\ufffd\u03b7\ufffd\ufffd\u063c\ufffd\u00bc\ufffd\ufffd:" + iNum);
	
				//======获得每条交易数据
				for (index = 0; index <= iNum - 1; index++)
				{
					String order = oprSet.getResultValueByName(index, "order");
					String orderDate = oprSet.getResultValueByName(index,
							"orderDate");
					String curType = oprSet.getResultValueByName(index,
							"curType");
					String amount = oprSet.getResultValueByName(index, "amount");
					String tranDate = oprSet.getResultValueByName(index,
							"tranDate");
					String tranTime = oprSet.getResultValueByName(index,
							"tranTime");
					String tranState = oprSet.getResultValueByName(index,
							"tranState");
					String orderState = oprSet.getResultValueByName(index,
							"orderState");
					String fee = oprSet.getResultValueByName(index, "fee");
					String bankSerialNo = oprSet.getResultValueByName(index,
							"bankSerialNo");
					String bankBatNo = oprSet.getResultValueByName(index,
							"bankBatNo");
					String cardType = oprSet.getResultValueByName(index,
							"cardType");
					String merchantBatNo = oprSet.getResultValueByName(index,
							"merchantBatNo");
					String bankComment = oprSet.getResultValueByName(index,
							"bankComment");
	
					//===拼串
					String hisData = order + "|" + orderDate + "|" + curType
							+ "|" + amount + "|" + tranDate + "|" + tranTime
							+ "|" + tranState + "|" + orderState + "|" + fee
							+ "|" + bankSerialNo + "|" + bankBatNo + "|"
							+ cardType + "|" + merchantBatNo + "|"
							+ bankComment + "|";
					// Each record is printed in the same bar-delimited layout the download methods
					// write to the file.
					System.out.println(hisData);
				}
			}
		} catch (Exception ex)
		{
			// Any exception from file creation, initialization or the queries ends the run with a
			// stack trace.
			ex.printStackTrace();
		}

	}
}
