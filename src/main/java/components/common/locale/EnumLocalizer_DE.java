/*
 * Supplies German display text for every enum declared in EnumLocalizer. Each method is an
 * independent switch that starts from an empty string, assigns the text for the matched constant
 * and returns it. No method reads or writes fields, so one instance can serve any number of calls
 * in any order. Methods without a default branch give the empty string for an unlisted constant,
 * while the toner color, toner type and filling type methods fall back to a fixed unknown phrase.
 * The widget methods return patterns whose %s slots the caller must fill.
 */
package components.common.locale;

import components.common.backend.login.LoginTypes;
import components.common.backup.BackupIntervalEnum;
import components.common.contacts.ContactTypes;
import components.common.enums.FillingTypes;
import components.common.enums.TonerColors;
import components.common.enums.TonerTypes;
import components.common.events.FleetEventLevel;
import components.common.events.FleetEventTypes;
import components.common.mail.smtp.SMTPTransports;
import components.common.mail.store.MailStoreTypes;
import components.common.notifications.NotificationTransportTypes;
import components.common.scheduler.IntervalUnitEnum;
import components.common.widget.ServiceWidgetStatus;
import components.common.widget.SupplyWidgetStatus;

public class EnumLocalizer_DE extends EnumLocalizer {
	/**
	 * Maps each mail store protocol variant to a label; plain IMAP and POP3 return the bare
	 * protocol name, and the two Office365 constants keep their English wording.
	 */
	public String translate(MailStoreTypes locenum) {
		String retVal = "";
		// A null argument makes the switch throw NullPointerException before any case runs; a
		// constant not listed skips every case and returns the empty string set above.
		switch (locenum) {
		case IMAP:
			retVal = "IMAP";
			break;
		case IMAP_SSL:
			retVal = "IMAP SSL gesichert";
			break;
		case IMAP_TLS:
			retVal = "IMAP mit TLS";
			break;
		case IMAP_TLS_SSL:
			retVal = "IMAP mit TLS SSL gesichert";
			break;
		case POP3:
			retVal = "POP3";
			break;
		case POP3_SSL:
			retVal = "POP3 SSL gesichert";
			break;
		case POP3_TLS:
			retVal = "POP3 mit TLS";
			break;
		case POP3_TLS_SSL:
			retVal = "POP3 mit TLS SSL gesichert";
			break;
		case O365_IMAP:
			retVal = "Office365 IMAP/OAUTH2 Client flow";
			break;
		case O365_POP:
			retVal = "Office365 POP/OAUTH2 Client flow";
			break;
		}
		return retVal;
	}

	/**
	 * Returns the German singular unit name, e.g. Week gives "Woche"; with no default branch an
	 * unlisted unit yields the empty string.
	 */
	public String translate(IntervalUnitEnum locenum) {
		String retVal = "";
		switch (locenum) {
		case Day:
			retVal = "Tag";
			break;
		case Hour:
			retVal = "Stunde";
			break;
		case Minute:
			retVal = "Minute";
			break;
		case Month:
			retVal = "Monat";
			break;
		case Week:
			retVal = "Woche";
			break;
		}
		return retVal;
	}

	/**
	 * Every label starts with "SMTP" even where the constant name does not, so SSL, TLS and
	 * TLS_SSL still name the protocol.
	 */
	public String translate(SMTPTransports locenum) {
		String retVal = "";
		switch (locenum) {
		case SMTP:
			retVal = "SMTP";
			break;
		case SSL:
			retVal = "SMTP SSL gesichert";
			break;
		case TLS:
			retVal = "SMTP mit TLS";
			break;
		case TLS_SSL:
			retVal = "SMTP mit TLS SSL gesichert";
			break;
		case O365:
			retVal = "Office365 SMTP/OAUTH2 Client flow";
			break;
		}
		return retVal;
	}

	/**
	 * Off maps to "Aus" and the three periodic intervals map to adverbs, e.g. Weekly gives
	 * "Wöchentlich".
	 */
	public String translate(BackupIntervalEnum locenum) {
		String retVal = "";
		switch (locenum) {
		case Daily:
			retVal = "Täglich";
			break;
		case Monthly:
			retVal = "Monatlich";
			break;
		case Off:
			retVal = "Aus";
			break;
		case Weekly:
			retVal = "Wöchentlich";
			break;
		}
		return retVal;
	}

	/**
	 * Both http and https get a "Manager" prefix and differ only by the scheme word; slack and
	 * smtp get descriptive labels.
	 */
	public String translate(NotificationTransportTypes locenum) {
		String retVal = "";
		switch (locenum) {
		case http:
			retVal = "Manager HTTP";
			break;
		case https:
			retVal = "Manager HTTPS";
			break;
		case slack:
			retVal = "Slack Dienst";
			break;
		case smtp:
			retVal = "Lokales SMTP";
			break;
		}
		return retVal;
	}

