/*
 * Drives a modem on a serial port with AT commands to open an MQTT connection (CMQNEW, then
 * CMQCON), subscribe, publish, disconnect and query network registration, signal, serial number
 * and connection state, all on MQTT connection index 0. One shared instance owns a
 * ComReadWriterManager that hands out a reader per port name. After connecting, subscribing,
 * publishing and status checks, getCompleteMessages drains lines already waiting on the port. It
 * pulls incoming publish notifications out of them through collectMessages and decodeMessageText
 * and hands the decoded texts to nbiotMessageHolder. Payloads travel both ways as uppercase hex of
 * UTF-8 bytes.
 */
package cn.alvarex.otherModem.driver.nbiotDriver;

import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.otherModem.bean.NbIoTBean;
import cn.alvarex.otherModem.common.ComReadWriter;
import cn.alvarex.otherModem.common.ComReadWriterManager;
import cn.alvarex.otherModem.common.Utils;
import cn.alvarex.otherModem.thread.WatchDog;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jssc.SerialPort;

import org.apache.commons.configuration.PropertiesConfiguration;

public class SIM7020CNbIoTDriver extends NbIoTDriver {

	/**
	 * Eagerly created singleton; getInstance always returns it, so every caller shares the same
	 * readWriterManager and its per-port readers.
	 */
	private static final SIM7020CNbIoTDriver INSTANCE = new SIM7020CNbIoTDriver();

	/**
	 * Readers are looked up by port ID or by serialPort.getPortName(). commandNotEcho, initDevice,
	 * getSignal and getSerialNumber bypass it and use the static xSend/xRecv instead.
	 */
	private ComReadWriterManager readWriterManager = new ComReadWriterManager();

	public static final SIM7020CNbIoTDriver getInstance() {
		return INSTANCE;
	}

