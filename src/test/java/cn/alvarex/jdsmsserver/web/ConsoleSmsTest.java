/*
 * Sends one text from the console to three numbers, cancels all waiting messages, then deletes the
 * cancelled ones. After each step it reads smsserver_out, using the unique text to select this
 * run's rows.
 */
package cn.alvarex.jdsmsserver.web;

import static cn.alvarex.jdsmsserver.web.ConsoleFixture.body;
import static cn.alvarex.jdsmsserver.web.ConsoleFixture.call;
import static cn.alvarex.jdsmsserver.web.ConsoleFixture.login;
import static cn.alvarex.jdsmsserver.web.ConsoleFixture.query;
import static cn.alvarex.jdsmsserver.web.ConsoleFixture.text;
import static org.junit.Assert.assertEquals;

import java.net.URLEncoder;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Sending from the console (/smsAction) and the unsent list: queue, cancel, delete. */
public class ConsoleSmsTest {

	@BeforeClass
	public static void start() throws Exception {
		ConsoleFixture.start("", "login.jsp", "error", "sendMessage.jsp", "error", "unsentrecord.jsp", "message|page.totalNum");
	}

	@AfterClass
	public static void stop() throws Exception {
		ConsoleFixture.stop();
	}

	@Test
	public void sendQueuesEveryNumberThenCancelAndDelete() throws Exception {
		String admin = login("admin", "admin");
		String text = "console " + System.nanoTime();
		// The numbers are separated by both "; " and ",", and all three become rows, so both
		// separators and the space are accepted.
		String sent = body(call("/smsAction", admin, "action=sendMessage&sendport=*&content=" + URLEncoder.encode(text, "UTF-8")
				+ "&mobiles=" + URLEncoder.encode("13800000021; 13800000022,13800000023", "UTF-8")));
		assertEquals(text("settings.sending_add_messages_successfully_to_the_queue_ready_to_send"), sent);
		String rows = "select recipient, status, gateway_id, user_id from smsserver_out where text = ? order by recipient";
		// Each queued row has status U, the chosen port "*" as gateway id, and the logged-in user
		// as owner.
		assertEquals(Arrays.asList("13800000021|U|*|admin", "13800000022|U|*|admin", "13800000023|U|*|admin"), query(rows, text));

		// getResponseCode is called only to send the request and wait for it; the body is not
		// checked.
		call("/smsAction", admin, "action=cancelAllWaitMsg").getResponseCode();
		// Cancelling turns every waiting row of this text to status Z, and deleting then removes
		// them all.
		assertEquals(Arrays.asList("13800000021|Z|*|admin", "13800000022|Z|*|admin", "13800000023|Z|*|admin"), query(rows, text));
		call("/smsAction", admin, "action=deleteAllCanceledMessage").getResponseCode();
		assertEquals(0, query(rows, text).size());
	}
}
