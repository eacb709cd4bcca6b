/*
 * Keeps one shared, sorted list of devices, each pairing a SerialModemBean with an optional
 * ModemGateway, and rebuilds it by probing hardware. updateDeviceInfo probes every serial port
 * jssc reports, then every port in each configured netdevice range, one at a time. Each result
 * goes into the list by port, keeping any gateway ID already cached for that port. Devices whose
 * port was not probed are then dropped from the list, their gateway is removed from the Service
 * and their gateway keys are cleared from the saved configuration. Lookups match through
 * DeviceBean.compareTo returning 0, so a port name, gateway ID, DeviceBean or SerialModemBean can
 * act as a key.
 */
package cn.alvarex.jdsmsserver.web;

import cn.alvarex.GatewayException;
import cn.alvarex.Service;
import cn.alvarex.helper.AGatewayHelper;
import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.modem.IPModemGateway;
import cn.alvarex.modem.ModemGateway;
import cn.alvarex.modem.SerialModemGateway;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import jssc.SerialPort;
import jssc.SerialPortList;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;

/**
 * <p>
 * 用来存放序列端口信息, 和服务记载的设备
 * </p>
 * 
 */
public class DeviceInfoCache {

	private static final DeviceInfoCache INSTANCE = new DeviceInfoCache();
	private static final String NEW_MODEM_PREFIX = "newmodem";
	/**
	 * Static and shared by every bean, it gives the numeric suffix of generated gateway IDs such
	 * as newmodem1 and newmodem2, and is reset to 1 when the singleton is built.
	 */
	private static byte idCounter;
	private static Logger logger = Logger.getRootLogger();

	/**
	 * Set to RUNNING when updateDeviceInfo starts; only the normal end of that method sets it back
	 * to STOPPED.
	 */
	private CheckStatus status = CheckStatus.STOPPED;

	public CheckStatus getStatus() {
		return status;
	}

	public void setStatus(CheckStatus status) {
		this.status = status;
	}

	private DeviceInfoCache() {
		idCounter = 1;
	}

	private synchronized void incrementCounter() {
		idCounter++;
	}

	public static final DeviceInfoCache getInstance() {
		return INSTANCE;
	}

	/**
	 * Looks through keys gateway.0 to gateway.63 for the first value containing the gateway ID
	 * followed by " ," and clears only that key. The ten per-gateway keys are cleared only when
	 * such a key was found.
	 */
	public void deleteConfiguration(SerialModemBean serialModem) throws ConfigurationException {
		PropertiesConfiguration configuration = JDSMSServer.getInstance().getProperties();
		boolean flag = false;
		for (int i = 0; i < 64; i++)
		{
			String str = configuration.getString("gateway." + i, "");
			if (str.trim().length() == 0
					|| (str.indexOf(serialModem.getGatewayID() + " ,") == -1))
				continue;
			flag = true;
			configuration.clearProperty("gateway." + i);
			break;
		}
		if (flag)
		{
			configuration.clearProperty(serialModem.getGatewayID() + ".port");
			configuration.clearProperty(serialModem.getGatewayID() + ".baudrate");
			configuration.clearProperty(serialModem.getGatewayID() + ".manufacturer");
			configuration.clearProperty(serialModem.getGatewayID() + ".model");
			configuration.clearProperty(serialModem.getGatewayID() + ".protocol");
			configuration.clearProperty(serialModem.getGatewayID() + ".pin");
			configuration.clearProperty(serialModem.getGatewayID() + ".inbound");
			configuration.clearProperty(serialModem.getGatewayID() + ".outbound");
			configuration.clearProperty(serialModem.getGatewayID() + ".smsc_number");
			configuration.clearProperty(serialModem.getGatewayID() + ".init_string");
		}
		// Saves even when nothing was cleared.
		configuration.save();
	}