	/**
	 * The two second-factor types share the "2 Faktor" prefix and differ only in the channel word.
	 */
	public String translate(LoginTypes locenum) {
		String retVal = "";
		switch (locenum) {
		case emailPassword:
			retVal = "2 Faktor eMail";
			break;
		case password:
			retVal = "Passwort";
			break;
		case smsPassword:
			retVal = "2 Faktor SMS";
			break;
		}
		return retVal;
	}

	/**
	 * The switch has no default, so an event type missing from this list shows as an empty label.
	 */
	public String translate(FleetEventTypes locenum) {
		String retVal = "";
		switch (locenum) {
		case filterAll:
			retVal = "alle";
			break;
		case changeSuppressed:
			retVal = "Wechsel unterdrückt";
			break;
		// Gives the same text as changeSuppressed, so the label alone cannot tell the two
		// constants apart; code needing the difference must compare the constant itself.
		case changeSuppressedNoOrder:
			retVal = "Wechsel unterdrückt";
			break;
		case deviceAdded:
			retVal = "Maschine aufgenommen";
			break;
		case deviceDeleted:
			retVal = "Maschine gelöscht";
			break;
		case deviceNotAccessible:
			retVal = "Maschine nicht erreichbar";
			break;
		case deviceValidation:
			retVal = "Validierung fehlgeschlagen";
			break;
		// The two inconsistent-level constants differ only in the last word, "Abfall" for down and
		// "Anstieg" for up.
		case inconsistentLevelDown:
			retVal = "Inkonsistenter VBM Level Abfall";
			break;
		case inconsistentLevelUp:
			retVal = "Inkonsistenter VBM Level Anstieg";
			break;
		case orderSuppressed:
			retVal = "Bestellung unterdrückt";
			break;
		case unknownEvent:
			retVal = "nicht spezifiziertes Event";
			break;
		case supplyOrdered:
			retVal = "VBM bestellt";
			break;
		case supplyChanged:
			retVal = "VBM gewechselt";
			break;
		case mailTransportError:
			retVal = "Mail Versandfehler";
			break;
		case mailBounced:
			retVal = "Mail unzustellbar";
			break;
		case syncError:
			retVal = "Synchronisationsfehler";
			break;
		case generalError:
			retVal = "Allgemeiner Fehler";
			break;
		case packOrderSuppressed:
			retVal = "Paketbestellung unterdrückt";
			break;
		case agentDbError:
			retVal = "Agent Datenbankfehler";
			break;
		case agentNotRunning:
			retVal = "Agent läuft nicht";
			break;
		case agentNotSyncing:
			retVal = "Agent synchronisiert nicht";
			break;
		}
		return retVal;
	}

	/**
	 * filterAll gives "alle" here as in the event type method, so both enums render that constant
	 * identically.
	 */
	public String translate(FleetEventLevel locenum) {
		String retVal = "";
		switch (locenum) {
		case filterAll:
			retVal = "alle";
			break;
		case criticalError:
			retVal = "kritischer Fehler";
			break;
		case error:
			retVal = "Fehler";
			break;
		case info:
			retVal = "Info";
			break;
		case warning:
			retVal = "Warnung";
			break;
		}
		return retVal;
	}

	/**
	 * The German label does not follow the constant name here: Client gives "Händler", Location
	 * gives "Adresse" and Manager gives "Betreuer".
	 */
	public String translate(ContactTypes locenum) {
		String retVal = "";
		switch (locenum) {
		case Client:
			retVal = "Händler";
			break;
		case Customer:
			retVal = "Kunde";
			break;
		case Location:
			retVal = "Adresse";
			break;			
		case Manager:
			retVal = "Betreuer";
			break;
		case Other:
			retVal = "Andere";
			break;
		case Supplier:
			retVal = "Lieferant";
			break;
		}
		return retVal;
	}

