/*
 * Drives a serial-attached NB-IoT modem with AT commands so that it works as an MQTT client. It
 * sets up and opens an MQTT session, subscribes to a topic named by the device's communication ID,
 * publishes payloads encoded as hex UTF-8, and queries signal, serial number and network
 * registration. The single shared instance keeps one map of port name to connected flag:
 * connectSucessed sets it true, getCompleteMessages sets it false when a received line reports a
 * disconnect or timeout, and connectionOK reads it. After most command rounds, getCompleteMessages
 * drains pending lines under the port's lock, picks out this device's +MQPUB notifications and
 * hands their decoded payloads to the message holder.
 */
package cn.alvarex.otherModem.driver.nbiotDriver;

import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.otherModem.bean.NbIoTBean;
import cn.alvarex.otherModem.common.ComReadWriter;
import cn.alvarex.otherModem.common.ComReadWriter.ComReadResult;
import cn.alvarex.otherModem.common.ComReadWriterManager;
import cn.alvarex.otherModem.common.Utils;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jssc.SerialPort;

import org.apache.commons.configuration.PropertiesConfiguration;

public class XYM110NBIoTDriver extends NbIoTDriver{

	/**
	 * Eagerly created instance returned by getInstance; the reader manager and the connected-flag
	 * map below belong to it and are shared by every caller.
	 */
	private static final XYM110NBIoTDriver INSTANCE = new XYM110NBIoTDriver();
	private ComReadWriterManager readWriterManager = new ComReadWriterManager();
	/**
	 * Keyed by SerialPort name; a port with no entry counts as not connected, and
	 * ConcurrentHashMap refuses null values, so only true or false are ever stored.
	 */
	private final Map<String, Boolean> connectedPorts = new ConcurrentHashMap<String, Boolean>();

	private boolean isPortConnected(String portname) {
		Boolean c = connectedPorts.get(portname);
		// Checking for null before unboxing turns a missing entry into false instead of a
		// NullPointerException.
		return c != null && c;
	}

	public static final XYM110NBIoTDriver getInstance() {
		return INSTANCE;
	}

