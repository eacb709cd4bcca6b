/*
 * Fields shared by every message kind: a process-wide numeric id, type, date, encoding, gateway id
 * and text. The constructor writes the encoding directly rather than through setEncoding, so
 * subclass overrides run only when they call it themselves. Text is never null, and gatewayId
 * starts empty.
 */
package cn.alvarex;

import java.io.Serializable;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 短信基类：入站、出站、状态报告共用的字段。
 */
public abstract class Message implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum MessageEncodings {
		ENC7BIT, ENC8BIT, ENCUCS2, SC, USC, ENCAUTO
	}

	public enum MessageTypes {
		INBOUND, OUTBOUND, STATUSREPORT, WAPSI
	}

	/**
	 * Static, so it is not serialized; ids start at 1 in each process, and incrementAndGet keeps
	 * them unique across threads.
	 */
	private static final AtomicLong messageIdSeed = new AtomicLong(0);

	private long messageId;
	private MessageTypes type;
	private Date date;
	private MessageEncodings encoding;
	private String gatewayId;
	private String text;

	public Message(MessageTypes type, Date date, String text) {
		this.messageId = messageIdSeed.incrementAndGet();
		this.type = type;
		this.date = date;
		// null text becomes empty, so toString and the encoding check in OutboundMessage never see
		// null.
		this.text = (text == null ? "" : text);
		this.encoding = MessageEncodings.ENC7BIT;
		this.gatewayId = "";
	}

	/**
	 * 进程内唯一的编号，各接口的消息缓存以此为键。
	 */
	public long getMessageId() {
		return messageId;
	}

	/**
	 * 与getMessageId同一个键，HttpPush按它清理缓存。
	 */
	public long getId() {
		return getMessageId();
	}

	public MessageTypes getType() {
		return type;
	}

	protected void setType(MessageTypes type) {
		this.type = type;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public MessageEncodings getEncoding() {
		return encoding;
	}

	public void setEncoding(MessageEncodings encoding) {
		this.encoding = encoding;
	}

	public String getGatewayId() {
		return gatewayId;
	}

	public void setGatewayId(String gatewayId) {
		this.gatewayId = gatewayId;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = (text == null ? "" : text);
	}

	@Override
	public String toString() {
		return "[" + type + "] id:" + messageId + " gateway:" + gatewayId + " encoding:" + encoding + " date:" + date
				+ " text:" + text;
	}
}
