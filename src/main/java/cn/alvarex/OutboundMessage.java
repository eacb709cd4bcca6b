/*
 * Outbound SMS plus delivery bookkeeping: recipient, sender, status and failure cause, dispatch
 * date, ports, priority, retry count, and the phone number and port in use. Service sets the
 * status, failure cause, gateway id and dispatch date after each send attempt. Text messages get a
 * 7-bit or UCS2 encoding chosen from their text, while setEncodingForOthers bypasses that choice.
 */
package cn.alvarex;

import java.util.Date;

import cn.ajwcc.pduUtils.gsm3040.PduUtils;

/**
 * 出站短信。新建的短信为UNSENT、NO_ERROR，日期为当前时间。
 */
public class OutboundMessage extends Message {

	private static final long serialVersionUID = 1L;

	public enum MessageStatuses {
		UNSENT, SENT, FAILED
	}

	public enum FailureCauses {
		NO_ERROR, NO_ROUTE, GATEWAY_FAILURE
	}

	private String recipient = "";
	private Date dispatchDate;
	private MessageStatuses messageStatus = MessageStatuses.UNSENT;
	/**
	 * Service resets this to NO_ERROR before each gateway send and sets NO_ROUTE or
	 * GATEWAY_FAILURE when the send fails.
	 */
	private FailureCauses failureCause = FailureCauses.NO_ERROR;
	private boolean flashSms;
	private String from = "";
	private int priority;
	private String refNo = "";
	private boolean statusReport;
	/**
	 * -1 on both ports means no port is set; OutboundWapSIMessage sets 9200 and 2948.
	 */
	private int srcPort = -1;
	private int dstPort = -1;
	/**
	 * A separate int id; the constructor starts it at the cast of getMessageId, which keeps only
	 * the low 32 bits.
	 */
	private int messageID;
	private boolean sendFlag;
	private long handleTime;
	private int tryTimes;
	private String usingPhoneNo = "";
	private String usingPortID = "";

	public OutboundMessage(String recipient, String text) {
		// super stores the text first, because the setEncoding call below reads it to pick the
		// encoding.
		super(MessageTypes.OUTBOUND, new Date(), text);
		this.recipient = recipient;
		this.messageID = (int) getMessageId();
		// This is a virtual call, so a subclass override of setEncoding runs here before the
		// subclass's own fields are assigned.
		setEncoding(MessageEncodings.ENC7BIT);
	}

	/**
	 * 文本短信只能用7位或UCS2编码：7位字符表容纳不下的文本改用UCS2，8位和自动按文本选择。
	 */
	@Override
	public void setEncoding(MessageEncodings encoding) {
		// Text made only of GSM alphabet characters gives ENC7BIT; text containing a Chinese
		// character gives ENCUCS2. UCS2, SC and USC pass through unchanged. The choice uses the
		// text at the time of the call, and setText does not redo it.
		if (encoding == MessageEncodings.ENC7BIT || encoding == MessageEncodings.ENC8BIT
				|| encoding == MessageEncodings.ENCAUTO)
			encoding = PduUtils.isGsm7bit(getText()) ? MessageEncodings.ENC7BIT : MessageEncodings.ENCUCS2;
		super.setEncoding(encoding);
	}

	/**
	 * LoRa、NB-IoT、北斗等通道使用，不做检查直接设定编码。
	 */
	public void setEncodingForOthers(MessageEncodings encoding) {
		// Writes the field directly, so even ENC8BIT or ENCAUTO is kept as given.
		super.setEncoding(encoding);
	}

	public String getRecipient() {
		return recipient;
	}

	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	public Date getDispatchDate() {
		return dispatchDate;
	}

	public void setDispatchDate(Date dispatchDate) {
		this.dispatchDate = dispatchDate;
	}

	public MessageStatuses getMessageStatus() {
		return messageStatus;
	}

	public void setMessageStatus(MessageStatuses messageStatus) {
		this.messageStatus = messageStatus;
	}

	public FailureCauses getFailureCause() {
		return failureCause;
	}

	public void setFailureCause(FailureCauses failureCause) {
		this.failureCause = failureCause;
	}

	public boolean getFlashSms() {
		return flashSms;
	}

	public void setFlashSms(boolean flashSms) {
		this.flashSms = flashSms;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public String getRefNo() {
		return refNo;
	}

	public void setRefNo(String refNo) {
		this.refNo = refNo;
	}

	public boolean getStatusReport() {
		return statusReport;
	}

	public void setStatusReport(boolean statusReport) {
		this.statusReport = statusReport;
	}

	public int getSrcPort() {
		return srcPort;
	}

	public void setSrcPort(int srcPort) {
		this.srcPort = srcPort;
	}

	public int getDstPort() {
		return dstPort;
	}

	public void setDstPort(int dstPort) {
		this.dstPort = dstPort;
	}

	/**
	 * 有效期（小时），-1表示不指定；没有代码设置有效期。
	 */
	public int getValidityPeriod() {
		return -1;
	}

	/**
	 * LoRa、NB-IoT、北斗设备使用的短信编号。
	 */
	public int getMessageID() {
		return messageID;
	}

	public void setMessageID(int messageID) {
		this.messageID = messageID;
	}

	/**
	 * 距离允许发送的剩余毫秒数，0表示立即发送；没有代码设置延时。
	 */
	public long getDeliveryDelay() {
		return 0;
	}

	public boolean getSendFlag() {
		return sendFlag;
	}

	public void setSendFlag(boolean sendFlag) {
		this.sendFlag = sendFlag;
	}

	public long getHandleTime() {
		return handleTime;
	}

	public void setHandleTime(long handleTime) {
		this.handleTime = handleTime;
	}

	public int getTryTimes() {
		return tryTimes;
	}

	public void addTryTimes(int times) {
		// Adds to the running count rather than replacing it; a negative argument lowers it.
		this.tryTimes += times;
	}

	public String getUsingPhoneNo() {
		return usingPhoneNo;
	}

	public void setUsingPhoneNo(String usingPhoneNo) {
		this.usingPhoneNo = usingPhoneNo;
	}

	public String getUsingPortID() {
		return usingPortID;
	}

	public void setUsingPortID(String usingPortID) {
		this.usingPortID = usingPortID;
	}

	@Override
	public String toString() {
		return super.toString() + " recipient:" + recipient + " status:" + messageStatus + " cause:" + failureCause
				+ " refNo:" + refNo;
	}
}
