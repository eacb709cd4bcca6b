/*
 * Drives an NB-IoT modem over a jssc serial port using text AT commands. It reads signal, serial
 * number and network registration, reboots the module, configures and opens an MQTT session,
 * subscribes to a topic named by the device's communication ID, publishes and disconnects. Each
 * command goes out through execAtCommand, and the reply is collected by polling the port every 300
 * ms until a pattern appears or a retry cap runs out. Bytes gathered during a command go to
 * getCompleteMessages, which uses isCompleteMessages and splitMQTTMessages to drop command
 * replies, cut the rest into PUBLISH messages and check their length, reading more when a message
 * is cut short. Finished messages go to nbiotMessageHolder; reboot-cause texts stop the device,
 * while REC and timeout lines set its using status to "2" and interrupt the WatchDog.
 */
package cn.alvarex.otherModem.driver.nbiotDriver;

import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.otherModem.bean.NbIoTBean;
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
 * 驱动M5310-A
 */
public class M5310ANbIoTDriver extends NbIoTDriver {
    /**
     * Eagerly built single instance returned by getInstance. The class declares no instance
     * fields, so all ports share it, and per-device data lives in NbIoTBean and the lookup
     * services.
     */
    private static final M5310ANbIoTDriver INSTANCE = new M5310ANbIoTDriver();

    public static final M5310ANbIoTDriver getInstance() {
        return INSTANCE;
    }

    /**
     * Queries AT+CSQ and returns the two numbers of the reply as text. For example, a match
     * "+CSQ:20,0OK" is trimmed to "20,0". The default "99,99" is kept when the port cannot be
     * opened, the command fails or the reply does not match.
     */
    @Override
    public String getSignal(SerialPort com) {
        String ret = "99,99";
        // Records whether this call opened the port itself, so that it closes the port again
        // afterwards and leaves it closed as it was found.
        boolean isCloseCom = false;
        NbIoTBean nbiotDevice = nbiotDeviceInfoGetter.findDeviceByPortID(com.getPortName());
        // Locking on the port keeps the open, command and read sequence from interleaving with
        // another thread using the same SerialPort.
        synchronized (com) {
            //如果串口未连接，通过串口id获取该设备的信息，尝试连接该设备
            if (!serialportConnected(com)) {
                //尝试打开串口
                Utils.closePort(com);
                // The port is closed before it is reopened with the baud rate stored for this
                // device.
                log.info("正在尝试打开端口:" + com.getPortName());
                if (!Utils.openPort(nbiotDevice.getBaudrate(), com)) {
                    return ret;
                }
                isCloseCom = true;
            }

            //发送命令，获取信号强度
            if (!execAtCommand(nbiotDevice, com, "AT+CSQ\r", "UTF-8")) {
                log.error("端口" + com.getPortName() + "未打开。。");
                return ret;
            }

            // The pattern needs "OK" directly after the second number, so it only matches reply
            // text with nothing between them.
            String regex = "\\+CSQ:[0-9]+,[0-9]+OK";
            String response = ModemDriver.getStrResponse(com, false, regex, "UTF-8");
            Pattern p = Pattern.compile(regex);
            Matcher m = p.matcher(response);
            if (m.find()) {
                ret = m.group(0);
            }

            // Strips the trailing "OK" and the "+CSQ:" prefix, leaving just the two
            // comma-separated numbers.
            ret = Utils.deletePrefix(Utils.deleteSuffix(ret, "OK"), "+CSQ:");

            if (isCloseCom) {
                Utils.closePort(com);
            }
        }
        return ret;
    }

    /**
     * Sends AT+CGSN and returns the reply with a trailing "OK" removed, or an empty string when
     * the command could not be sent. The dash-separated pattern is handed to getStrResponse; the
     * returned text is not checked against it here.
     */
    @Override
    public String getSerialNumber(SerialPort com) {
        //获取NB-IOT模块的序列号
        String ret = "";
        NbIoTBean nbiotDevice = nbiotDeviceInfoGetter.findDeviceByPortID(com.getPortName());
        if (!execAtCommand(nbiotDevice, com, "AT+CGSN\r", "UTF-8")) {
            log.error("端口" + com.getPortName() + "未打开。。");
            return ret;
        }
        String regex = "[A-Z,0-9]+-[A-Z,0-9]+-[A-Z,0-9]+-[A-Z,0-9]+-[A-Z,0-9]+";
        String response = ModemDriver.getStrResponse(com, false, regex, "UTF-8");
        ret = Utils.deleteSuffix(response, "OK");
        return ret;
    }

