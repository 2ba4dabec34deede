/*
 * Pairs an arbitrary object with an optional display string; the one-argument constructor leaves
 * displayValue null.
 */
package components.common.objects;

public class ObjectValue {

	public Object value;
	public String displayValue;
	
	public ObjectValue(Object value, String displayValue) {
		this.value = value;
		this.displayValue = displayValue;

	}

	public ObjectValue(Object value) {
		this.value = value;
	}
	
	
	@SuppressWarnings("unused")
	private ObjectValue() {}
}
