/*
 * Prints ENGINETEST route with each message's recipient before leaving the choice of gateways to
 * the inherited route.
 */
package cn.alvarex.routing;

import cn.alvarex.AGateway;
import cn.alvarex.OutboundMessage;

import java.util.Collection;

/**
 * Custom router for the start tests: prints each routing, then routes as the default router.
 */
public class EngineTestRouter extends Router {

	@Override
	public Collection<AGateway> route(OutboundMessage msg, Collection<AGateway> gateways) {
		System.out.println("ENGINETEST route " + msg.getRecipient());
		return super.route(msg, gateways);
	}
}
