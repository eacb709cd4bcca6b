/*
 * Builds modem gateways from gateway settings in a shared PropertiesConfiguration and runs them
 * against AtModem threads. One is reached through a socat pseudo-terminal linked to its TCP port,
 * one directly over TCP, and a third, for another model, later. Each AtModem has a control port
 * that injects messages, reports and calls, and it writes the PDUs it sends to a file. Tests run
 * in name order because state carries over: t1 starts the serial gateway used up to t4, and t2
 * counts down the allowance set in setUp.
 */
package cn.alvarex.modem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.alvarex.AGateway;
import cn.alvarex.ICallNotification;
import cn.alvarex.InboundMessage;
import cn.alvarex.OutboundMessage;
import cn.alvarex.Service;
import cn.alvarex.StatusReportMessage;
import cn.alvarex.helper.AGatewayHelper;
import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.jdsmsserver.gateways.BaseGatewayInfo;
import cn.alvarex.jdsmsserver.gateways.IPModem;
import cn.alvarex.jdsmsserver.gateways.SerialModem;
import cn.alvarex.jdsmsserver.web.DeviceInfoCache;
import cn.alvarex.jdsmsserver.web.NewAuth;
import cn.alvarex.modem.athandler.ATHandler_Huawei_MC323;
import cn.alvarex.modem.athandler.ATHandler_Huawei_ME909;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Modem gateways as the server builds them from gateway.N entries, against the AT-modem stand-in
 * (standin.AtModem): over a pseudo-terminal (socat) and over TCP.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ModemGatewayTest {

	/**
	 * IMEI the serial AtModem reports; the licence row with the trial allowance is keyed by it.
	 */
	static final String IMEI = "867223012345678";
	static File dir;
	static Process socat;
	/**
	 * Path of the pseudo-terminal link that socat creates and modem1 opens as its port.
	 */
	static String link;
	/**
	 * Each AtModem has a data port and a control port; serialControl and ipControl are the control
	 * ports that tests send commands to.
	 */
	static int serialControl, ipPort, ipControl;
	/**
	 * The serial gateway started in t1 and reused until t4 stops it.
	 */
	static ModemGateway serial;
	static PropertiesConfiguration prop = new PropertiesConfiguration();
	static String userDir = System.getProperty("user.dir");

	@BeforeClass
	public static void setUp() throws Exception {
		dir = Files.createTempDirectory("modem-test").toFile();
		// the licence store (Derby) lives under user.dir/conf
		System.setProperty("user.dir", dir.getPath());
		NewAuth.createAuthorize();
		// Short AT waits keep the tests fast; these are global settings of the shared Service.
		Service.getInstance().getSettings().AT_WAIT = 50;
		Service.getInstance().getSettings().AT_WAIT_AFTER_RESET = 100;
		Service.getInstance().getSettings().AT_WAIT_CGMS = 10;
		int serialPort = freePort();
		serialControl = freePort();
		ipPort = freePort();
		ipControl = freePort();
		startModem(serialPort, serialControl, "serial-sent.txt", IMEI);
		startModem(ipPort, ipControl, "ip-sent.txt", "867223000000002");
		link = dir.getPath() + "/ttyUSB0";
		// socat links a raw, non-echoing pseudo-terminal at link to the serial AtModem's TCP port;
		// wait-slave holds back until the gateway opens the terminal.
		socat = new ProcessBuilder("socat", "PTY,link=" + link + ",raw,echo=0,wait-slave", "TCP:127.0.0.1:" + serialPort).start();
		// Waits up to 5 seconds, 50 times 100 ms, for the link to appear.
		for (int i = 0; i < 50 && !new File(link).exists(); i++)
			Thread.sleep(100);
		prop.setProperty("gateway.0", "modem1,SerialModem");
		gatewayConf("modem1", "port", link, "baudrate", "115200", "manufacturer", "Huawei", "model", "E173");
		// modem2 points at a device file that is never created, for the NOPORT case in t1.
		gatewayConf("modem2", "port", dir.getPath() + "/ttyUSB9", "baudrate", "115200", "manufacturer", "Huawei", "model", "E173");
		gatewayConf("modem3", "ip", "127.0.0.1", "port", "" + ipPort, "ipprotocol", "binary", "baudrate", "115200", "manufacturer", "Huawei", "model", "E173");
		// modem3 and modem4 use the same IP AtModem; only the model differs, and it selects a
		// different AT handler.
		gatewayConf("modem4", "ip", "127.0.0.1", "port", "" + ipPort, "ipprotocol", "binary", "baudrate", "115200", "manufacturer", "Huawei", "model", "ME909");
		// the serial modem has the trial allowance of an unregistered device, the IP modems none
		NewAuth.initAuthorize("modem1", IMEI, "");
		NewAuth.updateAvaliableNum(IMEI, 88);
	}

	@AfterClass
	public static void tearDown() {
		// socat is a separate process and is destroyed here; the AtModem threads are daemons and
		// end with the JVM.
		if (socat != null)
			socat.destroy();
		System.setProperty("user.dir", userDir);
	}

	/**
	 * kv is read as key/value pairs under id. Every gateway gets PDU protocol and both directions,
	 * so a test that wants TEXT overrides protocol afterwards, as t7 does.
	 */
	static void gatewayConf(String id, String... kv) {
		for (int i = 0; i < kv.length; i += 2)
			prop.setProperty(id + "." + kv[i], kv[i + 1]);
		prop.setProperty(id + ".protocol", "PDU");
		prop.setProperty(id + ".inbound", "yes");
		prop.setProperty(id + ".outbound", "yes");
	}

	static ModemGateway create(BaseGatewayInfo info) throws Exception {
		// create must succeed; the gateway it built is then used as a ModemGateway.
		assertTrue(info.create());
		return (ModemGateway) info.getGateway();
	}

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static void startModem(int port, int control, String sent, String imei, String... more) {
		List<String> list = new ArrayList<String>(List.of("--port", "" + port, "--control", "" + control, "--sent", new File(dir, sent).getPath(), "--imei", imei));
		list.addAll(List.of(more));
		final String[] args = list.toArray(new String[0]);
		Thread t = new Thread(() -> {
			try {
				standin.AtModem.main(args);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		t.setDaemon(true);
		t.start();
	}

	static String control(int port, String line) throws Exception {
		// Retries up to 50 times, 100 ms apart, while the control port refuses connections,
		// because the AtModem thread may not be listening yet. Each command uses a new socket and
		// returns one reply line.
		for (int i = 0; i < 50; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				PrintWriter w = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8);
				w.println(line);
				return new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
			} catch (java.net.ConnectException e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("no stand-in on " + port);
	}

	static List<String> sent(String file) throws Exception {
		File f = new File(dir, file);
		// A missing file means nothing has been sent yet and is read as an empty list.
		return f.exists() ? Files.readAllLines(f.toPath()) : new ArrayList<String>();
	}

	@Test
	public void t0_parsesTheThreeListingsAndKeepsAnIncompletePart() throws Exception {
		// A gateway on a nonexistent port is enough here: it is never started, and only the
		// parsing and joining of text are used.
		ModemGateway gw = new ModemGateway(ModemGateway.ModemTypes.SERIAL, "p", "/nonexistent", 9600, null, null);
		// part 3 of 4 (sample of ATHandler_Yuga.main), listed twice the way the CMGR-based handlers join entries
		String part = "0891683108100005F04005A10180F600089120720171302388050003EF040367E56D4191CF300167E58BDD8D393001529E4E1A52A1FF0C8FD853EF53C252A0591A79CD4F1860E06D3B52A8FF0C514D8D396D4191CF98864E0D505C30024E0B8F7D57305740FF1A00680074007400700073003A002F002F006100700070002E00310030003000380036002E0063006E002F0044004C0031003000300073006D3002";
		List<InboundMessage> read = new ArrayList<InboundMessage>();
		// The two entries are separated by "\n" and by "\r", and the second header has a space
		// after its comma, so both forms must parse.
		gw.parseMessages("+CMGL: 3,0,\"\",26\n" + part + "+CMGL: 7, 0,\"\",26\r" + part + "\nOK", "SM", read, new IdentityHashMap<InboundMessage, String>());
		assertEquals(2, read.size());
		assertEquals(7, read.get(1).getMemIndex());
		// With the other parts absent, joinParts finds no complete message and returns an empty
		// list.
		assertEquals(0, gw.joinParts(read).size());

		gw.setProtocol(AGatewayHelper.Protocols.TEXT);
		read.clear();
		// In TEXT mode a body runs up to the next +CMGL header and keeps its inner newlines, so
		// the first text is hello\nworld.
		gw.parseMessages("+CMGL: 1,\"REC UNREAD\",\"+8613912345678\",,\"24/12/14,20:00:00+32\"\nhello\nworld\n"
				+ "+CMGL: 2,\"REC READ\",\"10086\",,\"24/12/14,20:01:00+32\"\nsecond\n\nOK", "SM", read, new IdentityHashMap<InboundMessage, String>());
		assertEquals(2, read.size());
		assertEquals("hello\nworld", read.get(0).getText());
		assertEquals("10086", read.get(1).getOriginator());

		read.clear();
		// A ^HCMGR listing with CR line ends must yield the originator, memory index 4 and the
		// CDMA flag.
		gw.parseMessages("^HCMGR:13912345678,2024,12,14,20,05,09,0,1,5,0,0,0,2#4#\rhello\rOK\r", "ME", read, new IdentityHashMap<InboundMessage, String>());
		assertEquals("hello", read.get(0).getText());
		assertEquals("13912345678", read.get(0).getOriginator());
		assertEquals(4, read.get(0).getMemIndex());
		assertTrue(read.get(0).isCdmaFlag());
	}

	@Test
	public void t1_serialGatewayStartsAndMissingPortIsNoPort() throws Exception {
		serial = create(new SerialModem("modem1", prop, null));
		// modem1 opens the socat link and must reach STARTED; the following tests reuse this
		// gateway.
		serial.startGateway();
		assertEquals(AGatewayHelper.GatewayStatuses.STARTED, serial.getStatus());

		ModemGateway missing = create(new SerialModem("modem2", prop, null));
		// With no device file the gateway ends in NOPORT instead of throwing, and stopGateway
		// still moves it to STOPPED.
		missing.startGateway();
		assertEquals(AGatewayHelper.GatewayStatuses.NOPORT, missing.getStatus());
		missing.stopGateway();
		assertEquals(AGatewayHelper.GatewayStatuses.STOPPED, missing.getStatus());
	}

	@Test
	public void t2_sendsUcs2AndLongTextInPartsWithRefNo() throws Exception {
		OutboundMessage msg = new OutboundMessage("+8613912345678", "你好");
		// The send returns true and marks the message SENT, with reference "0" as the first send.
		assertTrue(serial.sendMessage(msg));
		assertEquals(OutboundMessage.MessageStatuses.SENT, msg.getMessageStatus());
		assertEquals("0", msg.getRefNo());
		List<String> pdus = sent("serial-sent.txt");
		assertEquals(1, pdus.size());
		// unregistered: the text carries the registration hint, in UCS2 (DCS 08)
		assertTrue(pdus.get(0), pdus.get(0).endsWith("003C8BF7586B51998BBE59076CE8518C7801003E4F60597D"));

		StringBuilder longText = new StringBuilder();
		for (int i = 0; i < 20; i++)
			longText.append("0123456789");
		OutboundMessage longMsg = new OutboundMessage("13912345678", longText.toString());
		assertTrue(serial.sendMessage(longMsg));
		// 9 + 200 chars in UCS2: 4 parts of up to 67
		assertEquals(5, sent("serial-sent.txt").size());
		assertEquals("4", longMsg.getRefNo());
		// Each send costs one unit of the 88 set in setUp, whatever its number of parts: 88 minus
		// 2 gives 86.
		assertEquals(86, NewAuth.getAvaliableNum(IMEI));
	}

	@Test
	public void t3_readsJoinedMultipartAndStatusReportThenDeletes() throws Exception {
		StringBuilder longText = new StringBuilder();
		for (int i = 0; i < 20; i++)
			longText.append("abcdefghij");
		// The control port answers with the storage indexes used: the 200-character text takes 1
		// and 2, and the report takes 3.
		assertEquals("OK 1,2", control(serialControl, "SMS +8613912345678 " + longText));
		assertEquals("OK 3", control(serialControl, "REPORT +8613912345678 4 0"));
		List<InboundMessage> msgs = new ArrayList<InboundMessage>();
		// The two parts are joined, so three stored entries come back as two messages.
		assertEquals(2, serial.readMessages(msgs, InboundMessage.MessageClasses.ALL));
		// The order is not fixed, so the report's position is found from its type.
		int r = (msgs.get(0) instanceof StatusReportMessage ? 0 : 1);
		InboundMessage joined = msgs.get(1 - r);
		assertEquals(longText.toString(), joined.getText());
		// The joined message keeps both storage indexes, comma-separated, so deleting it removes
		// both parts.
		assertEquals("1,2", joined.getMpMemIndex());
		assertTrue(joined.getOriginator().endsWith("8613912345678"));
		StatusReportMessage report = (StatusReportMessage) msgs.get(r);
		// The report carries the reference given in the REPORT command.
		assertEquals("4", report.getRefNo());
		assertEquals(StatusReportMessage.DeliveryStatuses.SENT, report.getStatus());
		for (InboundMessage m : msgs)
			assertTrue(serial.deleteMessage(m));
		// COUNT 0 confirms that both parts and the report were deleted.
		assertEquals("OK 0", control(serialControl, "COUNT"));
	}

	@Test
	public void t3b_deleteAfterProcessingWithoutDatabaseReadsAsBefore() throws Exception {
		// no db1 for the temporary table: the message is returned directly, not flagged for deletion
		new File(dir, "conf").mkdirs();
		// Writes a conf that only turns on delete-after-processing; the reload reads it because
		// user.dir points at the temporary directory.
		Files.writeString(new File(dir, "conf/JDSMSServer.conf").toPath(), "settings.delete_after_processing=yes\n");
		JDSMSServer.getInstance().loadConfigurationAgain();
		control(serialControl, "SMS +8613912345678 hello");
		List<InboundMessage> msgs = new ArrayList<InboundMessage>();
		assertEquals(1, serial.readMessages(msgs, InboundMessage.MessageClasses.ALL));
		assertEquals("hello", msgs.get(0).getText());
		assertFalse(msgs.get(0).isTmpDeleteFlag());
		// Since the message is not flagged, the test deletes it itself, so the modem store is
		// empty for later tests.
		assertTrue(serial.deleteMessage(msgs.get(0)));
		// The setting is turned back off so later tests read as before.
		Files.writeString(new File(dir, "conf/JDSMSServer.conf").toPath(), "settings.delete_after_processing=no\n");
		JDSMSServer.getInstance().loadConfigurationAgain();
	}

	@Test
	public void t4_incomingCallReachesCallNotification() throws Exception {
		final BlockingQueue<String> calls = new ArrayBlockingQueue<String>(5);
		// The callback may run on another thread, so calls go through a blocking queue, and poll
		// waits up to 5 seconds.
		Service.getInstance().setCallNotification(new ICallNotification() {
			public void process(AGateway gateway, String callerId) {
				calls.add(gateway.getGatewayId() + " " + callerId);
			}
		});
		Service.getInstance().startService();
		assertEquals("OK", control(serialControl, "RING +8613912345678"));
		assertEquals("modem1 +8613912345678", calls.poll(5, TimeUnit.SECONDS));
		Service.getInstance().stopService();
		// the modem still answers after the unsolicited lines
		assertTrue(serial.getAtHandler().isAlive());
		serial.stopGateway();
		assertEquals(AGatewayHelper.GatewayStatuses.STOPPED, serial.getStatus());
	}

	@Test
	public void t5_ipModemWithoutAllowanceIsRefused() throws Exception {
		// modem3's IMEI has no allowance, so the gateway starts but may neither send nor read.
		ModemGateway ip = create(new IPModem("modem3", prop, null));
		ip.startGateway();
		assertEquals(AGatewayHelper.GatewayStatuses.STARTED, ip.getStatus());
		OutboundMessage msg = new OutboundMessage("+8613912345678", "hello");
		assertFalse(ip.sendMessage(msg));
		assertEquals(OutboundMessage.MessageStatuses.FAILED, msg.getMessageStatus());
		// The refused message never reaches the modem: the send returns false, the status is
		// FAILED, and no PDU is written.
		assertEquals(0, sent("ip-sent.txt").size());
		control(ipControl, "SMS +8613912345678 hello");
		// The SMS stays stored on the modem while readMessages returns 0, which leaves it for t6
		// to read.
		assertEquals(0, ip.readMessages(new ArrayList<InboundMessage>(), InboundMessage.MessageClasses.ALL));
		ip.stopGateway();
	}

	@Test
	public void t6_me909HandlerReadsByCmgrAndDeletesWhileListing() throws Exception {
		// modem3's entry is dropped from DeviceInfoCache before modem4 is built for the same
		// modem.
		DeviceInfoCache.getInstance().remove("modem3");
		ModemGateway ip = create(new IPModem("modem4", prop, null));
		assertTrue(ip.getAtHandler() instanceof ATHandler_Huawei_ME909);
		// modem4 gets 88 units so it may read the message left by t5, and it is set back to 0 at
		// the end.
		NewAuth.initAuthorize("modem4", "867223000000002", "");
		NewAuth.updateAvaliableNum("867223000000002", 88);
		ip.startGateway();
		List<InboundMessage> msgs = new ArrayList<InboundMessage>();
		// This handler reads entries one by one and deletes each while listing, so COUNT is 0
		// right after reading, with no deleteMessage.
		assertEquals(1, ip.readMessages(msgs, InboundMessage.MessageClasses.ALL));
		assertEquals("hello", msgs.get(0).getText());
		assertEquals("OK 0", control(ipControl, "COUNT"));
		ip.stopGateway();
		NewAuth.updateAvaliableNum("867223000000002", 0);
	}

	@Test
	public void t7_mc323ReadsUcs2TextAndSendsInCdmaTextMode() throws Exception {
		int port = freePort(), ctl = freePort();
		String sn = "86000000000000005"; // the stand-in's phonebook "WMSN" entry
		startModem(port, ctl, "cdma-sent.txt", sn, "--manufacturer", "Huawei", "--model", "MC323");
		gatewayConf("modem5", "ip", "127.0.0.1", "port", "" + port, "ipprotocol", "binary", "baudrate", "115200", "manufacturer", "Huawei", "model", "MC323");
		// TEXT replaces the PDU protocol that gatewayConf set.
		prop.setProperty("modem5.protocol", "TEXT");
		ModemGateway gw = create(new IPModem("modem5", prop, null));
		assertTrue(gw.getAtHandler() instanceof ATHandler_Huawei_MC323);
		NewAuth.initAuthorize("modem5", sn, "");
		NewAuth.updateAvaliableNum(sn, 88);
		// 不 (4E0D) and 上 (4E0A) put CR and LF bytes into the raw UCS-2 text
		assertEquals("OK 1", control(ctl, "SMS 13912345678 你好，明天上午不见不散"));
		gw.startGateway();
		assertEquals(AGatewayHelper.GatewayStatuses.STARTED, gw.getStatus());
		List<InboundMessage> msgs = new ArrayList<InboundMessage>();
		assertEquals(1, gw.readMessages(msgs, InboundMessage.MessageClasses.ALL));
		// The whole text must come back intact despite those bytes, and the message is flagged
		// CDMA.
		assertEquals("你好，明天上午不见不散", msgs.get(0).getText());
		assertEquals("13912345678", msgs.get(0).getOriginator());
		assertTrue(msgs.get(0).isCdmaFlag());
		assertTrue(gw.deleteMessage(msgs.get(0)));
		assertEquals("OK 0", control(ctl, "COUNT"));
		assertTrue(gw.sendMessage(new OutboundMessage("13912345678", "收到")));
		// The sent line shows CDMA text mode, with the unregistered hint in front of the text.
		assertEquals(List.of("CDMA 13912345678 <请填写设备注册码>收到"), sent("cdma-sent.txt"));
		// One read and one send each cost a unit: 88 minus 2 gives 86.
		assertEquals(86, NewAuth.getAvaliableNum(sn));
		gw.stopGateway();
		NewAuth.updateAvaliableNum(sn, 0);
	}
}
