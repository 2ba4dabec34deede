/*
 * Loads an HSQLDB JDBC driver and opens an embedded HSQLDB file database under the store path plus
 * "/hsql". initDriver picks a driver jar from lib based on the runtime's javaMajorVersion, loads
 * it through its own class loader, and registers it once. The first getProtocolString call renames
 * files left under three fixed brand names to db.*. The URL it then builds carries the cache, log,
 * write-delay and transaction settings. setupDb writes the same settings as SET FILES statements
 * on the open connection. The maintenance methods run SQL on the shared connection field.
 */
package components.common.store;

import components.base.log.LogManager;
import components.base.utils.PathUtils;
import components.base.utils.RuntimeUtils;
import components.base.utils.ZipUtils;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class DataStoreHSQLEmbedded extends DataStore {

	/**
	 * Held as an opaque object, only stored and returned by the id manager getter and setter.
	 */
	private Object idManager;

	/**
	 * Ensures the brand-name renames run only on the first getProtocolString call for each
	 * instance.
	 */
	private boolean fixDone = false;

	@Override
	public void initDriver() throws SQLException {
		try {
			if (!isDriverInitialized()) {
				File driverJar = null;
				int subVersion = 0;
				// javaMajorVersion values below 52 try the jre7 jars, values from 52 to below 55
				// try the jre8 jars newest first, and higher values try jre11 and then jre8. For
				// example, "53" first tries hsqldb-jre8-2.7.3.jar.
				if (Float.parseFloat(RuntimeUtils.getInstance().javaMajorVersion) < 52) {
					driverJar = new File("lib/hsqldb-jre7-2.6.1.jar");
					// subVersion becomes the third part of the logged version, because the driver
					// itself only reports major and minor numbers.
					subVersion = 1;
					if (!driverJar.exists()) {
						driverJar = new File("lib/hsqldb-jre7-2.3.8.jar");
						subVersion = 8;
					}
				} else if (Float.parseFloat(RuntimeUtils.getInstance().javaMajorVersion) < 55) {
					driverJar = new File("lib/hsqldb-jre8-2.7.3.jar");
					subVersion = 3;
					if (!driverJar.exists()) {
						driverJar = new File("lib/hsqldb-jre8-2.7.2.jar");
						subVersion = 2;
					}
					if (!driverJar.exists()) {
						driverJar = new File("lib/hsqldb-jre8-2.7.1.jar");
						subVersion = 1;
					}
				} else {
					driverJar = new File("lib/hsqldb-jre11-2.7.3.jar");
					subVersion = 4;
					if (!driverJar.exists()) {
						driverJar = new File("lib/hsqldb-jre8-2.7.3.jar");
						subVersion = 3;
					}
				}
				// Only the last candidate checked is tested here; when it is missing, the driver
				// class comes from the application class path instead.
				if (driverJar.exists()) {
					URL[] urlList = new URL[] { driverJar.toURI().toURL() };
					// The child loader has the system loader as its parent, so the jar's classes
					// resolve through it.
					URLClassLoader dynalLoader = new URLClassLoader(urlList, ClassLoader.getSystemClassLoader());

					Driver d = (Driver) Class.forName(dbEngineType.getDriverName(), true, dynalLoader).newInstance();

					if (d != null) {
						LogManager.logger.getLog().info(
								"HSQL Driver Version: " + d.getMajorVersion() + "." + d.getMinorVersion() + "." + subVersion + " loaded.");
						RuntimeUtils.getInstance().addDBDriverPackage("HSQL Driver", d.getMajorVersion() + "." + d.getMinorVersion() + "." + subVersion);
						// DriverManager only hands out drivers whose class is visible to the
						// caller's loader, which a class from the child loader is not, so the
						// driver is registered wrapped in DriverShim.
						DriverManager.registerDriver(new DriverShim(d));
					}
				} else {
					Driver d = (Driver) Class.forName(dbEngineType.getDriverName()).newInstance();
					if (d != null) {
						LogManager.logger.getLog().info(
								"HSQL Driver Version: " + d.getMajorVersion() + "." + d.getMinorVersion() + ".x loaded.");
						RuntimeUtils.getInstance().addDBDriverPackage("HSQL Driver", d.getMajorVersion() + "." + d.getMinorVersion() + ".x");
						DriverManager.registerDriver(new DriverShim(d));
					}
				}
				// Recording initialization makes later calls skip the jar lookup and registration.
				setDriverInitialized();
			}
		} catch (ClassNotFoundException ex) {
			throw new SQLException("Unable to initiate driver for Db Engine", ex);
		} catch (Exception ex) {
			throw new SQLException(ex);
		}
	}

	DataStoreHSQLEmbedded() {
		// The property is set in the constructor so it is in place before any connection is
		// opened.
		System.setProperty("hsqldb.reconfig_logging", "false");
		trueValue = "true";
		falseValue = "false";
		supportsCompact = true;
		supportsBackup = true;
		supportsThreading = true;
		embeddedPath = "/hsql";
		// These defaults feed both the URL (cache_rows, cache_size, defrag_limit, write_delay) and
		// the SET FILES statements in setupDb.
		cachedRows = 5000;
		cacheSize = 10000;
		defrag_limit = 40;
		write_delay = false;
	}

	@Override
	public void createDatabase() throws SQLException {
		try {
			// On failure, a connection left in the field from an earlier call is closed before the
			// error is rethrown.
			connection = DriverManager.getConnection(getProtocolString() + ";create=true", this.storeConfig.userName, this.storeConfig.password);
			schemaChecked = false;
		} catch (SQLException ex) {
			if (connection != null)
				connection.close();
			throw new SQLException(ex);
		}
	}

	@Override
	public String getProtocolString() {
		if (fixDone == false) {
			// Renames run before the URL is built, so the fixed "/db" file name in the URL picks
			// up the renamed files.
			fixBrandNames("simpleclicks");
			fixBrandNames("fleetadmin");
			fixBrandNames("sequicount");
			fixDone = true;
		}

		// Example with path "/data" and the constructor defaults:
		// "jdbc:hsqldb:file:/data/hsql/db;hsqldb.tx=<tcm>;...;hsqldb.write_delay=false;...;hsqldb.cache_rows=5000;hsqldb.cache_size=10000;hsqldb.nio_max_size=256;hsqldb.defrag_limit=40;hsqldb.sqllog=0;hsqldb.applog=0".
		StringBuilder sb = new StringBuilder("jdbc:hsqldb:file:");
		sb.append(this.storeConfig.path + embeddedPath);
		sb.append("/db");
		sb.append(";hsqldb.tx=" + tcm);
		sb.append(";hsqldb.log_data=true");
		sb.append(";hsqldb.default_table_type=cached");
		sb.append(";hsqldb.log_size=50");
		sb.append(";hsqldb.write_delay=" + write_delay);
		sb.append(";default_schema=true");
		sb.append(";shutdown=true");
		sb.append(";hsqldb.full_log_replay=false");
		sb.append(";hsqldb.cache_rows=" + cachedRows);
		sb.append(";hsqldb.cache_size=" + cacheSize);
		sb.append(";hsqldb.nio_max_size=256");
		sb.append(";hsqldb.defrag_limit=" + defrag_limit);
		// The SQL and application log levels come from JVM system properties and fall back to "0"
		// when those are unset.
		sb.append(";hsqldb.sqllog=" + System.getProperty("hsqldb.sqllog", "0"));
		sb.append(";hsqldb.applog=" + System.getProperty("hsqldb.applog", "0"));

		return sb.toString();
	}

	// Renames database files stored under a brand name to the common db.* names.
	private void fixBrandNames(String brandName) {
		File f = new File(storeConfig.path + "/hsql/" + brandName + ".data");
		if (f.exists()) {
			f.renameTo(new File(storeConfig.path + "/hsql/db.data"));
		}
		f = new File(storeConfig.path + "/hsql/" + brandName + ".log");
		if (f.exists()) {
			f.renameTo(new File(storeConfig.path + "/hsql/db.log"));
		}
		f = new File(storeConfig.path + "/hsql/" + brandName + ".properties");
		if (f.exists()) {
			f.renameTo(new File(storeConfig.path + "/hsql/db.properties"));
		}
		f = new File(storeConfig.path + "/hsql/" + brandName + ".backup");
		if (f.exists()) {
			f.renameTo(new File(storeConfig.path + "/hsql/db.backup"));
		}
		f = new File(storeConfig.path + "/hsql/" + brandName + ".script");
		if (f.exists()) {
			f.renameTo(new File(storeConfig.path + "/hsql/db.script"));
		}
		f = new File(storeConfig.path + "/hsql/" + brandName + ".tmp");
		if (f.exists()) {
			f.renameTo(new File(storeConfig.path + "/hsql/db.tmp"));
		}
		f = new File(storeConfig.path + "/hsql/" + brandName + ".lck");
		if (f.exists()) {
			f.renameTo(new File(storeConfig.path + "/hsql/db.lck"));
		}
	}

	@Override
	public Connection getConnection() throws SQLException {
		if (this.connection == null) {
			try {
				// ifexists=false allows a new database to be created when no files exist; the
				// connection is cached in the field after the first call.
				connection = DriverManager.getConnection(getProtocolString() + ";ifexists=false", this.storeConfig.userName, this.storeConfig.password);
			} catch (SQLException ex) {
				if (connection != null)
					connection.close();
				throw new SQLException(ex);
			}
		}
		return this.connection;
	}

	public Connection getNewConnection() throws SQLException {
		Connection connection = null;
		try {
			// This connection is not kept in the field, so the caller must close it.
			connection = DriverManager.getConnection(getProtocolString() + ";create=false", this.storeConfig.userName, this.storeConfig.password);
		} catch (SQLException ex) {
			throw new SQLException(ex);
		}
		return connection;
	}

	public void compactDb() throws SQLException {
		// SHUTDOWN COMPACT closes the database while the connection field keeps its value.
		String sql = "SHUTDOWN COMPACT;";
		Statement stmt = connection.createStatement();
		stmt.execute(sql);
	}

	public void shutdownDb() throws SQLException {
		String sql = "SHUTDOWN;";
		Statement stmt = connection.createStatement();
		stmt.execute(sql);
	}

	public void checkpointDb(boolean defrag) throws SQLException {
		String sql = "CHECKPOINT";
		if (defrag)
			sql += " DEFRAG";
		Statement stmt = connection.createStatement();
		stmt.execute(sql);
	}

	@Override
	public void clearStoreTable(String tableName) throws Exception {
		LogManager.logger.getLog().fine("Clearing Datatable: " + tableName);
		// HSQLDB's AND COMMIT NO CHECK commits and skips referential checks in one statement, so
		// no separate integrity toggle is needed.
		execStatement("truncate table " + tableName + " AND COMMIT NO CHECK");
		LogManager.logger.getLog().fine("Datatable: " + tableName + " cleared.");
	}

	public boolean checkSchema() throws SQLException {
		try {
			if (schemaChecked == false) {
				// Opens the shared connection first, so the createStatement below works even when
				// the field was still null.
				getConnection();
				String sql = "SELECT * FROM INFORMATION_SCHEMA.SCHEMATA where UPPER(CAST(schema_name as varchar(255))) like UPPER('" + this.storeConfig.catalog
						+ "')";
				Statement stmt = connection.createStatement();
				if (stmt.executeQuery(sql).next())
					schemaChecked = true;
			}
		} catch (SQLException ex) {
			// error code 40000 is tolerated and leaves the schema unchecked
			if (ex.getErrorCode() != 40000)
				throw new SQLException(ex);
		}
		return schemaChecked;
	}

	@Override
	public void setupDb() throws SQLException {
		// Needs an open connection in the field. Ends with CHECKPOINT and commit so the settings
		// are written to the database files.
		try {
			Statement stmt = connection.createStatement();
			String sql = "SET FILES CACHE ROWS " + cachedRows + ";";
			stmt.execute(sql);
			sql = "SET FILES CACHE SIZE " + cacheSize + ";";
			stmt.execute(sql);
			// false becomes the SQL word "FALSE".
			sql = "SET FILES WRITE DELAY " + Boolean.toString(write_delay).toUpperCase() + ";";
			stmt.execute(sql);
			sql = "SET FILES DEFRAG " + defrag_limit + ";";
			stmt.execute(sql);
			// nio_size comes from inherited state, while the URL always passes 256 for
			// nio_max_size.
			sql = "SET FILES NIO SIZE " + nio_size + ";";
			stmt.execute(sql);
			sql = "SET FILES SPACE TRUE";
			stmt.execute(sql);
			sql = "SET DATABASE TRANSACTION CONTROL " + tcm + ";";
			stmt.execute(sql);
			sql = "CHECKPOINT";
			stmt.execute(sql);
			stmt.close();
			connection.commit();
		} catch (SQLException ex) {
			throw new SQLException(ex);
		}
	}

	@Override
	public Object getIdManager() {
		return idManager;
	}

	@Override
	public void setIdManager(Object idManager) {
		this.idManager = idManager;
	}

	@Override
	public void backupDatabase(String backupPath) throws SQLException {
		// NOT BLOCKING lets other sessions keep working while the backup runs; backupPath is
		// placed inside a quoted literal.
		String sql = String.format("BACKUP DATABASE TO '%s' NOT BLOCKING", backupPath);
		Statement stmt = connection.createStatement();
		stmt.execute(sql);
	}

	@Override
	public void checkDatabase() throws SQLException {
		// Checks the indexes of every table and repairs the ones found damaged.
		String sqlcheck = "PERFORM CHECK ALL TABLE INDEX AND FIX";
		Statement stmt = connection.createStatement();
		stmt.execute(sqlcheck);
	}

	@Override
	public void backupDatabase(String backupPath, String backupFile, String basePath) throws Exception {
		// Example with backupPath "/bk" and basePath "tmp": the SQL script is written to
		// /bk/tmp/db.script, zipped into /bk/<backupFile>, and then the temporary folder is
		// deleted.
		String sql = String.format("PERFORM EXPORT SCRIPT FOR DATABASE TO '%s'", Paths.get(backupPath, basePath).toString() + "/db.script");
		PathUtils.createDirectory(Paths.get(backupPath, basePath).toString());
		Statement stmt = connection.createStatement();
		stmt.execute(sql);
		ZipUtils.zipDir(Paths.get(backupPath, backupFile).toString(), backupPath, basePath);
		PathUtils.delete(Paths.get(backupPath, basePath).toString(), true);
	}

	@Override
	public void changePassword(String username, String password) throws Exception {
		// quotes are doubled so they stay inside the SQL literals
		String safeUser = username == null ? null : username.replace("\"", "\"\"");
		// As in the H2 store, a null name or password is not escaped and ends up in the SQL as the
		// word null.
		String safePassword = password == null ? null : password.replace("'", "''");
		String sql = "ALTER USER \"" + safeUser + "\" SET PASSWORD '" + safePassword + "'";
		execStatement(sql);
	}

}
