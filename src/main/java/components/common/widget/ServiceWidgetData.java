/*
 * Carries a device's service status for a widget and fills in readable short and long messages for
 * it. localizeStatusMessages picks a language tag, falling back to the system language when none
 * is given, and for each status asks the thread's enum localizer for text, keeping any message
 * already set. noFailure blanks both messages, while additionalServiceNecessary leaves them
 * untouched. For serviceScheduled the long text receives the service date, or the rest localizer's
 * unknown word when no date is set.
 */
package components.common.widget;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.utils.StringUtils;
import components.common.locale.SystemLocale;
import components.common.locale.ThreadLocalizer;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement
public class ServiceWidgetData extends WidgetData implements Serializable {

	private static final long		serialVersionUID		= 1L;
	/**
	 * Defaults to noFailure, so an object whose status was never set localizes to empty messages.
	 */
	@XmlElement(required = true)
	public ServiceWidgetStatus		statusMessageValue		= ServiceWidgetStatus.noFailure;
	@XmlElement(required = false)
	public String statusMessageShort = "";
	@XmlElement(required = false)
	public String statusMessageLong = "";
	
	/**
	 * Read only in the serviceScheduled case.
	 */
	@XmlElement
	public Date						serviceDate;

	public void localizeStatusMessages(String locale) {
		// A null or empty tag falls back to SystemLocale.getLanguage(); otherwise "de" becomes
		// "DE" before any lookup.
		if(StringUtils.isNullOrEmpty(locale))
			locale = SystemLocale.getLanguage();
		else
			locale = locale.toUpperCase();
		Locale loc = Locale.forLanguageTag(locale);
		if (loc == null)
			loc = Locale.getDefault();
		// Switching on a null status throws NullPointerException.
		switch(this.statusMessageValue) {
		case additionalServiceNecessary:
			break;
		case consultNecessary:
			if(StringUtils.isNullOrEmpty(statusMessageShort))
				statusMessageShort = new String(String.format(ThreadLocalizer.getEnumLocalizer(locale).translateShort(this.statusMessageValue)));
			if(StringUtils.isNullOrEmpty(statusMessageLong))
				statusMessageLong = new String(String.format(ThreadLocalizer.getEnumLocalizer(locale).translateLong(this.statusMessageValue)));
			break;
		case failureCommitted:
			if(StringUtils.isNullOrEmpty(statusMessageShort))
				statusMessageShort = new String(String.format(ThreadLocalizer.getEnumLocalizer(locale).translateShort(this.statusMessageValue)));
			if(StringUtils.isNullOrEmpty(statusMessageLong))
				statusMessageLong = new String(String.format(ThreadLocalizer.getEnumLocalizer(locale).translateLong(this.statusMessageValue)));
			break;
		case noFailure:
			// Clears messages even when set earlier, since a healthy device shows no text.
			statusMessageShort = "";
			statusMessageLong = "";
			break;
		case serviceScheduled:
			if(StringUtils.isNullOrEmpty(statusMessageShort))
				statusMessageShort = new String(String.format(ThreadLocalizer.getEnumLocalizer(locale).translateShort(this.statusMessageValue)));
			if(StringUtils.isNullOrEmpty(statusMessageLong)) {
				// Starts as the localized unknown word and is replaced only when a date exists.
				String serviceDate = ThreadLocalizer.getRestLocalizer(locale).unknown;
				if (this.serviceDate != null) {
					// Short date and short time in the style of the uppercased tag, which is also
					// passed as the only template argument.
					DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.forLanguageTag(locale));
		            serviceDate = df.format(this.serviceDate);
				}
				statusMessageLong = new String(String.format(ThreadLocalizer.getEnumLocalizer(locale).translateLong(this.statusMessageValue), serviceDate));
			}
			break;
		case technicianOnTheWay:
			if(StringUtils.isNullOrEmpty(statusMessageShort))
				statusMessageShort = new String(String.format(ThreadLocalizer.getEnumLocalizer(locale).translateShort(this.statusMessageValue)));
			if(StringUtils.isNullOrEmpty(statusMessageLong))
				statusMessageLong = new String(String.format(ThreadLocalizer.getEnumLocalizer(locale).translateLong(this.statusMessageValue)));
			break;
		case technicianOnSite:
			if(StringUtils.isNullOrEmpty(statusMessageShort))
				statusMessageShort = new String(String.format(ThreadLocalizer.getEnumLocalizer(locale).translateShort(this.statusMessageValue)));
			if(StringUtils.isNullOrEmpty(statusMessageLong))
				statusMessageLong = new String(String.format(ThreadLocalizer.getEnumLocalizer(locale).translateLong(this.statusMessageValue)));
			break;
		default:
			break;
		}
	}
}
