/*
 * Builds and describes a modem gateway reached over IP, reading every setting from properties
 * keyed by the gateway id plus a dot. create() refuses an "ip:port" address already held in the
 * shared DeviceInfoCache. Otherwise it builds an IPModemGateway and applies the text protocol, IP
 * protocol, PIN, direction flags, init string and SMSC number. It then registers the configuration
 * bean in the cache and links that entry to the gateway. getDeviceConfigInfo() only copies
 * configuration, while getInfo() also queries the live modem under the driver's command lock, so
 * it needs a gateway from a successful create().
 */
package cn.alvarex.jdsmsserver.gateways;

import cn.alvarex.helper.AGatewayHelper;
import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.jdsmsserver.web.DeviceInfoCache;
import cn.alvarex.jdsmsserver.web.SerialModemBean;
import cn.alvarex.modem.IPModemGateway;
import cn.alvarex.modem.ModemGateway;
import cn.alvarex.modem.athandler.ATHandler;

import java.util.StringTokenizer;

import org.apache.commons.configuration.PropertiesConfiguration;

public class IPModem extends BaseGatewayInfo {

	public IPModem(String gatewayId, PropertiesConfiguration prop,
			JDSMSServer server) {
		super(gatewayId, prop, server);
		this.setDescription("Default IP Modem Gateway.");

	}

	@Override
	public boolean create() throws Exception {
		PropertiesConfiguration prop = this.getProperties();
		// For gateway id "gw1" the keys read are "gw1.ip", "gw1.port", "gw1.protocol" and so on.
		String id = this.getGatewayId() + ".";
		// The cache is searched by the combined address string, so ip "host" and port 4000 give
		// "host:4000".
		SerialModemBean methodCache = DeviceInfoCache.getInstance()
				.findByPort(
						prop.getString(id + "ip") + ":"
								+ prop.getString(id + "port"));
		// An entry at that address already exists, so this returns false before any gateway is set
		// or the cache is touched.
		if (methodCache != null) {
			return false;
		}

		// The port string is parsed here, and a non-numeric value throws NumberFormatException
		// before anything is registered.
		this.setGateway(new IPModemGateway(this.getGatewayId(), prop
				.getString(id + "ip"),
				Integer.parseInt(prop.getString(id + "port")),
				prop.getString(id + "manufacturer"), prop
						.getString(id + "model")));

		// Matching ignores case, so "PDU" and "pdu" both select PDU; any other value aborts create
		// with an Exception naming the key.
		if (prop.getString(id + "protocol").equalsIgnoreCase("pdu")) {
			this.getGateway().setProtocol(AGatewayHelper.Protocols.PDU);
		} else if (prop.getString(id + "protocol").equalsIgnoreCase("text")) {
			this.getGateway().setProtocol(AGatewayHelper.Protocols.TEXT);
		} else {
			throw new Exception("Incorrect parameter: " + id + "protocol");
		}

		// The transport encoding is chosen the same way, with only "text" or "binary" accepted.
		if (prop.getString(id + "ipprotocol").equalsIgnoreCase("text")) {
			((ModemGateway) this.getGateway())
					.setIpProtocol(ModemGateway.IPProtocols.TEXT);
		} else if (prop.getString(id + "ipprotocol").equalsIgnoreCase("binary")) {
			((ModemGateway) this.getGateway())
					.setIpProtocol(ModemGateway.IPProtocols.BINARY);
		} else {
			throw new Exception("Incorrect parameter: " + id + "ipprotocol");
		}

		((IPModemGateway) this.getGateway())
				.setSimPin(prop.getString(id + "pin"));

		// Only "yes" or "no" in any case are accepted for the direction flags; anything else
		// throws.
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

		// The SMSC number is applied only when non-empty; the "" default means an absent key
		// leaves the gateway's own setting.
		if (prop.getString(id + "smsc_number", "").length() > 0) {
			((ModemGateway) this.getGateway()).setSmscNumber(prop
					.getString(id + "smsc_number"));
		}

		// Registration comes after every check, so a create that throws leaves no cache entry; the
		// new entry is then tied to the gateway object.
		DeviceInfoCache.DeviceBean cache = DeviceInfoCache.getInstance().add(
				this.getDeviceConfigInfo());
		cache.setGateway((ModemGateway) this.getGateway());
		return true;
	}

