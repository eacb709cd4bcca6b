/*
 * Drives a modem through AT commands over the modem driver, keeping messages in SIM storage. Most
 * commands follow one pattern: write the command, wait the configured AT_WAIT, then read the
 * response. listMessages takes the indices reported by AT+CMGD=?, reads each one with AT+CMGR,
 * reshapes it into a CMGL-style listing line and deletes it at once. Because of that,
 * deleteMessage sends nothing. main runs the same response cleanup and PDU extraction on a fixed
 * sample.
 */
package cn.alvarex.modem.athandler;

import cn.ajwcc.pduUtils.gsm3040.Pdu;
import cn.ajwcc.pduUtils.gsm3040.PduParser;
import cn.ajwcc.pduUtils.gsm3040.SmsDeliveryPdu;
import cn.alvarex.GatewayException;
import cn.alvarex.InboundMessage;
import cn.alvarex.Service;
import cn.alvarex.TimeoutException;
import cn.alvarex.modem.ModemGateway;
import cn.alvarex.util.Logger;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 优卡专属模块
 */
public class ATHandler_Yuga extends ATHandler {
    public ATHandler_Yuga(ModemGateway gateway) {
        super(gateway);
        // Storage is fixed to "SM". getStorageLocations also returns "SM" whatever was set here.
        setStorageLocations("SM");
    }

    @Override
    public String getStorageLocations() {
        return "SM";
    }

    @Override
    public void reset() throws TimeoutException, GatewayException, IOException, InterruptedException {
        super.reset();
        // The buffer is cleared after the base reset, so output left over from the reset is not
        // read as the response to the next command.
        getModemDriver().clearBuffer();
    }

    @Override
    public String sendCustomATCommand(String command) throws GatewayException, TimeoutException, IOException, InterruptedException {
        getModemDriver().write(command);
        threadWait(Service.getInstance().getSettings().AT_WAIT);
        return getModemDriver().getResponse();
    }

    @Override
    public void done() throws TimeoutException, GatewayException, IOException, InterruptedException {
        // Just wait for the modem to settle
        threadWait(Service.getInstance().getSettings().AT_WAIT_AFTER_RESET);
    }

    @Override
    public void init() throws TimeoutException, GatewayException, IOException, InterruptedException {
        super.init();
        // Waits a fixed 2000 ms after the base init before sending the first command.
        threadWait(2000);

        // Echo off
        getModemDriver().write("ATE0\r");
        threadWait(Service.getInstance().getSettings().AT_WAIT);
        getModemDriver().getResponse();

        //storage in sim
        getModemDriver().write("AT+CPMS=\"SM\",\"MT\",\"SM\"\r");
        getModemDriver().getResponse();

        // AT&W - Store current configuration
        getModemDriver().write("AT&W\r");
        threadWait(Service.getInstance().getSettings().AT_WAIT);
        getModemDriver().getResponse();
    }

    @Override
    public String readTextMode() throws GatewayException, TimeoutException, IOException, InterruptedException {
        threadWait(2000);
        // Returns the raw AT+CMGF? response without parsing the mode out of it.
        getModemDriver().write("AT+CMGF?\r"); // Check if messaging is in text mode
        threadWait(Service.getInstance().getSettings().AT_WAIT);

        return getModemDriver().getResponse();
    }

