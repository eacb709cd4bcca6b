/*
 * Builds one shared environment in setUp and runs the lettered tests against it in name order,
 * each test relying on what the earlier ones left behind. setUp starts a mosquitto broker on a
 * free port and creates three module objects, each linked to a device path in the working
 * directory. It then writes a configuration naming those paths, initialises the three device
 * stacks and connects an MQTT client, PEER0001, whose incoming payloads land in peerGot. Outbound
 * messages go through the drivers' send calls and are checked against what the modules recorded or
 * what the peer received. Inbound ones are injected at the modules or published to the broker,
 * read by the driver, turned into TmpMsg rows by rows() and reassembled by getMessages. Test a
 * runs before any allowance exists, c starts nbiot1, which f later silences, and g adds a fourth
 * module under /dev.
 */
package cn.alvarex.otherModem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.alvarex.InboundMessage;
import cn.alvarex.Message.MessageEncodings;
import cn.alvarex.OutboundMessage;
import cn.alvarex.OutboundMessage.MessageStatuses;
import cn.alvarex.TmpMsg;
import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.jdsmsserver.web.NewAuth;
import cn.alvarex.otherModem.bean.ModemBean;
import cn.alvarex.otherModem.bean.NbIoTBean;
import cn.alvarex.otherModem.bigdipper.BDDeviceInfoGetter;
import cn.alvarex.otherModem.bigdipper.BDMessageHolder;
import cn.alvarex.otherModem.driver.bigdipperDriver.BDDriver;
import cn.alvarex.otherModem.driver.loraDriver.LoRaDriver;
import cn.alvarex.otherModem.driver.nbiotDriver.SIM7020CNbIoTDriver;
import cn.alvarex.otherModem.modem.BDModem;
import cn.alvarex.otherModem.modem.Modem;
import cn.alvarex.otherModem.modem.NbIoTModem;
import cn.alvarex.otherModem.nbiot.NbIoTDeviceInfoGetter;
import cn.alvarex.otherModem.nbiot.NbIoTMessageHolder;
import cn.alvarex.otherModem.thread.WatchDog;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.BeiDouModule;
import standin.LoRaModule;
import standin.NbIoTModule;
import standin.SerialHost;

