/*
 * Talks to a modem over AT commands with all SMS storage set to the SIM ("SM"), and builds one
 * listing out of single-slot PDU reads. init turns echo off, points all three storages at SM and
 * saves the profile. listMessages gets the slot list from AT+CMGD=? and reads each slot with
 * AT+CMGR. A slot is kept only if its PDU parses; it is then rewritten as a +CMGL-style entry.
 * Every kept slot is deleted afterwards, so deleteMessage sends nothing, and both loops stop once
 * the gateway leaves STARTED.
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
import cn.alvarex.util.Logger;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @ClassName ATHandler_Yuga_CLM920_RC3
 * @Description Yuga CLM920-RC3
 */
public class ATHandler_Yuga_CLM920_RC3 extends ATHandler {

	/**
	 * Storage is fixed to SM, and getStorageLocations returns the literal "SM" whatever the setter
	 * stored.
	 */
	public ATHandler_Yuga_CLM920_RC3(ModemGateway gateway) {
		super(gateway);
		setStorageLocations("SM");
	}

	@Override
	public String getStorageLocations()
	{
		return "SM";
	}

	@Override
	public String getCCID() throws TimeoutException, GatewayException, IOException, InterruptedException 
	{
		// Returns the raw AT+ICCID reply unparsed, read without the AT_WAIT pause the other
		// commands use.
		getModemDriver().write("AT" + "+" + "ICCID" + '\r');
		return getModemDriver().getResponse();
	}

	/**
	 * 重置设备
	 */
	@Override
	public void reset() throws TimeoutException, GatewayException, IOException, InterruptedException
	{
		super.reset();
		// Clearing the buffer after the base reset stops leftover output from being read as the
		// next command's reply.
		getModemDriver().clearBuffer();
	}


	@Override
	public String sendCustomATCommand(String command) throws GatewayException, TimeoutException, IOException, InterruptedException
	{
		// The command is written exactly as given, so the caller must add the carriage return
		// itself.
		getModemDriver().write(command);
		threadWait(Service.getInstance().getSettings().AT_WAIT);
		return getModemDriver().getResponse();
	}


	@Override
	public void done() throws TimeoutException, GatewayException, IOException, InterruptedException
	{
		threadWait(Service.getInstance().getSettings().AT_WAIT_AFTER_RESET);
	}


	@Override
	public void init() throws TimeoutException, GatewayException, IOException, InterruptedException
	{
		super.init();
		threadWait(2000);
		getModemDriver().write("ATE0" + (char) 13);	//close echo
		threadWait(Service.getInstance().getSettings().AT_WAIT);
		getModemDriver().getResponse();
		// Selects SM for reading, writing and receiving, to match the storage this handler
		// reports; AT&W then saves the settings to the modem profile.
		getModemDriver().write("AT+CPMS=\"SM\",\"SM\",\"SM\"" + (char) 13);
		getModemDriver().getResponse();
		getModemDriver().write("AT&W" + (char) 13);
		threadWait(Service.getInstance().getSettings().AT_WAIT);
		getModemDriver().getResponse();
	}

	/**
	 * 查询当前短信格式 (AT+CMGF?)
	 */
	@Override
	public String readTextMode() throws GatewayException, TimeoutException, IOException, InterruptedException
	{
		threadWait(2000);
		getModemDriver().write("AT+CMGF?\r" );
		threadWait(Service.getInstance().getSettings().AT_WAIT);
		return getModemDriver().getResponse();
	}

	/**
	 * 匹配响应结束符
	 */
	@Override
	public int findMatchingTerminator(String response)
	{
		// A reply containing OK anywhere counts as terminator 0. Otherwise the first terminator
		// regex that matches the whole reply wins, and -1 means none matched.
		if (response.indexOf("OK") != -1) return 0;
		for (int i=0; i<this.terminators.length; i++)
		{
			if (response.matches(terminators[i])) return i;
		}
		return -1;
	}

