/*
 * Sends and receives NbIoT short messages through a single shared modem object. sendMessage picks
 * a device port, splits the text into segments sized by encoding, and prefixes each segment with a
 * hex header (message ID, segment count, sequence, originator, date, coding type, body length). It
 * then pushes each segment to the device driver through sendWithRetry. readNbIoTMessages polls
 * each active device's serial port, or the holder's list for the virtual device, and queues the
 * received strings into NbIoTMessageHolder tagged with the gateway ID. getMessages later parses
 * stored rows back into segments, groups them by ID in five static maps, emits complete or
 * timed-out groups reassembled by assembleText, and then clears the maps.
 */
package cn.alvarex.otherModem.modem;

import cn.alvarex.InboundMessage;
import cn.alvarex.Message;
import cn.alvarex.OutboundMessage;
import cn.alvarex.TmpMsg;
import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.otherModem.bean.NbIoTBean;
import cn.alvarex.otherModem.common.Const;
import cn.alvarex.otherModem.common.Utils;
import cn.alvarex.otherModem.driver.ModemDriver;
import cn.alvarex.otherModem.driver.nbiotDriver.NbIoTDriver;
import cn.alvarex.otherModem.nbiot.NbIoTDeviceInfoGetter;
import cn.alvarex.otherModem.nbiot.NbIoTMessageHolder;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jssc.SerialPort;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.log4j.Logger;

public class NbIoTModem extends Modem{
	public static final Logger log = Logger.getRootLogger();
	public static NbIoTDeviceInfoGetter nbiotDeviceInfoGetter = NbIoTDeviceInfoGetter.getInstance();
	public static NbIoTMessageHolder nbiotMessageHolder = NbIoTMessageHolder.getInstance();
	/**
	 * Shared by every call, not per message: setSegmentLength overwrites it before each send.
	 * Encodings other than the three it handles keep whatever value the previous message left.
	 */
	private static int segmentLength = 80;
	
	/**
	 * These five maps are keyed by the combined ID (8-char message ID plus the next 8 chars, later
	 * used as originator). getMessages fills them during one call and empties them at its end
	 * through clearCaches.
	 */
	public static HashMap<String,String> messageIDReceiveDeviceIDMap = new HashMap<String,String>();
	public static HashMap<String,String> messageIDCodingTypeMap = new HashMap<String,String>();
	public static HashMap<String,String> messageIDOReceiveDateMap = new HashMap<String,String>();
	public static HashMap<String,String> messageIDExpectMessageNumMap = new HashMap<String,String>();
	/**
	 * A set per ID, so a segment body seen twice counts once toward the expected segment number.
	 */
	public static HashMap<String,HashSet<String>> messageIDSplitedMessagesMap = new HashMap<String,HashSet<String>>();
	
	/**
	 * The holder class is loaded on the first getInstance call, so the JVM creates the instance
	 * lazily and exactly once.
	 */
	private static class SingletonHolder {
		private static NbIoTModem instance = new NbIoTModem();

		static NbIoTModem get() {
			return SingletonHolder.instance;
		}
	}
	
	public static NbIoTModem getInstance() {
		return SingletonHolder.get();
	}

	private NbIoTModem() {
	}
	
