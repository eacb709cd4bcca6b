/*
 * Inbound message that keeps the raw user-data bytes beside the parent's decoded fields, with the
 * encoding forced to 8-bit.
 */
package cn.alvarex;

import cn.ajwcc.pduUtils.gsm3040.SmsDeliveryPdu;

/**
 * 8位编码（二进制）的入站短信。
 */
public class InboundBinaryMessage extends InboundMessage {

	private static final long serialVersionUID = 1L;

	private byte[] dataBytes;

	public InboundBinaryMessage(SmsDeliveryPdu pdu, int memIndex, String memLocation, String gatewayId) {
		super(pdu, memIndex, memLocation, gatewayId);
		this.dataBytes = pdu.getUserDataAsBytes();
		// Replaces the encoding the parent derived from the DCS.
		setEncoding(MessageEncodings.ENC8BIT);
	}

	public byte[] getDataBytes() {
		return dataBytes;
	}

	public void setDataBytes(byte[] dataBytes) {
		this.dataBytes = dataBytes;
	}
}
