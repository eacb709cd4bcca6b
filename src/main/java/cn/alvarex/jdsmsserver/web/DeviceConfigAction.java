/*
 * Handles the web actions behind the device pages for modem gateways, phones, LoRa, NB-IoT and
 * BigDipper devices. Each public action reads request parameters, asks a device cache or driver
 * for data or changes it, puts the result in request attributes and forwards to a JSP or to
 * another action. Modem and phone settings are written to the shared properties configuration from
 * JDSMSServer and saved at once, using numbered gateway.N, netdevice.N and phoneDevice.N slots
 * plus keys prefixed by each entry's ID. Registration actions pair a device serial number with a
 * code checked by NewAuth, and the NB-IoT path also sends requests to an authorization server.
 * Modem start and stop run as Worker threads collected by WorkerManager. The device field is state
 * shared between calls: details stores it and save reads it later, so details must have run first
 * on the same instance.
 */
package cn.alvarex.jdsmsserver.web;

import cn.alvarex.AGateway;
import cn.alvarex.GatewayException;
import cn.alvarex.Service;
import cn.alvarex.helper.AGatewayHelper;
import cn.alvarex.helper.AGatewayHelper.GatewayStatuses;
import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.jdsmsserver.ResourceManager;
import cn.alvarex.jdsmsserver.web.DeviceInfoCache.CheckStatus;
import cn.alvarex.jdsmsserver.web.DeviceInfoCache.DeviceBean;
import cn.alvarex.otherModem.bean.BigDipperBean;
import cn.alvarex.otherModem.bean.LoraBean;
import cn.alvarex.otherModem.bean.NbIoTBean;
import cn.alvarex.otherModem.bigdipper.BDDeviceInfoGetter;
import cn.alvarex.otherModem.common.Utils;
import cn.alvarex.otherModem.driver.bigdipperDriver.BDDriver;
import cn.alvarex.otherModem.driver.loraDriver.LoRaDriver;
import cn.alvarex.otherModem.modem.Modem;
import cn.alvarex.otherModem.nbiot.NbIoTDeviceInfoGetter;
import cn.alvarex.otherModem.nbiot.authorize.AuthorizeInfo;
import cn.alvarex.otherModem.nbiot.authorize.NbIoTAuthorize;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jssc.SerialPort;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.ArrayUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 设备管理。
 */
public class DeviceConfigAction extends JDWebAction {

	private static final long serialVersionUID = -7617843582936702460L;
	/**
	 * Device whose details page is open. details sets it from the cache, and save reads it for
	 * status checks, alert settings and persistence. It keeps its value across requests for as
	 * long as this action instance lives.
	 */
	SerialModemBean device;
	/**
	 * IP that addNetDevice uses to find or create a netdevice entry and that delNetDevice uses to
	 * find the entry to remove.
	 */
	private String deviceIp;//网络模块IP
	/**
	 * Port range that addNetDevice stores as the startPort and endPort keys of the device's ID.
	 */
	private int startPort;
	private int endPort;
	/**
	 * Singleton getters held in static fields, so every action call reads and changes the same
	 * NB-IoT and BigDipper device lists.
	 */
	private static NbIoTDeviceInfoGetter nbiotDeviceInfoGetter = NbIoTDeviceInfoGetter.getInstance();    
	private static BDDeviceInfoGetter bdDeviceInfoGetter = BDDeviceInfoGetter.getInstance();
	
