/*
 * Runs DataStore against every engine type. Each run creates a database under a fresh catalog,
 * applies the DDL and pages ObjectChange rows written and read through StoreMapper, then
 * checkpoints, backs up and changes the password on the embedded engines and cleans up in finally.
 * The other tests check paging SQL text, parsing of versioned update scripts, a missing DDL
 * folder, column mapping of annotated fields on an in-memory HSQLDB, and the last compact date.
 * The MySql and MsSql cases need a server on 127.0.0.1.
 */
package components.common.store;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.common.mapper.StoreMapper;
import components.common.objectchanges.ObjectChange;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

class DataStoreTest {

	@TempDir
	Path dir;

	static String ddlPath() throws Exception {
		// The DDL folder is the directory of the HSQL creation script on the test classpath; the
		// other engines' scripts are expected beside it.
		return new File(DataStoreTest.class.getResource("/ddl/createdb.hsql.sql").toURI()).getParent();
	}

	private DataStoreConfig config(DbEngineTypes engine, String ddlPath) {
		DataStoreConfig c = new DataStoreConfig();
		c.dbEngineType = engine.getValue();
		c.path = dir.toString();
		c.ddlPath = ddlPath;
		// A base-36 nanoTime suffix gives each run its own catalog, so repeated runs on a shared
		// server do not collide.
		c.catalog = "FLEET_T" + Long.toString(System.nanoTime(), 36).toUpperCase();
		c.locale = "en_US";
		if (engine == DbEngineTypes.MySql) {
			c.hostName = "127.0.0.1";
			c.port = "3306";
			c.userName = "root";
		}
		else if (engine == DbEngineTypes.MsSql) {
			c.hostName = "127.0.0.1";
		}
		return c;
	}

	private static ObjectChange change(String objectId, String property) {
		ObjectChange c = new ObjectChange(objectId, "Printer", "change", property, "u1");
		// A fixed timestamp lets the read-back compare equal.
		c.recordTimestamp = new Timestamp(1760000000000L);
		return c;
	}

	private static List<ObjectChange> read(DataStore store, String sql) throws Exception {
		List<ObjectChange> result = new ArrayList<ObjectChange>();
		// Each row of the caller's query is mapped by column into a fresh ObjectChange.
		try (Statement stmt = store.getConnection().createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
			while (rs.next()) {
				ObjectChange c = new ObjectChange();
				StoreMapper.mapFromResultSet(rs, c);
				result.add(c);
			}
		}
		return result;
	}

