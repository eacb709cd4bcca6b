/*
 * Sets up a JDSMSServer inside the test JVM for the channel tests. start writes a conf from the
 * caller's settings, the all-day time frames and the db1 database interface, switches user.dir to
 * a temporary directory so the server reads that conf, empties the two message tables and loads
 * the configuration. stop removes the interfaces start added and restores user.dir. The static
 * helpers run one pass of a server job and insert or read rows over plain JDBC with the same
 * account. start and stop must be paired, because the server and the connection pool are
 * singletons shared by every test.
 */
package cn.alvarex.jdsmsserver;

import cn.alvarex.jdsmsserver.interfaces.ConnectionPool;
import cn.alvarex.jdsmsserver.interfaces.Interface;
import cn.alvarex.jdsmsserver.web.CreatorForMYSQL8;
import cn.alvarex.jdsmsserver.web.DataSourceBean;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * JDSMSServer loaded as its start loads it (conf, language, interface db1 on MariaDB 127.0.0.1,
 * database smsdb, user sms/sms, tables made by the console's set-up), in a temporary working
 * directory. The channel jobs' threads are then run one pass at a time.
 */
public class ChannelFixture {

	static final String URL = "jdbc:mysql://127.0.0.1:3306/smsdb?useUnicode=true&characterEncoding=utf8&useSSL=false&serverTimezone=UTC";

	private String cwd;
	private final List<Interface<?>> added = new ArrayList<>();

	void start(String conf) throws Exception {
		File dir = Files.createTempDirectory("jdsms-channel").toFile();
		new File(dir, "conf").mkdir();
		FileUtils.copyDirectory(new File(System.getProperty("user.dir"), "language"), new File(dir, "language"));
		conf += "settings.timeframe.low=0000-2400\nsettings.timeframe.normal=0000-2400\nsettings.timeframe.high=0000-2400\n"
				+ "interface.0=db1 ,Database\ndb1.type=mysql\ndb1.driver=com.mysql.cj.jdbc.Driver\n"
				+ "db1.url=" + URL.replace("&", "\\&") + "\ndb1.username=sms\ndb1.password=sms\ndb1.enc=0\n"
				+ "db1.tables.sms_out=smsserver_out\ndb1.tables.sms_in=smsserver_in\ndb1.tables.calls=smsserver_calls\n"
				+ "db1.tables.sms_user=smsserver_user\ndb1.tables.sms_record=smsserver_addrecord\n"
				+ "db1.tables.sms_alert=smsserver_alert\ndb1.tables.sms_tmp_msg=smsserver_tmpmsg\n"
				+ "db1.batch_size=50\ndb1.retries=2\n";
		Files.write(new File(dir, "conf/JDSMSServer.conf").toPath(), conf.getBytes(StandardCharsets.UTF_8));
		cwd = System.getProperty("user.dir");
		// From here on the server resolves conf and language against the temporary directory.
		System.setProperty("user.dir", dir.getAbsolutePath());

		createTables();
		// Emptying smsserver_out and smsserver_in means each test sees only the rows it inserts
		// itself.
		try (Connection c = connect(); Statement st = c.createStatement()) {
			st.executeUpdate("delete from smsserver_out");
			st.executeUpdate("delete from smsserver_in");
		}

		JDSMSServer server = JDSMSServer.getInstance();
		// A snapshot of the interface list, so that only the interfaces added by this load are
		// started here and removed in stop.
		List<Interface<?>> before = new ArrayList<>(server.getInfList());
		// loadConfiguration is reached through reflection, since getDeclaredMethod with
		// setAccessible lets a non-public method be called.
		Method load = JDSMSServer.class.getDeclaredMethod("loadConfiguration");
		load.setAccessible(true);
		load.invoke(server);
		// The pool is a singleton: point it at this database.
		ConnectionPool.getInstance().initConnectionPool();
		if (ConnectionPool.getInstance().isPoolCreate()) {
			ConnectionPool.getInstance().closeConnectionPool();
		}
		for (Interface<?> inf : server.getInfList()) {
			if (!before.contains(inf)) {
				added.add(inf);
				inf.start();
			}
		}
	}

	void stop() throws Exception {
		// Each added interface is stopped and taken out of the shared list, so the next start
		// begins from the same list.
		for (Interface<?> inf : added) {
			inf.stop();
			JDSMSServer.getInstance().getInfList().remove(inf);
		}
		System.setProperty("user.dir", cwd);
	}

	/** the tables on smsdb as the console's set-up makes them */
	public static void createTables() throws Exception {
		DataSourceBean ds = new DataSourceBean();
		ds.setType("mysql8");
		ds.setIp("127.0.0.1");
		ds.setPort(3306);
		ds.setDatabaseName("smsdb");
		ds.setUsername("sms");
		ds.setPassword("sms");
		new CreatorForMYSQL8(ds).initDataBase();
	}

	/** runs one pass of a polling thread of the server */
	static void runOnce(Thread job) {
		JDSMSServer server = JDSMSServer.getInstance();
		// The flag is set only around the call and cleared in finally, so a failing pass does not
		// leave later jobs in one-pass mode. run is called directly on the test thread, so the
		// pass has finished when this method returns.
		server.optRunOnce = true;
		try {
			job.run();
		} finally {
			server.optRunOnce = false;
		}
	}

	static Connection connect() throws Exception {
		return DriverManager.getConnection(URL, "sms", "sms");
	}

	/** a waiting out row as the console's send form stores it */
	static long insertOut(String recipient, String text, String gatewayId) throws Exception {
		try (Connection c = connect();
				PreparedStatement ps = c.prepareStatement("insert into smsserver_out (type,recipient,text,create_date,encoding,"
						+ "priority,status,errors,gateway_id,src_port,dst_port,user_id) values ('O',?,?,?,'U',0,'U',0,?,-1,-1,'admin')",
						Statement.RETURN_GENERATED_KEYS)) {
			ps.setString(1, recipient);
			ps.setString(2, text);
			ps.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			ps.setString(4, gatewayId);
			ps.executeUpdate();
			ResultSet rs = ps.getGeneratedKeys();
			rs.next();
			return rs.getLong(1);
		}
	}

	/** the given columns of the row, joined by '|' */
	static String row(String table, String columns, String where, Object value) throws Exception {
		try (Connection c = connect();
				PreparedStatement ps = c.prepareStatement("select " + columns + " from " + table + " where " + where + " = ?")) {
			ps.setObject(1, value);
			ResultSet rs = ps.executeQuery();
			// Gives null when no row matches. Example: columns "status, gateway_id" of an unsent
			// cloud row give "U|#".
			return rs.next() ? columns(rs) : null;
		}
	}

	/** rows of a query with its parameters, columns joined by '|' */
	public static List<String> rows(Connection c, String sql, Object... params) throws Exception {
		List<String> rows = new ArrayList<>();
		try (PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				rows.add(columns(rs));
			}
		}
		return rows;
	}

	private static String columns(ResultSet rs) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
			// A SQL NULL shows up as the text "null", because appending a null String writes that
			// word.
			sb.append(i > 1 ? "|" : "").append(rs.getString(i));
		}
		return sb.toString();
	}
}
