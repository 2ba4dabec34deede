/*
 * Embedded Derby backend. It builds a jdbc:derby URL from the configured path plus "/derby" and
 * the locale, and opens connections through DriverManager with create=false. createDatabase opens
 * one with create=true, and shutdown goes through a shutdown=true URL. Schema existence is checked
 * against SYS.SYSSCHEMAS and cached in schemaChecked. Backup, checkpoint, database check, setup
 * and password change have empty bodies here.
 */
package components.common.store;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class DataStoreDerbyEmbedded extends DataStore
	{
	private Object idManager;
	
	DataStoreDerbyEmbedded()
		{
		embeddedPath = "/derby";
		trueValue = "true";
		falseValue = "false";
		};
		
	
	@Override
	public void createDatabase() throws SQLException
		{
		// The new connection becomes the shared one returned by getConnection.
		connection = DriverManager.getConnection( getProtocolString() + ";create=true", storeConfig.userName, storeConfig.password ); 
		// das connection wieder offen läßt und im nächsten Schritt dann das Schema erstellt wird
		// deshalb hier checkSchema auf false setzen
		schemaChecked = false;
		}

	public String getProtocolString()
		{
		// Example: path "/data" and locale "de_DE" give jdbc:derby:/data/derby;territory=de_DE.
		StringBuilder sb = new StringBuilder("jdbc:derby:");
		sb.append(storeConfig.path + embeddedPath);
		sb.append(";territory=" + storeConfig.locale );
		return sb.toString();
		
		}
	
	/**
	 * Opens the shared connection on first use and returns the same one afterwards; a connection
	 * error is wrapped in a new SQLException.
	 */
	public Connection getConnection() throws SQLException
		{
			if (connection == null)
			{
				try
				{
				connection = DriverManager.getConnection( getProtocolString() + ";create=false", storeConfig.userName, storeConfig.password );
				}
			catch (SQLException ce)
				{
					throw new SQLException (ce);
				};
			}
		return connection;
		}
	
	/**
	 * The connection is not stored in the field, so closeConnection does not reach it; the caller
	 * owns it.
	 */
	public Connection getNewConnection() throws SQLException
		{
		Connection connection = null;
			try
			{
			connection = DriverManager.getConnection( getProtocolString() + ";create=false", storeConfig.userName, storeConfig.password );
			return connection;
			}
		catch (SQLException ce)
			{
			throw new SQLException (ce);
			}
		}
	
	/**
	 * Uses the same shutdown URL as shutdownDb. Derby reports a completed shutdown by throwing an
	 * SQLException, which reaches the caller.
	 */
	public void compactDb() throws SQLException
		{
		DriverManager.getConnection( getProtocolString() + ";shutdown=true", storeConfig.userName, storeConfig.password );
		}
	
	public void shutdownDb() throws SQLException
		{
		DriverManager.getConnection( getProtocolString() + ";shutdown=true", storeConfig.userName, storeConfig.password );
		
		}
	
	public boolean checkSchema() throws SQLException
		{
		try
			{
			if (!schemaChecked)
				{
				// Matches the schema name against the catalog case-insensitively with LIKE. Only a
				// found row sets schemaChecked, and once it is true no further query runs.
				String sql = "SELECT * FROM SYS.SYSSCHEMAS where UPPER(CAST(schemaname as varchar(255))) like UPPER('" + storeConfig.catalog + "')";
				Statement stmt = connection.createStatement();
				if (stmt.executeQuery(sql).next())
					schemaChecked=true;
				}
			}
		catch (SQLException sqe)
			{
			// 40000 ist verbindung getrennt -> schema not checked
			if (sqe.getErrorCode() != 40000)
				throw new SQLException(sqe);
			}
		return schemaChecked;
		}
	
	public void setupDb() throws SQLException
		{
		}
	
	public Object getIdManager()
		{
		return this.idManager;
		}
	public void setIdManager(Object idManager)
		{
		this.idManager = idManager;
		}

	@Override
	public void backupDatabase(String backupPath) throws SQLException
		{
		}

	@Override
	public void checkpointDb(boolean defrag)
			throws SQLException {

	}
	
	@Override
	public void checkDatabase()
			throws SQLException {

		};

	@Override
	public void backupDatabase(String backupPath, String backupFile, String basePath) throws Exception
		{
		
		}

	@Override
	public void changePassword(String oldPassword, String newPassword)
			throws Exception {
		
	}
	}