    /**
     * 比对返回结果是否包含OK,如果包含，则认为一切正常
     *
     * @param response AT command response to test for status
     * @return index of the matching terminator, or -1 if none matches
     */
    @Override
    public int findMatchingTerminator(String response) {
        // A response containing "OK" anywhere yields index 0 before any regex is tried. Otherwise
        // the first terminator whose regex matches the whole response wins, because String.matches
        // needs a full match.
        if (response.indexOf("OK") != -1) return 0;
        for (int i = 0; i < terminators.length; i++) {
            if (response.matches(terminators[i])) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public String listMessages(InboundMessage.MessageClasses classes) throws TimeoutException, GatewayException, IOException, InterruptedException {
        StringBuilder output = new StringBuilder();
        int ndx;
        getModemDriver().write("AT+CMGD=?\r");
        threadWait(Service.getInstance().getSettings().AT_WAIT);
        String listResponse = getModemDriver().getResponse();

        // Takes the text between the first "(" and the first ")". For example, "+CMGD:
        // (0,3,5),(0-4)" gives "0,3,5", which is read as indices "0", "3" and "5". With "()" or no
        // list, ndx + 1 is not below mmmm, so only "\nOK" is returned.
        ndx = listResponse.indexOf("(");
        int mmmm = listResponse.indexOf(")");
        String pduS = "";
        if (ndx + 1 < mmmm) {
            String[] indexStrs = listResponse.substring(ndx + 1, mmmm).split(",");
            PduParser pduParser = new PduParser();
            ndx = 0;
            while (indexStrs != null && ndx < indexStrs.length) {
                String indexStr = indexStrs[ndx];
                try {
                    // Echo off is sent again before every read so the CMGR response does not start
                    // with the echoed command.
                    getModemDriver().write("ATE0\r");
                    threadWait(Service.getInstance().getSettings().AT_WAIT);
                    getModemDriver().getResponse();
                    getModemDriver().write("AT+CMGR=" + indexStr + "\r");
                    threadWait(Service.getInstance().getSettings().AT_WAIT);
                    String indexstr = getModemDriver().getResponse();

                    //移除掉可能丢失的CMGR
                    indexstr = indexstr.substring(indexstr.indexOf("+CMGR"));
                    //如果发现CMGR下多个\n,将它们替换掉
                    Matcher matcher = ATHandler_Yuga.delLineSeparatorAfterCMGR.matcher(indexstr);
                    // Only the first header followed by two or more line-break characters is
                    // collapsed to the header plus "\r".
                    if (matcher.find()) {
                        indexstr = indexstr.replace(matcher.group(), matcher.group(1) + "\r");
                    }
                    indexstr = indexstr.trim();

                    Logger.getInstance().logInfo("收到短信:" + indexstr, null, null);
                    // The PDU is the text after the first line break (the end of the header line)
                    // and before the last "\nOK" or "\rOK".
                    int startIndex = indexstr.indexOf("\n");
                    if (startIndex == -1) {
                        startIndex = indexstr.indexOf("\r");
                    }
                    int endIndex = indexstr.lastIndexOf("\nOK");
                    if (endIndex == -1) {
                        endIndex = indexstr.lastIndexOf("\rOK");
                    }
                    // The character class also matches '|', so the first run of CR, LF or '|'
                    // characters is removed.
                    pduS = indexstr.substring(startIndex + 1, endIndex).replaceFirst("[\r|\n]+", "");
                    //解析短信
                    Pdu pdu = pduParser.parsePdu(pduS);
                    String timeStr = "";
                    // For delivery PDUs the timestamp is formatted as "yyyy-MM-dd HH:mm:ss"; other
                    // PDU types leave timeStr empty.
                    if (pdu instanceof SmsDeliveryPdu) {
                        SmsDeliveryPdu pdu1 = (SmsDeliveryPdu) pdu;
                        DateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        timeStr = fmt.format(pdu1.getTimestamp());
                    }
                    // For index 3, "+CMGR: 0,\"\",26" becomes "+CMGL: 3, 0,\"\",26". Any newlines
                    // before "OK", plus the rest of that line, are removed.
                    output.append(indexstr.replace("CMGR:", "CMGL: " + indexStr + ",").replaceFirst("\n*OK.*", ""));
                    //删除
                    getModemDriver().write("AT+CMGD=" + indexStr + "\r");
                    threadWait(Service.getInstance().getSettings().AT_WAIT);
                    getModemDriver().getResponse();
                    if (!getModemDriver().isOk()) {
                        throw new RuntimeException("删除短信 " + indexstr + " : 位置" + indexStr + "出错");
                    }
                } catch (Exception e) {
                    Logger.getInstance().logError("读取" + indexStr + "位置的短信" + pduS + "时出错", e, getGateway().getGatewayId());
                }
                ndx++;
            }
        }
        // The trailing "\nOK" is always appended, so callers see a completed response even when
        // nothing was read.
        output.append("\nOK");
        return output.toString();
    }

    /**
     * Returns true without sending a command, since listMessages deletes each message right after
     * reading it.
     */
    @Override
    public boolean deleteMessage(int messagePosition, String mems) throws TimeoutException, GatewayException, IOException, InterruptedException {
        // Messages are already deleted while they are listed
        return true;
    }

    @Override
    public void modifyMMSRemindWay() throws IOException, InterruptedException {
        String indexstr = "";
        getModemDriver().write("AT+MMSMODE=1\r");
        threadWait(Service.getInstance().getSettings().AT_WAIT);
        // If reading the response fails, indexstr stays "", so the ERROR check below does not fire
        // and only the error log records the failure.
        try {
            indexstr = getModemDriver().getResponse();
        } catch (Exception e) {
            Logger.getInstance().logError("彩信接收模式变更失败，请手动尝试重新启动!设备响应：" + indexstr, e, "");
        }
        if (indexstr.contains("ERROR")) {
            // A device response containing ERROR is logged at info level only; no exception
            // reaches the caller.
            Logger.getInstance().logInfo("彩信接收模式变更失败，请手动尝试重新启动!设备响应：" + indexstr, null, null);
        }
    }

    /**
     * Standalone check of the cleanup steps on a fixed CMGR response. The pattern collapses a
     * header followed by two or more line-break characters into the header plus "\r". In this
     * sample only one "\n" follows the header, so nothing is replaced.
     */
    public static void main(String[] args) {
        Pattern pattern = Pattern.compile("(\\+CMGR:.*?)[\r|\n]{2,}");
        StringBuilder output = new StringBuilder();

        output.append("\n" +
                "\n" +
                "+CMGR: 0,\"\",26\n");

        output.append("0891683108100005F04005A10180F600089120720171302388050003EF040367E56D4191CF300167E58BDD" +
                "8D393001529E4E1A52A1FF0C8FD853EF53C252A0591A79CD4F1860E06D3B52A8FF0C514D8D396D4191CF98864E0D505C30024E0B8F" +
                "7D57305740FF1A00680074007400700073003A002F002F006100700070002E00310030003000380036002E0063006E002F0044004C00" +
                "3100300030007300" +
                "6D3002\n");
        output.append("OK");

        String indexstr = output.toString();
        Matcher matcher = pattern.matcher(indexstr);
        if (matcher.find()) {
            indexstr = indexstr.replace(matcher.group(), matcher.group(1) + "\r");
        }
        System.out.println("indexstr=" + indexstr);

        // trim drops the two leading newlines, so the first "\n" ends the header line. The last
        // "\nOK" then marks the end of the PDU text passed to the parser.
        indexstr = indexstr.trim();

        System.out.println(indexstr);
        String startStr = "\n";
        String endStr = "\nOK";
        int startIndex = indexstr.indexOf(startStr);
        int endIndex = indexstr.lastIndexOf(endStr);
        String indexstr1 = indexstr.substring(startIndex + 1, endIndex).replaceFirst("[\r|\n]+", "");
        System.out.println("pduString=" + indexstr1);
        Logger.getInstance().logInfo("收到短信:" + indexstr1, null, null);
        PduParser pduParser = new PduParser();
        Pdu pdu = pduParser.parsePdu(indexstr1);
        String timeStr = "";
        if (pdu instanceof SmsDeliveryPdu) {
            SmsDeliveryPdu pdu1 = (SmsDeliveryPdu) pdu;
            DateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            timeStr = fmt.format(pdu1.getTimestamp());
        }

    }
}
