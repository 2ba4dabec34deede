/*
 * Saves and loads configuration objects as XML files in a JUnit temp directory, falls back to a
 * backup copy when the XML is damaged, masks the password in the GUI copy of store settings, and
 * maps a timestamped entity to XML and back. File names follow the class name, so
 * DatabaseConfig.xml and ProxyConfig.xml can share one directory.
 */
package components.common.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.base.mapper.XMLMapper;
import components.common.mapper.JSONMapper;
import components.common.objectchanges.ObjectChange;
import components.common.store.DataStoreConfig;
import components.common.store.DbEngineTypes;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTest {

	@TempDir
	Path dir;

	private DatabaseConfig newConfig(String password) {
		DatabaseConfig config = new DatabaseConfig("FLEET", "/data/db", "/data/ddl", "/data/log");
		config.setDbEngine(DbEngineTypes.MySql.getValue());
		config.getStoreConfig().password = password;
		config.getStoreConfig().hostName = "dbhost";
		return config;
	}

	@Test
	void databaseConfigSavedAndLoadedWithoutClearPassword() throws Exception {
		newConfig("s3cret!").save(dir.toString(), true, false);
		String xml = Files.readString(dir.resolve("DatabaseConfig.xml"));
		// The password must not appear in clear in the XML, yet the load below gets it back.
		assertFalse(xml.contains("s3cret!"));
		assertTrue(xml.contains("dbhost"));

		// The target starts with an empty password and the embedded HSQL engine, so the assertions
		// below can only pass if load took these values from the file.
		DatabaseConfig loaded = newConfig("");
		loaded.setDbEngine(DbEngineTypes.HSQLEmbedded.getValue());
		assertTrue(loaded.load(dir.toString()));
		assertEquals(DbEngineTypes.MySql.getValue(), loaded.getDbEngine());
		assertEquals("s3cret!", loaded.getStoreConfig().password);
		assertEquals("dbhost", loaded.getStoreConfig().hostName);
		assertTrue(loaded.getRecordTimestamp() != null);
		// No ProxyConfig.xml exists in this directory, so load reports false.
		assertFalse(new ProxyConfig().load(dir.toString()));
	}

	@Test
	void damagedConfigFileIsReadFromItsBak() throws Exception {
		ProxyConfig proxy = new ProxyConfig();
		proxy.setProxyServer("proxy.local");
		proxy.setProxyPassword("pw");
		// After two saves ProxyConfig.bak holds the first one, so once the XML is broken the load
		// below gets the first server name and version 1 from it.
		proxy.save(dir.toString(), false, true);
		proxy.setProxyServer("second.local");
		proxy.save(dir.toString(), false, true);
		assertTrue(Files.exists(dir.resolve("ProxyConfig.bak")));
		Files.writeString(dir.resolve("ProxyConfig.xml"), "<proxyConfig><broken");

		ProxyConfig loaded = new ProxyConfig();
		assertTrue(loaded.load(dir.toString()));
		assertEquals("proxy.local", loaded.getProxyServer());
		assertEquals(1, loaded.getVersion());
	}

	@Test
	void guiCloneMasksPassword() throws Exception {
		DataStoreConfig config = newConfig("secret").getStoreConfig();
		DataStoreConfig clone = config.buildGuiClone();
		// The clone carries a fixed mask instead of the password but keeps the host and catalog.
		assertEquals("############", clone.password);
		assertEquals("dbhost", clone.hostName);
		assertEquals(config.catalog, clone.catalog);
		assertTrue(JSONMapper.toJSON(config).contains("\"dbEngineName\""));
	}

	@Test
	void entityWithTimestampMapsToXmlAndBack() throws Exception {
		ObjectChange change = new ObjectChange();
		change.objectId = "dev-1";
		change.property = "tonerLevel";
		// The 123 millisecond fraction matters because Timestamp.equals compares nanoseconds, so
		// the assertion fails if the mapping drops it.
		change.recordTimestamp = new Timestamp(1760000000123L);
		ObjectChange read = XMLMapper.fromXML(XMLMapper.toXML(change).getBytes(), ObjectChange.class);
		assertEquals(change.recordTimestamp, read.recordTimestamp);
		assertEquals("tonerLevel", read.property);
	}
}
