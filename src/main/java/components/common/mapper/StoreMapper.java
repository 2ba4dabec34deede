package components.common.mapper;

import components.base.utils.BeanUtils;
import components.base.utils.StringUtils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps the public fields of classes annotated with Entity to and from JDBC result set rows, and
 * builds insert statements. Every public method catches Exception and prints it, so failures never
 * reach the caller.
 */
public class StoreMapper {
	
	/**
	 * Excludes the annotated field from object mapping.
	 */
	@Target(ElementType.FIELD)
	@Retention(RetentionPolicy.RUNTIME)
	@Inherited
	public @interface ColumnIgnore {
		
	}
  	
	/**
	 * Binds the annotated field to a column.
	 * Fields without this annotation are matched by their own name.
	 */
	@Target(ElementType.FIELD)
	@Retention(RetentionPolicy.RUNTIME)
	@Inherited
	public @interface Column {
		/**
		 * An empty name means the field is matched by its own name, ignoring case.
		 */
		String name() default "";
		/**
		 * Only "int" is recognised, and only when reading in mapFromResultSet.
		 */
		String cast() default "";
		/**
		 * This has no default, so every use of Column must set it. True excludes the field from
		 * insert statements built from objects, even when the column is not auto-increment.
		 */
		boolean autoId();
	}
	
	/**
	 * Declares an entity to be used with object mapping.
	 * Entities must have a corresponding table in database
	 *
	 */
	@Target(ElementType.TYPE)
	@Retention(RetentionPolicy.RUNTIME)
	@Inherited
	public @interface Entity {
		
	}
	
