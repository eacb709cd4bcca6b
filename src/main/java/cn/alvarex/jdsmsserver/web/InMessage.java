/*
 * Bean for one received message as shown on the console: id, text, gateway, message and receive
 * dates, sender, display name and type. The dates are held as strings, so no parsing happens here.
 * name starts as "", not null, so a page prints a blank when no contact name is set.
 */
package cn.alvarex.jdsmsserver.web;

/**
 * 接收短信 (sms_in 表的一行), name 取自通讯录
 */
public class InMessage {

	private long id;
	private String content;
	private String gateway_id;
	private String msgDate;
	private String recvDate;
	private String name = "";
	private String originator;
	private char type;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getGateway_id() {
		return gateway_id;
	}

	public void setGateway_id(String gateway_id) {
		this.gateway_id = gateway_id;
	}

	public String getMsgDate() {
		return msgDate;
	}

	public void setMsgDate(String msgDate) {
		this.msgDate = msgDate;
	}

	public String getRecvDate() {
		return recvDate;
	}

	public void setRecvDate(String recvDate) {
		this.recvDate = recvDate;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOriginator() {
		return originator;
	}

	public void setOriginator(String originator) {
		this.originator = originator;
	}

	public void setType(char type) {
		this.type = type;
	}
}