	/**
	 * One unit is 300 ms, so pauseUnits(15) waits 4.5 s and pauseUnits(10) waits 3 s; an interrupt
	 * is printed and swallowed, which ends the wait early and leaves the thread's interrupt flag
	 * cleared.
	 */
	private static void pauseUnits(int units) {
		try {
			Thread.sleep(300*units);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the MQTT session in two AT steps, MQNEW with server and keepalive and then MQCON with
	 * the communication ID as client ID plus user and password; each step must read back code 1,
	 * and only after both does the port get flagged as connected.
	 */
	@Override
	public boolean connectSucessed(String device_reg_info) {
		
		ComReadWriter comreadWriter = readWriterManager.getReadWriter(device_reg_info);
		PropertiesConfiguration properties = JDSMSServer.getInstance().getProperties();
		SerialPort port = nbiotDeviceInfoGetter.getSerialPort(device_reg_info);
		NbIoTBean n = nbiotDeviceInfoGetter.findDeviceByPortID(device_reg_info);
		String mqttserver = properties.getString("settings.mqtt_server", "203.0.113.10");
		String mqttport = properties.getString("settings.mqtt_port", "1883");
		String mqttuser = properties.getString("settings.mqtt_user", "0000");
		String mqttpassword = properties.getString("settings.mqtt_password", "0000");
		int mqttkeepalive = properties.getInt("settings.mqtt_keepalive",10);
		int mqttack = properties.getInt("settings.mqtt_ack",8);
		// The keepalive setting is in seconds and is sent multiplied by 1000, so the default 10
		// goes out as 10000.
		String parameter = "AT+MQNEW=\"" + mqttserver + "\",\"" + mqttport + "\"," + mqttkeepalive*1000 + ",990\r";
		if (!comreadWriter.send(port, parameter)) {
			this.log.error("端口" + port.getPortName() + "未打开。。");
			comreadWriter.xClosePort(port);
			return false;
		}

		// Gives the modem 4.5 s before reading, then allows up to 10 s more for the reply.
		pauseUnits(15);
		ComReadResult retCmd = comreadWriter.recv(port,10 * 1000);
		if (retCmd.code != 1) {
			log.error(port.getPortName() + "配置MQTT服务器连接参数异常:" + retCmd.szValue);
			return false;
		} 
		String communicationID=n.getCommunicationID();
		if (!comreadWriter.send(port, "AT+MQCON=0,4,\"" + communicationID + "\",120,0,0,\"" + mqttuser + "\",\"" + mqttpassword + "\"\r")) {
			this.log.error("端口" + port.getPortName() + "未打开。。");
			return false;
		}
		pauseUnits(15);
		retCmd = comreadWriter.recv(port,10 * 1000);
		if (retCmd.code != 1) {
			log.error(port.getPortName() + "MQTT服务器连接异常:" + retCmd.szValue);
			return false;
		}
		// Lines drained just after this can set the flag back to false if they already report a
		// disconnect.
		connectedPorts.put(port.getPortName(), true);
		
		getCompleteMessages(null, port, n,"连接MQTT服务器");
		return true;
	}

	/**
	 * The template list is not used; the buffer is turned into text and parsed, and decoded
	 * payloads for this device are appended to allMessages.
	 */
	@Override
	public boolean isCompleteMessages(byte[] buf,NbIoTBean class_NBIOT,List<String>allMessages,List<String>muban) {
		return parseMessages(Utils.getString(buf),class_NBIOT,allMessages);
	}

	/**
	 * Returns 8 uppercase hex characters taken from positions 8 to 15 of the MD5 digest in hex; a
	 * null or empty deviceid, or any exception, gives "".
	 */
	@Override
	public String getCommunicationID(String deviceid) {
		String result="";
		String SEED = "";
		if (deviceid==null|| "".equals(deviceid)){
			return result;
		}
		SEED = deviceid;
		String seed = JDSMSServer.getInstance().getProperties().getString("random_number_seed","");
		// A configured seed of at least 10 letters or digits replaces deviceid, so the ID then
		// depends only on the seed and not on the device.
		if (!("".equals(seed) || seed == null)){
			if (seed.length()>=10 && seed.matches("[0-9a-zA-Z]+")){
				SEED=seed;
			}
		}
		
        try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(SEED.getBytes("UTF-8"));
			byte[] value=md5.digest();
			// BigInteger drops leading zero digits, so a digest that starts with zero nibbles
			// shifts which characters fall in the 8 to 16 window.
			result=new BigInteger(1, value).toString(16).substring(8,16).toUpperCase();
		} catch (Exception e) {
			log.error("获取通信ID失败。。。",e);
		}
		return result;
	 }

	/**
	 * Two uppercase hex digits per byte, e.g. {0x0A, 0xFF} gives "0AFF"; masking with 0xFF keeps a
	 * negative byte from widening to "ffffffff".
	 */
	public static String bytes2HexString(byte[] b) {
		if(b==null) {return "";}
		String ret = "";
		for (byte aB : b) {
			String hex = Integer.toHexString(aB & 0xFF);
			if (hex.length() == 1) {
				hex = '0' + hex;
			}
			ret += hex;
		}
		return ret.toUpperCase();
	}

	 /**
	  * UTF-8 bytes of the message as hex, e.g. "{}" gives "7B7D"; null input, or an encoding
	  * failure that leaves content null, gives "".
	  */
	 public static String createMessageBody(String message) {
		if(message == null) {return "";}
		 byte[] content = null;
		try {
			content= message.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			System.out.println("ERROR:" +e);
		}
		String content2 = bytes2HexString(content);
		return content2;
	    }
	 
	/**
	 * Publishes through AT+MQPUB, then drains pending lines after the port lock is released; false
	 * if the command cannot be sent or the reply code is not 1.
	 */
	@Override
	public boolean sendMessage(String topic,String message,NbIoTBean nb) {
		String content= createMessageBody(message);
		PropertiesConfiguration properties = JDSMSServer.getInstance().getProperties();
		String portname=nb.getPortID();
		ComReadWriter comReadWriter = readWriterManager.getReadWriter(portname);
		SerialPort port =nbiotDeviceInfoGetter.getSerialPort(portname);
		int mqttqos=properties.getInt("settings.mqtt_qos",1);	
		// The length field counts bytes, so hex "7B7D" sends length 2; the topic goes into the
		// quotes as given.
		String cmd="AT+MQPUB=0,\""+topic+"\","+mqttqos+",0,0,"+content.length()/2+",\""+content+"\"\r";
		// Locks the port object, as getCompleteMessages and connectionOK do, so the command and
		// its reply are not mixed with their reads.
		synchronized (port) {
			if (!comReadWriter.send(port,cmd)) {
				this.log.error("端口" + port.getPortName() + "未打开。。");
				comReadWriter.xClosePort(port);
				return false;
			}
			pauseUnits(10);
			ComReadResult reult = comReadWriter.recv(port,5000);
			if(reult.code!=1) {
				log.error(port.getPortName() + "消息发送失败:" + reult.szValue);
				return false;
			}
		}
		getCompleteMessages(null, port, nb,"发送线程");
		return true;
	}

	/**
	 * ATE0 turns off command echo; this uses the static xSend and xRecv instead of the per-port
	 * reader, and the outcome is only logged.
	 */
	@Override
	public void commandNotEcho(SerialPort port) {
		if (!ComReadWriter.xSend(port, "ATE0\r")) {
			this.log.error("端口" + port.getPortName() + "未打开。。");
			return;
		}
		ComReadResult retCmd = ComReadWriter.xRecv(port, 5000);
		if (retCmd.code != 1) {
			log.error("关闭命令回显失败");
		}else {
			log.info("关闭命令回显成功");
		}
	}

	/**
	 * Subscribes to the topic named by this device's communication ID at the configured QoS;
	 * pending lines are drained only when the reply code is 1.
	 */
	@Override
	public boolean subSucessed(String device_portName) {	
		ComReadWriter comreadWriter = readWriterManager.getReadWriter(device_portName);
		SerialPort port = nbiotDeviceInfoGetter.getSerialPort(device_portName);
		NbIoTBean n = nbiotDeviceInfoGetter.findDeviceByPortID(device_portName);
		PropertiesConfiguration properties = JDSMSServer.getInstance().getProperties();
		int mqttqos=properties.getInt("settings.mqtt_qos",1);	
		String cmd="AT+MQSUB=0,\""+n.getCommunicationID()+"\","+mqttqos+"\r";
		if (!comreadWriter.send(port,cmd)) {
			this.log.error("端口" + port.getPortName() + "未打开。。");
			return false;
		}
		ComReadResult result = comreadWriter.recv(port, 5000);
		if(result.code!=1)
		{
			log.error(port.getPortName() + "消息订阅失败: " + result.szValue);
			return false;
		}else {
			getCompleteMessages(null, port, n,"订阅主题");
			return true;
		}
	}

	/**
	 * Sends MQDISCON=0 and then MQDISCON=1, each followed by a 3 s pause and a read whose result
	 * is ignored; it stops at the first send failure and leaves the connected flag unchanged.
	 */
	@Override
	public void disconnectMQTTServer(SerialPort port) {
		ComReadWriter comreadWriter = readWriterManager.getReadWriter(port.getPortName());	
		if (!comreadWriter.send(port, "AT+MQDISCON=0\r")) {
			 return;
		}
		pauseUnits(10);
		 comreadWriter.recv(port,5000);
		 if (!comreadWriter.send(port, "AT+MQDISCON=1\r")) {
			return;
		}
		pauseUnits(10);
		 comreadWriter.recv(port,5000);
	}

	@Override
	public boolean networkNormal(SerialPort port) {
		ComReadWriter comreadWriter = readWriterManager.getReadWriter(port.getPortName());
		if (!comreadWriter.send(port,"AT+CEREG?\r")) {
			this.log.error("端口" + port.getPortName() + "未打开。。");
			 return false;
		}
		ComReadResult result = comreadWriter.recv(port, 5000);
		if(result.code!=1)
		{
			 log.info("网络状态获取错误："+result.szValue);
			 return false;
		}
		//+CEREG: 0,1\r\n\r\nOK\r\n
		Pattern pattern = Pattern.compile("CEREG:[\\s]*0,1");
		Matcher matcher = pattern.matcher(result.szValue);
		if(matcher.find()) {
			log.info(port.getPortName()+"网络正常。。。");
			return true;
		}
		else {
			log.info("当前网络状态："+result.szValue);
			return false;
	   }
		
	}
	
	/**
	 * AT+RB reboots the modem; the reply is read for up to 10 s with ACT and ERROR passed as the
	 * strings xRecv watches for, and only code 1 counts as done.
	 */
	@Override
	public boolean initDevice(SerialPort port) {
		if (!ComReadWriter.xSend(port, "AT+RB\r")) {
			this.log.error("端口" + port.getPortName() + "未打开。。");
			return false;
		}
		ComReadResult result = ComReadWriter.xRecv(port,"ACT", "ERROR", 10000);
		if (result.code != 1) {
			 log.info("设备重启失败："+result.szValue);
			return false;
		}else {
			log.info("设备重启完成："+result.szValue);
			return true;
		}
	}
	
	/**
	 * "7B7D" becomes {0x7B, 0x7D}; an odd trailing character is dropped, values above 0x7F wrap,
	 * e.g. E4 becomes -28, and a non-hex pair throws NumberFormatException.
	 */
	public static byte[] hexString2Bytes(String hex) {
		if(hex == null) {return null;}
		byte[] ret = new byte[hex.length() / 2];
		for (int ix = 0; ix < ret.length; ++ix) {
			int ib = ix * 2;
			ret[ix] = Integer.decode("0x" + hex.substring(ib, ib+1)+hex.substring(ib+1, ib+1+1)).byteValue();
		}
		return ret;
	}
	
	private String decodeTrailingHex(String str) {
         String result="";
         String hexPart="";
         // Takes the run of letters and digits after the last comma and an optional quote, up to
         // the end of the string. With no match the result is "".
         Pattern pattern = Pattern.compile(",\"?[0-9a-zA-Z]*$");
         Matcher matcher = pattern.matcher(str);
         if(matcher.find()) {
        	  // Removing the comma and quotes leaves the bare hex, e.g. ,"7B7D becomes 7B7D, which
        	  // decodes to "{}".
        	  hexPart= matcher.group(0).replaceAll("[,\"]", "");        	
         }
         else {return result;}
		try {
			result = new String(hexString2Bytes(hexPart),"UTF-8");
		} catch (UnsupportedEncodingException e) {
			log.info("消息内容解析错误:"+e);
		}
		 return result;
	}
	
	/**
	 * Returns true when every notification chunk matches this device's pattern, including when
	 * there are none; the payload of each matching chunk is decoded and added to allmessag.
	 */
	private boolean parseMessages(String messages,NbIoTBean n,List<String> allmessag) {
		boolean complete=true;
		//+MQPUB:0,"f468031",7,0,0,0,14,"7B226D6F6465223A323030307D"
		String communicationID=n.getCommunicationID();	
		// The ID goes into the regex unescaped, and the ID and the hex payload may stand in quotes.
		// The last field is taken as the hex payload.
		Pattern nominal=Pattern.compile("\\+JINDIPUB2:\\s*[0-9],\"?"+communicationID+"\"?,[0-9]{1,2},[0-9]{1,2},[0-9]{1,2},[0-9]{1,4},\"?[0-9a-zA-Z]*");
		// mark every +MQPUB: so that each notification becomes its own chunk after the split
		messages =messages.replaceAll("\\+MQPUB:", "\\+JINDIPUB1:\\+JINDIPUB2:");
		// "x+MQPUB:a+MQPUB:b" splits into "x", "+JINDIPUB2:a" and "+JINDIPUB2:b"; only chunks
		// starting with the marker are parsed, so text before the first notification is skipped.
		String[] messagearry = messages.split("\\+JINDIPUB1:");
		for(String m1:messagearry) {
			 String result="";
			 int t=m1.indexOf("+JINDIPUB2:");
			 if(t==0) {
				 Matcher matcher = nominal.matcher(m1);
				 if(matcher.find()) {
					 result=decodeTrailingHex(matcher.group(0)); 
					 allmessag.add(result);
				 }else {complete=false;
				 }
			 }
		}
          return complete;
	}
	
	/**
	 * buf and methodname are not used; recvNoWait is called once, then getRecvLine is drained
	 * until null under the port lock, and payloads reach the message holder only after the lock is
	 * released.
	 */
	@Override
	public void getCompleteMessages(byte[] buf, SerialPort port,NbIoTBean n,String methodname) {	
		ComReadWriter comreadWriter = readWriterManager.getReadWriter(port.getPortName());	
		comreadWriter.recvNoWait(port);
		List<String> disturbance = new ArrayList<String>();
		synchronized (port){
			String recvmsg = "";
			while ((recvmsg = comreadWriter.getRecvLine()) != null) {
				// indexOf > 0 means a marker at the very start of a line is not counted. Any match
				// clears the connected flag of this port.
				if(recvmsg.indexOf("MQDISON:")>0||recvmsg.indexOf("MQDISCON:")>0||recvmsg.indexOf("disconnect")>0||recvmsg.indexOf("timeout")>0) {
					log.info("RECV: "+recvmsg);
					connectedPorts.put(port.getPortName(), false);
				}
				else {
					if(recvmsg.indexOf("MQPUB:")>0) {
						log.info("RECV: "+recvmsg);
					}
				}
				// Every line is parsed, disconnect lines too; the boolean result is ignored here.
				parseMessages(recvmsg,n,disturbance);
		    }				
		}
		for(int t = 0; t < disturbance.size(); ++t) {
			nbiotMessageHolder.updateMessageList(n,disturbance.get(t));
		}
	}

	/**
	 * Returns "99,99" unless a CSQ reply is read; a known device whose port is not connected is
	 * reopened at its baud rate and, on the success path, closed again afterwards.
	 */
	@Override
	public String getSignal(SerialPort device_reg_info) {
		String signal="99,99";
		boolean closed=false;
		NbIoTBean n = nbiotDeviceInfoGetter.findDeviceByPortID(device_reg_info.getPortName());
		if(n!=null) {
			if(!serialportConnected(device_reg_info)) {
			  Utils.closePort(device_reg_info);
			  if(!Utils.openPort(n.getBaudrate(),device_reg_info)) {	
				return signal;
				}
			  closed=true;
			}
			
		}
		if (!ComReadWriter.xSend(device_reg_info, "AT+CSQ\r")) {
			this.log.error("端口" + device_reg_info.getPortName() + "未打开。。");
				return signal;
		}
		ComReadResult result = ComReadWriter.xRecv(device_reg_info, 5000);
		if(result.code!=1) {
			return signal;
		}else {
			//+CSQ: 23,0\r\n\r\nOK
		     Pattern pattern = Pattern.compile("\\+CSQ:[\\s\\S]+[0-9]+,[0-9]+");
		     Matcher matcher = pattern.matcher(result.szValue);
		     if(matcher.find()) {
		    	 signal=matcher.group(0);
		     }	
		     // A reply such as "+CSQ: 23,0" loses its prefix through Utils.deletePrefix and is
		     // trimmed to "23,0".
		     signal=Utils.deletePrefix(signal,"+CSQ:").trim();
		     if(closed)
		     	Utils.closePort(device_reg_info);
			 return signal;
		}
	}

	/**
	 * Reopens the port in the same way as getSignal, then returns the first run of 10 or more
	 * uppercase letters, digits or commas in the AT+CGSN=1 reply, or "".
	 */
	@Override
	public String getSerialNumber(SerialPort device_reg_info) {
		String sn="";
		boolean closed = false;
		NbIoTBean n = nbiotDeviceInfoGetter.findDeviceByPortID(device_reg_info.getPortName());
		if(n!=null) {
			if(!serialportConnected(device_reg_info)) {
				Utils.closePort(device_reg_info);
				log.info("正在尝试打开端口:"+device_reg_info.getPortName());
				  if(!Utils.openPort(n.getBaudrate(),device_reg_info)) {
					return sn;
					}
				closed=true;
			}
			
		}
		if (!ComReadWriter.xSend(device_reg_info, "AT+CGSN=1\r")) {
			this.log.error("端口" + device_reg_info.getPortName() + "未打开。。");
				return sn;
		}
		ComReadResult result = ComReadWriter.xRecv(device_reg_info, 5000);
		if(result.code!=1) {
		return sn;
		}else {
		     Pattern pattern = Pattern.compile("[A-Z,0-9]{10,}");
		     Matcher matcher = pattern.matcher(result.szValue);
		     if(matcher.find()) {
		    	 sn=matcher.group(0);
		     }	
			 return sn;
		}
	}

	/**
	 * After a 300 ms pause, under the port lock, a device with using status "0" counts as fine and
	 * a port not flagged connected is disconnected and reported false; otherwise pending lines are
	 * drained and the flag is read again, because the drain may have cleared it.
	 */
	@Override
	public boolean connectionOK(String portname) {	
	   ComReadWriter readWriter = readWriterManager.getReadWriter(portname);
	   SerialPort port = nbiotDeviceInfoGetter.getSerialPort(portname);
	 	NbIoTBean n = nbiotDeviceInfoGetter.findDeviceByPortID(portname);
	 	pauseUnits(1);
	    synchronized (port) {
	    	if ("0".equals(n.getUsingStatus())){
			log.info("设备"+n.getGatewayID()+"已经关闭。。。");
			return true;
			}
			 if (!isPortConnected(port.getPortName())) {
			 disconnectMQTTServer(port);
			 return false;
		 }
		}
	    getCompleteMessages(null, port, n,"检测...");
	    return isPortConnected(port.getPortName());
	}

	/**
	 * Plain AT probe; true only when the reply code is 1.
	 */
	@Override
	public boolean isDeviceAT(SerialPort device_reg_info) {
		ComReadWriter readWriter = readWriterManager.getReadWriter(device_reg_info.getPortName());
		if (!readWriter.send(device_reg_info, "AT\r")) {
			this.log.error("端口" + device_reg_info.getPortName() + "未打开。。");
			return false;
		}
		ComReadResult retCmd = readWriter.recv(device_reg_info, 5000);
		if (retCmd.code!=1) {
			return false;
		} else {
			return true;
		}
	}
}