	@ParameterizedTest
	@EnumSource(DbEngineTypes.class)
	void storeJobsOnEveryEngine(DbEngineTypes engine) throws Exception {
		DataStoreConfig config = config(engine, ddlPath());
		DataStore store = DataStore.getNewInstance(config);
		// The factory is expected to return the subclass named DataStore plus the enum constant's
		// name.
		assertEquals("DataStore" + engine.name(), store.getClass().getSimpleName());
		store.initDriver();
		store.createDatabase();
		// The schema check must fail before the DDL runs and succeed after it.
		assertFalse(store.checkSchema());
		for (String sql : store.getDDLStatements()) {
			// Blank entries, such as the single empty string returned when no script is found, are
			// skipped.
			if (!sql.isBlank()) store.execStatement(sql);
		}
		assertTrue(store.checkSchema());
		store.SetDefaultSchema();
		try {
			Connection con = store.getConnection();
			for (String id : new String[] { "p1", "p2", "p3" }) {
				// A one-row select runs only for its metadata; getInsertStatement builds the
				// insert from that result set's columns.
				try (Statement meta = con.createStatement(); ResultSet rs = meta.executeQuery(store.prepareSelectStatment("ObjectChange", null, null, 1, 0))) {
					PreparedStatement insert = StoreMapper.getInsertStatement(rs, change(id, "pages"), con);
					assertEquals(1, insert.executeUpdate());
					insert.close();
				}
			}
			// Limit 2 at offsets 0 and 2 splits the three rows 2 + 1, ordered by changeId when no
			// order is given.
			List<ObjectChange> page1 = read(store, store.prepareSelectStatment("ObjectChange", null, null, 2, 0));
			List<ObjectChange> page2 = read(store, store.prepareSelectStatment("ObjectChange", null, null, 2, 2));
			assertEquals(List.of("p1", "p2"), List.of(page1.get(0).objectId, page1.get(1).objectId));
			assertEquals(1, page2.size());
			assertEquals("p3", page2.get(0).objectId);
			assertTrue(page2.get(0).changeId > page1.get(1).changeId);
			assertEquals(new Timestamp(1760000000000L), page1.get(0).recordTimestamp);
			assertEquals("u1", page1.get(0).changeUserId);
			// A limit of 0 means no limit; the filter alone narrows the result to one row.
			List<ObjectChange> filtered = read(store, store.prepareSelectStatment("ObjectChange", "objectId = 'p2'", "changeId desc", 0, 0));
			assertEquals(1, filtered.size());
			try (Statement meta = con.createStatement(); ResultSet rs = meta.executeQuery(store.prepareSelectStatment("ObjectChange", null, null, 1, 0))) {
				// The string-built insert variant; a value with backslashes checks that it
				// survives the round trip unchanged.
				store.execStatement(StoreMapper.getInsertStatement(rs, change("p4", "C:\\spool\\")));
			}
			assertEquals("C:\\spool\\", read(store, store.prepareSelectStatment("ObjectChange", "objectId = 'p4'", null, 0, 0)).get(0).property);
			if (engine == DbEngineTypes.MsSql) {
				// On MsSql a second connection must already see the rows, so the inserts are
				// visible outside the first connection.
				try (Connection other = store.getNewConnection(); Statement stmt = other.createStatement()) {
					assertTrue(stmt.executeQuery("SELECT * FROM ObjectChange").next());
				}
			}

			// An updatable cursor lets mapToResultSet write the object's fields into the current
			// row before updateRow stores it.
			try (Statement stmt = con.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
					ResultSet rs = stmt.executeQuery("SELECT * FROM ObjectChange WHERE objectId = 'p1'")) {
				assertTrue(rs.next());
				ObjectChange c = change("p1", "level");
				StoreMapper.mapToResultSet(rs, c);
				rs.updateRow();
				Map<String, Object> map = StoreMapper.mapToResultMap(rs, c);
				// Column keys come back in upper or lower case depending on the engine, so both
				// are tried.
				assertEquals("level", map.get("PROPERTY") != null ? map.get("PROPERTY") : map.get("property"));
			}
			// Commits only when auto-commit is off, so the following read sees the update.
			if (!con.getAutoCommit()) con.commit();
			assertEquals("level", read(store, store.prepareSelectStatment("ObjectChange", "objectId = 'p1'", null, 0, 0)).get(0).property);

			store.clearStoreTable("ObjectChange");
			assertEquals(0, read(store, store.prepareSelectStatment("ObjectChange", null, null, 0, 0)).size());

			switch (engine) {
			case HSQLEmbedded:
				// Each engine is expected to produce its own backup layout inside the zip under
				// the given folder name.
				store.checkpointDb(true);
				store.checkDatabase();
				String zip = "backup.zip";
				store.backupDatabase(dir.toString(), zip, "export");
				try (ZipFile z = new ZipFile(dir.resolve(zip).toFile())) {
					assertNotNull(z.getEntry("export/db.script"));
				}
				// The new password contains a single quote; config is updated so the new
				// connection authenticates with it.
				store.changePassword("SA", "n3w'pw");
				config.password = "n3w'pw";
				store.getNewConnection().close();
				break;
			case H2Embedded:
				store.checkpointDb(false);
				store.checkDatabase();
				store.backupDatabase(dir.toString(), "backup.zip", "export");
				try (ZipFile z = new ZipFile(dir.resolve("backup.zip").toFile())) {
					assertNotNull(z.getEntry("export/h2.zip"));
				}
				store.changePassword("SA", "n3w'pw");
				config.password = "n3w'pw";
				store.getNewConnection().close();
				break;
			default:
				break;
			}
		}
		finally {
			// Drops the run's database on the shared server so catalogs do not pile up.
			if (engine == DbEngineTypes.MySql) store.execStatement("DROP DATABASE ${schemaname}");
			if (engine == DbEngineTypes.HSQLEmbedded || engine == DbEngineTypes.H2Embedded) store.compactDb();
			if (engine == DbEngineTypes.DerbyEmbedded) {
				try {
					store.shutdownDb();
				}
				catch (SQLException e) {
					// Derby reports a database it shut down with SQL state 08006
					assertEquals("08006", e.getSQLState());
				}
			}
			// Runs for every engine, after any engine-specific cleanup above.
			store.closeConnection();
		}
	}

	@Test
	void selectStatementBranches() throws Exception {
		DataStore store = DataStore.getNewInstance(config(DbEngineTypes.HSQLEmbedded, ddlPath()));
		// Expected texts are compared exactly, double spaces included. With no filter the default
		// ORDER BY changeId is used, a limit alone becomes FETCH FIRST, and offset with limit
		// becomes OFFSET then FETCH NEXT.
		assertEquals("SELECT * FROM ObjectChange  ORDER BY changeId  FETCH FIRST 10 ROWS ONLY", store.prepareSelectStatment("ObjectChange", null, null, 10, 0));
		assertEquals("SELECT * FROM ObjectChange WHERE (a=1) order by b OFFSET 20 ROWS FETCH NEXT 10 ROWS ONLY",
				store.prepareSelectStatment("ObjectChange", "a=1", "b", 10, 20));
		// Empty filter and order strings act like null, and a zero limit leaves only the OFFSET
		// clause.
		assertEquals("SELECT * FROM ObjectChange  ORDER BY changeId OFFSET 5 ROWS ", store.prepareSelectStatment("ObjectChange", "", "", 0, 5));
		DataStore mysql = DataStore.getNewInstance(config(DbEngineTypes.MySql, ddlPath()));
		// MySql pages with LIMIT and OFFSET instead.
		assertEquals("SELECT * FROM ObjectChange  ORDER BY changeId LIMIT 10 OFFSET 20", mysql.prepareSelectStatment("ObjectChange", null, null, 10, 20));
	}

