/*
 * Drives a serial-attached NB-IoT modem through AT commands so that it works as an MQTT client for
 * one gateway device per port. Each port gets its own ComReadWriter from readWriterManager, and
 * the port object itself is the lock that sendMessage, connectionOK and getCompleteMessages hold
 * while they send and read. connectSucessed configures and opens client session 0, subSucessed
 * subscribes to the device's communication ID, and sendMessage publishes UTF-8 text as hex. After
 * each of these commands, getCompleteMessages drains the buffered lines, and parseMessages with
 * extractPayload turns the +QMTRECV lines into text for nbiotMessageHolder.
 */
package cn.alvarex.otherModem.driver.nbiotDriver;

import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.otherModem.bean.NbIoTBean;
import cn.alvarex.otherModem.common.ComReadWriter;
import cn.alvarex.otherModem.common.ComReadWriterManager;
import cn.alvarex.otherModem.common.Utils;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jssc.SerialPort;

import org.apache.commons.configuration.PropertiesConfiguration;

public class QBC32NbIoTDriver extends NbIoTDriver {

	
	/*---------------------------------------  MQTT    --------------------------------*/
	private static final QBC32NbIoTDriver INSTANCE = new QBC32NbIoTDriver(); 
	

	
	
	
	/**
	 * Hands out one ComReadWriter per port name, so buffered replies from one modem never mix with
	 * another's.
	 */
	private ComReadWriterManager readWriterManager = new ComReadWriterManager();

	public static final QBC32NbIoTDriver getInstance() {
		return INSTANCE; 
	}
	
