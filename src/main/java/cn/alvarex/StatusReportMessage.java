/*
 * Status report built from an SMS-STATUS-REPORT PDU through InboundMessage's protected
 * constructor, so its originator stays null and the recipient is kept in its own field. The
 * TP-Status value becomes both a delivery status and the text.
 */
package cn.alvarex;

import cn.ajwcc.pduUtils.gsm3040.SmsStatusReportPdu;

import java.util.Date;

/**
 * 状态报告。
 */
public class StatusReportMessage extends InboundMessage {

	private static final long serialVersionUID = 1L;

	public enum DeliveryStatuses {
		UNKNOWN, SENT, PENDING, FAILED
	}

	private String recipient;
	private Date sent;
	private Date received;
	private String refNo;
	private DeliveryStatuses status;

	public StatusReportMessage(SmsStatusReportPdu pdu, int memIndex, String memLocation, String gatewayId) {
		super(MessageTypes.STATUSREPORT, pdu.getTimestamp(), "", memIndex, memLocation, gatewayId);
		this.recipient = pdu.getAddress();
		this.refNo = String.valueOf(pdu.getMessageReference());
		this.sent = pdu.getTimestamp();
		this.received = pdu.getDischargeTime();
		this.status = statusOf(pdu.getStatus());
		setText(statusText(pdu.getStatus()));
	}

	/**
	 * TP-Status (3GPP TS 23.040 9.2.3.15): 0x00-0x1F 已送达, 0x20-0x3F 仍在尝试, 其余为失败。
	 */
	static DeliveryStatuses statusOf(int st) {
		if (st < 0)
			return DeliveryStatuses.UNKNOWN;
		if (st <= 0x1F)
			return DeliveryStatuses.SENT;
		if (st <= 0x3F)
			return DeliveryStatuses.PENDING;
		// 0x40 to 0x7F is FAILED; values above 0x7F and negative values are UNKNOWN.
		if (st <= 0x7F)
			return DeliveryStatuses.FAILED;
		return DeliveryStatuses.UNKNOWN;
	}

	static String statusText(int st) {
		// For example, 0x45 gives "45 - FAILED", and a negative status prints as eight hex digits
		// of its two's complement.
		return String.format("%02X - %s", st, statusOf(st));
	}

	public String getRecipient() {
		return recipient;
	}

	public Date getSent() {
		return sent;
	}

	public Date getReceived() {
		return received;
	}

	public String getRefNo() {
		return refNo;
	}

	public DeliveryStatuses getStatus() {
		return status;
	}
}
