/*
 * Probes a network-attached modem over TCP with AT commands and records what it finds in the
 * inherited serialmodem bean: reachability status, signal quality, manufacturer, model, serial
 * number (IMEI) and card number (ICCID). handler drives the sequence: open, init, testOK,
 * getSignal and getManufacturer, then a branch per manufacturer and model that picks which model
 * query, serial query and ICCID command to send. Most queries go through athandle, which writes a
 * command, waits for the reply and strips the echo, OK and all whitespace. The bean is the only
 * output, and a query that throws ends the whole probe.
 */
package cn.alvarex.jdsmsserver.web;

import cn.alvarex.helper.AGatewayHelper;
import cn.alvarex.helper.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Random;

import org.apache.commons.io.IOUtils;

/**
 * 获取端口信息
 * 
 */
public class GetIpModemInfo extends GetPortInfo
{
	/**
	 * Created and connected by open; init takes its streams, so open must succeed first.
	 */
	private Socket socket = null;

	public static final String IP_ADDRESS = "ipaddress";

	public static final String IP_PORT = "ipport";

	/**
	 * Supplies the IP and checking port used both for the bean's identity and for the connection.
	 */
	private NetDeviceBean deviceBean = null;

	/**
	 * Set by init and closed by close; null until init runs, so no command can be sent before it.
	 */
	private InputStream inputStream;

	private OutputStream outputStream;

	public GetIpModemInfo(NetDeviceBean deviceBean)
	{
		this.deviceBean = deviceBean;
		// The bean is identified as "ip:port", built from the same values open connects to.
		serialmodem = new SerialModemBean(deviceBean.getDeviceIp() + ":" + deviceBean.getCheckingPort(), null);
		serialmodem.setModemFlag("IpModem");
		serialmodem.setIpAddress(deviceBean.getDeviceIp());
		serialmodem.setIpPort(deviceBean.getCheckingPort());
	}

