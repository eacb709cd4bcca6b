/*
 * Builds and describes a modem gateway on a serial port, reading settings from properties keyed by
 * the gateway id plus a dot. create() refuses a port name already held in the shared
 * DeviceInfoCache. Otherwise it builds a SerialModemGateway from the port and baud rate and
 * applies protocol, PIN, direction flags, init string and SMSC number. It then registers the
 * configuration bean and links that cache entry to the gateway. getInfo() adds live signal, card
 * number and handler state to the configuration, under the driver's command lock.
 */
package cn.alvarex.jdsmsserver.gateways;

import cn.alvarex.helper.AGatewayHelper;
import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.jdsmsserver.web.DeviceInfoCache;
import cn.alvarex.jdsmsserver.web.SerialModemBean;
import cn.alvarex.modem.ModemGateway;
import cn.alvarex.modem.SerialModemGateway;
import cn.alvarex.modem.athandler.ATHandler;

import java.util.StringTokenizer;

import org.apache.commons.configuration.PropertiesConfiguration;

public class SerialModem extends BaseGatewayInfo {

	public SerialModem(String gatewayId, PropertiesConfiguration prop,
			JDSMSServer server) {
		super(gatewayId, prop, server);
		this.setDescription("Default Serial Modem Gateway.");
	}

	@Override
	public boolean create() throws Exception {
		PropertiesConfiguration prop = this.getProperties();
		String id = this.getGatewayId() + ".";

		// The cache is searched by the bare port value, so for id "gw1" it looks up the text of
		// "gw1.port".
		SerialModemBean methodCache = DeviceInfoCache.getInstance().findByPort(
				prop.getString(id + "port"));
		if (methodCache != null) {
			return false;
		}
		// The baud rate is parsed here, and a non-numeric value throws before anything is
		// registered.
		this.setGateway(new SerialModemGateway(this.getGatewayId(), prop
				.getString(id + "port"), Integer.parseInt(prop.getString(id
				+ "baudrate")), prop.getString(id + "manufacturer"), prop
				.getString(id + "model")));

		// Matching ignores case; any value other than "pdu" or "text" aborts create with an
		// Exception naming the key.
		if (prop.getString(id + "protocol").equalsIgnoreCase("pdu")) {
			this.getGateway().setProtocol(AGatewayHelper.Protocols.PDU);
		} else if (prop.getString(id + "protocol").equalsIgnoreCase("text")) {
			this.getGateway().setProtocol(AGatewayHelper.Protocols.TEXT);
		} else {
			throw new Exception("Incorrect parameter: " + id + "protocol");
		}

		((SerialModemGateway) this.getGateway()).setSimPin(prop.getString(id
				+ "pin"));

		// Only "yes" or "no" in any case are accepted for inbound and outbound.
		if (prop.getString(id + "inbound").equalsIgnoreCase("yes")) {
			this.getGateway().setInbound(true);
		} else if (prop.getString(id + "inbound").equalsIgnoreCase("no")) {
			this.getGateway().setInbound(false);
		} else {
			throw new Exception("Incorrect parameter: " + id + "inbound");
		}

		if (prop.getString(id + "outbound").equalsIgnoreCase("yes")) {
			this.getGateway().setOutbound(true);
		} else if (prop.getString(id + "outbound").equalsIgnoreCase("no")) {
			this.getGateway().setOutbound(false);
		} else {
			throw new Exception("Incorrect parameter: " + id + "outbound");
		}

		((ModemGateway) this.getGateway()).setCustomInitString(prop.getString(
				id + "init_string", ""));

		// An empty or absent SMSC number leaves the gateway's own setting unchanged.
		if (prop.getString(id + "smsc_number", "").length() > 0) {
			((ModemGateway) this.getGateway()).setSmscNumber(prop.getString(id
					+ "smsc_number"));
		}
		// Registration happens only after every check passes, then the cache entry is tied to the
		// gateway.
		DeviceInfoCache.DeviceBean cache = DeviceInfoCache.getInstance().add(
				this.getDeviceConfigInfo());
		cache.setGateway((ModemGateway) this.getGateway());
		return true;

	}

