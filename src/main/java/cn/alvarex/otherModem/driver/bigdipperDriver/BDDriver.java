/*
 * Drives a serial device that exchanges text sentences framed as "$" + body + "*" + a
 * two-hex-digit XOR checksum, through one shared driver instance. Each command is written with
 * execAtCommand, then replies are polled with getBytesResponse and merged until a matching
 * sentence appears. Bytes read while waiting are passed to getCompleteMessages, which pulls out
 * $BDTXR sentences and files them per device in BDMessageHolder. readBigDipperMessages later
 * drains those lists and turns each sentence into an InboundMessage, and getMessages joins
 * multi-part messages from TmpMsg rows using static maps kept across calls. Every port operation
 * locks the SerialPort object itself.
 */
package cn.alvarex.otherModem.driver.bigdipperDriver;

import cn.alvarex.InboundMessage;
import cn.alvarex.Message.MessageEncodings;
import cn.alvarex.TmpMsg;
import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.otherModem.bean.BigDipperBean;
import cn.alvarex.otherModem.bigdipper.BDDeviceInfoGetter;
import cn.alvarex.otherModem.bigdipper.BDMessageHolder;
import cn.alvarex.otherModem.common.Utils;
import cn.alvarex.otherModem.driver.ModemDriver;
import cn.alvarex.otherModem.thread.WatchDog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jssc.SerialPort;
import jssc.SerialPortException;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.log4j.Logger;

/**
 * The five static maps share one key: the 8-character message ID followed by the 7-character
 * originator. getMessages fills and empties them together.
 */
public class BDDriver extends ModemDriver {
	public static BDDeviceInfoGetter bdDeviceInfoGetter = BDDeviceInfoGetter.getInstance();
	public static final Logger log = Logger.getRootLogger();
	
	/**
	 * Coding codes written into the fourth field of the CCTXA command. sendMessage picks one by
	 * comparing them with bdMessageHolder.getCodingType(encodings).
	 */
	public static final String ENCODING_IN_8BIT = "1";
	public static final String ENCODING_IN_UFT8 = "2";
	public static final String ENCODING_SIMPLE_CHINESE = "0";

	/**
	 * BD_MESSAGE_PREFIX_LENGTH is the length of the "A4" prefix that sendMessage adds to hex
	 * content. The suffix length 3 covers the "*" and the two checksum digits that close a
	 * sentence's last field.
	 */
	public static final int BD_MESSAGE_PREFIX_LENGTH = 2;
	public static final String BD_MESSAGE_PREFIX = "A4";
	public static final int BD_MESSAGE_SUFFIX_LENGTH = 3;

	/**
	 * Returned by getCardNumber when no $BDICI reply arrives within its polling rounds.
	 */
	public static final String DEFAULT_CARD_NUMBER = "0000000";

	/**
	 * SC messages have no header of their own, so collectMessages builds an ID from this prefix
	 * and the 7-digit sender.
	 */
	public static final String SC_MESSAGE_ID_PREFIX = "X";
	public static BDMessageHolder bdMessageHolder = BDMessageHolder.getInstance();

	public static HashMap<String, String> messageIDReceiveDeviceIDMap = new HashMap<String, String>();
	public static HashMap<String, String> messageIDCodingTypeMap = new HashMap<String, String>();
	public static HashMap<String, Date> messageIDOReceiveDateMap = new HashMap<String, Date>();
	public static HashMap<String, Integer> messageIDExpectMessageNumMap = new HashMap<String, Integer>();
	public static HashMap<String, HashSet<String>> messageIDSplitedMessagesMap = new HashMap<String, HashSet<String>>();
	
	private BDDriver() {
	};

	/**
	 * The nested holder class creates the single instance when it is first used.
	 */
	public static BDDriver getInstance() {
		return SingletonHolder.getInstance();
	}

	private static class SingletonHolder {
		private static BDDriver instance = new BDDriver();

		static BDDriver getInstance() {
			return instance;
		}
	}
	