	/**
	 * 连接设备并读取设备信息
	 */
	@Override
	public void handler()
	{
		// A connect failure marks the device FAILURE and returns before close, since no streams
		// were opened yet.
		try {
			open();
		} catch (Exception ex) {
			serialmodem.setStatus(AGatewayHelper.GatewayStatuses.FAILURE);
			return;
		}
		// Reached only after a successful connect; STOPPED stays the status unless a later query
		// fails before the AT check succeeds.
		serialmodem.setStatus(AGatewayHelper.GatewayStatuses.STOPPED);
		try {
			init();
			testOK();
			getSignal();
			getManufacturer();
			Logger.getInstance().logInfo("getManufacturer() : " + serialmodem.getManufacturer(), null, null);
			// Compares against the normalized names set by getManufacturer, so "Wavecom" matches
			// the "WAVECOM" branch case-insensitively; an empty manufacturer matches no branch.
			if (serialmodem.getManufacturer().equalsIgnoreCase("Siemens")) {
				getModel2();
				getCardNumber1();
				getSerialNumber1();
			} else if (serialmodem.getManufacturer().equalsIgnoreCase("huawei")) {
				getModel2();
				// getModel sets "" for unknown replies, so an unrecognized Huawei model skips the
				// MC323, MG301 and ME909 cases and reaches getCardNumber.
				if (serialmodem.getModel().equalsIgnoreCase("MC323")) {
					serialmodem.setProtocol(AGatewayHelper.Protocols.TEXT);
					fillSerialFromPhonebook();
				}
				if (serialmodem.getModel().equalsIgnoreCase("MG301")) { // 华为MG301
					String sn = athandle("AT+CGSN\r");
					serialmodem.setSerialnum(sn);
				}
				// The else below pairs only with this test, so MC323 and MG301 also get their
				// ICCID from AT+CCID.
				if (serialmodem.getModel().equalsIgnoreCase("ME909") // 华为ME909
						|| serialmodem.getModel().equalsIgnoreCase("MH5000-31")
						|| serialmodem.getModel().equalsIgnoreCase("MH5000-82M")) {
					String sn = athandle("AT+CGSN\r");
					if (serialmodem.getModel().equalsIgnoreCase("MH5000-31")) {
						// athandle has already removed all whitespace, so extractImei sees one
						// line and keeps it only if it is exactly 15 digits, otherwise the serial
						// becomes "".
						sn = extractImei(sn);
					}
					serialmodem.setSerialnum(sn);
					if (serialmodem.getModel().equalsIgnoreCase("MH5000-31")) {
						getCardNumber3();
					} else {
						getCardNumber2();
					}
				} else {
					getCardNumber();
				}
			} else if (serialmodem.getManufacturer().equalsIgnoreCase("TDTech")) {
				// TDTech models other than these three get neither a serial nor an ICCID.
				getModel();
				if (serialmodem.getModel().equalsIgnoreCase("ME909")) {
					String sn = athandle("AT+CGSN\r");
					serialmodem.setSerialnum(sn);
					getCardNumber2();
				} else if (serialmodem.getModel().equalsIgnoreCase("MH5000-82M")) {
					String sn = athandle("AT+CGSN\r");
					serialmodem.setSerialnum(sn);
					getCardNumber2();
				} else if (serialmodem.getModel().equalsIgnoreCase("ME901")) {
					String sn = athandle("AT+CGSN\r");
					serialmodem.setSerialnum(sn);
					getCardNumber();
				}
			} else if (serialmodem.getManufacturer().equalsIgnoreCase("WAVECOM")) {
				getModel1();
				if (serialmodem.getModel().equalsIgnoreCase("WISMOQCDMA")) {
					// The ATI3 reply decides where the serial lives: with "WQ2" it is kept in
					// phonebook entry 1, otherwise it is asked for with AT+WMSN.
					if (getVersion().indexOf("WQ2") != -1) {
						fillSerialFromPhonebookWismo();
					} else {
						getSerialNumber();
					}
					serialmodem.setProtocol(AGatewayHelper.Protocols.TEXT);
				} else {
					if (getVersion().indexOf("Q2406B") != -1) {
						getSerialNumber1();
					} else {
						getSerialNumber();
					}
				}
				// Every Wavecom path ends with the AT+CCID card query.
				getCardNumber();
			} else if (serialmodem.getManufacturer().equalsIgnoreCase("Quectel_Ltd")) {
				// 移远模块
				getModel();
				if (serialmodem.getModel().equalsIgnoreCase("Quectel_M35")
						|| serialmodem.getModel().equalsIgnoreCase("Quectel_M26")) {
					String sn = athandle("AT+CGSN\r");
					serialmodem.setSerialnum(sn);
				}
				getCardNumber();
			} else if (serialmodem.getManufacturer().equalsIgnoreCase("Quectel")) {
				// 移远EC20F模块
				getModel();
				if (serialmodem.getModel().equalsIgnoreCase("EC20F")) {
					String sn = athandle("AT+CGSN\r");
					serialmodem.setSerialnum(sn);
				}
				getCardNumber();
			} else if (serialmodem.getManufacturer().equalsIgnoreCase("Yuga")) {
				// yuga串口模块
				getModel();
				Logger.getInstance().logInfo("getModel() : " + serialmodem.getModel(), null, null);
				if (serialmodem.getModel().equalsIgnoreCase("CLM920_RC3")) {
					// The IMEI is queried only when the stored serial is exactly ""; a null serial
					// skips the query because "".equals(null) is false.
					if ("".equals(serialmodem.getSerialnum()))// IMEI
					{
						String sn = athandle("AT+CGSN\r");
						serialmodem.setSerialnum(sn);
					}
					getCardNumber4();
				} else if (serialmodem.getModel().equalsIgnoreCase("CLM920_RV3")) {
					if ("".equals(serialmodem.getSerialnum()))// IMEI
					{
						String sn = athandle("AT+CGSN\r");
						serialmodem.setSerialnum(sn);
					}
					getCardNumber4();
				} else if( serialmodem.getModel().equalsIgnoreCase("CLM920_NC5")){
					if ("".equals(serialmodem.getSerialnum()))// IMEI
					{
						String sn = athandle("AT+CGSN\r");
						serialmodem.setSerialnum(sn);
					}
					getCardNumber();
				} else {
					// For an unrecognized Yuga model, getModel1 overwrites the model with
					// "WISMOQCDMA" or "".
					getModel1();
					if ("".equals(serialmodem.getSerialnum()))// IMEI
					{
						String sn = athandle("AT+CGSN\r");
						serialmodem.setSerialnum(sn);
					}
					getCardNumber();
				}
			} else if (serialmodem.getManufacturer().equalsIgnoreCase("INCORPORATED")) {
				getModel();
				if (serialmodem.getModel().equalsIgnoreCase("A7600C1_SE")) {
					String sn = athandle("AT+CGSN\r");
					serialmodem.setSerialnum(sn);
					getCardNumberForINCORPORATED();
				} else if (serialmodem.getModel().equalsIgnoreCase("SIMCOM_SIM7600CE_L")) {
					String sn = athandle("AT+CGSN\r");
					serialmodem.setSerialnum(sn);
					getCardNumberForINCORPORATED();
				}
			} else if (serialmodem.getManufacturer().equalsIgnoreCase("MEIG")) {
				getModel();
				if (serialmodem.getModel().equalsIgnoreCase("SLM750_V")) {
					if ("".equals(serialmodem.getSerialnum()))// IMEI
					{
						String sn = athandle("AT+CGSN\r");
						serialmodem.setSerialnum(sn);
					}
					getCardNumber4();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			// Once testOK has stored "OK", a later failing query leaves the status at STOPPED;
			// otherwise the device is marked FAILURE.
			if (!serialmodem.getAtFlag().equals("OK")) {
				serialmodem.setStatus(AGatewayHelper.GatewayStatuses.FAILURE);
			}
			return;
		} finally {
			// Runs on success and failure alike once open succeeded, releasing both streams.
			close();
		}
	}

	/**
	 * Reads the text line by line and returns the first line made of exactly 15 digits, or "" when
	 * none is found; for example "123456789012345" returns itself and "ABC" returns "".
	 */
	private String extractImei(String sn) {
		StringReader reader = new StringReader(sn);
		BufferedReader br = new BufferedReader(reader);
		String temp = null;
		while (true) {
			temp = null;
			try {
				temp = br.readLine();
			} catch (IOException e) {
				Logger.getInstance().logError(sn + "解析异常!", null, null);
			}
			if (temp != null) {
				if (temp.matches("[0-9]{15}")) {
					break;
				}
			} else {
				try {
					br.close();
					reader.close();
				} catch (IOException e) {
					Logger.getInstance().logError("数据流关闭异常!", null, null);
				}
				return "";
			}
		}
		return temp;
	}

	/**************************************************************************
	 * 获取ccid AT+CXXCID
	 * 
	 */
	protected void getCardNumber1() throws Exception {
		String getMccmnc = null;
		getMccmnc = athandle("AT+CXXCID\r");
		if (getMccmnc.indexOf("ERROR") == -1) {
			// Keeps what follows the first colon, e.g. "+CXXCID:898600" gives "898600"; with no
			// colon indexOf gives -1, so the whole reply is kept, and a reply containing ERROR
			// leaves the ICCID unset.
			serialmodem.setCcid(getMccmnc.substring(getMccmnc.indexOf(':') + 1));
		}
	}

	/**************************************************************************
	 * 获取ccid AT ^ICCID
	 * 
	 */
	protected void getCardNumber2() throws Exception {
		String getMccmnc = null;
		// Same parsing as getCardNumber1, using the AT^ICCID? query.
		getMccmnc = athandle("AT^ICCID?\r");
		if (getMccmnc.indexOf("ERROR") == -1) {
			serialmodem.setCcid(getMccmnc.substring(getMccmnc.indexOf(':') + 1));
		}
	}

	/**
	 * MH5000-31 uses the same ICCID query as ME909.
	 */
	protected void getCardNumber3() throws Exception {
		// 使用华为ME909的方法
		getCardNumber2();
	}
	
	/**************************************************************************
	 * 获取ccid AT+ICCID
	 * 
	 */
	protected void getCardNumber4() throws Exception {
		String getMccmnc = null;
		// Same parsing as getCardNumber1, using AT+ICCID.
		getMccmnc = athandle("AT+ICCID\r");
		if (getMccmnc.indexOf("ERROR") == -1) {
			serialmodem.setCcid(getMccmnc.substring(getMccmnc.indexOf(':') + 1));
		}
	}

	public void open() throws IOException {
		socket = new Socket();
		// Both the connect and each later read give up after 10 seconds; a read timeout throws and
		// is handled in handler's catch.
		socket.connect(new InetSocketAddress(deviceBean.getDeviceIp(), deviceBean.getCheckingPort()), 10000);
		socket.setSoTimeout(10000);
	}

	/**************************************************************************
	 * 获取ccid AT+CCID
	 * 
	 */
	protected void getCardNumber() throws Exception {
		String getMccmnc = null;
		// Same parsing as getCardNumber1, using AT+CCID.
		getMccmnc = athandle("AT+CCID\r");
		if (getMccmnc.indexOf("ERROR") == -1) {
			serialmodem.setCcid(getMccmnc.substring(getMccmnc.indexOf(':') + 1));
		}
	}

	/**************************************************************************
	 * 获取ccid AT+CICCID
	 * 
	 */
	protected void getCardNumberForINCORPORATED() throws Exception {
		String getMccmnc = null;
		// Same parsing as getCardNumber1, using AT+CICCID.
		getMccmnc = athandle("AT+CICCID\r");
		if (getMccmnc.indexOf("ERROR") == -1) {
			serialmodem.setCcid(getMccmnc.substring(getMccmnc.indexOf(':') + 1));
		}
	}

	/**
	 * 华为MC323获取序列号
	 * 
	 * @throws Exception
	 */
	private void fillSerialFromPhonebook() throws Exception {
		// Keeps the serial in phonebook entry 1 of ME storage as an entry whose text is "WMSN" and
		// whose number is a random 17-digit key, creating it when absent.
		String result = null;
		athandle("AT+CPBS=\"ME\"\r");
		result = athandle("AT^CPBR=1\r");
		String key = "";
		boolean isRandomKey=false;
		if (result.indexOf("ERROR") != -1) {
			isRandomKey=true;
			key=generateRandomKey();
		} else  {
			// Takes the field between the last comma found at or before length-3 and the last
			// comma; for a reply ending in ,"WMSN",0 this is "WMSN" with its quotes.
			key = result.lastIndexOf(",") == -1 ? "" : result.substring(result.lastIndexOf(",",(result.length()-3))+1, result.lastIndexOf(","));
			System.out.println("key:"+key);
			
			// An empty reply or an entry not tagged WMSN gets a fresh key; an ERROR reply was
			// already given one above.
			if ((result.equals(""))||(!key.equals("\"WMSN\""))) {
				if(result.indexOf("ERROR") == -1){
					isRandomKey=true;
					key=generateRandomKey();
				}
				
			}
		}
		if(isRandomKey){
			// Overwrites entry 1 with the new key (type 129, text "WMSN") and reads it back, so
			// the parsing below sees the stored form.
			athandle("AT^CPBW=1,\""+key+"\",129,\"WMSN\"\r");
			result = athandle("AT^CPBR=1\r");
		}
		String first=result.substring(result.indexOf(':') + 1);
		String second=first.lastIndexOf(",") == -1 ? "" : first.substring(first.lastIndexOf(",",(first.length()-3))+1, first.lastIndexOf(","));
		
		// Each of these checks leaves the serial unset: an error, an empty reply, or an entry
		// still not tagged WMSN.
		if(first.indexOf("ERROR") != -1)
			return;
		if(first.trim().equals(""))
			return;
			if(!second.equals("\"WMSN\""))
				return;
			// The second comma field is the quoted number, e.g. 1,"12345",129,"WMSN",0 gives
			// "12345" once the quotes are stripped.
			String three=first.split(",")[1];
			String four =three.substring(1,three.length()-1);
	        serialmodem.setSerialnum(four);

	}

	protected void init() throws Exception {
		// Must follow open, which creates the socket these streams come from.
		inputStream = socket.getInputStream();
		outputStream = socket.getOutputStream();
		serialmodem.setBaudrate(115200);
		// Turns off command echo; athandle also removes an echoed command if one arrives.
		athandle("ATE0\r");
	}

	protected void testOK() throws Exception {
		String result = null;
		String result1 = null;
		// Reads the reply like athandle but keeps the whitespace, which is needed to split out the
		// last token.
		outputStream.write("AT\r".getBytes());
		String newStr = "";
		int c = inputStream.read();
		Thread.sleep(200);
		while (inputStream.available() > 0) {
			newStr = newStr + (char) c;
			c = inputStream.read();
		}
		// Collapses whitespace runs to spaces; e.g. "\r\nOK\r" becomes " OK ", and split drops the
		// trailing empty string, so the last token is "OK".
		String newstr = newStr.replaceAll("\\s+\\s+", " ");
		newstr = newstr.replaceAll("\n", " ");
		newstr = newstr.replaceAll("\r", " ");
		result = newstr.split(" ")[newstr.split(" ").length - 1];
		// Only a final OK or ERROR is accepted; anything else throws and ends handler as a
		// failure.
		if (result.indexOf("OK") == -1) {
			if (result.indexOf("ERROR") == -1) {
				throw new Exception();
			}
		}
		// handler's catch reads this flag to decide whether a later error marks the device
		// FAILURE.
		serialmodem.setAtFlag(result);
	}

	protected String getVersion() throws Exception {
		String version = "";
		// Returns the cleaned ATI3 reply unchanged; handler only searches it for version markers.
		return athandle("ATI3\r");
	}

	protected void getSignal() throws Exception {
		String result = null;
		// Matched after athandle removed whitespace, e.g. "+CSQ: 23,99" arrives as "+CSQ:23,99"
		// and stores "23,99".
		String p = "\\+CSQ:\\d{1,2},\\d{1,2}";
		result = athandle("AT+CSQ\r");
		if (result.matches(p)) {
			serialmodem.setCsq(result.substring(result.indexOf(':') + 1));
		} else {
			// A reply that is neither a valid CSQ nor ERROR throws, which aborts the rest of the
			// probe.
			if (result.indexOf("ERROR") == -1) {
				throw new Exception();
			}
		}
	}

	/**
	 * Builds 17 digits, each drawn from 0-9 with a new Random, so leading zeros are possible.
	 */
	private static String generateRandomKey() {
		char[] source = { '1', '2', '3', '4', '5', '6', '7', '8', '9', '0' };
		Random random = new Random();
		String key = "";
		for (int i = 0; i < 17; i++) {
			key = key + source[random.nextInt(10)];
		}
		return key;
	}

	/**
	 * WISMOQ统一模块获取序列号
	 * 
	 * @throws Exception
	 */
	private void fillSerialFromPhonebookWismo() throws Exception {
		String result = null;
		// Unlike the MC323 variant, an ERROR reply creates no key; it falls through and the checks
		// below return.
		athandle("AT+WAIP=0\r");
		athandle("AT+CPBS=\"ME\"\r");
		result = athandle("AT+CPBR=1\r");
		// Here the key is the last comma field, e.g. a reply ending in ,"WMSN" gives "WMSN" with
		// its quotes.
		String key = result.substring(result.lastIndexOf(',')+1);
		System.out.println("key:"+key);
		
		
		if ((result.equals(""))||(!key.equals("\"WMSN\""))) {
			if(result.indexOf("ERROR") == -1){
				key=generateRandomKey();
				athandle("AT+CPBW=1,\""+key+"\",129,\"WMSN\"\r");
				result = athandle("AT+CPBR=1\r");
			}
		}
		String first=result.substring(result.indexOf(':') + 1);
		String second=first.substring(first.lastIndexOf(',')+1);
		
		if(first.indexOf("ERROR") != -1)
			return;
		if(first.trim().equals(""))
			return;
			if(!second.equals("\"WMSN\""))
				return;
			String three=first.split(",")[1];
			String four =three.substring(1,three.length()-1);
	        serialmodem.setSerialnum(four);
	}

	/**
	 * 获取序列号
	 * 
	 * @throws Exception
	 */
	protected void getSerialNumber1() throws Exception {
		String result = null;
		String String_Pattern = "[a-z0-9A-Z]+";
		result = athandle("AT+CGSN\r");
		if (result.indexOf("ERROR") != -1) {
			return;
		}
		// Any AT+CGSN reply containing ERROR has already returned, so from here on any reply that
		// is not purely alphanumeric throws.
		result = result.substring(result.indexOf(':') + 1);
		if (result.matches(String_Pattern)) {
			// An alphanumeric string has no colon, so indexOf gives -1 and the whole value is
			// stored.
			serialmodem.setSerialnum(result.substring(result.indexOf(':') + 1));
		} else {
			if (result.indexOf("ERROR") == -1) {
				throw new Exception();
			}
		}

	}

	/**
	 * 获取序列号
	 * 
	 * @throws Exception
	 */
	protected void getSerialNumber() throws Exception {
		String result = null;
		// Accepts either "SerialNumberABC123" or "+WMSN:SerialNumber:ABC123"; both store "ABC123".
		String String_Pattern = "SerialNumber[a-z0-9A-Z]+";
		String String_Patterna = "\\+WMSN:SerialNumber:[a-z0-9A-Z]+";
		Logger.getInstance().logInfo("TO SEND AT+WMSN (1)", null, null);
		result = athandle("AT+WMSN\r");
		if (result.matches(String_Pattern) || result.matches(String_Patterna)) {
			if (result.matches(String_Pattern)) {
				serialmodem.setSerialnum(result.replace("SerialNumber", ""));
			} else {
				serialmodem.setSerialnum(result.replaceFirst("\\+WMSN:SerialNumber:", ""));
			}
		} else {
			// Replies containing ERROR or NOT leave the serial unset; any other unrecognized reply
			// throws.
			if (result.indexOf("ERROR") == -1 && result.indexOf("NOT") == -1) {
				throw new Exception();
			}
		}
	}

	/**
	 * 获取生产厂家
	 * 
	 * @throws Exception
	 */
	protected void getManufacturer() throws Exception {
		String result = null;
		result = athandle("ATI\r");
		if (result.indexOf("ERROR") != -1) {
			// An empty manufacturer matches none of handler's branches, so only status, the AT
			// flag and the signal are recorded.
			serialmodem.setManufacturer("");
		} else {
			if (result.indexOf("WAVECOM") != -1 || result.indexOf("WISMOQ") != -1
					|| result.indexOf("SierraWireless") != -1) {

				serialmodem.setManufacturer("Wavecom");
			} else if (result.indexOf("SIEMENS") != -1) {
				serialmodem.setManufacturer("Siemens");
			} else if (result.indexOf("Quectel_Ltd") != -1) {
				serialmodem.setManufacturer("Quectel_Ltd");
			} else if (result.indexOf("Quectel") != -1) {
				serialmodem.setManufacturer("Quectel");
			} else if (result.indexOf("Yuga") != -1) {
				serialmodem.setManufacturer("Yuga");
			} else if (result.indexOf("TDTech") != -1) {
				serialmodem.setManufacturer("TDTech");
			} else if (result.indexOf("INCORPORATED") != -1) {
				serialmodem.setManufacturer("INCORPORATED");
			} else if (result.indexOf("MEIG") != -1) {
				serialmodem.setManufacturer("MEIG");
			} else {
				// Huawei is matched case-insensitively and last; an unrecognized reply throws and
				// ends the probe.
				if (result.toLowerCase().indexOf("huawei") != -1) {
					serialmodem.setManufacturer("Huawei");
				} else {
					throw new Exception();
				}
			}
		}
	}

	/**
	 * 获取设备型号
	 * 
	 * @throws Exception
	 */
	protected void getModel1() throws Exception {
		String models = null;
		// Uses the AT+CGMR revision reply and only tells WISM modules apart; anything else becomes
		// "".
		models = athandle("AT+CGMR\r");
		System.out.println("debug: " + models);
		if (models.indexOf("ERROR") != -1) {
			serialmodem.setModel("");
		} else {
			if (models.indexOf("WISM") != -1) {
				serialmodem.setModel("WISMOQCDMA");
			} else {
				serialmodem.setModel("");
			}
		}

	}

	/**
	 * 获取设备型号
	 * 
	 * @throws Exception
	 */
	protected void getModel() throws Exception {
		String models = null;
		// Maps the AT+CGMM reply to the names handler compares, turning hyphens into underscores
		// for A7600C1-SE, SIM7600CE-L and SLM750-V; the first substring that matches wins, and
		// unknown replies become "".
		models = athandle("AT+CGMM\r");
		if (models.indexOf("ERROR") != -1) {
			serialmodem.setModel("");
		} else {
			if (models.indexOf("Quectel_M35") != -1) {
				serialmodem.setModel("Quectel_M35");
			} else if (models.indexOf("Quectel_M26") != -1) {
				serialmodem.setModel("Quectel_M26");
			} else if (models.indexOf("EC20F") != -1) {
				serialmodem.setModel("EC20F");
			} else if (models.indexOf("MC323") != -1) {
				serialmodem.setModel("MC323");
			} else if (models.indexOf("MG301") != -1) {
				serialmodem.setModel("MG301");
			} // 华为MG301
			else if (models.indexOf("ME909") != -1) {
				serialmodem.setModel("ME909");
			} // 华为ME909
			else if (models.indexOf("MH5000-82M") != -1) {
				serialmodem.setModel("MH5000-82M");
			}
			else if (models.indexOf("ME901") != -1) {
				serialmodem.setModel("ME901");
			}
			else if (models.indexOf("CLM920_NC5") != -1) {  //yuga
				serialmodem.setModel("CLM920_NC5");
			} else if (models.indexOf("CLM920_RC3") != -1) {
				serialmodem.setModel("CLM920_RC3");
			} else if (models.indexOf("CLM920_RV3") != -1) {
				serialmodem.setModel("CLM920_RV3");
			} else if (models.indexOf("A7600C1-SE") != -1) {//SIMCOM
				serialmodem.setModel("A7600C1_SE");
			} else if (models.indexOf("SIMCOM_SIM7600CE-L") != -1) {
				serialmodem.setModel("SIMCOM_SIM7600CE_L");
			} else if (models.indexOf("MH5000-31") != -1) {
				serialmodem.setModel("MH5000-31");
			} else if (models.indexOf("SLM750-V") != -1) { //MEIG
				serialmodem.setModel("SLM750_V");
			} else {
				serialmodem.setModel("");
			}
		}
	}

	/**
	 * 获取设备型号
	 * 
	 * @throws Exception
	 */
	protected void getModel2() throws Exception {
		// Same query as getModel; kept as a separate entry point for the Siemens and Huawei
		// branches.
		getModel();
	}

	protected String athandle(String msg) throws Exception {
		String result = null;
		outputStream.write(msg.getBytes());
		outputStream.flush();
		String newStr = "";
		// The blocking first read waits for the reply to start, up to the socket timeout, and the
		// 200 ms pause lets the rest arrive before reading what is available.
		int c = inputStream.read();
		Thread.sleep(200);
		while (inputStream.available() > 0) {
			// Each byte becomes one char, so multi-byte text in replies is not decoded.
			newStr = newStr + (char) c;
			c = inputStream.read();
		}
		result = newStr;
		Logger.getInstance().logInfo("发送" + msg + " 返回:" + newStr, null, null);
		// Removes the echoed command, OK with the whitespace around it, then all whitespace, e.g.
		// "\r\n+CSQ: 23,99\r\n\r\nOK\r\n" becomes "+CSQ:23,99".
		result = result.replace(msg, "").replaceAll("\\s+OK\\s+", "").replaceAll("\\s+", "");
		return result;
	}

	protected void close() {
		// closeQuietly ignores close errors, so close is safe to call from handler's finally.
		IOUtils.closeQuietly(inputStream);
		IOUtils.closeQuietly(outputStream);
	}
}
