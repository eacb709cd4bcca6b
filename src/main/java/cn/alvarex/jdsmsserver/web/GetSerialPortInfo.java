/*
 * Probes a cellular modem on a serial port with AT commands and records what it finds in the
 * inherited serialmodem bean: baud rate, AT reply, signal, manufacturer, model, serial number and
 * SIM card id. main gets a Properties object from a loopback TCP peer, runs handler(), and sends
 * the filled bean back over the same socket. handler opens the port first, then for each baud rate
 * tried it calls init, testOK, getSignal and getManufacturer, and then picks model, serial and
 * card queries by manufacturer and model. Every query writes to and reads from the one shared
 * serialPort, so the calls must run one after another and only after open() and init().
 */
package cn.alvarex.jdsmsserver.web;

import cn.alvarex.Service;
import cn.alvarex.helper.AGatewayHelper;
import cn.alvarex.helper.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Properties;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jssc.SerialPort;
import jssc.SerialPortException;

import org.apache.commons.io.IOUtils;

public class GetSerialPortInfo extends GetPortInfo {
	/**
	 * Stays null until open(); handler closes it once the baud-rate loop ends, if it is still
	 * open.
	 */
	protected SerialPort serialPort = null;

	private InputStream inputStream = null;

	private OutputStream outputStream = null;

	/**
	 * Supplies the port name and an optional fixed baud rate; the other keys below act only as
	 * switches.
	 */
	protected Properties options = null;

	// 设置波特率 注意顺序 默认用115200
	// 自动识别的时候 只自动识别两种波特率 按上面顺序依次尝试
	public static int[] botelvs = { 115200, 9600 };
	public static final String PORT_NAME = "portname";
	public static final String BAUDRATE = "baudrate";
	public static final String AT = "at";
	/**
	 * For this key and the four after it, any value at all makes the matching query return without
	 * sending a command; the value is never read, so the bean field stays unset.
	 */
	public static final String NOCSQ = "csq";
	public static final String NOCCID = "ccid";
	public static final String NOVERSION = "version";
	public static final String NOMODEL = "model";
	public static final String NOSERIALNUMBER = "serialnumber";
	public static final String NOMANUFACTURER = "manufacturer";
	public static final String CFUN = "cfun";
	/**
	 * Loopback TCP port that main connects to, with a 10 second connect timeout.
	 */
	public static final int SERVER_PORT = 8092;
	
	public GetSerialPortInfo(Properties options) {
		this.options = options;
		// The port name falls back to "" when the option is absent, so open() then fails and
		// handler marks the bean FAILURE.
		serialmodem = new SerialModemBean(
			options.getProperty(PORT_NAME, ""),
			null
		);
	}
	
	/**
	 * Must run before init and every AT call; an exception here makes handler set FAILURE and
	 * return without trying any baud rate.
	 */
	protected void open() throws Exception {
		serialPort = new SerialPort(serialmodem.getPort());
		// open port
		serialPort.openPort();
		serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
	}

	/** 初始化端口 */
	protected void init(int bitrate) throws Exception {
		// 设置参数
		serialPort.setParams(
			bitrate, 
			SerialPort.DATABITS_8,
			SerialPort.STOPBITS_1, 
			SerialPort.PARITY_NONE
		);
		// Recorded before testOK runs, so the bean keeps the last rate tried even when that rate
		// then fails.
		this.serialmodem.setBaudrate(bitrate);
	}