	/**
	 * Unlike the earlier methods, this switch has a default branch, so an unlisted color yields
	 * "unbekannte Farbe" rather than the empty string; unknown and unset still keep their own
	 * texts, "unbekannt" and "keine".
	 */
	public String translate(TonerColors locenum) {
		String retVal = "";
		switch (locenum) {
		case black:
			retVal = "Schwarz";
			break;
		case blue:
			retVal = "Blau";
			break;
		case cyan:
			retVal = "Cyan";
			break;
		case green:
			retVal = "Grün";
			break;
		case magenta:
			retVal = "Magenta";
			break;
		case other:
			retVal = "Andere";
			break;
		case red:
			retVal = "Rot";
			break;
		case unknown:
			retVal = "unbekannt";
			break;
		case unset:
			retVal = "keine";
			break;
		case white:
			retVal = "Weiss";
			break;
		case yellow:
			retVal = "Gelb";
			break;
		case photoBlack:
			retVal = "Photo Schwarz";
			break;
		// matteBlack falls through into mattBlack, so both spellings produce "matt Schwarz".
		case matteBlack:
		case mattBlack:
			retVal = "matt Schwarz";
			break;
		case lightCyan:
			retVal = "hell Cyan";
			break;
		case lightMagenta:
			retVal = "hell Magenta";
			break;
		case lightYellow:
			retVal = "hell Gelb";
			break;
		case lightGray:
			retVal = "hell Grau";
			break;
		case gray:
			retVal = "Grau";
			break;
		default:
			retVal = "unbekannte Farbe";
		}
		return retVal;
	}

	/**
	 * Covers consumables, replaceable units and waste containers. The default branch returns
	 * "unbekanntes Bauteil" for anything unlisted, while unset and unknown have their own texts.
	 * bandingSupply and bindingSupply keep English labels.
	 */
	public String translate(TonerTypes locenum) {
		String retVal = "";
		switch (locenum) {
		case bandingSupply:
			retVal = "Banding Supply";
			break;
		case bindingSupply:
			retVal = "Binding Supply";
			break;
		case cleanerUnit:
			retVal = "Reinigungseinheit";
			break;
		case coronaWire:
			retVal = "Koronadraht";
			break;
		case covers:
			retVal = "Abdeckung";
			break;
		case developer:
			retVal = "Entwickler";
			break;
		case fuser:
			retVal = "Fixiereinheit";
			break;
		case fuserCleaningPad:
			retVal = "Reinigungsflies Fixiereinheit";
			break;
		case fuserOil:
			retVal = "Fixiereinheit Öl";
			break;
		case fuserOilWick:
			retVal = "Fixiereinheit Öldocht";
			break;
		case fuserOiler:
			retVal = "Fixiereinheit Öler";
			break;
		case glueWaterAdditive:
			retVal = "glue Water Additiv";
			break;
		case ink:
			retVal = "Tinte";
			break;
		case inkCartridge:
			retVal = "Tintenkartusche";
			break;
		case inkRibbon:
			retVal = "Farbband";
			break;
		case inserts:
			retVal = "Einsatz";
			break;
		case opc:
			retVal = "Belichtungskit";
			break;
		case other:
			retVal = "andere";
			break;
		case paperWrap:
			retVal = "Papierbanderole";
			break;
		case ribbonWax:
			retVal = "Wax Band";
			break;
		case shrinkWrap:
			retVal = "Einschweißfolie";
			break;
		case solidWax:
			retVal = "Wax";
			break;
		case staples:
			retVal = "Heftklammern";
			break;
		case stitchingWire:
			retVal = "Heft Draht";
			break;
		case toner:
			retVal = "Toner";
			break;
		case tonerCartridge:
			retVal = "Tonerkartusche";
			break;
		case transferUnit:
			retVal = "Transfereinheit";
			break;
		case unknown:
			retVal = "unbekannt";
			break;
		case unset:
			retVal = "nicht gesetzt";
			break;
		// The waste constants map to container nouns ending in "behälter", e.g. wasteToner gives
		// "Resttonerbehälter".
		case wasteInk:
			retVal = "Tintenauffangbehälter";
			break;
		case wastePaper:
			retVal = "Papierlocher-Auffangbehälter";
			break;
		case wasteToner:
			retVal = "Resttonerbehälter";
			break;
		case wasteWater:
			retVal = "Restwasserbehälter";
			break;
		case wasteWax:
			retVal = "Restwaxbehälter";
			break;
		case water:
			retVal = "Wasser";
			break;
		default:
			retVal = "unbekanntes Bauteil";
		}
		return retVal;
	}

	/**
	 * Gives a phrase for whether a supply is filled or consumed; other and unset have their own
	 * texts and the default covers anything else.
	 */
	public String translate(FillingTypes locenum) {
		String retVal = "";
		switch (locenum) {
		case getsFilled:
			retVal = "wird gefüllt";
			break;
		case getsUsed:
			retVal = "wird verbraucht";
			break;
		case other:
			retVal = "andere";
			break;
		case unset:
			retVal = "nicht gesetzt";
			break;
		default:
			retVal = "unbekannter Füllart";
		}
		return retVal;
	}

