/*
 * Picks the gateways a message may go out through by filtering the collection it is given. matches
 * holds the id rule, so a subclass can change that rule alone.
 */
package cn.alvarex.routing;

import cn.alvarex.AGateway;
import cn.alvarex.OutboundMessage;
import cn.alvarex.helper.AGatewayHelper;

import java.util.ArrayList;
import java.util.Collection;

/**
 * 默认路由：从网关中选出可以发送这条短信的候选网关。
 * 自定义路由可继承此类，在配置项jdsmsserver.router中指定类名。
 */
public class Router {

	public Router() {
	}

	/**
	 * 候选网关：允许发送、已启动，并且短信的网关编号为"*"、空或与网关编号相同。
	 */
	public Collection<AGateway> route(OutboundMessage msg, Collection<AGateway> gateways) {
		// A fresh list on each call, in the order of the input collection; it is empty when no
		// gateway qualifies.
		Collection<AGateway> candidates = new ArrayList<AGateway>();
		for (AGateway gateway : gateways) {
			if (gateway.isOutbound() && gateway.getStatus() == AGatewayHelper.GatewayStatuses.STARTED
					&& matches(msg.getGatewayId(), gateway.getGatewayId()))
				candidates.add(gateway);
		}
		return candidates;
	}

	/**
	 * "*"或空匹配所有网关，否则须与网关编号相同。
	 */
	protected boolean matches(String msgGatewayId, String gatewayId) {
		if (msgGatewayId == null || msgGatewayId.length() == 0 || "*".equals(msgGatewayId))
			return true;
		// Example: message id "modem3" gives true only for gateway "modem3", and the comparison is
		// case-sensitive.
		return msgGatewayId.equals(gatewayId);
	}
}
