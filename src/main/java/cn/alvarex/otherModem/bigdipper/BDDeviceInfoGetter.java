/*
 * Keeps a registry of BigDipper devices, held as BigDipperBean objects. The registry is filled
 * either by probing serial ports (getBDDeviceInfo) or by reading configuration (initForBD).
 * Devices are saved as numbered BDDevice.N slots plus per-gateway keys in the server properties.
 * The bean list and the list of SerialPort objects are state shared by the lookup, status and
 * selection methods. A using status of "1" marks a device in use and "0" marks it stopped.
 * getPortIDByLoop and hasIdleDevice pick a device for an outbound message. The single instance
 * comes from getInstance.
 */
package cn.alvarex.otherModem.bigdipper;

import cn.alvarex.OutboundMessage;
import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.jdsmsserver.web.NewAuth;
import cn.alvarex.otherModem.bean.BigDipperBean;
import cn.alvarex.otherModem.common.Const;
import cn.alvarex.otherModem.common.Utils;
import cn.alvarex.otherModem.driver.bigdipperDriver.BDDriver;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.servlet.ServletException;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortList;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

public class BDDeviceInfoGetter {
	/**
	 * Round-robin cursor for getPortIDByLoop, shared across calls. It starts at -1 so that the
	 * first increment lands on index 0.
	 */
	private static int loopIndex = -1;
	public static final org.apache.log4j.Logger log = org.apache.log4j.Logger
			.getRootLogger();
	/**
	 * SerialPort objects matched to devices by port name in getSerialPort. deleteAll,
	 * getBDDeviceInfo and initForBD each replace this list with a new one without closing the
	 * ports it held.
	 */
	private ArrayList<SerialPort> serialPorts = new ArrayList<SerialPort>();
	public synchronized void deleteAll(){
		this.bigDipperBeans.removeAllElements();
		this.serialPorts = new ArrayList<SerialPort>();
	}
	/**
	 * Appends without checking for an existing bean with the same port or gateway ID.
	 */
	public void addBD(BigDipperBean bd) {
		this.bigDipperBeans.add(bd);
	}

	/**
	 * Keeps insertion order. Both the findDevice* methods and the round-robin walk see devices in
	 * this order.
	 */
	private Vector<BigDipperBean> bigDipperBeans = new Vector<BigDipperBean>();

	/**
	 * Returns a new list, so adding or removing items does not touch the registry, but the beans
	 * inside are the same objects.
	 */
	public List<BigDipperBean> getAll() {
		List<BigDipperBean> list = new ArrayList<BigDipperBean>();

		for (int i = 0; i < this.bigDipperBeans.size(); i++)
			list.add(this.bigDipperBeans.get(i));
		return list;
	}