	/**
	 * 读取SerialModemBean,读取串口设备的实时状态
	 */
	public SerialModemBean getInfo() throws Exception {
		// Casts the gateway to SerialModemGateway, so it needs a successful create() first.
		PropertiesConfiguration prop = this.getProperties();
		SerialModemBean bean = new SerialModemBean();
		String id = this.getGatewayId() + ".";
		// Only the bare port name is set, with no IP, modem flag or authorize port.
		bean.setPort(prop.getString(id + "port"));
		bean.setGatewayID(this.getGatewayId());
		SerialModemGateway gw = (SerialModemGateway) this.getGateway();
		bean.setBaudrate(Integer.parseInt(prop.getString(id + "baudrate")));
		bean.setManufacturer(prop.getString(id + "manufacturer"));
		bean.setModel(prop.getString(id + "model"));
		bean.setInit_string(prop.getString(id + "init_string"));
		bean.setProtocol(AGatewayHelper.Protocols.valueOf(prop.getString(id + "protocol").toUpperCase()));
		bean.setPin(prop.getString(id + "pin"));
		bean.setInbound(prop.getString(id + "inbound"));
		bean.setOutbound(prop.getString(id + "outbound"));
		bean.setSmsc_number(prop.getString(id + "smsc_number"));
		// The command lock keeps the signal query and the AT+CCID write and read from interleaving
		// with other code locking the same object.
		synchronized (gw.getDriver().getSYNCCommander()) {
			String signalLevel = gw.getAtHandler().getSignalLevel();
			if (signalLevel.indexOf("ERROR") >= 0) {
				bean.setCsq("无信号");
			} else {
				// "+CSQ: 18,99\r\n\r\nOK\r\n" loses its OK trailer, splits on the colon, and the
				// trimmed second token "18,99" is kept.
				signalLevel = signalLevel.replaceAll("\\s+OK\\s+", "");
				StringTokenizer st = new StringTokenizer(signalLevel, ":");
				// Skip over command name
				st.nextToken();
				bean.setCsq(st.nextToken().trim());
			}

			// 读卡号
			ATHandler aths = (ATHandler) gw.getAtHandler();
			// The reply is not checked for ERROR, so one without a colon makes the second
			// nextToken throw.
			String cmd = "AT+CCID\r";
			aths.getModemDriver().write(cmd);
			signalLevel = aths.getModemDriver().getResponse();
			signalLevel = signalLevel.replaceAll("\\s+OK\\s+", "");
			StringTokenizer st = new StringTokenizer(signalLevel, ":");
			st.nextToken();
			bean.setCcid(st.nextToken().trim());

			if (aths.isAlive()) {
				bean.setAtFlag("OK");
			} else {
				bean.setAtFlag("NO");
			}
		}
		return bean;
	}

	/**
	 * 读取SerialModemBean,读取串口设备的默认配置
	 */
	@Override
	public SerialModemBean getDeviceConfigInfo() {
		// Copies configuration only, without touching the modem; create() registers this bean in
		// the cache.
		PropertiesConfiguration prop = this.getProperties();
		SerialModemBean bean = new SerialModemBean();
		String id = this.getGatewayId() + ".";
		bean.setPort(prop.getString(id + "port"));
		bean.setGatewayID(this.getGatewayId());
		bean.setBaudrate(Integer.parseInt(prop.getString(id + "baudrate")));
		bean.setManufacturer(prop.getString(id + "manufacturer"));
		bean.setModel(prop.getString(id + "model"));
		bean.setInit_string(prop.getString(id + "init_string"));
		bean.setProtocol(AGatewayHelper.Protocols.valueOf(prop.getString(id + "protocol").toUpperCase()));
		bean.setPin(prop.getString(id + "pin"));
		bean.setInbound(prop.getString(id + "inbound"));
		bean.setOutbound(prop.getString(id + "outbound"));
		bean.setSmsc_number(prop.getString(id + "smsc_number"));
		return bean;
	}

}
