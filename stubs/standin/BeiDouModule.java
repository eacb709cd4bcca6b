/*
 * FB3154S 北斗短报文终端的替身 (a stand-in for an FB3154S BeiDou RDSS short-message terminal on a
 * serial port, as cn.alvarex.otherModem.driver.bigdipperDriver.BDDriver drives it), for tests and tries
 * only. Sentences are "$<body>*HH\r\n" in GBK, HH being the XOR of the bytes between '$' and '*'; a
 * sentence with a wrong checksum is answered with ERROR.
 * - $CCICA (card query)      -> $BDICI,<card>,0,0,0,0,0,N,00*HH
 * - $CCRMO,BSI (beam status)  -> $BDBSI,01,02,0,0,3,4,0,0,0,0,0,0*HH (two beams usable)
 * - $CCTXA,<card>,1,<coding>,<content> (send) -> recorded, then $BDFKI,TXA,Y,Y,0,0000*HH
 *   (coding 2: content is A4 + hex of the GBK bytes, decoded back to text for the record)
 * - send()/sendReceipt() write $BDTXR sentences as the terminal does when a short message or a
 *   receipt (coding 0) arrives from another card.
 * Start: java -cp <classes> standin.BeiDouModule <tcp port> <card number>
 *   then socat PTY,link=/dev/ttyUSB52,raw,echo=0 TCP:127.0.0.1:<tcp port>
 *   Lines on stdin: "send <from card> <message id> <text>", "receipt <from card> <text>".
 */
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import cn.alvarex.otherModem.common.Utils;

public class BeiDouModule extends SerialHost {

	static final Charset GBK = Charset.forName("GBK");

	private final String card;
	private final ByteArrayOutputStream line = new ByteArrayOutputStream();
	private final List<String> sent = new ArrayList<String>();

	public BeiDouModule(int port, String card) throws IOException {
		super(port);
		this.card = card;
	}

	/** Messages sent with $CCTXA, as "card|coding|text". */
	public List<String> sent() {
		synchronized (sent) {
			return new ArrayList<String>(sent);
		}
	}

	public static String checksum(byte[] body) {
		int x = 0;
		for (byte b : body) {
			x ^= b & 0xFF;
		}
		return String.format("%02X", x);
	}

	private void sentence(String body) {
		write(("$" + body + "*" + checksum(body.getBytes(GBK)) + "\r\n").getBytes(GBK));
	}

	@Override
	protected void onBytes(byte[] data) {
		synchronized (line) {
			for (byte b : data) {
				if (b == '\n') {
					byte[] l = line.toByteArray();
					line.reset();
					handle(new String(l, GBK).trim());
				} else if (b != '\r') {
					line.write(b);
				}
			}
		}
	}

	private void handle(String s) {
		int star = s.lastIndexOf('*');
		if (!s.startsWith("$") || star < 0) {
			return;
		}
		String body = s.substring(1, star);
		if (!checksum(body.getBytes(GBK)).equalsIgnoreCase(s.substring(star + 1))) {
			write("ERROR\r\n".getBytes(StandardCharsets.US_ASCII));
			return;
		}
		String[] f = body.split(",", 5);
		if (f[0].equals("CCICA")) {
			sentence("BDICI," + card + ",0,0,0,0,0,N,00");
		} else if (f[0].equals("CCRMO") && f.length > 1 && f[1].equals("BSI")) {
			sentence("BDBSI,01,02,0,0,3,4,0,0,0,0,0,0");
		} else if (f[0].equals("CCTXA") && f.length == 5) {
			String text = f[4];
			if ("2".equals(f[3]) && text.startsWith("A4")) {
				text = new String(Utils.hexStr2ByteArr(text.substring(2)), GBK);
			}
			synchronized (sent) {
				sent.add(f[1] + "|" + f[3] + "|" + text);
			}
			System.out.println("BD send to " + f[1] + " coding " + f[3] + ": " + text);
			sentence("BDFKI,TXA,Y,Y,0,0000");
		} else {
			write("ERROR\r\n".getBytes(StandardCharsets.US_ASCII));
		}
	}

	/** A short message from another card: header (id, parts, part, GBK length) + text, coding 2. */
	public void send(String fromCard, int messageId, int parts, int part, String text) {
		String header = String.format("%08X%02X%02X%03X", messageId, parts, part, text.getBytes(GBK).length);
		sentence("BDTXR,1," + fromCard + ",2,,A4" + hex((header + text).getBytes(GBK), 0,
				(header + text).getBytes(GBK).length));
	}

	/** A receipt (coding 0) from another card. */
	public void sendReceipt(String fromCard, String text) {
		sentence("BDTXR,1," + fromCard + ",0,," + text);
	}

	public static void main(String[] args) throws Exception {
		BeiDouModule m = new BeiDouModule(Integer.parseInt(args[0]), args[1]);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String l;
		while ((l = in.readLine()) != null) {
			String[] p = l.trim().split(" ", 4);
			if (p[0].equals("send") && p.length == 4) {
				m.send(p[1], Integer.parseInt(p[2]), 1, 1, p[3]);
			} else if (p[0].equals("receipt") && p.length == 3) {
				m.sendReceipt(p[1], p[2]);
			}
		}
		Thread.currentThread().join();
	}
}
