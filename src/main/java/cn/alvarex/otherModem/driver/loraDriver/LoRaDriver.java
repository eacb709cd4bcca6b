/*
 * Drives LoRa radio modules on serial ports: it finds them by probing ports, keeps them as
 * LoraBean entries in one shared instance, stores them in the server properties, and sends and
 * receives DES-encrypted frames. Outbound text is cut into fragments, each wrapped in a 19-byte
 * hex header and prefixed with receiver address and channel. Inbound bytes are split at FF FF
 * marks, checked, decrypted into a 32-character header plus text, and queued for getInMessages.
 * getMessages later regroups fragments by ID in static maps that clearMap empties. initForLoRa or
 * getLoRaDeviceInfo must fill devices and serialPortList first.
 */
package cn.alvarex.otherModem.driver.loraDriver;

import cn.ajwcc.pduUtils.gsm3040.PduUtils;
import cn.alvarex.InboundMessage;
import cn.alvarex.Message;
import cn.alvarex.OutboundMessage;
import cn.alvarex.TmpMsg;
import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.jdsmsserver.web.NewAuth;
import cn.alvarex.otherModem.bean.LoraBean;
import cn.alvarex.otherModem.common.DesUtils;
import cn.alvarex.otherModem.common.Utils;
import cn.alvarex.otherModem.driver.ModemDriver;
import cn.alvarex.otherModem.thread.WatchDog;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ServletException;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortList;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.log4j.Logger;

/**
 * Device using status is a string: "0" stopped, "1" in use, and "2" set by the send and read paths
 * when the buffer check reports -1, after which WatchDog is interrupted.
 */
public class LoRaDriver extends ModemDriver {
    /**
     * Round-robin cursor for the "@" mode of getPortIDByLoop; it starts at -1 so the first
     * increment points at device 0, and it persists across calls so successive messages rotate
     * through devices.
     */
    private static int loop = -1;

    /**
     * Probed or opened SerialPort objects, looked up by port name in getSerialPort; every scan,
     * init and deleteAll replaces it with a new list, so ports cached before those calls are no
     * longer found.
     */
    private static ArrayList<SerialPort> serialPortList = new ArrayList<SerialPort>();

    /**
     * Built eagerly; the private constructor leaves getInstance as the only way in, and all device
     * state hangs off this object or static fields.
     */
    private static final LoRaDriver cache = new LoRaDriver();

    private static Logger log = Logger.getRootLogger();

    /**
     * Known devices in discovery or config order; getSerialNumber pairs each position here with
     * the same position in the serial number scan list.
     */
    private Vector<LoraBean> devices = new Vector<LoraBean>();

    private Vector<OutboundMessage> messages = new Vector<OutboundMessage>();

    /**
     * Decoded inbound messages waiting for getInMessages, which swaps in a new Vector when it
     * drains them.
     */
    private Vector<InboundMessage> inMessages = new Vector<InboundMessage>();

    /**
     * Shared DES helper, built lazily on the first send or read from settings.secretkey; if
     * building fails it stays null and the next send or read tries again.
     */
    private static DesUtils des = null;

    private LoRaDriver() {
    }

    public static final LoRaDriver getInstance() {
        return cache;
    }

    // 波特率
    public static final int[] BAUDRATES = new int[] { 9600, 115200 };

    /**
     * Width in hex characters of the frame length field that follows the FFFF marker.
     */
    public static final int MESSAGE_lENGTH = 2;

    /**
     * Start marker of every frame; receivers find frames by FF FF followed by a non-FF byte.
     */
    public static final String MESSAGE_HEADER_HEX_STR = "FFFF";

    public static final int MESSAGE_HEADER_HEX_STR_LENGTH = 4;

    /**
     * Digits in a yyyyMMddHHmmss stamp, the width of the send time field.
     */
    public static final int DISPATCH_DATE_LENGTH = 14;

    public static final int MESSAGE_SERIAL_LENGTH = 2;

    /**
     * Hex characters of the encoding code that ends the header.
     */
    public static final int ENCODING_TYPE_LENGTH = 2;

    /**
     * Keyed by a 12-character fragment key (8-character message ID plus 4-character sender
     * address); holds the send stamp of the first fragment seen, used to age out incomplete
     * messages.
     */
    private static HashMap<String, String> messageIDWaitTimesMap = new HashMap<String, String>();

    /**
     * Maps an 8-character message ID to the receiving gateway; filled by updateReceiveDeviceID,
     * read by getMessage, and cleared by clearMap at the end of getMessages.
     */
    public static HashMap<String, String> messageIDReceiveDeviceIDMap = new HashMap<String, String>();

    /**
     * Per fragment key, one slot per fragment number holding the fragment text; slot 0 stays
     * unused because senders number fragments from 1.
     */
    public static HashMap<String, ArrayList<String>> messageIDMessageInfoMap = new HashMap<String, ArrayList<String>>();

    /**
     * Per fragment key, the fragment count in hex as given by the first fragment seen.
     */
    public static HashMap<String, String> messageIDExpectMessageNumMap = new HashMap<String, String>();

    /**
     * Per fragment key, the distinct fragment numbers received; its size compared with the
     * expected count decides completeness, so a repeated fragment counts once.
     */
    public static HashMap<String, HashSet<String>> messageIDRealMessageNumMap = new HashMap<String, HashSet<String>>();

    /**
     * Inserted by getMessage wherever a fragment slot is still empty.
     */
    public static final String LOST_MESSAGE_FRAGMENT = "*****";

    /**
     * Formats and parses the 14-digit send stamps; one instance is shared by every caller.
     */
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

    /**
     * Characters per fragment. updateFragmentationLengthByEncodingType rewrites it on every send,
     * so it holds the value for the last encoding used.
     */
    private static int MESSAGE_TEXT_LENGTH = 10;

    /**
     * Prefix that marks a serial number in the scan output as belonging to a LoRa device.
     */
    public static final String LORA_DEVICE_SERIAL_NUMBER = "LORA";

    public static final int SPILITER = -1;

    /**
     * Wire codes for the header's encoding field: AA for 7-bit, BB for 8-bit, and CC for the UTF-8
     * text used by ENCUCS2 messages.
     */
    public static final String ENCODING_IN_7BIT = "AA";

    public static final String ENCODING_IN_8BIT = "BB";

    public static final String ENCODING_IN_UFT8 = "CC";

    /**
     * Frees this gateway's loraDevice.N slot and its per-gateway keys, then saves. getString
     * returns the first element of a list value, so a slot stored as "id,LoRa" by saveConfigInfo
     * matches the bare gateway ID under the default comma delimiter. Slots 0 to 63 are scanned and
     * only the first match is cleared. The file is saved even when no slot matched.
     */
    public void deleteConfiguration(LoraBean lora) throws ConfigurationException {
        PropertiesConfiguration props = JDSMSServer.getInstance().getProperties();
        boolean isExist = false;
        for (int i = 0; i < 64; i++) {
            if (props.getString("loraDevice." + i, "").trim().length() != 0
                    && props.getString("loraDevice." + i, "").equals(lora.getGatewayID())) {
                isExist = true;
                props.clearProperty("loraDevice." + i);
                break;
            }
        }
        if (isExist) {
            props.clearProperty(lora.getGatewayID() + ".port");
            props.clearProperty(lora.getGatewayID() + ".baudrate");
            props.clearProperty(lora.getGatewayID() + ".address");
            props.clearProperty(lora.getGatewayID() + ".channel");
            props.clearProperty(lora.getGatewayID() + ".type");
            props.clearProperty(lora.getGatewayID() + ".using_status");
            props.clearProperty(lora.getGatewayID() + ".serial_number");
        }
        props.save();
    }

    /**
     * 获取LoRa端口信息
     * 
     * @throws Exception
     */
    public void getLoRaDeviceInfo() throws Exception {
        long startSearchLoRaTime = System.currentTimeMillis();
        List<String> serialNumberList = new ArrayList<String>();
        // Starts a new port list, so ports from an earlier scan or init are forgotten; devices
        // itself is not cleared here, so devices found now are appended to those already listed.
        serialPortList = new ArrayList<SerialPort>();
        String[] portNames = SerialPortList.getPortNames();
        // The external serial number scan is slow, so it runs only when the system reports at
        // least one port.
        if (portNames.length > 0) {
            serialNumberList = getSerialNumberList();
        }
        // Gateway IDs are handed out as lora1, lora2 and so on in the order ports answer, not by
        // port name.
        int loraID = 1;
        for (int i = 0; i < portNames.length; i++) {
            // Tries each baud rate in turn; the break after a success stops further rates for that
            // port.
            for (int j = 0; j < BAUDRATES.length; j++) {
                SerialPort port = new SerialPort(portNames[i]);
                LoraBean lora = new LoraBean();
                log.error("端口" + port + "未打开", null);
                log.info("正在尝试打开端口:" + port);
                // jssc throws when opening an already open port. The catch only logs, and the
                // probe below still runs; if the port never opened, the probe simply reads
                // nothing.
                try {
                    if (!port.isOpened())
                        port.openPort();
                    port.setFlowControlMode(0);
                    port.setParams(BAUDRATES[j], 8, 1, 0);
                } catch (SerialPortException e) {
                    if (port.isOpened()) {
                        log.info("端口" + port + "打开成功");
                    } else {
                        log.info("端口" + port + "打开失败");
                    }
                }
                // getDeviceInfo returns an empty string on any failure, which fails the check
                // below.
                String rt = getDeviceInfo(port).replace(" ", "");

                // A valid answer is six bytes, 12 hex characters once spaces are removed, starting
                // with C0; anything else closes the port and moves on to the next rate.
                if (!rt.startsWith("C0") || rt.length() != 12) {
                    try {
                        port.closePort();
                    } catch (SerialPortException e) {
                        if (!port.isOpened()) {
                            log.info("端口" + port + "关闭成功！");
                        } else {
                            log.info("端口" + port + "关闭失败");
                        }
                    }
                    continue;
                }
                lora.setGatewayID("lora" + loraID);
                lora.setBaudrate(BAUDRATES[j]);
                loraID++;

                lora.setPortID(portNames[i]);
                // Characters 2 to 5 of the answer become the local address and characters 8 and 9
                // the channel, later appended to the receiver in outbound frames.
                lora.setAddress(rt.substring(2, 6));
                lora.setChannel(rt.substring(8, 10));
                // The device is not yet in devices, because addLora runs below, so this lookup
                // usually yields an empty serial number; the second loop after the scan resolves
                // it again.
                String serialNumb = getSerialNumber(portNames[i], serialNumberList);
                // updateAuthorizeTemp runs whatever the check returns; only the logged text
                // differs between the two branches.
                boolean isvalidate = NewAuth.checkDeviceAuth(serialNumb);
                lora.setValidate(isvalidate);
                if (isvalidate) {
                    try {
                        NewAuth.updateAuthorizeTemp();
                    } catch (Exception ie) {
                        log.error("", ie);
                    }
                    cn.alvarex.helper.Logger.getInstance().logInfo("设备授权有效", null, lora.getGatewayID());
                } else {
                    try {
                        NewAuth.updateAuthorizeTemp();
                    } catch (Exception ie) {
                        log.error("", ie);
                    }
                    cn.alvarex.helper.Logger.getInstance().logInfo("设备未授权", null, lora.getGatewayID());
                }
                lora.setSerialNumber(serialNumb);
                addLora(lora);
                // The port object is cached for later getSerialPort lookups even though it is
                // closed just below.
                serialPortList.add(port);
                try {
                    port.closePort();
                } catch (SerialPortException e) {
                    if (!port.isOpened()) {
                        log.info("端口" + port + "关闭成功！");
                    } else {
                        log.info("端口" + port + "关闭失败");
                    }
                }
                break;
            }
        }
        // Second pass: every found device is now in devices, so each device's position lines up
        // with the scan list, and serial numbers and authorization are recomputed for all of them.
        for (int index = 0; index < devices.size(); index++) {
            LoraBean lora = devices.get(index);

            String serialNumb = getSerialNumber(lora.getPortID(), serialNumberList);
            boolean isvalidate = NewAuth.checkDeviceAuth(serialNumb);
            lora.setValidate(isvalidate);
            if (isvalidate) {
                try {
                    NewAuth.updateAuthorizeTemp();
                } catch (Exception ie) {
                    log.error("", ie);
                }
                cn.alvarex.helper.Logger.getInstance().logInfo("设备授权有效", null, lora.getGatewayID());
            } else {
                try {
                    NewAuth.updateAuthorizeTemp();
                } catch (Exception ie) {
                    log.error("", ie);
                }
                cn.alvarex.helper.Logger.getInstance().logInfo("设备未授权", null, lora.getGatewayID());
            }
            lora.setSerialNumber(serialNumb);
        }
        long endSearchLoRaTime = System.currentTimeMillis();
        log.info("检测设备花费：" + (endSearchLoRaTime - startSearchLoRaTime) + "ms");
    }

