package components.common.objectchanges;

import components.base.mapper.TimestampAdapter;
import components.common.mapper.StoreMapper;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * The Object Change Record class
 */
@XmlRootElement

@StoreMapper.Entity
public class ObjectChange implements Serializable {

	// ------------------------------------------------------------------------
	// Constants
	// ------------------------------------------------------------------------
	private static final long serialVersionUID = 1L;

	// ------------------------------------------------------------------------
	// Fields
	// ------------------------------------------------------------------------
	public int changeId;
	/**
	 * objectId2 is set only by the six-argument constructor and stays null otherwise.
	 */
	public String objectId;
	public String objectId2;
	public String objectType;
	public String changeType;
	public String property;
	public String changeUserId;

	/**
	 * The last change date
	 */
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp recordTimestamp;

	// ------------------------------------------------------------------------
	// Functions
	// ------------------------------------------------------------------------
	/**
	 * Updates the record timestamp with the current date plus one second
	 */
	public void updateTimestamp() {
		// Stores a time one second ahead, so the change still counts as newer than a sync
		// timestamp taken within the next second. E.g. a change at 5000 ms stores 6000, and a sync
		// mark at 5800 still sends it.
		this.recordTimestamp = new Timestamp(new Date().getTime() + 1000);
	}

	/**
	 * True if the change is forced, if no timestamp is given (null), if the
	 * record has no timestamp or if the change is newer than the given timestamp.
	 * 
	 * @param forceChange
	 *            a flag that indicates if the change should be send anyway
	 * @param timestamp
	 *            the timestamp to compare the record timestamp with.
	 * @return true if the change should be send or false otherwise
	 */
	public boolean needsSync(boolean forceChange, Timestamp timestamp) {
		// Checks run in order: a forced change, a missing compare time, then a missing record time
		// each send without comparing.
		if (forceChange) {
			return true;
		}
		if (timestamp == null) {
			return true;
		}
		if (recordTimestamp == null) {
			return true;
		}
		// Strictly greater, so equal timestamps count as already synced and return false.
		if (recordTimestamp.compareTo(timestamp) > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Creates a new Object Change record and initializes the record
	 * timestamp with the current date plus one second.
	 * 
	 * @param objectId
	 *            the ID of the changed object
	 * @param objectType
	 *            the type of the changed object
	 * @param changeType
	 *            the change type
	 * @param property
	 *            the changed property
	 * @param changeUserId
	 *            the user ID of the user that made the change
	 */
	public ObjectChange(String objectId, String objectType, String changeType, String property, String changeUserId) {
		this.objectId = objectId;
		this.objectType = objectType;
		this.changeType = changeType;
		this.property = property;
		this.changeUserId = changeUserId;

		updateTimestamp();
	}

	/**
	 * Creates a new Object Change record and initializes the record
	 * timestamp with the current date plus one second.
	 * 
	 * @param objectId
	 *            the ID of the changed object
	 * @param objectId2
	 * 			  Optional field to add another object ID
	 * @param objectType
	 *            the type of the changed object
	 * @param changeType
	 *            the change type
	 * @param property
	 *            the changed property
	 * @param changeUserId
	 *            the user ID of the user that made the change
	 */
	public ObjectChange(String objectId, String objectId2, String objectType, String changeType, String property, String changeUserId) {
		this.objectId = objectId;
		this.objectId2 = objectId2;
		this.objectType = objectType;
		this.changeType = changeType;
		this.property = property;
		this.changeUserId = changeUserId;

		updateTimestamp();
	}

	/**
	 * Create a new instance and set the timestamp to the current time plus one second.
	 */
	public ObjectChange() {
		// The no-arg constructor also sets a timestamp, so a new record has one until it is set
		// otherwise.
		updateTimestamp();
	}


}
