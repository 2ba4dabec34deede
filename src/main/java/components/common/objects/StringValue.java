/*
 * Pairs a string with a display string, and the one-argument constructor uses the same string for
 * both. Equality and hashing depend only on value.
 */
package components.common.objects;

public class StringValue {

	public String value;
	public String displayValue;
	
	public StringValue(String value, String displayValue) {
		this.value = value;
		this.displayValue = displayValue;
	}
	public StringValue(String value) {
		this.displayValue = value;
		this.value = value;
	}
	
	
	
	@SuppressWarnings("unused")
	private StringValue() {}
    @Override public boolean equals(Object obj)  
    {  
    	// Two null values are equal and a null against a non-null value is not, so value.equals
    	// below runs only when both are non-null.
    	boolean res = true;
    	if (!(obj instanceof StringValue)) {
    		return false;
    	}
    	StringValue v = (StringValue)obj;
    	if (this.value == null && v.value == null) {
    		return true;
    	}
    	if (this.value != null && v.value == null) {
    		return false;
    	}
    	if (this.value == null && v.value != null) {
    		return false;
    	}
    	res &= this.value.equals(v.value);

        return res;  
    } 

    @Override public int hashCode()
    {
    	return value == null ? 0 : value.hashCode();
    }
}
