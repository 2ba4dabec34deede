/*
 * Pairs an int with optional display strings. Equality and hashing use only the int, so two
 * instances with different display text are equal and fall in the same hash bucket.
 */
package components.common.objects;

public class IntValue {

	public int value;
	public String displayValue;
	public String displayValueLoc;
	
	public IntValue(int value, String displayValue, String displayValueLoc) {
		this.value = value;
		this.displayValue = displayValue;
		this.displayValueLoc = displayValueLoc;
	}
	public IntValue(int value, String displayValue) {
		this.value = value;
		this.displayValue = displayValue;
	}


	public IntValue(int value) {
		this.value = value;
	}
	
	
	
	@SuppressWarnings("unused")
	private IntValue() {}
    /**
     * Compares only value and ignores both display fields, which keeps equals consistent with
     * hashCode returning value.
     */
    @Override public boolean equals(Object obj)  
    {  
    	boolean res = true;
    	if (!(obj instanceof IntValue)) {
    		return false;
    	}
    	IntValue v = (IntValue)obj;
    	res &= this.value == v.value;

        return res;  
    } 

    @Override public int hashCode()
    {
    	return value;
    }
}
