/*
 * Runs one GSM or CDMA modem as a message gateway over a serial line or TCP. The constructor only
 * picks the driver and AT handler; startGateway opens the port, runs the init sequence and starts
 * a KeepAlive thread that reconnects when the modem stops answering. Every AT exchange holds the
 * driver's SYNCCommander lock, so reading, sending, deleting, keep-alive and restart never
 * interleave. readMessages walks every storage area, parses the listing, can park PDUs in a
 * per-SIM table, and joins multipart messages through mpParts. NewAuth authorization decides
 * whether reading and sending proceed, and counts down an allowance for unregistered devices.
 */
package cn.alvarex.modem;

import cn.ajwcc.pduUtils.gsm3040.Pdu;
import cn.ajwcc.pduUtils.gsm3040.PduGenerator;
import cn.ajwcc.pduUtils.gsm3040.PduParser;
import cn.ajwcc.pduUtils.gsm3040.PduUtils;
import cn.ajwcc.pduUtils.gsm3040.SmsDeliveryPdu;
import cn.ajwcc.pduUtils.gsm3040.SmsStatusReportPdu;
import cn.alvarex.AGateway;
import cn.alvarex.GatewayException;
import cn.alvarex.InboundBinaryMessage;
import cn.alvarex.InboundMessage;
import cn.alvarex.Message;
import cn.alvarex.OutboundBinaryMessage;
import cn.alvarex.OutboundMessage;
import cn.alvarex.StatusReportMessage;
import cn.alvarex.TimeoutException;
import cn.alvarex.TmpMsg;
import cn.alvarex.helper.AGatewayHelper;
import cn.alvarex.helper.Logger;
import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.jdsmsserver.web.DbHelper;
import cn.alvarex.jdsmsserver.web.DeviceInfoCache;
import cn.alvarex.jdsmsserver.web.NewAuth;
import cn.alvarex.jdsmsserver.web.SerialModemBean;
import cn.alvarex.modem.athandler.ATHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 串口或 TCP 连接的 GSM/CDMA 调制解调器网关。
 */
public class ModemGateway extends AGateway {

	public enum ModemTypes {
		SERIAL, IP
	}

	public enum IPProtocols {
		TEXT, BINARY
	}

	/** 保持连接的检查间隔 (毫秒) */
	private static final int KEEP_ALIVE_INTERVAL = 30000;

	/** 重启时两次尝试的间隔 (毫秒) */
	private static final int RESTART_INTERVAL = 10000;

	/**
	 * Captures the storage index from a PDU-mode header, e.g. "+CMGL: 3,1,,24" gives 3; the PDU
	 * itself is on the next line.
	 */
	private static final Pattern PDU_HEADER = Pattern.compile("^\\+CMGL:\\s*(\\d+)\\s*,.*");

	/**
	 * Groups are index, originator and the quoted timestamp; the status and the unquoted fourth
	 * field are skipped.
	 */
	private static final Pattern TEXT_HEADER = Pattern.compile("^\\+CMGL:\\s*(\\d+)\\s*,\"[^\"]*\",\"([^\"]*)\",[^,]*,\"([^\"]*)\".*");

	/**
	 * A CDMA header is a whole line ending in #index# and a carriage return; the metadata before
	 * it holds number and time.
	 */
	private static final Pattern CDMA_HEADER = Pattern.compile("(?m)^([^\r\n]*)#(\\d+)#\r");

	private static final Pattern CCID = Pattern.compile("[0-9A-Fa-f]{18,22}");

	/**
	 * Year, month, day, hour, minute and second, then two single digits; a last digit of 6 marks a
	 * UCS2 body.
	 */
	private static final Pattern CDMA_DATE = Pattern.compile("(\\d{4}),(\\d{2}),(\\d{2}),(\\d{2}),(\\d{2}),(\\d{2}),(\\d),(\\d)");

	/**
	 * Static, so one reference counter is shared by all gateways; it starts at a random value in
	 * 0..255.
	 */
	private static int mpRefNo = new Random().nextInt(256);

	private ModemTypes modemType;

	private String modemDevice;

	private int modemParms;

	private String simPin;

	private String customInitString;

	private String smscNumber;

	private IPProtocols ipProtocol = IPProtocols.BINARY;

	private AModemDriver driver;

	private ATHandler atHandler;

	private KeepAlive keepAlive;

	/** 设备序列号 (授权检查用) */
	private String serialNumber = "";

	/** 设备已授权 */
	private boolean validate;

	/** 尚未收齐的长短信分段 */
	private List<InboundMessage> mpParts = new ArrayList<InboundMessage>();

	/** 长短信各分段的存储区，与 mpMemIndex 中的位置一一对应 */
	private final Map<InboundMessage, List<String>> mpMemLocations = new WeakHashMap<InboundMessage, List<String>>();

