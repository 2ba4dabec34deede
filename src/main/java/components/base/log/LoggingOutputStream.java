/*
 * Collects written bytes until a newline and then logs them as one record at the configured level.
 * Carriage returns are dropped, so CRLF and LF line ends give the same records.
 */
package components.base.log;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An output stream that logs each line written to it.
 */
public class LoggingOutputStream extends OutputStream {

	private final Logger logger;
	private final Level level;
	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	public LoggingOutputStream(Logger logger, Level level) {
		this.logger = logger;
		this.level = level;
	}

	@Override
	public synchronized void write(int b) {
		if (b == '\n') {
			flushLine();
		}
		else if (b != '\r') {
			buffer.write(b);
		}
	}

	@Override
	public synchronized void flush() {
		// Only a pending partial line is logged, so a flush right after a newline writes no empty
		// record.
		if (buffer.size() > 0) flushLine();
	}

	private void flushLine() {
		// The bytes are decoded with the platform default charset.
		logger.log(level, buffer.toString());
		buffer.reset();
	}
}
