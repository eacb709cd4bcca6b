/*
 * Checks the device licence through the console's HTTP actions and through NewAuth directly.
 * Phones report through /phone and are registered or started through /device-config, while an
 * AtModem thread on TCP covers the network-device path. Each test draws a new phone number and
 * IMEI from nanoTime, so tests can share the server, the caches and the licence store.
 */
package cn.alvarex.jdsmsserver.web;

import static cn.alvarex.jdsmsserver.web.ConsoleFixture.body;
import static cn.alvarex.jdsmsserver.web.ConsoleFixture.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.alvarex.InboundMessage;

import java.io.File;
import java.net.ServerSocket;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.AtModem;

/**
 * The licence (NewAuth) as the console and the phone channel (/phone) meet it: a phone reporting for
 * the first time gets 88 messages, no registration code passes, a stored "authorised" flag is not
 * trusted, and a modem (the AT-modem stand-in over TCP) has no allowance.
 */
public class DeviceLicenceTest {

	@BeforeClass
	public static void start() throws Exception {
		// Phone support is switched on through extraConf. Views paired with null are copied as
		// shipped; the others print the named attributes.
		ConsoleFixture.start("settings.phone_using=yes\n", "phone-register.jsp", "message|error", "phoneInfoPage.jsp", null, "header.jsp", null,
				"device-config.jsp", "message", "device-register.jsp", "message|error");
	}

	@AfterClass
	public static void stop() throws Exception {
		ConsoleFixture.stop();
	}

	/** a number no phone has reported yet */
	private static String newPhoneNo() {
		// 10000000 plus a remainder below 90000000 always has eight digits. For example, remainder
		// 5 gives 13910000005.
		return "139" + (10000000 + System.nanoTime() % 90000000);
	}

	/** a phone's first report through /phone; returns its IMEI */
	private static String report(String phoneNo) throws Exception {
		// The remainder keeps the IMEI at "86" plus at most thirteen digits, and nanoTime makes it
		// differ per call.
		String imei = "86" + (System.nanoTime() % 10000000000000L);
		assertEquals(200, call("/phone", null, "action=addPhoneDevice&deviceInfo=Android&phoneImei=" + imei + "&phoneNo=" + phoneNo
				+ "&battery=80&chargingStatus=0&powerStatus=1&powerLoadStatus=0").getResponseCode());
		return imei;
	}

	private static List<InboundMessage> receive(String phoneNo) throws Exception {
		assertEquals(200, call("/phone", null, "action=addInMessage&date=" + System.currentTimeMillis()
				+ "&senderPhoneNumber=13900000000&content=hi&gatewayId=" + phoneNo + "&encoding=8").getResponseCode());
		// The cache is read right after the POST; the tests expect only this call's message in the
		// list, one when kept and none when dropped.
		return PhoneInfoCache.getInstance().getInMessages();
	}

	@Test
	public void registrationCodeIsRefused() throws Exception {
		String phoneNo = newPhoneNo();
		String imei = report(phoneNo);
		// The view prints message|error, and the registration code is refused with both texts.
		assertEquals("注册码无效！|授权无效", body(call("/device-config", null,
				"action=regPhoneDevice&phoneNo=" + phoneNo + "&serialnum=" + imei + "&regcode=A1B2-C3D4-E5F6")));
		// a row marked authorised with a stored code still does not pass
		NewAuth.saveAuthorize(phoneNo, imei, "A1B2-C3D4-E5F6");
		// Even after saveAuthorize, checkDeviceAuth stays false and no authorize_time is recorded.
		assertFalse(NewAuth.checkDeviceAuth(imei));
		assertNull(NewAuth.getAuthorizeInfo(imei, "authorize_time"));
	}

	@Test
	public void modemFoundOverIpIsUnregistered() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		String[] args = { "--port", "" + port, "--sent", File.createTempFile("sent", ".txt").getPath(), "--imei", "867223000000001" };
		Thread modem = new Thread(() -> {
			try {
				// AtModem.main serves on this thread, which is a daemon so it cannot keep the JVM
				// alive after the tests.
				AtModem.main(args);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		modem.setDaemon(true);
		modem.start();
		// A fixed pause gives the modem thread time to open its port before the console connects.
		Thread.sleep(500);
		assertTrue(body(call("/device-config", null, "action=addNetDevice&deviceIp=127.0.0.1&startPort=" + port + "&endPort=" + port))
				.contains("<error>0</error>"));
		// checkDevice fills DeviceInfoCache, keyed by ip:port, with what the modem reports,
		// including its IMEI as serial number.
		call("/device-config?action=checkDevice", null, null).getResponseCode();
		SerialModemBean bean = DeviceInfoCache.getInstance().get("127.0.0.1:" + port);
		assertEquals("867223000000001", bean.getSerialnum());
		assertFalse(bean.isValidate());
		assertEquals("注册码无效！|授权无效", body(call("/device-config", null, "action=regDevice&gatewayid=" + bean.getGatewayID()
				+ "&serialnum=867223000000001&regcode=A1B2-C3D4-E5F6")));
		assertFalse(bean.isValidate());
		// The modem stays unvalidated, is refused a code, and its IMEI answers -9999 instead of an
		// allowance.
		assertEquals(-9999, NewAuth.getAvaliableNum("867223000000001"));
	}

	@Test
	public void unregisteredPhoneHas88Messages() throws Exception {
		String phoneNo = newPhoneNo();
		String imei = report(phoneNo);
		// A phone's first report alone gives it 88 messages.
		assertEquals(88, NewAuth.getAvaliableNum(imei));
		assertEquals(200, call("/device-config", null, "action=startPhones&ids=" + phoneNo).getResponseCode());

		List<InboundMessage> in = receive(phoneNo);
		assertEquals(1, in.size());
		// A kept message gets the registration hint in front of its text and costs one unit: 88
		// becomes 87.
		assertEquals("<请填写设备注册码>hi", in.get(0).getText());
		assertEquals(87, NewAuth.getAvaliableNum(imei));

		// the last one is used up: the message is dropped
		NewAuth.updateAvaliableNum(imei, 1);
		// From 1 the count falls to 0 while the list stays empty, so the message that uses the
		// last unit is not delivered.
		assertEquals(0, receive(phoneNo).size());
		assertEquals(0, NewAuth.getAvaliableNum(imei));
	}

	@Test
	public void reportedPhoneIsListed() throws Exception {
		String phoneNo = newPhoneNo();
		report(phoneNo);
		// refreshTest renders the device table, in which a reported phone appears as a cell
		// holding its number.
		assertTrue(body(call("/device-config?action=refreshTest", null, null)).contains("<td>" + phoneNo + "</td>"));
	}

	@Test
	public void phoneLoadedAtStartIsUsableWhenItReports() throws Exception {
		String phoneNo = newPhoneNo();
		String imei = report(phoneNo);
		PhoneInfoCache.getInstance().setRealUsingPhoneFlag(phoneNo, null); // as the start loads it from the conf
		// A second report from the same phone after the flag reset must mark it as really in use,
		// with status "1".
		assertEquals(200, call("/phone", null, "action=addPhoneDevice&deviceInfo=Android&phoneImei=" + imei + "&phoneNo=" + phoneNo
				+ "&battery=80&chargingStatus=0&powerStatus=1&powerLoadStatus=0").getResponseCode());
		assertEquals("1", PhoneInfoCache.getInstance().getAll().stream().filter(p -> phoneNo.equals(p.getPhoneNo())).findFirst().get()
				.getRealUsingtStatus());
	}
}
