/*
 * Runs a messaging server from one eager singleton. It loads conf/JDSMSServer.conf, builds
 * gateways and interfaces by reflection from numbered entries, and starts the Service. It then
 * starts one polling thread per channel (modem gateways, phones, the gateway client, LoRa, NbIoT,
 * BigDipper) and blocks until shutdown. Outbound threads pull messages from interfaces, hand them
 * to a device or client and report results back through markMessage. Inbound threads push received
 * messages to every inbound interface. All threads share infList, props and the shutdown flag. The
 * call order is main, run, loadConfiguration, startInterfaces, startService, process; the Shutdown
 * hook reverses it.
 */
package cn.alvarex.jdsmsserver;

import cn.alvarex.AGateway;
import cn.alvarex.GatewayClientSms;
import cn.alvarex.ICallNotification;
import cn.alvarex.IInboundMessageNotification;
import cn.alvarex.IOrphanedMessageNotification;
import cn.alvarex.IOutboundMessageNotification;
import cn.alvarex.IQueueSendingNotification;
import cn.alvarex.InboundMessage;
import cn.alvarex.Library;
import cn.alvarex.Message;
import cn.alvarex.OutboundMessage;
import cn.alvarex.Service;
import cn.alvarex.TmpMsg;
import cn.alvarex.balancing.LoadBalancer;
import cn.alvarex.helper.AGatewayHelper;
import cn.alvarex.helper.Logger;
import cn.alvarex.jdsmsserver.gateways.BaseGatewayInfo;
import cn.alvarex.jdsmsserver.interfaces.ConnectionPool;
import cn.alvarex.jdsmsserver.interfaces.Database;
import cn.alvarex.jdsmsserver.interfaces.Interface;
import cn.alvarex.jdsmsserver.web.ConsoleHttpServer;
import cn.alvarex.jdsmsserver.web.DbHelper;
import cn.alvarex.jdsmsserver.web.NewAuth;
import cn.alvarex.jdsmsserver.web.PhoneInfoCache;
import cn.alvarex.jdsmsserver.web.SerialPhoneBean;
import cn.alvarex.otherModem.bigdipper.BDDeviceInfoGetter;
import cn.alvarex.otherModem.bigdipper.BDMessageHolder;
import cn.alvarex.otherModem.driver.bigdipperDriver.BDDriver;
import cn.alvarex.otherModem.driver.loraDriver.LoRaDriver;
import cn.alvarex.otherModem.modem.BDModem;
import cn.alvarex.otherModem.modem.NbIoTModem;
import cn.alvarex.otherModem.nbiot.NbIoTDeviceInfoGetter;
import cn.alvarex.otherModem.nbiot.NbIoTMessageHolder;
import cn.alvarex.otherModem.thread.ThreadPool;
import cn.alvarex.otherModem.thread.WatchDog;
import cn.alvarex.otherModem.thread.serviceThread.BDServiceThread;
import cn.alvarex.otherModem.thread.serviceThread.NbIoTServiceThread;
import cn.alvarex.routing.Router;
import cn.alvarex.tools.JDApp;
import cn.alvarex.util.FileManager;
import cn.alvarex.util.SysConts;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.ArrayUtils;

public class JDSMSServer {
	/**
	 * Replaced only by the two load methods; each polling thread re-reads settings from it on
	 * every pass, so values set on it take effect on the next cycle.
	 */
	PropertiesConfiguration props;

	/**
	 * Set to true only by the Shutdown hook; every polling loop and the wait loop in process()
	 * test it before each pass.
	 */
	boolean shutdown = false;
	private String addressbookPath = "";
	/**
	 * Stays null until setServerTempPath runs, and getServerTempFile returns null while it is
	 * null.
	 */
	private String ServerTempPath = null;
	/**
	 * Counter appended to temp file names by getServerTempFile; it is read and advanced only
	 * inside that method's synchronized block.
	 */
	private int m_iSerail = 0;
	/**
	 * Set to true by loadConfiguration once the gateway scan has finished and before interfaces
	 * are built.
	 */
	private boolean isInited = false;
	/**
	 * Filled from settings.phone_msg_max_count (default 0) during loadConfiguration.
	 */
	private int phone_msg_max_count = 0;
	/**
	 * Starts true and is only read and written through isChanged and setChangeFlag in the code
	 * here.
	 */
	private boolean changeFlag = true;
	/**
	 * Throttles the "messages4Gateway runing..." log line; sendMessages4Gateway advances and
	 * resets it, and OutboundPollingThreadGateway zeroes it on start.
	 */
	private int countLog4Gateway = 0;

	public static JDSMSServer getInstance() {
		return server;
	}

	/**
	 * Built when the class initialises, so the constructor (and with it the shutdown hook
	 * registration) runs before main does anything else.
	 */
	private static final JDSMSServer server = new JDSMSServer();

	/**
	 * Interfaces in configuration order; every send, receive and mark loop walks this live list on
	 * each pass, so adding or removing entries changes what the threads reach next.
	 */
	List<Interface<? extends Object>> infList = new ArrayList<>();
	/**
	 * Only removeGateway and setGatewayList touch this list here; loadConfiguration registers
	 * gateways directly with Service instead.
	 */
	List<BaseGatewayInfo> gatewayList = new ArrayList<>();

	/**
	 * Handlers created once in the constructor; only the outbound, call and queue-sending handlers
	 * are registered with Service there.
	 */
	InboundNotification inboundNotification;
	OutboundNotification outboundNotification;
	CallNotification callNotification;
	QueueSendingNotification queueSendingNotification;

	OrphanedMessageNotification orphanedMessageNotification;

	/**
	 * Polling threads stay null until process() creates them, and the Shutdown hook skips any that
	 * are still null.
	 */
	InboundPollingThread inboundPollingThread;
	OutboundPollingThread outboundPollingThread;

	OutboundPollingThreadGateway outboundPollingThreadGateway;
	OutboundPollingThreadPhone outboundPollingThreadPhone;
	InboundPollingThreadPhone InboundPollingThreadPhone;

	OutboundPollingThreadLora outboundPollingThreadLora;
	InboundPollingThreadLora inboundPollingThreadLora;

	OutboundPollingThreadNbIoT outboundPollingThreadNbIoT;
	InboundPollingThreadNbIoT inboundPollingThreadNbIoT;

	OutboundPollingThreadBigDipper outboundPollingThreadBigDipper;
	InboundPollingThreadBigDipper inboundPollingThreadBigDipper;

	PushMessages pushMessages;

	/**
	 * Set by the -runonce argument; each polling loop then breaks after its first pass.
	 */
	boolean optRunOnce = false;

	private JDSMSServer() {
		Runtime.getRuntime().addShutdownHook(new Shutdown());

		inboundNotification = new InboundNotification();
		outboundNotification = new OutboundNotification();
		callNotification = new CallNotification();
		queueSendingNotification = new QueueSendingNotification();

		orphanedMessageNotification = new OrphanedMessageNotification();

		inboundPollingThread = null;
		outboundPollingThread = null;
		outboundPollingThreadGateway = null;
		outboundPollingThreadPhone = null;
		InboundPollingThreadPhone = null;
		pushMessages = null;

		// Registered before any gateway is added, so callbacks raised while sending reach
		// OutboundNotification and the other handlers, which forward them to the interfaces.
		Service.getInstance().setOutboundMessageNotification(outboundNotification);
		Service.getInstance().setCallNotification(callNotification);
		Service.getInstance().setQueueSendingNotification(queueSendingNotification);

	}

	public Service getService() {
		return Service.getInstance();
	}

	/**
	 * Matches with equals on each entry's ID, so a null argument matches nothing; the Service's
	 * own gateway set is not touched.
	 */
	public void removeGateway(String gatewayId) {
		for (int i = 0; i < gatewayList.size(); i++) {
			if (gatewayList.get(i).getGatewayId().equals(gatewayId)) {
				gatewayList.remove(i);
			}
		}
	}

	/**
	 * Removing an entry only stops the threads from reaching it on their next pass; the
	 * interface's stop() is not called here.
	 */
	public void removeInf(String infId) {
		for (int i = 0; i < infList.size(); i++) {
			if (infList.get(i).getId().equals(infId)) {
				infList.remove(i);
			}
		}
	}

	/**
	 * Returns the live list, not a copy; loadConfiguration appends to it through this getter.
	 */
	public List<Interface<? extends Object>> getInfList() {
		return infList;
	}

	public boolean getShutdown() {
		return shutdown;
	}

	public PropertiesConfiguration getProperties() {
		return props;
	}

	public int getphone_msg_max_count() {
		return phone_msg_max_count;
	}

	public void setphone_msg_max_count(int phone_msg_max_count) {
		this.phone_msg_max_count = phone_msg_max_count;
	}

	public boolean isChanged() {
		return changeFlag;
	}

	public void setChangeFlag(boolean bChange) {
		changeFlag = bChange;
	}