	/**
	 * Updates the current row of the resultset with values from the object using update methods.
	 * Auto increment columns are skipped and strings are truncated to the column precision.
	 * @param rs resultset to update
	 * @param object entity holding the values
	 */
	public static void mapToResultSet(ResultSet rs, Object object) {
		// Only column values are set here; the caller must still call updateRow or insertRow.
		try {
			Class<?> cls = object.getClass();

			if (rs != null && cls.isAnnotationPresent(Entity.class)) {
				ResultSetMetaData rsmd = rs.getMetaData();
				// getFields returns public fields only, including inherited ones. Non-public
				// fields are never mapped.
				Field[] fields = cls.getFields();

				// JDBC metadata and update methods are 1-based, hence i + 1.
				for (int i = 0; i < rsmd.getColumnCount(); i++) {
					// Auto-increment columns are never written.
					if (!rsmd.isAutoIncrement(i + 1)) {
						String columnName = rsmd.getColumnLabel(i + 1);
						
						for(Field field: fields) {
							if (!field.isAnnotationPresent(ColumnIgnore.class)) {
								
								if(field.isAnnotationPresent(Column.class)) {
									Column column = field.getAnnotation(Column.class);
									// A Column with a different name skips this field. An empty
									// name falls through to matching by field name.
									if(column.name().equalsIgnoreCase(columnName) || column.name().equals("")) {
										
									}
									else {
										continue;
									}
								}
								
								
								// A named Column that reaches this point has already matched the
								// label. The break below makes the first matching field win.
								if (field.getName().equalsIgnoreCase(columnName) || field.isAnnotationPresent(Column.class) && !field.getAnnotation(Column.class).name().equals("")) {
									Object columnValue = BeanUtils.getProperty(object, field);

									if (field.getType() == java.lang.String.class && columnValue != null) {
										// For example, with precision 5, "abcdefgh" is stored as
										// "abcde" and is also set back on the object, so the
										// object matches the row.
										int size = rsmd.getPrecision(i+1);
										if(columnValue.toString().length() > size) {
											columnValue = columnValue.toString().substring(0, size);
											BeanUtils.setProperty(object, field, columnValue);
										}
									}
									
									// Types are compared exactly, so a non-null Timestamp field
									// goes to updateObject.
									if (field.getType() == java.sql.Timestamp.class && columnValue == null) {
										rs.updateTime(i + 1, null);
									}
									else if (field.getType() == java.util.Date.class && columnValue == null) {
										rs.updateDate(i + 1, null);
									}
									else if (field.getType() == java.util.Date.class) {
										// Converts to java.sql.Date, keeping the milliseconds
										// since the epoch.
										java.sql.Date td = new java.sql.Date(((java.util.Date)columnValue).getTime());
										rs.updateDate(i + 1, td);
									}
									else {
										rs.updateObject(i + 1, columnValue);	
									}	
									break;
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e) {
			// An exception stops the remaining columns, and earlier updates stay on the row.
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Fills the object with values from the current row of the resultset.
	 * Columns are matched with the following priorities
	 * 	Attribute annotated with the correct name
	 *  Attibute with the column name
	 * @param rs resultset to read from
	 * @param object entity to fill
	 */
	public static void mapFromResultSet(ResultSet rs, Object object) {
		try {
			Class<?> cls = object.getClass();

			if (rs != null && cls.isAnnotationPresent(Entity.class)) {
				ResultSetMetaData rsmd = rs.getMetaData();
				Field[] fields = cls.getFields();

				// Auto-increment columns are read too, unlike in the writing methods.
				for (int i = 0; i < rsmd.getColumnCount(); i++) {
						String columnName = rsmd.getColumnLabel(i + 1);
						Object columnValue = rs.getObject(i + 1);
						
						for(Field field: fields) {
							if (!field.isAnnotationPresent(ColumnIgnore.class)) {
								if(field.isAnnotationPresent(Column.class)) {
									Column column = field.getAnnotation(Column.class);
									// A named Column matches only by its name. An unnamed one
									// matches by the field name.
									if(!StringUtils.isNullOrEmpty(column.name()) ? column.name().equalsIgnoreCase(columnName) : field.getName().equalsIgnoreCase(columnName)) {
										if(!StringUtils.isNullOrEmpty(column.cast())){
											switch(column.cast()) {
												case "int":
													// Parses the text form, so "42" or Long 42 becomes
													// Integer 42. Non-numeric text throws outside the
													// inner try, which ends the whole mapping.
													if (columnValue != null) columnValue = Integer.parseInt(columnValue.toString());
													break;
												default:
													break;
											}
										}
										column = null;
									}
									else {
										continue;
									}
								}
								else if(!field.getName().equalsIgnoreCase(columnName)){
									continue;
								}
										
								try {
									if((field.getType() == Integer.class || field.getType() == int.class)){
										// A null column value leaves the field unchanged.
										if(columnValue != null) {
											// Long is converted through its text form. A value
											// outside the int range throws, and the field keeps
											// its old value.
											if(columnValue.getClass() == Long.class) 
												BeanUtils.setProperty(object, field, Integer.valueOf(columnValue.toString()));
											else
												BeanUtils.setProperty(object, field, columnValue);
										}
									}
									else if((field.getType() == Long.class || field.getType() == long.class)){
										if(columnValue != null) BeanUtils.setProperty(object, field, columnValue);
									}
									else if((field.getType() == Boolean.class || field.getType() == boolean.class)){
										// A nonzero Long or Integer becomes true, and zero becomes
										// false.
										if(columnValue.getClass() == Long.class || columnValue.getClass() == long.class) 
											BeanUtils.setProperty(object, field, ((Long)columnValue) != 0);
										else if(columnValue.getClass() == Integer.class || columnValue.getClass() == int.class) 
											BeanUtils.setProperty(object, field, ((Integer)columnValue) != 0);
										else BeanUtils.setProperty(object, field, columnValue);
									}
									else {
										BeanUtils.setProperty(object, field, columnValue);
									}
										
								} catch (Exception e) {
									// A failure on one field is printed, and mapping continues
									// with the next column.
									e.printStackTrace();
								}
								// Stops after the first matching field even if setting it failed.
								break;
							}
						}
						columnValue = null;
						columnName = null;
				}
				rsmd = null;
				fields = null;
			}
			cls = null;
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns a map of all the objects properties and Table columns 
	 * 
	 * @param rs resultset providing the column metadata
	 * @param object entity holding the values
	 */
	public static Map<String,Object> mapToResultMap(ResultSet rs, Object object) {
		// Stays empty when rs is null or the class is not an Entity.
		Map<String,Object> map = new HashMap<>();
		try {
			Class<?> cls = object.getClass();

			if (rs != null && cls.isAnnotationPresent(Entity.class)) {
				ResultSetMetaData rsmd = rs.getMetaData();
				Field[] fields = cls.getFields();

				// Keys are column labels, and auto-increment columns are left out.
				for (int i = 0; i < rsmd.getColumnCount(); i++) {
					if (!rsmd.isAutoIncrement(i + 1)) {
						String columnName = rsmd.getColumnLabel(i + 1);
						
						for(Field field: fields) {
							if (!field.isAnnotationPresent(ColumnIgnore.class)) {
								if(field.isAnnotationPresent(Column.class)) {
									Column column = field.getAnnotation(Column.class);
									if(column.name().equalsIgnoreCase(columnName) || column.name().equals("")) {
										
									}
									else {
										continue;
									}
								}
								
								
								if (field.getName().equalsIgnoreCase(columnName) || field.isAnnotationPresent(Column.class) && !field.getAnnotation(Column.class).name().equals("")) {
									Object columnValue = BeanUtils.getProperty(object, field);

									// Truncation to the column precision is also written back to
									// the object.
									if (field.getType() == java.lang.String.class && columnValue != null) {
										int size = rsmd.getPrecision(i+1);
										if(columnValue.toString().length() > size) {
											columnValue = columnValue.toString().substring(0, size);
											BeanUtils.setProperty(object, field, columnValue);
										}
									}
									
									// A null field value is stored as a null entry.
									map.put(columnName,columnValue);
									break;
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return map;
	}
	
	/**
	 * Fills the given map with all the objects existing properties and Table columns 
	 * 
	 * @param map map to fill
	 * @param rs resultset providing the column metadata
	 * @param object entity holding the values
	 */
	public static void mapToResultMap(Map<String,Object> map, ResultSet rs, Object object) {
		// Entries for other keys are kept, and entries with the same label are overwritten.
		try {
			Class<?> cls = object.getClass();

			if (rs != null && cls.isAnnotationPresent(Entity.class)) {
				ResultSetMetaData rsmd = rs.getMetaData();
				Field[] fields = cls.getFields();

				for (int i = 0; i < rsmd.getColumnCount(); i++) {
					if (!rsmd.isAutoIncrement(i + 1)) {
						String columnName = rsmd.getColumnLabel(i + 1);
						
						for(Field field: fields) {
							if (!field.isAnnotationPresent(ColumnIgnore.class)) {
								if(field.isAnnotationPresent(Column.class)) {
									Column column = field.getAnnotation(Column.class);
									if(column.name().equalsIgnoreCase(columnName) || column.name().equals("")) {
										
									}
									else {
										continue;
									}
								}
								
								
								if (field.getName().equalsIgnoreCase(columnName) || field.isAnnotationPresent(Column.class) && !field.getAnnotation(Column.class).name().equals("")) {
									Object columnValue = BeanUtils.getProperty(object, field);

									if (field.getType() == java.lang.String.class && columnValue != null) {
										int size = rsmd.getPrecision(i+1);
										if(columnValue.toString().length() > size) {
											columnValue = columnValue.toString().substring(0, size);
											BeanUtils.setProperty(object, field, columnValue);
										}
									}
									
									map.put(columnName,columnValue);
									break;
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Return the insert statement
	 * @param rs resultset providing the table and column metadata
	 * @param object entity holding the values
	 * @return the SQL text, or an empty string on failure
	 */
	public static String getInsertStatement(ResultSet rs, Object object) {
		try {
			StringBuffer insertSQL = new StringBuffer("INSERT INTO ");
			StringBuffer valuesSQL = new StringBuffer("VALUES (");

			boolean found = false;
			Class<?> cls = object.getClass();

			// Without a result set there is no metadata, so "" is returned.
			if (rs == null) {
				return "";
			}
			
			if (cls.isAnnotationPresent(Entity.class)) {
				ResultSetMetaData rsmd = rs.getMetaData();
				// The table name comes from the first column, so all columns must come from one
				// table.
				insertSQL.append(rsmd.getTableName(1));
				insertSQL.append(" (");
				// MySQL and MariaDB read a backslash in a string literal as an escape
				String product = rs.getStatement().getConnection().getMetaData().getDatabaseProductName();
				boolean backslashEscapes = product.equals("MySQL") || product.equals("MariaDB");
				
				Field[] fields = cls.getFields();
				
				for (int i = 0; i < rsmd.getColumnCount(); i++) {
					if (!rsmd.isAutoIncrement(i + 1)) {
						// Uses the column name rather than the label, so aliases in the query do
						// not change the SQL.
						String columnName = rsmd.getColumnName(i + 1);
						
						for(Field field: fields) {
							if (!field.isAnnotationPresent(ColumnIgnore.class)) {
								if(field.isAnnotationPresent(Column.class)) {
									Column column = field.getAnnotation(Column.class);
									if(column.name().equalsIgnoreCase(columnName) || column.name().equals("")) {
										
									}
									else {
										continue;
									}
									
									if(column.autoId()) continue;
								}
								if (field.getName().equalsIgnoreCase(columnName) || field.isAnnotationPresent(Column.class) && !field.getAnnotation(Column.class).name().equals("")) {
									// Adds a comma before every column after the first.
									if (found) {
										insertSQL.append(",");
										valuesSQL.append(",");
									}
									
									Object columnValue = BeanUtils.getProperty(object, field);
	
									insertSQL.append(columnName);
									valuesSQL.append(quoteValue(columnValue, rsmd.getColumnTypeName(i + 1), backslashEscapes));
	
									found = true;
									break;
								}
							}
						}
					}	
				}
			}

			insertSQL.append(") ");
			valuesSQL.append(") ");

			insertSQL.append(valuesSQL.toString());
			
			// For example, with columns id (auto-increment), name (VARCHAR) and age (INTEGER), the
			// result is "INSERT INTO T (name,age) VALUES ('Bob',42) ".
			return insertSQL.toString();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Construct the Insert statement 
	 * @param rs resultset providing the table and column metadata
	 * @param object entity holding the values
	 * @param con connection used to prepare the statement
	 * @return the prepared statement, or null on failure
	 */
	public static PreparedStatement getInsertStatement(ResultSet rs, Object object, Connection con) {
		try {
			
			StringBuffer insertSQL = new StringBuffer("INSERT INTO ");
			StringBuffer valuesSQL = new StringBuffer("VALUES (");
			List<Object> values = new ArrayList<>();

			boolean found = false;
			Class<?> cls = object.getClass();

			if (rs == null) {
				return null;
			}
			
			if (cls.isAnnotationPresent(Entity.class)) {
				ResultSetMetaData rsmd = rs.getMetaData();
				insertSQL.append(rsmd.getTableName(1));
				insertSQL.append(" (");
				
				Field[] fields = cls.getFields();
				
				for (int i = 0; i < rsmd.getColumnCount(); i++) {
					if (!rsmd.isAutoIncrement(i + 1)) {
						String columnName = rsmd.getColumnName(i + 1);
						
						for(Field field: fields) {
							if (!field.isAnnotationPresent(ColumnIgnore.class)) {
								if(field.isAnnotationPresent(Column.class)) {
									Column column = field.getAnnotation(Column.class);
									if(column.name().equalsIgnoreCase(columnName) || column.name().equals("")) {
										
									}
									else {
										continue;
									}
									
									if(column.autoId()) continue;
								}
								if (field.getName().equalsIgnoreCase(columnName) || field.isAnnotationPresent(Column.class) && !field.getAnnotation(Column.class).name().equals("")) {
									if (found) {
										insertSQL.append(",");
										valuesSQL.append(",");
									}
									
									Object columnValue = BeanUtils.getProperty(object, field);
	
									insertSQL.append(columnName);
									// Placeholders and values are added together, so parameter
									// order matches column order.
									valuesSQL.append("?");
									values.add(columnValue);
									
	
									found = true;
									break;
								}
							}
						}
					}	
				}
			}

			insertSQL.append(") ");
			valuesSQL.append(") ");

			insertSQL.append(valuesSQL.toString());
			
			// Generated keys are requested so that the caller can read new ids. The caller owns
			// the statement and must close it.
			PreparedStatement stmt = con.prepareStatement(insertSQL.toString(), Statement.RETURN_GENERATED_KEYS);
			int paramIndex = 1;
			for(Object value : values) {
				// Parameter indexes are 1-based.
				stmt.setObject(paramIndex, value);
				paramIndex++;
			}
			
			return stmt;
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	/**
	 * Construct the Insert statement 
	 * Field annotations are not used; values are taken from the map by column name
	 * @param rs resultset providing the table and column metadata
	 * @param map values keyed by column name
	 * @param con connection used to prepare the statement
	 * @return the prepared statement, or null on failure
	 */
	public static PreparedStatement getInsertStatement(ResultSet rs,  Map<String,Object> map, Connection con) {
		try {
			
			StringBuffer insertSQL = new StringBuffer("INSERT INTO ");
			StringBuffer valuesSQL = new StringBuffer("VALUES (");
			List<Object> values = new ArrayList<>();

			boolean found = false;

			// No Entity check is made. Every non-auto-increment column of the result set is
			// included.
			if (rs != null) {
				ResultSetMetaData rsmd = rs.getMetaData();
				insertSQL.append(rsmd.getTableName(1));
				insertSQL.append(" (");
				
				for (int i = 0; i < rsmd.getColumnCount(); i++) {
					if (!rsmd.isAutoIncrement(i + 1)) {
						String columnName = rsmd.getColumnName(i + 1);
						
						if (found) {
							insertSQL.append(",");
							valuesSQL.append(",");
						}
								
						// The lookup uses the exact column name. A missing key binds null.
						Object columnValue = map.get(columnName);
	
						insertSQL.append(columnName);
						valuesSQL.append("?");
						values.add(columnValue);

						found = true;
						continue;
					}	
				}
			}

			insertSQL.append(") ");
			valuesSQL.append(") ");

			insertSQL.append(valuesSQL.toString());
			
			PreparedStatement stmt = con.prepareStatement(insertSQL.toString(), Statement.RETURN_GENERATED_KEYS);
			int paramIndex = 1;
			for(Object value : values) {
				stmt.setObject(paramIndex, value);
				paramIndex++;
			}
			
			return stmt;
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	/**
	 * Construct the Insert statement from the current row of the resultset
	 * @param rs resultset providing the metadata and the values
	 * @param con connection used to prepare the statement
	 * @return the prepared statement, or null on failure
	 */
	public static PreparedStatement getInsertStatement(ResultSet rs, Connection con) {
		try {
			
			StringBuffer insertSQL = new StringBuffer("INSERT INTO ");
			StringBuffer valuesSQL = new StringBuffer("VALUES (");
			List<Object> values = new ArrayList<>();

			boolean found = false;

			if (rs != null) {
				ResultSetMetaData rsmd = rs.getMetaData();
				insertSQL.append(rsmd.getTableName(1));
				insertSQL.append(" (");
				
				for (int i = 0; i < rsmd.getColumnCount(); i++) {
					if (!rsmd.isAutoIncrement(i + 1)) {
						String columnName = rsmd.getColumnName(i + 1);
						
						if (found) {
							insertSQL.append(",");
							valuesSQL.append(",");
						}
								
						// Copies the value of the current row, looked up by column name rather
						// than by index.
						Object columnValue = rs.getObject(columnName);
	
						insertSQL.append(columnName);
						valuesSQL.append("?");
						values.add(columnValue);

						found = true;
						continue;
					}	
				}
			}

			insertSQL.append(") ");
			valuesSQL.append(") ");

			insertSQL.append(valuesSQL.toString());
			
			PreparedStatement stmt = con.prepareStatement(insertSQL.toString(), Statement.RETURN_GENERATED_KEYS);
			int paramIndex = 1;
			for(Object value : values) {
				stmt.setObject(paramIndex, value);
				paramIndex++;
			}
			
			return stmt;
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Translate a filed value to a SQL value
	 * @param value field value
	 * @param type SQL type name of the column
	 * @param backslashEscapes whether the database reads a backslash in a literal as an escape
	 * @return the SQL literal
	 */
	private static String quoteValue(Object value, String type, boolean backslashEscapes) {
		String quoted = "";
		
		switch (type) {
		// Only the exact type name INTEGER is written unquoted; a null value there becomes the
		// text null. Every other type, including other numeric names, is quoted.
		case "INTEGER":
			quoted = String.valueOf(value);
			break;
				
		default:
			// Null is written as the SQL keyword, not as a quoted string.
			if(value == null) quoted = "null";
			// single quotes (and, where they escape, backslashes) are doubled so the value cannot end the literal
			else quoted = "'" + (backslashEscapes ? value.toString().replace("\\", "\\\\") : value.toString()).replace("'", "''") + "'";
			break;
		}
		
		return quoted;
	}

	public StoreMapper() {
	}	

}