	public synchronized void getBDDeviceInfo() throws Exception {
		long startTime = System.currentTimeMillis();
		this.serialPorts = new ArrayList<SerialPort>();
		deleteAll();
		String[] portNames = SerialPortList.getPortNames();

		int bdIndex = 1;
		for (int i = 0; i < portNames.length; i++) {
			// Tries each rate in Const.BAUDRATES in order for the current port. The break after a
			// successful read means a device keeps the first rate that returns a card number.
			for (int j = 0; j < Const.BAUDRATES.length; j++) {
				SerialPort serialPort = new SerialPort(portNames[i]);
				log.info("正在尝试打开端口:" + portNames[i]);
				try {
					if (!serialPort.isOpened()) {
						serialPort.openPort();
					}
					serialPort.setFlowControlMode(0);
					serialPort.setParams(Const.BAUDRATES[j], 8, 1, 0);
				} catch (SerialPortException ex) {
					if (serialPort.isOpened())
						log.info("端口" + portNames[i] + "打开成功");
					else
						log.info("端口" + portNames[i] + "打开失败");
				}

				String cardNumber = BDDriver.getInstance().getCardNumber(
						serialPort);

				// An empty card number or "0000000" counts as no device at this rate. The port is
				// closed and the next rate is tried.
				if ((Utils.isEmptyStr(cardNumber))
						|| ("0000000".equals(cardNumber))) {
					try {
						serialPort.closePort();
					} catch (SerialPortException ex) {
						if (!serialPort.isOpened())
							log.info("端口" + serialPort + "关闭成功！");
						else
							log.info("端口" + serialPort + "关闭失败");
					}
				} else {
					BigDipperBean bd = new BigDipperBean();
					// IDs follow discovery order: the first device found is BD1, the next BD2. The
					// numbering restarts at 1 on every scan.
					bd.setGatewayID("BD" + bdIndex);
					bdIndex++;
					bd.setPortID(serialPort.getPortName());
					bd.setBaudrate(Const.BAUDRATES[j]);
					bd.setCardNumber(cardNumber);
					String serialNumber = cardNumber;
					bd.setSerialNumber(serialNumber);
					boolean flag;

					// updateAuthorizeTemp runs whether or not the check passes. Only the logged
					// text differs between the branches.
					flag = NewAuth.checkDeviceAuth(serialNumber);
					bd.setValidate(flag);
					if (flag) {
						try {
							NewAuth.updateAuthorizeTemp();
						} catch (Exception e) {
							log.error("", e);
						}
						cn.alvarex.helper.Logger.getInstance().logInfo(
								"设备授权有效", null, bd.getGatewayID());
					} else {
						try {
							NewAuth.updateAuthorizeTemp();
						} catch (Exception e) {
							log.error("", e);
						}
						cn.alvarex.helper.Logger.getInstance().logInfo(
								"设备未授权", null, bd.getGatewayID());
					}

					// The signal is read while the port is still open, before the close below.
					bd.setSignal(BDDriver.getInstance().getSignal(serialPort));
					bd.setUsingStatus("0");
					addBD(bd);
					// The port object is kept even though it is closed just after. getSerialPort
					// later returns this same object by name.
					this.serialPorts.add(serialPort);
					
					try {
						serialPort.closePort();
					} catch (SerialPortException ex) {
						if (!serialPort.isOpened())
							log.info("端口" + serialPort + "关闭成功！");
						else
							log.info("端口" + serialPort + "关闭失败");
					}
					
					break;
				}
			}
		}

		// Second pass over the found devices. getSerialNumber returns the value stored above for
		// the port, so each device's authorization is checked again with its card number.
		for (int i = 0; i < this.bigDipperBeans.size(); i++) {
			BigDipperBean bd = this.bigDipperBeans.get(i);
			String serialNumber = getSerialNumber(bd.getPortID());
			boolean flag =  NewAuth.checkDeviceAuth(serialNumber);
			bd.setValidate(flag);
			if (flag) {
				try {
					NewAuth.updateAuthorizeTemp();
				} catch (Exception e) {
					log.error("", e);
				}
				cn.alvarex.helper.Logger.getInstance().logInfo("设备授权有效",
						null, bd.getGatewayID());
			} else {
				try {
					NewAuth.updateAuthorizeTemp();
				} catch (Exception e) {
					log.error("", e);
				}
				cn.alvarex.helper.Logger.getInstance().logInfo("设备未授权",
						null, bd.getGatewayID());
			}
			bd.setSerialNumber(serialNumber);
		}

		long endTime = System.currentTimeMillis();
		log.info("检测设备花费：" + (endTime - startTime) + "ms");
	}

	/**
	 * Returns gateway IDs whose using status is "1", in registry order. The list is empty when
	 * none match.
	 */
	public List<String> getUsingBDList() {
		List<String> bdList = new ArrayList();
		for (int i = 0; i < this.bigDipperBeans.size(); i++) {
			BigDipperBean bd = (BigDipperBean) this.bigDipperBeans.get(i);
			if (bd.getUsingStatus().equals("1"))
				bdList.add(bd.getGatewayID());
		}

		return bdList;
	}

	/**
	 * Every bean is scanned, so when several share a port the last one wins. Returns "" when no
	 * bean has this port.
	 */
	public String getSerialNumber(String portId) {
		String serialNumber = "";
		for (int i = 0; i < this.bigDipperBeans.size(); i++) {
			BigDipperBean bd = (BigDipperBean) this.bigDipperBeans.get(i);
			if (portId.equals(bd.getPortID())) {
				serialNumber = bd.getSerialNumber();
			}
		}
		return serialNumber;
	}

