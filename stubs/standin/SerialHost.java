/*
 * 串口设备替身的公共部分 (the shared part of the serial-module stand-ins LoRaModule, NbIoTModule
 * and BeiDouModule), for tests and tries only. A stand-in listens on a TCP port of 127.0.0.1; socat
 * puts a pseudo-terminal in front of it, so the server opens the link name with jssc as if it were
 * the module's serial port:
 *   socat PTY,link=/dev/ttyUSB50,raw,echo=0 TCP:127.0.0.1:<port>
 * Each byte the server writes to the port reaches onBytes; write() sends bytes back to the port.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public abstract class SerialHost {

	private final ServerSocket server;
	private volatile Socket client;
	private volatile boolean closed = false;

	protected SerialHost(int port) throws IOException {
		server = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(this::acceptLoop, getClass().getSimpleName() + "-" + port);
		t.setDaemon(true);
		t.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	private void acceptLoop() {
		byte[] buf = new byte[4096];
		while (!closed) {
			try (Socket s = server.accept()) {
				client = s;
				InputStream in = s.getInputStream();
				int n;
				while ((n = in.read(buf)) > 0) {
					byte[] data = new byte[n];
					System.arraycopy(buf, 0, data, 0, n);
					onBytes(data);
				}
			} catch (IOException e) {
				// link gone: wait for the next one
			} finally {
				client = null;
			}
		}
	}

	/** Bytes the server wrote to the serial port. */
	protected abstract void onBytes(byte[] data);

	/** Bytes the module sends to the server; false when no pseudo-terminal is linked. */
	public synchronized boolean write(byte[] data) {
		Socket s = client;
		if (s == null) {
			return false;
		}
		try {
			OutputStream out = s.getOutputStream();
			out.write(data);
			out.flush();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public void close() throws IOException {
		closed = true;
		server.close();
		Socket s = client;
		if (s != null) {
			s.close();
		}
	}

	/** Starts socat with a pseudo-terminal named link in front of port, and waits for the link. */
	public static Process pty(String link, int port) throws IOException, InterruptedException {
		Process p = new ProcessBuilder("socat", "PTY,link=" + link + ",raw,echo=0", "TCP:127.0.0.1:" + port)
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		for (int i = 0; i < 50 && !new File(link).exists(); i++) {
			Thread.sleep(100);
		}
		return p;
	}

	static String hex(byte[] b, int off, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = off; i < off + len; i++) {
			sb.append(String.format("%02X", b[i] & 0xFF));
		}
		return sb.toString();
	}
}