	// 发送AT
	protected void testOK() throws Exception {
		/* 测试指令 避免锁端口也需要一定的时间延迟 */
		serialPort.writeString("AT\r");
		// The first exchange only checks that something answers: after AT_WAIT it polls every 200
		// ms, for at most 15 rounds (about 3 s), and throws if the input buffer is still empty.
		Thread.sleep(Service.getInstance().getSettings().AT_WAIT);
		int count = 0;// 检测超时设置
		// 读值
		while (serialPort.getInputBufferBytesCount() <= 0) {
			Thread.sleep(200l);
			if (++count == 15)
				break;
		}
		// 超时没有回值
		if (count >= 15 && serialPort.getInputBufferBytesCount() <= 0) {
			Logger.getInstance().logError(
				"\u8d85\u8fc73s\u53d1\u9001at\u6307\u4ee4\u6ca1\u6709\u5f97\u5230\u8fd4\u56de\u6570\u636e", 
				null, 
				null
			);
			throw new Exception();
		}// end if
		// 丢弃第一次的回值
		serialPort.readString();

		String commend = "AT\r";
		serialPort.writeBytes(commend.getBytes());
		Thread.sleep(Service.getInstance().getSettings().AT_WAIT);
		count = 0;// 检测超时设置
		// 读值
		while (serialPort.getInputBufferBytesCount() <= 0) {
			Thread.sleep(200l);
			// This wait allows up to 30 rounds (about 6 s) and does not throw on timeout; the
			// reply is judged only by its last token below.
			if (++count == 30)
				break;
		}// end while
		// Runs of two or more whitespace characters, and every CR and LF, become single spaces
		// before the split. For example "AT\r\r\nOK\r\n" becomes "AT OK ", which splits to
		// ["AT","OK"] because split drops trailing empty strings.
		String[] strs =  serialPort.readString()
				.replaceAll("\\s+\\s+", " ")
				.replaceAll("\n", " ")
				.replaceAll("\r", " ")
				.split(" ");
		if (strs[strs.length - 1].indexOf("OK") == -1
				&& strs[strs.length - 1].indexOf("ERROR") == -1) {
			// A last token with neither OK nor ERROR means the modem is not speaking AT at this
			// rate, so handler moves on to the next rate.
			throw new Exception();
		}// end if
		// An ERROR reply still passes this check; the stored token lets handler's catch tell an OK
		// port apart from one that only answered ERROR.
		this.serialmodem.setAtFlag(strs[strs.length - 1]);
	}// end method

	/** 获取卡号 */
	protected void getCardNumber() throws Exception {
		// 如果用户配置有ccid直接返回
		if (this.options.getProperty(NOCCID) != null) {
			return;
		}// end if

		String content = athandle("AT+CCID\r");
		if (content.indexOf("ERROR") == -1) {
			// With the whitespace already removed by athandle, a reply like "+CCID:8986..." yields
			// the text after the first ':'; with no ':', indexOf gives -1 and the whole reply is
			// kept.
			this.serialmodem.setCcid(content.substring(content.indexOf(':') + 1));
		}// end if
	}// end method

	/** 获取卡号 */
	protected void getCardNumberForINCORPORATED() throws Exception {
		if (this.options.getProperty(NOCCID) != null) {
			return;
		}// end if

		// Same parsing as getCardNumber, used only for the INCORPORATED models in handler.
		String content = athandle("AT+CICCID\r");
		if (content.indexOf("ERROR") == -1) {
			this.serialmodem.setCcid(content.substring(content.indexOf(':') + 1));
		}// end if
	}// end method

	/** 获取卡号 */
	protected void getCardNumber2() throws Exception {
		if (this.options.getProperty(NOCCID) != null) {
			return;
		}// end if

		// Used for the TDTech ME909 and MH5000-82M branches.
		String content = athandle("AT^ICCID?\r");
		if (content.indexOf("ERROR") == -1) {
			this.serialmodem.setCcid(content.substring(content.indexOf(':') + 1));
		}// end if
	}// end method

	protected void getCardNumber3() throws Exception {
		// Has the same effect as getCardNumber2.
		getCardNumber2();
	}

	/** 获取卡号 */
	protected void getCardNumber1() throws Exception {
		if (this.options.getProperty(NOCCID) != null) {
			return;
		}// end if
		// Used only for the Siemens branch in handler.
		String content = athandle("AT+CXXCID\r");
		if (content.indexOf("ERROR") == -1) {
			this.serialmodem.setCcid(content.substring(content.indexOf(':') + 1));
		}
	}

	/** 获取卡号 */
	protected void getCardNumber4() throws Exception {
		if (this.options.getProperty(NOCCID) != null) {
			return;
		}// end if
		// Used for the Yuga CLM920_RC3/RV3 and MEIG SLM750_V branches.
		String content = athandle("AT+ICCID\r");
		if (content.indexOf("ERROR") == -1) {
			this.serialmodem.setCcid(content.substring(content.indexOf(':') + 1));
		}
	}

