package components.common.store;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StoreDDL {
	private DataStoreConfig storeConfig;

	StoreDDL(DataStoreConfig storeConfig) {
		this.storeConfig = storeConfig;
	}
	
	
	/**
	 * Get schema creation SQL for the configured Db engine.
	 * This reads a text file of SQL create statements and returns them as an array.
	 * 
	 * @return the statements, split on ;
	 */
	public String[] getSchemaDDL() {
		// The engine name is lowercased and "embedded" is removed for embedded engines, so
		// DerbyEmbedded reads createdb.derby.sql while MySql reads createdb.mysql.sql.
		String filename = "createdb.";
		filename += DbEngineTypes.get(storeConfig.dbEngineType).name().toLowerCase();
		if (DbEngineTypes.get(storeConfig.dbEngineType).isEmbedded()) filename = filename.replace("embedded", "");
		filename += ".sql";
		// A missing or unreadable file leaves a single empty string, not an empty array.
		String[] sql = {""};
		try {
			InputStream ddlStream = new FileInputStream(storeConfig.ddlPath + "/" + filename);
			StringBuilder sb = new StringBuilder();
			BufferedReader r = new BufferedReader(new InputStreamReader(ddlStream));
			for (String st = r.readLine(); st != null; st = r.readLine()) {
				// Lines are joined with spaces so a statement may span lines; a trailing ; yields
				// no empty last element because split drops trailing empty strings.
				sb.append(st.trim()).append(' ');
			}
			r.close();
			sql = sb.toString().split("\\s*;\\s*");

		} catch (IOException e) {
			e.printStackTrace();
		}
		return sql;
	}
	
	
	/**
	 * Burp out the update sql for the appropriate database platform and for versions
	 * later than the passed in version. Looks for a file named "updatedb.platformName.sql" in
	 * the ddlPath. In the file, versions should be delimited by "Version: X" where X is
	 * the version number and "EndVersion:". Be sure to use ; to
	 * delimit each statement. Lines starting with // are skipped.
	 * 
	 * @param version - Db version before upgrading
	 * @return the statements, split on ;
	 */
	public String[] getUpdateDDL(int version) {
		String filename = "updatedb.";
		filename += DbEngineTypes.get(storeConfig.dbEngineType).name().toLowerCase();
		if (DbEngineTypes.get(storeConfig.dbEngineType).isEmbedded()) filename = filename.replace("embedded", "");
		filename += ".sql";
		String[] sql = {""};
		try {
			File inFile = new File(storeConfig.ddlPath + "/" + filename);
			// No update file means nothing to apply, giving the single empty string.
			if (!inFile.exists()) {
				return sql;
			}
			InputStream ddlStream = new FileInputStream(inFile);
			StringBuilder sb = new StringBuilder();
			BufferedReader r = new BufferedReader(new InputStreamReader(ddlStream));
			String st = r.readLine();
			int curVersion = 0;
			while (st != null) {
				// Only lines inside a block whose number is above the passed version are kept.
				// With version 3 and blocks 3 and 4, only block 4 is returned. Lines outside any
				// block have curVersion 0 and are dropped.
				if (st.matches("^Version: [0-9]*")) {
					curVersion = Integer.parseInt(st.replace("Version: ", ""));
					st = r.readLine();
					continue;
				} else if (st.matches("^EndVersion:( [0-9]*)?")) {
					curVersion = 0;
					st = r.readLine();
					continue;
				}
				if ((curVersion > version) && !st.trim().startsWith("//")) {
					sb.append(st.trim()).append(' ');
				}
				st = r.readLine();
			}
			r.close();
			sql = sb.toString().split("\\s*;\\s*");

		} catch (IOException e) {
			e.printStackTrace();
		}
		return sql;
	}

}
