/*
 * Sends an outbound message over a serial-attached device, one chunk at a time. sendMessage picks
 * the port, checks the device record, its stop flag, its status and the authorization, and probes
 * the port buffer before handing off to sendWithRetry. sendWithRetry calls sendSegments once or
 * repeatedly. sendSegments splits the text into chunks sized by the message encoding and prefixes
 * each chunk with a hex header built by getMessageIdentificationStr. segmentLength is a static
 * field shared by every caller, and setSegmentLength assigns it before sendSegments reads it.
 */
package cn.alvarex.otherModem.modem;

import cn.alvarex.Message;
import cn.alvarex.OutboundMessage;
import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.otherModem.bean.BigDipperBean;
import cn.alvarex.otherModem.bigdipper.BDDeviceInfoGetter;
import cn.alvarex.otherModem.bigdipper.BDMessageHolder;
import cn.alvarex.otherModem.common.Utils;
import cn.alvarex.otherModem.driver.ModemDriver;
import cn.alvarex.otherModem.driver.bigdipperDriver.BDDriver;
import cn.alvarex.otherModem.thread.WatchDog;

import jssc.SerialPort;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.log4j.Logger;

@SuppressWarnings("Duplicates")
public class BDModem extends Modem {
    public static final Logger log = Logger.getRootLogger();
    /**
     * Chunk size in characters; setSegmentLength overwrites it at the start of each sendSegments
     * call, so this starting value is never read there.
     */
    private static int segmentLength = 34;
    public static BDDeviceInfoGetter bdDeviceInfoGetter = BDDeviceInfoGetter.getInstance();
    public static BDMessageHolder bdMessageHolder = BDMessageHolder.getInstance();

    // 单例设计
    public static BDModem getInstance() {
        return BDModem.SingletonHolder.get();
    }

    private BDModem() {
        /* 单例，禁止外部实例化 */
    }

    /*
     * @Description:发送消息
     */
    @Override
    public void sendMessage(OutboundMessage msg) {
        PropertiesConfiguration config = JDSMSServer.getInstance().getProperties();
        String portID = "";
        // Defaults to "sync" when the setting is absent; any other value uses the port already
        // stored on the message.
        String sendMode = config.getString("settings.send_mode", "sync");

        // 同步方式的端口号为空，需要循环匹配可用设备
        if (sendMode.equalsIgnoreCase("sync")) {
            portID = BDDeviceInfoGetter.getInstance().getPortIDByLoop(msg);
        } else {
            portID = msg.getUsingPortID();
        }

        // Each early return below leaves the message status untouched; only the end of the method
        // sets SENT or FAILED.
        BigDipperBean bdDevice = bdDeviceInfoGetter.findDeviceByPortID(portID);
        if (bdDevice == null) {
            return;
        }

        SerialPort serialPort = bdDeviceInfoGetter.getSerialPort(portID);
        if (bdDeviceInfoGetter.checkStopBD(portID)) {
            return;
        }

        // 判断北斗设备是否可用
        if ("2".equals(bdDevice.getUsingStatus())) {
            return;
        }

        if (!bdDeviceInfoGetter.checkAuthorizeInfo(portID, msg)) {
            return;
        }

        boolean flag = false;
        // 判断北斗设备是否在线
        try {
            // For a device in status "1", a buffer size of -1 means the port no longer responds,
            // so the device is marked "2" and WatchDog is interrupted before giving up.
            if ("1".equals(bdDevice.getUsingStatus()) && ModemDriver.readPortInputBufferUsedSize(
                    serialPort) == -1) {
                log.error("设备" + bdDevice.getGatewayID() + "掉线了！");
                bdDevice.setUsingStatus("2");
                WatchDog.getInstance().interrupt();
                return;
            }
        } catch (Exception e) {
            log.error("设备" + bdDevice.getGatewayID() + "通信异常！");
            return;
        }
        // The gateway ID is stored before sending, so it is set whether the send succeeds or
        // fails.
        msg.setGatewayId(bdDevice.getGatewayID());

        int messageId = msg.getMessageID();
        flag = sendWithRetry(portID, msg, messageId);

        if (flag) {
            log.info("信息【" + msg.getText() + "】" + "发送成功。");
            msg.setMessageStatus(OutboundMessage.MessageStatuses.SENT);
            // The available count is updated only after a successful send.
            bdDeviceInfoGetter.updateAvaliableNum(portID);
        } else {
            log.info("信息【" + msg.getText() + "】" + "发送失败。");
            msg.setMessageStatus(OutboundMessage.MessageStatuses.FAILED);
        }
    }

    /**
     * Returns true on the first successful attempt, and every attempt resends all segments from
     * the first. With resend_times = 2 the loop runs for i = 0, 1 and 2, so there are at most
     * three attempts; zero or a negative value gives exactly one attempt.
     */
    private boolean sendWithRetry(String portID, OutboundMessage msg, int messageId) {
        PropertiesConfiguration config = JDSMSServer.getInstance().getProperties();
        int resendTimes = config.getInt("settings.resend_times", 0);
        boolean flag = false;
        if (resendTimes > 0) {
            for (int i = 0; i <= resendTimes; ++i) {
                if (sendSegments(portID, msg, messageId)) {
                    flag = true;
                    break;
                }
            }
        } else {
            if (sendSegments(portID, msg, messageId)) {
                flag = true;
            }
        }

        return flag;
    }

