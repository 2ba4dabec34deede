/*
 * Carries one device's service status as a widget message: the device addresses go into
 * AmqWidgetData, and the numeric status value and the short and long texts are copied from a
 * ServiceWidgetData.
 */
package components.common.rabbitmq;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.common.widget.ServiceWidgetData;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown=true)
@XmlRootElement(name = "ServiceWidgetData")
public class AmqServiceWidgetData extends AmqWidgetData {
	private static final long serialVersionUID = 8610850859513174599L;

	@XmlElement(required = true)
	public int serviceStatusValue;
	@XmlElement(required = true)
	public String serviceStatusMessageShort = "";
	@XmlElement(required = true)
	public String serviceStatusMessageLong = "";

	/**
	 * No-argument constructor used by XML and JSON mapping.
	 */
	protected AmqServiceWidgetData() {
	}

	public AmqServiceWidgetData(String serverId, 
			String dealerNo, 
			String agentId, 
			String deviceId, 
			String deviceSerial, 
			ServiceWidgetData widgetData) {
		
		super(serverId, dealerNo, agentId, deviceId, deviceSerial, widgetData.deviceIp, widgetData.deviceHostName, widgetData.deviceDnsName);
		// Keeps the numeric value of the status, not the status object itself.
		this.serviceStatusValue = widgetData.statusMessageValue.getValue();
		this.serviceStatusMessageShort = widgetData.statusMessageShort;
		this.serviceStatusMessageLong = widgetData.statusMessageLong;
	}
}
