/*
 * Process-wide singleton that owns the gateway list, router, load balancer, send queue, and a
 * notification queue with its consumer thread. startService starts the notification thread, starts
 * every gateway on its own thread, waits for all of them and only then starts the queue manager;
 * stopService stops the queue, then the gateways, then the thread. A direct send goes through
 * selectGateway (router, then load balancer) to the gateway and records the outcome on the
 * message. A queued send returns through sendQueuedMessage and ends with an outbound notification.
 * queueMessage accepts messages only while the status is STARTED.
 */
package cn.alvarex;

import cn.alvarex.balancing.LoadBalancer;
import cn.alvarex.helper.AGatewayHelper;
import cn.alvarex.helper.Logger;
import cn.alvarex.notify.CallNotification;
import cn.alvarex.notify.Notification;
import cn.alvarex.notify.OutboundMessageNotification;
import cn.alvarex.queues.QueueManager;
import cn.alvarex.routing.Router;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 短信服务：管理网关，经路由和负载均衡发送短信，从各网关读取短信，
 * 并在自己的线程中分发通知。构造时不读取JDSMSServer的配置。
 */
public class Service {

	public enum ServiceStatus {
		STARTING, STARTED, STOPPING, STOPPED
	}

	/**
	 * 调制解调器通信的时间设置（毫秒）。
	 */
	public static class Settings {
		public int AT_WAIT = 200;
		public int AT_WAIT_AFTER_RESET = 10000;
		public int AT_WAIT_CGMS = 100;
		public boolean CONCURRENT_GATEWAY_START = true;
	}

	/**
	 * Created lazily by getInstance; AGateway.setStatus also calls getInstance, so a first status
	 * change can create it.
	 */
	private static Service service = null;

	private Settings settings;
	private Logger logger;
	// 轮询线程与控制台同时访问，用可并发遍历的列表
	private CopyOnWriteArrayList<AGateway> gateways;
	/**
	 * volatile, so queueMessage on other threads sees changes made inside the synchronized start
	 * and stop methods.
	 */
	private volatile ServiceStatus serviceStatus;
	private long startMillis;
	private QueueManager queueManager;
	private LoadBalancer loadBalancer;
	private Router router;

	private IOutboundMessageNotification outboundMessageNotification;
	private ICallNotification callNotification;
	private IQueueSendingNotification queueSendingNotification;

	/**
	 * Unbounded: producers add without blocking, and only the notification thread takes from it.
	 * It survives stop and start, so items added while stopped wait for the next start.
	 */
	private LinkedBlockingQueue<Notification> notifyQueue;
	private Thread notifyThread;
	private volatile boolean notifyRunning;

	private Service() {
		settings = new Settings();
		logger = Logger.getInstance();
		gateways = new CopyOnWriteArrayList<AGateway>();
		serviceStatus = ServiceStatus.STOPPED;
		queueManager = new QueueManager();
		loadBalancer = new LoadBalancer();
		router = new Router();
		notifyQueue = new LinkedBlockingQueue<Notification>();
	}

	public static synchronized Service getInstance() {
		if (service == null)
			service = new Service();
		return service;
	}

	public Settings getSettings() {
		return settings;
	}

	public Logger getLogger() {
		return logger;
	}

	public ServiceStatus getServiceStatus() {
		return serviceStatus;
	}

	public long getStartMillis() {
		return startMillis;
	}

	public QueueManager getQueueManager() {
		return queueManager;
	}

	public void setLoadBalancer(LoadBalancer loadBalancer) {
		this.loadBalancer = loadBalancer;
	}

	public void setRouter(Router router) {
		this.router = router;
	}

	/**
	 * 网关列表本身（可增删），不是副本。
	 */
	public Collection<AGateway> getGateways() {
		return gateways;
	}

	public AGateway getGateway(String gatewayId) {
		// Linear scan of the current ids; the first match wins, and null means none.
		for (AGateway gateway : gateways) {
			if (gateway.getGatewayId().equals(gatewayId))
				return gateway;
		}
		return null;
	}

	public void addGateway(AGateway gateway) {
		// addIfAbsent compares with equals, which AGateway itself leaves as identity, so adding
		// the same object twice is ignored. Two gateways sharing an id are both kept, and
		// getGateway returns the earlier one.
		gateways.addIfAbsent(gateway);
	}

	public void setOutboundMessageNotification(IOutboundMessageNotification notification) {
		this.outboundMessageNotification = notification;
	}

	public void setCallNotification(ICallNotification notification) {
		this.callNotification = notification;
	}

	public void setQueueSendingNotification(IQueueSendingNotification notification) {
		this.queueSendingNotification = notification;
	}

	/**
	 * 网关收到来电时调用返回对象的process，通知在通知线程中交给已登记的处理者。
	 */
	public ICallNotification getCallNotification() {
		// Each call returns a new lambda that only queues; the handler set through
		// setCallNotification runs later on the notification thread.
		return (gateway, callerId) -> notifyQueue.add(new CallNotification(gateway, callerId));
	}

