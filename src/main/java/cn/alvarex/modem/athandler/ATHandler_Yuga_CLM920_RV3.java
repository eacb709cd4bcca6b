/*
 * Talks to a modem over AT commands with all SMS storage set to the SIM ("SM"), and turns
 * single-slot PDU reads into one +CMGL-style listing. init turns echo off, selects SM for every
 * storage and saves the profile. listMessages reads each slot listed by AT+CMGD=?, keeps only
 * slots whose PDU parses, and then deletes the kept slots in a second pass, so deleteMessage has
 * nothing left to do. After each echo-off and delete command the reply is read and dropped before
 * the next command. listMessagesOld follows the same read path but deletes each slot straight
 * after reading it.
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
 * @ClassName ATHandler_Yuga_CLM920_RV3
 * @Description Yuga CLM920-RV3
 */
public class ATHandler_Yuga_CLM920_RV3 extends ATHandler {

	/**
	 * Storage is fixed to SM, and getStorageLocations returns the literal "SM" whatever the setter
	 * stored.
	 */
	public ATHandler_Yuga_CLM920_RV3(ModemGateway gateway) {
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
		// Returns the raw AT+ICCID reply unparsed, read without the AT_WAIT pause used elsewhere.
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
		// The command is written exactly as given, so the caller supplies the carriage return; the
		// reply is read after AT_WAIT.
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
		// Selects SM for reading, writing and receiving; AT&W then stores these settings in the
		// modem profile.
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
		// Any reply containing OK counts as terminator 0. Otherwise the first terminator regex
		// matching the whole reply wins, and -1 means none matched.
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
		// For "+CMGD: (0,1,2),(0-4)" the first parenthesised group gives slots 0, 1 and 2. Missing
		// or empty parentheses make start+1 < end false, so only "\nOK" is returned.
		int start = indexstr.indexOf("(");
		int end = indexstr.indexOf(")");
		Logger.getInstance().logInfo("listMessages = " + indexstr, null, null);
		String str="";
		// 0,1,2,3,4
		if (start+1 < end)
		{
			String [] indices = indexstr.substring(start+1, end).split(",");
			// One entry per slot, left "" unless that slot is read and parsed, so failed slots
			// stay on the SIM.
			String [] deleteIndices = new String[indices.length];
			for (int i = 0; indices != null && i < deleteIndices.length; i++) deleteIndices[i] = ""; 

			PduParser parser = new PduParser();
			// The STARTED check is repeated on every pass, so stopping the gateway ends the scan
			// without deleting the remaining slots.
			for (int i = 0; getGateway().getStatus() == AGatewayHelper.GatewayStatuses.STARTED && indices != null && i < indices.length; i++) {
				String index = indices[i];
				try {
					str="";
					indexstr="";
					//获取单条短信
					getModemDriver().write("ATE0" + (char) 13); // close echo
					threadWait(Service.getInstance().getSettings().AT_WAIT);
					// Reading and dropping the echo-off reply here keeps its OK out of the CMGR
					// reply read next.
					getModemDriver().getResponse();
					getModemDriver().write("AT+CMGR=" + index + (char) 13);
					threadWait(Service.getInstance().getSettings().AT_WAIT);
					indexstr = getModemDriver().getResponse();
					// A reply without +CMGR is logged and skipped, and the slot is kept.
					if(indexstr.indexOf("+CMGR") < 0) {
						//读取短信出错
						Logger.getInstance().logError("读取" + index + "位置的短信异常: index: " + indexstr, null, getGateway().getGatewayId());
						continue;
					}
					indexstr = indexstr.substring(indexstr.indexOf("+CMGR"));
					//处理空行
					Matcher m2 = delLineSeparatorAfterCMGR.matcher(indexstr);
					// The header match plus its trailing line breaks is replaced by the header and
					// one CR.
					if (m2.find()) indexstr = indexstr.replace(m2.group(), m2.group(1) + "\r");
					String message = indexstr.trim();
					Logger.getInstance().logInfo("收到短信:"+message, null, null);	
					// The PDU runs from after the first LF (else CR) up to the last line-start OK;
					// "+CMGR: 0,\"\",26\nABCD\nOK" yields "ABCD".
					int stIdx = message.indexOf("\n");
					if(stIdx == -1) stIdx = message.indexOf("\r");
					int etIdx = message.lastIndexOf("\nOK");
					if(etIdx == -1) etIdx = message.lastIndexOf("\rOK");
					String pduString = message.substring(stIdx + 1, etIdx).replaceFirst("[\r|\n]+", "");
					str = pduString;
					// A parse exception sends control to the catch, so the slot is neither listed
					// nor deleted.
					Pdu pdu = parser.parsePdu(pduString);
					String sentdate = "";
					if (pdu instanceof SmsDeliveryPdu) {
						SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						sentdate = sf.format(((SmsDeliveryPdu) pdu).getTimestamp());
					} 
					// For slot 0 the header becomes "+CMGL: 0, 0,\"\",26"; the first OK and the
					// rest of its line are cut so that only the final OK remains.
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
				// Runs only after all reads; empty entries from skipped or failed slots send no
				// command.
				String index = deleteIndices[i];
				try {
					if(!index.isEmpty()) {
						//delete the message after we've read it
						getModemDriver().write("AT+CMGD=" + index + (char) 13);
						threadWait(Service.getInstance().getSettings().AT_WAIT);
						// Draining each delete reply keeps it from being read as part of the next
						// command's reply.
						getModemDriver().getResponse();
					}
				} catch(Exception e) {
					Logger.getInstance().logError("删除" + index + "位置的短信时错误", null, getGateway().getGatewayId());
				}
			}
		}
		// The single trailing OK makes the concatenated entries read as one complete listing
		// reply.
		text.append("\n").append("OK");
		return text.toString();
	}	
	
	/**
	 * Reads and deletes one slot at a time. A failed delete, detected by isOk, throws a
	 * RuntimeException that this method's own catch logs. There is no gateway-status check, so
	 * every listed slot is tried.
	 */
	public String listMessagesOld(InboundMessage.MessageClasses messageClasses) throws TimeoutException, GatewayException, IOException, InterruptedException {
		StringBuilder text = new StringBuilder();
		// 1. get the list of message indices in storage
		getModemDriver().write("AT+CMGD=?" + (char) 13);
		threadWait(Service.getInstance().getSettings().AT_WAIT);
		String indexstr = getModemDriver().getResponse();
		int start = indexstr.indexOf("(");
		int end = indexstr.indexOf(")");
		String str="";
		// 0,1,2,3,4
		if (start+1 < end)
		{
			//获取所有短信
			String [] indices = indexstr.substring(start+1, end).split(",");

			PduParser parser = new PduParser();
			for (String index : indices)
			{
				try {
					//获取单条短信
					getModemDriver().write("ATE0" + (char) 13); // close echo
					threadWait(Service.getInstance().getSettings().AT_WAIT);
					getModemDriver().getResponse();
					getModemDriver().write("AT+CMGR=" + index + (char) 13);
					threadWait(Service.getInstance().getSettings().AT_WAIT);
					indexstr = getModemDriver().getResponse();
					// Without a +CMGR header indexOf gives -1 and substring throws, so the catch
					// logs the slot and moves on.
					indexstr = indexstr.substring(indexstr.indexOf("+CMGR"));
					Matcher m2 = delLineSeparatorAfterCMGR.matcher(indexstr);
					if (m2.find()) indexstr = indexstr.replace(m2.group(), m2.group(1) + "\r");
					String message = indexstr.trim();
					Logger.getInstance().logInfo("收到短信:"+message, null, null);	
					int stIdx = message.indexOf("\n");
					if(stIdx == -1) stIdx = message.indexOf("\r");
					int etIdx = message.lastIndexOf("\nOK");
					if(etIdx == -1) etIdx = message.lastIndexOf("\rOK");
					String pduString = message.substring(stIdx + 1, etIdx).replaceFirst("[\r|\n]+", "");
					str = pduString;
					Pdu pdu = parser.parsePdu(pduString);
					String sentdate = "";
					if (pdu instanceof SmsDeliveryPdu) {
						SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						sentdate = sf.format(((SmsDeliveryPdu) pdu).getTimestamp());
					} 
					text.append(indexstr.replace("CMGR:", "CMGL: " + index + ",").replaceFirst("\n*OK.*", ""));
					// The delete is sent only after the entry has been appended, so a parse
					// failure leaves the message in storage.
					getModemDriver().write("AT+CMGD=" + index + (char) 13);
					threadWait(Service.getInstance().getSettings().AT_WAIT);
					getModemDriver().getResponse();
					if (!getModemDriver().isOk()) throw new RuntimeException("删除短信 " + indexstr + " : 位置" + index + "出错");
			
				} 
				catch (Exception e) {
					Logger.getInstance().logError("读取" + index + "位置的短信" + str + "时出错", e, getGateway().getGatewayId());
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
		// Returns true without contacting the modem, because listMessages has already deleted the
		// slots it returned.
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
		// two, so the text stays as it was.
		if (m2.find()) indexstr = indexstr.replace(m2.group(), m2.group(1) + "\r");		
		System.out.println("indexstr=" + indexstr);
		
		indexstr = indexstr.trim();
		System.out.println(indexstr);
		// Once trim drops the leading newlines, the slice between the first newline and the final
		// "\nOK" is exactly the hex line.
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
