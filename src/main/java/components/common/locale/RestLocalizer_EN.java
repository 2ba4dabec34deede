/*
 * English set of REST message templates and default-name translations. ThreadLocalizer also builds
 * this class as its fallback whenever the localizer class for a language cannot be loaded. It
 * therefore needs a public no-argument constructor and must fill every template that callers
 * format.
 */
package components.common.locale;

public class RestLocalizer_EN extends RestLocalizer {

  public RestLocalizer_EN() {
    invalidRestCall            = "Call to invalid REST tree: %s";
    // Arguments are the %s item, the expected page count and the lower count reached. For example,
    // "X", 500, 320 yields "...expected Pages of 500 has not been reached with 320 Pages."
    changeSuppressed           = "Change suppressed: %s. The expected Pages of %d has not been reached with %d Pages.";
    changeSuppressedNoOrder    = "Change suppressed: %s. No pervious order triggert for the supply.";
    orderSuppressed            = "Order suppressed: %s. The expected Pages of %d has not been reached with %d Pages.";
    packOrderSuppressed        = "Packorder suppressed: %s. The expected Pages of %d has not been reached with %d Pages.";
    inconsistentLevelDown      = "Inconsistent Levelfall: %s. The level fall from %s to %s during %d printed pages.";
    inconsistentLevelUp        = "Inconsistent Levelraise: %s. The level raises from %s to %s which is out of change range";
    supplyOrdered              = "";
    supplyChanged              = "";
    mailTransportError         = "";
    mailBounced                = "";
    syncError                  = "";
    generalError               = "";
    deviceAdded                = "Device %s has been added";
    deviceDeleted              = "Device %s has been deleted";
    deviceNotAccessible        = "Device not reachable: %s. Device Data had not been updated since: %s.";
    agentNotSyncing            = "";
    // Takes five %s arguments in the order item, known serial and MAC, then found serial and MAC.
    deviceValidation           = "Validation failed: %s. Known SerialNo/Mac: %s/%s, found SerialNo/Mac: %s/%s.";
    unknown                    = "unknown";
  }

  @Override
  public String translateDefaults(String translate) {
    switch (translate) {
    case "Default":
      return "default";
    case "Suppliers":
      return "Suppliers";
    case "Managers":
      return "Manager";
    case "Default Supplier":
      return "Default Supplier";
    case "Default Manager":
      return "Default Manager";
    case "Sync Group":
      return "Sync Receiver";
    default:
      return translate;
    }
  }
}
