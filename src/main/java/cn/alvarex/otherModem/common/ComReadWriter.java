/*
 * Wraps a jssc SerialPort to write UTF-8 text and then poll for a reply. Polling stops when an OK
 * marker or error marker shows up in the text read so far, when a timeout passes, or when an
 * IntStater reaches a stop threshold. Each send first drains input already waiting, so the next
 * recv sees only the reply to that command. Instance methods also copy every chunk they read into
 * a ComRecvBuffer, which getRecvLine pops from. The static x-methods poll the same way but keep no
 * buffer.
 */
package cn.alvarex.otherModem.common;

import cn.alvarex.tools.IntStater;
import cn.alvarex.tools.TimeChecker;
import cn.alvarex.util.ComRecvBuffer;

import java.io.UnsupportedEncodingException;
import java.util.List;

import jssc.SerialPort;
import jssc.SerialPortException;

import org.apache.log4j.Logger;

public class ComReadWriter {

	/**
	 * szValue holds all the text read during one recv call, including the text before and after
	 * the matched marker.
	 */
	public static class ComReadResult {
		public int code = 0; // 0=:读取失败， 1=：读取到匹配的OK, 2=:读取到匹配的ERROR，3=:读取超时
		public String szValue = "";
	}
	
	/**
	 * This is the key that ComReadWriterManager uses to find this reader/writer again.
	 */
	private String idInfo;

	public String getIdInfo() {
		return idInfo;
	}

	public void setIdInfo(String idInfo) {
		this.idInfo = idInfo;
	}

	/**
	 * Gets raw bytes from every instance read, including bytes drained inside send that are never
	 * returned to a caller.
	 */
	private ComRecvBuffer recvBuffer = new ComRecvBuffer();

	public String getRecvLine() {
		return recvBuffer.popLineString();
	}
	
	public void clearRecv() {
		recvBuffer.reset();
	}
	
