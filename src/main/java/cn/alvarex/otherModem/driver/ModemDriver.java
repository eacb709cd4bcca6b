/*
 * Defines the base for modem drivers: subclasses implement start, stop, restart, connection
 * checks, and signal and serial-number queries per gateway, while static helpers do the shared
 * AT-command I/O over jssc serial ports. Every helper synchronizes on the SerialPort object, the
 * same lock the open and close helpers in Utils use, so reads, writes and status checks on one
 * port run one at a time. serialportConnected can take that lock again from inside the others
 * because Java monitors are reentrant. execAtCommand writes a command and marks the gateway for
 * restart when the write fails, while getStrResponse and getBytesResponse collect what the port
 * returns.
 */
package cn.alvarex.otherModem.driver;

import cn.alvarex.otherModem.bean.ModemBean;
import cn.alvarex.otherModem.common.Utils;
import cn.alvarex.otherModem.thread.WatchDog;

import jssc.SerialPort;
import jssc.SerialPortException;

import org.apache.log4j.Logger;

/**
 * modem驱动基类 可通过继承此类增加modem驱动
 */
public abstract class ModemDriver {

	private static Logger log = Logger.getRootLogger();

	/******************************************************************************
	 * 方法名称：startDevice
	 * 功能描述：启动网关
	 * 
	 * @param ID
	 * @return
	 ******************************************************************************/
	public abstract boolean startDevice(String ID);

	/******************************************************************************
	 * 方法名称：stopDevice
	 * 功能描述：停止网关
	 * 
	 * @param ID
	 * @return
	 ******************************************************************************/
	public abstract boolean stopDevice(String ID);

	/******************************************************************************
	 * 方法名称：restartDevice
	 * 功能描述：重启网关
	 * 
	 * @param ID
	 * @return
	 ******************************************************************************/
	public abstract boolean restartDevice(String ID);

	/******************************************************************************
	 * 方法名称：getSignal
	 * 功能描述：从设备上查询信号
	 * 
	 * @param port
	 * @return
	 ******************************************************************************/
	public abstract String getSignal(SerialPort port);

	public abstract String getSerialNumber(SerialPort port);

	public abstract boolean connectionOK(String ID);

	/******************************************************************************
	 * 方法名称：getBytesResponse
	 * 功能描述：读设备上串口信息
	 * 
	 * @param port
	 *            要读取的串口
	 * @param charsetName
	 *            记录日志时解码所用的编码
	 * @return
	 ******************************************************************************/
	public static final byte[] getBytesResponse(SerialPort port,
			String charsetName) {

		synchronized (port) {
			byte[] str = null;
			// Returns null, not an empty array, when the port is not connected or the read fails,
			// so callers must check for null.
			if (!serialportConnected(port)) {
				return str;
			}

			try {

				if (port.isOpened()) {
					str = port.readBytes();
				}

			} catch (SerialPortException e) {
				log.error("读串口" + port.getPortName() + "失败。。。", e);
				return str;
			}

			if (str != null && str.length != 0) {

				// The charset is used only for the log line; the raw bytes are returned undecoded.
				log.info("从端口" + port.getPortName() + "读到消息(字节)：" + "【"
						+ Utils.getString(str, charsetName) + "】");
			}

			return str;

		}
	}

	/******************************************************************************
	 * 方法名称：getStrResponse
	 * 功能描述：读取串口返回的字符串，若指定了结束字符串，则继续读取并拼接，直到读到结束字符串或多次读不到数据为止
	 * stopATendCommand，用于判断结束的字符串
	 * @return
	 ******************************************************************************/
	public static final String getStrResponse(SerialPort port,
			boolean keepNewLine, String stopATendCommand, String charsetName) {
		synchronized (port) {

			String str = "";
			if (!serialportConnected(port)) {
				log.error("端口" + port.getPortName() + "未打开。。");
				return str;
			}
			try {
				str = Utils.getString(port.readBytes(), charsetName);
			} catch (SerialPortException e1) {
				log.error("读串口" + port.getPortName() + "失败。。。", e1);
			}

			if (str == null) {

				str = "";
			}

			// With keepNewLine false, every CR and LF is removed, including ones inside the reply,
			// e.g. "\r\nOK\r\n" becomes "OK".
			if (!keepNewLine) {
				str = str.replace("\r", "").replace("\n", "");
			}

			if (stopATendCommand == null || stopATendCommand.equals("")) {
				return str;
			}

			// A bare ERROR reply, compared case-insensitively, ends the read early; with
			// keepNewLine false, "\r\nERROR\r\n" reduces to "ERROR" and returns here, while with
			// newlines kept it would not match.
			if ("ERROR".equals(str.toUpperCase())) {

				return str;
			}

			// 读不到数据的次数，达到40次时结束
			int i = 0;

			// The loop stops when the text ends with the terminator, when the whole text matches
			// it as a regular expression, after 40 empty reads, or when the port stops being
			// connected.
			while (serialportConnected(port) && !str.endsWith(stopATendCommand)) {

				try {

					// An invalid regular expression throws here and is ignored, which leaves only
					// the endsWith test.
					if (str.matches(stopATendCommand)) {
						break;
					}
				} catch (Exception e) {

				}

				// The counter grows only on empty reads and is never reset, so at 300 ms per pause
				// the loop idles for about 40 × 300 = 12 seconds in total before giving up; reads
				// that return data do not count.
				if (i >= 40) {
					break;
				}

				try {
					Thread.sleep(300);
				} catch (InterruptedException e2) {

				}

				String tmpStr = "";
				try {
					tmpStr = Utils.getString(port.readBytes(), charsetName);
				} catch (SerialPortException e) {
					log.error("读串口" + port.getPortName() + "失败。。。", e);
				}

				// Read failures and empty reads are treated alike and both count toward the limit.
				if (tmpStr == null || tmpStr.equals("")) {
					i++;
					continue;
				}
				str += tmpStr;

				// Stripping again after appending keeps the terminator test working when CR or LF
				// arrive between chunks.
				if (!keepNewLine) {
					str = str.replace("\r", "").replace("\n", "");
				}
			}

			log.info("从端口" + port.getPortName() + "读到消息(字符)：" + "【" + str
					+ "】");

			return str;
		}

	}

