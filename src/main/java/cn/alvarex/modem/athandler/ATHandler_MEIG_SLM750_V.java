/*
 * Drives a MEIG SLM750-V modem over AT commands, with messages kept on the SIM. init turns echo
 * off, points all message storages at the SIM and saves the profile. listMessages asks which
 * indices are in use and reads each one with AT+CMGR. It rewrites each reply as a CMGL-style
 * entry, and only after all reads does it delete the indices it read, which is why deleteMessage
 * sends nothing. Most commands follow the pattern write, AT_WAIT pause, getResponse, and replies
 * that are not needed are still read so they do not mix into the next one.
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
 * MEIG SLM750-V modem specific implementation
 *
 */
public class ATHandler_MEIG_SLM750_V extends ATHandler
{
	public ATHandler_MEIG_SLM750_V(ModemGateway gateway)
	{
		super(gateway);
		setStorageLocations("SM");
	}

	@Override
	public String getStorageLocations() {
		// Returns the literal "SM" rather than the value given to setStorageLocations.
		return "SM";
	}

	@Override
	public String getCCID() throws TimeoutException, GatewayException, IOException, InterruptedException{
		this.getModemDriver().write("AT+ICCID\r");
		return this.getModemDriver().getResponse();
	}

	@Override
	public void reset() throws TimeoutException,
			GatewayException, IOException, InterruptedException
	{
		// Runs the generic reset first, then drops whatever the modem sent during it so those
		// bytes are not taken as the reply to the next command.
		super.reset();
		getModemDriver().clearBuffer();
	}

	@Override
	public String sendCustomATCommand(String command)
			throws GatewayException, TimeoutException, IOException, InterruptedException {
			// The command goes out unchanged, so the caller supplies the trailing carriage return.
			getModemDriver().write(command);
			this.threadWait(Service.getInstance().getSettings().AT_WAIT);
			return this.getModemDriver().getResponse();
	}

	@Override
	public void done() throws TimeoutException,
			GatewayException, IOException, InterruptedException
	{
		// Give a few seconds for the OEM to be ready
		threadWait(Service.getInstance().getSettings().AT_WAIT_AFTER_RESET);
	}

	@Override
	public void init() throws TimeoutException,
			GatewayException, IOException, InterruptedException
	{
		super.init();
		
		// The two-second pause lets the modem settle before echo is turned off, so later replies
		// no longer repeat the command text.
		threadWait(2000);
		getModemDriver().write("ATE0\r");
		this.threadWait(Service.getInstance().getSettings().AT_WAIT);
		getModemDriver().getResponse();
		
	    // 短信存储区域设为SIM卡
		getModemDriver().write("AT+CPMS=\"SM\",\"SM\",\"SM\"\r");
		getModemDriver().getResponse();
		
        getModemDriver().write("AT&W\r");
        this.threadWait(Service.getInstance().getSettings().AT_WAIT);
        getModemDriver().getResponse();
	}

	@Override
	public String readTextMode() throws GatewayException, TimeoutException, IOException, InterruptedException
	{
		threadWait(200);
		getModemDriver().write("AT+CMGF?\r");
		this.threadWait(Service.getInstance().getSettings().AT_WAIT);
		return getModemDriver().getResponse();
	}

	@Override
	public int findMatchingTerminator(String terminatorBuffer)
	{
		// Any reply containing OK counts as the first terminator
		if (terminatorBuffer.indexOf("OK") != -1)
			return 0;
		// Otherwise the first terminator pattern that matches the whole buffer wins, and -1 means
		// none matched.
		for (int i = 0; i < terminators.length; i++)
			if (terminatorBuffer.matches(terminators[i]))
				return i;
		return -1;
	}

