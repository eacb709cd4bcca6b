/*
 * Round-robin choice among candidate gateways. Each call advances one counter shared by all
 * messages, under the instance lock, and returns the candidate at that position in the
 * collection's iteration order.
 */
package cn.alvarex.balancing;

import cn.alvarex.AGateway;
import cn.alvarex.OutboundMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 默认负载均衡：在候选网关中轮流选择。
 * 自定义均衡器可继承此类，在配置项jdsmsserver.balancer中指定类名。
 */
public class LoadBalancer {

	/**
	 * Starting at -1 makes the first call pick index 0.
	 */
	private int lastIndex = -1;

	public LoadBalancer() {
	}

	/**
	 * 返回本次使用的网关，没有候选时返回null。
	 */
	public synchronized AGateway balance(OutboundMessage msg, Collection<AGateway> candidates) {
		if (candidates == null || candidates.isEmpty())
			return null;
		List<AGateway> list = new ArrayList<AGateway>(candidates);
		// Example: with lastIndex 2 and three candidates, (2+1)%3 = 0, so the choice wraps to the
		// first. If the candidate set shrinks, the modulo keeps the index in range.
		lastIndex = (lastIndex + 1) % list.size();
		return list.get(lastIndex);
	}
}
