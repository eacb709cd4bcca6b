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

	public ScheduledOutboundMessage(OutboundMessage msg) {
		message = msg;
	}

	/**
	 * 返回要延迟的时间，按短信的DeliveryDelay（毫秒）换算成指定的单位。
	 */
	@Override
	public long getDelay(TimeUnit timeUnit) {
		// The result depends only on DeliveryDelay, not on the clock. A DelayQueue hands the
		// element out only once this is zero or less. Example: 5000 ms in SECONDS gives 5.
		return timeUnit.convert(message.getDeliveryDelay(), TimeUnit.MILLISECONDS);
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
