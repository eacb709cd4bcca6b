/*
 * Base state for a serial modem: baud rate, port, serial number, device type, gateway link, and
 * flags for validity, AT command mode and send idleness. Subclasses apply their own defaults after
 * this constructor has run. The in-use status and the send-idle flag are read and written under
 * the bean's monitor, and the send-idle accessors log every read and change. Equality and hashing
 * use only port, gateway ID and device type, so beans that differ in any other field count as the
 * same modem.
 */
package cn.alvarex.otherModem.bean;

import cn.alvarex.helper.Logger;

import java.util.Objects;

public class ModemBean implements Cloneable{

    private int baudrate;
    private String usingStatus;
    private String portID;
    private String serialNumber;
    private String deviceType;
    private String gatewayID;
    private boolean validate;
    private boolean AT;
    private boolean sendIdle;
    
    /**
     * Logger.getInstance must be usable whenever any modem bean is built. setSendIdle runs after
     * setGatewayID, so its log line shows an empty gateway ID and an old value of false, the
     * field's default.
     */
    public ModemBean(){
      this.setAT(false);
      this.setBaudrate(9600);
      this.setPortID("");
      this.setSerialNumber("");
      this.setUsingStatus("0");
      this.setGatewayID("");
      this.setDeviceType("");
      this.setAT(false);
      this.setSendIdle(true);
    }

    /**
     * 获取串口波特率
     */
    public int getBaudrate(){
    	
        return baudrate;
    }

    /**
     * 设置串口波特率
     */
    public void setBaudrate(int baudrate){
        this.baudrate = baudrate;
    }

    /**
     *获取modem是否正在使用
     * @return usingStatus,当usingStatus="0"时，Modem空闲，等待被调用
     *                      当usingStatus=“1”时，Modem正在使用中
     */
    public synchronized String getUsingStatus(){
        return usingStatus;
    }

    /**
     * 设置modem是否正在使用中
     */
    public synchronized void setUsingStatus(String usingStatus){
        this.usingStatus = usingStatus;
    }
    
    /**
     *获取modem串口号
     * @return portID modem串口号
     */
    public String getPortID(){
    	
    	return portID;
    }
    
    /**
     *设置modem串口号
     * @param portID modem串口号
     */
    public void setPortID(String portID){
    	this.portID = portID;
    }
    
    /**
     *获取Modem的序列号
     * @return serialNumber 序列号
     */
    public String getSerialNumber(){
    	
    	return serialNumber;
    }
    
    /**
     *设置Modem的序列号
     * @param serialNumber 序列号
     */
    public void setSerialNumber(String serialNumber){
    	this.serialNumber = serialNumber;
    }
    
    /**
     *获取Modem关联的GatewayID
     * @return gatewayID
     */
    public String getGatewayID(){
    	return gatewayID;
    }
    
    /**
     *设置Modem的GatewayID
     */
    public void setGatewayID(String gatewayID){
    	this.gatewayID = gatewayID;
    }
    /**
     * 获取设备的可用状态
     * @return validate
     */
    public boolean isValidate() {
        return validate;
    }

    /**
     * 获取设备类型
     * @return deviceType
     */
    public String getDeviceType() {
        return deviceType;
    }

    /**
     * 设置设备类型
     */
    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    /**
     * 获取设备是否执行AT命令
     * @return AT
     */
    public boolean isAT() {
        return AT;
    }

    /**
     * 设置设备执行AT命令
     */
    public void setAT(boolean AT) {
        this.AT = AT;
    }
    
    /**
     * 设置设备的可用状态
     */
    public void setValidate(boolean validate) {
        this.validate = validate;
    }
    
    @Override
    public int hashCode() {
        // Adds the three field hashes to 31 * 17 = 527, with null counting as 0; if all three are
        // null the result is 527. The sum ignores which field holds which hash, and int overflow
        // wraps around.
        int result = 17;
        int portIDHash = (portID == null ?0:portID.hashCode());
        int gatewayIDHash = (gatewayID == null ?0:gatewayID.hashCode());
        int deviceTypeHash = (deviceType == null ?0:deviceType.hashCode());
        return 31 * result + portIDHash + gatewayIDHash + deviceTypeHash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        boolean result = false;
        // Only instanceof ModemBean is checked, so instances of different subclasses can be equal
        // when port, gateway ID and device type match; portID is compared through Objects.equals.
        if (obj instanceof ModemBean) {
            ModemBean inst = (ModemBean) obj;
            if (Objects.equals(this.portID, inst.portID) && this.gatewayID.equals(inst.gatewayID) && this.deviceType.equals(inst.deviceType)) {
                result = true;
            }
        }
        return result;
    }          

    /**
     * Object.clone makes a shallow field-by-field copy, which is allowed because the class
     * implements Cloneable. The copy refers to the same String objects as the original.
     */
    @Override
	public Object clone() throws CloneNotSupportedException {
		Object o = null;
		o = super.clone();
		return o;
	}
    
	/**
	 * Every read writes an info log line, so polling this flag in a loop produces one log entry
	 * per check.
	 */
	synchronized public boolean isSendIdle() {
		Logger.getInstance().logInfo("设备" + this.getGatewayID() + "是否空闲： " +sendIdle, null, null);
		return sendIdle;
	}

	/**
	 * Logs old ==> new before assigning. Both accessors hold the same lock, so no other thread can
	 * change the flag between the log line and the write.
	 */
	synchronized public void setSendIdle(boolean sendIdle) {
		Logger.getInstance().logInfo("设备" + this.getGatewayID() + "空闲状态变化： " +this.sendIdle + "==>"+sendIdle, null, null);
		this.sendIdle = sendIdle;
	}
}
