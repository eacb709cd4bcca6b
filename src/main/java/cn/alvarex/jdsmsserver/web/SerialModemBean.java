/*
 * Stores what detection and configuration know about one modem port, as values shown on pages and
 * written back as settings. The defaults mark a newly found device as enabled in both directions,
 * in PDU mode and STOPPED, with no AT answer recorded yet. ModemGateway.judgeAuthorize later finds
 * the bean in DeviceInfoCache, by device name or device:port for TCP modems, and fills in
 * serialnum and validate.
 */
package cn.alvarex.jdsmsserver.web;

import cn.alvarex.helper.AGatewayHelper;

/**
 * 一个 Modem 端口的检测/配置信息 (串口名, IpModem 时为 ip:port); 字段名即 device.xxx 参数名。
 * atFlag 为检测时 AT 指令的回应 ("OK" 为有回应), 未得到回应时为空串;
 * inbound/outbound 为 yes/no, 新检测到的设备默认收发都开启
 */
public class SerialModemBean {

	private String port;
	private String gatewayID;
	private String manufacturer;
	private String model;
	private String pin;
	private String inbound = "yes";
	private String outbound = "yes";
	private String smsc_number;
	private String init_string;
	private String ipAddress;
	private String modemFlag;
	private String atFlag = "";
	private String ccid;
	private String csq;
	private String serialnum;
	/**
	 * baudrate and ipPort stay 0 until set; which one applies depends on whether the port is a
	 * serial name or ip:port.
	 */
	private int baudrate;
	private int ipPort;
	private String authorizePort;
	private boolean validate;
	/**
	 * Alert settings for this port; null until setAlert is called.
	 */
	private AlertInfo alert;
	/**
	 * PDU unless configuration switches it; status starts STOPPED until something sets it.
	 */
	private AGatewayHelper.Protocols protocol = AGatewayHelper.Protocols.PDU;
	private AGatewayHelper.GatewayStatuses status = AGatewayHelper.GatewayStatuses.STOPPED;

	/**
	 * Leaves every field at its default above.
	 */
	public SerialModemBean() {
	}

	public SerialModemBean(String port, String gatewayID) {
		this.port = port;
		this.gatewayID = gatewayID;
	}

	/**
	 * Joins gateway id and port as id(port), e.g. gatewayID "modem1" and port "COM3" give
	 * "modem1(COM3)"; a null id becomes an empty prefix, giving "(COM3)".
	 */
	public String getDescription() {
		return (gatewayID == null ? "" : gatewayID) + "(" + port + ")";
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getGatewayID() {
		return gatewayID;
	}

	public void setGatewayID(String gatewayID) {
		this.gatewayID = gatewayID;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getPin() {
		return pin;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	public String getInbound() {
		return inbound;
	}

	public void setInbound(String inbound) {
		this.inbound = inbound;
	}

	public String getOutbound() {
		return outbound;
	}

	public void setOutbound(String outbound) {
		this.outbound = outbound;
	}

	public String getSmsc_number() {
		return smsc_number;
	}

	public void setSmsc_number(String smsc_number) {
		this.smsc_number = smsc_number;
	}

	public String getInit_string() {
		return init_string;
	}

	public void setInit_string(String init_string) {
		this.init_string = init_string;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getModemFlag() {
		return modemFlag;
	}

	public void setModemFlag(String modemFlag) {
		this.modemFlag = modemFlag;
	}

	public String getAtFlag() {
		return atFlag;
	}

	public void setAtFlag(String atFlag) {
		this.atFlag = atFlag;
	}

	public String getCcid() {
		return ccid;
	}

	public void setCcid(String ccid) {
		this.ccid = ccid;
	}

	public String getCsq() {
		return csq;
	}

	public void setCsq(String csq) {
		this.csq = csq;
	}

	public String getSerialnum() {
		return serialnum;
	}

	public void setSerialnum(String serialnum) {
		this.serialnum = serialnum;
	}

	public int getBaudrate() {
		return baudrate;
	}

	public void setBaudrate(int baudrate) {
		this.baudrate = baudrate;
	}

	public int getIpPort() {
		return ipPort;
	}

	public void setIpPort(int ipPort) {
		this.ipPort = ipPort;
	}

	public void setAuthorizePort(String authorizePort) {
		this.authorizePort = authorizePort;
	}

	public boolean isValidate() {
		return validate;
	}

	public void setValidate(boolean validate) {
		this.validate = validate;
	}

	public AlertInfo getAlert() {
		return alert;
	}

	public void setAlert(AlertInfo alert) {
		this.alert = alert;
	}

	public AGatewayHelper.Protocols getProtocol() {
		return protocol;
	}

	public void setProtocol(AGatewayHelper.Protocols protocol) {
		this.protocol = protocol;
	}

	public AGatewayHelper.GatewayStatuses getStatus() {
		return status;
	}

	public void setStatus(AGatewayHelper.GatewayStatuses status) {
		this.status = status;
	}
}
