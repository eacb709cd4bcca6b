/*
 * Drives the phone channel end to end over real HTTP against the console: each test starts the
 * fixture with only the phone channel enabled on a free port, registers a phone through /phone and
 * enables it through /device-config. It then runs the server's outbound and inbound phone polling
 * threads one pass at a time with ChannelFixture.runOnce. Rows with gateway_id '$' are fetched by
 * the phone, confirmed as sent, and written back by the next outbound pass. Texts the phone hands
 * in reach smsserver_in after an inbound pass. The IMEI's NewAuth allowance is checked after each
 * step.
 */
package cn.alvarex.jdsmsserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.alvarex.jdsmsserver.web.ConsoleHttpServer;
import cn.alvarex.jdsmsserver.web.NewAuth;
import cn.alvarex.jdsmsserver.web.PhoneInfoCache;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import net.sf.json.JSONArray;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The phone channel job (rows with gateway_id '$'): an unregistered Android phone reports to the
 * console's /phone, is enabled on the console, fetches its texts, reports them sent and hands in a
 * received one; JDSMSServer's phone threads run one pass at a time.
 */
public class PhoneChannelTest {

	/**
	 * JUnit 4 builds a new instance per test, so each test gets its own fixture.
	 */
	private final ChannelFixture fixture = new ChannelFixture();
	private String base;
	private String phoneNo;
	private String imei;

