/*
 * Outbound message that carries a byte payload with empty text and is pinned to ENC8BIT.
 */
package cn.alvarex;

/**
 * 8位编码（二进制）的出站短信。
 */
public class OutboundBinaryMessage extends OutboundMessage {

	private static final long serialVersionUID = 1L;

	private byte[] dataBytes;

	public OutboundBinaryMessage(String recipient, byte[] data) {
		super(recipient, "");
		this.dataBytes = data;
		setEncodingForOthers(MessageEncodings.ENC8BIT);
	}

	/**
	 * 二进制短信总是8位编码。
	 */
	@Override
	public void setEncoding(MessageEncodings encoding) {
		// The OutboundMessage constructor calls setEncoding, so this override runs there too; the
		// argument is always ignored.
		setEncodingForOthers(MessageEncodings.ENC8BIT);
	}

	public byte[] getDataBytes() {
		return dataBytes;
	}
}
