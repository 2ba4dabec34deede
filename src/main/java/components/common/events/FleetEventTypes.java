/*
 * Event kinds, each with a stored code, a visibility flag and a bit flag. get maps a code back to
 * its constant and returns unknownEvent when none matches. visibleValues returns the constants
 * marked visible, in declaration order.
 */
package components.common.events;

import com.fasterxml.jackson.annotation.JsonFormat;

import components.common.locale.ThreadLocalizer;

import java.util.ArrayList;
import java.util.List;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum FleetEventTypes {
    /**
     * Flags are powers of two from 1 to 8192, but some are shared. changeSuppressedNoOrder reuses
     * 4096 and packOrderSuppressed reuses 8192. The agent entries reuse 1, 2 and 4.
     */
    filterAll(0, true,0),
    unknownEvent(1, false,0),
    supplyOrdered(10, false,1),
    supplyChanged(11, false,2),
    mailTransportError(14, false,4),
    mailBounced(15, false,8),
    syncError(16, false,16),
    generalError(17, false,32),
    deviceAdded(20, true,64),
    deviceDeleted(21, true,128),
    deviceNotAccessible(30, true,256),
    deviceValidation(31, true,512),
    inconsistentLevelDown(40, true,1024),
    inconsistentLevelUp(41, true,2048),
    changeSuppressed(50, true,4096),
    changeSuppressedNoOrder(52, false,4096),
    orderSuppressed(51, true,8192),
    packOrderSuppressed(53, false,8192),
    /**
     * The codes are not in declaration order: 200 comes before 101 and 100. get scans every
     * constant, so lookup does not depend on this order.
     */
    agentDbError(200, false,4),
    agentNotRunning(101, false,2),
    agentNotSyncing(100, false,1);
    

    private int value = 1;
    private int flag = 0;
    private boolean visible=true;

    public int getValue() {
        return value;
    }
    
    public int getFlag() {
    	return flag;
    }
    
    public boolean isVisible() {
    		return visible;
    }
    
    public String getName() {
    		return name();
    }

    FleetEventTypes(int value, boolean visible, int flag) {
        this.value = value;
        this.visible = visible;
        this.flag = flag;
   }

    public String getDisplayValue() {
        return ThreadLocalizer.getEnumLocalizer().translate(this);
    }

    public static FleetEventTypes get(int value) {
        for (FleetEventTypes l : values()) {
            if (l.value == value) {
                return l;
            }
        }
        return FleetEventTypes.unknownEvent;
    }

    /**
     * Currently returns nine constants: filterAll, deviceAdded, deviceDeleted,
     * deviceNotAccessible, deviceValidation, inconsistentLevelDown, inconsistentLevelUp,
     * changeSuppressed and orderSuppressed.
     */
    public static FleetEventTypes[] visibleValues() {
        List<FleetEventTypes> res = new ArrayList<FleetEventTypes>();
        for (FleetEventTypes l : values()) {
            if (l.visible) {
                res.add(l);
            }
        }
        return res.toArray(new FleetEventTypes[res.size()]);
    }

}
