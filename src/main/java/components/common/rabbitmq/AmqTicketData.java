/*
 * Holds the routing identity of a ticket message (server, dealer, agent and device) as XML and
 * JSON fields; unlike AmqWidgetData it is not Serializable and has no timestamp.
 */
package components.common.rabbitmq;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown=true)
@XmlRootElement(name = "TicketData")
public class AmqTicketData {

	@XmlElement(required = true)
	public String serverId;
	@XmlElement(required = true)
	public String dealerNo;
	@XmlElement(required = true)
	public String agentId;
	@XmlElement(required = true)
	public String deviceSerial;
	@XmlElement(required = true)
	public String deviceId;
	
}
