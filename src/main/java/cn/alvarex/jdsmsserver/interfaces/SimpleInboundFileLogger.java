/*
 * Appends each received message to a text file as a line of date|originator|text. start opens the
 * file named by "filename" before calling super.start, and stop closes it. messagesReceived
 * depends on start having run first, because the writer is null until then.
 */
package cn.alvarex.jdsmsserver.interfaces;

import cn.alvarex.InboundMessage;
import cn.alvarex.jdsmsserver.JDSMSServer;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.Collection;

import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * This interface simply writes all received messages to a given file, with
 * date, originator and text separated by '|'.
 * 
 */
public class SimpleInboundFileLogger extends Interface<Void>
{

	private BufferedWriter writer;

	public SimpleInboundFileLogger(String id, PropertiesConfiguration propertiesConfiguration, JDSMSServer service,
			InterfaceTypes type)
	{
		super(id, propertiesConfiguration, service, type);
		setDescription("Simple file logger for inbound messages.");
	}

	@Override
	public void start() throws Exception
	{
		// Opening with append set to true keeps earlier lines across restarts. If opening fails,
		// the exception propagates and super.start is not reached.
		writer = new BufferedWriter(new FileWriter(getProperty("filename", ""), true));
		super.start();
	}

	@Override
	public void stop() throws Exception
	{
		if (this.writer != null)
		{
			this.writer.close();
		}
		super.stop();
	}

	@Override
	public void messagesReceived(Collection<InboundMessage> msgList) throws Exception
	{
		for (InboundMessage msg : msgList)
		{
			// Fields are concatenated as they are, with nulls printed as "null" and no escaping of
			// '|' or line breaks inside the text.
			writer.write(msg.getDate() + "|" + msg.getOriginator() + "|" + msg.getText());
			writer.newLine();
			// Flushing after every message puts each line in the file right away rather than
			// waiting for stop.
			writer.flush();
		}
	}

}
