/*
 * Drives a TD Tech ME909 modem with SIM message storage, using the same init sequence as the ME901
 * handler. listMessages first power-cycles the radio with AT+CFUN when lastResetTime is more than
 * fifteen minutes old or lies in the future. It then reads every in-use index, rewrites each reply
 * as a CMGL-style entry and deletes the indices it read in a second pass. Each deletion also
 * refreshes lastResetTime, so the power cycle only comes after a quiet period, and deleteMessage
 * is left with nothing to do.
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

/**
 * specific for TD Tech ME909 modem
 */
public class ATHandler_TDTech_ME909 extends ATHandler
{
	/**
	 * 上次复位时间
	 */
	private long lastResetTime;

	public ATHandler_TDTech_ME909(ModemGateway gateway)
	{
		super(gateway);
		setStorageLocations("SM");
	}

	@Override
	public void init() throws TimeoutException,
			GatewayException, IOException, InterruptedException
	{
		getModemDriver().write("AT^CURC=0\r");
		getModemDriver().getResponse();
		getModemDriver().write("AT+CLIP=1\r");
		getModemDriver().getResponse();
		getModemDriver().write("AT+CSMS=1\r");
		threadWait(Service.getInstance().getSettings().AT_WAIT);
		getModemDriver().getResponse();
		getModemDriver().write("AT+CNMI=1,1,0,1,0\r");
		threadWait(Service.getInstance().getSettings().AT_WAIT);
		getModemDriver().getResponse();
		getModemDriver().write("AT+CREG=0\r");
		threadWait(Service.getInstance().getSettings().AT_WAIT);
		getModemDriver().getResponse();
		getModemDriver().write("AT+CPMS=\"SM\",\"SM\",\"SM\"\r");
		threadWait(Service.getInstance().getSettings().AT_WAIT);
		getModemDriver().getResponse();
	}

	@Override
	public void reset() throws TimeoutException,
			GatewayException, IOException, InterruptedException
	{
		// Sends no command; reset only drops unread bytes from the driver buffer.
		getModemDriver().clearBuffer();
	}

	@Override
	public int findMatchingTerminator(String terminatorBuffer)
	{
		// Any reply containing OK counts as the first terminator
		if (terminatorBuffer.indexOf("OK") != -1)
			return 0;
		for (int i = 0; i < terminators.length; i++)
			if (terminatorBuffer.matches(terminators[i]))
				return i;
		return -1;
	}

	@Override
	public String getCCID() throws TimeoutException,
			GatewayException, IOException, InterruptedException{
		// Returns the raw reply to AT^ICCID? without the AT_WAIT pause.
		getModemDriver().write("AT^ICCID?\r");
		return getModemDriver().getResponse();
	}

	@Override
	public String readTextMode() throws GatewayException, TimeoutException, IOException, InterruptedException
	{
		threadWait(2000);
		getModemDriver().write("AT+CREG?\r");
		threadWait(Service.getInstance().getSettings().AT_WAIT);
		return getModemDriver().getResponse();
	}

