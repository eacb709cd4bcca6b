/*
 * Handles a modem whose messages live only on the SIM and whose listing is built by hand.
 * listMessages asks +CMGD=? for the occupied indexes, reads each one with +CMGR, rewrites each
 * reply into +CMGL form, and then deletes every message it read. Because deletion already happens
 * during listing, deleteMessage only reports success. findMatchingTerminator treats any OK as the
 * end of a reply, and init fixes storage to SM and saves settings with AT&W.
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

public class ATHandler_INCORPORATED_A7600C1_SE extends ATHandler {
	public ATHandler_INCORPORATED_A7600C1_SE(ModemGateway gateway) {
		super(gateway);	
		// Storage is pinned to SM both here and in getStorageLocations, which returns the constant
		// and never reads the stored value.
		super.setStorageLocations("SM");
	}
	@Override
	public String getStorageLocations() {
		return "SM";
	}

	/**
	 * Returns the first raw driver read after AT+CICCID, without waiting or parsing.
	 */
	public String getCCID() throws TimeoutException, GatewayException, IOException, InterruptedException {
		getModemDriver().write("AT+CICCID\r");
		return getModemDriver().getResponse();
	}
	
	public void reset() throws TimeoutException, GatewayException, IOException, InterruptedException	{
		super.reset();
		// Buffered modem output is dropped after the base reset so stale replies are not read as
		// answers to new commands.
		getModemDriver().clearBuffer();
	}
	
	public String sendCustomATCommand(String atCommand) throws GatewayException, TimeoutException, IOException, InterruptedException {
		getModemDriver().write(atCommand);
		threadWait(Service.getInstance().getSettings().AT_WAIT);	
		return getModemDriver().getResponse();
	}
	
	
	public void done() throws TimeoutException, GatewayException, IOException, InterruptedException {
		threadWait(Service.getInstance().getSettings().AT_WAIT_AFTER_RESET);
	}
	
	
	public void init() throws TimeoutException, GatewayException, IOException, InterruptedException {
		super.init();
		// A fixed 2000 ms pause precedes echo-off; the CPMS reply below is read without an AT_WAIT
		// pause.
		threadWait(2000);
		getModemDriver().write("ATE0\r");
		threadWait(Service.getInstance().getSettings().AT_WAIT);	
		getModemDriver().getResponse();
		// Set "SM" as preferred message storage.
		getModemDriver().write("AT+CPMS=\"SM\",\"SM\",\"SM\"\r");
		getModemDriver().getResponse();
		//保存参数设置
		getModemDriver().write("AT&W\r");
		threadWait(Service.getInstance().getSettings().AT_WAIT);	
		getModemDriver().getResponse();

	}
	
	public String readTextMode() throws GatewayException, TimeoutException, IOException, InterruptedException {
		// Returns the raw +CMGF? reply after a 2000 ms settle plus AT_WAIT.
		threadWait(2000);
		getModemDriver().write("AT+CMGF?\r");
		threadWait(Service.getInstance().getSettings().AT_WAIT);	
		return getModemDriver().getResponse();
	}
	
	/**
	 * Any reply containing OK anywhere maps to index 0; otherwise the first terminators entry
	 * whose regex matches the whole reply wins, and -1 means none matched.
	 */
	@Override
	public int findMatchingTerminator(String response) {
		// 包含OK时直接返回0，否则返回第一个匹配的终止符
		if(response.indexOf("OK") != -1) return 0;
		for ( int i = 0; i < terminators.length; i++ ) {
			if (response.matches(terminators[i])) return i;
		}
		return -1;
	}
	

	/**前提条件：消息存储区为"SM"
	 * 先获取所有短信的index逐条读取，读取完毕后再按index删除
	 **/
	public String listMessages(InboundMessage.MessageClasses memClass) throws TimeoutException, GatewayException, IOException, InterruptedException
	{
		StringBuilder sb = new StringBuilder();
		
		// The +CMGD=? reply lists occupied indexes in its first parentheses, e.g. "+CMGD:
		// (0,3),(0-4)" gives "0,3", which yields indexes 0 and 3.
		getModemDriver().write("AT+CMGD=?\r");
		threadWait(Service.getInstance().getSettings().AT_WAIT);
		String response = getModemDriver().getResponse();
		
		int tempIndex1 = response.indexOf("(");
		int tempIndex2 = response.indexOf(")");
		Logger.getInstance().logInfo("listMessages = " + response, null, null);
		String parse = "";
		
		// Skipped when the parentheses are empty or both are missing, so an empty SIM returns just
		// "\nOK".
		if(tempIndex1 + 1 < tempIndex2)
		{	// 截取括号中的短信索引列表
			String msgIndexStr = response.substring(tempIndex1 + 1, tempIndex2);

			String[] indexs = msgIndexStr.split(",");
			//接收到短信等待删除
			String[] needDelete = new String[indexs.length];
			for (int i = 0; indexs != null && i < needDelete.length; i++) {
				needDelete[i] = "";
			}
			
			PduParser parser = new PduParser();
			
			// Reading stops early if the gateway leaves STARTED; positions not yet reached stay
			// unmarked and are not deleted.
			for (int msgIndex = 0; getGateway().getStatus() == AGatewayHelper.GatewayStatuses.STARTED && indexs != null && msgIndex < indexs.length; msgIndex++)
			{
				String index = indexs[msgIndex];
				
				try
				{
					parse = "";
					response = "";
					// Echo is switched off before every read so the command is not echoed into the
					// reply; its OK is read and dropped.
					getModemDriver().write("ATE0\r");
					threadWait(Service.getInstance().getSettings().AT_WAIT);	
					getModemDriver().getResponse();
					
					getModemDriver().write("AT+CMGR=" + index + "\r");
					threadWait(Service.getInstance().getSettings().AT_WAIT);
					response = getModemDriver().getResponse();
					
					//响应中包含+CMGR时获取短信内容
					if (response.indexOf("+CMGR") >= 0)
					{
						//截取短信，把+CMGR之前的内容过滤掉
						response = response.substring(response.indexOf("+CMGR"));
						
						//去掉+CMGR应答头后面多余的换行
						Pattern pattern = delLineSeparatorAfterCMGR;
						Matcher matcher = pattern.matcher(response);
						if(matcher.find())
						{
							response = response.replace(matcher.group(), matcher.group(1) + "\r");
						}

						//获取到短信内容，去掉最后一个 OK
						String consult = response.trim();
						Logger.getInstance().logInfo("收到短信:" + consult, null, null);
						// The PDU is the text between the header's line break and the last OK
						// line; if no OK line is found, substring throws, the catch logs it, and
						// the message is neither appended nor deleted.
						int spitIndex1 = consult.indexOf("\n");
						if (spitIndex1 == -1) {
							spitIndex1 = consult.indexOf("\r");
						}
						int spitIndex2 = consult.lastIndexOf("\nOK");
						if (spitIndex2 == -1) {
							spitIndex2 = consult.lastIndexOf("\rOK");
						}
	
						// 解析PDU数据
						String pdu = consult.substring(spitIndex1 + 1, spitIndex2);
						
						pdu = pdu.replaceFirst("[\r|\n]+", "");
						parse = pdu;
						// Parsing acts as a check: a PDU that fails to parse throws before the
						// message is appended or marked; on success the reply becomes e.g. "+CMGL:
						// 3, 0,,23..." with its first OK line removed.
						Pdu p = parser.parsePdu(pdu);
						
						//格式化短信时间戳
						String sttr = "";
						if(p instanceof SmsDeliveryPdu)
						{
							SmsDeliveryPdu gasPdu = (SmsDeliveryPdu)p;
							SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							sttr = format.format(gasPdu.getTimestamp());
						}
						
						//把CMGR应答改为CMGL格式追加到结果中
						sb.append(response.replace("CMGR:", "CMGL: " + index + ",").replaceFirst("\n*OK.*", ""));
						
						//为下面对接收的短信删除做准备，对应收取的短信进行标记
						needDelete[msgIndex] = index;
					} else
					{
						Logger.getInstance().logError("读取" + index + "位置的短信异常: index: " + response, null, getGateway().getGatewayId());
					}
				} catch (Exception e)
				{
					Logger.getInstance().logError("读取" + index + "位置的短信时出错" , e, getGateway().getGatewayId());
					Logger.getInstance().logError("index : " + response, null, getGateway().getGatewayId());
					Logger.getInstance().logError("parse : " + parse, null, getGateway().getGatewayId());
				}
			}

			//短信接收完毕，删除短信
			for (int i = 0; getGateway().getStatus() == AGatewayHelper.GatewayStatuses.STARTED && indexs != null && i < needDelete.length; i++)
			{
				// Deletes run only after every read has ended, one AT+CMGD per marked index, so a
				// message whose read failed is left on the SIM.
				String index = needDelete[i];
				try
				{
					// 只删除已读取的短信，出错时记录日志后继续
					if (!index.isEmpty())
					{
						getModemDriver().write("AT+CMGD=" + index + "\r");
						threadWait(Service.getInstance().getSettings().AT_WAIT);
						getModemDriver().getResponse();
					}
				} catch (Exception e)
				{
					Logger.getInstance().logError("删除" + index + "位置的短信时错误", null, getGateway().getGatewayId());
				}
			}
		}
		
		// The closing OK is appended whether or not any message was read, so the result ends like
		// a +CMGL listing.
		sb.append("\nOK");
		return sb.toString();
	}
	
	/**
	 * 短信已在listMessages中删除，这里不做处理
	 */
	public boolean deleteMessage(int memIndex, String memLocation) throws TimeoutException, GatewayException, IOException, InterruptedException
	{
		return true;
	}
}
