/*
 * Runs every test once per database type through the Parameterized runner. setUp writes a conf
 * file into a temporary directory and reloads the server from it with user.dir switched. It then
 * resets the connection pool, builds the tables with the console's creator class and empties the
 * three message tables. Tests build Database, HttpServer and HttpPush interfaces on the server's
 * live properties and insert rows with plain JDBC. They compare results as '|'-joined rows from
 * ChannelFixture.rows, where SQL null shows as "null". Settings a test changes on props take
 * effect on interfaces already built, and interfaces passed through start are stopped in tearDown.
 */
package cn.alvarex.jdsmsserver.interfaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.alvarex.InboundMessage;
import cn.alvarex.OutboundMessage;
import cn.alvarex.Service;
import cn.alvarex.StatusReportMessage;
import cn.alvarex.jdsmsserver.ChannelFixture;
import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.jdsmsserver.web.DataSourceBean;
import cn.alvarex.jdsmsserver.web.DatabaseCreator;
import cn.alvarex.jdsmsserver.web.DbHelper;

import cn.ajwcc.pduUtils.gsm3040.PduParser;
import cn.ajwcc.pduUtils.gsm3040.SmsStatusReportPdu;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/**
 * The interfaces as JDSMSServer builds them (id, conf, server, type), against MariaDB (type mysql) and
 * PostgreSQL on 127.0.0.1 (database smsdb, user sms, password sms).
 */
@RunWith(Parameterized.class)
public class DatabaseInterfacesTest {

	@Parameters(name = "{0}")
	public static Collection<Object[]> databases() {
		// Each row is type, driver class, JDBC URL and port; the port is used only by the creator,
		// and the URL by every direct connection.
		return Arrays.asList(new Object[][] {
				{ "mysql", "com.mysql.cj.jdbc.Driver",
						"jdbc:mysql://127.0.0.1:3306/smsdb?useUnicode=true&characterEncoding=utf8&useSSL=false&serverTimezone=UTC", 3306 },
				{ "postgresql", "org.postgresql.Driver", "jdbc:postgresql://127.0.0.1:5432/smsdb", 5432 } });
	}

	private final String type;
	private final String driver;
	private final String url;
	private final int port;
	private PropertiesConfiguration props;
	/**
	 * Only interfaces whose start returned are listed here, and tearDown stops them in the order
	 * they were started.
	 */
	private final List<Interface<?>> started = new ArrayList<>();

	public DatabaseInterfacesTest(String type, String driver, String url, int port) {
		this.type = type;
		this.driver = driver;
		this.url = url;
		this.port = port;
	}

	@Before
	public void setUp() throws Exception {
		// The server reads <user.dir>/conf/JDSMSServer.conf; give it one of the test's own.
		File dir = Files.createTempDirectory("jdsms").toFile();
		new File(dir, "conf").mkdir();
		// The low time frame is 0000-0000 while normal and high cover the whole day; retries=2
		// gives the retry tests their limit of 3 failures.
		String conf = "settings.device_using=yes\nsettings.phone_using=no\nsettings.gateway_using=no\n"
				+ "settings.using_sorted=0\nsettings.timeframe.low=0000-0000\n"
				+ "settings.timeframe.normal=0000-2400\nsettings.timeframe.high=0000-2400\n"
				+ "db1.type=" + type + "\ndb1.driver=" + driver + "\ndb1.url=" + url + "\n"
				+ "db1.username=sms\ndb1.password=sms\ndb1.enc=0\n"
				+ "db1.tables.sms_out=smsserver_out\ndb1.tables.sms_in=smsserver_in\ndb1.tables.calls=smsserver_calls\n"
				+ "db1.batch_size=50\ndb1.retries=2\ndb1.update_outbound_on_statusreport=yes\n";
		Files.write(new File(dir, "conf/JDSMSServer.conf").toPath(), conf.getBytes(StandardCharsets.ISO_8859_1));
		String cwd = System.getProperty("user.dir");
		// The reload finds its conf through user.dir, which is restored in finally so a failing
		// reload still leaves the working directory as it was.
		System.setProperty("user.dir", dir.getAbsolutePath());
		try {
			JDSMSServer.getInstance().loadConfigurationAgain();
		} finally {
			System.setProperty("user.dir", cwd);
		}
		props = JDSMSServer.getInstance().getProperties();
		// The pool is a singleton: point it at this database.
		ConnectionPool.getInstance().initConnectionPool();
		if (ConnectionPool.getInstance().isPoolCreate()) {
			ConnectionPool.getInstance().closeConnectionPool();
		}
		// Tables as the console's database set-up makes them.
		creator(type.equals("postgresql") ? "POSTGRESQL" : "MYSQL8", "smsdb").initDataBase();
		// The tables are emptied and not dropped, since the creator has just made sure they exist.
		try (Connection c = connect(); Statement st = c.createStatement()) {
			st.executeUpdate("delete from smsserver_out");
			st.executeUpdate("delete from smsserver_in");
			st.executeUpdate("delete from smsserver_calls");
		}
	}