	@Override
	public String listMessages(InboundMessage.MessageClasses messclass) throws TimeoutException, GatewayException, IOException,
			InterruptedException
	{
		// 当前时间
		long currentTime = TimeChecker.currentMilliSeconds();
		if(lastResetTime <= 0){
			// 初始为当前时刻 - 14.5分钟
			lastResetTime = currentTime - 870 * 1000;
		}
		// 时间倒退或大于15分钟时复位模块
		if((currentTime - lastResetTime < 0) || (currentTime - lastResetTime > 900 * 1000)){
			// 更新最后重置时间
			lastResetTime = currentTime;
			// Radio off, a five-second pause, radio back on, then ten seconds to come up; neither
			// CFUN reply is read here.
			getModemDriver().write("AT+CFUN=0,0\r");
			threadWait(5000);
			// 重启
			getModemDriver().write("AT+CFUN=1,0\r");
			threadWait(10000);
		}

		StringBuilder responseAll = new StringBuilder();

		getModemDriver().write("AT+CMGD=?\r");
		this.threadWait(Service.getInstance().getSettings().AT_WAIT);
		String temp = this.getModemDriver().getResponse();
		// 解析短信下标
		int start = temp.indexOf("(");
		int end = temp.indexOf(")");
		String indexstr;
		Logger.getInstance().logInfo("listMessages = " +temp, null, null);
		String parse = "";
		if (start+1 < end) {
			indexstr = temp.substring((start + 1), end);
			String[] indexstrs = indexstr.split(",");
			String[] lstIndex = new String[indexstrs.length];
			for (int r = 0; indexstrs != null && r < lstIndex.length; r++) {
				lstIndex[r] = "";
			}

			// 采用先读后删的方法
			PduParser pduParser = new PduParser();
			// 根据下标提取对应的短信
			for (int i = 0; getGateway().getStatus() == AGatewayHelper.GatewayStatuses.STARTED && indexstrs != null
					&& i < indexstrs.length; i++) {
				String index = indexstrs[i];
				try {
					parse = "";
					temp = "";
					getModemDriver().write("ATE0\r");
					this.threadWait(Service.getInstance().getSettings().AT_WAIT);
					getModemDriver().write("AT+CMGR=" + index + "\r");
					this.threadWait(Service.getInstance().getSettings().AT_WAIT);
					temp = getModemDriver().getResponse();
					// A reply without "+CMGR", or one that throws while being cut or parsed, is
					// logged and leaves its lstIndex slot empty, so that message is not deleted.
					if (temp.indexOf("+CMGR") >= 0) {
						temp = temp.substring(temp.indexOf("+CMGR"));					
						Matcher matcher = delLineSeparatorAfterCMGR.matcher(temp);
						if(matcher.find()) {
							temp = temp.replace(matcher.group(), matcher.group(1) + "\r");
						}
						String trimmed = temp.trim();
						Logger.getInstance().logInfo("收到短信:" + trimmed, null, null);
						start = trimmed.indexOf("\n");
						if (start == -1) {
							start = trimmed.indexOf("\r");
						}
						end = trimmed.lastIndexOf("\nOK");
						if (end == -1) {
							end = trimmed.lastIndexOf("\rOK");
						}
						parse = trimmed.substring(start + 1, end).replaceFirst("[\r|\n]+", "");
						String pduString = parse;
						Pdu pdu = pduParser.parsePdu(pduString);
						if (pdu instanceof SmsDeliveryPdu) {
							SmsDeliveryPdu p = (SmsDeliveryPdu) pdu;
							// 仅格式化时间戳,结果未使用
							new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(p.getTimestamp());
						}
						// With index 3, "+CMGR: 0,\"\",26" becomes "+CMGL: 3, 0,\"\",26", with the
						// OK line removed.
						String response2 = temp.replace("CMGR:", "CMGL: " + index + ",").replaceFirst("\n*OK.*", "");
						responseAll.append(response2);
						lstIndex[i] = index;
					}else{
						Logger.getInstance().logError("读取" + index + "位置的短信异常: index: " + temp, null,
								getGateway().getGatewayId());
					}
				} catch (Exception er) {
					Logger.getInstance().logError("读取" + index + "位置的短信时出错", er,
							getGateway().getGatewayId());
					Logger.getInstance().logError("index : " + temp, null, getGateway().getGatewayId());
					Logger.getInstance().logError("parse : " + parse, null, getGateway().getGatewayId());
				}

			}

			// Delete pass over the successfully read indices only, stopping once the gateway
			// leaves STARTED; the CMGD replies are not read.
			for (int i = 0; getGateway().getStatus() == AGatewayHelper.GatewayStatuses.STARTED && indexstrs != null
					&& i < lstIndex.length; i++) {
				String index = lstIndex[i];
				try {
					if (!index.isEmpty()) {
						// Each delete pushes lastResetTime forward, so the power cycle at the top
						// waits for fifteen minutes with no deletions.
						getModemDriver().write("AT+CMGD=" + index + "\r");
						this.threadWait(Service.getInstance().getSettings().AT_WAIT);
						// 更新最后重置时间
						lastResetTime = TimeChecker.currentMilliSeconds();
					}
				} catch (Exception ex) {
					Logger.getInstance().logError("删除" + index + "位置的短信时错误", null, getGateway().getGatewayId());
				}
			}

		}

		// 结果末尾加上OK
		responseAll.append("\nOK");
		return responseAll.toString();
	}

	/**
	 * 不删除,短信在listMessages中已删除
	 */
	@Override
	public boolean deleteMessage(int messageIndex, String memLocation) throws TimeoutException,
			GatewayException, IOException, InterruptedException {
		// 直接返回成功
		return true;
	}
}
