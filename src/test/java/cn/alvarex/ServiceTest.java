/*
 * Drives the Service singleton with in-memory gateways that record what they are asked to send.
 * Every test shares the singleton, so clean stops the service and empties its gateway list before
 * and after each test. The first two tests call sendMessage directly and check routing and failure
 * marking. The third starts the service, queues a message and waits for the outbound notification
 * raised once the send thread has delivered it.
 */
package cn.alvarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.alvarex.helper.AGatewayHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Rules of the engine: routing by gateway id and state, NO_ROUTE, and the send queue (send_mode async).
 */
public class ServiceTest {

	/**
	 * Records each message, stamps ref no "17" and reports success, so a test can see which
	 * gateway was chosen and that the gateway's result was put on the message.
	 */
	static class RecordingGateway extends AGateway {
		final List<OutboundMessage> sent = new ArrayList<OutboundMessage>();

		RecordingGateway(String id, boolean outbound, boolean started) {
			super(id);
			setOutbound(outbound);
			// Without started, the gateway keeps its initial status, so routing skips it.
			if (started)
				setStatus(AGatewayHelper.GatewayStatuses.STARTED);
		}

		@Override
		public boolean sendMessage(OutboundMessage msg) {
			// Synchronized because in the queued test the add runs on the service's send thread
			// while the test thread reads the list.
			synchronized (sent) {
				sent.add(msg);
			}
			msg.setRefNo("17");
			return true;
		}
	}

	@Before
	@After
	public void clean() throws Exception {
		Service.getInstance().stopService();
		Service.getInstance().getGateways().clear();
	}

	@Test
	public void routesOnlyToStartedOutboundGatewayWithTheMessagesId() throws Exception {
		RecordingGateway stopped = new RecordingGateway("modem1", true, false);
		RecordingGateway inboundOnly = new RecordingGateway("modem2", false, true);
		RecordingGateway wanted = new RecordingGateway("modem3", true, true);
		RecordingGateway other = new RecordingGateway("modem4", true, true);
		Service.getInstance().addGateway(stopped);
		Service.getInstance().addGateway(inboundOnly);
		Service.getInstance().addGateway(wanted);
		Service.getInstance().addGateway(other);

		OutboundMessage msg = null;
		// Sending twice checks that routing to modem3 holds for every message, not just the first.
		for (int i = 0; i < 2; i++) {
			msg = new OutboundMessage("13800000000", "hello");
			msg.setGatewayId("modem3");
			assertTrue(Service.getInstance().sendMessage(msg));
		}

		assertEquals(2, wanted.sent.size());
		// The stopped, the inbound-only and the other started gateway must all get nothing.
		assertEquals(0, other.sent.size() + stopped.sent.size() + inboundOnly.sent.size());
		assertEquals(OutboundMessage.MessageStatuses.SENT, msg.getMessageStatus());
		assertEquals("modem3", msg.getGatewayId());
		assertEquals("17", msg.getRefNo());
	}

	@Test
	public void noStartedOutboundGatewayGivesNoRoute() throws Exception {
		RecordingGateway stopped = new RecordingGateway("modem1", true, false);
		Service.getInstance().addGateway(stopped);
		Service.getInstance().addGateway(new RecordingGateway("modem2", false, true));

		OutboundMessage msg = new OutboundMessage("13800000000", "hello");
		msg.setGatewayId("*");
		// "*" matches every id, so this failure comes from state and direction alone: one gateway
		// is not started and the other is not outbound.
		assertFalse(Service.getInstance().sendMessage(msg));

		assertEquals(OutboundMessage.MessageStatuses.FAILED, msg.getMessageStatus());
		assertEquals(OutboundMessage.FailureCauses.NO_ROUTE, msg.getFailureCause());
		assertEquals(0, stopped.sent.size());
	}

	@Test
	public void queuedMessageIsSentAndReported() throws Exception {
		RecordingGateway gw = new RecordingGateway("modem1", true, true);
		Service.getInstance().addGateway(gw);
		BlockingQueue<OutboundMessage> reported = new LinkedBlockingQueue<OutboundMessage>();
		// The callback runs on the send thread, and the blocking queue hands its message over to
		// the test thread.
		Service.getInstance().setOutboundMessageNotification((gateway, m) -> reported.add(m));
		Service.getInstance().startService();

		assertTrue(Service.getInstance().queueMessage(new OutboundMessage("13800000000", "queued")));
		// Waits at most five seconds; on a timeout msg is null and the next line fails the test.
		OutboundMessage msg = reported.poll(5, TimeUnit.SECONDS);
		assertEquals(OutboundMessage.MessageStatuses.SENT, msg.getMessageStatus());
		assertEquals(1, gw.sent.size());
	}
}
