/*
 * Runs DeviceJobs through JUnitCore in a child JVM that shares this JVM's classpath, with a fresh
 * temporary directory as its working directory. All child output is captured to out.txt. A nonzero
 * exit fails the test and shows the tail of that log.
 */
package cn.alvarex.otherModem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * Runs DeviceJobs in its own JVM with a temporary working directory (conf/ and the licence store
 * live there). Needs socat and mosquitto (Debian packages).
 */
public class DeviceJobsTest {

	@Test
	public void deviceJobs() throws Exception {
		// The test is skipped rather than failed when either tool is missing.
		assumeTrue(new File("/usr/bin/socat").canExecute() && new File("/usr/sbin/mosquitto").canExecute());
		File dir = Files.createTempDirectory("devices").toFile();
		File out = new File(dir, "out.txt");
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Dfile.encoding=UTF-8", "-cp", System.getProperty("java.class.path"), "org.junit.runner.JUnitCore",
				DeviceJobs.class.getName()).directory(dir).redirectErrorStream(true).redirectOutput(out).start();
		// Fails after 300 seconds if the child has not exited.
		assertTrue("DeviceJobs did not end", p.waitFor(300, TimeUnit.SECONDS));
		String output = FileUtils.readFileToString(out, StandardCharsets.UTF_8);
		// The failure message starts 20000 characters before JUnitCore's Time: line. When that
		// line is missing, indexOf gives -1 and Math.max gives 0, so the whole output is shown.
		assertEquals(output.substring(Math.max(0, output.indexOf("Time: ") - 20000)), 0, p.exitValue());
	}
}
