// Stand-in for a GSM/4G AT-command modem with a SIM (SMS in PDU and text mode), for tests and tries;
// as a Huawei MC323 it plays a CDMA modem whose SMS text is raw UCS-2 (see below).
// It answers on TCP 127.0.0.1:<port> (an IP modem); stubs/atmodem-pty.sh puts a pseudo-terminal
// link such as /dev/ttyUSB50 in front of it with socat, so it also shows up as a serial port.
// Sent PDUs are appended to a file; a control port takes the messages the "network" delivers.
//
//   java -cp <classes> standin.AtModem --port 7001 [--control 7002] [--sent /tmp/atmodem-sent.txt]
//        [--manufacturer Huawei] [--model ME909s-821] [--imei 867223012345678] [--ccid 89860...]
//
// CDMA mode (manufacturer Huawei and model MC323...), the AT^H... dialect of that module:
//   AT^HCMGL=4|0|1  lists "^HCMGL: <index>,<stat>" lines only (0 unread, 1 read; 4 all)
//   AT^HCMGR=<i>    answers "^HCMGR: <from>,<yyyy>,<MM>,<dd>,<HH>,<mm>,<ss>,0,6,<bytes>,0,0,0,<stat>" CR, at once
//                   the text in UCS-2 big-endian, then 00 1A CR LF, CR LF OK CR LF (coding 6 = UCS-2)
//   AT^HCMGS="<to>"[,0]  "> ", then UCS-2 big-endian text up to the character 00 1A; answers OK and then
//                   "^HCMGSS: <reference>"; the sent file gets "CDMA <to> <text>" (one line a part)
//   The phonebook entry 1 starts as "<imei>",129,"WMSN": the handler reads the serial number there.
//   AT+CMGD=<i> deletes as in GSM mode; the control command SMS stores the text as one message, never split.
//
// Control port (one command a line, UTF-8; each is answered by one line "OK ..." or "ERROR ..."):
//   SMS <originator> <text>                  store an SMS-DELIVER (two or more parts if long), +CMTI if CNMI is set
//   REPORT <recipient> <reference> <status>  store an SMS-STATUS-REPORT (status 0 = delivered, 64 = failed)
//   RING <number>                            send RING and +CLIP: "<number>",129
//   COUNT                                    the number of messages in the SIM
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import cn.ajwcc.pduUtils.gsm3040.Pdu;
import cn.ajwcc.pduUtils.gsm3040.PduGenerator;
import cn.ajwcc.pduUtils.gsm3040.PduParser;
import cn.ajwcc.pduUtils.gsm3040.PduUtils;
import cn.ajwcc.pduUtils.gsm3040.SmsDeliveryPdu;

public class AtModem
{
	static final int CAPACITY = 50;

	final Map<String, String> options = new HashMap<String, String>();

	// SIM storage: index -> { stat (0 unread, 1 read), hex PDU with SMSC field }
	final TreeMap<Integer, String[]> storage = new TreeMap<Integer, String[]>();

	String phonebookEntry;

	OutputStream modemOut;

	boolean echo = true;

	boolean textMode = false;

	boolean newMessageIndication = false;

	// CDMA mode: storage entries are { stat, text, originator, "yyyy,MM,dd,HH,mm,ss" }
	boolean cdma = false;

	int nextReference = 0;

	int nextMpRef = 1;

	public static void main(String[] args) throws Exception
	{
		AtModem modem = new AtModem();
		modem.options.put("port", "7001");
		modem.options.put("sent", "atmodem-sent.txt");
		modem.options.put("manufacturer", "Huawei");
		modem.options.put("model", "ME909s-821");
		modem.options.put("imei", "867223012345678");
		modem.options.put("ccid", "89860012345678901234");
		for (int i = 0; i + 1 < args.length; i += 2)
			modem.options.put(args[i].replaceFirst("^--", ""), args[i + 1]);
		modem.cdma = modem.options.get("manufacturer").equalsIgnoreCase("Huawei") && modem.options.get("model").toUpperCase().startsWith("MC323");
		if (modem.cdma) modem.phonebookEntry = "\"" + modem.options.get("imei") + "\",129,\"WMSN\"";
		if (modem.options.containsKey("control")) modem.startControl(Integer.parseInt(modem.options.get("control")));
		ServerSocket server = new ServerSocket(Integer.parseInt(modem.options.get("port")), 1, InetAddress.getByName("127.0.0.1"));
		System.out.println("AtModem listening on 127.0.0.1:" + server.getLocalPort());
		while (true)
		{
			try (Socket socket = server.accept())
			{
				modem.serve(socket.getInputStream(), socket.getOutputStream());
			}
			catch (IOException e)
			{
				System.out.println("AtModem connection ended: " + e);
			}
		}
	}

