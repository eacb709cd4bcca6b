/*
 * Boots the real console HTTP server for web tests inside a fresh temporary directory and gives
 * tests small HTTP helpers. start writes a conf with a free port and the test database, writes
 * one-line JSP views, and loads language texts from the real working directory. It then points
 * user.dir at the temporary directory before the server reloads its configuration and starts; stop
 * restores user.dir. login chains captcha, a reflective session lookup and a form POST. All
 * request helpers use the base URL that start sets, so start must run first.
 */
package cn.alvarex.jdsmsserver.web;

import static org.junit.Assert.assertEquals;

import cn.alvarex.jdsmsserver.ChannelFixture;
import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.jdsmsserver.ResourceManager;
import cn.alvarex.jdsmsserver.interfaces.ConnectionPool;
import cn.alvarex.util.FileManager;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.List;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpSession;

import org.mortbay.jetty.Server;
import org.mortbay.jetty.servlet.AbstractSessionManager;
import org.mortbay.jetty.servlet.Context;

/**
 * The console as JDSMSServer starts it, in a temporary working directory: its own conf (port, MariaDB
 * on 127.0.0.1, database smsdb, user sms/sms, tables made by the console's set-up), the working folders
 * and language the start sets up, and one-line views that print the request attributes they are given.
 */
class ConsoleFixture {

	/**
	 * Root URL of the running console, set at the end of start; every request helper puts it in
	 * front of the path.
	 */
	static String base;
	/**
	 * The real working directory, kept so that stop can restore user.dir and copied views can be
	 * found.
	 */
	private static String cwd;

	/** views: name -> attributes to print, joined by '|', or null for the page as shipped in web/ */
	static void start(String extraConf, String... views) throws Exception {
		int port;
		// Binding port 0 makes the OS pick a free port, which is read and released for the console
		// to use.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		File dir = Files.createTempDirectory("jdsms-web").toFile();
		new File(dir, "conf").mkdir();
		new File(dir, "web").mkdir();
		// extraConf is appended last, so a test can add settings such as settings.phone_using.
		String conf = "settings.console_port=" + port + "\ndb1.type=mysql8\ndb1.driver=com.mysql.cj.jdbc.Driver\n"
				+ "db1.url=jdbc:mysql://127.0.0.1:3306/smsdb?useUnicode=true\\&characterEncoding=utf8\\&useSSL=false\\&serverTimezone=UTC\n"
				+ "db1.username=sms\ndb1.password=sms\ndb1.enc=0\ndb1.tables.sms_user=smsserver_user\n"
				+ "db1.tables.sms_out=smsserver_out\ndb1.tables.sms_in=smsserver_in\ndb1.tables.sms_record=smsserver_addrecord\nservice.ip=127.0.0.1\n" + extraConf;
		// Written as ISO-8859-1, the default encoding for properties files, which is enough for
		// this ASCII-only text.
		Files.write(new File(dir, "conf/JDSMSServer.conf").toPath(), conf.getBytes(StandardCharsets.ISO_8859_1));
		cwd = System.getProperty("user.dir");
		// Views come in name/attribute pairs; because the loop needs i + 1 in range, an odd last
		// entry is ignored.
		for (int i = 0; i + 1 < views.length; i += 2) {
			if (views[i + 1] == null) {
				Files.copy(new File(cwd, "web/" + views[i]).toPath(), new File(dir, "web/" + views[i]).toPath());
				continue;
			}
			// For example, "message|page.totalNum" becomes ${message}|${page.totalNum}. The body
			// then reads "|1" when message is empty and totalNum is 1.
			String jsp = "<%@ page contentType=\"text/html;charset=UTF-8\" %>${" + views[i + 1].replace("|", "}|${") + "}";
			Files.write(new File(dir, "web/" + views[i]).toPath(), jsp.getBytes(StandardCharsets.UTF_8));
		}
		// Language files are loaded before user.dir moves, because their paths come from the real
		// working directory.
		ResourceManager.getInstance().load(new File(cwd, "language").getAbsolutePath(),
				new File(cwd, "language/resource.conf").getAbsolutePath());
		// From here on, the server resolves conf, web and its working folders under the temporary
		// directory.
		System.setProperty("user.dir", dir.getAbsolutePath());
		JDSMSServer.getInstance().loadConfigurationAgain();
		ConnectionPool.getInstance().initConnectionPool();
		if (ConnectionPool.getInstance().isPoolCreate()) {
			ConnectionPool.getInstance().closeConnectionPool();
		}
		ChannelFixture.createTables();
		JDSMSServer.getInstance().setServerTempPath();
		JDSMSServer.getInstance().setAddressBookPath();
		FileManager.init();
		// The server starts last, after the configuration, tables, working paths and files are in
		// place.
		ConsoleHttpServer.getInstance().start();
		base = "http://127.0.0.1:" + port;
	}