	@Override
	public String listMessages(InboundMessage.MessageClasses messageClasses) throws TimeoutException, GatewayException, IOException, InterruptedException {	
		StringBuilder text = new StringBuilder();
		// 1. get the list of message indices in storage
		getModemDriver().write("AT+CMGD=?" + (char) 13);
		threadWait(Service.getInstance().getSettings().AT_WAIT);
		String indexstr = getModemDriver().getResponse();
	
		// For "+CMGD: (0,1,2),(0-4)" the first parenthesised group gives "0,1,2". With no
		// parentheses both indexes are -1, and "()" gives start+1 == end, so nothing is read and
		// only "\nOK" is returned.
		int start = indexstr.indexOf("(");
		int end = indexstr.indexOf(")");
		Logger.getInstance().logInfo("listMessages = " + indexstr, null, null);
		String str="";
		// 2. retrieve each message by index
		if (start+1 < end) {
			// deleteIndices has one entry per slot and stays "" for any slot not read and parsed
			// successfully.
			String [] indices = indexstr.substring(start+1, end).split(",");
			String [] deleteIndices = new String[indices.length];
			for (int i = 0; indices != null && i < deleteIndices.length; i++) deleteIndices[i] = ""; 
			PduParser parser = new PduParser();
			// The STARTED check runs on every pass, so stopping the gateway mid-scan leaves the
			// remaining slots unread and undeleted.
			for (int i = 0; getGateway().getStatus() == AGatewayHelper.GatewayStatuses.STARTED && indices != null && i < indices.length; i++) {
				String index = indices[i];
				try {
					str="";
					indexstr="";
					//获取单条短信
					getModemDriver().write("ATE0" + (char) 13); // close echo
					threadWait(Service.getInstance().getSettings().AT_WAIT);
					getModemDriver().write("AT+CMGR=" + index + (char) 13);
					threadWait(Service.getInstance().getSettings().AT_WAIT);
					indexstr = getModemDriver().getResponse();
					if(indexstr.indexOf("+CMGR") < 0) {
						//读取短信出错
						Logger.getInstance().logError("读取" + index + "位置的短信异常: index: " + indexstr, null, getGateway().getGatewayId());
						continue;
					}
					indexstr = indexstr.substring(indexstr.indexOf("+CMGR"));
					//处理空行
					Matcher m2 = delLineSeparatorAfterCMGR.matcher(indexstr);
					if (m2.find()) indexstr = indexstr.replace(m2.group(), m2.group(1) + "\r");
					String message = indexstr.trim();
					Logger.getInstance().logInfo("收到短信:"+message, null, null);	
					// The PDU runs from after the first LF (else CR) up to the last line-start OK;
					// "+CMGR: 0,\"\",26\nABCD\nOK" gives "ABCD".
					int stIdx = message.indexOf("\n");
					if(stIdx == -1) stIdx = message.indexOf("\r");
					int etIdx = message.lastIndexOf("\nOK");
					if(etIdx == -1) etIdx = message.lastIndexOf("\rOK");
					String pduString = message.substring(stIdx + 1, etIdx).replaceFirst("[\r|\n]+", "");
					str = pduString;
					// A parse exception jumps to the catch, so the slot is neither appended nor
					// marked for deletion.
					Pdu pdu = parser.parsePdu(pduString);
					String sentdate = "";
					if (pdu instanceof SmsDeliveryPdu) {
						SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						sentdate = sf.format(((SmsDeliveryPdu) pdu).getTimestamp());
					}
					// The header becomes "+CMGL: 0, 0,\"\",26" for slot 0, and the first OK with
					// the rest of its line is cut, leaving one OK to be appended at the end.
					text.append(indexstr.replace("CMGR:", "CMGL: " + index + ",").replaceFirst("\n*OK.*", ""));
					deleteIndices[i] = index;
				}  catch (Exception e) {
					Logger.getInstance().logError("读取" + index + "位置的短信时出错", e, getGateway().getGatewayId());
					Logger.getInstance().logError("index : " + indexstr, null, getGateway().getGatewayId());
					Logger.getInstance().logError("parse : " + str, null, getGateway().getGatewayId());
				}
			}
			//将已读取的短信进行删除
			for(int i =0; getGateway().getStatus() == AGatewayHelper.GatewayStatuses.STARTED && indices != null && i < deleteIndices.length; i++) {
				// Deletion starts only after every read has been tried; empty entries from skipped
				// or failed slots send no command.
				String index = deleteIndices[i];
				try {
					if(!index.isEmpty()) {
						//delete the message after we've read it
						getModemDriver().write("AT+CMGD=" + index + (char) 13);
						threadWait(Service.getInstance().getSettings().AT_WAIT);
					}
				} catch(Exception e) {
					Logger.getInstance().logError("删除" + index + "位置的短信时错误", null, getGateway().getGatewayId());
				}
			}
		}
		text.append("\n").append("OK");
		return text.toString();
	}

	/**
	 * 不单独删除短信, 短信在 listMessages 读取后删除
	 * @return always true
	 */
	@Override
	public boolean deleteMessage(int index, String iBase) throws TimeoutException, GatewayException, IOException, InterruptedException {
		// Returns true without contacting the modem, because listMessages has already deleted what
		// it returned.
		return true;
	}

	/**
	 * Runs the PDU extraction on a fixed sample reply and prints each stage, using its own local
	 * pattern.
	 */
	public static void main(String [] args) {
		Pattern delLineSeparatorAfterCMGR = Pattern.compile("(\\+CMGR:.*?)[\r|\n]{2,}");
		StringBuilder sb = new StringBuilder();
		sb.append("\n\n+CMGR: 0,\"\",26\n");
		sb.append("0891683108100005F04005A10180F600089120720171302388050003EF040367E56D4191CF300167E58BDD8D393001529E4E1A52A1FF0C8FD853EF53C252A0591A79CD4F1860E06D3B52A8FF0C514D8D396D4191CF98864E0D505C30024E0B8F7D57305740FF1A00680074007400700073003A002F002F006100700070002E00310030003000380036002E0063006E002F0044004C0031003000300073006D3002\n");
		sb.append("OK");		
		String indexstr = sb.toString();
		
		Matcher m2 = delLineSeparatorAfterCMGR.matcher(indexstr);
		// Only one line break follows the header in this sample and the pattern needs at least
		// two, so find fails and the text is unchanged.
		if (m2.find()) indexstr = indexstr.replace(m2.group(), m2.group(1) + "\r");		
		System.out.println("indexstr=" + indexstr);
		
		indexstr = indexstr.trim();
		System.out.println(indexstr);
		// After trim drops the two leading newlines, the slice between the first newline and the
		// final "\nOK" is exactly the hex line.
		String pduString = indexstr.substring(indexstr.indexOf("\n") + 1, indexstr.lastIndexOf("\nOK")).replaceFirst("[\r|\n]+", "");
		String oldpdustring = pduString;
		System.out.println("pduString=" + pduString);
		Logger.getInstance().logInfo("收到短信:"+pduString, null, null);		
		PduParser parser = new PduParser();
		Pdu pdu = parser.parsePdu(pduString);
		String sentdate = "";
		if (pdu instanceof SmsDeliveryPdu) {
			SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			sentdate = sf.format(((SmsDeliveryPdu) pdu).getTimestamp());			
		}
	}
}
