package components.base.log;

import java.util.logging.Level;

/**
 * Log levels for lines from the standard streams.
 */
public class StdStreamsLogLevel extends Level {

	private static final long serialVersionUID = 1L;

	public static final Level STDOUT = new StdStreamsLogLevel("STDOUT", Level.INFO.intValue() + 53);

	private StdStreamsLogLevel(String name, int value) {
		super(name, value);
	}
}
