/*
 * Creates a user through the admin console, recharges it with 3 messages and puts it under the
 * limit. It then logs in as that user and sends through /sendSms. Two recipients cost two of the
 * three messages, and a further two, with only one left, are refused as a whole.
 */
package cn.alvarex.jdsmsserver.web;

import static cn.alvarex.jdsmsserver.web.ConsoleFixture.body;
import static cn.alvarex.jdsmsserver.web.ConsoleFixture.call;
import static cn.alvarex.jdsmsserver.web.ConsoleFixture.login;
import static cn.alvarex.jdsmsserver.web.ConsoleFixture.multipart;
import static cn.alvarex.jdsmsserver.web.ConsoleFixture.query;
import static cn.alvarex.jdsmsserver.web.ConsoleFixture.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Users (/systemManager): add, recharge, quota limit; a limited user's sends (/sendSms) are charged per
 * message and refused beyond the quota.
 */
public class ConsoleUserTest {

	@BeforeClass
	public static void start() throws Exception {
		ConsoleFixture.start("", "login.jsp", "error", "sendMessage.jsp", "error", "user-maintain.jsp", "message");
	}

	@AfterClass
	public static void stop() throws Exception {
		ConsoleFixture.stop();
	}

	private static String send(String cookie, String text, String mobiles) throws Exception {
		// No file is attached, so only the form fields are posted.
		return body(multipart("/sendSms", cookie, null, null, "mobiles", mobiles, "content", text, "sendport", "*"));
	}

	@Test
	public void limitedUserIsChargedPerMessage() throws Exception {
		String admin = login("admin", "admin");
		// The modulo keeps the id at "u" plus at most eight digits.
		String id = "u" + System.nanoTime() % 100000000;
		// The system-manager actions answer in XML, where <error>0</error> marks success.
		assertTrue(body(call("/systemManager", admin, "action=addUser&userId=" + id + "&password=pw1&userDesc=test")).contains("<error>0</error>"));
		assertTrue(body(call("/systemManager", admin, "action=userChargeUp&userId=" + id + "&addNumber=3"))
				.contains("<surplusNumber>3</surplusNumber>"));
		// A recharge also writes one record row holding the amount added.
		assertEquals(Arrays.asList("3"), query("select add_number from smsserver_addrecord where user_id = ?", id));
		// Only the request is fired here; the response body is not checked.
		call("/systemManager", admin, "action=usersetlimit&selectFlag=" + id).getResponseCode();

		String user = login(id, "pw1");
		String text = "quota " + System.nanoTime();
		assertEquals(text("settings.sending_add_messages_successfully_to_the_queue_ready_to_send"),
				send(user, text, "13800000031,13800000032"));
		// 3 minus two recipients leaves 1, so the user is charged per recipient and not per send.
		assertEquals(Arrays.asList("1"), query("select surplus_number from smsserver_user where user_id = ?", id));
		// two more with one left: nothing is queued, nothing charged
		send(user, text, "13800000033,13800000034");
		// Still only the first two rows exist: two recipients needing 2 against 1 left are refused
		// as a whole, not in part.
		assertEquals(Arrays.asList("2"), query("select count(*) from smsserver_out where text = ?", text));
		assertEquals(Arrays.asList("1"), query("select surplus_number from smsserver_user where user_id = ?", id));
	}
}
