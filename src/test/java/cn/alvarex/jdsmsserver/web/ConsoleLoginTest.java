/*
 * Exercises the console login through real HTTP. A wrong password, or a wrong or reused captcha
 * code, leaves the session without a user. A correct login redirects, replaces the session and
 * stores the user, and logout removes that session.
 */
package cn.alvarex.jdsmsserver.web;

import static cn.alvarex.jdsmsserver.web.ConsoleFixture.body;
import static cn.alvarex.jdsmsserver.web.ConsoleFixture.call;
import static cn.alvarex.jdsmsserver.web.ConsoleFixture.captcha;
import static cn.alvarex.jdsmsserver.web.ConsoleFixture.session;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Log in / out with the captcha (/login, /logout, /captcha); the user table holds admin/admin. */
public class ConsoleLoginTest {

	@BeforeClass
	public static void start() throws Exception {
		ConsoleFixture.start("", "login.jsp", "error");
	}

	@AfterClass
	public static void stop() throws Exception {
		ConsoleFixture.stop();
	}

	/**
	 * The expected captcha answer, read from the session behind the cookie.
	 */
	private static String code(String cookie) throws Exception {
		return (String) session(cookie).getAttribute(LoginAction.CODE_KEY);
	}

	@Test
	public void wrongPasswordOrCaptchaIsRefused() throws Exception {
		String cookie = captcha(null);
		HttpURLConnection c = call("/login", cookie, "userId=admin&password=wrong&code=" + code(cookie));
		// A refused login answers 200 with the error view, which prints only the error text.
		assertEquals(200, c.getResponseCode());
		assertEquals("用户名或密码错误！", body(c));

		// A fresh captcha on the same session stores a new code for the next two tries.
		captcha(cookie);
		String code = code(cookie);
		assertEquals("验证码错误，请重新输入！", body(call("/login", cookie, "userId=admin&password=admin&code=" + code + "0")));
		// a code is good for one try only
		assertEquals("验证码错误，请重新输入！", body(call("/login", cookie, "userId=admin&password=admin&code=" + code)));
		// After the refused tries, no user has been stored in the session.
		assertNull(session(cookie).getAttribute("user"));
	}

	@Test
	public void loginSetsUserAndLogoutEndsSession() throws Exception {
		String cookie = captcha(null);
		HttpURLConnection c = call("/login", cookie, "userId=admin&password=admin&code=" + code(cookie));
		assertEquals(302, c.getResponseCode());
		assertTrue(c.getHeaderField("Location").endsWith("/smsAction?action=Init"));
		// the login opens a new session; the one from before it is gone
		assertNull(session(cookie));
		cookie = c.getHeaderField("Set-Cookie").split(";")[0];
		// The session stores the User object itself under "user", not just an id.
		assertEquals("admin", ((User) session(cookie).getAttribute("user")).getUserId());

		// The logout redirects, and afterwards no session is found for the cookie.
		assertEquals(302, call("/logout", cookie, null).getResponseCode());
		assertNull(session(cookie));
	}
}
