/*
 * Provides static helpers for the modem code: converting between bytes and strings in UTF-8 or a
 * named charset, hex and XOR-checksum formatting, string padding and trimming, a TCP reachability
 * probe, and opening and closing of jssc serial ports. The port helpers lock on the SerialPort
 * object itself, which is the same monitor the driver's read and write helpers use, so opening or
 * closing a port cannot interleave with I/O on it. Port names matching the "Vitual-<digits>-COM"
 * pattern are reported as opened or closed without touching the device. Conversion failures are
 * logged, or mapped to "" or null, rather than thrown.
 */
package cn.alvarex.otherModem.common;

import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.jdsmsserver.web.DbHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Random;

import jssc.SerialPort;
import jssc.SerialPortException;

import org.apache.log4j.Logger;

/**
 * 通用工具类
 */
public class Utils {
	public static final Logger log = Logger.getRootLogger();

	/**
	 * 功能描述：把字节流以默认的编码（UTF-8）转化为字符串
	 * 
	 * @param bytes
	 * @return String
	 */
	public static String getString(byte[] bytes) {

		// Null and empty input both yield "" without any attempt to decode.
		if (bytes == null || bytes.length == 0) {
			return "";
		}

		try {
			return new String(bytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// An unknown encoding is logged with the raw bytes in decimal and mapped to "", so
			// callers cannot tell it apart from empty input.
			log.error(byteArrayToStr(bytes), e);
			return "";
		}
	}

	/**
	 * 功能描述：把字符串转换成字节
	 * 
	 * @param str
	 * @return
	 */
	public static byte[] getByteArray(String str) {
		try {
			return str.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Returns null only for an unknown encoding; str must be non-null.
			return null;
		}
	}

	public static byte[] getByteArray(String str, String charsetName) {
		try {
			return str.getBytes(charsetName);
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	/**
	 * 功能描述：把字节流以指定的编码转化为字符串
	 * 
	 * @param bytes
	 * @param charsetName
	 * @return
	 */
	public static String getString(byte[] bytes, String charsetName) {

		if (bytes == null || bytes.length == 0) {
			return "";
		}

		try {
			return new String(bytes, charsetName);
		} catch (UnsupportedEncodingException e) {
			log.error(byteArrayToStr(bytes), e);
			return "";
		}
	}

	/**
	 * 功能描述：获得字节打印出来的效果
	 * 
	 * @param bytes
	 * @return
	 */
	public static String byteArrayToStr(byte[] bytes) {

		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			// Each byte prints as a signed decimal followed by a space, e.g. {65, -1} gives "65 -1
			// ".
			sb.append(bytes[i] + " ");
		}

		return sb.toString();
	}

	/**
	 * 功能描述：合并字节数组,顺序：src合并到dst后面
	 * 
	 * @param src
	 * @param dst
	 * @return byte[]
	 */
	public static byte[] mergeByteArray(byte[] src, byte[] dst) {

		// When one side is null the other array itself is returned, not a copy; a new array is
		// built only when both exist.
		if (src == null && dst == null) {
			return null;
		}

		if (src == null && dst != null) {
			return dst;
		}

		if (src != null && dst == null) {
			return src;
		}

		// dst goes first and src after it, e.g. dst {1,2} and src {3} give {1,2,3}.
		byte[] newByte = new byte[src.length + dst.length];
		System.arraycopy(dst, 0, newByte, 0, dst.length);
		System.arraycopy(src, 0, newByte, dst.length, src.length);
		return newByte;
	}

	/**
	 * 功能描述：给字符串前添加0，以对齐长度length
	 * 
	 * @param str
	 * @param length
	 * @return String
	 */
	public static String complementStrWithZero(String str, int length) {

		if (str == null) {
			return "";
		}

		int strLen = str.length();

		// Overlong input keeps its rightmost length characters, e.g. ("123456", 4) gives "3456";
		// shorter input is left-padded, e.g. ("42", 5) gives "00042".
		if (strLen > length) {
			return str.substring(strLen - length);
		}

		if (strLen == length) {
			return str;
		}

		int i;
		for (i = 0; i < (length - strLen); i++) {
			str = "0" + str;
		}

		return str;
	}

	/**
	 * 功能描述：给字符串前添加空格，以对齐长度 length
	 * 
	 * @param str
	 * @param length
	 * @return String
	 */
	public static String complementStrWithSpace(String str, int length) {

		if (str == null) {
			return "";
		}

		int strLen = str.length();

		// Follows the same rules as the zero padding: truncate from the left or pad on the left,
		// e.g. ("ab", 4) gives "  ab".
		if (strLen > length) {
			return str.substring(strLen - length);
		}

		if (strLen == length) {
			return str;
		}

		int i;
		for (i = 0; i < (length - strLen); i++) {
			str = " " + str;
		}

		return str;
	}

	/**
	 * 功能描述：去掉字符串末尾的字符串
	 * 
	 * @param str
	 * @param suffix
	 * @return string
	 */
	public static String deleteSuffix(String str, String suffix) {

		if (str == null || str.equals("")) {
			return str;
		}
		// Removes only one trailing occurrence, e.g. ("a.txt.txt", ".txt") gives "a.txt"; suffix
		// must be non-null.
		if (str.endsWith(suffix)) {
			return str.substring(0, str.length() - suffix.length());
		}
		return str;

	}

	/**
	 * 功能描述：去掉字符串开头的字符串
	 * 
	 * @param str
	 * @param prefix
	 * @return String
	 */
	public static String deletePrefix(String str, String prefix) {

		if (str == null || str.equals("")) {
			return str;
		}
		// Removes a single leading occurrence; a null or empty str is returned unchanged.
		if (str.startsWith(prefix)) {
			return str.substring(prefix.length());
		}
		return str;

	}

	/**
	 * 功能描述：判断字符串是否为空
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isEmptyStr(String str) {
		if ((str == null) || "".equals(str)) {
			return true;
		}
		return false;
	}

	/**
	 * 功能描述：get random int
	 * 
	 * @param minValue
	 * @param maxValue
	 * @return
	 */
	public static int getRandom(int minValue, int maxValue) {

		// The range is half-open, with min inclusive and max exclusive: (3, 7) calls nextInt(4)
		// and returns 3 to 6; an empty or inverted range returns 0.
		if (maxValue <= minValue) {
			return 0;
		}

		Random r = new Random();
		return (r.nextInt(maxValue - minValue) + minValue);
	}

	/**
	 * 功能描述：把字节数组转换成十六进制形式的字符串
	 * 
	 * @param b
	 * @return
	 */
	public static String byteArr2HexStr(byte[] b) {
		int count = b.length;
		StringBuffer buff = new StringBuffer(count * 2);
		for (int i = 0; i < count; i++) {
			int mid = b[i];
			// Lifts a negative byte to its unsigned value, e.g. -1 becomes 255 and prints as "ff";
			// values below 16 get a leading zero, so each byte becomes two lowercase digits.
			while (mid < 0) {
				mid += 256;
			}
			if (mid < 16) {
				buff.append("0");
			}
			buff.append(Integer.toString(mid, 16));
		}

		return buff.toString();
	}

	/**
	 * 功能描述：把十六进制形式的字符串转换成字节数组
	 * 
	 * @param hexStr
	 * @return
	 */
	public static byte[] hexStr2ByteArr(String hexStr) {
		// Each pair of characters becomes one byte, so "0aff" gives {10, -1}; the string needs an
		// even length, because an odd last character makes the two-character slice run past the
		// end and throw.
		byte[] bArrTmp = hexStr.getBytes();
		int count = bArrTmp.length;
		byte[] bArrDest = new byte[count / 2];
		for (int i = 0; i < count; i = i + 2) {
			String mid = new String(bArrTmp, i, 2);
			bArrDest[i / 2] = (byte) Integer.parseInt(mid, 16);
		}
		return bArrDest;
	}

	/**
	 * 功能描述：获取len个""的数组
	 * 
	 * @param len
	 * @return
	 */
	public static ArrayList<String> getEmptyList(int len) {
		ArrayList<String> list = new ArrayList<String>();
		// A non-positive len yields an empty list.
		for (int i = 0; i < len; i++) {
			list.add("");
		}
		return list;
	}

	/**
	 * 功能描述：获取异或校验结果
	 * 
	 * @param b
	 * @return
	 */
	public static String getXORCheckStr(byte[] b) {
		// XORs all bytes together; the array must hold at least one byte, since b[0] is read
		// unguarded.
		byte r = b[0];
		for (int i = 1; i < b.length; i++) {
			r = (byte) (r ^ b[i]);
		}
		// Masking after the int promotion keeps each nibble in 0..15, so the result is always two
		// uppercase hex digits, e.g. 0x41 and 0x42 XOR to 0x03 and give "03".
		String high = Integer.toHexString((r & 0xf0) >> 4);
		String low = Integer.toHexString((r & 0x0f));
		String result = high + low;
		return result.toUpperCase();
	}

	/** 此方法检测tcp连接是否正常 */
	public static boolean isConnectionOK(String ip, int port) {

		Socket socket = new Socket();

		try {
			// Connect waits at most 100 ms; any failure, including a timeout or an unresolved
			// host, is logged and reported as false, and the finally block closes the socket in
			// every case.
			socket.connect(new InetSocketAddress(ip, port), 100);
			return socket.isConnected();
		} catch (Exception e) {

			log.error("无法连接到【" + ip + ":" + port + "】！", e);
			return false;
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				log.error("【" + ip + ":" + port + "】断开连接异常！", e);
			}
		}
	}

	/** 关闭端口 */
	public static boolean closePort(SerialPort serialPort) {

		if (serialPort == null) {
			return true;
		}

		String name = serialPort.getPortName();
		// Ports whose name matches this pattern are reported as closed and never touched.
		if (name.matches("Vitual-[0-9]+-COM")) {
			return true;
		}
		// Locking on the port shares the monitor with the driver's read and write helpers, so a
		// close cannot run in the middle of their I/O.
		synchronized (serialPort) {
			try {
				if (!serialPort.isOpened()) {
					return true;
				}
				serialPort.closePort();
				return true;
			} catch (SerialPortException e) {
				// A failed close still counts as success if the port reports itself closed
				// afterwards.
				if (!serialPort.isOpened()) {
					log.info("端口" + serialPort.getPortName() + "关闭成功");
					return true;
				} else {
					log.error("端口" + serialPort.getPortName() + "关闭失败");
					return false;
				}

			}
		}
	}

	/** 打开端口 baudRate波特率 */
	public static boolean openPort(int baudRate, SerialPort serialPort) {

		if (serialPort == null) {
			return false;
		}
		String name = serialPort.getPortName();
		if (name.matches("Vitual-[0-9]+-COM")) {
			return true;
		}
		synchronized (serialPort) {
			// An already open port is left as it is, and its parameters are not reapplied.
			if (serialPort.isOpened()) {
				log.info("端口" + serialPort.getPortName() + "已经打开了。。。");
				return true;
			}
			try {
				serialPort.openPort();
				// Sets no flow control, then 8 data bits, 1 stop bit and no parity at the given
				// baud rate.
				serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
				serialPort.setParams(baudRate, SerialPort.DATABITS_8,
						SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
				return true;
			} catch (SerialPortException e) {
				log.error("端口打开失败。。。", e);
				// If opening succeeded but configuration failed, the port is closed again so it is
				// not left open with unknown settings.
				try {
					if (serialPort.isOpened()) {
						serialPort.closePort();
					}
				} catch (SerialPortException e1) {
					log.error("端口关闭异常...", e1);
				}
				return false;
			}
		}
	}
	
	/*
	 * 删掉临时表中指定类型的指令信息
	 */
	public static void deleteTmpmsg(String type, String serialportname) {
		
		// Looks up the helper for the "db1" connection from the server's properties; if that
		// fails, the error is logged and the method returns without deleting anything.
		DbHelper dbhelper = null;
		try {
			dbhelper = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(),
					"db1");
		} catch (Exception e) {
			log.error("数据库连接异常。。。。。", e);
		}
		if (dbhelper == null) {
			return;
		}
		// A false result from the delete is only logged at info level; nothing is reported to the
		// caller.
		if (!dbhelper.deleteTmpMsgByType(type, serialportname)) {

			log.info("临时表信息删除返回false：" + type, null);
		}

	}

}