    /**
     * 获取序列号
     * 
     * @param portId
     * @param serialNumberList
     * @return
     */
    public String getSerialNumber(String portId, List<String> serialNumberList) {
        // Pairs devices and scanned serial numbers by position, so the device at index i gets list
        // entry i. The result is empty for a null list, for an unknown port, or when the list is
        // shorter than the device's index.
        if (serialNumberList == null) {
            return "";
        }
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).getPortID().equals(portId)) {
                if (serialNumberList.size() > i) {
                    return serialNumberList.get(i);
                } else {
                    return "";
                }
            }
        }
        return "";
    }

    /**
     * 添加一个LoRa设备
     * 
     * @param lora
     */
    public void addLora(LoraBean lora) {
        this.devices.add(lora);
    }

    /**
     * 添加待发送消息
     * 
     * @param message
     */
    public void addMessage(OutboundMessage message) {
        this.messages.add(message);
    }

    /**
     * 添加待发送消息集合
     * 
     * @param messages
     */
    public void addMessages(List<OutboundMessage> messages) {
        this.messages.addAll(messages);
    }

    /**
     * 添加接收消息
     * 
     * @throws Exception
     */
    public synchronized void addInMessage(Date date, String originator, String text, String gatewayId,
            String serialNumber) throws Exception {
        String loraUsing = JDSMSServer.getInstance().getProperties().getString("settings.lora_using", "yes");
        // Inbound messages are dropped silently while settings.lora_using holds anything other
        // than yes.
        if (!loraUsing.equals("yes")) {
            return;
        }
        InboundMessage inMsg = new InboundMessage(date, originator, text, gatewayId);
        this.inMessages.add(inMsg);
    }

    /**
     * 返回所有的设备
     */
    public List<LoraBean> getAll() {
        // Returns a copy so callers can iterate while devices changes; the LoraBean objects
        // themselves are shared, not copied here.
        List<LoraBean> list = new ArrayList<LoraBean>();

        for (int i = 0; i < devices.size(); i++) {
            list.add(devices.get(i));
        }
        return list;
    }

    /**
     * 清除所有设备
     */
    public void deleteAll() {
        devices.removeAllElements();
        // Also forgets cached ports, so the next getSerialPort builds new SerialPort objects.
        serialPortList = new ArrayList<SerialPort>();
    }

    /**
     * 验证LoRa设备是否注册
     * 
     * @param serial_number
     * @return
     * @throws Exception
     */
    public boolean isLoraRegistered(String serial_number) throws Exception {
        // A device counts as registered only if it has a stored registration code and the device
        // auth check passes. A null code, or one containing the text null, counts as no code.
        String rtString = NewAuth.getAuthorizeInfo(serial_number, "regcode");
        if (rtString == null || rtString.indexOf("null") != -1) {
            rtString = "";
        }
        if (rtString.equals("")) {
            return false;
        } else {
            return NewAuth.checkDeviceAuth(serial_number);
        }
    }

    /**
     * 读取接收到的消息
     * 
     * @return
     */
    public synchronized List<InboundMessage> getInMessages() {
        // Draining and resetting both happen under the instance lock that addInMessage also takes,
        // so a message is neither lost nor returned twice between the copy and the reset.
        List<InboundMessage> list = new ArrayList<InboundMessage>();

        for (int i = 0; i < inMessages.size(); i++) {
            list.add(inMessages.get(i));
        }
        inMessages = new Vector<InboundMessage>();
        return list;
    }

    /**
     * 获取正在使用的Lora设备
     * 
     * @return
     */
    public List<String> getUsingLoraList() {
        List<String> loraList = new ArrayList<String>();

        for (int i = 0; i < devices.size(); i++) {

            LoraBean lora = devices.get(i);
            // Only status "1" counts as in use; "0" and "2" are left out.
            if (lora.getUsingStatus().equals("1")) {
                loraList.add(lora.getGatewayID());
            }
        }

        return loraList;
    }

    /**
     * Returns the serial number of the last device on this port, or empty when none matches.
     */
    public String getSerialNumber(String portID) {
        String serialNumb = "";

        for (int i = 0; i < devices.size(); i++) {

            LoraBean lora = devices.get(i);
            if (portID.equals(lora.getPortID())) {
                serialNumb = lora.getSerialNumber();
            }
        }
        return serialNumb;
    }

    /**
     * 获取正在使用的Lora设备列表
     * 
     * @return
     */
    public List<LoraBean> getUsingLoras() {
        List<LoraBean> loraList = new ArrayList<LoraBean>();

        for (int i = 0; i < devices.size(); i++) {

            LoraBean lora = devices.get(i);
            if (lora.getUsingStatus().equals("1")) {
                loraList.add(lora);
            }
        }

        return loraList;
    }

    /**
     * 删除一个LoRa设备
     * 
     * @param portId
     */
    public void deleteLora(String portId) throws ServletException, IOException, Exception {
        int deleteIndex = 0;

        for (int i = 0; i < devices.size(); i++) {

            if (devices.get(i).getPortID().equals(portId)) {
                deleteIndex = i;
                break;
            }
        }

        // Runs before the removal below, because deleteLoraDevice finds the gateway ID by looking
        // this port up in devices.
        LoRaDriver.getInstance().deleteLoraDevice(portId);

        devices.removeElementAt(deleteIndex);
    }

    /**
     * 判断LoRa是否已启动
     * 
     * @param portID
     * @return
     */
    public boolean checkStartLoras(String portID) {
        // True only when the device is marked "1" and its cached port is actually open; the status
        // alone is not enough.
        if (portID == null || portID.equals("")) {
            return false;
        }

        LoraBean lora;
        for (int i = 0; i < devices.size(); i++) {
            lora = devices.get(i);
            if (portID.equals(lora.getPortID()) && lora.getUsingStatus().equals("1")) {
                SerialPort port = getSerialPort(portID);
                if (port != null && port.isOpened()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 判断LoRa是否已停止
     * 
     * @param portID
     * @return
     */
    public boolean checkStopLoras(String portID) {

        // Counterpart of checkStartLoras: status "0" and a closed port object. A missing port or a
        // missing device gives false.
        if (portID == null || portID.equals("")) {
            return false;
        }

        LoraBean lora;
        for (int i = 0; i < devices.size(); i++) {
            lora = devices.get(i);
            if (portID.equals(lora.getPortID()) && lora.getUsingStatus().equals("0")) {
                SerialPort port = getSerialPort(portID);
                if (port != null && !port.isOpened()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 开启一个LoRa设备
     * 
     * @param portId
     * @param serialNumberList
     */
    public boolean startDevice(String portId, List<String> serialNumberList) {
        // Re-checks authorization for devices not yet validated, taking a serial number from the
        // scan list if none is stored. It then opens the port only for devices in status "0"; a
        // device already in use or marked "2" falls through and the call returns false.
        for (int i = 0; i < devices.size(); i++) {

            LoraBean lora = devices.get(i);
            if (lora.getPortID().equals(portId)) {
                if (!lora.isValidate()) {
                    String serialNumble = lora.getSerialNumber();
                    String portID = lora.getPortID();
                    if (serialNumble == null || serialNumble.equals("")) {
                        // 获取序列号
                        serialNumble = getSerialNumber(portID, serialNumberList);
                    }
                    boolean validate = NewAuth.checkDeviceAuth(serialNumble);
                    lora.setValidate(validate);
                    // 校验序列号是否有效
                    if (validate) {
                        try {
                            NewAuth.updateAuthorizeTemp();
                        } catch (Exception ie) {
                            log.error("更新授权信息异常。", ie);
                        }
                        cn.alvarex.helper.Logger.getInstance().logInfo("设备授权有效", null, lora.getGatewayID());
                    } else {
                        try {
                            NewAuth.updateAuthorizeTemp();
                        } catch (Exception ie) {
                            log.error("更新授权信息异常。", ie);
                        }
                        cn.alvarex.helper.Logger.getInstance().logInfo("设备未授权", null, lora.getGatewayID());
                    }
                }
                if (lora.getUsingStatus().equals("0")) {
                    SerialPort port = getSerialPort(portId);
                    if (port == null) {
                        return false;
                    }
                    try {
                        // Parameters are the device's configured rate, 8 data bits, 1 stop bit, no
                        // parity, with flow control off.
                        port.openPort();
                        port.setFlowControlMode(0);
                        port.setParams(getbaudrate(portId), 8, 1, 0);
                        lora.setUsingStatus("1");
                        return true;
                    } catch (SerialPortException e) {
                        if (port.isOpened()) {
                            log.info("端口" + portId + "打开成功");
                            lora.setUsingStatus("1");
                            return true;
                        } else {
                            log.error("端口" + portId + "打开失败，请确认设备是否正常连接:" + portId);
                            return false;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * 重启一个LoRa设备
     * 
     * @param portId
     */
    @Override
    public boolean restartDevice(String portId) {
        // Closes and reopens the port at the configured rate. A close failure that leaves the port
        // open aborts; one that leaves it closed goes on to the reopen.
        for (int i = 0; i < devices.size(); i++) {

            LoraBean lora = devices.get(i);
            if (lora.getPortID().equals(portId)) {
                // 开始启动LoRa设备
                SerialPort port = this.getSerialPort(portId);
                if (port == null) {
                    return false;
                }
                try {
                    port.closePort();
                } catch (SerialPortException e) {
                    if (port.isOpened()) {
                        log.error("端口" + portId + "关闭失败");
                        return false;
                    } else {
                        log.info("端口" + portId + "关闭成功");
                    }
                }
                try {
                    port.openPort();
                    port.setFlowControlMode(0);
                    port.setParams(getbaudrate(portId), 8, 1, 0);
                    lora.setUsingStatus("1");
                    return true;
                } catch (SerialPortException e) {
                    if (port.isOpened()) {
                        log.info("端口" + portId + "打开成功");
                        lora.setUsingStatus("1");
                        return true;
                    } else {
                        log.error("端口" + portId + "打开失败，请确认设备是否正常连接:" + portId);
                        return false;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 停止一个LoRa设备
     * 
     * @param portId
     */
    @Override
    public boolean stopDevice(String portId) {
        for (int i = 0; i < devices.size(); i++) {

            LoraBean lora = devices.get(i);
            // Status becomes "0" before the close is tried, so the device is marked stopped even
            // when its port cannot be found or closed.
            synchronized (lora) {
                if (lora.getPortID().equals(portId)) {
                    // 开始停止LoRa设备
                    lora.setUsingStatus("0");
                    SerialPort port = this.getSerialPort(portId);
                    if (port == null) {
                        return false;
                    }
                    // Locks the port as the read and write helpers do, so the close waits for any
                    // transfer in progress on it.
                    synchronized (port) {
                        try {
                            port.closePort();
                        } catch (SerialPortException e) {
                            if (port.isOpened()) {
                                log.error("端口" + portId + "关闭失败");
                                return false;
                            } else {
                                log.info("端口" + portId + "关闭成功");
                                return true;
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the cached port with this name. Otherwise it builds one, opens it once to check that
     * it works, caches it and closes it again, so a newly built port is returned closed and
     * callers that need it open must call openPort. Null means opening or configuring failed and
     * nothing was cached.
     */
    public SerialPort getSerialPort(String portId) {
        for (int i = 0; i < serialPortList.size(); i++) {
            if (serialPortList.get(i).getPortName().equals(portId)) {
                return serialPortList.get(i);
            }
        }

        SerialPort port = new SerialPort(portId);

        try {
            if (!port.isOpened())
                port.openPort();
            port.setFlowControlMode(0);
            port.setParams(getbaudrate(portId), 8, 1, 0);
            serialPortList.add(port);
            port.closePort();
        } catch (SerialPortException e) {
            log.error("从配置文件中读取的设备初始化失败。。。", null);
            return null;
        }
        return port;
    }

    /**
     * Removes only the saved configuration of the device on this port. The gateway ID comes from
     * the device list; then the matching loraDevice.N slot (first element of its comma list) and
     * the per-gateway keys are cleared and saved. Nothing is saved when no slot matches.
     */
    public void deleteLoraDevice(String portid) throws ServletException, IOException, Exception {
        try {
            // 获取配置信息
            List<LoraBean> webLoras = getInstance().getAll();

            int tmp = 0;
            // Starts past the end, so an unmatched port leaves it there and the get below throws;
            // the exception is logged and rethrown.
            int portIndex = webLoras.size();
            while (true) {
                if (tmp < portIndex) {
                    if (webLoras.get(tmp).getPortID().equals(portid)) {
                        portIndex = tmp;
                        break;
                    }
                    tmp++;
                } else {
                    break;
                }
            }
            PropertiesConfiguration props = JDSMSServer.getInstance().getProperties();

            boolean isExist = false;
            int index = -1;
            for (int i = 0; i < 64; i++) {

                String[] values = props.getStringArray("loraDevice." + i);

                if (!ArrayUtils.isEmpty(values) && values[0].equals(webLoras.get(portIndex).getGatewayID())) {
                    index = i;
                    isExist = true;
                    break;
                }
            }

            if (isExist) {
                props.clearProperty("loraDevice." + index);
                props.clearProperty(webLoras.get(portIndex).getGatewayID() + ".port");
                props.clearProperty(webLoras.get(portIndex).getGatewayID() + ".baudrate");
                props.clearProperty(webLoras.get(portIndex).getGatewayID() + ".address");
                props.clearProperty(webLoras.get(portIndex).getGatewayID() + ".channel");
                props.clearProperty(webLoras.get(portIndex).getGatewayID() + ".type");
                props.clearProperty(webLoras.get(portIndex).getGatewayID() + ".serial_number");
                props.clearProperty(webLoras.get(portIndex).getGatewayID() + ".using_status");
                props.save();
            }
        } catch (Exception ex) {
            log.error("删除LoRa设备时发生异常", ex);
            throw ex;
        }
    }

    /**
     * 发送消息
     * 
     * @return
     */
    public boolean sendMessage(OutboundMessage message) {
        // 获取发送串口
        String portId = message.getUsingPortID();

        // The port comes from the message, normally chosen by getPortIDByLoop; the device on that
        // port supplies the gateway ID and channel.
        SerialPort port = getSerialPort(portId);
        LoraBean lora = findDeviceByPortID(portId);
        try {
            // The inherited buffer check returns -1 when the port is gone. The device is then
            // marked "2" and WatchDog is interrupted, and an exception from the check is handled
            // the same way.
            if (readPortInputBufferUsedSize(port) == -1) {
                log.error("设备" + lora.getGatewayID() + "掉线了！");
                lora.setUsingStatus("2");
                WatchDog.getInstance().interrupt();
                return false;
            }
        } catch (Exception e) {
            log.error("设备" + lora.getGatewayID() + "掉线了！");
            log.error("设备连接异常，即将重启！【sendMessage】");
            lora.setUsingStatus("2");
            WatchDog.getInstance().interrupt();
            return false;
        }
        message.setGatewayId(lora.getGatewayID());
        // 发送的消息
        String msg = message.getText();
        // 请求时间
        Date dispatchDate = message.getDispatchDate();
        // A missing dispatch date is replaced by the current time; every fragment of this message
        // carries the same stamp.
        if (dispatchDate == null) {
            dispatchDate = new Date();
        }
        // 接收方
        String receiver = message.getRecipient().toUpperCase();
        // 获取信道
        String channel = findDeviceByPortID(portId).getChannel();
        // 信息文本长度
        int msgLength = msg.length();
        // 根据编码方式选择分割长度
        updateFragmentationLengthByEncodingType(message.getEncoding());
        // 获取分段数
        int segmentNum = (msgLength / MESSAGE_TEXT_LENGTH);
        // Ceiling division: 70 characters at 32 per fragment gives 70/32 = 2 plus 1 for the
        // remaining 6, so 3 fragments; at 10 per fragment (UCS2) it gives exactly 7.
        if (msgLength % MESSAGE_TEXT_LENGTH != 0) {
            segmentNum++;
        }
        // 信息编号
        int messageID = message.getMessageID();

        boolean isOrdered = true;
        // A text that fits in one fragment is sent as fragment 1 of 1.
        if (msgLength <= MESSAGE_TEXT_LENGTH) {
            String identityNumStr = getMessageIdentificationStr(messageID, 1, 1);
            isOrdered = sendMessage(portId, receiver, channel, msg, message.getEncoding(), identityNumStr, dispatchDate);
            if (!isOrdered) {
                log.error(msg + "发送失败..");
                return false;
            }
        } else {
            int currentIndex = 0;
            // Fragments are numbered from 1. With 70 characters at 32: x=0 and x=32 send full
            // slices, and x=64 sends characters 64 to 69 through the code after the if. The first
            // failing fragment ends the whole send with false, and earlier fragments stay sent.
            for (int x = 0; x < msg.length(); x += MESSAGE_TEXT_LENGTH) {
                currentIndex++;
                String identityNumStr = getMessageIdentificationStr(messageID, segmentNum, currentIndex);
                String tempMsg = "";
                if (x + MESSAGE_TEXT_LENGTH < msgLength) {
                    tempMsg = msg.substring(x, x + MESSAGE_TEXT_LENGTH);
                    isOrdered = sendMessage(portId, receiver, channel, tempMsg, message.getEncoding(), identityNumStr,
                            dispatchDate);
                    if (!isOrdered) {
                        log.error(msg + "发送失败..");
                        return false;
                    }
                    continue;
                }
                tempMsg = msg.substring(x, msg.length());
                isOrdered = sendMessage(portId, receiver, channel, tempMsg, message.getEncoding(), identityNumStr,
                        dispatchDate);
                if (!isOrdered) {
                    log.error(msg + "发送失败..");
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * 不同的编码方式有不同的分片长度
     * 
     * @param encoding
     *            编码方式
     */
    private void updateFragmentationLengthByEncodingType(Message.MessageEncodings encoding) {
        // 7-bit and 8-bit texts are cut at 32 characters and UCS2 texts at 10; any other encoding
        // leaves the previous length in place.
        switch (encoding) {
        case ENC7BIT:
            MESSAGE_TEXT_LENGTH = 32;
            break;
        case ENC8BIT:
            MESSAGE_TEXT_LENGTH = 32;
            break;
        case ENCUCS2:
            MESSAGE_TEXT_LENGTH = 10;
            break;
        default:
            break;
        }

    }

    /**
     * 获取本机地址
     */
    private String getOriginator(String portID) {
        // A null port gives four zeros, a known port gives the device address padded or cut to
        // four hex characters, and an unknown port gives null.
        if (portID == null) {
            return "0000";
        }
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).getPortID().equals(portID)) {
                return this.complementStr(devices.get(i).getAddress(), 4);
            }
        }

        return null;
    }

    /**
     * @param portId
     * @param receiver
     * @param channel
     * @param msg
     * @param encoding
     * @param messageIdentification
     * @param dispatchDate
     */
    private boolean sendMessage(String portId, String receiver, String channel, String msg,
            Message.MessageEncodings encoding, String messageIdentification, Date dispatchDate) {
        // Sends one fragment as one frame: receiver address and channel bytes, then a 19-byte
        // header, then the DES ciphertext of the encoded text. It waits for the output buffer to
        // empty before and after writing, then sleeps settings.lora_outbound_slip_interval seconds
        // (default 3) to space out frames. Returns false when the port is closed, encryption fails
        // or the buffer never empties.
        PropertiesConfiguration props = JDSMSServer.getInstance().getProperties();
        String gatewayID = findDeviceByPortID(portId).getGatewayID();
        if (des == null) {
            try {
                des = new DesUtils(props.getString("settings.secretkey", "YOUR_DES_KEY"));
            } catch (Exception e) {
                log.error("加密解密工具实体化失败", e);
            }
        }
        SerialPort port = getSerialPort(portId);
        // Only a cached port that is already open is used; a closed one fails the fragment rather
        // than being opened here.
        if (port != null && port.isOpened()) {
            String identityNum = messageIdentification.toUpperCase();
            // yyyyMMddHHmmss already gives 14 characters, so complementStr leaves the stamp
            // unchanged.
            String sendMessageStamp = complementStr(dateFormat.format(dispatchDate).trim(), DISPATCH_DATE_LENGTH);
            String originator = getOriginator(portId);
            byte[] cipherText;
            try {
                cipherText = des.encrypt(getByteByEncodingType(msg, encoding));
            } catch (Exception e) {
                log.error("信息加密失败:" + msg, e);
                return false;
            }

            // 长度字段之后的字节数：头部剩余16个字节加上密文长度
            String messageLength = complementStr(Integer.toHexString(16 + cipherText.length), 2)
                    .toUpperCase();
            String encodingType = this.getCodingType(encoding);
            // Header hex is 4 marker + 2 length + 12 ID + 4 address + 14 stamp + 2 code = 38
            // characters, or 19 bytes. The length field therefore counts 16 header bytes plus the
            // ciphertext: 16 cipher bytes give 0x20. Since complementStr keeps only the last two
            // hex digits, a total above 0xFF wraps.
            String infoHeader = MESSAGE_HEADER_HEX_STR + messageLength + identityNum + originator + sendMessageStamp
                    + encodingType;
            // Each pair of hex characters becomes one byte; compressHexStr gives null for input
            // that is not hex of even length.
            byte[] sendBytes = compressHexStr(infoHeader);

            byte[] tempByts = new byte[sendBytes.length + cipherText.length];

            System.arraycopy(sendBytes, 0, tempByts, 0, sendBytes.length);
            System.arraycopy(cipherText, 0, tempByts, sendBytes.length, cipherText.length);
            sendBytes = tempByts;

            // Receiver plus channel become the leading bytes of the write; receiver 00AB and
            // channel 17 give bytes 00 AB 17 ahead of the FF FF marker.
            String addressAndChannel = receiver + channel;
            byte[] addressAndChannelByts = hexStringToByte(addressAndChannel);
            byte[] sendPdu = new byte[sendBytes.length + addressAndChannelByts.length];
            System.arraycopy(addressAndChannelByts, 0, sendPdu, 0, addressAndChannelByts.length);
            System.arraycopy(sendBytes, 0, sendPdu, addressAndChannelByts.length, sendBytes.length);
            try {
                // Waits for earlier bytes to drain so this frame is not queued behind a previous
                // one; the second wait confirms this frame has left the buffer before the pause.
                if (!portOutputBufferIsEmpty(port)) {
                    return false;
                }
                if (!writePort(port, sendPdu)) {
                    return false;
                }
                if (!portOutputBufferIsEmpty(port))
                    return false;
                else {
                    // 发送间隔
                    int waitTime = props.getInt("settings.lora_outbound_slip_interval", 3);
                    try {
                        // An interruption during the pause is ignored, and the fragment still
                        // counts as sent.
                        Thread.sleep(waitTime * 1000);
                    } catch (InterruptedException e) {
                    }
                }
            } catch (SerialPortException e) {
                log.error("设备" + gatewayID + "发送信息" + sendBytes + "失败:" + msg, e);
                return false;
            }

            log.info("设备" + gatewayID + "发送信息成功。内容 ：" + msg);
            log.info("信息编码： " + byteArrayToHexStr(sendBytes));

            return true;
        } else {
            log.error("端口" + portId + "未打开，请确认设备是否正常连接。。。");
            return false;
        }
    }

    /**
     * 检测端口输出缓冲区是否可用
     * 
     * @param port
     * @return
     * @throws SerialPortException
     */
    private boolean portOutputBufferIsEmpty(SerialPort port) throws SerialPortException {

        // Polls every 200 ms until the output buffer is empty and gives up after 50 retries, about
        // 10 seconds. A reading of -1 means the port is closed and fails at once; a stopped device
        // ("0") reads as 0 and passes.
        int bufferUsedSize = readPortOutputBufferUsedSize(port);
        int tryTimes = 0;
        while (bufferUsedSize != 0 && bufferUsedSize != -1) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
            tryTimes++;
            if (tryTimes > 50) {
                log.error("发送缓冲区清空失败！");
                return false;
            }
            log.info("发送缓冲区被占用：" + bufferUsedSize);
            bufferUsedSize = readPortOutputBufferUsedSize(port);
        }
        if (bufferUsedSize == -1) {
            log.error("端口" + port.getPortName() + "未打开，请确认设备是否正常连接。。。.");
            return false;
        }

        return true;
    }

    /**
     * 获取编码格式
     * 
     * @param encoding
     * @return 7bit为AA，8bit为BB
     */
    private String getCodingType(Message.MessageEncodings encoding) {
        // Maps an encoding to its wire code; UCS2 and any other encoding share the UTF-8 code.
        switch (encoding) {
        case ENC7BIT:
            return ENCODING_IN_7BIT;
        case ENC8BIT:
            return ENCODING_IN_8BIT;
        case ENCUCS2:
            return ENCODING_IN_UFT8;
        default:
            return ENCODING_IN_UFT8;
        }
    }

    /**
     * 获取编码格式
     * 
     * @param codeType
     * @return AA为7bit BB为8bit，其它都是UTF-8
     */
    private Message.MessageEncodings getCodingType(String codeType) {
        // Reverse of the wire code mapping; an unknown or empty code is treated as UCS2.
        if ("AA".equals(codeType)) {
            return Message.MessageEncodings.ENC7BIT;
        } else if ("BB".equals(codeType)) {
            return Message.MessageEncodings.ENC8BIT;
        } else if ("CC".equals(codeType)) {
            return Message.MessageEncodings.ENCUCS2;
        } else {
            // 默认为UTF-8编码
            return Message.MessageEncodings.ENCUCS2;
        }
    }

    /**
     * 根据编码方式获取字符串
     * 
     * @param content
     * @param encoding
     * @return
     * @throws UnsupportedEncodingException
     */
    private byte[] getByteByEncodingType(String content, Message.MessageEncodings encoding)
            throws UnsupportedEncodingException {
        // 7-bit packs the ASCII bytes with PduUtils and 8-bit uses PduUtils' 8-bit user data. UCS2
        // or anything else is sent as UTF-8 bytes, which the receiver decodes as UTF-8 when it
        // sees the CC code.
        switch (encoding) {
        case ENC7BIT:
            return PduUtils.encode7bitUserData(null, content.getBytes("US-ASCII"));
        case ENC8BIT:
            return PduUtils.encode8bitUserData(content);
        case ENCUCS2:
            return content.getBytes("UTF-8");
        default:
            return content.getBytes("UTF-8");
        }
    }

    /**
     * 发送所有信息
     * 
     * @param messages
     */
    public void sendMessages(List<OutboundMessage> messages) {
        // 发送批量信息
        for (int i = 0; i < messages.size(); i++) {

            // Only successful sends are marked SENT; a failed message keeps its status and the
            // loop carries on with the next one.
            if (sendMessage(messages.get(i))) {
                // 发送成功
                messages.get(i).setMessageStatus(OutboundMessage.MessageStatuses.SENT);
            }
        }
    }

    public LoraBean getPointedSerialLoraBean(String port) {

        // Same lookup as findDeviceByPortID, but run over devices directly; null when nothing
        // matches.
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).getPortID().equals(port)) {
                return devices.get(i);
            }
        }
        return null;
    }

    /**
     * 将指定字符串转换为byte数组
     * 
     * @param hex
     *            16进制数字符串
     * @return byte数组
     */
    private byte[] hexStringToByte(String hex) {
        // Converts two hex characters per byte and ignores a trailing odd character: "C1" gives
        // (12 << 4) | 1 = 0xC1.
        int len = (hex.length() / 2);
        byte[] result = new byte[len];
        char[] achar = hex.toCharArray();
        for (int i = 0; i < len; i++) {
            int pos = i * 2;
            result[i] = (byte) (toByte(achar[pos]) << 4 | toByte(achar[pos + 1]));
        }
        return result;
    }

    private int toByte(char c) {
        // Only upper-case hex digits are found; any other character gives -1.
        byte b = (byte) "0123456789ABCDEF".indexOf(c);
        return b;
    }

    /**
     * 获取LoRa设备的信息
     * 
     * @param port
     * @return 设备返回的信息
     */
    private String getDeviceInfo(SerialPort port) {
        // Holds the port lock across write, wait and read so no other thread takes the answer in
        // between. It sends the fixed probe bytes, sleeps settings.lora_wait_response milliseconds
        // (default 1000), and returns whatever arrived as hex. A write failure or silence gives an
        // empty string, and a read failure is logged and also ends as empty.
        synchronized (port) {
            try {
                writePort(port, hexStringToByte("C1C1C1"));
            } catch (SerialPortException e) {
                log.error("串口通信(写)异常。请确认设备是否正常连接。。。", e);
                return "";
            }
            // 获取配置文件对象
            PropertiesConfiguration props = JDSMSServer.getInstance().getProperties();
            try {
                // 等待串口接收返回的信息
                int waitTime = props.getInt("settings.lora_wait_response", 1000);
                Thread.sleep(waitTime);
            } catch (InterruptedException e) {

            }
            String rt = "";
            try {
                rt = readPortInHexStr(port);
            } catch (SerialPortException e) {
                log.error("串口通信(读)异常。请确认设备是否正常连接。。。", e);
            }

            if (null == rt || "".equals(rt)) {
                log.info("端口" + port.getPortName() + "未处于休眠状态");
                return "";
            } else {
                log.info("端口" + port.getPortName() + "可能处于休眠状态或者该端口正在接收信息。");
                log.info("端口" + port.getPortName() + "返回的信息:" + rt);
                return rt;
            }
        }
    }

    /**
     * 检测设备类型
     * 
     * @param port
     * @return
     */
    public String checkDeviceMode(SerialPort port) {
        // Probes a port with the same bytes as getDeviceInfo. It reports OK when nothing comes
        // back, ERROR1 when something does, and ERROR2 for a null port or a serial error. A closed
        // port is opened for the probe, and the port is closed at the end even if it was open
        // before.
        if (port == null) {
            return "ERROR2";
        }
        synchronized (port) {
            // 获取配置文件对象
            PropertiesConfiguration props = JDSMSServer.getInstance().getProperties();
            try {
                if (!port.isOpened()) {
                    port.openPort();
                    port.setFlowControlMode(0);
                    port.setParams(getbaudrate(port.getPortName()), 8, 1, 0);
                }
                writePort(port, hexStringToByte("C1C1C1"));

                try {
                    // 等待串口接收返回的信息
                    int waitTime = props.getInt("settings.lora_wait_response", 1000);
                    Thread.sleep(waitTime);
                } catch (InterruptedException e) {

                }
                String rt = readPortInHexStr(port);
                port.closePort();
                // 判断是否有返回信息，如果没有，则说明没有处于休眠状态
                if (rt == null || rt.trim().equals("")) {
                    return "OK";
                } else {
                    // 该串口不能使用了
                    return "ERROR1";
                }
            } catch (SerialPortException e) {
                log.error("串口通信(写)异常。请确认设备是否正常连接。。。", e);
                try {
                    port.closePort();
                    // 该串口不能使用了
                    return "ERROR2";
                } catch (SerialPortException ex) {
                    log.error("检测设备时，端口关闭异常。。。", e);
                    return "ERROR2";
                }
            }
        }

    }

    /**
     * 读取LoRa消息
     */
    public void readLoraMessages() {
        // 获取配置文件对象
        PropertiesConfiguration props = JDSMSServer.getInstance().getProperties();
        // The key must exist before any frame can be decrypted; a failure here leaves des null and
        // is retried on the next pass.
        if (des == null) {
            try {
                des = new DesUtils(props.getString("settings.secretkey", "YOUR_DES_KEY"));
            } catch (Exception e) {
                log.error("获取密钥失败..", e);
            }
        }

        // 获取正在使用的设备列表
        List<LoraBean> usingLoras = this.getUsingLoras();
        for (int i = 0; i < usingLoras.size(); i++) {

            // Skips a device that was stopped after the list was taken, meaning status "0" and a
            // closed port.
            if (checkStopLoras(usingLoras.get(i).getPortID())) {
                log.error("设备" + usingLoras.get(i).getGatewayID() + "未启用。");
                continue;
            }

            // 存储读取的消息
            byte[] rt = null;
            try {
                // Unauthorized devices that have used up their free message allowance are skipped
                // without reading their port.
                if (!checkAuthorizeInfo(usingLoras.get(i).getPortID(), null)) {
                    // 消息接收有效期结束，停止信息处理
                    continue;
                }
                log.debug(usingLoras.get(i).getGatewayID() + "正在接收短信...");
                SerialPort port = getSerialPort(usingLoras.get(i).getPortID());

                // As in sendMessage, -1 from the inherited buffer check marks the device "2" and
                // wakes WatchDog.
                if (readPortInputBufferUsedSize(port) == -1) {
                    log.error("设备" + usingLoras.get(i).getGatewayID() + "掉线了！");
                    usingLoras.get(i).setUsingStatus("2");
                    WatchDog.getInstance().interrupt();
                    continue;
                }

                // 获取返回信息
                rt = readPortInByteArray(port);
                if (rt == null || rt.length == 0) {
                    log.debug("设备" + usingLoras.get(i).getGatewayID() + "没有收到信息");
                    continue;
                } else if (!isReceivedMessageCompleted(rt)) {
                    // 接收未完全
                    log.info("尝试读取未接收完的信息...");

                    // 尝试重新读取
                    rt = getCompleteMessage(rt, getSerialPort(usingLoras.get(i).getPortID()));
                }
            } catch (SerialPortException e) {
                // A read error leaves rt as it was, possibly null, and decoding still runs on it.
                log.error("读串口" + usingLoras.get(i).getPortID() + "失败..", e);
            }
            log.info("设备" + usingLoras.get(i).getGatewayID() + "收到编码信息：" + byteArrayToHexStr(rt));
            // 解析信息
            List<String> tmpStrMessages = getReceiveBytesInStr(rt);
            if (tmpStrMessages.isEmpty()) {
                log.info("信息解码后为空");
            }
            // Each decoded text is the 32-character header followed by the plain text, queued with
            // the receiving gateway ID; the originator is left empty here.
            for (int j = 0; j < tmpStrMessages.size(); j++) {

                String msg = tmpStrMessages.get(j);
                log.info("设备" + usingLoras.get(i).getGatewayID() + "收到信息：" + tmpStrMessages.get(j));

                if (msg == null || msg.equals("")) {
                    continue;
                }
                try {
                    addInMessage(new Date(), "", msg, usingLoras.get(i).getGatewayID(), usingLoras.get(i)
                            .getSerialNumber());
                } catch (Exception e) {
                    log.error("添加信息失败。。。");
                }
            }
        }
    }

    /**
     * 检测编码信息是否是完整的
     * 
     * @param encodeMessage
     * @return
     */
    private boolean isReceivedMessageCompleted(byte[] encodeMessage) {
        // 信息头部长度为19个字节
        int minMessageInfoLength = 19;
        // Every frame must be longer than the 19-byte header. The buffer is cut at each FF FF
        // followed by a non-FF byte, each piece running to the next start, and each piece needs a
        // length byte equal to its size minus 3: a 35-byte piece needs 0x20 = 32. One bad piece
        // makes the whole buffer incomplete; a long buffer with no start mark counts as complete.
        if (encodeMessage.length <= minMessageInfoLength) {
            log.error("信息【" + byteArrayToHexStr(encodeMessage) + "】未接收完(信息长度小于17个字节)。。。");
            return false;
        }
        List<Integer> indexs = new ArrayList<Integer>();
        // 计算有效信息起始点
        for (int i = 0; i < encodeMessage.length; i++) {
            // In a run of three or more FF bytes, only the last pair before a non-FF byte is taken
            // as a start.
            if (encodeMessage[i] == -1 && (i + 1) < encodeMessage.length && encodeMessage[i + 1] == -1
                    && (i + 2) < encodeMessage.length && encodeMessage[i + 2] != -1) {
                indexs.add(i);
            }
        }
        int endIndex = encodeMessage.length;
        for (int i = 0; i < indexs.size(); i++) {

            String messageStr = "";
            int startIndex = indexs.get(i);
            if (i + 1 < indexs.size()) {
                endIndex = indexs.get(i + 1);
            } else {
                endIndex = encodeMessage.length;
            }
            byte[] msg = null;
            byte[] tempMsg = new byte[minMessageInfoLength];
            try {
                // 获取每一条信息的头部
                msg = new byte[endIndex - startIndex];
                System.arraycopy(encodeMessage, startIndex, msg, 0, msg.length);
                if (endIndex - startIndex <= minMessageInfoLength) {
                    log.error("信息【" + byteArrayToHexStr(msg) + "】未接收完(信息长度小于17个字节)。。。");
                    return false;
                }
                System.arraycopy(msg, 0, tempMsg, 0, tempMsg.length);
                // The 19 header bytes become 38 hex characters; dropping the first four (FFFF)
                // leaves the length field in front.
                String tmpHead = decompressByteArray(tempMsg, 0, tempMsg.length);
                // 获取信息头部
                String messageHeadHexStr = tmpHead.substring(MESSAGE_HEADER_HEX_STR_LENGTH);
                // 获取设备发送信息时设置的信息长度
                int expectLength = Integer.valueOf(messageHeadHexStr.substring(0, MESSAGE_lENGTH), 16);
                // 检查信息长度是否相同（长度字段不含FFFF及长度字段本身）
                if (msg.length - 3 != expectLength) {
                    log.error("信息【" + byteArrayToHexStr(msg) + "】未接收完(接收到信息的长度和期待长度不一致)。。。" + "实际长度："
                            + (msg.length - 3) + "期待长度：" + expectLength);
                    return false;
                }

            } catch (Exception e) {
                log.error("信息【" + byteArrayToHexStr(msg) + "】未接收完(出现异常。。。)", e);
                return false;
            }
        }
        return true;
    }

    /**
     * 获取完整的信息
     * 
     * @param rt
     * @param port
     * @return
     */
    private byte[] getCompleteMessage(byte[] rt, SerialPort port) {
        // Collects more bytes into a 1024-byte buffer, polling every 200 ms, and re-checks
        // everything gathered so far after each poll. It returns as soon as
        // isReceivedMessageCompleted accepts the bytes. If the port reports -1 it returns the last
        // assembled bytes (null before the first poll); on timeout it returns null.
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];
        byte[] receMessage = null;
        int cumulativeLength = 0;
        int messageLength = rt.length;
        System.arraycopy(rt, 0, buffer, cumulativeLength, rt.length);
        cumulativeLength += rt.length;
        // currentWaitTime starts at 1 and the loop ends when it reaches 10, so there are at most
        // nine 200 ms waits, about 1.8 seconds.
        int maxWaitTime = 10;
        int currentWaitTime = 1;
        while (true) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
            log.info("第" + currentWaitTime + "次等待..");
            try {
                // 获取串口剩余消息大小
                if (readPortInputBufferUsedSize(port) == -1) {
                    log.error("设备" + port.getPortName() + "掉线，" + byteArrayToHexStr(receMessage) + "丢失了！");
                    return receMessage;
                }

                // 获取返回信息
                rt = readPortInByteArray(port);
                if (rt != null && rt.length != 0) {
                    // 将接收到得消息加入缓存
                    System.arraycopy(rt, 0, buffer, cumulativeLength, rt.length);
                    cumulativeLength += rt.length;
                    messageLength = messageLength + rt.length;
                }
            } catch (Exception e) {
                log.error("读端口" + port.getPortName() + "异常。。。", e);
            }
            // 接收完成
            receMessage = new byte[messageLength];
            System.arraycopy(buffer, 0, receMessage, 0, messageLength);
            if (isReceivedMessageCompleted(receMessage)) {
                log.info("收到完整的编码信息：" + byteArrayToHexStr(receMessage));
                return receMessage;
            }
            currentWaitTime++;
            if (currentWaitTime >= maxWaitTime) {
                log.error(byteArrayToHexStr(receMessage) + "丢失了！");
                return null;
            }
        }

    }

    /**
     * Cuts the bytes into frames as isReceivedMessageCompleted does, then decrypts what follows
     * each valid 19-byte header and decodes it by the header's encoding code. Each result is the
     * 32 hex characters after the length field followed by the text. Frames that are too short,
     * have a wrong length or an unknown code, or fail to decrypt are logged and skipped, so one
     * bad frame does not stop the rest.
     */
    private List<String> getReceiveBytesInStr(byte[] receiveMessage) {
        List<String> resultMessage = new ArrayList<String>();

        if (receiveMessage == null) {
            return resultMessage;
        }
        List<Integer> indexs = new ArrayList<Integer>();
        // 计算有效信息起始点
        for (int i = 0; i < receiveMessage.length; i++) {
            if (receiveMessage[i] == -1 && (i + 1) < receiveMessage.length && receiveMessage[i + 1] == -1
                    && (i + 2) < receiveMessage.length && receiveMessage[i + 2] != -1) {
                indexs.add(i);
            }
        }
        int endIndex = receiveMessage.length;
        for (int i = 0; i < indexs.size(); i++) {

            String messageStr = "";
            String messageTitleStr = "";
            StringBuffer messageBuffer = new StringBuffer();
            int startIndex = indexs.get(i);
            if (i + 1 < indexs.size()) {
                endIndex = indexs.get(i + 1);
            } else {
                endIndex = receiveMessage.length;
            }
            byte[] msg = null;
            // 信息头部长度为19个字节
            byte[] tempMsg = new byte[19];
            int minMessageInfoLength = tempMsg.length;
            try {
                // 获取每一条信息的头部
                msg = new byte[endIndex - startIndex];
                System.arraycopy(receiveMessage, startIndex, msg, 0, msg.length);
                if (endIndex - startIndex <= minMessageInfoLength) {
                    log.error("信息【" + byteArrayToHexStr(msg) + "】有丢失(1)");
                    continue;
                }
                System.arraycopy(msg, 0, tempMsg, 0, tempMsg.length);
                String tmpHead = decompressByteArray(tempMsg, 0, tempMsg.length);
                // 获取信息头部
                String messageHeadHexStr = tmpHead.substring(MESSAGE_HEADER_HEX_STR_LENGTH);
                // 获取设备发送信息时设置的信息长度
                int expectLength = Integer.valueOf(messageHeadHexStr.substring(0, MESSAGE_lENGTH), 16);
                // The part after the length field: 12 ID characters, 4 address, 14 stamp and the
                // 2-character code, 32 in all. It becomes the prefix of the returned text.
                messageTitleStr = messageHeadHexStr.substring(MESSAGE_lENGTH);
                // 检查信息长度是否相同（长度字段不含FFFF及长度字段本身）
                if (msg.length - 3 != expectLength) {
                    log.error("信息【" + byteArrayToHexStr(msg) + "】有丢失(2)");
                    continue;
                }
                // Only the three known codes are accepted; the code is always the last two
                // characters of the title.
                if (!messageTitleStr.substring(messageTitleStr.length() - ENCODING_TYPE_LENGTH).equals(
                        ENCODING_IN_7BIT)
                        && !messageTitleStr.substring(messageTitleStr.length() - ENCODING_TYPE_LENGTH).equals(
                                ENCODING_IN_8BIT)
                        && !messageTitleStr.substring(messageTitleStr.length() - ENCODING_TYPE_LENGTH).equals(
                                ENCODING_IN_UFT8)) {
                    log.error("信息【" + byteArrayToHexStr(msg) + "的编码格式不明。。。");
                    continue;
                }

            } catch (Exception e) {
                log.error("信息【" + byteArrayToHexStr(msg) + "】有丢失(4)", e);
                continue;
            }
            try {
                // Everything after the 19 header bytes is ciphertext. If des was never built, the
                // resulting exception drops this frame through the catch below.
                byte[] desMessageContent = new byte[msg.length - minMessageInfoLength];
                System.arraycopy(msg, minMessageInfoLength, desMessageContent, 0, desMessageContent.length);
                desMessageContent = des.decrypt(desMessageContent);
                String encodingTypeStr = "";
                if (messageTitleStr.substring(messageTitleStr.length() - ENCODING_TYPE_LENGTH).equals(
                        ENCODING_IN_7BIT)) {
                    encodingTypeStr = PduUtils.decode7bitEncoding(desMessageContent);
                    messageStr = encodingTypeStr;
                } else if (messageTitleStr.substring(messageTitleStr.length() - ENCODING_TYPE_LENGTH).equals(
                        ENCODING_IN_8BIT)) {
                    encodingTypeStr = PduUtils.decode8bitEncoding(null, desMessageContent);
                    messageStr = encodingTypeStr;
                } else {
                    // UTF-8中文编码
                    messageStr = new String(desMessageContent, "UTF-8");
                }
                messageBuffer.append(messageTitleStr);
                messageBuffer.append(messageStr);
            } catch (Exception e) {
                log.error("信息【" + byteArrayToHexStr(msg) + "】" + "解密失败", e);
                continue;
            }
            // 将解码信息添加到消息集合
            resultMessage.add(messageBuffer.toString());
        }
        return resultMessage;
    }

    /**
     * 判断用户是否能继续使用本服务
     * 
     * @param port
     * @param message
     * @return
     */
    public boolean checkAuthorizeInfo(String port, OutboundMessage message) {
        // Validated devices always pass. Others may still send or receive while NewAuth reports at
        // least one remaining message, and an outbound message from such a device gets a notice
        // put in front of its text. Any error from NewAuth refuses the operation.
        String loraID = findDeviceByPortID(port).getGatewayID();
        String serialNumber = findDeviceByPortID(port).getSerialNumber();
        try {
            if (findDeviceByPortID(port).isValidate()) {
                return true;
            } else {
                if (message == null) {
                    // 接收信息
                } else {
                    message.setText("<请填写设备注册码>" + message.getText());
                }
                // 判断设备是否授权(未授权的)还可以发送多少条短信
                int result = NewAuth.getAvaliableNum(serialNumber);
                log.info("设备未授权，还可收发" + result + "条短信" + loraID);
                if (result >= 1) {
                    return true;
                } else {
                    log.warn("设备未授权，收发信息条数已达到最大限制数88条,已停止收发信息" + loraID);
                    return false;
                }
            }
        } catch (Exception e) {
            log.info("获取设备授权信息失败：" + loraID, e);
            return false;
        }
    }

    /**
     * 保存LoRa端口的配置信息
     * 
     * @param lora
     * @throws ConfigurationException
     */
    public void saveConfigInfo(LoraBean lora) throws ConfigurationException {
        // If no loraDevice.N slot names this gateway yet, the first empty slot of 0 to 63 gets
        // "gatewayID,LoRa"; then the seven per-gateway keys are set and the file is saved. With
        // all 64 slots taken, the keys are still written but no slot points at them, so
        // initForLoRa will not load the device.
        PropertiesConfiguration props = JDSMSServer.getInstance().getProperties();

        Configuration subset = JDSMSServer.getInstance().getProperties().subset("loraDevice");
        boolean isAdded = false;
        for (Iterator<String> iterator = subset.getKeys(); iterator.hasNext();) {
            // subset strips the loraDevice. prefix, and getString on a list value gives its first
            // element, the gateway ID.
            if (subset.getString(iterator.next()).equals(lora.getGatewayID())) {
                isAdded = true;
                break;
            }
        }
        if (!isAdded) {
            for (int i = 0; i < 64; i++) {
                if (JDSMSServer.getInstance().getProperties().getString("loraDevice." + i, "").length() == 0) {
                    props.setProperty("loraDevice." + i, lora.getGatewayID() + ",LoRa");
                    break;
                }
            }
        }
        props.setProperty(lora.getGatewayID() + ".port", lora.getPortID());
        props.setProperty(lora.getGatewayID() + ".baudrate", lora.getBaudrate());
        props.setProperty(lora.getGatewayID() + ".address", lora.getAddress());
        props.setProperty(lora.getGatewayID() + ".channel", lora.getChannel());
        props.setProperty(lora.getGatewayID() + ".type", lora.getDeviceType());
        props.setProperty(lora.getGatewayID() + ".serial_number", lora.getSerialNumber());
        props.setProperty(lora.getGatewayID() + ".using_status", lora.getUsingStatus());
        props.save();
    }

    /**
     * 通过端口号寻找特定的设备
     * 
     * @param portID
     * @return
     */
    public LoraBean findDeviceByPortID(String portID) {
        // Scans a copy of devices and returns the first device on this port, or null when none
        // matches.
        List<LoraBean> list = getAll();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getPortID().equals(portID)) {
                return list.get(i);
            }
        }
        return null;
    }

    /**
     * 通过设备id寻找特定的设备
     * 
     * @param gatewayID
     * @return
     */
    public LoraBean findDeviceByGatewayID(String gatewayID) {
        // First device with this gateway ID, or null when none matches.
        List<LoraBean> list = getAll();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getGatewayID().equals(gatewayID)) {
                return list.get(i);
            }
        }
        return null;
    }

    /**
     * 根据信息指定的gatewayID选择合适的端口发送信息(指定为@时轮询使用中的设备)
     * 
     * @param message
     *            待发送的信息
     * @return
     */
    public String getPortIDByLoop(OutboundMessage message) {
        // 获取指定的串口号列表
        List<String> usingLoraList = LoRaDriver.getInstance().getUsingLoraList();

        // Returns empty when no device is in use or when the message lacks a gateway or a
        // recipient.
        if (usingLoraList.isEmpty()) {
            return "";
        }
        String gatewayId = message.getGatewayId();
        String recipient = message.getRecipient();
        if (gatewayId == null || gatewayId.equals("")) {
            return "";
        }
        if (recipient == null || recipient.equals("")) {
            return "";
        }
        // For "@", each step advances the shared cursor and returns the next device in status "1"
        // whose own address is not the recipient, since a device cannot send to itself. At most
        // devices.size() steps are tried. When the cursor passes the end it resets to 0 and checks
        // device 0 in that same step, so with three devices and the cursor at 2 the next step
        // checks device 0.
        if ("@".equals(gatewayId)) {
            int x = 0;
            while (true) {
                loop++;
                x++;
                if (x > devices.size()) {
                    log.error("没有找到可用的端口");
                    return "";
                }
                if (loop < devices.size()) {
                    if (devices.get(loop).getUsingStatus().equals("1")) {
                        if (!devices.get(loop).getAddress().equals(recipient)) {
                            return devices.get(loop).getPortID();
                        }
                    }
                } else {
                    loop = 0;
                    if (devices.get(loop).getUsingStatus().equals("1")) {
                        if (!devices.get(loop).getAddress().equals(recipient)) {
                            return devices.get(loop).getPortID();
                        }
                    }
                }
            }

        } else {
            // A named gateway is used if its address is not the recipient; its using status is not
            // checked here. Other devices only cause log lines, and with no usable match the
            // result is empty.
            for (int i = 0; i < devices.size(); i++) {
                LoraBean lb = devices.get(i);
                if (lb.getGatewayID().equals(gatewayId)) {
                    if (!lb.getAddress().equals(recipient)) {
                        return lb.getPortID();
                    } else {
                        log.error("LoRa不支持给自身发送信息。。。" + message.getGatewayId());
                        continue;
                    }
                }
                if (lb.getAddress().equals(recipient)) {
                    log.error("LoRa不支持给自身发送信息。。。" + message.getGatewayId());
                    continue;
                } else {
                    log.error("设备" + message.getGatewayId() + "未启用或者不存在。。。");
                }
            }
        }

        return "";
    }

    /**
     * 从端口接收信息（16进制字符串返回）
     * 
     * @param port
     * @return
     * @throws SerialPortException
     */
    public String readPortInHexStr(SerialPort port) throws SerialPortException {
        // The read, read-bytes and write helpers all lock the port object so one thread's probe or
        // frame does not interleave with another's. A closed port gives empty, null or false
        // without being touched.
        synchronized (port) {
            if (port.isOpened()) {
                return port.readHexString();
            }
        }

        return "";
    }

    /**
     * 从端口接收信息（byte数组返回）
     * 
     * @param port
     * @return
     * @throws SerialPortException
     */
    public byte[] readPortInByteArray(SerialPort port) throws SerialPortException {
        synchronized (port) {
            if (port.isOpened()) {
                return port.readBytes();
            }
        }

        return null;
    }

    /**
     * 写端口
     * 
     * @param port
     * @param sendPdu
     * @return
     */
    public boolean writePort(SerialPort port, byte[] sendPdu) throws SerialPortException {
        synchronized (port) {
            if (port.isOpened()) {
                return port.writeBytes(sendPdu);
            }
        }

        return false;
    }

    /**
     * 读取端口发送缓冲区中被占用的大小
     * 
     * @param port
     * @return
     */
    public int readPortOutputBufferUsedSize(SerialPort port) throws SerialPortException {

        // A device marked "0" reports 0 bytes, so a stopped device never looks dropped here. An
        // open port reports its pending output bytes, and a closed one gives -1. The port must
        // belong to a listed device.
        LoraBean lora = findDeviceByPortID(port.getPortName());
        synchronized (port) {
            if ("0".equals(lora.getUsingStatus())) {
                return 0;
            }
            if (port.isOpened()) {
                return port.getOutputBufferBytesCount();
            }
        }

        return -1;
    }

    /**
     * 获取识别号码的字符串形式
     * 
     * @param messageID
     *            信息ID
     * @param segmentNum
     *            信息分片数
     * @param currentIndex
     *            当前分片索引
     */
    private String getMessageIdentificationStr(int messageID, int segmentNum, int currentIndex) {
        // Builds 12 hex characters: 8 for the message ID, 2 for the fragment count and 2 for the
        // index. ID 300, 3 fragments, fragment 2 gives 0000012c0302, which the caller upper-cases.
        // Wider values keep only their low digits, so counts above 255 wrap.
        String messageIDHexStr = complementStr(Integer.toHexString(messageID), 8);
        String segmentNumHexStr = complementStr(Integer.toHexString(segmentNum), 2);
        String currentIndexHexStr = complementStr(Integer.toHexString(currentIndex), 2);

        return messageIDHexStr + segmentNumHexStr + currentIndexHexStr;
    }

    /**
     * Pads with leading zeros or keeps the rightmost characters: ("5", 4) gives 0005 and ("1a5",
     * 2) gives a5.
     */
    private String complementStr(String dataStr, int length) {
        int dataLength = dataStr.length();
        if (dataLength > length) {
            return dataStr.substring(dataLength - length);
        } else if (dataLength == length) {
            return dataStr;
        }

        for (int i = 0; i < length - dataLength; i++) {
            dataStr = "0" + dataStr;
        }

        return dataStr;
    }

    /**
     * 收取所有接收到的消息
     * 
     * @param receiveMessages
     */
    public ArrayList<InboundMessage> getMessages(List<TmpMsg> receiveMessages) {
        // Regroups stored fragment texts into whole messages. Only entries with index 0, location
        // LR and ml 0 are handled, and those of 32 characters or fewer, or whose first 32 are not
        // hex, go to Utils.deleteTmpmsg. The layout is the one getReceiveBytesInStr produces: ID
        // 0-7, count 8-9, index 10-11, sender address 12-15, stamp 16-29, code 30-31, then the
        // text.
        int identifieMessageHeaderLength = 32;
        ArrayList<InboundMessage> msgs = new ArrayList<InboundMessage>();
        for (int i = 0; i < receiveMessages.size(); i++) {
            TmpMsg receiveMessage = receiveMessages.get(i);
            String receiveMessageMessageInfo = receiveMessage.getPdustring();
            if (0 == receiveMessage.getMemindex() && !Utils.isEmptyStr(receiveMessage.getMemlocation())
                    && "LR".equals(receiveMessage.getMemlocation()) && 0 == receiveMessage.getMl()) {
                // LoRa信息
                if (receiveMessageMessageInfo.length() <= identifieMessageHeaderLength) {
                    // 非法信息
                    Utils.deleteTmpmsg(receiveMessage.getPdustring(), "LR");
                    continue;
                }
                if (!receiveMessages.get(i)
                        .getPdustring()
                        .substring(0, identifieMessageHeaderLength)
                        .matches("[A-F,0-9]+")) {
                    // 标志位为10进制信息
                    Utils.deleteTmpmsg(receiveMessage.getPdustring(), "LR");
                    continue;
                }
                int startIndex = 0;
                int endIndex = 12;
                // 信息分片头部
                String messageInfoHeader = receiveMessageMessageInfo.substring(startIndex, endIndex);

                // 获取信息的识别号码
                String identificationNo = messageInfoHeader.substring(0, 8);
                // Fragments are keyed by ID plus sender address, so the same ID from two senders
                // stays apart.
                String identificationEndHalf = receiveMessageMessageInfo.substring(12, 16);
                identificationNo = identificationNo + identificationEndHalf;
                // 获取期望收到的信息片段数
                String expectMessageNumberHexStr = messageInfoHeader.substring(8, 10);
                // 获取该片段的编号
                String messageNumberHexStr = messageInfoHeader.substring(10);
                // 发送时间
                String sendStamp = receiveMessageMessageInfo.substring(16, 30);

                // 编码类型
                String encodingType = receiveMessageMessageInfo.substring(30, 32);

                // 只保存最早收到信息的时间
                if (!messageIDWaitTimesMap.containsKey(identificationNo)) {
                    messageIDWaitTimesMap.put(identificationNo, sendStamp);
                }
                int messageNumber = -1;
                try {
                    messageNumber = Integer.valueOf(messageNumberHexStr, 16);
                } catch (NumberFormatException e) {
                    log.error("收到的信息：" + receiveMessageMessageInfo, null);
                    Utils.deleteTmpmsg(receiveMessage.getPdustring(), "LR");
                    continue;
                }
                // Each stored fragment keeps a 20-character prefix of address (4), stamp (14) and
                // code (2), which getMessage takes apart again.
                String tempMessageText = receiveMessageMessageInfo.substring(identifieMessageHeaderLength);
                String messageInfoStr = receiveMessageMessageInfo.substring(12, 30);
                // 将发送方地址、时间戳和编码格式加入每片信息头部
                tempMessageText = messageInfoStr + encodingType + tempMessageText;
                // 未接收过改信息
                if (!messageIDMessageInfoMap.containsKey(identificationNo)) {
                    // Slots run from 0 to the expected count, so fragment numbers 1 to n fit and
                    // slot 0 stays empty; a number beyond the count is logged and its text is not
                    // stored.
                    ArrayList<String> tempList = getEmptyList(Integer.valueOf(expectMessageNumberHexStr, 16));
                    try {
                        tempList.set(messageNumber, tempMessageText);
                    } catch (Exception e) {
                        log.error("信息片段保存失败：" + tempMessageText);
                        log.error("信心编号：" + identificationNo + ": " + messageNumber);
                    }
                    messageIDMessageInfoMap.put(identificationNo, tempList);
                } else {
                    try {
                        messageIDMessageInfoMap.get(identificationNo).set(messageNumber, tempMessageText);
                    } catch (Exception e) {
                        log.error("信息片段保存失败：" + tempMessageText);
                        log.error("信息编号：" + identificationNo + ": " + messageNumber);
                    }
                }
                // 只保存第一次期望信息个数
                if (!messageIDExpectMessageNumMap.containsKey(identificationNo)) {
                    messageIDExpectMessageNumMap.put(identificationNo, expectMessageNumberHexStr);
                }
                // 实际收到的信息个数
                if (!messageIDRealMessageNumMap.containsKey(identificationNo)) {
                    HashSet<String> tmpSet = new HashSet<String>();
                    tmpSet.add(messageNumberHexStr);
                    messageIDRealMessageNumMap.put(identificationNo, tmpSet);
                } else {
                    messageIDRealMessageNumMap.get(identificationNo).add(messageNumberHexStr);
                }
            }
        }

        // A message whose distinct fragment count equals the expected count is emitted. An
        // incomplete one is emitted, marked as an error, only when its first fragment's stamp is
        // more than settings.recvdiff hours old (default 5, also used when the setting does not
        // parse); otherwise it is left out.
        for (Map.Entry<String, String> en : messageIDExpectMessageNumMap.entrySet()) {
            String messageID = en.getKey();
            String expectMessageNum = en.getValue();
            InboundMessage inMessage = new InboundMessage(messageID);
            inMessage.setError(false);
            // 判断信息片段是否收全
            if (messageIDRealMessageNumMap.get(messageID).size() != Integer.valueOf(expectMessageNum, 16)) {
                // 未接受完全，判断信息是否失效
                if (messageIDWaitTimesMap.containsKey(messageID)) {
                    String waitTime = messageIDWaitTimesMap.get(messageID);
                    // 等待时间作为接收信息的有效时间
                    Date receiveDate = new Date();
                    try {
                        // 获取未接收的信息的等待时间
                        receiveDate = dateFormat.parse(waitTime);
                    } catch (ParseException e) {
                        log.error("日期信息格式异常..。", e);
                    }
                    // 系统当前时间
                    Date now = new Date();
                    int diffLengthToHours = 5;
                    try {
                        diffLengthToHours = Integer.parseInt(JDSMSServer
                                .getInstance()
                                .getProperties()
                                .getString("settings.recvdiff", "5"));
                    } catch (Exception e) {
                        log.error("【settings.recvdiff】设定异常，使用默认值：5（小时）。");
                    }
                    // 默认接收有效时间为5小时
                    long diffHours = (now.getTime() - receiveDate.getTime()) / (1000 * 60 * 60);
                    if (diffHours > diffLengthToHours) {
                        // 信息已失效,保留原有片段
                        inMessage.setError(true);
                        msgs.add(inMessage);
                    }
                    continue;
                }
                // 数据异常，信息片段未收集
                continue;
            }
            // 接收到
            msgs.add(inMessage);
        }
        // Assembly runs after selection, so each emitted message gets its text, sender, date,
        // encoding and gateway.
        for (InboundMessage msg : msgs) {
            String messageID = msg.getMessageID();
            // 获取每一条信息
            getMessage(messageIDMessageInfoMap.get(messageID), msg);
        }
        // 清空数据资料
        clearMap();
        return msgs;
    }

    /**
     * Returns length + 1 empty strings, one slot per fragment number from 0 to length.
     */
    private ArrayList<String> getEmptyList(int length) {
        ArrayList<String> tempList = new ArrayList<String>();
        for (int i = 0; i < length + 1; i++) {
            tempList.add("");
        }
        return tempList;
    }

    /**
     * 拼接信息片段为完整的信息
     * 
     * @param msgList
     */
    private void getMessage(ArrayList<String> msgList, InboundMessage inMessage) {
        // Joins fragment texts in slot order and puts LOST_MESSAGE_FRAGMENT in each empty slot
        // after 0. The sender is the first filled fragment's address and the encoding its code.
        // The date is the latest stamp among the fragments that parses as yyyyMMddHHmmss.
        StringBuffer sb = new StringBuffer();
        String messageTime = "00000000000000";
        String messageOriginator = "";
        String messageCodingTypeStr = "";
        for (int i = 0; i < msgList.size(); i++) {
            if ("".equals(msgList.get(i)) && i != 0) {
                // 信息片段丢失
                sb.append(LOST_MESSAGE_FRAGMENT);
                continue;
            }
            if (!"".equals(msgList.get(i)) && null != msgList.get(i) || i != 0) {
                sb.append(msgList.get(i).substring(20));
                int sendStampLength = DISPATCH_DATE_LENGTH;
                String messageSendingTimeTmp = msgList.get(i).substring(4, 4 + sendStampLength);

                if (messageTime.compareTo(messageSendingTimeTmp) < 0) {
                    try {
                        // 验证信息格式
                        dateFormat.parse(messageSendingTimeTmp);
                        messageTime = messageSendingTimeTmp;
                    } catch (ParseException e) {
                        log.error("日期信息格式异常1。", e);
                    }
                }
                if (messageOriginator.equals("")) {
                    messageOriginator = msgList.get(i).substring(0, 4);
                }
                if (messageCodingTypeStr.equals("")) {
                    int startIndex = 18;
                    int endIndex = startIndex + ENCODING_TYPE_LENGTH;
                    messageCodingTypeStr = msgList.get(i).substring(startIndex, endIndex);
                }
            }
        }

        inMessage.setOriginator(messageOriginator);
        Date date = new Date();
        try {
            date = dateFormat.parse(messageTime);
        } catch (ParseException e) {
            log.error("日期信息格式异常2。", e);
        }
        inMessage.setEncoding(getCodingType(messageCodingTypeStr));
        inMessage.setDate(date);
        // 拼接信息内容
        inMessage.setText(sb.toString());
        // The key was ID plus sender; only the 8-character ID is kept, which is how
        // messageIDReceiveDeviceIDMap is keyed.
        inMessage.setMessageID(inMessage.getMessageID().substring(0, 8));
        inMessage.setGatewayId(messageIDReceiveDeviceIDMap.get(inMessage.getMessageID()));
    }

    /**
     * For each message whose text starts with an 8-character hex ID, records the gateway that
     * received it and keeps the first non-empty gateway per ID. Messages of 32 characters or
     * fewer, or without such an ID, are removed from the passed list itself.
     */
    public HashMap<String, String> updateReceiveDeviceID(List<InboundMessage> messages) {

        Iterator<InboundMessage> it = messages.iterator();
        while (it.hasNext()) {
            InboundMessage message = it.next();
            int minLength = 32;
            if (message.getText().length() <= minLength) {
                // 不完整信息，不是设备发过来的
                it.remove();
            } else {
                String messageIDTem = message.getText().substring(0, 8);

                if (!messageIDTem.matches("[A-F,0-9]+")) {
                    // 不完整信息，不是设备发过来的
                    it.remove();
                    continue;
                }
                if (!messageIDReceiveDeviceIDMap.containsKey(messageIDTem)) {
                    messageIDReceiveDeviceIDMap.put(messageIDTem, message.getGatewayId());
                } else {
                    String tmp = messageIDReceiveDeviceIDMap.get(messageIDTem);
                    if (tmp != null && !tmp.equals("")) {
                        continue;
                    } else {
                        messageIDReceiveDeviceIDMap.put(messageIDTem, message.getGatewayId());
                    }
                }
            }
        }
        return messageIDReceiveDeviceIDMap;
    }

    /**
     * 初始化LoRa端口
     */
    public void initForLoRa() {
        // 获取配置文件对象
        PropertiesConfiguration props = JDSMSServer.getInstance().getProperties();
        // A missing key is replaced by 12 random letters and digits from SecureRandom and saved,
        // and the same setting then serves both encryption and decryption.
        String secertkey = props.getString("settings.secretkey", "");
        if (null == secertkey || "".equals(secertkey)) {
            // 生成密钥
            props.setProperty("settings.secretkey",
                    RandomStringUtils.random(12, 0, 0, true, true, null, new SecureRandom()));
            try {
                props.save();
            } catch (ConfigurationException e) {
                log.error("获取密钥失败", e);
            }
        }
        // The port cache restarts, while devices is appended to rather than cleared.
        serialPortList = new ArrayList<SerialPort>();

        // 读取LoRa的设置信息
        Configuration subset = props.subset("loraDevice");
        boolean getSerialNumber = false;
        // Each loraDevice.N value names a gateway whose port, rate, address, channel, type, serial
        // number and status are read from that gateway's own keys.
        for (Iterator<String> iterator = subset.getKeys(); iterator.hasNext();) {
            String loraID = subset.getString(iterator.next());

            String portID = props.getString(loraID + ".port");
            int baudrate = props.getInt(loraID + ".baudrate");
            String address = props.getString(loraID + ".address");
            String channel = props.getString(loraID + ".channel");
            String type = props.getString(loraID + ".type");
            String serial_number = props.getString(loraID + ".serial_number");
            if (serial_number == null || serial_number.trim().equals("")) {
                getSerialNumber = true;
            }
            String usingStatus = props.getString(loraID + ".using_status");
            LoraBean lora = new LoraBean();
            lora.setGatewayID(loraID);
            lora.setPortID(portID);
            lora.setBaudrate(baudrate);
            lora.setAddress(address);
            lora.setChannel(channel);
            lora.setDeviceType(type);
            lora.setSerialNumber(serial_number);
            lora.setUsingStatus(usingStatus);
            getInstance().addLora(lora);
        }
        List<LoraBean> list = getAll();
        List<String> serialNumberList = new ArrayList<String>();
        // The slow serial scan runs only when some device has no stored serial number.
        if (getSerialNumber) {
            serialNumberList = getSerialNumberList();
        }
        for (LoraBean lora : list) {
            String serialNumble = lora.getSerialNumber();
            String portID = lora.getPortID();
            if (serialNumble == null || serialNumble.equals("")) {
                // 获取序列号
                serialNumble = getSerialNumber(portID, serialNumberList);
                lora.setSerialNumber(serialNumble);
            }
            boolean validate = NewAuth.checkDeviceAuth(serialNumble);
            lora.setValidate(validate);
            // 校验序列号是否有效
            if (validate) {
                try {
                    NewAuth.updateAuthorizeTemp();
                } catch (Exception ie) {
                    log.error("更新授权信息异常。", ie);
                }
                cn.alvarex.helper.Logger.getInstance().logInfo("设备授权有效", null, lora.getGatewayID());
            } else {
                try {
                    NewAuth.updateAuthorizeTemp();
                } catch (Exception ie) {
                    log.error("更新授权信息异常。", ie);
                }
                cn.alvarex.helper.Logger.getInstance().logInfo("设备未授权", null, lora.getGatewayID());
            }

            // Each configured port is opened and cached, then closed again for devices saved as
            // "0", so only devices saved as in use start open. A failure marks the device "0" and
            // leaves its port out of the cache.
            SerialPort port = new SerialPort(lora.getPortID());

            try {
                if (!port.isOpened()) {
                    port.openPort();
                }
                port.setFlowControlMode(0);
                port.setParams(lora.getBaudrate(), 8, 1, 0);
                serialPortList.add(port);
                if (lora.getUsingStatus().equals("0")) {
                    port.closePort();
                }
            } catch (SerialPortException e) {
                log.error("从配置文件中读取的设备初始化失败。。。", null);
                lora.setUsingStatus("0");
                continue;
            }
        }
    }

    /**
     * 清空map
     */
    private void clearMap() {
        // Clears all fragment state together with the gateway mapping; getMessages calls it at the
        // end of every pass.
        messageIDWaitTimesMap.clear();
        messageIDReceiveDeviceIDMap.clear();
        messageIDMessageInfoMap.clear();
        messageIDMessageInfoMap.clear();
        messageIDExpectMessageNumMap.clear();
        messageIDRealMessageNumMap.clear();
    }

    /**
     * settings.os_type WIN forces the Windows branch and any other non-empty value forces the Unix
     * branch; when it is empty, the JVM's os.name decides.
     */
    public boolean isWindowsOS() {
        String osType = JDSMSServer.getInstance().getProperties()
                .getString("settings.os_type", "");
        boolean isWindowsOS = false;
        if (osType == null || osType.equals("")) {
            if (System.getProperty("os.name").toLowerCase().indexOf("windows") > -1) {
                isWindowsOS = true;
            }
        } else if (osType.equals("WIN")) {
            isWindowsOS = true;
        }

        return isWindowsOS;
    }

    /**
     * 通过端口ID获取设备地址
     * 
     * @param portID
     * @return
     */
    public String getAddressByPortID(String portID) {
        // Empty string for an unknown port.
        LoraBean lora = this.findDeviceByPortID(portID);
        if (lora != null) {
            return lora.getAddress();
        }
        return "";
    }

    /**
     * 通过端口ID获取设备的波特率
     * 
     * @param portID
     * @return
     */
    public int getbaudrate(String portID) {
        // An unknown port falls back to the first probe rate.
        LoraBean lora = this.findDeviceByPortID(portID);
        if (lora != null) {
            return lora.getBaudrate();
        }
        return BAUDRATES[0];
    }

    /**
     * 获取设备序列号列表
     * 
     * @return
     */
    public List<String> getSerialNumberList() {
        // Lists LoRa serial numbers in the order the platform tool prints them, and
        // getSerialNumber pairs that order with devices by position. On Windows it runs the scan
        // program from the bin folder under the working directory; elsewhere it runs lsusb -v
        // through sh and greps iSerial. Any failure returns what was collected so far, and the
        // process is destroyed in every case.
        List<String> serialNumberList = new ArrayList<String>();
        long beginGetNumTime = System.currentTimeMillis();
        // 判断系统平台
        if (isWindowsOS()) {
            // 获取捆绑的授权程序
            File authorizeProg = FileUtils.getFile(System.getProperty("user.dir"), "bin", "FT_Prog-CmdLine.exe");
            if (!authorizeProg.exists()) {
                // 文件不存在
                log.error(authorizeProg.getAbsolutePath() + "不存在！");
                return serialNumberList;
            }
            Process ps = null;
            try {
                ps = Runtime.getRuntime().exec(authorizeProg.getAbsolutePath() + " scan");
                ps.waitFor();
                InputStream inputStream = ps.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
                String content = null;
                while ((content = br.readLine()) != null) {
                    String line = content.replaceAll("\\s", "");
                    // After whitespace is removed, a line starting with Device keeps the text
                    // after its last comma if that text starts with LORA.
                    if (line.startsWith("Device")) {
                        String siNum = line.substring(line.lastIndexOf(",") + 1);
                        if (siNum.startsWith(LORA_DEVICE_SERIAL_NUMBER)) {
                            siNum = siNum.substring(siNum.lastIndexOf(",") + 1);
                            serialNumberList.add(siNum);
                        }
                    }
                }
            } catch (InterruptedException e) {
                log.error("等待返回结果时被打断。");
                return serialNumberList;
            } catch (IOException e) {
                log.error("取得设备序列号时出错");
                return serialNumberList;
            } finally {
                if (ps != null) {
                    ps.destroy();
                }
            }
        } else {// 类Unix系统
            Process ps = null;
            String cmd[] = { "/bin/sh", "-c", "lsusb -v|grep iSerial" };
            try {
                ps = Runtime.getRuntime().exec(cmd);
                ps.waitFor();
                InputStream inputStream = ps.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
                String content = null;
                while ((content = br.readLine()) != null) {
                    // A line such as "iSerial 3 LORAX" becomes "3LORAX". A single character means
                    // no serial string, and otherwise the leading index digit is dropped before
                    // the LORA prefix test.
                    String line = content.replace("iSerial", "").replaceAll("\\s", "");
                    if (line.length() == 1) {
                        continue;
                    } else if (line.matches("[A-Z,0-9]+")) {
                        line = line.substring(1);
                        if (line.startsWith(LORA_DEVICE_SERIAL_NUMBER)) {
                            serialNumberList.add(line);
                        }
                    }
                }
            } catch (InterruptedException e) {
                log.error("等待返回结果时被打断。");
                return serialNumberList;
            } catch (IOException e) {
                log.error("取得设备序列号时出错");
                return serialNumberList;
            } finally {
                if (ps != null) {
                    ps.destroy();
                }
            }
        }
        long endGetNumTime = System.currentTimeMillis();
        log.info("获取设备序列号花费时间：" + (endGetNumTime - beginGetNumTime) + "ms");
        return serialNumberList;
    }

    /**
     * 将16进制字符串压缩为byte数组
     * 
     * @param str
     *            16进制字符串
     * @return byte数组
     */
    private static byte[] compressHexStr(String str) {
        // Returns null for odd-length or non-hex input; otherwise each pair of characters becomes
        // one byte, so "FF" gives -1.
        if (!str.matches("[A-F,a-f,0-9]+"))
            return null;
        if (str.length() % 2 != 0) {
            return null;
        }
        byte[] sourceCodes = new byte[str.length() / 2];
        int index = 0;
        for (int i = 0; i < str.length(); i = i + 2) {
            String s = str.substring(i, i + 2);
            sourceCodes[index] = Integer.valueOf(s, 16).byteValue();
            index++;
        }
        return sourceCodes;
    }

    /**
     * 将8位数解压为16进制数字符串
     * 
     * @param byteArray
     *            8位数组
     * @param start
     *            开始index
     * @param end
     *            结束index
     * @return 解压后的字符串
     */
    private static String decompressByteArray(byte[] byteArray, int start, int end) {
        // Writes each byte as two upper-case hex digits. A negative byte is shifted up by 128 and
        // 8 is added back to its high digit: -1 becomes 127, so the high digit is 7 + 8 = F and
        // the low digit F, giving FF.
        StringBuffer str = new StringBuffer();
        for (int i = start; i < end; i++) {
            if (byteArray[i] >= 0) {
                str.append(Integer.toHexString((byteArray[i] & 0xF0) >> 4));
                str.append(Integer.toHexString(byteArray[i] & 0x0F));
            } else {
                int tmp = byteArray[i] + 128;
                str.append(Integer.toHexString(((tmp & 0xF0) >> 4) + 8));
                str.append(Integer.toHexString(tmp & 0x0F));
            }
        }
        return str.toString().toUpperCase();
    }

    /**
     * byte数组转换为16进制字符串
     * 
     * @param byteArray
     * @return
     */
    private String byteArrayToHexStr(byte[] byteArray) {
        // Null or empty input gives an empty string. Bytes are lifted into 0..255 and zero-padded,
        // so -1 becomes FF and 10 becomes 0A.
        if (byteArray == null || byteArray.length == 0) {
            return "";
        }
        int len = byteArray.length;
        StringBuffer hexStrBuf = new StringBuffer(len * 2);
        for (int i = 0; i < len; i++) {
            // 负数转正数
            int data = byteArray[i];
            while (data < 0) {
                data += 256;
            }
            if (data < 16) {
                hexStrBuf.append("0");
            }
            try {
                hexStrBuf.append(Integer.toString(data, 16));
            } catch (Exception e) {
                log.error("转换失败。。", e);
                hexStrBuf.append("**");
                continue;
            }
        }
        return hexStrBuf.toString().toUpperCase();
    }

    /**
     * Always reports failure; starting a device goes through the two-argument overload.
     */
    @Override
    public boolean startDevice(String portId) {
        return false;
    }

    /**
     * Always empty; no signal reading is taken for LoRa devices.
     */
    @Override
    public String getSignal(SerialPort port) {
        return "";
    }

    @Override
    public String getSerialNumber(SerialPort port) {
        return "";
    }

    /**
     * Connected unless the inherited buffer check returns -1; getSerialPort may build and cache
     * the port on first use.
     */
    @Override
    public boolean connectionOK(String portId) {
        if (ModemDriver.readPortInputBufferUsedSize(getSerialPort(portId)) == -1) {
            return false;
        }
        return true;
    }
}