	public void updateDeviceInfo() {
		status=CheckStatus.RUNNING;
		final List<String> checkedPorts = new ArrayList<String>();
		// A single-thread executor runs the probes strictly one after another, and the loop blocks
		// on each result before submitting the next.
		ExecutorService checking = Executors.newSingleThreadExecutor();
		String[] portNames = SerialPortList.getPortNames();
		double t = (System.currentTimeMillis());
		// 先检测串口是否可连接
		for (int i = 0; i < portNames.length; i++) {
			// 串口名
			final double t3 = System.currentTimeMillis();
			Properties port = new Properties();
			String serialPortName = portNames[i];
			SerialPort port2 = new SerialPort(serialPortName);
			port.setProperty("portname", port2.getPortName());
			// A device already cached for this port lends its baud rate to the probe and, further
			// down, its gateway ID to the result.
			SerialModemBean sm = get(port2.getPortName());
			if (sm != null) {
				port.setProperty("baudrate", sm.getBaudrate() + "");
			}
			Future<SerialModemBean> submit = checking.submit(
					new ModemTester(port));
			SerialModemBean gateway = null;
			try {
				// Waits up to one hour per serial port; on timeout the task is cancelled with
				// interruption.
				gateway = (SerialModemBean) submit.get(1, TimeUnit.HOURS);
			} catch (InterruptedException e) {
				logger.error("\u68c0\u6d4b\u7aef\u53e3[" + port2.getPortName() + "]\u88ab\u6253\u65ad", e);
			} catch (ExecutionException e) {
				logger.error("\u68c0\u6d4b\u7aef\u53e3[" + port2.getPortName() + "]\u51fa\u73b0\u5f02\u5e38", e);
			} catch (TimeoutException e) {
				logger.error("\u68c0\u6d4b\u7aef\u53e3[" + port2.getPortName() + "]\u8d85\u65f6", e);
				submit.cancel(true);
				logger.info("\u53d6\u6d88\u68c0\u6d4b\u7aef\u53e3[" + port2.getPortName() + "]\u7684\u4efb\u52a1\u6210\u529f\u3002");
			}
			// Reached after any of the three caught failures. The placeholder takes the last entry
			// of GetSerialPortInfo.botelvs as its baud rate and FAILURE as its status.
			if (gateway == null) {// 超时或者没有sim卡
				gateway = new SerialModemBean();
				gateway.setPort(port2.getPortName());
				gateway.setBaudrate(GetSerialPortInfo.botelvs[GetSerialPortInfo.botelvs.length - 1]);
				gateway.setStatus(AGatewayHelper.GatewayStatuses.FAILURE);
				gateway.setGatewayID(null);
			}
			// Keeps the cached ID, so a rescan does not give a known port a new newmodem ID. For
			// an unknown port the ID stays null, and put assigns the next generated ID through the
			// DeviceBean constructor.
			if (sm != null) {
				gateway.setGatewayID(sm.getGatewayID());				
			}
			put(gateway);
			// Every probed port is recorded, failed or not, so the removal step below drops only
			// ports that were not seen at all.
			checkedPorts.add(port2.getPortName());
			double t2 = System.currentTimeMillis();
			logger.info("\u68c0\u6d4b\u7aef\u53e3[" + port2.getPortName() + "]\u8017\u8d39\u65f6\u95f4" + ((t2-t3) / 1000) + "\u79d2");
		}
		checking.shutdownNow();
		
		//再检测ip
		ExecutorService checkingIp = Executors.newSingleThreadExecutor();
		List<NetDeviceBean> deviceLists=new ArrayList<NetDeviceBean>();
		// Reads netdevice.0 to netdevice.63. The first element of each value is a device id, used
		// as the prefix of its ip, startPort and endPort keys. An exception while reading one
		// index prints it and skips only that index.
		for (int i = 0; i < 64; i++) {
			try {
				String string ="netdevice."+i;
				String[] property = JDSMSServer.getInstance().getProperties().getStringArray(string);
				if (! ArrayUtils.isEmpty(property)){
					NetDeviceBean bean=new NetDeviceBean();
					bean.setId(property[0]);
					bean.setDeviceIp(JDSMSServer.getInstance().getProperties().getString(property[0]+".ip"));
					bean.setStartPort(JDSMSServer.getInstance().getProperties().getInt(property[0]+".startPort"));
					bean.setEndPort(JDSMSServer.getInstance().getProperties().getInt(property[0]+".endPort"));
					deviceLists.add(bean);
				}
			} catch (Exception e) {
				 e.printStackTrace();
			}
		}
		for (int i = 0; i< deviceLists.size(); i++) {
			NetDeviceBean bean = deviceLists.get(i);
			// The range is inclusive: startPort 5000 and endPort 5003 give four probes, keyed as
			// ip:5000 through ip:5003.
			for (int j = bean.getStartPort(); j <= bean.getEndPort(); j++) {
				final double t4 = System.currentTimeMillis();
				bean.setCheckingPort(j);
				String deviceIp=bean.getDeviceIp()+":"+bean.getCheckingPort();
				SerialModemBean sm = get(deviceIp);			
				Future<SerialModemBean> submit = checkingIp.submit(new ModemTester(bean));
				SerialModemBean gateway = null;
				try {
					// IP ports get a one-minute limit per probe.
					gateway = submit.get(1, TimeUnit.MINUTES);
				} catch (InterruptedException e) {
					logger.error("\u68c0\u6d4b\u7aef\u53e3[" + deviceIp + "]\u88ab\u6253\u65ad", e);
				} catch (ExecutionException e) {
					logger.error("\u68c0\u6d4b\u7aef\u53e3[" + deviceIp + "]\u51fa\u73b0\u5f02\u5e38", e);
				} catch (TimeoutException e) {
					logger.error("\u68c0\u6d4b\u7aef\u53e3[" + deviceIp + "]\u8d85\u65f6", e);
					submit.cancel(true);
					logger.info("\u53d6\u6d88\u68c0\u6d4b\u7aef\u53e3[" + deviceIp + "]\u7684\u4efb\u52a1\u6210\u529f\u3002");
				}
				if (gateway == null) {// 超时或者没有sim卡
					gateway = new SerialModemBean();
					gateway.setPort(deviceIp);
					// Failed IP probes get a fixed 115200 baud rate.
					gateway.setBaudrate(115200);
					gateway.setStatus(AGatewayHelper.GatewayStatuses.FAILURE);
					gateway.setGatewayID(null);
				}
				if (sm!= null){
					gateway.setGatewayID(sm.getGatewayID());
				}
				put(gateway);
				checkedPorts.add(deviceIp);
				double t5 = System.currentTimeMillis();
				logger.info("\u68c0\u6d4b\u7aef\u53e3[" + deviceIp + "]\u8017\u8d39\u65f6\u95f4" + ((t5 - t4) / 1000)+ "\u79d2");
			}
			
		}
		checkingIp.shutdownNow();
		// 最后移除无效的串口
		@SuppressWarnings("unchecked")
		Collection<DeviceBean> rejected = CollectionUtils.selectRejected(devices,
				new Predicate() {
					@Override
					public boolean evaluate(Object object) {
						DeviceBean deviceBean = (DeviceBean) object;
						// 如果是CheckedPorts不包含此端口，那么就从服务中移除对应的网关
						if (!checkedPorts.contains(deviceBean.getDeviceInfo().getPort())) {
							Service.getInstance().getGateways().remove(Service.getInstance().getGateway(deviceBean.getDeviceInfo().getGatewayID()));
						}						
						return checkedPorts.contains(deviceBean.getDeviceInfo().getPort());
					}
				});
		// Rejected devices leave the list first; then their configuration entries are deleted one
		// by one, and a failure on one is printed without stopping the rest.
		devices.removeAll(rejected);
		for (DeviceBean bean : rejected) {
			try {
				deleteConfiguration(bean.deviceInfo);
			} catch (ConfigurationException e) {
				e.printStackTrace();
			}
		}

		rejected = null;
		portNames = null;
		// Converts the total elapsed milliseconds into seconds for the summary log line.
		t = (System.currentTimeMillis() - t) / 1000;
		logger.info("\u603b\u5171\u68c0\u6d4b\u4e86" + devices.size() + "\u4e2a\u8bbe\u5907\uff0c\u8017\u65f6" + t + "\u79d2");
		status=CheckStatus.STOPPED;
	}