	/** 获取信号质量 */
	protected void getSignal() throws Exception {

		// 这里判断客户有没有配置csq
		if (this.options.getProperty(NOCSQ) != null) {
			return;// 有配置 直接返回
		}// end if

		String regex = "\\+CSQ:\\s*\\d{1,2},\\d{1,2}";
		Pattern pattern = Pattern.compile(regex);
		String content = athandle("AT+CSQ\r");
		// athandle strips the spaces, so "+CSQ: 23,99" arrives as "+CSQ:23,99", and csq becomes
		// "23,99".
		Matcher matcher = pattern.matcher(content);
		if (matcher.find()) {
			content = matcher.group(0);
			this.serialmodem.setCsq(content.substring(content.indexOf(':') + 1));
		}// end if
		else {
			// An ERROR reply leaves csq unset and does not throw; any other reply that does not
			// match throws, which ends the queries for the current baud rate.
			if (content.indexOf("ERROR") == -1) {
				throw new Exception();
			}// end if
		}// end else
	}// end method

	/** 获取版本信息 */
	protected String getVersion() throws Exception {
		if (this.options.getProperty(NOVERSION) != null) {
			// Returns the key name itself, "version", as the result when the option is set, not a
			// value read from the modem.
			return NOVERSION;// 有配置 直接返回
		}// end if
		String content = athandle("ATI3\r");
		if(content == null) {
			return NOVERSION;
		} else {
			return content;
		}
	}// end method

	/** 获取模块序列号 */
	protected void getSerialNumber() throws Exception {
		if (this.options.getProperty(NOSERIALNUMBER) != null) {
			return;
		}// end if

		String regex = "SerialNumber[a-z0-9A-Z]+";
		String regex2 = "\\+WMSN:SerialNumber:[a-z0-9A-Z]+";

		Logger.getInstance().logInfo("TO SEND AT+WMSN (2)", null, null);

		String content = athandle("AT+WMSN\r");
		// matches() needs the whole reply to fit. "SerialNumberABC1" gives "ABC1", and
		// "+WMSN:SerialNumber:ABC1" gives "ABC1".
		if (content.matches(regex) || content.matches(regex2)) { // 返回值包括 +WMSN或者SerialNumber格式
			if (content.matches(regex)) {
				this.serialmodem.setSerialnum(content.replace("SerialNumber", ""));
			} else {
				this.serialmodem.setSerialnum(content.replaceFirst("\\+WMSN:SerialNumber:", ""));
			}// end else
		}// end if
		else if (content.indexOf("SerialNumber") != -1) {
			// 12 is the length of "SerialNumber", so the text after it is kept; for
			// "+WMSN:SerialNumber:AB-1" that is ":AB-1".
			this.serialmodem.setSerialnum(content.substring(content.indexOf("SerialNumber") + 12));
		}// end if
		else {
			// A reply containing ERROR or NOT falls back to AT+CGSN; any other unrecognised reply
			// throws.
			if (content.indexOf("ERROR") != -1) { // 有回值 但是是错误的指令
				// 指令是不对的
				getSerialNumber1();
			}// end if
			else {
				if (content.indexOf("NOT") != -1) {
					getSerialNumber1();
				} else {
					throw new Exception();
				}// end else
			}// end else
		}
	}// end method

	/** 获取模块序列号 */
	protected void getSerialNumber1() throws Exception {
		if (this.options.getProperty(NOSERIALNUMBER) != null) {
			return;
		}// end if

		String subNoRegex = "[a-z0-9A-Z]+";
		String content = athandle("AT+CGSN\r");
		// ERROR returns quietly and leaves the serial number unset.
		if (content.indexOf("ERROR") != -1) {
			return;
		}
		String subNo = content.substring(content.indexOf(':') + 1);
		// The text after the first ':' must be entirely letters and digits, so it holds no ':',
		// and the inner substring keeps it whole; anything else, such as an IMEI with a trailing
		// "OK" fused on, does not match here.
		if (subNo.matches(subNoRegex)) {
			this.serialmodem.setSerialnum(subNo.substring(subNo.indexOf(':') + 1));
		} else {
			if (subNo.indexOf("ERROR") == -1) {
				throw new Exception();
			}// end if
		}
	}// end method

