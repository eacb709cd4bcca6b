package cn.alvarex.queues;

import cn.alvarex.OutboundMessage;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

/**
 * 延时队列实现
 */
public class ScheduledOutboundMessage implements Delayed {
	/**
	 * 尚待发送的短信
	 */	
	private OutboundMessage message;

	/**
	 * 入队时刻（System.nanoTime）
	 */
	private final long createdNanos;

	public ScheduledOutboundMessage(OutboundMessage msg) {
		message = msg;
		createdNanos = System.nanoTime();
	}

	/**
	 * 返回剩余的延迟时间，按短信的DeliveryDelay（毫秒）减去已过去的时间换算成指定的单位。
	 */
	@Override
	public long getDelay(TimeUnit timeUnit) {
		// The result is DeliveryDelay minus the time elapsed since creation. A DelayQueue hands the
		// element out only once this is zero or less. Example: 5000 ms in SECONDS gives 5 at creation.
		long elapsed = System.nanoTime() - createdNanos;
		return timeUnit.convert(TimeUnit.MILLISECONDS.toNanos(message.getDeliveryDelay()) - elapsed, TimeUnit.NANOSECONDS);
	}

	/**
	 * 比較类 主要是为了DelayQueue起作用
	 */
	@Override
	public int compareTo(Delayed delayed) {
		// The argument must be a ScheduledOutboundMessage, otherwise the cast throws
		// ClassCastException.
		if (message.getDeliveryDelay() < ((ScheduledOutboundMessage)delayed).message.getDeliveryDelay())
			return -1;
		if (message.getDeliveryDelay() > ((ScheduledOutboundMessage)delayed).message.getDeliveryDelay())
			return 1;
		return 0;
	}

	public OutboundMessage getMessage() {
		return message;
	}
}
