/*
 * Declares the contract for turning the program's enum constants into display text in one
 * language. There is one translate overload per enum type, and the compiler picks it from the
 * argument's static type. The two widget status enums each get a short and a long variant instead.
 * A concrete subclass must supply every string for its language.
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

public abstract class EnumLocalizer {
	/**
	 * The overloads differ only by parameter type, so a bare null literal argument would not
	 * compile as ambiguous, while a typed null still reaches the implementation.
	 */
	public abstract String translate(IntervalUnitEnum locenum);

	public abstract String translate(MailStoreTypes locenum);

	public abstract String translate(SMTPTransports locenum);

	public abstract String translate(BackupIntervalEnum locenum);

	public abstract String translate(NotificationTransportTypes locenum);

	public abstract String translate(LoginTypes locenum);

	public abstract String translate(FleetEventTypes locenum);

	public abstract String translate(FleetEventLevel locenum);

	public abstract String translate(ContactTypes locenum);
	
	/**
	 * Widget statuses have two texts each, and in the shown subclasses several of them are format
	 * patterns with %s slots rather than finished sentences.
	 */
	public abstract String translateShort(SupplyWidgetStatus locenum);
	public abstract String translateLong(SupplyWidgetStatus locenum);
		
	public abstract String translateShort(ServiceWidgetStatus locenum);
	public abstract String translateLong(ServiceWidgetStatus locenum);

	public abstract String translate(TonerTypes locenum);

	public abstract String translate(TonerColors locenum);

	public abstract String translate(FillingTypes locenum);

}