	/**
	 * 只建驱动和 AT 处理类，不打开端口。串口时 parm 为波特率，IP 时 device 为地址、parm 为端口。
	 */
	public ModemGateway(ModemTypes myType, String id, String myModemDevice, int myModemParms, String myManufacturer, String myModel) {
		super(id);
		this.modemType = myType;
		this.modemDevice = myModemDevice;
		this.modemParms = myModemParms;
		if (myType == ModemTypes.IP) {
			driver = new IPModemDriver(this);
		} else {
			driver = new SerialModemDriver(this);
		}
		// ATHandler.load receives this gateway with manufacturer and model; the driver later asks
		// this handler to recognize response terminators.
		atHandler = ATHandler.load(this, myManufacturer, myModel);
	}

	public String getModemDevice() {
		return modemDevice;
	}

	public int getModemParms() {
		return modemParms;
	}

	public void setSimPin(String simPin) {
		this.simPin = simPin;
	}

	public void setCustomInitString(String customInitString) {
		this.customInitString = customInitString;
	}

	public void setSmscNumber(String smscNumber) {
		this.smscNumber = smscNumber;
	}

	/**
	 * 记下配置的协议；TCP 连接按原始字节收发，两种协议相同。
	 */
	public void setIpProtocol(IPProtocols ipProtocol) {
		this.ipProtocol = ipProtocol;
	}

	public AModemDriver getDriver() {
		return driver;
	}

	public ATHandler getATHandler() {
		return atHandler;
	}

	public ATHandler getAtHandler() {
		return atHandler;
	}

	@Override
	public void startGateway() throws TimeoutException, GatewayException, IOException, InterruptedException {
		Logger.getInstance().logInfo("正在启动网关...", null, getGatewayId());
		// Init runs under the command lock, so no other exchange can reach a half-configured
		// modem.
		synchronized (driver.getSYNCCommander()) {
			connectAndInit();
		}
		// Reached only if init succeeded, so a failed start leaves no KeepAlive thread.
		super.startGateway();
		keepAlive = new KeepAlive();
		keepAlive.start();
		Logger.getInstance().logInfo("网关已启动", null, getGatewayId());
	}

	/**
	 * 打开连接并初始化模块，失败时关闭连接。
	 */
	private void connectAndInit() throws TimeoutException, GatewayException, IOException, InterruptedException {
		// Fixed order: reset, echo off and init before the liveness probe, then SIM and PIN,
		// message mode, service centre, custom string and storage area.
		driver.connect();
		try {
			atHandler.reset();
			atHandler.echoOff();
			atHandler.init();
			if (!atHandler.isAlive()) {
				throw new GatewayException("模块无应答: " + getGatewayId());
			}
			String simStatus = atHandler.getSimStatus();
			// A PIN request fails the start when no PIN is configured, when it is empty, or when
			// the modem rejects it.
			if (simStatus.indexOf("SIM PIN") != -1) {
				if (simPin == null || simPin.length() == 0 || !atHandler.enterPin(simPin)) {
					throw new GatewayException("SIM卡PIN码错误或未设置: " + getGatewayId());
				}
			} else if (simStatus.indexOf("READY") == -1) {
				throw new GatewayException("SIM卡未就绪: " + simStatus.trim());
			}
			if (getProtocol() == AGatewayHelper.Protocols.TEXT) {
				if (!atHandler.setTextProtocol()) {
					throw new GatewayException("模块不支持文本模式: " + getGatewayId());
				}
			} else if (!atHandler.setPduProtocol()) {
				throw new GatewayException("模块不支持PDU模式: " + getGatewayId());
			}
			if (smscNumber != null && smscNumber.length() > 0 && !atHandler.setSmscNumber(smscNumber)) {
				Logger.getInstance().logWarn("设置短信中心号码失败: " + smscNumber, null, getGatewayId());
			}
			if (customInitString != null && customInitString.trim().length() > 0) {
				atHandler.sendCustomATCommand(customInitString.trim() + "\r");
			}
			String locations = atHandler.getStorageLocations();
			if (locations != null && locations.length() >= 2) {
				// Only the first two-character storage code is selected, e.g. "SMME" selects "SM";
				// readMessages later visits each code in turn.
				atHandler.switchStorageLocation(locations.substring(0, 2));
			}
			atHandler.modifyMMSRemindWay();
			atHandler.done();
		} catch (TimeoutException e) {
			// 启动时模块无应答按网关错误处理
			driver.disconnect();
			throw new GatewayException("模块无应答: " + e.getMessage(), e);
		} catch (GatewayException | IOException | InterruptedException e) {
			// Every failure closes the port before rethrowing, so the next start or restart begins
			// from a closed connection.
			driver.disconnect();
			throw e;
		}
	}

	@Override
	public void stopGateway() throws TimeoutException, GatewayException, IOException, InterruptedException {
		// KeepAlive is interrupted first so it cannot restart a port that is about to close; it is
		// not joined.
		if (keepAlive != null) {
			keepAlive.interrupt();
			keepAlive = null;
		}
		synchronized (driver.getSYNCCommander()) {
			// Taking the command lock waits for any exchange in progress to finish before the port
			// closes.
			driver.disconnect();
		}
		super.stopGateway();
		Logger.getInstance().logInfo("网关已停止", null, getGatewayId());
	}