	@After
	public void tearDown() throws Exception {
		for (Interface<?> inf : started) {
			inf.stop();
		}
	}

	private DatabaseCreator creator(String kind, String dbName) throws Exception {
		DataSourceBean ds = new DataSourceBean();
		ds.setType(kind.toLowerCase());
		ds.setIp("127.0.0.1");
		ds.setPort(port);
		ds.setDatabaseName(dbName);
		ds.setUsername("sms");
		ds.setPassword("sms");
		// The creator class is named by kind, so "MYSQL8" loads CreatorForMYSQL8; the bean carries
		// the lowercase type "mysql8".
		return (DatabaseCreator) Class.forName("cn.alvarex.jdsmsserver.web.CreatorFor" + kind)
				.getConstructor(DataSourceBean.class).newInstance(ds);
	}

	private Connection connect() throws Exception {
		return DriverManager.getConnection(url, "sms", "sms");
	}

	private <T extends Interface<?>> T start(T inf) throws Exception {
		// An interface is listed only after start returns, so one whose start throws is never
		// stopped in tearDown.
		inf.start();
		started.add(inf);
		return inf;
	}

	/**
	 * Inserts an outbound row with encoding '7', ports -1 and text "text " plus the recipient.
	 * sentDate null means the row is due now, while a future value holds it back. Returns the
	 * generated id.
	 */
	private int insertOut(String recipient, int priority, String status, int errors, String gatewayId, Timestamp sentDate)
			throws Exception {
		try (Connection c = connect();
				PreparedStatement ps = c.prepareStatement("insert into smsserver_out (type,recipient,text,create_date,encoding,"
						+ "priority,status,errors,gateway_id,sent_date,src_port,dst_port) values ('O',?,?,?,'7',?,?,?,?,?,-1,-1)",
						Statement.RETURN_GENERATED_KEYS)) {
			ps.setString(1, recipient);
			ps.setString(2, "text " + recipient);
			ps.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			ps.setInt(4, priority);
			ps.setString(5, status);
			ps.setInt(6, errors);
			ps.setString(7, gatewayId);
			ps.setTimestamp(8, sentDate);
			ps.executeUpdate();
			ResultSet rs = ps.getGeneratedKeys();
			rs.next();
			return rs.getInt(1);
		}
	}

	/** status, errors, ref_no, gateway_id of an out row */
	private String outRow(int id) throws Exception {
		// Throws if no row has this id, since get(0) needs at least one result.
		return query("select status, errors, ref_no, gateway_id from smsserver_out where id = ?", id).get(0);
	}

	private List<String> query(String sql, Object... params) throws Exception {
		try (Connection c = connect()) {
			return ChannelFixture.rows(c, sql, params);
		}
	}

	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private static String get(String address) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Returns the first message with that recipient, or null if none has it.
	 */
	private static OutboundMessage byRecipient(Collection<OutboundMessage> msgs, String recipient) {
		for (OutboundMessage m : msgs) {
			if (m.getRecipient().equals(recipient)) {
				return m;
			}
		}
		return null;
	}

