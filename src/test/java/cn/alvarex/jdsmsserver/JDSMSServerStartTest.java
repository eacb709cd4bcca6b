/*
 * Runs the server as a child process against a generated conf and makes assertions on its captured
 * console output. start builds the working directory and the command line, waitFor and count poll
 * the output file, and stopWithSigterm ends the process and checks the shutdown messages. Each
 * test wraps its checks in try/finally so that the child is always stopped.
 */
package cn.alvarex.jdsmsserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * Starts the server in its own JVM in a temporary working directory (conf/ and language/ only,
 * no database, no modem) with the test gateways, interface and router of src/test/java, and
 * stops it with SIGTERM.
 */
public class JDSMSServerStartTest {

	private File dir;
	private File out;
	private Process proc;
	private int consolePort;

	private void start(String router, String balancer, String... args) throws Exception {
		dir = Files.createTempDirectory("jdsms-start").toFile();
		FileUtils.copyDirectory(new File(System.getProperty("user.dir"), "language"), new File(dir, "language"));
		// A port the OS has just handed out and released becomes the console port, so the test
		// does not depend on a fixed number.
		try (ServerSocket s = new ServerSocket(0)) {
			consolePort = s.getLocalPort();
		}
		// Only devices are enabled, sends are synchronous and both poll intervals are 1, which the
		// read counts in the tests rely on. gwin is inbound only, and gwout, the only outbound
		// gateway, is set to fail at start.
		String conf = "settings.device_using=yes\nsettings.phone_using=no\nsettings.gateway_using=no\n"
				+ "settings.using_sorted=0\nsettings.send_mode=sync\nsettings.inbound_interval=1\n"
				+ "settings.outbound_interval=1\nsettings.lora_using=no\nsettings.nbiot_using=no\n"
				+ "settings.bd_using=no\nsettings.mqtt_server=127.0.0.1\nsettings.mqtt_authorize_server=127.0.0.1\n"
				+ "md.register=false\nservice.ip=127.0.0.1\nsettings.console_port=" + consolePort + "\n"
				+ "jdsmsserver.router=" + router + "\njdsmsserver.balancer=" + balancer + "\n"
				+ "gateway.0=gwin,EngineTestGateway\ngwin.inbound=yes\n"
				+ "gateway.1=gwout,EngineTestGateway\ngwout.outbound=yes\ngwout.fail_start=yes\n"
				+ "interface.0=testif,EngineTestInterface\n";
		// Written as ISO-8859-1; every character of this conf is ASCII, so the bytes are the same
		// in any common charset.
		FileUtils.writeStringToFile(new File(dir, "conf/JDSMSServer.conf"), conf, StandardCharsets.ISO_8859_1);
		out = new File(dir, "out.txt");
		List<String> cmd = new ArrayList<String>();
		// The child runs the same Java with the test class path, so the test classes named in the
		// conf can be found.
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		// UTF-8 output lets output() decode the Chinese shutdown message correctly.
		cmd.add("-Dfile.encoding=UTF-8");
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add("cn.alvarex.jdsmsserver.JDSMSServer");
		for (String a : args)
			cmd.add(a);
		// stderr is merged into stdout, and both go to out.txt in the working directory.
		proc = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(out).start();
	}

	private String output() throws Exception {
		return FileUtils.readFileToString(out, StandardCharsets.UTF_8);
	}

	private void waitFor(String text) throws Exception {
		// Polls every 200 ms for up to 60 seconds, rereading the whole file each time; on a
		// timeout the error carries the full output.
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			if (output().contains(text))
				return;
			Thread.sleep(200);
		}
		throw new AssertionError("no \"" + text + "\" in:\n" + output());
	}

	private int count(String text) throws Exception {
		// Counts literal, non-overlapping matches; quoting the text makes any regex characters in
		// it match themselves.
		Matcher m = Pattern.compile(Pattern.quote(text)).matcher(output());
		int n = 0;
		while (m.find())
			n++;
		return n;
	}

	private void stopWithSigterm() throws Exception {
		// On Unix-like systems destroy sends SIGTERM, which runs the server's shutdown hook; the
		// two messages checked after the exit come from that path.
		proc.destroy();
		assertTrue("server did not stop on SIGTERM", proc.waitFor(60, TimeUnit.SECONDS));
		waitFor("JDSMSServer shutting down");
		waitFor("服务已停止");
		FileUtils.deleteQuietly(dir);
	}

	/**
	 * Jobs 1-3: start with a custom router and a wrong balancer name, console listening and the
	 * threads running; the one outbound gateway failed to start, so the handed-over message is
	 * marked FAILED; SIGTERM stops the server through its hook.
	 */
	@Test
	public void startsRoutesMarksFailedAndStopsOnSigterm() throws Exception {
		start("EngineTestRouter", "NoSuchBalancer");
		try {
			waitFor("JDSMSServer: run process");
			// gwout failed at start, so no started outbound gateway exists and the message gets no
			// route.
			waitFor("ENGINETEST mark FAILED NO_ROUTE");
			String o = output();
			assertTrue(o.contains("JDSMSServer version:"));
			assertTrue(o.contains("JDSMSServer: added gateway gwin"));
			assertTrue(o.contains("JDSMSServer: added interface testif"));
			assertTrue(o.contains("JDSMSServer: set router to: EngineTestRouter"));
			assertTrue(o.contains("JDSMSServer: error setting custom balancer!"));
			assertTrue(o.contains("ENGINETEST route 13800000000"));
			// The gateway's send must never have been called.
			assertTrue(!o.contains("ENGINETEST send"));
			// Connecting proves the console listens on the chosen port; the socket is closed at
			// once.
			new Socket("127.0.0.1", consolePort).close();
			waitFor("ENGINETEST read gwin");
			// With inbound_interval=1, at least one more read is expected in the 2.5 seconds after
			// the first.
			Thread.sleep(2500);
			assertTrue(count("ENGINETEST read gwin") >= 2);
		} finally {
			stopWithSigterm();
		}
	}

	/**
	 * -runonce makes the inbound loop read once; an unknown argument is reported and ignored.
	 */
	@Test
	public void runonceReadsOnceAndUnknownArgumentIsIgnored() throws Exception {
		start("NoSuchRouter", "LoadBalancer", "-runonce", "-bogus");
		try {
			waitFor("Invalid argument: -bogus");
			waitFor("ENGINETEST read gwin");
			// LoadBalancer is accepted as a balancer name, unlike NoSuchBalancer in the first
			// test.
			waitFor("JDSMSServer: set balancer to: LoadBalancer");
			Thread.sleep(3000);
			// Two or more reads after three seconds would mean the loop did not stop after one
			// pass.
			assertEquals(1, count("ENGINETEST read gwin"));
			assertTrue(output().contains("JDSMSServer: run process"));
		} finally {
			stopWithSigterm();
		}
	}
}
