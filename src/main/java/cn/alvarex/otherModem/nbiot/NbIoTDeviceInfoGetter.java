/*
 * Keeps a process-wide registry of NB-IoT modems and the SerialPort objects kept for them. The
 * modems are either real serial devices or virtual ones backed by an MQTT client. Devices enter
 * the registry in three ways: a scan of every serial port at every configured baud rate, a reload
 * of the gateway entries stored in the server properties, or the addition of a virtual device. A
 * rescan drops real entries and keeps virtual ones. Callers then look devices up by port, gateway
 * or communication ID to pick a sending device, check its usage status and authorization, and save
 * or clear its stored configuration. The two static vectors are shared by every caller of the
 * singleton.
 */
package cn.alvarex.otherModem.nbiot;

import cn.alvarex.OutboundMessage;
import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.jdsmsserver.web.NewAuth;
import cn.alvarex.otherModem.bean.BC26NbIoTBean;
import cn.alvarex.otherModem.bean.NbIoTBean;
import cn.alvarex.otherModem.bean.VitualNbIoTBean;
import cn.alvarex.otherModem.common.Const;
import cn.alvarex.otherModem.common.Utils;
import cn.alvarex.otherModem.driver.nbiotDriver.NbIoTDriver;
import cn.alvarex.otherModem.driver.nbiotDriver.VirtualNbIoTDriver;
import cn.alvarex.otherModem.modem.Modem;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import jssc.SerialPort;
import jssc.SerialPortList;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.log4j.Logger;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class NbIoTDeviceInfoGetter {
	

	/**
	 * Holds the last available-message count logged for each serial number, so checkAuthorizeInfo
	 * logs only when that count changes.
	 */
	Map<String,Integer> avaliableNums=new HashMap<>();
	/**
	 * Round-robin cursor for getPortIDByLoop, kept across calls; it starts at -1 so the first
	 * increment lands on index 0.
	 */
	private static int loopIndex=-1;
	
	public static final Logger log = Logger.getRootLogger();
	
	/**
	 * Only these detected type strings are accepted during a scan; a port reporting any other type
	 * is closed and not registered.
	 */
	public static final List<String> NBIOT_DEVICE_TYPE_LIST =new ArrayList<String>(){{
		add("M5310-A");
		add("Quectel_BC26");
		add("SIM7020C");
		add("XYM110");
		add("Quectel_BC32-B8");
	}};
	
	/**
	 * Ports known for registered devices, looked up by port name; a virtual device gets an
	 * unopened SerialPort named after its virtual port ID.
	 */
	private static Vector<SerialPort> serialPorts = new Vector<SerialPort>();
	/**
	 * Every known device; its order sets round-robin selection and the first idle device picked by
	 * hasIdleDevice.
	 */
	private static Vector<NbIoTBean> nbIoTBeans = new Vector<NbIoTBean>();
	
	/**
	 * The instance is created when getInstance first touches this holder class.
	 */
	private static class SingletonHolder {
		private static NbIoTDeviceInfoGetter instance = new NbIoTDeviceInfoGetter();

		static NbIoTDeviceInfoGetter get() {
			return instance;
		}
	}
	
	private NbIoTDeviceInfoGetter() {
	}

	public static NbIoTDeviceInfoGetter getInstance() {
		return SingletonHolder.get();
	}
	
	/**
	 * Removes only real devices and real ports and keeps virtual entries. Each pass searches again
	 * from the start for the first non-virtual index. Example: [virtual, realA, realB] removes
	 * index 1 twice, then the search returns -1.
	 */
	public synchronized void deleteAll() {
		int index=getindexByDeviceType(nbIoTBeans);
		while(index>=0) {
			nbIoTBeans.removeElementAt(index);
			index=getindexByDeviceType(nbIoTBeans);
		}
		index=getindexByComName(serialPorts);
		while(index>=0) {
			serialPorts.removeElementAt(index);
			index=getindexByComName(serialPorts);
		}
	}
	
	public void addNbIoT(NbIoTBean nbIoTBean) {
		nbIoTBeans.add(nbIoTBean);
	}
	
	/**
	 * Returns a copy, so callers can iterate it while the registry changes.
	 */
	public List<NbIoTBean> getAll(){
		List<NbIoTBean> list=new ArrayList<NbIoTBean>();
		for(int i=0;i<nbIoTBeans.size();i++) {
			list.add(nbIoTBeans.get(i));
		}
		return list;
	}
	
	/**
	 * Rebuilds the real-device part of the registry by probing ports. Each port tries the baud
	 * rates in Const.BAUDRATES order. The first rate at which AT answers and the type is on the
	 * list wins, and the inner loop breaks, so one port yields at most one device. Gateway IDs
	 * follow discovery order: two devices found become nbiot1 and nbiot2, whatever their port
	 * names.
	 */
	public synchronized void getNbIoTDeviceInfo() throws Exception {
		long start = System.currentTimeMillis();
		deleteAll();
		int num=1;

		String[] portNames = SerialPortList.getPortNames();
		for (int i = 0; i < portNames.length; i++) {
			for(int j=0;j<Const.BAUDRATES.length;j++) {
				// A fresh SerialPort is made for each attempt because the previous one was closed.
				SerialPort currentPort = new SerialPort(portNames[i]);
				log.info("正在尝试打开端口:"+portNames[i]);
				if (!Utils.openPort(Const.BAUDRATES[j], currentPort)){
					log.error("端口"+portNames[i]+"打开失败。。。");
					continue;
				}
				if(NbIoTDriver.checkAT(currentPort)) {
					String type=NbIoTDriver.checkDeviceType(currentPort);
					NbIoTBean nbIoTBean = null;
					// Quectel_BC26 modems get the subclass bean; the type-list check below still
					// decides whether the bean is kept.
					if("Quectel_BC26".equals(type)) {
						nbIoTBean=new BC26NbIoTBean();
					}
					else {
						nbIoTBean=new NbIoTBean();
					}
					
					if (isNbIoTDeviceType(type)){
						nbIoTBean.setDeviceType(type);
						nbIoTBean.setAT(true);
						nbIoTBean.setBaudrate(Const.BAUDRATES[j]);
						nbIoTBean.setGatewayID("nbiot" + num);
						num++;
						nbIoTBean.setPortID(portNames[i]);
						// Signal and serial number are read through the type-specific driver while
						// the port is still open; the communication ID is then derived from that
						// serial number.
						String signal = Modem.getDriver(nbIoTBean.getDeviceType()).getSignal(currentPort);
						String serialNumber = Modem.getDriver(nbIoTBean.getDeviceType()).getSerialNumber(currentPort);
						String communicationID=NbIoTDriver.getNbIoTDriver(nbIoTBean.getDeviceType()).getCommunicationID(serialNumber);
						nbIoTBean.setSerialNumber(serialNumber);
						nbIoTBean.setCommunicationID(communicationID);
						signal = signal.replace(" ", "");
						nbIoTBean.setSignal(signal);
						// Newly found devices start as not in use ("0").
						nbIoTBean.setUsingStatus("0");
						addNbIoT(nbIoTBean);
						// The port object stays registered although it is closed next, so
						// getSerialPort later returns it by name instead of creating another.
						serialPorts.add(currentPort);
						Utils.closePort(currentPort);
						break;
					}
					Utils.closePort(currentPort);
				}
				else {
					Utils.closePort(currentPort);
				}
			}
		}

		// A second pass sets each bean's serial number from getSerialNumber and refreshes its
		// validation; it also covers virtual beans kept from before the scan.
		for (int i = 0; i < nbIoTBeans.size(); i++) {
			NbIoTBean nbIoTBean=nbIoTBeans.get(i);
			String serialNumber = getSerialNumber(nbIoTBean.getPortID());
			nbIoTBean.setSerialNumber(serialNumber);
			nbIoTBean.updateValidate(serialNumber);
		}


		long end = System.currentTimeMillis();
		NbIoTDeviceInfoGetter.log.info("检测设备花费：" + (end - start) + "ms");
	}

	private boolean isNbIoTDeviceType(String type) {
		if(NBIOT_DEVICE_TYPE_LIST.contains(type))
			return true;
		return false;
	}

	/**
	 * Usage status "1" means in use; this collects the gateway IDs of those devices.
	 */
	public List<String> getUsingNbIoTList(){
		List<String> list=new ArrayList<String>();
		for(int i=0;i<nbIoTBeans.size();i++) {
			NbIoTBean nbIoTBean=nbIoTBeans.get(i);
			if(nbIoTBean.getUsingStatus().equals("1")) {
				list.add(nbIoTBean.getGatewayID());
			}
		}
		return list;
	}
	
	/**
	 * Creates a virtual device on the lowest free virtual port slot, and its gateway ID takes the
	 * slot number: port Vitual-3-COM gives nbiot3(V). Returns false with nothing added when no
	 * slot is left or the MQTT client cannot be built. Its serial number is set to its
	 * communication ID.
	 */
	public boolean addVitualDevice() {
		String vitualPortID=nextVitualPortID();
		if(Utils.isEmptyStr(vitualPortID)) {
			log.error("已经到达可添加的虚拟设备的最大数目！");
			return false;
		}
		VitualNbIoTBean vitualNbIoTBean=new VitualNbIoTBean();
		vitualNbIoTBean.setDeviceType("JD-VITUAL-NBIOT-DEVICE");
		vitualNbIoTBean.setNetworkNormal(true);
		vitualNbIoTBean.setPortID(vitualPortID);
		vitualNbIoTBean.setGatewayID("nbiot"+vitualPortID.split("-")[1]+"(V)");
		vitualNbIoTBean.setAT(true);
		vitualNbIoTBean.setSignal(VirtualNbIoTDriver.getInstance().getSignal(null));
		String communicationID=VirtualNbIoTDriver.getInstance().getCommunicationID("");
		vitualNbIoTBean.setCommunicationID(communicationID);
		MqttClient client=generateMqttClient(communicationID);
		if(client==null)
			return false;
		vitualNbIoTBean.setClient(client);
		vitualNbIoTBean.setSerialNumber(communicationID);
		vitualNbIoTBean.updateValidate(communicationID);
		addNbIoT(vitualNbIoTBean);
		
		// An unopened placeholder port lets getSerialPort find this device by name.
		SerialPort currentPort = new SerialPort(vitualPortID);
		serialPorts.add(currentPort);
		
		return true;
	}

	/**
	 * Finds the first name Vitual-i-COM not yet used, for i from 1 to max_number_of_vitual_device
	 * (default 100). Example: with Vitual-1-COM and Vitual-3-COM present it returns Vitual-2-COM.
	 * Returns "" when every slot is taken.
	 */
	private String nextVitualPortID() {
		String portID="";
		PropertiesConfiguration properties=JDSMSServer.getInstance().getProperties();
		int maxNum=properties.getInt("max_number_of_vitual_device",100);
		ArrayList<NbIoTBean> vitualDevices=getVitualDevice();
		String vitualName;
		Set<String> existPortIDs=new HashSet<String>();
		for(int i=0;i<vitualDevices.size();i++) {
			vitualName=vitualDevices.get(i).getPortID();
			if(Utils.isEmptyStr(vitualName)) {
				continue;
			}
			existPortIDs.add(vitualName);
		}
		for(int i=1;i<=maxNum;i++) {
			vitualName="Vitual-"+i+"-COM";
			if(!existPortIDs.contains(vitualName)) {
				portID=vitualName;
				break;
			}
		}
		return portID;
	}

	/**
	 * Virtual devices are recognised by their device type string, not by bean class.
	 */
	public ArrayList<NbIoTBean> getVitualDevice() {
		ArrayList<NbIoTBean> vitualDevices=new ArrayList<NbIoTBean>();
		for(int i=0;i<nbIoTBeans.size();i++) {
			if("JD-VITUAL-NBIOT-DEVICE".equals(nbIoTBeans.get(i).getDeviceType())) {
				vitualDevices.add(nbIoTBeans.get(i));
			}
		}
		return vitualDevices;
	}

	/**
	 * Scans the whole registry without stopping, so the last bean with this port ID wins; returns
	 * "" when none match. portID must not be null.
	 */
	public String getSerialNumber(String portID) {
		String serialNumber = "";
		for (int i = 0; i < nbIoTBeans.size(); i++) {
			NbIoTBean nb = nbIoTBeans.get(i);
			if (portID.equals(nb.getPortID())) {
				serialNumber = nb.getSerialNumber();
			}
		}
		return serialNumber;
	}
	
	/**
	 * 获取当前正在使用的NbIoT设备
	 */
	public List<NbIoTBean> getUsingNbIoTs() {
		List<NbIoTBean> list = new ArrayList<NbIoTBean>();
		for (int i = 0; i < nbIoTBeans.size(); i++) {
			NbIoTBean nb = nbIoTBeans.get(i);
			if (nb.getUsingStatus().equals("1")) {
				list.add(nb);
			}
		}
		return list;
	}


	/**
	 * 判断一个端口是否被开始使用
	 * 
	 * @param portID
	 * @return true-使用中，false-未使用
	 */
	public boolean isNbIoTUsing(String portID) {
		for (int i = 0; i < nbIoTBeans.size(); i++) {
			NbIoTBean nb = nbIoTBeans.get(i);
			if (portID.equals(nb.getPortID()) && nb.getUsingStatus().equals("1")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * For a virtual device, the MQTT subscription is dropped and the client closed first; failures
	 * there are logged and deletion goes on. Then the first bean on this port has its properties
	 * cleared and is removed, along with the first serial port of the same name.
	 */
	public void deleteNbIoT(String portID) throws ConfigurationException {
		NbIoTBean bean=findDeviceByPortID(portID);
		if(bean instanceof VitualNbIoTBean) {
			try {
				String communicationID = bean.getCommunicationID();
				MqttClient client = ((VitualNbIoTBean) bean).getClient();
				client.unsubscribe(communicationID);
				client.close(true);
			} catch (Exception e) {
				log.error("虚拟设备"+bean.getGatewayID()+"删除异常!");
			}
		}
		for(int i=0;i<nbIoTBeans.size();i++) {
			NbIoTBean nbIoTBean=nbIoTBeans.get(i);
			if(nbIoTBean.getPortID().equals(portID)) {
				// clearDeviceConfig saves the properties file; if that throws
				// ConfigurationException, the bean is not removed.
				clearDeviceConfig(nbIoTBean);
				nbIoTBeans.removeElementAt(i);
				
				for (int j = 0; j < serialPorts.size(); j++) {
					if (serialPorts.get(j).getPortName().equals(portID)) {
						serialPorts.removeElementAt(j);
						break;
					}
				}
				break;
			}
		}
	}

	/**
	 * Clears the first of the slots nbiotDevice.0 to nbiotDevice.63 whose value equals the
	 * gateway ID. The per-gateway keys are removed only when such a slot was found.
	 * The file is saved in every case.
	 */
	private void clearDeviceConfig(NbIoTBean nb) throws ConfigurationException {
		PropertiesConfiguration properties = JDSMSServer.getInstance().getProperties();
		boolean flag = false;
		for (int i = 0; i < 64; i++) {
			if (properties.getString("nbiotDevice." + i, "").trim().length() != 0
					&& properties.getString("nbiotDevice." + i, "").equals(nb.getGatewayID())) {
				properties.clearProperty("nbiotDevice." + i);
				flag = true;
				break;	
			}
		}

		if (flag == true) {
			properties.clearProperty(nb.getGatewayID() + ".port");
			properties.clearProperty(nb.getGatewayID() + ".device_type");
			properties.clearProperty(nb.getGatewayID() + ".baudrate");
			properties.clearProperty(nb.getGatewayID() + ".using_status");
			properties.clearProperty(nb.getGatewayID() + ".serial_number");
			properties.clearProperty(nb.getGatewayID() + ".communication_id");
		}

		properties.save();
	}

	/**
	 * Adds the gateway to the first empty nbiotDevice slot (0 to 63) unless a slot already reads
	 * back as this gateway ID. Then it writes the six per-gateway keys and saves. If all 64 slots
	 * are full, no slot is written, but the per-gateway keys still are.
	 */
	public void saveConfigInfo(NbIoTBean nbIoTBean) throws ConfigurationException {
		PropertiesConfiguration properties = JDSMSServer.getInstance().getProperties();
		Configuration subset = JDSMSServer.getInstance().getProperties().subset("nbiotDevice");
		boolean flag = false;
		Iterator<String> iterator = subset.getKeys();
		while (iterator.hasNext()) {
			String key = iterator.next();
			// The subset's keys are the slot suffixes, so each value read here is one slot's
			// content.
			if (subset.getString(key).equals(nbIoTBean.getGatewayID())) {
				flag = true;
				break;
			}
		}

		if (flag == false) {
			for (int i = 0; i < 64; i++) {
				// A slot counts as empty when its value is missing or has zero length.
				if (JDSMSServer.getInstance().getProperties().getString("nbiotDevice." + i, "").length() == 0) {
					properties.setProperty("nbiotDevice." + i, nbIoTBean.getGatewayID() + ",NbIoT");
					break;
				}
			}
		}

		properties.setProperty(nbIoTBean.getGatewayID() + ".port", nbIoTBean.getPortID());
		properties.setProperty(nbIoTBean.getGatewayID() + ".device_type", nbIoTBean.getDeviceType());
		properties.setProperty(nbIoTBean.getGatewayID() + ".baudrate", nbIoTBean.getBaudrate());
		properties.setProperty(nbIoTBean.getGatewayID() + ".serial_number", nbIoTBean.getSerialNumber());
		properties.setProperty(nbIoTBean.getGatewayID() + ".using_status", nbIoTBean.getUsingStatus());
		properties.setProperty(nbIoTBean.getGatewayID()+".communication_id", nbIoTBean.getCommunicationID());
		properties.save();
	}

	/**
	 * True if any bean on this port has status "1"; every bean's port ID must be non-null.
	 */
	public boolean checkStartNbIoT(String portID) {
		for (NbIoTBean nb : nbIoTBeans) {
			if (nb.getPortID().equals(portID)) {
				if (nb.getUsingStatus().equals("1")) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Counterpart of checkStartNbIoT: true if any bean on this port has status "0".
	 */
	public boolean checkStopNbIoT(String portID) {
		for (NbIoTBean nb : nbIoTBeans) {
			if (nb.getPortID().equals(portID)) {
				if (nb.getUsingStatus().equals("0")) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Falls back to 9600 when no device is registered on the port.
	 */
	public int getbaudrate(String portID){
		NbIoTBean nb=findDeviceByPortID(portID);
		if(nb!=null) {
			return nb.getBaudrate();
		}
		log.error("获取波特率失败，采用默认波特率9600");
		return 9600;
	}
	
	/**
	 * Searches the copy from getAll and returns the first bean on this port, or null.
	 */
	public NbIoTBean findDeviceByPortID(String id) {
		List<NbIoTBean> allDevices=getAll();
		for(int i=0;i<allDevices.size();i++)
			if(allDevices.get(i).getPortID().equals(id)) {
				return allDevices.get(i);
			}
		return null;
	}
	
	public NbIoTBean findDeviceByGatewayID(String id) {
		List<NbIoTBean> allDevices=getAll();
		for(int i=0;i<allDevices.size();i++)
			if(allDevices.get(i).getGatewayID().equals(id)) {
				return allDevices.get(i);
			}
		return null;
	}
	
	public VitualNbIoTBean findVitualNbIoTBeanByPortID(String id) {
		NbIoTBean nb=findDeviceByPortID(id);
		if(nb instanceof VitualNbIoTBean) {
			return (VitualNbIoTBean)nb;
		}
		return null;
	}
	
	/**
	 * Matches any bean, virtual or real, by communication ID; returns the first match or null.
	 */
	public NbIoTBean findVitualNbIoTBeanByCommunicationID(String communicationID) {
		List<NbIoTBean> allDevices=getAll();
		for(int i=0;i<allDevices.size();i++)
			if(allDevices.get(i).getCommunicationID().equals(communicationID)) {
				return allDevices.get(i);
			}
		return null;
	}

	public BC26NbIoTBean findBC26NbIoTBeanByPortID(String id) {
		NbIoTBean nb=findDeviceByPortID(id);
		if(nb instanceof BC26NbIoTBean) {
			return (BC26NbIoTBean)nb;
		}
		return null;
	}
	
	/**
	 * Expects the port of a registered virtual device, since the lookup result is dereferenced
	 * directly.
	 */
	public MqttClient findClientByPortID(String id) {
		VitualNbIoTBean vitualNbIoTBean=findVitualNbIoTBeanByPortID(id);
		return vitualNbIoTBean.getClient();
	}
	
	/*
	 * 按照轮询方式返回设备
	 */
	public String getPortIDByLoop(OutboundMessage message) {
		// Returns "" when no device is in use, or when the message lacks a gateway ID or a
		// recipient.
		if(getUsingNbIoTList().isEmpty())
			return "";
		String gatewayId = message.getGatewayId();
		String originator=message.getRecipient();	
		if(gatewayId==null ||gatewayId.equals(""))
			return "";
		if(originator==null || originator.equals(""))
			return "";
		// "~" asks for round-robin. The cursor advances up to size times, wrapping to 0 past the
		// end, and the first in-use device is returned. Example: three beans, cursor at 1, only
		// bean 0 in use: the cursor moves to 2 (unused), then wraps to 0 (in use). Bean 0's port
		// is returned and the next call starts at 1.
		if("~".equals(gatewayId)) {
			for(int i=0;i<nbIoTBeans.size();i++) {
				loopIndex++;
				if(loopIndex<nbIoTBeans.size()) {
					if(nbIoTBeans.get(loopIndex).getUsingStatus().equals("1")) {
						return nbIoTBeans.get(loopIndex).getPortID();
					}
				}
				else {
					loopIndex=0;
					if(nbIoTBeans.get(loopIndex).getUsingStatus().equals("1")) {
						return nbIoTBeans.get(loopIndex).getPortID();
					}
				}
			}
			loopIndex++;
			log.error("没有找到可用的端口");
			return "";
		}
		else {
			// A named gateway is returned by lookup alone, without checking its usage status.
			NbIoTBean nb=findDeviceByGatewayID(gatewayId);
			if(nb!=null) {
				return nb.getPortID();
			}
			log.error("设备"+message.getGatewayId()+"未启用或者不存在。。。");
			return "";
		}
	}
	
	/**
	 * Lowers the remaining message allowance stored for this device's serial number by one; an
	 * SQLException on the update is ignored.
	 */
	public void updateAvaliableNum(String portID){
		String serialNumber=findDeviceByPortID(portID).getSerialNumber();
		int a = NewAuth.getAvaliableNum(serialNumber);
		a-=1;
		try {
			NewAuth.updateAvaliableNum(serialNumber,a);
		} catch (SQLException e) {
		}
	}
	
	/*
	 * 查找一个空闲的设备并标记为使用中
	 */
	public boolean hasIdleDevice(OutboundMessage message) {
		// Claims a device for sending: it records the device's port on the message and marks the
		// device not idle, where it stays until something sets it idle again. For "~" the first
		// idle device in registry order is taken, whatever its usage status.
		String gatewayId = message.getGatewayId();
		if("~".equals(gatewayId)) {
			for(int i=0;i<nbIoTBeans.size();i++) {
				if(nbIoTBeans.get(i).isSendIdle()) {
					message.setUsingPortID(nbIoTBeans.get(i).getPortID());
					nbIoTBeans.get(i).setSendIdle(false);
					return true;
				}
			}
		}
		else {
			NbIoTBean nb=findDeviceByGatewayID(gatewayId);
			if(nb!=null) {
				if(nb.isSendIdle()){
					message.setUsingPortID(nb.getPortID());
					nb.setSendIdle(false);
					return true;
				}
			}
			else {
				return false;
			}
		}
		return false;
	}

	/**
	 * Returns the registered port with this name if there is one. Otherwise it creates a port,
	 * opens and closes it at the stored baud rate (9600 if unknown), registers it and returns it
	 * closed. It shares its lock with getNbIoTDeviceInfo and deleteAll.
	 */
	public synchronized SerialPort getSerialPort(String portID) {

		for (int i = 0; i < serialPorts.size(); i++) {
			if (serialPorts.get(i).getPortName().equals(portID)) 
				return serialPorts.get(i);
		}
		
		final SerialPort serialPort=new SerialPort(portID);
		Utils.openPort(getbaudrate(portID), serialPort);	
		serialPorts.add(serialPort);
		Utils.closePort(serialPort);
		return serialPort;
	}

	/**
	 * 检测设备是否被注册作为短信猫设备
	 * 
	 * @param serialNumber
	 * @return true-完成注册，false-未完成注册
	 */
	public boolean isNbIoTRegistered(String serialNumber) throws Exception {
		// Registration needs a non-empty regcode; a result containing "null" counts as empty. Only
		// then is the device authorization checked.
		String result=NewAuth.getAuthorizeInfo(serialNumber,"regcode");
		
		if(result==null || result.indexOf("null")!=-1) {
			result="";
		}

		if(result.equals("")) {
			return false;
		}
		return NewAuth.checkDeviceAuth(serialNumber);
	}

	/**
	 * Returns the communication ID of the first device on the port, or "" for a null or unknown
	 * port.
	 */
	public String getOriginator(String portID) {
		String originator="";
		if(portID==null)
			return "";
		
		for(int i=0;i<nbIoTBeans.size();i++) {
			if(nbIoTBeans.get(i).getPortID().equals(portID)) {
				originator=nbIoTBeans.get(i).getCommunicationID();
				break;
			}
		}
		return originator;
	}

	/**
	 * A validated device always passes. Otherwise the message text gets the registration prompt
	 * prefix, and the device passes while its remaining allowance is at least 1: allowance 5 gives
	 * true, 0 gives false. The port must be registered, because the first two lookups run before
	 * the try block. Exceptions inside the block return false.
	 */
	public boolean checkAuthorizeInfo(String portID,OutboundMessage message) {
		String gatewayID = findDeviceByPortID(portID).getGatewayID();
		String serialNumber = findDeviceByPortID(portID).getSerialNumber();
		try {
			if (findDeviceByPortID(portID).isValidate()) {
				return true;
			}

			// 未授权时在短信内容前加上注册提示
			if (message!=null) {
				message.setText("<请填写设备注册码>" + message.getText());
			}

			int a = NewAuth.getAvaliableNum(serialNumber);
			
			
			// The cached Integer is unboxed for the comparison, so the log line appears only when
			// the count differs from the last one logged.
			if(avaliableNums.get(serialNumber)==null || avaliableNums.get(serialNumber)!=a) {
				avaliableNums.put(serialNumber, a);
				log.info("设备未授权，还可收发" + a + "条短信" +gatewayID);
			}
			if (a >= 1) {
				return true;
			} else {
				log.warn("设备未授权，收发信息条数已达到最大限制88条,已停止收发信息" +gatewayID);
				return false;
			}
		} catch (Exception e) {
			log.info("获取设备授权信息失败：" +gatewayID,e);
			return false;
		}
	}

	/**
	 * Loads devices from the properties. Each nbiotDevice slot names a gateway whose keys give
	 * port, type, baud rate (default 9600), serial number, status (default "0") and communication
	 * ID. A virtual entry whose MQTT client cannot be built is skipped. Each device is then
	 * validated, and its port is opened and probed; a failed AT probe forces status "0".
	 */
	public void initForNbIoT() {
		PropertiesConfiguration properties = JDSMSServer.getInstance().getProperties();
		serialPorts.removeAllElements();
		Configuration nbiotdevice = properties.subset("nbiotDevice");
		Iterator<String> keys = nbiotdevice.getKeys();
		while (keys.hasNext()) {
			String gatewayId = nbiotdevice.getString(keys.next());
			String port = properties.getString(gatewayId + ".port", "");
			String deviceType = properties.getString(gatewayId + ".device_type", "");
			int baudrate = properties.getInt(gatewayId + ".baudrate" , 9600);
			String serialNumber = properties.getString(gatewayId + ".serial_number", "");
			String usingStatus = properties.getString(gatewayId + ".using_status", "0");
			String communiticationID=properties.getString(gatewayId + ".communication_id", "");

			NbIoTBean nb=null;
			if("JD-VITUAL-NBIOT-DEVICE".equals(deviceType)){
				nb=new VitualNbIoTBean();
			}
			else if("Quectel_BC26".equals(deviceType)) {
				nb=new BC26NbIoTBean();
			}
			else
				nb=new NbIoTBean();
			nb.setGatewayID(gatewayId);
			nb.setPortID(port);
			nb.setDeviceType(deviceType);
			nb.setBaudrate(baudrate);
			nb.setSerialNumber(serialNumber);
			nb.setUsingStatus(usingStatus);
			nb.setCommunicationID(communiticationID);
			
			if(nb instanceof VitualNbIoTBean) {
				MqttClient mqttClient=generateMqttClient(communiticationID);
				if(mqttClient==null) {
					log.error("由于未成功初始化MQTT客户端，"+gatewayId+"初始化失败。。。");
					continue;
				}
				((VitualNbIoTBean) nb).setClient(mqttClient);
			}
			
			addNbIoT(nb);
		}

		for (NbIoTBean nb : getAll()) {
			String serialNumber=nb.getSerialNumber();
			nb.updateValidate(serialNumber);

			SerialPort currentPort = new SerialPort(nb.getPortID());
			if (!Utils.openPort(nb.getBaudrate(), currentPort)) {
				log.error("从配置文件中读取的设备初始化失败。。。", null);
				continue;
			}
			
			serialPorts.add(currentPort);
			boolean result=NbIoTDriver.checkAT(currentPort);
			if(result==false)
				nb.setUsingStatus("0");
			nb.setAT(result);
			nb.setSignal(Modem.getDriver(nb.getDeviceType()).getSignal(currentPort));
			// Unused devices have their port closed; in-use ones stay open and registered, and the
			// driver's startDevice is called with the port name, then stopDevice if starting
			// fails.
			if (nb.getUsingStatus().equals("0")) {
				Utils.closePort(currentPort);
				continue;
			}
				if (!Modem.getDriver(nb.getDeviceType()).startDevice(currentPort.getPortName())) {
					Modem.getDriver(nb.getDeviceType()).stopDevice(currentPort.getPortName());
				}

		}
	}

	//生成MQTT客户端的代码
	public MqttClient generateMqttClient(String communicationID) {

		// Builds the broker URL from settings.mqtt_server and settings.mqtt_port and uses
		// in-memory persistence. The client ID is the communication ID plus a fixed suffix.
		// Returns null if construction fails; no connection is made here.
		MqttClient sampleClient = null;
		PropertiesConfiguration properties = JDSMSServer.getInstance().getProperties();
		String mqtt_server=properties.getString("settings.mqtt_server", "203.0.113.10");
		String mqtt_port=properties.getString("settings.mqtt_port", "1883");
		String broker="tcp://"+mqtt_server+":"+mqtt_port;
		MemoryPersistence persistence = new MemoryPersistence();
		try {
			sampleClient = new MqttClient(broker, communicationID+"JD2021-1124", persistence);
		} catch (MqttException e) {
			log.error("MQTT客户端初始化失败。。。", e);
		}
		if (sampleClient != null) {
			sampleClient.setCallback(new DeviceMqttCallback(communicationID));
		}
		return sampleClient;
	}
	
	/**
	 * Returns the index of the first non-virtual bean, or -1; deleteAll calls it until -1.
	 */
	public int getindexByDeviceType(Vector<NbIoTBean> nbIoTBeans) {
		for(int i=0;i<nbIoTBeans.size();i++) {
			if(!"JD-VITUAL-NBIOT-DEVICE".equals(nbIoTBeans.get(i).getDeviceType())){
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Returns the index of the first port whose name is not of the form Vitual-<digits>-COM, or
	 * -1: COM3 matches, Vitual-12-COM is skipped.
	 */
	public int getindexByComName(Vector<SerialPort> serialPorts) {
		for(int i=0;i<serialPorts.size();i++) {
			if(!serialPorts.get(i).getPortName().matches("Vitual-[0-9]+-COM")) {
				return i;
			}
		}
		return -1;
	}
}
