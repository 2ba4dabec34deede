/*
 * Supplies the three loggers the code writes to: general, authentication and scheduler.
 */
package components.base.log;

import java.util.logging.Logger;

public interface ILogHandler {

	public Logger getLog();

	public Logger getLogAuth();

	public Logger getLogScheduler();
}
