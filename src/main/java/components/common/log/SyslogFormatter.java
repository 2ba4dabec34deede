/*
 * Turns a log record into one line of syslog text. It computes the six SimpleFormatter arguments
 * and passes them to String.format with a replaceable format string. setFormatString and format
 * share that string under the instance lock, so a record is never formatted with a half-set
 * pattern.
 */
package components.common.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Formats a record for a syslog message: the format string takes the arguments of SimpleFormatter
 * (1 date, 2 source, 3 logger, 4 level, 5 message, 6 thrown).
 */
public class SyslogFormatter extends Formatter {

	private String formatString = "[%4$s][%3$s] - %5$s%6$s";

	public synchronized void setFormatString(String formatString) {
		this.formatString = formatString;
	}

	@Override
	public synchronized String format(LogRecord record) {
		ZonedDateTime date = ZonedDateTime.ofInstant(record.getInstant(), ZoneId.systemDefault());
		// Source is "class method" when both names are known, just "class" without a method name,
		// and the logger name when the class is unknown.
		String source = record.getSourceClassName() != null ? record.getSourceClassName() + (record.getSourceMethodName() != null ? " " + record.getSourceMethodName() : "") : record.getLoggerName();
		String thrown = "";
		if (record.getThrown() != null) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			// The leading newline puts the stack trace on the lines after the message, because the
			// default pattern appends the thrown text directly after the message.
			pw.println();
			record.getThrown().printStackTrace(pw);
			pw.close();
			thrown = sw.toString();
		}
		// formatMessage fills in the record's parameters; with the default pattern an INFO record
		// from logger "app" with no throwable reads "[INFO][app] - started".
		return String.format(formatString, date, source, record.getLoggerName(), record.getLevel().getLocalizedName(), formatMessage(record), thrown);
	}
}
