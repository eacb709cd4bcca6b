/*
 * Drives a modem whose inbound messages are read one storage slot at a time instead of through a
 * list command. init sends a fixed series of AT setup commands and reads the reply to each before
 * writing the next. listMessages restarts the radio with AT+CFUN on a 15-minute timer. It then
 * gets the used slot indexes from AT+CMGD=?, reads each slot with AT+CMGR, rewrites the replies to
 * look like +CMGL entries, and deletes each slot it read. deleteMessage therefore only returns
 * true, and lastResetMillis is shared by the restart timer and the delete loop.
 */
package cn.alvarex.modem.athandler;

import cn.ajwcc.pduUtils.gsm3040.Pdu;
import cn.ajwcc.pduUtils.gsm3040.PduParser;
import cn.ajwcc.pduUtils.gsm3040.SmsDeliveryPdu;
import cn.alvarex.GatewayException;
import cn.alvarex.InboundMessage;
import cn.alvarex.Service;
import cn.alvarex.TimeoutException;
import cn.alvarex.helper.AGatewayHelper;
import cn.alvarex.modem.ModemGateway;
import cn.alvarex.tools.TimeChecker;
import cn.alvarex.util.Logger;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.regex.Matcher;

// 特独科技的MH5000 短信猫

public class ATHandler_TDTech_MH5000 extends ATHandler
{

	/**
	 * Time of the last radio restart or delete, in milliseconds; 0 means listMessages has not run
	 * yet.
	 */
	private long lastResetMillis = 0;

	public ATHandler_TDTech_MH5000(ModemGateway gateway)
	{
		super(gateway);
		// Only SIM storage is used, matching the AT+CPMS setting sent in init.
		setStorageLocations("SM");
	}

	@Override
	public void init() throws TimeoutException, GatewayException, IOException, InterruptedException
	{

		// Each reply is read before the next command is written, so an old reply is not taken as
		// the answer to a later command.
		getModemDriver().write("AT^CURC=0\r");
		getModemDriver().getResponse();

		getModemDriver().write("AT+CLIP=1\r");
		getModemDriver().getResponse();

		// From here on, each command waits AT_WAIT before its reply is read, giving the modem time
		// to answer.
		getModemDriver().write("AT+CSMS=1\r");

		threadWait(Service.getInstance().getSettings().AT_WAIT);

		getModemDriver().getResponse();

		// With these settings the modem stores a new message and reports it with a +CMTI notice
		// rather than passing it on directly.
		getModemDriver().write("AT+CNMI=1,1,0,1,0\r");
		threadWait(Service.getInstance().getSettings().AT_WAIT);

		getModemDriver().getResponse();


		getModemDriver().write("AT+CREG=0\r");
		threadWait(Service.getInstance().getSettings().AT_WAIT);
		getModemDriver().getResponse();

		// All three preferred storages are set to the SIM.
		getModemDriver().write("AT+CPMS=\"SM\",\"SM\",\"SM\"\r");

		threadWait(Service.getInstance().getSettings().AT_WAIT);

		getModemDriver().getResponse();

	}


	@Override
	public void reset() throws TimeoutException, GatewayException, IOException, InterruptedException
	{
		// No modem command is sent here; only buffered input is dropped, and the radio restart
		// happens in listMessages.
		getModemDriver().clearBuffer();
	}

	@Override
	public int findMatchingTerminator(String buffer)
	{
		// Any buffer that contains "OK" anywhere counts as ended at terminator 0. Only after that
		// are the patterns tried, and each must match the whole buffer, since String.matches is
		// used; -1 means no match.
		if (buffer.indexOf("OK") != -1)
		{
			return 0;
		}
		for (int i = 0; i < terminators.length; i++)
		{
			if (buffer.matches(terminators[i]))
			{
				return i;
			}
		}
		return -1;
	}

	@Override
	public String getCCID() throws TimeoutException, GatewayException, IOException, InterruptedException
	{
		// The raw reply is returned without being parsed.
		getModemDriver().write("AT^ICCID?\r");
		return getModemDriver().getResponse();
	}