	// ---- the AT side ----

	void serve(InputStream in, OutputStream out) throws IOException
	{
		synchronized (this)
		{
			this.modemOut = out;
			this.echo = true;
		}
		StringBuilder line = new StringBuilder();
		ByteArrayOutputStream body = null;
		String pending = null;
		boolean ucs2Body = false;
		int c;
		while ((c = in.read()) != -1)
		{
			if (body != null && ucs2Body)
			{
				// after the "> " prompt of AT^HCMGS: UCS-2 big-endian text up to the character 00 1A
				body.write(c);
				byte[] b = body.toByteArray();
				if (b.length % 2 == 0 && b[b.length - 2] == 0 && b[b.length - 1] == 0x1A)
				{
					reply(sendCdma(pending, new String(b, 0, b.length - 2, StandardCharsets.UTF_16BE)));
					body = null;
				}
				continue;
			}
			if (body != null)
			{
				// after the "> " prompt of AT+CMGS: PDU or text up to Ctrl-Z, Esc cancels
				if (c == 0x1A)
				{
					reply(send(pending, new String(body.toByteArray(), StandardCharsets.UTF_8).trim()));
					body = null;
				}
				else if (c == 0x1B)
				{
					reply("\r\nOK\r\n");
					body = null;
				}
				else body.write(c);
				continue;
			}
			if (c == '\r' || c == '\n')
			{
				String command = line.toString().trim();
				line.setLength(0);
				if (command.length() == 0) continue;
				if (this.echo) reply(command + "\r");
				String upper = command.toUpperCase();
				if (upper.startsWith("AT+CMGS="))
				{
					pending = command.substring(8);
					body = new ByteArrayOutputStream();
					ucs2Body = false;
					reply("\r\n> ");
				}
				else if (this.cdma && upper.startsWith("AT^HCMGS="))
				{
					pending = command.substring(9);
					body = new ByteArrayOutputStream();
					ucs2Body = true;
					reply("\r\n> ");
				}
				else if (this.cdma && upper.startsWith("AT^HCMGR=")) reply(readCdma(command.substring(9).trim()));
				else reply(answer(command, upper));
			}
			else line.append((char) c);
		}
		synchronized (this)
		{
			this.modemOut = null;
		}
	}

	void reply(String text) throws IOException
	{
		reply(text.getBytes(StandardCharsets.UTF_8));
	}

	synchronized void reply(byte[] data) throws IOException
	{
		if (this.modemOut == null) return;
		this.modemOut.write(data);
		this.modemOut.flush();
	}

	static String ok(String... lines)
	{
		StringBuilder sb = new StringBuilder();
		for (String l : lines)
			sb.append("\r\n").append(l).append("\r\n");
		return sb.append("\r\nOK\r\n").toString();
	}

