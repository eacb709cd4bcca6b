/*
 * Checks that the inbound file logger appends one line per received message after whatever the
 * file already holds. The logger finds its file through a property keyed by its own id.
 */
package cn.alvarex.jdsmsserver.interfaces;

import static org.junit.Assert.assertEquals;

import cn.alvarex.InboundMessage;
import cn.alvarex.jdsmsserver.JDSMSServer;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.junit.Test;

public class SimpleInboundFileLoggerTest {

	/** Each received message is appended as date|originator|text. */
	@Test
	public void appendsOneLinePerMessage() throws Exception {
		File file = new File(Files.createTempDirectory("jdsms").toFile(), "inbound.log");
		// A line written beforehand must still be first afterwards, which shows the logger appends
		// rather than truncates.
		Files.write(file.toPath(), Arrays.asList("earlier"));
		PropertiesConfiguration props = new PropertiesConfiguration();
		// The key is the interface id followed by ".filename", so it must match the id passed to
		// the constructor.
		props.setProperty("log1.filename", file.getPath());
		SimpleInboundFileLogger logger = new SimpleInboundFileLogger("log1", props, JDSMSServer.getInstance(),
				Interface.InterfaceTypes.INBOUND);
		logger.start();
		Date date = new Date();
		logger.messagesReceived(Arrays.asList(new InboundMessage(date, "13900000061", "one", "modem1"),
				new InboundMessage(date, "13900000062", "two", "modem1")));
		// The expected lines are built from the same Date object, because the logger writes the
		// date in Date.toString form.
		assertEquals(Arrays.asList("earlier", date + "|13900000061|one", date + "|13900000062|two"),
				Files.readAllLines(file.toPath(), Charset.defaultCharset()));
		logger.stop();
	}
}
