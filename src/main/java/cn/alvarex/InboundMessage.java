/*
 * Holds a received SMS, built from fields, from a bare id, or from a decoded SMS-DELIVER PDU
 * together with its place in modem storage. The PDU constructor takes the originator, timestamp
 * and text from the PDU, derives the encoding from its data coding scheme, keeps the user data as
 * upper-case hex and copies the multipart reference, total and sequence numbers. Subclasses use
 * the protected constructor to set a different message type.
 */
package cn.alvarex;

import java.util.Date;

import cn.ajwcc.pduUtils.gsm3040.PduUtils;
import cn.ajwcc.pduUtils.gsm3040.SmsDeliveryPdu;
import cn.alvarex.otherModem.common.Utils;

/**
 * 入站短信。
 */
public class InboundMessage extends Message {

	private static final long serialVersionUID = 1L;

	public enum MessageClasses {
		ALL, READ, UNREAD
	}

	private String originator;
	private String messageID;
	/**
	 * -1 means the message did not come from modem storage; only the PDU and protected
	 * constructors set it.
	 */
	private int memIndex = -1;
	private String memLocation = "";
	private String mpMemIndex = "";
	private String pduUserData = "";
	private int pushMsgId;
	private boolean error;
	private boolean tmpDeleteFlag;
	private boolean cdmaFlag;
	/**
	 * These three stay 0 unless the PDU is part of a concatenated message.
	 */
	private int mpRefNo;
	private int mpMaxNo;
	private int mpSeqNo;

	public InboundMessage(Date date, String originator, String text, String gatewayId) {
		super(MessageTypes.INBOUND, date, text);
		this.originator = originator;
		setGatewayId(gatewayId);
	}

	/**
	 * Originator stays null and gatewayId stays empty, so Service.deleteMessage finds no gateway
	 * for it unless one has an empty id.
	 */
	public InboundMessage(String messageID) {
		super(MessageTypes.INBOUND, new Date(), "");
		this.messageID = messageID;
	}

	/**
	 * 由调制解调器读出的SMS-DELIVER构造。
	 */
	public InboundMessage(SmsDeliveryPdu pdu, int memIndex, String memLocation, String gatewayId) {
		super(MessageTypes.INBOUND, pdu.getTimestamp(), pdu.getDecodedText());
		this.originator = pdu.getAddress();
		this.memIndex = memIndex;
		this.memLocation = memLocation;
		setGatewayId(gatewayId);
		setEncoding(encodingOf(pdu.getDataCodingScheme()));
		// Without user data, pduUserData keeps its empty default.
		if (pdu.getUserDataAsBytes() != null)
			this.pduUserData = Utils.byteArr2HexStr(pdu.getUserDataAsBytes()).toUpperCase();
		if (pdu.isConcatMessage()) {
			this.mpRefNo = pdu.getMpRefNo();
			this.mpMaxNo = pdu.getMpMaxNo();
			this.mpSeqNo = pdu.getMpSeqNo();
		}
	}

	protected InboundMessage(MessageTypes type, Date date, String text, int memIndex, String memLocation,
			String gatewayId) {
		super(type, date, text);
		this.memIndex = memIndex;
		this.memLocation = memLocation;
		setGatewayId(gatewayId);
	}

	static MessageEncodings encodingOf(int dcs) {
		// Only the two bits selected by 0x0C decide; all other dcs bits are ignored, and a value
		// matching neither constant yields ENC7BIT.
		switch (dcs & 0x0C) {
		case PduUtils.DCS_ENCODING_8BIT:
			return MessageEncodings.ENC8BIT;
		case PduUtils.DCS_ENCODING_UCS2:
			return MessageEncodings.ENCUCS2;
		default:
			return MessageEncodings.ENC7BIT;
		}
	}

	public String getOriginator() {
		return originator;
	}

	public void setOriginator(String originator) {
		this.originator = originator;
	}

	public String getMessageID() {
		return messageID;
	}

	public void setMessageID(String messageID) {
		this.messageID = messageID;
	}

	public int getMemIndex() {
		return memIndex;
	}

	public void setMemIndex(int memIndex) {
		this.memIndex = memIndex;
	}

	public String getMemLocation() {
		return memLocation;
	}

	/**
	 * 长短信各分段在存储器中的序号，逗号分隔。
	 */
	public String getMpMemIndex() {
		return mpMemIndex;
	}

	public void setMpMemIndex(String mpMemIndex) {
		// null becomes empty, so toString can call length without a null check.
		this.mpMemIndex = (mpMemIndex == null ? "" : mpMemIndex);
	}

	/**
	 * 用户数据的十六进制串（不含UDH）。
	 */
	public String getPduUserData() {
		return pduUserData;
	}

	public int getPushMsgId() {
		return pushMsgId;
	}

	public void setPushMsgId(int pushMsgId) {
		this.pushMsgId = pushMsgId;
	}

	/**
	 * 没有代码设置存储标记，总是false。
	 */
	public boolean getStoreFlag() {
		return false;
	}

	public boolean isError() {
		return error;
	}

	public void setError(boolean error) {
		this.error = error;
	}

	public boolean isTmpDeleteFlag() {
		return tmpDeleteFlag;
	}

	public void setTmpDeleteFlag(boolean tmpDeleteFlag) {
		this.tmpDeleteFlag = tmpDeleteFlag;
	}

	public boolean isCdmaFlag() {
		return cdmaFlag;
	}

	public void setCdmaFlag(boolean cdmaFlag) {
		this.cdmaFlag = cdmaFlag;
	}

	public int getMpRefNo() {
		return mpRefNo;
	}

	public int getMpMaxNo() {
		return mpMaxNo;
	}

	public int getMpSeqNo() {
		return mpSeqNo;
	}

	@Override
	public String toString() {
		// Location and index are printed with no separator between them; mpMemIndex appears only
		// when it is non-empty.
		return super.toString() + " originator:" + originator + " memIndex:" + memLocation + memIndex
				+ (mpMemIndex.length() > 0 ? " mpMemIndex:" + mpMemIndex : "");
	}
}
