/*
 * Builds AT command strings, sends them through the gateway's driver and interprets the replies.
 * load picks a handler per device by looking up a subclass named after the manufacturer and model,
 * and falls back to this generic class, so a subclass changes behaviour by overriding single
 * methods. Most commands follow one pattern: write the command ending in a carriage return, read
 * the reply with getResponse, then report isOk or parse the text. findMatchingTerminator tests a
 * reply against the terminators list, and storageLocations holds the message stores to use.
 */
package cn.alvarex.modem.athandler;

import cn.alvarex.GatewayException;
import cn.alvarex.InboundMessage;
import cn.alvarex.Service;
import cn.alvarex.TimeoutException;
import cn.alvarex.helper.AGatewayHelper;
import cn.alvarex.helper.Logger;
import cn.alvarex.modem.AModemDriver;
import cn.alvarex.modem.ModemGateway;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 通用 AT 指令处理 (3GPP TS 27.005 / 27.007)。各型号的差异由 ATHandler_厂商_型号 子类覆盖。
 */
public class ATHandler {

	/** +CMGR 头后面多余的换行 */
	protected static final Pattern delLineSeparatorAfterCMGR = Pattern.compile("(\\+CMGR:.*?)[\r|\n]{2,}");

	/**
	 * Captures the message reference number that follows +CMGS: in the reply to a sent message.
	 */
	private static final Pattern CMGS = Pattern.compile("\\+CMGS:\\s*(\\d+)");

	/**
	 * Captures only the first number after +CSQ:, the signal value, and ignores the bit error rate
	 * after the comma.
	 */
	private static final Pattern CSQ = Pattern.compile("\\+CSQ:\\s*(\\d+)");

	/** 应答结束符 (整段应答须完全匹配) */
	protected String[] terminators;

	private ModemGateway gateway;

	private String storageLocations;

	public ATHandler(ModemGateway gateway) {
		this.gateway = gateway;
		// The handler starts on the SIM store until setStorageLocations changes it.
		this.storageLocations = "SM";
		// Each pattern must match the whole reply. (?s) lets .* span line breaks, and the optional
		// (.*\s)? prefix means the code stands at the start or after whitespace. Index 3 accepts
		// any reply ending in the > prompt that AT+CMGS waits on. The array is protected, so
		// subclasses can replace it.
		terminators = new String[10];
		terminators[0] = "(?s)(.*\\s)?OK\\s*";
		terminators[1] = "(?s)(.*\\s)?ERROR\\s*";
		terminators[2] = "(?s)(.*\\s)?\\+CM[ES] ERROR:[^\r\n]*\\s*";
		terminators[3] = "(?s).*>\\s*";
		terminators[4] = "(?s)(.*\\s)?NO CARRIER\\s*";
		terminators[5] = "(?s)(.*\\s)?BUSY\\s*";
		terminators[6] = "(?s)(.*\\s)?NO DIALTONE\\s*";
		terminators[7] = "(?s)(.*\\s)?COMMAND NOT SUPPORT\\s*";
		terminators[8] = "(?s)(.*\\s)?TOO MANY PARAMETERS\\s*";
		terminators[9] = "(?s)(.*\\s)?\\^HCMGS[SF]:[^\r\n]*\\s*";
	}

	/**
	 * 按厂商和型号选处理类: ATHandler_厂商_型号 ('-' 换成 '_')，找不到时从右边按 '_' 逐段截短型号，
	 * 再试 ATHandler_厂商，最后用本类。
	 */
	public static ATHandler load(ModemGateway gateway, String manufacturer, String model) {
		String base = ATHandler.class.getName();
		if (manufacturer != null && manufacturer.trim().length() > 0) {
			String m = manufacturer.trim().replace('-', '_').replace(' ', '_');
			if (model != null && model.trim().length() > 0) {
				String mo = model.trim().replace('-', '_').replace(' ', '_');
				// For example, manufacturer "ABC" and model "X1-2 b" give the model X1_2_b, and
				// the suffixes tried are _ABC_X1_2_b, _ABC_X1_2 and _ABC_X1; the loop then stops
				// because X1 has no underscore, and _ABC is tried last.
				while (true) {
					ATHandler h = tryLoad(base + "_" + m + "_" + mo, gateway);
					if (h != null) {
						return h;
					}
					int pos = mo.lastIndexOf('_');
					// A position of 0 also ends the loop, so an empty model segment is never
					// tried.
					if (pos <= 0) {
						break;
					}
					mo = mo.substring(0, pos);
				}
			}
			ATHandler h = tryLoad(base + "_" + m, gateway);
			if (h != null) {
				return h;
			}
		}
		return new ATHandler(gateway);
	}

