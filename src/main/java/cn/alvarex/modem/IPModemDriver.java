/*
 * Implements the driver's four port operations over a TCP socket to a serial-port server at
 * modemDevice:modemParms.
 */
package cn.alvarex.modem;

import cn.alvarex.GatewayException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * 通过 TCP 连接 (串口服务器) 访问的调制解调器驱动。
 */
public class IPModemDriver extends AModemDriver {

	private static final int CONNECT_TIMEOUT = 10000;

	private Socket socket;

	private InputStream in;

	private OutputStream out;

	public IPModemDriver(ModemGateway gateway) {
		super(gateway);
	}

	@Override
	protected void connectPort() throws GatewayException, IOException, InterruptedException {
		Socket s = new Socket();
		try {
			// Connecting gives up after 10 s; on failure the unconnected socket is closed and the
			// cause is reported as a GatewayException.
			s.connect(new InetSocketAddress(gateway.getModemDevice(), gateway.getModemParms()), CONNECT_TIMEOUT);
		} catch (IOException e) {
			s.close();
			throw new GatewayException("连接" + gateway.getModemDevice() + ":" + gateway.getModemParms() + "失败: " + e.getMessage());
		}
		// A 100 ms read timeout makes readBytes return 0 instead of blocking, so the reader thread
		// regularly rechecks its connected flag.
		s.setSoTimeout(100);
		socket = s;
		in = s.getInputStream();
		out = s.getOutputStream();
	}

	@Override
	protected void disconnectPort() throws IOException, InterruptedException {
		if (socket != null) {
			socket.close();
			socket = null;
		}
	}

	@Override
	protected void writeBytes(byte[] data) throws IOException {
		if (out == null) {
			throw new IOException("未连接" + gateway.getModemDevice() + ":" + gateway.getModemParms());
		}
		out.write(data);
		out.flush();
	}

	@Override
	protected int readBytes(byte[] data) throws IOException {
		try {
			// -1 from the stream means the peer closed the connection, which the reader treats as
			// a dropped link.
			return in.read(data);
		} catch (SocketTimeoutException e) {
			return 0;
		}
	}
}
