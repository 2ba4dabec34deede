/*
 * A lazily created singleton that reads the Java version and vendor once from system properties.
 * Memory and CPU figures come fresh on each call from the operating system bean and Runtime.
 * getInstance is synchronized, so only one instance is ever built.
 */
package components.base.utils;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.LinkedHashMap;
import java.util.Map;

import com.sun.management.OperatingSystemMXBean;

/**
 * Facts about the running JVM and machine.
 */
public class RuntimeUtils {

	private static RuntimeUtils instance;

	/** class file version of the runtime as text: "52" is Java 8 */
	public String javaMajorVersion;
	/** Java 8 and older: the update number; later Javas count on from every Java 8 update (feature * 1000 + update) */
	public int javaBuildNo;
	public String javaVendor;

	/**
	 * Maps a driver name to its version in insertion order; adding the same name again replaces
	 * its version.
	 */
	private final Map<String, String> dbDriverPackages = new LinkedHashMap<String, String>();
	private final OperatingSystemMXBean os = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();

	private RuntimeUtils() {
		String classVersion = System.getProperty("java.class.version", "52.0");
		// The part before the dot, so 61.0 gives 61; the value falls back to 52 when the property
		// is missing.
		javaMajorVersion = classVersion.contains(".") ? classVersion.substring(0, classVersion.indexOf('.')) : classVersion;
		javaVendor = System.getProperty("java.vendor", "");
		String version = System.getProperty("java.version", "");
		if (version.startsWith("1.")) {
			int idx = version.indexOf('_');
			// For example, 1.8.0_292-b10 leaves 292-b10 after the underscore, and the regex cuts
			// from the first non-digit, giving 292; with no underscore the result is 0.
			javaBuildNo = idx < 0 ? 0 : Integer.parseInt(version.substring(idx + 1).replaceAll("\\D.*", ""));
		}
		else {
			// For example, Java 17.0.2 gives 17 * 1000 + 2 = 17002.
			javaBuildNo = Runtime.version().feature() * 1000 + Runtime.version().update();
		}
	}

	public static synchronized RuntimeUtils getInstance() {
		if (instance == null) {
			instance = new RuntimeUtils();
		}
		return instance;
	}

	public long getPhysicalMemory() {
		return os.getTotalMemorySize();
	}

	public long getFreePhysicalMemory() {
		return os.getFreeMemorySize();
	}

	public long getComittedMemory() {
		return os.getCommittedVirtualMemorySize();
	}

	public double getSystemCpuLoad() {
		// A value from 0.0 to 1.0, or negative when the load cannot be read.
		return os.getCpuLoad();
	}

	public double getProcessCpuLoad() {
		return os.getProcessCpuLoad();
	}

	public double getProcessCpuTime() {
		// CPU time in nanoseconds, returned as a double.
		return os.getProcessCpuTime();
	}

	public long getJVMMaxMemory() {
		return Runtime.getRuntime().maxMemory();
	}

	/** free memory within what the JVM has allocated */
	public long getJVMAllocatedFreeMemory() {
		return Runtime.getRuntime().freeMemory();
	}

	/** free memory up to the JVM's maximum */
	public long getJVMTotalFreeMemory() {
		Runtime rt = Runtime.getRuntime();
		// Memory not yet allocated plus free allocated memory: with max 1000, total 400 and free
		// 100 this gives 1000 - 400 + 100 = 700.
		return rt.maxMemory() - rt.totalMemory() + rt.freeMemory();
	}

	public long getJVMTotalMemory() {
		return Runtime.getRuntime().totalMemory();
	}

	public boolean isUnix() {
		// Unix is judged only by a slash path separator.
		return File.separatorChar == '/';
	}

	public synchronized void addDBDriverPackage(String name, String version) {
		dbDriverPackages.put(name, version);
	}
}