	static void stop() throws Exception {
		ConsoleHttpServer.getInstance().stop();
		// Restoring user.dir lets the next test class's start read views and language files from
		// the real directory again.
		System.setProperty("user.dir", cwd);
	}

	/** the console's session behind a cookie, or null */
	static HttpSession session(String cookie) throws Exception {
		// Reads ConsoleHttpServer's private server field by reflection, to reach the context's
		// session manager.
		Field f = ConsoleHttpServer.class.getDeclaredField("server");
		f.setAccessible(true);
		Context context = (Context) ((Server) f.get(ConsoleHttpServer.getInstance())).getChildHandlerByClass(Context.class);
		// A cookie has the form NAME=ID, so everything after the first '=' is the session id.
		String id = cookie.substring(cookie.indexOf('=') + 1);
		return ((AbstractSessionManager) context.getSessionHandler().getSessionManager()).getHttpSession(id);
	}

	/** fetches a captcha image; returns the session cookie */
	static String captcha(String cookie) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(base + "/captcha").openConnection();
		if (cookie != null)
			c.setRequestProperty("Cookie", cookie);
		try (InputStream in = c.getInputStream()) {
			// The captcha must be a PNG 90 pixels wide; any other answer fails the calling test
			// here.
			assertEquals("image/png", c.getContentType());
			assertEquals(90, ImageIO.read(in).getWidth());
		}
		String set = c.getHeaderField("Set-Cookie");
		// Keeps only the NAME=VALUE part of Set-Cookie. When no new cookie is set, the given one
		// is still in use and is returned.
		return set != null ? set.split(";")[0] : cookie;
	}

	/** logs a user in; returns the cookie of the session that the login opens */
	static String login(String userId, String password) throws Exception {
		String cookie = captcha(null);
		// The expected answer is read straight from the server-side session, so the image never
		// has to be read.
		String code = (String) session(cookie).getAttribute(LoginAction.CODE_KEY);
		HttpURLConnection c = call("/login", cookie, "userId=" + userId + "&password=" + password + "&code=" + code);
		// A successful login answers with a redirect. The login opens a new session, so its
		// Set-Cookie replaces the captcha cookie.
		assertEquals(302, c.getResponseCode());
		return c.getHeaderField("Set-Cookie").split(";")[0];
	}

	/** a form POST (body null: GET); redirects are not followed */
	static HttpURLConnection call(String path, String cookie, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		// Redirects are not followed, so tests can check the 302 and its headers.
		c.setInstanceFollowRedirects(false);
		if (cookie != null)
			c.setRequestProperty("Cookie", cookie);
		// For a GET, nothing reaches the server until the caller reads the response. This is why
		// some tests call getResponseCode only to fire a request.
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		return c;
	}

	/** a multipart/form-data POST: name/value pairs, then one file (field "file") when fileName is set */
	static HttpURLConnection multipart(String path, String cookie, String fileName, String fileText, String... fields) throws Exception {
		// The boundary is made different for each call from nanoTime.
		String b = "----jdsms" + System.nanoTime();
		StringBuilder sb = new StringBuilder();
		// Each part is the boundary marker, a Content-Disposition header, a blank line and then
		// the value; the closing marker ends with "--".
		for (int i = 0; i + 1 < fields.length; i += 2) {
			sb.append("--").append(b).append("\r\nContent-Disposition: form-data; name=\"").append(fields[i]).append("\"\r\n\r\n")
					.append(fields[i + 1]).append("\r\n");
		}
		if (fileName != null) {
			sb.append("--").append(b).append("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"").append(fileName)
					.append("\"\r\nContent-Type: application/octet-stream\r\n\r\n").append(fileText).append("\r\n");
		}
		sb.append("--").append(b).append("--\r\n");
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		c.setInstanceFollowRedirects(false);
		c.setRequestProperty("Cookie", cookie);
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
		try (OutputStream out = c.getOutputStream()) {
			// The whole body, file text included, is sent as UTF-8, so non-ASCII names in an
			// uploaded file arrive in that charset.
			out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
		}
		return c;
	}

	/** a text of the language resources */
	static String text(String key) {
		// Looks the key up in the bundle of the default language.
		return ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString(key);
	}

	/** rows of a query with its parameters on the test database, columns joined by '|' */
	static List<String> query(String sql, Object... params) throws Exception {
		try (Connection c = ConnectionPool.getInstance().getConnection()) {
			return ChannelFixture.rows(c, sql, params);
		}
	}

	static String body(HttpURLConnection c) throws Exception {
		try (InputStream in = c.getInputStream()) {
			// An error status makes getInputStream throw, failing the test. Otherwise the body is
			// decoded as UTF-8 and trimmed, so the one-line views compare without surrounding
			// whitespace.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
		}
	}
}