	public enum CheckStatus {
		RUNNING,
		STOPPED;
	}
	

	/**
	 * Tests a GSM Modem
	 */
	class ModemTester implements Callable<SerialModemBean> {
		/**
		 * Exactly one of these two fields is set, according to the constructor used, and call
		 * picks the serial or IP probe from that.
		 */
		private Properties properties;
		private NetDeviceBean netDevice;

		ModemTester(Properties properties) {
			this.properties = properties;
		}
		ModemTester(NetDeviceBean netDevice) {
			this.netDevice = netDevice;
		}

		/**
		 * handler fills getSerialInfo.serialmodem. The serial number then goes through the NewAuth
		 * check, whose result is stored as the validate flag. updateAuthorizeTemp is called either
		 * way, and its failures are only logged. Returns the same bean the probe filled.
		 */
		@Override
		public SerialModemBean call() {
			GetPortInfo getSerialInfo = null;
			if (properties!=null){
				getSerialInfo = new GetSerialPortInfoByGateway(properties);				
			}else{
				getSerialInfo = new GetIpModemInfo(netDevice);
			}
			getSerialInfo.handler();
		
			// 加入授权检测
			boolean isValidate = NewAuth.checkDeviceAuth(getSerialInfo.serialmodem
					.getSerialnum());
			getSerialInfo.serialmodem.setValidate(isValidate);
			if (isValidate) {
				try {
					NewAuth.updateAuthorizeTemp();
				} catch (Exception e) {
					logger.error("", e);
				}
				cn.alvarex.helper.Logger.getInstance().logInfo("\u8bbe\u5907\u6388\u6743\u6709\u6548", null, getSerialInfo.serialmodem.getGatewayID());
			} else {
				try {
					NewAuth.updateAuthorizeTemp();
				} catch (Exception e) {
					logger.error("", e);
				}
				cn.alvarex.helper.Logger.getInstance().logInfo("\u8bbe\u5907\u672a\u6388\u6743", null, getSerialInfo.serialmodem.getGatewayID());
			}
			return getSerialInfo.serialmodem;
		}
	}

