/*
 * Implements the NB-IoT driver for a device with no modem hardware: status checks report success,
 * and messages go through an MQTT client held on a VitualNbIoTBean instead of AT commands.
 * connectSucessed reuses or builds the bean's client and connects it, subSucessed subscribes it to
 * the communication ID as topic, and sendMessage publishes through it, so connectSucessed is
 * needed first to give the bean a client. Beans are looked up by port ID through
 * nbiotDeviceInfoGetter, and the bean's usingStatus decides whether sending goes ahead.
 * receiveBytes and getCompleteMessages read and finish split modem replies while holding the lock
 * on the SerialPort object, then pass complete messages to nbiotMessageHolder.
 */
package cn.alvarex.otherModem.driver.nbiotDriver;

import cn.alvarex.otherModem.bean.NbIoTBean;
import cn.alvarex.otherModem.bean.VitualNbIoTBean;
import cn.alvarex.otherModem.common.Const;
import cn.alvarex.otherModem.common.Utils;
import cn.alvarex.otherModem.driver.ModemDriver;
import cn.alvarex.otherModem.nbiot.JDMqttConnectOptions;
import cn.alvarex.otherModem.thread.WatchDog;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jssc.SerialPort;
import jssc.SerialPortException;

import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * 纯虚拟设备
 *
 */
public class VirtualNbIoTDriver extends NbIoTDriver {


    /**
     * Eagerly created single instance; this class's own fields hold no per-device data, which
     * lives on the beans.
     */
    private static final VirtualNbIoTDriver INSTANCE = new VirtualNbIoTDriver();

    /**
     * 获取单例
     *
     * @return 驱动实例
     */
    public static final VirtualNbIoTDriver getInstance() {
        return INSTANCE;
    }

    /**
     * Ignores the serial port; connectionOK returns true here, so the fixed reading "30,00" is
     * returned.
     */
    @Override
    public String getSignal(SerialPort serialPort) {
        String signal = "99,99";
        String deviceType = "";
        if (connectionOK(deviceType)) {
            return "30,00";
        }
        return signal;
    }

    /**
     * There is no hardware serial number to read, so an empty string is returned.
     */
    @Override
    public String getSerialNumber(SerialPort serialPort) {
        return "";
    }

    /**
     * Builds an 8-character uppercase hex ID: the current time formatted by Const.DATEFORMAT is
     * put before a random UUID, the text is MD5-hashed, the digest is read as a positive
     * BigInteger in hex and characters 8 to 15 are kept. The argument is ignored, so each call
     * gives a new ID. Any failure is logged and an empty string is returned.
     */
    @Override
    public String getCommunicationID(String s) {

        String communicationID = "";
        String rawKey = UUID.randomUUID().toString();
        String dateTimeStr = Const.DATEFORMAT.format(new Date());
        rawKey = dateTimeStr + rawKey;

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(rawKey.getBytes("UTF-8"));
            byte[] bytes = md.digest();
            communicationID = new BigInteger(1, bytes).toString(16).substring(8, 16).toUpperCase();
        } catch (Exception e) {
            log.error("获取通信ID失败。。。", e);
        }