	@Before
	public void setUp() throws Exception {
		int port;
		// Port 0 asks the OS for a free port, which is closed again at once so the console can
		// bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		fixture.start("settings.phone_using=yes\nsettings.device_using=no\nsettings.gateway_using=no\nsettings.using_sorted=4\n"
				+ "settings.console_port=" + port + "\n");
		ConsoleHttpServer.getInstance().start();
		base = "http://127.0.0.1:" + port;
		// n is below 10^8, so the phone number always has 11 digits and the IMEI 15: n=12345 gives
		// 13900012345 and 860000000012345.
		long n = System.nanoTime() % 100000000L;
		phoneNo = "139" + String.format("%08d", n);
		imei = "86" + String.format("%013d", n);
		// first report of a new phone: it gets its phoneDevice.N slot and the unregistered allowance
		phone("action=addPhoneDevice&deviceInfo=test&phoneImei=" + imei + "&phoneNo=" + phoneNo
				+ "&battery=80&chargingStatus=0&powerStatus=1&powerLoadStatus=0");
		// A newly reported, unregistered phone starts with an allowance of 88.
		assertEquals(88, NewAuth.getAvaliableNum(imei));
		// The new phone is expected in slot phoneDevice.0; that slot's name is the key prefix for
		// its .imei entry.
		String slot = JDSMSServer.getInstance().getProperties().getString("phoneDevice.0");
		assertEquals(imei, JDSMSServer.getInstance().getProperties().getString(slot + ".imei"));
		// enabled on the console's phone page
		call(base + "/device-config?action=startPhones&ids=" + phoneNo, null).getResponseCode();
		assertTrue(PhoneInfoCache.getInstance().getUsingPhoneNos().contains(phoneNo));
	}

	@After
	public void tearDown() throws Exception {
		PhoneInfoCache.getInstance().stopPhones(phoneNo);
		PhoneInfoCache.getInstance().deleteAllSendMessages();
		ConsoleHttpServer.getInstance().stop();
		fixture.stop();
	}

	@Test
	public void rowsGoToThePhoneAreMarkedSentAndItsTextsArrive() throws Exception {
		long a = ChannelFixture.insertOut("13800000001", "你好", "$");
		long b = ChannelFixture.insertOut("13800000002", "再见", "$");
		// One outbound pass moves the '$' rows into the phone's queue.
		ChannelFixture.runOnce(JDSMSServer.getInstance().new OutboundPollingThreadPhone());

		JSONArray batch = batch(phone("action=getMessages&usingGatewayId=" + phoneNo));
		assertEquals(2, batch.size());
		// The regex accepts the prefix repeated one or more times before the text.
		assertTrue(batch.getJSONObject(0).getString("message").matches("(<请填写设备注册码>)+你好"));
		// Two fetched texts cost one each: 88 becomes 86.
		assertEquals(86, NewAuth.getAvaliableNum(imei));

		for (int i = 0; i < batch.size(); i++) {
			phone("action=setSentMessages&messageId=" + batch.getJSONObject(i).getString("id") + "&phone=" + phoneNo + "&message=sent");
		}
		// The second pass writes the phone's confirmations back to the rows.
		ChannelFixture.runOnce(JDSMSServer.getInstance().new OutboundPollingThreadPhone());
		// row joins the selected columns with '|'.
		assertEquals("S|" + phoneNo, ChannelFixture.row("smsserver_out", "status, gateway_id", "id", a));
		assertEquals("S|" + phoneNo, ChannelFixture.row("smsserver_out", "status, gateway_id", "id", b));

		phone("action=addInMessage&date=" + System.currentTimeMillis() + "&senderPhoneNumber=13700000000&content="
				+ URLEncoder.encode("收到", "UTF-8") + "&gatewayId=" + phoneNo + "&otherInfo=&encoding=8");
		ChannelFixture.runOnce(JDSMSServer.getInstance().new InboundPollingThreadPhone());
		assertEquals("<请填写设备注册码>收到|" + phoneNo, ChannelFixture.row("smsserver_in", "text, gateway_id", "originator", "13700000000"));
		// The handed-in text costs one more: 86 becomes 85.
		assertEquals(85, NewAuth.getAvaliableNum(imei));
	}

	@Test
	public void anUnregisteredPhoneIsRefusedOnceItsAllowanceIsUsed() throws Exception {
		// With an allowance of 1, only the first of the two rows may go out.
		NewAuth.updateAvaliableNum(imei, 1);
		ChannelFixture.insertOut("13800000001", "最后一条", "$");
		ChannelFixture.insertOut("13800000002", "不再发送", "$");
		ChannelFixture.runOnce(JDSMSServer.getInstance().new OutboundPollingThreadPhone());

		JSONArray batch = batch(phone("action=getMessages&usingGatewayId=" + phoneNo));
		assertEquals(1, batch.size());
		assertTrue(batch.getJSONObject(0).getString("message").matches("(<请填写设备注册码>)+最后一条"));
		assertEquals(0, NewAuth.getAvaliableNum(imei));

		phone("action=addInMessage&date=" + System.currentTimeMillis() + "&senderPhoneNumber=13700000000&content=x&gatewayId="
				+ phoneNo + "&otherInfo=&encoding=0");
		ChannelFixture.runOnce(JDSMSServer.getInstance().new InboundPollingThreadPhone());
		// With the allowance at 0 the inbound text is dropped and the phone is taken out of use.
		assertNull(ChannelFixture.row("smsserver_in", "text", "originator", "13700000000"));
		assertFalse(PhoneInfoCache.getInstance().getUsingPhoneNos().contains(phoneNo));
	}

	@Test
	public void aHeartbeatPutsAPhoneBackInUseThatItsConfigurationHasInUse() throws Exception {
		// a stop that also names a phone not in use pauses this one in memory and leaves using_status=1 saved
		call(base + "/device-config?action=stopPhones&ids=" + phoneNo + ",13900000000", null).getResponseCode();
		assertFalse(PhoneInfoCache.getInstance().getUsingPhoneNos().contains(phoneNo));
		// A repeated report acts as a heartbeat; the saved using_status=1 puts the phone back in
		// use.
		phone("action=addPhoneDevice&deviceInfo=test&phoneImei=" + imei + "&phoneNo=" + phoneNo
				+ "&battery=80&chargingStatus=0&powerStatus=1&powerLoadStatus=0");
		assertTrue(PhoneInfoCache.getInstance().getUsingPhoneNos().contains(phoneNo));
	}

	/** the batch of getMessages: JSON objects, each followed by a comma */
	private static JSONArray batch(String body) {
		// Drops the trailing comma and wraps in brackets: "{a},{b}," becomes "[{a},{b}]"; an empty
		// body gives an empty array.
		return JSONArray.fromObject("[" + (body.endsWith(",") ? body.substring(0, body.length() - 1) : body) + "]");
	}

	/** a POST to the console's /phone as the phone app makes it; the reply body */
	private String phone(String form) throws Exception {
		HttpURLConnection c = call(base + "/phone", form);
		// Fails the test on any status other than 200 before the body is read.
		assertEquals(200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static HttpURLConnection call(String address, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
		// A null form leaves a GET; with a form, setDoOutput makes the request a POST with the
		// form as body.
		if (form != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		return c;
	}
}
