/*
 * Takes the class and method of the top stack frame of a throwable and builds a message from its
 * class name and message.
 */
package components.base.error;

/**
 * Where an exception was thrown, and its message.
 */
public class ErrorInfo {

	public String classname = "";
	public String methodname = "";
	private final String message;

	public ErrorInfo(Throwable e) {
		StackTraceElement[] trace = e.getStackTrace();
		// A throwable with an empty stack trace leaves both names as empty strings.
		if (trace.length > 0) {
			classname = trace[0].getClassName();
			methodname = trace[0].getMethodName();
		}
		// For example, new IOException("x") gives java.io.IOException: x, while a null message
		// gives only the class name.
		message = e.getMessage() != null ? e.getClass().getName() + ": " + e.getMessage() : e.getClass().getName();
	}

	public String getMessage() {
		return message;
	}
}
