/*
 * A stored, lockable event record with type and level codes, descriptions, and review and
 * notification state. Its timestamps are written to XML through TimestampAdapter. recordTimestamp
 * controls synchronisation: needsSync compares it with a sync time, and the update methods set it.
 * buildChangesList and syncPropertyChanges pass an original event and this edited event, keyed by
 * eventId, to ObjectChangesList.
 */
package components.common.events;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.locking.ReadWriteLockObject;
import components.base.mapper.TimestampAdapter;
import components.common.mapper.StoreMapper;
import components.common.objectchanges.ObjectChangesList;
import components.common.objectchanges.ObjectPropertyChange;

import java.sql.Timestamp;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
@StoreMapper.Entity
@JsonIgnoreProperties(ignoreUnknown=true)
public class FleetEvent extends ReadWriteLockObject {
    public String eventId;
    public String agentId;
    /**
     * Holds a FleetEventTypes code; an unknown code reads back as unknownEvent through
     * FleetEventTypes.get.
     */
    public int eventType;
    /**
     * A FleetEventLevel code; the default 1 corresponds to info.
     */
    public int eventLevel = 1; // Fehlerklasse/Ebene

    public String objectDescription; // z.B. Toner
    public String eventDescription;
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp eventDate;

    @ObjectPropertyChange
    public boolean reviewed = false;
    @ObjectPropertyChange
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp reviewedDate;

    @ObjectPropertyChange
    public boolean notified = false;
    @ObjectPropertyChange
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp notifiedDate;

    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp recordTimestamp;  // muss fuer Synchronisation vorhanden sein

    @ObjectPropertyChange
    public String eventComment="";

    protected FleetEvent() {
    }
    
    public FleetEvent(String agentId) {
        this.agentId = agentId;
    }
    
    
    /**
     * Returns true when forced, when either timestamp is null, or when the record is strictly
     * newer than the sync time. For example, a record at 10:05 against a sync at 10:00 returns
     * true, while equal times return false.
     */
    public boolean needsSync(boolean force, Timestamp syncTimestamp) {
        if (force)
            return true;
        if (syncTimestamp == null)
            return true;
        if (recordTimestamp == null)
            return true;
        if (recordTimestamp.compareTo(syncTimestamp) > 0) {
            return true;
        }
        return false;
    }

    public ObjectChangesList buildChangesList(FleetEvent origEvent, String userId) throws
            NoSuchFieldException, SecurityException, IllegalAccessException {
        return ObjectChangesList.buildChangesList(this.eventId, origEvent, this, userId);
    }
    
    /**
     * Fetches the changes for this event id under the type name "FleetEvent" from both lists and
     * syncs the two events through them. It returns true when the sync reports a change.
     */
    public boolean syncPropertyChanges(FleetEvent origEvent, ObjectChangesList origChangeList, ObjectChangesList changedChangeList) throws
            IllegalArgumentException, 
            IllegalAccessException, NoSuchFieldException, InterruptedException {
        boolean changed = false;
        // Interne Properties synchronisieren
        changed |= ObjectChangesList.syncPropertyChanges(origEvent, origChangeList.getMaxChanges(origEvent.eventId, "FleetEvent"), 
                this,                                     changedChangeList.getMaxChanges(this.eventId, "FleetEvent"));
        return changed;
    }
    
    /**
     * Keeps the later of the stored stamp and the given one, so applying several timestamps in any
     * order ends at the latest of them.
     */
    public void updateMaxTimestamp(Timestamp timestamp) {
        if (this.recordTimestamp == null || this.recordTimestamp.before(timestamp)) {
            this.recordTimestamp = timestamp;
        }
    }
    
    public void updateTimestamp() {
        this.recordTimestamp = new Timestamp((new java.util.Date()).getTime());
    }

    public void updateEventTimestamp() {
        this.eventDate = new Timestamp((new java.util.Date()).getTime());
    }

    public void updateReviewedTimestamp() {
        this.reviewedDate = new Timestamp((new java.util.Date()).getTime());
    }

    /**
     * Sets the notification time to now together with the flag, so the date is never left unset
     * once notified is true.
     */
    public void setNotified() {
        this.notifiedDate = new Timestamp((new java.util.Date()).getTime());
        notified = true;
    }
    
}