	/**
	 * 刷新网关列表
	 * 查询所有的modem信息
	 */
	public void refresh(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException , Exception {
		try {
			// A CloneNotSupportedException from getAll is logged and the page is still shown, with
			// no devices attribute. Any other exception is logged and rethrown, so no forward
			// happens.
			request.setAttribute("devices", DeviceInfoCache.getInstance().getAll());	
		} catch (CloneNotSupportedException e) {
			log.error("get device list failed", e);
		} catch (Exception e){
			log.error("获取设备时发生异常",e);
			throw e;
		}
		findForward("device-config.jsp", true, request, response);
	}
	
	public void refreshLoRa(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException , Exception {
		try {
			// Exceptions from the driver are logged and rethrown before the forward, so the page
			// is only shown when the list was read.
			request.setAttribute("LoRas", LoRaDriver.getInstance().getAll());
		} catch (Exception e){
			log.error("获取设备时发生异常",e);
			throw e;
		}
		findForward("loraInfoPage.jsp", true, request, response);
	}
	
	public void refreshNbIoT(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException , Exception{
		try {
			// Signals are written into the beans of this list, and the same list goes into NbIoTs,
			// so the page sees the new values.
			List<NbIoTBean> result = nbiotDeviceInfoGetter.getAll();
			for(int i = 0 ; i < result.size() ; i++){
				NbIoTBean bean = result.get(i);
				if("0".equals(bean.getUsingStatus())){//仅对未使用的设备查询信号
					SerialPort serialPort = nbiotDeviceInfoGetter.getSerialPort(bean.getPortID());
					// Locks the SerialPort object, so other code that synchronizes on the same
					// port cannot open or use it between the isOpened check and the signal query.
					// A port that is already open keeps the bean's old signal.
					synchronized (serialPort) {
						if(!serialPort.isOpened()){//串口未打开时才查询modem
							// Default kept when the driver call throws. A failed query therefore
							// still overwrites the bean's previous signal with this value.
							String signal = "99.99";
							try {
								// The driver is picked by the bean's device type and is given the
								// port fetched again from the getter by port ID.
								signal = Modem.getDriver(bean.getDeviceType()).getSignal(nbiotDeviceInfoGetter.getSerialPort(bean.getPortID()));
							} catch (Exception e) {
								log.error("检测nbiot设备信息出现异常。。。",e);
							}
							bean.setSignal(signal);
						}
					}
				}
			}
			//向页面传值
			request.setAttribute("NbIoTs", result);
		} catch (Exception e){
			log.error("获取设备时发生异常",e);
			throw e;
		}
		findForward("nbiotInfoPage.jsp", true, request, response);
	}
	
	public void refreshBD(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException , Exception {
		try {
			List<BigDipperBean> result = bdDeviceInfoGetter.getAll();
			for(int i = 0 ; i < result.size() ; i++){
				BigDipperBean bean = result.get(i);
				if("0".equals(bean.getUsingStatus())){//仅对未使用的设备查询信号
					SerialPort serialPort = bdDeviceInfoGetter.getSerialPort(bean.getPortID());
					synchronized (serialPort) {
						if(!serialPort.isOpened()){//串口未打开时才查询modem
							// Same scan as refreshNbIoT, except that a failed query leaves the
							// bean with an empty signal.
							String signal = "";
							try {
								signal = Modem.getDriver(bean.getDeviceType()).getSignal(bdDeviceInfoGetter.getSerialPort(bean.getPortID()));
							} catch (Exception e) {
								log.error("检测北斗设备信息出现异常。。。",e);
							}
							bean.setSignal(signal);
						}
					}
				}
			}
			request.setAttribute("BDs", bdDeviceInfoGetter.getAll());
		} catch (Exception e){
			log.error("获取设备时发生异常",e);
			throw e;
		}
		findForward("bigdipperInfo.jsp", true, request, response);
	}
	
	public void refreshTest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException , Exception {
		try {
			// The show flag is reset before getAll is called, so the listed phones already carry
			// the reset flag.
			PhoneInfoCache.getInstance().resetShowFlag();
			request.setAttribute("phones", PhoneInfoCache.getInstance().getAll());
		} catch (CloneNotSupportedException e) {
			log.error("get device list failed", e);
		} catch (Exception e){
			log.error("获取设备时发生异常",e);
			throw e;
		}
		findForward("phoneInfoPage.jsp", true, request, response);
	}
	
	public void addVitualNbIoTDevice(HttpServletRequest request, HttpServletResponse response){
		PropertiesConfiguration config = JDSMSServer.getInstance().getProperties();
		// The MQTT address comes from settings.mqtt_server and settings.mqtt_port, with 1883 as
		// the port when it is unset. A virtual device is added only if a connection to that
		// address succeeds. Otherwise the message ends with host:port, for example the failure
		// text followed by the host and :1883.
		String mqttServerIP = config.getString("settings.mqtt_server","203.0.113.10");
		int mqttServerPort = config.getInt("settings.mqtt_port",1883);
		if(!Utils.isConnectionOK(mqttServerIP,mqttServerPort)){
			String mess = ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.nbiot_mqtt_server_connect_failed");
			mess += mqttServerIP+":"+mqttServerPort;
			request.setAttribute("message", mess);
		}else{
			if (nbiotDeviceInfoGetter.addVitualDevice()) {// 新增虚拟物联网设备成功！
				// Marker attribute whose presence is what the page receives. The other successful
				// device changes in this class set it too, and its empty value carries nothing.
				request.setAttribute("needSaveConfig", new String());
			} else {
				String mess = ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.nbiot_vitual_device_add_failed");
				request.setAttribute("message", mess);
			}
		}
		request.setAttribute("NbIoTs", nbiotDeviceInfoGetter.getAll());
		// Forwards to the refreshNbIoT action URL rather than to the JSP, so that action rebuilds
		// the list and the signals.
		findForward("nbiotInfoPage?action=refreshNbIoT", true, request, response);
	}

	/**
	 * 注册手机前，初始化信息。
	 */
	public void regPhoneDeviceInit(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Looks up the phone's IMEI by number in the phone cache. The first matching phone wins. A
		// number with no match leaves the serial empty, which sets the error text from
		// settings.device_failed_to_get_imei.
		String phoneNo = request.getParameter("phoneNo");
		String serialnum = "";
		String regcode = "";
		String error = ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.device_failed_to_get_imei");
		// The timing only feeds the log line below. For example, 1250 ms is logged as 1.25
		// seconds.
		long starttime = System.currentTimeMillis();
		try {
			List<SerialPhoneBean> phones=PhoneInfoCache.getInstance().getAll();
			int phonesCount=phones.size();
			for(int i=0;i<phonesCount;i++){
				// phoneNo comes straight from the request. If it is absent, equals(null) is false
				// for every phone and no IMEI is found.
				if(phones.get(i).getPhoneNo().equals(phoneNo)){
					serialnum=phones.get(i).getPhoneImei();
					break;
				}
			}
			if (serialnum == null || serialnum.equals("")) {
				serialnum = "";
				request.setAttribute("error", error);
			}
			log.info("注册手机" + phoneNo +"序列号"+ serialnum);
		} catch (Exception e) {
			log.error("获取设备注册信息失败！", e);
			serialnum = "";
			request.setAttribute("error", error);
		}
		long endtime = System.currentTimeMillis();
		double intervaltime = (endtime - starttime) / 1000.0;
		log.info("获取手机" +phoneNo+ "序列号耗时" + intervaltime + "秒");
		request.setAttribute("serialnum", serialnum);
		request.setAttribute("phoneNo", phoneNo);
		// The stored registration code is looked up by serial. A null value, or any value
		// containing the text null, counts as no code.
		regcode = NewAuth.getAuthorizeInfo(serialnum, "regcode");		
		if (regcode == null || regcode.indexOf("null") != -1) {
			regcode = "";
		}
		request.setAttribute("regcode", regcode);
		// Without both a serial and a stored code, the form is shown for manual entry and no check
		// is run.
		if (serialnum.equals("") || regcode.equals("")) {
			findForward("phone-register.jsp", true, request, response);
			return;
		}
		// checkDevRegCode returns 1 for a valid code, and only then is the stored authorize_time
		// shown as info. In every other case an invalid-authorization error is set, unless an IMEI
		// error is already present.
		if (NewAuth.checkDevRegCode(serialnum, regcode) == 1) {
			String info = NewAuth.getAuthorizeInfo(serialnum, "authorize_time") != null ? "授权有效，授权时间为："
					+ NewAuth.getAuthorizeInfo(serialnum, "authorize_time") : "";
			request.setAttribute("info", info);
		} else if(request.getAttribute("error") == null){
			request.setAttribute("error", "授权无效");
		}
		findForward("phone-register.jsp", true, request, response);
	}

	/**
	 * 注册手机设备。
	 */
	public void regPhoneDevice(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		Integer result = 0;
		try {
			String serialnum = request.getParameter("serialnum");
			String regcode = request.getParameter("regcode");
			String phoneNo = request.getParameter("phoneNo");
			
			request.setAttribute("serialnum", serialnum);
			request.setAttribute("regcode", regcode);
			request.setAttribute("phoneNo", phoneNo);
			String phoneImei = PhoneInfoCache.getInstance().getPhoneIMEI(phoneNo);
			// The submitted serial is only checked if it equals the cached IMEI of the submitted
			// phone number. A mismatch or a null serial gives 0, which is reported like an invalid
			// code.
			int isok = (serialnum != null && serialnum.equals(phoneImei)) ? NewAuth.checkDevRegCode(serialnum, regcode) : 0;
			if (isok == 1) {
				result = 1;
				PhoneInfoCache.getInstance().setRealUsingPhoneFlag(phoneNo, "1");
				request.setAttribute("message", "恭喜您设备注册成功！");
				request.setAttribute("info",	"授权有效");
			} else {
				result = 0;
				// Codes 2 and 3 from checkDevRegCode select the expired and system-time messages.
				// Every other value except 1 is reported as an invalid code.
				if (isok == 2) {
					request.setAttribute("message", "注册码已过期！");
					request.setAttribute("error", "授权已过期");
				} else if (isok == 3) {
					request.setAttribute("message", "系统时间异常,注册无效！");
					request.setAttribute("error", "系统时间异常,授权无效");
				} else {
					request.setAttribute("message", "注册码无效！");
					request.setAttribute("error", "授权无效");
					
				}
			}
			// Phone settings are saved whatever the outcome. The authorization is stored only
			// after that save succeeds, so a failing save skips saveAuthorize and goes to the
			// catch.
			savePhoneConfiguration();
			if (isok == 1) {
				NewAuth.saveAuthorize(phoneNo, serialnum, regcode);
			}
		} catch (Exception e) {
			// Any failure clears the serial and code on the form and reports a generic
			// registration failure.
			e.printStackTrace();
			request.setAttribute("serialnum", "");
			request.setAttribute("regcode", "");
			request.setAttribute("message", "注册设备失败！");
			request.setAttribute("error", "注册设备失败！");
		}

		findForward("phone-register.jsp", true, request, response);
	}
	/**
	 * 启动手机。 <br>
	 * 只有被选中的设备能够启动起来，其他的状态均不能改变。
	 */
	public void startPhones(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// ids is a comma-separated list of phone numbers; for example, a,b gives two entries.
		// Every phone is tried even after one fails. PhoneInfoCache.startPhones returns 0 for a
		// phone that cannot be started.
		String[] ids = request.getParameter("ids").split(",");
		boolean hasUncheckedFlag = false;

		for (int i = 0; i < ids.length; i++) {
			String phoneNo = ids[i];

			int uncheckedFlag = PhoneInfoCache.getInstance().startPhones(phoneNo);
			if (0 == uncheckedFlag) {
				hasUncheckedFlag = true;
			}
			// 授权验证代码
			String imei = PhoneInfoCache.getInstance().getPhoneIMEI(phoneNo);

			if(NewAuth.checkDeviceAuth(imei)){ //有授权
				NewAuth.updateAuthorizeTemp();
			} else {//没授权
				NewAuth.updateAuthorizeTemp();
			}

		}
		// If any selected phone could not start, the others stay as startPhones left them, but the
		// configuration file is not saved. On the success path, savePhoneConfiguration rewrites
		// the phone slots, including each phone's using_status.
		if (hasUncheckedFlag) {// 选中的设备中有不能启动的设备
			request.setAttribute("message",ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.phone_please_do_not_select_the_device_not_connected_or_in_the_enabled_state"));
			request.setAttribute("phones", PhoneInfoCache.getInstance().getAll());
			findForward("phoneInfoPage.jsp", true, request, response);
			return;
		}
		// 保存到配置文件
		savePhoneConfiguration();
		request.setAttribute("phones", PhoneInfoCache.getInstance().getAll());
		findForward("phoneInfoPage.jsp", true, request, response);

	}
	
	/**
	 * 启动LoRa。 <br>
	 */
	public void startLoras(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Works in two passes. Every device is checked before any is started, so one blocked
		// device prevents all starts.
		String[] ids = request.getParameter("ids").split(",");
		boolean flag = true;//启动是否成功
		boolean needList = false;
		String check = "";
		//启动前首先检查设备状态，判断是否可以启动
		for(int i = 0;i < ids.length;i++){
			// If any device in the selection is not validated, the second pass fetches the
			// serial-number list once and passes it to every startDevice call.
			if(!LoRaDriver.getInstance().findDeviceByPortID(ids[i]).isValidate()){
				needList = true;
			}
			// check is cleared for each device. After the loop it holds the mode result of the
			// device that stopped the loop, or it stays empty when checkStartLoras refused that
			// device.
			check = "";
			if(LoRaDriver.getInstance().checkStartLoras(ids[i])){
				request.setAttribute("message",ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.lora_start_tips1"));
				flag = false;
				break;
			}else{//确认设备处于接收模式
				// checkDeviceMode must answer OK. ERROR1 and ERROR2 select the first two tip texts
				// below, and any other answer selects the third.
				check = LoRaDriver.getInstance().checkDeviceMode(LoRaDriver.getInstance().getSerialPort(ids[i]));
				if(!"OK".equals(check)){
					flag = false;
					break;
				}
			}
		}
		
		if(!flag){//不满足以上检查条件，启动不成功

			if("ERROR1".equals(check)){
				request.setAttribute("message",ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.lora_start_tips1"));
			}else if("ERROR2".equals(check)){
				request.setAttribute("message",ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.lora_start_tips2"));
			}else{
				request.setAttribute("message",ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.lora_start_tips3"));
			}
			request.setAttribute("LoRas", LoRaDriver.getInstance().getAll());
			findForward("loraInfoPage.jsp", true, request, response);
			return;
		}
		
		int count = 0;//启动成功的数量
		List<String> serialNumberList = new ArrayList<>();
		if(needList){
			serialNumberList = LoRaDriver.getInstance().getSerialNumberList();
		}
		for(int i = 0 ; i < ids.length ;i++){
			boolean isok = false;//是否启动成功
			if(LoRaDriver.getInstance().startDevice(ids[i],serialNumberList)){
				isok = true;
			}
			// Starts stop at the first failure. Devices earlier in ids stay started, and the page
			// shows the not-connected-or-enabled message.
			if(!isok){
				request.setAttribute("message",ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.phone_please_do_not_select_the_device_not_connected_or_in_the_enabled_state"));
				request.setAttribute("LoRas", LoRaDriver.getInstance().getAll());
				findForward("loraInfoPage.jsp", true, request, response);
				return;
			}else{
				count++;
			}
		}
		request.setAttribute("LoRas", LoRaDriver.getInstance().getAll());
		findForward("loraInfoPage.jsp", true, request, response);

	}
	
	/**
	 * 启动nbiot。 <br>
	 */
	public void startNbIoTs(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Unlike startLoras, checking and starting alternate per device. Devices earlier in ids
		// are therefore already started when a later one is refused or fails.
		String[] ids = request.getParameter("ids").split(",");
		//启动前首先检查设备状态，判断是否可以启动
		for(int i = 0;i < ids.length;i++){
			if(nbiotDeviceInfoGetter.checkStartNbIoT(ids[i])){
				request.setAttribute("message",ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.nbiot_start_tips2"));
				request.setAttribute("NbIoTs", NbIoTDeviceInfoGetter.getInstance().getAll());
				findForward("nbiotInfoPage.jsp", true, request, response);
				return;
			}else{
				// Each device is started through the driver that matches its device type. A failed
				// start is followed by stopDevice on the same port before the error page is shown.
				boolean isok = Modem.getDriver(nbiotDeviceInfoGetter.findDeviceByPortID(ids[i]).getDeviceType()).startDevice(ids[i]);
				if(!isok){
					Modem.getDriver(nbiotDeviceInfoGetter.findDeviceByPortID(ids[i]).getDeviceType()).stopDevice(ids[i]);
					request.setAttribute("message",ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.nbiot_start_tips3"));
					request.setAttribute("NbIoTs", nbiotDeviceInfoGetter.getAll());
					findForward("nbiotInfoPage.jsp", true, request, response);
					return;
				}
			}
		}

		request.setAttribute("NbIoTs", nbiotDeviceInfoGetter.getAll());
		findForward("nbiotInfoPage.jsp", true, request, response);
	}
	
	/**
	 * 启动bigdipper。 <br>
	 */
	public void startBigDippers(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// checkStartBD runs for every id before any start. A true result for any id ends the
		// request without changes.
		String[] ids = request.getParameter("ids").split(",");
		for(int i = 0;i < ids.length;i++){
			if(bdDeviceInfoGetter.checkStartBD(ids[i])){
				request.setAttribute("message",ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.bd_start_tips1"));
				request.setAttribute("BDs", bdDeviceInfoGetter.getAll());
				findForward("bigdipperInfo.jsp", true, request, response);
				return;
			}
		}
		
		// Starts run in order and stop at the first false result, which leaves earlier devices
		// started.
		for(int i = 0;i < ids.length;i++){
			if(!BDDriver.getInstance().startDevice(ids[i])){
				request.setAttribute("message",ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.bd_start_tips2"));
				request.setAttribute("BDs", bdDeviceInfoGetter.getAll());
				findForward("bigdipperInfo.jsp", true, request, response);
				return;
			}
		}
		request.setAttribute("BDs", bdDeviceInfoGetter.getAll());
		findForward("bigdipperInfo.jsp", true, request, response);
	}

	/**
	 * 停止手机。
	 */
	public void stopPhones(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException, CloneNotSupportedException, ConfigurationException {
		// PhoneInfoCache.stopPhones returns 0 for a phone that is not in the enabled state. All
		// ids are still processed, but any 0 skips the configuration save.
		String[] ids = request.getParameter("ids").split(",");
		boolean hasUncheckedFlag  = false;
		
		for (int i = 0; i < ids.length; i++) {
			String phoneNo = ids[i];

			int nonEnabledFlag = PhoneInfoCache.getInstance().stopPhones(phoneNo);
			if (0 == nonEnabledFlag) {
				hasUncheckedFlag = true;
			}
		}
		
		if (hasUncheckedFlag) {
			request.setAttribute("message",ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.phone_please_do_not_select_the_device_not_in_the_enabled_state"));
			request.setAttribute("phones", PhoneInfoCache.getInstance().getAll());
			findForward("phoneInfoPage.jsp", true, request, response);
			return;
		}
		// 保存到配置文件
		savePhoneConfiguration();
		request.setAttribute("phones", PhoneInfoCache.getInstance().getAll());
		findForward("phoneInfoPage.jsp", true, request, response);
	}
	

	/**
	 * lora设备停止
	 */
	public void stopLoras(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException, CloneNotSupportedException, ConfigurationException{
		// Entries that are empty or only spaces are skipped; for example, a,,b or a, ,b each give
		// one skipped entry.
		String portIDs[] = request.getParameter("ids").split(",");
			
		for(int i = 0;i < portIDs.length ;i++){
			if(portIDs[i] == null || portIDs[i].replace(" ", "").equals(""))
				continue;
			//首先检查设备是否允许停止
			if(LoRaDriver.getInstance().checkStopLoras(portIDs[i])){
				// Reached when checkStopLoras is true, which means the device may not be stopped.
				// The whole request ends here, and devices earlier in the list stay stopped.
				request.setAttribute("message",ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.lora_stop_tips1"));
				request.setAttribute("LoRas", LoRaDriver.getInstance().getAll());
				findForward("loraInfoPage.jsp", true, request, response);
				return ;
			}else{//停止设备
				// A failed stop sets a message, but the loop continues with the next device.
				if(LoRaDriver.getInstance().stopDevice(portIDs[i])){
					log.info("设备" + portIDs[i] + "已经停止");
				}else{
					request.setAttribute("message",ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.lora_start_tips2"));
					log.error("设备" + portIDs[i] + "停止失败。。");
				}
			}
		}
		request.setAttribute("LoRas", LoRaDriver.getInstance().getAll());
		findForward("loraInfoPage.jsp", true, request, response);
	}
	
	
	/**
	 * nbiot设备停止
	 */
	public void stopNbIoTs(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException, CloneNotSupportedException, ConfigurationException{
		// Same per-device rules as stopLoras. The refusal is decided by checkStopNbIoT, and the
		// stop goes through the driver chosen by the bean's device type.
		String portIDs[] = request.getParameter("ids").split(",");
			
		for(int i = 0;i < portIDs.length ;i++){
			if(portIDs[i] == null || portIDs[i].replace(" ", "").equals(""))
				continue;
			//首先检查设备是否允许停止
			if(nbiotDeviceInfoGetter.checkStopNbIoT(portIDs[i])){
				request.setAttribute("message",ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.lora_stop_tips1"));
				request.setAttribute("NbIoTs", nbiotDeviceInfoGetter.getAll());
				findForward("nbiotInfoPage.jsp", true, request, response);
				return ;
			}else{//停止设备
				// Both outcomes log at info level; only the message attribute tells a failed stop
				// apart.
				if(Modem.getDriver(nbiotDeviceInfoGetter.findDeviceByPortID(portIDs[i]).getDeviceType()).stopDevice(portIDs[i])){
					log.info("设备" + portIDs[i] + "已经停止");
				}else{
					request.setAttribute("message",ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.lora_start_tips2"));
					log.info("设备" + portIDs[i] + "已经停止");
				}
			}
		}
		request.setAttribute("NbIoTs", nbiotDeviceInfoGetter.getAll());
		findForward("nbiotInfoPage.jsp", true, request, response);
	}

	/**
	 * bd设备停止
	 */
	public void stopBigDippers(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException, CloneNotSupportedException, ConfigurationException{
		// Same rules again for BigDipper devices. The page message reports only refusals from
		// checkStopBD.
		String portIDs[] = request.getParameter("ids").split(",");
			
		for(int i = 0;i < portIDs.length ;i++){
			if(portIDs[i] == null || portIDs[i].replace(" ", "").equals(""))
				continue;
			//首先检查设备是否允许停止
			if(bdDeviceInfoGetter.checkStopBD(portIDs[i])){
				request.setAttribute("message",ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.bd_stop_tips1"));
				request.setAttribute("BDs", bdDeviceInfoGetter.getAll());
				findForward("bigdipperInfo.jsp", true, request, response);
				return ;
			}else{//停止设备
				BDDriver.getInstance().stopDevice(portIDs[i]);
			}
		}
		request.setAttribute("BDs", bdDeviceInfoGetter.getAll());
		findForward("bigdipperInfo.jsp", true, request, response);
	}
	
	/**
	 * 删除lora设备配置。
	 */
	public void deleteLoraConfig(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException, Exception {
		// Devices are deleted one at a time. The first device still in use, meaning its using
		// status is not 0, ends the request, and earlier deletions stay in place.
		String[] ids = request.getParameter("ids").split(",");
		for (int i = 0; i < ids.length; i++) {
			String portID = ids[i];
			try {
				// Any exception other than ConfigurationException, such as one caused by a port ID
				// with no device, is swallowed, and the loop moves on to the next id.
				LoraBean lora = LoRaDriver.getInstance().findDeviceByPortID(portID);
				if (!"0".equals(lora.getUsingStatus())) {
					String errorMess = ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.delete_device_tip_1");
					request.setAttribute("message", errorMess);
					findForward("/loraInfoPage?action=refreshLoRa", true, request, response);
					return; // 如有没被禁用不允许删除
				} else {
					try {
						// The configuration entry is removed before the driver's in-memory entry,
						// so a ConfigurationException leaves the device listed.
						LoRaDriver.getInstance().deleteConfiguration(lora);
						LoRaDriver.getInstance().deleteLora(lora.getPortID());
					} catch (ConfigurationException e) {
						log.error("删除配置失败");
						request.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.device_sava_failure_info"));
						findForward("/loraInfoPage?action=refreshLoRa", true, request, response);
						return;
					}
				}
			} catch (Exception e) {
				// 出现其他异常时跳过该设备
			}
		}
		// The success log and the forward happen even when every id was skipped because of an
		// exception.
		log.info("删除配置成功");
		request.setAttribute("LoRas", LoRaDriver.getInstance().getAll());
		findForward("/loraInfoPage?action=refreshLoRa", true, request, response);
	}
	
	/**
	 * 删除nbiot 模块配置。
	 */
	public void deleteNbIoTConfig(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException, Exception {
		// Same flow as deleteLoraConfig, except that deleteNbIoT on the getter is the only delete
		// call made for each unused device.
		String[] ids = request.getParameter("ids").split(",");
		for (int i = 0; i < ids.length; i++) {
			String portID = ids[i];
			try {
				NbIoTBean bean = nbiotDeviceInfoGetter.findDeviceByPortID(portID);
				if (!"0".equals(bean.getUsingStatus())) {
					String errorMess = ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.delete_device_tip_1");
					request.setAttribute("message", errorMess);
					findForward("/nbiotInfoPage?action=refreshNbIoT", true, request, response);
					return; // 如有在使用则不允许删除
				} else {
					try {
						nbiotDeviceInfoGetter.deleteNbIoT(bean.getPortID());
					} catch (ConfigurationException e) {
						log.error("删除配置失败");
						request.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.device_sava_failure_info"));
						findForward("/nbiotInfoPage?action=refreshNbIoT", true, request, response);
						return;
					}
				}
			} catch (Exception e) {
				// 出现其他异常时跳过该设备
			}
		}
		log.info("删除配置成功");
		request.setAttribute("NbIoTs", LoRaDriver.getInstance().getAll());
		findForward("/nbiotInfoPage?action=refreshNbIoT", true, request, response);
	}
	
	
	/**
	 * 删除北斗设备配置。
	 */
	public void deleteBigDipperConfig(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException, Exception {
		// Same flow as deleteLoraConfig using the BigDipper getter: the configuration is removed
		// first, then the in-memory entry.
		String[] ids = request.getParameter("ids").split(",");
		for (int i = 0; i < ids.length; i++) {
			String portID = ids[i];
			try {
				BigDipperBean bean = bdDeviceInfoGetter.findDeviceByPortID(portID);
				if (!"0".equals(bean.getUsingStatus())) {
					String errorMess = ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.delete_device_tip_1");
					request.setAttribute("message", errorMess);
					findForward("/bigdipperInfo?action=refreshBD", true, request, response);
					return; // 如有没被禁用不允许删除
				} else {
					try {
						bdDeviceInfoGetter.deleteConfiguration(bean);
						bdDeviceInfoGetter.deleteBD(bean.getPortID());
					} catch (ConfigurationException e) {
						log.error("删除配置失败");
						request.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.device_sava_failure_info"));
						findForward("/bigdipperInfo?action=refreshBD", true, request, response);
						return;
					}
				}
			} catch (Exception e) {
				// 出现其他异常时跳过该设备
			}
		}
		log.info("删除配置成功");
		request.setAttribute("BDs", bdDeviceInfoGetter.getAll());
		findForward("/bigdipperInfo?action=refreshBD", true, request, response);
	}

	/**
	 * 删除手机配置。
	 */
	public void deletePhoneConfig(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException, Exception {
		// Phones are removed from the cache with no state check, and the configuration file is not
		// saved here.
		String[] ids = request.getParameter("ids").split(",");
		for (int i = 0; i < ids.length; i++) {
			String phoneNo = ids[i];
			
			PhoneInfoCache.getInstance().deletePhone(phoneNo);
		}
		
		request.setAttribute("phones", PhoneInfoCache.getInstance().getAll());
		findForward("phoneInfoPage.jsp", true, request, response);
	}
	
	/** 保存手机信息到配置文件 */
	public void savePhoneConfiguration() throws ConfigurationException, CloneNotSupportedException{
		// Rebuilds the phone entries from the cache order on every call. The phone at position i
		// is given the ID phone(i+1) in slot phoneDevice.i; for example, two phones give
		// phoneDevice.0=phone1 and phoneDevice.1=phone2.
		PropertiesConfiguration phoneConf=JDSMSServer.getInstance().getProperties();
		
		List<SerialPhoneBean> phoneBean = PhoneInfoCache.getInstance().getAll();
		int phoneNum = phoneBean.size(); 
		// currentGatewayId always equals i inside the loop. It starts at -1 so that the first
		// increment gives slot 0.
		int currentGatewayId = -1;
		for(int i=0;i<phoneNum;i++){
			currentGatewayId++; 
			phoneConf.setProperty("phoneDevice."+currentGatewayId, "phone"+(i+1));
			
			phoneBean.get(i).setPhoneID("phone"+(i+1));
			
			// Reads back the value just written, so gateway[0] is the phoneN name. That name
			// prefixes the no, imei, battery, charging, device_info and using_status keys.
			String[] gateway = phoneConf.getStringArray("phoneDevice."+currentGatewayId);
			
			phoneConf.setProperty(gateway[0]+".no", phoneBean.get(i).getPhoneNo());
			phoneConf.setProperty(gateway[0]+".imei", phoneBean.get(i).getPhoneImei());
			phoneConf.setProperty(gateway[0]+".battery", phoneBean.get(i).getBattery());
			phoneConf.setProperty(gateway[0]+".charging", phoneBean.get(i).getChargingStatus());
			phoneConf.setProperty(gateway[0]+".device_info", phoneBean.get(i).getDeviceInfo());
			phoneConf.setProperty(gateway[0]+".using_status", phoneBean.get(i).getUsingStatus());
		}
		// A single save at the end writes every pending change in the shared configuration object,
		// not only the phone keys.
		phoneConf.save();
	}


	/**
	 * 注册设备前，初始化信息。
	 */
	public void regDeviceInit(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// The id names the gateway. For serial modems it is also used as the port name when a
		// stopped modem is probed.
		String gatewayid = request.getParameter("id");
		String serialnum = "";
		String regcode = "";
		
		String error = ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.device_failed_to_get_imei");
		long starttime = System.currentTimeMillis();
		try {
			// A started gateway with a live gateway object is asked directly. A stopped one is
			// probed through a temporary port reader, and any other status is refused.
			if (DeviceInfoCache.getInstance().findDevice(gatewayid).getGateway() != null 
					&& DeviceInfoCache.getInstance().get(gatewayid).getStatus() == AGatewayHelper.GatewayStatuses.STARTED) {
				// 网关已启动
				String ti = DeviceInfoCache.getInstance().findDevice(gatewayid).getGateway().sendCustomATCommand("ATI3\r");
				
	  			// The reply to the custom AT command is searched for module names to pick the
	  			// serial-number call. Q2406B and MH5000-31 use getSerialNumber1, and other modules
	  			// use getSerialNumber.
	  			if (ti.indexOf("Q2406B") != -1) {//模块为 Q2406B，用内接口获取序列号
	  				serialnum = DeviceInfoCache.getInstance().findDevice(gatewayid).getGateway().getSerialNumber1();
	  			}
	  			else if (ti.indexOf("MH5000-31") != -1) {//模块Quectel MH5000-31，用内接口获取序列号
	  				serialnum = DeviceInfoCache.getInstance().findDevice(gatewayid).getGateway().getSerialNumber1();
	  			}
	  			else {//若为其他模块，一如既往获取序列号
	  				serialnum = DeviceInfoCache.getInstance().findDevice(gatewayid).getGateway().getSerialNumber();
	  			}
				// getSerialNumber1 is the fallback when the first call returns null or a reply
				// containing ERROR or N/A.
				if (serialnum == null || serialnum.indexOf("ERROR") >= 0 || serialnum.indexOf("N/A") >= 0) {
					serialnum = DeviceInfoCache.getInstance().findDevice(gatewayid).getGateway().getSerialNumber1();
				}
			} else {
				// Statuses other than STARTED and STOPPED, such as STARTING or FAILURE, get a
				// message naming the device and are sent back to the list through refresh.
				if (DeviceInfoCache.getInstance().get(gatewayid).getStatus() != AGatewayHelper.GatewayStatuses.STOPPED) {
					// 网关既未启动也未停止，不能获取序列号
					request.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.device_reg_failure_info1")
							+ DeviceInfoCache.getInstance().get(gatewayid).getDescription()
							+ ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.device_reg_failure_info2"));
					refresh(request, response);
					return;
				}
				//网关未启动
				GetPortInfo gotPortInfo;
				//net-modem 
				DeviceBean devicebean=DeviceInfoCache.getInstance().findDevice(gatewayid);
				// IP modems are probed at the IP address and port stored in the cache. Serial
				// modems are probed at the port named by the id, with the cached baud rate.
				if (("IpModem").equals(devicebean.getDeviceInfo().getModemFlag())) {
					NetDeviceBean netdeviceBean=new NetDeviceBean();
					netdeviceBean.setId("");
					netdeviceBean.setDeviceIp(devicebean.getDeviceInfo().getIpAddress());
					netdeviceBean.setCheckingPort(devicebean.getDeviceInfo().getIpPort());
					gotPortInfo = new GetIpModemInfo(netdeviceBean);
				}
				//serial-modem
				else{
					// 设置串口信息
					Properties basicSettings = new Properties();
					basicSettings.setProperty("portname", gatewayid);
					basicSettings.setProperty("baudrate", DeviceInfoCache.getInstance().get(gatewayid).getBaudrate()+"");
					gotPortInfo =new GetSerialPortInfoByGateway(basicSettings);
				}
				// The serial is read from serialmodem after handler has run the probe.
				gotPortInfo.handler();
				serialnum = gotPortInfo.serialmodem.getSerialnum();
			}
			// Any serial that is null or empty, or that contains ERROR or N/A, is cleared and
			// flagged with the IMEI error, so the page shows an empty serial instead of the raw
			// reply.
			if (serialnum == null || serialnum.indexOf("ERROR") >= 0 || serialnum.equals("") || serialnum.indexOf("N/A") >= 0) {
				serialnum = "";
				request.setAttribute("error", error);
			}
			log.info("注册设备" + gatewayid +"序列号"+ serialnum);
		} catch (Exception e) {
			log.error("获取设备注册信息失败！", e);
			serialnum = "";
			request.setAttribute("error", error);
		}
		long endtime = System.currentTimeMillis();
		double intervaltime = (endtime - starttime) / 1000.0;
		log.info("获取设备" + gatewayid + "序列号耗时" + intervaltime + "秒");
		request.setAttribute("serialnum", serialnum);
		request.setAttribute("gatewayid", gatewayid);
		// From here the flow matches regPhoneDeviceInit, except that the success text comes from
		// settings.device_reg_success_info and the failure text from
		// settings.device_reg_failure_info3.
		regcode = NewAuth.getAuthorizeInfo(serialnum, "regcode");
		if (regcode == null || regcode.indexOf("null") != -1) {
			regcode = "";
		}
		request.setAttribute("regcode", regcode);
		if (serialnum.equals("") || regcode.equals("")) {
			findForward("device-register.jsp", true, request, response);
			return;
		}
		if (NewAuth.checkDevRegCode(serialnum, regcode) == 1) {
			String info = NewAuth.getAuthorizeInfo(serialnum, "authorize_time") != null ? ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.device_reg_success_info")
					+ NewAuth.getAuthorizeInfo(serialnum, "authorize_time") : "";
			request.setAttribute("info", info);
		} else if(request.getAttribute("error") == null){
			request.setAttribute("error", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.device_reg_failure_info3"));
		}
		
		findForward("device-register.jsp", true, request, response);
	}

	/**
	 * 注册设备。
	 */
	public void regDevice(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		Integer result = 0;
		try {
			String serialnum = request.getParameter("serialnum");
			String regcode = request.getParameter("regcode");
			String gatewayid = request.getParameter("gatewayid");
			request.setAttribute("serialnum", serialnum);
			request.setAttribute("regcode", regcode);
			request.setAttribute("gatewayid", gatewayid);
			// Unlike regPhoneDevice, the submitted serial does not have to match a cached value;
			// serial and code go straight to checkDevRegCode.
			int isok = NewAuth.checkDevRegCode(serialnum, regcode);
			if (isok == 1) {
				result = 1;
				request.setAttribute("message", "恭喜您设备注册成功！");
				request.setAttribute("info", NewAuth.getAuthorizeInfo(serialnum, "authorize_time") != null ? "授权有效，授权时间为："
						+ NewAuth.getAuthorizeInfo(serialnum, "authorize_time") : "");
				// 改变授权设备为true
				DeviceInfoCache.getInstance().get(gatewayid).setValidate(true);
			} else {
				result = 0;
				if (isok == 2) {
					request.setAttribute("message", "注册码已过期！");
					request.setAttribute("error", "授权已过期");
				} else if (isok == 3) {
					request.setAttribute("message", "系统时间异常,注册无效！");
					request.setAttribute("error", "系统时间异常,授权无效");
				} else {
					request.setAttribute("message", "注册码无效！");
					request.setAttribute("error", "授权无效");
				}// 改变授权设备为false
				// The device's validate flag in DeviceInfoCache follows the result: true on code 1
				// and false otherwise. An unknown gatewayid throws and is reported as a failed
				// registration.
				DeviceInfoCache.getInstance().get(gatewayid).setValidate(false);
			}
			// The authorization is stored under the gateway ID, and only on success.
			if (isok == 1) {
				NewAuth.saveAuthorize(gatewayid, serialnum, regcode);
			}
		} catch (Exception e) {
			e.printStackTrace();
			request.setAttribute("serialnum", "");
			request.setAttribute("regcode", "");
			request.setAttribute("gatewayid", "");
			request.setAttribute("message", "注册设备失败！");
			request.setAttribute("error", "注册设备失败！");
		}

		findForward("device-register.jsp", true, request, response);
	}

	/**
	 * 检测设备信息。 <br>
	 * 只有所有网关都已停止时才能检测。
	 */
	public void checkDevice(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			// A new detection is blocked if one is already RUNNING, or if any gateway in Service
			// is not STOPPED, FAILURE, NOPORT or OCCUPY. For example, a single STARTED gateway is
			// enough to block it.
			if (DeviceInfoCache.getInstance().getStatus().equals(DeviceInfoCache.CheckStatus.RUNNING)) {// 检测正在进行，则起不能被再一次检测。
				request.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.device_check_info1"));
				request.setAttribute("devices", DeviceInfoCache.getInstance().getAll());
				findForward("device-config.jsp", true, request, response);
				return;
			}
			boolean hasUnstoppedInstance = false;// 是否有未停止的网关实例
			for (AGateway gw : Service.getInstance().getGateways()) {
				if (gw.getStatus() != GatewayStatuses.STOPPED && gw.getStatus() != GatewayStatuses.FAILURE && gw.getStatus() != GatewayStatuses.NOPORT
						&& gw.getStatus() != GatewayStatuses.OCCUPY) {
					hasUnstoppedInstance = true;
					break;
				}
			}
			if (hasUnstoppedInstance) {
				request.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.device_check_info2"));
				request.setAttribute("devices", DeviceInfoCache.getInstance().getAll());
				findForward("device-config.jsp", true, request, response);
				return;
			}

			// updateDeviceInfo refreshes the cached device list, and the page then receives the
			// needSaveConfig marker.
			DeviceInfoCache.getInstance().updateDeviceInfo();

			request.setAttribute("devices", DeviceInfoCache.getInstance().getAll());
			request.setAttribute("needSaveConfig", new String());
		} catch (CloneNotSupportedException e) {
			log.error("get device list failed", e);
		} finally {
			// The finally block runs on every path through the try, including both early returns,
			// and sets the detection status to STOPPED.
			DeviceInfoCache.getInstance().setStatus(CheckStatus.STOPPED);
		}
		findForward("device-config.jsp", true, request, response);
	}
	
	/**
	 * lora检测。 <br>
	 */
	public void checkDeviceLoRa(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Detection is refused while any LoRa device is in use. Otherwise the driver's list is
		// cleared before rediscovery, so a failed detection leaves an empty list and shows the
		// no-device tip.
		if(!LoRaDriver.getInstance().getUsingLoraList().isEmpty()){//当有设备被启用时，则不可再检测
			request.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.device_check_info2"));
			request.setAttribute("LoRas", LoRaDriver.getInstance().getAll());
			findForward("loraInfoPage.jsp", true, request, response);
			return;
		}
		LoRaDriver.getInstance().deleteAll();
		try {
			LoRaDriver.getInstance().getLoRaDeviceInfo();
		} catch (Exception e) {
			log.error("检测设备出现异常。。。",e);
		}
		//告知页面lora列表
		request.setAttribute("LoRas", LoRaDriver.getInstance().getAll());
		if(LoRaDriver.getInstance().getAll().isEmpty()){
			request.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.lora_check_tips1"));
		}else{
			request.setAttribute("needSaveConfig", new String());
		}
		findForward("loraInfoPage.jsp", true, request, response);
	}
	/**
	 * nbiot检测。 <br>
	 */
	public void checkDeviceNbIoT(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if(!nbiotDeviceInfoGetter.getUsingNbIoTList().isEmpty()){//当有设备被启用时，则不可再检测
			request.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.device_check_info2"));
			request.setAttribute("NbIoTs", nbiotDeviceInfoGetter.getAll());
			findForward("nbiotInfoPage.jsp", true, request, response);
			return;
		}
		try {
			// Detection errors are logged, and the page still shows whatever list the getter holds
			// afterwards.
			nbiotDeviceInfoGetter.getNbIoTDeviceInfo();
		} catch (Exception e) {
			log.error("检测设备时出现异常。。。",e);
		}
		//告知页面nbiot列表
		request.setAttribute("NbIoTs", nbiotDeviceInfoGetter.getAll());
		if(nbiotDeviceInfoGetter.getAll().isEmpty()){
			request.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.nbiot_check_tips1"));
		}else{
			request.setAttribute("needSaveConfig", new String());
		}
		findForward("nbiotInfoPage.jsp", true, request, response);
	}
	
	public void checkDeviceBigDipper(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if(!bdDeviceInfoGetter.getUsingBDList().isEmpty()){//当有设备被启用时，则不可再检测
			request.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.device_check_info2"));
			request.setAttribute("BDs", bdDeviceInfoGetter.getAll());
			findForward("bigdipperInfo.jsp", true, request, response);
			return;
		}
		// The BigDipper list is cleared first, as for LoRa. Detection errors are logged without
		// the exception itself.
		bdDeviceInfoGetter.deleteAll();
		try {
			bdDeviceInfoGetter.getBDDeviceInfo();
		} catch (Exception e) {
			log.error("检测设备出现异常信息");
		}
		//告知页面bd列表
		request.setAttribute("BDs", bdDeviceInfoGetter.getAll());
		if(bdDeviceInfoGetter.getAll().isEmpty()){
			request.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.bd_check_tips1"));
		}else{
			request.setAttribute("needSaveConfig", new String());
		}
		findForward("bigdipperInfo.jsp", true, request, response);
	}

	/**
	 * 查看詳情。
	 */
	public void details(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException, ClassNotFoundException, NoSuchMethodException, SecurityException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, SQLException {
		// The id parameter is trimmed and used as the cache key. The device is kept in the field
		// for save, and its alert settings are loaded from the db1 database by the device's CCID.
		device = DeviceInfoCache.getInstance().get(request.getParameter("id").trim());
		
		AlertInfo alert = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(), "db1").getAlertInfoFromDB(device.getCcid());
		device.setAlert(alert);		
		findForward("device-details.jsp", true, request, response);
	}

	/**
	 * 保存配置信息。 <br>
	 */
	public void save(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			// Devices in FAILURE, OCCUPY or NOPORT status are refused before any input is parsed,
			// each with its own message.
			if (DeviceInfoCache.getInstance().get(device.getPort()).getStatus().equals(GatewayStatuses.FAILURE)) {
				request.setAttribute("global_info", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.device_sava_failure_info1"));
				findForward("/device-details.jsp", true, request, response);
				return;
			}
			if (DeviceInfoCache.getInstance().get(device.getPort()).getStatus().equals(GatewayStatuses.OCCUPY)) {
				request.setAttribute("global_info", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.device_sava_failure_info2"));
				findForward("/device-details.jsp", true, request, response);
				return;
			}
			if (DeviceInfoCache.getInstance().get(device.getPort()).getStatus().equals(GatewayStatuses.NOPORT)) {
				request.setAttribute("global_info", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.device_sava_failure_info3"));
				findForward("/device-details.jsp", true, request, response);
				return;
			}
			// The numeric fields are parsed with Integer.parseInt. A missing or non-numeric value
			// throws and ends in the generic failure message of the catch below.
			int alertNumber = Integer.parseInt(request.getParameter("device.alert_number")); // get alertNumber
			String AdminPhone = request.getParameter("device.administrator_phone"); // get administrator_phone
			int SentNumber = Integer.parseInt(request.getParameter("device.sent_number")); // get sentNumber
			// Unlike the other parameters, the alert message is read through HttpRequestReader
			// with the gbk charset.
			String AlertMsg = new HttpRequestReader(request,"gbk").getParameter("device.AlertMsg");
			int MaxLimitNumber = Integer.parseInt(request.getParameter("device.MaxLimitNumber"));	
			String CCID = device.getCcid();
			// The rules apply in this order. Neither limit may be negative. MaxLimitNumber may not
			// exceed alertNumber, so 5 and 3 is refused. A zero MaxLimitNumber needs a zero
			// alertNumber. Unless both are zero, the admin phone and alert message must not be
			// blank, which means 0 and 0 saves even with empty fields.
			if (MaxLimitNumber < 0 || alertNumber < 0) {
				request.setAttribute("global_info", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.device_sava_failure_info4"));
				findForward("/device-details.jsp", true, request, response);
				return;
			} else if (MaxLimitNumber > alertNumber) {
				request.setAttribute("global_info", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.device_sava_failure_info5"));
				findForward("/device-details.jsp", true, request, response);
				return;
			} else if (MaxLimitNumber == 0 && alertNumber != 0) {
				request.setAttribute("global_info", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.device_sava_failure_info6"));
				findForward("/device-details.jsp", true, request, response);
				return;
			} else if ((AdminPhone.trim().isEmpty() || AlertMsg.trim().isEmpty()) && !(MaxLimitNumber == 0 && alertNumber == 0)) { // 为空情况
				request.setAttribute("global_info", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.device_sava_failure_info7"));
				findForward("/device-details.jsp", true, request, response);
				return;
			}
			
			AlertInfo AlertDevice = new AlertInfo(alertNumber, SentNumber, AdminPhone, CCID, AlertMsg, MaxLimitNumber);			
			device.setAlert(AlertDevice);
			
			// The alert row is written to the database before the config file. A false result is
			// turned into an exception, so nothing else is saved.
			if (!DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(), "db1").AddAlertInfoToDB(AlertDevice)) {
				throw new Exception("保存报警信息失败");
			}
			
			// After the config is saved, the cache entry is replaced and any running gateway takes
			// the gateway ID, which saveToConfig may have just assigned.
			saveToConfig(device);
			DeviceInfoCache.getInstance().put(device);		
			// update gateway
			if(DeviceInfoCache.getInstance().findDevice(device).getGateway()!=null)
			{
				DeviceInfoCache.getInstance().findDevice(device).getGateway().setGatewayId(device.getGatewayID());
			}
		} catch (Exception e) {
			log.error("保存配置信息出错！ ---" + device.getGatewayID(), e);
			request.setAttribute("global_info", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.device_sava_failure_info8"));
			findForward("/device-details.jsp", true, request, response);
			return;
		}
		request.setAttribute("global_info", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.device_sava_success_info"));
		findForward("/device-details.jsp", true, request, response);
	}

	/**
	 * 启动调制解调器。 <br>
	 * 只有被选中的设备能够启动起来，其他的状态均不能改变。
	 */
	public void start(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException, CloneNotSupportedException {
		// The first pass refuses the whole request if any selected device is FAILURE, NOPORT,
		// OCCUPY, STARTED, RESTART or STARTING, so nothing is started.
		String[] ids = request.getParameter("ids").split(",");
		boolean hasUnstartedFlag = false;
		for (int i = 0; i < ids.length; i++) {
			String gatewayId = ids[i];
			// 查看选中的网关中有不能启动的网关，都不能启动此网关。
			if (DeviceInfoCache.getInstance().findDevice(gatewayId).getDeviceInfo().getStatus() == GatewayStatuses.FAILURE 
					|| DeviceInfoCache.getInstance().findDevice(gatewayId).getDeviceInfo().getStatus() == GatewayStatuses.NOPORT 
					|| DeviceInfoCache.getInstance().findDevice(gatewayId).getDeviceInfo().getStatus() == GatewayStatuses.OCCUPY 
					|| DeviceInfoCache.getInstance().findDevice(gatewayId).getDeviceInfo().getStatus() == GatewayStatuses.STARTED 
					|| DeviceInfoCache.getInstance().findDevice(gatewayId).getDeviceInfo().getStatus() == GatewayStatuses.RESTART
					|| DeviceInfoCache.getInstance().findDevice(gatewayId).getDeviceInfo().getStatus() == GatewayStatuses.STARTING) {
				hasUnstartedFlag = true;
				break;
			}
		}
		if (hasUnstartedFlag) {// 选中的状态中有不能启动的状态，不能启动此网关。
			request.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.device_start_info"));
			request.setAttribute("devices", DeviceInfoCache.getInstance().getAll());
			findForward("device-config.jsp", true, request, response);
			return;
		}

		// 检查通过，启动驱动调制解调器。

		WorkerManager manager = new WorkerManager();
		for (int i = 0; i < ids.length; i++) {
			String gatewayId = ids[i];
			DeviceBean device = DeviceInfoCache.getInstance().findDevice(gatewayId);		
			// The second pass skips missing devices and any that are already started, starting or
			// restarting.
			if (device == null || device.getDeviceInfo().getStatus() == GatewayStatuses.STARTED || device.getDeviceInfo().getStatus() == GatewayStatuses.STARTING 
					|| device.getDeviceInfo().getStatus() == GatewayStatuses.RESTART) {
				continue;
			}
			Starter st = new Starter(device);
			// With CONCURRENT_GATEWAY_START, each Starter runs on its own thread and awaitAll
			// waits for them. Without it, run is called directly, so the starts happen one after
			// another on the request thread.
			if (Service.getInstance().getSettings().CONCURRENT_GATEWAY_START) {
				manager.submit(st);
			} else {
				st.run();
			}
		}
		if (Service.getInstance().getSettings().CONCURRENT_GATEWAY_START) {
			manager.awaitAll();// 等待所有启动了的网关运行完毕
		}

		// Forwards to the refresh action so the list shows the new statuses.
		findForward("/device-config?action=refresh", true, request, response);
	}

	/**
	 * 停止调制解调器。 <br>
	 * 只有被选中的设备会被停止，其他的状态均不能改变。
	 */
	public void stop(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException, CloneNotSupportedException {
		// Refuses the whole request if any selected device is FAILURE, NOPORT, OCCUPY, STOPPED or
		// STOPPING.
		String[] ids = request.getParameter("ids").split(",");
		boolean unstopFlag = false;
		for (int i = 0; i < ids.length; i++) {
			String portID = ids[i];
			if (DeviceInfoCache.getInstance().findDevice(portID).getDeviceInfo().getStatus() == GatewayStatuses.FAILURE 
					|| DeviceInfoCache.getInstance().findDevice(portID).getDeviceInfo().getStatus() == GatewayStatuses.NOPORT 
					|| DeviceInfoCache.getInstance().findDevice(portID).getDeviceInfo().getStatus() == GatewayStatuses.OCCUPY 
					|| DeviceInfoCache.getInstance().findDevice(portID).getDeviceInfo().getStatus() == GatewayStatuses.STOPPED 
					|| DeviceInfoCache.getInstance().findDevice(portID).getDeviceInfo().getStatus() == GatewayStatuses.STOPPING) {
				unstopFlag = true;
				break;
			}
		}
		if (unstopFlag) {// 选中的状态中有不能停止的状态，不能停止此网关。
			request.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.device_stop_info"));
			request.setAttribute("devices", DeviceInfoCache.getInstance().getAll());
			findForward("device-config.jsp", true, request, response);
			return;
		}
		// 检查通过，停止驱动调制解调器。

		WorkerManager manager = new WorkerManager();
		for (int i = 0; i < ids.length; i++) {
			String portID = ids[i];
			DeviceBean device = DeviceInfoCache.getInstance().findDevice(portID);
			if (device == null || device.getDeviceInfo().getStatus() == GatewayStatuses.STOPPED || device.getDeviceInfo().getStatus() == GatewayStatuses.STOPPING) {
				continue;
			}
			// Stops always run concurrently, with one Stopper thread per device, and the request
			// waits in awaitAll up to its limit.
			Stopper st = new Stopper(device);
			manager.submit(st);
		}
		manager.awaitAll();

		findForward("/device-config?action=refresh", true, request, response);
	}

	/**
	 * 删除设备配置信息。 <br>
	 * 已启动或正在启动的设备不能删除。
	 */
	public void deleteConfig(HttpServletRequest request, HttpServletResponse response) {
		// If any selected device is STARTED or STARTING, nothing is deleted. Ids that match no
		// device are ignored.
		String[] ids = request.getParameter("ids").split(",");
		DeviceBean device = null;
		for (int i = 0; i < ids.length; i++) {
			device = DeviceInfoCache.getInstance().findDevice(ids[i]);
			if (device != null && (device.getDeviceInfo().getStatus() == GatewayStatuses.STARTED || device.getDeviceInfo().getStatus() == GatewayStatuses.STARTING)) {
				request.setAttribute("message", "选中的设备包含已启动或正在启动的设备，请将其停止，再做删除处理");
				findForward("/device-config?action=refresh", true, request, response);
				return;
			}
		}
		// Deletion walks ids from last to first. Each device is dropped from the cache, and its
		// gateway from Service, even when removing its config entries fails.
		for (int i = ids.length - 1; i > -1; i--) {
			device = DeviceInfoCache.getInstance().findDevice(ids[i]);
			if (device == null || device.getDeviceInfo().getStatus() == GatewayStatuses.STARTED || device.getDeviceInfo().getStatus() == GatewayStatuses.STARTING) {
				continue;
			}
			try {
				deleteConfiguration(device.getDeviceInfo());

				log.info("删除设备[" + device.getDeviceInfo().getGatewayID() + "]信息成功");
			} catch (Exception e) {
				log.error("删除设备[" + device.getDeviceInfo().getGatewayID() + "]信息失败", e);
			}
			DeviceInfoCache.getInstance().remove(device);
			Service.getInstance().getGateways().remove(device.getGateway());
		}
		findForward("/device-config?action=refresh", true, request, response);
	}

	/**
	 * 保存配置信息。 <br>
	 * 状态为失败、无端口或被占用的设备不保存。
	 */
	public void saveConfig(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Devices in FAILURE, NOPORT or OCCUPY status are not saved. Their ports are collected so
		// the message can list them, for example as [COM3].
		String[] ids = request.getParameter("ids").split(",");
		DeviceBean device = null;
		ArrayList<String> status = new ArrayList<String>();
		boolean saveFailed = false;
		for (int i = 0; i < ids.length; i++) {
			device = DeviceInfoCache.getInstance().findDevice(ids[i]);
			try {
				if (device != null) {
					if (!device.getDeviceInfo().getStatus().equals(GatewayStatuses.FAILURE) && !device.getDeviceInfo().getStatus().equals(GatewayStatuses.NOPORT)
							&& !device.getDeviceInfo().getStatus().equals(GatewayStatuses.OCCUPY)) {
						// After saving, a running gateway takes the gateway ID that saveToConfig
						// may have just assigned.
						saveToConfig(device.getDeviceInfo());
						 if(device.getGateway()!=null)
						 {
							 device.getGateway().setGatewayId(device.getDeviceInfo().getGatewayID()); 
						 }
					} else {
						status.add(device.getDeviceInfo().getPort());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				log.info("保存配置失败");
				// A failure on one device sets the failure message, but the remaining ids are
				// still saved.
				saveFailed = true;
			}
		}
		// Message priority: any failure wins. Otherwise it is full success if nothing was skipped,
		// or else a partial-success text wrapped around the list of skipped ports.
		if (saveFailed) {
			request.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.device_sava_failure_info"));
		} else if (status.size() == 0) {
			log.info("保存配置成功");
			request.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.device_sava_success_info1"));
		} else {
			request.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.device_sava_success_info2")
					+ status + ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.device_sava_success_info3"));
		}

		findForward("/device-config?action=refresh", true, request, response);
	}

	/**
	 * 保存设备配置到配置文件。
	 */
	protected void saveToConfig(SerialModemBean gw) throws Exception {
		// IpModem in the modem flag selects the IP properties and the IPModem type tag. Any other
		// flag is treated as a serial modem.
		boolean ipModemFlag = false; //是否是 net-modem
		
		if (("IpModem").equals(gw.getModemFlag())) //net-modem 
		{
			ipModemFlag = true;
		}

		boolean findGatewayFlag = false;

		// Looks through the gateway.* values for one equal to the bean's gateway ID. A match keeps
		// its slot, and only the keys prefixed by that ID are rewritten.
		Configuration g = JDSMSServer.getInstance().getProperties().subset("gateway");
		Iterator<String> its = g.getKeys();
		while (its.hasNext()) {
			if (g.getString(its.next()).equals(gw.getGatewayID())) { // 原来的网关已经被保存
				findGatewayFlag = true;
				break;
			}
		}
		if (!findGatewayFlag) {
			// A new gateway takes the first empty gateway.N slot among 64 and is named modem(N+1).
			// For example, with gateway.0 and gateway.1 in use it becomes modem3, stored in
			// gateway.2 together with its type tag.
			int index = 0;
			// 查找第一个空闲的gateway序号
			for (; index < 64; index++) {
				if (JDSMSServer.getInstance().getProperties().getString("gateway." + index, "").length() == 0) {
					gw.setGatewayID("modem" + (index + 1));
					break;
				} // end if
			} // end for
			if(ipModemFlag)  //ip-modem
			{
				JDSMSServer.getInstance().getProperties().setProperty("gateway." + index, gw.getGatewayID() + " ," + "IPModem");
			}
			else //串口
			{
				JDSMSServer.getInstance().getProperties().setProperty("gateway." + index, gw.getGatewayID() + " ," + "SerialModem");
			}
		} // end if
		
		// IP modems store their address, their IP port as port, and a fixed binary ipprotocol.
		// Serial modems store the serial port as port.
		if(ipModemFlag)  //ip-modem
		{
			//配置   ip信息
			JDSMSServer.getInstance().getProperties().setProperty(gw.getGatewayID() + ".ip", gw.getIpAddress());
			JDSMSServer.getInstance().getProperties().setProperty(gw.getGatewayID() + ".port", gw.getIpPort());
			JDSMSServer.getInstance().getProperties().setProperty(gw.getGatewayID() + ".ipprotocol", "binary");
		}
		else	//串口
		{
			JDSMSServer.getInstance().getProperties().setProperty(gw.getGatewayID() + ".port", gw.getPort());
		}	
		
		
		// The common keys are written for both kinds of modem, with the protocol stored by its
		// enum name, and the whole configuration is saved at the end.
		JDSMSServer.getInstance().getProperties().setProperty(gw.getGatewayID() + ".baudrate", gw.getBaudrate() + "");
		JDSMSServer.getInstance().getProperties().setProperty(gw.getGatewayID() + ".manufacturer", gw.getManufacturer());
		JDSMSServer.getInstance().getProperties().setProperty(gw.getGatewayID() + ".model", gw.getModel());
		JDSMSServer.getInstance().getProperties().setProperty(gw.getGatewayID() + ".protocol", gw.getProtocol().name());
		JDSMSServer.getInstance().getProperties().setProperty(gw.getGatewayID() + ".pin", gw.getPin());
		JDSMSServer.getInstance().getProperties().setProperty(gw.getGatewayID() + ".inbound", gw.getInbound());
		JDSMSServer.getInstance().getProperties().setProperty(gw.getGatewayID() + ".outbound", gw.getOutbound());
		JDSMSServer.getInstance().getProperties().setProperty(gw.getGatewayID() + ".smsc_number", gw.getSmsc_number());
		JDSMSServer.getInstance().getProperties().setProperty(gw.getGatewayID() + ".init_string", gw.getInit_string());
		JDSMSServer.getInstance().getProperties().save();
	}

	/**
	 * Clears the first of the 64 gateway.N slots whose first list element equals the gateway ID,
	 * then the keys prefixed by that ID for both IP and serial modems. If no slot matched, those
	 * keys are kept, but the file is saved either way.
	 */
	public void deleteConfiguration(SerialModemBean gw) throws ConfigurationException {
		PropertiesConfiguration coreConf = JDSMSServer.getInstance().getProperties();
		boolean findGateway = false;
		int delete_gatewayID = -1;
		for (int i = 0; i < 64; i++) {
			String[] gateway = coreConf.getStringArray("gateway." + i);
			if (!ArrayUtils.isEmpty(gateway) && gateway[0].equals((gw.getGatewayID()))) {
				delete_gatewayID = i;
				findGateway = true;
				coreConf.clearProperty("gateway." + i);
				break;
			}
		}

		if (findGateway) {
			coreConf.clearProperty(gw.getGatewayID() + ".ip");
			coreConf.clearProperty(gw.getGatewayID() + ".ipprotocol");
			coreConf.clearProperty(gw.getGatewayID() + ".port");
			coreConf.clearProperty(gw.getGatewayID() + ".baudrate");
			coreConf.clearProperty(gw.getGatewayID() + ".manufacturer");
			coreConf.clearProperty(gw.getGatewayID() + ".model");
			coreConf.clearProperty(gw.getGatewayID() + ".protocol");
			coreConf.clearProperty(gw.getGatewayID() + ".pin");
			coreConf.clearProperty(gw.getGatewayID() + ".inbound");
			coreConf.clearProperty(gw.getGatewayID() + ".outbound");
			coreConf.clearProperty(gw.getGatewayID() + ".smsc_number");
			coreConf.clearProperty(gw.getGatewayID() + ".init_string");
		}
		coreConf.save();
	}
	

	/**
	 * 添加网络设备配置，结果以XML返回。
	 */
	public void addNetDevice(HttpServletRequest request, HttpServletResponse response){
		// Replies with XML: a result element whose error child holds 0, or -1 when saving throws,
		// and whose errorDesc child holds the matching text.
		response.setContentType("text/xml;charset=UTF-8");
        String error = "0";
        String errorDesc = "成功";
        
		NetDeviceBean netdevice = new NetDeviceBean();
		netdevice.setDeviceIp(deviceIp);
		netdevice.setStartPort(startPort);
		netdevice.setEndPort(endPort);
		try {
			boolean findNetDevice = false;
			int index = 0;
			
			// Each netdevice.* value is a list of ID and IP. An entry with the same IP is reused
			// with its ID, so adding a known IP only updates its port range.
			Configuration coreConf = JDSMSServer.getInstance().getProperties().subset("netdevice");
			Iterator<String> its = coreConf.getKeys();
			while (its.hasNext()) {
				String[] savedDevice = coreConf.getStringArray(its.next());
				String deviceIP = savedDevice[1];
				if (deviceIP.equals(netdevice.getDeviceIp())) { // 原来的IP已经被保存
					findNetDevice = true;
					netdevice.setId(savedDevice[0]);
					break;
				}
			}
			// A new IP gets the first empty netdevice.N slot among 64 and the ID device(N+1); for
			// example, slot 0 gives device1.
			if (!findNetDevice) {
				// 查找第一个空闲的netdevice序号
				for(;index<64;index++)
				{
					if(JDSMSServer.getInstance().getProperties().getString("netdevice."+index, "").length()==0){
						netdevice.setId("device"+(index+1));
						break;
					}//end if
				}//end for
				JDSMSServer.getInstance().getProperties().setProperty("netdevice."+index,netdevice.getId()+","+netdevice.getDeviceIp());
			}
			// The keys prefixed by the ID hold the IP and the port range from the fields, and then
			// the whole configuration is saved.
			JDSMSServer.getInstance().getProperties().setProperty(netdevice.getId()+".ip",netdevice.getDeviceIp());
			JDSMSServer.getInstance().getProperties().setProperty(netdevice.getId()+".startPort",netdevice.getStartPort());
			JDSMSServer.getInstance().getProperties().setProperty(netdevice.getId()+".endPort",netdevice.getEndPort());
			JDSMSServer.getInstance().getProperties().setProperty(netdevice.getId()+".ip",netdevice.getDeviceIp());
			JDSMSServer.getInstance().getProperties().save();
		} catch (Exception e) {
			error = "-1";
			errorDesc = "保存配置信息失败";
			log.error("保存配置信息出现错误: " + e.getMessage());
		}
		
		
		
        Document doc = DocumentHelper.createDocument(); 
        Element result = doc.addElement("result"); 
        result.addElement("error").addText(error);
        result.addElement("errorDesc").addText(errorDesc);
        
        String xmlString = doc.asXML();
        try {
			response.getWriter().print(xmlString);
		} catch (IOException e) {
			e.printStackTrace();
		} 
		
		
	}
	/**
	 * The stored IP, which is the second list element, identifies the device. Its slot and its
	 * ID-prefixed keys are cleared, and the file is saved even when no entry matched. The XML
	 * reply has the same shape as in addNetDevice.
	 */
	public void delNetDevice(HttpServletRequest request, HttpServletResponse response){
        response.setContentType("text/xml;charset=UTF-8");
        String error = "0";
        String errorDesc = "成功";
        
		PropertiesConfiguration conf = JDSMSServer.getInstance().getProperties();
		
		try {
			boolean findNetDevice = false;
			int delete_netDeviceId = -1;
			String id = "";
			for (int i = 0; i < 64; i++) {
				String[] netDevice = conf.getStringArray("netdevice." + i);
				if (!ArrayUtils.isEmpty(netDevice) && netDevice[1].equals(deviceIp)) {//设备Ip确定唯一设备
					id = netDevice[0];
					delete_netDeviceId = i;
					findNetDevice = true;
					conf.clearProperty("netdevice." + i);
					break;
				}
			}
			if (findNetDevice) {
				conf.clearProperty(id + ".ip");
				conf.clearProperty(id + ".startPort");
				conf.clearProperty(id + ".endPort");
			}
			conf.save();
		} catch (Exception e) {
			error = "-1";
			errorDesc = "删除配置信息失败";
			log.error("删除配置信息出现错误: " + e.getMessage());
		}
		
		Document doc = DocumentHelper.createDocument(); 
        Element result = doc.addElement("result"); 
        result.addElement("error").addText(error);
        result.addElement("errorDesc").addText(errorDesc);
        
        String xmlString = doc.asXML();
        try {
			response.getWriter().print(xmlString);
		} catch (IOException e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * 保存lora配置信息。
	 */
	public void saveLoraConfig(HttpServletRequest request, HttpServletResponse response){
		// Unknown port IDs are skipped. A ConfigurationException stops at that device with the
		// failure message. Other exceptions only skip the id, and the success text is still shown.
		String[] ids = request.getParameter("ids").split(",");
			for(int i = 0; i < ids.length; i++){
				try {
					LoraBean deviceBean = LoRaDriver.getInstance().findDeviceByPortID(ids[i]);
					if(deviceBean == null){
						continue;
					}else{//选中的设备已经在设备列表中
						try {
							LoRaDriver.getInstance().saveConfigInfo(deviceBean);
						} catch (ConfigurationException e) {
							log.error("保存配置失败");
							request.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.device_sava_failure_info"));
							findForward("/loraInfoPage?action=refreshLoRa", true, request, response);
							return;
						}
					}
				} catch (Exception e) {
					continue;
				}
			}
			
			log.info("保存配置成功");
			request.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.device_sava_success_info1"));

			findForward("/loraInfoPage?action=refreshLoRa", true, request, response);
	}
	
	/**
	 * 保存nbiot配置信息。
	 */
	public void saveNbIoTConfig(HttpServletRequest request, HttpServletResponse response){
		// Same flow as saveLoraConfig for NB-IoT beans, through the shared getter.
		String[] ids = request.getParameter("ids").split(",");
			for(int i = 0; i < ids.length; i++){
				try {
					NbIoTBean deviceBean = nbiotDeviceInfoGetter.findDeviceByPortID(ids[i]);
					if(deviceBean == null){
						continue;
					}else{//选中的设备已经在设备列表中
						try {
							nbiotDeviceInfoGetter.saveConfigInfo(deviceBean);
						} catch (ConfigurationException e) {
							log.error("保存配置失败");
							request.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.device_sava_failure_info"));
							findForward("/nbiotInfoPage?action=refreshNbIoT", true, request, response);
							return;
						}
					}
				} catch (Exception e) {
					continue;
				}
			}
			
			log.info("保存配置成功");
			request.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.device_sava_success_info1"));

			findForward("/nbiotInfoPage?action=refreshNbIoT", true, request, response);
	}
	
	public void saveBigDipperConfig(HttpServletRequest request, HttpServletResponse response){
		// Same flow as saveLoraConfig for BigDipper beans, through the shared getter.
		String[] ids = request.getParameter("ids").split(",");
			for(int i = 0; i < ids.length; i++){
				try {
					BigDipperBean deviceBean = bdDeviceInfoGetter.findDeviceByPortID(ids[i]);
					if(deviceBean == null){
						continue;
					}else{//选中的设备已经在设备列表中
						try {
							bdDeviceInfoGetter.saveConfigInfo(deviceBean);
						} catch (ConfigurationException e) {
							log.error("保存配置失败");
							request.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.device_sava_failure_info"));
							findForward("/bigdipperInfo?action=refreshBD", true, request, response);
							return;
						}
					}
				} catch (Exception e) {
					continue;
				}
			}
			
			log.info("保存配置成功");
			request.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.device_sava_success_info1"));

			findForward("/bigdipperInfo?action=refreshBD", true, request, response);
	}
	/*************************授权*****************************/
	public void regLoraDeviceInit(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Registration is refused while checkStartLoras reports the device as started.
		String portID = request.getParameter("id");
		//注册前需要先判断设备是否在使用
		if(LoRaDriver.getInstance().checkStartLoras(portID)){
			request.setAttribute("LoRas", LoRaDriver.getInstance().getAll());
			String errorMess = ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.lora_register_tips1");
			request.setAttribute("message", errorMess);
			findForward("loraInfoPage.jsp", true, request, response);
			return;
		}
		// The serial comes from the cached bean. If it is empty, the driver's getSerialNumber is
		// called with the driver's serial-number list.
		String serialnum = LoRaDriver.getInstance().findDeviceByPortID(portID).getSerialNumber();
		if(serialnum == null || serialnum.equals("")){
			List<String> serialNumberList = LoRaDriver.getInstance().getSerialNumberList();
			LoRaDriver.getInstance().getSerialNumber(portID,serialNumberList);
		}
		request.setAttribute("serialnum", serialnum);
		request.setAttribute("gatewayid", portID);
		String regcode = NewAuth.getAuthorizeInfo(serialnum, "regcode");
		if(regcode == null || regcode.indexOf("null") != -1){
			regcode ="";
		}
		// An empty serial sends the user back to the LoRa list with the tips2 message instead of
		// showing the form.
		if(serialnum.equals("")){
			request.setAttribute("LoRas", LoRaDriver.getInstance().getAll());
			String errorMess = ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.lora_register_tips2");
			request.setAttribute("message", errorMess);
			findForward("loraInfoPage.jsp", true, request, response);
			return;
		}
		request.setAttribute("regcode", regcode);
		findForward("lora-register.jsp", true, request, response);
		
	}
	
	public void regNbIoTDeviceInit(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String portID = request.getParameter("id");
		// The serial comes from the getter by port ID. An empty serial returns to the NB-IoT list
		// with a tip; otherwise the form is shown with any stored code.
		String serialnum = nbiotDeviceInfoGetter.getSerialNumber(portID);
		request.setAttribute("serialnum", serialnum);
		request.setAttribute("gatewayid", portID);
		String regcode = NewAuth.getAuthorizeInfo(serialnum, "regcode");
		if(regcode == null || regcode.indexOf("null") != -1){
			regcode ="";
		}
		if(serialnum.equals("")){
			request.setAttribute("NbIoTs", nbiotDeviceInfoGetter.getAll());
			String errorMess = ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.nbiot_register_tips1");
			request.setAttribute("message", errorMess);
			findForward("nbiotInfoPage.jsp", true, request, response);
			return;
		}
		request.setAttribute("regcode", regcode);
		findForward("nbiot-register.jsp", true, request, response);
		
	}
	
	public void regBigDipperDeviceInit(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String portID = request.getParameter("id");
		// Same as the NB-IoT init, but the serial is taken from the cached BigDipper bean.
		String serialnum = bdDeviceInfoGetter.findDeviceByPortID(portID).getSerialNumber();
		request.setAttribute("serialnum", serialnum);
		request.setAttribute("gatewayid", portID);
		String regcode = NewAuth.getAuthorizeInfo(serialnum, "regcode");
		if(regcode == null || regcode.indexOf("null") != -1){
			regcode ="";
		}
		if(serialnum.equals("")){
			request.setAttribute("BDs", bdDeviceInfoGetter.getAll());
			String errorMess = ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.bd_register_tips1");
			request.setAttribute("message", errorMess);
			findForward("bigdipperInfo.jsp", true, request, response);
			return;
		}
		request.setAttribute("regcode", regcode);
		findForward("bigdipper-register.jsp", true, request, response);
		
	}

	/**
	 * 注册lora设备。
	 */
	public void regLoraDevice(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Same check as regDevice. The validate flag is set on the bean returned by
		// getPointedSerialLoraBean, and on success the authorization is stored under the submitted
		// gatewayid.
		Integer result = 0;
		try {
			String serialnum = request.getParameter("serialnum");
			String regcode = request.getParameter("regcode");
			String gatewayid = request.getParameter("gatewayid");
			request.setAttribute("serialnum", serialnum);
			request.setAttribute("regcode", regcode);
			request.setAttribute("gatewayid", gatewayid);
			int isok = NewAuth.checkDevRegCode(serialnum, regcode);
			if (isok == 1) {
				result = 1;
				request.setAttribute("message", "恭喜您设备注册成功！");
				request.setAttribute("info", NewAuth.getAuthorizeInfo(serialnum, "authorize_time") != null ? "授权有效，授权时间为："
						+ NewAuth.getAuthorizeInfo(serialnum, "authorize_time") : "");
				// 改变授权设备为true
				LoRaDriver.getInstance().getPointedSerialLoraBean(gatewayid).setValidate(true);
			} else {
				result = 0;
				if (isok == 2) {
					request.setAttribute("message", "注册码已过期！");
					request.setAttribute("error", "授权已过期");
				} else if (isok == 3) {
					request.setAttribute("message", "系统时间异常,注册无效！");
					request.setAttribute("error", "系统时间异常,授权无效");
				} else {
					request.setAttribute("message", "注册码无效！");
					request.setAttribute("error", "授权无效");
				}// 改变授权设备为false
				LoRaDriver.getInstance().getPointedSerialLoraBean(gatewayid).setValidate(false);
			}
			if (isok == 1) {
				NewAuth.saveAuthorize(gatewayid, serialnum, regcode);
			}
		} catch (Exception e) {
			request.setAttribute("serialnum", "");
			request.setAttribute("regcode", "");
			request.setAttribute("gatewayid", "");
			request.setAttribute("message", "注册设备失败！");
		}

		findForward("lora-register.jsp", true, request, response);
	}
	
	
	/**
	 * 注册nbiot设备。
	 */
	public void regNbIoTDevice(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		Integer result = 0;
		String portID = request.getParameter("gatewayid");
		String regcode = request.getParameter("regcode");
		// The entered serial is upper-cased before any comparison; for example, ab12cd34 becomes
		// AB12CD34.
		String serialnum = request.getParameter("serialnum").toUpperCase();
		// An unknown port ID ends the request with an error message before anything is checked.
		NbIoTBean device = nbiotDeviceInfoGetter.findDeviceByPortID(portID);
		if(device == null){
			request.setAttribute("message", "授权时出现异常！");
			findForward("nbiot-register.jsp", true, request, response);
			return;
		}
		
		// Virtual devices are registered through the authorization server. Physical devices get
		// only the local code check in the else branch.
		if("JD-VITUAL-NBIOT-DEVICE".equals(device.getDeviceType())){//虚拟设备
		
			String telephone = request.getParameter("telephone");
			String userId = request.getParameter("userId");
			String company = request.getParameter("company");
			// A serial that differs from the stored one is taken as a new communication ID. It
			// must be exactly 8 letters or digits; any other entry is refused and the form is
			// refilled.
			if(!serialnum.equals(device.getSerialNumber())){
				//用户可以填写通信ID,通信ID(即序列号)必须是8位字符
				if(8 == serialnum.length() && serialnum.matches("[0-9a-zA-Z]+")){
					//用户输入通信ID
					String olddeviceSerialNumber = device.getSerialNumber();
					// The new ID replaces both the serial and the communication ID before saving.
					// On ConfigurationException both are restored to the old value.
					device.setSerialNumber(serialnum);
					device.setCommunicationID(serialnum);
					try {
						nbiotDeviceInfoGetter.saveConfigInfo(device);
					} catch (ConfigurationException e) {
						device.setSerialNumber(olddeviceSerialNumber);
						device.setCommunicationID(olddeviceSerialNumber);
						request.setAttribute("message", "通信ID"+serialnum+"保存失败！");
						request.setAttribute("serialnum", serialnum);
						request.setAttribute("regcode", regcode);
						request.setAttribute("gatewayid", portID);
						request.setAttribute("userId", userId);
						request.setAttribute("company", company);
						request.setAttribute("telephone", telephone);
						findForward("nbiot-register.jsp", true, request, response);
						return;
					}
					//本地已有此通信ID的授权信息时，直接认为注册成功
					try {
						// If a local authorization already exists for the new ID, the device is
						// marked valid and the list is shown without contacting the server.
						if(NewAuth.getAuthorizeInfo(serialnum, "authorize_time") != null){
							device.setValidate(true);
							findForward("nbiotInfoPage?action=refreshNbIoT", false, request, response);
							return;
						}
					} catch (Exception e) {
						log.error("获取设备" + device.getGatewayID() + "本地授权信息出错！" , e);
					}
				}else{
					request.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.device_input_tips2"));
					request.setAttribute("serialnum", serialnum);
					request.setAttribute("regcode", regcode);
					request.setAttribute("gatewayid", portID);
					request.setAttribute("userId", userId);
					request.setAttribute("company", company);
					request.setAttribute("telephone", telephone);
					findForward("nbiot-register.jsp", true, request, response);
					return;
				}
			}else if(device.isValidate()){//已注册的状态不用再注册，直接返回即可
				request.setAttribute("message", "设备已经注册成功！");
				request.setAttribute("serialnum", serialnum);
				request.setAttribute("regcode", regcode);
				request.setAttribute("gatewayid", portID);
				request.setAttribute("userId", userId);
				request.setAttribute("company", company);
				request.setAttribute("telephone", telephone);
				findForward("nbiot-register.jsp", true, request, response);
				return;
			}
		
			AuthorizeInfo info = new AuthorizeInfo();
			info.setSerialNum(serialnum);
			info.setRegCode(regcode);
			info.setGatewayId(nbiotDeviceInfoGetter.findDeviceByPortID(portID).getGatewayID());
			
			info.setTelephone(telephone);
			info.setUseId(userId);
			info.setCompany(company);
			//向授权服务器发送请求进行授权
			String para = NbIoTAuthorize.generatePara(info);
			// The request carries the serial, code, gateway ID and the user's phone, user ID and
			// company, packed by generatePara. The same token is used for the authorize request
			// and for any cancel request that follows.
			String key = NbIoTAuthorize.generateToken();
			
			// An empty company skips the server, reports input tip 1 and leaves result at 0.
			if(!Utils.isEmptyStr(company)){
				String responseFromServer = "";
				try {
					responseFromServer = NbIoTAuthorize.getAuthorizeInfoFromServer(key, "authorizeSucess", para);
					// Only an OK reply leads to the local code check, and the validate flag then
					// follows its result as in regDevice.
					if("OK".equals(responseFromServer)){
						
						int isok = NewAuth.checkDevRegCode(serialnum, regcode);
						if (isok == 1) {
							result = 1;
							request.setAttribute("message", "恭喜您设备注册成功！");
							request.setAttribute("info", NewAuth.getAuthorizeInfo(serialnum, "authorize_time") != null ? "授权有效，授权时间为："
									+ NewAuth.getAuthorizeInfo(serialnum, "authorize_time") : "");
							// 改变授权设备为true
							nbiotDeviceInfoGetter.findDeviceByPortID(portID).setValidate(true);
						} else {
							result = 0;
							if (isok == 2) {
								request.setAttribute("message", "注册码已过期！");
								request.setAttribute("error", "授权已过期");
							} else if (isok == 3) {
								request.setAttribute("message", "系统时间异常,注册无效！");
								request.setAttribute("error", "系统时间异常,授权无效");
							} else {
								request.setAttribute("message", "注册码无效！");
								request.setAttribute("error", "授权无效");
							}// 改变授权设备为false
							nbiotDeviceInfoGetter.findDeviceByPortID(portID).setValidate(false);
						}
					}else{
						//当前无法对设备进行注册
						request.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.device_input_tips3"));
						log.error("授权服务器响应："+responseFromServer);
						result = 0;
					}
				} catch (Exception e) {
					request.setAttribute("serialnum", "");
					request.setAttribute("regcode", "");
					request.setAttribute("gatewayid", "");
					request.setAttribute("message", "注册设备失败！");
				}
				
			}else{
				request.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.device_input_tips1"));
				result = 0;
			}
			//授权失败或者授权码验证失败时，需要取消授权
			if(result == 0 && !"OK".equals(NbIoTAuthorize.getAuthorizeInfoFromServer(key, "cancellSucess", para))){
				// Reached when result is 0 and the cancel request does not answer OK. A cancel is
				// therefore attempted after every unsuccessful path above, including the
				// skipped-company one, and a non-OK answer is only logged.
				log.error("设备授权异常...responseFromServer");
			}
			// The form is refilled with all the entered values, which replaces the blanks set by
			// the catch above.
			request.setAttribute("serialnum", serialnum);
			request.setAttribute("regcode", regcode);
			request.setAttribute("gatewayid", portID);
			request.setAttribute("userId", userId);
			request.setAttribute("company", company);
			request.setAttribute("telephone", telephone);
		}else{//物理设备
			try {
				// Physical devices are checked locally, and the bean's validate flag follows the
				// result. Exceptions keep the entered values on the form.
				int isok = NewAuth.checkDevRegCode(serialnum, regcode);
				if (isok == 1) {
					result = 1;
					request.setAttribute("message", "恭喜您设备注册成功！");
					request.setAttribute("info", NewAuth.getAuthorizeInfo(serialnum, "authorize_time") != null ? "授权有效，授权时间为："
							+ NewAuth.getAuthorizeInfo(serialnum, "authorize_time") : "");
					// 改变授权设备为true
					device.setValidate(true);
				} else {
					result = 0;
					if (isok == 2) {
						request.setAttribute("message", "注册码已过期！");
						request.setAttribute("error", "授权已过期");
					} else if (isok == 3) {
						request.setAttribute("message", "系统时间异常,注册无效！");
						request.setAttribute("error", "系统时间异常,授权无效");
					} else {
						request.setAttribute("message", "注册码无效！");
						request.setAttribute("error", "授权无效");
					}// 改变授权设备为false
					device.setValidate(false);
				}
				request.setAttribute("serialnum", serialnum);
				request.setAttribute("regcode", regcode);
			} catch (Exception e) {
				request.setAttribute("serialnum", serialnum);
				request.setAttribute("regcode", regcode);
			}
		}
		// Success from either branch stores the authorization under the port ID. A failure there
		// is only logged.
		try {
			if (result == 1) {
				NewAuth.saveAuthorize(portID, serialnum, regcode);
			}
		} catch (Exception e) {
			log.error("授权失败2！", e);
		}
		findForward("nbiot-register.jsp", true, request, response);
	}
	
	/**
	 * 注销设备。
	 */
	public void cancellNbIoTDevice(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		// ids carries a single port ID here. A serial that does not match the device's stored one
		// only sets a warning; the cancel still goes ahead for a valid device, and a later message
		// replaces the warning.
		String portID = request.getParameter("ids");
		String serialnum = request.getParameter("serialnum");
		NbIoTBean device = nbiotDeviceInfoGetter.findDeviceByPortID(portID);
		if(!device.getSerialNumber().equals(serialnum)){
			log.error("设备" + device.getGatewayID() + "信息异常！");
			request.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.nbiot_authorize_tips3"));
		}
		// A device that is already invalid gets tips1 and no server request is made. A valid
		// device is marked invalid only after the server answers OK.
		if(!device.isValidate()){
			request.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.nbiot_authorize_tips1"));
		}else{//向服务器发送请求
			AuthorizeInfo info = new AuthorizeInfo();
			info.setGatewayId(device.getGatewayID());
			info.setSerialNum(serialnum);
			String para = NbIoTAuthorize.generatePara(info);
			//向授权服务器发送请求取消授权
			String responseFromServer = NbIoTAuthorize.getAuthorizeInfoFromServer(NbIoTAuthorize.generateToken(), "cancellSucess", para);
			if("OK".equals(responseFromServer)){
				request.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.nbiot_authorize_tips2"));
				device.setValidate(false);
			}else{
				request.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.nbiot_authorize_tips3"));
				log.error("授权服务器响应："+responseFromServer);
			}
			
		}
		findForward("nbiotInfoPage?action=refreshNbIoT", false, request, response);
	}
	
	/**
	 * 注册北斗设备。
	 */
	public void regBigDipperDevice(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Same flow as regDevice. The validate flag is set on the BigDipper bean found by the
		// submitted gatewayid, which is looked up as a port ID.
		Integer result = 0;
		try {
			String serialnum = request.getParameter("serialnum");
			String regcode = request.getParameter("regcode");
			String gatewayid = request.getParameter("gatewayid");
			request.setAttribute("serialnum", serialnum);
			request.setAttribute("regcode", regcode);
			request.setAttribute("gatewayid", gatewayid);
			int isok = NewAuth.checkDevRegCode(serialnum, regcode);
			if (isok == 1) {
				result = 1;
				request.setAttribute("message", "恭喜您设备注册成功！");
				request.setAttribute("info", NewAuth.getAuthorizeInfo(serialnum, "authorize_time") != null ? "授权有效，授权时间为："
						+ NewAuth.getAuthorizeInfo(serialnum, "authorize_time") : "");
				// 改变授权设备为true
				bdDeviceInfoGetter.findDeviceByPortID(gatewayid).setValidate(true);
			} else {
				result = 0;
				if (isok == 2) {
					request.setAttribute("message", "注册码已过期！");
					request.setAttribute("error", "授权已过期");
				} else if (isok == 3) {
					request.setAttribute("message", "系统时间异常,注册无效！");
					request.setAttribute("error", "系统时间异常,授权无效");
				} else {
					request.setAttribute("message", "注册码无效！");
					request.setAttribute("error", "授权无效");
				}// 改变授权设备为false
				bdDeviceInfoGetter.findDeviceByPortID(gatewayid).setValidate(false);
			}
			if (isok == 1) {
				NewAuth.saveAuthorize(gatewayid, serialnum, regcode);
			}
		} catch (Exception e) {
			request.setAttribute("serialnum", "");
			request.setAttribute("regcode", "");
			request.setAttribute("gatewayid", "");
			request.setAttribute("message", "注册设备失败！");
		}

		findForward("bigdipper-register.jsp", true, request, response);
	}
	/**
	 * 启动单个设备的任务。
	 * 
	 * @see DeviceConfigAction#start(HttpServletRequest, HttpServletResponse)
	 */
	protected class Starter extends Worker {
		/**
		 * Device this task starts. Its DeviceBean also reports the status that is checked after
		 * the start.
		 */
		DeviceBean device;

		public Starter(DeviceBean device) {
			this.device = device;
		}

		/**
		 * startGateway runs first. If the started gateway is not in Service's list, any gateway
		 * registered under the same ID is removed and this one is added, so the list holds one
		 * instance per ID.
		 */
		@Override
		public void process() throws IOException {
			try {
				device.startGateway();
				if(!Service.getInstance().getGateways().contains(device.getGateway())){//先前有的删除
					if(device.getGateway()!=null){
						Service.getInstance().getGateways().remove(Service.getInstance().getGateway(device.getGateway().getGatewayId()));
						Service.getInstance().getGateways().add(device.getGateway());
					}
				}			
			} catch (Exception e) {
				// A GatewayException marks the gateway FAILURE and any other exception marks it
				// STOPPED. The method then returns without the success or failure log below.
				if (e instanceof GatewayException) {
					device.getGateway().setStatus(GatewayStatuses.FAILURE);
				} else {
					device.getGateway().setStatus(GatewayStatuses.STOPPED);
				}
				log.error("启动设备[" + device.getGateway().getGatewayId() + "]失败", e);
				return;
			}
			// A start that returns without an exception can still leave a status other than
			// STARTED, and that case is logged as a failure.
			if (device.getDeviceInfo().getStatus() == GatewayStatuses.STARTED){
				log.info("启动设备[" + device.getGateway().getGatewayId() + "]成功");
			}
			else {
				log.info("启动设备[" + device.getGateway().getGatewayId() + "]失败");
			}
		}
	}

	/**
	 * 停止单个设备的任务。
	 * 
	 * @see DeviceConfigAction#stop(HttpServletRequest, HttpServletResponse)
	 */
	protected class Stopper extends Worker {
		DeviceBean device;

		public Stopper(DeviceBean bean) {
			this.device = bean;
		}

		/**
		 * The gateway is removed from Service's list before it is stopped, so it is out of the
		 * list even when stopGateway throws. The catch then forces the status to STOPPED.
		 */
		@Override
		public void process() {
			try {
				Service.getInstance().getGateways().remove(device.getGateway());
				device.getGateway().stopGateway();
			} catch (Exception e) {
				// 出现异常时也设置为已停止
				device.getGateway().setStatus(GatewayStatuses.STOPPED);
				log.info("停止设备[" + device.getGateway().getGatewayId() + "]过程中出现异常");
				return;
			}
			log.info("停止设备[" + device.getGateway().getGatewayId() + "]成功");
		}
	}

	/**
	 * 自定义的类似线程池的东西
	 */
	class WorkerManager {
		/**
		 * Every submitted worker, kept so awaitAll can poll their done flags.
		 */
		ArrayList<Worker> workers;

		WorkerManager() {
			workers = new ArrayList<Worker>();
		}

		/**
		 * submit starts the thread at once, with no limit on how many run together.
		 */
		void submit(Worker w) {
			workers.add(w);
			w.start();
		}

		void awaitAll() {
			// Polls every worker up to 30 times with 1-second sleeps, so it returns once all are
			// done or after about 30 seconds. For example, a start that takes 45 seconds is still
			// running when the request forwards.
			final int TRYTIMES = 30;// 最多检查30次
			final int SLEEP_INTERVAL = 1;// 每次等待1秒
			int waitCount = 0;
			while (waitCount < TRYTIMES) {
				int completeCount = 0;
				for (int i = 0; i < workers.size(); i++) {
					if (workers.get(i).done) {
						completeCount++;
					}

				}
				if (completeCount == workers.size()) {
					break;
				}
				waitCount++;
				try {
					Thread.sleep(SLEEP_INTERVAL * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Base thread whose run wraps process and sets done afterwards. run can also be called
	 * directly, as start does when concurrent start is off.
	 */
	abstract class Worker extends Thread {
		/**
		 * Set at the end of run and read by awaitAll from another thread.
		 */
		boolean done = false;

		@Override
		public void run() {
			// Only IOException is caught. A runtime exception from process ends the thread before
			// done is set, so awaitAll waits for that worker until its tries run out.
			try {
				process();
			} catch (IOException e) {
				e.printStackTrace();
			}
			done = true;
		}

		/**
		 * The work of one task, implemented by Starter and Stopper.
		 */
		public abstract void process() throws IOException;
	}
}
