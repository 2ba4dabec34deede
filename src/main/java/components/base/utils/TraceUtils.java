package components.base.utils;

public class TraceUtils {

	/**
	 * @param depth 0 is the caller of this method, 1 its caller and so on
	 * @return class and method name at that depth of the current stack
	 */
	public static String getMethodName(int depth) {
		StackTraceElement[] trace = Thread.currentThread().getStackTrace();
		int idx = depth + 2;
		if (idx >= trace.length) return "";
		return trace[idx].getClassName() + "." + trace[idx].getMethodName();
	}

	public static String getStackTrace() {
		return getStackTrace(Thread.currentThread().getStackTrace());
	}

	public static String getStackTrace(StackTraceElement[] trace) {
		StringBuilder sb = new StringBuilder();
		for (StackTraceElement e : trace) {
			sb.append(e.toString()).append('\n');
		}
		return sb.toString();
	}
}