	/**
	 * Casts the gateway to IPModemGateway and talks to the modem, so it needs a gateway set by a
	 * successful create().
	 */
	public SerialModemBean getInfo() throws Exception {
		SerialModemBean bean = new SerialModemBean();
		PropertiesConfiguration prop = this.getProperties();
		String id = this.getGatewayId() + ".";
		bean.setPort(prop.getString(id + "ip") + ":"
				+ prop.getString(id + "port"));
		bean.setModemFlag("IpModem");
		bean.setIpAddress(prop.getString(id + "ip"));
		bean.setIpPort(Integer.parseInt(prop.getString(id + "port")));
		bean.setGatewayID(this.getGatewayId());
		IPModemGateway gw = (IPModemGateway) this.getGateway();

		// A numeric baudrate key is required here as well, or parseInt throws.
		bean.setBaudrate(Integer.parseInt(prop.getString(id + "baudrate")));
		bean.setManufacturer(prop.getString(id + "manufacturer"));
		bean.setModel(prop.getString(id + "model"));
		bean.setInit_string(prop.getString(id + "init_string"));
		// The stored text is upper-cased into the enum name, so "pdu" becomes PDU; valueOf throws
		// IllegalArgumentException for anything else.
		bean.setProtocol(AGatewayHelper.Protocols.valueOf(prop.getString(id + "protocol").toUpperCase()));
		bean.setPin(prop.getString(id + "pin"));
		bean.setInbound(prop.getString(id + "inbound"));
		bean.setOutbound(prop.getString(id + "outbound"));
		bean.setSmsc_number(prop.getString(id + "smsc_number"));
		bean.setAuthorizePort(bean.getPort());

		// Holding the driver's command lock keeps the signal query and the AT+CCID write and read
		// together, so other code locking the same object cannot slip a command between them.
		synchronized (gw.getDriver().getSYNCCommander()) {
			String signalLevel = gw.getAtHandler().getSignalLevel();
			// A reply containing ERROR is shown as a fixed no-signal text instead of a level.
			if (signalLevel.indexOf("ERROR") >= 0) {
				bean.setCsq("无信号");
			} else {
				// The OK trailer is removed and the text after the first colon kept: "+CSQ:
				// 18,99\r\n\r\nOK\r\n" becomes "+CSQ: 18,99", and the second token trimmed is
				// "18,99".
				signalLevel = signalLevel.replaceAll("\\s+OK\\s+", "");
				StringTokenizer st = new StringTokenizer(signalLevel, ":");
				// Skip over command name
				st.nextToken();
				bean.setCsq(st.nextToken().trim());
			}

			// 读卡号
			ATHandler aths = (ATHandler) gw.getAtHandler();
			// The card number is read by writing the raw command and reading the reply directly;
			// there is no ERROR check here, so a reply without a colon makes the second nextToken
			// throw NoSuchElementException.
			String cmd = "AT+CCID\r";
			aths.getModemDriver().write(cmd);
			signalLevel = aths.getModemDriver().getResponse();
			signalLevel = signalLevel.replaceAll("\\s+OK\\s+", "");
			StringTokenizer st = new StringTokenizer(signalLevel, ":");
			st.nextToken();
			bean.setCcid(st.nextToken().trim());

			// The AT flag reports whether the handler's isAlive check passes, as "OK" or "NO".
			if (aths.isAlive()) {
				bean.setAtFlag("OK");
			} else {
				bean.setAtFlag("NO");
			}
		}
		return bean;
	}

	/**
	 * Reads configuration only, with no modem I/O, and create() passes this bean to the cache.
	 */
	@Override
	public SerialModemBean getDeviceConfigInfo() {
		SerialModemBean bean = new SerialModemBean();
		PropertiesConfiguration prop = this.getProperties();
		String id = this.getGatewayId() + ".";
		bean.setPort(prop.getString(id + "ip") + ":"
				+ prop.getString(id + "port"));
		bean.setIpAddress(prop.getString(id + "ip"));
		bean.setIpPort(Integer.parseInt(prop.getString(id + "port")));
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
		bean.setModemFlag("IpModem");
		// The authorize port is the same "ip:port" string as the port.
		bean.setAuthorizePort(bean.getPort());
		return bean;
	}

}