	public List<BigDipperBean> getUsingBDs() {
		List<BigDipperBean> bdList = new ArrayList();
		for (int i = 0; i < this.bigDipperBeans.size(); i++) {
			BigDipperBean bd = (BigDipperBean) this.bigDipperBeans.get(i);
			if (bd.getUsingStatus().equals("1"))
				bdList.add(bd);
		}

		return bdList;
	}

	/**
	 * Returns true only when some bean on this port has status "1". Its result matches
	 * checkStartBD.
	 */
	public boolean isBDUsing(String portId) {
		for (int i = 0; i < this.bigDipperBeans.size(); i++) {
			BigDipperBean bd = (BigDipperBean) this.bigDipperBeans.get(i);
			if ((portId.equals(bd.getPortID()))
					&& (bd.getUsingStatus().equals("1")))
				return true;
		}
		return false;
	}

	/**
	 * Only the first bean on the port is removed. The configuration is cleared first, so if
	 * deleteConfiguration throws, the bean stays in the registry.
	 */
	public void deleteBD(String portId) throws ServletException, Exception {
		for (int i = 0; i < this.bigDipperBeans.size(); i++) {
			BigDipperBean bd = (BigDipperBean) this.bigDipperBeans.get(i);
			if (bd.getPortID().equals(portId)) {
				deleteConfiguration(bd);
				this.bigDipperBeans.removeElementAt(i);
				break;
			}
		}
	}

	/**
	 * Scans slots BDDevice.0 to BDDevice.63. The first non-empty slot whose value names the
	 * gateway ID is cleared. The file is saved even when nothing matched.
	 */
	public void deleteConfiguration(BigDipperBean bd)
			throws ConfigurationException {
		PropertiesConfiguration config = JDSMSServer.getInstance()
				.getProperties();

		boolean found = false;
		for (int index = 0; index < 64; index++) {
			// Blank slots are skipped. For gateway "BD1", a slot holding "BD1" or "BD1,BD"
			// matches, but "BD12,BD" does not.
			if (config.getString("BDDevice." + index, "").trim().length() != 0) {
				if (!slotMatches(config.getString("BDDevice." + index, ""),
						bd.getGatewayID()))
					continue;
				found = true;
				config.clearProperty("BDDevice." + index);
				break;
			}

		}

		// Per-gateway keys are cleared only when a slot matched. Otherwise the file is saved
		// unchanged.
		if (found) {
			config.clearProperty(bd.getGatewayID() + ".port");
			config.clearProperty(bd.getGatewayID() + ".baudrate");
			config.clearProperty(bd.getGatewayID() + ".using_status");
			config.clearProperty(bd.getGatewayID() + ".serial_number");
			config.clearProperty(bd.getGatewayID() + ".card_number");
		}
		config.save();
	}

	public void saveConfigInfo(BigDipperBean bd) throws ConfigurationException {
		PropertiesConfiguration config = JDSMSServer.getInstance()
				.getProperties();

		Configuration subset = JDSMSServer.getInstance().getProperties()
				.subset("BDDevice");

		boolean isExisted = false;

		// Subset keys are what follows "BDDevice.", for example "3" for BDDevice.3.
		Iterator keys = subset.getKeys();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			String value = (String) subset.getString(key);
			if (slotMatches(value, bd.getGatewayID())) {
				isExisted = true;
				break;
			}
		}

		// A new slot is written only when no slot already names this gateway. It goes into the
		// lowest empty index among 0 to 63, as "<gatewayID>,BD".
		if (!isExisted)
			for (int i = 0; i < 64; i++) {
				String value = JDSMSServer.getInstance().getProperties()
						.getString("BDDevice." + i, "");

				// Unlike deleteConfiguration, no trim is done here, so a slot holding only spaces
				// counts as taken. If all 64 slots are taken, no slot is written, but the
				// per-gateway keys below are still set.
				if (value.length() == 0) {
					config.setProperty("BDDevice." + i,
							bd.getGatewayID() + "," + "BD");
					break;
				}
			}

		config.setProperty(bd.getGatewayID() + ".port", bd.getPortID());

