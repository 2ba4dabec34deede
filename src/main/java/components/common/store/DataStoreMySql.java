/*
 * Connects to MySQL through a JDBC URL made from host, optional port and autoReconnect. The
 * catalog is not part of the URL; SetDefaultSchema selects it on the shared connection.
 * getConnection reuses the cached connection only while a validity check passes and otherwise
 * opens a new one. Compact, shutdown, checkpoint, backup, check and password change do nothing
 * here.
 */
package components.common.store;

import components.base.utils.StringUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class DataStoreMySql extends DataStore {
	private Object idManager;

	DataStoreMySql() {
		this.embeddedPath = "";
		// Only the string forms of booleans are set here; the value forms keep whatever DataStore
		// gives them.
		this.trueString = "true";
		this.falseString = "false";
		supportsThreading = true;
	}

	public void SetDefaultSchema() throws SQLException {
		try {
			// Needs a connection already in the field; the catalog chosen here applies to that
			// connection only.
			connection.setCatalog(storeConfig.catalog);
		} catch (SQLException ex) {
			throw new SQLException(ex);
		}
	}

	public void createDatabase() throws SQLException {
		// "&" is used because the protocol string already starts a query with
		// "?autoReconnect=true".
		connection = DriverManager.getConnection(getProtocolString() + "&create=true", this.storeConfig.userName, this.storeConfig.password);
		schemaChecked = false;
	}

	@Override
	public String getProtocolString() {
		StringBuilder sb = new StringBuilder("jdbc:mysql://");
		sb.append(this.storeConfig.hostName);
		if (!StringUtils.isNullOrEmpty(this.storeConfig.port)) {
			sb.append(":" + this.storeConfig.port);
		}
		sb.append("?autoReconnect=true");
		return sb.toString();
	}

	public Connection getConnection() throws SQLException {
		if (this.connection == null) {
			try {
				connection = DriverManager.getConnection(getProtocolString(), this.storeConfig.userName, this.storeConfig.password);
			} catch (SQLException ex) {
				throw new SQLException(ex);
			}
		} else if (!connection.isValid(25)) {
			try {
				connection = DriverManager.getConnection(getProtocolString(), this.storeConfig.userName, this.storeConfig.password);
			} catch (SQLException ex) {
				throw new SQLException(ex);
			}
		}
		return this.connection;
	}

	public Connection getNewConnection() throws SQLException {
		Connection connection = null;
		try {
			// Not stored in the field; the caller owns and closes it.
			connection = DriverManager.getConnection(getProtocolString(), this.storeConfig.userName, this.storeConfig.password);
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
				// The catalog is used as a case-insensitive LIKE pattern; a found row is cached in
				// schemaChecked.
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
