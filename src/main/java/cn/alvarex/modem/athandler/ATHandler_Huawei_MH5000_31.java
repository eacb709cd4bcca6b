/*
 * Drives a Huawei-style modem over AT commands. Each query writes a command, waits AT_WAIT, then
 * keeps appending driver reads until the expected reply prefix and a final OK appear, or until 16
 * retries pass. Before checking for OK, it strips ^LENDC, ^HFREQINFO and +CMGS replies that carry
 * their own OK, so an unrelated OK is not taken as the end of the current command. init turns echo
 * off and silences unsolicited reports so later replies stay parseable. getCCID, getCSQ,
 * listMessages and switchStorageLocation all share this read-until-OK pattern.
 */
package cn.alvarex.modem.athandler;

import cn.alvarex.GatewayException;
import cn.alvarex.InboundMessage;
import cn.alvarex.Service;
import cn.alvarex.TimeoutException;
import cn.alvarex.helper.AGatewayHelper;
import cn.alvarex.modem.ModemGateway;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ATHandler_Huawei_MH5000_31 extends ATHandler
{
	
	public ATHandler_Huawei_MH5000_31(ModemGateway gateway){
		super(gateway);		
	}
	
	/**
	 * Returns the whole accumulated ^ICCID reply, or an empty string if no ^ICCID text arrived
	 * within the retries.
	 */
	public String getCCID() throws TimeoutException, GatewayException, IOException, InterruptedException
	{
		String response = "";
		getModemDriver().write("AT^ICCID?\r");
		threadWait(Service.getInstance().getSettings().AT_WAIT);
		
		int wait_index = 0;
		response = getModemDriver().getResponse();
		// Loop bound: the counter reaches 16 on the seventeenth read and breaks there, so at most
		// 16 AT_WAIT pauses are spent, including the first one.
		while(response.contains("^ICCID") == false || isIncompleteResponse(response))
		{
			wait_index++;
			response += getModemDriver().getResponse();			
			if(wait_index > 15) break;
			threadWait(Service.getInstance().getSettings().AT_WAIT);
		}
		
		if(response.contains("^ICCID") == false) response = "";

		return response;
	}
	
	public String getCSQ() throws TimeoutException, GatewayException, IOException, InterruptedException
	{
		String response = "";
		getModemDriver().write("AT+CSQ\r");
		threadWait(Service.getInstance().getSettings().AT_WAIT);
		
		int wait_index = 0;
		response = getModemDriver().getResponse();
		while(response.contains("+CSQ") == false || isIncompleteResponse(response))
		{
			wait_index++;
			response += getModemDriver().getResponse();			
			if(wait_index > 15) break;
			threadWait(Service.getInstance().getSettings().AT_WAIT);
		}
		
	    // Keeps only the signal line and appends a carriage return, e.g. "\r\n+CSQ:
	    // 23,99\r\n\r\nOK" yields "+CSQ: 23,99\r"; each field must have one or two digits,
	    // otherwise an empty string is returned.
	    Pattern p = Pattern.compile("\\+CSQ:\\s*\\d{1,2},\\d{1,2}");
	    Matcher m = p.matcher(response);
	    if (m.find()) {
	      String temp = m.group(0);
	      return temp + "\r";
	    } 
		
		return "";
	}
	
	
	/**
	 * Left empty, so this handler sends no keep-alive command.
	 */
	public void keepLinkOpen() throws TimeoutException, GatewayException, IOException, InterruptedException {
		
	}
	
	/**
	 * 短信太多时可能收不到OK，所以限制读取次数，超出次数直接返回
	 */
	public String listMessages(InboundMessage.MessageClasses memClass) throws TimeoutException, GatewayException, IOException, InterruptedException
	{
		// Picks the +CMGL status argument by gateway protocol: PDU mode uses numeric stats (4 all,
		// 0 unread, 1 read), and text mode uses the quoted names.
		if (getGateway().getProtocol() == AGatewayHelper.Protocols.PDU) 
		{
			if (memClass == InboundMessage.MessageClasses.ALL)
			{
				getModemDriver().write("AT+CMGL=4\r");
			}
			else if (memClass == InboundMessage.MessageClasses.UNREAD)
			{
				getModemDriver().write("AT+CMGL=0\r");
			}
			else if (memClass == InboundMessage.MessageClasses.READ)
			{
				getModemDriver().write("AT+CMGL=1\r");
			}
		}
		else if (getGateway().getProtocol() == AGatewayHelper.Protocols.TEXT) 
		{
			if (memClass == InboundMessage.MessageClasses.ALL) {
				getModemDriver().write("AT+CMGL=\"ALL\"\r");
			} else if (memClass == InboundMessage.MessageClasses.UNREAD) {
				getModemDriver().write("AT+CMGL=\"REC UNREAD\"\r");
			} else if (memClass == InboundMessage.MessageClasses.READ) {
				getModemDriver().write("AT+CMGL=\"REC READ\"\r");
			}
		}
		
		String response = null;	
		int wait_index = 0;
		response = getModemDriver().getResponse();
		// Keeps reading until an OK that belongs to the list command is seen; a long listing can
		// span many reads, and each read is appended to the result.
		while(isIncompleteListResponse(response))
		{
			wait_index++;
			response += getModemDriver().getResponse();
			//避免死循环，超过15次之后直接返回
			if(wait_index > 15) break;
			threadWait(Service.getInstance().getSettings().AT_WAIT);
		}
		
		return response;
	}
	
	//判断listMessage读取回来的内容中是否包含有效的OK
	//利用正则表达式把主动上报和其他命令的应答过滤掉
	private boolean isIncompleteListResponse(String response)
	{
		String LENDC_RSP = "\\^LENDC: ([0-9]+,){4}([0-9]+)\\s*OK";// 读取返回的内容格式，去掉这个
		String HFREQINFO_RSP = "\\^HFREQINFO: ([0-9]+,){8}([0-9]+)\\s*OK";// 读取返回的内容格式，去掉这个
		String CMGS_RSP = "\\+CMGS: [0-9]+\\s*OK";// 发送返回的内容格式，去掉这个
		// Used only for listing, this pattern matches three storage triples such as "+CPMS:
		// "SM",3,50,"SM",3,50,"SM",3,50 OK" with one- or two-digit counts, so a storage query's OK
		// is ignored as well.
		String CPMS_RSP = "\\+CPMS: (\"[SME]{2}\",[0-9]{1,2},[0-9]{1,2},){2}(\"[SME]{2}\",[0-9]{1,2},[0-9]{1,2})\\s*OK";

		// Null or empty input counts as incomplete, as does text without OK or text whose only OKs
		// belong to stripped replies; e.g. "^LENDC: 0,1,2,3,4\r\nOK" on its own returns true.
		if ((response != null) && (!response.equals("")))
		{
			if (response.contains("OK"))
			{
				String tempRsp = response.replaceAll(LENDC_RSP, "").replaceAll(HFREQINFO_RSP, "").replaceAll(CMGS_RSP, "").replaceAll(CPMS_RSP, "");
				if (tempRsp.contains("OK")) {
					return false;
				}
				return true;
			}
			return true;
		}
		return true;
	}
	
	/**
	 * 过滤掉主动上报和其他命令的应答后，响应中没有OK则视为不完整
	 */
	private boolean isIncompleteResponse(String response)
	{
		String LENDC_RSP = "\\^LENDC: ([0-9]+,){4}([0-9]+)\\s*OK";// 读取返回的内容格式，去掉这个
		String HFREQINFO_RSP = "\\^HFREQINFO: ([0-9]+,){8}([0-9]+)\\s*OK";// 读取返回的内容格式，去掉这个
		String CMGS_RSP = "\\+CMGS: [0-9]+\\s*OK";// 发送返回的内容格式，去掉这个

		// Same test as the list variant but without the +CPMS filter, so switchStorageLocation,
		// which waits for +CPMS itself, can still finish on its OK.
		if ((response != null) && (!response.equals("")))
		{
			if (response.contains("OK"))
			{
				String tempRsp = response.replaceAll(LENDC_RSP, "").replaceAll(HFREQINFO_RSP, "").replaceAll(CMGS_RSP, "");
				if (tempRsp.contains("OK")) {
					return false;
				}
				return true;
			}
			return true;
		}
		return true;
	}
	
	
	public boolean switchStorageLocation(String location) throws TimeoutException, GatewayException, IOException, InterruptedException
	{
		// A location of "--" means nothing to switch, and the method succeeds without talking to
		// the modem.
		if (location.equalsIgnoreCase("--")) {
			return true;
		}
		// Echo is turned off first so the +CPMS reply is not preceded by the echoed command; the
		// reply to ATE0 is read and dropped.
		getModemDriver().write("ATE0\r");
		threadWait(Service.getInstance().getSettings().AT_WAIT);
		getModemDriver().getResponse();

		getModemDriver().write("AT+CPMS=\"" + location + "\"\r");
		threadWait(Service.getInstance().getSettings().AT_WAIT);
		
		int wait_index = 0;
		String response = getModemDriver().getResponse();
		while(response.contains("+CPMS:") == false || isIncompleteResponse(response))
		{
			wait_index++;
			response += getModemDriver().getResponse();			
			if(wait_index > 15) break;
			threadWait(Service.getInstance().getSettings().AT_WAIT);
		}
		// If no +CPMS reply arrived after all retries, a bare AT is sent and read before isOk
		// decides the result.
		if((wait_index > 15) && !response.contains("+CPMS:"))
		{
			getModemDriver().write("AT\r");
			int wait_2 = 0;		
			String response2 = getModemDriver().getResponse();
			while(response2.contains("+CPMS:"))
			{
				wait_2++;
				response2 += getModemDriver().getResponse();
				if(wait_2 > 15) break;
				threadWait(Service.getInstance().getSettings().AT_WAIT);
			}			
			return getModemDriver().isOk();
		}	

		return getModemDriver().isOk();
	}

	public boolean deleteMessage(int memIndex, String memLocation) throws TimeoutException, GatewayException, IOException, InterruptedException
	{
		// The index replaces the _1_ placeholder, e.g. 7 gives AT+CMGD=7; the reply is read and
		// isOk reports success.
		getModemDriver().write("AT+CMGD=_1_\r".replaceAll("_1_", memIndex+""));
		threadWait(Service.getInstance().getSettings().AT_WAIT);
		getModemDriver().getResponse();
		return getModemDriver().isOk();
	}


	public void init() throws TimeoutException, GatewayException, IOException, InterruptedException
	{
		//先发送父类中的初始化指令
		super.init();
		
		// After the base setup, each command turns echo off or disables one kind of unsolicited
		// output, and its reply is discarded so later reads are not mixed with reports.
		getModemDriver().write("ATE0\r");
		threadWait(Service.getInstance().getSettings().AT_WAIT);
		getModemDriver().getResponse();
					
		getModemDriver().write("AT^CURC=0\r");
		threadWait(Service.getInstance().getSettings().AT_WAIT);
		getModemDriver().getResponse();
		
		// With +CNMI mode 1 and indication 1, the modem announces a new message by its storage
		// index rather than pushing the content.
		getModemDriver().write("AT+CNMI=1,1,0,1,0\r");
		threadWait(Service.getInstance().getSettings().AT_WAIT);	
		getModemDriver().getResponse();
		
		//禁用LTE的小区信息上报
		getModemDriver().write("AT^LENDC=0\r");
		threadWait(Service.getInstance().getSettings().AT_WAIT);	
		getModemDriver().getResponse();

		//禁用小区频率信息主动上报
		getModemDriver().write("AT^HFREQINFO=0\r");
		threadWait(Service.getInstance().getSettings().AT_WAIT);	
		getModemDriver().getResponse();
		
		// Registration status reports for GPRS, 5G and circuit-switched networks are switched off
		// in turn.
		getModemDriver().write("AT+CGREG=0\r");
		threadWait(Service.getInstance().getSettings().AT_WAIT);
		getModemDriver().getResponse();
		
		getModemDriver().write("AT+C5GREG=0\r");
		threadWait(Service.getInstance().getSettings().AT_WAIT);
		getModemDriver().getResponse();
		
		getModemDriver().write("AT+CREG=0\r");
		threadWait(Service.getInstance().getSettings().AT_WAIT);
		getModemDriver().getResponse();
		
		// Selects SIM storage for reading, writing and receiving messages.
		getModemDriver().write("AT+CPMS=\"SM\",\"SM\",\"SM\"\r");
		threadWait(Service.getInstance().getSettings().AT_WAIT);	
		getModemDriver().getResponse();
	}
}