	/** 获取模块厂商 */
	protected void getManufacturer() throws Exception {
		if (this.options.getProperty(NOMANUFACTURER) != null) {
			return;
		}// end if

		String content = athandle("ATI\r");
		System.out.println("result=" + content);
		// An ERROR reply stores "", and no manufacturer branch in handler then matches, so no
		// model or card query is made.
		if (content.indexOf("ERROR") != -1) { // 不支持ATI指令
			this.serialmodem.setManufacturer("");
		} // end if
		else {
			if (content.indexOf("WAVECOM") != -1
					|| content.indexOf("WISMOQ") != -1
					|| content.indexOf("SierraWireless") != -1) {
				this.serialmodem.setManufacturer("Wavecom");
			}// end if
			else if (content.indexOf("SIEMENS") != -1) {
				this.serialmodem.setManufacturer("Siemens");
			}// end else if
			else if (content.indexOf("Quectel_Ltd") != -1) {
				this.serialmodem.setManufacturer("Quectel_Ltd");
			}// end else if
			else if (content.indexOf("Quectel") != -1) {
				this.serialmodem.setManufacturer("Quectel");
			}// end else if
			else if (content.indexOf("Yuga") != -1) {
				this.serialmodem.setManufacturer("Yuga");
			}// end else if
			else if (content.indexOf("TDTech") != -1) {
				this.serialmodem.setManufacturer("TDTech");
			}// end else if
			else if (content.indexOf("INCORPORATED") != -1) {
				this.serialmodem.setManufacturer("INCORPORATED");
			}// end else if
			else if (content.indexOf("MEIG") != -1) {
				this.serialmodem.setManufacturer("MEIG");
			} else if (content.toLowerCase().indexOf("huawei") != -1) {
				this.serialmodem.setManufacturer("Huawei");
			}
			else {
				// A reply naming none of these throws, and handler's catch then decides the status
				// from atFlag alone.
				throw new Exception();
			}// end else
		}// end else
	}// end method

	protected void getModel1() throws Exception {
		if (this.options.getProperty(NOMODEL) != null) {
			return;
		}// end if

		String content = athandle("AT+CGMR\r");
		System.out.println("debug: " + content);
		if (content.indexOf("ERROR") != -1) {
			this.serialmodem.setModel("");
		} else {
			// Only used for WAVECOM; any reply without WISM stores "", which sends handler to
			// getSerialNumber.
			if (content.indexOf("WISM") != -1) {
				this.serialmodem.setModel("WISMOQCDMA");
			} else {
				this.serialmodem.setModel("");
			}// end else
		}// end else
	}

	protected void getModel2() throws Exception {
		// Has the same effect as getModel.
		getModel();
	}

	/** 获取模块型号 */
	protected void getModel() throws Exception {
		if (this.options.getProperty(NOMODEL) != null) {
			return;
		}// end if

		String content = athandle("AT+CGMM\r");
		if (content.indexOf("ERROR") != -1) { // 不支持AT+CGMM指令
			this.serialmodem.setModel("");
		} // end if
		else {
			// Matching is by substring, in this order; several stored names swap '-' for '_'
			// (A7600C1-SE becomes A7600C1_SE), and handler compares against the stored form. An
			// unknown reply stores "", so no per-model branch runs.
			if (content.indexOf("Quectel_M35") != -1) {
				this.serialmodem.setModel("Quectel_M35");
			}// end if
			else if (content.indexOf("Quectel_M26") != -1) {
				this.serialmodem.setModel("Quectel_M26");
			}// end else if
			else if (content.indexOf("EC20F") != -1) {
				this.serialmodem.setModel("EC20F");
			}// end else if
			else if (content.indexOf("MC323") != -1) {
				this.serialmodem.setModel("MC323");
			}// end else if
			else if (content.indexOf("MG301") != -1) {
				this.serialmodem.setModel("MG301");
			} else if (content.indexOf("ME909") != -1) {
				this.serialmodem.setModel("ME909");
			} else if (content.indexOf("MH5000-82M") != -1) {
				this.serialmodem.setModel("MH5000-82M");
			} else if (content.indexOf("ME901") != -1) {
				this.serialmodem.setModel("ME901");
			} else if (content.indexOf("CLM920_NC5") != -1) {
				this.serialmodem.setModel("CLM920_NC5");
			} else if (content.indexOf("CLM920_RC3") != -1) {
				this.serialmodem.setModel("CLM920_RC3");
			} else if (content.indexOf("CLM920_RV3") != -1) {
				this.serialmodem.setModel("CLM920_RV3");
			} else if (content.indexOf("A7600C1-SE") != -1) {
				this.serialmodem.setModel("A7600C1_SE");
			} else if (content.indexOf("SIMCOM_SIM7600CE-L") != -1) {
				this.serialmodem.setModel("SIMCOM_SIM7600CE_L");
			} else if (content.indexOf("MH5000-31") != -1) {
				this.serialmodem.setModel("MH5000-31");
			} else if (content.indexOf("SLM750-V") != -1) {
				this.serialmodem.setModel("SLM750_V");
			} else {
				this.serialmodem.setModel("");
			}// end else
		}// end else
	}// end method

