/*
 * Posts the data-source connection test with the fixture's database settings and compares each
 * answer with a language text. The correct and the wrong password must give different texts.
 */
package cn.alvarex.jdsmsserver.web;

import static cn.alvarex.jdsmsserver.web.ConsoleFixture.body;
import static cn.alvarex.jdsmsserver.web.ConsoleFixture.call;
import static cn.alvarex.jdsmsserver.web.ConsoleFixture.text;
import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The data-source page (/dataSource): the connection test with good and bad credentials. */
public class ConsoleDataSourceTest {

	@BeforeClass
	public static void start() throws Exception {
		ConsoleFixture.start("", "database-config.jsp", "global_info");
	}

	@AfterClass
	public static void stop() throws Exception {
		ConsoleFixture.stop();
	}

	/**
	 * No cookie is sent, so this action answers without a login; only the password changes between
	 * calls.
	 */
	private static String test(String password) throws Exception {
		return body(call("/dataSource", null, "action=test&datasource.type=mysql8&datasource.ip=127.0.0.1&datasource.port=3306"
				+ "&datasource.databaseName=smsdb&datasource.username=sms&datasource.password=" + password));
	}

	@Test
	public void connectionTestTellsGoodFromBadPassword() throws Exception {
		// The correct password must give failure_info2 and the wrong one failure_info1, so the two
		// keys tell the cases apart.
		assertEquals(text("settings.db_test_failure_info2"), test("sms"));
		assertEquals(text("settings.db_test_failure_info1"), test("wrong"));
	}
}