	/** Device-pool rows fetched by priority and time frame, handed over, marked. */
	@Test
	public void outboundRowsAreFetchedSentAndMarked() throws Exception {
		Database db = start(new Database("db1", props, JDSMSServer.getInstance(), Interface.InterfaceTypes.INOUTBOUND));
		int low = insertOut("13800000001", 0, "U", 0, "*", null);
		int high = insertOut("13800000002", 5, "U", 0, "modem1", null);
		int later = insertOut("13800000003", 0, "U", 0, "*", new Timestamp(System.currentTimeMillis() + 3600000));
		int outOfFrame = insertOut("13800000004", -1, "U", 0, "*", null);
		int bad = insertOut("12-34", 0, "U", 0, "*", null);

		// Only low and high are fetched, and priority 5 sorts ahead of 0 whichever gateway_id the
		// row has.
		List<OutboundMessage> msgs = new ArrayList<>(db.getMessagesToSend());
		assertEquals(2, msgs.size());
		assertEquals("13800000002", msgs.get(0).getRecipient());
		assertEquals("13800000001", msgs.get(1).getRecipient());
		assertTrue(outRow(low).startsWith("Q|"));
		// The row whose sent_date is an hour ahead is not yet due and stays U.
		assertTrue(outRow(later).startsWith("U|"));
		// Priority -1 falls in the low frame, configured here as 0000-0000, so that row is never
		// fetched.
		assertTrue(outRow(outOfFrame).startsWith("U|"));
		// A recipient with a dash is failed outright with status F and errors still 0.
		assertTrue(outRow(bad).startsWith("F|0|"));
		// The pending count covers every row not failed: two Q plus two U gives 4.
		assertEquals(4, db.getPendingMessagesToSend());

		// No outbound gateway: the service answers NO_ROUTE and the row waits again.
		OutboundMessage first = msgs.get(1);
		// No gateway is configured, so the service sets NO_ROUTE instead of sending.
		Service.getInstance().sendMessage(first);
		assertEquals(OutboundMessage.FailureCauses.NO_ROUTE, first.getFailureCause());
		db.markMessage(first);
		// Marking a NO_ROUTE message puts the row back to U without counting an error.
		assertEquals("U|0|null|*", outRow(low));

		// What a modem sets on success.
		OutboundMessage sent = msgs.get(0);
		sent.setMessageStatus(OutboundMessage.MessageStatuses.SENT);
		sent.setRefNo("42");
		sent.setDispatchDate(new Date());
		// Marking a SENT message writes S, the ref number and the modem's id into the row, and
		// fills sent_date.
		db.markMessage(sent);
		assertEquals("S|0|42|modem1", outRow(high));
		assertEquals(1, query("select id from smsserver_out where id = ? and sent_date is not null", high).size());
		// The sent count of the billing period (the phone channel's allowance) sees it.
		assertEquals(1, DbHelper.getDbHelper(props, "db1").getPhoneMsgSentCount("modem1"));
	}

	/** The retry rule: failures count up to retries+1 before F; a send failure uses a whole group. */
	@Test
	public void failedSendsFollowTheRetryRule() throws Exception {
		Database db = start(new Database("db1", props, JDSMSServer.getInstance(), Interface.InterfaceTypes.INOUTBOUND));
		// retries=2 allows 3 failures: errors 0 becomes U|1, while errors 2 reaches 3 and turns F.
		int once = insertOut("13800000011", 0, "U", 0, "*", null);
		int third = insertOut("13800000012", 0, "U", 2, "*", null);
		int flagged = insertOut("13800000013", 0, "U", 3, "*", null);
		Collection<OutboundMessage> msgs = db.getMessagesToSend();
		for (OutboundMessage m : msgs) {
			m.setMessageStatus(OutboundMessage.MessageStatuses.FAILED);
			m.setFailureCause(OutboundMessage.FailureCauses.NO_ERROR);
		}
		// A send flag on a message with errors 3 adds a whole group of retries+1 = 3, giving F|6.
		byRecipient(msgs, "13800000013").setSendFlag(true);
		for (OutboundMessage m : msgs) {
			db.markMessage(m);
		}
		// substring(0, 3) keeps just the status and a one-digit error count.
		assertEquals("U|1", outRow(once).substring(0, 3));
		assertEquals("F|3", outRow(third).substring(0, 3));
		assertEquals("F|6", outRow(flagged).substring(0, 3));
	}

	/** Pool routing by gateway_id: with the channel pool first, the device fetch takes its own rows and failed channel rows. */
	@Test
	public void deviceFetchTakesOverFailedChannelRows() throws Exception {
		props.setProperty("settings.gateway_using", "yes");
		// With the channel pool enabled and using_sorted 2, rows marked '#' are left for the
		// channel and '$' rows for the phone.
		props.setProperty("settings.using_sorted", "2");
		Database db = start(new Database("db1", props, JDSMSServer.getInstance(), Interface.InterfaceTypes.INOUTBOUND));
		int handed = insertOut("13800000021", 0, "F", 3, "#", null);
		int spent = insertOut("13800000022", 0, "F", 6, "#", null);
		int channel = insertOut("13800000023", 0, "U", 0, "#", null);
		int phone = insertOut("13800000024", 0, "U", 0, "$", null);
		int device = insertOut("13800000025", 0, "U", 0, "modem2", null);
		Collection<OutboundMessage> msgs = db.getMessagesToSend();
		assertEquals(2, msgs.size());
		// A failed channel row with errors 3 is taken over by the device fetch, and its gateway_id
		// is rewritten to '*' in the message and in the row.
		assertEquals("*", byRecipient(msgs, "13800000021").getGatewayId());
		assertEquals("Q|3|null|*", outRow(handed));
		assertEquals("Q|0|null|modem2", outRow(device));
		// At errors 6 both groups are used up, so the row stays F.
		assertTrue(outRow(spent).startsWith("F|"));
		assertTrue(outRow(channel).startsWith("U|"));
		assertTrue(outRow(phone).startsWith("U|"));
	}

