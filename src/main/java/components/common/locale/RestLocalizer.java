/*
 * Declares one abstract text hook plus public message fields, many named like fleet event type
 * constants. The fields have no initializer, so each stays null until some code assigns it.
 */
package components.common.locale;

public abstract class RestLocalizer {
	/**
	 * Takes a String and returns a String; how the content is mapped is left wholly to subclasses.
	 */
	public abstract String translateDefaults(String content);

	/**
	 * invalidRestCall has no same-named constant among the fleet event types used by the enum
	 * localizers.
	 */
	public String invalidRestCall;
	public String changeSuppressed;
	public String changeSuppressedNoOrder;
	public String orderSuppressed;
	public String packOrderSuppressed;
	public String inconsistentLevelDown;
	public String inconsistentLevelUp;
	public String supplyOrdered;
	public String supplyChanged;
	public String mailTransportError;
	public String mailBounced;
	public String syncError;
	public String generalError;
	public String deviceAdded;
	public String deviceDeleted;
	public String deviceNotAccessible;
	public String agentNotSyncing;
	public String deviceValidation;
	public String unknown;

}