	/**
	 * Must run before anything reads props. It derives and saves the device flags, installs an
	 * optional balancer and router, and registers phones, gateways and interfaces. A bad slot is
	 * logged and skipped rather than ending startup.
	 */
	private void loadConfiguration() throws Exception {
		try {
			// Language resources come from user.dir/language, so the server has to be started from
			// its install directory.
			ResourceManager.getInstance().load(
					FileUtils.getFile(System.getProperty("user.dir"), "language").getAbsolutePath(),
					FileUtils.getFile(System.getProperty("user.dir"), "language", "resource.conf").getAbsolutePath());

			// Relative to the working directory as well; a missing or unreadable file throws out
			// of here and run() never reaches its try block.
			props = new PropertiesConfiguration(
					FileUtils.getFile(System.getProperty("user.dir"), "conf", "JDSMSServer.conf"));
			phone_msg_max_count = getProperties().getInt("settings.phone_msg_max_count", 0);

			String strDeviceUsing = getProperties().getString("settings.device_using", "no");
			String strPhoneUsing = getProperties().getString("settings.phone_using", "no");
			String strGatewayUsing = getProperties().getString("settings.gateway_using", "no");

			// Raw values are read before derivation, so an explicit "yes" in any of the three
			// flags keeps device_mode from having an effect.
			String strUsingSorted = getProperties().getString("settings.using_sorted", "");
			String strDeviceMode = getProperties().getString("settings.device_mode", "");

			// Example: all three flags "no" with device_mode "2" gives device_using "yes" and
			// using_sorted "1"; device_mode "3" gives gateway_using "yes" and using_sorted "2";
			// any other mode leaves all of them "no".
			if ("no".equals(strDeviceUsing) && "no".equals(strPhoneUsing) && "no".equals(strGatewayUsing)) { // 都未启用时，根据 device_mode 推导
				if ("0".equals(strDeviceMode) || "2".equals(strDeviceMode)) {
					strDeviceUsing = "yes";
					strUsingSorted = "1";
				}

				if ("1".equals(strDeviceMode) || "3".equals(strDeviceMode)) {
					strGatewayUsing = "yes";
					strUsingSorted = "2";
				}
			}

			// Writes the possibly derived values back and saves the file, so the derived flags
			// persist; phone_using is never changed here and so is not rewritten.
			getProperties().setProperty("settings.device_using", strDeviceUsing);
			getProperties().setProperty("settings.gateway_using", strGatewayUsing);
			getProperties().setProperty("settings.using_sorted", strUsingSorted);
			getProperties().save();

			// A class name without a dot is looked up in cn.alvarex.balancing, so "X" loads
			// cn.alvarex.balancing.X. The class needs a public no-argument constructor. A failure
			// is logged and startup continues without a custom balancer.
			if (getProperties().getString("jdsmsserver.balancer", "").length() > 0) {
				try {
					LoadBalancer balancer;
					balancer = (LoadBalancer) Class
							.forName((getProperties().getString("jdsmsserver.balancer", "").indexOf('.') == -1
									? "cn.alvarex.balancing." : "")
							+ getProperties().getString("jdsmsserver.balancer", "")).getConstructor().newInstance();
					Service.getInstance().setLoadBalancer(balancer);
					Logger.getInstance().logInfo("JDSMSServer: set balancer to: "
							+ getProperties().getString("jdsmsserver.balancer", ""), null, null);
				} catch (Exception e) {
					e.printStackTrace();
					Logger.getInstance().logError("JDSMSServer: error setting custom balancer!", null, null);
				}
			}
			// Same lookup rule as the balancer, with cn.alvarex.routing as the default package.
			if (getProperties().getString("jdsmsserver.router", "").length() > 0) {
				try {
					Router router;
					router = (Router) Class
							.forName((getProperties().getString("jdsmsserver.router", "").indexOf('.') == -1
									? "cn.alvarex.routing." : "")
							+ getProperties().getString("jdsmsserver.router", "")).getConstructor().newInstance();
					Service.getInstance().setRouter(router);
					Logger.getInstance().logInfo("JDSMSServer: set router to: "
							+ getProperties().getString("jdsmsserver.router", ""), null, null);
				} catch (Exception e) {
					Logger.getInstance().logError("JDSMSServer: error setting custom balancer!", null, null);
				}

			}

			// 根据配置文件，加入主机
			int icnt = 0;
			// Scans phoneDevice.0 to phoneDevice.63 without stopping at gaps. The first element of
			// each entry is a prefix: phoneDevice.3 = p1 reads p1.no, p1.imei, p1.battery and so
			// on.
			for (icnt = 0; icnt < 64; icnt++) {
				try {
					String key1 = "phoneDevice" + "." + icnt;
					String[] phonelist = getProperties().getStringArray(key1);
					if (!ArrayUtils.isEmpty(phonelist)) {
						SerialPhoneBean temp = new SerialPhoneBean();
						temp.setPhoneNo(getProperties().getString(phonelist[0] + ".no"));
						temp.setPhoneImei(getProperties().getString(phonelist[0] + ".imei"));
						temp.setBattery(getProperties().getString(phonelist[0] + ".battery"));
						temp.setChargingStatus(getProperties().getString(phonelist[0] + ".charging"));
						temp.setDeviceInfo(getProperties().getString(phonelist[0] + ".device_info"));
						temp.setUsingStatus(getProperties().getString(phonelist[0] + ".using_status"));
						temp.setPhoneID(phonelist[0]);
						boolean bFind = false;
						List<SerialPhoneBean> tempPhoneList = PhoneInfoCache.getInstance().getAll();
						for (int i = 0; i < tempPhoneList.size(); i++) {
							// Skips a phone whose IMEI already sits in PhoneInfoCache, so loading
							// twice does not add duplicates; any exception in a slot is logged and
							// the scan moves on.
							if (tempPhoneList.get(i).getPhoneImei().equals(temp.getPhoneImei())) {
								bFind = true;
								break;
							}
						}
						if (!bFind) {
							PhoneInfoCache.getInstance().addPhone(temp);
						}
					}
				} catch (Exception e) {
					Logger.getInstance().logError("JDSMSServer: Unknown Gateway in configuration file!", null, null);
				}
			}

			// Each gateway.N entry lists an ID, then a class name. Bare names resolve to
			// cn.alvarex.jdsmsserver.gateways, and the class needs a (String,
			// PropertiesConfiguration, JDSMSServer) constructor. A bad slot is logged and the scan
			// goes on.
			for (icnt = 0; icnt < 64; icnt++) {
				try {
					String key1 = "gateway" + "." + icnt;
					String[] gwlist = getProperties().getStringArray(key1);
					if (!ArrayUtils.isEmpty(gwlist)) {
						String GwID = gwlist[0];
						// An entry with only an ID throws an index error here, which the catch
						// below logs as an unknown gateway.
						String GwClassName = gwlist[1];
						BaseGatewayInfo gwInfo;

						Object[] objName = new Object[] { GwID, getProperties(), this };
						Class<?>[] params = new Class[3];
						params[0] = String.class;
						params[1] = PropertiesConfiguration.class;
						params[2] = JDSMSServer.class;

						gwInfo = (BaseGatewayInfo) Class
								.forName((GwClassName.indexOf('.') == -1 ? "cn.alvarex.jdsmsserver.gateways." : "")
										+ GwClassName)
								.getConstructor(params).newInstance(objName);
						// Only a gateway whose create() returns true is handed to Service; false
						// drops it without a log line.
						if (true == gwInfo.create()) {

							Service.getInstance().addGateway(gwInfo.getGateway());
							Logger.getInstance().logInfo(
									"JDSMSServer: added gateway " + GwID + " / " + gwInfo.getDescription(), null, null);
						}
					}
				} catch (Exception e) {
					Logger.getInstance().logError("JDSMSServer: Unknown Gateway in configuration file!", null, null);
				}
			}
			// Marks initialisation done after gateways are registered but before interfaces are
			// built, so isInited() can be true while infList is still empty.
			getInstance().setInitFlag(true);
			/*
			 * Interfaces
			 */
			for (int i = 0; i < Integer.MAX_VALUE; i++) {
				try {
					Interface<? extends Object> inf;
					String key = "interface" + "." + i;
					String[] infInfo = getProperties().getStringArray(key);
					if (ArrayUtils.isEmpty(infInfo)) {
						break;
					}
					String infId = infInfo[0];
					String infClassName = infInfo[1];

					// Optional parameter inoutbound (default), inbound or
					// outbound
					Interface.InterfaceTypes infType = null;
					// The third element is trimmed and compared ignoring case: "Outbound " becomes
					// OUTBOUND, while a missing value or anything else such as "both" becomes
					// INOUTBOUND.
					String strInfType = (infInfo.length > 2 ? infInfo[2] : "inoutbound");
					strInfType = strInfType.trim();
					if ("inbound".equalsIgnoreCase(strInfType)) {
						infType = Interface.InterfaceTypes.INBOUND;
					} else if ("outbound".equalsIgnoreCase(strInfType)) {
						infType = Interface.InterfaceTypes.OUTBOUND;
					} else {
						infType = Interface.InterfaceTypes.INOUTBOUND;
					}

					Object[] objName = new Object[] { infId, getProperties(), this, infType };
					Class<?>[] params = new Class[4];
					params[0] = String.class;
					params[1] = PropertiesConfiguration.class;
					params[2] = JDSMSServer.class;
					params[3] = Interface.InterfaceTypes.class;

					// Bare class names resolve to cn.alvarex.jdsmsserver.interfaces. The
					// constructor must take the four argument types listed above.
					inf = (Interface<? extends Object>) Class
							.forName((infClassName.indexOf('.') == -1 ? "cn.alvarex.jdsmsserver.interfaces." : "")
									+ infClassName)
							.getConstructor(params).newInstance(objName);

					getInfList().add(inf);
					Logger.getInstance().logInfo("JDSMSServer: added interface " + infId + " / " + inf.getDescription()
							+ " / " + inf.getType(), null, null);
				} catch (InvocationTargetException e) {
					Logger.getInstance().logError(
							"JDSMSServer: Illegal Interface configuration: " + e.getCause().getMessage(), null, null);
				} catch (Exception e) {
					Logger.getInstance().logError("JDSMSServer: Unknown Interface in configuration file!", null, null);
				}
			}
		} finally {
		}
	}

	/**
	 * Only swaps in a freshly read props object; gateways, interfaces and phones are not rebuilt,
	 * and the device_mode derivation does not run again.
	 */
	public void loadConfigurationAgain() throws Exception {
		props = new PropertiesConfiguration(
				FileUtils.getFile(System.getProperty("user.dir"), "conf", "JDSMSServer.conf"));
	}

	public List<BaseGatewayInfo> getGatewayList() {
		return gatewayList;
	}

	public void setGatewayList(List<BaseGatewayInfo> gatewayList) {
		this.gatewayList = gatewayList;
	}

