/*
 * Holds the live state of one phone device as reported by the phone client and shown in the device
 * list: identity, battery and charging readings, and status flags kept as "0"/"1" strings. The
 * flags start at "0", so a new device appears neither connected nor in use until they are set. It
 * has no logic; callers decide when flags change.
 */
package cn.alvarex.jdsmsserver.web;

/**
 * 手机设备 (Android 客户端); connectStatus/usingStatus 为 1 即连接/使用中, left -1 为尚未计算
 */
public class SerialPhoneBean {

	private String phoneNo;
	private String phoneImei;
	private String battery;
	private String chargingStatus;
	private String deviceInfo;
	private String usingStatus = "0";
	private String phoneID;
	private String connectStatus = "0";
	private String showFlag = "0";
	/**
	 * Has no default, unlike usingStatus, so it reads null until setRealUsingStatus runs; it is
	 * read through getRealUsingtStatus.
	 */
	private String realUsingStatus;
	/**
	 * Timestamp as a long; 0 until first set.
	 */
	private long lastShowTime;
	/**
	 * -1 lets callers tell "not calculated" apart from a real count of zero.
	 */
	private int left = -1;
	private int requestInterval;
	private boolean chargingStatusChanged;
	private boolean powerChanged;

	public String getRealUsingtStatus() {
		return realUsingStatus;
	}

	public String getPhoneNo() {
		return phoneNo;
	}

	public void setPhoneNo(String phoneNo) {
		this.phoneNo = phoneNo;
	}

	public String getPhoneImei() {
		return phoneImei;
	}

	public void setPhoneImei(String phoneImei) {
		this.phoneImei = phoneImei;
	}

	public String getBattery() {
		return battery;
	}

	public void setBattery(String battery) {
		this.battery = battery;
	}

	public String getChargingStatus() {
		return chargingStatus;
	}

	public void setChargingStatus(String chargingStatus) {
		this.chargingStatus = chargingStatus;
	}

	public String getDeviceInfo() {
		return deviceInfo;
	}

	public void setDeviceInfo(String deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	public String getUsingStatus() {
		return usingStatus;
	}

	public void setUsingStatus(String usingStatus) {
		this.usingStatus = usingStatus;
	}

	public String getPhoneID() {
		return phoneID;
	}

	public void setPhoneID(String phoneID) {
		this.phoneID = phoneID;
	}

	public String getConnectStatus() {
		return connectStatus;
	}

	public void setConnectStatus(String connectStatus) {
		this.connectStatus = connectStatus;
	}

	public String getShowFlag() {
		return showFlag;
	}

	public void setShowFlag(String showFlag) {
		this.showFlag = showFlag;
	}

	public void setRealUsingStatus(String realUsingStatus) {
		this.realUsingStatus = realUsingStatus;
	}

	public long getLastShowTime() {
		return lastShowTime;
	}

	public void setLastShowTime(long lastShowTime) {
		this.lastShowTime = lastShowTime;
	}

	public int getLeft() {
		return left;
	}

	public void setLeft(int left) {
		this.left = left;
	}

	public int getRequestInterval() {
		return requestInterval;
	}

	public void setRequestInterval(int requestInterval) {
		this.requestInterval = requestInterval;
	}

	public void setChargingStatusChanged(boolean chargingStatusChanged) {
		this.chargingStatusChanged = chargingStatusChanged;
	}

	public void setPowerChanged(boolean powerChanged) {
		this.powerChanged = powerChanged;
	}
}
