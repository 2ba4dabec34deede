/*
 * Enumerates the database engines this store can be configured for. Each engine carries whether it
 * runs embedded, a display label, a JDBC driver class name and a disabled flag. An engine is
 * identified by a numeric value, and get(int) turns that number back into the constant.
 */
package components.common.store;

public enum DbEngineTypes {
	DerbyEmbedded(true, "embedded Derby Db", "org.apache.derby.jdbc.EmbeddedDriver", true),
	HSQLEmbedded(true, "embedded HSQL Db", "org.hsqldb.jdbc.JDBCDriver", false),
	MySql(false, "MySQL Db", "com.mysql.jdbc.Driver", false),
	MsSql(false, "SQL Server Db", "com.microsoft.sqlserver.jdbc.SQLServerDriver", false),
	H2Embedded(true, "embedded H2 Db", "org.h2.Driver", true);
	
	DbEngineTypes(boolean embedded, String displayName, String driverName, boolean disabled) {
		this.embedded = embedded;
		this.driverName = driverName;
		this.displayName = displayName;
		// The value is the declaration position, so reordering or inserting constants renumbers
		// every later engine; MySql, for example, is 2.
		this.value = this.ordinal();
		this.disabled = disabled;
	}

	private boolean embedded;
	private String driverName;
	private String displayName;
	private int value;
	private boolean disabled = false;
	
	public synchronized boolean isEmbedded() {
		return embedded;
	}

	public synchronized String getDriverName() {
		return driverName;
	}

	public synchronized String getDisplayName() {
		return displayName;
	}
	
	public synchronized boolean isDisabled() {
		return disabled;
	}

	public String getName() {
		return name();
	}

	public int getValue() {
		return value;
	}
	
	/**
	 * Scans all constants in turn and returns null for a number with no engine, such as 5 or -1.
	 */
	public static DbEngineTypes get(int value){
		for (DbEngineTypes l : DbEngineTypes.values()){
			if (l.value == value) return l;
		}
		return null;
	}

}
