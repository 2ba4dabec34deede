/*
 * Base message for device widget updates: the routing identity (server, dealer, agent) plus the
 * device serial, id, IP, host and DNS names. It is mapped to XML for publishing and uses Java
 * serialization so that AmqServerQueue can keep pending messages on disk. The timestamp is set
 * when the object is created, and the two age checks compare it with the current time.
 */
package components.common.rabbitmq;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown=true)
@XmlRootElement(name = "WidgetData")
public class AmqWidgetData implements Serializable {
	private static final long serialVersionUID = 1626364578156622317L;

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
	@XmlElement(required = true)
	public String deviceIp;
	@XmlElement(required = true)
	public String deviceHostName;
	@XmlElement(required = true)
	public String deviceDnsName;

	/**
	 * Not annotated like the other fields; every constructor sets it, the no-argument one
	 * included.
	 */
	public Date timestamp = new Date();
	
	protected AmqWidgetData() {
	}

	/**
	 * True once the timestamp plus seven days lies before now: a message stamped eight days ago is
	 * too old, one stamped six days ago is not.
	 */
	public boolean isTooOld() {
		Calendar c = Calendar.getInstance();
		c.setTime(timestamp);
		c.add(Calendar.DAY_OF_YEAR, 7);
		
		if (c.before(Calendar.getInstance())) {
			return true;
		}
		
		return false;
	}

	/**
	 * Same test with a one-day window.
	 */
	public boolean is24hOld() {
		Calendar c = Calendar.getInstance();
		c.setTime(timestamp);
		c.add(Calendar.DAY_OF_YEAR, 1);
		
		if (c.before(Calendar.getInstance())) {
			return true;
		}
		
		return false;
	}

	
	public AmqWidgetData(String serverId, 
			String dealerNo, 
			String agentId, 
			String deviceId, 
			String deviceSerial, 
			String deviceIp, 
			String deviceHostName, 
			String deviceDnsName) {
		
		this.serverId = serverId;
		this.dealerNo = dealerNo;
		this.agentId = agentId;
		this.deviceSerial = deviceSerial;
		this.deviceId = deviceId;
		this.deviceIp = deviceIp;
		this.deviceHostName = deviceHostName;
		this.deviceDnsName = deviceDnsName;
	}
}
