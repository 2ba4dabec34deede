/*
 * Records one changed value of an object: its type, object id, item id, the new value as text and
 * the value's type name, plus two timestamps. It serializes through JAXB and Jackson and ignores
 * unknown JSON fields.
 */
package components.common.changedItems;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.mapper.TimestampAdapter;
import components.common.mapper.StoreMapper;

import java.sql.Timestamp;
import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
@StoreMapper.Entity
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChangedItem {
    public String objectType = "";
    public String objectId = "";
    public String itemId = "";
    public String newValue = "";
    public String valueType = "";
    
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp lastChange;
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp recordTimestamp;
    
    /**
     * Leaves every string field empty and both timestamps null.
     */
    protected ChangedItem() {
    }
    
    public ChangedItem(String objectType) {
        this.objectType = objectType;
    }
    
    public void updateLastChange() {
        lastChange = new Timestamp(new Date().getTime());
    }
    
    public void updateTimestamp() {
        recordTimestamp = new Timestamp(new Date().getTime());
    }
    
    /**
     * Keeps the later of the two timestamps, so recordTimestamp must already be set, for example
     * by updateTimestamp.
     */
    public void updateMaxTimestamp(Timestamp timestamp) {
        if (recordTimestamp.before(timestamp)) {
            recordTimestamp = timestamp;
        }
    }
    
}