	/** AT命令处理 */
	protected String athandle(String at) throws Exception {
		serialPort.writeBytes(at.getBytes());
		String result = "";
		// Reads until OK or ERROR arrives, polling every 200 ms for at most 30 empty rounds after
		// AT_WAIT.
		Thread.sleep(Service.getInstance().getSettings().AT_WAIT);
		int count = 0;
		// Only reads that return null count toward the 30 rounds, so a modem that keeps sending
		// text without OK or ERROR keeps the loop going.
		while (result.indexOf("OK") == -1 && result.indexOf("ERROR") == -1 && count < 30) {
			String part = serialPort.readString();
			if (part != null) {
				result += part;
			} else {
				Thread.sleep(200l);
				count++;
			}
		}// end while
		System.out.println(result);
		// The echoed command, an OK between whitespace, and then all whitespace are removed. For
		// example "AT+CSQ\r\r\n+CSQ: 23,99\r\n\r\nOK\r\n" becomes "+CSQ:23,99". ERROR is never
		// removed, which is why callers test for it.
		return result.replace(at, "").replaceAll("\\s+OK\\s+", "")
				.replaceAll("\\s+", "");
	}// end method

	/** 关闭串口 */
	protected void close() {
		IOUtils.closeQuietly(inputStream);
		IOUtils.closeQuietly(outputStream);
	}// end method