    private boolean sendSegments(String portID, OutboundMessage msg, int messageId) {
        String content = msg.getText();
        String hardAddresse = msg.getRecipient().toUpperCase();

        int sendLen = content.length();
        this.setSegmentLength(msg.getEncoding());
        String codingType = bdMessageHolder.getCodingType(msg.getEncoding());
        // Ceiling division: 60 characters with segmentLength 26 gives 60 / 26 = 2 with remainder
        // 8, so 3 packets.
        int packetNumber = sendLen / segmentLength;
        if (sendLen % segmentLength != 0) {
            packetNumber = packetNumber + 1;
        }
        boolean flag = false;
        // 超长信息分包发送；汉字编码只发送第一包
        if (sendLen > segmentLength) {
            int packetIndex = 0;
            for (int j = 0; j < content.length(); j += segmentLength) {
                packetIndex = packetIndex + 1;
                String sendContent = "";
                // A final chunk that ends exactly at the text end takes the else branch. With 52
                // characters and size 26, j = 26 gives 52 < 52 false, so substring(26, 52) is sent
                // there.
                if (j + segmentLength < sendLen) {
                    sendContent = content.substring(j, j + segmentLength);
                    String identifactionStr = this.getMessageIdentificationStr(messageId, packetNumber,
                            packetIndex, sendContent);
                    flag = BDDriver.getInstance().sendMessage(portID, hardAddresse,
                            identifactionStr + sendContent, msg.getEncoding());
                    // 发送下一包
                    if (flag){
                        // 汉字编码没办法分段，丢弃后面汉字
                        if("0".equals(codingType)){
                            log.info("汉字编码信息长度过长，只发送前"+segmentLength+"个字符");
                            break;
                        }
                        continue;
                    }else {
                        break;
                    }
                } else {
                    sendContent = content.substring(j, content.length());
                    String identifactionStr = this.getMessageIdentificationStr(messageId, packetNumber,
                            packetIndex, sendContent);
                    flag = BDDriver.getInstance().sendMessage(portID, hardAddresse,
                            identifactionStr + sendContent, msg.getEncoding());
                    if (flag) {
                        // 汉字编码没办法分段，丢弃后面汉字
                        if("0".equals(codingType)){
                            log.info("汉字编码信息长度过长，只发送前"+segmentLength+"个字符");
                            break;
                        }
                        continue;
                    }else {
                        break;
                    }
                }
            }
        } else {
            // 短信
            String identifactionStr = this.getMessageIdentificationStr(messageId, 1, 1, content);
            flag = BDDriver.getInstance().sendMessage(portID, hardAddresse,
                    identifactionStr + content, msg.getEncoding());
        }

        return flag;
    }

    /**
     * Builds the header from four hex fields passed to Utils.complementStrWithZero with widths 8,
     * 2, 2 and 3: the message ID, the total packet count, the current packet index and the GBK
     * byte length of the chunk text. The joined result is uppercased. For example, ID 255 yields
     * "ff" from Integer.toHexString before padding and "FF" after uppercasing.
     */
    public String getMessageIdentificationStr(int messageID, int packetcount, int packetcountcurrent,
                                              String msgText) {
        String messageIdentificationStr = "";
        // 短信标识，8位16进制
        String str_messageIdentity = Utils.complementStrWithZero(Integer.toHexString(messageID), 8);

        // 包总数
        String str_msgCount = Utils.complementStrWithZero(Integer.toHexString(packetcount), 2);

        // 当前包数
        String str_msgCurrentCount = Utils
                .complementStrWithZero(Integer.toHexString(packetcountcurrent), 2);

        // 内容长度（gbk）字节
        String str_msgContentLength = Utils.complementStrWithZero(
                Integer.toHexString(Utils.getByteArray(msgText, "GBK").length), 3);
        messageIdentificationStr = str_messageIdentity + str_msgCount + str_msgCurrentCount
                + str_msgContentLength;
        messageIdentificationStr = messageIdentificationStr.toUpperCase();
        return messageIdentificationStr;
    }

    /**
     * Sets the chunk size from the encoding: 26 for UCS2 and for any unlisted value, 128 for 7-bit
     * and 8-bit, and 31 for SC. A null encoding throws NullPointerException in the switch.
     */
    private void setSegmentLength(Message.MessageEncodings encododing) {
        switch (encododing) {
            case ENCUCS2: {
                segmentLength = 26; //unicode编码，一个字符用两个字节表示
                break;
            }
            case ENC7BIT: {
                segmentLength = 128;  //7bit，一个字符用7个bit表示
                break;
            }
            case ENC8BIT: {
                segmentLength = 128;  //8bit，一个字符用8个bit表示
                break;
            }
            case SC: {
                segmentLength = 31;  //汉字编码，默认字符为多字节，多字节汉字
                break;
            }
            default: {
                segmentLength = 26;
            }
        }
    }

    /**
     * The JVM initializes this holder class on the first getInstance call, so the single instance
     * is created lazily and only once.
     */
    private static class SingletonHolder {
        private static BDModem instance = new BDModem();

        static BDModem get() {
            return instance;
        }
    }
}
