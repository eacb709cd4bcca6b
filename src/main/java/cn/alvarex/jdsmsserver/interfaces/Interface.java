/*
 * Base class for the server's message interfaces. It stores the id, the shared configuration, the
 * server and the direction, and it prefixes every property lookup with the id. Subclasses override
 * start and stop and whichever receive or send hooks they need; the defaults only log or do
 * nothing. The direction decides isInbound and isOutbound, and INOUTBOUND counts as both.
 */
package cn.alvarex.jdsmsserver.interfaces;

import cn.alvarex.InboundMessage;
import cn.alvarex.OutboundMessage;
import cn.alvarex.Service;
import cn.alvarex.helper.Logger;
import cn.alvarex.jdsmsserver.JDSMSServer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * 接口基类。接口的配置项为 "&lt;id&gt;.&lt;key&gt;"；收发方法默认什么也不做。
 * T为消息缓存中的值类型（如数据库表的主键）。
 */
public abstract class Interface<T> {

	public enum InterfaceTypes {
		INBOUND, OUTBOUND, INOUTBOUND
	}

	private String id;
	private PropertiesConfiguration props;
	private JDSMSServer server;
	private InterfaceTypes type;
	private String description;
	// 多个轮询线程同时访问
	private Map<Object, T> messageCache;

	public Interface(String id, PropertiesConfiguration props, JDSMSServer server, InterfaceTypes type) {
		this.id = id;
		this.props = props;
		this.server = server;
		this.type = type;
		// The description starts as an empty string, not null, so it can be displayed without a
		// null check.
		this.description = "";
		// The synchronized wrapper makes each single get or put atomic. Iterating over the map
		// still needs a lock on the map itself.
		this.messageCache = Collections.synchronizedMap(new HashMap<Object, T>());
	}

	public String getId() {
		return id;
	}

	public InterfaceTypes getType() {
		return type;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isInbound() {
		return type == InterfaceTypes.INBOUND || type == InterfaceTypes.INOUTBOUND;
	}

	public boolean isOutbound() {
		return type == InterfaceTypes.OUTBOUND || type == InterfaceTypes.INOUTBOUND;
	}

	public JDSMSServer getServer() {
		return server;
	}

	public Service getService() {
		// The service is not stored per interface; every call returns the Service singleton.
		return Service.getInstance();
	}

	/**
	 * 读取 "&lt;id&gt;.&lt;key&gt;"，没有时返回null。
	 */
	public String getProperty(String key) {
		return props.getString(id + "." + key);
	}

	public String getProperty(String key, String defaultValue) {
		// The default applies only when the id-prefixed key is absent.
		return props.getString(id + "." + key, defaultValue);
	}

	/**
	 * 短信编号（Message.getMessageId）到接口自己记录的映射。
	 */
	public Map<Object, T> getMessageCache() {
		return messageCache;
	}

	public void start() throws Exception {
		Logger.getInstance().logInfo("接口 " + id + " 已启动。", null, null);
	}

	public void stop() throws Exception {
		Logger.getInstance().logInfo("接口 " + id + " 已停止。", null, null);
	}

	public void messagesReceived(Collection<InboundMessage> msgList) throws Exception {
	}

	public void LoRaMessagesReceived(Collection<InboundMessage> msgList) throws Exception {
	}

	public void BDMessagesReceived(Collection<InboundMessage> msgList) throws Exception {
	}

	public void pushMessages(Collection<InboundMessage> msgList) throws Exception {
	}

	public void callReceived(String gatewayId, String callerId) throws Exception {
	}

	public Collection<OutboundMessage> getMessagesToSend() throws Exception {
		// Each call returns a new empty list, so an interface that does not override this sends
		// nothing.
		return new ArrayList<OutboundMessage>();
	}

	/**
	 * 待发送条数，-1表示不支持。
	 */
	public int getPendingMessagesToSend() throws Exception {
		return -1;
	}

	public void markMessage(OutboundMessage msg) throws Exception {
	}
}
