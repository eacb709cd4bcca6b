/*
 * Seeds two failed outbound rows directly in the database, then uses the logged-in console on
 * them. It filters by a keyword, resends the matching row and exports the keyword's rows. It
 * checks both the database and the first bytes of the download.
 */
package cn.alvarex.jdsmsserver.web;

import static cn.alvarex.jdsmsserver.web.ConsoleFixture.body;
import static cn.alvarex.jdsmsserver.web.ConsoleFixture.call;
import static cn.alvarex.jdsmsserver.web.ConsoleFixture.login;
import static cn.alvarex.jdsmsserver.web.ConsoleFixture.query;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import cn.alvarex.jdsmsserver.interfaces.ConnectionPool;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The record list (/smsAction msgRecord): failed rows found by keyword, resent (status U), exported as .xls. */
public class ConsoleRecordTest {

	@BeforeClass
	public static void start() throws Exception {
		ConsoleFixture.start("", "login.jsp", "error", "msgrecord.jsp", "message|page.totalNum");
	}

	@AfterClass
	public static void stop() throws Exception {
		ConsoleFixture.stop();
	}

	@Test
	public void failedRowsFilterResendAndExport() throws Exception {
		// A keyword unique to this run keeps rows from earlier runs out of the filter.
		String kw = "kw" + System.nanoTime();
		try (Connection c = ConnectionPool.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(
				"insert into smsserver_out (type,recipient,text,create_date,originator,encoding,status,gateway_id,user_id) values ('O',?,?,now(),'','U','F','modem1','admin')")) {
			ps.setString(1, "13600000041");
			ps.setString(2, "failed " + kw);
			ps.executeUpdate();
			ps.setString(1, "13600000042");
			ps.setString(2, "failed other");
			ps.executeUpdate();
		}
		String admin = login("admin", "admin");
		String cond = "&condition.type=2&condition.pageIndex=1&condition.keyWord=" + kw;
		// The view prints message|page.totalNum: an empty message and a total of 1.
		assertEquals("|1", body(call("/smsAction", admin, "action=msgRecord" + cond)));

		String id = query("select id from smsserver_out where text = ?", "failed " + kw).get(0);
		// After the resend, the same filter finds nothing, because the row's status has moved from
		// F to U.
		assertEquals("|0", body(call("/smsAction", admin, "action=reSendRecord&selectFlag=" + id + cond)));
		assertEquals(Arrays.asList("U"), query("select status from smsserver_out where id = ?", Integer.parseInt(id)));

		try (InputStream in = call("/smsAction", admin, "action=outSMS&condition.type=1&condition.keyWord=" + kw).getInputStream()) {
			// The download is checked only by its first four bytes, compared with a fixed header.
			assertArrayEquals(new byte[] { (byte) 0xD0, (byte) 0xCF, 0x11, (byte) 0xE0 }, Arrays.copyOf(in.readAllBytes(), 4));
		}
	}
}
