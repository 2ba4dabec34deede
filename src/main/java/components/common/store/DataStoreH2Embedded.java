/*
 * Builds the JDBC URL for an embedded H2 file database under the configured store path plus "/h2",
 * and opens connections to it in HSQLDB compatibility mode. createDatabase opens the shared
 * connection with a URL that lacks IFEXISTS, so missing files can be created. getConnection and
 * getNewConnection add IFEXISTS=TRUE, so they only attach to existing files. Compact, shutdown,
 * checkpoint, backup, check and schema lookup run their SQL directly on the shared connection
 * field, so a connect method must succeed before any of them is called.
 */
package components.common.store;

import components.base.log.LogManager;
import components.base.utils.PathUtils;
import components.base.utils.ZipUtils;

import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class DataStoreH2Embedded extends DataStore {
	/**
	 * Held as an opaque object; this class only stores it and hands it back through getIdManager
	 * and setIdManager.
	 */
	private Object idManager;

	private boolean fixDone = false;

	/**
	 * Booleans are written as the lowercase words for both the value and string forms;
	 * embeddedPath is appended to storeConfig.path when the URL is built.
	 */
	DataStoreH2Embedded() {
		trueValue = "true";
		falseValue = "false";
		trueString = trueValue;
		falseString = falseValue;
		supportsThreading = true;
		embeddedPath = "/h2";
	}

	@Override
	public void createDatabase() throws SQLException {
		try {
			// MODE=HSQLDB makes H2 accept the HSQLDB dialect, and resetting schemaChecked makes
			// the next checkSchema query the catalog again.
			connection = DriverManager.getConnection(getProtocolString() + ";MODE=HSQLDB;", this.storeConfig.userName, this.storeConfig.password);
			schemaChecked = false;
		} catch (SQLException ex) {
			throw new SQLException(ex);
		}
	}

	@Override
	public String getProtocolString() {
		if (fixDone == false) {
			fixDone = true;
		}

		// Example with path "/data":
		// "jdbc:h2:file:/data/h2/db;DEFAULT_TABLE_TYPE=cached;QUERY_STATISTICS=FALSE;MAX_MEMORY_ROWS=<cachedRows>;WRITE_DELAY=<write_delay_time>;IGNORECASE=TRUE";
		// IGNORECASE makes text comparisons case-insensitive.
		StringBuilder sb = new StringBuilder("jdbc:h2:file:");
		sb.append(this.storeConfig.path + embeddedPath);
		sb.append("/db");
		sb.append(";DEFAULT_TABLE_TYPE=cached");
		sb.append(";QUERY_STATISTICS=FALSE");
		sb.append(";MAX_MEMORY_ROWS=" + cachedRows);
		sb.append(";WRITE_DELAY=" + write_delay_time);
		sb.append(";IGNORECASE=TRUE");
		return sb.toString();
	}

	@Override
	public Connection getConnection() throws SQLException {
		// Opens lazily and reuses the field afterwards; a call made after the field is set never
		// reconnects, even if that connection was shut down.
		if (this.connection == null) {
			try {
				connection = DriverManager.getConnection(getProtocolString() + ";IFEXISTS=TRUE;MODE=HSQLDB", this.storeConfig.userName, this.storeConfig.password);
			} catch (SQLException ex) {
				throw new SQLException(ex);
			}
		}
		return this.connection;
	}

	/**
	 * The returned connection is not stored in the field, so the caller owns it and must close it.
	 */
	public Connection getNewConnection() throws SQLException {
		Connection connection = null;
		try {
			connection = DriverManager.getConnection(getProtocolString() + ";IFEXISTS=TRUE;MODE=HSQLDB", this.storeConfig.userName, this.storeConfig.password);
		} catch (SQLException ex) {
			throw new SQLException(ex);
		}
		return connection;
	}

	public void compactDb() throws SQLException {
		// SHUTDOWN COMPACT closes the database, but the connection field keeps its old value.
		String sql = "SHUTDOWN COMPACT;";
		Statement stmt = connection.createStatement();
		stmt.execute(sql);
	}

	public void shutdownDb() throws SQLException {
		String sql = "SHUTDOWN;";
		Statement stmt = connection.createStatement();
		stmt.execute(sql);
	}

	@Override
	public void clearStoreTable(String tableName) throws Exception {
		LogManager.logger.getLog().fine("Clearing Datatable: " + tableName);
		try {
			// Foreign keys are disabled so TRUNCATE is not rejected; the finally block turns them
			// back on even when the truncate throws.
			execStatement("ALTER TABLE " + tableName + " SET REFERENTIAL_INTEGRITY FALSE");
			execStatement("TRUNCATE TABLE " + tableName);
		} finally {
			execStatement("ALTER TABLE " + tableName + " SET REFERENTIAL_INTEGRITY TRUE");
		}
		LogManager.logger.getLog().fine("Datatable: " + tableName + " cleared.");
	}

	public boolean checkSchema() throws SQLException {
		try {
			if (schemaChecked == false) {
				// The catalog is used as a LIKE pattern compared in upper case, so "%" or "_" in
				// it act as wildcards; a found row is cached in schemaChecked.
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
		// backupPath is placed inside a quoted SQL literal.
		String sql = String.format("BACKUP TO '%s'", backupPath);
		Statement stmt = connection.createStatement();
		stmt.execute(sql);
	}

	@Override
	public void checkDatabase() throws SQLException {
		// H2 has no index check; reading every row of every table shows a damaged store
		String sqlcheck = "ANALYZE SAMPLE_SIZE 0";
		Statement stmt = connection.createStatement();
		stmt.execute(sqlcheck);
	}

	@Override
	public void checkpointDb(boolean defrag) throws SQLException {
		// With defrag true the statement becomes "CHECKPOINT DEFRAG".
		String sql = "CHECKPOINT";
		if (defrag)
			sql += " DEFRAG";
		Statement stmt = connection.createStatement();
		stmt.execute(sql);
	}

	@Override
	public void backupDatabase(String backupPath, String backupFile, String basePath) throws Exception {
		// Example with backupPath "/bk", basePath "tmp" and backupFile "b.zip": H2 writes
		// /bk/tmp/h2.zip, the folder is zipped into /bk/b.zip, and then /bk/tmp is deleted.
		String sql = String.format("BACKUP TO '%s'",
				Paths.get(backupPath, basePath, "h2.zip").toString());
		// The working folder is created before the BACKUP statement runs, so the target folder
		// exists.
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
		// A null name or password is not escaped, and string concatenation then puts the word null
		// into the SQL.
		String safePassword = password == null ? null : password.replace("'", "''");
		String sql = "ALTER USER \"" + safeUser + "\" SET PASSWORD '" + safePassword + "'";
		execStatement(sql);
	}

}
