/*
 * Serializable RPC command naming an operation and the server, dealer, agent and device it
 * targets, mapped to an RPCCommand XML root and ignoring unknown JSON fields.
 */
package components.common.rabbitmq;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;
import java.util.UUID;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "RPCCommand")
public class AmqRPCOperation implements java.io.Serializable {
	/**
	 * Each new instance starts with a random UUID here and its creation time in timestamp.
	 */
	@XmlElement(required = true)
	public String operationId = UUID.randomUUID().toString();
	@XmlElement(required = true)
	public String operation;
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
	public Date timestamp = new Date();
}
