/*
 * Acts as the AT command handler for a modem that keeps short messages in SIM storage. Instead of
 * listing messages in one command, listMessages asks AT+CMGD=? for the occupied indexes, reads
 * each one with AT+CMGR, checks that its PDU parses, and rewrites it into +CMGL-style text ending
 * in OK. It then deletes every message it read, which is why deleteMessage does nothing.
 * lastRefreshMillis is shared between that listing path and the radio power cycle it sometimes
 * triggers. checkMode separately switches the network mode from the current mode, the signal value
 * and the operator name.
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
import java.util.regex.Pattern;

/**
 * AT command handler for the Yuga CLM920 NC5 modem.
 */
public class ATHandler_Yuga_CLM920_NC5 extends ATHandler {

	/**
	 * Time of the last radio power cycle or successful delete in listMessages. Zero means neither
	 * has happened yet, and a gap of more than 15 minutes triggers another power cycle.
	 */
	private long lastRefreshMillis;

	/**
	 * Default constructor.
	 * 
	 * @param gateway
	 *            ModemGateway instance.
	 */
	public ATHandler_Yuga_CLM920_NC5(ModemGateway gateway) {
		super(gateway);
		// Keeps storage on the SIM ("SM"), matching the AT+CPMS command in init and the fixed
		// value from getStorageLocations.
		this.setStorageLocations("SM");
	}

	@Override
	public String getStorageLocations() {
		return "SM";
	}

	/**
	 * Tries to reset the modem.
	 * 
	 * @throws TimeoutException
	 *             if modem not reset
	 * @throws GatewayException
	 *             if modem not reset
	 * @throws IOException
	 *             if modem not reset
	 * @throws InterruptedException
	 *             if modem not reset
	 */
	@Override
	public void reset() throws TimeoutException, GatewayException, IOException, InterruptedException {
		// The buffer is cleared after the base reset so that output left from the reset is not
		// taken as the answer to the next command.
		super.reset();
		// clear the buffer
		this.getModemDriver().clearBuffer();
	}

	@Override
	public void keepLinkOpen() throws TimeoutException, GatewayException, IOException, InterruptedException {
		// Intentionally sends nothing, so no keep-alive traffic reaches this modem.
		return;
	}

	@Override
	public String sendCustomATCommand(String atCommand) throws GatewayException, TimeoutException, IOException, InterruptedException {
		// The command is written exactly as given, so the caller must add the trailing \r. After a
		// fixed AT_WAIT pause, whatever the driver has collected is returned unchecked.
		this.getModemDriver().write(atCommand);
		this.threadWait(Service.getInstance().getSettings().AT_WAIT);
		return this.getModemDriver().getResponse();
	}

	@Override
    public void done() throws TimeoutException, GatewayException, IOException, InterruptedException {
        // Only pauses for AT_WAIT_AFTER_RESET and sends no command.
        this.threadWait(Service.getInstance().getSettings().AT_WAIT_AFTER_RESET);
    }

	@Override
	public void init() throws TimeoutException, GatewayException, IOException, InterruptedException {
		super.init();

		// A fixed two-second pause after the base init, before the first command of this handler.
		this.threadWait(2000);

		// echo off
		this.getModemDriver().write("ATE0\r");
		this.threadWait(Service.getInstance().getSettings().AT_WAIT);
		// The reply is read only to drain it, so it does not mix with the reply to the next
		// command.
		this.getModemDriver().getResponse();
		
		// Sets the first and third storage slots to the SIM, which keeps reading and deleting
		// aligned with the SIM indexes that listMessages walks.
		this.getModemDriver().write("AT+CPMS=\"SM\",\"MT\",\"SM\"\r");
		this.getModemDriver().getResponse();
		
		// store the current settings
		this.getModemDriver().write("AT&W\r");
		// AT&W saves echo-off and the storage choice into the modem profile.
		this.threadWait(Service.getInstance().getSettings().AT_WAIT);
		this.getModemDriver().getResponse();

	}

	@Override
	public String readTextMode() throws GatewayException, TimeoutException, IOException, InterruptedException {
		// Waits two seconds and then returns the raw AT+CMGF? reply; the caller interprets the
		// text or PDU mode value.
		this.threadWait(2000);
		// check if text mode on
		this.getModemDriver().write("AT+CMGF?\r");
		this.threadWait(Service.getInstance().getSettings().AT_WAIT);
		return this.getModemDriver().getResponse();
	}

