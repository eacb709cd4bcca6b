/*
 * Connects the modem gateway to a serial device through jssc. connectPort opens the device named
 * by the gateway and keeps the port; after that, writeBytes and readBytes move raw bytes and
 * disconnectPort closes it. Open failures become GatewayException with a prefix the caller can
 * test, and other port errors are rethrown as IOException.
 */
package cn.alvarex.modem;

import cn.alvarex.GatewayException;

import java.io.IOException;

import jssc.SerialPort;
import jssc.SerialPortException;

/**
 * 串口调制解调器驱动 (jssc)。
 */
public class SerialModemDriver extends AModemDriver {

	/**
	 * Assigned only after openPort succeeds; disconnectPort closes the port but keeps the
	 * reference.
	 */
	private SerialPort serialPort;

	public SerialModemDriver(ModemGateway gateway) {
		super(gateway);
	}

	/**
	 * 端口打开前为 null。
	 */
	public SerialPort getSerialPort() {
		return serialPort;
	}

	/**
	 * 端口不存在时异常信息含 NoSuchPort，被占用时含 PortInUse，网关据此设置 NOPORT / OCCUPY。
	 */
	@Override
	protected void connectPort() throws GatewayException, IOException, InterruptedException {
		String port = gateway.getModemDevice();
		SerialPort p = new SerialPort(port);
		try {
			p.openPort();
		} catch (SerialPortException e) {
			if (SerialPortException.TYPE_PORT_NOT_FOUND.equals(e.getExceptionType())) {
				throw new GatewayException("NoSuchPort: " + port);
			} else if (SerialPortException.TYPE_PORT_BUSY.equals(e.getExceptionType())) {
				throw new GatewayException("PortInUse: " + port);
			}
			// Any other failure type gets a generic message that carries neither prefix.
			throw new GatewayException("打开串口" + port + "失败: " + e.getMessage());
		}
		serialPort = p;
		// The baud rate comes from getModemParms and the framing is fixed at 8 data bits, 1 stop
		// bit and no parity; the boolean result is ignored.
		try {
			// 伪终端上 setParams 返回 false，不影响收发
			serialPort.setParams(gateway.getModemParms(), SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
		} catch (SerialPortException e) {
			throw new IOException(e.getMessage());
		}
	}

	@Override
	protected void disconnectPort() throws IOException, InterruptedException {
		try {
			// Skips a port that was never opened or is already closed, so a second call does
			// nothing.
			if (serialPort != null && serialPort.isOpened()) {
				serialPort.closePort();
			}
		} catch (SerialPortException e) {
			throw new IOException(e.getMessage());
		}
	}

	@Override
	protected void writeBytes(byte[] data) throws IOException {
		try {
			// A false return from writeBytes is treated as a failure, the same as an exception.
			if (serialPort == null || !serialPort.writeBytes(data)) {
				throw new IOException("写串口" + gateway.getModemDevice() + "失败");
			}
		} catch (SerialPortException e) {
			throw new IOException(e.getMessage());
		}
	}

	@Override
	protected int readBytes(byte[] data) throws IOException {
		try {
			// Never waits for data: it returns 0 when nothing is buffered and reads at most
			// data.length bytes, so with 500 bytes waiting and a 256-byte array it returns 256 and
			// leaves 244 for the next call.
			int n = serialPort.getInputBufferBytesCount();
			if (n <= 0) {
				return 0;
			}
			byte[] b = serialPort.readBytes(Math.min(n, data.length));
			if (b == null) {
				return 0;
			}
			System.arraycopy(b, 0, data, 0, b.length);
			return b.length;
		} catch (SerialPortException e) {
			throw new IOException(e.getMessage());
		}
	}
}
