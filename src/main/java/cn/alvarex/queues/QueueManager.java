/*
 * Holds outbound messages in a priority queue and drains it on one daemon thread, which hands each
 * message to Service.sendQueuedMessage. queueMessage may be called from any thread. start and stop
 * are synchronized and share the volatile running flag with the send thread. The thread polls with
 * a one-second timeout, so it sees a stop within about a second.
 */
package cn.alvarex.queues;

import cn.alvarex.OutboundMessage;
import cn.alvarex.Service;
import cn.alvarex.helper.Logger;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 发送队列：待发队列按优先级排序，由发送线程逐条交给Service发送。
 */
public class QueueManager {

	private PriorityBlockingQueue<OutboundMessage> pendingQueue;
	private Thread sendThread;
	private volatile boolean running;

	public QueueManager() {
		// 优先级高的在前，同优先级按入队先后
		pendingQueue = new PriorityBlockingQueue<OutboundMessage>(64, (a, b) -> {
			if (a.getPriority() != b.getPriority())
				return a.getPriority() > b.getPriority() ? -1 : 1;
			return Long.compare(a.getMessageId(), b.getMessageId());
		});
	}

	/**
	 * 加入待发队列。
	 */
	public boolean queueMessage(OutboundMessage msg) {
		// add on this unbounded queue returns true, so a caller never sees false for a full queue.
		return pendingQueue.add(msg);
	}

	public boolean removeAllPendingMessages() {
		pendingQueue.clear();
		return true;
	}

	/**
	 * 没有延时发送的短信，无需清除。
	 */
	public boolean removeAllDelayedMessages() {
		return true;
	}

	public synchronized void start() {
		// A second start while running returns at once and makes no second thread.
		if (running)
			return;
		running = true;
		sendThread = new Thread("QueueManager - SendThread") {
			public void run() {
				while (running) {
					try {
						OutboundMessage msg = pendingQueue.poll(1, TimeUnit.SECONDS);
						if (msg != null)
							Service.getInstance().sendQueuedMessage(msg);
					} catch (InterruptedException e) {
						// An interrupt, as sent by stop, ends the loop; any other failure is
						// logged and the loop goes on to the next message.
						break;
					} catch (Exception e) {
						Logger.getInstance().logError("队列发送异常。", e, null);
					}
				}
			}
		};
		// As a daemon, the thread does not keep the JVM alive.
		sendThread.setDaemon(true);
		sendThread.start();
	}

	public synchronized void stop() {
		// 发送线程每秒检查一次running；正在发送的短信先发完
		running = false;
		try {
			if (sendThread != null) {
				// Waits up to 3 seconds for the current send to finish, then interrupts the thread
				// in case it is still blocked.
				sendThread.join(3000);
				sendThread.interrupt();
			}
		} catch (InterruptedException e) {
			// Restores the caller's interrupt flag instead of swallowing it.
			Thread.currentThread().interrupt();
		}
		sendThread = null;
	}
}