	synchronized String answer(String command, String upper)
	{
		String arg = (command.indexOf('=') >= 0 ? command.substring(command.indexOf('=') + 1).trim() : "");
		if (upper.equals("ATE0")) this.echo = false;
		else if (upper.equals("AT+CPIN?")) return ok("+CPIN: READY");
		else if (upper.equals("AT+CSQ")) return ok("+CSQ: 18,99");
		else if (upper.equals("AT+CMGF?")) return ok("+CMGF: " + (this.textMode ? 1 : 0));
		else if (upper.startsWith("AT+CMGF=")) this.textMode = arg.equals("1");
		else if (upper.startsWith("AT+CNMI=")) this.newMessageIndication = arg.length() > 2 && arg.charAt(2) != '0';
		else if (upper.equals("AT+CREG?")) return ok("+CREG: 0,1");
		else if (upper.startsWith("AT+CSMS=")) return ok("+CSMS: 1,1,1");
		else if (upper.startsWith("AT+CPMS=")) return ok("+CPMS: " + this.storage.size() + "," + CAPACITY + "," + this.storage.size() + "," + CAPACITY + "," + this.storage.size() + "," + CAPACITY);
		else if (upper.equals("AT+CGMM")) return ok(this.options.get("model"));
		else if (upper.equals("AT+CGMR")) return ok("11.617.01.00.00 (stand-in)");
		else if (upper.equals("ATI") || upper.equals("ATI3")) return ok("Manufacturer: " + this.options.get("manufacturer"), "Model: " + this.options.get("model"), "Revision: 11.617.01.00.00 (stand-in)", "IMEI: " + this.options.get("imei"));
		else if (upper.equals("AT+CGSN")) return ok(this.options.get("imei"));
		else if (upper.equals("AT+CCID")) return ok("+CCID: " + this.options.get("ccid"));
		else if (upper.equals("AT+ICCID")) return ok("+ICCID: " + this.options.get("ccid"));
		else if (upper.equals("AT^ICCID?")) return ok("^ICCID: " + this.options.get("ccid"));
		else if (upper.equals("AT+CICCID")) return ok("ICCID: " + this.options.get("ccid"));
		else if (upper.equals("AT^CPBR=1") || upper.equals("AT+CPBR=1"))
		{
			if (this.phonebookEntry == null) return "\r\n+CME ERROR: 22\r\n";
			return ok(upper.substring(2, 7) + ": 1," + this.phonebookEntry + (upper.startsWith("AT^") ? ",0" : ""));
		}
		else if (upper.startsWith("AT^CPBW=1,") || upper.startsWith("AT+CPBW=1,")) this.phonebookEntry = command.substring(10);
		else if (upper.equals("AT+CMGD=?")) return ok("+CMGD: (" + join(this.storage.keySet()) + "),(0-4)");
		else if (upper.startsWith("AT+CMGD=")) this.storage.remove(Integer.valueOf(arg));
		else if (upper.startsWith("AT+CMGR="))
		{
			String[] m = this.storage.get(Integer.valueOf(arg));
			if (m == null) return "\r\n+CMS ERROR: 321\r\n";
			String header = (this.textMode ? "+CMGR: " + textHeader(m) : "+CMGR: " + m[0] + ",," + tpduLength(m[1]));
			String body = (this.textMode ? textBody(m[1]) : m[1]);
			m[0] = "1";
			return ok(header + "\r\n" + body);
		}
		else if (this.cdma && upper.startsWith("AT^HCMGL"))
		{
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<Integer, String[]> e : this.storage.entrySet())
				if (arg.equals("4") || arg.equals(e.getValue()[0])) sb.append("\r\n^HCMGL: ").append(e.getKey()).append(",").append(e.getValue()[0]);
			return sb.append("\r\n\r\nOK\r\n").toString();
		}
		else if (upper.startsWith("AT+CMGL"))
		{
			StringBuilder sb = new StringBuilder();
			String wanted = arg.replace("\"", "").toUpperCase();
			for (Map.Entry<Integer, String[]> e : this.storage.entrySet())
			{
				String[] m = e.getValue();
				boolean all = wanted.equals("4") || wanted.equals("ALL");
				boolean match = all || wanted.equals(m[0]) || wanted.equals(m[0].equals("0") ? "REC UNREAD" : "REC READ");
				if (!match) continue;
				if (this.textMode) sb.append("\r\n+CMGL: ").append(e.getKey()).append(",").append(textHeader(m)).append("\r\n").append(textBody(m[1]));
				else sb.append("\r\n+CMGL: ").append(e.getKey()).append(",").append(m[0]).append(",,").append(tpduLength(m[1])).append("\r\n").append(m[1]);
				m[0] = "1";
			}
			return sb.append("\r\n\r\nOK\r\n").toString();
		}
		return ok();
	}

	static String join(Iterable<Integer> values)
	{
		StringBuilder sb = new StringBuilder();
		for (Integer v : values)
			sb.append(sb.length() > 0 ? "," : "").append(v);
		return sb.toString();
	}

	static int tpduLength(String hex)
	{
		return hex.length() / 2 - 1 - Integer.parseInt(hex.substring(0, 2), 16);
	}

	static String textHeader(String[] m)
	{
		Pdu pdu = new PduParser().parsePdu(m[1]);
		String time = "";
		if (pdu instanceof SmsDeliveryPdu)
		{
			SimpleDateFormat fmt = new SimpleDateFormat("yy/MM/dd,HH:mm:ss");
			fmt.setTimeZone(TimeZone.getTimeZone("GMT+8"));
			time = fmt.format(((SmsDeliveryPdu) pdu).getTimestamp()) + "+32";
		}
		return "\"" + (m[0].equals("0") ? "REC UNREAD" : "REC READ") + "\",\"" + pdu.getAddress() + "\",,\"" + time + "\"";
	}

	static String textBody(String hex)
	{
		String text = new PduParser().parsePdu(hex).getDecodedText();
		return (text == null ? "" : text);
	}

	// AT^HCMGR (CDMA): no line break before the metadata; the handler takes the metadata up to the first CR
	// and the text from the next byte up to the last four bytes (00 1A CR LF) before OK
	synchronized byte[] readCdma(String index)
	{
		String[] m = this.storage.get(Integer.valueOf(index));
		if (m == null) return "\r\n+CMS ERROR: 321\r\n".getBytes(StandardCharsets.US_ASCII);
		byte[] text = m[1].getBytes(StandardCharsets.UTF_16BE);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(("^HCMGR: " + m[2] + "," + m[3] + ",0,6," + text.length + ",0,0,0," + m[0] + "\r").getBytes(StandardCharsets.UTF_8));
		out.writeBytes(text);
		out.writeBytes(new byte[] { 0x00, 0x1A, '\r', '\n' });
		out.writeBytes("\r\nOK\r\n".getBytes(StandardCharsets.US_ASCII));
		m[0] = "1";
		return out.toByteArray();
	}

	// AT^HCMGS (CDMA): the argument is "<to>" with an optional ",0"; the text is kept as one part
	synchronized String sendCdma(String argument, String text)
	{
		if (!record("CDMA " + argument.split(",")[0].replace("\"", "").trim() + " " + text)) return "\r\n^HCMGSF: 500\r\n";
		int reference = this.nextReference;
		this.nextReference = (this.nextReference + 1) % 256;
		return ok() + "\r\n^HCMGSS: " + reference + "\r\n";
	}

	// AT+CMGS: in PDU mode the argument is the TPDU length, which must match; the PDU is kept
	synchronized String send(String argument, String body)
	{
		String record;
		if (this.textMode) record = "TEXT " + argument.replace("\"", "") + " " + body;
		else
		{
			try
			{
				Pdu pdu = new PduParser().parsePdu(body);
				if (pdu instanceof SmsDeliveryPdu || tpduLength(body) != Integer.parseInt(argument.trim())) return "\r\n+CMS ERROR: 304\r\n";
			}
			catch (RuntimeException e)
			{
				return "\r\n+CMS ERROR: 304\r\n";
			}
			record = body;
		}
		if (!record(record)) return "\r\n+CMS ERROR: 500\r\n";
		int reference = this.nextReference;
		this.nextReference = (this.nextReference + 1) % 256;
		return ok("+CMGS: " + reference);
	}

	// appends a line to the sent file
	boolean record(String line)
	{
		try (PrintWriter w = new PrintWriter(new FileWriter(this.options.get("sent"), StandardCharsets.UTF_8, true)))
		{
			w.println(line);
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	// ---- the network side ----

	void startControl(int port) throws IOException
	{
		final ServerSocket control = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			while (true)
			{
				try (Socket s = control.accept())
				{
					BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
					PrintWriter w = new PrintWriter(new java.io.OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true);
					String line;
					while ((line = r.readLine()) != null)
					{
						try
						{
							w.println(control(line.trim()));
						}
						catch (RuntimeException | IOException e)
						{
							w.println("ERROR " + e.getMessage());
						}
					}
				}
				catch (IOException e)
				{
					System.out.println("AtModem control connection ended: " + e);
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	String control(String line) throws IOException
	{
		String[] p = line.split(" ", 3);
		String command = p[0].toUpperCase();
		if (command.equals("SMS") && p.length == 3 && this.cdma)
			return "OK " + join(store(List.of(p[2]), p[1], new SimpleDateFormat("yyyy,MM,dd,HH,mm,ss").format(new java.util.Date())));
		if (command.equals("SMS") && p.length == 3) return "OK " + join(store(buildDeliver(p[1], p[2])));
		if (command.equals("REPORT") && p.length >= 3)
		{
			String[] q = p[2].split(" ");
			return "OK " + join(store(List.of(buildStatusReport(p[1], Integer.parseInt(q[0]), Integer.parseInt(q[1])))));
		}
		if (command.equals("RING") && p.length >= 2)
		{
			reply("\r\nRING\r\n\r\n+CLIP: \"" + p[1] + "\",129,,,,0\r\n");
			return "OK";
		}
		if (command.equals("COUNT")) synchronized (this)
		{
			return "OK " + this.storage.size();
		}
		return "ERROR unknown command: " + line;
	}

	// each entry is { "0" (unread), the PDU (CDMA: the text), the extra fields }
	List<Integer> store(List<String> pdus, String... extra) throws IOException
	{
		List<Integer> indexes = new ArrayList<Integer>();
		synchronized (this)
		{
			for (String pdu : pdus)
			{
				int index = 1;
				while (this.storage.containsKey(index)) index++;
				if (index > CAPACITY) throw new IOException("SIM full");
				String[] entry = new String[2 + extra.length];
				entry[0] = "0";
				entry[1] = pdu;
				System.arraycopy(extra, 0, entry, 2, extra.length);
				this.storage.put(index, entry);
				indexes.add(index);
			}
		}
		if (this.newMessageIndication) for (Integer index : indexes)
			reply("\r\n+CMTI: \"SM\"," + index + "\r\n");
		return indexes;
	}

	/**
	 * SMS-DELIVER PDUs for a text: the SUBMIT parts of the PDU library (GSM 7-bit when the text
	 * allows, else UCS2; split with a concatenation header when long) with the SUBMIT head
	 * (first octet, reference, destination) exchanged for a DELIVER head (first octet, originator)
	 * and the service centre time stamp added after the coding scheme.
	 */
	List<String> buildDeliver(String originator, String text)
	{
		int dcs = (PduUtils.isGsm7bit(text) ? PduUtils.DCS_ENCODING_7BIT : PduUtils.DCS_ENCODING_UCS2);
		List<String> pdus = new ArrayList<String>();
		for (String submit : PduGenerator.generateSubmitPdus("0", text, null, dcs, false, -1, -1, -1, this.nextMpRef))
		{
			// submit: 00 | first octet | reference | 01 81 F0 (destination "0") | PID | DCS | UDL UD
			int firstOctet = Integer.parseInt(submit.substring(2, 4), 16);
			String rest = submit.substring(12);
			String deliver = "00" + String.format("%02X", 0x04 | (firstOctet & 0x40)) + address(originator) + rest.substring(0, 4) + timestamp(0) + rest.substring(4);
			pdus.add(deliver);
		}
		this.nextMpRef = this.nextMpRef % 255 + 1;
		return pdus;
	}

	/** SMS-STATUS-REPORT PDU: reference, recipient, time stamps, status. */
	static String buildStatusReport(String recipient, int reference, int status)
	{
		return "0006" + String.format("%02X", reference) + address(recipient) + timestamp(0) + timestamp(5000) + String.format("%02X", status);
	}

	// address field: digits (international with '+') or alphanumeric text in GSM 7-bit
	static String address(String value)
	{
		if (!value.matches("\\+?[0-9]+"))
		{
			byte[] packed = PduUtils.encode7bitUserData(null, value.getBytes(StandardCharsets.US_ASCII));
			return String.format("%02XD0", (value.length() * 7 + 3) / 4) + hex(packed);
		}
		boolean international = value.startsWith("+");
		String digits = (international ? value.substring(1) : value);
		StringBuilder sb = new StringBuilder(String.format("%02X%s", digits.length(), international ? "91" : "81"));
		String padded = (digits.length() % 2 == 0 ? digits : digits + "F");
		for (int i = 0; i < padded.length(); i += 2)
			sb.append(padded.charAt(i + 1)).append(padded.charAt(i));
		return sb.toString();
	}

	// service centre time stamp for now (+ millis), in the zone of this machine
	static String timestamp(long plusMillis)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis() + plusMillis);
		int quarters = (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / (15 * 60 * 1000);
		int[] v = { cal.get(Calendar.YEAR) % 100, cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND), Math.abs(quarters) };
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < v.length; i++)
		{
			int swapped = ((v[i] % 10) << 4) | (v[i] / 10);
			if (i == 6 && quarters < 0) swapped |= 0x08;
			sb.append(String.format("%02X", swapped));
		}
		return sb.toString();
	}

	static String hex(byte[] data)
	{
		StringBuilder sb = new StringBuilder();
		for (byte b : data)
			sb.append(String.format("%02X", b & 0xFF));
		return sb.toString();
	}
}