		config.setProperty(bd.getGatewayID() + ".baudrate", bd.getBaudrate());

		config.setProperty(bd.getGatewayID() + ".using_status",
				bd.getUsingStatus());

		config.setProperty(bd.getGatewayID() + ".serial_number",
				bd.getSerialNumber());

		// card_number is written from the serial number. getBDDeviceInfo sets both from the same
		// card number.
		config.setProperty(bd.getGatewayID() + ".card_number",
				bd.getSerialNumber());
		config.save();
	}

	/**
	 * Trims the stored value, then accepts an exact ID or the ID followed by a comma. Given "
	 * BD2,BD " and "BD2", it returns true; a null value returns false.
	 */
	private static boolean slotMatches(String value, String gatewayID) {
		if (value == null)
			return false;
		String v = value.trim();
		return v.equals(gatewayID) || v.startsWith(gatewayID + ",");
	}

	/**
	 * Returns true when a bean on this port has status "1". checkStopBD does the same for "0"; any
	 * other status makes both return false.
	 */
	public boolean checkStartBD(String portId) {
		for (int i = 0; i < this.bigDipperBeans.size(); i++) {
			BigDipperBean bd = (BigDipperBean) this.bigDipperBeans.get(i);
			if ((bd.getPortID().equals(portId))
					&& (bd.getUsingStatus().equals("1")))
				return true;
		}
		return false;
	}

	public boolean checkStopBD(String portId) {
		for (int i = 0; i < this.bigDipperBeans.size(); i++) {
			BigDipperBean bd = (BigDipperBean) this.bigDipperBeans.get(i);
			if ((bd.getPortID().equals(portId))
					&& (bd.getUsingStatus().equals("0")))
				return true;
		}
		return false;
	}

	/**
	 * Falls back to 9600 when no bean has this port.
	 */
	public int getbaudrate(String portId) {
		BigDipperBean bean = findDeviceByPortID(portId);

		if (bean != null) {
			return bean.getBaudrate();
		}
		log.error("获取波特率失败，采用默认波特率9600");
		return 9600;
	}

	/**
	 * Returns the first bean in registry order whose port equals portID, or null.
	 */
	public BigDipperBean findDeviceByPortID(String portID) {
		List<BigDipperBean> allDevices = getAll();

		for (int i = 0; i < allDevices.size(); i++) {
			if (((BigDipperBean) allDevices.get(i)).getPortID().equals(portID)) {
				return allDevices.get(i);
			}
		}

		return null;
	}

	public BigDipperBean findDeviceByGatewayID(String gatewayID) {
		List<BigDipperBean> allDevices = getAll();

		for (int i = 0; i < allDevices.size(); i++) {
			if (((BigDipperBean) allDevices.get(i)).getGatewayID().equals(
					gatewayID)) {
				return allDevices.get(i);
			}
		}

		return null;
	}

	/**
	 * Returns "" when no device is in use, or when the gateway ID or recipient is null or empty. A
	 * gateway ID of "-" means any in-use device.
	 */
	public String getPortIDByLoop(OutboundMessage message) {
		List<String> idleList = getUsingBDList();
		if (idleList.isEmpty()) {
			return "";
		}
		String bdName = message.getGatewayId();
		String recipient = message.getRecipient();

		if ((bdName == null) || (bdName.equals(""))) {
			return "";
		}

		if ((recipient == null) || (recipient.equals(""))) {
			return "";
		}
		String portId;
		if ("-".equals(bdName)) {
			// round-robin: continue after the last picked device, at most one full pass
			int size = 0;
			// Example with three beans and loopIndex at 2: the index becomes 3 and wraps to 0.
			// After three checks without finding status "1", size reaches 4 and "" is returned.
			while (true) {
				loopIndex += 1;
				size += 1;
				if (size > this.bigDipperBeans.size()) {
					log.error("没有找到可用的端口");
					return "";
				}
				if (loopIndex >= this.bigDipperBeans.size()) {
					loopIndex = 0;
				}
				if (((BigDipperBean) this.bigDipperBeans.get(loopIndex))
						.getUsingStatus().equals("1"))
					return ((BigDipperBean) this.bigDipperBeans.get(loopIndex))
							.getPortID();
			}
		} else {
			// A named gateway is looked up without checking its using status.
			BigDipperBean bean = findDeviceByGatewayID(bdName);
			if (bean == null) {
				log.error("设备" + message.getGatewayId() + "未启用或者不存在。。。");
				portId = "";
			} else {
				portId = bean.getPortID();
			}
			return portId;
		}
	}

	/**
	 * Reads the remaining count for the device's serial number and stores it minus one. A
	 * SQLException leaves the count unchanged. A bean must exist on portId.
	 */
	public void updateAvaliableNum(String portId) {
		BigDipperBean bean = findDeviceByPortID(portId);
		String serialNumber = bean.getSerialNumber();
		int availableNum = NewAuth.getAvaliableNum(serialNumber);
		availableNum--;
		try {
			NewAuth.updateAvaliableNum(serialNumber, availableNum);
		} catch (SQLException e) {
			return;
		}
	}

	/**
	 * Claims a device by clearing its sendIdle flag and recording its port on the message. With
	 * "-", the first idle bean in registry order is taken. A claimed device is not returned again
	 * until its flag is set back to idle.
	 */
	public boolean hasIdleDevice(OutboundMessage msg) {
		String bdName = msg.getGatewayId();
		if ("-".equals(bdName)) {
			for (int i = 0; i < this.bigDipperBeans.size(); i++) {
				if (((BigDipperBean) this.bigDipperBeans.get(i)).isSendIdle()) {
					msg.setUsingPortID(((BigDipperBean) this.bigDipperBeans
							.get(i)).getPortID());
					((BigDipperBean) this.bigDipperBeans.get(i))
							.setSendIdle(false);
					return true;
				}
			}

			return false;
		}
		BigDipperBean bean = findDeviceByGatewayID(bdName);
		if (bean == null) {
			return false;
		}
		if (bean.isSendIdle()) {
			msg.setUsingPortID(bean.getPortID());
			bean.setSendIdle(false);
			return true;
		}

		return false;
	}

	/**
	 * Class initialization creates the instance once, on the first getInstance call.
	 */
	private static class SingletonHolder {
		private static BDDeviceInfoGetter INSTANCE = new BDDeviceInfoGetter();

		static BDDeviceInfoGetter get() {
			return INSTANCE;
		}
	}

	public static BDDeviceInfoGetter getInstance() {
		return SingletonHolder.get();
	}

	private BDDeviceInfoGetter() {
	}

	/**
	 * Returns a cached port with this name when there is one. Otherwise it opens a new port with
	 * the stored baud rate, caches it, closes it and returns the closed object. Returns null when
	 * a SerialPortException occurs.
	 */
	public synchronized SerialPort getSerialPort(String usingPortID) {
		for (int i = 0; i < this.serialPorts.size(); i++) {
			SerialPort port = (SerialPort) this.serialPorts.get(i);
			if (port.getPortName().equals(usingPortID)) {
				return port;
			}
		}

		SerialPort bdPort = new SerialPort(usingPortID);
		try {
			if (!bdPort.isOpened()) {
				bdPort.openPort();
			}
			bdPort.setFlowControlMode(0);
			bdPort.setParams(getbaudrate(usingPortID), 8, 1, 0);
			this.serialPorts.add(bdPort);
			bdPort.closePort();

			return bdPort;
		} catch (SerialPortException e) {
			log.error("从配置文件中读取的设备初始化失败。。。", null);
		}
		return null;
	}

	public boolean isBDRegistered(String serialNumber) throws Exception {
		String regCode = NewAuth.getAuthorizeInfo(serialNumber, "regcode");
		// A missing registration code, or one containing "null", counts as empty and returns false
		// before the authorization check.
		if ((regCode == null) || (regCode.indexOf("null") != -1)) {
			regCode = "";
		}
		if (regCode.equals("")) {
			return false;
		}

		boolean flag = NewAuth.checkDeviceAuth(serialNumber);

		return flag;
	}

	/**
	 * Expects a device registered on usingPortID. An authorized device always passes. An
	 * unauthorized one gets a registration prompt prefixed to the message text and passes while
	 * its remaining count is at least 1: a count of 1 returns true, 0 returns false.
	 */
	public boolean checkAuthorizeInfo(String usingPortID, OutboundMessage message) {
		String gateway = findDeviceByPortID(usingPortID).getGatewayID();
		String serialnumber = findDeviceByPortID(usingPortID).getSerialNumber();
		try {
			boolean validated = findDeviceByPortID(usingPortID).isValidate();
			if (validated)
				return true;
			if (message != null) {
				message.setText("<请填写设备注册码>" + message.getText());
			}
			int availableNum = NewAuth.getAvaliableNum(serialnumber);
			log.info("设备未授权，还可收发" + availableNum + "条短信" + gateway);
			if (availableNum < 1) {
				log.warn("设备未授权，收发信息条数已达到最大限制数88条,已停止收发信息" + gateway);
				return false;
			}
			return true;
		} catch (Exception e) {
			log.info("获取设备授权信息失败：" + gateway, e);
		}

		return false;
	}

	/**
	 * Each BDDevice slot value is used as the gateway ID and as the prefix of its per-gateway
	 * keys. Missing keys default to port "", baud rate 9600 and status "0". The bean list is added
	 * to without being cleared first.
	 */
	public void initForBD() {
		PropertiesConfiguration properties = JDSMSServer.getInstance()
				.getProperties();
		this.serialPorts = new ArrayList<SerialPort>();
		Configuration subset = properties.subset("BDDevice");

		Iterator keys = subset.getKeys();

		while (keys.hasNext()) {
			String key = (String) keys.next();
			String bdName = (String) subset.getString(key);
			String portID = properties.getString(bdName + ".port", "");
			int baudrate = properties.getInt(bdName + ".baudrate", 9600);
			String serialNumber = properties.getString(
					bdName + ".serial_number", "");
			String usingStatus = properties.getString(bdName + ".using_status",
					"0");
			String cardNumber = properties
					.getString(bdName + ".card_number", "");

			BigDipperBean bd = new BigDipperBean();
			bd.setGatewayID(bdName);
			bd.setPortID(portID);
			bd.setBaudrate(baudrate);
			bd.setSerialNumber(serialNumber);
			bd.setCardNumber(cardNumber);
			bd.setUsingStatus(usingStatus);

			addBD(bd);
		}
		List<BigDipperBean> bigDipperBeans = getAll();
		for (BigDipperBean bd : bigDipperBeans) {
			boolean flag;
			String serialNumber = bd.getSerialNumber();
			String portID = bd.getPortID();

			flag = NewAuth.checkDeviceAuth(serialNumber);
			bd.setValidate(flag);
			if (flag) {
				try {
					NewAuth.updateAuthorizeTemp();
				} catch (Exception e) {
					log.error("更新授权信息异常。", e);
				}
				cn.alvarex.helper.Logger.getInstance().logInfo("设备授权有效",
						null, bd.getGatewayID());
			} else {
				try {
					NewAuth.updateAuthorizeTemp();
				} catch (Exception e) {
					log.error("更新授权信息异常。", e);
				}
				cn.alvarex.helper.Logger.getInstance().logInfo("设备未授权",
						null, bd.getGatewayID());
			}
			// Every configured port is opened to read its signal, and the object is cached in
			// serialPorts.
			SerialPort bdPort = new SerialPort(bd.getPortID());
			try {
				if (!bdPort.isOpened()) {
					bdPort.openPort();
				}
				bdPort.setFlowControlMode(0);
				bdPort.setParams(bd.getBaudrate(), 8, 1, 0);
				bd.setSignal(BDDriver.getInstance().getSignal(bdPort));
				this.serialPorts.add(bdPort);
				// Stopped devices ("0") have their port closed again. For any other status the
				// port stays open and the driver starts the device by port ID.
				if (bd.getUsingStatus().equals("0")) {
					bdPort.closePort();
				} else
					BDDriver.getInstance().startDevice(bd.getPortID());

			} catch (SerialPortException e) {
				// A failure is logged and that device keeps no signal value, but its bean stays
				// registered.
				log.error("从配置文件中读取的设备初始化失败。。。", null);
			}
		}
	}
}
