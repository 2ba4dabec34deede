/*
 * Supplies the log handler tests with an ISystemConfig in which every path getter returns the one
 * directory given to the constructor, except the auth log path, which is its auth subdirectory.
 * Log levels, the number of kept log files and the syslog switch, port and format are public
 * fields that a test sets directly before it builds the handler. Sizes, the sync file count, host,
 * server and facilities are fixed, and their setters ignore what they get.
 */
package components.common.log;

import components.common.configuration.ISystemConfig;

/**
 * The system configuration a program hands to the library, with its log settings.
 */
public class TestSystemConfig implements ISystemConfig {
	public String logFilesPath;
	public String authLogFilesPath;
	/**
	 * Defaults are INFO for the main log, FINE for sync and WARNING for the interface log; the log
	 * handler tests rely on exactly these when they check which records reach each file.
	 */
	public String logLevel = "INFO";
	public String logLevelSync = "FINE";
	public String logLevelScheduler = "INFO";
	public String logLevelInterface = "WARNING";
	public String logLevelPerformance = "INFO";
	/**
	 * Lowered by the cleanup test so that only the two newest files of each kind remain.
	 */
	public int maxLogfiles = 3;
	public boolean enableSyslog = false;
	/**
	 * Stays 0 unless a test enables syslog and sets the port of its receiving socket.
	 */
	public int syslogPort;
	public String syslogFormat;

	public TestSystemConfig(String logFilesPath) {
		this.logFilesPath = logFilesPath;
		// Derived once here, so a later setLogFilesPath does not move the auth log.
		this.authLogFilesPath = logFilesPath + "/auth";
	}

	public String getSystemId() { return "agent-1"; }
	public String getLogLevel() { return logLevel; }
	public void setLogLevel(String logLevel) { this.logLevel = logLevel; }
	public String getLogLevelSync() { return logLevelSync; }
	public void setLogLevelSync(String logLevelSync) { this.logLevelSync = logLevelSync; }
	public String getLogLevelScheduler() { return logLevelScheduler; }
	public void setLogLevelScheduler(String logLevelScheduler) { this.logLevelScheduler = logLevelScheduler; }
	public String getLogLevelInterface() { return logLevelInterface; }
	public void setLogLevelInterface(String logLevelInterface) { this.logLevelInterface = logLevelInterface; }
	public String getLogLevelPerformance() { return logLevelPerformance; }
	public void setLogLevelPerformance(String logLevelPerformance) { this.logLevelPerformance = logLevelPerformance; }
	public int getMaxLogfileSize() { return 100000; }
	public void setMaxLogfileSize(int maxLogfileSize) { }
	public int getMaxLogfiles() { return maxLogfiles; }
	public void setMaxLogfiles(int maxLogfiles) { this.maxLogfiles = maxLogfiles; }
	public int getMaxSyncLogfileSize() { return 100000; }
	public void setMaxSyncLogfileSize(int maxSyncLogfileSize) { }
	public int getMaxSyncLogfiles() { return 2; }
	public void setMaxSyncLogfiles(int maxSyncLogfiles) { }
	public String getAuthLogFilesPath() { return authLogFilesPath; }
	public void setAuthLogFilesPath(String authLogFilesPath) { this.authLogFilesPath = authLogFilesPath; }
	public String getLogFilesPath() { return logFilesPath; }
	public void setLogFilesPath(String logFilesPath) { this.logFilesPath = logFilesPath; }
	public String getConfigPath() { return logFilesPath; }
	public void setConfigPath(String configPath) { }
	public String getDeviceDefinitionPath() { return logFilesPath; }
	public void setDeviceDefinitionPath(String deviceDefinitionPath) { }
	public String getBackupPath() { return logFilesPath; }
	public void setBackupPath(String backupPath) { }
	public String getBrandingPath() { return logFilesPath; }
	public String getCertPath() { return logFilesPath; }
	public void setCertPath(String certPath) { }
	public String getDdlPath() { return logFilesPath; }
	public void setDdlPath(String ddlPath) { }
	public String getEmbeddedDbPath() { return logFilesPath; }
	public void setEmbeddedDbPath(String embeddedDbPath) { }
	public String getTempPath() { return logFilesPath; }
	public void setTempPath(String tempPath) { }
	/**
	 * Reports success without creating any directory; the temp directory given to the constructor
	 * already exists.
	 */
	public boolean initDirectories() { return true; }
	public boolean isEnableSyslogTarget() { return enableSyslog; }
	/**
	 * The loopback address, where the syslog test's socket listens.
	 */
	public String getSyslogServer() { return "127.0.0.1"; }
	public int getSyslogServerPort() { return syslogPort; }
	public String getSyslogMessageHost() { return "fleethost"; }
	public String getSyslogMessageFormat() { return syslogFormat; }
	/**
	 * LOCAL0 is the facility from which the syslog test's expected priority is computed.
	 */
	public String getSyslogFacility() { return "LOCAL0"; }
	public String getSyslogMailFacility() { return "MAIL"; }
	public String getInstallerPath() { return logFilesPath; }
}
