/*
 * Abstract base for database backends. It holds the configuration, the current connection, dialect
 * strings and tuning values, and declares the engine-specific operations. getNewInstance picks the
 * concrete subclass by appending the engine's enum name to this class's name, then loads the named
 * SQL statements and DDL for the configuration. Shared helpers look up statements by name,
 * assemble paged selects from statement templates, and run single statements on the current
 * connection with the catalog substituted. Driver classes are loaded once per engine type, tracked
 * in a static array indexed by the engine value.
 */
package components.common.store;

import components.base.log.LogManager;
import components.base.utils.StringUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;

public abstract class DataStore
	{
	
	protected StoreStatements statements;
	protected StoreDDL storeDDL;
	public DataStoreConfig storeConfig;
	public DbEngineTypes dbEngineType;
	public Connection connection = null;
	
			
	public String embeddedPath = "";
	/**
	 * Static, so it is shared by every store in the JVM; it has one slot per engine value, so
	 * getValue must lie between 0 and 4.
	 */
	public static boolean[] driverInitialized = new boolean[] {false, false, false, false, false}; 

	public boolean dbChecked = false ;
	public boolean schemaChecked = false;
	public boolean supportsCompact = false;
	public boolean schemaUpdated = false;
	public boolean supportsBackup = false;
	public boolean supportsThreading = false;
	public abstract String getProtocolString();
	public abstract boolean checkSchema() throws SQLException;
	public abstract void createDatabase() throws SQLException;
	public abstract void backupDatabase(String backupPath) throws SQLException;
	public abstract void backupDatabase(String backupPath, String backupFile, String basePath) throws Exception;
	public abstract void checkDatabase() throws SQLException;
	public abstract void compactDb() throws SQLException;
	public abstract void shutdownDb() throws SQLException;
	public abstract void checkpointDb(boolean compact) throws SQLException;
	public abstract void setupDb() throws SQLException;
	public abstract Connection getConnection() throws SQLException;
	public abstract Connection getNewConnection() throws SQLException;
	public abstract Object getIdManager();
	public abstract void setIdManager(Object idManager);
	public abstract void changePassword(String oldPassword, String newPassword) throws Exception;

	public int dbVersion = 1;
	public int dbFixLevel = 0;
	public int cachedRows = 5000;
	public int cacheSize = 10000;
	public int defrag_limit = 40;
	public boolean write_delay = false;
	public int write_delay_time = 0;
	public int nio_size = 256;
	public int fetch_size = 1000;
	public String tcm = "MVCC";

	public Timestamp dbTimestamp;
	public Date lastDbCompact;

	public int compactDbAfterDays = 14;

	public String lowerCaseFunc = "lcase(%s)";
	public String upperCaseFunc = "ucase(%s)";

	public String trueString = "'true'";
	public String falseString = "'false'";
	public String trueValue = "true";
	public String falseValue = "false";

	public String hourFunc = "hour(%s)";
	public String timestampFormat = "yyyy-MM-dd HH:mm:ss.SSSS";
	public String dateFormat = "yyyy-MM-dd";
	public String timestampFormatEnd="yyyy-MM-dd HH:mm:ss.9999";
	public String timestampFormatStart="yyyy-MM-dd HH:mm:ss.0000";
	public String datestampFormatStart="yyyy-MM-dd 00:00:00.000";
	public String datestampFormatEnd="yyyy-MM-dd 23:59:59.999";


	public boolean isDriverInitialized()
		{
		return driverInitialized[dbEngineType.getValue()];
		}

	public void setDriverInitialized()
		{
		driverInitialized[dbEngineType.getValue()] = true;
		}

	public DataStore()
		{
		}

	/**
	 * Tolerates a null or already closed connection. It always leaves the field null, so the next
	 * getConnection call opens a fresh connection.
	 */
	public void closeConnection() throws SQLException
		{
		if (connection != null)
			if (!connection.isClosed())
				connection.close();
		connection = null;
		}

	/**
	 * The catalog is upper-cased. Any failure, including a missing connection, is rethrown wrapped
	 * in an SQLException.
	 */
	public void SetDefaultSchema() throws SQLException
		{
		try
			{
			connection.setSchema(storeConfig.catalog.toUpperCase());
			}
		catch(Exception e)
			{
			throw new SQLException(e);	
			}
		}
	
	/**
	 * A successful connection is remembered in dbChecked. A failure is discarded and leaves the
	 * flag false, so the next call tries again.
	 */
	public boolean checkDb()
		{
		boolean result=dbChecked;
		if (!dbChecked)
			{
			try
				{
				getConnection(); 
				dbChecked = true;
				result = true;
				}
			catch(Exception e)
				{
				}
			}
		return result;
		}

	/**
	 * The driver class is loaded only on the first call for each engine type. The flag is set only
	 * after Class.forName succeeds, so a failed load is retried on the next call.
	 */
	public void initDriver() throws SQLException
		{

		try
			{
			if (!isDriverInitialized())
				{
					Class.forName( dbEngineType.getDriverName() );
					setDriverInitialized();
				}
			}
		catch( ClassNotFoundException e )
			{
			throw new SQLException ("Unable to initiate driver for Db Engine", e);
			}
		catch( Exception e)
			{
			throw new SQLException (e);	
			}

		}

	public String getSQLStatement(String name)
		{
		return statements.getStatement(name);
		}
	
	public String[] getDDLStatements()
		{
		return storeDDL.getSchemaDDL();
		}
	
	public String[] getUpdateDDLStatements()
		{
		return storeDDL.getUpdateDDL(dbVersion);
		}

	/**
	 * The named _Select template carries {filter}, {order}, {offset} and {limit} placeholders.
	 * Example: filter "age>3", no order, limit 10, offset 20 gives the _Where text plus "
	 * (age>3)", the default _Order statement, selectOffset formatted with 20 and selectNextLimit
	 * with 10. With offset 0 the offset text is empty and selectTopLimit is used instead.
	 */
	public String prepareSelectStatment(String name, String filter, String order, int limit, int offset) 
		{
		String usedSelect = new String(getSQLStatement(name + "_Select"));
		String usedWhere = new String(getSQLStatement(name + "_Where"));
		String usedFilter = new String((StringUtils.isNullOrEmpty(filter)?"":usedWhere + " (" + filter + ")" ));
		String usedOrder = new String((StringUtils.isNullOrEmpty(order)?getSQLStatement(name + "_Order"):"order by " + order));
		String usedOffset = new String((offset == 0?"":getSQLStatement("selectOffset")));
		String usedLimit = new String((offset == 0?getSQLStatement("selectTopLimit"):getSQLStatement("selectNextLimit")));

		// A limit of 0 drops the limit clause entirely, even when an offset is given.
		if (limit == 0)
			usedLimit="";
		usedLimit = new String (String.format(usedLimit, limit));
		usedOffset = new String (String.format(usedOffset, offset));
		return usedSelect.replace("{filter}", usedFilter).replace("{order}", usedOrder).replace("{offset}", usedOffset).replace("{limit}", usedLimit);
		}

	public void clearStoreTable(String tableName) throws Exception
		{
		LogManager.logger.getLog().fine("Clearing Datatable: " + tableName);
		execStatement("delete from " + tableName);
		LogManager.logger.getLog().fine("Datatable: " + tableName + " cleared.");
		}

	/**
	 * ${schemaname} is replaced by the configured catalog. A commit happens only when auto-commit
	 * is off, and the statement is closed even if execution throws.
	 */
	public void execStatement(String sql) throws Exception
		{
		Statement stmt = connection.createStatement();
		try
			{
			stmt.execute(sql.replace("${schemaname}", storeConfig.catalog));
			if (!connection.getAutoCommit())
				connection.commit();
			}
		finally
			{
			stmt.close();
			}
		stmt = null;
		}

	/**
	 * Example: engine DerbyEmbedded resolves to components.common.store.DataStoreDerbyEmbedded,
	 * which needs a no-argument constructor reachable from this package. Only the three reflection
	 * exceptions are wrapped in SQLException.
	 */
	public static DataStore getNewInstance(DataStoreConfig storeConfig) throws SQLException
		{
		try
			{	
			DataStore store = (DataStore) Class.forName(DataStore.class.getName() + DbEngineTypes.get(storeConfig.dbEngineType).name()).newInstance();
			store.storeConfig = storeConfig;
			store.dbEngineType = DbEngineTypes.get(storeConfig.dbEngineType);
			store.statements = new StoreStatements(storeConfig);
			store.statements.loadStatements();
			store.storeDDL = new StoreDDL(storeConfig);
			store.lastDbCompact = storeConfig.getLastDbCompact();
			return store;
			}
		catch(InstantiationException | IllegalAccessException | ClassNotFoundException e)
			{
			e.printStackTrace();
			throw new SQLException ("Unable to initiate DataStore for Database Engine: " + DbEngineTypes.get(storeConfig.dbEngineType).name(), e);
			}
		}
	
	}
