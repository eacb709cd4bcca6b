/*
 * Holds a LoRa serial modem's settings: address, channel, wireless rate, serial frame mode, a Head
 * option and the number of replies still allowed. The constructor sets defaults for these on top
 * of those ModemBean has already applied.
 */
package cn.alvarex.otherModem.bean;

/**
 *LORA modem实体类
 */
public class LoraBean extends ModemBean{
	private String address;
	private String channel;
	private double rate; //无线速率
	private Head head;
	private String serialportMode; // 串口模型
	private int messageLeftNum; //回复该设备的还能回复几次
	
	/**
	 * ModemBean's constructor has already set port, serial number, status and gateway to these
	 * same values. This one also fixes the device type and starts messageLeftNum at 0.
	 */
	public LoraBean () {
		this.address = "0000"; //模块地址
		this.channel = "17";//信道
		this.rate = 2.4;   //无线速率
		this.serialportMode = "8N1"; // 串口模型
		this.head = Head.SAVE;
		this.setPortID("");
		this.setSerialNumber("");
		this.setUsingStatus("0");
		this.messageLeftNum = 0;
		this.setGatewayID("");
		this.setDeviceType("E32-433T30S");
	}
	
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getChannel() {
		return channel;
	}
	public void setChannel(String channel) {
		this.channel = channel;
	}
	public double getRate() {
		return rate;
	}
	public void setRate(double rate) {
		this.rate = rate;
	}
	public Head getHead() {
		return head;
	}
	public void setHead(Head head) {
		this.head = head;
	}
	public String getSerialportMode() {
		return serialportMode;
	}
	public void setSerialportMode(String serialportMode) {
		this.serialportMode = serialportMode;
	}
	public int getMessageLeftNum() {
		return messageLeftNum;
	}
	public void setMessageLeftNum(int messageLeftNum) {
		this.messageLeftNum = messageLeftNum;
	}
	
	/**
	 * Each constant pairs an int code with a description; new beans start with SAVE.
	 */
	enum Head {
		SAVE(0xC0,"掉电保存"),
		ABANDON(0xC2,"掉电不保存");
		
		private Head(int value, String desc){
			this.value = value;
			this.desc = desc;
		}
		
		private  int value;
		
		private String desc;
		
		
		public int getValue() {
			return value;
		}

		/**
		 * These setters change the enum constant itself, which is shared. A new value is therefore
		 * seen by every LoraBean that refers to that constant.
		 */
		public void setValue(int value) {
			this.value = value;
		}

		public String getDesc() {
			return desc;
		}
		
		public void setDesc(String desc) {
			this.desc = desc;
		}

		private static final Head[] HEADS= {SAVE,ABANDON};
	}
	
}