	/** 获取设备串口信息逻辑入口 */
	@Override
	public void handler() {
		// Open failure returns at once, before the baud-rate loop and before the closing step at
		// the end.
		try {
			open(); // 1.打开端口
		} catch (Exception ex) {
			if (ex instanceof RuntimeException) {

			}
			serialmodem.setStatus(AGatewayHelper.GatewayStatuses.FAILURE);
			ex.printStackTrace();
			return;
		}

		for (int index = 0; index < botelvs.length; index++) {
			// The default "0" means auto-detect, trying botelvs in order; any other value is used
			// on every pass, and the check at the end stops after the first pass.
			int baudRate = Integer.parseInt(options
					.getProperty(BAUDRATE, "0"));
			try {
				if (baudRate == 0) {
					init(botelvs[index]); // 设置波特率也就是初始化打开端口
				} else {
					init(baudRate);
				}// end if

				// Marks the port as found before probing; only the catch below can turn it back to
				// FAILURE.
				this.serialmodem.setStatus(AGatewayHelper.GatewayStatuses.STOPPED);

				testOK(); // 发送at 测试端口是否可用

				getSignal(); // 3.获取信号质量
				getManufacturer(); // 4.获取模块厂商

				// 5.获取不同模块卡号等其他信息
				if (this.serialmodem.getManufacturer()
						.equalsIgnoreCase("Siemens")) {
					// Each branch first sets the model, because the card and serial queries chosen
					// below depend on it.
					getModel2();
					getCardNumber1();

					getSerialNumber1();
				} else if (this.serialmodem.getManufacturer()
						.equalsIgnoreCase("Huawei")) {
					getModel2();
					if (this.serialmodem.getModel().equalsIgnoreCase("MC323")) {
						this.serialmodem.setProtocol(AGatewayHelper.Protocols.TEXT);
						// MC323 keeps its serial number in phonebook entry 1 and also switches the
						// bean to the TEXT protocol.
						readSerialNumberFromPhonebook();
					}
					if (this.serialmodem.getModel().equalsIgnoreCase("MG301")) {
						String content = athandle("AT+CGSN\r");
						// The cleaned AT+CGSN reply is stored as-is, with no parsing after a ':'.
						this.serialmodem.setSerialnum(content);
					}
					getCardNumber();
				} else if (this.serialmodem.getManufacturer()
						.equalsIgnoreCase("WAVECOM")) {
					getModel1();
					if (this.serialmodem.getModel().equalsIgnoreCase(
							"WISMOQCDMA")) {
						getSerialNumber1();
						this.serialmodem.setProtocol(AGatewayHelper.Protocols.TEXT);
					} else {
						getSerialNumber();
					}// end else
					getCardNumber();
				} else if (this.serialmodem.getManufacturer()
						.equalsIgnoreCase("Yuga")) {
					getModel();
					if (this.serialmodem.getModel().equalsIgnoreCase(
							"CLM920_RC3")) {
						getCardNumber4();
					} else if (this.serialmodem.getModel().equalsIgnoreCase(
							"CLM920_RV3")) {
						getCardNumber4();
					} else if (this.serialmodem.getModel().equalsIgnoreCase(
							"CLM920_NC5")) {
						getCardNumber();
					}// end else if
				} else if (this.serialmodem.getManufacturer()
						.equalsIgnoreCase("INCORPORATED")) {
					getModel();
					if (this.serialmodem.getModel().equalsIgnoreCase(
							"A7600C1_SE")) {
						String content = athandle("AT+CGSN\r");
						this.serialmodem.setSerialnum(content);
						getCardNumberForINCORPORATED();
					} else if (this.serialmodem.getModel().equalsIgnoreCase(
							"SIMCOM_SIM7600CE_L")) {
						String content = athandle("AT+CGSN\r");
						this.serialmodem.setSerialnum(content);
						getCardNumberForINCORPORATED();
					}// end else if
				} else if (this.serialmodem.getManufacturer()
						.equalsIgnoreCase("TDTech")) {
					getModel();
					if (this.serialmodem.getModel().equalsIgnoreCase("ME909")) {
						String content = athandle("AT+CGSN\r");
						this.serialmodem.setSerialnum(content);
						getCardNumber2();
					} else if (this.serialmodem.getModel().equalsIgnoreCase("MH5000-82M")) {
						String content = athandle("AT+CGSN\r");
						this.serialmodem.setSerialnum(content);
						getCardNumber2();
					} else if (this.serialmodem.getModel().equalsIgnoreCase("ME901")) {
						String content = athandle("AT+CGSN\r");
						this.serialmodem.setSerialnum(content);
						getCardNumber();
					}
				}

				else if (this.serialmodem.getManufacturer()
						.equalsIgnoreCase("MEIG")) {
					getModel();
					if (this.serialmodem.getModel().equalsIgnoreCase("SLM750_V")) {
						getCardNumber4();
					}
				}
			} catch (Exception ex) {
				// 没有包含at指令错误回值 做的差错处理
				if(!this.serialmodem.getAtFlag().equals("OK")){
					this.serialmodem.setStatus(AGatewayHelper.GatewayStatuses.FAILURE);
				}
			}// end try

			// 成功则跳出不往下尝试波特率
			if (this.serialmodem
					.getStatus() != AGatewayHelper.GatewayStatuses.FAILURE) {
				break;
			}

			// 配置了波特率则不再尝试其他波特率
			if (baudRate != 0) {
				break;
			}

		}// end for
		// Runs after every path through the loop, so the port is freed before main sends the bean.
		if (serialPort != null && serialPort.isOpened()) {
			try {
				serialPort.closePort();
			} catch (SerialPortException e) {
				e.printStackTrace();
			}
		}
	}// end method

