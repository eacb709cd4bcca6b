/*
 * Checks the cloud SMS path in one pass. Each test registers a fresh account with the CloudSms
 * server on port 8070, inserts rows with gateway_id '#' and runs one pass of the server's gateway
 * polling thread. It then reads back the row status, CloudSms's record file and the remaining
 * count. setUp resets GatewayClientSms's singleton only after the fixture has loaded the new
 * settings, so that the client uses this test's account.
 */
package cn.alvarex.jdsmsserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.alvarex.GatewayClient;
import cn.alvarex.GatewayClientSms;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.CloudSms;

/**
 * The cloud SMS channel job (rows with gateway_id '#'): JDSMSServer's gateway thread, one pass,
 * against the platform stand-in on 127.0.0.1:8070 (the port GatewayClientSms calls).
 */
public class GatewayChannelTest {

	private final ChannelFixture fixture = new ChannelFixture();
	private CloudSms cloud;
	private File record;
	private String serial;

	@Before
	public void setUp() throws Exception {
		// A serial taken from nanoTime keeps each run's account apart from earlier ones.
		serial = "T" + System.nanoTime();
		// md.* as the console's gateway registration saves them
		fixture.start("settings.gateway_using=yes\nsettings.device_using=no\nsettings.phone_using=no\nsettings.using_sorted=2\n"
				+ "service.ip=127.0.0.1\nmd.userName=" + serial + "\nmd.pwd=" + GatewayClient.getMD5(serial + "pw") + "\nmd.register=true\n");
		// The client keeps the settings of its first use; this test's server starts it afresh.
		Field instance = GatewayClientSms.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// Clearing the private static field makes the next getInstance build a client from the
		// settings just loaded.
		instance.set(null, null);
		record = File.createTempFile("cloudsms", ".txt");
		// The file is deleted so that its existence later shows that something was sent.
		record.delete();
		cloud = CloudSms.start(8070, record);
		assertEquals("0", GatewayClientSms.getInstance().gatewayApply(serial, "pw", "13800000000", "测试公司", ""));
	}

	@After
	public void tearDown() throws Exception {
		cloud.stop();
		fixture.stop();
	}

	@Test
	public void paidRowsAreSentRecordedAndCharged() throws Exception {
		get("http://127.0.0.1:8070/test/balance?userId=" + serial + "&balance=10");
		// The long text has 3 + 7 × 10 = 73 characters, more than the 67 of one segment, so it
		// counts as 2. Together with the short text's 1, that uses 3 of a balance of 10 and leaves
		// 7.
		String longText = "长短信" + "一二三四五六七八九十".repeat(7);
		long a = ChannelFixture.insertOut("13800000001", "你好", "#");
		long b = ChannelFixture.insertOut("13800000002", longText, "#");

		ChannelFixture.runOnce(JDSMSServer.getInstance().new OutboundPollingThreadGateway());

		assertEquals("S", ChannelFixture.row("smsserver_out", "status", "id", a));
		assertEquals("S", ChannelFixture.row("smsserver_out", "status", "id", b));
		String sent = new String(Files.readAllBytes(record.toPath()), StandardCharsets.UTF_8);
		// Each sent message appears in the record on a tab-separated line, with 【 following the
		// text.
		assertTrue(sent, sent.contains("\t13800000001\t你好【"));
		assertTrue(sent, sent.contains("\t13800000002\t" + longText + "【"));
		// 1 + 2 segments of 67 characters
		assertEquals(7, GatewayClientSms.getSurplusNumber());
		assertEquals("7", GatewayClientSms.getInstance().getBalance());
	}

	@Test
	public void unpaidAccountSendsNothing() throws Exception {
		long a = ChannelFixture.insertOut("13800000001", "你好", "#");

		ChannelFixture.runOnce(JDSMSServer.getInstance().new OutboundPollingThreadGateway());

		// No balance was set, so the count stays 0, the row stays unsent with gateway '#', and
		// CloudSms never writes its record.
		assertEquals(0, GatewayClientSms.getSurplusNumber());
		assertEquals("U|#", ChannelFixture.row("smsserver_out", "status, gateway_id", "id", a));
		assertFalse(record.exists());
	}

	private static String get(String address) throws Exception {
		try (InputStream in = new URL(address).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