/**
 * The LoRa, NB-IoT and BeiDou jobs through the drivers, called the way JDSMSServer's device threads
 * call them (the database's temp-table round trip is done here with TmpMsg rows), against the
 * stand-ins on pseudo-terminals and mosquitto. Run by DeviceJobsTest in its own JVM and working
 * directory: the drivers, the licence store and the watchdog are per-process singletons.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DeviceJobs {
	/**
	 * KEY is given both to the LoRa module and to settings.secretkey, so both ends share one key.
	 * NOTE is the prefix the driver puts before the outbound text of an unregistered device, as
	 * tests a and b assert.
	 */
	static final String KEY = "Key4LoRaTest", LORA_SERIAL = "LORA00000001", IMEI = "861234567890123",
			CARD = "0246810", PEER_CARD = "0135790", NOTE = "<请填写设备注册码>";
	/**
	 * The process working directory: conf/JDSMSServer.conf and the ttyLoRa, ttyNbIoT and ttyBD
	 * links are created here.
	 */
	static File dir;
	static LoRaModule lora;
	static NbIoTModule nb;
	static BeiDouModule bd;
	/**
	 * Every external process started by the class, including the extra link made in g; tearDown
	 * destroys them all.
	 */
	static List<Process> procs = new ArrayList<Process>();
	static int mqttPort;
	static MqttClient peer;
	/**
	 * Filled from the MQTT callback thread and read with poll timeouts, so a missing reply fails
	 * after the timeout instead of hanging.
	 */
	static BlockingQueue<String> peerGot = new LinkedBlockingQueue<String>();

	/**
	 * Port 0 lets the operating system pick an unused port, which is read back and then released
	 * when the socket closes.
	 */
	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@BeforeClass
	public static void setUp() throws Exception {
		dir = new File(System.getProperty("user.dir"));
		mqttPort = freePort();
		// The broker's output is discarded; only its port matters to the drivers and to the peer
		// client.
		procs.add(new ProcessBuilder("mosquitto", "-p", "" + mqttPort).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start());
		lora = new LoRaModule(0, KEY, "0001", "17");
		nb = new NbIoTModule(0, IMEI);
		bd = new BeiDouModule(0, CARD);
		// Each device path is named in the configuration below, so the links must exist before the
		// drivers are initialised.
		procs.add(SerialHost.pty(dir + "/ttyLoRa", lora.getPort()));
		procs.add(SerialHost.pty(dir + "/ttyNbIoT", nb.getPort()));
		procs.add(SerialHost.pty(dir + "/ttyBD", bd.getPort()));
		// The zero slip intervals keep sends from pausing between messages. nbiot1 starts with
		// using_status=0, so it stays idle until test c starts it, while device_check_interval=1
		// lets the watchdog in f react within seconds. The authorize port is a fresh free port on
		// which nothing listens, which is why test d expects a device that is not validated.
		String conf = "settings.lora_using=yes\nsettings.nbiot_using=yes\nsettings.bd_using=yes\nsettings.send_mode=sync\n"
				+ "settings.secretkey=" + KEY + "\nsettings.lora_outbound_slip_interval=0\nsettings.lora_wait_response=300\n"
				+ "settings.mqtt_server=127.0.0.1\nsettings.mqtt_port=" + mqttPort + "\n"
				+ "settings.mqtt_authorize_server=127.0.0.1\nsettings.mqtt_authorize_port=" + freePort() + "\n"
				+ "settings.nbiot_resend_times=1\nsettings.nbiot_outbound_slip_interval=0\n"
				+ "settings.bd_outbound_slip_interval=1\nsettings.bd_wait_for_normal_signal_interval=1\n"
				+ "settings.device_check_interval=1\nsettings.device_restart_sleep_times=300\n"
				+ "random_number_seed=DeviceJobsSeed\n"
				+ "loraDevice.0=lora1,LoRa\nlora1.port=" + dir + "/ttyLoRa\nlora1.baudrate=9600\nlora1.address=0001\n"
				+ "lora1.channel=17\nlora1.type=E32-433T30S\nlora1.serial_number=" + LORA_SERIAL + "\nlora1.using_status=1\n"
				+ "nbiotDevice.0=nbiot1,NbIoT\nnbiot1.port=" + dir + "/ttyNbIoT\nnbiot1.device_type=SIM7020C\n"
				+ "nbiot1.baudrate=9600\nnbiot1.serial_number=" + IMEI + "\nnbiot1.using_status=0\n"
				+ "BDDevice.0=BD1,BD\nBD1.port=" + dir + "/ttyBD\nBD1.baudrate=115200\nBD1.card_number=" + CARD
				+ "\nBD1.serial_number=" + CARD + "\nBD1.using_status=1\n";
		FileUtils.writeStringToFile(new File(dir, "conf/JDSMSServer.conf"), conf, StandardCharsets.UTF_8);
		// Reloads the file just written; the new values must be in place before the device stacks
		// below are initialised.
		JDSMSServer.getInstance().loadConfigurationAgain();
		// The communication ID is computed by the SIM7020C driver from the IMEI and added to the
		// reloaded properties before initForNbIoT reads the NB-IoT device settings.
		JDSMSServer.getInstance().getProperties().setProperty("nbiot1.communication_id",
				SIM7020CNbIoTDriver.getInstance().getCommunicationID(IMEI));
		NewAuth.createAuthorize();
		// as JDSMSServer.run
		LoRaDriver.getInstance().initForLoRa();
		// The three init calls run in the order JDSMSServer.run uses; every later call to the
		// singletons depends on them.
		NbIoTDeviceInfoGetter.getInstance().initForNbIoT();
		BDDeviceInfoGetter.getInstance().initForBD();

		peer = new MqttClient("tcp://127.0.0.1:" + mqttPort, "PEER0001", new MemoryPersistence());
		peer.connect();
		// The peer listens on its own client ID as its topic, which is the recipient the NB-IoT
		// tests send to.
		peer.subscribe("PEER0001", (t, m) -> peerGot.add(new String(m.getPayload(), StandardCharsets.UTF_8)));
	}

	@AfterClass
	public static void tearDown() throws Exception {
		// Clears the LoRa driver's device list before the processes that back those devices are
		// destroyed.
		LoRaDriver.getInstance().deleteAll();
		for (Process p : procs) {
			p.destroy();
		}
		lora.close();
		nb.close();
		bd.close();
	}

	/**
	 * The gateway argument picks the device family: "@" for LoRa, "~" for NB-IoT and "-" for
	 * BeiDou in the tests below, while test d passes a concrete gateway ID instead.
	 */
	static OutboundMessage out(String to, String text, String gateway) {
		OutboundMessage m = new OutboundMessage(to, text);
		m.setGatewayId(gateway);
		m.setDispatchDate(new Date());
		return m;
	}

	/** JDSMSServer.sendMessageLora */
	static void sendLora(OutboundMessage m) {
		LoRaDriver drv = LoRaDriver.getInstance();
		String port = drv.getPortIDByLoop(m);
		m.setUsingPortID(port);
		// A stopped port or a failed authorization returns with the status left untouched, which
		// is why test a checks only that the status is not SENT.
		if (drv.checkStopLoras(port) || !drv.checkAuthorizeInfo(port, m)) {
			return;
		}
		m.setMessageStatus(drv.sendMessage(m) ? MessageStatuses.SENT : MessageStatuses.FAILED);
	}

	/** The temp table (tables.sms_tmp_msg) as DbHelper.addTmpMsg/getTmpMsg store and give back the rows. */
	static List<TmpMsg> rows(List<InboundMessage> in, String tag) {
		// Only the text and the tag are kept in each row; getMessages must rebuild everything
		// else, such as the originator and the gateway, from that text.
		List<TmpMsg> rows = new ArrayList<TmpMsg>();
		for (InboundMessage m : in) {
			TmpMsg t = new TmpMsg();
			t.setPdustring(m.getText());
			t.setMemlocation(tag);
			rows.add(t);
		}
		return rows;
	}

	/** An unregistered device's trial allowance (88 messages), as initAuthorize gives phones. */
	static void allow(String port, String serial) throws Exception {
		// A negative count marks a serial with no licence record, so initAuthorize runs once per
		// serial. Later calls keep whatever allowance remains.
		if (NewAuth.getAvaliableNum(serial) < 0) {
			NewAuth.initAuthorize(port, serial, "");
		}
	}

	static void waitStatus(ModemBean b, String status, int seconds) throws Exception {
		// Polls every 100 ms, so 30 seconds allows up to 300 checks; the loop ends early once the
		// status matches.
		for (int i = 0; i < seconds * 10 && !status.equals(b.getUsingStatus()); i++) {
			Thread.sleep(100);
		}
		// The gateway ID is the failure message, naming the device that did not reach the status.
		assertEquals(b.getGatewayID(), status, b.getUsingStatus());
	}

	@Test
	public void a_unregisteredDeviceWithoutAllowanceIsRefused() throws Exception {
		OutboundMessage m = out("0002", "refused", "@");
		sendLora(m);
		// The -9999 count proves that no allowance exists yet; this holds only because a runs
		// before any test calls allow.
		assertEquals(-9999, NewAuth.getAvaliableNum(LORA_SERIAL));
		assertNotEquals(MessageStatuses.SENT, m.getMessageStatus());
		assertEquals(NOTE + "refused", m.getText());
		Thread.sleep(300);
		// The 300 ms pause gives a frame time to arrive, so an empty list shows that nothing was
		// transmitted.
		assertTrue(lora.frames().isEmpty());

		OutboundMessage b = out(PEER_CARD, "refused", "-");
		// With no allowance for CARD yet, the BeiDou send must also be refused before anything
		// reaches the module.
		BDModem.getInstance().sendMessage(b);
		assertNotEquals(MessageStatuses.SENT, b.getMessageStatus());
		assertTrue(bd.sent().isEmpty());
	}

	@Test
	public void b_loraSendsFragmentsAndReceives() throws Exception {
		allow("lora1", LORA_SERIAL);
		String text = "长短信分片：这是一条经过LoRa加密发送的中文短信";
		OutboundMessage m = out("0002", text, "@");
		m.setEncodingForOthers(MessageEncodings.ENCUCS2);
		sendLora(m);
		assertEquals(MessageStatuses.SENT, m.getMessageStatus());
		String expect = NOTE + text;
		// Ceiling division by 10 gives the number of frames: a prefixed text of 25 characters
		// gives (25 + 9) / 10 = 3 parts.
		int parts = (expect.length() + 9) / 10;
		// Waits up to 2 seconds for all frames to reach the module.
		for (int i = 0; i < 20 && lora.frames().size() < parts; i++) {
			Thread.sleep(100);
		}
		List<LoRaModule.Frame> frames = lora.frames();
		assertEquals(parts, frames.size());
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts; i++) {
			LoRaModule.Frame f = frames.get(i);
			assertEquals("0002", f.address);
			assertEquals("17", f.channel);
			assertEquals("0001", f.originator);
			// The frame's message ID is the outbound ID as eight uppercase hex digits, so ID
			// 0x1A2B appears as 00001A2B.
			assertEquals(String.format("%08X", m.getMessageID()), f.messageId);
			assertEquals(parts, f.parts);
			assertEquals(i + 1, f.part);
			assertEquals("CC", f.coding);
			assertEquals(new SimpleDateFormat("yyyyMMddHHmmss").format(m.getDispatchDate()), f.time);
			sb.append(f.text);
		}
		// Joining the frame texts in index order must give back the prefixed text, so the frames
		// also arrived in part order.
		assertEquals(expect, sb.toString());

		// parts out of order, as JDSMSServer.readLoraMessages
		assertTrue(lora.send("0002", 0x1A2B, 2, 2, "CC", "world"));
		assertTrue(lora.send("0002", 0x1A2B, 2, 1, "AA", "hello "));
		Thread.sleep(500);
		LoRaDriver drv = LoRaDriver.getInstance();
		drv.readLoraMessages();
		List<InboundMessage> in = drv.getInMessages();
		// Fills in which LoRa gateway received each message before the rows are built; the row
		// itself carries only the text and the tag.
		drv.updateReceiveDeviceID(in);
		List<InboundMessage> done = drv.getMessages(rows(in, "LR"));
		assertEquals(1, done.size());
		assertEquals("hello world", done.get(0).getText());
		assertEquals("0002", done.get(0).getOriginator());
		assertEquals("00001A2B", done.get(0).getMessageID());
		assertEquals("lora1", done.get(0).getGatewayId());
	}

	@Test
	public void c_nbiotSerialModuleThroughBroker() throws Exception {
		NbIoTDeviceInfoGetter getter = NbIoTDeviceInfoGetter.getInstance();
		NbIoTBean bean = getter.findDeviceByGatewayID("nbiot1");
		assertTrue(bean.isAT());
		allow(bean.getGatewayID(), IMEI);
		// the console's start: connect and subscribe
		assertTrue(Modem.getDriver("SIM7020C").startDevice(bean.getPortID()));
		assertEquals("1", bean.getUsingStatus());

		OutboundMessage m = out("PEER0001", "hi nb", "~");
		NbIoTModem.getInstance().sendMessage(m);
		assertEquals(MessageStatuses.SENT, m.getMessageStatus());
		String text = NOTE + "hi nb";
		// Waits up to 10 seconds for the broker to deliver the payload to the peer.
		String got = peerGot.poll(10, TimeUnit.SECONDS);
		assertNotNull(got);
		// Expected layout: the ID as 8 lowercase hex digits, 0101, the communication ID, 14
		// digits, 7, the UTF-8 byte length as 3 hex digits, then the text. A 31-byte text gives
		// 01f.
		assertTrue(got, got.matches(String.format("%08x", m.getMessageID()) + "0101" + bean.getCommunicationID()
				+ "\\d{14}7" + String.format("%03x", text.getBytes(StandardCharsets.UTF_8).length) + text));

		String date = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		// The length field 009 is the 9 UTF-8 bytes of the three-character text. QoS 1 asks the
		// broker to deliver the message at least once.
		peer.publish(bean.getCommunicationID(), ("0000002a0101PEER0001" + date + "U009" + "你好四").getBytes(StandardCharsets.UTF_8), 1, false);
		// Gives the broker and the subscription time to deliver the message before the holder is
		// read.
		Thread.sleep(1000);
		NbIoTModem.getInstance().readNbIoTMessages();
		List<InboundMessage> done = NbIoTModem.getInstance().getMessages(rows(NbIoTMessageHolder.getInstance().getInMessages(), "NB"));
		assertEquals(1, done.size());
		assertEquals("你好四", done.get(0).getText());
		assertEquals("PEER0001", done.get(0).getOriginator());
		assertEquals("nbiot1", done.get(0).getGatewayId());
	}

	@Test
	public void d_nbiotVirtualDevice() throws Exception {
		NbIoTDeviceInfoGetter getter = NbIoTDeviceInfoGetter.getInstance();
		// Adds a device with no serial port; the lookup by Vitual-1-COM assumes this is the first
		// virtual device in the process.
		assertTrue(getter.addVitualDevice());
		NbIoTBean bean = getter.findDeviceByPortID("Vitual-1-COM");
		// the licence server on 127.0.0.1 is not there: not validated
		assertTrue(!bean.isValidate());
		allow(bean.getPortID(), bean.getSerialNumber());
		assertTrue(Modem.getDriver(bean.getDeviceType()).startDevice(bean.getPortID()));

		String date = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		String hex = "E58C97E4BAAC"; // 北京, coding U travels as hex here
		// The length 00c, that is 12, counts the hex characters rather than the decoded bytes.
		peer.publish(bean.getCommunicationID(), ("0000002b0101PEER0001" + date + "U00c" + hex).getBytes(StandardCharsets.UTF_8), 1, false);
		Thread.sleep(1000);
		NbIoTModem.getInstance().readNbIoTMessages();
		List<InboundMessage> done = NbIoTModem.getInstance().getMessages(rows(NbIoTMessageHolder.getInstance().getInMessages(), "NB"));
		assertEquals(1, done.size());
		assertEquals("北京", done.get(0).getText());
		assertEquals(bean.getGatewayID(), done.get(0).getGatewayId());

		OutboundMessage m = out("PEER0001", "virtual", bean.getGatewayID());
		NbIoTModem.getInstance().sendMessage(m);
		assertEquals(MessageStatuses.SENT, m.getMessageStatus());
		String got = peerGot.poll(10, TimeUnit.SECONDS);
		// Only the prefix is checked; the peer's queue must be empty of earlier payloads for poll
		// to return this message.
		assertTrue(got, got.startsWith(String.format("%08x", m.getMessageID()) + "0101" + bean.getCommunicationID()));
	}

	@Test
	public void e_beidouSendReceiveReceipt() throws Exception {
		allow("BD1", CARD);
		String text = "北斗短报文测试";
		OutboundMessage m = out(PEER_CARD, text, "-");
		m.setEncodingForOthers(MessageEncodings.ENCUCS2);
		BDModem.getInstance().sendMessage(m);
		assertEquals(MessageStatuses.SENT, m.getMessageStatus());
		String t = NOTE + text;
		String sent = bd.sent().get(0);
		// PEER_CARD has 7 characters, so together with |2| the recipient field is exactly 10
		// characters.
		assertEquals(PEER_CARD + "|2|", sent.substring(0, 10));
		// Characters 10 to 24 hold the ID as 8 hex digits, then 0101 and the GBK byte length as 3
		// hex digits. The comparison is lowercased, so the module's hex case does not matter.
		assertEquals(String.format("%08x0101%03x", m.getMessageID(), t.getBytes("GBK").length), sent.substring(10, 25).toLowerCase());
		assertEquals(t, sent.substring(25));

		bd.send(PEER_CARD, 0x51, 2, 2, "报文");
		bd.send(PEER_CARD, 0x51, 2, 1, "你好北斗");
		// A receipt sent together with the two parts must come back separately from the text
		// messages.
		bd.sendReceipt(PEER_CARD, "0105");
		Thread.sleep(500);
		BDDriver.getInstance().readBigDipperMessages();
		List<InboundMessage> in = BDMessageHolder.getInstance().getInMessages();
		List<InboundMessage> receipts = BDMessageHolder.getInstance().getInMessages(in, MessageEncodings.SC);
		assertEquals(1, receipts.size());
		assertEquals("0105", receipts.get(0).getText());
		assertEquals(PEER_CARD, receipts.get(0).getOriginator());
		// The receipts are taken out before the rows are built, so getMessages does not treat a
		// receipt as a message part.
		in.removeAll(receipts);
		List<InboundMessage> done = BDDriver.getInstance().getMessages(rows(in, "BD"));
		assertEquals(1, done.size());
		assertEquals("你好北斗报文", done.get(0).getText());
		assertEquals(PEER_CARD, done.get(0).getOriginator());
		assertEquals("BD1", done.get(0).getGatewayId());
	}

	@Test
	public void f_watchdogRestartsAModuleThatStopsAnswering() throws Exception {
		NbIoTBean bean = NbIoTDeviceInfoGetter.getInstance().findDeviceByGatewayID("nbiot1");
		WatchDog w = WatchDog.getInstance();
		// The watchdog is a process-wide singleton; as a daemon thread it does not keep the JVM
		// alive once the tests end.
		w.setDaemon(true);
		w.start();
		nb.setSilent(true);
		// The module stops answering, so within 30 seconds the watchdog must mark nbiot1 with
		// status 2. It must then bring it back to 1 within 60 seconds after replies resume.
		waitStatus(bean, "2", 30);
		nb.setSilent(false);
		waitStatus(bean, "1", 60);
	}

	@Test
	public void g_consoleLoRaCheckFindsTheModule() throws Exception {
		// Creating a link under /dev needs write access there, so the test is skipped for ordinary
		// users.
		org.junit.Assume.assumeTrue(new File("/dev").canWrite());
		LoRaModule m = new LoRaModule(0, KEY, "0003", "19");
		// Config mode lets the module answer the driver's query, which reports address 0003 and
		// channel 19.
		m.setConfigMode(true);
		String link = "/dev/ttyUSB57";
		// The link process is added to procs so tearDown destroys it even when an assertion fails.
		procs.add(SerialHost.pty(link, m.getPort()));
		try {
			LoRaDriver drv = LoRaDriver.getInstance();
			drv.deleteAll(); // as DeviceConfigAction.checkDeviceLoRa
			// Rebuilds the device list from scratch after deleteAll, so the lookups below find
			// only what this scan detected.
			drv.getLoRaDeviceInfo();
			assertNotNull(drv.findDeviceByPortID(link));
			assertEquals("0003", drv.findDeviceByPortID(link).getAddress());
			assertEquals("19", drv.findDeviceByPortID(link).getChannel());
		} finally {
			m.close();
		}
	}
}