	@Override
	public void sendMessage(OutboundMessage outboundMessage) {
		// 取得设备ID组合
		PropertiesConfiguration conf = JDSMSServer.getInstance().getProperties();
		String usingPortID = "";
		// In "sync" mode the port is chosen by the info getter's loop; in any other mode the port
		// already stored on the message is reused.
		String sendMode = conf.getString("settings.send_mode", "sync");
		if (sendMode.equalsIgnoreCase("sync")) {
			usingPortID = nbiotDeviceInfoGetter.getPortIDByLoop(outboundMessage);
		} else {
			usingPortID = outboundMessage.getUsingPortID();
		}
		NbIoTBean deviceBean = nbiotDeviceInfoGetter.findDeviceByPortID(usingPortID);
		if (deviceBean == null) {
			return;
		}
		
		if ("".equals(usingPortID)) {
			log.error("没有已经启用的NbIoT设备。");
			return;
		}
		
		// Stored back so later steps and callers see which port the message went through.
		outboundMessage.setUsingPortID(usingPortID);
		
		// 网关繁忙判断
		if (nbiotDeviceInfoGetter.checkStopNbIoT(usingPortID)) {
			return;
		}
		
		if (!nbiotDeviceInfoGetter.checkAuthorizeInfo(usingPortID, outboundMessage)) {
			return;
		}
		
		// Status "2" is the value this class sets when a port is disconnected or sends keep
		// failing, so such devices are skipped here.
		if ("2".equals(deviceBean.getUsingStatus())) {
			return;
		}
		
		outboundMessage.setGatewayId(deviceBean.getGatewayID());
		
		boolean isSuccess = true;
		String recipient = "";
		String originator = "";
		String text = "";
		
		
		
		// 发送流程分两种，一种是分多条短信发送，另一种是只发送一条短信(不分包)
		String originalText = outboundMessage.getText();
		
		text = originalText; 
		Date dispatchDate = outboundMessage.getDispatchDate();
		// A missing dispatch date falls back to now, so every header carries a date field.
		if (dispatchDate == null) {
			dispatchDate = new Date();
		}
		recipient = outboundMessage.getRecipient();
		String date = Const.DATEFORMAT.format(dispatchDate);
		// The formatted date is passed through complementStrWithZero with width 14, the same width
		// getMessages reads back as the received date.
		date = Utils.complementStrWithZero(date.trim(), 14);
		originator = nbiotDeviceInfoGetter.getOriginator(usingPortID);
		String encoding = nbiotMessageHolder.getCodingType(outboundMessage.getEncoding());
		// On this device type, coding "S" is rejected before any segment is sent, and the message
		// status is left unchanged.
		if ("Quectel_BC26".equals(deviceBean.getDeviceType())) {
			if ("S".equals(encoding)) {
				log.error("Quectel_BC26不支持直接发送中文!");
				return;
			}
		}
		
		int fullLength = text.length();
		setSegmentLength(outboundMessage.getEncoding());
		int length = 0;
		
		// Ceiling division for the segment count. For example, 200 UCS2 characters with
		// segmentLength 80 give 200/80 = 2 with remainder 40, so length = 3.
		if (fullLength % segmentLength == 0) {
			length = fullLength/segmentLength;
		} else {
			length = fullLength/segmentLength + 1;
		}
		// 取得信息的ID
		int id = outboundMessage.getMessageID();
		
		// A text exactly segmentLength long takes the single-segment branch, because the test is
		// strict. An empty text also goes there, with count and sequence both 1.
		if (fullLength > segmentLength) { // 长短信息发送
			int tmpLength = 0;
			int qs = 0;
			
			// tmpLength advances by segmentLength each pass. With 200 characters and 80 per
			// segment, the slices are 0-80, 80-160 and 160-200, with qs 1, 2 and 3.
			while (tmpLength < text.length()) { // 循环发送每一条信息
				qs++;
				String msg = "";
				String sms = buildSegmentHeader(id,length,qs);
				
				if ((tmpLength + segmentLength < fullLength)) {
					msg = text.substring(tmpLength, tmpLength + segmentLength);
				} else {
					msg = text.substring(tmpLength, text.length());
				}
				String mm = msg;
				// With coding "U", the body is turned into hex of its bytes, except on the three
				// device types listed, which get the raw text.
				if (!"SIM7020C".equals(deviceBean.getDeviceType()) && !"XYM110".equals(deviceBean.getDeviceType()) && !"Quectel_BC32-B8".equals(deviceBean.getDeviceType()) && "U".equals(encoding)) {
					byte[] bytes = Utils.getByteArray(msg);
					mm = Utils.byteArr2HexStr(bytes);
				}
				
				// The length field is the byte count of the body actually sent (the hex string, if
				// converted), rendered in hex with width 3.
				String header = sms + originator + date + encoding + Utils.complementStrWithZero(Integer.toHexString(Utils.getByteArray(mm).length),3);
				sms = header + mm;
				
				isSuccess = sendWithRetry(recipient, sms,deviceBean);
				// The first failed segment stops the loop, so later segments are not sent and the
				// message is marked FAILED below.
				if (!isSuccess) {
					break;
				}
				
				log.info("设备" + deviceBean.getGatewayID() + "信息【" + header + msg + "】发送成功！");
				tmpLength = tmpLength + segmentLength;
			}
		} else { // 短信息发送
			
			String header = buildSegmentHeader(id,1,1);
			if (!"SIM7020C".equals(deviceBean.getDeviceType()) && !"XYM110".equals(deviceBean.getDeviceType()) && !"Quectel_BC32-B8".equals(deviceBean.getDeviceType()) && "U".equals(encoding)) {
				byte[] bytes = Utils.getByteArray(text);
				text = Utils.byteArr2HexStr(bytes);
			}
			String sms = header + originator + date + encoding + Utils.complementStrWithZero(Integer.toHexString(Utils.getByteArray(text).length),3) + text;
			// 发送short信息
			isSuccess = sendWithRetry(recipient, sms,deviceBean);
			
			if (isSuccess) {
				log.info("设备" + deviceBean.getGatewayID() + "信息发送成功！ID：" + header + originator + date + encoding);
			}
		}
		
		// A message is SENT only if its single segment, or every one of its segments, succeeded;
		// only then is the port's available count updated.
		if (isSuccess) {
			outboundMessage.setMessageStatus(OutboundMessage.MessageStatuses.SENT);
			nbiotDeviceInfoGetter.updateAvaliableNum(usingPortID);
		} else {
			outboundMessage.setMessageStatus(OutboundMessage.MessageStatuses.FAILED);
		}
	}
	
