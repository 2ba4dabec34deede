/*
 * Reads string field values from a name-keyed map and checks that every field of the inherited
 * field list is present. It converts values to int, long or Date, returning a fixed fallback when
 * a value is missing or cannot be parsed.
 */
package components.common.templates;

import components.base.utils.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class FieldReader extends FieldRenderer {

	public Map<String, String> fieldMap;

	public boolean matchesDefinition() {	
		// Every field is checked without stopping early; an empty field list yields true.
		boolean match = true;
		for (RenderField f : fieldList) {
			match &= fieldMap.containsKey(f.getName());
		}
		return match;
	}
	
	public String get(String name) {
		if (fieldMap.containsKey(name)) {
			return fieldMap.get(name);
		} else {
			return null;
		}
	}

	public String get(int index) {
		// The index follows the iteration order of the map's values, which depends on the Map
		// placed in fieldMap; index 2 needs at least three entries.
		if (fieldMap.size() >= index+1) {
			return (new ArrayList<String>(fieldMap.values())).get(index);
		}
		return null;
	}
	
	public int getInt(String name) {
		String value = get(name);
		// A value that is missing, empty or not numeric all give -99999, which callers cannot tell
		// apart from a stored -99999.
		int val = -99999;
		if (!StringUtils.isNullOrEmpty(value)) {
			try {
				val = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				// unparseable values keep the default
			}
		}
		return val;
	}

	public long getLong(String name) {
		String value = get(name);
		long val = -99999;
		if (!StringUtils.isNullOrEmpty(value)) {
			try {
				val = Long.parseLong(value);
			} catch (NumberFormatException e) {
				// unparseable values keep the default
			}
		}
		return val;
	}


	
	public Date getDate(String name) {
		String value = get(name);
		Date val = null;
		if (!StringUtils.isNullOrEmpty(value)) {
			// A fresh formatter is built on each call from the inherited dateFormat pattern; text
			// that fails to parse gives null.
			SimpleDateFormat format = new SimpleDateFormat(dateFormat);
			try {
				val = new Date(format.parse(value).getTime());
			} catch (ParseException e) {
				// unparseable values yield null
			}
		}
		return val;
	}
}
