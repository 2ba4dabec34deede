/*
 * A java.util.logging handler that sends each record to a rotating file handler, created in the
 * constructor, and also to a UDP syslog handler once initSysLog has built it. Before that call the
 * syslog handler is null, so publish, flush and close act on the file handler alone. setFormatter
 * passes one formatter to both targets, so calling it after initSysLog replaces the
 * SyslogFormatter that initSysLog installed.
 */
package components.common.log;

import com.cloudbees.syslog.Facility;
import com.cloudbees.syslog.MessageFormat;
import com.cloudbees.syslog.Severity;
import com.cloudbees.syslog.integration.jul.SyslogHandler;
import com.cloudbees.syslog.sender.UdpSyslogMessageSender;

import components.base.utils.StringUtils;
import components.common.configuration.ISystemConfig;

import java.io.IOException;
import java.net.InetAddress;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

public class MultiTargetHandler extends Handler {

	private Handler fileHandler;
	private SyslogHandler syslogHandler;
	private SyslogFormatter sysLogFormatter;
	
	@Override
	public synchronized void setFormatter(Formatter newFormatter)
	throws SecurityException {
		super.setFormatter(newFormatter);
		fileHandler.setFormatter(newFormatter);
		if(syslogHandler != null) {
			syslogHandler.setFormatter(newFormatter);
		}
    }

	/**
	 * Builds the syslog target from config. A blank facility becomes "USER" and a blank host
	 * becomes the local host's IP address. The facility label is upper-cased before
	 * Facility.fromLabel, so "local0" resolves as "LOCAL0". Messages go out as RFC 5424 with
	 * INFORMATIONAL as the default severity. A lookup failure or an unknown facility label is
	 * thrown to the caller, and the syslog handler stays unset.
	 */
	public void initSysLog(ISystemConfig config, String facility) throws Exception {
		String messageHost = config.getSyslogMessageHost();
		String messageFormat = config.getSyslogMessageFormat();
		UdpSyslogMessageSender messageSender = new UdpSyslogMessageSender();
		if(StringUtils.isNullOrEmpty(facility)) {
			facility = "USER";
		}
		if(StringUtils.isNullOrEmpty(messageHost)) {
			messageHost = InetAddress.getLocalHost().getHostAddress();
		}
		messageSender.setDefaultMessageHostname(messageHost);
		messageSender.setDefaultAppName(config.getSystemId());
		messageSender.setDefaultFacility(Facility.fromLabel(facility.toUpperCase()));
		messageSender.setDefaultSeverity(Severity.INFORMATIONAL);
		messageSender.setSyslogServerHostname(config.getSyslogServer());
		messageSender.setSyslogServerPort(config.getSyslogServerPort());
		messageSender.setMessageFormat(MessageFormat.RFC_5424);
		
		syslogHandler = new SyslogHandler();
		sysLogFormatter = new SyslogFormatter();
		// The configured format string replaces the formatter's own default only when it is
		// non-empty.
		if(!StringUtils.isNullOrEmpty(messageFormat)) {
			sysLogFormatter.setFormatString(messageFormat);
		}
		syslogHandler.setSyslogMessageSender(messageSender);
		syslogHandler.setFormatter(sysLogFormatter);
		syslogHandler.setFacility(Facility.fromLabel(facility.toUpperCase()));
		syslogHandler.setAppName(config.getSystemId());
		syslogHandler.setMessageHostname(messageHost);
	}
	
	public MultiTargetHandler(String pattern, int limit, int count, boolean append)
			throws SecurityException, IOException {
		// Here limit is the byte size per file, where 0 means no limit, and count is how many
		// files rotate under the pattern.
		fileHandler = new FileHandler(pattern, limit, count, append);
	}

	
	
	@Override
	public void publish(LogRecord record) {
		fileHandler.publish(record);
		if(syslogHandler != null) {
			syslogHandler.publish(record);
		}
	}

	@Override
	public void flush() {
		fileHandler.flush();
		if(syslogHandler != null) {
			syslogHandler.flush();
		}
	}

	@Override
	public void close() throws SecurityException {
		fileHandler.close();
		if(syslogHandler != null) {
			syslogHandler.close();
		}
	}

}
