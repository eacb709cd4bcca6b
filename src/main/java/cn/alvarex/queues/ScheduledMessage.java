/*
 * Wraps an outbound message with a send time so a DelayQueue can release it once that time
 * arrives, ordering entries by that time.
 */
package cn.alvarex.queues;

import cn.alvarex.OutboundMessage;

import java.util.Date;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

/**
 * 定时发送
 */
class ScheduledMessage implements Delayed {

	OutboundMessage msg;
	Date at;

	public ScheduledMessage(OutboundMessage msg, Date at) {
		this.setMsg(msg);
		this.setAt(at);
	}

	@Override
	public int compareTo(Delayed delayed) {
		// The cast means only other ScheduledMessage entries can be compared; earlier times sort
		// first.
		if (this.getAt().getTime() < ((ScheduledMessage) delayed).getAt().getTime())
			return -1;
		if (this.getAt().getTime() > ((ScheduledMessage) delayed).getAt().getTime())
			return 1;
		return 0;
	}

	@Override
	public long getDelay(TimeUnit unit) {
		// Goes negative once the time has passed; a message due 2000 ms from now gives 2 in
		// SECONDS.
		return unit.convert(this.getAt().getTime() - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
	}

	public OutboundMessage getMsg() {
		return msg;
	}

	public void setMsg(OutboundMessage msg) {
		this.msg = msg;
	}

	public Date getAt() {
		return at;
	}

	public void setAt(Date at) {
		this.at = at;
	}

	@Override
	public String toString() {
		return "Scheduled: " + this.getAt();
	}
}