	public static void main(String[] args) throws Exception {
		Properties options = new Properties();
		try {
			Socket socket = new Socket();
			socket.connect(new InetSocketAddress("127.0.0.1", SERVER_PORT), 10 * 1000);
			// Only Properties, Hashtable and String may be read from the stream; any other class
			// raises InvalidClassException, which is caught below as an IOException.
			ObjectInputStream ois = new ObjectInputStream(socket.getInputStream()) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc)
						throws IOException, ClassNotFoundException {
					String name = desc.getName();
					if (!name.equals(Properties.class.getName())
							&& !name.equals(java.util.Hashtable.class.getName())
							&& !name.equals(String.class.getName())) {
						throw new InvalidClassException(name, "Unexpected class in stream");
					}
					return super.resolveClass(desc);
				}
			};//服务器端的数据
			options = (Properties) ois.readObject();
			GetSerialPortInfo getSerialPortInfo = new GetSerialPortInfo(options);
			getSerialPortInfo.handler();
			ObjectOutputStream oos = new ObjectOutputStream(socket.getOutputStream());
			oos.writeObject(getSerialPortInfo.serialmodem);
			oos.flush();
			// Blocks until the peer sends one more byte or closes the connection, so the bean is
			// not cut off by the exit below.
			socket.getInputStream().read();// read whenever the connection was not ended by client,
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		// Exits with status 0 on every path, including after I/O errors.
		System.exit(0);
	}// end main

	private static String generateRandomDigits() {
		char[] chars = { '1', '2', '3', '4', '5', '6', '7', '8', '9', '0' };

		Random random = new Random();
		String gen = "";

		// Builds 17 digits, each drawn from 0 to 9, so a leading 0 is possible.
		for (int i = 0; i < 17; i++) {
			gen = gen + chars[random.nextInt(10)];
		}
		return gen;
	}

	/** 从电话簿第1条记录(标记为WMSN)读取序列号, 没有则随机生成写入 */
	private void readSerialNumberFromPhonebook() throws Exception {
		String result = "";
		String content = "";
		// Selects the ME phonebook so that reading and writing entry 1 use the module's own
		// storage.
		athandle("AT+CPBS=\"ME\"\r");
		content = athandle("AT^CPBR=1\r");
		// An ERROR on read is taken to mean the entry is empty: a random number tagged "WMSN" with
		// type 129 is written to entry 1, and the entry is read again.
		if (content.indexOf("ERROR") != -1) {
			String no = generateRandomDigits();
			athandle("AT^CPBW=1,\"" + no + "\",129,\"WMSN\"\r");
			content = athandle("AT^CPBR=1\r");
		} else {
			// The tag is taken between the last comma and the comma before it, with the backward
			// search starting at length-3. For a reply ending ,"WMSN",0 this gives "WMSN" with its
			// quotes.
			String tag = content.lastIndexOf(',') == -1 ? "" : content.substring(
					content.lastIndexOf(',', content.length() - 3) + 1,
					content.lastIndexOf(','));

			System.out.println("key:" + tag);
			// An entry 1 that exists but does not carry the WMSN tag is overwritten with a new
			// random number.
			if (content.equals("") || !tag.equals("\"WMSN\"")) {
				if (content.indexOf("ERROR") == -1) {
					String no = generateRandomDigits();
					athandle("AT^CPBW=1,\"" + no + "\",129,\"WMSN\"\r");
					content = athandle("AT^CPBR=1\r");
				}// end if
			}// end if
		}// end else

		result = content.substring(content.indexOf(':') + 1);
		String tag = result.lastIndexOf(',') == -1 ? "" : result.substring(
				result.lastIndexOf(',', result.length() - 3) + 1,
				result.lastIndexOf(','));

		if (result.indexOf("ERROR") != -1) {
			return;
		} else {
			if (result.trim().equals("")) {
				return;
			}// end if
			else {
				if (tag.equals("\"WMSN\""))
				{
					// From a result such as 1,"12345",129,"WMSN",0, field 1 is "12345"; its first
					// and last characters, the quotes, are dropped to give 12345.
					content = result.split(",")[1];
					this.serialmodem.setSerialnum(content.substring(
							1,
							content.length() - 1));
					return;
				} else {
					return;
				}// end if
			}// end else
		}// end else
	}// end method
}// end class
