/*
 * Base class for NB-IoT modem drivers: it brings a device up over its serial port, keeps it
 * connected to an MQTT server and subscribed, and picks the concrete driver for a model.
 * startDevice and restartDevice follow the same order: open the port, turn echo off, drop any old
 * MQTT session, wait for the network, read the signal, connect, subscribe, then mark the device
 * record's using status "1". Device records and ports are looked up by port ID in shared singleton
 * holders. Model-specific steps are abstract and supplied by the subclass that getNbIoTDriver
 * returns.
 */
package cn.alvarex.otherModem.driver.nbiotDriver;

import cn.alvarex.otherModem.bean.NbIoTBean;
import cn.alvarex.otherModem.common.Utils;
import cn.alvarex.otherModem.driver.ModemDriver;
import cn.alvarex.otherModem.nbiot.NbIoTDeviceInfoGetter;
import cn.alvarex.otherModem.nbiot.NbIoTMessageHolder;

import java.util.List;

import jssc.SerialPort;

import org.apache.log4j.Logger;

@SuppressWarnings("ALL")
public abstract class NbIoTDriver extends ModemDriver {

	public static final Logger log = Logger.getRootLogger();

	/**
	 * Shared by every driver instance; gives the device record and SerialPort for a port ID.
	 */
	public static NbIoTDeviceInfoGetter nbiotDeviceInfoGetter = NbIoTDeviceInfoGetter.getInstance();
	public static NbIoTMessageHolder nbiotMessageHolder = NbIoTMessageHolder.getInstance();

	@Override
	public boolean startDevice(String portID) {
		NbIoTBean deviceInfo = nbiotDeviceInfoGetter.findDeviceByPortID(portID);
		SerialPort serialPort = nbiotDeviceInfoGetter.getSerialPort(portID);

		// The port never opened, so the record is set to "0" directly instead of going through
		// stopDevice.
		if (!Utils.openPort(deviceInfo.getBaudrate(), serialPort)) {
			deviceInfo.setUsingStatus("0");
			return false;
		}

		if (isDeviceAT(serialPort)) {
			deviceInfo.setAT(true);
			commandNotEcho(serialPort);
			// Any MQTT session left from an earlier run is dropped before the network check and
			// the new connection.
			disconnectMQTTServer(serialPort);
			if (!isNetworkNormal(serialPort)) {
				log.error("网络异常。。。");
				// Failures after the port is open go through stopDevice, which disconnects, closes
				// the port and resets the using status.
				stopDevice(deviceInfo.getPortID());
				return false;
			}
			deviceInfo.setSignal(getSignal(serialPort));

			if (!connectSucessed(portID)) {
				log.error("MQTT服务器连接失败...");
				stopDevice(deviceInfo.getPortID());
				return false;
			}

			// Only models other than SIM7020C and XYM110 can skip this when already marked "1";
			// those two always resubscribe after connecting.
			if (!deviceInfo.getDeviceType().equals("SIM7020C") && !deviceInfo.getDeviceType().equals("XYM110")
					&& "1".equals(deviceInfo.getUsingStatus())) {
				log.info("已经订阅过，不再重复订阅！【启动】");
				return true;
			}

			if (!subSucessed(portID)) {
				log.error("订阅通信ID失败...");
				stopDevice(deviceInfo.getPortID());
				return false;
			}

			deviceInfo.setUsingStatus("1");
			return true;
		} else {
			log.error("设备【" + deviceInfo.getGatewayID() + "不AT！");
			Utils.closePort(serialPort);
			return false;
		}
	}

	/**
	 * Polls networkNormal while the port stays connected, sleeping 3 s after each failed check.
	 * The loop ends after 11 checks (sleepCount 11 > 10), about 33 s of waiting. It returns false
	 * on a null port or once the port disconnects, and an interrupt is only logged.
	 */
	public boolean isNetworkNormal(SerialPort serialPort) {
		boolean isSucessed = false;
		if (serialPort == null) {
			return isSucessed;
		}
		int sleepCount = 0;

		while (serialportConnected(serialPort)) {

			if (networkNormal(serialPort)) {
				isSucessed = true;
				break;
			} else {
				try {
					Thread.sleep(3000L);
				} catch (InterruptedException e) {
					log.error("检测网络时，等待被中断了。。。");
				}
			}
			sleepCount++;
			if (sleepCount > 10) {
				break;
			}
		}
		return isSucessed;
	}

