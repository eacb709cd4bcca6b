/*
 * Carries one outgoing message row between the data layer and the web pages; all state is plain
 * fields with accessors and no logic.
 */
package cn.alvarex.jdsmsserver.web;

/**
 * 发送短信 (sms_out 表的一行), name 取自通讯录
 */
public class OutMessage {

	/**
	 * The row key as a long; zero until set.
	 */
	private long id;
	private String content;
	private String createTime;
	private String gateway_id;
	/**
	 * Starts empty, so a message whose recipient has no address-book match shows a blank name
	 * rather than null; setName can still store null.
	 */
	private String name = "";
	private String recipient;
	private String userId;
	private String wap_url;
	/**
	 * Single-character codes; an unset status or type stays the char zero value.
	 */
	private char status;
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

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getGateway_id() {
		return gateway_id;
	}

	public void setGateway_id(String gateway_id) {
		this.gateway_id = gateway_id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRecipient() {
		return recipient;
	}

	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setWap_url(String wap_url) {
		this.wap_url = wap_url;
	}

	public char getStatus() {
		return status;
	}

	public void setStatus(char status) {
		this.status = status;
	}

	public char getType() {
		return type;
	}

	public void setType(char type) {
		this.type = type;
	}
}