	@Override
	public String readTextMode() throws GatewayException, TimeoutException, IOException, InterruptedException
	{
		// Despite the name, no messages are read: it waits 2 s and returns the network
		// registration reply to AT+CREG?.
		threadWait(2000);
		getModemDriver().write("AT+CREG?\r");
		threadWait(Service.getInstance().getSettings().AT_WAIT);
		return getModemDriver().getResponse();
	}

	// 逐个用 AT+CMGR 读取短信并删除；每隔15分钟先用 AT+CFUN=0,0 / AT+CFUN=1,0 重启一次
	
	@Override
	public String listMessages(InboundMessage.MessageClasses messageClass) throws TimeoutException, GatewayException, IOException, InterruptedException
	{
		long curTime = TimeChecker.currentMilliSeconds();
		// 1.如果第一次执行本函数，将lastResetMillis，设置为当前时间的14分30秒之前
		if (lastResetMillis <= 0)
		{
			// Backdating by 14 min 30 s puts off the first restart. If the first call is at time
			// t, a call at t + 40 s sees a gap of 910 000 ms, which is over 900 000 ms, and
			// restarts.
			lastResetMillis = curTime - (14 * 60 + 30) * 1000;
		}
		// 2.如果当前时间已经差值已经不在 0分 到 15分钟之间
		if ((curTime - lastResetMillis) < 0 || (curTime - lastResetMillis) > (15 * 60 * 1000))
		{
			// 设置lastResetMillis为当前时间
			lastResetMillis = curTime;
			// Reached when more than 15 minutes have passed or the clock went backwards; the radio
			// is switched off, then on, with 5 s and 10 s pauses, and neither reply is read here.
			getModemDriver().write("AT+CFUN=0,0\r");
			threadWait(5 * 1000);
			getModemDriver().write("AT+CFUN=1,0\r");
			threadWait(10 * 1000);
		}
		
		// suck all new messages from device's memory
		StringBuilder messages = new StringBuilder();
		// read messages from selected memory

		getModemDriver().write("AT+CMGD=?\r");
		threadWait(Service.getInstance().getSettings().AT_WAIT);
		String response = getModemDriver().getResponse();;
		// Only the first pair of parentheses is used; a reply of "+CMGD: (1,3,5),(0-4)" gives the
		// indexes "1", "3" and "5".
		int open = response.indexOf("(");
		int close = response.indexOf(")");
		
		String parse = "";
		
		
		Logger.getInstance().logInfo("listMessages = " + response,null,null);
		
		// The pre-increment steps past "("; empty parentheses make open equal close, so no slot is
		// read.
		if (++open < close)
		{
			String[] indexes = response.substring(open, close).split(",");
			
			// Runs parallel to indexes: entry i holds the slot index only if slot i was read,
			// otherwise "", so slots that failed to read stay on the SIM.
			String[] deleteIndexes = new String[indexes.length];
			
			// 2.将所有的delIndex初始化为空，表示没有删除的位置信息
			for(int i = 0; (indexes != null) && (i < deleteIndexes.length); i++)
			{
				deleteIndexes[i] = "";
			}
			
			PduParser p = new PduParser();
			// 3.先逐个读取，然后拼接到messages中
			for (int i = 0; (AGatewayHelper.GatewayStatuses.STARTED == getGateway().getStatus()) && (indexes != null) && (i < indexes.length); i++)
			{
				// The loop ends as soon as the gateway is no longer STARTED, leaving later slots
				// unread and not deleted.
				String index = indexes[i];
				try
				{
					// 初始化
					parse = "";
					response = "";
					// 发送ATE0命令 关闭回显
					getModemDriver().write("ATE0\r");
					threadWait(Service.getInstance().getSettings().AT_WAIT);
					
					getModemDriver().write("AT+CMGR=" + index + "\r");
					threadWait(Service.getInstance().getSettings().AT_WAIT);
					response = getModemDriver().getResponse();;	
					
					if (response.indexOf("+CMGR") >= 0)
					{
						// Cutting at "+CMGR" drops anything before it, such as the ATE0 reply,
						// which is never read on its own.
						response = response.substring(response.indexOf("+CMGR"));	
						// The first match of the inherited pattern is replaced by its first group
						// and a single carriage return.
						Matcher matcher = delLineSeparatorAfterCMGR.matcher(response);
						if (matcher.find())
						{
							response = response.replace(matcher.group(), matcher.group(1) + "\r");
						}
						String content = response.trim();
						Logger.getInstance().logInfo("收到短信:"+content,null,null);
						
						// The header ends at the first line break and the PDU text runs up to the
						// final OK, without leading line breaks. Given "+CMGR:
						// 0,,23\r<pdu>\r\nOK", parse is "<pdu>". With no OK, substring throws and
						// the slot is kept.
						int firstPos = content.indexOf("\n");
						if (firstPos == -1) firstPos = content.indexOf("\r");
						
						int lastPos = content.lastIndexOf("\nOK");
						if (lastPos == -1) lastPos = content.lastIndexOf("\rOK");						
						parse = content.substring(firstPos+1, lastPos).replaceFirst("[\r|\n]+","");
						
						Pdu pdu = p.parsePdu(parse);
						String dateString = "";
						if(pdu instanceof SmsDeliveryPdu)
						{							
							SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							dateString = sdFormat.format(((SmsDeliveryPdu)pdu).getTimestamp());
						}
						
						// A reply of "+CMGR: 0,,23" for slot 5 becomes "+CMGL: 5, 0,,23", and the
						// trailing OK is cut off, so callers see the slot index.
						messages.append(response.replace("CMGR:", "CMGL: "+index+",").replaceFirst("\n*OK.*",""));
						
						deleteIndexes[i] = index;
					}
					else
					{
						Logger.getInstance().logError("读取"+index + "位置的短信异常: index: " + response, null, getGateway().getGatewayId());
					}
				}
				catch(Exception ex)
				{
					// After any exception the slot is logged with its raw reply and PDU text, and
					// its deleteIndexes entry stays "".
					Logger.getInstance().logError("读取"+index + "位置的短信时出错",ex,getGateway().getGatewayId());
					Logger.getInstance().logError("index : " + response,null,getGateway().getGatewayId());
					Logger.getInstance().logError("parse : " + parse,null,getGateway().getGatewayId());
				}			
			}//end inner for
			
			// 4.将已经读取的消息删除
			for(int i = 0; (AGatewayHelper.GatewayStatuses.STARTED == getGateway().getStatus()) && (indexes != null) && (i < deleteIndexes.length); i++)
			{
				// Deletes start only after every read is done, and they also stop if the gateway
				// leaves STARTED.
				String delIndex = deleteIndexes[i];
				try
				{
					if (!delIndex.isEmpty())
					{
						getModemDriver().write("AT+CMGD="+ delIndex+"\r");
						threadWait(Service.getInstance().getSettings().AT_WAIT);
						// Each delete resets the restart timer, so the radio is not restarted
						// while messages keep being deleted.
						lastResetMillis = TimeChecker.currentMilliSeconds();
					}
				}
				catch(Exception e)
				{
					Logger.getInstance().logError("删除"+delIndex + "位置的短信时错误", null, getGateway().getGatewayId());
				}
			}
			
			
		}// end if		
		
		// The result always ends in "\nOK", so it reads as a whole list reply even when no slot
		// was read.
		messages.append("\nOK");
		return messages.toString();

	}

	// 短信已在 listMessages 中删除，这里直接返回 true
	@Override
	public boolean deleteMessage(int index, String memLoc) throws TimeoutException, GatewayException, IOException, InterruptedException
	{
		
		// Returns true for any index and memLoc; reading and deleting are both done in
		// listMessages.
		return true;
	}
}