	@Override
	public int findMatchingTerminator(String input) {
		// Any input that contains "OK" anywhere returns index 0 at once, before the inherited
		// terminator patterns are tried. Those patterns must match the whole input, and -1 means
		// none matched.
		if (input.indexOf("OK") != -1)
			return 0;

		for (int i = 0; i < this.terminators.length; i++) {
			if (input.matches(this.terminators[i])) {
				return i;
			}
		}

		return -1;
	}

	@Override
	public String listMessages(InboundMessage.MessageClasses messageClass) throws TimeoutException, GatewayException, IOException, InterruptedException {
	long lMillis=TimeChecker.currentMilliSeconds();
	// 空闲时间很久后 当收取指令时切换工作模式
	if (lastRefreshMillis <= 0) {
	    // On the first call, backdating by 14.5 minutes gives a gap of 870000 ms, which is below
	    // the 900000 ms limit, so no power cycle happens yet. A later call at least 30 seconds
	    // afterwards triggers one, unless a delete has reset the timestamp first.
	    lastRefreshMillis = lMillis - 14*60*1000 - 30*1000;
	}
	// A negative gap (the clock moved back) or more than 15 minutes without a cycle or delete
	// turns the radio off and on. The replies are not read, and the 5 s and 10 s pauses give the
	// modem time to settle.
	if (lMillis - lastRefreshMillis < 0 || lMillis - lastRefreshMillis> 15*60*1000) {
	    lastRefreshMillis = lMillis;
	    this.getModemDriver().write("AT+CFUN=0,0\r");
	    this.threadWait(5000);
	    this.getModemDriver().write("AT+CFUN=1,0\r");
	    this.threadWait(10000);
	}
		StringBuilder stringBuilder=new StringBuilder();
		// 获取存储空间信息
		this.getModemDriver().write("AT+CMGD=?\r");
		this.threadWait(Service.getInstance().getSettings().AT_WAIT);
		String reString= this.getModemDriver().getResponse();

		int npos1 = reString.indexOf("(");
		int npos2 = reString.indexOf(")");
		Logger.getInstance().logInfo("listMessages = " + reString, null, null);

		String truncatedString="";

		if(npos1+1 < npos2) {
            // 读取存储空间信息
            String smsIndexString[] = reString.substring(npos1+1, npos2).split(",");
            // 读取短信成功后删除
		    String[] readIndexes = new String[smsIndexString.length];
            // readIndexes runs parallel to smsIndexString; an empty string marks an index that
            // must not be deleted.
            for (int i = 0; smsIndexString!=null && i < readIndexes.length; i++) {
                readIndexes[i] = "";
            }
            PduParser parser = new PduParser();
            // Reading stops early as soon as the gateway leaves STARTED, and any index not yet
            // reached is neither listed nor deleted.
            for (int i = 0; getGateway().getStatus() == AGatewayHelper.GatewayStatuses.STARTED && smsIndexString!=null && i < smsIndexString.length; i++) {
                // parser all message
                // iterate over the messages
                String index = smsIndexString[i];
                try {
                    truncatedString="";
                    // Both are reset per index so that the error logs in the catch never show data
                    // from the previous message.
                    reString="";

                    // EchoOff
                    this.getModemDriver().write("ATE0\r");
                    this.threadWait(Service.getInstance().getSettings().AT_WAIT);

                    // read a message from the SIM with a given index
                    this.getModemDriver().write("AT+CMGR=" + index + "\r");
                    this.threadWait(Service.getInstance().getSettings().AT_WAIT);
                    reString = this.getModemDriver().getResponse();
                    // A reply without "+CMGR" is only logged, and that index stays on the SIM for
                    // a later pass.
                    if (reString.indexOf("+CMGR") >= 0) {
                        reString = reString.substring(reString.indexOf("+CMGR"));
                        // 处理存在多个换行符的情况 替换为一个
                        Matcher matcher = delLineSeparatorAfterCMGR.matcher(reString);
                        if (matcher.find()) {
                            // The first match is replaced by its group 1 plus a single \r, so a
                            // run of blank lines after the header becomes one line break.
                            reString = reString.replace(matcher.group(), matcher.group(1) + "\r");
                        }
                        String message = reString.trim();

                        Logger.getInstance().logInfo("收到短信:" + message, null, null);

                        // parse response
                        int pdupos1 = message.indexOf("\n");
                        // fall back to \r if there is no \n
                        if (pdupos1 == -1) {
                            pdupos1 = message.indexOf("\r");
                        }

                        // The PDU is taken as the text between the first line break and the last
                        // "\nOK" (or "\rOK"). For example, "+CMGR: 0,\"\",26\n0891...\nOK" yields
                        // "0891...".
                        int pdupos2 = message.lastIndexOf("\nOK");
                        // fall back to \r if there is no \n
                        if (pdupos2 == -1) {
                            pdupos2 = message.lastIndexOf("\rOK");
                        }

                        // take only the pdu
                        String pdu = message.substring(pdupos1 + 1, pdupos2);
                        // 需要去除换行符
                        pdu = pdu.replaceFirst("[\r|\n]+", "");
                        // Kept so the catch block can log the exact PDU string that failed to
                        // parse.
                        truncatedString = pdu;

                        // parse the message
                        Pdu p = parser.parsePdu(pdu);
                        String strTimestamp = "";
                        // 若是收到反馈短信 如何区分是哪个设备的反馈
                        if (p instanceof SmsDeliveryPdu) {
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            strTimestamp = sdf.format(((SmsDeliveryPdu) p).getTimestamp());
                        }

                        // add the read message prefix (i.e. +CMGL)
                        String listed = reString.replace("CMGR:", "CMGL: " + index + ",");
                        // remove the trailing OK
                        listed = listed.replaceFirst("\n*OK.*", "");

                        // append the message to the buffer
                        stringBuilder.append(listed);

                        // Only indexes that reached this point are deleted later. Each one has
                        // already been appended to the listing with its header rewritten, so
                        // "+CMGR: 0,\"\",26" at index 3 becomes "+CMGL: 3,0,\"\",26".
                        readIndexes[i] = index;
                    } else {
                        Logger.getInstance().logError("读取" + index + "位置的短信异常: index: " + reString, null, this.getGateway().getGatewayId());
                    }
                } catch (Exception e) {
                    // Any failure for one index is logged with the raw reply and the PDU text, and
                    // the loop goes on to the next index.
                    Logger.getInstance().logError("读取" + index + "位置的短信时出错", e, this.getGateway().getGatewayId());
                    Logger.getInstance().logError("index : " + reString, null, this.getGateway().getGatewayId());
                    Logger.getInstance().logError("parse : " + truncatedString, null, this.getGateway().getGatewayId());
                }
            }
            // 读取短信成功后删除
            for (int i = 0; getGateway().getStatus() == AGatewayHelper.GatewayStatuses.STARTED && smsIndexString!=null && i < readIndexes.length; i++) {
                String index = readIndexes[i];
                try {
                    if (!index.isEmpty()) {
                        // delete message
                        this.getModemDriver().write("AT+CMGD=" + index + "\r");
                        this.threadWait(Service.getInstance().getSettings().AT_WAIT);
                        lastRefreshMillis = TimeChecker.currentMilliSeconds();
                    }
                } catch (Exception e) {
                    Logger.getInstance().logError("删除" + index + "位置的短信时错误", null, this.getGateway().getGatewayId());
                }
            }
        }
        // "\nOK" is always appended, so the result looks like a successful listing even when it
        // contains no messages.
        stringBuilder.append("\nOK");
       return  stringBuilder.toString();
   }