	/**
	 * Messages, calls and status reports are stored; a duplicate is not stored again, whether the 86 prefix
	 * is cut when stored (SMS) or kept (BeiDou).
	 */
	@Test
	public void inboundMessagesAndCallsAreStoredOnce() throws Exception {
		Database db = start(new Database("db1", props, JDSMSServer.getInstance(), Interface.InterfaceTypes.INOUTBOUND));
		InboundMessage msg = new InboundMessage(new Date(), "8613900000001", "你好 inbound", "modem1");
		// The second call delivers the same message id, so only one row is stored.
		msg.setMessageID("1A");
		db.messagesReceived(Collections.singletonList(msg));
		db.messagesReceived(Collections.singletonList(msg));
		db.callReceived("modem1", "13900000002");
		// The leading 86 of the SMS originator is cut: 8613900000001 is stored as 13900000001.
		assertEquals(Arrays.asList("26|13900000001|I|你好 inbound|modem1"),
				query("select process, originator, type, text, gateway_id from smsserver_in"));

		// A delivery report (TP-MR 7, recipient 13800000051, TP-ST 0) turns the sent row to D.
		int sent = insertOut("13800000051", 0, "S", 0, "modem1", null);
		// ref_no 7 is set so the status report below finds this S row.
		try (Connection c = connect(); PreparedStatement ps = c.prepareStatement("update smsserver_out set ref_no = '7' where id = ?")) {
			ps.setInt(1, sent);
			ps.executeUpdate();
		}
		SmsStatusReportPdu pdu = (SmsStatusReportPdu) new PduParser()
				.parsePdu("0006070B813108000050F1522141021000005221410210000000");
		db.messagesReceived(Collections.singletonList(new StatusReportMessage(pdu, 1, "SM", "modem1")));
		// The report turns the row to D, and is also stored as an S-type inbound row carrying the
		// original ref number.
		assertEquals("D|0|7|modem1", outRow(sent));
		assertEquals(Arrays.asList("13800000051|7"),
				query("select originator, original_ref_no from smsserver_in where type = 'S'"));
		assertEquals(Arrays.asList("modem1|13900000002"), query("select gateway_id, caller_id from smsserver_calls"));

		// resend_times is set to 1 before the BeiDou messages arrive.
		props.setProperty("settings.resend_times", "1");
		InboundMessage bd = new InboundMessage(new Date(), "8601234", "北斗", "BD1");
		bd.setMessageID("2B");
		db.BDMessagesReceived(Collections.singletonList(bd));
		db.BDMessagesReceived(Collections.singletonList(bd));
		// The BeiDou originator keeps its 86, and the second delivery of id 2B adds no row.
		assertEquals(Arrays.asList("43|8601234"), query("select process, originator from smsserver_in where gateway_id = ?", "BD1"));
	}

