package components.base.branding;

/**
 * The product's names; a program may set its own.
 */
public class Branding {

	public static String agentName = "Fleet Agent";
	public static String agentShortName = "FleetAgent";
	public static String agentSchemaName = "FLEET";
}
