/*
 * Turns a raw byte channel to a modem into AT request/response exchanges. Subclasses supply open,
 * close, write and a non-blocking read. connect starts a daemon reader thread that appends bytes
 * to a shared buffer and removes unsolicited lines before any caller sees them. A caller writes a
 * command and then blocks in a getResponse method until a terminator or data appears, 15 s pass,
 * or the link drops. ModemGateway holds the getSYNCCommander lock around each exchange, so two
 * exchanges never share the buffer.
 */
package cn.alvarex.modem;

import cn.alvarex.GatewayException;
import cn.alvarex.ICallNotification;
import cn.alvarex.Service;
import cn.alvarex.TimeoutException;
import cn.alvarex.helper.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 调制解调器驱动基类：收到的字节由读线程放入缓冲区，getResponse 等到 ATHandler 认出结束符后取走整段应答。
 * 来电 (RING/+CLIP) 和新短信通知 (+CMTI/+CDSI) 由读线程从缓冲区中摘出。
 */
public abstract class AModemDriver {

	/** 等待应答结束符的最长时间 (毫秒) */
	private static final int RESPONSE_TIMEOUT = 15000;

	/** 同一号码的振铃在此时间 (毫秒) 内只算一次来电 */
	private static final long RING_INTERVAL = 15000;

	/**
	 * Multiline match of a whole unsolicited line ending in a newline; a line still missing its
	 * newline stays in the buffer until the rest arrives.
	 */
	private static final Pattern UNSOLICITED = Pattern.compile("(?m)^(RING|\\+CLIP:[^\r\n]*|\\+CMTI:[^\r\n]*|\\+CDSI:[^\r\n]*)\r?\n");

	private static final Pattern CLIP = Pattern.compile("\\+CLIP:\\s*\"([^\"]*)\"");

	/**
	 * A line consisting only of OK, with optional surrounding spaces; an OK inside other text does
	 * not count.
	 */
	private static final Pattern OK_LINE = Pattern.compile("(?m)^\\s*OK\\s*$");

	protected ModemGateway gateway;

	/**
	 * Lock handed to callers for whole command/response exchanges; it is separate from the buffer
	 * monitor, which the reader thread takes.
	 */
	private Object SYNCCommander = new Object();

	/**
	 * Shared by the reader thread and callers; every access synchronizes on the buffer itself,
	 * which is also the wait/notify monitor.
	 */
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	private volatile boolean connected;

	private Thread readerThread;

	private String lastResponse = "";

	private String lastCaller = "";

	private long lastRingTime;

	protected AModemDriver(ModemGateway gateway) {
		this.gateway = gateway;
	}

	/** 打开端口或连接 */
	protected abstract void connectPort() throws GatewayException, IOException, InterruptedException;

	/** 关闭端口或连接 */
	protected abstract void disconnectPort() throws IOException, InterruptedException;

	/** 发送字节 */
	protected abstract void writeBytes(byte[] data) throws IOException;

	/** 读取已到达的字节，没有数据时返回0，连接断开时返回-1 */
	protected abstract int readBytes(byte[] data) throws IOException;

	public Object getSYNCCommander() {
		return SYNCCommander;
	}

	public boolean isConnected() {
		return connected;
	}

	public void connect() throws GatewayException, IOException, InterruptedException {
		connectPort();
		synchronized (buffer) {
			// Bytes left from an earlier session are dropped before the reader starts, so the
			// first response is not mixed with stale data.
			buffer.reset();
		}
		// Must be true before the thread starts, because the Reader loop exits at once while
		// connected is false.
		connected = true;
		readerThread = new Thread(new Reader(), "ModemReader-" + gateway.getGatewayId());
		readerThread.setDaemon(true);
		readerThread.start();
	}

	public void disconnect() throws IOException, InterruptedException {
		if (!connected && readerThread == null) {
			return;
		}
		connected = false;
		if (readerThread != null) {
			readerThread.interrupt();
			// Waits at most 2 s for the reader to finish before the port is closed.
			readerThread.join(2000);
			readerThread = null;
		}
		disconnectPort();
	}

	public void write(String s) throws IOException {
		Logger.getInstance().logDebug("SEND: " + s.trim(), null, gateway.getGatewayId());
		// ISO-8859-1 maps each char 0-255 to one byte and back, so command text and raw bytes pass
		// through unchanged in both directions.
		writeBytes(s.getBytes(StandardCharsets.ISO_8859_1));
	}

	public void write(byte[] s) throws IOException {
		writeBytes(s);
	}

	/**
	 * 读到 ATHandler 认出的结束符为止，返回整段应答 (去掉 '\r'，各型号按 '\n' 分行解析)；超时抛 TimeoutException。
	 */
	public String getResponse() throws TimeoutException, GatewayException, IOException, InterruptedException {
		return new String(getResponseByteArray(false), StandardCharsets.ISO_8859_1).replace("\r", "");
	}

	/**
	 * 同 getResponse，但返回原始字节，并去掉末尾的 OK 行及其前面的一个换行 (用于含 UCS2 原文的应答)。
	 */
	public byte[] getResponseByteArray() throws TimeoutException, GatewayException, IOException, InterruptedException {
		return getResponseByteArray(true);
	}

