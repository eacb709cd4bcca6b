/*
 * Drives a serial-attached NB-IoT modem with AT commands and uses its MQTT commands to open a
 * broker connection, subscribe to a topic named after the device's communication ID, publish, and
 * close. Each exchange writes a command through execAtCommand, then polls the port every 300 ms
 * and merges new bytes into a buffer until a success, error or status pattern appears or a read
 * limit is reached. Replies that may carry unsolicited downlink RECV lines go to
 * getCompleteMessages, which parses them with splitResponse and isCompleteMessages and hands
 * accepted messages to nbiotMessageHolder. Device state is shared through the bean's usingStatus:
 * "2" marks a pending restart and interrupts WatchDog. The publish, subscribe, connect-step and
 * message-draining exchanges lock on the SerialPort object, so those exchanges never interleave on
 * one port.
 */
package cn.alvarex.otherModem.driver.nbiotDriver;

import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.otherModem.bean.BC26NbIoTBean;
import cn.alvarex.otherModem.bean.NbIoTBean;
import cn.alvarex.otherModem.common.Const;
import cn.alvarex.otherModem.common.Utils;
import cn.alvarex.otherModem.driver.ModemDriver;
import cn.alvarex.otherModem.thread.WatchDog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jssc.SerialPort;
import jssc.SerialPortException;

import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * Quectel_BC26 NB-IoT 模组的 MQTT 驱动
 */
public class BC26NbIoTDriver extends NbIoTDriver{

    /**
     * Single shared instance returned by getInstance; the class declares no other fields, so
     * per-device data is read from the beans found by port name.
     */
    private static final BC26NbIoTDriver INSTANCE = new BC26NbIoTDriver();
    public static final BC26NbIoTDriver getInstance(){
        return INSTANCE;
    }

    /**
     * 获取信号强度
     * @param serialPort
     * @return
     */
    @Override
    public String getSignal(SerialPort serialPort) {

        // "99,99" is returned whenever the port cannot be opened or the command cannot be written;
        // in the standard AT+CSQ reply format 99 marks an unknown value.
        String signel = "99,99";
        NbIoTBean holder = nbiotDeviceInfoGetter.findDeviceByPortID(serialPort.getPortName());

        // True only when this method opened the port itself, so it closes the port again at the
        // end and leaves an already-open port open.
        boolean isClosed = false;
        if(!serialPort.isOpened()){
            log.info("正在尝试打开端口:"+serialPort.getPortName());
            if(Utils.openPort(holder.getBaudrate(),serialPort) == false){
                return signel;
            }
            isClosed = true;
        }

        if(!execAtCommand(holder, serialPort,"AT+CSQ\r", "UTF-8")) {
            log.error("端口" + serialPort.getPortName() + "未打开。。");
            return signel;
        }

        //+CSQ: 12,99OK 或 +CSQ: 18,99OK
        String response = ModemDriver.getStrResponse(serialPort, false, "[+]{0,1}CSQ: [0-9]+,[0-9]+OK", "UTF-8");
        // Whitespace is removed before matching, so this pattern has no space after the colon; a
        // reply "+CSQ: 18,99\r\nOK" becomes "+CSQ:18,99OK" and yields "18,99". If nothing matches,
        // the raw reply text is returned unchanged.
        Pattern r = Pattern.compile("[+]{0,1}CSQ:[0-9]+,[0-9]+");
        Matcher m = r.matcher(response.replaceAll("\\s+",""));
        if(m.find()){
            response = m.group(0).replace("+CSQ:","");
        }

        if(isClosed){
            Utils.closePort(serialPort);
        }
        return response;
    }
    /**
     * 获取设备序列号
     * @param serialPort 打开的串口
     * @return
     */
    @Override
    public String getSerialNumber(SerialPort serialPort){
        String serialNumber = "";

        if(!execAtCommand(nbiotDeviceInfoGetter.findDeviceByPortID(serialPort.getPortName()), serialPort,"AT+CGSN\r","UTF-8")) {
            log.error("端口" + serialPort.getPortName() + "未打开。。");
            return serialNumber;
        }

        // The read ends once the text matches the given pattern; a reply of exactly "ERROR" is
        // treated as failure and mapped to an empty serial number.
        String strResponse = ModemDriver.getStrResponse(serialPort,false,"[A-Z,0-9]+","UTF-8");
        if("ERROR".equals(strResponse)){
            log.error("设备序列号取得失败" + strResponse);
            return "";
        }

        //删除响应头AT+CGSN
        serialNumber = Utils.deleteSuffix(Utils.deletePrefix(strResponse,"AT+CGSN"),"OK");
        // Removes every configured unsolicited-response pattern that may have been interleaved
        // with the reply, applying them in list order.
        for(int i = 0;i<Const.UNSOLICITED_RESPONSE_REGEX.size();i++){
            serialNumber = serialNumber.replaceAll(Const.UNSOLICITED_RESPONSE_REGEX.get(i),"");
        }

        //若序列号 > 17位,并且末尾有OK字符，则去掉OK字符
        if (serialNumber.length() > 17 && serialNumber.endsWith("OK")) {
            // A trailing "OK" can remain after the removals above; only values longer than 17
            // characters lose it, so a shorter value that happens to end in "OK" is kept as is.
            serialNumber = serialNumber.substring(0,serialNumber.length()-2);
        }

        return serialNumber;
    }

