/*
 * Connects to SQL Server through a JDBC URL made from host, optional port and optional instance
 * name. The constructor sets SQL Server forms for lower case, upper case, hour extraction and bit
 * booleans. createDatabase uses a server-level connection to run CREATE DATABASE. It then drops
 * that connection and reopens through getConnection, which binds to the catalog and sets the date
 * format. Compact, shutdown, checkpoint, backup, check and password change do nothing here.
 */
package components.common.store;

import components.base.utils.StringUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class DataStoreMsSql extends DataStore {
	private Object idManager;

	DataStoreMsSql() {
		this.embeddedPath = "";
		this.lowerCaseFunc = "lower(%s)";
		this.upperCaseFunc = "upper(%s)";
		this.hourFunc = "DATEPART(hour, %s)";
		// Booleans are written as bit casts because this dialect has no true or false literal.
		this.trueValue = "CAST (1 AS bit)";
		this.falseValue = "CAST (0 AS bit)";
		this.timestampFormat = "yyyy-MM-dd HH:mm:ss.SSS";
		supportsThreading = true;
	}

	/**
	 * Switches the shared connection to the configured catalog; the field must already hold a
	 * connection.
	 */
	public void SetDefaultSchema() throws SQLException {
		try {
			connection.setCatalog(storeConfig.catalog);
		} catch (SQLException ex) {
			throw new SQLException(ex);
		}
	}

	public void createDatabase() throws SQLException {
		this.connection = DriverManager.getConnection(getProtocolString() + ";create=true", this.storeConfig.userName, this.storeConfig.password);
		// The catalog name is concatenated into the statement without quoting.
		this.connection.createStatement().execute("CREATE DATABASE " + storeConfig.catalog);
		this.connection.close();
		// Clearing the field makes getConnection open a new connection bound to the new database
		// by databaseName.
		this.connection = null;
		getConnection();
		schemaChecked = false;
	}

	@Override
	public String getProtocolString() {
		StringBuilder sb = new StringBuilder("jdbc:sqlserver://");
		sb.append(this.storeConfig.hostName);
		if (!StringUtils.isNullOrEmpty(this.storeConfig.port)) {
			sb.append(":" + this.storeConfig.port);
		}
		sb.append(";integratedSecurity=false");
		if (!StringUtils.isNullOrEmpty(this.storeConfig.serviceName)) {
			sb.append(";instanceName=" + this.storeConfig.serviceName);
		}
		return sb.toString();
	}

	public Connection getConnection() throws SQLException {
		if (this.connection == null) {
			try {
				connection = DriverManager.getConnection(getProtocolString() + ";databaseName=" + this.storeConfig.catalog, this.storeConfig.userName,
						this.storeConfig.password);
				Statement stmt = connection.createStatement();
				try {
					// Makes date strings parse in year-month-day order; a failure here is ignored
					// so the connection is still returned.
					stmt.execute("set dateformat YMD;");
				} catch (Exception ex) {
				}
				connection.commit();
			} catch (SQLException ex) {
				throw new SQLException(ex);
			}
		}
		return this.connection;
	}

	public Connection getNewConnection() throws SQLException {
		Connection connection = null;
		try {
			// Not stored in the field; the caller closes it.
			connection = DriverManager.getConnection(getProtocolString() + ";databaseName=" + this.storeConfig.catalog, this.storeConfig.userName, this.storeConfig.password);
		} catch (SQLException ex) {
			throw new SQLException(ex);
		}
		return connection;
	}

	public void compactDb() throws SQLException {
	}

	public void shutdownDb() throws SQLException {
	}

	public boolean checkSchema() throws SQLException {
		try {
			if (schemaChecked == false) {
				// The catalog is used as a case-insensitive LIKE pattern, and a found row is
				// cached in schemaChecked.
				String sql = "SELECT * FROM information_schema.SCHEMATA where UPPER(CAST(SCHEMA_NAME as char(255))) like UPPER('" + this.storeConfig.catalog
						+ "')";
				Statement stmt = connection.createStatement();
				if (stmt.executeQuery(sql).next())
					schemaChecked = true;
			}
		} catch (SQLException ex) {
			// Error code 40000 is tolerated and leaves the schema unchecked.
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
	}

	@Override
	public void checkpointDb(boolean defrag) throws SQLException {
	}

	@Override
	public void checkDatabase() throws SQLException {
	}

	@Override
	public void backupDatabase(String backupPath, String backupFile, String basePath) throws Exception {
	}

	@Override
	public void changePassword(String username, String password) throws Exception {
	}
}