    /**
     * Derives an 8-character uppercase hex ID. It takes the MD5 of the seed's UTF-8 bytes, reads
     * the digest as a non-negative BigInteger, prints it in hex and keeps the characters at index
     * 8 to 15. A null or empty serial gives an empty ID, and any exception also leaves it empty.
     */
    @Override
    public String getCommunicationID(String nbiotSerialNumber) {
        //通信ID获取算法
        String communicationID = "";
        if (nbiotSerialNumber == null || nbiotSerialNumber.equals("")) {
            return communicationID;
        }
        String randomSeed = nbiotSerialNumber;
        String temp = JDSMSServer.getInstance().getProperties().getString("random_number_seed", "");
        // A configured random_number_seed replaces the serial number as the seed only when it is
        // at least 10 letters or digits. In that case the ID is computed from the property alone,
        // independent of the serial.
        if (temp != null && !"".equals(temp) && temp.length() >= 10 && temp.matches("[0-9a-zA-Z]+")) {
            randomSeed = temp;
        }
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update((randomSeed).getBytes("UTF-8"));
            byte b[] = md.digest();
            // Signum 1 keeps the value non-negative, so toString(16) prints no minus sign. Leading
            // zero nibbles of the digest are dropped, so the hex text can be shorter than 32
            // characters, and the window below then shifts.
            BigInteger bi = new BigInteger(1, b);
            String newStr = bi.toString(16);
            // For a full 32-character hex string, index 8 to 15 covers the fifth to eighth digest
            // bytes. Those 8 hex characters, uppercased, become the ID.
            newStr = newStr.substring(8, 16).toUpperCase();
            communicationID = newStr;
        } catch (Exception e) {
            log.error("获取通信ID失败。。。", e);
        }
        return communicationID;
    }

    /**
     * Asks AT+CEREG? and returns true only when the reply, minus a trailing "OK", equals
     * "+CEREG:0,1" exactly. Any other status, such as "+CEREG:0,2", or a failed send gives false.
     */
    @Override
    public boolean networkNormal(SerialPort com) {
        //NB-IOT模块和基站通讯状态
        boolean ret = false;
        NbIoTBean nbiotDevice = nbiotDeviceInfoGetter.findDeviceByPortID(com.getPortName());
        if (!execAtCommand(nbiotDevice, com, "AT+CEREG?\r", "UTF-8")) {
            log.error("端口" + com.getPortName() + "未打开。。");
            return ret;
        }
        String expectedRTN = "+CEREG:0,1";
        String response = ModemDriver.getStrResponse(com, false, "OK", "UTF-8");
        String rtn = Utils.deleteSuffix(response, "OK");
        if (expectedRTN.equals(rtn)) {
            log.info(com.getPortName() + "网络正常。。。");
            ret = true;
        } else {
            log.info(rtn + "当前网络状态：" + rtn);
        }
        return ret;
    }

    /**
     * Splits the received bytes into PUBLISH payloads for this device and adds each valid one to
     * messages. It returns false at the first payload that fails a check, placing that payload in
     * inCompleteMessages. It returns true when all pass or none were found. Payloads before the
     * failing one stay in messages.
     */
    @Override
    public boolean isCompleteMessages(byte[] b, NbIoTBean device, List<String> messages, List<String> inCompleteMessages) {
        String messagesStr = Utils.getString(b);
        //服务端回复消息格式：+MQTTPUBLISH:0,qos,msgid,1(如果服务端回复两个byte的qos值太长的问题回复1，0表示为qos值小于2位，1表示大于2位),通信id,服务端回复字节长度,
        String communicationID = "";

        //处理一个具体的命令时，每轮循环开始
        List<String> listMessages = null;
        // An empty list also comes back when splitMQTTMessages stopped the device on a
        // reboot-cause line. That case therefore reports complete and nothing is retried.
        listMessages = splitMQTTMessages(messagesStr, device);
        if (listMessages == null || listMessages.size() == 0) {
            return true;
        }

        //+MQTT{0,1}PUBLISH:[0-9]+,[0-9]+,[0-9]+,[0-9]+,[0-9]+,通信识别ID,
        String regex = "(\\+MQTT){0,1}PUBLISH:[0-9]+,[0-9]+,[0-9]+,[0-9]+," + device.getCommunicationID() + "," + "[0-9]+" + ",[\\s\\S]*";

        //纯的mqtt头部正则：(\+MQTT){0,1}PUBLISH:[0-9]+,[0-9]+,[0-9]+,[0-9]+,xxx,[0-9]+,
        String mqttHeaderRegex = "(\\+MQTT){0,1}PUBLISH:[0-9]+,[0-9]+,[0-9]+,[0-9]+," + device.getCommunicationID() + "," + "[0-9]+" + ",";

        // Offset of the 3-character hex length field inside the data. The character just before
        // it, at index 34, flags a hex-encoded body with "U", and the body starts at index 38.
        int mqttFlagLength = 35;

        for (int i = 0; i < listMessages.size(); ++i) {
            String publishMessageStr = listMessages.get(i);
            if (publishMessageStr.matches(regex)) {
                String mqttDataStr = publishMessageStr.replaceFirst(mqttHeaderRegex, "");
                //数据长度匹配，如果不匹配则不放入队列
                int length = 0;
                // Data of 38 characters or fewer cannot hold the prefix, flag, length field and
                // any body. It is treated as cut short and left for a later read.
                if (Utils.isEmptyStr(mqttDataStr) || mqttDataStr.length() <= mqttFlagLength + 3) {//mqtt消息头的正则匹配没上，即返回的服务端信息不足
                    //收包不完整
                    inCompleteMessages.add(publishMessageStr);
                    return false;
                }

                // Example: if the characters at index 35 to 37 are "00A", the length is 10, and
                // the text after index 38 must hold at least 10 bytes.
                String lengthStr = mqttDataStr.substring(mqttFlagLength, mqttFlagLength + 3);

                boolean findLength = true;

                //有的情况，服务端返回的消息长度是不规范的，比如"+",这样是解析不到的
                try {
                    // Parsed as hex. A non-hex field, such as one containing "+" from a following
                    // message, throws and marks the message incomplete.
                    length = Integer.valueOf(lengthStr, 16);
                } catch (NumberFormatException e) {
                    findLength = false;
                }

                if (!findLength) {//没有找到长度字段
                    inCompleteMessages.add(publishMessageStr);
                    return false;
                }
                // By default the data is passed on as received; only the "U" case below replaces
                // the body.
                String mqttDataRealStr = mqttDataStr;

                //说明服务端返回的是中文
                if ("U".equals(mqttDataStr.substring(mqttFlagLength - 1, mqttFlagLength))) {
                    // With "U" the body is hex text: it is turned into bytes and back into a
                    // string, while the first 38 characters stay as they are. Any exception during
                    // that conversion is taken as a truncated message.
                    String mqttDataHeadStr = mqttDataStr.substring(0, mqttFlagLength + 3);
                    String mqttDataBodyStr = mqttDataStr.substring(mqttFlagLength + 3);
                    try {
                        byte[] mqttDataBodyBytes = Utils.hexStr2ByteArr(mqttDataBodyStr);
                        mqttDataRealStr = mqttDataHeadStr + Utils.getString(mqttDataBodyBytes);
                    } catch (Exception e) {
                        //转换异常，即返回消息不完整
                        inCompleteMessages.add(publishMessageStr);
                        return false;
                    }
                }

                //长度不匹配，即返回的消息体不完整
                if (length > Utils.getByteArray(mqttDataStr.substring(mqttFlagLength + 3)).length) {
                    inCompleteMessages.add(publishMessageStr);
                    return false;
                }

                // The decoded form, when one was built, is what reaches the message holder.
                messages.add(mqttDataRealStr);
            } else {
                //返回值不符合mqtt正则
                inCompleteMessages.add(publishMessageStr);
                return false;
            }
        }
        return true;
    }

    /**
     * 过滤掉命令回复，把收到的字符串拆分成单条的PUBLISH消息
     *
     * @param mfmessages 收到的字符串
     * @param device     设备
     * @return PUBLISH消息列表
     */
    private List<String> splitMQTTMessages(String mfmessages, NbIoTBean device) {
        // Every kept line is appended to one string with no separator. PUBLISH messages are cut
        // apart only after all lines are read, because one message can arrive split across several
        // lines.
        String messages = "";
        List<String> listMessages = new ArrayList<>();
        PropertiesConfiguration properties = JDSMSServer.getInstance().getProperties();
        StringReader sr = new StringReader(mfmessages);
        BufferedReader br = new BufferedReader(sr);
        String line = null;
        // The configured QoS decides which acknowledgement lines are dropped. It is also part of
        // the SUBACK pattern, so a SUBACK with another QoS or ID is kept as data.
        int qos = properties.getInt("settings.mqtt_qos", 1);
        String statRegex = "(\\+MQTT){0,1}STAT:[0-9]+";
        String openRegex = "(\\+MQTT){0,1}OPEN:OK";
        String subRegex = "(\\+MQTT){0,1}SUBACK:[0-9]+," + qos + "," + device.getCommunicationID();

        //除非qos=2的消息，否则收到PUBACK就认为消息发送成功
        String pubackRegex = "(\\+MQTT){0,1}PUBACK:[0-9]+,[0-9]+";
        String pubrecRegex = "(\\+MQTT){0,1}PUBREC:[0-9]+,[0-9]+";
        String pubcompRegex = "(\\+MQTT){0,1}PUBCOMP:[0-9]+,[0-9]+";

        String discRegex = "(\\+MQTT){0,1}DISC:OK";
        if (qos != 1 && qos != 0) {
            pubackRegex = "(\\+MQTT){0,1}PUBREC:[0-9]+,[0-9]+[\\s\\S]*(\\+MQTT){0,1}PUBCOMP:[0-9]+,[0-9]+";
        }

        String recRegex = "(\\+MQTT){0,1}REC:[0-9]+";//use this restart nb-iot device
        String toRegex = "(\\+MQTT){0,1}TO:[0-9]+";
        String cers = "\\+CEREG:[0-9]+,[0-9]+";//在基站基还没请求就已经发来了消息。这时候认为什么都没有发生
        String error = "REBOOT_CAUSE_APPLICATION_WATCHDOG";
        String error2 = "REBOOT_CAUSE_PROTOCOL_RPC_TIMEOUT";
        // Reads line by line until readLine returns null. An IOException is only logged; line then
        // stays null and the loop ends.
        while (true) {
            line = null;
            try {
                line = br.readLine();
            } catch (IOException e) {
                log.error("信息解析失败。。。", e);
            }
            if (line == null) {
                break;
            }
            if (line.trim().equals("")) {
                continue;
            }
            if (line.replace("\r", "").replace("\n", "").equals("OK")) {//如果是一个独立的OK，则忽略
                continue;
            } else if (line.startsWith("OK")) {//如果不是独立的OK，而是粘连在其它字符串后面，则去掉这个OK
                // Drops the leading two characters "OK" and keeps the rest. For example,
                // "OK+MQTTPUBLISH:..." keeps "+MQTTPUBLISH:...".
                line = line.substring(2);
                //不再这里进行新建message，因为monitoring messages的行被分割了
                messages += line;
                continue;
            }

            //ERROR不需要单独出现在一个命令回复中，其在一行粘贴在其它连接和信息后面
            //则拼接成一行
            if (line.replace("\r", "").replace("\n", "").equals("ERROR")) {
                continue;
            }

            // Status, open and subscribe replies, and PUBACK for QoS 0 or 1, are answers to
            // commands rather than server data. Each is dropped whole when it fills the line.
            if (line.replace("\r", "").replace("\n", "").matches(statRegex)) {
                continue;
            }

            if (line.replace("\r", "").replace("\n", "").matches(openRegex)) {
                continue;
            }

            if (line.replace("\r", "").replace("\n", "").matches(subRegex)) {
                continue;
            }

            if (qos == 1 || qos == 0) {//如果是qos=1或0，那么PUBACK消息直接忽略
                if (line.replace("\r", "").replace("\n", "").matches(pubackRegex)) {
                    continue;
                }
            }
            //M5310A存在两种复位方式：1.我们主动复位；2.模块扛不住了自己重启
            if (line.replace("\r", "").replace("\n", "").contains(error)) {//模块自己重启
                // Either reboot cause stops the device and returns at once. The list is still
                // empty at that point, because messages are only split after the loop, so data
                // read before this line is not returned.
                log.error("设备【" + device.getGatewayID() + "】发生严重异常！即将停止！");
                log.info("错误信息：" + mfmessages);
                stopDevice(device.getPortID());
                return listMessages;
            }

            if (line.replace("\r", "").replace("\n", "").contains(error2)) {//模块自己重启
                log.error("设备【" + device.getGatewayID() + "】发生严重异常！即将停止！");
                log.info("错误信息：" + mfmessages);
                stopDevice(device.getPortID());
                return listMessages;
            }

            // With QoS 2 the PUBREC and PUBCOMP answers to this side's publishes are dropped.
            if (qos == 2) {
                if (line.replace("\r", "").replace("\n", "").matches(pubrecRegex)) {//qos=2时，消息的接收提示
                    continue;
                }

                if (line.replace("\r", "").replace("\n", "").matches(pubcompRegex)) {//qos=2时，消息发布完全成功
                    continue;
                }
            }

            // A REC line marks the device for restart, but parsing goes on, so PUBLISH data in the
            // same read is still returned.
            if (line.replace("\r", "").replace("\n", "").matches(recRegex)) {//模块异常重启
                prepareRestartDevice(device.getPortID());
                continue;
            }

            if (line.replace("\r", "").replace("\n", "").matches(toRegex)) {//mqtt消息发布超时
                continue;
            }

            if (line.replace("\r", "").replace("\n", "").matches(discRegex)) {//断开连接的回复
                continue;
            }

            if (line.replace("\r", "").replace("\n", "").matches(cers)) {
                continue;
            }

            //从下位机回复的信息中删掉+MQTTSTAT:5
            // +MQTTSTAT:5这个消息比较特殊，会出现在别的正常消息的中间，
            // 因此不作为一条单独的消息而被删除，而是计算消息的实际长度
            //时候更好地标记平台回复的消息的开始和结束位置
            if (line.startsWith("+MQTTSTAT:5")) {
                // A line that is exactly this status already matched statRegex above. This case
                // handles it glued to data, removing every occurrence in the line:
                // "+MQTTSTAT:5+MQTTPUBLISH:..." becomes "+MQTTPUBLISH:...".
                line = line.replace("+MQTTSTAT:5", "");
            }

            messages += line;

        }
        try {
            br.close();
            sr.close();
        } catch (IOException e) {
            log.error("数据流关闭异常", e);
        }
        //正则表达式匹配服务器回复的发布消息

        String[] rtnSplit = messages.split("(\\+MQTT){0,1}PUBLISH:");
        // Splitting removes the header, so each piece gets "+MQTTPUBLISH:" put back; a "PUBLISH:"
        // header is normalised to the full form. Example: "+MQTTPUBLISH:a+MQTTPUBLISH:b" splits
        // into "", "a" and "b", giving two messages. Text before the first header also gets the
        // prefix and then fails the pattern in isCompleteMessages.
        for (int i = 0; i < rtnSplit.length; ++i) {
            if (rtnSplit[i] == null || rtnSplit[i].length() == 0) {
                continue;
            }
            listMessages.add("+MQTTPUBLISH:" + rtnSplit[i]);
        }
        // String.split drops trailing empty strings, so a bare header at the very end would
        // vanish. It is added back so isCompleteMessages sees a partial message and waits for more
        // data.
        if (messages.endsWith("PUBLISH:")) {//防止最后是一个独立的"PUBLISH："
            listMessages.add("+MQTTPUBLISH:");
        }
        return listMessages;
    }

    /**
     * Soft-reboots the module with AT+NRB. Success needs the whole response to match "REBOOTING"
     * followed later by "OK"; any other text is logged and gives false.
     */
    @Override
    public boolean initDevice(SerialPort com) {
        //软件复位重启设备，确保收集器工作在一个正常状态
        NbIoTBean nbiotDevice = nbiotDeviceInfoGetter.findDeviceByPortID(com.getPortName());
        if (!execAtCommand(nbiotDevice, com, "AT+NRB\r", "UTF-8")) {
            log.error("端口" + com.getPortName() + "未打开。。");
            return false;
        }
        String rtn = ModemDriver.getStrResponse(com, false, "REBOOTING[\\s\\S]*OK", "UTF-8");
        if (rtn.matches("REBOOTING[\\s\\S]*OK")) {
            return true;
        } else {
            log.info("设备重启失败：" + rtn);
            return false;
        }
    }

    /**
     * Does nothing for this module: no echo setting command is sent.
     */
    @Override
    public void commandNotEcho(SerialPort com) {
    }

    /**
     * Publishes on topic with AT+MQTTPUB at the configured QoS. It then polls the reply every 300
     * ms for up to 300 rounds until the acknowledgement fitting that QoS arrives. It returns true
     * only then; ERROR, a restart request, a closed port or the cap give false.
     */
    @Override
    public boolean sendMessage(String topic, String messages, NbIoTBean nbiotDevice) {
        PropertiesConfiguration properties = JDSMSServer.getInstance().getProperties();
        String portID = nbiotDevice.getPortID();
        SerialPort com = nbiotDeviceInfoGetter.getSerialPort(portID);
        boolean isSendSucessed = false;
        int qos = properties.getInt("settings.mqtt_qos", 1);
        // The payload is placed between double quotes as given; the three other numeric fields are
        // fixed at 0.
        String AT = "AT+MQTTPUB=\"" + topic + "\"," + qos + ",0,0," + 0 + ",\"" + messages + "\"\r";
        //发送信息回复消息的正则匹配
        String regexOK = "[\\s]*OK[\\s]*";
        String regexACK = "(\\+MQTT){0,1}PUBACK:[0-9]+,[0-9]+";//qos=1情况下，发送信息回复里包含的消息
        String regexPUBREC = "(\\+MQTT){0,1}PUBREC:[0-9]+,[0-9]+";
        String regexPUBCOMP = "(\\+MQTT){0,1}PUBCOMP:[0-9]+,[0-9]+";
        // Only timeout code 2 counts here, whereas the TO pattern in splitMQTTMessages accepts any
        // number.
        String regexTO = "(\\+MQTT){0,1}TO:2";
        String regexREC = "(\\+MQTT){0,1}REC:[0-9]+";
        Pattern pOK = Pattern.compile(regexOK);
        Pattern pACK = Pattern.compile(regexACK);
        Pattern pREC = Pattern.compile(regexPUBREC);
        Pattern pCOMP = Pattern.compile(regexPUBCOMP);
        Pattern pTO = Pattern.compile(regexTO);
        Pattern pRE = Pattern.compile(regexREC);

        synchronized (com) {
            if (!execAtCommand(nbiotDevice, com, AT, "UTF-8")) {
                log.error("端口" + com.getPortName() + "未打开。。");
                return false;
            }
            String rtn = "";
            byte[] bytes = ModemDriver.getBytesResponse(com, "UTF-8");
            int current = 0;
            while (serialportConnected(com)) {
                rtn = Utils.getString(bytes);
                current++;
                // Only a reply that is exactly ERROR, once line breaks are removed, fails the send
                // at once. ERROR mixed with other text keeps the loop waiting.
                if (rtn.replace("\r", "").replace("\n", "").equals("ERROR")) {
                    log.info("设备" + nbiotDevice.getGatewayID() + "信息发送失败." + "返回值：" + rtn);
                    return false;
                }

                Matcher mOK = pOK.matcher(rtn.replace("\r", "").replace("\n", ""));
                Matcher mACK = pACK.matcher(rtn.replace("\r", "").replace("\n", ""));
                Matcher mREC = pREC.matcher(rtn.replace("\r", "").replace("\n", ""));
                Matcher mCOMP = pCOMP.matcher(rtn.replace("\r", "").replace("\n", ""));
                Matcher mTO = pTO.matcher(rtn.replace("\r", "").replace("\n", ""));
                Matcher mRE = pRE.matcher(rtn.replace("\r", "").replace("\n", ""));
                boolean isOK = mOK.find();
                boolean isACK = mACK.find();
                // Each matcher searches the whole buffer gathered so far, since the buffer grows
                // every round. QoS 2 needs both PUBREC and PUBCOMP present.
                boolean isREC = mREC.find() && mCOMP.find();
                boolean isTO = mTO.find();
                boolean isRE = mRE.find();
                // Success needs OK for QoS 0, PUBACK for 1, or PUBREC and PUBCOMP for 2. Otherwise
                // a timeout or REC line triggers a restart only when no PUBREC has arrived. mREC
                // is reset first because the find above already moved past its match.
                if ((qos == 0 && isOK) || (qos == 1 && isACK) || (qos == 2 && isREC)) {//qos=2时PUBREC和PUBCOMP都收到后才算发送成功
                    isSendSucessed = true;
                    break;
                } else if ((isTO || isRE) && !mREC.reset().find()) {
                    //TO 或者 REC的情况下，如果还没有收到PUBREC，则重启设备
                    prepareRestartDevice(nbiotDevice.getPortID());
                    break;
                }

                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    log.error("等待发送信息命令的返回结果时被打断。。。");
                }
                bytes = Utils.mergeByteArray(ModemDriver.getBytesResponse(com, "UTF-8"), bytes);
                // 300 rounds of 300 ms cap the wait at about 90 seconds of sleeping.
                if (current >= 300) {
                    break;
                }
            }
            //解决发送的粘包问题
            getCompleteMessages(bytes, com, nbiotDevice, "发信线程");
        }
        // Unless it returned early, the bytes read while waiting were passed to
        // getCompleteMessages under the lock. Server data that arrived during the publish
        // therefore reaches the message holder even when the send failed.
        return isSendSucessed;
    }

    /**
     * 描述:把设备标记为重启状态，并中断看门狗
     *
     * @param portID
     */
    private void prepareRestartDevice(String portID) {
        // An unknown port ID leaves everything untouched; otherwise status "2" marks the device
        // for restart.
        NbIoTBean device = nbiotDeviceInfoGetter.findDeviceByPortID(portID);
        if (device != null) {
            log.error("设备连接异常，即将重启！【M5310A-prepareRestartDevice】");
            //标记该收集器由正在使用状态变为重启状态
            device.setUsingStatus("2");
            log.info(device.getGatewayID() + "即将重启。。。");
            //中断看门狗，提高设备重启速度
            WatchDog.getInstance().interrupt();
        }
    }

    /**
     * Subscribes with AT+MQTTSUB to the topic named by the device's communication ID at the
     * configured QoS. It polls up to 150 rounds of 300 ms, about 45 seconds. It succeeds when OK
     * is followed by a SUBACK echoing that QoS and ID, or when a PUBLISH for this device already
     * arrives.
     */
    @Override
    public boolean subSucessed(String portID) {
        SerialPort com = nbiotDeviceInfoGetter.getSerialPort(portID);
        NbIoTBean device = nbiotDeviceInfoGetter.findDeviceByPortID(portID);
        synchronized (com) {
            PropertiesConfiguration properties = JDSMSServer.getInstance().getProperties();
            int qos = properties.getInt("settings.mqtt_qos", 1);
            //总订阅主题
            if (!execAtCommand(device, com, "AT+MQTTSUB=\"" + device.getCommunicationID() + "\"," + qos + "\r", "UTF-8")) {
                log.error("端口" + com.getPortName() + "未打开。。");
                return false;
            }

            byte[] bytes = ModemDriver.getBytesResponse(com, "UTF-8");
            int current = 0;
            String rtn = "";
            String regex = "OK[\\s\\S]*(\\+MQTT){0,1}SUBACK:[0-9]+," + qos + "," + device.getCommunicationID();
            /**
             * +MQTTPUBLISH:0,qos,msgid,1(如果服务端回复两个byte的qos值太长的问题回复1，0表示为qos值小于2位，1表示大于2位),通信id,服务端回复字节长度,
             * 如+MQTTPUBLISH:0,0,0,1,64923E77,11,312E302E303031
             */
            //+MQTT{0,1}PUBLISH:[0-9]+,[0-9]+,[0-9]+,[0-9]+,[0-9]+,通信识别ID,
            String regex2 = "(\\+MQTT){0,1}PUBLISH:[0-9]+,[0-9]+,[0-9]+,[0-9]+," + device.getCommunicationID() + "," + "[0-9]+" + ",[\\s\\S]*";
            Pattern p = Pattern.compile(regex);
            Pattern p2 = Pattern.compile(regex2);
            Matcher m = null;
            Matcher m2 = null;
            while (serialportConnected(com)) {
                rtn = Utils.getString(bytes);
                // A full match returns at once, without passing the buffer on. A match found
                // inside longer text breaks out instead, so the extra text is handled below.
                if (rtn.replace("\r", "").replace("\n", "").matches(regex)) {
                    return true;
                }
                // Only a reply that is exactly ERROR fails immediately; other text keeps the loop
                // polling.
                if (rtn.replace("\r", "").replace("\n", "").equals("ERROR")) {
                    return false;
                }
                m = p.matcher(rtn.replace("\r", "").replace("\n", ""));
                if (m.find()) {
                    break;
                }
                //正则表达式匹配服务器回复的发布消息
                m2 = p2.matcher(rtn.replace("\r", "").replace("\n", ""));
                if (m2.find()) {
                    break;
                }
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    log.error("等待MQTT服务器订阅是否成功的反馈信息时被打断。。。");
                }
                bytes = Utils.mergeByteArray(ModemDriver.getBytesResponse(com, "UTF-8"), bytes);
                current++;
                if (current >= 150) {
                    break;
                }
            }
            // An empty buffer after the wait means nothing was received at all.
            if (rtn == null || rtn.equals("")) {
                return false;
            } else {
                //处理订阅过程中收到的其它消息
                getCompleteMessages(bytes, com, device, "订阅主题");

                // The matchers are reset and searched again because the earlier find consumed
                // their match. The check short-circuits on m, so m2 is only searched when m has no
                // hit.
                m.reset();
                if (m2 != null) {
                    m2.reset();
                }
                if (m.find() || m2.find()) {
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * Sets up the MQTT session in three steps: AT+MQTTCFG with server, port, the communication ID
     * as client ID, keep-alive and credentials; then AT+MQTTTO with the send timeout; then
     * AT+MQTTOPEN. A failure in either of the first two steps stops the device. Only the open step
     * runs under the port lock and is polled like subSucessed.
     */
    @Override
    public boolean connectSucessed(String COMName) {
        PropertiesConfiguration properties = JDSMSServer.getInstance().getProperties();
        SerialPort com = nbiotDeviceInfoGetter.getSerialPort(COMName);
        NbIoTBean device = nbiotDeviceInfoGetter.findDeviceByPortID(COMName);
        String address = properties.getString("settings.mqtt_server", "203.0.113.10");
        String port = properties.getString("settings.mqtt_port", "1883");
        String username = properties.getString("settings.mqtt_user", "0000");
        String password = properties.getString("settings.mqtt_password", "0000");
        // Keep-alive defaults to 10 and the send timeout, read from settings.mqtt_ack, to 8.
        int keepAlive = properties.getInt("settings.mqtt_keepalive", 10);
        int sendTimeOut = properties.getInt("settings.mqtt_ack", 8);
        String AT = "AT+MQTTCFG=\"" + address + "\"," + port + ",\"" + device.getCommunicationID() + "\"," + keepAlive + ",\"" + username + "\",\"" + password + "\",0\r";
        if (!execAtCommand(device, com, AT, "UTF-8")) {
            log.error("端口" + com.getPortName() + "未打开。。");
            stopDevice(device.getPortID());
            return false;
        }
        String rtn = ModemDriver.getStrResponse(com, false, "OK", "UTF-8");
        if (!"OK".equals(rtn)) {//注意这里只有相等才代表执行正确
            log.error(com.getPortName() + "配置MQTT服务器连接参数异常:" + rtn);
            stopDevice(device.getPortID());
            return false;
        }

        //设置连接服务器后的通信超时时间，单位秒
        //AT+MQTTTO=<sec>
        if (!execAtCommand(device, com, "AT+MQTTTO=" + sendTimeOut + "\r", "UTF-8")) {
            log.error("端口" + com.getPortName() + "未打开。。");
            stopDevice(device.getPortID());
            return false;
        }
        rtn = ModemDriver.getStrResponse(com, false, "OK", "UTF-8");
        if (!"OK".equals(rtn)) {//注意这里只有相等才代表执行正确
            log.error(com.getPortName() + "MQTT服务器响应时间设定异常" + rtn + "采用默认设定（10S）...");
            stopDevice(device.getPortID());
            return false;
        }
        //连接MQTT服务器
        synchronized (com) {
            String communicationID = device.getCommunicationID();
            // A credential left at "0000" is treated as absent and sends flag 0, otherwise 1. With
            // both defaults the command is AT+MQTTOPEN=0,0,0.
            String user = username.equals("0000") ? "0" : "1";
            String passw = password.equals("0000") ? "0" : "1";
            if (!execAtCommand(device, com, "AT+MQTTOPEN=" + user + "," + passw + "," + 0 + "\r", "UTF-8")) {
                log.error("端口" + com.getPortName() + "未打开。。");
                return false;
            }

            String regex = "OK[\\s\\S]*(\\+MQTT){0,1}OPEN:OK";
            String regex2 = "(\\+MQTT){0,1}PUBLISH:[0-9]+,[0-9]+,[0-9]+,[0-9]+," + communicationID + "," + "[0-9]+" + ",[\\s\\S]*";
            Pattern p = Pattern.compile(regex);
            Pattern p2 = Pattern.compile(regex2);
            Matcher m = null;
            Matcher m2 = null;
            int current = 0;
            byte[] bytes = ModemDriver.getBytesResponse(com, "UTF-8");
            String rtn2 = "";
            while (serialportConnected(com)) {
                rtn2 = Utils.getString(bytes);
                // Same wait as subscribing: a full match returns at once, ERROR alone fails, and a
                // match inside longer text or a PUBLISH for this ID breaks out. The cap is 150
                // rounds.
                if (rtn2.replace("\r", "").replace("\n", "").matches(regex)) {
                    return true;
                }
                if (rtn2.replace("\r", "").replace("\n", "").equals("ERROR")) {
                    return false;
                }
                m = p.matcher(rtn2.replace("\r", "").replace("\n", ""));
                if (m.find()) {
                    break;
                }
                //正则表达式匹配服务器回复的发布消息
                m2 = p2.matcher(rtn2.replace("\r", "").replace("\n", ""));
                if (m2.find()) {
                    break;
                }
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    log.error("等待MQTT服务器连接是否成功的反馈信息时被打断。。。");
                }
                bytes = Utils.mergeByteArray(ModemDriver.getBytesResponse(com, "UTF-8"), bytes);
                current++;
                if (current >= 150) {
                    break;
                }
            }
            if (rtn2 == null || rtn2.equals("")) {
                return false;
            } else {
                getCompleteMessages(bytes, com, device, "连接MQTT服务器");

                m.reset();
                if (m2 != null) {
                    m2.reset();
                }
                boolean isConnected = m.find();
                boolean isSeviceMessageCentre = m2 != null && m2.find();

                if (isConnected || isSeviceMessageCentre) {
                    // A PUBLISH already addressed to this device counts as connected and also sets
                    // the using status to "1".
                    if (isSeviceMessageCentre) {
                        device.setUsingStatus("1");
                    }
                    return true;
                } else {
                    return false;
                }
            }
        }

    }

    /**
     * Sends AT+MQTTDISC and waits up to 150 rounds of 300 ms for "MQTTDISC:OK". It passes what was
     * read to getCompleteMessages, then sends AT+MQTTDEL and checks its reply for OK. Failures are
     * only logged, each step runs even when an earlier one failed, and no lock on the port is
     * taken here.
     */
    @Override
    public void disconnectMQTTServer(SerialPort com) {
        NbIoTBean device = nbiotDeviceInfoGetter.findDeviceByPortID(com.getPortName());
        if (!execAtCommand(device, com, "AT+MQTTDISC\r", "UTF-8")) {
            log.error("端口" + com.getPortName() + "未打开。。");
        }
        String rtn = "";
        String rtn2 = "";
        String regex = "MQTTDISC:OK";
        Pattern p = Pattern.compile(regex);
        Matcher m = null;
        byte[] bytes = null;
        bytes = ModemDriver.getBytesResponse(com, "UTF-8");
        int current = 0;
        while (serialportConnected(com)) {
            rtn2 = Utils.getString(bytes);
            // The equality test covers a reply that is only the token. The find below also catches
            // it inside longer text, for example after "+" and "OK".
            if (rtn2.replace("\r", "").replace("\n", "").equals("MQTTDISC:OK")) {
                log.info(device.getGatewayID() + "断开连接成功(1)");
                break;
            }
            if (rtn2.replace("\r", "").replace("\n", "").equals("ERROR")) {
                log.info(device.getGatewayID() + "断开连接失败(1)。");
                break;
            }
            m = p.matcher(rtn2.replace("\r", "").replace("\n", ""));
            if (m.find()) {
                break;
            }
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                log.error("等待MQTT服务器连接是否成功的反馈信息时被打断。。。");
            }
            bytes = Utils.mergeByteArray(ModemDriver.getBytesResponse(com, "UTF-8"), bytes);
            current++;
            if (current >= 150) {
                break;
            }
        }
        // An empty buffer means no reply arrived during the whole wait.
        if (rtn2 == null || rtn2.equals("")) {
            log.info(device.getGatewayID() + "断开连接失败(2)");
        }

        // Server data received during the disconnect is still dispatched before the client
        // instance is deleted.
        getCompleteMessages(bytes, com, device, "断开MQTT服务器连接");

        if (!execAtCommand(device, com, "AT+MQTTDEL\r", "UTF-8")) {
            log.error("端口" + com.getPortName() + "未打开。。");
        }
        regex = "OK";
        rtn = ModemDriver.getStrResponse(com, false, regex, "UTF-8");
        if (!rtn.contains(regex)) {
            log.error("没有成功清除客户端实例。。。");
        }
    }

    /**
     * Checks the MQTT link with AT+MQTTSTAT? and returns true when a STAT:5 status shows up within
     * 50 rounds of 300 ms, about 15 seconds. A device whose using status is "0" is reported as
     * fine without asking, both before sending and after a failed send.
     */
    @Override
    public boolean connectionOK(String COMName) {
        SerialPort com = nbiotDeviceInfoGetter.getSerialPort(COMName);
        NbIoTBean device = nbiotDeviceInfoGetter.findDeviceByPortID(COMName);

        synchronized (com) {
            if ("0".equals(device.getUsingStatus())) {
                //说明服务器那边已经刷新并设置了该设备为下线状态
                log.info("设备" + device.getGatewayID() + "已经关闭。。。");
                return true;
            }
            // Only status 5 counts as connected. Any other status is waited out until the cap,
            // then logged as abnormal.
            String regex = "(\\+MQTT){0,1}STAT:5";
            Pattern p = Pattern.compile(regex);
            int current = 0;
            int maxTimes = 50;
            if (!execAtCommand(device, com, "AT+MQTTSTAT?\r", "UTF-8")) {
                if ("0".equals(device.getUsingStatus())) {
                    //说明服务器那边已经刷新并设置了该设备为下线状态
                    log.info("设备" + device.getGatewayID() + "已经关闭。。。");
                    return true;
                }
                return false;
            }
            byte[] bytes = ModemDriver.getBytesResponse(com, "UTF-8");
            String rtn = "";
            Matcher m = null;
            while (serialportConnected(com)) {
                rtn = Utils.getString(bytes);
                if (rtn.replace("\r", "").replace("\n", "").equals("ERROR")) {
                    return false;
                }
                m = p.matcher(rtn.replace("\r", "").replace("\n", ""));
                if (m.find()) {
                    break;
                }
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    log.error("等待MQTT服务器连接是否正常的反馈信息时被打断。。。");
                }
                bytes = Utils.mergeByteArray(ModemDriver.getBytesResponse(com, "UTF-8"), bytes);
                current++;
                if (current >= maxTimes) {
                    break;
                }
            }
            if (rtn == null || rtn.equals("")) {
                log.info("设备" + device.getGatewayID() + "状态检测无响应。");
                return false;
            } else {
                getCompleteMessages(bytes, com, device, "判断连接状态");

                // Reset, because the find inside the loop consumed the match.
                m.reset();
                if (m.find()) {
                    return true;
                } else {
                    log.info("设备" + device.getGatewayID() + "与服务器连接异常！" + "检测返回值：" + rtn);
                    return false;
                }
            }
        }
    }

    /**
     * 描述 继续从串口逐字节读取不完整信息的剩余部分，串口无数据时每0.3秒检查一次，最多约49次
     *
     * @param com      串口
     * @param messages 不完整的信息
     * @param device   设备
     * @return 补全后的信息
     */
    private byte[] readRemainingMessage(final SerialPort com, String messages, NbIoTBean device) {
        // For a Quectel_BC26 device, a fragment that already ends with the closing quote of a full
        // RECV line for this ID is returned as is, with no further reads.
        if ("Quectel_BC26".equals(device.getDeviceType())) {
            if (messages.endsWith("\"")) {
                if (messages.matches("(\\+QMT){0,1}RECV: [0-9]+,[0-9]+,\"" + device.getCommunicationID() + "\",\"" + "[\\s\\S]+" + "\"$")) {
                    log.info("信息不完整（设备导致的信息丢失）：" + messages);
                    return Utils.getByteArray(messages);
                }
            }
        }
        // current counts idle 300 ms polls over the whole call and is never reset when a byte
        // arrives. About 49 empty polls in total end the read, not 49 in a row.
        int current = 0;
        // newRtn holds the fragment plus every byte read; rtn holds only the newly read bytes and
        // is used for logging.
        byte[] newRtn = messages.getBytes();
        byte[] rtn = null;
        byte[] buffer = null;
        while (true) {
            // The lock is taken once per byte, so other threads can use the port between reads.
            synchronized (com) {
                buffer = new byte[1];
                if (!serialportConnected(com)) {
                    return null;
                } else {
                    try {
                        if (com.isOpened()) {
                            // Waits while the input buffer is empty. Reaching 49 idle polls
                            // returns whatever has been gathered so far.
                            while (com.getInputBufferBytesCount() <= 0 && current < 50) {//延迟0.3秒判断是否还有数据
                                try {
                                    Thread.sleep(300);
                                } catch (InterruptedException e) {
                                    log.info("线程等待被打断。。。");
                                }
                                current++;
                                if (current >= 49) {
                                    log.error("设备" + device.getGatewayID() + "未响应!");
                                    log.info("从端口" + com.getPortName() + "读到消息(字节)：【" + Utils.getString(rtn) + "】");
                                    return newRtn;
                                }
                            }
                            // Reads exactly one byte, so the end checks below run after every
                            // character.
                            buffer = com.readBytes(1);
                        }
                    } catch (SerialPortException e) {
                        log.error("读串口" + com.getPortName() + "失败。。。", e);
                        // A read failure leaves the loop and returns the bytes gathered so far.
                        break;
                    }
                }
                if (buffer == null) {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        log.info("线程等待被打断。。。");
                    }
                    //延迟0.3秒判断是否还有数据
                    current++;
                    if (current > 50) {
                        break;
                    }
                } else {
                    // Each byte is appended to both buffers, and the whole text is checked again
                    // for an end marker.
                    rtn = Utils.mergeByteArray(buffer, rtn);
                    newRtn = Utils.mergeByteArray(buffer, newRtn);
                    String temporaryStr = Utils.getString(newRtn);
                    if ("Quectel_BC26".equals(device.getDeviceType())) {
                        // Reading stops once the start of the next message, "+QMT", has arrived.
                        // Those 4 characters are cut off and the rest returned.
                        if (temporaryStr.endsWith("+QMT")) {
                            log.info("从端口" + com.getPortName() + "读到消息(字节)：【" + Utils.getString(rtn) + "】");

                            log.info("信息缺失部分已经读完：" + temporaryStr);
                            String leftMsg = temporaryStr.substring(0, temporaryStr.length() - 4);
                            return Utils.getByteArray(leftMsg);
                        } else {//正常收包
                            // A trailing STAT status, or text matching validLongSRPrefix, marks
                            // the device for restart; both are removed from what is returned.
                            String validLongSRPostfix = "((\\+QMT){0,1}STAT: [0-9]+,[0-9]+)$";
                            String validLongSRPrefix = "Rb[\\S\\s]+B[\\S\\s]+";
                            Pattern p = Pattern.compile(validLongSRPostfix);
                            Pattern p1 = Pattern.compile(validLongSRPrefix);
                            Matcher m = p.matcher(temporaryStr.replace("\r", "").replace("\n", ""));
                            Matcher m1 = p1.matcher(temporaryStr.replace("\r", "").replace("\n", ""));
                            if (m.find() || m1.find()) {
                                //标记该收集器由正在使用状态变为重启状态
                                device.setUsingStatus("2");
                                //中断看门狗，提高设备重启速度
                                WatchDog.getInstance().interrupt();

                                log.info("从端口" + com.getPortName() + "读到消息(字节)：【" + Utils.getString(rtn) + "】");
                                return Utils.getByteArray(temporaryStr.replaceAll(validLongSRPrefix, "").replaceAll(validLongSRPostfix, ""));
                            } else {
                                // Text ending in ERROR is returned with every ERROR removed.
                                if (temporaryStr.replace("\r", "").replace("\n", "").endsWith("ERROR")) {
                                    log.info("从端口" + com.getPortName() + "读到消息(字节)：【" + Utils.getString(rtn) + "】");
                                    return Utils.getByteArray(temporaryStr.replace("ERROR", ""));
                                }
                            }
                        }
                    }
                    // For M5310-A the next-message marker is "+MQTT", whose five characters are
                    // dropped from the result. A REC line without any PUBREC marks the device for
                    // restart and is removed. A reboot-cause text stops the device, but reading
                    // continues.
                    if ("M5310-A".equals(device.getDeviceType())) {
                        if (temporaryStr.endsWith("+MQTT")) {
                            log.info("从端口" + com.getPortName() + "读到消息(字节)：【" + Utils.getString(rtn) + "】");
                            log.info("信息缺失部分已经读完：" + temporaryStr);
                            String leftMsg = temporaryStr.substring(0, temporaryStr.length() - 5);
                            return Utils.getByteArray(leftMsg);
                        } else {
                            String validLongSR = "(\\+MQTT){0,1}REC:[0-9]+";
                            String validLongSRPUBREC = "(\\+MQTT){0,1}PUBREC:[0-9]+,[0-9]+";
                            Pattern p = Pattern.compile(validLongSR);
                            Pattern p2 = Pattern.compile(validLongSRPUBREC);
                            Matcher m = p.matcher(temporaryStr.replace("\r", "").replace("\n", ""));
                            Matcher m2 = p2.matcher(temporaryStr.replace("\r", "").replace("\n", ""));
                            if (m.find() && !m2.find()) {
                                //标记该收集器由正在使用状态变为重启状态
                                device.setUsingStatus("2");
                                //中断看门狗，提高设备重启速度
                                WatchDog.getInstance().interrupt();

                                log.info("从端口" + com.getPortName() + "读到消息(字节)：【" + Utils.getString(rtn) + "】");
                                return Utils.getByteArray(temporaryStr.replaceAll(validLongSR, ""));
                            } else {
                                if (temporaryStr.contains("REBOOT_CAUSE_APPLICATION_WATCHDOG") || temporaryStr.contains("REBOOT_CAUSE_PROTOCOL_RPC_TIMEOUT")) {
                                    stopDevice(com.getPortName());
                                }
                            }
                        }
                    }
                }
            }
        }

        // Only the newly read bytes are logged; the returned array also holds the original
        // fragment.
        if (newRtn != null && newRtn.length != 0) {
            log.info("从端口" + com.getPortName() + "读到消息(字节)：【" + Utils.getString(rtn) + "】");
        }
        return newRtn;
    }

    /**
     * Repeatedly parses the growing buffer with isCompleteMessages until every PUBLISH message
     * passes. After each failure it waits 300 ms and appends newly read bytes. After 15 retries,
     * or once more than 50 messages are held, it reads the rest of the first incomplete message
     * byte by byte and parses that alone. Messages gathered are handed in order to
     * nbiotMessageHolder, even when the loop ends early.
     */
    @Override
    public void getCompleteMessages(byte[] buffer, SerialPort com, NbIoTBean device, String operationDescreption) {

        //读串口次数
        int times = 0;
        //处理一个具体的命令时，每轮循环开始
        List<String> messages = new ArrayList<String>();
        //没有收完整的命令列表
        List<String> inCompleteMessages = new ArrayList<String>();
        synchronized (com) {
            while (!(isCompleteMessages(buffer, device, messages, inCompleteMessages))) {
                log.debug("收到不完整信息：【" + operationDescreption + "】" + Utils.getString(buffer));
                // Example: 15 failed rounds sleep about 4.5 seconds before the byte-level read
                // takes over.
                if (times >= 15 || messages.size() > 50) {
                    log.info("读串口次数:" + times);
                    log.info("内存中信息条数：" + messages.size());
                    //一个命令执行时间内，修正缺失信息的次数超出极限，则单独读取第一条不完整信息的剩余部分
                    if (!inCompleteMessages.isEmpty()) {
                        log.info("信息接收完整前" + inCompleteMessages.get(0));
                        byte[] completedBytes = readRemainingMessage(com, inCompleteMessages.get(0), device);
                        log.info("信息接收完整后" + Utils.getString(completedBytes));
                        List<String> completedMessages = new ArrayList<String>();
                        List<String> stillInCompleteMessages = new ArrayList<String>();
                        // Only the completed first message is reparsed. If it still fails, the
                        // leftover pieces are only logged and not delivered.
                        if (!isCompleteMessages(completedBytes, device, completedMessages, stillInCompleteMessages)) {
                            log.error("下列信息未接收完。。。。");
                            for (int i = 0; i < stillInCompleteMessages.size(); ++i) {
                                log.info(stillInCompleteMessages.get(i));
                            }
                        } else {
                            messages.addAll(completedMessages);
                        }
                    }
                    break;
                }

                // A dropped port ends the loop; messages parsed in the last round are still
                // delivered below.
                if (!serialportConnected(com)) {
                    log.info("设备" + device.getGatewayID() + "掉线了。。。");
                    log.info("信息可能有丢失：" + Utils.getString(buffer));
                    break;
                }

                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                }

                buffer = Utils.mergeByteArray(ModemDriver.getBytesResponse(com, "UTF-8"), buffer);
                // The lists are rebuilt every round because isCompleteMessages reparses the whole
                // buffer from the start. Keeping them would add each good message again.
                messages = new ArrayList<String>();
                inCompleteMessages = new ArrayList<String>();
                times++;
            }
        }
        // Delivery happens after the lock is released, one message at a time, in the order parsed.
        for (int i = 0; i < messages.size(); ++i) {
            nbiotMessageHolder.updateMessageList(device, messages.get(i));
        }

    }

    /**
     * Checks that the port answers plain AT, passing a null device to execAtCommand. After a 300
     * ms pause, the reply with every "AT" removed must equal "OK". An echoed reply such as "ATOK"
     * therefore also passes.
     */
    @Override
    public boolean isDeviceAT(SerialPort port) {
        if (!execAtCommand(null, port, "AT\r", "UTF-8")) {
            log.error("端口" + port.getPortName() + "未打开。。");
            return false;
        }

        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            log.info("等待AT响应时被打断");
        }
        String rtn = ModemDriver.getStrResponse(port, false, "", "UTF-8").replace("AT", "");
        if ("OK".equals(rtn)) {
            return true;
        }
        return false;
    }

}