    /**
     * 获取通信ID
     * @param serialNumber 产品序列号
     * @return
     */
    @Override
    public String getCommunicationID(String serialNumber) {
        String encodeStr = "";
        // Null or empty input yields an empty ID without reading the configuration.
        if (null == serialNumber || serialNumber.equals("")) {
            return encodeStr;
        }
        String random_number_seed = JDSMSServer.getInstance().getProperties().getString("random_number_seed", "");
        // A configured random_number_seed of at least 10 letters or digits replaces the serial
        // number as the hash input, so the ID then depends only on that setting and not on the
        // device.
        if(random_number_seed != null && !"".equals(random_number_seed) && random_number_seed.length()>= 10 && random_number_seed.matches("[0-9a-zA-Z]+")) {
            serialNumber = random_number_seed;
        }
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(serialNumber.getBytes("UTF-8"));
            byte[] encodeBytes = md5.digest();// 计算摘要，返回字节数组
            BigInteger bigInt = new BigInteger(1,encodeBytes); //1代表正数
            // The MD5 digest is read as a positive number and printed in lower-case hex;
            // characters 8 through 15 of that string are kept and upper-cased, giving an
            // 8-character ID. Any failure is logged and the empty string is returned.
            encodeStr = bigInt.toString(16).substring(8,16).toUpperCase();
        } catch (Exception e) {
            log.error("获取通信ID失败。。。",e);
        }
        return encodeStr;
    }

    /**
     * 网络是否正常
     * @param serialPort 串口
     * @return
     */
    @Override
    public boolean networkNormal(SerialPort serialPort) {

       //+CEREG: 0,1OK
       if(!execAtCommand(nbiotDeviceInfoGetter.findDeviceByPortID(serialPort.getPortName()), serialPort,"AT+CEREG?\r","UTF-8")) {
            log.error("端口" + serialPort.getPortName() + "未打开。。");
            return false;
       }
       String CER = ModemDriver.getStrResponse(serialPort,false,"[+]{0,1}CEREG:[\\s]*[0-9]+,[0-9]+OK","UTF-8");
       // In an AT+CEREG? reply the second number is the registration state; only "0,1" (reporting
       // off, registered on the home network) counts as normal, so roaming or searching states
       // return false.
       Pattern normalCER = Pattern.compile("[+]{0,1}CEREG:[\\s]*0,1");
       Matcher matcher = normalCER.matcher(CER);
       if(matcher.find()){
           log.info(serialPort.getPortName()+"网络正常。。。");
           return true;
       }
       log.info(CER+"当前网络状态："+CER);
       return false;


    }

    /**
     * 判断信息是否完整
     * 完整：合法的信息加入returnMessages，返回true
     * 不完整：遇到无法识别的内容时加入responsePacket，返回false
     */
    @Override
    public boolean isCompleteMessages(byte[] responseBytes,NbIoTBean holder, List<String> returnMessages,List<String> responsePacket) {
        String receivedData = Utils.getString(responseBytes);
        String remainData = "";
        // The raw bytes are first cleaned and split into one "+QMTRECV:"-prefixed string per
        // downlink message; an empty split result is reported as incomplete so the caller reads
        // more.
        List<String> tmpMessages = splitResponse(receivedData,holder);
        if (tmpMessages == null || tmpMessages.size() == 0) {
            return false;
        }

        // A valid message is a RECV line whose topic is exactly this device's communication ID and
        // whose quoted payload runs to the end of the string; RECV lines for any other topic fall
        // through to the unrecognized branch below.
        String RECV = "(\\+QMT){0,1}RECV: [0-9]+,[0-9]+,\""+holder.getCommunicationID()+"\",\""+"[\\s\\S]+"+"\"$";
        // Matches a RECV line with an empty first field, which is logged and skipped rather than
        // treated as incomplete.
        String RECV_EX = "(\\+QMT){0,1}RECV:,[0-9]+[\\s]*";
        for(int i = 0; i < tmpMessages.size() ; i++){
            String tempMessage = tmpMessages.get(i);
            if (tempMessage.matches(RECV)) {

               // Removes the header up to and including the topic and its trailing comma, leaving
               // only the quoted payload.
               tempMessage = tempMessage.replaceFirst("(\\+QMT){0,1}RECV: [0-9]+,[0-9]+,\""+holder.getCommunicationID()+"\",","");
               if (Utils.isEmptyStr(tempMessage)) {
                   //信息内容为空
                   log.info("信息内容异常："+tmpMessages.get(i));
                   continue;
               }

                String beforeStr = "";
                String afterStr = "";
                if (tempMessage.startsWith("\"")) {
                    tempMessage = tempMessage.substring(1);
                }
                if (tempMessage.endsWith("\"")) {
                    tempMessage = tempMessage.substring(0,tempMessage.length()-1);
                }
                if (Utils.isEmptyStr(tempMessage)) {
                    log.info("信息内容异常："+tmpMessages.get(i));
                    continue;
                }
                // The payload needs more than 38 characters because positions 34 to 37 carry a
                // flag and a length and the body starts at position 38.
                if (tempMessage.length() <= 38) {
                    log.info("信息内容异常："+tmpMessages.get(i));
                    continue;
                }
                //第35~38位为十六进制的内容长度
                String formatStr = tempMessage.substring(35,38);
                // Characters 35 to 37 are a three-digit hex body length; for example "01A" gives
                // 26, so at least 26 bytes must follow position 38 for the message to be accepted.
                // A non-hex value skips the message.
                int formatLen = 0;
                try {
                    formatLen = Integer.valueOf(formatStr, 16);
                } catch (NumberFormatException e) {
                    log.info("信息内容异常："+tmpMessages.get(i));
                    continue;
                }

                beforeStr = tempMessage;
               //判断是否是中文信息
                String chineseFlag = tempMessage.substring(34,35);
                // Flag "U" means the body after position 38 is hex text: it is decoded to a string
                // and appended to the 38-character header, so the stored message carries the
                // decoded text. A body that fails to decode skips the message.
                if ("U".equals(chineseFlag)) {
                    beforeStr = tempMessage.substring(0,38);
                    afterStr = tempMessage.substring(38);
                    try {
                        beforeStr += Utils.getString(Utils.hexStr2ByteArr(afterStr));
                    } catch (Exception e) {
                        log.info("信息内容异常："+tmpMessages.get(i));
                        continue;
                    }
                }

                // Flag "S" messages are logged and dropped; any other flag keeps the payload
                // exactly as received.
                if ("S".equals(chineseFlag)) {
                    log.info("Quectel_BC26不支持支持发送中文信息");
                    continue;
                }

                // The length check uses the body as received (the hex text for "U" messages), so a
                // body shorter than the declared length is logged and dropped.
                if (formatLen <= Utils.getByteArray(tempMessage.substring(38)).length) {
                    returnMessages.add(beforeStr);
                } else {
                    log.info("信息内容异常："+tmpMessages.get(i));
                }

            } else if (tempMessage.matches(RECV_EX)) {
                //信息内容异常
                log.info("信息内容异常："+tmpMessages.get(i));

            } else {
                //不合法指令
                responsePacket.add(tempMessage);
                // The first unrecognized piece ends the scan: later pieces are not examined in
                // this call, while messages already added to returnMessages stay there, so callers
                // must clear both lists before parsing again.
                return false;

            }
        }
        // True when every piece was either accepted or logged as malformed; "complete" means
        // nothing unrecognized was left, not that every message was valid.
        return true;

    }

    /**
     * 按行过滤模组响应，去掉多余项后按RECV拆分成信息列表；
     * 发现异常或状态变化时准备重启设备
     */
    private List<String> splitResponse(String response,NbIoTBean holder){
        // Collects the kept text with line breaks dropped, since readLine strips them; a RECV
        // payload split across lines is thus joined back into one string.
        String temp = "";
        StringReader strReader = new StringReader(response);
        BufferedReader br = new BufferedReader(strReader);
        //打开连接回应
        String OPEN = "(\\+QMT){0,1}OPEN: [0-9]+,[0-9]+";
        String STAT = "(\\+QMT){0,1}STAT: [0-9]+,[0-9]+";
        String CONN = "(\\+QMT){0,1}CONN: [0-9]+,[0-9]+,[0-9]+";
        String CONN_EX = "(\\+QMT){0,1}CONN: [0-9]+,[0-9]+";

        String SUB = "(\\+QMT){0,1}SUB: [0-9]+,[0-9]+,[0-9]+,[0-9]+";
        String SUB_EX = "(\\+QMT){0,1}SUB: [0-9]+,[0-9]+,[0-9]+";

        String PUB = "(\\+QMT){0,1}PUB: [0-9]+,[0-9]+,[0-9]";
        String PUB_EX = "(\\+QMT){0,1}PUB: [0-9]+,[0-9]+,[0-9]";

        String CLOSE = "(\\+QMT){0,1}CLOSE: [0-9]+,[0-9]";
        String CLOSE_EX = "AT(\\+QMT){0,1}CLOSE: [0-9]+,[0-9]";
        String CLOSE_EXT = "AT(\\+QMT){0,1}CLOSE=[0-9]+";

        String CPIN_nr = "[+]{0,1}CPIN: NOT READY";
        String CPIN_r = "[+]{0,1}CPIN: READY";

        String IP = "[+]{0,1}IP: [0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+";

        String EXEPTION = "[\\s]*------------- Exception called -------------[\\s]*";
        String EXEPTION_DETAIL = "[\\s]*assert failed: pxQueue[\\s]*";
        String EXEPTION_DETAIL2 = "[\\s]*file: ../../../../../kernel/rtos/FreeRTOS/Source/queue.c[\\s]*";
        String EXEPTION_DETAIL3 = "[\\s]*line: 1741[\\s]*";
        String EXEPTION_DETAIL4 = "[\\s]*genie connected: No[\\s]";
        String EXEPTION_DETAIL5 = "[\\s]*auto-reboot: Yes[\\s]*";

        String REBOOT = "(Rb[\\S\\s]+B[\\S\\s]+)+";

        // Set by any status line, crash-report line or reboot marker; the restart is requested
        // once after all lines are read, not per line.
        boolean hasNBIOT_STAT = false;
        while (true) {
            String str = null;
            try {
                str = br.readLine();
            } catch (IOException e) {
                log.error("信息解析失败。。。",e);
            }
            // A read failure leaves str null, which ends the scan exactly like end of input.
            if (str == null) {
                break;
            }

            if(str.trim().equals("")||str.replace("\r","").replace("\n","").equals("OK")){
                //移除回显等多余项
                continue;
            } else if (str.startsWith("OK")) {
                // A line that starts with "OK" and carries more text keeps only the text after
                // "OK", for example "OK+QMTRECV: ..." keeps "+QMTRECV: ...".
                temp += str.substring(2);
            } else if (str.replace("\r","").replace("\n","").equals("ERROR")) {
                //移除回显等多余项
                continue;
            } else if (str.replace("\r","").replace("\n","").matches(CONN) || str.replace("\r","").replace("\n","").matches(CONN_EX)) {
                //移除回显等多余项
                continue;
            } else if (str.replace("\r","").replace("\n","").matches(STAT)) {
                // Status lines are not added to the text; they only mark that the device must be
                // restarted.
                hasNBIOT_STAT = true;
            } else if (str.replace("\r","").replace("\n","").matches(EXEPTION) ||
                    str.replace("\r","").replace("\n","").matches(EXEPTION_DETAIL) ||
                            str.replace("\r","").replace("\n","").matches(EXEPTION_DETAIL2)  ||
                            str.replace("\r","").replace("\n","").matches(EXEPTION_DETAIL3) ||
                            str.replace("\r","").replace("\n","").matches(EXEPTION_DETAIL4) ||
                            str.replace("\r","").replace("\n","").matches(EXEPTION_DETAIL5) ||
                            str.replace("\r","").replace("\n","").matches(REBOOT)) {
                // Lines of the module's exception report and reboot markers are likewise dropped
                // and trigger a restart.
                hasNBIOT_STAT = true;
            } else if (str.replace("\r","").replace("\n","").matches(SUB) || str.replace("\r","").replace("\n","").matches(SUB_EX)) {
                //移除回显等多余项
                continue;
            } else if (str.replace("\r","").replace("\n","").matches(PUB) || str.replace("\r","").replace("\n","").matches(PUB_EX)) {
                //移除回显等多余项
                continue;
            } else if (str.replace("\r","").replace("\n","").matches(CLOSE) || str.replace("\r","").replace("\n","").matches(CLOSE_EX) || str.replace("\r","").replace("\n","").matches(CLOSE_EXT)) {
                //移除回显等多余项
                continue;
            } else if (str.replace("\r","").replace("\n","").matches(CPIN_nr) || str.replace("\r","").replace("\n","").matches(CPIN_r)) {
                //移除回显等多余项
                continue;

            } else if (str.replace("\r","").replace("\n","").matches(IP) ) {
                //移除回显等多余项
                continue;
            } else if (str.replace("\r","").replace("\n","").matches(OPEN) ) {
                //移除回显等多余项
                continue;
            } else {
                //信息内容
                String originStr = str;
                // Reboot markers embedded inside a message line are cut out; if anything was cut,
                // the rest of the line is still kept but a restart is requested.
                String afterStr = str.replaceAll(REBOOT,"");
                temp += afterStr;
                if(!originStr.equals(afterStr)){
                    log.error("设备"+holder.getGatewayID()+"收到异常信息："+originStr);
                    hasNBIOT_STAT = true;
                }
            }
        }
        // prepareRestartDevice sets the bean status to "2", which sendMessage checks after parsing
        // to report the publish as not sent.
        if(hasNBIOT_STAT){
            prepareRestartDevice(holder.getPortID());
        }

        try {
             br.close();
             strReader.close();
         } catch (IOException e) {
              log.error("数据流关闭异常",e);
        }
        // Example: the joined text +QMTRECV: 0,1,"ID","A"+QMTRECV: 0,2,"ID","B" splits into an
        // empty first piece and two bodies, which are re-prefixed as +QMTRECV: 0,1,... and
        // +QMTRECV: 0,2,.... A bare "RECV:" marker splits the same way.
        String[] split = temp.split("(\\+QMT){0,1}RECV:");
        List<String> messages = new ArrayList<>();
        for (int i = 0; i < split.length; i++) {
            // Empty pieces occur when the text starts with a marker or holds two adjacent markers;
            // they carry nothing and are skipped.
            if (split[i] == null || split[i].length() == 0) {
                continue;
            }
            messages.add("+QMTRECV:" + split[i]);
        }
        // String.split drops trailing empty pieces, so a text ending in a bare marker would
        // otherwise lose it; adding "+QMTRECV:" keeps it as an unrecognized piece, which makes
        // isCompleteMessages report incomplete so the caller reads more.
        if (temp.endsWith("RECV:")) {
            messages.add("+QMTRECV:");
        }
        return messages;
    }

    /**
     * 重启设备
     */
    private void prepareRestartDevice(String portName) {
        NbIoTBean deviceInfo = nbiotDeviceInfoGetter.findDeviceByPortID(portName);
        if (deviceInfo != null) {
            log.error("设备连接异常，即将重启！【BC26-prepareRestartDevice】");
            // Marks the bean as restarting, which sendMessage rejects and reports as unsent, then
            // interrupts WatchDog; does nothing when no bean is registered for the port.
            deviceInfo.setUsingStatus("2");
            log.info(deviceInfo.getGatewayID() + "即将重启。。。");
            WatchDog.getInstance().interrupt();
        }
    }

    /**
     * 初始化设备
     */
    @Override
    public boolean initDevice(SerialPort serialPort) {

        // AT+QRST=1 resets the module; the reply is first collected after a fixed 1.5 s wait.
        if (!execAtCommand(nbiotDeviceInfoGetter.findDeviceByPortID(serialPort.getPortName()),
                           serialPort,"AT+QRST=1\r","UTF-8")) {
            log.error("端口" + serialPort.getPortName() + "未打开。。");
            return false;
        }

        try {
            //等待模组重启
            Thread.sleep(1500);
        } catch (InterruptedException e) {
            log.info("设备初始化等待被打断(1)");
        }
        String response = ModemDriver.getStrResponse(serialPort, false, "", "UTF-8");
        int recvCount = 0;
        // Each pass waits 300 ms and appends newly read text. The loop continues only while the
        // text starts with "AT+QRST=?" and is exactly 22 characters long, for at most 31 passes; a
        // 31-character text with that start, or any other text, ends it at once.
        while (serialportConnected(serialPort)) {
             recvCount++;
             try {
                 Thread.sleep(300);
             } catch (InterruptedException e) {
                 log.info("设备初始化等待被打断(2)");
             }
             response += ModemDriver.getStrResponse(serialPort, false, "", "UTF-8");
             if (response.startsWith("AT+QRST=?") && response.length() == 31) {
                 break;
             } else if (!response.startsWith("AT+QRST=?") || response.length() != 22) {
                 break;
             } else if (recvCount > 30) {
                 //超过读取次数
                 break;
             }
        }
        // Any non-empty text counts as a successful start; command echo is then switched off so
        // later replies do not begin with the echoed command.
        if (!Utils.isEmptyStr(response)) {
            commandNotEcho(serialPort);
            return true;
        }
        log.info("设备初始化异常。。。"+response);
        return false;
    }

    /**
     * 发送信息
     *
     * @param filter 发布主题
     * @param messageContent 信息内容
     * @param holder
     * @return
     */
    @Override
    public boolean sendMessage(String filter,String messageContent, NbIoTBean holder) {
        // The cast requires a BC26NbIoTBean, and the type-string check then rejects beans whose
        // device type is not this driver's.
        BC26NbIoTBean deviceInfo = (BC26NbIoTBean)holder;
        if(!"Quectel_BC26".equals(deviceInfo.getDeviceType())){
            log.error(deviceInfo.getGatewayID()+"访问异常。。");
            return false;
        }

        // Status "0" means the device is stopped and "2" that it is restarting; neither state
        // accepts a publish.
        if ("0".equals(deviceInfo.getUsingStatus())) {
            log.info(deviceInfo.getGatewayID() + "已经停止。。");
            return false;
        }

        if ("2".equals(deviceInfo.getUsingStatus())) {
            log.info(deviceInfo.getGatewayID() + "正在重启。。");
            return false;
        }

        PropertiesConfiguration configs = JDSMSServer.getInstance().getProperties();
        String portName = deviceInfo.getPortID();
        boolean isSended = false;

        SerialPort serialPort = nbiotDeviceInfoGetter.getSerialPort(portName);
        int mqtt_qos = configs.getInt("settings.mqtt_qos", 1);
        int messageID = deviceInfo.getMessageID();
        // With QoS 0 the message ID is sent as 0, and the success pattern below then expects 0 as
        // well.
        if (mqtt_qos == 0) {
            messageID = 0;
        }
        // Example with connect ID 0, message ID 5 and QoS 1: AT+QMTPUB=0,5,1,0,"topic","text"
        // followed by a carriage return; the fourth field is the retain flag, always 0 here.
        String publish = "AT+QMTPUB=" + deviceInfo.getTcpConnectID() + "," + messageID + "," + mqtt_qos + ",0,"+"\"" + filter + "\",\"" + messageContent+"\"\r";

        // Success requires "OK" followed by a PUB report for this connect ID and message ID with
        // result 0; line breaks are removed from the text before matching.
        String SUCCESSED = "OK[\\s\\S]*(\\+QMT){0,1}PUB: " + deviceInfo.getTcpConnectID() + "," + messageID +","+"0";

        String STAT = "(\\+QMT){0,1}STAT: [0-9]+,[0-9]+";
        // The whole crash report is matched as one pattern against the text with line breaks
        // removed.
        String EXEPTION = "[\\s]*------------- Exception called -------------[\\s]*" +
                "[\\s]*assert failed: pxQueue[\\s]*" +
                "[\\s]file: ../../../../../kernel/rtos/FreeRTOS/Source/queue.c[\\s]*" +
                "[\\s]line: 1741[\\s]*" +
                "[\\s]genie connected: No[\\s]*" +
                "[\\s]auto-reboot: Yes[\\s]*";
        Pattern p = Pattern.compile(SUCCESSED);
        Pattern p1 = Pattern.compile(STAT);
        Pattern p2 = Pattern.compile(EXEPTION);
        //抢到锁才能发送数据
        synchronized (serialPort) {
            // Writing and waiting happen under the port lock, so no other locked exchange reads
            // this reply.
            if(!execAtCommand(deviceInfo, serialPort,publish,"UTF-8")){
                log.error("端口" + serialPort.getPortName() + "未打开。。");
                return false;
            }
            byte[] response = ModemDriver.getBytesResponse(serialPort, "UTF-8");
            int recvCount = 0;
            // Polls every 300 ms for up to 300 reads. A reply of exactly "ERROR" returns false at
            // once; a status line or crash report requests a restart and leaves isSended false.
            while (serialportConnected(serialPort)) {
                String temp = Utils.getString(response);
                if (temp.replace("\r","").replace("\n","").equals("ERROR")) {
                    log.info("设备" + deviceInfo.getGatewayID() + "信息发送失败." + "返回值：" + temp);
                    return false;
                }
                Matcher m = p.matcher(temp.replace("\r","").replace("\n",""));
                if (m.find()) {
                    isSended = true;
                    break;
                }
                Matcher match1 = p1.matcher(temp.replace("\r","").replace("\n",""));
                Matcher match2 = p2.matcher(temp.replace("\r","").replace("\n",""));
                if (match1.find() || match2.find()) {
                    //设备进入死机状态
                    prepareRestartDevice(serialPort.getPortName());
                    break;
                }

                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    log.error("等待发送信息命令的返回结果时被打断。。。");
                }
                byte[] bytesResponse = ModemDriver.getBytesResponse(serialPort, "UTF-8");
                bytesResponse = Utils.mergeByteArray(bytesResponse,response);
                response = bytesResponse;

                if (++recvCount >= 300) {
                    break;
                }
            }

            // Downlink RECV lines that arrived with the reply are parsed and delivered before the
            // lock is released; this parsing can itself set the status to "2".
            getCompleteMessages(response, serialPort, deviceInfo,"发信线程");

            // If a restart was requested during this exchange, false is returned even after a
            // success match, so the caller must send the content again.
            if ("2".equals(deviceInfo.getUsingStatus())) {
                log.info("由于设备发生了重启，"+messageContent+"要重新发送！");
                isSended = false;
            }
        }

        return isSended;
    }

    /**
     * 关闭命令回显
     * @param serialPort
     */
    @Override
    public void commandNotEcho(SerialPort serialPort) {

        if(!execAtCommand(nbiotDeviceInfoGetter.findDeviceByPortID(serialPort.getPortName()),
                serialPort,"ATE0\r","UTF-8")){
            log.error("端口"+serialPort.getPortName()+"未打开。。");
            return;
        }

        // ATE0 turns echo off; the result is only logged, and the method returns nothing either
        // way.
        String response = ModemDriver.getStrResponse(serialPort,false,"[\\s\\S]*OK","UTF-8");
        if(response.contains("OK")){
            log.info("关闭命令回显成功");
        }else{
            log.error("关闭命令回显失败");
        }
    }



    /**
     * 订阅是否成功
     *
     * @return
     */
    @Override
    public boolean subSucessed(String portName) {
        SerialPort serialPort = nbiotDeviceInfoGetter.getSerialPort(portName);
        BC26NbIoTBean deviceInfo = (BC26NbIoTBean)nbiotDeviceInfoGetter.findDeviceByPortID(portName);
        // The bean for the port is cast to BC26NbIoTBean and must carry this driver's device type,
        // otherwise false is returned.
        if(!"Quectel_BC26".equals(deviceInfo.getDeviceType())){
            log.error(deviceInfo.getGatewayID()+"访问异常。。");
            return false;
        }

        PropertiesConfiguration configs = JDSMSServer.getInstance().getProperties();
        int mqtt_qos = configs.getInt("settings.mqtt_qos", 1);
        // With QoS 1 a reply "OK +QMTSUB: 0,1,0,1" matches: result 0 and a granted QoS equal to
        // the configured one.
        String SUCCESSED = "OK[\\s\\S]*(\\+QMT){0,1}SUB: [0-9]+,[0-9]+,0," + mqtt_qos;
        // A result field of 1 or 2 is treated as a failed subscription.
        String UNRECOGNIZED_QOS = "OK[\\s\\S]*(\\+QMT){0,1}SUB: [0-9]+,[0-9]+,[1-2]+";
        String EXEPTION = "[\\s]*------------- Exception called -------------[\\s]*";
        String STAT = "(\\+QMT){0,1}STAT: [0-9]+,[0-9]+";
        String RECV = "(\\+QMT){0,1}RECV: [0-9]+,[0-9]+,\""+deviceInfo.getCommunicationID()+"\",\""+"[\\s\\S]+"+"\"$";
        Pattern p_s = Pattern.compile(SUCCESSED);
        Pattern p_uq = Pattern.compile(UNRECOGNIZED_QOS);
        Pattern p_e = Pattern.compile(EXEPTION);
        Pattern p_stat = Pattern.compile(STAT);
        Pattern p_recv = Pattern.compile(RECV);

        Matcher m_s = null;
        Matcher m_uq = null;
        Matcher m_e = null;
        Matcher m_stat = null;
        Matcher m_recv = null;
        synchronized (serialPort) {
            // Subscribes to the topic named by the communication ID and reuses the bean's message
            // ID as the packet ID.
            if(!execAtCommand(deviceInfo, serialPort,"AT+QMTSUB=" + deviceInfo.getTcpConnectID() + "," + deviceInfo.getMessageID() + ","+"\""+deviceInfo.getCommunicationID()+"\"," + mqtt_qos + "\r","UTF-8")){
                log.error("端口"+serialPort.getPortName()+"未打开。。");
                return false;
            }

            byte[] bytesResponse = ModemDriver.getBytesResponse(serialPort, "UTF-8");
            byte[] response = bytesResponse;
            int recvCount = 0;
            String temp = "";
            while (serialportConnected(serialPort)) {
                temp = Utils.getString(response);

                if (temp.replace("\r","").replace("\n","").equals("ERROR")) {
                    return false;
                }

                m_s = p_s.matcher(temp.replace("\r","").replace("\n",""));
                m_uq = p_uq.matcher(temp.replace("\r","").replace("\n",""));
                m_e = p_e.matcher(temp.replace("\r","").replace("\n",""));
                m_stat = p_stat.matcher(temp.replace("\r","").replace("\n",""));
                m_recv = p_recv.matcher(temp.replace("\r","").replace("\n",""));
                // Any success or failure marker, a status line or a received message ends the
                // wait; the outcome is decided after parsing below.
                if (m_s.find() || m_uq.find() || m_e.find() || m_stat.find() || m_recv.find()) {
                    break;
                }

                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    log.error("等待MQTT服务器订阅是否成功的反馈信息时被打断。。。");
                }

                bytesResponse = ModemDriver.getBytesResponse(serialPort, "UTF-8");
                response = Utils.mergeByteArray(bytesResponse,response);

                if (++recvCount >= 300) {
                    //超时直接跳出
                    break;
                }
            }
            // Empty text also covers a loop that never ran, in which case the matchers are still
            // null; returning here keeps the reset calls below from failing.
            if(temp == null || temp.equals("")){
                return false;
            }


            // Parses the reply for downlink messages before deciding, whatever the outcome.
            getCompleteMessages(response, serialPort, deviceInfo,"订阅主题");

            m_s.reset();
            m_recv.reset();
            m_uq.reset();
            m_e.reset();
            m_stat.reset();
            // The matchers are reset and searched again over the same text; failure markers are
            // checked first, so a text holding both a failure and a success marker counts as
            // failure, and a received message on the topic counts as success.
            if (m_uq.find() || m_e.find() || m_stat.find()) {
                log.error("订阅主题失败");
                log.error(serialPort.getPortName() + "返回：" + temp);
                return false;
            } else if (m_s.find() || m_recv.find()) {
                log.info("订阅主题成功");
                return true;
            }

            return false;
        }
    }

    /**
     * Runs the connection sequence in a fixed order (session setting, keep-alive, open, then
     * connect) and stops at the first step that fails. Returns true on a CONN result 0 for this
     * connect ID or on a received message for the device's topic.
     */
    @Override
    public boolean connectSucessed(String portName) {
        SerialPort serialPort = nbiotDeviceInfoGetter.getSerialPort(portName);
        BC26NbIoTBean deviceInfo = (BC26NbIoTBean)nbiotDeviceInfoGetter.findDeviceByPortID(portName);
        if(!"Quectel_BC26".equals(deviceInfo.getDeviceType())){
            log.error(deviceInfo.getGatewayID()+"访问异常。。");
            return false;
        }

        if (!setSession(serialPort, deviceInfo)) {
            return false;
        }

        if (!setKeepAlive(serialPort, deviceInfo)) {
            return false;
        }

        if (!openMqttConnection(serialPort,deviceInfo)) {
            return false;
        }

        PropertiesConfiguration configs = JDSMSServer.getInstance().getProperties();
        String user = configs.getString("settings.mqtt_user", "0000");
        String password = configs.getString("settings.mqtt_password", "0000");

        // The client ID is the communication ID; user and password come from configuration and are
        // inserted unquoted, for example AT+QMTCONN=0,"ID",user,password followed by a carriage
        // return.
        String connect = "AT+QMTCONN=" + deviceInfo.getTcpConnectID() + "," + "\"" + deviceInfo.getCommunicationID()+"\""+ "," +user + "," +password+"\r";
        // "0,0" after the connect ID is the expected result 0 and return code 0.
        String SUCCESSED = "OK[\\s\\S]*(\\+QMT){0,1}CONN: "+deviceInfo.getTcpConnectID() + "," + "0" + "," + "0";
        String RECV = "(\\+QMT){0,1}RECV: [0-9]+,[0-9]+,\""+deviceInfo.getCommunicationID()+"\",\""+"[\\s\\S]+"+"\"$";
        Pattern p1 = Pattern.compile(SUCCESSED);
        Pattern p2 = Pattern.compile(RECV);
        Matcher m1 = null;
        Matcher m2 = null;
        synchronized (serialPort) {
            if(!execAtCommand(deviceInfo, serialPort,connect,"UTF-8")){
                log.error("端口"+serialPort.getPortName()+"未打开。。");
                return false;
            }

            byte[] response =  ModemDriver.getBytesResponse(serialPort, "UTF-8");
            int recvCount = 0;
            String temp = "";
            while (serialportConnected(serialPort)) {
                temp = Utils.getString(response);
                // A text that matches the success pattern in full returns true at once, before the
                // reply is passed to getCompleteMessages.
                if (temp.replace("\r","").replace("\n","").matches(SUCCESSED)) {
                    return true;
                }

                if (temp.replace("\r","").replace("\n","").equals("ERROR")) {
                    return false;
                }
                m1 = p1.matcher(temp.replace("\r","").replace("\n",""));
                m2 = p2.matcher(temp.replace("\r","").replace("\n",""));
                if (m1.find() || m2.find()) {
                    break;
                }

                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    log.error("等待MQTT服务器连接是否成功的反馈信息时被打断。。。");
                }

                byte[] bytesResponse = ModemDriver.getBytesResponse(serialPort, "UTF-8");
                response = Utils.mergeByteArray(bytesResponse,response);
                // At most 150 reads of 300 ms each, half the limit used for publish and subscribe.
                if (++recvCount >= 150) {
                    break;
                }
            }

            if(temp == null || temp.equals("")){
                return false;
            }

            getCompleteMessages(response, serialPort, deviceInfo,"连接MQTT服务器");

            m1.reset();
            m2.reset();
            boolean con = m1.find();
            boolean recv = m2.find();
            // A received message for the device's topic also counts as connected and sets the
            // status to "1"; a plain CONN success leaves the status unchanged.
            if (con || recv) {
                if (recv) {
                    deviceInfo.setUsingStatus("1");
                }
                return true;
            }

            return false;
        }
    }
    /**
     * 设置连接参数:Session
     *
     * @param serialPort 串口
     *
     */
    private boolean setSession(SerialPort serialPort, BC26NbIoTBean deviceInfo) {
        // Sets the session option for this connect ID to 0.
        String session = "AT+QMTCFG=\"SESSION\"," + deviceInfo.getTcpConnectID() + ",0\r";
        synchronized (serialPort) {
            if(!execAtCommand(deviceInfo,serialPort,session,"UTF-8")){
                log.error("端口"+serialPort.getPortName()+"未打开。。");
                return false;
            }
            // Only an exact "OK" reply counts as success; any other text is logged and yields
            // false.
            String result = ModemDriver.getStrResponse(serialPort, false, "OK","UTF-8");
            if("OK".equals(result)){
                log.info(deviceInfo.getGatewayID()+"连接参数【Session】设定成功。");
                return true;
            }

            log.error(deviceInfo.getGatewayID()+"连接参数【Session】设定失败：" + result);
            return false;
        }

    }

    /**
     * 设置连接参数:KeepAlive
     *
     * @param serialPort 串口
     *
     */
    private boolean setKeepAlive(SerialPort serialPort, BC26NbIoTBean deviceInfo) {

        PropertiesConfiguration configs = JDSMSServer.getInstance().getProperties();
        // Keep-alive value from configuration, 10 when unset, sent for this connect ID; success
        // follows the same exact-"OK" rule as setSession.
        int mqtt_keepalive = configs.getInt("settings.mqtt_keepalive", 10);
        String keepalive = "AT+QMTCFG=\"KEEPALIVE\"," + deviceInfo.getTcpConnectID() + ","
                + mqtt_keepalive + "\r";
        synchronized (serialPort){
            if(!execAtCommand(deviceInfo, serialPort,keepalive,"UTF-8")){
                log.error("端口"+serialPort.getPortName()+"未打开。。");
                return false;
            }

            String result = ModemDriver.getStrResponse(serialPort, false, "OK","UTF-8");
            if("OK".equals(result)){
                log.info(deviceInfo.getGatewayID()+"连接参数【KeepAlive】设定成功。");
                return true;
            }

            log.error(deviceInfo.getGatewayID()+"连接参数【KeepAlive】设定失败：" + result);
            return false;
        }


    }

    /**
     * Opens the network link to the configured broker host and port for this connect ID; the whole
     * reply must match "OK" followed by an OPEN result 0 for this connect ID.
     */
    private boolean openMqttConnection(SerialPort serialPort,BC26NbIoTBean deviceInfo){
        PropertiesConfiguration configs = JDSMSServer.getInstance().getProperties();
        String mqtt_server = configs.getString("settings.mqtt_server", "203.0.113.10");
        String mqtt_port = configs.getString("settings.mqtt_port", "1883");
        String result = "OK[\\s\\S]*(\\+QMT){0,1}OPEN: "+deviceInfo.getTcpConnectID() + "," + "0" ;
        String open = "AT+QMTOPEN=" + deviceInfo.getTcpConnectID() + ",\"" + mqtt_server+"\"," + mqtt_port + "\r";
        synchronized (serialPort){
            if(!execAtCommand(deviceInfo, serialPort,open,"UTF-8")){
                log.error("端口"+serialPort.getPortName()+"未打开。。");
                return false;
            }
            String response = ModemDriver.getStrResponse(serialPort, false, result,"UTF-8");

            if(response.matches(result)){
                log.info(deviceInfo.getGatewayID()+"打开连接成功。");
                return true;
            }

            log.error(deviceInfo.getGatewayID()+"打开连接失败失败：" + response);
            return false;
        }

    }


    /**
     * Sends AT+QMTCLOSE for the bean's connect ID and waits up to 150 reads of 300 ms for a CLOSE
     * result 0 or an "ERROR"; the outcome is only logged, and the collected text is then parsed
     * for downlink messages.
     */
    @Override
    public void disconnectMQTTServer(SerialPort serialPort){
        BC26NbIoTBean deviceInfo = nbiotDeviceInfoGetter.findBC26NbIoTBeanByPortID(serialPort.getPortName());
        String connectId = deviceInfo.getTcpConnectID()+"";
        if(!execAtCommand(deviceInfo, serialPort,"AT+QMTCLOSE="+connectId+"\r","UTF-8")){
            log.error("端口"+serialPort.getPortName()+"未打开。。");
            return;
        }
        // Matches a CLOSE report with result 0 for any connect ID.
        String CLOSE1 =  "(\\+QMT){0,1}CLOSE: [0-9]+,0";
        Pattern p1 = Pattern.compile(CLOSE1);
        Matcher m1 = null;
        byte[] response = ModemDriver.getBytesResponse(serialPort, "UTF-8");
        int recvCount = 0;
        String temp = "";
        while (serialportConnected(serialPort)) {
            temp = Utils.getString(response);
            if (temp.replace("\r","").replace("\n","").matches(CLOSE1)) {
                log.info(deviceInfo.getGatewayID()+"网络关闭成功(1)");
                break;
            }
            if (temp.replace("\r","").replace("\n","").equals("ERROR")) {
                log.info(deviceInfo.getGatewayID()+"网络关闭失败(1)。");
                break;
            }
            m1 = p1.matcher(temp.replace("\r","").replace("\n",""));

            if (m1.find()) {
                break;
            }

            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                log.error("等待MQTT服务器连接是否成功的反馈信息时被打断。。。");
            }

            byte[] bytesResponse = ModemDriver.getBytesResponse(serialPort, "UTF-8");
            response = Utils.mergeByteArray(bytesResponse,response);
                if (++recvCount >= 150) {
                break;
            }
        }
        // Empty text means nothing was read at all, which is logged as a failed close.
        if(temp == null || temp.equals("")){
            log.info(deviceInfo.getGatewayID()+"网络关闭失败(2)");
        }
        getCompleteMessages(response, serialPort, deviceInfo,"断开MQTT服务器连接");

    }

    /**
     * No connection check is made for this device type: the method logs a skip and returns true.
     */
    @Override
    public boolean connectionOK(String portName) {
        NbIoTBean nbIoTBean = nbiotDeviceInfoGetter.findDeviceByPortID(portName);
        log.info("设备"+nbIoTBean.getGatewayID()+"是"+"Quectel_BC26"+"设备，跳过检测。。");
        return true;
    }

    /**
     * 继续从串口读取信息中缺失的部分
     */
    private byte[] readRemainingBytes(SerialPort serialPort, String messages,NbIoTBean deviceInfo) {
        // rest holds only the bytes read in this call, for logging; all holds the given text plus
        // those bytes and is what gets returned.
        byte[] rest = null;
        int restCount = 0;
        // A partial piece that already has the full RECV form for this device's topic is returned
        // unchanged, and nothing more is read.
        if ("Quectel_BC26".equals(deviceInfo.getDeviceType())
                && messages.endsWith("\"")
                && messages.matches("(\\+QMT){0,1}RECV: [0-9]+,[0-9]+,\""+deviceInfo.getCommunicationID()+"\",\""+"[\\s\\S]+"+"\"$")) {
            log.info("信息不完整（设备导致的信息丢失）："+messages);
            return Utils.getByteArray(messages);
        }

        byte[] all = messages.getBytes();
        while (true) {
            // The lock is reentrant, so this works when called from getCompleteMessages, which
            // already holds it.
            synchronized (serialPort) {
                byte[] readBytes = new byte[1];
                if (!serialportConnected(serialPort)) {
                    return null;
                }
                try {
                    if (serialPort.isOpened()) {
                        // Waits in 300 ms steps while the input buffer is empty; after 49 empty
                        // waits the device is treated as unresponsive and the text gathered so far
                        // is returned.
                        while (serialPort.getInputBufferBytesCount() <=0&& restCount < 50) {
                            try {
                                Thread.sleep(300);
                            } catch (InterruptedException e) {
                                log.info("线程等待被打断。。。");
                            }
                            if (++restCount >= 49) {
                                log.error("设备" + deviceInfo.getGatewayID() + "未响应!");
                                log.info("从端口" + serialPort.getPortName() + "读到消息(字节)：【" + Utils.getString(rest) + "】");
                                return all;
                            }
                        }

                        // Reads a single byte at a time so the read can stop right where the next
                        // message marker begins.
                        readBytes = serialPort.readBytes(1);
                    }
                } catch (SerialPortException e) {
                    log.error("读串口" + serialPort.getPortName() + "失败。。。",e);
                    break;

                }


                // A null read counts as an empty poll; the counter is shared with the wait above,
                // and more than 50 in total ends the loop.
                if (readBytes == null) {
                    //没有读取到消息
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        log.info("线程等待被打断。。。");
                    }
                    if (++restCount > 50) {
                        break;
                    }
                } else {
                    rest = Utils.mergeByteArray(readBytes, rest);
                    all = Utils.mergeByteArray(readBytes, all);
                    String allStr = Utils.getString(all);

                    if("Quectel_BC26".equals(deviceInfo.getDeviceType())){
                        // A trailing "+QMT" means the next message has started; those four
                        // characters are cut and the text before them is returned as the completed
                        // message.
                        if (allStr.endsWith("+QMT")) {
                            log.info("从端口" + serialPort.getPortName() + "读到消息(字节)：【" + Utils.getString(rest) + "】");
                            log.info("信息缺失部分已经读完：" + allStr);
                            allStr = allStr.substring(0, allStr.length() - 4);
                            return Utils.getByteArray(allStr);
                        }

                        //状态变化或重启信息，需要重启设备
                        String MQTTRX = "((\\+QMT){0,1}STAT: [0-9]+,[0-9]+)$";
                        // A status line at the end or a reboot marker anywhere marks the device as
                        // restarting and interrupts WatchDog; both are removed from the returned
                        // text.
                        String REBOOT = "Rb[\\S\\s]+B[\\S\\s]+";
                        Pattern p1 = Pattern.compile(MQTTRX);
                        Pattern p2 = Pattern.compile(REBOOT);
                        Matcher match1 = p1.matcher(allStr.replace("\r","").replace("\n",""));
                        Matcher match2 = p2.matcher(allStr.replace("\r","").replace("\n",""));
                        if (match1.find()||match2.find()) {

                            deviceInfo.setUsingStatus("2");
                            WatchDog.getInstance().interrupt();
                            log.info("从端口" + serialPort.getPortName() + "读到消息(字节)：【" + Utils.getString(rest) + "】");
                            return Utils.getByteArray(allStr.replaceAll(REBOOT,"").replaceAll(MQTTRX,""));
                        }

                        //以ERROR结尾
                        if (allStr.replace("\r","").replace("\n","").endsWith("ERROR")) {
                            log.info("从端口" + serialPort.getPortName() + "读到消息(字节)：【" + Utils.getString(rest) + "】");
                            allStr = allStr.replace("ERROR","");
                            return Utils.getByteArray(allStr);
                        }
                    }

                    // For the other device type the marker is "+MQTT" (five characters); a REC
                    // line without a PUBREC line triggers a restart, and the two listed reboot
                    // causes stop the device through stopDevice.
                    if("M5310-A".equals(deviceInfo.getDeviceType())){
                        //M5310_A
                        if (allStr.endsWith("+MQTT")) {
                            log.info("从端口" + serialPort.getPortName() + "读到消息(字节)：【" + Utils.getString(rest) + "】");
                            log.info("信息缺失部分已经读完：" + allStr);
                            allStr = allStr.substring(0, allStr.length() - 5);
                            return Utils.getByteArray(allStr);
                        }

                        //这是MQTT服务器下发数据
                        String MQTTREC = "(\\+MQTT){0,1}REC:[0-9]+";
                        String PUBREC = "(\\+MQTT){0,1}PUBREC:[0-9]+,[0-9]+";

                        Pattern rec = Pattern.compile(MQTTREC);
                        Pattern pubrec = Pattern.compile(PUBREC);

                        Matcher m_rec = rec.matcher(allStr.replace("\r","").replace("\n",""));
                        Matcher m_pubrec = pubrec.matcher(allStr.replace("\r","").replace("\n",""));

                        if (m_rec.find() && !m_pubrec.find()) {

                            deviceInfo.setUsingStatus("2");
                            WatchDog.getInstance().interrupt();
                            log.info("从端口" + serialPort.getPortName() + "读到消息(字节)：【" + Utils.getString(rest) + "】");
                            return Utils.getByteArray(allStr.replaceAll(MQTTREC,""));
                        }

                        if(allStr.contains("REBOOT_CAUSE_APPLICATION_WATCHDOG") || allStr.contains("REBOOT_CAUSE_PROTOCOL_RPC_TIMEOUT")){
                            stopDevice(serialPort.getPortName());
                        }


                    }

                }
            }
        }
        // Reached when a read throws or the empty-poll limit is passed; the gathered text is
        // returned as it stands.
        if (all != null && all.length != 0) {
            log.info("从端口" + serialPort.getPortName() + "读到消息(字节)：【" + Utils.getString(rest) + "】");
        }
        return all;
    }

    /**
     * 获取未处理过的完整的信息
     *
     * @param bytesResponse
     * @param serialPort
     * @param holder
     */
    @Override
    public void getCompleteMessages(byte[] bytesResponse, SerialPort serialPort,NbIoTBean holder,String deviceStatus) {
        int readTimes = 0;
        // response grows with every poll, and each retry parses the whole buffer again from the
        // start.
        byte[] response = bytesResponse;
        List<String> returnMessages = new ArrayList<>();
        List<String> responsePacket = new ArrayList<>();

        // Held for the whole drain, so no other locked exchange on this port reads its replies
        // meanwhile.
        synchronized (serialPort) {
            //返回值是强调返回的信息是否完整，不是强调返回的信息是否合法
            while (!isCompleteMessages(response,holder,returnMessages,responsePacket)) {
                // 返回不完整的信息
                log.debug("收到不完整信息：【"+deviceStatus+"】" + Utils.getString(response));

                // After 15 retries, or once more than 50 messages parse, polling stops; the first
                // unrecognized piece is then completed byte by byte with readRemainingBytes and
                // parsed on its own.
                if (readTimes >= 15 || returnMessages.size() > 50) {
                    log.info("读串口次数:"+readTimes);
                    log.info("内存中信息条数："+returnMessages.size());
                    if(!responsePacket.isEmpty()){
                        log.info("信息接收完整前" + responsePacket.get(0));
                        byte[] allBytes = readRemainingBytes(serialPort,responsePacket.get(0),holder);
                        log.info("信息接收完整后" + Utils.getString(allBytes));
                        List<String> returnMessages_t = new ArrayList<>();
                        List<String> responsePacket_t = new ArrayList<>();
                        // The completed piece is parsed into fresh lists; its messages are added
                        // only if it parses as complete, otherwise the leftovers are logged and
                        // dropped.
                        boolean result = isCompleteMessages(allBytes,holder,returnMessages_t,responsePacket_t);
                        if(!result){
                            log.error("下列信息未接收完。。。。");
                            for(int i = 0 ;i < responsePacket_t.size();i++){
                                log.info(responsePacket_t.get(i));
                            }
                        } else {
                            returnMessages.addAll(returnMessages_t);
                        }
                    }
                    break;
                }

                // A lost connection ends the drain; messages parsed on the last pass are still
                // delivered below.
                if(!serialportConnected(serialPort)){
                    log.info("设备"+holder.getGatewayID()+"掉线了。。。");
                    log.info("信息可能有丢失："+ Utils.getString(response));
                    break;
                }


                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                }
                byte[] bytesReponse = ModemDriver.getBytesResponse(serialPort, "UTF-8");
                bytesReponse = Utils.mergeByteArray(bytesReponse, response);
                response = bytesReponse;

                // Fresh lists are needed because isCompleteMessages appends to them and the next
                // pass parses the whole, longer buffer again; keeping them would deliver messages
                // twice.
                responsePacket = new ArrayList<>();
                returnMessages = new ArrayList<>();
                readTimes++;
            }
        }

        // Delivery happens after the lock is released, one call per message in parse order.
        for (int i = 0; i < returnMessages.size(); i++) {
            nbiotMessageHolder.updateMessageList(holder, returnMessages.get(i));
        }
    }

    /**
     *判断设备是否响应AT指令
     */
    @Override
    public boolean isDeviceAT(SerialPort serialPort) {
        // Passes no bean to execAtCommand and writes a bare AT command.
        if(!execAtCommand(null, serialPort,"AT"+"\r","UTF-8")){
            log.error("端口"+serialPort.getPortName()+"未打开。。");
            return false;
        }
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            log.info("等待AT响应时被打断");
        }
        // Every "AT" is removed before comparing, so echoed command text does not prevent a match
        // with "OK"; anything else, including an empty reply after the 300 ms wait, yields false.
        String result = ModemDriver.getStrResponse(serialPort,false,"","UTF-8").replace("AT","");
        if("OK".equals(result)) {
            return true;
        }

        return false;
    }
}