	/**
	 * The class must have a public constructor taking a ModemGateway and must be an ATHandler. A
	 * missing class is the normal case and stays silent; any other failure, including a failed
	 * cast, is logged and treated as not found. The debug line is written before construction, so
	 * it appears even when construction fails.
	 */
	private static ATHandler tryLoad(String className, ModemGateway gateway) {
		try {
			Constructor<?> ctor = Class.forName(className).getConstructor(ModemGateway.class);
			Logger.getInstance().logDebug("使用AT处理类: " + className, null, gateway.getGatewayId());
			return (ATHandler) ctor.newInstance(gateway);
		} catch (ClassNotFoundException e) {
			return null;
		} catch (Exception e) {
			Logger.getInstance().logError("加载AT处理类" + className + "失败", e, gateway.getGatewayId());
			return null;
		}
	}

	public ModemGateway getGateway() {
		return gateway;
	}

	public AModemDriver getModemDriver() {
		return gateway.getDriver();
	}

	/**
	 * 两个字母一个存储区，如 "SMME" 依次为 SM、ME。
	 */
	public void setStorageLocations(String loc) {
		storageLocations = loc;
	}

	public String getStorageLocations() {
		return storageLocations;
	}

	public void threadWait(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers can still see it; the wait ends early.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * 取消可能在等待的短信输入 (ESC)，复位模块并丢弃复位时的输出。
	 */
	public void reset() throws TimeoutException, GatewayException, IOException, InterruptedException {
		getModemDriver().write("\u001b");
		threadWait(Service.getInstance().getSettings().AT_WAIT);
		getModemDriver().write("ATZ\r");
		threadWait(Service.getInstance().getSettings().AT_WAIT_AFTER_RESET);
		getModemDriver().clearBuffer();
	}

	/**
	 * 关闭回显：各型号按行解析的应答里不能带回显的指令。
	 */
	public void echoOff() throws TimeoutException, GatewayException, IOException, InterruptedException {
		getModemDriver().write("ATE0\r");
		threadWait(Service.getInstance().getSettings().AT_WAIT);
		// The reply is read only to consume it; its content is not checked.
		getModemDriver().getResponse();
	}

	public void init() throws TimeoutException, GatewayException, IOException, InterruptedException {
		// 来电显示，来电号码经 +CLIP 上报
		getModemDriver().write("AT+CLIP=1\r");
		getModemDriver().getResponse();
	}

	/**
	 * 启动的最后一步：丢弃启动过程中剩下的输出。
	 */
	public void done() throws TimeoutException, GatewayException, IOException, InterruptedException {
		getModemDriver().clearBuffer();
	}

	public boolean isAlive() throws TimeoutException, GatewayException, IOException, InterruptedException {
		getModemDriver().write("AT\r");
		try {
			getModemDriver().getResponse();
		} catch (TimeoutException e) {
			// No answer in time is reported as not alive rather than thrown, while other errors
			// still propagate.
			return false;
		}
		return getModemDriver().isOk();
	}

	/**
	 * 保持连接，模块无应答时抛 TimeoutException。
	 */
	public void keepLinkOpen() throws TimeoutException, GatewayException, IOException, InterruptedException {
		getModemDriver().write("AT\r");
		getModemDriver().getResponse();
	}

	/**
	 * SIM 卡状态 (AT+CPIN?)。
	 */
	public String getSimStatus() throws TimeoutException, GatewayException, IOException, InterruptedException {
		getModemDriver().write("AT+CPIN?\r");
		return getModemDriver().getResponse();
	}

	public boolean enterPin(String pin) throws TimeoutException, GatewayException, IOException, InterruptedException {
		// The PIN is placed inside the quotes exactly as given.
		getModemDriver().write("AT+CPIN=\"" + pin + "\"\r");
		getModemDriver().getResponse();
		return getModemDriver().isOk();
	}

	public String readTextMode() throws GatewayException, TimeoutException, IOException, InterruptedException {
		getModemDriver().write("AT+CMGF?\r");
		// Waits AT_WAIT before reading so the whole mode reply has arrived.
		threadWait(Service.getInstance().getSettings().AT_WAIT);
		return getModemDriver().getResponse();
	}

	public boolean setPduProtocol() throws TimeoutException, GatewayException, IOException, InterruptedException {
		getModemDriver().write("AT+CMGF=0\r");
		getModemDriver().getResponse();
		return getModemDriver().isOk();
	}

	public boolean setTextProtocol() throws TimeoutException, GatewayException, IOException, InterruptedException {
		getModemDriver().write("AT+CMGF=1\r");
		getModemDriver().getResponse();
		return getModemDriver().isOk();
	}

	public boolean setSmscNumber(String smscNumber) throws TimeoutException, GatewayException, IOException, InterruptedException {
		getModemDriver().write("AT+CSCA=\"" + smscNumber + "\"\r");
		getModemDriver().getResponse();
		return getModemDriver().isOk();
	}

	/**
	 * 普通模块没有彩信提醒方式可设，什么也不发；需要时由子类覆盖。
	 */
	public void modifyMMSRemindWay() throws IOException, InterruptedException {
		Logger.getInstance().logDebug("彩信提醒方式不变", null, gateway.getGatewayId());
	}

	/**
	 * 检查信号，无信号时记警告；切换网络模式等由子类覆盖。
	 */
	public void checkMode() throws TimeoutException, GatewayException, IOException, InterruptedException {
		int csq = getCSQValue();
		// 99 is the unknown value, and getCSQValue also returns 99 when the reply has no +CSQ
		// field, so a failed query logs the same warning.
		if (csq >= 99) {
			Logger.getInstance().logWarn("无信号 (CSQ=" + csq + ")", null, gateway.getGatewayId());
		}
	}

	public String getCCID() throws TimeoutException, GatewayException, IOException, InterruptedException {
		getModemDriver().write("AT+CCID\r");
		return getModemDriver().getResponse();
	}

	/**
	 * 模块序列号 (AT+CGSN)，取不到时返回 "N/A"。
	 */
	public String getSerialNumber() throws TimeoutException, GatewayException, IOException, InterruptedException {
		getModemDriver().write("AT+CGSN\r");
		String response = getModemDriver().getResponse();
		// ERROR anywhere in the reply gives N/A without looking at the lines.
		if (response.indexOf("ERROR") == -1) {
			// 跳过回显的指令和 OK
			for (String line : response.split("[\r\n]+")) {
				// The echoed AT+CGSN keeps its + after the strip and fails the pattern, and OK is
				// excluded explicitly, so the first remaining alphanumeric line is the serial
				// number.
				line = line.replace("+CGSN:", "").replace("\"", "").trim();
				if (line.matches("[0-9A-Za-z]+") && !line.equals("OK")) {
					return line;
				}
			}
		}
		return "N/A";
	}

	public String getSerialNo() throws TimeoutException, GatewayException, IOException, InterruptedException {
		return getSerialNumber();
	}

	/**
	 * AT+CSQ 的原始应答，如 "+CSQ: 18,99 OK"。
	 */
	public String getSignalLevel() throws TimeoutException, GatewayException, IOException, InterruptedException {
		getModemDriver().write("AT+CSQ\r");
		return getModemDriver().getResponse();
	}

	/**
	 * 信号强度 0-31，未知为 99。
	 */
	public int getCSQValue() throws TimeoutException, GatewayException, IOException, InterruptedException {
		Matcher m = CSQ.matcher(getSignalLevel());
		if (m.find()) {
			return Integer.parseInt(m.group(1));
		}
		return 99;
	}

	public int findMatchingTerminator(String response) {
		for (int i = 0; i < terminators.length; i++) {
			// Patterns are tried in array order and the first full match wins, so a reply that
			// fits several patterns reports the lowest index; -1 means none matched.
			if (response.matches(terminators[i])) {
				return i;
			}
		}
		return -1;
	}

	public boolean switchStorageLocation(String location) throws TimeoutException, GatewayException, IOException, InterruptedException {
		// Selects the store for the commands that follow; the change outlasts this call.
		getModemDriver().write("AT+CPMS=\"" + location + "\"\r");
		getModemDriver().getResponse();
		return getModemDriver().isOk();
	}

	public String sendCustomATCommand(String command) throws GatewayException, TimeoutException, IOException, InterruptedException {
		// The command is sent exactly as given, so the caller must add the trailing \r.
		getModemDriver().write(command);
		return getModemDriver().getResponse();
	}

	/**
	 * AT+CMGL 列出当前存储区的短信。
	 */
	public String listMessages(InboundMessage.MessageClasses messageClass) throws TimeoutException, GatewayException, IOException, InterruptedException {
		// PDU mode uses the numeric status codes of TS 27.005 (0 unread, 1 read, 4 all) and text
		// mode uses the quoted names; any class other than UNREAD or READ lists everything.
		boolean pdu = (getGateway().getProtocol() == AGatewayHelper.Protocols.PDU);
		if (messageClass == InboundMessage.MessageClasses.UNREAD) {
			getModemDriver().write(pdu ? "AT+CMGL=0\r" : "AT+CMGL=\"REC UNREAD\"\r");
		} else if (messageClass == InboundMessage.MessageClasses.READ) {
			getModemDriver().write(pdu ? "AT+CMGL=1\r" : "AT+CMGL=\"REC READ\"\r");
		} else {
			getModemDriver().write(pdu ? "AT+CMGL=4\r" : "AT+CMGL=\"ALL\"\r");
		}
		threadWait(Service.getInstance().getSettings().AT_WAIT);
		return getModemDriver().getResponse();
	}

	/**
	 * 删除指定存储区中的短信，存储区为空时删当前存储区的。
	 */
	public boolean deleteMessage(int index, String memLocation) throws TimeoutException, GatewayException, IOException, InterruptedException {
		if (memLocation != null && memLocation.length() > 0) {
			// If the switch fails nothing is deleted; if it succeeds, later commands also use
			// memLocation.
			if (!switchStorageLocation(memLocation)) {
				return false;
			}
		}
		getModemDriver().write("AT+CMGD=" + index + "\r");
		getModemDriver().getResponse();
		return getModemDriver().isOk();
	}

	/**
	 * 文本需分几条发送：7位编码单条160字符，长短信每条153；其余按UCS2单条70，每条67。
	 */
	public int getTextSplitNum(String text) {
		// null counts as empty and gives 1 part.
		int len = (text == null ? 0 : text.length());
		boolean gsm = true;
		for (int i = 0; i < len; i++) {
			// One character above 0x7F is enough to switch to the UCS2 limits.
			if (text.charAt(i) > 0x7F) {
				gsm = false;
				break;
			}
		}
		int single = gsm ? 160 : 70;
		int part = gsm ? 153 : 67;
		// Ceiling division: 200 ASCII characters exceed 160 and give (200+152)/153 = 2 parts; 71
		// characters that include one Chinese character exceed 70 and give (71+66)/67 = 2.
		return (len <= single ? 1 : (len + part - 1) / part);
	}

	/**
	 * 发送一条短信，返回网络给出的参考号，失败返回 -1。PDU 模式: size 为 AT+CMGS 的长度 (不含短信中心)，
	 * pdu 为十六进制 PDU；文本模式: pdu 为 null，按 recipient 和 text 发送。
	 */
	public int sendMessage(int size, String pdu, String recipient, String text) throws TimeoutException, GatewayException, IOException, InterruptedException {
		// Waits AT_WAIT_CGMS before each send, in both modes.
		threadWait(Service.getInstance().getSettings().AT_WAIT_CGMS);
		if (pdu != null) {
			getModemDriver().write("AT+CMGS=" + size + "\r");
		} else {
			// A quote or carriage return would end the quoted number argument early, so such
			// recipients, and null, are refused before anything is written.
			if (recipient == null || recipient.indexOf('"') != -1 || recipient.indexOf('\r') != -1) {
				return -1;
			}
			getModemDriver().write("AT+CMGS=\"" + recipient + "\"\r");
		}
		String response = getModemDriver().getResponse();
		// Without the > prompt the body is never written and the send ends with -1.
		if (response.indexOf('>') == -1) {
			Logger.getInstance().logError("发送短信失败: " + response.trim(), null, gateway.getGatewayId());
			return -1;
		}
		// Ctrl-Z (0x1A) ends the message body and tells the modem to send it.
		getModemDriver().write((pdu != null ? pdu : text) + "\u001a");
		response = getModemDriver().getResponse();
		Matcher m = CMGS.matcher(response);
		// Returns the reference from +CMGS:; a reply without it, such as +CMS ERROR, gives -1.
		if (m.find()) {
			return Integer.parseInt(m.group(1));
		}
		Logger.getInstance().logError("发送短信失败: " + response.trim(), null, gateway.getGatewayId());
		return -1;
	}
}
