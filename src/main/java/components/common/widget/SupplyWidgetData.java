/*
 * Carries one device's toner supply status for a widget and builds readable short and long
 * messages for it. localizeStatusMessages resolves a language tag as the service variant does,
 * then fills only messages that are still empty from the enum localizer's templates. Order states
 * insert the toner type and colour display names, shipped and delivered insert a shipping date and
 * provider, and shipping state inserts a date alone. supplyOk clears both messages. Toner
 * identifiers, indexes and names are XML-transient, so only the status, messages and logistics
 * fields appear in XML output.
 */
package components.common.widget;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.utils.StringUtils;
import components.common.enums.TonerColors;
import components.common.enums.TonerTypes;
import components.common.locale.SystemLocale;
import components.common.locale.ThreadLocalizer;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement
public class SupplyWidgetData extends WidgetData implements Serializable
{
	private static final long serialVersionUID = 1L;
	@XmlTransient
	public String tonerId;
	/**
	 * Both indexes start at -99999 and are not read in this class.
	 */
	@XmlTransient
	public int tonerIndex = -99999;
	@XmlTransient
	public int colorIndex = -99999;
	/**
	 * Starts at -1; passed to TonerColors.get to obtain the display name in order and shipping
	 * short texts.
	 */
	@XmlTransient
	public int tonerColor = -1;
	@XmlTransient
	public String tonerColorName;
	/**
	 * Starts at -1; passed to TonerTypes.get, and its display name comes first in the template
	 * arguments, before the colour.
	 */
	@XmlTransient
	public int tonerType = -1;
	@XmlTransient
	public String tonerTypeName;
	@XmlTransient
	public int tonerFillingType = -1;
	@XmlTransient
	public String tonerFillingTypeName;

	/**
	 * Has no default here, unlike the service variant, so localizing before it is set throws
	 * NullPointerException at the switch.
	 */
	@XmlElement(required = true)
	public SupplyWidgetStatus statusMessageValue;
	@XmlElement(required = false)
	public String statusMessageShort = "";
	@XmlElement(required = false)
	public String statusMessageLong = "";

	/**
	 * Used as the provider in shipped and delivered long texts; null or empty falls back to the
	 * unknown word.
	 */
	@XmlElement
	public String logisticsName;
	/**
	 * Formatted with time for shipped and delivered, but date only for shipping state.
	 */
	@XmlElement
	public Date logisticsDate;

