package cn.alvarex.queues;

import cn.alvarex.OutboundMessage;
import cn.alvarex.Service;
import cn.alvarex.helper.Logger;

import java.util.concurrent.DelayQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 发送队列：待发队列按优先级排序，延时队列中的短信到期后转入待发队列，
 * 由发送线程逐条交给Service发送。
 */
public class QueueManager {

	private PriorityBlockingQueue<OutboundMessage> pendingQueue;
	private DelayQueue<ScheduledOutboundMessage> delayQueue;
	private Thread delayThread;
	private Thread sendThread;
	private volatile boolean running;

	public QueueManager() {
		// 优先级高的在前，同优先级按入队先后
		pendingQueue = new PriorityBlockingQueue<OutboundMessage>(64, (a, b) -> {
			if (a.getPriority() != b.getPriority())
				return a.getPriority() > b.getPriority() ? -1 : 1;
			return Long.compare(a.getMessageId(), b.getMessageId());
		});
		delayQueue = new DelayQueue<ScheduledOutboundMessage>();
	}

	/**
	 * 加入队列。DeliveryDelay大于0的先进入延时队列。
	 */
	public boolean queueMessage(OutboundMessage msg) {
		if (msg.getDeliveryDelay() > 0)
			return delayQueue.add(new ScheduledOutboundMessage(msg));
		return pendingQueue.add(msg);
	}

	public boolean removeAllPendingMessages() {
		pendingQueue.clear();
		return true;
	}

	public boolean removeAllDelayedMessages() {
		delayQueue.clear();
		return true;
	}

	public synchronized void start() {
		if (running)
			return;
		running = true;
		delayThread = new Thread("QueueManager - DelayThread") {
			public void run() {
				while (running) {
					try {
						ScheduledOutboundMessage sm = delayQueue.poll(1, TimeUnit.SECONDS);
						if (sm != null)
							pendingQueue.add(sm.getMessage());
					} catch (InterruptedException e) {
						break;
					}
				}
			}
		};
		sendThread = new Thread("QueueManager - SendThread") {
			public void run() {
				while (running) {
					try {
						OutboundMessage msg = pendingQueue.poll(1, TimeUnit.SECONDS);
						if (msg != null)
							Service.getInstance().sendQueuedMessage(msg);
					} catch (InterruptedException e) {
						break;
					} catch (Exception e) {
						Logger.getInstance().logError("队列发送异常。", e, null);
					}
				}
			}
		};
		delayThread.setDaemon(true);
		sendThread.setDaemon(true);
		delayThread.start();
		sendThread.start();
	}

	public synchronized void stop() {
		// 两个线程每秒检查一次running；正在发送的短信先发完
		running = false;
		try {
			if (delayThread != null) {
				delayThread.join(3000);
				delayThread.interrupt();
			}
			if (sendThread != null) {
				sendThread.join(3000);
				sendThread.interrupt();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		delayThread = null;
		sendThread = null;
	}
}