	@Override
	public boolean connectSucessed(String portID) {
		ComReadWriter readWriter = readWriterManager.getReadWriter(portID);
		PropertiesConfiguration properties = JDSMSServer.getInstance().getProperties();
		SerialPort serialPort = nbiotDeviceInfoGetter.getSerialPort(portID);
		NbIoTBean bean = nbiotDeviceInfoGetter.findDeviceByPortID(portID);
		String server = properties.getString("settings.mqtt_server", "203.0.113.10");
		String port = properties.getString("settings.mqtt_port", "1883");
		String username = properties.getString("settings.mqtt_user", "0000");
		String password = properties.getString("settings.mqtt_password", "0000");
		// Keep-alive is configured in seconds and sent in milliseconds, so the default 10 becomes
		// 10000 in the CMQNEW command.
		int keepAlive = properties.getInt("settings.mqtt_keepalive", 10);
		int ACK = properties.getInt("settings.mqtt_ack", 8);
		String cmd = "AT+CMQNEW=\"" + server + "\",\"" + port + "\"," + (keepAlive * 1000) + ",1024\r";
		if (!readWriter.send(serialPort, cmd)) {
			log.error("端口" + serialPort.getPortName() + "未打开。。");
			// Only this first send failure also closes the port.
			ComReadWriter.xClosePort(serialPort);
			return false;
		}
		ComReadWriter.ComReadResult result = readWriter.recv(serialPort, 5000);
		if (result.code != 1) {
			log.error(serialPort.getPortName() + "配置MQTT服务器连接参数异常:" + result.szValue);
			return false;
		}

		// Short pause between the configure and connect commands; an interrupt is just printed and
		// the method carries on.
		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		String communicationID = bean.getCommunicationID();
		// The device's communication ID is sent as the client identifier, together with the
		// configured username and password.
		cmd = "AT+CMQCON=0,3,\"" + communicationID + "\"" + ",600,0,0,\"" + username + "\",\"" + password + "\"\r";
		if (!readWriter.send(serialPort, cmd)) {
			log.error("端口" + serialPort.getPortName() + "未打开。。");
			return false;
		}
		result = readWriter.recv(serialPort, 5000);
		if (result.code != 1) {
			log.error(serialPort.getPortName() + "MQTT服务器连接异常:" + result.szValue);
			return false;
		}
		// Drains anything the modem emitted with the connect reply so early publishes are not left
		// in the buffer, then waits 1.5 s before reporting success.
		getCompleteMessages(null, serialPort, bean, "连接MQTT服务器");
		try {
			Thread.sleep(1500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Masks each byte with 0xFF so negative bytes print as 80 to FF, and pads single digits, e.g.
	 * {0x0A, (byte)0xF3} gives "0AF3"; null gives "".
	 */
	public static String bytes2HexString(byte[] b) { // 二进制转字符串
		if (b == null) {
			return "";
		}
		StringBuilder ret = new StringBuilder();
		for (byte element : b) {
			String hex = Integer.toHexString(element & 0xFF);
			if (hex.length() == 1) {
				hex = '0' + hex;
			}
			ret.append(hex);
		}
		return ret.toString().toUpperCase();
	}

	/**
	 * Reads the string two characters at a time and parses each pair as hex, so "0AF3" gives {10,
	 * -13}; a trailing odd character is ignored and null returns null.
	 */
	public static byte[] hexString2Bytes(String src) { // 字符串转二进制
		if (src == null) {
			return null;
		}
		int x;
		int y;
		int z = src.length() / 2;
		byte[] ret = new byte[z];
		for (int i = 0; i < z; i++) {
			x = i * 2 + 1;
			y = i * 2 + 2;
			// Integer.decode yields 0 to 255 and the byte cast wraps values above 127, e.g. 243
			// becomes -13.
			ret[i] = (Byte) Byte.valueOf((byte) Integer.decode("0x" + src.substring(i * 2, x) + src.substring(x, y)).intValue());
		}
		return ret;
	}

	/**
	 * Takes the quoted token that ends the text, drops the quotes and decodes it as hex UTF-8,
	 * e.g. ...,"4869" gives "Hi"; returns "" when the text does not end in such a token.
	 */
	private String decodeMessageText(String message) {
		Pattern pattern = Pattern.compile("\\\"[0-9a-zA-Z]*?\\\"$");
		Matcher matcher = pattern.matcher(message);
		if (!matcher.find()) {
			return "";
		}
		String encode = matcher.group(0);
		encode = encode.replaceAll("\"", "");
		String result = "";
		try {
			result = new String(hexString2Bytes(encode), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			log.info("消息内容解析错误:" + e);
		}
		return result;
	}

	/**
	 * Adds one decoded text to msgList per publish notification whose topic equals this device's
	 * communication ID. It returns false if any notification fails the pattern, and true when
	 * there are none at all.
	 */
	private boolean collectMessages(String message, NbIoTBean bean, List<String> msgList) {
		boolean result = true;
		String communicationID = bean.getCommunicationID();
		// The topic part embeds the communication ID, so publishes on other topics never match.
		Pattern pattern = Pattern.compile("\\+JINDIPUB2:\\s+[0-9],\\\"" + communicationID + "\\\",[0-9]{1,2},[0-9]{1,2},[0-9]{1,2},[0-9]{1,4},\\\"[0-9a-zA-Z]*?\\\"");
		// Each "+CMQPUB:" becomes a split marker followed by a tag, so splitting yields one piece
		// per notification. For example, +CMQPUB: 0,"ID",1,0,0,4,"4869" becomes a piece starting
		// "+JINDIPUB2:", which decodes to "Hi".
		message = message.replaceAll("\\+CMQPUB:", "\\+JINDIPUB1:\\+JINDIPUB2:");
		String[] msgs = message.split("\\+JINDIPUB1:");
		for (String msg : msgs) {
			// Text before the first notification, or a line with none, yields pieces without the
			// tag and is skipped.
			if (msg.indexOf("+JINDIPUB2:") != 0)
				continue;
			Matcher matcher = pattern.matcher(msg);
			if (!matcher.find()) {
				result = false;
				continue;
			}
			String matchMsg = matcher.group(0);
			msgList.add(decodeMessageText(matchMsg));
		}
		return result;
	}

	@Override
	public boolean isCompleteMessages(byte[] recv, NbIoTBean bean, List<String> msgList, List<String> notMatchMsgList) {
		return collectMessages(Utils.getString(recv), bean, msgList);
	}

	@Override
	public String getCommunicationID(String randomNumber) {
		String result = "";
		if (randomNumber == null || randomNumber.equals("")) {
			return result;
		}

		// 使用配置文件中的随机数种子
		String rs = JDSMSServer.getInstance().getProperties().getString("random_number_seed", "");
		// A configured seed of at least 10 letters or digits replaces the caller's value, so every
		// device given a non-empty input then gets the same ID.
		if (rs != null && !"".equals(rs) && rs.length() >= 10 && rs.matches("[0-9a-zA-Z]+")) {
			randomNumber = rs;
		}

		try {
			MessageDigest messageDigest;
			messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.update(randomNumber.getBytes("UTF-8"));
			byte[] byteData = messageDigest.digest();
			BigInteger bigInt = new BigInteger(1, byteData);
			result = bigInt.toString(16).substring(8, 16).toUpperCase();
		} catch (Exception e) {
			log.error("获取通信ID失败。。。", e);
		}
		return result;
	}

	/**
	 * UTF-8 bytes as uppercase hex, e.g. "Hi" gives "4869"; null gives "".
	 */
	public static String createMessageBody(String messages) {
		if (messages == null)
			return "";
		byte[] data = null;
		try {
			data = messages.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			System.out.println("ERROR:" + e);
		}
		String result = bytes2HexString(data);
		return result;
	}

	@Override
	public boolean sendMessage(String topicID, String messageBody, NbIoTBean bean) {
		String msg_hex = createMessageBody(messageBody);
		PropertiesConfiguration properties = JDSMSServer.getInstance().getProperties();
		String portID = bean.getPortID();
		ComReadWriter readWriter = readWriterManager.getReadWriter(portID);
		SerialPort serialPort = nbiotDeviceInfoGetter.getSerialPort(portID);
		int qos = properties.getInt("settings.mqtt_qos", 1);
		// The length field is the hex string's length, twice the UTF-8 byte count, so "Hi" is sent
		// with length 4.
		String cmd = "AT+CMQPUB=0,\"" + topicID + "\"" + "," + qos + ",0,0," + msg_hex.length() + ",\"" + msg_hex + "\"" + "\r";
		// Holding the port's monitor keeps this command and its reply from interleaving with other
		// threads' status checks or line draining on the same port.
		synchronized (serialPort) {
			if (!readWriter.send(serialPort, cmd)) {
				log.error("端口" + serialPort.getPortName() + "未打开。。");
				ComReadWriter.xClosePort(serialPort);
				return false;
			}
			ComReadWriter.ComReadResult result = readWriter.recv(serialPort, 10000);
			if (result.code != 1) {
				log.error(serialPort.getPortName() + "消息发送失败:" + result.szValue);
				return false;
			}
		}
		getCompleteMessages(null, serialPort, bean, "发送线程");
		try {
			Thread.sleep(1500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return true;
	}

	@Override
	public void commandNotEcho(SerialPort serialPort) {
		if (!ComReadWriter.xSend(serialPort, "ATE0\r")) {
			log.error("端口" + serialPort.getPortName() + "未打开。。");
			return;
		}
		ComReadWriter.ComReadResult result = ComReadWriter.xRecv(serialPort, 5000);
		if (result.code != 1) {
			log.error("关闭命令回显失败");
		} else {
			log.info("关闭命令回显成功");
		}
	}

	@Override
	public boolean subSucessed(String portID) {
		ComReadWriter readWriter = readWriterManager.getReadWriter(portID);
		SerialPort serialPort = nbiotDeviceInfoGetter.getSerialPort(portID);
		NbIoTBean bean = nbiotDeviceInfoGetter.findDeviceByPortID(portID);
		PropertiesConfiguration properties = JDSMSServer.getInstance().getProperties();
		int qos = properties.getInt("settings.mqtt_qos", 1);
		String cmd = "AT+CMQSUB=0,\"" + bean.getCommunicationID() + "\"," + qos + "\r";
		if (!readWriter.send(serialPort, cmd)) {
			log.error("端口" + serialPort.getPortName() + "未打开。。");
			return false;
		}
		ComReadWriter.ComReadResult result = readWriter.recv(serialPort, 5000);
		if (result.code != 1) {
			log.error(serialPort.getPortName() + "消息订阅失败: " + result.szValue);
			return false;
		}
		getCompleteMessages(null, serialPort, bean, "订阅主题");
		return true;
	}

	@Override
	public void disconnectMQTTServer(SerialPort serialPort) {
		ComReadWriter readWriter = readWriterManager.getReadWriter(serialPort.getPortName());
		if (!readWriter.send(serialPort, "AT+CMQDISCON=0\r")) {
			log.error("端口" + serialPort.getPortName() + "未打开。。");
			return;
		}
		readWriter.recv(serialPort, 5000);
		try {
			Thread.sleep(1500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean networkNormal(SerialPort serialPort) {
		ComReadWriter readWriter = readWriterManager.getReadWriter(serialPort.getPortName());
		if (!readWriter.send(serialPort, "AT+CGREG?\r")) {
			log.error("端口" + serialPort.getPortName() + "未打开。。");
			return false;
		}
		ComReadWriter.ComReadResult result = readWriter.recv(serialPort, 5000);
		if (result.code != 1) {
			log.info("网络状态获取错误：" + result.szValue);
			return false;
		}

		Pattern pattern = Pattern.compile("CGREG:[\\s]*0,1");
		Matcher matcher = pattern.matcher(result.szValue);
		if (matcher.find()) {
			log.info(serialPort.getPortName() + "网络正常。。。");
			return true;
		} else {
			log.info("当前网络状态：" + result.szValue);
			return false;
		}

	}

	@Override
	public boolean initDevice(SerialPort serialPort) {
		if (!ComReadWriter.xSend(serialPort, "AT+CRESET\r")) {
			log.error("端口" + serialPort.getPortName() + "未打开。。");
			return false;
		}
		ComReadWriter.ComReadResult result = ComReadWriter.xRecv(serialPort, "READY", "ERROR", 10000);
		if (result.code != 1) {
			log.info("设备重启失败：" + result.szValue);
			return false;
		} else {
			log.info("设备重启完成：" + result.szValue);
			return true;
		}
	}

	@Override
	public String getSignal(SerialPort serialPort) {
		String result = "99,99";
		boolean closeFlag = false;
		NbIoTBean bean = nbiotDeviceInfoGetter.findDeviceByPortID(serialPort.getPortName());
		// For a known device whose port is not connected, the port is reopened at the device's
		// baud rate and closed again once the reading is done.
		if (bean != null && !serialportConnected(serialPort)) {
			Utils.closePort(serialPort);
			if (!Utils.openPort(bean.getBaudrate(), serialPort)) {
				return result;
			}
			closeFlag = true;
		}

		if (!ComReadWriter.xSend(serialPort, "AT+CSQ\r")) {
			log.error("端口" + serialPort.getPortName() + "未打开。。");
			return result;
		}
		ComReadWriter.ComReadResult reg = ComReadWriter.xRecv(serialPort, 5000);
		if (reg.code != 1) {
			return result;
		}
		Pattern pattern = Pattern.compile("\\+CSQ:[\\s\\S]+[0-9]+,[0-9]+");
		Matcher matcher = pattern.matcher(reg.szValue);
		if (matcher.find()) {
			result = matcher.group(0);
		}
		// 提取信号值
		result = Utils.deletePrefix(result, "+CSQ:").trim();
		if (closeFlag) {
			Utils.closePort(serialPort);
		}
		return result;

	}

	@Override
	public String getSerialNumber(SerialPort serialPort) {
		boolean closeFlag = false;
		NbIoTBean bean = nbiotDeviceInfoGetter.findDeviceByPortID(serialPort.getPortName());
		if (bean != null && !serialportConnected(serialPort)) {
			Utils.closePort(serialPort);
			log.info("正在尝试打开端口:" + serialPort.getPortName());
			if (!Utils.openPort(bean.getBaudrate(), serialPort)) {
				return "";
			}
			closeFlag = true;
		}
		if (!ComReadWriter.xSend(serialPort, "AT+CGSN\r")) {
			log.error("端口" + serialPort.getPortName() + "未打开。。");
			return "";
		}
		ComReadWriter.ComReadResult reg = ComReadWriter.xRecv(serialPort, 5000);
		if (reg.code != 1) {
			return "";
		}
		String cgsn = "";
		Pattern pattern = Pattern.compile("[A-Z,0-9]{10,}");
		Matcher matcher = pattern.matcher(reg.szValue);
		if (matcher.find()) {
			cgsn = matcher.group(0);
		}
		return cgsn;
	}

	@Override
	public boolean connectionOK(String portID) {
		ComReadWriter readWriter = readWriterManager.getReadWriter(portID);
		SerialPort serialPort = nbiotDeviceInfoGetter.getSerialPort(portID);
		NbIoTBean bean = nbiotDeviceInfoGetter.findDeviceByPortID(portID);
		if ("0".equals(bean.getUsingStatus())) {
			log.info("设备" + bean.getGatewayID() + "已经关闭。。。");
			return true;
		}

		String cmd = "AT+CMQCON?\r";
		synchronized (serialPort) {
			if (!readWriter.send(serialPort, cmd)) {
				// Status is re-read because the device may have been switched off while the send
				// was failing.
				if ("0".equals(bean.getUsingStatus())) {
					log.info("设备" + bean.getGatewayID() + "已经关闭。。。");
					return true;
				}
				return false;
			}

			ComReadWriter.ComReadResult result = readWriter.recv(serialPort, 2000);
			if (result.code != 1) {
				log.info("设备" + bean.getGatewayID() + "状态获取异常：" + result.szValue);
				disconnectMQTTServer(serialPort);
				return false;
			}
			// A reply containing "null" after its first character is treated as a dropped link;
			// both failure paths send a disconnect before returning false.
			if (result.szValue.indexOf("null") > 0) {
				log.info("设备" + bean.getGatewayID() + "状态断线了：" + result.szValue);
				disconnectMQTTServer(serialPort);
				return false;
			}
		}
		getCompleteMessages(null, serialPort, bean, "判断连接状态");
		return true;
	}

	@Override
	public void getCompleteMessages(byte[] recv, SerialPort serialPort, NbIoTBean bean, String where) {
		ComReadWriter readWriter = readWriterManager.getReadWriter(serialPort.getPortName());
		readWriter.recvNoWait(serialPort);
		List<String> msgList = new ArrayList<String>();
		synchronized (serialPort) {
			String msg;
			while ((msg = readWriter.getRecvLine()) != null) {
				// Only lines carrying a publish or disconnect notification, after the first
				// character, are logged.
				if (msg.indexOf("CMQPUB:") > 0 || msg.indexOf("CMQDISCON:") > 0) {
					log.info("RECV: " + msg);
				}
				collectMessages(msg, bean, msgList);
			}
		}
		int i = 0;
		for (i = 0; i < msgList.size(); i++) {
			nbiotMessageHolder.updateMessageList(bean, msgList.get(i));
		}
	}

	/**
	 * Acts only on a device in use (status "1"): marks it "2" and interrupts the watchdog thread
	 * so it can react.
	 */
	private void handleDeviceFault(String deviceID) {
		NbIoTBean bean = nbiotDeviceInfoGetter.findDeviceByPortID(deviceID);
		if (bean != null && "1".equals(bean.getUsingStatus())) {
			log.error("设备连接异常，即将重启！");
			bean.setUsingStatus("2");
			log.info(bean.getGatewayID() + "即将重启。。。");
			WatchDog.getInstance().interrupt();
		}
	}

	@Override
	public boolean isDeviceAT(SerialPort serialPort) {
		ComReadWriter readWriter = readWriterManager.getReadWriter(serialPort.getPortName());
		if (!readWriter.send(serialPort, "AT\r")) {
			log.error("端口" + serialPort.getPortName() + "未打开。。");
			return false;
		}
		ComReadWriter.ComReadResult result = readWriter.recv(serialPort, 5000);
		if (result.code != 1) {
			return false;
		}
		return true;
	}
}
