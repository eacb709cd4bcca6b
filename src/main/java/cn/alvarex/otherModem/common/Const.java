/*
 * Gathers shared constants: charset names, baud rates, field widths, a timestamp format,
 * one-character encoding markers, module model names, and regex patterns. It also defines the
 * markers for temporary message types and lists them together in TMP_MSG_TYPE.
 */
package cn.alvarex.otherModem.common;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class Const {
	/**
	 * Default coding.
	 */
	public static final String DEFAULT_CODING_TYPE = "UTF-8";
	// 北斗模块默认编码类型
	public static final String CODING_TYPE_GBK = "GBK";
	public static final String BD_PREFIX = "BD";
	
	/**
	 * The baud rates on offer, lowest first.
	 */
	public static final int[] BAUDRATES = {9600, 115200};

	
	public static final int NBIOT_ORIGINATOR_LENGTH = 8;
	public static final int BD_ORIGINATOR_LENGTH = 7;
	public static final int LORA_ORIGINATOR_LENGTH = 4;
	/**
	 * 14 characters is exactly the length of the DATEFORMAT pattern yyyyMMddHHmmss, e.g.
	 * 20240101120000.
	 */
	public static final int DISPATCH_DATE_LENGTH = 14;
	public static final int ENCODING_TYPE_LENGTH = 1;
	public static final int MESSAGE_LENGTH = 3;
	public static final int MESSAGE_ID_LENGTH = 8;
	public static final int MESSAGE_SERIAL_LENGTH = 2;
	public static final int RECEIVE_DEVICED_ID_LENGTH = 15;
	
	/**
	 * SimpleDateFormat keeps mutable parsing state, so this shared instance must not be used by
	 * two threads at the same time.
	 */
	public static final SimpleDateFormat DATEFORMAT = new SimpleDateFormat("yyyyMMddHHmmss");
	public static final String ENCODING_IN_7BIT = "7";
	public static final String ENCODING_IN_8BIT = "8";
	public static final String ENCODING_IN_UFT8 = "U";
	public static final String ENCODING_IN_SC = "S";

	/**
	 * default coding type.
	 */
	public static final String defaultCodingType = "UTF-8";
	/**
	 * milliseconds for test AT command response.
	 */
	public static final int AT_WAIT =  300;

	/**
	 * NB-IOT Prefix
	 */
	public static final String NBIOT_PREFIX = "nbiot";

	/**
	 * 模块品牌型号
	 */
	public static final String QUECTEL_BC26 = "Quectel_BC26"; 
	public static final String M5310A = "M5310-A"; 
	public static final String SIM7020C  = "SIM7020C"; 
	public static final String XYM110  = "XYM110"; 
	
	public static final String QBC32  = "Quectel_BC32-B8"; 
	public static final String BIG_DIPPERD = "FB3154S";
	public static final String LORA = "E32-433T30S";

	/**
	 * 模块主动发送信息。
	 */
	public static final List<String> UNSOLICITED_RESPONSE_REGEX = new ArrayList<String>(){
		{
			add("[+]{0,1}IP: [0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+");
			add("[+]{0,1}CPIN: READY");
		}
	};

	public static final String VITUAL_DEVICE_PREFIX = "(V)";
	public static final String VITUAL_NBIOT_DEVICE = "JD-VITUAL-NBIOT-DEVICE";
	/**
	 * A regex, not a literal name. It matches forms like "Vitual-3-COM".
	 */
	public static final String VITUAL_NBIOT_COM = "Vitual-[0-9]+-COM";
	
	/**
	 * 临时消息类型的标识，设备发送的短/长信息转换为临时消息类型保存
	 */
	public static final String LORA_TMP_MSG_MARK = "LR";
	public static final String NBIOT_TMP_MSG_MARK = "NB";
	public static final String BD_TMP_MSG_MARK = "BD";
	
	/**
	 * The double-brace initializer builds an anonymous ArrayList subclass. The list is final but
	 * can still be changed.
	 */
	public static final List<String> TMP_MSG_TYPE = new ArrayList<String>() {{
		add(Const.LORA_TMP_MSG_MARK);
		add(Const.NBIOT_TMP_MSG_MARK);
		add(Const.BD_TMP_MSG_MARK);
	}};

}
