/*
 * Supplies a gateway whose behaviour is set only by properties. create builds an anonymous
 * AGateway: starting either throws or sets it STARTED, reading yields no messages, and sending
 * always succeeds. Reads and sends print an ENGINETEST line with the id, so a test can see which
 * calls the service made. The inbound and outbound roles are fixed from properties, each
 * defaulting to no, before the gateway is handed to the base class with setGateway.
 */
package cn.alvarex.jdsmsserver.gateways;

import cn.alvarex.AGateway;
import cn.alvarex.GatewayException;
import cn.alvarex.InboundMessage;
import cn.alvarex.OutboundMessage;
import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.jdsmsserver.web.SerialModemBean;

import java.util.Collection;

import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * Test gateway for the start tests: "gateway.N=<id>,EngineTestGateway" with <id>.inbound,
 * <id>.outbound and <id>.fail_start (yes/no). It prints what the service asks of it.
 */
public class EngineTestGateway extends BaseGatewayInfo {

	public EngineTestGateway(String gatewayId, PropertiesConfiguration properties, JDSMSServer server) {
		super(gatewayId, properties, server);
	}

	@Override
	public boolean create() throws Exception {
		// fail_start is read once here and captured by the anonymous class, so changing it later
		// has no effect on a gateway already created.
		final boolean failStart = "yes".equals(getProperties().getString(getGatewayId() + ".fail_start", "no"));
		AGateway gateway = new AGateway(getGatewayId()) {
			@Override
			public void startGateway() throws GatewayException {
				if (failStart)
					throw new GatewayException("test gateway refuses to start");
				setStatus(cn.alvarex.helper.AGatewayHelper.GatewayStatuses.STARTED);
			}

			@Override
			public int readMessages(Collection<InboundMessage> msgList, InboundMessage.MessageClasses msgClass) {
				System.out.println("ENGINETEST read " + getGatewayId());
				// Returning 0 with msgList untouched means every read pass finds nothing.
				return 0;
			}

			@Override
			public boolean sendMessage(OutboundMessage msg) {
				System.out.println("ENGINETEST send " + getGatewayId());
				return true;
			}
		};
		gateway.setInbound("yes".equals(getProperties().getString(getGatewayId() + ".inbound", "no")));
		gateway.setOutbound("yes".equals(getProperties().getString(getGatewayId() + ".outbound", "no")));
		setGateway(gateway);
		setDescription("engine test gateway");
		return true;
	}

	@Override
	public SerialModemBean getDeviceConfigInfo() {
		// No device configuration exists for this gateway, so callers get null.
		return null;
	}
}