	/**
	 * 启动成功后检查设备授权：已注册的设备不受限制；未注册的设备只能用完授权库中剩余的试用条数，没有授权记录的设备不能收发。
	 */
	public void judgeAuthorize() {
		try {
			// Tries the handler's serial number first and falls back to the IMEI when the answer
			// is null or contains ERROR or N/A; if both calls throw, the previous value, initially
			// empty, is kept.
			serialNumber = getSerialNumber();
			if (serialNumber == null || serialNumber.indexOf("ERROR") != -1 || serialNumber.indexOf("N/A") != -1) {
				serialNumber = getSerialNumber1();
			}
		} catch (Exception e) {
			Logger.getInstance().logError("读取设备序列号失败", e, getGatewayId());
		}
		validate = NewAuth.checkDeviceAuth(serialNumber);
		try {
			NewAuth.updateAuthorizeTemp();
		} catch (Exception e) {
			Logger.getInstance().logError("", e, getGatewayId());
		}
		if (validate) {
			Logger.getInstance().logInfo("设备授权有效", null, getGatewayId());
		} else {
			int result = NewAuth.getAvaliableNum(serialNumber);
			if (result >= 1) {
				Logger.getInstance().logInfo("设备未授权，还可收发" + result + "条短信", null, getGatewayId());
			} else {
				Logger.getInstance().logWarn("设备未授权，收发信息条数已达到最大限制数88条,已停止收发信息", null, getGatewayId());
			}
		}
		// The key must match how devices were cached: device:port for an IP modem, the device name
		// otherwise; a missing entry is ignored.
		SerialModemBean bean = DeviceInfoCache.getInstance().get(modemType == ModemTypes.IP ? modemDevice + ":" + modemParms : modemDevice);
		if (bean != null) {
			bean.setSerialnum(serialNumber);
			bean.setValidate(validate);
		}
	}

	/**
	 * 与 LoRa 相同的规则：已授权的设备放行；未授权的设备发送的短信加上注册提示，剩余条数不足1条时拒绝。
	 */
	private boolean checkAuthorizeInfo(OutboundMessage message) {
		// With a null message, as from readMessages, only the allowance is checked. With a
		// message, its text gains the prompt in place before the check, and sendMessage then
		// re-chooses the encoding. Any exception blocks the message.
		try {
			if (validate) {
				return true;
			}
			if (message != null) {
				message.setText("<请填写设备注册码>" + message.getText());
			}
			int result = NewAuth.getAvaliableNum(serialNumber);
			Logger.getInstance().logInfo("设备未授权，还可收发" + result + "条短信", null, getGatewayId());
			if (result >= 1) {
				return true;
			}
			Logger.getInstance().logWarn("设备未授权，收发信息条数已达到最大限制数88条,已停止收发信息", null, getGatewayId());
			return false;
		} catch (Exception e) {
			Logger.getInstance().logError("获取设备授权信息失败", e, getGatewayId());
			return false;
		}
	}

	/**
	 * 未授权设备每收发一条短信，剩余条数减1。
	 */
	private void countDown(int count) {
		// Reads the current allowance and writes it back reduced, e.g. 5 remaining and 3 messages
		// read leaves 2; authorized devices and a zero count skip the database.
		if (validate || count <= 0) {
			return;
		}
		try {
			NewAuth.updateAvaliableNum(serialNumber, NewAuth.getAvaliableNum(serialNumber) - count);
		} catch (Exception e) {
			Logger.getInstance().logError("更新设备可收发条数失败", e, getGatewayId());
		}
	}

	public String getSerialNumber() throws TimeoutException, GatewayException, IOException, InterruptedException {
		synchronized (driver.getSYNCCommander()) {
			return atHandler.getSerialNumber();
		}
	}

	/**
	 * 模块的 IMEI (AT+CGSN)，取不到时返回 "N/A"。
	 */
	public String getSerialNumber1() throws TimeoutException, GatewayException, IOException, InterruptedException {
		// Strips the echoed command, every OK and all whitespace, then keeps what follows the
		// first colon, e.g. "+CGSN: ABC123\n\nOK" becomes "ABC123"; with no colon indexOf is -1
		// and the whole string is kept.
		String content = sendCustomATCommand("AT+CGSN\r").replace("AT+CGSN\r", "");
		content = content.replaceAll("\\s+OK\\s*", "").replaceAll("\\s+", "");
		content = content.substring(content.indexOf(':') + 1);
		// An ERROR reply passes the letters-and-digits test, so it is ruled out separately.
		if (content.matches("[a-z0-9A-Z]+") && content.indexOf("ERROR") == -1) {
			return content;
		}
		return "N/A";
	}