	public void readNbIoTMessages() {
		List<NbIoTBean> deviceList = nbiotDeviceInfoGetter.getUsingNbIoTs();
		NbIoTBean bean = null;
		byte[] packetByte = null;
		for (int i = 0; i < deviceList.size(); i++) {
			bean = deviceList.get(i);
			// Status "0" and status "2" devices are skipped, as are ports that fail the
			// authorization check (which is called with a null message).
			if ("0".equals(bean.getUsingStatus())) {
				continue;
			}
			
			if (!nbiotDeviceInfoGetter.checkAuthorizeInfo(bean.getPortID(), null)) {
				continue;
			}
			
			if ("2".equals(bean.getUsingStatus())) {
				continue;
			}
			
			List<String> messageList = new ArrayList<String>();
			SerialPort serialPort = nbiotDeviceInfoGetter.getSerialPort(bean.getPortID());
			// The virtual device has no serial traffic; its messages are taken straight from the
			// holder's list and the list is then cleared.
			if ("JD-VITUAL-NBIOT-DEVICE".equals(bean.getDeviceType())) {
				if(nbiotMessageHolder.getMessageList(bean) != null && !nbiotMessageHolder.getMessageList(bean).isEmpty()) {
					messageList.addAll(nbiotMessageHolder.getMessageList(bean));
					nbiotMessageHolder.clearMessageList(bean);
				}
			} else {
				// After a disconnect, it waits 3 seconds and flags an in-use device with status
				// "2". Reading still goes on below for this pass.
				if (!NbIoTDriver.serialportConnected(serialPort)) {
					try {
						Thread.sleep(3 * 1000);
					} catch (InterruptedException e) {
						log.info("等待端口状态和设备状态同步时被打断...");
					}
					
					if ("1".equals(bean.getUsingStatus())) {
						log.error("设备连接异常，即将重启！【readNbIoTMessages】");
						bean.setUsingStatus("2");
					}
				}
				
				// Locking the port object serialises access with other code that synchronises on
				// the same SerialPort.
				synchronized (serialPort) {
					// These three device types get a null buffer, so their driver reads the port
					// itself; other types have their bytes read here first.
					if (bean.getDeviceType().equals("SIM7020C")) {
						NbIoTDriver.getNbIoTDriver(bean.getDeviceType()).getCompleteMessages(null, serialPort, bean, "收信线程");
					} else if (bean.getDeviceType().equals("XYM110")) {
						NbIoTDriver.getNbIoTDriver(bean.getDeviceType()).getCompleteMessages(null, serialPort, bean, "收信线程");
					} else if (bean.getDeviceType().equals("Quectel_BC32-B8")) {
						NbIoTDriver.getNbIoTDriver(bean.getDeviceType()).getCompleteMessages(null, serialPort, bean, "收信线程");
					} else {
						packetByte = null;
						packetByte = ModemDriver.getBytesResponse(serialPort,"UTF-8");

						// With no bytes read and nothing pending in the holder, this continue
						// skips to the next device, leaving the synchronized block.
						if ((packetByte == null || packetByte.length == 0)
								&& (nbiotMessageHolder.getMessageList(bean) == null
										|| nbiotMessageHolder.getMessageList(bean).isEmpty())) {
							log.info("设备" + bean.getGatewayID() + "没有收到信息。。。");
							continue;
						}

						NbIoTDriver.getNbIoTDriver(bean.getDeviceType()).getCompleteMessages(packetByte, serialPort,
								bean, "收信线程");
					}
					
					// Whatever the driver placed in the holder for this device is copied out and
					// cleared, so each string is queued only once.
					if(nbiotMessageHolder.getMessageList(bean) != null && !nbiotMessageHolder.getMessageList(bean).isEmpty()) {
						messageList.addAll(nbiotMessageHolder.getMessageList(bean));
						nbiotMessageHolder.clearMessageList(bean);
					}
				}
			}
			
			if (messageList.isEmpty()) {
				continue;
			}
			String address = "";
			String text = "";
			String extraInfo = "";
			
			for (int n = 0; n < messageList.size(); n++) {
				text = messageList.get(n);
				if (text == null || text.equals("")) {
					continue;
				}
				
				// Each text gets the gateway ID appended, passed through complementStrWithSpace
				// with width 15. This is the same width getMessages strips from the end of each
				// stored string as the device ID.
				extraInfo = Utils.complementStrWithSpace(bean.getGatewayID(),15);
				
				InboundMessage msg = new InboundMessage(new Date(), address, text + extraInfo, bean.getGatewayID());
				nbiotMessageHolder.addMessage(msg);
				log.info("设备" + bean.getGatewayID() + "收到信息【" + text + "】");
			}
		}
	}
	
