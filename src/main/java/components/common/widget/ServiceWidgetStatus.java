/*
 * Lists the service states a widget can show, each with a fixed integer code from 0 to 6 that get
 * maps back to a constant.
 */
package components.common.widget;

public enum ServiceWidgetStatus {
	noFailure(0),
	failureCommitted(1),
	consultNecessary(2),
	serviceScheduled(3),
	technicianOnTheWay(4),
	technicianOnSite(5),
	additionalServiceNecessary(6);
	
	private int value;
	public int getValue() {
		return value;
	}
	public String getName() {
		return name();
	}
	ServiceWidgetStatus (int value) {
		this.value = value;
	}
	/**
	 * Linear search over values(); a code with no match, such as 9 or -1, yields noFailure.
	 */
	public static ServiceWidgetStatus get(int value) {
		for(ServiceWidgetStatus l : values()) {
			if(l.value == value)
				return l;
		}
		return noFailure;
	}
}
