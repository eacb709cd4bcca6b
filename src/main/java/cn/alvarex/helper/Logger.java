/*
 * Lazily created singleton that wraps the log4j root logger. When nothing is configured, its
 * constructor gives the root a console appender at INFO. It then adds one daily file appender
 * unless an appender with that name already exists. Every log method builds its text through
 * text() and passes the exception on to log4j unchanged.
 */
package cn.alvarex.helper;

import java.io.File;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;

/**
 * The library's logger: writes through the log4j root logger, puts the gateway id in front of the
 * text and keeps a daily log file in <user.dir>/infos (the console lists that folder).
 */
public class Logger {

	private static final String LAYOUT = "%d{yyyy-MM-dd HH:mm:ss} %-5p %m%n";

	private static final String FILE_APPENDER = "infos";

	private static Logger logger = null;

	private org.apache.log4j.Logger log4jLogger;

	protected Logger() {
		log4jLogger = org.apache.log4j.Logger.getRootLogger();
		// 没有 log4j 配置时输出到控制台
		if (!log4jLogger.getAllAppenders().hasMoreElements()) {
			log4jLogger.addAppender(new ConsoleAppender(new PatternLayout(LAYOUT)));
			log4jLogger.setLevel(Level.INFO);
		}
		// The check is by name, so a second construction, or a configuration that already defines
		// an appender named "infos", does not add a second writer to the same file.
		if (log4jLogger.getAppender(FILE_APPENDER) == null) {
			File dir = new File(System.getProperty("user.dir"), "infos");
			dir.mkdirs();
			try {
				DailyRollingFileAppender fileAppender = new DailyRollingFileAppender();
				fileAppender.setName(FILE_APPENDER);
				fileAppender.setLayout(new PatternLayout(LAYOUT));
				fileAppender.setFile(new File(dir, "JDSMSServer.log").getPath());
				// The date pattern makes log4j roll the file at midnight and give the old file a
				// ".yyyy-MM-dd" suffix.
				fileAppender.setDatePattern("'.'yyyy-MM-dd");
				fileAppender.setEncoding("UTF-8");
				fileAppender.setAppend(true);
				// The settings above take effect only when activateOptions opens the file.
				fileAppender.activateOptions();
				log4jLogger.addAppender(fileAppender);
			} catch (Exception e) {
				// The failure is logged through the appenders already attached, so logging
				// continues without the file.
				log4jLogger.error("无法创建日志文件: " + dir.getPath(), e);
			}
		}
	}

	public static synchronized Logger getInstance() {
		if (logger == null) {
			logger = new Logger();
		}
		return logger;
	}

	private String text(String msg, String gatewayId) {
		// Example: msg "started" with gateway "modem1" gives "GTW: modem1: started". A null id
		// leaves the text unchanged.
		return gatewayId == null ? msg : "GTW: " + gatewayId + ": " + msg;
	}

	public void logInfo(String msg, Exception e, String gatewayId) {
		log4jLogger.info(text(msg, gatewayId), e);
	}

	public void logWarn(String msg, Exception e, String gatewayId) {
		log4jLogger.warn(text(msg, gatewayId), e);
	}

	public void logDebug(String msg, Exception e, String gatewayId) {
		log4jLogger.debug(text(msg, gatewayId), e);
	}

	public void logError(String msg, Exception e, String gatewayId) {
		log4jLogger.error(text(msg, gatewayId), e);
	}
}
