/*
 * Holds one DataStoreConfig per database engine, the code of the active engine, and flags for
 * compacting and defragmenting. The constructors seed the list from DbEngineTypes with shared
 * paths and a catalog, and getStoreConfig picks the entry whose engine matches dbEngine. Passwords
 * are kept decoded in memory: load decodes them after reading, and save encodes them only for the
 * write. The accessors synchronize on the instance.
 */
package components.common.configuration;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.common.mapper.JSONStreamException;
import components.common.store.DataStoreConfig;
import components.common.store.DbEngineTypes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class DatabaseConfig extends ConfigBase {
	
	@Override
	protected int currentVersion() {
		return 0;
	}
	
	// internal fields
	private int dbEngine = DbEngineTypes.HSQLEmbedded.getValue();
	private boolean compactOnStart = false;
	private boolean defragOnStart = false;
	private boolean compactOnStop = false;
	/**
	 * Entries are looked up by dbEngineType, and the first match wins.
	 */
	private List<DataStoreConfig> storeConfigs = new ArrayList<DataStoreConfig>();
	
	@SuppressWarnings("unused")
	private DatabaseConfig() {
	}
	
	/**
	 * Creates an entry for every engine type, setting the path only for embedded ones and taking
	 * the DDL and log paths from the system config.
	 */
	public DatabaseConfig(ISystemConfig systemConfig, String catalog) {
		if (storeConfigs.size() == 0) {
			for (DbEngineTypes engineType : DbEngineTypes.values()) {
				DataStoreConfig c = new DataStoreConfig();
				c.dbEngineType = engineType.getValue();
				if (engineType.isEmbedded()) {
					c.path = systemConfig.getEmbeddedDbPath();
				}
				c.ddlPath = systemConfig.getDdlPath();
				c.logPath = systemConfig.getLogFilesPath();
				c.catalog = catalog;
				storeConfigs.add(c);
			}
		}
	}
	
	public DatabaseConfig(String catalog, String embeddedPath, String ddlPath,
			String logPath) {
		if (storeConfigs.size() == 0) {
			for (DbEngineTypes engineType : DbEngineTypes.values()) {
				DataStoreConfig c = new DataStoreConfig();
				c.dbEngineType = engineType.getValue();
				if (engineType.isEmbedded()) {
					c.path = embeddedPath;
				}
				c.ddlPath = ddlPath;
				c.logPath = logPath;
				c.catalog = catalog;
				storeConfigs.add(c);
			}
		}
	}
	
	/**
	 * Copies host, port, service, user and password from config for each engine it has, and
	 * engines missing there get no entry. The active engine is taken from config as well.
	 */
	public DatabaseConfig(String catalog, String embeddedPath, String ddlPath,
			String logPath, DatabaseConfig config) {
		if (storeConfigs.size() == 0) {
			for (DbEngineTypes engineType : DbEngineTypes.values()) {
				DataStoreConfig c = new DataStoreConfig();
				DataStoreConfig o = config.getConfigById(engineType.getValue());
				if (o != null) {
					c.dbEngineType = engineType.getValue();
					if (engineType.isEmbedded()) {
						c.path = embeddedPath;
					}
					c.ddlPath = ddlPath;
					c.logPath = logPath;
					c.catalog = catalog;
					c.hostName = o.hostName;
					c.password = o.password;
					c.serviceName = o.serviceName;
					c.userName = o.userName;
					c.port = o.port;
					storeConfigs.add(c);
				}
			}
		}
		dbEngine = config.dbEngine;
	}
	
	/**
	 * Every engine gets an entry, but only the one matching config.dbEngineType receives its
	 * connection details, and that engine becomes active.
	 */
	public DatabaseConfig(String catalog, String embeddedPath, String ddlPath,
			String logPath, DataStoreConfig config) {
		if (storeConfigs.size() == 0) {
			for (DbEngineTypes engineType : DbEngineTypes.values()) {
				DataStoreConfig c = new DataStoreConfig();
				c.dbEngineType = engineType.getValue();
				if (engineType.isEmbedded()) {
					c.path = embeddedPath;
				}
				c.ddlPath = ddlPath;
				c.logPath = logPath;
				c.catalog = catalog;
				if (engineType.getValue() == config.dbEngineType) {
					c.hostName = config.hostName;
					c.password = config.password;
					c.serviceName = config.serviceName;
					c.userName = config.userName;
					c.port = config.port;
				}
				storeConfigs.add(c);
			}
		}
		dbEngine = config.dbEngineType;
	}
	
	public synchronized int getDbEngine() {
		return dbEngine;
	}
	
	public synchronized void setDbEngine(int dbEngineType) {
		dbEngine = dbEngineType;
	}
	
	/**
	 * Returns the entry for the active engine, or null when none matches; it is left out of XML.
	 */
	@XmlTransient
	public synchronized DataStoreConfig getStoreConfig() {
		DataStoreConfig res = null;
		for (DataStoreConfig c : storeConfigs) {
			if (c.dbEngineType == dbEngine) {
				res = c;
				break;
			}
		}
		return res;
	}
	
	public synchronized DataStoreConfig getConfigById(int dbEngine) {
		DataStoreConfig res = null;
		for (DataStoreConfig c : storeConfigs) {
			if (c.dbEngineType == dbEngine) {
				res = c;
				break;
			}
		}
		return res;
	}
	
	/**
	 * Removes only the first matching entry and does nothing when none matches.
	 */
	public synchronized void removeConfigById(int dbEngine) {
		DataStoreConfig res = null;
		for (DataStoreConfig c : storeConfigs) {
			if (c.dbEngineType == dbEngine) {
				res = c;
				break;
			}
		}
		if (res != null) {
			storeConfigs.remove(res);
		}
	}
	
	/**
	 * Replaces the matching entry at the same position; if none matches, dsc is not added.
	 */
	public synchronized void setConfigById(int dbEngine, DataStoreConfig dsc) {
		DataStoreConfig res = null;
		for (DataStoreConfig c : storeConfigs) {
			if (c.dbEngineType == dbEngine) {
				res = c;
				break;
			}
		}
		if (res != null) {
			int idx = storeConfigs.indexOf(res);
			storeConfigs.remove(idx);
			storeConfigs.add(idx, dsc);
		}
	}
	
	/**
	 * Returns the list itself rather than a copy, so callers share it with this config.
	 */
	@JsonIgnore
	public synchronized List<DataStoreConfig> getStoreConfigs() {
		return storeConfigs;
	}
	
	@JsonIgnore
	public synchronized void setStoreConfigs(List<DataStoreConfig> storeConfigs) {
		this.storeConfigs = storeConfigs;
	}
	
	/**
	 * Builds a new list of buildGuiClone results, one per entry in the same order.
	 */
	@JsonIgnore
	public synchronized List<DataStoreConfig> getStoreConfigsGuiClone()
			throws JSONStreamException, IOException {
		List<DataStoreConfig> configs = new ArrayList<DataStoreConfig>();
		for (DataStoreConfig c : storeConfigs) {
			configs.add(c.buildGuiClone());
		}
		return configs;
	}
	
	public synchronized boolean isCompactOnStart() {
		return compactOnStart;
	}
	
	public synchronized void setCompactOnStart(boolean compactOnStart) {
		this.compactOnStart = compactOnStart;
	}
	
	public synchronized boolean isDefragOnStart() {
		return defragOnStart;
	}
	
	public synchronized void setDefragOnStart(boolean defragOnStart) {
		this.defragOnStart = defragOnStart;
	}
	
	public synchronized boolean isCompactOnStop() {
		return compactOnStop;
	}
	
	public synchronized void setCompactOnStop(boolean compactOnStop) {
		this.compactOnStop = compactOnStop;
	}
	
	/**
	 * Decodes every stored password only when the base load succeeded.
	 */
	@Override
	public synchronized boolean load(String path) throws Exception {
		boolean result = super.load(path);
		if (result) {
			for (DataStoreConfig config : storeConfigs) {
				config.password = decodePassword(config.password);
			}
		}
		return result;
	}
	
	/**
	 * Adds an entry for each enabled engine type that lacks one and removes entries of disabled
	 * types. Returns true only if something was added, so removals alone return false.
	 */
	public synchronized boolean buildStoreConfigs(ISystemConfig systemConfig, String catalog) {
		boolean added = false;
		for (final DbEngineTypes engineType : DbEngineTypes.values()) {
			if (!engineType.isDisabled()) {
				if (getConfigById(engineType.getValue()) == null) {
					DataStoreConfig c = new DataStoreConfig();
					c.dbEngineType = engineType.getValue();
					if (engineType.isEmbedded()) {
						c.path = systemConfig.getEmbeddedDbPath();
					}
					c.ddlPath = systemConfig.getDdlPath();
					c.logPath = systemConfig.getLogFilesPath();
					c.catalog = catalog;
					storeConfigs.add(c);
					added = true;
				}
			}
			else {
				if (getConfigById(engineType.getValue()) != null) {
					removeConfigById(engineType.getValue());
				}
			}
		}
		return added;
	}
	
	/**
	 * Encodes passwords just for the write and decodes them again in finally, so the in-memory
	 * values return to decoded form even when the base save throws.
	 */
	@Override
	public synchronized void save(String path, boolean updateTimestamp, boolean writeBak) throws Exception {
		for (DataStoreConfig config : storeConfigs) {
			config.password = encodePassword(config.password);
		}
		try {
			super.save(path, updateTimestamp, writeBak);
		}
		finally {
			for (DataStoreConfig config : storeConfigs) {
				config.password = decodePassword(config.password);
			}
		}
	}
}