	public void localizeStatusMessages(String locale)
	{
		// A null or empty tag falls back to SystemLocale.getLanguage(); otherwise "en" becomes
		// "EN".
		if (StringUtils.isNullOrEmpty(locale))
			locale = SystemLocale.getLanguage();
		else
			locale = locale.toUpperCase();
		Locale loc = Locale.forLanguageTag(locale);
		if (loc == null)
			loc = Locale.getDefault();
		switch (this.statusMessageValue)
		{
		case supplyDelivered:
			// The short template receives two arguments: the toner type display value, then the
			// colour display value.
			if (StringUtils.isNullOrEmpty(statusMessageShort))
				statusMessageShort = new String(String.format(ThreadLocalizer.getEnumLocalizer(locale)
				                                                             .translateShort(this.statusMessageValue), TonerTypes.get(this.tonerType).getDisplayValue(),
				                                              TonerColors.get(this.tonerColor).getDisplayValue()));
			if (StringUtils.isNullOrEmpty(statusMessageLong))
			{
				// Both defaults start as the localized unknown word and are replaced one by one,
				// so a known provider with no date still shows the provider.
				String shipDate = ThreadLocalizer.getRestLocalizer(locale).unknown;
				String shipProvider = ThreadLocalizer.getRestLocalizer(locale).unknown;
				if (!StringUtils.isNullOrEmpty(this.logisticsName))
					shipProvider = this.logisticsName;
				if (this.logisticsDate != null)
				{
					// Short date plus short time in the style of the uppercased tag.
					DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.forLanguageTag(locale));
					shipDate = df.format(this.logisticsDate);
				}
				// Arguments go to the template in the order date, then provider.
				statusMessageLong = new String(String.format(ThreadLocalizer.getEnumLocalizer(locale)
				                                                            .translateLong(this.statusMessageValue), shipDate, shipProvider));
			}
			break;
		case supplyOk:
			// Clears both messages even when they were set earlier.
			statusMessageShort = "";
			statusMessageLong = "";
			break;
		case supplyOrderCreated:
			if (StringUtils.isNullOrEmpty(statusMessageShort))
				statusMessageShort = new String(String.format(ThreadLocalizer.getEnumLocalizer(locale)
				                                                             .translateShort(this.statusMessageValue), TonerTypes.get(this.tonerType).getDisplayValue(),
				                                              TonerColors.get(this.tonerColor).getDisplayValue()));
			// Unlike the shipping cases, the long text reuses the same type and colour arguments
			// as the short text.
			if (StringUtils.isNullOrEmpty(statusMessageLong))
				statusMessageLong = new String(String.format(ThreadLocalizer.getEnumLocalizer(locale)
				                                                            .translateLong(this.statusMessageValue), TonerTypes.get(this.tonerType).getDisplayValue(),
				                                             TonerColors.get(this.tonerColor).getDisplayValue()));
			break;
		case supplyOrderReceived:
			if (StringUtils.isNullOrEmpty(statusMessageShort))
				statusMessageShort = new String(String.format(ThreadLocalizer.getEnumLocalizer(locale)
				                                                             .translateShort(this.statusMessageValue), TonerTypes.get(this.tonerType).getDisplayValue(),
				                                              TonerColors.get(this.tonerColor).getDisplayValue()));
			if (StringUtils.isNullOrEmpty(statusMessageLong))
				statusMessageLong = new String(String.format(ThreadLocalizer.getEnumLocalizer(locale)
				                                                            .translateLong(this.statusMessageValue), TonerTypes.get(this.tonerType).getDisplayValue(),
				                                             TonerColors.get(this.tonerColor).getDisplayValue()));
			break;
		case supplyShipped:
			if (StringUtils.isNullOrEmpty(statusMessageShort))
				statusMessageShort = new String(String.format(ThreadLocalizer.getEnumLocalizer(locale)
				                                                             .translateShort(this.statusMessageValue), TonerTypes.get(this.tonerType).getDisplayValue(),
				                                              TonerColors.get(this.tonerColor).getDisplayValue()));
			if (StringUtils.isNullOrEmpty(statusMessageLong))
			{
				String shipDate = ThreadLocalizer.getRestLocalizer(locale).unknown;
				String shipProvider = ThreadLocalizer.getRestLocalizer(locale).unknown;
				if (!StringUtils.isNullOrEmpty(this.logisticsName))
					shipProvider = this.logisticsName;
				if (this.logisticsDate != null)
				{
					DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.forLanguageTag(locale));
					shipDate = df.format(this.logisticsDate);
				}
				statusMessageLong = new String(String.format(ThreadLocalizer.getEnumLocalizer(locale)
				                                                            .translateLong(this.statusMessageValue), shipDate, shipProvider));
			}
			break;
		case supplyShippingState:
			if (StringUtils.isNullOrEmpty(statusMessageShort))
				statusMessageShort = new String(String.format(ThreadLocalizer.getEnumLocalizer(locale)
				                                                             .translateShort(this.statusMessageValue), TonerTypes.get(this.tonerType).getDisplayValue(),
				                                              TonerColors.get(this.tonerColor).getDisplayValue()));
			if (StringUtils.isNullOrEmpty(statusMessageLong))
			{
				String shipDate = ThreadLocalizer.getRestLocalizer(locale).unknown;
				if (this.logisticsDate != null)
				{
					// Date only, without time, and the long template takes this single argument.
					DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.forLanguageTag(locale));
					shipDate = df.format(this.logisticsDate);
				}
				statusMessageLong = new String(String.format(ThreadLocalizer.getEnumLocalizer(locale)
				                                                            .translateLong(this.statusMessageValue), shipDate));
			}
			break;
		default:
			break;
		}
	}
}