	/**
	 * A variant of listMessages that deletes each message right after listing it and checks the
	 * delete reply with isOk. It has no power cycle and no gateway-status check, and like
	 * listMessages it ignores messageClass.
	 */
	public String listMessagesOld(InboundMessage.MessageClasses messageClass) throws TimeoutException, GatewayException, IOException, InterruptedException {
		StringBuilder stringBuilder=new StringBuilder();
		// 获取存储空间信息
		this.getModemDriver().write("AT+CMGD=?\r");
		this.threadWait(Service.getInstance().getSettings().AT_WAIT);
		String reString= this.getModemDriver().getResponse();

		String truncatedString="";

		int npos1 = reString.indexOf("(");
		int npos2 = reString.indexOf(")");
		if(npos1+1 < npos2){
            // 读取存储空间信息
            String smsIndexString[] = reString.substring(npos1+1, npos2).split(",");
            PduParser parser = new PduParser();
            for(int i = 0; smsIndexString!=null && i < smsIndexString.length; i++){
                // parser all message
                // iterate over the messages
                String index = smsIndexString[i];
                try{
                    // EchoOff
                    this.getModemDriver().write("ATE0\r");
                    this.threadWait(Service.getInstance().getSettings().AT_WAIT);
                    this.getModemDriver().getResponse();

                    // read a message from the SIM with a given index
                    this.getModemDriver().write("AT+CMGR=" + index + "\r");
                    this.threadWait(Service.getInstance().getSettings().AT_WAIT);
                    reString = this.getModemDriver().getResponse();
                    // 发现不规则的头部数据 去除头
                    reString = reString.substring(reString.indexOf("+CMGR"));
                    // 处理存在多个换行符的情况 替换为一个
                    Matcher matcher = delLineSeparatorAfterCMGR.matcher(reString);
                    if (matcher.find()) {
                        reString = reString.replace(matcher.group(), matcher.group(1) + "\r");
                    }
                    String message = reString.trim();

                    Logger.getInstance().logInfo("收到短信:" + message, null, null);

                    // parse response
                    int pdupos1 = message.indexOf("\n");
                    // fall back to \r if there is no \n
                    if (pdupos1 == -1) {
                        pdupos1 = message.indexOf("\r");
                    }

                    int pdupos2 = message.lastIndexOf("\nOK");
                    // fall back to \r if there is no \n
                    if (pdupos2 == -1) {
                        pdupos2 = message.lastIndexOf("\rOK");
                    }

                    // take only the pdu
                    String pdu = message.substring(pdupos1 + 1, pdupos2);
                    // 需要去除换行符
                    pdu = pdu.replaceFirst("[\r|\n]+", "");
                    truncatedString = pdu;

                    // parse the message
                    Pdu p = parser.parsePdu(pdu);
                    String strTimestamp = "";
                    // 若是收到反馈短信 如何区分是哪个设备的反馈
                    if (p instanceof SmsDeliveryPdu) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        strTimestamp = sdf.format(((SmsDeliveryPdu) p).getTimestamp());
                    }

                    // add the read message prefix (i.e. +CMGL)
                    String listed = reString.replace("CMGR:", "CMGL: " + index + ",");
                    // remove the trailing OK
                    listed = listed.replaceFirst("\n*OK.*", "");

                    // append the message to the buffer
                    stringBuilder.append(listed);

                    // delete message
                    this.getModemDriver().write("AT+CMGD=" + index + "\r");
                    this.threadWait(Service.getInstance().getSettings().AT_WAIT);
                    this.getModemDriver().getResponse();
                    // A failed delete throws after the entry has already been appended, so the
                    // message is listed but stays on the SIM.
                    if (!this.getModemDriver().isOk()) {
                        throw new RuntimeException("删除短信 " + reString + " : 位置" + index + "出错");
                    }
                } catch(Exception e){
                    Logger.getInstance().logError("读取" + index + "位置的短信" + truncatedString + "时出错", e, this.getGateway().getGatewayId());
                }
            }


        }
        stringBuilder.append("\nOK");
       return  stringBuilder.toString();
     }

	/**
	 * Always reports success without sending a command, since listMessages has already removed
	 * every message it read.
	 */
	@Override
    public boolean deleteMessage(int memLoc, String memory) throws TimeoutException, GatewayException, IOException, InterruptedException {
	    // messages are deleted in listMessages after being read
        return true;
    }

	/**
	 * A standalone run of the PDU extraction steps on a fixed sample reply. It prints the
	 * intermediate strings and parses the PDU.
	 */
	public static void main(String[] args) {
	    StringBuilder stringBuilder = new StringBuilder();
	    stringBuilder.append("\n\n+CMGR: 0,\"\",26\n" +
	    		"0891683108100005F04005A10180F600089120720171302388050003EF040367E56D4191CF300167E58BDD8D393001529E4E1A52A1FF0C8FD853EF53C252A0591A79CD4F1860E06D3B52A8FF0C514D8D396D4191CF98864E0D505C30024E0B8F7D57305740FF1A00680074007400700073003A002F002F006100700070002E00310030003000380036002E0063006E002F0044004C0031003000300073006D3002\n");
	    stringBuilder.append("OK" );
	    String indexString = stringBuilder.toString();
	    //处理存在多个换行符的情况 替换为一个
        String regex = "(\\+CMGR:.*?)[\r|\n]{2,}";
        Matcher matcher = Pattern.compile(regex).matcher(indexString);

        if(matcher.find()) {
            indexString = indexString.replace(matcher.group(), matcher.group(1) + "\r");
        }
        System.out.println("indexstr=" + indexString);
	    indexString = indexString.trim();
	    System.out.println(indexString);
	    // parse response
        int pdupos1 = indexString.indexOf("\n");

        // This copy has no \r fallback, so it depends on the sample using \n line breaks.
        int pdupos2 = indexString.lastIndexOf("\nOK");

        // take only the pdu
        String pdu = indexString.substring(pdupos1+1,pdupos2);
        //需要去除换行符
        pdu = pdu.replaceFirst("[\r|\n]+", "");
        System.out.println("pduString=" + pdu);
        PduParser parser = new PduParser();

        Logger.getInstance().logInfo("收到短信:" + pdu, null, null);


        // parse the message
        Pdu p = parser.parsePdu(pdu);

        String strTimestamp = "";
        // 若是收到反馈短信 如何区分是哪个设备的反馈
        if (p instanceof SmsDeliveryPdu) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            strTimestamp = sdf.format(((SmsDeliveryPdu) p).getTimestamp());
        }
    }

    @Override
    public void modifyMMSRemindWay() throws IOException, InterruptedException{
        // Switches the modem's MMS notification mode. A failure is only logged and never thrown to
        // the caller.
        this.getModemDriver().write("AT+MMSMODE=1\r");
        this.threadWait(Service.getInstance().getSettings().AT_WAIT);
        String response = "";
        try {
            response = this.getModemDriver().getResponse();
        }catch (Exception e) {
            // If getResponse throws, response is still "", so the log shows an empty device reply.
            Logger.getInstance().logError("彩信接收模式变更失败，请手动尝试重新启动!设备响应：" + response, e, "");
        }
        if (response.contains("ERROR")) {
            Logger.getInstance().logInfo("彩信接收模式变更失败，请手动尝试重新启动!设备响应：" + response, null, null);
        }
    }