	/**
	 * Device list entries sort by port length first and then lexically, so COM2 sorts before
	 * COM10.
	 */
	public class DeviceBean implements Comparable<Object> {
		private SerialModemBean deviceInfo;
		private ModemGateway gateway;
		
		public SerialModemBean getDeviceInfo() {
			return deviceInfo;
		}

		public ModemGateway getGateway() {
			return gateway;
		}

		public void setGateway(ModemGateway gateway) {
			this.gateway = gateway;
		}

		/**
		 * Takes the current counter value as the ID suffix, then advances the counter.
		 */
		public DeviceBean(String port) {
			String gatewayId = NEW_MODEM_PREFIX + DeviceInfoCache.getIdCounter();
			incrementCounter();
			deviceInfo = new SerialModemBean(port, gatewayId);
		}
		

		/**
		 * A caller-supplied gateway ID is kept; a generated one is assigned only when the ID is
		 * null.
		 */
		public DeviceBean(SerialModemBean serialModem) {
			if (serialModem.getGatewayID() == null) {
				serialModem.setGatewayID(NEW_MODEM_PREFIX + DeviceInfoCache.getIdCounter());
				incrementCounter();
			}
			this.deviceInfo = serialModem;
		}

		/**
		 * Builds an IPModemGateway when modemFlag equals "IpModem", otherwise a
		 * SerialModemGateway, stores it in this bean, then starts it.
		 */
		public void startGateway() throws cn.alvarex.TimeoutException, GatewayException, IOException,
				InterruptedException {
			if ("IpModem".equals(deviceInfo.getModemFlag()))
			{
				this.gateway = new IPModemGateway(deviceInfo);			
			}
			else {
				this.gateway = new SerialModemGateway(deviceInfo);
			}
			this.gateway.startGateway();
		}

		/**
		 * A String equals this device when it matches either the port or the gateway ID. Otherwise
		 * ports are ordered by length, then lexically: with this port COM3, the key COM12 is
		 * longer and gives -1. DeviceBean and SerialModemBean compare by port only. Any other
		 * type, null included, yields 0.
		 */
		@Override
		public int compareTo(Object o) {
			int i = 0;
			if (o instanceof String) {
				String str = (String) o;
				if (str.equals(deviceInfo.getPort()) || str.equals(deviceInfo.getGatewayID()))
					i = 0;
				else if (str.length() > deviceInfo.getPort().length())
					i = -1;
				else if (str.length() == deviceInfo.getPort().length()) {
					i = deviceInfo.getPort().compareTo(str);
				} else {
					i = 1;
				}
			} else if (o instanceof DeviceBean) {
				String str = ((DeviceBean) o).deviceInfo.getPort();
				if (str.length() > deviceInfo.getPort().length())
					i = -1;
				else if (str.length() == deviceInfo.getPort().length()) {
					i = deviceInfo.getPort().compareTo(str);
				} else {
					i = 1;
				}
			} else if (o instanceof SerialModemBean) {
				String str = ((SerialModemBean) o).getPort();
				if (str.length() > deviceInfo.getPort().length())
					i = -1;
				else if (str.length() == deviceInfo.getPort().length()) {
					i = deviceInfo.getPort().compareTo(str);
				} else {
					i = 1;
				}
			}
			return i;
		}

