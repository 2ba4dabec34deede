package components.common.contacts;

import com.fasterxml.jackson.annotation.JsonFormat;

import components.common.locale.ThreadLocalizer;

/**
 * Enumeration of Contact Types
 *
 */
@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum ContactTypes {
	Client(0),
	Customer(1),
	Location(2),
	Manager(3),
	Other(4),
	Supplier(5);

	private int value;

	public int getValue() {
		return this.value;
	}

	public String getName() {
		return this.name();
	}

	/**
	 * Return the translated string for the enum option
	 * @return the translated string
	 */
	public String getDisplayValue() {
		return ThreadLocalizer.getEnumLocalizer().translate(this);
	}

	ContactTypes(int value) {
		this.value = value;
	}

	/**
	 * Get a Contact Type for the given ID.
	 * If the contact type ID is not available, null is returned.
	 * @param id the ID of the contact type
	 * @return the enum value
	 */
	public static ContactTypes get(int id) {
		for (ContactTypes l : ContactTypes.values()) {
			if (l.value == id) {
				return l;
			}
		}
		return null;
	}
}