	@Override
	public String listMessages(InboundMessage.MessageClasses messclass) throws TimeoutException, GatewayException, IOException,
			InterruptedException
	{
		StringBuilder responseAll = new StringBuilder();

		// AT+CMGD=? lists the in-use indices in its first parenthesised group, e.g. "+CMGD:
		// (1,3),(0-4)" puts start and end around "1,3" and gives indexstrs = ["1","3"].
		getModemDriver().write("AT+CMGD=?\r");
		this.threadWait(Service.getInstance().getSettings().AT_WAIT);
		String temp = this.getModemDriver().getResponse();
		// 解析短信下标
		int start = temp.indexOf("(");
		int end = temp.indexOf(")");
		String indexstr;
		Logger.getInstance().logInfo("listMessages = " +temp, null, null);
		String parse = "";
		// An empty list "()", or a reply without parentheses, fails this check, so nothing is read
		// or deleted and the result is just "\nOK".
		if (start+1 < end) {
			indexstr = temp.substring((start + 1), end);
			String[] indexstrs = indexstr.split(",");
			// lstIndex mirrors indexstrs slot by slot; a slot stays empty unless its message was
			// read and parsed, and only non-empty slots are deleted in the second pass.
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
					// The echo-off reply is read and dropped; any text before "+CMGR" is still cut
					// below.
					getModemDriver().write("ATE0\r");
					this.threadWait(Service.getInstance().getSettings().AT_WAIT);
					getModemDriver().getResponse();
					getModemDriver().write("AT+CMGR=" + index + "\r");
					this.threadWait(Service.getInstance().getSettings().AT_WAIT);
					temp = getModemDriver().getResponse();
					// Without "+CMGR" the reply is only logged and the slot stays empty, so that
					// message is not deleted.
					if (temp.indexOf("+CMGR") >= 0) {
						temp = temp.substring(temp.indexOf("+CMGR"));					
						// The first match of delLineSeparatorAfterCMGR is replaced by its first
						// group plus a single carriage return, collapsing the separator after the
						// header line.
						Matcher matcher = delLineSeparatorAfterCMGR.matcher(temp);
						if(matcher.find()) {
							temp = temp.replace(matcher.group(), matcher.group(1) + "\r");
						}
						String trimmed = temp.trim();
						Logger.getInstance().logInfo("收到短信:" + trimmed, null, null);
						// The PDU lies between the first line break, which ends the header, and
						// the last line break before OK; replaceFirst then strips the first run of
						// CR, LF or '|' characters left in it.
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
						// If parsing throws, the catch below logs the reply and the cut text, and
						// the slot stays empty.
						Pdu pdu = pduParser.parsePdu(pduString);
						if (pdu instanceof SmsDeliveryPdu) {
							SmsDeliveryPdu p = (SmsDeliveryPdu) pdu;
							// 仅格式化时间戳,结果未使用
							new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(p.getTimestamp());
						}
						// Rewrites the read reply as a list entry: with index 3, "+CMGR:
						// 0,\"\",26" becomes "+CMGL: 3, 0,\"\",26", and the OK and the rest of its
						// line are dropped.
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

			// Deletes only after all reads, stops once the gateway leaves STARTED, and reads and
			// drops each CMGD reply.
			for (int i = 0; getGateway().getStatus() == AGatewayHelper.GatewayStatuses.STARTED && indexstrs != null
					&& i < lstIndex.length; i++) {
				String index = lstIndex[i];
				try {
					if (!index.isEmpty()) {
						getModemDriver().write("AT+CMGD=" + index + "\r");
						this.threadWait(Service.getInstance().getSettings().AT_WAIT);
						getModemDriver().getResponse();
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
	 * Alternative variant that is not an override: it deletes each message right after reading it
	 * instead of in a second pass, and it never checks the gateway status between messages.
	 */
	public String listMessagesOld(InboundMessage.MessageClasses messclass) throws TimeoutException, GatewayException, IOException,
			InterruptedException
	{
		StringBuilder responseAll = new StringBuilder();

		getModemDriver().write("AT+CMGD=?\r");
		this.threadWait(Service.getInstance().getSettings().AT_WAIT);
		String temp = this.getModemDriver().getResponse();
		// 解析短信下标
		int start = temp.indexOf("(");
		int end = temp.indexOf(")");
		String indexstr;
		String parse = "";
		if (start+1 < end) {
			indexstr = temp.substring((start + 1), end);
			String[] indexstrs = indexstr.split(",");

			PduParser pduParser = new PduParser();
			// 根据下标提取对应的短信
			for (int i = 0; indexstrs != null && i < indexstrs.length; i++) {
				String index = indexstrs[i];
				try {
					getModemDriver().write("ATE0\r");
					this.threadWait(Service.getInstance().getSettings().AT_WAIT);
					getModemDriver().getResponse(); // Dont actually need
													// response
					getModemDriver().write("AT+CMGR=" + index + "\r");
					this.threadWait(Service.getInstance().getSettings().AT_WAIT);
					temp = getModemDriver().getResponse();
					// If the reply has no "+CMGR", indexOf gives -1 and substring throws, so the
					// catch logs the index and moves on without deleting.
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
					String response2 = temp.replace("CMGR:", "CMGL: " + index + ",").replaceFirst("\n*OK.*", "");
					responseAll.append(response2);

					// 读完1条就删除1条
					getModemDriver().write("AT+CMGD=" + index + "\r");
					this.threadWait(Service.getInstance().getSettings().AT_WAIT);
					getModemDriver().getResponse();
					// A delete that the driver does not report as OK throws here and is logged by
					// the catch, although the message was already appended to the result.
					if (!getModemDriver().isOk()) {
						throw new RuntimeException("删除短信 " + temp + " : 位置" + index + "出错");
					}
				} catch (Exception er) {
					Logger.getInstance().logError("读取" + index + "位置的短信" + parse + "时出错", er,
							getGateway().getGatewayId());
				}

			}

		}

		// 结果末尾加上OK
		responseAll.append("\nOK");
		return responseAll.toString();
	}

	/**
	 * Deletion happens in the second pass of listMessages, so nothing is sent here.
	 */
	@Override
	public boolean deleteMessage(int messageIndex, String memLocation) throws TimeoutException,
			GatewayException, IOException, InterruptedException {
		// 直接返回成功
		return true;
	}

	public static void main(String[] args){
		Pattern msgIndexPattern = Pattern
				.compile("(\\+CMGR:.*?)[\r|\n]{2,}");
		StringBuilder b = new StringBuilder();
		// With single line breaks the pattern finds no run of two separators, so the text is only
		// trimmed; the header then ends at the first "\n" and the PDU runs up to "\nOK".
		b.append("\n\n+CMGR: 0,\"\",26\n");
		b.append("0891683108100005F04005A10180F600089120720171302388050003EF040367E56D4191CF300167E58BDD8D393001529E4E1A52A1FF0C8FD853EF53C252A0591A79CD4F1860E06D3B52A8FF0C514D8D396D4191CF98864E0D505C30024E0B8F7D57305740FF1A00680074007400700073003A002F002F006100700070002E00310030003000380036002E0063006E002F0044004C0031003000300073006D3002\n");
		b.append("OK");

		String indexstr = b.toString();
		Matcher indexmatcher = msgIndexPattern.matcher(indexstr);
		if(indexmatcher.find()) {
			indexstr = indexstr.replace(indexmatcher.group(), indexmatcher.group(1) + "\r");
		}
		System.out.println("indexstr=" + indexstr);
        indexstr = indexstr.trim();
        System.out.println(indexstr);
		int start = indexstr.indexOf("\n");
		int end = indexstr.lastIndexOf("\nOK");
		String pduString = indexstr.substring(start + 1, end).replaceFirst("[\r|\n]+", "");
		System.out.println("pduString=" + pduString);
		Logger.getInstance().logInfo("收到短信:" + pduString, null, null);
		PduParser pduParser = new PduParser();
		Pdu parsed_pdu = pduParser.parsePdu(pduString);
		if (parsed_pdu instanceof SmsDeliveryPdu) {
			SmsDeliveryPdu p = (SmsDeliveryPdu) parsed_pdu;
			new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(p.getTimestamp());
		}
	}

}
