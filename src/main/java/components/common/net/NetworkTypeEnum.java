/*
 * Lists the address families, each with a numeric value equal to its ordinal, and finds one by
 * that value, returning null when none matches.
 */
package components.common.net;

public enum NetworkTypeEnum {
	Unsupported,
	IPV4,
	IPV6, 	
	;
	
    public int getValue() {
            return value;
    }
    
    public String getName() {
    	return name();
    }
    
    private int value = ordinal();
    
    public static NetworkTypeEnum get(int value) {
            for (NetworkTypeEnum l : values()) {
                    if(l.value == value)
                            return l;
            }
            return null;
    }
}
