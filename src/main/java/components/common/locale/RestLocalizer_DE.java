/*
 * German set of REST message texts and default-name translations. It fills the inherited
 * RestLocalizer message templates in its constructor and overrides translateDefaults.
 * ThreadLocalizer finds it by the class-name suffix _DE and creates it reflectively through the
 * no-argument constructor, so that constructor must stay public and parameterless.
 */
package components.common.locale;

public class RestLocalizer_DE extends RestLocalizer {

  public RestLocalizer_DE() {
    invalidRestCall            = "Ungültiger REST Service Pfad: %s";
    // Placeholders follow java.util.Formatter order: the %s item, then the expected page count,
    // then the smaller count actually reached. The order and types must match the English
    // template, because one caller formats whichever language is chosen.
    changeSuppressed           = "Wechsel unterdrückt: %s. Die erwartete Seitenzahl von %d wurde mit %d Seiten unterschritten.";
    changeSuppressedNoOrder    = "Wechsel unterdrückt: %s. Für das VBM wurde keine vorhergehende Bestellung ausgelöst.";
    orderSuppressed            = "Bestellung unterdrückt: %s. Die erwartete Seitenzahl von %d wurde mit %d Seiten unterschritten";
    packOrderSuppressed        = "Beipackbestellung unterdrückt: %s. Die erwartete Seitenzahl von %d wurde mit %d Seiten unterschritten";
    // Two %s level values come before the %d page count, in the same order as the English
    // template.
    inconsistentLevelDown      = "Inkonsistenter Levelabfall: %s. Der Level ist von %s auf %s bei nur %d Druckseiten gefallen.";
    inconsistentLevelUp        = "Inkonsistenter Levelanstieg: %s. Der Level ist ausserhalb des Wechselbereichs von %s auf %s gestiegen.";
    supplyOrdered              = "";
    supplyChanged              = "";
    mailTransportError         = "";
    mailBounced                = "";
    syncError                  = "";
    generalError               = "";
    deviceAdded                = "Maschine: %s wurde neu aufgenommen.";
    deviceDeleted              = "Maschine: %s wurde gelöscht.";
    // The second %s receives the time of the last successful update as already-formatted text.
    deviceNotAccessible        = "Maschine nicht erreichbar: %s Daten konnten seit dem %s nicht aktualisiert werden.";
    agentNotSyncing            = "";
    deviceValidation           = "Validierung fehlgeschlagen: %s. Bekannte SerienNr/Mac: %s/%s, gefundene SerienNr/Mac: %s/%s.";
    unknown                    = "unbekannt";
  }

  @Override
  public String translateDefaults(String translate) {
    switch (translate) {
    case "Default":
      return "standard";
    case "Suppliers":
      return "Lieferanten";
    case "Managers":
      return "Betreuer";
    case "Default Supplier":
      return "Standard Lieferant";
    case "Default Manager":
      return "Standard Betreuer";
    case "Sync Group":
      return "Synchronisierungs Empfänger";
    default:
      return translate;
    }
  }
}
