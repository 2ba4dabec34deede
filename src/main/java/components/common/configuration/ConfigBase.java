/*
 * Base for configuration objects that decides whether a sync is needed.
 */
package components.common.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.config.Config;
import components.common.objectchanges.ObjectChangesList;

import java.sql.Timestamp;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class ConfigBase extends Config {

	/**
	 * Checks in order: force or no earlier sync gives true, no own timestamp gives false, and a
	 * timestamp newer than the sync gives true; otherwise it asks the change list about this
	 * class's simple name.
	 */
	public boolean needsSync(boolean force, ObjectChangesList changeList,
			Timestamp syncTimestamp) throws InterruptedException {
		if (force) {
			return true;
		}
		if (syncTimestamp == null) {
			return true;
		}
		if (recordTimestamp == null) {
			return false;
		}
		if (recordTimestamp.compareTo(syncTimestamp) > 0) {
			return true;
		}
		return changeList.hasChange(null, getClass().getSimpleName());
	}
}