	/**
	 * 由AGateway.setStatus调用。
	 */
	public void notifyGatewayStatus(AGateway gateway, AGatewayHelper.GatewayStatuses oldStatus,
			AGatewayHelper.GatewayStatuses newStatus) {
		logger.logInfo("网关状态 " + oldStatus + " -> " + newStatus, null, gateway.getGatewayId());
	}

	/**
	 * 启动通知线程、各网关和发送队列。单个网关启动失败不影响其他网关和服务。
	 */
	public synchronized void startService() {
		// Only a STOPPED service starts; being synchronized with stopService keeps the two from
		// interleaving.
		if (serviceStatus != ServiceStatus.STOPPED)
			return;
		serviceStatus = ServiceStatus.STARTING;
		startMillis = System.currentTimeMillis();
		logger.logInfo("服务启动中，网关数：" + gateways.size(), null, null);
		// Started before the gateways, so calls reported during startup are dispatched.
		startNotifyThread();
		// CONCURRENT_GATEWAY_START总是true：各网关在自己的线程中启动
		List<Thread> starters = new ArrayList<Thread>();
		for (final AGateway gateway : gateways) {
			Thread t = new Thread("GatewayStart - " + gateway.getGatewayId()) {
				public void run() {
					startGateway(gateway);
				}
			};
			starters.add(t);
			t.start();
		}
		for (Thread t : starters) {
			try {
				// Waits for every start attempt; if interrupted, it restores the flag, stops
				// waiting, and still starts the queue and marks the service STARTED.
				t.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		// The queue starts only after every gateway has tried to start, so queued sends find them
		// running.
		queueManager.start();
		serviceStatus = ServiceStatus.STARTED;
		logger.logInfo("服务已启动。", null, null);
	}

	private void startGateway(AGateway gateway) {
		try {
			logger.logInfo("网关启动中...", null, gateway.getGatewayId());
			gateway.startGateway();
		} catch (Exception e) {
			logger.logError("网关启动失败。", e, gateway.getGatewayId());
			// setStatus logs this change; the failed gateway shows FAILURE while the others carry
			// on.
			gateway.setStatus(AGatewayHelper.GatewayStatuses.FAILURE);
		}
	}

	/**
	 * 停止发送队列、各网关和通知线程。
	 */
	public synchronized void stopService() throws Exception {
		if (serviceStatus == ServiceStatus.STOPPED)
			return;
		serviceStatus = ServiceStatus.STOPPING;
		logger.logInfo("服务停止中...", null, null);
		queueManager.stop();
		for (AGateway gateway : gateways) {
			// Gateways in FAILURE or any other non-STOPPED state are still asked to stop, and one
			// failure does not end the loop.
			if (gateway.getStatus() == AGatewayHelper.GatewayStatuses.STOPPED)
				continue;
			try {
				gateway.stopGateway();
			} catch (Exception e) {
				logger.logError("网关停止失败。", e, gateway.getGatewayId());
			}
		}
		stopNotifyThread();
		serviceStatus = ServiceStatus.STOPPED;
		logger.logInfo("服务已停止。", null, null);
	}

	/**
	 * 从所有已启动的接收网关读取短信，返回读到的条数。单个网关出错只记日志。
	 */
	public int readMessages(Collection<InboundMessage> msgList, InboundMessage.MessageClasses msgClass) {
		int count = 0;
		for (AGateway gateway : gateways) {
			if (!gateway.isInbound() || gateway.getStatus() != AGatewayHelper.GatewayStatuses.STARTED)
				continue;
			try {
				// All gateways add to the same msgList, and the result is the sum of their counts.
				count += gateway.readMessages(msgList, msgClass);
			} catch (Exception e) {
				logger.logError("读取短信失败。", e, gateway.getGatewayId());
			}
		}
		return count;
	}

	/**
	 * 在短信所属的网关上删除它；找不到网关时返回false。
	 */
	public boolean deleteMessage(InboundMessage msg)
			throws TimeoutException, GatewayException, IOException, InterruptedException {
		// A message whose gatewayId matches no gateway returns false without contacting any
		// device.
		AGateway gateway = getGateway(msg.getGatewayId());
		if (gateway == null)
			return false;
		return gateway.deleteMessage(msg);
	}

	/**
	 * 经路由和负载均衡选出网关，再由网关发送。没有可用网关时标记为FAILED/NO_ROUTE并返回false。
	 * 网关抛出的异常标记为FAILED/GATEWAY_FAILURE后继续抛出。
	 */
	public boolean sendMessage(OutboundMessage msg)
			throws TimeoutException, GatewayException, IOException, InterruptedException {
		AGateway gateway = selectGateway(msg);
		if (gateway == null)
			return false;
		return sendMessage(gateway, msg);
	}

	private AGateway selectGateway(OutboundMessage msg) {
		Collection<AGateway> candidates = router.route(msg, gateways);
		// The balancer is called only with a non-empty candidate list; a null result from it also
		// counts as no route.
		AGateway gateway = candidates.isEmpty() ? null : loadBalancer.balance(msg, candidates);
		if (gateway == null) {
			msg.setMessageStatus(OutboundMessage.MessageStatuses.FAILED);
			msg.setFailureCause(OutboundMessage.FailureCauses.NO_ROUTE);
			logger.logWarn("没有可用的网关发送到 " + msg.getRecipient(), null, null);
		}
		return gateway;
	}

	private boolean sendMessage(AGateway gateway, OutboundMessage msg)
			throws TimeoutException, GatewayException, IOException, InterruptedException {
		// Reset so a cause left from an earlier attempt does not survive; a cause the gateway sets
		// while returning false is kept below.
		msg.setFailureCause(OutboundMessage.FailureCauses.NO_ERROR);
		boolean sent;
		try {
			sent = gateway.sendMessage(msg);
		} catch (TimeoutException | GatewayException | IOException | InterruptedException | RuntimeException e) {
			msg.setMessageStatus(OutboundMessage.MessageStatuses.FAILED);
			msg.setFailureCause(OutboundMessage.FailureCauses.GATEWAY_FAILURE);
			// Rethrown unchanged after marking, so callers still see the original exception type.
			throw e;
		}
		if (sent) {
			msg.setMessageStatus(OutboundMessage.MessageStatuses.SENT);
			// The gateway id is recorded only on success, and an existing dispatch date is kept.
			msg.setGatewayId(gateway.getGatewayId());
			if (msg.getDispatchDate() == null)
				msg.setDispatchDate(new Date());
		} else {
			msg.setMessageStatus(OutboundMessage.MessageStatuses.FAILED);
			if (msg.getFailureCause() == OutboundMessage.FailureCauses.NO_ERROR)
				msg.setFailureCause(OutboundMessage.FailureCauses.GATEWAY_FAILURE);
		}
		return sent;
	}

	/**
	 * 放入发送队列。服务未启动时拒绝（返回false）。
	 */
	public boolean queueMessage(OutboundMessage msg) {
		if (serviceStatus != ServiceStatus.STARTED)
			return false;
		return queueManager.queueMessage(msg);
	}

	/**
	 * 由发送队列调用：发送前通知IQueueSendingNotification，发送后经通知线程通知
	 * IOutboundMessageNotification（无论成功与否）。
	 */
	public void sendQueuedMessage(OutboundMessage msg) {
		// With no route, the sending notification is skipped, but the outbound notification below
		// is still queued with a null gateway.
		AGateway gateway = selectGateway(msg);
		if (gateway != null) {
			if (queueSendingNotification != null) {
				try {
					queueSendingNotification.process(gateway, msg);
				} catch (Exception e) {
					logger.logError("IQueueSendingNotification error.", e, gateway.getGatewayId());
				}
			}
			try {
				sendMessage(gateway, msg);
			} catch (Exception e) {
				// sendMessage has already marked the message FAILED; the exception is only logged,
				// so the caller keeps running.
				logger.logError("发送短信失败。", e, gateway.getGatewayId());
			}
		}
		notifyQueue.add(new OutboundMessageNotification(gateway, msg));
	}

	private void startNotifyThread() {
		notifyRunning = true;
		notifyThread = new Thread("Service - NotifyThread") {
			public void run() {
				// Runs until stopped and the queue is empty, so pending notifications are drained
				// after stop; the 1-second poll lets it notice the flag.
				while (notifyRunning || !notifyQueue.isEmpty()) {
					try {
						Notification n = notifyQueue.poll(1, TimeUnit.SECONDS);
						if (n != null)
							dispatch(n);
					} catch (InterruptedException e) {
						// An interrupt ends the loop even if notifications remain.
						break;
					}
				}
			}
		};
		// Daemon, so it does not keep the JVM alive.
		notifyThread.setDaemon(true);
		notifyThread.start();
	}

	private void stopNotifyThread() {
		notifyRunning = false;
		if (notifyThread != null) {
			try {
				// Waits at most 5 seconds; if draining takes longer, stopService returns while the
				// thread keeps dispatching.
				notifyThread.join(5000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			notifyThread = null;
		}
	}

	/**
	 * Handlers are read at dispatch time, so one set after an item was queued still receives it.
	 * Other Notification types are ignored, and handler exceptions are logged so the thread
	 * survives.
	 */
	private void dispatch(Notification n) {
		try {
			if (n instanceof OutboundMessageNotification) {
				if (outboundMessageNotification != null)
					outboundMessageNotification.process(n.getGateway(), ((OutboundMessageNotification) n).getMsg());
			} else if (n instanceof CallNotification) {
				if (callNotification != null)
					callNotification.process(n.getGateway(), ((CallNotification) n).getCallerId());
			}
		} catch (Exception e) {
			logger.logError("通知处理失败。", e, n.getGateway() == null ? null : n.getGateway().getGatewayId());
		}
	}
}
