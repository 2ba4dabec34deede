/*
 * Loads named SQL statements for the configured engine from a statements file in the ddl path and
 * serves them by name, ignoring case. loadStatements must run first; until then getStatement
 * returns an empty string for every name.
 */
package components.common.store;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StoreStatements {
	private DataStoreConfig storeConfig;
	
	/**
	 * The pattern must match a whole line of the form name=sql; ending with a semicolon. The lazy
	 * first group stops at the first equals sign and the trailing semicolon is dropped, so
	 * "find=select a from t where b=?;" yields the name find and the text after the first equals
	 * sign.
	 */
	protected static final String SQL_ENTRY = "^(.*?)=(.*);";
	protected static final Pattern entryPattern = Pattern.compile(SQL_ENTRY);

	StoreStatements(DataStoreConfig storeConfig) {
		this.storeConfig = storeConfig;
	}
	
	/**
	 * Keys are stored lowercased so that lookups ignore case.
	 */
	private Map<String, String> statements = new HashMap<String, String>();
	
	public String getStatement(String name) {
		if (this.statements.containsKey(name.toLowerCase())) {
			return this.statements.get(name.toLowerCase());
		}
		// Unknown names give an empty string, never null.
		return "";
	}
	
	@SuppressWarnings("resource")
	public void loadStatements() {
		String filename = "statements.";
		filename += DbEngineTypes.get(storeConfig.dbEngineType).name().toLowerCase();
		// For embedded engines the word is removed from the file name, so HSQLEmbedded reads
		// statements.hsql.sql.
		if (DbEngineTypes.get(storeConfig.dbEngineType).isEmbedded()) filename = filename.replace("embedded", "");
		filename += ".sql";
		List<String> sql = new ArrayList<String>();
		try {
			InputStream ddlStream = new FileInputStream(storeConfig.ddlPath + "/" + filename);
			BufferedReader r = new BufferedReader(new InputStreamReader(ddlStream));
			for (String st = r.readLine(); st != null; st = r.readLine()) {
				if (!st.trim().isEmpty()) {
					sql.add(st);
				}
			}
			r.close();
			ddlStream.close();
			
			// Lines that do not fit the pattern are skipped without notice, and a repeated name
			// keeps the last definition in the file.
			for (String stm : sql) {
	            Matcher matcher = entryPattern.matcher(stm);
	            if (matcher.matches()) {
	            	statements.put(matcher.group(1).toLowerCase(), matcher.group(2));
	            }
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
