/*
 * Base state for a gateway that Service drives: an id, a status, inbound and outbound flags, a
 * protocol and three counters. Service calls startGateway and stopGateway, reads only from
 * gateways that are inbound and STARTED, and sends through the one its router and load balancer
 * choose. Every status change made through setStatus is reported to the Service singleton, which
 * logs it. The base read, delete and send methods do nothing, and subclasses override the ones
 * their device supports.
 */
package cn.alvarex;

import java.io.IOException;
import java.util.Collection;

import cn.alvarex.helper.AGatewayHelper;

/**
 * 网关基类：状态、收发方向、协议和计数器。收发由子类实现。
 */
public abstract class AGateway {

	private String gatewayId;
	/**
	 * volatile because other threads read it without locking; the counters below use synchronized
	 * methods instead.
	 */
	private volatile AGatewayHelper.GatewayStatuses status;
	private boolean inbound;
	private boolean outbound;
	private AGatewayHelper.Protocols protocol;
	private int inboundMessageCount;
	private int outboundMessageCount;
	private int restartCount;

	public AGateway(String gatewayId) {
		this.gatewayId = gatewayId;
		// 构造时不经过setStatus：子类的setStatus会用到尚未赋值的字段。
		this.status = AGatewayHelper.GatewayStatuses.STOPPED;
		this.inbound = false;
		this.outbound = false;
		this.protocol = AGatewayHelper.Protocols.PDU;
	}

	public String getGatewayId() {
		return gatewayId;
	}

	/**
	 * 控制台修改设备配置后更新网关编号。
	 */
	public void setGatewayId(String gatewayId) {
		this.gatewayId = gatewayId;
	}

	public AGatewayHelper.GatewayStatuses getStatus() {
		return status;
	}

	/**
	 * 状态有变化时通过Service发出网关状态通知。
	 */
	public void setStatus(AGatewayHelper.GatewayStatuses status) {
		AGatewayHelper.GatewayStatuses oldStatus = this.status;
		this.status = status;
		// Enum identity comparison, so setting the same status again sends no notification;
		// Service.getInstance creates the singleton if none exists yet.
		if (oldStatus != status)
			Service.getInstance().notifyGatewayStatus(this, oldStatus, status);
	}

	public boolean isInbound() {
		return inbound;
	}

	public void setInbound(boolean inbound) {
		this.inbound = inbound;
	}

	public boolean isOutbound() {
		return outbound;
	}

	public void setOutbound(boolean outbound) {
		this.outbound = outbound;
	}

	public AGatewayHelper.Protocols getProtocol() {
		return protocol;
	}

	public void setProtocol(AGatewayHelper.Protocols protocol) {
		this.protocol = protocol;
	}

	public synchronized int getInboundMessageCount() {
		return inboundMessageCount;
	}

	public synchronized void incInboundMessageCount() {
		inboundMessageCount++;
	}

	public synchronized int getOutboundMessageCount() {
		return outboundMessageCount;
	}

	public synchronized void incOutboundMessageCount() {
		outboundMessageCount++;
	}

	public synchronized int getRestartCount() {
		return restartCount;
	}

	public synchronized void incRestartCount() {
		restartCount++;
	}

	public void startGateway() throws TimeoutException, GatewayException, IOException, InterruptedException {
		// The base start only moves to STARTED; if an override throws instead,
		// Service.startGateway sets FAILURE.
		setStatus(AGatewayHelper.GatewayStatuses.STARTED);
	}

	public void stopGateway() throws TimeoutException, GatewayException, IOException, InterruptedException {
		setStatus(AGatewayHelper.GatewayStatuses.STOPPED);
	}

	/**
	 * 读取短信放入msgList，返回读到的条数。网关不支持接收时返回0。
	 */
	public int readMessages(Collection<InboundMessage> msgList, InboundMessage.MessageClasses msgClass)
			throws TimeoutException, GatewayException, IOException, InterruptedException {
		// Returning 0 adds nothing to the total in Service.readMessages, and msgList is left
		// untouched.
		return 0;
	}

	public boolean deleteMessage(InboundMessage msg)
			throws TimeoutException, GatewayException, IOException, InterruptedException {
		return false;
	}

	public boolean sendMessage(OutboundMessage msg)
			throws TimeoutException, GatewayException, IOException, InterruptedException {
		// false makes Service mark the message FAILED with GATEWAY_FAILURE.
		return false;
	}

	@Override
	public String toString() {
		return gatewayId + " [" + status + "]";
	}
}