	/**
	 * 往COM发送数据
	 * @param szData:要发送的数据
	 * @return true:发送成功，false:发送失败 
	 */
	public boolean send(SerialPort serialPort, String szData) {
		if (!xIsPortOk(serialPort))
			return false;
		// Drains stale or unsolicited input before writing. It goes into recvBuffer but not into
		// the next recv's text.
		recvNoWait(serialPort);
		Logger.getRootLogger().info(serialPort.getPortName() + "-SENDING(1):"+szData);
		boolean bSend = false;
		try {
			// On an exception the stack trace is printed and the method returns false.
			bSend = serialPort.writeBytes(szData.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (SerialPortException e) {
			e.printStackTrace();
		}
		return bSend;
	}
	/**
	 * @param serialPort:串口对象
	 * @return 接收的信息
	 */
	public String recvNoWait(SerialPort serialPort) {
		if (!xIsPortOk(serialPort))
			return "";
		//接收数据
		byte[] bytes = null;
		try {
			//本方法读取端口中的字节数组，所有的数据被读取到数组中，然后数组会被返回到主应用程序中
			bytes = serialPort.readBytes();
		} catch (SerialPortException e) {
			e.printStackTrace();
		}
		if (bytes == null || bytes.length < 1) {
			return "";
		}
		// Raw bytes go into the buffer before decoding. A UTF-8 character split across two reads
		// stays whole there, but this chunk's string may decode it as replacement characters.
		recvBuffer.append(bytes);
		String szRet = "";
		try {
			//将数据转换成字符串信息
			szRet = new String(bytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return szRet;
	}
	
	public ComReadResult recv(SerialPort serialPort, long timeoutMillSeconds) {
		return recv(serialPort, "OK", "ERROR", timeoutMillSeconds);
	}
	/**
	 * @param serialPort:串口对象
	 * @param szOKValue ：正确回复内容
	 * @param szErrorValue ： 错误回复内容
	 * @param timeoutMillSeconds:等待时间
	 * @return code:
	 * 			0：执行失败
	 * 			1：read成功
	 * 			2：返回字符串中包含错误标识
	 * 			3：read超时
	 */
	public ComReadResult recv(SerialPort serialPort, String szOKValue, String szErrorValue, long timeoutMillSeconds) {
		ComReadResult ret = new ComReadResult();
		long timeout = timeoutMillSeconds;
		// A negative timeout or one above 60000 ms becomes 60000. For example, -1 → 60000 and
		// 90000 → 60000.
		if(timeout < 0 || timeout > 60 * 1000) {
			timeout = 60*1000;
		}
		String szOK = szOKValue;
		String szError = szErrorValue;
		// A null or empty marker falls back to the default. An empty marker would otherwise match
		// at once, because indexOf("") is 0.
		if(szOK == null || szOK.length() < 1) {
			szOK = "OK";
		}
		if(szError == null || szError.length() < 1) {
			szError = "ERROR";
		}
		long st = TimeChecker.currentMilliSeconds();
		while (ret.code == 0) {
			String nowRecv = recvNoWait(serialPort);
			ret.szValue += nowRecv;
			// Each pass checks the whole text read so far, and the OK check comes first. So
			// "ERROR\r\nOK" ends with code 1, not 2.
			if (ret.szValue.indexOf(szOK) >= 0) {
				ret.code = 1;
				break;
			} else if (ret.szValue.indexOf(szError) >= 0) {
				ret.code = 2;
				break;
			}
			// The timeout is checked only after the marker checks, so a reply that arrives on the
			// last read still counts.
			if (TimeChecker.checkTimeoutMillSeconds(st, timeout)) {
				ret.code = 3;
				break;
			}
			
			try {
				// The 1 ms sleep keeps the loop from spinning. If the thread is interrupted, the
				// trace is printed and polling goes on.
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return (ret);
	}
	
	public ComReadResult recv(SerialPort serialPort, List<String> szOKList, List<String> szErrorList, long timeoutMillSeconds) {
		// If either list is empty, the call falls back to the plain "OK"/"ERROR" markers and drops
		// the other list too.
		if(szOKList.size() < 1 || szErrorList.size() < 1) {
			return recv(serialPort, timeoutMillSeconds);
		}
		ComReadResult ret = new ComReadResult();
		long timeout = timeoutMillSeconds;
		if(timeout < 0 || timeout > 60 * 1000) {
			timeout = 60*1000;
		}
		long st = TimeChecker.currentMilliSeconds();
		while (ret.code == 0) {
			String nowRecv = recvNoWait(serialPort);
			ret.szValue += nowRecv;
			boolean bOK = false;
			// Any OK marker wins over every error marker, because the OK list is checked first on
			// each pass.
			for (String szOK : szOKList) {
				if (ret.szValue.indexOf(szOK) >= 0) {
					bOK = true;
					ret.code = 1;
					break;
				}
			}
			if (bOK) {
				break;
			}
			boolean bError = false;
			for (String szError : szErrorList) {
				if (ret.szValue.indexOf(szError) >= 0) {
					bError = true;
					ret.code = 2;
					break;
				}
			}
			if (bError) {
				break;
			}
			if (TimeChecker.checkTimeoutMillSeconds(st, timeout)) {
				ret.code = 3;
				break;
			}
			
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return (ret);
	}

	public ComReadResult recvWithStater(SerialPort serialPort, long timeoutMillSeconds, IntStater stater) {
		return recvWithStater(serialPort, "OK", "ERROR", timeoutMillSeconds, stater);
	}
	/**
	 * Works like recv, and also stops when stater reaches 99900 or more. That check runs after the
	 * timeout check.
	 */
	public ComReadResult recvWithStater(SerialPort serialPort, String szOKValue, String szErrorValue, long timeoutMillSeconds, IntStater stater) {
		ComReadResult ret = new ComReadResult();
		long timeout = timeoutMillSeconds;
		if(timeout < 0 || timeout > 60 * 1000) {
			timeout = 60*1000;
		}
		String szOK = szOKValue;
		String szError = szErrorValue;
		if(szOK == null || szOK.length() < 1) {
			szOK = "OK";
		}
		if(szError == null || szError.length() < 1) {
			szError = "ERROR";
		}
		long st = TimeChecker.currentMilliSeconds();
		while (ret.code == 0) {
			String nowRecv = recvNoWait(serialPort);
			ret.szValue += nowRecv;
			if (ret.szValue.indexOf(szOK) >= 0) {
				ret.code = 1;
				break;
			} else if (ret.szValue.indexOf(szError) >= 0) {
				ret.code = 2;
				break;
			}
			if (TimeChecker.checkTimeoutMillSeconds(st, timeout)) {
				ret.code = 3;
				break;
			}
			// 状态值达到停止阈值时放弃等待
			if (stater != null && stater.getVal() >= 99900) {
				// Breaking here leaves code at 0, so the caller gets code 0 along with whatever
				// text was read before stopping.
				break;
			}
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return (ret);
	}
	
	/**
	 * 判断串口是否已打开
	 * @param port
	 * @return true:串口可用
	 */
	public static boolean xIsPortOk(SerialPort port) {
		// A port counts as usable only when it is non-null and opened.
		if (port == null)
			return false;
		if (!port.isOpened()) {
			return false;
		}
		return true;
	}

	/**
	 * Only an open port is closed. Any close error is printed and otherwise ignored.
	 */
	public static void xClosePort(SerialPort port) {
		if (!xIsPortOk(port))
			return;
		try {
			port.closePort();
		} catch (SerialPortException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Static form of send. The drained input is thrown away, since there is no buffer. The log tag
	 * "(0)" tells these sends apart from the instance "(1)" ones.
	 */
	public static boolean xSend(SerialPort serialPort, String szData) {
		if (!xIsPortOk(serialPort))
			return false;
		xRecvNoWait(serialPort);
		Logger.getRootLogger().info(serialPort.getPortName() + "-SENDING(0):"+szData);
		boolean bSend = false;
		try {
			bSend = serialPort.writeBytes(szData.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (SerialPortException e) {
			e.printStackTrace();
		}
		return bSend;
	}

	/**
	 * Same read as recvNoWait, except the bytes are not stored anywhere.
	 */
	public static String xRecvNoWait(SerialPort serialPort) {
		if (!xIsPortOk(serialPort))
			return "";
		byte[] bytes = null;
		try {
			bytes = serialPort.readBytes();
		} catch (SerialPortException e) {
			e.printStackTrace();
		}
		if (bytes == null || bytes.length < 1) {
			return "";
		}
		String szRet = "";
		try {
			szRet = new String(bytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return szRet;
	}

	public static ComReadResult xRecv(SerialPort serialPort, long timeoutMillSeconds) {
		return xRecv(serialPort, "OK", "ERROR", timeoutMillSeconds);
	}
	/**
	 * @param serialPort:串口对象
	 * @param szOKValue ：正确回复内容
	 * @param szErrorValue ： 错误回复内容
	 * @param timeoutMillSeconds:等待时间
	 * @return code:
	 * 			0：执行失败
	 * 			1：read成功
	 * 			2：返回字符串中包含错误标识
	 * 			3：read超时
	 */
	public static ComReadResult xRecv(SerialPort serialPort, String szOKValue, String szErrorValue, long timeoutMillSeconds) {
		ComReadResult ret = new ComReadResult();
		if(serialPort == null) {
			return ret;
		}
		// Unlike the instance recv, an unusable port returns code 0 with empty text at once,
		// instead of polling empty reads until the timeout.
		if (!xIsPortOk(serialPort))
			return ret;
		long timeout = timeoutMillSeconds;
		if(timeout < 0 || timeout > 60 * 1000) {
			timeout = 60*1000;
		}
		String szOK = szOKValue;
		String szError = szErrorValue;
		if(szOK == null || szOK.length() < 1) {
			szOK = "OK";
		}
		if(szError == null || szError.length() < 1) {
			szError = "ERROR";
		}
		long st = TimeChecker.currentMilliSeconds();
		while (ret.code == 0) {
			String nowRecv = xRecvNoWait(serialPort);
			ret.szValue += nowRecv;
			if (ret.szValue.indexOf(szOK) >= 0) {
				ret.code = 1;
				break;
			} else if (ret.szValue.indexOf(szError) >= 0) {
				ret.code = 2;
				break;
			}
			if (TimeChecker.checkTimeoutMillSeconds(st, timeout)) {
				ret.code = 3;
				break;
			}
			
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return (ret);
	}

	public static ComReadResult xRecvWithStater(SerialPort serialPort, long timeoutMillSeconds, IntStater stater) {
		return xRecvWithStater(serialPort, "OK", "ERROR", timeoutMillSeconds, stater);
	}
	/**
	 * There is no port check before polling, so an unusable port keeps reading empty text until
	 * the timeout or the stater threshold.
	 */
	public static ComReadResult xRecvWithStater(SerialPort serialPort, String szOKValue, String szErrorValue, long timeoutMillSeconds, IntStater stater) {
		ComReadResult ret = new ComReadResult();
		long timeout = timeoutMillSeconds;
		if(timeout < 0 || timeout > 60 * 1000) {
			timeout = 60*1000;
		}
		String szOK = szOKValue;
		String szError = szErrorValue;
		if(szOK == null || szOK.length() < 1) {
			szOK = "OK";
		}
		if(szError == null || szError.length() < 1) {
			szError = "ERROR";
		}
		long st = TimeChecker.currentMilliSeconds();
		while (ret.code == 0) {
			String nowRecv = xRecvNoWait(serialPort);
			ret.szValue += nowRecv;
			if (ret.szValue.indexOf(szOK) >= 0) {
				ret.code = 1;
				break;
			} else if (ret.szValue.indexOf(szError) >= 0) {
				ret.code = 2;
				break;
			}
			if (TimeChecker.checkTimeoutMillSeconds(st, timeout)) {
				ret.code = 3;
				break;
			}
			if (stater != null && stater.getVal() >= 99900) {
				break;
			}
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return (ret);
	}
}