	/** The HTTP API on its port. */
	@Test
	public void httpApiSendsReadsAndReportsStatus() throws Exception {
		int httpPort = freePort();
		props.setProperty("http1.port", "" + httpPort);
		props.setProperty("http1.use_ssl", "no");
		props.setProperty("http1.password.send", "s3nd");
		props.setProperty("http1.password.read", "r3ad");
		start(new HttpServer("http1", props, JDSMSServer.getInstance(), Interface.InterfaceTypes.INOUTBOUND));
		String base = "http://127.0.0.1:" + httpPort;
		// Polls until the port accepts a connection, at most 100 tries 100 ms apart, so no request
		// goes out before the listener is up.
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("127.0.0.1", httpPort)) {
				break;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		assertTrue(get(base + "/status").contains("Status Page"));
		// A wrong send password answers -9003.
		assertTrue(get(base + "/send?password=wrong&recipient=1&text=x").contains("<error>-9003</error>"));
		// a configured signature is no text of its own
		props.setProperty("settings.device_signature", "【测试】");
		// With a signature configured, a send with no text answers -9001; the property is cleared
		// afterwards so later sends do not carry it.
		assertTrue(get(base + "/send?password=s3nd&recipient=13800000031").contains("<error>-9001</error>"));
		props.clearProperty("settings.device_signature");

		// Two comma-separated recipients make two rows; from becomes the originator, %20 becomes a
		// space, and the msg_id returned is the first recipient's row.
		String reply = get(base + "/send?password=s3nd&recipient=13800000031,13800000032&text=hi%20there&from=555");
		Matcher m = Pattern.compile("<msg_id>(\\d+)</msg_id>").matcher(reply);
		assertTrue(reply, m.find());
		String id = m.group(1);
		assertEquals(Arrays.asList("13800000031|hi there|555|U|*"),
				query("select recipient, text, originator, status, gateway_id from smsserver_out where id = ?", Integer.parseInt(id)));
		assertEquals(2, query("select id from smsserver_out").size());
		// The row is not yet sent, so sendstatus reports status U.
		assertTrue(get(base + "/sendstatus?msgid=" + id).contains("<status>U</status>"));

		HttpURLConnection post = (HttpURLConnection) new URL(base + "/send").openConnection();
		// setDoOutput makes the connection a POST, and the body is the UTF-8 percent encoding of
		// the stored text 你好.
		post.setDoOutput(true);
		post.getOutputStream().write("password=s3nd&recipient=13800000033&text=%E4%BD%A0%E5%A5%BD".getBytes(StandardCharsets.US_ASCII));
		assertTrue(new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("<error>0</error>"));
		assertEquals(Arrays.asList("你好"), query("select text from smsserver_out where recipient = '13800000033'"));

		// This Database is neither started nor listed; it only stores the two inbound rows.
		Database db = new Database("db1", props, JDSMSServer.getInstance(), Interface.InterfaceTypes.INOUTBOUND);
		db.messagesReceived(Arrays.asList(new InboundMessage(new Date(), "13900000031", "first", "modem1"),
				new InboundMessage(new Date(), "13900000032", "second", "modem1")));
		int firstId = Integer.parseInt(query("select id from smsserver_in where text = 'first'").get(0));
		assertTrue(get(base + "/read?password=wrong").contains("<error>-9003</error>"));
		// minid is exclusive: starting from the first row's id with count=1 returns only the
		// second message.
		String read = get(base + "/read?password=r3ad&count=1&minid=" + firstId);
		assertTrue(read, read.contains("<originator>13900000032</originator>"));
		assertFalse(read.contains("13900000031"));

		String auth = get(base + "/authorize?token=a&action=b&para=c&password=d");
		// A request with arbitrary token, action and password must not be answered OK.
		assertFalse(auth.contains("OK"));
	}