	private byte[] getResponseByteArray(boolean stripOk) throws TimeoutException, GatewayException, IOException, InterruptedException {
		long deadline = System.currentTimeMillis() + RESPONSE_TIMEOUT;
		synchronized (buffer) {
			while (true) {
				checkConnected();
				String s = new String(buffer.toByteArray(), StandardCharsets.ISO_8859_1);
				if (s.length() > 0 && gateway.getATHandler().findMatchingTerminator(s) >= 0) {
					buffer.reset();
					setLastResponse(s);
					if (stripOk) {
						// Removes a trailing OK and at most one line break before it, e.g.
						// "DATA\r\nOK\r\n" becomes "DATA".
						s = s.replaceFirst("(\r\n|\r|\n)?OK\\s*$", "");
					}
					return s.getBytes(StandardCharsets.ISO_8859_1);
				}
				long wait = deadline - System.currentTimeMillis();
				if (wait <= 0) {
					// On timeout the partial reply is discarded and logged, so it cannot leak into
					// the next command's response.
					buffer.reset();
					setLastResponse(s);
					throw new TimeoutException("Modem应答超时: " + s.trim());
				}
				// Waits at most 100 ms, so the connected flag and the deadline are rechecked even
				// when no notify arrives.
				buffer.wait(Math.min(wait, 100));
			}
		}
	}

	/**
	 * 不等结束符：等到有数据到达后再稍候片刻，返回已收到的全部内容 (去掉 '\r')；超时抛 TimeoutException。
	 */
	public String getResponseString() throws TimeoutException, GatewayException, IOException, InterruptedException {
		long deadline = System.currentTimeMillis() + RESPONSE_TIMEOUT;
		synchronized (buffer) {
			while (buffer.size() == 0) {
				checkConnected();
				long wait = deadline - System.currentTimeMillis();
				if (wait <= 0) {
					throw new TimeoutException("Modem无应答");
				}
				buffer.wait(Math.min(wait, 100));
			}
		}
		// Sleeps outside the lock so the reader can keep appending the rest of the reply during
		// the pause.
		Thread.sleep(Service.getInstance().getSettings().AT_WAIT);
		synchronized (buffer) {
			String s = new String(buffer.toByteArray(), StandardCharsets.ISO_8859_1);
			buffer.reset();
			setLastResponse(s);
			return s.replace("\r", "");
		}
	}

	/**
	 * 上一次应答是否以 OK 结束 (其中没有 ERROR)。
	 */
	public boolean isOk() {
		// Based on the last stored reply, so it means something only after a read method has
		// stored one.
		return OK_LINE.matcher(lastResponse).find() && lastResponse.indexOf("ERROR") == -1;
	}

	/**
	 * 等片刻后丢弃缓冲区中的全部内容。
	 */
	public void clearBuffer() throws IOException, InterruptedException {
		Thread.sleep(Service.getInstance().getSettings().AT_WAIT);
		synchronized (buffer) {
			buffer.reset();
		}
	}

	private void setLastResponse(String s) {
		lastResponse = s;
		Logger.getInstance().logDebug("RECV: " + s.trim(), null, gateway.getGatewayId());
	}

	private void checkConnected() throws GatewayException {
		if (!connected) {
			throw new GatewayException("Modem连接已断开: " + gateway.getGatewayId());
		}
	}

	/**
	 * 把收到的字节放入缓冲区，摘出主动上报的行。
	 */
	private void received(byte[] data, int len) {
		// Set inside the lock but acted on after it, so the call notification never runs while the
		// buffer is held.
		String caller = null;
		synchronized (buffer) {
			buffer.write(data, 0, len);
			String s = new String(buffer.toByteArray(), StandardCharsets.ISO_8859_1);
			Matcher m = UNSOLICITED.matcher(s);
			if (m.find()) {
				StringBuffer rest = new StringBuffer();
				do {
					String line = m.group(1);
					Matcher c = CLIP.matcher(line);
					if (c.find()) {
						caller = c.group(1);
					} else if (!line.equals("RING")) {
						Logger.getInstance().logInfo("收到通知: " + line, null, gateway.getGatewayId());
					}
					m.appendReplacement(rest, "");
				} while (m.find());
				m.appendTail(rest);
				buffer.reset();
				byte[] b = rest.toString().getBytes(StandardCharsets.ISO_8859_1);
				buffer.write(b, 0, b.length);
			}
			// Wakes waiting callers on every chunk, even one that completes nothing, so they can
			// recheck the buffer.
			buffer.notifyAll();
		}
		if (caller != null) {
			callReceived(caller);
		}
	}

	/**
	 * 来电交给 Service 的来电通知；同一来电的多次振铃只通知一次。
	 */
	private void callReceived(String caller) {
		long now = System.currentTimeMillis();
		// Each ring refreshes lastRingTime, so a call that keeps ringing is reported once: the
		// same number at 0 s and 10 s gives one notification, but a ring 20 s after the previous
		// one gives another.
		boolean sameCall = caller.equals(lastCaller) && now - lastRingTime < RING_INTERVAL;
		lastCaller = caller;
		lastRingTime = now;
		if (sameCall) {
			return;
		}
		Logger.getInstance().logInfo("来电: " + caller, null, gateway.getGatewayId());
		ICallNotification notification = Service.getInstance().getCallNotification();
		if (notification != null) {
			notification.process(gateway, caller);
		}
	}

	private class Reader implements Runnable {
		public void run() {
			byte[] data = new byte[4096];
			while (connected) {
				try {
					int n = readBytes(data);
					if (n > 0) {
						received(data, n);
					} else if (n < 0) {
						Logger.getInstance().logError("Modem连接已断开", null, gateway.getGatewayId());
						// A closed channel ends the loop and wakes waiters, whose checkConnected
						// then throws GatewayException.
						connected = false;
						synchronized (buffer) {
							buffer.notifyAll();
						}
					} else {
						Thread.sleep(20);
					}
				} catch (InterruptedException e) {
					break;
				} catch (IOException e) {
					if (connected) {
						Logger.getInstance().logError("读取Modem数据出错", e, gateway.getGatewayId());
						connected = false;
						synchronized (buffer) {
							buffer.notifyAll();
						}
					}
				}
			}
		}
	}
}
