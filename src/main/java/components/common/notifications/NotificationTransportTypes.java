package components.common.notifications;

import com.fasterxml.jackson.annotation.JsonFormat;

import components.common.locale.ThreadLocalizer;

/**
 * Enumeration of Notification Transport Types
 *
 */
@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum NotificationTransportTypes {
	/**
	 * These ints are what NotificationBase.transportType holds, with smtp (0) as its default.
	 * Renumbering changes the meaning of values already set.
	 */
	smtp(0), 
	https(1), 
	http(2), 
	slack(3); 
	
	private int value;
	
	public int getValue(){
		return this.value;
	}
	public String getName(){
		return this.name();
	}
	
	/**
	 * Return the translated string for the enum option
	 * @return the translated string
	 */
	public String getDisplayValue() {
		return ThreadLocalizer.getEnumLocalizer().translate(this);
	} 
	
	NotificationTransportTypes(int value) {
		this.value = value;
	}
	
	/**
	 * Get a Notification Transport Type for the given ID.
	 * If the transport type ID is not available, null is returned.
	 * @param id the ID of the transport type
	 * @return the enum value
	 */
	public static NotificationTransportTypes get(int id) {
		for(NotificationTransportTypes l: NotificationTransportTypes.values()){
			if(l.value==id){
				return l;
			}
		}

		// An unknown id gives null rather than an exception, so callers must check the result.
		return null;
	}
}
