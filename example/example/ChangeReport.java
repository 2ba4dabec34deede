/*
 * Sets up an embedded HSQLDB store in a working folder and records the property changes between
 * two versions of one user login as ObjectChange rows. It then reads those rows back, ordered by
 * property, and prints them as semicolon-separated CSV on standard output. The order of steps
 * matters: the driver is initialised and the database created before the schema check, and the
 * default schema is set before the table is cleared. Every row is inserted before the report query
 * runs on the same connection.
 */
package example;

import components.base.utils.PathUtils;
import components.common.backend.login.UserLogin;
import components.common.mapper.StoreMapper;
import components.common.objectchanges.ObjectChange;
import components.common.objectchanges.ObjectChangesList;
import components.common.store.DataStore;
import components.common.store.DataStoreConfig;
import components.common.store.DbEngineTypes;
import components.common.templates.FieldTypes;
import components.common.tplRenderer.CSVFile;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * The library as a program uses it: the changes between two versions of a user login are kept as
 * ObjectChange rows in an embedded HSQLDB store and printed as a CSV report.
 * Argument: the folder to work in (the database goes there).
 */
public class ChangeReport {

	public static void main(String[] args) throws Exception {
		// With no argument the store goes to a relative folder, so its location depends on the
		// working directory.
		String folder = args.length > 0 ? args[0] : "fleet-example";
		PathUtils.createDirectory(folder);

		DataStoreConfig config = new DataStoreConfig();
		config.dbEngineType = DbEngineTypes.HSQLEmbedded.getValue();
		config.path = folder;
		// The DDL folder is the parent of the script resource; new File(URI) only accepts a file:
		// URI, so this needs the resource on disk rather than inside a jar.
		config.ddlPath = new File(ChangeReport.class.getResource("/ddl/createdb.hsql.sql").toURI()).getParent();
		DataStore store = DataStore.getNewInstance(config);
		store.initDriver();
		store.createDatabase();
		// The DDL runs only when the schema check fails, and blank statements are skipped.
		if (!store.checkSchema()) {
			for (String sql : store.getDDLStatements()) {
				if (!sql.isBlank()) store.execStatement(sql);
			}
		}
		store.SetDefaultSchema();
		// Emptying the table first means the report shows only the changes written by this run.
		store.clearStoreTable("ObjectChange");

		UserLogin before = new UserLogin();
		before.userId = "7";
		before.userLogin = "anna";
		before.updateTimestamp();
		// The after version starts as a clone of before, so the changes listed come from the three
		// edits below; buildChangesList compares against before and attributes them to admin.
		UserLogin after = before.clone();
		after.userLogin = "anna.berg";
		after.manageUsers = false;
		after.addGroup("north");
		ObjectChangesList changes = after.buildChangesList(before, "admin");

		Connection con = store.getConnection();
		for (ObjectChange change : changes) {
			// The select on ObjectChange gives getInsertStatement a result set for that table; the
			// statement, result set and insert are all closed at the end of each pass.
			try (Statement stmt = con.createStatement(); ResultSet rs = stmt.executeQuery(store.prepareSelectStatment("ObjectChange", null, null, 1, 0));
					PreparedStatement insert = StoreMapper.getInsertStatement(rs, change, con)) {
				insert.executeUpdate();
			}
		}

		CSVFile csv = new CSVFile();
		csv.setSeparator(";");
		csv.setOutputHeader(true);
		csv.addField("Id", "changeId", "ObjectChange", "", FieldTypes.Integer, "0");
		csv.addField("User", "objectId", "ObjectChange", "", FieldTypes.String, null);
		csv.addField("Type", "objectType", "ObjectChange", "", FieldTypes.String, null);
		csv.addField("Property", "property", "ObjectChange", "", FieldTypes.String, null);
		csv.addField("Changed by", "changeUserId", "ObjectChange", "", FieldTypes.String, null);
		csv.addField("At", "recordTimestamp", "ObjectChange", "", FieldTypes.Timestamp, "yyyy-MM-dd HH:mm:ss");
		csv.openOut(System.out);
		// Only rows whose objectType is UserLogin are read, ordered by property; each row is
		// mapped onto a fresh ObjectChange and rendered as one CSV line.
		try (Statement stmt = con.createStatement();
				ResultSet rs = stmt.executeQuery(store.prepareSelectStatment("ObjectChange", "objectType = 'UserLogin'", "property", 0, 0))) {
			while (rs.next()) {
				ObjectChange change = new ObjectChange();
				StoreMapper.mapFromResultSet(rs, change);
				csv.fillFieldValues(change, "");
				csv.renderLine();
			}
		}
		csv.closeOut();
		// The database is shut down before its connection is closed.
		store.shutdownDb();
		store.closeConnection();
	}
}
