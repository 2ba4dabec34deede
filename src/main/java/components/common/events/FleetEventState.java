/*
 * A stored, lockable record of whether an event of a given type was signalled for an agent, device
 * and toner. The string keys default to empty and the type defaults to 0.
 */
package components.common.events;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.locking.ReadWriteLockObject;
import components.base.mapper.TimestampAdapter;
import components.common.mapper.StoreMapper;

import java.sql.Timestamp;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
@StoreMapper.Entity
@JsonIgnoreProperties(ignoreUnknown=true)
public class FleetEventState  extends ReadWriteLockObject
{
    public String agentId = "";
    public String deviceId = "";
    public String tonerId = "";
    public int eventType = 0;
    public boolean signaled = false;
    
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp recordTimestamp;  // muss fuer Synchronisation vorhanden sein

    /**
     * Uses the current wall-clock time in milliseconds.
     */
    public void updateTimestamp() {
        this.recordTimestamp = new Timestamp((new java.util.Date()).getTime());
    }
}
