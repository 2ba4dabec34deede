/*
 * Severity levels for events, each with an integer code and a visibility flag. get returns info
 * for an unmatched code, because this enum has no unknown constant. visibleValues omits
 * criticalError, the only constant marked not visible.
 */
package components.common.events;

import com.fasterxml.jackson.annotation.JsonFormat;

import components.common.locale.ThreadLocalizer;

import java.util.ArrayList;
import java.util.List;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum FleetEventLevel {
    filterAll(0, true),
    info(1, true),
    warning(2, true),
    error(3, true),
    criticalError(4, false);


    private int value;
    private boolean visible=true;

    public int getValue() {
        return value;
    }
    
    public String getName() {
    		return name();
    }

    FleetEventLevel(int value, boolean visible) {
        this.value = value;
        this.visible = visible;
   }

    public String getDisplayValue() {
        return ThreadLocalizer.getEnumLocalizer().translate(this);
    }

    public static FleetEventLevel get(int value) {
        for (FleetEventLevel l : values()) {
            if (l.value == value) {
                return l;
            }
        }
        return FleetEventLevel.info;
    }

    /**
     * Builds a new array on each call, in declaration order: filterAll, info, warning, error.
     */
    public static FleetEventLevel[] visibleValues() {
        List<FleetEventLevel> res = new ArrayList<FleetEventLevel>();
        for (FleetEventLevel l : values()) {
            if (l.visible) {
                res.add(l);
            }
        }
        return res.toArray(new FleetEventLevel[res.size()]);
    }

}