        return communicationID;
    }

    /**
     * Delegates to connectionOK, which is true here; the port is not used.
     */
    @Override
    public boolean networkNormal(SerialPort serialPort) {
        String deviceType = "";
        if (connectionOK(deviceType)) {
            return true;
        }
        return false;
    }

    /**
     * Accepts any input as complete and leaves both lists untouched.
     */
    @Override
    public boolean isCompleteMessages(byte[] bytes, NbIoTBean nbIoTBean,
                                      List<String> params1, List<String> params2) {
        return true;
    }

    /**
     * A virtual device has nothing to initialise, so success is reported.
     */
    @Override
    public boolean initDevice(SerialPort serialPort) {
        return true;
    }

    /**
     * Publishes the text to the MQTT topic passed as portName, using the client stored on the
     * bean. The bean must be a VitualNbIoTBean, or the cast throws ClassCastException before any
     * check runs.
     */
    @Override
    public boolean sendMessage(String portName, String message,
                               NbIoTBean nbIoTBean) {
        VitualNbIoTBean nbIoTBeanTemp = (VitualNbIoTBean) nbIoTBean;
        // Only beans carrying the virtual-device type string are sent for; others are logged and
        // refused.
        if (!"JD-VITUAL-NBIOT-DEVICE".equals(nbIoTBeanTemp.getDeviceType())) {
            log.error(nbIoTBeanTemp.getGatewayID() + "访问异常。。");
            return false;
        }
        // usingStatus "0" (stopped) and "2" (restarting, as set by receiveBytes) both refuse the
        // send without touching the client.
        if ("0".equals(nbIoTBeanTemp.getUsingStatus())) {
            log.info(nbIoTBeanTemp.getGatewayID() + "已经停止。。");
            return false;
        }
        if ("2".equals(nbIoTBeanTemp.getUsingStatus())) {
            log.info(nbIoTBeanTemp.getGatewayID() + "正在重启。。");
            return false;
        }
        try {
            // The bean's single MqttMessage is reused: its payload is cleared and replaced by the
            // bytes of the text, so settings such as QoS carry over between sends.
            MqttMessage mqttMessage = nbIoTBeanTemp.getMessage();
            mqttMessage.clearPayload();
            mqttMessage.setPayload(Utils.getByteArray(message));
            nbIoTBeanTemp.getClient().publish(portName, mqttMessage);
        } catch (Exception e) {
            log.error("信息【" + message + "】发送失败", e);
            return false;
        }
        return true;
    }

    /**
     * A virtual device has no AT echo to switch off, so nothing is done.
     */
    @Override
    public void commandNotEcho(SerialPort serialPort) {

    }

    /**
     * Subscribes the bean's client to a topic named by its communication ID. The result is true
     * even when subscribing fails; the failure is only logged.
     */
    @Override
    public boolean subSucessed(String portName) {
        VitualNbIoTBean nbIoTBeanTemp = nbiotDeviceInfoGetter.findVitualNbIoTBeanByPortID(portName);
        try {
            nbIoTBeanTemp.getClient().subscribe(nbIoTBeanTemp.getCommunicationID());
        } catch (Exception e) {
            log.error("虚拟设备" + nbIoTBeanTemp.getGatewayID() + "订阅主题失败！", e);
        }
        return true;
    }

    /**
     * Returns true when the bean's client ends up connected, either already or after connecting
     * with the shared JDMqttConnectOptions; false only when connect throws.
     */
    @Override
    public boolean connectSucessed(String portName) {
        VitualNbIoTBean nbIoTBeanTemp = nbiotDeviceInfoGetter.findVitualNbIoTBeanByPortID(portName);
        // A new client is built from the communication ID only when the bean has no connected
        // client.
        if (nbIoTBeanTemp.getClient() == null || !nbIoTBeanTemp.getClient().isConnected()) {
            nbIoTBeanTemp.setClient(nbiotDeviceInfoGetter.generateMqttClient(nbIoTBeanTemp.getCommunicationID()));
        }
        try {
            // A reused client that is still connected, or a new one that generateMqttClient
            // returns already connected, skips connect.
            if (nbIoTBeanTemp.getClient().isConnected()) {
                return true;
            }
            nbIoTBeanTemp.getClient().connect(JDMqttConnectOptions.getOptions());
            log.info("设备" + nbIoTBeanTemp.getGatewayID() + "已经成功连接到MQTT服务器！");
        } catch (Exception e) {
            log.error("虚拟设备" + nbIoTBeanTemp.getGatewayID() + "连接MQTT服务器失败！", e);
            return false;
        }
        return true;
    }

    /**
     * Looks the bean up by the serial port's name and disconnects its client; any error, including
     * a missing bean or client, is swallowed.
     */
    @Override
    public void disconnectMQTTServer(SerialPort serialPort) {
        VitualNbIoTBean nbIoTBeanTemp = nbiotDeviceInfoGetter.findVitualNbIoTBeanByPortID(
                serialPort.getPortName());
        try {
            nbIoTBeanTemp.getClient().disconnect();
        } catch (Exception e) {
        }
    }

    /**
     * Always reports a working connection; getSignal and networkNormal rely on this result.
     */
    @Override
    public boolean connectionOK(String deviceType) {

        return true;
    }

    /**
     * Checks that a received frame is whole. Layout used: a flag at index 34, a three-digit hex
     * length at 35 to 37 and the body from 38. Returns the frame, with its body hex-decoded when
     * flagged "U", or an empty string when the frame is short, the length is not hex, the body
     * does not decode or the length does not match.
     */
    public String decodeMessage(String message) {
        String resultMessage = "";
        int length = 0;
        // Under 38 characters the length field is not yet complete, so the frame counts as
        // unfinished.
        if (message.length() < 38) {
            log.info("信息未接收完(1)");
            return "";
        }
        // Example: "00A" here gives length 10, so 10 body bytes are expected.
        String lengthStr = message.substring(35, 38);
        try {
            length = Integer.valueOf(lengthStr, 16);
        } catch (NumberFormatException e) {
            log.info("信息未接收完(1)");
            return "";
        }
        String encryptFlag = message.substring(34, 35);
        resultMessage = message;
        // For "U" the body is decoded from hex and appended to the unchanged 38-character header;
        // bad hex makes the frame unfinished.
        if ("U".equals(encryptFlag)) {
            String messageStr = message.substring(38);
            try {
                byte[] volidByteArray = Utils.hexStr2ByteArr(messageStr);
                messageStr = message.substring(0, 38);
                messageStr += Utils.getString(volidByteArray);
                resultMessage = messageStr;
            } catch (Exception e) {
                log.info("信息未接收完(2)");
                return "";
            }
        }
        // Compares the length field with the byte count Utils.getByteArray gives for the text
        // after index 37 of the message as received; length 10 needs exactly 10 bytes there.
        if (length != Utils.getByteArray(message.substring(38)).length) {
            log.info("信息未接收完(3)");
            return "";
        }
        return resultMessage;
    }

    /**
     * 从串口继续读取，补全未接收完的信息
     *
     * @param serialPort 串口
     * @param message    已收到的信息
     * @param nbIoTBean  设备信息
     * @return 补全后的信息字节，设备断开时返回null
     */

    private byte[] receiveBytes(SerialPort serialPort, String message, NbIoTBean nbIoTBean) {
        // A BC26 reply that already ends in a quote and matches a full RECV line for this device's
        // communication ID is taken as final, even if the device dropped part of it, and is
        // returned without reading the port.
        if ("Quectel_BC26".equals(nbIoTBean.getDeviceType()) && message.endsWith("\"") && message.matches(
                "(\\+QMT){0,1}RECV: [0-9]+,[0-9]+,\"" + nbIoTBean.getCommunicationID() + "\",\"[\\s\\S]+\"$")) {
            log.info("信息不完整（设备导致的信息丢失）：" + message);
            return Utils.getByteArray(message);
        }
        // count is shared by every wait in this call, so the limit applies to idle polls across
        // all bytes, not per byte. oriBytes starts with the text already received and grows with
        // each byte; receivedTotalBytes holds only new bytes, for logging.
        int count = 0;
        byte[] receivedTotalBytes = null;
        byte[] oriBytes = message.getBytes();
        while (true) {
            // Each byte is read while holding the lock on serialPort; Java monitors are reentrant,
            // so this also works when called from getCompleteMessages, which already holds the
            // lock.
            synchronized (serialPort) {
                byte[] readCurrentBytes = new byte[1];
                // A disconnected port gives null rather than partial data.
                if (!serialportConnected(serialPort)) {
                    return null;
                }

                try {

                    if (serialPort.isOpened()) {
                        // Polls every 300 ms until a byte is waiting; after the 49th empty poll
                        // (about 14.7 s over the whole call) the device is treated as silent and
                        // the bytes gathered so far are returned.
                        while (true) {
                            //每次等待300ms，最多等待49次
                            if (serialPort.getInputBufferBytesCount() > 0 || count >= 50) {
                                readCurrentBytes = serialPort.readBytes(1);
                                break;
                            }
                            try {
                                Thread.sleep(300);
                            } catch (InterruptedException e) {
                                log.info("线程等待被打断。。。");
                            }
                            count = count + 1;
                            if (count >= 49) {
                                log.error("设备" + nbIoTBean.getGatewayID() + "未响应!");
                                log.info("从端口" + serialPort.getPortName() + "读到消息(字节)：【" + Utils.getString(receivedTotalBytes) + "】");
                                return oriBytes;
                            }
                        }
                    }
                } catch (SerialPortException e) {
                    log.error("读串口" + serialPort.getPortName() + "失败。。。", e);
                    // A read error ends the loop; the bytes collected so far are returned below.
                    break;
                }
                //没读到时等待300ms再读，累计超过50次退出
                if (readCurrentBytes == null) {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        log.info("线程等待被打断。。。");
                    }
                    count = count + 1;
                    if (count > 50) {
                        break;
                    }
                } else {
                    // 读到的字节分别并入两个数组后再判断是否结束
                    receivedTotalBytes = Utils.mergeByteArray(readCurrentBytes, receivedTotalBytes);
                    oriBytes = Utils.mergeByteArray(readCurrentBytes, oriBytes);
                    // The whole text, old and new, is checked again after every byte, so end
                    // markers split across reads are still found.
                    message = Utils.getString(oriBytes);
                    if ("Quectel_BC26".equals(nbIoTBean.getDeviceType())) {
                        /**
                         * 响应结束标志分两种情况:1.+QMT；2.STAT:\d等
                         * 消息不完整，继续读取。。。
                         */
                        if (message.endsWith("+QMT")) {
                            log.info("从端口" + serialPort.getPortName() + "读到消息(字节)：【" + Utils.getString(receivedTotalBytes) + "】");
                            log.info("信息缺失部分已经读完：" + message);
                            // A trailing "+QMT" means the next report has begun; those four
                            // characters are cut off, so "...\"abc\"+QMT" becomes "...\"abc\"".
                            return Utils.getByteArray(message.substring(0, message.length() - 4));
                        } else {
                            // A STAT report at the end, or text matching the Rb...B... pattern,
                            // with line breaks removed before matching, marks the device as
                            // restarting: status "2" makes sendMessage refuse, and WatchDog is
                            // interrupted.
                            String regex01 = "((\\+QMT){0,1}STAT: [0-9]+,[0-9]+)$";
                            String regex02 = "Rb[\\S\\s]+B[\\S\\s]+";
                            Pattern p01 = Pattern.compile(regex01);
                            Pattern p02 = Pattern.compile(regex02);
                            Matcher m01 = p01.matcher(message.replace("\r", "").replace("\n", ""));
                            Matcher m02 = p02.matcher(message.replace("\r", "").replace("\n", ""));
                            //STAT消息结束标识
                            if (m01.find() || m02.find()) {
                                //标记为重启中
                                nbIoTBean.setUsingStatus("2");
                                WatchDog.getInstance().interrupt();
                                log.info("从端口" + serialPort.getPortName() + "读到消息(字节)：【" + Utils.getString(receivedTotalBytes) + "】");
                                // Both patterns are removed with replaceAll from the text as read,
                                // which still holds its line breaks.
                                return Utils.getByteArray(message.replaceAll(regex02, "").replaceAll(regex01, ""));
                            }
                            //ERROR信息返回结束标识
                            if (message.replace("\r", "").replace("\n", "").endsWith("ERROR")) {
                                log.info("从端口" + serialPort.getPortName() + "读到消息(字节)：【" + Utils.getString(receivedTotalBytes) + "】");
                                return Utils.getByteArray(message.replace("ERROR", ""));
                            }
                        }
                    }
                    if ("M5310-A".equals(nbIoTBean.getDeviceType())) {
                        if (message.endsWith("+MQTT")) {
                            log.info("从端口" + serialPort.getPortName() + "读到消息(字节)：【" + Utils.getString(receivedTotalBytes) + "】");
                            log.info("信息缺失部分已经读完：" + message);
                            // As with "+QMT", a trailing "+MQTT" marks the next report, and its
                            // five characters are cut off.
                            return Utils.getByteArray(message.substring(0, message.length() - 5));
                        } else {
                            String regex01 = "(\\+MQTT){0,1}REC:[0-9]+";
                            String regex02 = "(\\+MQTT){0,1}PUBREC:[0-9]+,[0-9]+";
                            Pattern p01 = Pattern.compile(regex01);
                            Pattern p02 = Pattern.compile(regex02);
                            Matcher m01 = p01.matcher(message.replace("\r", "").replace("\n", ""));
                            Matcher m02 = p02.matcher(message.replace("\r", "").replace("\n", ""));
                            // A REC line with no PUBREC line marks the device as restarting and is
                            // stripped from the returned text; otherwise either named reboot cause
                            // stops the device while reading goes on.
                            if (m01.find() && !m02.find()) {
                                //标记为重启中
                                nbIoTBean.setUsingStatus("2");
                                WatchDog.getInstance().interrupt();
                                log.info("从端口" + serialPort.getPortName() + "读到消息(字节)：【" + Utils.getString(receivedTotalBytes) + "】");
                                return Utils.getByteArray(message.replaceAll(regex01, ""));
                            } else {
                                if (message.contains("REBOOT_CAUSE_APPLICATION_WATCHDOG")
                                        || message.contains("REBOOT_CAUSE_PROTOCOL_RPC_TIMEOUT")) {
                                    stopDevice(serialPort.getPortName());
                                }
                            }
                        }
                    }
                }
            }
        }

        // Reached after a read error or more than 50 empty reads; the collected bytes are returned
        // as they are.
        if (!(oriBytes == null || oriBytes.length == 0)) {
            log.info("从端口" + serialPort.getPortName() + "读到消息(字节)：【" + Utils.getString(receivedTotalBytes) + "】");
        }

        return oriBytes;
    }

    /**
     * Keeps reading the port until isCompleteMessages accepts the buffer, then passes each entry
     * of the first list to nbiotMessageHolder; the first entry of the second list is what
     * receiveBytes is asked to finish.
     */
    @Override
    public void getCompleteMessages(byte[] bytes, SerialPort serialPort,
                                    NbIoTBean nbIoTBean, String deviceType) {

        int count = 0;
        List<String> messageArrays = new ArrayList<>();
        List<String> messageArrays1 = new ArrayList<>();
        // The port lock is held for the whole loop, so no other reader using the same lock takes
        // bytes in between.
        synchronized (serialPort) {
            while (!isCompleteMessages(bytes, nbIoTBean, messageArrays, messageArrays1)) {

                log.debug("收到不完整信息：【" + deviceType + "】" + Utils.getString(bytes));
                // Gives up after 15 extra reads or once more than 50 entries are collected. Before
                // leaving, the first leftover piece is finished byte by byte through receiveBytes,
                // and its messages are added only if the result passes isCompleteMessages;
                // otherwise the leftover pieces are logged.
                if (count >= 15 || messageArrays.size() > 50) {
                    log.info("读串口次数:" + count);
                    log.info("内存中信息条数：" + messageArrays.size());
                    if (!messageArrays1.isEmpty()) {
                        log.info("信息接收完整前" + messageArrays1.get(0));
                        byte[] bytes1 = receiveBytes(serialPort, messageArrays1.get(0), nbIoTBean);
                        log.info("信息接收完整后" + Utils.getString(bytes1));
                        ArrayList<String> temp = new ArrayList<>();
                        List<String> temp1 = new ArrayList<>();
                        if (!isCompleteMessages(bytes1, nbIoTBean, temp, temp1)) {
                            log.error("下列信息未接收完。。。。");
                            for (int i = 0; i < temp1.size(); i++) {
                                log.info(temp1.get(i));
                            }
                        } else {
                            messageArrays.addAll(temp);
                        }
                    }
                    break;
                }
                // A dropped device ends the loop; whatever the last check put in messageArrays is
                // still delivered below.
                if (!serialportConnected(serialPort)) {
                    log.info("设备" + nbIoTBean.getGatewayID() + "掉线了。。。");
                    log.info("信息可能有丢失：" + Utils.getString(bytes));
                    break;
                }
                // Waits 300 ms so more of the reply can arrive before the next read.
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {

                }
                // New port data is merged with the bytes already held, and the lists are recreated
                // so the next check starts from the full buffer with empty lists.
                bytes = Utils.mergeByteArray(ModemDriver.getBytesResponse(serialPort, "UTF-8"), bytes);
                messageArrays = new ArrayList<>();
                messageArrays1 = new ArrayList<>();
                count++;
            }
        }
        // Each collected message is handed on in list order.
        for (int i = 0; i < messageArrays.size(); i++) {
            nbiotMessageHolder.updateMessageList(nbIoTBean, messageArrays.get(i));
        }
    }

    @Override
    public boolean isDeviceAT(SerialPort serialPort) {
        return true;
    }
}