	/**
	 * Each status except supplyOk and the default returns a pattern with two %s slots, the second
	 * one after "Farbe:". For example, String.format on the supplyOrderCreated pattern with "TK-1"
	 * and "Schwarz" yields "VBM Bedarf TK-1 Farbe: Schwarz gemeldet!". supplyOk and unlisted
	 * statuses give the empty string.
	 */
	public String translateShort(SupplyWidgetStatus locenum) {
		String retVal = "";
		switch (locenum) {
		case supplyDelivered:
			retVal = "Sendung über %s Farbe: %s wurde zugestellt";
			break;
		case supplyOk:
			retVal = "";
			break;
		case supplyOrderCreated:
			retVal = "VBM Bedarf %s Farbe: %s gemeldet!";
			break;
		case supplyOrderReceived:
			retVal = "VBM Bestellung %s Farbe: %s eingegangen!";
			break;
		case supplyShipped:
			retVal = "Sendung über %s Farbe: %s wird beim Logistiker verarbeitet!";
			break;
		case supplyShippingState:
			retVal = "Sendung über %s Farbe: %s in Zustellung!";
			break;
		default:
			retVal = "";
			break;

		}
		return retVal;
	}

	/**
	 * The number of slots depends on the status: supplyDelivered, supplyShipped,
	 * supplyOrderCreated and supplyOrderReceived take two values, and supplyShippingState takes
	 * one. Formatting with too few arguments makes String.format throw
	 * MissingFormatArgumentException, so the caller must match the argument count to the status.
	 */
	public String translateLong(SupplyWidgetStatus locenum) {
		String retVal = "";
		switch (locenum) {
		case supplyDelivered:
			retVal = "Die Sendung wurde am %s zugestellt und von %s entgegengenommen.";
			break;
		case supplyOk:
			retVal = "";
			break;
		case supplyOrderCreated:
			retVal = "Das VBM %s Farbe: %s ist unter den Bestellschwellwert gefallen und wurde bei Ihrem Servicepartner bestellt";
			break;
		case supplyOrderReceived:
			retVal = "Die VBM Bestellung über %s Farbe: %s wurde verarbeitet und befindet sich in der Versandvorbereitung!";
			break;
		case supplyShipped:
			retVal = "Die Sendung wurde am %s an den Logistikdienstleister %s übergeben";
			break;
		case supplyShippingState:
			retVal = "Die Sendung ist auf dem Weg zu Ihnen und wird voraussichtlich am %s zugestellt.";
			break;
		default:
			retVal = "";
			break;

		}
		return retVal;
	}

	/**
	 * Returns plain sentences without placeholders; noFailure and the default both give the empty
	 * string.
	 */
	public String translateShort(ServiceWidgetStatus locenum) {
		String retVal = "";
		switch (locenum) {
		case additionalServiceNecessary:
			retVal = "Erneuter Technikereinsatz notwendig";
			break;
		case consultNecessary:
			retVal = "Technikereinsatz in Vorbereitung.";
			break;
		case failureCommitted:
			retVal = "Es liegt eine Störung vor!";
			break;
		case noFailure:
			retVal = "";
			break;
		case serviceScheduled:
			retVal = "Technikereinsatz ist eingeplant";
			break;
		case technicianOnSite:
			retVal = "Techniker ist im Haus";
			break;
		case technicianOnTheWay:
			retVal = "Techniker ist auf dem Weg";
			break;
		default:
			retVal = "";
			break;

		}
		return retVal;
	}

	/**
	 * Only serviceScheduled has a %s slot, placed after "für den"; formatting it with "Montag"
	 * gives "Der Termin zur Störungsbeseitigung ist für den Montag geplant.".
	 */
	public String translateLong(ServiceWidgetStatus locenum) {
		String retVal = "";
		switch (locenum) {
		case additionalServiceNecessary:
			retVal = "Der Servicetechniker muß einen weiteren Service an dem Gerät durchführen";
			break;
		case consultNecessary:
			retVal = "Zur Bearbeitung des Tickets wird aktuell Rücksprache mit dem Ansprechpartner aus Ihrem Unternehmen gehalten.";
			break;
		case failureCommitted:
			retVal = "Die technische Störung wurde von Ihrem Servicepartner empfangen und befindet sich in der Bearbeitung.";
			break;
		case noFailure:
			retVal = "";
			break;
		case serviceScheduled:
			retVal = "Der Termin zur Störungsbeseitigung ist für den %s geplant.";
			break;
		case technicianOnSite:
			retVal = "Unser Servicetechniker ist bei Ihnen eingetroffen.";
			break;
		case technicianOnTheWay:
			retVal = "Unser Servicetechniker ist auf dem Weg zu Ihnen.";
			break;
		default:
			retVal = "";
			break;

		}
		return retVal;
	}

}