	/******************************************************************************
	 * 方法名称：readPortInputBufferUsedSize
	 * 功能描述：查看端口输入缓冲区中有多长的消息，返回-1表示端口不可用
	 * 
	 * @return
	 ******************************************************************************/
	public static final int readPortInputBufferUsedSize(SerialPort commPort) {

		// Returns -1 both for a closed port and for a failed query, so callers cannot tell the two
		// apart.
		synchronized (commPort) {
			if (commPort.isOpened()) {
				try {
					return commPort.getInputBufferBytesCount();
				} catch (SerialPortException e) {

				}
			}
			return -1;

		}

	}

	/******************************************************************************
	 * 方法名称：execAtCommand
	 * 功能描述：执行AT指令，写串口出错时将网关置为重启状态并通知看门狗线程
	 * 
	 * @param modemBean
	 *            对应的网关，可为null
	 * @param port
	 *            操作的串口
	 * @param atCommand
	 *            需执行的指令的字符串
	 * @param charsetName
	 *            指令编码
	 ******************************************************************************/
	public static final boolean execAtCommand(ModemBean modemBean,
			SerialPort port, String atCommand, String charsetName)
			 {
		
		synchronized(port) {
			try {
				// A closed port returns false before the gateway state is touched.
				if (!port.isOpened()) {
					return false;
				}
				
				// An open port that fails the connection check gets the same handling as a write
				// error.
				if(!serialportConnected(port)){
					log.error("写串口" + port.getPortName() + "失败。。。"+ atCommand);
					if (modemBean == null) {
						return false;
					}

					// A gateway with status "0" keeps its status if the port has closed in the
					// meantime.
					if ("0".equals(modemBean.getUsingStatus())) {
						if (!port.isOpened()) {
							return false;

						}
					}
					// Status "2" marks the gateway for restart, as the log line states, and
					// WatchDog is then interrupted to notify it, as the method description says.
					modemBean.setUsingStatus("2");
					log.info(modemBean.getGatewayID() + "即将重启。。。");

					WatchDog.getInstance().interrupt();
					
					return false;
				}

				log.info(port.getPortName() + "即将执行的指令：" + atCommand);
				// The command is written exactly as given, with no line terminator appended.
				port.writeBytes(atCommand.getBytes(charsetName));

				return true;

			} catch (Exception e) {
				// Any exception, including an unknown charset in getBytes, lands here and applies
				// the same restart marking as a failed connection check.
				log.error("写串口" + port.getPortName() + "失败。。。"+ atCommand, e);

				if (modemBean == null) {
					return false;
				}

				if ("0".equals(modemBean.getUsingStatus())) {
					if (!port.isOpened()) {
						return false;

					}
				}
				modemBean.setUsingStatus("2");
				log.info(modemBean.getGatewayID() + "即将重启。。。");

				WatchDog.getInstance().interrupt();

			}

			return false;
		}


	}

	public static boolean serialportConnected(SerialPort port) {
		String name = port.getPortName();
		// Names matching this pattern are reported as connected without locking or querying the
		// device.
		if (name.matches("Vitual-[0-9]+-COM")) {
			return true;
		}
		synchronized (port) {
			if (port.isOpened()) {

				try {
					// A port counts as connected only while it is open and the input-buffer query
					// succeeds with a non-negative count.
					if (port.getInputBufferBytesCount() < 0) {
						return false;
					} else {
						return true;
					}
				} catch (SerialPortException e) {
					log.error("端口" + port.getPortName() + "异常。。");
					return false;
				}
			} else {
				log.error("端口" + port.getPortName() + "已关闭。。");
				return false;
			}
		}
	}

}
