/*
 * E32-433T30S LoRa 模块的替身 (a stand-in for an Ebyte E32-433T30S LoRa module on a serial port, as
 * cn.alvarex.otherModem.driver.loraDriver.LoRaDriver drives it), for tests and tries only.
 * - Fixed-point transmission: each write of the server is ADDH ADDL CHAN + FF FF LEN + 16 header bytes
 *   (message id 4, parts 1, part 1, sender address 2, yyyyMMddHHmmss packed in 7, coding 1: AA 7-bit,
 *   BB 8-bit, CC UTF-8) + the text DES/ECB/PKCS5-encrypted with the first 8 bytes of the shared key
 *   (settings.secretkey). The stand-in strips the address, decrypts and records each frame.
 * - Reception: send() writes a frame the way the module hands over what it received over the air
 *   (the same frame without the 3 address bytes).
 * - Configuration mode (M0=M1=1): C1 C1 C1 is answered with C0 ADDH ADDL SPED CHAN OPTION. In
 *   normal mode C1 C1 C1 gets no answer.
 * Start: java -cp <classes> standin.LoRaModule <tcp port> <secret key> <address, 4 hex> <channel, 2 hex> [config]
 *   then socat PTY,link=/dev/ttyUSB50,raw,echo=0 TCP:127.0.0.1:<tcp port>
 *   Lines on stdin: "send <from address> <message id> <text>" sends one UTF-8 frame; "config on|off".
 */
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import cn.ajwcc.pduUtils.gsm3040.PduUtils;
import cn.alvarex.otherModem.common.Utils;

public class LoRaModule extends SerialHost {

	/** One frame taken from the server. */
	public static class Frame {
		public String address, channel, messageId, originator, time, coding, text;
		public int parts, part;

		@Override
		public String toString() {
			return "to " + address + " ch " + channel + " id " + messageId + " " + part + "/" + parts + " from "
					+ originator + " at " + time + " " + coding + ": " + text;
		}
	}

	private final byte[] key;
	private final String address;
	private final String channel;
	private volatile boolean configMode;
	private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
	private final List<Frame> frames = new ArrayList<Frame>();

	public LoRaModule(int port, String secretKey, String address, String channel) throws IOException {
		super(port);
		this.key = Arrays.copyOf(secretKey.getBytes(), 8);
		this.address = address;
		this.channel = channel;
	}

	public void setConfigMode(boolean configMode) {
		this.configMode = configMode;
	}

	public List<Frame> frames() {
		synchronized (frames) {
			return new ArrayList<Frame>(frames);
		}
	}

	@Override
	protected synchronized void onBytes(byte[] data) {
		pending.write(data, 0, data.length);
		byte[] b = pending.toByteArray();
		int pos = 0;
		while (b.length - pos >= 3) {
			if ((b[pos] & 0xFF) == 0xC1 && (b[pos + 1] & 0xFF) == 0xC1 && (b[pos + 2] & 0xFF) == 0xC1) {
				pos += 3;
				if (configMode) {
					byte[] a = Utils.hexStr2ByteArr(address);
					write(new byte[] { (byte) 0xC0, a[0], a[1], 0x1A, Utils.hexStr2ByteArr(channel)[0], 0x44 });
				}
				continue;
			}
			if (b.length - pos < 6) {
				break;
			}
			if ((b[pos + 3] & 0xFF) != 0xFF || (b[pos + 4] & 0xFF) != 0xFF) {
				pos++; // not a frame start: skip a byte
				continue;
			}
			int len = b[pos + 5] & 0xFF;
			if (b.length - pos < 6 + len) {
				break;
			}
			try {
				Frame f = decode(b, pos, len);
				synchronized (frames) {
					frames.add(f);
				}
				System.out.println("LoRa frame: " + f);
			} catch (Exception e) {
				System.out.println("LoRa frame not readable: " + hex(b, pos, 6 + len) + " " + e);
			}
			pos += 6 + len;
		}
		pending.reset();
		pending.write(b, pos, b.length - pos);
	}

	private Frame decode(byte[] b, int pos, int len) throws Exception {
		Frame f = new Frame();
		f.address = hex(b, pos, 2);
		f.channel = hex(b, pos + 2, 1);
		int h = pos + 6;
		f.messageId = hex(b, h, 4);
		f.parts = b[h + 4] & 0xFF;
		f.part = b[h + 5] & 0xFF;
		f.originator = hex(b, h + 6, 2);
		f.time = hex(b, h + 8, 7);
		f.coding = hex(b, h + 15, 1);
		Cipher c = Cipher.getInstance("DES/ECB/PKCS5Padding");
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DES"));
		byte[] plain = c.doFinal(b, h + 16, len - 16);
		if ("AA".equals(f.coding)) {
			f.text = PduUtils.decode7bitEncoding(plain);
		} else if ("BB".equals(f.coding)) {
			f.text = new String(plain, StandardCharsets.ISO_8859_1);
		} else {
			f.text = new String(plain, StandardCharsets.UTF_8);
		}
		return f;
	}

	/** Sends one received frame to the server: from address, message id, part count and number, coding (AA/CC). */
	public boolean send(String from, int messageId, int parts, int part, String coding, String text) throws Exception {
		byte[] plain;
		if ("AA".equals(coding)) {
			plain = PduUtils.encode7bitUserData(null, text.getBytes(StandardCharsets.US_ASCII));
		} else {
			plain = text.getBytes(StandardCharsets.UTF_8);
		}
		Cipher c = Cipher.getInstance("DES/ECB/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
		byte[] cipher = c.doFinal(plain);
		String header = String.format("%08X%02X%02X", messageId, parts, part) + from
				+ new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + coding;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0xFF);
		out.write(0xFF);
		out.write(16 + cipher.length);
		out.write(Utils.hexStr2ByteArr(header));
		out.write(cipher);
		return write(out.toByteArray());
	}

	public static void main(String[] args) throws Exception {
		LoRaModule m = new LoRaModule(Integer.parseInt(args[0]), args[1], args[2], args[3]);
		m.setConfigMode(args.length > 4 && "config".equals(args[4]));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null) {
			String[] p = line.trim().split(" ", 4);
			if (p[0].equals("config") && p.length > 1) {
				m.setConfigMode("on".equals(p[1]));
			} else if (p[0].equals("send") && p.length == 4) {
				System.out.println(m.send(p[1], Integer.parseInt(p[2]), 1, 1, "CC", p[3]) ? "sent" : "no link");
			}
		}
		Thread.currentThread().join();
	}
}
