/*
 * Starts and stops one embedded Jetty instance per process. start reads the port from the server
 * configuration and creates the web and JSP scratch folders under the working directory. It then
 * mounts the JSP compiler, the action servlets and a default file servlet on one root context.
 * Both methods are synchronized and guarded by the server field, so a repeated start or stop does
 * nothing. server is set only after Jetty has started, so a start that fails leaves it null.
 */
package cn.alvarex.jdsmsserver.web;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import org.mortbay.jetty.Server;
import org.mortbay.jetty.nio.SelectChannelConnector;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.DefaultServlet;
import org.mortbay.jetty.servlet.ServletHandler;
import org.mortbay.jetty.servlet.ServletHolder;
import org.mortbay.jetty.servlet.ServletMapping;

import cn.alvarex.helper.Logger;
import cn.alvarex.jdsmsserver.JDSMSServer;

/**
 * Web 管理控制台 (Jetty)。 <br>
 * 端口取 settings.console_port (默认 8800), 页面目录为 <user.dir>/web。
 */
public class ConsoleHttpServer {

	private static final ConsoleHttpServer instance = new ConsoleHttpServer();

	private Server server = null;

	public static ConsoleHttpServer getInstance() {
		return instance;
	}

	private ConsoleHttpServer() {
	}

	public synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		int port = JDSMSServer.getInstance().getProperties().getInt("settings.console_port", 8800);
		File webDir = new File(System.getProperty("user.dir"), "web");
		// On first run this creates an empty folder so the resource base exists; the result of
		// mkdirs is ignored.
		webDir.mkdirs();

		Server jetty = new Server();
		SelectChannelConnector connector = new SelectChannelConnector();
		connector.setPort(port);
		jetty.addConnector(connector);

		Context context = new Context(jetty, "/", Context.SESSIONS);
		context.setResourceBase(webDir.getAbsolutePath());
		// Jasper 需要 URLClassLoader
		context.setClassLoader(new URLClassLoader(new URL[0], Thread.currentThread().getContextClassLoader()));
		// A request for "/" is answered with login.jsp.
		context.setWelcomeFiles(new String[] { "login.jsp" });

		ServletHolder jsp = new ServletHolder(org.apache.jasper.servlet.JspServlet.class);
		// Jasper compiles the JSP pages at Java 8 source and target level.
		jsp.setInitParameter("compilerSourceVM", "1.8");
		jsp.setInitParameter("compilerTargetVM", "1.8");
		// 每个工作目录各自编译 JSP, 不与其它实例共用 java.io.tmpdir
		File jspDir = new File(System.getProperty("user.dir"), "temp" + File.separator + "jsp");
		jspDir.mkdirs();
		jsp.setInitParameter("scratchdir", jspDir.getAbsolutePath());
		context.addServlet(jsp, "*.jsp");

		context.addServlet(new ServletHolder(SmsAction.class), "/smsAction");
		context.addServlet(new ServletHolder(SystemManagerAction.class), "/systemManager");
		context.addServlet(new ServletHolder(AddressBookAction.class), "/address");
		context.addServlet(new ServletHolder(DataSourceAction.class), "/dataSource");
		context.addServlet(new ServletHolder(GatewayAction.class), "/gateway");
		context.addServlet(new ServletHolder(UserInfoAction.class), "/userInfo");
		context.addServlet(new ServletHolder(SmsActionServlet.class), "/sendSms");
		// This servlet is registered by class name, not by Class object, so the holder looks the
		// class up when it starts.
		context.addServlet("cn.alvarex.jdsmsserver.web.PhoneAction", "/phone");

		// 设备配置的四个页面共用一个 DeviceConfigAction 实例
		ServletHandler handler = context.getServletHandler();
		ServletHolder device = new ServletHolder(DeviceConfigAction.class);
		device.setName("DeviceConfigAction");
		handler.addServlet(device);
		ServletMapping deviceMapping = new ServletMapping();
		deviceMapping.setServletName(device.getName());
		deviceMapping.setPathSpecs(new String[] { "/device-config", "/loraInfoPage", "/nbiotInfoPage", "/bigdipperInfo" });
		handler.addServletMapping(deviceMapping);

		ServletHolder login = new ServletHolder(LoginAction.class);
		login.setName("LoginAction");
		handler.addServlet(login);
		ServletMapping loginMapping = new ServletMapping();
		loginMapping.setServletName(login.getName());
		// The same pattern is used for login: one LoginAction serves /login, /logout and /captcha
		// and tells them apart by servlet path. The captcha code it stores in the session is
		// therefore checked by the same class.
		loginMapping.setPathSpecs(new String[] { "/login", "/logout", "/captcha" });
		handler.addServletMapping(loginMapping);

		// The "/" mapping is the servlet default, so any path that no other mapping claims is
		// served as a static file from the web folder.
		context.addServlet(new ServletHolder(DefaultServlet.class), "/");

		jetty.start();
		// server is assigned only after start succeeds, so a start that throws leaves the guard
		// null.
		server = jetty;
		Logger.getInstance().logInfo("管理控制台已启动，端口：" + port, null, null);
	}

	public synchronized void stop() throws Exception {
		if (server == null) {
			return;
		}
		try {
			server.stop();
		} finally {
			// server is cleared in finally, so even a stop that throws lets a later start build a
			// new server.
			server = null;
		}
		Logger.getInstance().logInfo("管理控制台已停止", null, null);
	}
}