	/**
	 * One network check; the retrying is done by isNetworkNormal.
	 */
	public abstract boolean networkNormal(SerialPort serialPort);

	public abstract boolean initDevice(SerialPort serialPort);

	@Override
	public boolean restartDevice(String portID) {

		NbIoTBean deviceInfo = nbiotDeviceInfoGetter.findDeviceByPortID(portID);
		if (deviceInfo == null) {
			log.error("端口" + portID + "对应 的设备未找到。。。");
			return false;
		}

		SerialPort serialPort = nbiotDeviceInfoGetter.getSerialPort(portID);
		if (serialPort == null) {
			log.error("端口" + portID + "未找到。。。");
			return false;
		}
		// Holding the port's monitor keeps this from overlapping stopDevice or another restart on
		// the same port. Unlike startDevice, failures below return false without closing the port.
		synchronized (serialPort) {
			// The port is closed first so the reopen starts from a fresh session even if it was
			// already open.
			Utils.closePort(serialPort);
			if (!Utils.openPort(deviceInfo.getBaudrate(), serialPort)) {
				log.error("端口" + portID + "打开失败。。。");
				return false;
			}
			commandNotEcho(serialPort);
			disconnectMQTTServer(serialPort);
			initDevice(serialPort);
			commandNotEcho(serialPort);

			if (!isNetworkNormal(serialPort)) {
				log.error("网络异常。。。");
				return false;
			}

			deviceInfo.setSignal(getSignal(serialPort));

			if (!connectSucessed(portID)) {
				log.error("重启设备时MQTT服务器连接失败");
				return false;
			}

			if (!deviceInfo.getDeviceType().equals("SIM7020C") && !deviceInfo.getDeviceType().equals("XYM110")
					&& "1".equals(deviceInfo.getUsingStatus())) {
				log.info("已经订阅过，不再重复订阅！【重连】");
				return true;
			}

			if (!subSucessed(portID)) {
				log.error("重启设备时订阅通信ID失败:");
				return false;
			}
			deviceInfo.setUsingStatus("1");

			return true;
		}
	}

	public abstract boolean connectSucessed(String portID);

	@Override
	public boolean stopDevice(String portID) {
		NbIoTBean deviceInfo = nbiotDeviceInfoGetter.findDeviceByPortID(portID);
		// An unknown port is reported as already stopped.
		if (deviceInfo == null) {
			log.info("端口" + portID + "不存在。。。");
			return true;
		}

		SerialPort serialPort = nbiotDeviceInfoGetter.getSerialPort(portID);
		if (serialPort == null) {
			deviceInfo.setUsingStatus("0");
			return true;
		}
		synchronized (serialPort) {
			disconnectMQTTServer(serialPort);
			// If closePort reports failure, the port's actual state decides: still open keeps
			// status "1" and returns false; already closed counts as a success.
			if (Utils.closePort(serialPort)) {
				deviceInfo.setUsingStatus("0");
			} else {
				if (serialPort.isOpened()) {
					log.error("端口" + portID + "关闭失败");
					deviceInfo.setUsingStatus("1");
					return false;
				} else {
					log.info("端口" + portID + "关闭成功");
					deviceInfo.setUsingStatus("0");
				}
			}
			return true;
		}
	}

	public abstract void disconnectMQTTServer(SerialPort serialPort);

	public abstract void commandNotEcho(SerialPort serialPort);

	public abstract boolean subSucessed(String portID);

	public abstract void getCompleteMessages(byte[] data, SerialPort port, NbIoTBean gatewayID, String installPlace);