	public String sendCustomATCommand(String atCommand) throws TimeoutException, GatewayException, IOException, InterruptedException {
		synchronized (driver.getSYNCCommander()) {
			return atHandler.sendCustomATCommand(atCommand);
		}
	}

	@Override
	public int readMessages(Collection<InboundMessage> msgList, InboundMessage.MessageClasses msgClass) throws TimeoutException, GatewayException, IOException, InterruptedException {
		// A gateway not in STARTED, e.g. during a restart, returns 0 without touching the modem.
		if (getStatus() != AGatewayHelper.GatewayStatuses.STARTED) {
			return 0;
		}
		// An unregistered device with no allowance left reads nothing, so its messages stay on the
		// modem.
		if (!checkAuthorizeInfo(null)) {
			return 0;
		}
		List<InboundMessage> read = new ArrayList<InboundMessage>();
		// Identity map, so two messages that compare equal still keep their own PDU strings.
		Map<InboundMessage, String> pdus = new IdentityHashMap<InboundMessage, String>();
		String ccid = null;
		synchronized (driver.getSYNCCommander()) {
			String locations = atHandler.getStorageLocations();
			// Walks the storage codes two characters at a time; a failed switch skips that area
			// while the others are still read.
			for (int i = 0; i + 2 <= locations.length(); i += 2) {
				String location = locations.substring(i, i + 2);
				if (!atHandler.switchStorageLocation(location)) {
					Logger.getInstance().logWarn("切换存储区" + location + "失败", null, getGatewayId());
					continue;
				}
				parseMessages(atHandler.listMessages(msgClass), location, read, pdus);
			}
			// The CCID is read only when PDUs were parsed and delete-after-processing is on; a
			// null ccid means no parking below.
			if (!pdus.isEmpty() && JDSMSServer.getInstance().getProperties() != null
					&& JDSMSServer.getInstance().getProperties().getString("settings.delete_after_processing", "no").equalsIgnoreCase("yes")) {
				Matcher m = CCID.matcher(atHandler.getCCID());
				ccid = (m.find() ? m.group() : "");
			}
		}
		DbHelper db = null;
		if (ccid != null) {
			try {
				// An empty CCID is handled like a database error: parking is skipped and messages
				// are joined directly.
				if (ccid.isEmpty()) {
					throw new GatewayException("读不到SIM卡CCID");
				}
				db = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(), "db1");
			} catch (Exception e) {
				Logger.getInstance().logError("无法使用临时短信表，短信读后不删除", e, getGatewayId());
			}
		}
		// Without a database only this read is joined; with one, parked parts from earlier reads
		// join too.
		List<InboundMessage> complete = (db == null ? joinParts(read) : parkAndJoin(db, ccid, read, pdus, msgList));
		for (InboundMessage msg : complete) {
			msgList.add(msg);
			incInboundMessageCount();
		}
		// Counts complete messages, so a three-part message costs one; parked messages handed back
		// inside parkAndJoin are not counted.
		countDown(complete.size());
		return complete.size();
	}

	/**
	 * 解析短信列表。三种格式：PDU 模式的 "+CMGL: 序号,..." 加一行 PDU；文本模式的 "+CMGL: 序号,状态,号码,,时间" 加正文；
	 * CDMA (MC323) 的 "元数据#序号#\r正文\r"。PDU 模式时 pdus 记下每条短信的 PDU 串。
	 */
	void parseMessages(String listing, String memLocation, List<InboundMessage> msgList, Map<InboundMessage, String> pdus) {
		// A CDMA-style listing is detected first and overrides the configured protocol.
		if (CDMA_HEADER.matcher(listing).find()) {
			parseCdmaMessages(listing, msgList);
		} else if (getProtocol() == AGatewayHelper.Protocols.PDU) {
			parsePduMessages(listing, memLocation, msgList, pdus);
		} else {
			parseTextMessages(listing, msgList);
		}
	}

	private void parsePduMessages(String listing, String memLocation, List<InboundMessage> msgList, Map<InboundMessage, String> pdus) {
		// 逐条 AT+CMGR 拼成的列表中，下一条的 "+CMGL:" 可能紧跟在上一条 PDU 后面
		String[] lines = listing.replace("+CMGL:", "\n+CMGL:").split("[\r\n]+");
		for (int i = 0; i < lines.length; i++) {
			Matcher m = PDU_HEADER.matcher(lines[i].trim());
			if (!m.matches()) {
				continue;
			}
			int index = Integer.parseInt(m.group(1));
			// The PDU is the line right after its header, and the extra i++ skips it; a header on
			// the last line gets an empty PDU, whose parse error is logged.
			String pduString = (i + 1 < lines.length ? lines[i + 1].trim() : "");
			i++;
			try {
				InboundMessage msg = parsePdu(pduString, index, memLocation);
				if (msg != null) {
					msgList.add(msg);
					pdus.put(msg, pduString);
				} else {
					Logger.getInstance().logDebug("跳过非接收短信, 位置" + memLocation + index, null, getGatewayId());
				}
			} catch (Exception e) {
				Logger.getInstance().logError("解析" + memLocation + index + "位置的短信出错: " + pduString, e, getGatewayId());
			}
		}
	}

	/**
	 * 由 PDU 串构造接收短信或状态报告，其他类型返回 null。
	 */
	private InboundMessage parsePdu(String pduString, int index, String memLocation) {
		Pdu pdu = new PduParser().parsePdu(pduString);
		if (pdu instanceof SmsStatusReportPdu) {
			return new StatusReportMessage((SmsStatusReportPdu) pdu, index, memLocation, getGatewayId());
		} else if (pdu instanceof SmsDeliveryPdu) {
			// Bits 2-3 of the data coding scheme give the alphabet; the 8-bit case becomes a
			// binary message, while GSM 7-bit and UCS2 stay text.
			if ((pdu.getDataCodingScheme() & 0x0C) == PduUtils.DCS_ENCODING_8BIT) {
				return new InboundBinaryMessage((SmsDeliveryPdu) pdu, index, memLocation, getGatewayId());
			}
			return new InboundMessage((SmsDeliveryPdu) pdu, index, memLocation, getGatewayId());
		}
		return null;
	}

	/**
	 * 处理后删除时：读到的 PDU 先按 SIM 卡 CCID 存入临时短信表 (ml 为 PDU 字节数)，标记为临时删除交回，由服务在模块上删除；
	 * 再由该卡的临时记录组成完整短信 (长短信可跨多次读取收齐) 返回，并删除这些记录，未收齐的分段留在表中。未能存入的短信照旧直接处理。
	 */
	private List<InboundMessage> parkAndJoin(DbHelper db, String ccid, List<InboundMessage> read, Map<InboundMessage, String> pdus,
			Collection<InboundMessage> msgList) throws GatewayException {
		List<InboundMessage> toJoin = new ArrayList<InboundMessage>();
		Map<InboundMessage, Integer> rowIds = new IdentityHashMap<InboundMessage, Integer>();
		try {
			List<TmpMsg> rows = db.getTmpMsg(true, ccid);
			for (InboundMessage msg : read) {
				// A PDU already stored with the same index and location is not inserted again, so
				// rereading messages not yet deleted from the modem adds no duplicates.
				if (pdus.containsKey(msg) && !isParked(rows, msg, pdus.get(msg))) {
					// Byte length is half the hex digits, e.g. 48 hex characters store 24.
					db.addTmpMsg(pdus.get(msg), msg.getMemIndex(), msg.getMemLocation(), pdus.get(msg).length() / 2, ccid);
				}
			}
			rows = db.getTmpMsg(true, ccid);
			for (InboundMessage msg : read) {
				if (pdus.containsKey(msg) && isParked(rows, msg, pdus.get(msg))) {
					// Parked messages go back only so they are deleted on the modem; their content
					// returns through the table rows below, so they are not joined from this list.
					msg.setTmpDeleteFlag(true);
					msgList.add(msg);
				} else {
					// Messages without a PDU, such as text-mode or CDMA ones, and any that failed
					// to park are joined directly.
					toJoin.add(msg);
				}
			}
			// Every row of this SIM is reparsed on each call; joinParts replaces an earlier copy
			// of the same part in mpParts, so leftover parts do not pile up.
			for (TmpMsg row : rows) {
				try {
					InboundMessage msg = parsePdu(row.getPdustring(), row.getMemindex(), row.getMemlocation());
					if (msg != null) {
						toJoin.add(msg);
						rowIds.put(msg, row.getId());
					}
				} catch (Exception e) {
					Logger.getInstance().logError("解析临时短信" + row.getId() + "出错: " + row.getPdustring(), e, getGatewayId());
				}
			}
			List<InboundMessage> complete = joinParts(toJoin);
			synchronized (mpParts) {
				for (Map.Entry<InboundMessage, Integer> e : rowIds.entrySet()) {
					// A row is deleted once its message was used, alone or inside a joined
					// message; rows of incomplete parts still in mpParts stay for a later read.
					if (!mpParts.contains(e.getKey())) {
						db.deleteTmpMsg(e.getValue());
					}
				}
			}
			return complete;
		} catch (Exception e) {
			// Any database or parse failure inside becomes a GatewayException, and the whole read
			// fails.
			throw new GatewayException("临时短信表出错: " + e.getMessage(), e);
		}
	}

	private boolean isParked(List<TmpMsg> rows, InboundMessage msg, String pduString) {
		for (TmpMsg row : rows) {
			if (pduString.equals(row.getPdustring()) && row.getMemindex() == msg.getMemIndex() && msg.getMemLocation().equals(row.getMemlocation())) {
				return true;
			}
		}
		return false;
	}

	private void parseTextMessages(String listing, List<InboundMessage> msgList) {
		String[] lines = listing.split("\r\n|\r|\n");
		SimpleDateFormat format = new SimpleDateFormat("yy/MM/dd,HH:mm:ss");
		InboundMessage current = null;
		StringBuilder text = new StringBuilder();
		for (String line : lines) {
			// A new header or the final OK closes the message being collected, so a body may span
			// several lines.
			if (line.startsWith("+CMGL:") || line.trim().equals("OK")) {
				if (current != null) {
					current.setText(text.toString().trim());
					msgList.add(current);
					current = null;
				}
				Matcher m = TEXT_HEADER.matcher(line);
				// A header that does not match leaves current null, so its body lines are dropped.
				if (m.matches()) {
					Date date;
					try {
						// 时间后面的时区以刻钟计，如 "+32" 为东八区
						String time = m.group(3);
						// Worked case: a time ending "10:00:00+32" is longer than 17 chars, so the
						// first 17 are read as UTC and 32 quarter hours, 8 hours, are subtracted,
						// giving 02:00 UTC.
						format.setTimeZone(time.length() > 17 ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault());
						date = format.parse(time.length() >= 17 ? time.substring(0, 17) : time);
						if (time.length() > 17) {
							date = new Date(date.getTime() - Integer.parseInt(time.substring(17).replace("+", "")) * 15 * 60 * 1000L);
						}
					} catch (ParseException | NumberFormatException e) {
						date = new Date();
					}
					current = new InboundMessage(date, m.group(2), "", getGatewayId());
					current.setMemIndex(Integer.parseInt(m.group(1)));
					text.setLength(0);
				}
			} else if (current != null) {
				text.append(line).append('\n');
			}
		}
		if (current != null) {
			current.setText(text.toString().trim());
			msgList.add(current);
		}
	}

	private void parseCdmaMessages(String listing, List<InboundMessage> msgList) {
		Matcher m = CDMA_HEADER.matcher(listing);
		List<int[]> bounds = new ArrayList<int[]>();
		while (m.find()) {
			// First collects every header span, then cuts each body from one header's end to the
			// next header's start.
			bounds.add(new int[] { m.start(), m.end() });
		}
		for (int i = 0; i < bounds.size(); i++) {
			// The last body ends at the final "OK\r"; if that lies before the body start, the body
			// runs to the end of the listing.
			int end = (i + 1 < bounds.size() ? bounds.get(i + 1)[0] : listing.lastIndexOf("OK\r"));
			if (end < bounds.get(i)[1]) {
				end = listing.length();
			}
			String header = listing.substring(bounds.get(i)[0], bounds.get(i)[1]);
			// Searching back from length minus 3 finds the '#' before the index: for "META#12#\r"
			// it is at 4, giving meta "META" and index 12.
			String meta = header.substring(0, header.lastIndexOf('#', header.length() - 3));
			int index = Integer.parseInt(header.substring(meta.length() + 1, header.length() - 2));
			String text = listing.substring(bounds.get(i)[1], end);
			if (text.endsWith("\r")) {
				text = text.substring(0, text.length() - 1);
			}
			// The originator is the text after the first colon up to the first comma, with quotes
			// removed.
			String originator = meta.substring(meta.indexOf(':') + 1);
			originator = (originator.indexOf(',') != -1 ? originator.substring(0, originator.indexOf(',')) : originator).replaceAll("\"", "").trim();
			Date date = new Date();
			boolean ucs2 = false;
			Matcher d = CDMA_DATE.matcher(meta);
			if (d.find()) {
				Calendar c = Calendar.getInstance();
				// Calendar months count from 0, hence the minus one.
				c.set(Integer.parseInt(d.group(1)), Integer.parseInt(d.group(2)) - 1, Integer.parseInt(d.group(3)), Integer.parseInt(d.group(4)), Integer.parseInt(d.group(5)), Integer.parseInt(d.group(6)));
				c.set(Calendar.MILLISECOND, 0);
				date = c.getTime();
				ucs2 = d.group(8).equals("6");
			}
			InboundMessage msg = new InboundMessage(date, originator, text.trim(), getGatewayId());
			msg.setMemIndex(index);
			msg.setCdmaFlag(true);
			if (ucs2) {
				msg.setEncoding(Message.MessageEncodings.ENCUCS2);
			}
			msgList.add(msg);
		}
	}

	/**
	 * 长短信：分段先留在 mpParts 中，收齐后按序号连成一条，mpMemIndex 记下各分段的存储位置。未收齐的分段留到下次读取。
	 */
	List<InboundMessage> joinParts(List<InboundMessage> read) {
		List<InboundMessage> result = new ArrayList<InboundMessage>();
		synchronized (mpParts) {
			for (InboundMessage msg : read) {
				// Non-inbound messages, such as status reports, and single-part messages pass
				// straight through.
				if (msg.getType() != Message.MessageTypes.INBOUND || msg.getMpMaxNo() <= 1) {
					result.add(msg);
					continue;
				}
				InboundMessage old = findPart(msg.getOriginator(), msg.getMpRefNo(), msg.getMpMaxNo(), msg.getMpSeqNo());
				// A part seen again, with the same originator, reference, total and sequence,
				// replaces the stored copy.
				if (old != null) {
					mpParts.remove(old);
				}
				mpParts.add(msg);
			}
			List<InboundMessage> done = new ArrayList<InboundMessage>();
			for (InboundMessage msg : mpParts) {
				// Assembly starts only from part 1 and needs every part 1..max; e.g. with max 3
				// and only parts 1 and 3 present, nothing is emitted and both wait.
				if (done.contains(msg) || msg.getMpSeqNo() != 1) {
					continue;
				}
				List<InboundMessage> parts = new ArrayList<InboundMessage>();
				for (int seq = 1; seq <= msg.getMpMaxNo(); seq++) {
					InboundMessage part = findPart(msg.getOriginator(), msg.getMpRefNo(), msg.getMpMaxNo(), seq);
					if (part == null) {
						parts = null;
						break;
					}
					parts.add(part);
				}
				if (parts == null) {
					continue;
				}
				StringBuilder text = new StringBuilder();
				StringBuilder memIndex = new StringBuilder();
				List<String> memLocations = new ArrayList<String>();
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				for (InboundMessage part : parts) {
					if (part.getText() != null) {
						text.append(part.getText());
					}
					if (part instanceof InboundBinaryMessage && ((InboundBinaryMessage) part).getDataBytes() != null) {
						byte[] b = ((InboundBinaryMessage) part).getDataBytes();
						data.write(b, 0, b.length);
					}
					memIndex.append(memIndex.length() > 0 ? "," : "").append(part.getMemIndex());
					memLocations.add(part.getMemLocation());
				}
				// Part 1 becomes the joined message: texts and binary bytes are concatenated in
				// sequence order, and its mpMemIndex lists every part's index, e.g. "3,4,7".
				msg.setText(text.toString());
				if (msg instanceof InboundBinaryMessage) {
					((InboundBinaryMessage) msg).setDataBytes(data.toByteArray());
				}
				msg.setMpMemIndex(memIndex.toString());
				synchronized (mpMemLocations) {
					// Locations are stored in the same order as the indexes, so deleteMessage can
					// pair them by position.
					mpMemLocations.put(msg, memLocations);
				}
				done.addAll(parts);
				result.add(msg);
			}
			mpParts.removeAll(done);
		}
		return result;
	}

	private InboundMessage findPart(String originator, int refNo, int maxNo, int seqNo) {
		for (InboundMessage part : mpParts) {
			if (part.getMpRefNo() == refNo && part.getMpMaxNo() == maxNo && part.getMpSeqNo() == seqNo
					&& (originator == null ? part.getOriginator() == null : originator.equals(part.getOriginator()))) {
				return part;
			}
		}
		return null;
	}

	/**
	 * 删除短信，长短信删除所有分段。
	 */
	@Override
	public boolean deleteMessage(InboundMessage msg) throws TimeoutException, GatewayException, IOException, InterruptedException {
		if (getStatus() != AGatewayHelper.GatewayStatuses.STARTED) {
			return false;
		}
		boolean ok = true;
		synchronized (driver.getSYNCCommander()) {
			// A joined message deletes every listed index; a missing location list or entry falls
			// back to the message's own location.
			if (msg.getMpMemIndex() != null && msg.getMpMemIndex().length() > 0) {
				List<String> locations;
				synchronized (mpMemLocations) {
					locations = mpMemLocations.get(msg);
				}
				String[] indexes = msg.getMpMemIndex().split(",");
				for (int i = 0; i < indexes.length; i++) {
					String location = (locations != null && i < locations.size() && locations.get(i) != null ? locations.get(i) : msg.getMemLocation());
					// The delete call comes before && ok, so it still runs for the remaining parts
					// after one fails; ok ends false if any failed.
					ok = atHandler.deleteMessage(Integer.parseInt(indexes[i].trim()), location) && ok;
				}
			} else {
				ok = atHandler.deleteMessage(msg.getMemIndex(), msg.getMemLocation());
			}
		}
		return ok;
	}

	/**
	 * PDU 模式按编码生成 SMS-SUBMIT (长短信分段)，逐段 AT+CMGS，参考号取自 +CMGS；文本模式 (含 CDMA) 交给 AT 处理类整条发送。
	 */
	@Override
	public boolean sendMessage(OutboundMessage msg) throws TimeoutException, GatewayException, IOException, InterruptedException {
		if (getStatus() != AGatewayHelper.GatewayStatuses.STARTED) {
			return false;
		}
		// An unregistered device with no allowance left fails the message without touching the
		// modem.
		if (!checkAuthorizeInfo(msg)) {
			msg.setMessageStatus(OutboundMessage.MessageStatuses.FAILED);
			msg.setFailureCause(OutboundMessage.FailureCauses.GATEWAY_FAILURE);
			return false;
		}
		int refNo = -1;
		synchronized (driver.getSYNCCommander()) {
			if (getProtocol() == AGatewayHelper.Protocols.PDU) {
				byte[] data = null;
				int dcs;
				if (msg instanceof OutboundBinaryMessage) {
					data = ((OutboundBinaryMessage) msg).getDataBytes();
					dcs = PduUtils.DCS_ENCODING_8BIT;
				} else {
					// 文本可能刚加了注册提示，重新选编码
					msg.setEncoding(msg.getEncoding());
					dcs = (msg.getEncoding() == Message.MessageEncodings.ENCUCS2 ? PduUtils.DCS_ENCODING_UCS2 : PduUtils.DCS_ENCODING_7BIT);
				}
				if (msg.getFlashSms()) {
					dcs |= PduUtils.DCS_MESSAGE_CLASS_FLASH;
				}
				// Every message takes a new concatenation reference, even one that fits in a
				// single part.
				List<String> pdus = PduGenerator.generateSubmitPdus(msg.getRecipient(), msg.getText(), data, dcs, msg.getStatusReport(),
						msg.getValidityPeriod(), msg.getSrcPort(), msg.getDstPort(), nextMpRefNo());
				for (String pdu : pdus) {
					// The length passed is the PDU's byte count, half its hex digits, less one
					// octet.
					refNo = atHandler.sendMessage(pdu.length() / 2 - 1, pdu, null, null);
					// Sending stops at the first failed part; on success refNo is the reference of
					// the last part sent.
					if (refNo < 0) {
						break;
					}
				}
			} else {
				Logger.getInstance().logDebug("短信分" + atHandler.getTextSplitNum(msg.getText()) + "条发送", null, getGatewayId());
				refNo = atHandler.sendMessage(0, null, msg.getRecipient(), msg.getText());
			}
		}
		if (refNo < 0) {
			msg.setMessageStatus(OutboundMessage.MessageStatuses.FAILED);
			msg.setFailureCause(OutboundMessage.FailureCauses.GATEWAY_FAILURE);
			Logger.getInstance().logError("短信发送失败: " + msg.getRecipient(), null, getGatewayId());
			return false;
		}
		msg.setRefNo(String.valueOf(refNo));
		msg.setDispatchDate(new Date());
		msg.setGatewayId(getGatewayId());
		msg.setMessageStatus(OutboundMessage.MessageStatuses.SENT);
		msg.setFailureCause(OutboundMessage.FailureCauses.NO_ERROR);
		incOutboundMessageCount();
		countDown(1);
		return true;
	}

	/**
	 * Synchronized on the class because the counter is shared; it wraps, e.g. 255 becomes 0.
	 */
	private static synchronized int nextMpRefNo() {
		mpRefNo = (mpRefNo + 1) % 256;
		return mpRefNo;
	}

	/**
	 * 定时保持连接并检查网络模式；模块无应答或连接断开时重启，直到成功或网关停止。
	 */
	private class KeepAlive extends Thread {

		KeepAlive() {
			super("KeepAlive-" + getGatewayId());
			setDaemon(true);
		}

		@Override
		public void run() {
			// Every 30 s while STARTED, it pokes the modem under the command lock; any failure
			// other than interruption triggers restart, and a failed restart ends the thread.
			while (!isInterrupted()) {
				try {
					Thread.sleep(KEEP_ALIVE_INTERVAL);
					// Checks are skipped while not STARTED; restart runs inside this thread, so it
					// never overlaps a check.
					if (getStatus() != AGatewayHelper.GatewayStatuses.STARTED) {
						continue;
					}
					synchronized (driver.getSYNCCommander()) {
						if (!driver.isConnected()) {
							throw new GatewayException("连接已断开");
						}
						atHandler.keepLinkOpen();
						atHandler.checkMode();
					}
				} catch (InterruptedException e) {
					break;
				} catch (Exception e) {
					Logger.getInstance().logError("模块无应答，重启网关", e, getGatewayId());
					if (!restart()) {
						break;
					}
				}
			}
		}

		private boolean restart() {
			// RESTART status makes readMessages, deleteMessage and sendMessage return at once
			// until init succeeds.
			setStatus(AGatewayHelper.GatewayStatuses.RESTART);
			incRestartCount();
			// Retries disconnect, a 10 s pause and full init until one succeeds or the thread is
			// interrupted; the lock is released during the pause, so other callers are not stuck.
			while (!isInterrupted()) {
				try {
					synchronized (driver.getSYNCCommander()) {
						driver.disconnect();
					}
					Thread.sleep(RESTART_INTERVAL);
					synchronized (driver.getSYNCCommander()) {
						connectAndInit();
					}
					setStatus(AGatewayHelper.GatewayStatuses.STARTED);
					Logger.getInstance().logInfo("网关已重启", null, getGatewayId());
					return true;
				} catch (InterruptedException e) {
					// Interruption, as from stopGateway, ends both restart and the keep-alive
					// loop.
					return false;
				} catch (Exception e) {
					Logger.getInstance().logError("重启网关失败", e, getGatewayId());
				}
			}
			return false;
		}
	}
}