	@Override
	public String getSignal(SerialPort serialPort) {
		String signal = "";
		boolean needClose = false;
		String cmd = "CCRMO,BSI,2,0";
		// The XOR checksum covers only the text between "$" and "*". The command is plain ASCII,
		// so the default getBytes gives the same bytes as GBK.
		String command = "$" + cmd + "*" + Utils.getXORCheckStr(cmd.getBytes()) + "\r\n";

		Pattern pattern = Pattern.compile("\\$BDBSI(,[0-9]{2}){2}(,[0-4]{1}){10}\\*[0-9A-F]{2}");

		BigDipperBean bdBean = bdDeviceInfoGetter.findDeviceByPortID(serialPort.getPortName());

		// The other methods that talk to this port lock the same object, so a command and its
		// reply are never interleaved with another command.
		synchronized (serialPort) {
			// A closed port is opened just for this query and closed again at the end through
			// needClose.
			if (!serialPort.isOpened()) {
				log.info("正在尝试打开端口:" + serialPort.getPortName());
				if (!Utils.openPort(bdBean.getBaudrate(), serialPort)) {
					return signal;
				} else {
					needClose = true;
				}
			}
			execAtCommand(bdBean, serialPort, command, "GBK");

			byte[] responsed = getBytesResponse(serialPort, "GBK");
			int count = 0;
			// Up to 15 rounds, 300 ms apart. Each round merges newly read bytes with the earlier
			// ones, so a reply split across reads can still match.
			do {
				String responsedStr = Utils.getString(responsed, "GBK");
				if (responsedStr.replace("\r", "").replace("\n", "").equals("ERROR")) {
					log.error("读信号异常！返回值：" + responsedStr);
					return "";
				}
				Matcher matcher = pattern.matcher(responsedStr.replace("\r", "").replace("\n", ""));
				if (matcher.find()) {
					signal = matcher.group(0);
					signal = signal.replaceFirst("\\$BDBSI(,[0-9]{2}){2},", "");
					signal = signal.replaceFirst("\\*[0-9A-F]{2}", "");
					break;
				} else {
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						log.error("等待发送信息命令的返回结果时被打断。。。");
					}
				}
				responsed = Utils.mergeByteArray(getBytesResponse(serialPort, "GBK"), responsed);
			} while (++count < 15);
			// The buffer may also hold incoming $BDTXR sentences that arrived alongside the reply.
			// Passing it on keeps them from being lost.
			getCompleteMessages(responsed,serialPort,"读取设备信号强度");
			if (bdBean != null) {
				bdBean.setSignal(signal);
			}
			if (needClose) {
				Utils.closePort(serialPort);
			}
		}
		return signal;
	}

	public String getCardNumber(SerialPort serialPort) {
		// Unlike getSignal, this assumes the port is already open.
		String cardNumber = DEFAULT_CARD_NUMBER;
		String cmd = "CCICA,0,0";
		String command = "$" + cmd + "*" + Utils.getXORCheckStr(cmd.getBytes()) + "\r\n";

		Pattern pattern = Pattern.compile("\\$BDICI(,[0-9]+){6},[EN]+{1},[0-9A-F\\*]+[\\s]*");
		BigDipperBean bdBean = bdDeviceInfoGetter.findDeviceByPortID(serialPort.getPortName());
		synchronized (serialPort) {
			execAtCommand(bdBean, serialPort, command, "GBK");

			byte[] responsed = getBytesResponse(serialPort, "GBK");
			int count = 0;
			do {
				String responsedStr = Utils.getString(responsed, "GBK");
				if (responsedStr.replace("\r", "").replace("\n", "").equals("ERROR")) {
					log.error("读卡号异常！返回值：" + responsedStr);
					return "";
				}
				Matcher matcher = pattern.matcher(responsedStr.replace("\r", "").replace("\n", ""));
				if (matcher.find()) {
					String card = matcher.group(0);
					// The match starts with "$BDICI", so the field after it is the card number.
					// For "$BDICI,1234567,0,0,5,60,0,N,0*3A" the result is "1234567".
					String[] parts = card.split(",");
					cardNumber = card;
					for (int i = 0; i < parts.length; i++) {
						if (!Utils.isEmptyStr(parts[i]) && "$BDICI".equals(parts[i])) {
							if (i + 1 < parts.length) {
								cardNumber = parts[i + 1];
								break;
							}
						}
					}
					break;
				} else {
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						log.error("等待发送信息命令的返回结果时被打断。。。");
					}
				}
				responsed = Utils.mergeByteArray(getBytesResponse(serialPort, "GBK"), responsed);
			} while (++count < 15);
			getCompleteMessages(responsed,serialPort,"读取卡号");
			return cardNumber;
		}
	}
	
	/**
	 * 获取完整的消息
	 * @param oldResponsed
	 * @param serialPort
	 * @param info
	 */
	public void getCompleteMessages(byte[] oldResponsed,SerialPort serialPort,String info){
		// Loops until collectMessages reports every $BDTXR sentence in the buffer as complete.
		// Between passes it sleeps 300 ms and reads more bytes, for at most 150 passes. After a
		// timeout, only the sentences found complete in the last pass are stored.
		BigDipperBean bdBean = bdDeviceInfoGetter.findDeviceByPortID(serialPort.getPortName());
		int count = 0;
		List<String> splitedString = new ArrayList<String>();
		while(!collectMessages(oldResponsed, bdBean, splitedString)){
			log.info("收到不完整信息："+"【"+info+"】"+Utils.getString(oldResponsed, "GBK"));
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
			}
			oldResponsed = Utils.mergeByteArray(getBytesResponse(serialPort,"GBK"), oldResponsed);
			if(++count >= 150){ // 45 seconds
				break;
			}
			// collectMessages appends to the list it is given and re-parses the whole buffer on
			// each pass. Without a fresh list, sentences from earlier passes would be stored
			// twice.
			splitedString = new ArrayList<String>();
		}
		for(int i=0;i<splitedString.size();i++){
			bdMessageHolder.updateMessageList(bdBean, splitedString.get(i));
		}
	}
	
	/**
	 * 将返回的消息放置字符串数组
	 * @param oldResponsed
	 * @param bdBean
	 * @param splitedString
	 * @return
	 */
	private boolean collectMessages(byte[] oldResponsed , BigDipperBean bdBean,List<String> splitedString){
		// Returns true when there is nothing to parse or every sentence is complete. Complete
		// sentences are added to splitedString, and any incomplete one makes the result false so
		// that the caller reads more bytes.
		boolean expectedMsg = true;
		List<String> splited = splitMessages(Utils.getString(oldResponsed, "GBK"), bdBean);
		if(splited ==  null || splited.size() == 0 ){
			return expectedMsg;
		}
		// Expected shape: "$BDTXR", three numeric fields, an empty field, the content, then "*XX".
		// After split(","), index 2 is the sender and index 3 is the coding type.
		String regex = "[\\s]*\\$BDTXR(,[0-9]+){3},,[\\S]+(\\*[0-9A-F]{2}[\\s]*)$";
		for(int i=0;i<splited.size();i++){
			String message = splited.get(i);
			if(message.matches(regex)){
				// message matches the $BDTXR format
				String codingTypeStr = "";
				try{
					codingTypeStr = message.split(",")[3];
				}catch(Exception e){
					log.info("信息格式不正确。"+message);
				}
				if(bdMessageHolder.getCodingType(codingTypeStr) == MessageEncodings.SC){
					StringBuffer sb = new StringBuffer(message);
					// Gives SC text the same 15-character header as other messages. For sender
					// "123" it inserts "X0000123" + "0101000" (one part of one, length "000")
					// before the content, which is the layout readBigDipperMessages parses.
					String id = SC_MESSAGE_ID_PREFIX+Utils.complementStrWithZero(message.split(",")[2], 7);
					sb.insert(message.lastIndexOf(",")+1, id+"0101000");
					splitedString.add(sb.toString());
				}else{
					String content = message.replaceFirst("[\\s]*\\$BDTXR(,[0-9]+){3},,", "") ;// 获取到正文

					if(Utils.isEmptyStr(content)){
						log.info(message+"未接收完(0)");
						expectedMsg = false;
						continue;
					}
					// Drops the "*XX" checksum. splitMessages joins lines without separators, so
					// no line break is left at the end.
					content = content.substring(0, content.length() - BD_MESSAGE_SUFFIX_LENGTH);
					if(bdMessageHolder.getCodingType(codingTypeStr) == MessageEncodings.ENCUCS2){
						content = content.substring(BD_MESSAGE_PREFIX_LENGTH);
					}
					// Every coding other than 7-bit and 8-bit carries hex text, which is turned
					// back into GBK. A hex string cut off mid-byte throws, and the sentence is
					// counted as incomplete.
					if(bdMessageHolder.getCodingType(codingTypeStr) != MessageEncodings.ENC7BIT && bdMessageHolder.getCodingType(codingTypeStr) != MessageEncodings.ENC8BIT){
						try{
							byte[] bytes = Utils.hexStr2ByteArr(content);
							content = Utils.getString(bytes, "GBK");
						}catch(Exception e){
							log.info(message+"未接收完(1)");
							expectedMsg = false;
							continue;
						}
					}
					int splitedCount = 0;
					if(content.length() <= 15){
						// the header takes the first 15 characters
						log.info(message+"未接收完(2)");
						expectedMsg = false;
						continue;
					}
					// Header layout: characters 0–7 are the ID, 8–9 the part total, 10–11 the part
					// number, and 12–14 the hex byte length of the payload. For example, "00A"
					// means the rest must be exactly 10 GBK bytes long.
					String strSplitedNum = content.substring(12, 15);
					try{
						splitedCount = Integer.valueOf(strSplitedNum,16);
					}catch(NumberFormatException e){
						log.info(message+"未接收完(4)");
						expectedMsg = false;
						continue;
					}
					// The payload is measured in GBK bytes, not characters, so each Chinese
					// character counts as 2 toward the declared length.
					byte[] bytes = Utils.getByteArray(content.substring(15), "GBK");
					int sent = bytes.length;
					if(splitedCount !=sent ){
						log.info(message+"未接收完(5)");
						expectedMsg = false;
						continue;
					}
					splitedString.add(message);
				}
			}else{
				log.info(message+"未接收完(6)");
				expectedMsg = false;
				continue;
			}
		}
		return expectedMsg;
	}

	/**
	 * 拆分所接收到的信息
	 * @param content
	 * @param bdBean
	 * @return
	 */
	private List<String> splitMessages(String content, BigDipperBean bdBean) {
		// Drops blank lines, ERROR, and whole-line FKI, BSI, ICI and CCICA replies. It then joins
		// the remaining lines without separators, so a sentence broken across reads is made whole
		// again, and splits the result at each "$BDTXR" tag.
		String total = "";
		String rn = "";
		StringReader reader = new StringReader(content);
		BufferedReader bufferedReader = new BufferedReader(reader);
		
		String fkInfoPattern = "\\$BDFKI,TXA,[NY]{1},[NY]{1},[0-9]{1},[0-9]{4}\\*[0-9A-F]{2}";  // $BDFKI,TXA,Y,
		String curSignalPattern = "\\$BDBSI(,[0-9]{2}){2}(,[0-4]{1}){10}\\*[0-9A-F]{2}";
		String cardNumberPattern = "\\$BDICI(,[0-9]+){6},[EN]+{1},[0-9A-F\\*]+[\\s]*";
		String cardNumberResponsedPattern = "\\$CCICA,[0-9A-F]+,[0-9A-F\\*]+[\\s]*";
		
		while (true) {

			rn = null;
			try {
				rn = bufferedReader.readLine();
			} catch (IOException e) {
				log.error("信息解析失败。。。",e);
			}
			if (rn == null) {
				break;
			} else if (rn.trim().equals("") || rn.replace("\r", "").replace("\n", "").equals("ERROR")||
					rn.replace("\r", "").replace("\n", "").matches(fkInfoPattern)||rn.replace("\r", "").replace("\n", "").matches(curSignalPattern)||
					rn.replace("\r", "").replace("\n", "").matches(cardNumberPattern)||rn.replace("\r", "").replace("\n", "").matches(cardNumberResponsedPattern)){
				continue;
			} else {	
				total+=rn;
			}
		}
		try {
			bufferedReader.close();
			reader.close();
		} catch (IOException e) {
			log.error("数据流关闭异常",e);
		}
		// Any text before the first tag is also given the prefix. It then usually fails the regex
		// in collectMessages and counts as incomplete.
		String[] splits = total.split("\\$BDTXR");
		List<String> decodedStrs = new ArrayList<String>();
		for (int i = 0; i < splits.length; i++) {
			if (splits[i] != null && splits[i].length() != 0) {
				decodedStrs.add("$BDTXR" + splits[i]);
			}
		}
		// String.split drops trailing empty strings, so a buffer ending in a bare tag would lose
		// it. Re-adding the tag makes collectMessages treat it as incomplete and keep waiting.
		if(total.endsWith("$BDTXR")){
			decodedStrs.add("$BDTXR");
		}
		return decodedStrs;
	}
	
	
	/**
	 * Refuses to send if the port is closed, the device is flagged as stopped, or its status is
	 * "2". It then waits getDiffTime() seconds, polls the signal until isSignalReady accepts it,
	 * sends CCTXA, and returns true only when a $BDFKI,TXA,Y reply arrives.
	 */
	public boolean sendMessage(String commPort, String number, String content, MessageEncodings encodings) {
		PropertiesConfiguration properties = JDSMSServer.getInstance().getProperties();
		BigDipperBean bdBean = bdDeviceInfoGetter.findDeviceByPortID(commPort);

		SerialPort serialPort = bdDeviceInfoGetter.getSerialPort(commPort);
		if (serialPort == null || !serialPort.isOpened()) {
			log.error("端口" + commPort + "未打开，请确认设备" + bdBean.getGatewayID() + "是否正常连接。。。");
			return false;
		}

		if (bdDeviceInfoGetter.checkStopBD(commPort)) {
			return false;
		}

		if ("2".equals(bdBean.getUsingStatus())) {
			return false;
		}
		long sleepTime = bdBean.getDiffTime();

		log.info("设备【" + bdBean.getGatewayID() + "】需要等待" + sleepTime + "秒后才能发送...");

		try {
			Thread.sleep(sleepTime * 1000);
		} catch (InterruptedException e) {
			log.error("发送前的等待被打断。。");
		}

		int count = 0;
		while (true) {
			// The check runs before each attempt, so there are 61 signal reads. Each failed read
			// sleeps settings.bd_wait_for_normal_signal_interval seconds (3 by default), roughly
			// three minutes in total.
			if (count > 60) {
				log.error("设备" + bdBean.getGatewayID() + "信号异常，发送失败。。。");
				return false;
			}

			String curSignal = getSignal(serialPort);
			if (isSignalReady(curSignal)) {
				break;
			} else {
				try {
					Thread.sleep(properties.getInt("settings.bd_wait_for_normal_signal_interval", 3) * 1000);
				} catch (InterruptedException e) {
					log.error("等待检测设备信号被打断。。。");
				}
			}
			count++;
		}

		boolean sendResult = false;

		String bdEncoding = bdMessageHolder.getCodingType(encodings);
		if (ENCODING_IN_UFT8.equals(bdEncoding)) {
			// send the GBK bytes as a prefixed hex string
			String hexStr = Utils.byteArr2HexStr(Utils.getByteArray(content, "GBK")).toUpperCase();
			content = BD_MESSAGE_PREFIX + hexStr;
		}
		if(ENCODING_SIMPLE_CHINESE.equals(bdEncoding)){
			// For coding "0", the first 15 characters of content are removed before sending.
			// Content shorter than 15 characters throws StringIndexOutOfBoundsException.
			content = content.substring(15, content.length());
		}
		String cmd = "CCTXA," + number + ",1," + bdEncoding + "," + content;

		// The checksum is taken over GBK bytes here because content may contain non-ASCII text.
		String XORCheckStr = Utils.getXORCheckStr(Utils.getByteArray(cmd, "GBK"));
		String command = "$" + cmd + "*" + XORCheckStr + "\r\n";

		synchronized (serialPort) {
			boolean executeResult = execAtCommand(bdBean, serialPort, command, "GBK");
			// The send time is recorded even when execAtCommand fails.
			bdBean.setLastSendTiming(new Date()); // 设置上次发送时间
			if (!executeResult) {
				log.error("设备" + bdBean.getGatewayID() + "发送信息【" + content + "】失败！");
				return false;
			}
			// The third field of $BDFKI,TXA tells success (Y) from refusal (N). If neither appears
			// within 15 polls, sendResult stays false.
			Pattern okPattern = Pattern.compile("\\$BDFKI,TXA,Y,[NY]{1},[0-1]{1},[0-9]{4}\\*[0-9A-F]{2}");
			Pattern failPattern = Pattern.compile("\\$BDFKI,TXA,N,[NY]{1},[0-1]{1},[0-9]{4}\\*[0-9A-F]{2}");
			byte[] responsed = getBytesResponse(serialPort, "GBK");
			count = 0;
			do {
				String responsedStr = Utils.getString(responsed, "GBK");
				if (responsedStr.replace("\r", "").replace("\n", "").equals("ERROR")) {
					log.error("设备" + bdBean.getGatewayID() + "发送信息【" + content + "】失败！" + "返回值：" + responsedStr);
					return false;
				}
				Matcher okMatcher = okPattern.matcher(responsedStr.replace("\r", "").replace("\n", ""));
				Matcher failMatcher = failPattern.matcher(responsedStr.replace("\r", "").replace("\n", ""));
				if (okMatcher.find()) {
					sendResult = true;
					log.info("设备" + bdBean.getGatewayID() + "发送信息【" + content + "】成功！");
					break;
				} else if (failMatcher.find()) {
					sendResult = false;
					break;
				} else {
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						log.error("等待发送信息命令的返回结果时被打断。。。");
					}
				}
				responsed = Utils.mergeByteArray(getBytesResponse(serialPort, "GBK"), responsed);
			} while (++count < 15);
			getCompleteMessages(responsed,serialPort,"发信线程");
		}
		return sendResult;
	}

	/**
	 * 判断信号是否可用
	 * @param signal
	 * @return
	 */
	private boolean isSignalReady(String signal) {
		// Ready when any beam value is 2, 3 or 4. "1,0,0,0,0,0,0,0,0,0" is not ready,
		// "0,2,0,0,0,0,0,0,0,0" is, and "" is not.
		if (signal.contains("2") || signal.contains("3") || signal.contains("4")) {
			return true;
		}
		return false;
	}

	@Override
	public boolean restartDevice(String commPort) {
		BigDipperBean bdBean = bdDeviceInfoGetter.findDeviceByPortID(commPort);
		if (bdBean == null) {
			log.error("端口" + commPort + "不存在！");
			return false;
		}
		SerialPort serialPort = bdDeviceInfoGetter.getSerialPort(commPort);
		if (serialPort == null) {
			log.error("端口" + commPort + "不存在！");
			return false;
		}
		boolean closeSucess = false;
		synchronized (serialPort) {
			// close serial port
			try {
				serialPort.closePort();
			} catch (SerialPortException e) {
				// A failed close is tolerated only if the port already reports itself closed.
				if (serialPort.isOpened()) {
					log.error("端口" + commPort + "关闭失败");
					return false;
				} else {
					log.info("端口" + commPort + "关闭成功");
				}
			}
			// open serial port
			try {
				serialPort.openPort();
				serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
				serialPort.setParams(bdBean.getBaudrate(), 8, 1, 0);
				bdBean.setUsingStatus("1");
				closeSucess = true;
			} catch (SerialPortException e) {
				// An exception from openPort or setParams still counts as success when the port
				// reports itself open.
				if (serialPort.isOpened()) {
					log.info("端口" + commPort + "打开成功");
					bdBean.setUsingStatus("1");
					closeSucess = true;
				} else {
					log.error("端口" + commPort + "打开失败，请确认设备是否正常连接:" + commPort);
					closeSucess = false;
				}
			}
		}
		return closeSucess;
	}

	@Override
	public boolean startDevice(String commPort) {
		BigDipperBean bdBean = bdDeviceInfoGetter.findDeviceByPortID(commPort);
		if (bdBean == null) {
			log.error("端口" + commPort + "不存在！");
			return false;
		}
		SerialPort serialPort = bdDeviceInfoGetter.getSerialPort(commPort);
		if (serialPort == null) {
			log.error("端口" + commPort + "不存在！");
			return false;
		}
		boolean closeSucess = false;
		synchronized (serialPort) {
			// open serial port
			try {
				serialPort.openPort();
				serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
				serialPort.setParams(bdBean.getBaudrate(), 8, 1, 0);
				bdBean.setUsingStatus("1");
				closeSucess = true;
			} catch (SerialPortException e) {
				if (serialPort.isOpened()) {
					log.info("端口" + commPort + "打开成功");
					bdBean.setUsingStatus("1");
					closeSucess = true;
				} else {
					log.error("端口" + commPort + "打开失败，请确认设备是否正常连接:" + commPort);
					closeSucess = false;
				}
			}
		}
		return closeSucess;
	}

	@Override
	public boolean stopDevice(String commPort) {
		BigDipperBean bdBean = bdDeviceInfoGetter.findDeviceByPortID(commPort);
		if (bdBean == null) {
			log.error("端口" + commPort + "不存在！");
			return false;
		}
		SerialPort serialPort = bdDeviceInfoGetter.getSerialPort(commPort);
		if (serialPort == null) {
			log.error("端口" + commPort + "不存在！");
			return false;
		}

		boolean closeSucess = false;
		synchronized (serialPort) {
			// close serial port
			try {
				serialPort.closePort();
				bdBean.setUsingStatus("0");
				closeSucess = true;
			} catch (SerialPortException e) {
				if (serialPort.isOpened()) {
					log.error("端口" + commPort + "关闭失败");
					closeSucess = false;
				} else {
					log.info("端口" + commPort + "关闭成功");
					closeSucess = true;
					bdBean.setUsingStatus("0");
				}
			}
		}
		return closeSucess;
	}
	
	/**
	 * 读取短信
	 */
	public void readBigDipperMessages(){
		
		List<BigDipperBean> lstBigDipperBeans = bdDeviceInfoGetter.getUsingBDs();
		boolean need = true;
		for (int i=0;i<lstBigDipperBeans.size();i++) {
			BigDipperBean bdBean = (BigDipperBean)lstBigDipperBeans.get(i);
			need = true;
			
			if("0".equals(bdBean.getUsingStatus())){
				// 表示设备已停用
				need = false;
			}
			if(need){
				boolean valid = bdDeviceInfoGetter.checkAuthorizeInfo(bdBean.getPortID(), null);
				if(!valid){
					// 授权失败
					need = false;
				}
			}
			if(need){
				if("2".equals(bdBean.getUsingStatus())){
					// 该设备正在重启
					need = false;
				}
			}
			
			if(!need){
				continue;
			}
			
			List<String> messages = new ArrayList<String>();
			SerialPort serialPort = bdDeviceInfoGetter.getSerialPort(bdBean.getPortID());
			
			// If the port still looks disconnected after 3 s and the device is active, it is
			// marked "2" and the WatchDog thread is interrupted to start a restart.
			if (!serialportConnected(serialPort)){
				
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					log.info("等待端口状态和设备状态同步时被打断...");
				}
				
				if("1".equals(bdBean.getUsingStatus())){
					log.error("设备连接异常，即将重启！【readBigDipperMessages】");
					bdBean.setUsingStatus("2");
					WatchDog.getInstance().interrupt();
				}
			}
			
			byte[] responses = null;
			synchronized (serialPort) {
				responses = getBytesResponse(serialPort,"GBK");
				// Skips only when no new bytes arrived and the holder has nothing stored from
				// earlier replies, such as those kept by getSignal or sendMessage.
				if((responses == null || responses.length==0)
						&& (bdMessageHolder.getMessageList(bdBean) == null || bdMessageHolder.getMessageList(bdBean).isEmpty())){
					log.info("设备"+bdBean.getGatewayID()+"没有收到信息。。。");
					continue;
				}
				getCompleteMessages(responses, serialPort,"收信线程");
				if (bdMessageHolder.getMessageList(bdBean) != null && !bdMessageHolder.getMessageList(bdBean).isEmpty()) {
					messages.addAll(bdMessageHolder.getMessageList(bdBean));
					bdMessageHolder.clearMessageList(bdBean);
				}
			}

			for (int j = 0; j < messages.size(); j++) {
				String originalTmpMsg = null;
				String gatewayId = "";
				String bdOriginator = "";
				String messageID = "";
				String codingType = "";
				String content = "";

				originalTmpMsg = messages.get(j);
				if(originalTmpMsg == null || originalTmpMsg.equals("")){
					continue;
				}
				
				log.info("设备" + bdBean.getGatewayID() + "收到信息:" + originalTmpMsg);
				try {
					// After split(","), index 2 is the sender, index 3 is the coding type and
					// index 5 is the content. Any parse failure drops the sentence in the catch
					// below.
					String[] splits = originalTmpMsg.split(",");
					bdOriginator = Utils.complementStrWithZero(splits[2], 7);
					codingType = Utils.complementStrWithZero(splits[3], 1);
					
					String msgContent = splits[5];
					
					if(bdMessageHolder.getCodingType(codingType) == MessageEncodings.ENCUCS2){
						msgContent = msgContent.substring(BD_MESSAGE_PREFIX_LENGTH);
					}
					String messageBody = msgContent.substring(0, msgContent.length() - BD_MESSAGE_SUFFIX_LENGTH);
					if(bdMessageHolder.getCodingType(codingType) == MessageEncodings.ENCUCS2){
						
						String msg = Utils.getString(Utils.hexStr2ByteArr(messageBody), "GBK");
						String statics =  msg.substring(0, 15);
						String payLoad = msg.substring(15);
						messageBody = statics + payLoad;
					}
					messageID = messageBody.substring(0, 8);
					messageBody = messageBody.substring(8);
					String totalStr = messageBody.substring(0, 2);
					messageBody = messageBody.substring(2);
					String partNoStr = messageBody.substring(0, 2);
					// rejects a part number that is not hex
					Integer.valueOf(partNoStr, 16);
					// skip the part number and the 3-character length
					content = messageBody.substring(2).substring(3);
					gatewayId = bdBean.getGatewayID();
					gatewayId = Utils.complementStrWithSpace(gatewayId, 15);
					if(bdMessageHolder.getCodingType(codingType) != MessageEncodings.SC){
						// Builds the layout that getMessages parses from TmpMsg.getPdustring(): ID
						// (8), total (2), part (2), originator (7), coding (1), payload, then the
						// gateway padded to 15.
						content = messageID + totalStr + partNoStr + bdOriginator + codingType + content + gatewayId;
					}
				} catch (Exception e) {
					log.info("信息【" + originalTmpMsg+ "】格式异常，丢弃...",e);
					continue;
				}
				InboundMessage message = new InboundMessage(new Date(), bdOriginator, content, bdBean.getGatewayID());
				// SC messages keep their bare payload and get a fixed message ID.
				if(bdMessageHolder.getCodingType(codingType) == MessageEncodings.SC){
					message.setMessageID("00000063"); 
				}
				message.setEncoding(bdMessageHolder.getCodingType(codingType));
				message.setText(content);
				message.setOriginator(bdOriginator);
				message.setGatewayId(bdBean.getGatewayID());
				
				bdMessageHolder.addMessage(message);
			}
		}
	}
	
	/**
	 * Takes TmpMsg rows with memindex 0, memlocation "BD" and ml 0, and groups their parts by ID
	 * plus originator. It returns messages whose parts are all present, and expired incomplete
	 * ones flagged as errors.
	 */
	public List<InboundMessage> getMessages(List<TmpMsg> tmpmsgs){
		List<InboundMessage> extractedMessages = new ArrayList<InboundMessage>();
		
		if(tmpmsgs == null || tmpmsgs.isEmpty()){
			return extractedMessages;
		}
		
		for(int i = 0 ; i<tmpmsgs.size() ; i++){
			TmpMsg tmpmsg = tmpmsgs.get(i);
			// get the messages that are in part
			if(tmpmsg.getMemindex() == 0 && !Utils.isEmptyStr(tmpmsg.getMemlocation()) && "BD".equals(tmpmsg.getMemlocation()) && tmpmsg.getMl() == 0){
				try{
					
					String pduString = tmpmsg.getPdustring();
					
					// Parsed from both ends. For "AB12CD34"+"02"+"01"+"0000123"+"2"+"hello"+"GW1"
					// padded to 15, this gives gateway "GW1", total 2, part "01", key
					// "AB12CD340000123", coding "2" and set entry "01hello".
					String gatewayId = pduString.substring(pduString.length() - 15).trim();
					pduString = pduString.substring(0, pduString.length() - 15);
					
					String largeMessageIDStr = pduString.substring(0, 8);
					pduString = pduString.substring(8);
					
					int totalPartatsM = Integer.valueOf(pduString.substring(0, 2),16);
					pduString = pduString.substring(2);
					
					String currentIndex = pduString.substring(0, 2);
					pduString = pduString.substring(2);
					
					String totalPartIDStr = pduString.substring(0, 7);
					pduString = pduString.substring(7);
					
					String codingType = pduString.substring(0, 1);
					String content = pduString.substring(1);
					
					String messageID = largeMessageIDStr + totalPartIDStr;
					String partNoContent = currentIndex + content;
					
					// Only the first value seen for each key is kept. The HashSet collapses
					// repeated copies of the same part.
					if(!messageIDReceiveDeviceIDMap.containsKey(messageID)){
						messageIDReceiveDeviceIDMap.put(messageID, gatewayId);
					}
					if(!messageIDCodingTypeMap.containsKey(messageID)){
						messageIDCodingTypeMap.put(messageID, codingType);
					}
					if(!messageIDOReceiveDateMap.containsKey(messageID)){
						messageIDOReceiveDateMap.put(messageID, new Date());
					}
					if(!messageIDExpectMessageNumMap.containsKey(messageID)){
						messageIDExpectMessageNumMap.put(messageID, totalPartatsM);
					}
					if(messageIDSplitedMessagesMap.containsKey(messageID)){
						messageIDSplitedMessagesMap.get(messageID).add(partNoContent);
					}else{
						HashSet<String> set = new HashSet<String>();
						set.add(partNoContent);
						messageIDSplitedMessagesMap.put(messageID, set);
					}
				}catch(Exception e){
					log.info("临时表信息格式异常："+tmpmsg.getPdustring(),e);
					// A row that cannot be parsed is deleted, so it is not read again.
					Utils.deleteTmpmsg(tmpmsg.getPdustring(), "BD");
				}
			}
		}
		if(messageIDSplitedMessagesMap.isEmpty()){
			return extractedMessages;
		}
		// Extract those messages which have been received complete or out time 
		Iterator<Map.Entry<String, HashSet<String>>> iterator = messageIDSplitedMessagesMap.entrySet().iterator();
		
		while(iterator.hasNext()&& !messageIDExpectMessageNumMap.isEmpty()){
			try {
				
				Map.Entry<String, HashSet<String>> entry = (Map.Entry<String, HashSet<String>>)iterator.next();
				String messageID = entry.getKey();
				HashSet<String> splitedStrings = entry.getValue();
				int splitedTotalNum = messageIDExpectMessageNumMap.get(messageID);
				InboundMessage msgin = new InboundMessage(messageID);
				msgin.setError(false);
				// An incomplete message is emitted with the error flag once more than
				// settings.recvdiff hours (default 5) have passed since its first part. The
				// integer division means 5 h 59 min counts as 5 and waits, while 6 h is emitted.
				if(splitedStrings.size() != splitedTotalNum){
					if(messageIDOReceiveDateMap.containsKey(messageID)){
						Date receiveDate = messageIDOReceiveDateMap.get(messageID);
						Date currentDate = new Date();
						long recvdiff = 5;
						try{
							recvdiff = Integer.parseInt(JDSMSServer.getInstance().getProperties().getString("settings.recvdiff", "5"));
						}catch(Exception e){
							log.error("【settings.recvdiff】设定异常，使用默认值：5（小时）。");
						}
						if((currentDate.getTime() - receiveDate.getTime())/(1000*60*60) > recvdiff){
							msgin.setError(true);
							extractedMessages.add(msgin);
						}
					}
				}else{
					extractedMessages.add(msgin);
				}
			} catch (Exception e) {
				log.info("临时表信息分析异常！",e);
			}
		}
		
		// Copy of the first-receipt dates taken before the maps are cleared. Each emitted
		// message's date is removed from it below.
		HashMap<String, Date> pendingDates = new HashMap<String, Date>(messageIDOReceiveDateMap);
		// Fill in text, gateway, encoding, originator, date and message ID
		Iterator<InboundMessage> msgs = extractedMessages.iterator();
		while(msgs.hasNext()){
			try {
				InboundMessage msgIn = msgs.next();
				String messageID = msgIn.getMessageID();
				pendingDates.remove(messageID);
				// Splits the 15-character key back into the 8-character ID and the 7-character
				// originator.
				String largeMessageID = messageID.substring(0, 8);
				String originator = messageID.substring(8);
				buildMessageText(messageIDSplitedMessagesMap.get(messageID), msgIn, messageIDExpectMessageNumMap.get(messageID));
				msgIn.setGatewayId(messageIDReceiveDeviceIDMap.get(messageID));
				msgIn.setEncoding(bdMessageHolder.getCodingType(messageIDCodingTypeMap.get(messageID)));
				msgIn.setOriginator(originator);
				msgIn.setDate(messageIDOReceiveDateMap.get(messageID));
				msgIn.setMessageID(largeMessageID);
			} catch (Exception e) {
				log.info("临时表信息整合异常！",e);
			}
		}
		
		// Every map is cleared, including messages still incomplete and not yet expired, but the
		// first receive dates of messages not emitted are kept. Their
		// parts are gathered again only from the tmpmsgs passed on a later call.
		clearTempMaps();
		messageIDOReceiveDateMap.putAll(pendingDates);
		return extractedMessages;
	}
	
	
	/**
	 * Places each "NN…" entry at index NN−1 in hex, so the HashSet order does not matter, and
	 * fills gaps with "*****". With a total of 3 and parts "01abc" and "03xyz" the text is
	 * "abc*****xyz". A part number above the total throws, and the caller logs it.
	 */
	private void buildMessageText(HashSet<String> splitedStrings, InboundMessage original, int splitedTotalNum){

		int realTotalNum = splitedTotalNum;
		List<String> container = Utils.getEmptyList(realTotalNum); 
		Iterator<String> iterator = splitedStrings.iterator();
		while(iterator.hasNext()){
			String msg = (String)iterator.next();
			container.set((Integer.valueOf(msg.substring(0, 2), 16)-1),msg.substring(2));
		}
		StringBuffer sb = new StringBuffer();
		for(int j=0;j<container.size();j++){
			if(Utils.isEmptyStr(container.get(j))){
				sb.append("*****");
			}else{
				sb.append(container.get(j));
			}
		}
		original.setText(sb.toString());
	}
	
	/**
	 * Empties all five maps together, so they always describe the same set of keys.
	 */
	private void clearTempMaps(){
		messageIDReceiveDeviceIDMap.clear();
		messageIDCodingTypeMap.clear();
		messageIDOReceiveDateMap.clear();
		messageIDExpectMessageNumMap.clear();
		messageIDSplitedMessagesMap.clear();
	}
	
	@Override
	public String getSerialNumber(SerialPort serialPort) {
		return "";
	}

	@Override
	public boolean connectionOK(String commPort) {
		SerialPort serialPort = bdDeviceInfoGetter.getSerialPort(commPort);
		// A negative used size from readPortInputBufferUsedSize is treated as a lost connection.
		if(ModemDriver.readPortInputBufferUsedSize(serialPort) < 0){
			return false;
		}
		return true;
	}
}