	/**
	 * Maps the encoding to characters per segment: 320 for 7-bit and 8-bit, and 80 for UCS2.
	 */
	private void setSegmentLength(Message.MessageEncodings encoding) {
		switch (encoding) {
		case ENC7BIT:
			segmentLength = 320;
			break;
		case ENC8BIT:
			segmentLength = 320;
			break;
		case ENCUCS2:
			segmentLength = 80;
			break;
		default:
			break;
		}
	}
	
	/**
	 * Builds the 12-character prefix: the ID in hex at width 8, the total segment count in hex at
	 * width 2, and the sequence number in hex at width 2. For example, id 26, 3 segments, segment
	 * 1 gives hex "1a", "3" and "1" before widening.
	 */
	private String buildSegmentHeader(int id,int length,int q) {
		String idStr =  Utils.complementStrWithZero(Integer.toHexString(id),8);
		String lengthStr = Utils.complementStrWithZero(Integer.toHexString(length),2);
		String qStr = Utils.complementStrWithZero(Integer.toHexString(q),2);
		return idStr + lengthStr + qStr;
	}

	public List<InboundMessage> getMessages(List<TmpMsg> dataList) {
		List<InboundMessage> msgs = new ArrayList<InboundMessage>();
		
		if (dataList == null || dataList.isEmpty()) {
			return msgs;
		}
		
		for (int i = 0; i < dataList.size(); i++) {
			try {
				TmpMsg tmpmsg = dataList.get(i);
				// Only rows with memory index 0, memory location "NB" and ml 0 are processed; all
				// others are skipped.
				if(!(tmpmsg.getMemindex() == 0 && !Utils.isEmptyStr(tmpmsg.getMemlocation()) && "NB".equals(tmpmsg.getMemlocation()) && tmpmsg.getMl() == 0))
					continue;
				String tmpMessage = tmpmsg.getPdustring();
				String msgID = "";
				String expectNum = "";
				String protocol = "";
				String receivedDate = "";
				String receiveDeviceID = "";
				String codingType = "";
				String messageBody = "";
				try {
					// 设备的ID 15
					receiveDeviceID = tmpMessage.substring(tmpMessage.length() - 15,tmpMessage.length()).trim();
					String tmpMessage2 = tmpMessage.substring(0,tmpMessage.length() - 15);
					// 信息ID 8
					String msgID1 = tmpMessage2.substring(0,8);
					tmpMessage2 = tmpMessage2.substring(8);
					// 信息包数 2
					expectNum = tmpMessage2.substring(0,2);
					tmpMessage2 = tmpMessage2.substring(2);
					protocol = tmpMessage2.substring(0,2);
					tmpMessage2 = tmpMessage2.substring(2);
					msgID = msgID1 + tmpMessage2.substring(0,8);
					tmpMessage2 = tmpMessage2.substring(8);
					receivedDate = tmpMessage2.substring(0,14);
					tmpMessage2 = tmpMessage2.substring(14);
					codingType = tmpMessage2.substring(0,1);
					tmpMessage2 = tmpMessage2.substring(1);
					// The 3-char length field is dropped, and the 2-char sequence is kept in front
					// of the body because assembleText reads its slot from it.
					messageBody = protocol + tmpMessage2.substring(3);
				} catch (Exception e) {
					// A string too short for any field throws here; its temp row is deleted so it
					// is not parsed again.
					log.info("信息【" + tmpmsg.getPdustring() + "】格式异常..。",e);
					Utils.deleteTmpmsg(tmpmsg.getPdustring(),"NB");
					continue;
				}
				
				// 记录分包信息
				
				if (!messageIDReceiveDeviceIDMap.containsKey(msgID)) {
					messageIDReceiveDeviceIDMap.put(msgID, receiveDeviceID);
				}
				
				if (!messageIDCodingTypeMap.containsKey(msgID)) {
					messageIDCodingTypeMap.put(msgID, codingType);
				}
				
				if (!messageIDOReceiveDateMap.containsKey(msgID)) {
					messageIDOReceiveDateMap.put(msgID, receivedDate);
				}
				
				// 最多255条
				if (!messageIDExpectMessageNumMap.containsKey(msgID)) {
					messageIDExpectMessageNumMap.put(msgID, expectNum);
				}
				
				if (messageIDSplitedMessagesMap.containsKey(msgID)) {
					messageIDSplitedMessagesMap.get(msgID).add(messageBody);
				} else {
					HashSet<String> msgSet = new HashSet<String>();
					msgSet.add(messageBody);
					messageIDSplitedMessagesMap.put(msgID, msgSet);
				}
			}catch(Exception e) {
				log.info("临时表信息格式异常！",e);
			}
			
		}
		
		if (messageIDSplitedMessagesMap.isEmpty()) {
			return msgs;
		}
		
		Set<Map.Entry<String, HashSet<String>>> ms = messageIDSplitedMessagesMap.entrySet();
		Iterator<Map.Entry<String, HashSet<String>>> iterator =  ms.iterator();
		Map.Entry<String, HashSet<String>> entry = null;
		// The loop also stops once no expected counts are recorded.
		while(iterator.hasNext() && !messageIDExpectMessageNumMap.isEmpty()) {
			try{
				entry = iterator.next();
				String mid = entry.getKey();
				HashSet<String> value = entry.getValue();
				// The expected count is stored as 2 hex characters, so at most 255 segments.
				int expectNum = Integer.valueOf(messageIDExpectMessageNumMap.get(mid),16);
				
				InboundMessage inboundMessage = new InboundMessage(mid);
				inboundMessage.setError(false);
				
				// A group is complete when its set holds as many distinct bodies as expected;
				// otherwise it is emitted only once it is old enough.
				if (value.size() == expectNum) { // 信息收齐
					msgs.add(inboundMessage);
				} else {
					if (messageIDOReceiveDateMap.containsKey(mid)) {
						Date tmpDate2 = Const.DATEFORMAT.parse(messageIDOReceiveDateMap.get(mid));
						Date currentDate = new Date();
						int recvdiff = 5;
						try {
							recvdiff = Integer.parseInt(JDSMSServer.getInstance().getProperties().getString("settings.recvdiff", "5"));
						} catch (Exception e) {
							log.error("【settings.recvdiff】设定异常，使用默认值：5（小时）。");
						}
						// Integer division truncates: a group 5 hours 59 minutes old gives 5,
						// which is not greater than the default 5, so it waits for a later call.
						long hours = (currentDate.getTime() - tmpDate2.getTime()) / (1000 * 3600);
						if (hours > recvdiff) {
							// Timed-out groups are returned flagged as errors, with missing
							// segments filled in by assembleText.
							inboundMessage.setError(true);
							msgs.add(inboundMessage);
						}
					}
				}
			}catch(Exception e) {
				log.info("临时表信息分析异常！",e);
			}
		}
		
		for (InboundMessage im:msgs) {
			try {
				String mid = im.getMessageID();
				// The combined ID splits back into the 8-char message ID and the 8 chars used as
				// originator.
				String _mid = mid.substring(0, 8);
				String originator = mid.substring(8);
				HashSet<String> value = messageIDSplitedMessagesMap.get(mid);
				int expectNum = Integer.valueOf(messageIDExpectMessageNumMap.get(mid),16);
				// If assembling or parsing throws, the catch logs it, and the setters after the
				// failing one are not applied to that message.
				assembleText(value, im, expectNum);
				im.setGatewayId(messageIDReceiveDeviceIDMap.get(mid));
				im.setEncoding(NbIoTMessageHolder.getInstance().getCodingType(messageIDCodingTypeMap.get(mid)));
				im.setOriginator(originator);
				im.setDate(Const.DATEFORMAT.parse(messageIDOReceiveDateMap.get(mid)));
				im.setMessageID(_mid);
				log.info("inmsg: " + _mid + "-" + originator);
			}catch(Exception e) {
				log.info("临时表信息整合异常！",e);
			}
		}
		
		// All maps are emptied, including incomplete groups that are not yet timed out, so each
		// call groups only the rows passed in its dataList.
		clearCaches();
		return msgs;
	}
	