	/** Inbound rows pushed to get_url (GET then POST), failures marked 2, re-pushed, dlr_url for reports. */
	@Test
	public void httpPushDeliversRowsAndReports() throws Exception {
		// The list is synchronized because the receiver's handler runs on the HTTP server's own
		// threads.
		List<String> hits = Collections.synchronizedList(new ArrayList<>());
		com.sun.net.httpserver.HttpServer receiver = com.sun.net.httpserver.HttpServer
				.create(new InetSocketAddress("127.0.0.1", 0), 0);
		receiver.createContext("/", (HttpExchange ex) -> {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			hits.add(ex.getRequestMethod() + " " + ex.getRequestURI() + (body.isEmpty() ? "" : " " + body));
			// Paths under /ok answer 200 and anything else 500, with no body (-1).
			ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/ok") ? 200 : 500, -1);
			ex.close();
		});
		receiver.start();
		try {
			String base = "http://127.0.0.1:" + receiver.getAddress().getPort();
			Database db = start(new Database("db1", props, JDSMSServer.getInstance(), Interface.InterfaceTypes.INOUTBOUND));
			HttpPush push = new HttpPush("push1", props, JDSMSServer.getInstance(), Interface.InterfaceTypes.INBOUND);

			props.setProperty("push1.get_url", base + "/ok?from=%originator%&text=%text%&gw=%gatewayId%");
			db.messagesReceived(Collections.singletonList(new InboundMessage(new Date(), "13900000041", "a b&c", "modem1")));
			// A null argument still pushes, since the push reads unpushed inbound rows from db1,
			// as the row stored just before shows.
			push.messagesReceived(null);
			// %text% is form-encoded: "a b&c" becomes a+b%26c; a successful push sets process to
			// 1.
			assertEquals(Arrays.asList("GET /ok?from=13900000041&text=a+b%26c&gw=modem1"), hits);
			assertEquals(Arrays.asList("1"), query("select process from smsserver_in"));

			hits.clear();
			props.setProperty("push1.method", "POST");
			db.messagesReceived(Collections.singletonList(new InboundMessage(new Date(), "13900000042", "post", "modem1")));
			push.messagesReceived(null);
			// With POST, the query part of get_url is sent as the body to the bare path.
			assertEquals(Arrays.asList("POST /ok from=13900000042&text=post&gw=modem1"), hits);

			hits.clear();
			props.setProperty("push1.method", "GET");
			props.setProperty("push1.get_url", base + "/fail?from=%originator%");
			db.messagesReceived(Collections.singletonList(new InboundMessage(new Date(), "13900000043", "fail", "modem1")));
			push.messagesReceived(null);
			// A row whose push keeps failing produces 4 requests before its process is set to 2.
			assertEquals(4, hits.size());
			assertEquals(Arrays.asList("2"), query("select process from smsserver_in where originator = '13900000043'"));

			// The re-push (PushMessages thread) takes the failed rows of the last days.
			props.setProperty("push1.get_url", base + "/ok?from=%originator%");
			// getProcessFail(2, 14) returns the failed rows; pushing them to /ok again turns
			// process back to 1.
			push.pushMessages(DbHelper.getDbHelper(props, "db1").getProcessFail(2, 14));
			assertEquals(Arrays.asList("1"), query("select process from smsserver_in where originator = '13900000043'"));

			hits.clear();
			props.setProperty("push1.dlr_url", base + "/ok?to=%recipient%&ref=%refNo%&st=%messageStatus%");
			OutboundMessage out = new OutboundMessage("13800000044", "dlr");
			out.setGatewayId("modem1");
			out.setMessageStatus(OutboundMessage.MessageStatuses.SENT);
			out.setRefNo("17");
			// markMessage sends the delivery report to dlr_url, with messageStatus filled in as
			// the enum name SENT.
			push.markMessage(out);
			assertEquals(Arrays.asList("GET /ok?to=13800000044&ref=17&st=SENT"), hits);
		} finally {
			// The receiver is stopped in finally so a failing assertion does not leave its port
			// bound.
			receiver.stop(0);
		}
	}

	/** Every table on an empty database, twice. */
	@Test
	public void creatorsMakeEveryTableTwice() throws Exception {
		String[] tables = { "smsserver_out", "smsserver_in", "smsserver_calls", "smsserver_user", "smsserver_addrecord",
				"smsserver_alert", "smsserver_tmpmsg" };
		// A mysql run checks both MySQL creators in turn, a postgresql run only its own.
		List<String> kinds = type.equals("postgresql") ? Arrays.asList("POSTGRESQL") : Arrays.asList("MYSQL", "MYSQL8");
		for (String kind : kinds) {
			String dbName = "smsdb";
			if (kind.startsWith("MYSQL")) {
				// MySQL kinds build into smsdb_empty, dropped first, so the creator must also make
				// the database; PostgreSQL drops the tables inside smsdb instead.
				dbName = "smsdb_empty";
				try (Connection c = connect(); Statement st = c.createStatement()) {
					st.execute("drop database if exists smsdb_empty");
				}
			} else {
				try (Connection c = connect(); Statement st = c.createStatement()) {
					for (String t : tables) {
						st.execute("drop table if exists " + t);
					}
				}
			}
			creator(kind, dbName).initDataBase();
			// The second run must succeed on tables that already exist.
			creator(kind, dbName).initDataBase();
			// Only the MySQL URL is rewritten, swapping "/smsdb?" for "/smsdb_empty?".
			String dbUrl = kind.startsWith("MYSQL") ? url.replace("/smsdb?", "/smsdb_empty?") : url;
			try (Connection c = DriverManager.getConnection(dbUrl, "sms", "sms"); Statement st = c.createStatement()) {
				for (String t : tables) {
					// A missing table makes the count query throw, which fails the test.
					assertNotNull(st.executeQuery("select count(*) from " + t));
				}
				ResultSet rs = st.executeQuery("select user_id, surplus_number from smsserver_user");
				assertTrue(rs.next());
				assertEquals("admin", rs.getString(1));
				// Exactly one user, admin, remains after two runs, so the second run adds no
				// duplicate.
				assertFalse(rs.next());
			}
		}
	}
}