	/**
	 * Joins one "ip (startPort-endPort)" string per netdevice.0 to netdevice.63 entry with "<br>",
	 * so the result is meant for HTML display.
	 */
	public String geNetDeviceListInfo() {
		String strInfo = "";
		for (int i = 0; i < 64; i++) {
			try {
				String key = "netdevice" + "." + i;
				String[] phonelist = getProperties().getStringArray(key);
				if (!ArrayUtils.isEmpty(phonelist)) {
					// A missing ip, startPort or endPort makes getProperty return null and
					// toString throw; the catch prints the trace and that slot is left out.
					String strDevInfo = getProperties().getProperty(phonelist[0] + ".ip").toString() + " ("
							+ getProperties().getProperty(phonelist[0] + ".startPort").toString() + "-"
							+ getProperties().getProperty(phonelist[0] + ".endPort").toString() + ")";
					if (strInfo.length() > 0) {
						strInfo += "<br>";
					}
					strInfo += strDevInfo;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// With no usable entries the result is "-" instead of an empty string.
		if (strInfo.length() < 1) {
			strInfo = "-";
		}
		return strInfo;
	}

	/**
	 * Delivers the phone inbound messages from PhoneInfoCache to each inbound interface in list
	 * order. The list itself is not cleared here. The diagnostic line prints for every interface,
	 * inbound or not.
	 */
	void readPhoneMessages() {
		List<InboundMessage> msgList = PhoneInfoCache.getInstance().getInMessages();
		try {
			/*
			 * Pass inbound messages to every
			 * Interface that implements Inbound.
			 */
			if (msgList.size() > 0) {
				for (int i = 0; i < getInfList().size(); i++) {
					Interface inf = getInfList().get(i);
					if (inf.isInbound()) {
						inf.messagesReceived(msgList);
					}
					System.out.println("interface : messagesReceived " + inf.getClass().getName() + "inf.isInbound: "
							+ inf.isInbound());
				}
			}
		} catch (Exception e) {
			Logger.getInstance().logError("JDSMSServer: reading messages exception!", e, null);
		}
	}

	/**
	 * Called by OutboundPollingThreadPhone with its reusable list, which that thread clears after
	 * each pass. Messages are collected only from Database interfaces through
	 * getMessagesToSend4Phone.
	 */
	void sendMessages4Phone(List<OutboundMessage> msgList) {
		boolean bUseanyOneDevice = false;
		// The decision rests on PhoneInfoCache's phones in use, not on the phone_using setting.
		if (PhoneInfoCache.getInstance().getUsingPhones().size() > 0) // 启用的主机
		{
			bUseanyOneDevice = true;
		}
		try {
			for (int i = 0; i < getInfList().size(); i++) {
				Interface inf = (Interface) getInfList().get(i);
				// An exception from one Database interface ends collection for the rest, but the
				// messages already gathered are still processed below.
				if (inf.isOutbound() && inf instanceof Database) {
					Database bn = (Database) inf;
					msgList.addAll(bn.getMessagesToSend4Phone());
				}
			}
		} catch (Exception e) {
			Logger.getInstance().logError("JDSMSServer: sending messages exception!", e, null);
		}

		if (bUseanyOneDevice) {
			try {
				// Whichever branch the condition picks, the collected messages go to
				// PhoneInfoCache.addMessages, so the gateway and device settings do not change the
				// outcome here.
				if ("no".equals(getProperties().getString("settings.device_using", "no"))
						&& ("no".equals(getProperties().getString("settings.gateway_using", "no"))
								|| !GatewayClientSms.getInstance().isRegister()
								|| GatewayClientSms.getSurplusNumber() <= 0)) {
					PhoneInfoCache.getInstance().addMessages(msgList);
				} else
				{
					PhoneInfoCache.getInstance().addMessages(msgList);
				}
				// Clears the caller's list once the cache has the messages. Results the cache has
				// already marked as sent are then passed to markMessage on every outbound
				// interface.
				msgList.clear();
				List<OutboundMessage> sendmsgList = PhoneInfoCache.getInstance().getSentMessages();
				for (int i = 0; i < sendmsgList.size(); i++) {
					for (int j = 0; j < getInfList().size(); j++) {
						Interface inf = (Interface) getInfList().get(j);
						if (inf.isOutbound()) {
							inf.markMessage(sendmsgList.get(i));
						}
					}
				}
				sendmsgList.clear();
			} catch (Exception e) {
				Logger.getInstance().logError("JDSMSServer: sending messages exception!", e, null);
			}

		} else {
			// 電話都不啟用的時候，
			List<OutboundMessage> sendmsgList = PhoneInfoCache.getInstance().getSentMessages();
			// Even with no phone in use, results already held by PhoneInfoCache are flushed to the
			// interfaces. Here each interface call has its own try, so one failing interface does
			// not stop the rest.
			for (int i = 0; i < sendmsgList.size(); i++) {
				OutboundMessage outmsg = sendmsgList.get(i);
				for (int j = 0; j < getInfList().size(); j++) {
					Interface inf = (Interface) getInfList().get(j);
					if (inf.isOutbound()) {
						try {
							inf.markMessage(outmsg);
						} catch (Exception e1) {
							Logger.getInstance().logError("标识发送状态失败!", e1, null);
						}
					}
				}
			}
			sendmsgList.clear();

			// Each collected message is marked FAILED with its send flag set, and every outbound
			// interface records it as handled so it can be picked up on a later pass.
			List<OutboundMessage> sendNomsgList = new ArrayList<OutboundMessage>();
			for (int i = 0; i < msgList.size(); i++) {
				OutboundMessage outmsg = msgList.get(i);
				outmsg.setMessageStatus(OutboundMessage.MessageStatuses.FAILED);
				outmsg.setSendFlag(true);
				sendNomsgList.add(outmsg);// 标识为处理过的这个消息，等下次发
			}
			for (int i = 0; i < sendNomsgList.size(); i++) {
				OutboundMessage outmsg = sendNomsgList.get(i);
				for (int j = 0; j < getInfList().size(); j++) {
					Interface inf = (Interface) getInfList().get(j);
					if (inf.isOutbound()) {
						try {
							inf.markMessage(outmsg);// 标识为处理过的这个消息，等下次发
						} catch (Exception e1) {
							Logger.getInstance().logError("标识发送状态失败!", e1, null);
						}
					}
				}
			}
		}
	}

	/**
	 * Starts the polling threads and waits until shutdown.
	 */
	private void process() throws Exception
	{
		// Starts every polling thread. Each one checks its own settings on every pass, so a
		// disabled channel's thread still runs and simply skips the work.
		inboundPollingThread = new InboundPollingThread();
		inboundPollingThread.setName("JDSMSServer - InboundPollingThread");
		inboundPollingThread.start();

		// The handler only logs Throwables that get past run's own catch, such as Errors; the
		// thread is not restarted afterwards.
		inboundPollingThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				Logger.getInstance().logError("接收线程捕获到逃逸的异常" + e.toString(), null, null);
			}
		});

		outboundPollingThread = new OutboundPollingThread();
		outboundPollingThread.setName("JDSMSServer - OutboundPollingThread");
		outboundPollingThread.start();
		outboundPollingThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				Logger.getInstance().logError("捕获到逃逸的异常" + e.toString(), null, null);
			}
		});

		outboundPollingThreadGateway = new OutboundPollingThreadGateway();
		outboundPollingThreadGateway.setName("JDSMSServer - OutboundPollingThreadGateway");
		outboundPollingThreadGateway.start();

		outboundPollingThreadPhone = new OutboundPollingThreadPhone();
		outboundPollingThreadPhone.setName("JDSMSServer - OutboundPollingThreadPhone");
		outboundPollingThreadPhone.start();

		InboundPollingThreadPhone = new InboundPollingThreadPhone();
		InboundPollingThreadPhone.setName("JDSMSServer - InboundPollingThreadPhone");
		InboundPollingThreadPhone.start();

		/* *********通用http push线程**************** */
		boolean bExistPush = false;
		// The push thread is created only if some interface's toString contains the HttpPush class
		// name. That works with the default Object.toString, which begins with the class name.
		for (int j = 0; j < getInfList().size(); j++) {
			String inf = ((Interface) getInfList().get(j)).toString();
			if (inf.indexOf("cn.alvarex.jdsmsserver.interfaces.HttpPush") != -1) {
				bExistPush = true;
			}
		}
		if (bExistPush) {
			pushMessages = new PushMessages();
			pushMessages.setName("JDSMSServer - pushMessages");
			pushMessages.start();
		}
		/* ********************** */

		/* **********lora线程**************** */
		outboundPollingThreadLora = new OutboundPollingThreadLora();
		// The LoRa, NbIoT and BigDipper threads start unconditionally; the *_using settings are
		// checked on each of their passes instead.
		outboundPollingThreadLora.setName("JDSMSServer - OutboundPollingThreadLora");
		outboundPollingThreadLora.start();

		inboundPollingThreadLora = new InboundPollingThreadLora();
		inboundPollingThreadLora.setName("JDSMSServer - InboundPollingThreadLora");
		inboundPollingThreadLora.start();
		/* ********************** */

		/* **********NbIoT线程**************** */
		outboundPollingThreadNbIoT = new OutboundPollingThreadNbIoT();
		outboundPollingThreadNbIoT.setName("JDSMSServer - OutboundPollingThreadNbIoT");
		outboundPollingThreadNbIoT.start();

		inboundPollingThreadNbIoT = new InboundPollingThreadNbIoT();
		inboundPollingThreadNbIoT.setName("JDSMSServer - InboundPollingThreadNbIoT");
		inboundPollingThreadNbIoT.start();
		/* ********************** */

		/* **********BigDipper线程**************** */
		outboundPollingThreadBigDipper = new OutboundPollingThreadBigDipper();
		outboundPollingThreadBigDipper.setName("JDSMSServer - OutboundPollingThreadBigDipper");
		outboundPollingThreadBigDipper.start();

		inboundPollingThreadBigDipper = new InboundPollingThreadBigDipper();
		inboundPollingThreadBigDipper.setName("JDSMSServer - InboundPollingThreadBigDipper");
		inboundPollingThreadBigDipper.start();
		/* ********************** */
		while (shutdown == false) {
			// Keeps the caller blocked until the Shutdown hook sets the flag, checking once a
			// second, so run() and saveDataSourceAction do not return before shutdown.
			this.threadWait(1000L);
		}
	}

	/**
	 * Starts interfaces in list order; an exception stops the loop, so later interfaces are not
	 * started, and it propagates to run()'s cleanup.
	 */
	void startInterfaces() throws Exception {
		for (int i = 0; i < getInfList().size(); i++) {
			((Interface) getInfList().get(i)).start();
		}
	}

	void stopInterfaces() throws Exception {
		for (int i = 0; i < getInfList().size(); i++) {
			((Interface<? extends Object>) getInfList().get(i)).stop();
		}
	}

	/**
	 * Starts the Service only if it is STOPPED, and runs process() only if the threads were never
	 * created. In that case this call does not return until shutdown.
	 */
	public void saveDataSourceAction() throws Exception {
		if (Service.getInstance().getServiceStatus() == Service.ServiceStatus.STOPPED) {
			Service.getInstance().startService();
		}
		if (inboundPollingThread == null)
			process();
		return;
	}

	/**
	 * Called once from main. loadConfiguration sits outside the try, so a config failure goes
	 * straight to main without the cleanup below.
	 */
	private void run() throws Exception {
		loadConfiguration();

		// Order matters: folders and FileManager first, then the console and authorisation, then
		// interfaces before the Service, so interfaces are running when the first messages flow.
		try {
			Logger.getInstance().logInfo("JDSMSServer: run start...", null, null);
			setAddressBookPath();
			FileManager.init(); // pdu短信相关
			setServerTempPath();

			ConsoleHttpServer.getInstance().start();

			NewAuth.createAuthorize();

			startInterfaces();

			/*
			 * Start service
			 */
			Service.getInstance().startService();
			WatchDog wog = WatchDog.getInstance();
			wog.setName("otherModemWatchDog"); // 定时读取lora、bd、nbiot的在线状态
			wog.start();

			// A failure while initialising LoRa, NbIoT or BigDipper devices is logged and startup
			// continues, so the other channels still run.
			try {
				/* *********lora info**************** */
				LoRaDriver.getInstance().initForLoRa();
				/* ********************** */
				/* **********NbIoT info**************** */
				NbIoTDeviceInfoGetter.getInstance().initForNbIoT();
				/* **********NbIoT info**************** */
				/* **********BigDipper info**************** */
				BDDeviceInfoGetter.getInstance().initForBD();
			} catch (Exception es) {
				Logger.getInstance().logError("配置文件中的设备加载异常!", es, null);

			}

			Logger.getInstance().logInfo("JDSMSServer: run process ...", null, null);

			process();
		} catch (Exception e) {
			// On a startup failure this stops interfaces and the Service and joins only the two
			// main polling threads; the other threads are not stopped here.
			Logger.getInstance().logError("JDSMSServer error!", e, null);

			stopInterfaces();
			Service.getInstance().stopService();
			if (inboundPollingThread != null) {
				inboundPollingThread.interrupt();
				inboundPollingThread.join();
			}
			if (outboundPollingThread != null) {
				outboundPollingThread.interrupt();
				outboundPollingThread.join();
			}
		}
	}

	/**
	 * Pulls every message class from the Service into a new list, optionally deletes some on the
	 * device, then delivers the rest to the inbound interfaces. The list is cleared in finally.
	 */
	void readMessages() {
		List<InboundMessage> msgList = new ArrayList<InboundMessage>(60);
		try {
			Service.getInstance().readMessages(msgList, InboundMessage.MessageClasses.ALL);

			/*
			 * Pass inbound messages to every Interface that implements Inbound.
			 */
			if (msgList.size() > 0) {
				// Example with delete_after_processing "yes" and the list [a(tmp-delete), b(cdma),
				// c]: a and b are deleted on the device, and interfaces then receive [b, c].
				boolean doDelete = getProperties().getString("settings.delete_after_processing", "no")
						.equalsIgnoreCase("yes");
				if (doDelete) {
					for (int i = 0; i < msgList.size(); i++) {
						InboundMessage inbmsg = msgList.get(i);
						if (inbmsg.isTmpDeleteFlag() || inbmsg.isCdmaFlag()) {
							Service.getInstance().deleteMessage(inbmsg);
						}
					}
				}
				for (int i = 0; i < getInfList().size(); i++) {
					Interface inf = (Interface) getInfList().get(i);
					if (inf.isInbound()) {

						// Messages flagged for temporary deletion are removed from the shared list
						// before the first inbound interface sees it, so no interface ever
						// receives them; the later filters find nothing more.
						List<InboundMessage> temp = new ArrayList<InboundMessage>();
						for (int j = 0; j < msgList.size(); j++) {
							InboundMessage inbmsg = msgList.get(j);
							if (inbmsg.isTmpDeleteFlag()) {
								temp.add(inbmsg);
							}
						}
						msgList.removeAll(temp);
						inf.messagesReceived(msgList);
					}
					System.out.println("interface : messagesReceived " + inf.getClass().getName() + "inf.isInbound: "
							+ inf.isInbound());
				}
			}
		} catch (Exception e) {
			Logger.getInstance().logError("JDSMSServer: reading messages exception!", e, null);
		} finally {
			msgList.clear();
		}
	}

	/**
	 * Used by OutboundPollingThread. A gateway counts as usable here if it is outbound, whatever
	 * its status, unlike the phone and gateway threads, which also require STARTED.
	 */
	void sendMessages() {
		boolean bUseanyOneDevice = false;
		for (AGateway gateway : Service.getInstance().getGateways()) {
			if (gateway.isOutbound()) {
				bUseanyOneDevice = true;
				break;
			}
		}
		List<OutboundMessage> msgList = null;
		msgList = new ArrayList<OutboundMessage>(60);
		/*
		 * Fill message list with outbound messages to be sent
		 */
		try {
			// Gathers messages from every outbound interface through getMessagesToSend; one
			// failing interface ends collection, but what was gathered is still processed.
			for (int i = 0; i < getInfList().size(); i++) {
				Interface inf = (Interface) getInfList().get(i);
				if (inf.isOutbound()) {
					msgList.addAll(inf.getMessagesToSend());
				}
			}
		} catch (Exception e) {
			Logger.getInstance().logError("JDSMSServer: sending messages exception!", e, null);
		}

		if (bUseanyOneDevice) {
			/*
			 * Send messages synchronously.
			 */
			if (getProperties().getString("settings.send_mode", "sync").equalsIgnoreCase("sync")) {
				// In sync mode each message is sent and then marked on every outbound interface,
				// and it is marked again after a send exception, so interfaces always get the
				// message's resulting state.
				for (int i = 0; i < msgList.size(); i++) {
					OutboundMessage outmsg = msgList.get(i);
					try {
						Service.getInstance().sendMessage(outmsg);
						/*
						 * Mark messages as sent.
						 */
						for (int j = 0; j < getInfList().size(); j++) {
							Interface inf = (Interface) getInfList().get(j);
							if (inf.isOutbound()) {
								inf.markMessage(outmsg);
							}
						}
					} catch (Exception e) {
						Logger.getInstance().logError("JDSMSServer: sending messages exception!", e, null);

						/*
						 * Mark failed messages as failed
						 */
						try {
							for (int j = 0; j < getInfList().size(); j++) {
								Interface inf = (Interface) getInfList().get(j);
								if (inf.isOutbound()) {
									inf.markMessage(outmsg);
								}
							}
						} catch (Exception e1) {
							Logger.getInstance().logError("JDSMSServer: sending messages exception!", e1, null);
						}
					}
				}
			} else {
				/*
				 * Send messages asynchronously using the queue sending method.
				 */
				boolean queued = false;
				// In queued mode only messages that queueMessage refused are marked at once;
				// accepted ones are not marked in this method.
				for (int i = 0; i < msgList.size(); i++) {
					OutboundMessage outmsg = msgList.get(i);
					queued = Service.getInstance().queueMessage(outmsg);

					/*
					 * If the message could not be queued, mark it right away.
					 */
					if (queued == false) {
						try {
							for (int j = 0; j < getInfList().size(); j++) {
								Interface inf = (Interface) getInfList().get(j);
								if (inf.isOutbound()) {
									inf.markMessage(outmsg);
								}
							}
						} catch (Exception e1) {
							Logger.getInstance().logError("JDSMSServer: sending messages exception!", e1, null);
						}
					}
				}
			}
		} else {
			// With no outbound gateway, every collected message is marked FAILED with failure
			// cause NO_ERROR, so interfaces can tell it was never tried on a device.
			for (int i = 0; i < msgList.size(); i++) {
				OutboundMessage outmsg = msgList.get(i);
				outmsg.setMessageStatus(OutboundMessage.MessageStatuses.FAILED);
				outmsg.setFailureCause(OutboundMessage.FailureCauses.NO_ERROR);
				try {
					for (int j = 0; j < getInfList().size(); j++) {
						Interface inf = (Interface) getInfList().get(j);
						if (inf.isOutbound()) {
							inf.markMessage(outmsg);
						}
					}
				} catch (Exception e1) {
					Logger.getInstance().logError("JDSMSServer: sending messages exception!", e1, null);
				}
			}
		}
		msgList.clear();

	}

	/**
	 * Counts the parts a text needs at 67 characters per part: 67 gives 1, 68 gives (67/67)+1 = 2,
	 * 134 gives 2 and 135 gives 3. An empty text still counts 1.
	 */
	private int processMessage(String strText) {
		int processsms = 0;
		if (strText.length() <= 67) {
			processsms = 1;
		} else {
			processsms = (strText.length() - 1) / 67 + 1;
		}
		return processsms;
	}

	/**
	 * Sums parts only for recipients made of an optional "+" and 1 to 25 digits: "+12345" with 100
	 * characters counts 2, while a recipient such as "abc" counts 0.
	 */
	private int processMessage(List<OutboundMessage> toSend) {
		int processsms = 0;
		OutboundMessage message;
		for (int i = 0; i < toSend.size(); i++) {
			message = toSend.get(i);
			if (message.getRecipient().matches("\\+?\\d{1,25}")) {
				processsms += processMessage(message.getText());
			}
		}
		return processsms;
	}

	/**
	 * Sends Database messages through GatewayClientSms, limited by its remaining balance
	 * (surplus). It is called by OutboundPollingThreadGateway with a reusable list, which that
	 * thread clears.
	 */
	void sendMessages4Gateway(List<OutboundMessage> msgList) {
		if (countLog4Gateway < 1) {
			Logger.getInstance().logInfo("messages4Gateway runing...", null, null);
		}
		// The counter moves by two per call, and the check resets it once it passes 600. Calls
		// arriving with 0, 2, up to 600 make 301 calls, so the log line appears once in every 301
		// calls.
		countLog4Gateway++;
		if (countLog4Gateway++ > (10 * 60)) {
			countLog4Gateway = 0;
		}
		try {
			for (int i = 0; i < getInfList().size(); i++) {
				Interface inf = (Interface) getInfList().get(i);
				if (inf.isOutbound() && inf instanceof Database) {
					Database bn = (Database) inf;
					msgList.addAll(bn.getMessagesToSend4Gateway());
				}
			}
		} catch (Exception e) {
			Logger.getInstance().logError("JDSMSServer: sending messages4Gateway exception!", e, null);
		}
		if (msgList.size() > 0) {
			Logger.getInstance().logInfo("messages4Gateway check count=" + msgList.size(), null, null);
		}
		// True whenever the surplus is above zero, because the first clause can only hold then as
		// well. With a surplus of 0 or less, control goes to the else branch.
		if ((msgList.size() > 0 && msgList.size() <= GatewayClientSms.getSurplusNumber())
				|| GatewayClientSms.getSurplusNumber() > 0) {
			if (msgList.size() > GatewayClientSms.getSurplusNumber()) {
				List<OutboundMessage> tempList = new ArrayList<OutboundMessage>();
				// Trims from the end down to the surplus: with 5 messages and a surplus of 3,
				// indices 4 and 3 move to tempList and are marked failed, and indices 0 to 2 stay
				// to be sent.
				for (int j = msgList.size() - 1; j >= GatewayClientSms.getSurplusNumber(); j--) {
					tempList.add(msgList.get(j));
					msgList.remove(j);
				}
				if (tempList.size() > 0) {
					for (int i = 0; i < getInfList().size(); i++) {
						Interface inf = (Interface) getInfList().get(i);
						if (inf.isOutbound() && inf instanceof Database) {
							Database bn = (Database) inf;
							try {
								bn.markMessages4GatewayFail(tempList);
							} catch (Exception e) {
								Logger.getInstance().logError("JDSMSServer: markmessages4GatewayFail exception!", e,
										null);
							}
						}
					}
				}
			}
			if (msgList.size() > 0) {
				Logger.getInstance().logInfo("messages4Gateway to send count=" + msgList.size(), null, null);
				// The batch check counts messages, while the balance is charged per part using
				// processMessage after a successful send.
				String result = GatewayClientSms.getInstance().SendMessage(msgList);
				// A result starting with "-" is an error code; otherwise the balance drops by the
				// part count, e.g. two 100-character texts cost 4, and each message is marked SENT
				// with a dispatch date.
				if (!result.startsWith("-")) {
					GatewayClientSms.setSurplusNumber(GatewayClientSms.getSurplusNumber() - processMessage(msgList));
					for (int i = 0; i < msgList.size(); i++) {
						OutboundMessage outmsg = msgList.get(i);
						outmsg.setMessageStatus(OutboundMessage.MessageStatuses.SENT);
						outmsg.setDispatchDate(new Date());
						for (int j = 0; j < getInfList().size(); j++) {
							Interface inf = (Interface) getInfList().get(j);
							if (inf.isOutbound() && inf instanceof Database) {
								Database bn = (Database) inf;
								try {
									bn.markMessage(outmsg);
								} catch (Exception e) {
									Logger.getInstance().logError("JDSMSServer: markmessages4Gateway exception!", e,
											null);
								}
							}
						}
					}
				} else {
					Logger.getInstance().logError(
							"JDSMSServer: markmessages4Gateway exception! " + GatewayClientSms.getErrorCodeDesc(result),
							null, null);
					for (int i = 0; i < msgList.size(); i++) {
						OutboundMessage outmsg = msgList.get(i);
						outmsg.setMessageStatus(OutboundMessage.MessageStatuses.FAILED);
						for (int j = 0; j < getInfList().size(); j++) {
							Interface inf = (Interface) getInfList().get(j);
							try {
								if (inf.isOutbound() && inf instanceof Database) {
									Database bn = (Database) inf;
									bn.markMessage(outmsg);
								}

							} catch (Exception e) {
								Logger.getInstance().logError("JDSMSServer: markmessages4Gateway exception!", e, null);
							}
						}
					}
				}
			}
		} else {
			// 发不出去的时候，
			if (msgList.size() > GatewayClientSms.getSurplusNumber()) {
				// Reached only when the surplus is 0 or less. With messages pending, all of them
				// are marked failed on the Database interfaces; with an empty list nothing
				// happens.
				Logger.getInstance()
						.logError("JDSMSServer: markmessages4Gateway exception!," + "用户余额不足，网关短信剩余 "
								+ GatewayClientSms.getInstance().getSurplusNumber() + "条，无法完成本次发送,请及时充值",
								null, null);
				for (int i = 0; i < getInfList().size(); i++) {
					Interface inf = (Interface) getInfList().get(i);
					if (inf.isOutbound() && inf instanceof Database) {
						Database bn = (Database) inf;
						try {
							bn.markMessages4GatewayFail(msgList);
						} catch (Exception e) {
							Logger.getInstance().logError("JDSMSServer: markmessages4Gateway exception!", e, null);
						}
					}
				}
			}
		}
		msgList.clear();
	}

	/**
	 * Returns whether now falls in the configured window for the priority: below 0 uses
	 * timeframe.low, 0 uses timeframe.normal, and above 0 uses timeframe.high. All three default
	 * to "0000-2359".
	 */
	public boolean checkPriorityTimeFrame(int priority) {
		String timeframe = "0000-2359";
		Calendar now = Calendar.getInstance();
		if (priority < 0) {
			timeframe = getProperties().getString("settings.timeframe.low", "0000-2359");
		} else if (priority == 0) {
			timeframe = getProperties().getString("settings.timeframe.normal", "0000-2359");
		} else if (priority < 0 == false) {
			timeframe = getProperties().getString("settings.timeframe.high", "0000-2359");
		}
		// The value must be "HHMM-HHMM": a shorter string throws StringIndexOutOfBoundsException,
		// and non-digits throw NumberFormatException when parsed below.
		String starttime = timeframe.substring(0, 4);
		String endtime = timeframe.substring(5, 9);
		now.setTime(new Date());
		String hour = "";
		String min = "";
		// Calendar fields 11 and 12 are HOUR_OF_DAY and MINUTE, zero-padded so 9:05 becomes "0905"
		// before parsing.
		if (now.get(11) < 10) {
			hour = "0" + now.get(11);
		} else {
			hour = "" + now.get(11);
		}
		if (now.get(12) < 10) {
			min = "0" + now.get(12);
		} else {
			min = "" + now.get(12);
		}
		String curtime = hour + min;
		int iStartime = Integer.parseInt(starttime);
		int iEndtime = Integer.parseInt(endtime);
		int iCurtime = Integer.parseInt(curtime);
		// The start is inclusive and the end exclusive: with "0800-1800", 17:59 gives true and
		// 18:00 gives false. A window with start after end, such as "2200-0600", never matches.
		if ((iCurtime >= iStartime) && (iCurtime < iEndtime)) {
			return true;
		} else {
			return false;
		}
	}

	public static void main(String[] args) {
		System.out.println(Library.getLibraryDescription());
		System.out.println("\nSendSMS API version: " + Library.getLibraryVersion());
		System.out.println("JDSMSServer version: " + Library.getLibraryVersion());
		System.out.println(System.getProperty("user.dir"));
		System.out.println(System.getProperty("java.home"));
		System.out.println(System.getProperty("java.runtime.version"));
		System.out.println(System.getProperty("java.class.version"));

		JDSMSServer server = getInstance();

		// Only "-runonce" (any case) is understood; other arguments are printed and ignored. With
		// it, each polling thread makes one pass, but process() still waits for shutdown.
		for (int i = 0; i < args.length; i++) {
			if (args[i].equalsIgnoreCase("-runonce"))
				server.optRunOnce = true;
			else
				System.out.println("Invalid argument: " + args[i]);
		}
		try {
			Logger.getInstance().logInfo(System.getProperty("java.home"), null, null);

			// Any exception escaping run(), including a config load failure, leads to one attempt
			// to stop the Service.
			server.run();
			Logger.getInstance().logInfo("JDSMSServer exiting normally.", null, null);
		} catch (Exception e) {
			Logger.getInstance().logError("JDSMSServer Error: ", e, null);

			try {
				Service.getInstance().stopService();
			} catch (Exception ex) {
				Logger.getInstance().logError("JDSMSServer error while shutting down: ", ex, null);
			}
		}
	}

	/**
	 * Registered as a JVM shutdown hook in the constructor. Any exception ends the remaining
	 * steps, and it is logged.
	 */
	class Shutdown extends Thread {

		public void run() {
			Logger.getInstance().logInfo("JDSMSServer shutting down, please wait...", null, null);

			JDApp.app().stater().setVal(99901);

			// Setting the flag first lets each polling loop end after its current pass before the
			// join calls below wait for them.
			shutdown = true;
			try {
				stopInterfaces();
				// Pending and delayed queued messages are dropped before the Service stops, so
				// they are not sent during shutdown.
				if (Service.getInstance().getQueueManager() != null) {
					Service.getInstance().getQueueManager().removeAllPendingMessages();
				}
				if (Service.getInstance().getQueueManager() != null) {
					Service.getInstance().getQueueManager().removeAllDelayedMessages();
				}
				Service.getInstance().stopService();

				// Each thread is interrupted and then joined in turn, so the hook waits for every
				// polling thread to leave its loop before closing the connection pool.
				if (inboundPollingThread != null) {
					inboundPollingThread.interrupt();
					inboundPollingThread.join();
				}
				if (outboundPollingThread != null) {
					outboundPollingThread.interrupt();
					outboundPollingThread.join();
				}
				if (outboundPollingThreadGateway != null) {
					outboundPollingThreadGateway.interrupt();
					outboundPollingThreadGateway.join();
				}

				if (outboundPollingThreadPhone != null) {
					outboundPollingThreadPhone.interrupt();
					outboundPollingThreadPhone.join();
				}
				if (InboundPollingThreadPhone != null) {
					InboundPollingThreadPhone.interrupt();
					InboundPollingThreadPhone.join();
				}

				if (pushMessages != null) {
					pushMessages.interrupt();
					pushMessages.join();
				}

				if (outboundPollingThreadLora != null) {
					outboundPollingThreadLora.interrupt();
					outboundPollingThreadLora.join();
				}
				if (inboundPollingThreadLora != null) {
					inboundPollingThreadLora.interrupt();
					inboundPollingThreadLora.join();
				}

				if (outboundPollingThreadNbIoT != null) {
					outboundPollingThreadNbIoT.interrupt();
					outboundPollingThreadNbIoT.join();
				}
				if (inboundPollingThreadNbIoT != null) {
					inboundPollingThreadNbIoT.interrupt();
					inboundPollingThreadNbIoT.join();
				}

				if (outboundPollingThreadBigDipper != null) {
					outboundPollingThreadBigDipper.interrupt();
					outboundPollingThreadBigDipper.join();
				}
				if (inboundPollingThreadBigDipper != null) {
					inboundPollingThreadBigDipper.interrupt();
					inboundPollingThreadBigDipper.join();
				}

				// Database connections close only after all threads have stopped, since the
				// threads may still be using them.
				ConnectionPool.getInstance().closeConnectionPool();
				ConsoleHttpServer.getInstance().stop();
			} catch (Exception e) {
				Logger.getInstance().logError("Shutdown hook error.", e, null);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Prints an orphaned message and leaves it on the gateway.
	 */
	class OrphanedMessageNotification implements IOrphanedMessageNotification {
		public boolean process(AGateway gateway, InboundMessage msg) {
			System.out.println("&&&&&&&&&&&&&&&&& ORPHANED INFO &&&&&&&&&&&&&&&&&");
			System.out.println(msg);
			System.out.println("&&&&&&&&&&&&&&&&& ORPHANED INFO &&&&&&&&&&&&&&&&&");
			/*
			 * Return false, indicating that the message was not processed and
			 * should be left on the gateway.
			 * Set to true if you wish to delete the message.
			 */
			return false;
		}
	}

	/**
	 * Logs each recipient as the queue starts sending to it, tagged with the gateway ID.
	 */
	class QueueSendingNotification implements IQueueSendingNotification {
		public void process(AGateway gateway, OutboundMessage msg) {
			Logger.getInstance().logInfo("**** >>>> Now Sending: " + msg.getRecipient(), null, gateway.getGatewayId());
		}
	}

	/**
	 * Passes the gateway ID and caller ID to every interface, inbound or not. A single try
	 * surrounds the loop, so one failing interface stops the calls to the ones after it.
	 */
	class CallNotification implements ICallNotification {
		public void process(AGateway gateway, String callerId) {
			try {
				Logger.getInstance().logInfo("电话入库", null, null);
				for (int i = 0; i < getInfList().size(); i++) {

					Interface temp = (Interface) getInfList().get(i);
					temp.callReceived(gateway.getGatewayId(), callerId);
				}

			} catch (Exception e) {
				Logger.getInstance().logError("ICallNotification error.", e, null);
			}
		}
	}

	/**
	 * Marks the reported message on each outbound interface; as with calls, the first exception
	 * ends the loop for the remaining interfaces.
	 */
	class OutboundNotification implements IOutboundMessageNotification {
		public void process(AGateway gateway, OutboundMessage msg) {
			try {
				for (int i = 0; i < getInfList().size(); i++) {

					Interface temp = (Interface) getInfList().get(i);
					if (temp.isOutbound()) {
						temp.markMessage(msg);
					}
				}

			} catch (Exception e) {
				Logger.getInstance().logError("IOutboundMessageNotification error.", e, null);
			}
		}
	}

	/**
	 * Wraps the single message in a list for messagesReceived. Each interface has its own try, so
	 * one failure does not stop delivery to the others.
	 */
	class InboundNotification implements IInboundMessageNotification {
		public void process(AGateway gateway, Message.MessageTypes msgType, InboundMessage msg) {
			List<InboundMessage> msgList = new ArrayList<InboundMessage>();

			msgList.add(msg);

			/*
			 * Pass inbound messages to every Interface that implements Inbound.
			 */
			for (int i = 0; i < getInfList().size(); i++) {
				Interface inf = (Interface) getInfList().get(i);
				if (inf.isInbound()) {
					try {
						inf.messagesReceived(msgList);
					} catch (Exception e) {
						Logger.getInstance().logError("Error receiving message!", e, null);
					}
				}
			}
			// Deletion on the device happens after every inbound interface has had the message,
			// and only when delete_after_processing is "yes" (any case).
			if (getProperties().getString("settings.delete_after_processing", "no").equalsIgnoreCase("yes")) {
				try {
					Service.getInstance().deleteMessage(msg);
				} catch (Exception e) {
					Logger.getInstance().logError("Error deleting received message!", e, null);
				}
			}
			msgList.clear();
		}
	}

	/**
	 * Every polling thread uses the same wait pattern: read an interval in seconds, then wait one
	 * second at a time, re-reading it each step.
	 */
	class InboundPollingThread extends Thread {

		public void run() {
			Logger.getInstance().logInfo("InboundPollingThread() run.", null, null);
			while (!shutdown) {
				try {
					readMessages();
					if (optRunOnce) {
						break;
					}
					// Example: the interval is 60 and is changed to 10 five seconds into the wait;
					// the wait ends at once, and the next pass waits 10. A non-numeric value
					// throws here, is logged, and the next pass begins without waiting.
					int inbound_interval = Integer
							.parseInt(getProperties().getString("settings.inbound_interval", "60"));
					for (int i = 0; i < inbound_interval; i++) {
						int iTemp = Integer
								.parseInt(getProperties().getString("settings.inbound_interval", "60"));
						if (inbound_interval != iTemp) {
							Logger.getInstance().logInfo(
									"setting changed inbound_interval before=" + inbound_interval, null, null);
							break;
						}
						// A false result from threadWait also ends the wait early, and the loop
						// then checks the shutdown flag.
						if (!threadWait(1000L)) {
							break;
						}
					}
				} catch (Exception e) {
					Logger.getInstance().logError("Error in InboundPollingThread()", e, null);
				}
			}
		}
	}

	/**
	 * Same loop as InboundPollingThread for phone messages, using settings.inbound_interval4Phone,
	 * default 60 seconds.
	 */
	class InboundPollingThreadPhone extends Thread {

		public void run() {
			Logger.getInstance().logInfo("InboundPollingThreadPhone() run.", null, null);
			while (!shutdown) {
				try {
					readPhoneMessages();
					if (optRunOnce) {
						break;
					}
					int inbound_interval = Integer
							.parseInt(getProperties().getString("settings.inbound_interval4Phone", "60"));
					for (int i = 0; i < inbound_interval; i++) {
						int iTemp = Integer.parseInt(
								getProperties().getString("settings.inbound_interval4Phone", "60"));
						if (inbound_interval != iTemp) {
							Logger.getInstance().logInfo(
									"setting changed inbound_interval4Phone before=" + inbound_interval, null, null);
							break;
						}
						if (!threadWait(1000L)) {
							break;
						}
					}
				} catch (Exception e) {
					Logger.getInstance().logError("Error in InboundPollingThreadPhone()", e, null);
				}
			}
		}
	}

	/**
	 * Started only when an HttpPush interface exists. Each pass fetches failed pushes from
	 * database "db1" and hands them to every HttpPush interface, then waits
	 * settings.push_messages_interval seconds, default 3600.
	 */
	class PushMessages extends Thread {

		public void run() {
			while (!shutdown) {
				try {
					// A connection helper is fetched on every pass; getProcessFail gets 2 and
					// settings.push_fail_interval, default 14, as its arguments.
					DbHelper dbHlper = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(), "db1");
					List<InboundMessage> tempList = dbHlper.getProcessFail(2, Integer.valueOf(getProperties()
							.getString("settings.push_fail_interval", "14")));
					if (tempList.size() > 0) {
						for (int i = 0; i < getInfList().size(); i++) {
							Interface inf = (Interface) getInfList().get(i);
							String isHttpPush = inf.toString();
							if (isHttpPush.indexOf("cn.alvarex.jdsmsserver.interfaces.HttpPush") != -1) {
								inf.pushMessages(tempList);
							}
						}
					}

					if (optRunOnce) {
						break;
					}

					int min = Integer
							.parseInt(getProperties().getString("settings.push_messages_interval", "3600"));

					for (int i = 0; i < min; i++) {
						int iTemp = Integer.parseInt(
								getProperties().getString("settings.push_messages_interval", "3600"));
						if (min != iTemp) {
							Logger.getInstance().logInfo(
									"setting changed push_messages_interval before=" + min, null, null);
							break;
						}
						if (!threadWait(1000L)) {
							break;
						}
					}

				} catch (Exception e) {
					Logger.getInstance().logError("Error in PushMessages()", e, null);
				}
			}
			// After the loop ends, by shutdown or run-once, the thread runs one more
			// interval-length wait before returning. It ends early only on a setting change or
			// when threadWait returns false.
			int i;
			try {
				int min = Integer
						.parseInt(getProperties().getString("settings.push_messages_interval", "3600"));
				for (i = 0; i < min; i++) {
					int iTemp = Integer
							.parseInt(getProperties().getString("settings.push_messages_interval", "3600"));
					if (min != iTemp) {
						Logger.getInstance().logInfo("setting changed push_messages_interval before=" + min, null,
								null);
						break;
					}
					if (!threadWait(1000L)) {
						break;
					}
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Sends through GatewayClientSms and first loads its balance once. A reply starting with "-"
	 * or one that does not parse leaves the stored surplus unchanged.
	 */
	class OutboundPollingThreadGateway extends Thread {

		public void run() {
			Logger.getInstance().logInfo("OutboundPollingThreadGateway() run.", null, null);
			countLog4Gateway = 0;
			if (GatewayClientSms.getInstance().isRegister()) {
				String balance = GatewayClientSms.getInstance().getBalance();
				if (!balance.startsWith("-")) {
					try {
						GatewayClientSms.setSurplusNumber(Integer.parseInt(balance));
					} catch (Exception e) {
						GatewayClientSms.setSurplusNumber(GatewayClientSms.getSurplusNumber());
					}
				}
				Logger.getInstance().logInfo("当前网关通道剩余=" + GatewayClientSms.getSurplusNumber(), null, null);
			}
			List<OutboundMessage> msgList = new ArrayList<OutboundMessage>(60);
			while (!shutdown) {
				try {
					boolean bUseanyOneDevice = false;
					// Unlike OutboundPollingThread, a gateway here must be outbound and STARTED to
					// count.
					for (AGateway gateway : Service.getInstance().getGateways()) {
						if (gateway.isOutbound() && gateway.getStatus() == AGatewayHelper.GatewayStatuses.STARTED) {
							bUseanyOneDevice = true;
							break;
						}
					}

					// Sends only if gateway_using is not exactly "no" and one of these holds:
					// surplus above 0, device_using on with a started gateway, or phone_using on
					// with phones in use. Values like "No" or "" count as on.
					if ((!"no".equals(getProperties().getString("settings.gateway_using", "no"))
							&& GatewayClientSms.getSurplusNumber() > 0)
							|| (!"no".equals(getProperties().getString("settings.gateway_using", "no"))
									&& !"no".equals(getProperties().getString("settings.device_using", "no"))
									&& bUseanyOneDevice)
							|| (!"no".equals(getProperties().getString("settings.gateway_using", "no"))
									&& !"no".equals(getProperties().getString("settings.phone_using", "no"))
									&& PhoneInfoCache.getInstance().getUsingPhones().size() > 0)) {
						// A surplus of exactly 0 still calls sendMessages4Gateway, which then
						// marks any pending messages failed; a negative surplus sends and marks
						// nothing.
						if (GatewayClientSms.getSurplusNumber() <= 0) {
							if (GatewayClientSms.getSurplusNumber() == 0) {
								Logger.getInstance().logError(
										"Error in OutboundPollingThreadGateway()(),用户网关服务余额不足，请及时充值", null, null);
								sendMessages4Gateway(msgList);
							}
						} else {
							sendMessages4Gateway(msgList);
						}
					}
					if (optRunOnce) {
						break;
					}

					int outbound_interval = Integer
							.parseInt(getProperties().getString("settings.outbound_interval4Gateway", "40"));
					for (int i = 0; i < outbound_interval; i++) {
						int iTemp = Integer.parseInt(
								getProperties().getString("settings.outbound_interval4Gateway", "40"));
						if (outbound_interval != iTemp) {
							Logger.getInstance().logInfo(
									"setting changed outbound_interval4Gateway before=" + outbound_interval,
									null, null);
							break;
						}
						if (!threadWait(1000L)) {
							break;
						}
					}
				} catch (Exception e) {
					Logger.getInstance().logError("Error in OutboundPollingThreadGateway()()", e, null);
				} finally {
					msgList.clear();
				}
			}
		}
	}

	/**
	 * Drives sendMessages4Phone every settings.outbound_interval4Phone seconds, default 20,
	 * clearing its reusable list in finally after each pass.
	 */
	class OutboundPollingThreadPhone extends Thread {

		public void run() {
			Logger.getInstance().logInfo("OutboundPollingThreadPhone() run.", null, null);
			List<OutboundMessage> msgList = new ArrayList<OutboundMessage>(60);
			while (!shutdown) {
				try {
					boolean bUseanyOneDevice = false;

					for (AGateway gateway : Service.getInstance().getGateways()) {
						if (gateway.isOutbound() && gateway.getStatus() == AGatewayHelper.GatewayStatuses.STARTED) {
							bUseanyOneDevice = true;
							break;
						}
					}

					// Requires phone_using other than exactly "no" plus any one of: phones in use,
					// device_using on with a started gateway, or gateway_using on with surplus
					// above 0.
					if ((!"no".equals(getProperties().getString("settings.phone_using", "no"))
							&& PhoneInfoCache.getInstance().getUsingPhones().size() > 0)
							|| (!"no".equals(getProperties().getString("settings.phone_using", "no"))
									&& !"no".equals(getProperties().getString("settings.device_using", "no"))
									&& bUseanyOneDevice)
							|| (!"no".equals(getProperties().getString("settings.phone_using", "no"))
									&& !"no".equals(getProperties().getString("settings.gateway_using", "no"))
									&& GatewayClientSms.getSurplusNumber() > 0)) {
						sendMessages4Phone(msgList);
					}

					if (optRunOnce) {
						break;
					}
					int outbound_interval = Integer.parseInt(
							getProperties().getString("settings.outbound_interval4Phone", "20"));
					for (int i = 0; i < outbound_interval; i++) {
						int iTemp = Integer
								.parseInt(getProperties().getString("settings.outbound_interval4Phone", "20"));
						if (outbound_interval != iTemp) {
							Logger.getInstance().logInfo(
									"setting changed outbound_interval4Phone before=" + outbound_interval, null,
									null);
							break;
						}
						if (!threadWait(1000L)) {
							break;
						}
					}
				} catch (Exception e) {
					Logger.getInstance().logError("Error in OutboundPollingThreadPhone()()", e, null);
				} finally {
					msgList.clear();
				}
			}
		}
	}

	/**
	 * Drives sendMessages for the modem gateways every settings.outbound_interval seconds, default
	 * 60.
	 */
	class OutboundPollingThread extends Thread {

		public void run() {
			Logger.getInstance().logInfo("OutboundPollingThread() run.", null, null);
			while (!shutdown) {
				try {
					boolean bUseanyOneDevice = false;
					for (AGateway gateway : Service.getInstance().getGateways()) {
						if (gateway.isOutbound()) {
							bUseanyOneDevice = true;
							break;
						}
					}
					// Requires device_using other than exactly "no" plus any one of: an outbound
					// gateway in any status, gateway_using on with surplus above 0, or phone_using
					// on with phones in use.
					if ((!"no".equals(getProperties().getString("settings.device_using", "no")) && bUseanyOneDevice)
							|| (!"no".equals(getProperties().getString("settings.device_using", "no"))
									&& !"no".equals(getProperties().getString("settings.gateway_using", "no"))
									&& GatewayClientSms.getSurplusNumber() > 0)
							|| (!"no".equals(getProperties().getString("settings.device_using", "no"))
									&& !"no".equals(getProperties().getString("settings.phone_using", "no"))
									&& PhoneInfoCache.getInstance().getUsingPhones().size() > 0)) {
						sendMessages();
					}

					if (optRunOnce) {
						break;
					}
					int outbound_interval = Integer
							.parseInt(getProperties().getString("settings.outbound_interval", "60"));
					for (int i = 0; i < outbound_interval; i++) {
						int iTemp = Integer
								.parseInt(getProperties().getString("settings.outbound_interval", "60"));
						if (outbound_interval != iTemp) {
							Logger.getInstance().logInfo(
									"setting changed outbound_interval before=" + outbound_interval, null, null);
							break;
						}
						if (!threadWait(1000L)) {
							break;
						}
					}
				} catch (Exception e) {
					Logger.getInstance().logError("Error in OutboundPollingThread()", e, null);
				}
			}
		}
	}

	/**
	 * Sets the path to user.dir/accounts and creates that one folder if missing; mkdir does not
	 * create missing parents, and its result is ignored.
	 */
	public void setAddressBookPath() {
		addressbookPath = System.getProperty("user.dir") + SysConts.FILE_SEPARATOR + "accounts";
		File accountPath = FileUtils.getFile(addressbookPath);
		if (accountPath.exists() == false) {
			accountPath.mkdir();
		}
		return;
	}

	public String getAddressBookPath() {
		return addressbookPath;
	}

	/**
	 * Builds a unique temp file path from the current time and a counter; it returns null until
	 * setServerTempPath has run.
	 */
	public String getServerTempFile() {

		String temPath = getServerTempPath();
		if (temPath == null)
			return null;
		String tmpFileName = "";
		synchronized (this) {
			// The counter runs from 0 to 20000000; when it reaches 20000001 it resets to 0 before
			// use. Synchronizing on this keeps two callers from getting the same serial.
			if (m_iSerail > 20000000)
				m_iSerail = 0;

			// Millis and serial are joined with no separator: millis 1000 and serial 12 give
			// "wm.100012".
			tmpFileName = "wm." + String.valueOf(System.currentTimeMillis()) + m_iSerail;
			m_iSerail++;
		}
		return temPath + SysConts.FILE_SEPARATOR + tmpFileName;

	}

	public String getServerTempPath() {
		return ServerTempPath;
	}

	/**
	 * Stores user.dir/temp as the temp path before creating the folder, so the path is set even if
	 * mkdir fails.
	 */
	public void setServerTempPath() {

		String temPath = System.getProperty("user.dir") + SysConts.FILE_SEPARATOR + "temp";
		ServerTempPath = temPath;
		File chatPath = FileUtils.getFile(temPath);
		if (chatPath.exists() == false) {
			chatPath.mkdir();
		}
		return;
	}

	/**
	 * True when the os.name system property, upper-cased, contains "WINDOWS".
	 */
	public boolean isWindows() {
		boolean blWin = false;
		Properties props = System.getProperties();
		String os = props.getProperty("os.name").toUpperCase();
		if (os.indexOf("WINDOWS") != -1)
			blWin = true;
		return blWin;
	}

	public boolean isInited() {
		return isInited;
	}

	public void setInitFlag(boolean isInited) {
		this.isInited = isInited;
	}

	/**
	 * The polling loops treat a false result as a signal to stop waiting.
	 */
	public boolean threadWait(long ms) {
		return JDApp.app().threadWait(ms);
	}

	/**
	 * Prints when the tag is null or empty, or when the userprint setting contains the tag as a
	 * substring: with userprint "lora,nb", tag "nb" prints and "bd" does not. Default "0" matches
	 * only tags found in "0".
	 */
	public void userConsolePrint(String strTag, String strPrint) {
		String isConsolePrint = getProperties().getString("userprint", "0");
		if (strTag != null && strTag.length() > 0) {
			if (isConsolePrint.indexOf(strTag) < 0)
				return;
		}
		System.out.println("[" + strTag + "]" + strPrint);

	}

	/**
	 * Collects LoRa messages from Database interfaces, then sends each in order and marks it on
	 * every outbound interface whether or not sending worked.
	 */
	void sendMessagesLora(List<OutboundMessage> msgList) {
		try {
			for (int i = 0; i < getInfList().size(); i++) {
				Interface inf = (Interface) getInfList().get(i);
				if (inf.isOutbound() && inf instanceof Database) {
					Database bn = (Database) inf;
					msgList.addAll(bn.getMessagesToSendLora());
				}
			}
		} catch (Exception e) {
			Logger.getInstance().logError("JDSMSServer: sending messages exception!", e, null);
		}
		for (int i = 0; i < msgList.size(); i++) {
			OutboundMessage sendmsg = (OutboundMessage) msgList.get(i);
			sendmsg.setDispatchDate(new Date());
			try {
				// sendMessageLora may return early without setting a status; such messages are
				// still marked below with whatever status they already carry.
				sendMessageLora(sendmsg);
				for (int j = 0; j < getInfList().size(); j++) {
					Interface inf = (Interface) getInfList().get(j);
					if (inf.isOutbound()) {
						inf.markMessage(sendmsg);
					}
				}
			} catch (Exception e) {
				Logger.getInstance().logError("JDSMSServer: sending messages exception!", e, null);
				try {
					for (int j = 0; j < getInfList().size(); j++) {
						Interface inf = (Interface) getInfList().get(j);
						if (inf.isOutbound()) {
							inf.markMessage(sendmsg);
						}
					}
				} catch (Exception e1) {
					Logger.getInstance().logError("JDSMSServer: sending messages exception!", e1, null);
				}
			}
		}
	}

	/**
	 * Picks a port through LoRaDriver's rotation, checks device state and authorisation, then
	 * sends. Early returns leave the message status unchanged.
	 */
	private void sendMessageLora(OutboundMessage sendmsg) {
		LoRaDriver loraMgr = LoRaDriver.getInstance();

		// An empty port ID means no LoRa device is enabled, so the message is left untouched.
		String strPortID = loraMgr.getPortIDByLoop(sendmsg);

		if ("".equals(strPortID)) {
			Logger.getInstance().logError("没有已经启用的LoRa设备。", null, null);
			return;
		}
		sendmsg.setUsingPortID(strPortID);
		String logId = loraMgr.getPointedSerialLoraBean(strPortID).getGatewayID();

		// A port whose device is stopped, or a failed authorisation check, ends the attempt before
		// sending.
		if (loraMgr.checkStopLoras(strPortID)) {
			Logger.getInstance().logError("设备" + logId + "未启用。", null, null);
			return;
		}
		boolean bCheck = loraMgr.checkAuthorizeInfo(strPortID, sendmsg);
		if (!bCheck)
			return;

		// A successful send sets SENT and uses one authorised send of the device, found by its
		// serial number; if the database update fails, only this method returns, and the status
		// stays SENT.
		boolean bSuccess = loraMgr.sendMessage(sendmsg);
		if (bSuccess) {
			sendmsg.setMessageStatus(OutboundMessage.MessageStatuses.SENT);
			// consume one authorized use of the sending device
			String serialNumber = loraMgr.findDeviceByPortID(strPortID).getSerialNumber();

			int avalibelimt = NewAuth.getAvaliableNum(serialNumber);
			avalibelimt--;
			try {
				NewAuth.updateAvaliableNum(serialNumber, avalibelimt);
			} catch (SQLException e1) {
				return;
			}
		} else {
			sendmsg.setMessageStatus(OutboundMessage.MessageStatuses.FAILED);
		}
	}

	// Lora 收取短信
	private void readLoraMessages() {
		// Reads raw LoRa data, stores each text in a temporary table tagged "LR", reads pending
		// rows back, and lets the driver turn them into finished messages for the interfaces.
		LoRaDriver.getInstance().readLoraMessages();
		List<InboundMessage> msgTempList = LoRaDriver.getInstance().getInMessages(); // 保存所有短信消息
		LoRaDriver.getInstance().updateReceiveDeviceID(msgTempList); // 更新当前收到消息的设备ID

		DbHelper dbHlper = null; // 放到临时表先
		try {
			dbHlper = DbHelper.getDbHelper(getInstance().getProperties(), "db1");
		} catch (Exception e) {
			Logger.getInstance().logError("数据库连接异常。。。。。", e, null);
			return;
		}
		for (int i = 0; i < msgTempList.size(); i++) {
			try {
				// Each text is stored on its own, so one failed insert does not stop the rest.
				dbHlper.addTmpMsg(msgTempList.get(i).getText(), 0, "LR", 0, "");
			} catch (Exception e4) {
				Logger.getInstance().logError("信息入库失败。。。。。", e4, null);
			}
		}

		List<TmpMsg> msgList = null;
		try {
			// If this read fails, msgList stays null and is still passed to getMessages below.
			msgList = dbHlper.getTmpMsg(false, "");
		} catch (Exception e2) {
			Logger.getInstance().logError("读数据库失败。。。。。", e2, null);
		}
		List<InboundMessage> doneList = new ArrayList<InboundMessage>();
		// Each finished message has its temporary row deleted by message ID and originator, and
		// one authorised use of the receiving device is consumed. A SQLException while updating
		// the count returns before any interface gets the batch.
		doneList = LoRaDriver.getInstance().getMessages(msgList);

		for (int i = 0; i < doneList.size(); i++) {
			try {
				dbHlper.deleteTmpMsg(doneList.get(i).getMessageID(), doneList.get(i).getOriginator());
			} catch (Exception e3) {
				Logger.getInstance().logError("信息删除失败。。。。。", e3, null);
			}
			try {
				// consume one authorized use of the receiving device
				String serialNumber = LoRaDriver.getInstance()
						.findDeviceByGatewayID(doneList.get(i).getGatewayId()).getSerialNumber();

				int avalibelimt = NewAuth.getAvaliableNum(serialNumber);
				avalibelimt--;
				NewAuth.updateAvaliableNum(serialNumber, avalibelimt);
			} catch (SQLException e1) {
				Logger.getInstance().logError("获取授权信息失败", e1, null);
				return;
			}
		}

		try {
			if (doneList.size() > 0) {
				for (int i = 0; i < getInfList().size(); i++) {
					Interface temp = (Interface) getInfList().get(i);
					if (temp.isInbound()) {
						temp.LoRaMessagesReceived(doneList);
					}
					System.out.println("interface : messagesReceived " + temp.getClass().getName() + "inf.isInbound: "
							+ temp.isInbound());
				}
			}
		} catch (Exception e) {
			Logger.getInstance().logError("JDSMSServer: reading LoRa messages exception!", e, null);
		}
	}

	/**
	 * Sends only when settings.lora_using is exactly "yes" and LoRaDriver has devices in use.
	 * Unlike the phone and gateway threads, any other value counts as off. The default interval is
	 * 10 seconds.
	 */
	class OutboundPollingThreadLora extends Thread {

		public void run() {
			Logger.getInstance().logInfo("OutboundPollingThreadLora() run.", null, null);
			List<OutboundMessage> msgList = new ArrayList<OutboundMessage>(60);
			while (!shutdown) {
				try {
					if ("yes".equals(getProperties().getString("settings.lora_using", "no"))
							&& LoRaDriver.getInstance().getUsingLoras().size() > 0) {
						sendMessagesLora(msgList);
					}
					if (optRunOnce) {
						break;
					}
					int outbound_interval = Integer
							.parseInt(getProperties().getString("settings.lora_outbound_interval", "10"));
					for (int i = 0; i < outbound_interval; i++) {
						int iTemp = Integer
								.parseInt(getProperties().getString("settings.lora_outbound_interval", "10"));
						if (outbound_interval != iTemp) {
							Logger.getInstance().logInfo(
									"setting changed lora_outbound_interval before=" + outbound_interval, null,
									null);
							break;
						}
						if (!threadWait(1000L)) {
							break;
						}
					}
				} catch (Exception e) {
					Logger.getInstance().logError("Error in OutboundPollingThreadLora()", e, null);
				} finally {
					msgList.clear();
				}
			}
		}
	}

	/**
	 * Same checks as the LoRa sender, calling readLoraMessages every
	 * settings.lora_inbound_interval seconds, default 10.
	 */
	class InboundPollingThreadLora extends Thread {

		public void run() {
			Logger.getInstance().logInfo("InboundPollingThreadLora() run.", null, null);
			while (!shutdown) {
				try {
					if ("yes".equals(getProperties().getString("settings.lora_using", "no"))
							&& LoRaDriver.getInstance().getUsingLoras().size() > 0) {
						readLoraMessages();
					}
					if (optRunOnce) {
						break;
					}
					int inbound_interval = Integer
							.parseInt(getProperties().getString("settings.lora_inbound_interval", "10"));
					for (int i = 0; i < inbound_interval; i++) {
						int iTemp = Integer
								.parseInt(getProperties().getString("settings.lora_inbound_interval", "10"));
						if (inbound_interval != iTemp) {
							Logger.getInstance().logInfo(
									"setting changed lora_inbound_interval before=" + inbound_interval, null, null);
							break;
						}
						if (!threadWait(1000L)) {
							break;
						}
					}
				} catch (Exception e) {
					Logger.getInstance().logError("Error in InboundPollingThreadLora()", e, null);
				}
			}
		}
	}

	// Lora 结束
	// NbIoT 开始
	void sendMessagesNbIoT(List<OutboundMessage> msgList) {
		// Collects NbIoT messages from Database interfaces and handles them one at a time, so a
		// slow wait for one message delays every message after it.
		try {
			for (int i = 0; i < getInfList().size(); i++) {
				Interface inf = (Interface) getInfList().get(i);
				if (inf.isOutbound() && inf instanceof Database) {
					Database bn = (Database) inf;
					msgList.addAll(bn.getMessagesToSendNbIoT());
				}
			}
		} catch (Exception e) {
			Logger.getInstance().logError("JDSMSServer: sending messages exception!", e, null);
		}
		for (int i = 0; i < msgList.size(); i++) {
			OutboundMessage sendmsg = (OutboundMessage) msgList.get(i);
			sendmsg.setDispatchDate(new Date());
			try {
				// In sync mode the modem sends the message directly, and every outbound interface
				// marks it afterwards.
				if (getProperties().getString("settings.send_mode", "sync").equalsIgnoreCase("sync")) {
					NbIoTModem.getInstance().sendMessage(sendmsg);

					try {
						for (int j = 0; j < getInfList().size(); j++) {
							Interface inf = (Interface) getInfList().get(j);
							if (inf.isOutbound()) {
								inf.markMessage(sendmsg);
							}
						}
					} catch (Exception e) {
						Logger.getInstance().logError("JDSMSServer: sync sending messages exception!", e, null);
					}
				} else {
					// In other modes it polls once a second for an idle device. After 240
					// attempts, about four minutes, it gives up, so three messages with no idle
					// device can hold this thread for about twelve minutes.
					boolean bReady = false;
					int iCount = 0;
					while (true) {
						if (NbIoTDeviceInfoGetter.getInstance().getUsingNbIoTList().size() > 0) {
							boolean bLockOk = NbIoTDeviceInfoGetter.getInstance().hasIdleDevice(sendmsg);
							if (bLockOk) {
								bReady = true;
								break;
							}
						}
						if (!this.threadWait(1000L)) {
							break;  //服务停止了
						}
						iCount++;
						if (iCount >= 240) { // 4分种，都找不到
							Logger.getInstance().logInfo("JDSMSServer: 未找到可用NbIoT设备!", null, null);
							break;
						}
					}
					// With a device found, the send moves to a pool task named gateway ID plus the
					// message index, and this method does not mark that message.
					if (bReady) {
						ThreadPool.getInstance().initThreadPool();
						NbIoTServiceThread queryThread = new NbIoTServiceThread(sendmsg);
						queryThread.setThreadName(sendmsg.getGatewayId() + i);
						ThreadPool.getInstance().addTask(queryThread);
					} else {
						// With no device found, or if waiting stopped, the message is marked
						// UNSENT on every outbound interface.
						sendmsg.setMessageStatus(OutboundMessage.MessageStatuses.UNSENT);
						try {
							for (int j = 0; j < getInfList().size(); j++) {
								Interface inf = (Interface) getInfList().get(j);
								if (inf.isOutbound()) {
									inf.markMessage(sendmsg);
								}
							}
						} catch (Exception e) {
							Logger.getInstance().logError("JDSMSServer: unsync sending messages exception!", e, null);
						}
					}
				}
			} catch (Exception e) {
				Logger.getInstance().logError("JDSMSServer: sending messages exception!", e, null);
				try {
					for (int j = 0; j < getInfList().size(); j++) {
						Interface inf = (Interface) getInfList().get(j);
						if (inf.isOutbound()) {
							inf.markMessage(sendmsg);
						}
					}
				} catch (Exception e1) {
					Logger.getInstance().logError("JDSMSServer: sending messages exception!", e1, null);
				}
			}
		}
	}

	/**
	 * Follows the LoRa pipeline with the tag "NB". Temporary rows for all finished messages are
	 * deleted first, and authorisations are consumed in a second pass.
	 */
	private void readNbIoTMessages() {
		NbIoTModem.getInstance().readNbIoTMessages();
		List<InboundMessage> msgTempList = NbIoTMessageHolder.getInstance().getInMessages();// 保存所有短信消息

		DbHelper dbHlper = null; // 放到临时表先
		try {
			dbHlper = DbHelper.getDbHelper(getInstance().getProperties(), "db1");
		} catch (Exception e) {
			Logger.getInstance().logError("数据库连接异常。。。。。", e, null);
			return;
		}
		for (int i = 0; i < msgTempList.size(); i++) {
			try {
				dbHlper.addTmpMsg(msgTempList.get(i).getText(), 0, "NB", 0, "");
			} catch (Exception e4) {
				Logger.getInstance().logError("信息入库失败。。。。。", e4, null);
			}
		}

		List<TmpMsg> msgList = null;
		try {
			msgList = dbHlper.getTmpMsg(false, "");
		} catch (Exception e2) {
			Logger.getInstance().logError("读数据库失败。。。。。", e2, null);
		}
		List<InboundMessage> doneList = new ArrayList<InboundMessage>();
		doneList = NbIoTModem.getInstance().getMessages(msgList);
		for (int i = 0; i < doneList.size(); i++) {
			try {
				dbHlper.deleteTmpMsg(doneList.get(i).getMessageID(), doneList.get(i).getOriginator());
			} catch (Exception e3) {
				Logger.getInstance().logError("信息删除失败。。。。。", e3, null);
			}
		}

		// A SQLException while consuming authorisations returns before the interfaces receive
		// anything, though the temporary rows are already gone.
		for (int i = 0; i < doneList.size(); i++) {
			try {
				// consume one authorized use of the receiving device
				String serialNumber = NbIoTDeviceInfoGetter.getInstance()
						.findDeviceByGatewayID(doneList.get(i).getGatewayId()).getSerialNumber();

				int avalibelimt = NewAuth.getAvaliableNum(serialNumber);
				avalibelimt--;
				NewAuth.updateAvaliableNum(serialNumber, avalibelimt);
			} catch (SQLException e1) {
				Logger.getInstance().logError("获取授权信息失败", e1, null);
				return;
			}
		}
		try {
			if (doneList.size() > 0) {
				for (int i = 0; i < getInfList().size(); i++) {
					Interface temp = (Interface) getInfList().get(i);
					if (temp.isInbound()) {
						temp.messagesReceived(doneList);
					}
					System.out.println("interface : messagesReceived " + temp.getClass().getName() + "inf.isInbound: "
							+ temp.isInbound());
				}
			}
		} catch (Exception e) {
			Logger.getInstance().logError("JDSMSServer: reading NbIoT messages exception!", e, null);
		}
	}

	/**
	 * Runs sendMessagesNbIoT when settings.nbiot_using is exactly "yes" and NbIoT devices are in
	 * use; the default interval is 6 seconds.
	 */
	class OutboundPollingThreadNbIoT extends Thread {

		public void run() {
			Logger.getInstance().logInfo("OutboundPollingThreadNbIoT() run.", null, null);
			List<OutboundMessage> msgList = new ArrayList<OutboundMessage>(60);
			while (!shutdown) {
				try {
					if ("yes".equals(getProperties().getString("settings.nbiot_using", "no"))
							&& NbIoTDeviceInfoGetter.getInstance().getUsingNbIoTList().size() > 0) {
						sendMessagesNbIoT(msgList);
					}
					if (optRunOnce) {
						break;
					}
					int outbound_interval = Integer
							.parseInt(getProperties().getString("settings.nbiot_outbound_interval", "6"));
					for (int i = 0; i < outbound_interval; i++) {
						int iTemp = Integer
								.parseInt(getProperties().getString("settings.nbiot_outbound_interval", "6"));
						if (outbound_interval != iTemp) {
							Logger.getInstance().logInfo(
									"setting changed nbiot_outbound_interval before=" + outbound_interval, null,
									null);
							break;
						}
						if (!threadWait(1000L)) {
							break;
						}
					}
				} catch (Exception e) {
					Logger.getInstance().logError("Error in OutboundPollingThreadNbIoT()", e, null);
				} finally {
					msgList.clear();
				}
			}
		}
	}

	/**
	 * Reads NbIoT messages under the same condition, every settings.nbiot_inbound_interval
	 * seconds, default 12.
	 */
	class InboundPollingThreadNbIoT extends Thread {

		public void run() {
			Logger.getInstance().logInfo("InboundPollingThreadNbIoT() run.", null, null);
			while (!shutdown) {
				try {
					if ("yes".equals(getProperties().getString("settings.nbiot_using", "no"))
							&& NbIoTDeviceInfoGetter.getInstance().getUsingNbIoTList().size() > 0) {
						readNbIoTMessages();
					}
					if (optRunOnce) {
						break;
					}
					int inbound_interval = Integer
							.parseInt(getProperties().getString("settings.nbiot_inbound_interval", "12"));
					for (int i = 0; i < inbound_interval; i++) {
						int iTemp = Integer
								.parseInt(getProperties().getString("settings.nbiot_inbound_interval", "12"));
						if (inbound_interval != iTemp) {
							Logger.getInstance().logInfo(
									"setting changed nbiot_inbound_interval before=" + inbound_interval, null, null);
							break;
						}
						if (!threadWait(1000L)) {
							break;
						}
					}
				} catch (Exception e) {
					Logger.getInstance().logError("Error in InboundPollingThreadNbIoT()", e, null);
				}
			}
		}
	}

	// NbIoT结束
	// 北斗开始
	private void readBigDipperMessages() {
		// Follows the LoRa pipeline with the tag "BD", but messages with SC encoding are kept
		// apart as receipts.
		BDDriver driver = BDDriver.getInstance();
		driver.readBigDipperMessages(); // 取短信
		List<InboundMessage> msgTempList = BDMessageHolder.getInstance().getInMessages();
		List<InboundMessage> desc = BDMessageHolder.getInstance().getInMessages(msgTempList, Message.MessageEncodings.SC); // SC消息，当作回执

		DbHelper dbHlper = null; // 放到临时表先
		try {
			dbHlper = DbHelper.getDbHelper(getInstance().getProperties(), "db1");
		} catch (Exception e) {
			Logger.getInstance().logError("数据库连接异常。。。。。", e, null);
			return;
		}
		for (int i = 0; i < msgTempList.size(); i++) {
			try {
				// Receipts skip the temporary table and are appended to the finished messages
				// afterwards, so interfaces get both in one list.
				if (msgTempList.get(i).getEncoding() != Message.MessageEncodings.SC) { // 只保存短信，回执不保存
					dbHlper.addTmpMsg(msgTempList.get(i).getText(), 0, "BD", 0, "");
				}
			} catch (Exception e) {
				Logger.getInstance().logError("信息入库失败。。。。。", e, null);
			}
		}
		List<TmpMsg> msgList = null;
		try {
			msgList = dbHlper.getTmpMsg(false, ""); // 读取数据库中的消息
		} catch (Exception e) {
			Logger.getInstance().logError("读数据库失败。。。。。", e, null);
		}
		List<InboundMessage> doneList = new ArrayList<InboundMessage>();
		doneList = driver.getMessages(msgList);
		doneList.addAll(desc); // 将回执加入

		// Each entry, receipts included, consumes one authorised use of its device. A SQLException
		// returns before the interfaces see anything, and only non-receipt entries have temporary
		// rows deleted.
		for (int i = 0; i < doneList.size(); i++) {
			try {
				// consume one authorized use of the receiving device
				String serialNumber = BDDeviceInfoGetter.getInstance()
						.findDeviceByGatewayID(doneList.get(i).getGatewayId()).getSerialNumber();

				int avalibelimt = NewAuth.getAvaliableNum(serialNumber);
				avalibelimt--;
				NewAuth.updateAvaliableNum(serialNumber, avalibelimt);
			} catch (SQLException e1) {
				Logger.getInstance().logError("获取授权信息失败", e1, null);
				return;
			}
			try {
				if (doneList.get(i).getEncoding() != Message.MessageEncodings.SC) {
					dbHlper.deleteTmpMsg(doneList.get(i).getMessageID(), doneList.get(i).getOriginator());
				}
			} catch (Exception e) {
				Logger.getInstance().logError("信息删除失败。。。。。", e, null);
			}
		}

		try {
			if (doneList.size() > 0) {
				for (int i = 0; i < getInfList().size(); i++) {
					Interface temp = (Interface) getInfList().get(i);
					if (temp.isInbound()) {
						temp.BDMessagesReceived(doneList);
					}
					System.out.println("interface : messagesReceived " + temp.getClass().getName() + "inf.isInbound: "
							+ temp.isInbound());
				}
			}
		} catch (Exception e) {
			Logger.getInstance().logError("JDSMSServer: reading LoRa messages exception!", e, null);
		}
	}
	// 北斗结束

	// 北斗发送

	void sendMessagesBigDipper(List<OutboundMessage> msgList) {
		// Same flow as sendMessagesNbIoT, but in the non-sync mode each attempt waits 60 seconds,
		// up to 40 attempts. One message with no idle device can hold this thread for about 40
		// minutes.
		try {
			for (int i = 0; i < getInfList().size(); i++) {
				Interface inf = (Interface) getInfList().get(i);
				if (inf.isOutbound() && inf instanceof Database) {
					Database bn = (Database) inf;
					msgList.addAll(bn.getMessagesToSendBigDipper());
				}
			}
		} catch (Exception e) {
			Logger.getInstance().logError("JDSMSServer: sending messages exception!", e, null);
		}
		boolean bReady;
		for (int i = 0; i < msgList.size(); i++) {
			OutboundMessage sendmsg = (OutboundMessage) msgList.get(i);
			sendmsg.setDispatchDate(new Date());
			try {
				// In sync mode BDModem sends without waiting, and every outbound interface marks
				// the message right after.
				if (getProperties().getString("settings.send_mode", "sync").equalsIgnoreCase("sync")) {
					BDModem.getInstance().sendMessage(sendmsg); // 不等待

					try {
						for (int j = 0; j < getInfList().size(); j++) {
							Interface inf = (Interface) getInfList().get(j);
							if (inf.isOutbound()) {
								inf.markMessage(sendmsg);
							}
						}
					} catch (Exception e) {
						Logger.getInstance().logError("JDSMSServer: sending messages exception!", e, null);
					}
				} else { // 使用另一个线程发送
					// bReady is reset for each message, so one message finding a device does not
					// carry over to the next.
					bReady = false;
					int iCount = 0;
					while (true) {
						if (BDDeviceInfoGetter.getInstance().getUsingBDList().size() > 0) {
							boolean bLockOk = BDDeviceInfoGetter.getInstance().hasIdleDevice(sendmsg);
							if (bLockOk) {
								bReady = true;
								break;
							}
						}
						if (!this.threadWait(60000L)) {
							break;
						}
						iCount++;
						if (iCount >= 40) { // 40分钟，都找不到
							Logger.getInstance().logInfo("JDSMSServer: 未找到可用北斗设备!", null, null);
							break;
						}
					}
					if (bReady) {
						ThreadPool.getInstance().initThreadPool();
						BDServiceThread queryThread = new BDServiceThread(sendmsg);
						queryThread.setThreadName(sendmsg.getGatewayId() + i);
						ThreadPool.getInstance().addTask(queryThread);
					} else {
						sendmsg.setMessageStatus(OutboundMessage.MessageStatuses.UNSENT);
						try {
							for (int j = 0; j < getInfList().size(); j++) {
								Interface inf = (Interface) getInfList().get(j);
								if (inf.isOutbound()) {
									inf.markMessage(sendmsg);
								}
							}
						} catch (Exception e) {
							Logger.getInstance().logError("JDSMSServer: unsync sending messages exception!", e, null);
						}
					}
				}
			} catch (Exception e) {
				Logger.getInstance().logError("JDSMSServer: sending messages exception!", e, null);
				try {
					for (int j = 0; j < getInfList().size(); j++) {
						Interface inf = (Interface) getInfList().get(j);
						if (inf.isOutbound()) {
							inf.markMessage(sendmsg);
						}
					}
				} catch (Exception e1) {
					Logger.getInstance().logError("JDSMSServer: sending messages exception!", e1, null);
				}
			}
		}
	}

	/**
	 * Runs sendMessagesBigDipper when settings.bd_using is exactly "yes" and BigDipper devices are
	 * in use, every settings.bd_outbound_interval seconds, default 6.
	 */
	class OutboundPollingThreadBigDipper extends Thread {

		public void run() {
			Logger.getInstance().logInfo("OutboundPollingThreadBigDipper() run.", null, null);
			List<OutboundMessage> msgList = new ArrayList<OutboundMessage>(60);
			while (!shutdown) {
				try {
					if ("yes".equals(getProperties().getString("settings.bd_using", "no"))
							&& BDDeviceInfoGetter.getInstance().getUsingBDList().size() > 0) {
						sendMessagesBigDipper(msgList);
					}
					if (optRunOnce) {
						break;
					}

					int outbound_interval = Integer
							.parseInt(getProperties().getString("settings.bd_outbound_interval", "6"));
					for (int i = 0; i < outbound_interval; i++) {
						int iTemp = Integer
								.parseInt(getProperties().getString("settings.bd_outbound_interval", "6"));
						if (outbound_interval != iTemp) {
							Logger.getInstance().logInfo(
									"setting changed bd_outbound_interval before=" + outbound_interval, null,
									null);
							break;
						}
						if (!threadWait(1000L)) {
							break;
						}
					}
				} catch (Exception e) {
					Logger.getInstance().logError("Error in OutboundPollingThreadBigDipper()", e, null);
				} finally {
					msgList.clear();
				}
			}
		}
	}

	/**
	 * Calls readBigDipperMessages under the same condition, every settings.bd_inbound_interval
	 * seconds, default 6.
	 */
	class InboundPollingThreadBigDipper extends Thread {

		public void run() {
			Logger.getInstance().logInfo("InboundPollingThreadBigDipper() run.", null, null);
			while (!shutdown) {
				try {
					if ("yes".equals(getProperties().getString("settings.bd_using", "no"))
							&& BDDeviceInfoGetter.getInstance().getUsingBDList().size() > 0) {
						readBigDipperMessages();
					}
					if (optRunOnce) {
						break;
					}

					int inbound_interval = Integer
							.parseInt(getProperties().getString("settings.bd_inbound_interval", "6"));
					for (int i = 0; i < inbound_interval; i++) {
						int iTemp = Integer
								.parseInt(getProperties().getString("settings.bd_inbound_interval", "6"));
						if (inbound_interval != iTemp) {
							Logger.getInstance().logInfo(
									"setting changed bd_inbound_interval before=" + inbound_interval, null, null);
							break;
						}

						if (!threadWait(1000L)) {
							break;
						}
					}
				} catch (Exception e) {
					Logger.getInstance().logError("Error in InboundPollingThreadBigDipper()", e, null);
				}
			}
		}
	}
	// 北斗结束

}
