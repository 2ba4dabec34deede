/*
 * Stand-in for Microsoft's SQL Server JDBC driver and a SQL Server, which can't run here (test classpath only).
 * It registers the driver name that DbEngineTypes gives and hands jdbc:sqlserver:// connections to an in-memory
 * H2 database in its MSSQLServer mode, one per databaseName (none: "master"), doing what DataStoreMsSql asks of a
 * server: CREATE DATABASE makes the database, "set dateformat" is taken, and setCatalog, which on SQL Server selects
 * the database the connection is already on, changes nothing: unqualified names stay in the default schema.
 * SQL Server ignores the trailing blanks of a char value that LIKE matches and H2 does not, so a
 * CAST(... AS char(n)) is read as varchar(n).
 */
package com.microsoft.sqlserver.jdbc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLServerDriver implements Driver {

	private static final Pattern DATABASE = Pattern.compile("(?i);databaseName=([^;]*)");
	private static final Pattern CAST_CHAR = Pattern.compile("(?i)\\bas\\s+char\\(");
	private static final Pattern CREATE_DATABASE = Pattern.compile("(?i)\\s*CREATE\\s+DATABASE\\s+(\\w+)\\s*;?\\s*");

	static {
		try {
			DriverManager.registerDriver(new SQLServerDriver());
		}
		catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private static String h2Url(String database) {
		return "jdbc:h2:mem:mssql_" + database + ";MODE=MSSQLServer;DB_CLOSE_DELAY=-1";
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) return null;
		Matcher m = DATABASE.matcher(url);
		String database = m.find() && !m.group(1).isEmpty() ? m.group(1) : "master";
		Connection h2 = DriverManager.getConnection(h2Url(database), info.getProperty("user", "sa"), info.getProperty("password", ""));
		return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Connection.class }, (proxy, method, args) -> {
			if (method.getName().equals("setCatalog")) return null;
			Object result = invoke(h2, method, args);
			if (result instanceof Statement && method.getName().equals("createStatement")) return statement((Statement) result, info);
			return result;
		});
	}

	private static Statement statement(Statement h2, Properties info) {
		return (Statement) Proxy.newProxyInstance(SQLServerDriver.class.getClassLoader(), new Class<?>[] { Statement.class }, (proxy, method, args) -> {
			if (args != null && args.length == 1 && args[0] instanceof String) {
				String sql = CAST_CHAR.matcher((String) args[0]).replaceAll("as varchar(");
				args[0] = sql;
				Matcher create = CREATE_DATABASE.matcher(sql);
				if (create.matches()) {
					DriverManager.getConnection(h2Url(create.group(1)), info.getProperty("user", "sa"), info.getProperty("password", "")).close();
					return false;
				}
				if (sql.trim().toLowerCase(Locale.ROOT).startsWith("set dateformat")) return false;
			}
			return invoke(h2, method, args);
		});
	}

	private static Object invoke(Object target, java.lang.reflect.Method method, Object[] args) throws Throwable {
		try {
			return method.invoke(target, args);
		}
		catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith("jdbc:sqlserver:");
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