//switch the network mode of the CLM920 modem depending on the CSQ value

    private int queryModeConfig( ) throws TimeoutException, GatewayException, IOException, InterruptedException {

        // Reads the reply straight away, without the AT_WAIT pause used elsewhere. Any reply that
        // is null, shorter than two characters or has no match returns 0, which checkMode treats
        // as an unknown mode.
        this.getModemDriver().write("AT^MODECONFIG?\r");
        String response=this.getModemDriver().getResponse();

        if(response==null){
            return 0;
        }
        if(response.length()<2){
            return 0;
        }

        Pattern pattern;
        Matcher matcher;
        pattern=Pattern.compile("\\^MODECONFIG:\\s*\\d{1,2}");
        matcher=pattern.matcher(response);
        if(true==matcher.find()){
            response=matcher.group(0);
            int nStart=response.indexOf(":");
            // Takes the number after the colon, so "^MODECONFIG: 22" returns 22. The pattern
            // allows only one or two digits.
            return Integer.parseInt(response.substring(nStart+1).trim());

        }


        return 0;
    }

    private int queryTelecomOperator( ) throws TimeoutException, GatewayException, IOException, InterruptedException {

        //AT+COPS?  +COPS: 0，2,"46000"  46000中国移动,46001中国联通，46003中国电信
        String response="";
        this.getModemDriver().write("AT+COPS?\r");
        response=this.getModemDriver().getResponse();

        if(response==null){
            return 0;
        }
        // Returns 1 when the operator reply contains CT" or TELECOM" past its first character.
        // Numeric operator codes are not checked, so a numeric reply always gives 0.
        if(response.indexOf("CT\"") >0 || response.indexOf("TELECOM\"") >0){
            return 1;
        }

        return 0;
    }

    //1表GSM only
    //2表自动选择
    //22表GSM preferred
    private void setModeConfig(int nModeConfig) throws TimeoutException, GatewayException, IOException, InterruptedException {
        // Writes the mode value unchecked and discards the reply; checkMode passes only 2 or 22.
        String strConfig="AT^MODECONFIG="+ nModeConfig +"\r";
        this.getModemDriver().write( strConfig  );
        this.getModemDriver().getResponse();
    }

    @Override
    public void checkMode( ) throws TimeoutException, GatewayException, IOException, InterruptedException {

        // Mode 22 with CSQ 99 or more falls back to mode 2. Mode 2 with a CSQ from 0 to 98 on a
        // telecom operator moves to 22. Any other mode, including the 0 from a failed query, is
        // forced to 2, and every switch is followed by a three-second pause.
        int nCurrentModeConfig = queryModeConfig();

        int nCurrentCsqValue=getCSQValue();

        if(nCurrentModeConfig == 22 ){
            //GSM preferred
            if(nCurrentCsqValue >=99  ){
                 setModeConfig(2);
                 threadWait(3*1000L);
            }
            return;
        }
        if(nCurrentModeConfig == 2){
            //auto
            if(nCurrentCsqValue >=0 && nCurrentCsqValue <99  )
            {
                // For example, mode 2, CSQ 18 and a reply ending in TELECOM" all pass, so the mode
                // becomes 22. With any other operator the mode stays 2.
                if(queryTelecomOperator()==1)
                {
                    setModeConfig(22);
                    threadWait(3*1000L);
                }

                return;
            }

            return;
        }
        {
            //set to auto
            setModeConfig(2);
            threadWait(3*1000L);
        }


    }






}
