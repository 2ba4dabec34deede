/*
 * Supplies English display text for every enum declared in EnumLocalizer, with the same structure
 * as the German subclass. Each method is an independent switch that starts from an empty string
 * and returns the text for the matched constant. No method uses fields, so calls can come in any
 * order from any caller. Methods without a default return the empty string for unlisted constants,
 * while the toner and filling methods return a fixed unknown phrase. The widget patterns keep the
 * same slot counts and order as the German ones, so a caller can format either language with the
 * same arguments.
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

public class EnumLocalizer_EN extends EnumLocalizer {
	/**
	 * Plain IMAP and POP3 return the bare protocol name, and the secured variants append "SSL
	 * secured", "with TLS" or both.
	 */
	public String translate(MailStoreTypes locenum) {
		String retVal = "";
		// A null argument throws NullPointerException at the switch; a constant not listed leaves
		// the initial empty string.
		switch (locenum) {
		case IMAP:
			retVal = "IMAP";
			break;
		case IMAP_SSL:
			retVal = "IMAP SSL secured";
			break;
		case IMAP_TLS:
			retVal = "IMAP with TLS";
			break;
		case IMAP_TLS_SSL:
			retVal = "IMAP with TLS SSL secured";
			break;
		case POP3:
			retVal = "POP3";
			break;
		case POP3_SSL:
			retVal = "POP3 SSL secured";
			break;
		case POP3_TLS:
			retVal = "POP3 with TLS";
			break;
		case POP3_TLS_SSL:
			retVal = "POP3 with TLS SSL secured";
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
	 * Returns the singular unit name, e.g. Hour gives "Hour"; with no default branch an unlisted
	 * unit yields the empty string.
	 */
	public String translate(IntervalUnitEnum locenum) {
		String retVal = "";
		switch (locenum) {
		case Day:
			retVal = "Day";
			break;
		case Hour:
			retVal = "Hour";
			break;
		case Minute:
			retVal = "Minute";
			break;
		case Month:
			retVal = "Month";
			break;
		case Week:
			retVal = "Week";
			break;
		}
		return retVal;
	}

	/**
	 * Each label begins with "SMTP", so SSL, TLS and TLS_SSL still show the protocol name.
	 */
	public String translate(SMTPTransports locenum) {
		String retVal = "";
		switch (locenum) {
		case SMTP:
			retVal = "SMTP";
			break;
		case SSL:
			retVal = "SMTP SSL secured";
			break;
		case TLS:
			retVal = "SMTP with TLS";
			break;
		case TLS_SSL:
			retVal = "SMTP with TLS SSL secured";
			break;
		case O365:
			retVal = "Office365 SMTP/OAUTH2 Client flow";
			break;
		}
		return retVal;
	}

	/**
	 * Labels match the constant names, e.g. Off gives "Off"; unlisted intervals give the empty
	 * string.
	 */
	public String translate(BackupIntervalEnum locenum) {
		String retVal = "";
		switch (locenum) {
		case Daily:
			retVal = "Daily";
			break;
		case Monthly:
			retVal = "Monthly";
			break;
		case Off:
			retVal = "Off";
			break;
		case Weekly:
			retVal = "Weekly";
			break;
		}
		return retVal;
	}

	/**
	 * http and https both get a "Manager" prefix; slack and smtp get descriptive labels.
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
			retVal = "Slack Service";
			break;
		case smtp:
			retVal = "Local SMTP";
			break;
		}
		return retVal;
	}

	/**
	 * The two second-factor types share a leading "2 Fa" prefix and differ in the channel word;
	 * password gives "Password".
	 */
	public String translate(LoginTypes locenum) {
		String retVal = "";
		switch (locenum) {
		case emailPassword:
			retVal = "2 Factor eMail";
			break;
		case password:
			retVal = "Password";
			break;
		case smsPassword:
			retVal = "2 Faktor SMS";
			break;
		}
		return retVal;
	}

	/**
	 * Without a default branch, an event type missing here renders as an empty label.
	 */
	public String translate(FleetEventTypes locenum) {
		String retVal = "";
		switch (locenum) {
		case filterAll:
			retVal = "all";
			break;
		case changeSuppressed:
			retVal = "Change suppressed";
			break;
		// Same text as changeSuppressed, so the two constants cannot be told apart from the label.
		case changeSuppressedNoOrder:
			retVal = "Change suppressed";
			break;
		case deviceAdded:
			retVal = "Device added";
			break;
		case deviceDeleted:
			retVal = "Device deleted";
			break;
		case deviceNotAccessible:
			retVal = "Device not reachable";
			break;
		case deviceValidation:
			retVal = "Validation failed";
			break;
		// Here the up case comes before down; switch case order has no effect on the result, which
		// is "rise" for up and "fall" for down.
		case inconsistentLevelUp:
			retVal = "inconsistent Supply Level rise";
			break;
		case inconsistentLevelDown:
			retVal = "inconsistent Supply Level fall";
			break;
		case orderSuppressed:
			retVal = "Order suppressed";
			break;
		case unknownEvent:
			retVal = "unspecified Event";
			break;
		case supplyOrdered:
			retVal = "Supply ordered";
			break;
		case supplyChanged:
			retVal = "Supply changed";
			break;
		case mailTransportError:
			retVal = "Mail transport error";
			break;
		case mailBounced:
			retVal = "Mail bounced";
			break;
		case syncError:
			retVal = "Sync error";
			break;
		case generalError:
			retVal = "General error";
			break;
		case packOrderSuppressed:
			retVal = "Pack order suppressed";
			break;
		case agentDbError:
			retVal = "Agent database error";
			break;
		case agentNotRunning:
			retVal = "Agent not running";
			break;
		case agentNotSyncing:
			retVal = "Agent not syncing";
			break;
		}
		return retVal;
	}

	@Override
	public String translate(FleetEventLevel locenum) {
		String retVal = "";
		switch (locenum) {
		case filterAll:
			retVal = "all";
			break;
		case criticalError:
			retVal = "critical Error";
			break;
		case error:
			retVal = "Error";
			break;
		case info:
			retVal = "Info";
			break;
		case warning:
			retVal = "Warning";
			break;
		}
		return retVal;
	}

	@Override
	public String translate(ContactTypes locenum) {
		String retVal = "";
		switch (locenum) {
		case Client:
			retVal = "Dealer";
			break;
		case Customer:
			retVal = "Customer";
			break;
		case Location:
			retVal = "Location";
			break;			
		case Manager:
			retVal = "Manager";
			break;
		case Other:
			retVal = "Other";
			break;
		case Supplier:
			retVal = "Supplier";
			break;
		}
		return retVal;
	}

	/**
	 * A default branch returns "unknown Color" for any unlisted color, while unknown and unset
	 * have their own texts, "unknown" and "none".
	 */
	public String translate(TonerColors locenum) {
		String retVal = "";
		switch (locenum) {
		case black:
			retVal = "Black";
			break;
		case blue:
			retVal = "Blue";
			break;
		case cyan:
			retVal = "Cyan";
			break;
		case green:
			retVal = "Green";
			break;
		case magenta:
			retVal = "Magenta";
			break;
		case other:
			retVal = "Other";
			break;
		case red:
			retVal = "Red";
			break;
		case unknown:
			retVal = "unknown";
			break;
		case unset:
			retVal = "none";
			break;
		case white:
			retVal = "White";
			break;
		case yellow:
			retVal = "Yellow";
			break;
		case photoBlack:
			retVal = "Photo Black";
			break;
		// matteBlack falls through into mattBlack, so both produce "matt Black".
		case matteBlack:
		case mattBlack:
			retVal = "matt Black";
			break;
		case lightCyan:
			retVal = "light Cyan";
			break;
		case lightMagenta:
			retVal = "light Magenta";
			break;
		case lightYellow:
			retVal = "light Yellow";
			break;
		case lightGray:
			retVal = "light Gray";
			break;
		case gray:
			retVal = "Gray";
			break;
		default:
			retVal = "unknown Color";
		}
		return retVal;
	}

	/**
	 * Labels are mostly the constant name split into words, e.g. fuserOilWick gives "Fuser Oil
	 * Wick". The default returns "unknown Component" for anything unlisted.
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
			retVal = "Cleaner Unit";
			break;
		case coronaWire:
			retVal = "Corona Wire";
			break;
		case covers:
			retVal = "Covers";
			break;
		case developer:
			retVal = "Developer";
			break;
		case fuser:
			retVal = "Fuser";
			break;
		case fuserCleaningPad:
			retVal = "Fuser Cleaning Pad";
			break;
		case fuserOil:
			retVal = "fuser Oil";
			break;
		case fuserOilWick:
			retVal = "Fuser Oil Wick";
			break;
		case fuserOiler:
			retVal = "Fuser Oiler";
			break;
		case glueWaterAdditive:
			retVal = "Glue Water Additive";
			break;
		case ink:
			retVal = "Ink";
			break;
		case inkCartridge:
			retVal = "Ink Cartridge";
			break;
		case inkRibbon:
			retVal = "Ink Ribbon";
			break;
		case inserts:
			retVal = "Inserts";
			break;
		case opc:
			retVal = "Opc";
			break;
		case other:
			retVal = "other";
			break;
		case paperWrap:
			retVal = "Paper Wrap";
			break;
		case ribbonWax:
			retVal = "Ribbon Wax";
			break;
		case shrinkWrap:
			retVal = "shrink Wrap";
			break;
		case solidWax:
			retVal = "solid Wax";
			break;
		case staples:
			retVal = "staples";
			break;
		case stitchingWire:
			retVal = "stitching Wire";
			break;
		case toner:
			retVal = "Toner";
			break;
		case tonerCartridge:
			retVal = "Toner Cartridge";
			break;
		// Unlike the other entries, this label is not built from the constant name.
		case transferUnit:
			retVal = "Transferband";
			break;
		case unknown:
			retVal = "unknown";
			break;
		case unset:
			retVal = "unset";
			break;
		case wasteInk:
			retVal = "Waste Ink";
			break;
		case wastePaper:
			retVal = "Waste Paper";
			break;
		case wasteToner:
			retVal = "Waste Toner";
			break;
		case wasteWater:
			retVal = "Waste Water";
			break;
		case wasteWax:
			retVal = "Waste Wax";
			break;
		case water:
			retVal = "Water";
			break;
		default:
			retVal = "unknown Component";
		}
		return retVal;
	}

	/**
	 * getsFilled and getsUsed become spaced phrases; the default branch supplies a fixed phrase
	 * for any other constant.
	 */
	public String translate(FillingTypes locenum) {
		String retVal = "";
		switch (locenum) {
		case getsFilled:
			retVal = "gets Filled";
			break;
		case getsUsed:
			retVal = "gets Used";
			break;
		case other:
			retVal = "other";
			break;
		case unset:
			retVal = "unset";
			break;
		default:
			retVal = "unknonk Filling type";
		}
		return retVal;
	}

	/**
	 * Every status except supplyOk and the default returns a pattern with two %s slots, the second
	 * after "Color:". For example, formatting supplyShippingState with "TK-1" and "Black" gives
	 * "Shipment over TK-1 Color: Black in delivery!". supplyOk and unlisted statuses give the
	 * empty string.
	 */
	public String translateShort(SupplyWidgetStatus locenum) {
		String retVal = "";
		switch (locenum) {
		case supplyDelivered:
			retVal = "Shipment over %s Color: %s has been delivered!";
			break;
		case supplyOk:
			retVal = "";
			break;
		case supplyOrderCreated:
			retVal = "Supply need %s Color: %s reported!";
			break;
		case supplyOrderReceived:
			retVal = "Supply Order %s Color: %s arrived!";
			break;
		case supplyShipped:
			retVal = "Shipment over %s Color: %s in processing by the logistic provider!";
			break;
		case supplyShippingState:
			retVal = "Shipment over %s Color: %s in delivery!";
			break;
		default:
			retVal = "";
			break;

		}
		return retVal;
	}

	/**
	 * supplyShippingState takes one value, and the other non-empty patterns take two. Passing
	 * fewer arguments than slots makes String.format throw MissingFormatArgumentException.
	 */
	public String translateLong(SupplyWidgetStatus locenum) {
		String retVal = "";
		switch (locenum) {
		case supplyDelivered:
			retVal = "The shipping was delivered at %s and received by %s.";
			break;
		case supplyOk:
			retVal = "";
			break;
		case supplyOrderCreated:
			retVal = "The %s Color: %s has fallen below the order value and was ordered at yout service provider!";
			break;
		case supplyOrderReceived:
			retVal = "The Supply order for %s Color: %s has been received and is in delivery praparation!";
			break;
		case supplyShipped:
			retVal = "The delivery was forwared on: %s to the logistics provider: %s.";
			break;
		case supplyShippingState:
			retVal = "The shipping is on the way. The expected delivery time is %s.";
			break;
		default:
			retVal = "";
			break;

		}
		return retVal;
	}

	/**
	 * Plain sentences without placeholders; noFailure and unlisted statuses return the empty
	 * string.
	 */
	public String translateShort(ServiceWidgetStatus locenum) {
		String retVal = "";
		switch (locenum) {
		case additionalServiceNecessary:
			retVal = "Another technician visit is necessary";
			break;
		case consultNecessary:
			retVal = "Technician visit in preparation.";
			break;
		case failureCommitted:
			retVal = "There is a failure!";
			break;
		case noFailure:
			retVal = "";
			break;
		case serviceScheduled:
			retVal = "Technician visit is scheduled";
			break;
		case technicianOnSite:
			retVal = "Technician is on site";
			break;
		case technicianOnTheWay:
			retVal = "Technician is on the way";
			break;
		default:
			retVal = "";
			break;

		}
		return retVal;
	}

	/**
	 * Only serviceScheduled has a %s slot, at the end before the full stop; formatting it with
	 * "Monday" gives "...is scheduled for Monday.".
	 */
	public String translateLong(ServiceWidgetStatus locenum) {
		String retVal = "";
		switch (locenum) {
		case additionalServiceNecessary:
			retVal = "The service technician has to carry out another service on the device.";
			break;
		case consultNecessary:
			retVal = "To work on the ticket, we are currently consulting the contact person in your company.";
			break;
		case failureCommitted:
			retVal = "The technical failure has been received by your service partner and is being worked on.";
			break;
		case noFailure:
			retVal = "";
			break;
		case serviceScheduled:
			retVal = "The appointment to clear the failure is scheduled for %s.";
			break;
		case technicianOnSite:
			retVal = "Our service technician has arrived at your site.";
			break;
		case technicianOnTheWay:
			retVal = "Our service technician is on the way to you.";
			break;
		default:
			retVal = "";
			break;
		}
		return retVal;
	}

}
