package components.base.log;

import java.util.logging.Logger;

/**
 * Holds the program's log handler; until a program puts its own here, plain java.util.logging loggers serve.
 */
public class LogManager {

	public static ILogHandler logger = new ILogHandler() {

		@Override
		public Logger getLog() {
			return Logger.getLogger("components");
		}

		@Override
		public Logger getLogAuth() {
			return Logger.getLogger("auth");
		}

		@Override
		public Logger getLogScheduler() {
			return Logger.getLogger("scheduler");
		}
	};
}
