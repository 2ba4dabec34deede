/*
 * Time units for task intervals, each carrying its ordinal as an integer value, with a reverse
 * lookup from that value and a localized display name.
 */
package components.common.scheduler;

import com.fasterxml.jackson.annotation.JsonFormat;

import components.common.locale.ThreadLocalizer;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum IntervalUnitEnum {

	Minute, Hour, Day, Week, Month;


	private int value;
	
	IntervalUnitEnum(){
		value = this.ordinal();
	}
	
	public int getValue() {
		return value;
	}
	
	public String getDisplayValue(){
		return ThreadLocalizer.getEnumLocalizer().translate(this);
	}
	
	public String getName() {
		return this.name();
	}
	
	/**
	 * Linear search over the five constants; any value outside 0 to 4 returns null.
	 */
	public static IntervalUnitEnum get(int value) {
		for (IntervalUnitEnum l : IntervalUnitEnum.values()) {
			if (l.value==value) 
				return l;
		}
		return null;
	}

}