	// 组合完整短信
	private void assembleText(HashSet<String> value, InboundMessage im, int expectNum) {
		// Slots are indexed by sequence number minus 1; a sequence outside 1..expectNum throws out
		// to the caller.
		ArrayList<String> splitedMessages = Utils.getEmptyList(expectNum);
		String message = "";
		int index = 0;
		
		Iterator<String> iterator =  value.iterator();
		while(iterator.hasNext()) {
			message = iterator.next();
			// The first 2 characters are the hex sequence number. For example, "02abc" goes to
			// index 1 as "abc".
			index = Integer.valueOf(message.substring(0, 2),16) - 1;
			splitedMessages.set(index, message.substring(2));
		}
		
		StringBuffer smsbuffer = new StringBuffer();
		for (int i = 0; i < splitedMessages.size(); i ++) {
			// Each missing segment shows as "*****" in the joined text, keeping the segments that
			// were received in their order.
			if (Utils.isEmptyStr(splitedMessages.get(i))) {
				smsbuffer.append("*****");
			} else {
				smsbuffer.append(splitedMessages.get(i));
			}
		}
		
		im.setText(smsbuffer.toString());
	}
	
	private void clearCaches() {
		messageIDReceiveDeviceIDMap.clear();
		messageIDCodingTypeMap.clear();
		messageIDOReceiveDateMap.clear();
		messageIDExpectMessageNumMap.clear();
		messageIDSplitedMessagesMap.clear();
	}
	
