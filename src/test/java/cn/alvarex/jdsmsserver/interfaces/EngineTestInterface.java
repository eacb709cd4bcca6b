/*
 * Feeds the engine exactly one outbound message and prints how the engine marks it. The first poll
 * hands over a single message, and every later poll returns an empty list.
 */
package cn.alvarex.jdsmsserver.interfaces;

import cn.alvarex.OutboundMessage;
import cn.alvarex.jdsmsserver.JDSMSServer;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * Test interface for the start tests: hands over one outbound message on the first poll and
 * prints how it is marked.
 */
public class EngineTestInterface extends Interface<Integer> {

	/**
	 * Set on the first poll, so the message is handed over once per instance.
	 */
	private boolean handedOver = false;

	public EngineTestInterface(String id, PropertiesConfiguration props, JDSMSServer server, InterfaceTypes type) {
		super(id, props, server, type);
		setDescription("engine test interface");
	}

	@Override
	public Collection<OutboundMessage> getMessagesToSend() {
		Collection<OutboundMessage> list = new ArrayList<OutboundMessage>();
		if (!handedOver) {
			handedOver = true;
			OutboundMessage msg = new OutboundMessage("13800000000", "engine test");
			msg.setGatewayId("*");
			list.add(msg);
		}
		return list;
	}

	@Override
	public void markMessage(OutboundMessage msg) {
		// Prints to standard output rather than asserting, so a reader of the test output sees the
		// status and the failure cause.
		System.out.println("ENGINETEST mark " + msg.getMessageStatus() + " " + msg.getFailureCause());
	}
}
