/*
 * Plain bean holding a device id, its IP as text, a port range from startPort to endPort, and the
 * port being probed. The setters store values unchecked, so nothing here keeps startPort at or
 * below endPort or checkingPort inside the range. The int fields start at 0.
 */
package cn.alvarex.jdsmsserver.web;

/**
 * 网络设备 (IP 模块及其端口范围), checkingPort 为正在检测的端口
 */
public class NetDeviceBean {

	private String id;
	private String deviceIp;
	private int startPort;
	private int endPort;
	private int checkingPort;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDeviceIp() {
		return deviceIp;
	}

	public void setDeviceIp(String deviceIp) {
		this.deviceIp = deviceIp;
	}

	public int getStartPort() {
		return startPort;
	}

	public void setStartPort(int startPort) {
		this.startPort = startPort;
	}

	public int getEndPort() {
		return endPort;
	}

	public void setEndPort(int endPort) {
		this.endPort = endPort;
	}

	public int getCheckingPort() {
		return checkingPort;
	}

	public void setCheckingPort(int checkingPort) {
		this.checkingPort = checkingPort;
	}
}