	private boolean sendWithRetry(String recipient,String sms,NbIoTBean bean) {
		boolean success = false;
		PropertiesConfiguration conf = JDSMSServer.getInstance().getProperties();
		int retryCount = 1;
		int maxRetryCount = conf.getInt("settings.nbiot_resend_times", 5);
		int counter = 0;
		
		// The driver is called again after each failure. With the default of 5, there are at most
		// 5 attempts with 4 waits of 5 seconds between them, since the wait in seconds equals the
		// configured maximum.
		while(!(success = NbIoTDriver.getNbIoTDriver(bean.getDeviceType()).sendMessage(recipient, sms, bean))) {
			// The loop stops at once if the port is no longer in use, without counting the failure
			// or changing its status.
			if (!nbiotDeviceInfoGetter.isNbIoTUsing(bean.getPortID())) {
				log.info("设备" + bean.getGatewayID() + "状态为【" + bean.getUsingStatus() + "】，发送失败。。");
				success = false;
				break;
			}
				
			counter++;
			if (counter < maxRetryCount) {
				try {
					Thread.sleep(maxRetryCount * 1000);
				} catch (InterruptedException e) {
					log.error("等待发送信息被打断（1）。。");
				}
			} else {
				success = false;
				log.info("设备" + bean.getGatewayID() + "信息发送失败...");
				
				// Running out of retries moves an in-use device to status "2", which sendMessage
				// and readNbIoTMessages then skip.
				if ("1".equals(bean.getUsingStatus())) {
					log.error("设备连接异常，即将重启！【发送失败次数过多】");
					bean.setUsingStatus("2");
				}
				
				break;
			}
		}
	
		// 每次发送后等待设定的间隔
		int duration = conf.getInt("settings.nbiot_outbound_slip_interval", 2);
		
		try {
			Thread.sleep(duration * 1000);
		} catch (InterruptedException e) {
			log.error("等待发送信息被打断（2）。。");
		}
		return success;
	}

}