	/**
	 * Set true once the MQTT CONNECT is acknowledged, and cleared by getCompleteMessages when the
	 * modem reports a +QMTSTAT status line.
	 */
	private boolean mqttConnected=false;
	
	
	private static void sleep(int sen) {
		try {
			// The argument counts 300 ms units, so sleep(3) pauses about 900 ms.
			Thread.sleep(sen*300);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * Configures session 0, opens the TCP link, then sends CONNECT using the device's
	 * communication ID as client ID; each step must succeed before the next is sent, and any
	 * failed send closes the port.
	 */
	@Override
	public  boolean connectSucessed(String portID) {
		ComReadWriter readWriter = this.readWriterManager.getReadWriter(portID);
		// Drops stale bytes so that the replies matched below belong to these commands.
		readWriter.clearRecv();
		PropertiesConfiguration prop = JDSMSServer.getInstance().getProperties();
		SerialPort port = this.nbiotDeviceInfoGetter.getSerialPort(portID);
		NbIoTBean device = nbiotDeviceInfoGetter.findDeviceByPortID(portID);
		// Broker address, port, credentials, keepalive and ack settings come from the server
		// properties, with built-in defaults when a key is missing.
		String MQTTServer =prop.getString("settings.mqtt_server", "203.0.113.10");
		String MQTTPort = prop.getString("settings.mqtt_port", "1883");
		String MQTTUser = prop.getString("settings.mqtt_user", "0000");
		String MQTTPassword = prop.getString("settings.mqtt_password", "0000");
		int MQTTKeepAlive = prop.getInt("settings.mqtt_keepalive", 10);
		int MQTTAck = prop.getInt("settings.mqtt_ack", 8);
        // 连接MQTT服务器
	    String command = "AT+QMTCFG=\"SESSION\",0,0\r";
		if(!readWriter.send(port, command))
		{
			log.error("端口" + port.getPortName() + "未打开，SESSION设置未发送");
			ComReadWriter.xClosePort(port);
			return false;
		}
		// The replies to the three QMTCFG settings are read only to consume them; their content is
		// not checked.
		readWriter.recv(port, 1000L);
		
		command = "AT+QMTCFG=\"KEEPALIVE\",0," + MQTTKeepAlive+ "\r";
		if(!readWriter.send(port, command))
		{
			log.error("端口" + port.getPortName() + "未打开，KEEPALIVE设置未发送");
			ComReadWriter.xClosePort(port);
			return false;
		}
		readWriter.recv(port, 1000L);
		
		
		
		
		command = "AT+QMTCFG=\"SHOWRECVLEN\",0,1\r";
		if(!readWriter.send(port, command))
		{
			log.error("端口" + port.getPortName() + "未打开，SHOWRECVLEN设置未发送");
			ComReadWriter.xClosePort(port);
			return false;
		}
		readWriter.recv(port, 1000L);
		
		
		// The server and port are quoted exactly as configured; the open result can arrive late,
		// so the next wait allows up to 40 s.
		command = "AT+QMTOPEN=0,\"" + MQTTServer + "\"," + MQTTPort+"\r";
		if(!readWriter.send(port, command))
		{
			log.error("端口" + port.getPortName() + "未打开，QMTOPEN未发送");
			ComReadWriter.xClosePort(port);
			return false;
		}
		List<String> openexps = new ArrayList<String>();
		List<String> openerrs = new ArrayList<String>();
		openexps.add("+QMTOPEN: 0,0");
		openerrs.add("ERROR");
		openerrs.add("+QMTOPEN: 0,-1");
		openerrs.add("+QMTOPEN: 0,1");
		openerrs.add("+QMTOPEN: 0,2");
		openerrs.add("+QMTOPEN: 0,3");
		openerrs.add("+QMTOPEN: 0,4");
		openerrs.add("+QMTOPEN: 0,5");
		// Only code 1, meaning the line "+QMTOPEN: 0,0" was seen, counts as success; any listed
		// error result or ERROR fails the connect.
		ComReadWriter.ComReadResult ret = readWriter.recv(port, openexps, openerrs, 40000L);
		if(ret.code != 1)
		{
			log.error(port.getPortName() + "网络打开失败:" + ret.szValue);
			return false;
		}
		// The client ID here is the same value that subSucessed uses as the topic and that
		// parseMessages requires in incoming messages.
		String clientid = device.getCommunicationID();
		command = "AT+QMTCONN=0,\"" + clientid+"\",\"" + MQTTUser + "\",\"" + MQTTPassword + "\"\r";
		if(!readWriter.send(port, command))
		{
			log.error("端口" + port.getPortName() + "未打开，QMTCONN未发送");
			ComReadWriter.xClosePort(port);
			return false;
		}
		List<String> connectexps = new ArrayList<String>();
		List<String> connecterrs = new ArrayList<String>();
		connectexps.add("+QMTCONN: 0,0,0");
		connecterrs.add("ERROR");
		connecterrs.add("+QMTCONN: 0,2");
		connecterrs.add("+QMTCONN: 0,0,1");
		connecterrs.add("+QMTCONN: 0,0,2");
		connecterrs.add("+QMTCONN: 0,0,3");
		connecterrs.add("+QMTCONN: 0,0,4");
		connecterrs.add("+QMTCONN: 0,0,5");
		ret = readWriter.recv(port,connectexps,connecterrs, 40000L);
		log.info("ret: code=" + ret.code + ", val: " + ret.szValue);
		if(ret.code != 1)
		{
			log.error(port.getPortName() + "网络连接失败:" + ret.szValue);
			return false;
		}
		else
		{
			this.mqttConnected=true;
		}
		
		
		// Collects any lines, including early messages, that arrived during the handshake.
		this.getCompleteMessages(null,port,device,"连接MQTT服务器");
		return true;
	}
	@Override
	public  boolean isCompleteMessages(byte[] recv,NbIoTBean device,List<String> msg,List<String> moreList) {

		String str = Utils.getString(recv);
		return parseMessages(str,device,msg);
	}
	/**
	 * Returns "" for a null or empty gateway ID; otherwise hashes it, or the configured seed
	 * instead, with MD5 and keeps 8 hex digits.
	 */
	@Override
	public  String getCommunicationID(String GateWayID) {
		String communicationID = "";

		if(null == GateWayID || GateWayID.equals(""))
		{
			return communicationID;
		}
		String seed = JDSMSServer.getInstance().getProperties().getString("random_number_seed", "");
		// A seed of at least 10 alphanumeric characters replaces the gateway ID, so every gateway
		// then gets the same communication ID.
		if(null != seed && !"".equals(seed) && seed.length() >= 10 && seed.matches("[0-9a-zA-Z]+")){
			GateWayID = seed;
		}
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.update(GateWayID.getBytes("UTF-8"));
			byte[] md5 = messageDigest.digest();
			// Signum 1 keeps the number positive. toString(16) drops leading zero digits, so the
			// 8-character window shifts when the digest begins with zero nibbles.
			BigInteger no = new BigInteger(1, md5);
			// Characters 8 to 15 of the hex text are kept; for text "1a2b3c4d5e6f7a8b…" the result
			// is "5E6F7A8B".
			communicationID = no.toString(16).substring(8, 16).toUpperCase();
		}
		catch(Exception e) {
			log.error("获取通信ID失败。。。",e);
		}
		
		return communicationID;
	}
	/**
	* 将二进制转换成十六进制字符输出
	*/
	public static String bytes2HexString(byte[] b)
	{
		if(null == b)
		{
			return "";
		}
		String ret = "";
		for(byte byt:b)
		{
			// Masking with 0xFF avoids sign extension: byte -1 gives "ff" rather than "ffffffff",
			// and 0x0A gives "a", which is padded to "0a".
			String hex = Integer.toHexString(byt & 0xFF);
			if(hex.length() == 1)
			{
				hex = '0' + hex;
			}
			ret += hex;
		}
		return ret.toUpperCase();
	}
	/**
	* 16进制表示的字符串转换为字节数组
	*/
	public static byte[] hexString2Bytes(String hexstring) {
		if(null == hexstring)
		{
			return null;
		}
		// An odd length drops the last character, so "4A0" yields the single byte 0x4A.
		byte[] b=new byte[hexstring.length()/2];
		int j=0;
		for(int i=0;i<b.length;i++){
			char c0=hexstring.charAt(j++);
			char c1=hexstring.charAt(j++);
			// A pair that is not hex makes Integer.decode throw NumberFormatException, which
			// extractPayload catches.
			b[i]=(byte) Integer.decode("0x"+c0+c1).intValue();
		}
		return b;
	}
	/**
	* 将中文字符串转换成16进制的字符串
	*/
	public static String createMessageBody(String msg)
	{
		if(null == msg)
		{
			return "";
		}
		byte[] b = null;
		try {
			b = msg.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			System.out.println("ERROR:"+e);
		}
		// If encoding fails, b stays null and the result is "". Example: "AB" becomes "4142".
		return bytes2HexString(b);
	}
	@Override
	public  boolean sendMessage(String topic,String msg, NbIoTBean device) {
		msg = createMessageBody(msg);
		PropertiesConfiguration properties = JDSMSServer.getInstance().getProperties();
		
		String portId = device.getPortID();
		ComReadWriter readWriter  = this.readWriterManager.getReadWriter(portId);
	
		SerialPort port = nbiotDeviceInfoGetter.getSerialPort(portId);
		String command;
		int MQTTQos = properties.getInt("settings.mqtt_qos", 1);
		// The length field is the hex text's length, twice the UTF-8 byte count; 1301 is the
		// packet ID that the expected "+QMTPUB: 0,1301,…" result echoes.
		command = "AT+QMTPUB=0,1301," + MQTTQos + ",0,\""+topic+"\"," + msg.length()+",\""+msg+"\"\r";
		// Holding the port lock keeps a concurrent drain or status query from consuming the
		// publish result.
		synchronized (port) {
			if(!readWriter.send(port, command))
			{
				log.error("端口" + port.getPortName() + "未打开。。");
				ComReadWriter.xClosePort(port);
				return false;
			}
			List<String> exps = new ArrayList<String>();
			List<String> errs = new ArrayList<String>();
			// Only result 0 for packet 1301 counts as delivered; ERROR or result 2 fails, and so
			// does no match within 20 s.
			exps.add("+QMTPUB: 0,1301,0");
			errs.add("ERROR");
			errs.add("+QMTPUB: 0,1301,2");
			ComReadWriter.ComReadResult ret = readWriter.recv(port, exps, errs, 20000L);
			if(ret.code != 1)
			{
				log.error(port.getPortName() + "消息发送失败:" + ret.szValue);
				return false;
			}
		}
		this.getCompleteMessages(null, port, device, "发送线程");
		return true;
	}
	@Override
	public  void commandNotEcho(SerialPort port) {
		// Uses the static xSend/xRecv path instead of the per-port reader; a failed ATE0 is only
		// logged and the method carries on.
		if(!ComReadWriter.xSend(port, "ATE0\r")) {
			log.error("端口" + port.getPortName() + "未打开。。");
			return;
		}
			
		ComReadWriter.ComReadResult ret = ComReadWriter.xRecv(port, 5000L);
		if(ret.code != 1) {
			log.error("关闭命令回显失败");
		}else {
			log.info("关闭命令回显成功");
		}
		
	}
	@Override
	public  boolean subSucessed(String portID) {
		ComReadWriter readWriter = this.readWriterManager.getReadWriter(portID);
		SerialPort port = this.nbiotDeviceInfoGetter.getSerialPort(portID);
		NbIoTBean bean = this.nbiotDeviceInfoGetter.findDeviceByPortID(portID);
		String topic = bean.getCommunicationID();
		PropertiesConfiguration properties = JDSMSServer.getInstance().getProperties();
		int MQTTQos = properties.getInt("settings.mqtt_qos", 1);
		// Subscribes under packet ID 2301 to a topic equal to the device's own communication ID,
		// at the configured QoS.
		String command = "AT+QMTSUB=0,2301,\""+topic+"\"," + MQTTQos+"\r";
		if(!readWriter.send(port, command))
		{
			log.error("端口" + port.getPortName() + "未打开。。");
			return false;
		}
		List<String> exps = new ArrayList<String>();
		List<String> errs = new ArrayList<String>();
		exps.add("+QMTSUB: 0,2301,0");
		errs.add("ERROR");
		errs.add("+QMTSUB: 0,2301,0");
		ComReadWriter.ComReadResult ret = readWriter.recv(port, exps, errs, 20000L);
		if(ret.code != 1)
		{
			log.error(port.getPortName() + "消息订阅失败: " + ret.szValue);
			return false;
		}
		// 开始读取数据
		this.getCompleteMessages(null, port, bean, "订阅主题");
		return true;
	}
	/**
	 * Closes MQTT session 0, then resets the modem, ignoring both results, so the next connect
	 * starts from a fresh boot.
	 */
	@Override
	public  void disconnectMQTTServer(SerialPort port) {
		ComReadWriter readWriter = this.readWriterManager.getReadWriter(port.getPortName());
		String command = "AT+QMTCLOSE=0\r";
		if(!readWriter.send(port, command))
		{
			log.error("端口" + port.getPortName() + "未打开。。");
			return;
		}
		// Waits up to 5 s for either the close result or ERROR before resetting regardless.
		readWriter.recv(port, "+QMTCLOSE:", "ERROR",5000L);
		command = "AT+QRST=1\r";
		if(!readWriter.send(port, command))
		{
			log.error("端口" + port.getPortName() + "未打开。。");
			return;
		}
		// The reset can take a while, so this allows 20 s for READY or NOTPAIR.
		readWriter.recv(port, "READY", "NOTPAIR",20000L);
	}
	@Override
	public  boolean networkNormal(SerialPort port) {
		ComReadWriter readWriter = this.readWriterManager.getReadWriter(port.getPortName());
		String command = "AT+CEREG?\r";
		if(!readWriter.send(port, command))
		{
			log.error("端口" + port.getPortName() + "未打开。。");
			return false;
		}
		ComReadWriter.ComReadResult ret = readWriter.recv(port, 5000L);
		if(ret.code != 1)
		{
			log.info("网络状态获取错误：" +ret.szValue);
			return false;
		}
		// Matches only a +CEREG reply with n=0 and stat=1, which 3GPP TS 27.007 defines as
		// registered on the home network; roaming (stat 5) counts as not normal.
		Pattern pattern = Pattern.compile("CEREG:[\\s]*0,1");
		Matcher matcher = pattern.matcher(ret.szValue);
		if(matcher.find())
		{
			log.info(port.getPortName()+ "网络正常。。。");
			return true;
		}
		log.info("当前网络状态：" + ret.szValue);
		return false;
	}
	
	
	@Override
	public  boolean initDevice(SerialPort port) {
		String command;
		command = "AT+QRST=1\r";
		if(!ComReadWriter.xSend(port, command))
		{
			log.error("端口" + port.getPortName() + "未打开。。");
			return false;
		}
		// Success requires READY within 20 s of the reset; NOTPAIR or a timeout makes the method
		// return false.
		ComReadWriter.ComReadResult ret = ComReadWriter.xRecv(port, "READY", "NOTPAIR", 20000L);
		if(ret.code != 1)
		{
			log.info("设备重启失败："+ret.szValue);
			return false;
		}
		log.info("设备重启完成："+ret.szValue);
		return true;
	}
	
	/**
	* 从消息行末尾取出16进制内容并解析成字符串
	*/
	private String extractPayload(String messages) {
		// Takes the last comma-separated field at the end of the line. In "+JINDIPUB2:
		// 0,5,ABCD1234,4,4142" it selects ",4142", which becomes "4142" and decodes to "AB".
		Pattern pc = Pattern.compile(",[0-9a-zA-Z]*$");
		Matcher m = pc.matcher(messages);
		if(m.find())
		{
			messages = m.group(0);
		}
		else
		{
			return "";
		}
		messages = messages.replaceAll(",", "");
		try {
			// Letters outside 0-9A-F pass the regex but fail the decode, giving "" rather than an
			// exception.
			messages = new String(hexString2Bytes(messages), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			messages = "";
			log.info("消息内容解析错误:" + e);
		} catch (NumberFormatException e) {
			messages = "";
			log.info("消息内容解析错误:" + e);
		}
		return messages;
	}
	/**
	 * Adds one decoded payload to result for each +QMTRECV record; returns false if any record
	 * does not match this device's ID or the expected layout, and true when there is none.
	 */
	private boolean parseMessages(String messages,NbIoTBean device,List<String> result) {
		boolean status = true;
		String communicationID = device.getCommunicationID();
		Pattern pattern = Pattern.compile("\\+JINDIPUB2:\\s*[0-9],[0-9]{1,5},"+communicationID+",[0-9]{1,5},[0-9a-zA-Z]*");

		// Rewriting each "+QMTRECV:" as a split marker plus a tag means every piece that starts
		// with the tag is exactly one received record; text before the first record never starts
		// with the tag and is skipped.
		String[] dataarray = messages.replaceAll("\\+QMTRECV:", "\\+JINDIPUB1:\\+JINDIPUB2:")
				.split("\\+JINDIPUB1:");
		Matcher msg;
		for(String data: dataarray)
		{
			if(data.indexOf("+JINDIPUB2:") == 0) {
				msg = pattern.matcher(data);
				if(msg.find())
				{
					data = msg.group(0);
					result.add(this.extractPayload(data));
				}
				else
				{
					// Parsing goes on with the later records, so the valid ones are still
					// collected.
					status = false;
				}
			}
		}
		return status;
	}
	@Override
	public void getCompleteMessages(byte[] UNUSED,SerialPort port,NbIoTBean device,String st) {
		ComReadWriter readWriter = this.readWriterManager.getReadWriter(port.getPortName());
		// Pulls whatever the modem has sent into the reader's line buffer without waiting.
		readWriter.recvNoWait(port);
		String result;
		List<String> ret = new ArrayList<String>();
		// Lines are consumed under the port lock so that they are not taken by a command that is
		// waiting for its own reply.
		synchronized (port) {
			while((result = readWriter.getRecvLine()) != null)
			{
				// The check is > 0, not >= 0, because the keyword follows a '+' or other leading
				// characters in the line.
				if(result.indexOf("QMTSTAT:") > 0)
				{
					log.info("RECV: " + result);
					this.mqttConnected=false;
				}
				else if(result.indexOf("QMTSUB:") > 0 || result.indexOf("QMTPUB:") > 0 
						|| result.indexOf("QMTOPEN:") > 0 || result.indexOf("QMTCLOSE:") > 0
						|| result.indexOf("QMTDISC:") > 0)
				{
					log.info("RECV: " + result);
				}
				else if(result.indexOf("QMTRECV:") > 0)
				{
					log.info("RECV: " + result);
				}
				// Every line, not just the logged ones, goes through parseMessages; lines without
				// +QMTRECV add nothing.
				parseMessages(result,device,ret);
			}
		}
		// Payloads reach the message holder only after the lock is released, in the order they
		// were received.
		for(int i = 0;i < ret.size();i++)
		{
			this.nbiotMessageHolder.updateMessageList(device, ret.get(i));
		}
	}
	@Override
	public  String getSignal(SerialPort port)
	{
		String signal = "99,99";
		int num = 0;
		String command;
		ComReadWriter.ComReadResult ret;
		NbIoTBean element = this.nbiotDeviceInfoGetter.findDeviceByPortID(port.getPortName());
		// When a known device's port is not connected, the port is reopened at the device's baud
		// rate, and num records that it must be closed again at the end.
		if(element != null && !this.serialportConnected(port))
		{
			Utils.closePort(port);
			if(!Utils.openPort(element.getBaudrate(), port))
			{
				return signal;
			}
			num = 1;
		}
		command = "AT+CSQ\r";
		if(!ComReadWriter.xSend(port, command))
		{
			log.error("端口" + port.getPortName() + "未打开。。");
			return signal;
		}
		ret = ComReadWriter.xRecv(port, 5000L);
		if(ret.code != 1)
		{
			return signal;
		}
		// For the reply "+CSQ: 23,99" the match is "+CSQ: 23,99", which ends up as "23,99"; with
		// no match the default "99,99" passes through the same trimming.
		Pattern pattern = Pattern.compile("\\+CSQ:[\\s\\S]+[0-9]+,[0-9]+");
		Matcher matcher = pattern.matcher(ret.szValue);
		if(matcher.find())
		{
			signal = matcher.group(0);
		}
		signal = Utils.deletePrefix(signal,"+CSQ:");
		signal = signal.trim();
		if(num == 1)
		{
			Utils.closePort(port);
		}
		return signal;
	}
	@Override
	public  String getSerialNumber(SerialPort port)
	{
		String command;
		ComReadWriter.ComReadResult ret;
		Pattern pattern;
		Matcher matcher;
		int num = 0;
		String serialNumber = "";
		NbIoTBean element = this.nbiotDeviceInfoGetter.findDeviceByPortID(port.getPortName());
		if(element != null && !this.serialportConnected(port))
		{
			Utils.closePort(port);
			log.info("正在尝试打开端口:" + port.getPortName());
			if(!Utils.openPort(element.getBaudrate(), port))
			{
				return serialNumber;
			}
			num = 1;
		}
		command = "AT+CGSN=1\r";
		if(!ComReadWriter.xSend(port, command))
		{
			log.error("端口" + port.getPortName() + "未打开。。");
			return serialNumber;
		}
		ret = ComReadWriter.xRecv(port, 5000L);
		if(ret.code != 1)
		{
			return serialNumber;
		}
		// Picks the first run of 10 or more uppercase letters, digits or commas; "+CGSN:
		// 861234567890123" yields the 15 digits.
		pattern = Pattern.compile("[A-Z,0-9]{10,}");
		matcher = pattern.matcher(ret.szValue);
		if(matcher.find())
		{
			serialNumber = matcher.group(0);
		}
		return serialNumber;
	}
	
	@Override
	public  boolean connectionOK(String portID) {
		ComReadWriter readWriter = this.readWriterManager.getReadWriter(portID);
		SerialPort port = this.nbiotDeviceInfoGetter.getSerialPort(portID);
		NbIoTBean element = this.nbiotDeviceInfoGetter.findDeviceByPortID(portID);
		String command;
		// A device marked with using status "0" counts as healthy without querying the modem.
		if("0".equals(element.getUsingStatus())){
			log.info("设备"+element.getGatewayID()+"已经关闭。。。");
			return true;
		}

		command = "AT+QMTCONN?\r";
		synchronized (port) {
			if(!readWriter.send(port, command))
			{
				// Checks the status again because the device may have been switched off while this
				// thread waited for the lock.
				if("0".equals(element.getUsingStatus())){
					log.info("设备"+element.getGatewayID()+"已经关闭。。。");
					return true;
				}
				return false;
			}
			// Only a reply containing "+QMTCONN: 0,3" counts as connected; a timeout or any other
			// state triggers close and reset through disconnectMQTTServer and returns false.
			ComReadWriter.ComReadResult ret = readWriter.recv(port, 2000L);
			if(ret.code != 1)
			{
				log.info("设备"+element.getGatewayID()+"状态获取异常："+ret.szValue);
				disconnectMQTTServer(port);
				return false;
			}
			else if(ret.szValue.indexOf("+QMTCONN: 0,3") < 0)
			{
				log.info("设备"+element.getGatewayID()+"状态断线了："+ret.szValue);
				disconnectMQTTServer(port);
				return false;
			}
		}
		getCompleteMessages(null,port,element,"判断连接状态");
		return true;
	}
	@Override
	public  boolean isDeviceAT(SerialPort port)
	{	
		ComReadWriter readWriter = this.readWriterManager.getReadWriter(port.getPortName());
		// Plain "AT" probe: true only when code 1 is returned within 5 s.
		if(!readWriter.send(port, "AT\r"))
		{
			log.error("端口" + port.getPortName() + "未打开。。");
			return false;
		}
		ComReadWriter.ComReadResult ret = readWriter.recv(port, 5000L);
		if(ret.code != 1)
		{
			return false;
		}
		return true;
	}
}
