/*
 * Exposes system-wide settings: the system id, per-area log levels, log file size and count
 * limits, filesystem paths and syslog target settings. In this code, DatabaseConfig reads the
 * embedded database, DDL and log paths from it to seed store configurations. The branding,
 * installer and syslog values have getters only.
 */
package components.common.configuration;

public interface ISystemConfig {
    String getSystemId();
    
    String getLogLevel();
    
    void setLogLevel(String logLevel);
    
    String getLogLevelSync();
    
    void setLogLevelSync(String logLevelSync);
    
    String getLogLevelScheduler();
    
    void setLogLevelScheduler(String logLevelScheduler);
    
    String getLogLevelInterface();
    
    void setLogLevelInterface(String logLevelInterface);
    
    String getLogLevelPerformance();
    
    void setLogLevelPerformance(String logLevelPerformance);
    
    int getMaxLogfileSize();
    
    void setMaxLogfileSize(int maxLogfileSize);
    
    int getMaxLogfiles();
    
    void setMaxLogfiles(int maxLogfiles);
    
    int getMaxSyncLogfileSize();
    
    void setMaxSyncLogfileSize(int maxSyncLogfileSize);
    
    int getMaxSyncLogfiles();
    
    void setMaxSyncLogfiles(int maxSyncLogfiles);
    
    String getAuthLogFilesPath();
    
    void setAuthLogFilesPath(String authLogFilesPath);
    
    String getLogFilesPath();
    
    void setLogFilesPath(String logFilesPath);
    
    String getConfigPath();
    
    void setConfigPath(String configPath);
    
    String getDeviceDefinitionPath();
    
    void setDeviceDefinitionPath(String deviceDefinitionPath);
    
    String getBackupPath();
    
    void setBackupPath(String backupPath);
    
    String getBrandingPath();
    
    String getCertPath();
    
    void setCertPath(String certPath);
    
    /**
     * Copied into every store configuration that DatabaseConfig builds from this interface.
     */
    String getDdlPath();
    
    void setDdlPath(String ddlPath);
    
    /**
     * Used only for embedded engine types when store configurations are built.
     */
    String getEmbeddedDbPath();
    
    void setEmbeddedDbPath(String embeddedDbPath);
    
    String getTempPath();
    
    void setTempPath(String tempPath);
    
    boolean initDirectories();
    
    boolean isEnableSyslogTarget();
    
    String getSyslogServer();
    
    int getSyslogServerPort();
    
    String getSyslogMessageHost();
    
    String getSyslogMessageFormat();
    
    String getSyslogFacility();
    
    String getSyslogMailFacility();
    
    String getInstallerPath();
}