	@Test
	void updateDdlAppliesOnlyLaterVersions() throws Exception {
		// The script has Version and EndVersion blocks, a comment line starting with //, and a
		// statement spread over two lines; each statement ends with a semicolon.
		Files.writeString(dir.resolve("updatedb.hsql.sql"), String.join("\n", "Version: 1", "ALTER TABLE a ADD COLUMN one INT;", "EndVersion: 1", "Version: 2",
				"// a comment", "ALTER TABLE a", "ADD COLUMN two INT;", "ALTER TABLE a ADD COLUMN three INT;", "EndVersion:", "Version: 3", "ALTER TABLE a ADD COLUMN four INT;", "EndVersion: 3"));
		DataStore store = DataStore.getNewInstance(config(DbEngineTypes.HSQLEmbedded, dir.toString()));
		store.dbVersion = 1;
		// At version 1 the first block is skipped. The two-line statement comes back joined with
		// one space, and every statement loses its semicolon.
		assertArrayEquals(new String[] { "ALTER TABLE a ADD COLUMN two INT", "ALTER TABLE a ADD COLUMN three INT", "ALTER TABLE a ADD COLUMN four INT" },
				store.getUpdateDDLStatements());
		store.dbVersion = 3;
		// At the latest version the result is a single empty string, not an empty array.
		assertArrayEquals(new String[] { "" }, store.getUpdateDDLStatements());
	}

	@Test
	void missingDdlFolder() throws Exception {
		DataStore store = DataStore.getNewInstance(config(DbEngineTypes.HSQLEmbedded, dir.resolve("nowhere").toString()));
		// A missing folder yields empty results rather than an exception.
		assertArrayEquals(new String[] { "" }, store.getDDLStatements());
		assertArrayEquals(new String[] { "" }, store.getUpdateDDLStatements());
		assertEquals("", store.getSQLStatement("ObjectChange_Select"));
	}

	@StoreMapper.Entity
	public static class Counter {
		/**
		 * The annotation maps pages to the column pageCount; note has no annotation and maps by
		 * its field name.
		 */
		@StoreMapper.Column(name = "pageCount", cast = "int", autoId = false)
		public Integer pages;
		public String note;
	}

	@Test
	void columnNamesOfAnnotatedFields() throws Exception {
		// In-memory HSQLDB folds unquoted identifiers to upper case, hence the PAGECOUNT key
		// below.
		try (Connection con = java.sql.DriverManager.getConnection("jdbc:hsqldb:mem:counters", "SA", ""); Statement stmt = con.createStatement()) {
			stmt.execute("CREATE TABLE Counter (id INTEGER IDENTITY PRIMARY KEY, pageCount INTEGER, note VARCHAR(20))");
			Counter c = new Counter();
			c.pages = 5;
			c.note = "a";
			try (ResultSet rs = stmt.executeQuery("SELECT * FROM Counter")) {
				assertEquals(5, StoreMapper.mapToResultMap(rs, c).get("PAGECOUNT"));
				StoreMapper.getInsertStatement(rs, c, con).executeUpdate();
				c.pages = null;
				c.note = "b";
				// Second insert form, built as SQL text, with a null pages value that must read
				// back as null.
				con.createStatement().execute(StoreMapper.getInsertStatement(rs, c));
			}
			List<Counter> read = new ArrayList<Counter>();
			try (ResultSet rs = stmt.executeQuery("SELECT * FROM Counter ORDER BY id")) {
				while (rs.next()) {
					Counter r = new Counter();
					StoreMapper.mapFromResultSet(rs, r);
					read.add(r);
				}
			}
			assertEquals(5, read.get(0).pages);
			assertEquals(null, read.get(1).pages);
			assertEquals("b", read.get(1).note);
			try (Statement upd = con.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
					ResultSet rs = upd.executeQuery("SELECT * FROM Counter WHERE note = 'b'")) {
				assertTrue(rs.next());
				c.pages = 7;
				// After c.pages becomes 7, the object is written into the current row and stored,
				// and the select below confirms it.
				StoreMapper.mapToResultSet(rs, c);
				rs.updateRow();
			}
			try (ResultSet rs = stmt.executeQuery("SELECT pageCount FROM Counter WHERE note = 'b'")) {
				assertTrue(rs.next());
				assertEquals(7, rs.getInt(1));
			}
		}
	}

	@Test
	void lastDbCompactIsKept() throws Exception {
		DataStoreConfig config = config(DbEngineTypes.HSQLEmbedded, ddlPath());
		// A fresh config has no compact date until updateLastDbCompact stores one.
		assertEquals(null, config.getLastDbCompact());
		java.util.Date compacted = new java.util.Date(1760000000000L);
		config.updateLastDbCompact(compacted);
		assertEquals(compacted, config.getLastDbCompact());
	}
}
