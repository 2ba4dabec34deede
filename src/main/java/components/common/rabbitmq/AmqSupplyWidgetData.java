/*
 * Carries the state of one supply of a device as a widget message. Its identifier, indexes, color,
 * type, filling type and status are copied from a SupplyWidgetData, on top of the device fields of
 * AmqWidgetData.
 */
package components.common.rabbitmq;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.common.widget.SupplyWidgetData;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown=true)
@XmlRootElement(name = "SupplyWidgetData")
public class AmqSupplyWidgetData extends AmqWidgetData {
	private static final long serialVersionUID = -2226804821444506146L;

	@XmlElement(required = true)
	public String tonerId;
	/**
	 * These defaults remain only when the no-argument constructor is used and the mapper sets no
	 * value; the other constructor copies every field from the source.
	 */
	@XmlElement(required = true)
	public int tonerIndex = -99999;
	@XmlElement(required = true)
	public int colorIndex = -99999;
	/**
	 * The numeric code fields default to -1, and each has a matching name field that is copied
	 * alongside it.
	 */
	@XmlElement(required = true)
	public int tonerColor = -1;
	@XmlElement(required = true)
	public String tonerColorName;
	@XmlElement(required = true)
	public int tonerType = -1;
	@XmlElement(required = true)
	public String tonerTypeName;
	@XmlElement(required = true)
	public int tonerFillingType = -1;
	@XmlElement(required = true)
	public String tonerFillingTypeName;
	@XmlElement(required = true)
	public int tonerStatusValue;
	@XmlElement(required = true)
	public String tonerStatusMessageShort = "";
	@XmlElement(required = true)
	public String tonerStatusMessageLong = "";

	/**
	 * No-argument constructor used by XML and JSON mapping.
	 */
	protected AmqSupplyWidgetData() {
	}

	public AmqSupplyWidgetData(String serverId, 
			String dealerNo, 
			String agentId, 
			String deviceId, 
			String deviceSerial, 
			SupplyWidgetData widgetData) {
		
		super(serverId, dealerNo, agentId, deviceId, deviceSerial, widgetData.deviceIp, widgetData.deviceHostName, widgetData.deviceDnsName);
		this.tonerId = widgetData.tonerId;
		this.tonerIndex = widgetData.tonerIndex;
		this.colorIndex = widgetData.colorIndex;
		this.tonerColor = widgetData.tonerColor;
		this.tonerColorName = widgetData.tonerColorName;
		this.tonerType = widgetData.tonerType;
		this.tonerTypeName = widgetData.tonerTypeName;
		this.tonerFillingType = widgetData.tonerFillingType;
		this.tonerFillingTypeName = widgetData.tonerFillingTypeName;
		// As in AmqServiceWidgetData, only the numeric value of the status is kept.
		this.tonerStatusValue = widgetData.statusMessageValue.getValue();
		this.tonerStatusMessageShort = widgetData.statusMessageShort;
		this.tonerStatusMessageLong = widgetData.statusMessageLong;
	}

}
