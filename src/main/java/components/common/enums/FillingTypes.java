/*
 * Lists the kinds of filling, each with an integer code and a factor: 1 for getsUsed, -1 for
 * getsFilled and 0 for the rest. Lookups by code or by name return unknownFillingType when nothing
 * matches. Jackson writes each constant as an object built from its getters.
 */
package components.common.enums;

import com.fasterxml.jackson.annotation.JsonFormat;

import components.common.locale.ThreadLocalizer;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum FillingTypes {
	unknownFillingType(-2,0),
    unset(-1,0),
    other(0,0),
    getsUsed(3,1),
    getsFilled(4,-1);

    private int value;
    private int factor;
    
    public int getValue() {
        return value;
    }

    public int getFactor() {
        return factor;
    }
    
    public String getName() {
    		return name();
    }

    public String getDisplayValue() {
        return ThreadLocalizer.getEnumLocalizer().translate(this);
    }

    FillingTypes(int value, int factor) {
        this.value = value;
        this.factor = factor;
    }

    public static FillingTypes get(int value) {
        for (FillingTypes l : values()) {
            if (l.value == value) {
                return l;
            }
        }
        return FillingTypes.unknownFillingType;
    }

    /**
     * The name match here is case-sensitive, unlike the matching in TonerColors and TonerTypes. A
     * null or mistyped name such as "GetsUsed" returns unknownFillingType.
     */
    public static FillingTypes get(String value) {
        for (FillingTypes l : values()) {
            if (l.name().equals(value)) {
                return l;
            }
        }
        return FillingTypes.unknownFillingType;
    }

}
