/*
 * Logs any throwable at SEVERE on the program log, naming the class and method from the top of its
 * stack trace.
 */
package components.base.error;

import components.base.log.LogManager;

import java.util.logging.Level;

public class ErrorHandler {

	public static void handleException(Throwable e) {
		ErrorInfo ei = new ErrorInfo(e);
		LogManager.logger.getLog().logp(Level.SEVERE, ei.classname, ei.methodname, ei.getMessage(), e);
	}
}