	public abstract boolean isCompleteMessages(byte[] bytes, NbIoTBean deviceInfo, List<String> messages,
			List<String> responses);

	public abstract String getCommunicationID(String string);

	public abstract boolean sendMessage(String text, String phoneNumber, NbIoTBean deviceInfo);

	/**
	 * Maps exact model strings to singleton drivers; an unknown model gives null, and a null
	 * deviceType throws NullPointerException from equals.
	 */
	public static final NbIoTDriver getNbIoTDriver(String deviceType) {
		if (deviceType.equals("XYM110")) {
			return XYM110NBIoTDriver.getInstance();
		}
		if (deviceType.equals("SIM7020C")) {
			return SIM7020CNbIoTDriver.getInstance();
		}
		if (deviceType.equals("M5310-A")) {
			return M5310ANbIoTDriver.getInstance();
		}
		if (deviceType.equals("Quectel_BC26")) {
			return BC26NbIoTDriver.getInstance();
		}
		if (deviceType.equals("JD-VITUAL-NBIOT-DEVICE")) {
			return VirtualNbIoTDriver.getInstance();
		}
		if (deviceType.equals("Quectel_BC32-B8")) {
			return QBC32NbIoTDriver.getInstance();
		}
		return null;
	}

	public static boolean checkAT(SerialPort serialPort) {
		// Virtual ports named like "Vitual-3-COM" skip the probe and count as responsive.
		if (serialPort.getPortName().matches("Vitual-[0-9]+-COM")) {
			return true;
		}

		// Sends "AT\r" at most twice, reading 300 ms after each send; "OK" anywhere in the reply
		// is a pass. A false return from execAtCommand is logged as an unopened port.
		if (!execAtCommand(null, serialPort, "AT\r", "UTF-8")) {
			log.error("端口" + serialPort.getPortName() + "未打开。。");
			return false;
		}

		try {
			Thread.sleep(300L);
		} catch (InterruptedException e) {
			log.info("等待AT响应时被打断");
		}
		String response = ModemDriver.getStrResponse(serialPort, false, "", "UTF-8");
		if (response.indexOf("OK") != -1) {

			return true;
		} else {
			log.info("AT异常, 返回:" + response);
		}

		try {
			Thread.sleep(300L);
		} catch (InterruptedException e) {
			log.info("等待AT响应时被打断");
		}
		if (!execAtCommand(null, serialPort, "AT\r", "UTF-8")) {
			log.error("端口" + serialPort.getPortName() + "未打开。。");
			return false;
		}

		try {
			Thread.sleep(300L);
		} catch (InterruptedException e) {
			log.info("等待AT响应时被打断");
		}
		response = ModemDriver.getStrResponse(serialPort, false, "", "UTF-8");
		if (response.indexOf("OK") != -1) {

			return true;
		} else {
			log.info("AT异常, 返回:" + response);
		}

		return false;
	}

	public static String checkDeviceType(SerialPort serialPort) {

		if (serialPort.getPortName().matches("Vitual-[0-9]+-COM")) {
			return "JD-VITUAL-NBIOT-DEVICE";
		}

		// Asks the modem for its model with AT+CGMM and reads until a match of "\S+OK". Removing
		// the OK suffix and the echoed command leaves the model string, for example
		// "AT+CGMMSIM7020COK" becomes "SIM7020C", which is the key getNbIoTDriver expects.
		execAtCommand(nbiotDeviceInfoGetter.findDeviceByPortID(serialPort.getPortName()), serialPort,
				"AT+CGMM\r", "UTF-8");
		String response_deviceType = ModemDriver.getStrResponse(serialPort, false, "\\S+OK", "UTF-8");
		String typeString = Utils.deleteSuffix(response_deviceType, "OK").replace("AT+CGMM", "");
		if (Utils.isEmptyStr(typeString)) {
			return "";
		}
		return typeString;
	}

	/**
	 * Gate checked by startDevice before any setup; a false result closes the port and fails the
	 * start.
	 */
	public abstract boolean isDeviceAT(SerialPort serialPort);

}