		static SerialModemBean fetchDeviceInfo(DeviceBean node) {
			return node.deviceInfo;
		}

		/**
		 * Replaces the bean's device info in place and returns the new value.
		 */
		static SerialModemBean setDeviceInfo(DeviceBean node, SerialModemBean serialModemBean) {
			node.deviceInfo = serialModemBean;
			return serialModemBean;
		}

	}

	// 设备列表
	private Vector<DeviceBean> devices = new Vector<DeviceInfoCache.DeviceBean>();
	

	/**
	 * Does nothing when no device matches the key.
	 */
	public void remove(Object object) {
		DeviceBean bean = findDevice(object);
		if (bean == null)
			return;
		devices.remove(bean);
	}

	/**
	 * When a device with the same port already exists, that bean is returned unchanged and the
	 * argument is ignored; use put to replace it.
	 */
	public DeviceBean add(SerialModemBean serialModem) {
		DeviceBean bean = findDevice(serialModem);
		if (bean != null)
			return bean;
		return add(new DeviceBean(serialModem));
	}

	public DeviceBean add(DeviceBean deviceBean) {
		DeviceBean bean = findDevice(deviceBean);
		if (bean != null)
			return bean;
		devices.add(deviceBean);
		// Re-sorting after each insert keeps the list in compareTo order.
		Collections.sort(devices);
		return deviceBean;
	}

	public DeviceBean add(String serialPortName) {
		// The ID is generated here, so the DeviceBean constructor sees a non-null ID and does not
		// advance the counter again.
		String gatewayId = NEW_MODEM_PREFIX + idCounter;
		incrementCounter();
		return add(new SerialModemBean(serialPortName, gatewayId));
	}

	/**
	 * Returns the cached SerialModemBean itself, or null when nothing matches.
	 */
	public SerialModemBean get(Object key) {
		DeviceBean node = findDevice(key);
		if (node == null)
			return null;
		return DeviceBean.fetchDeviceInfo(node);
	}
	
	/**
	 * Compares ports ignoring case, unlike findDevice, and returns the first match or null.
	 */
	public SerialModemBean findByPort(String port) {
		SerialModemBean result = null;
		for (DeviceBean deviceBean : devices) {
			SerialModemBean tmp = deviceBean.getDeviceInfo();
			if (tmp != null && tmp.getPort() != null && tmp.getPort().equalsIgnoreCase(port)) {
				result = tmp;
				break;
			}

		}
		return result;
	}

	/**
	 * Linear search returning the first device whose compareTo with the key is 0, or null.
	 */
	@SuppressWarnings("unchecked")
	public DeviceBean findDevice(final Object object) {
		return (DeviceBean) CollectionUtils.find(devices, new Predicate() {
			@Override
			public boolean evaluate(Object node) {
				return ((DeviceBean) node).compareTo(object) == 0;
			}
		});
	}

	/**
	 * The returned list is new, but it holds the same SerialModemBean instances the cache uses.
	 */
	public List<SerialModemBean> getAll() throws CloneNotSupportedException {
		ArrayList<SerialModemBean> arrayList = new ArrayList<SerialModemBean>();
		for (int i = 0; i < devices.size(); i++) {
			arrayList.add(DeviceBean.fetchDeviceInfo(devices.get(i)));
		}
		return arrayList;
	}

	/**
	 * Matches by port: when a device is found its info is replaced, otherwise a new device is
	 * added, with a generated ID if the ID is null.
	 */
	public DeviceBean put(SerialModemBean modem) {
		DeviceBean node = findDevice(modem);
		if (node == null) {
			node = add(new DeviceBean(modem));
		} else {
			DeviceBean.setDeviceInfo(node, modem);
		}
		return node;
	}

	static Logger getLogger() {
		return logger;
	}

	static byte getIdCounter() {
		return idCounter;
	}

	static void incrementCounter(DeviceInfoCache deviceInfoCache) {
		deviceInfoCache.incrementCounter();
	}
}
