/*
 * Lists the supply states a widget can show, each with a fixed integer code from 0 to 5 that get
 * maps back to a constant.
 */
package components.common.widget;

public enum SupplyWidgetStatus {
	supplyOk(0),
	supplyOrderCreated(1),
	supplyOrderReceived(2),
	supplyShipped(3),
	supplyShippingState(4),
	supplyDelivered(5);
	
	private int value;
	public int getValue() {
		return value;
	}
	public String getName() {
		return name();
	}
	SupplyWidgetStatus (int value) {
		this.value = value;
	}
	/**
	 * Linear search over values(); an unmatched code, such as 7, yields supplyOk.
	 */
	public static SupplyWidgetStatus get(int value) {
		for(SupplyWidgetStatus l : values()) {
			if(l.value == value)
				return l;
		}
		return supplyOk;
	}
}
