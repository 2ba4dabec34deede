package components.common.rabbitmq;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Envelope;

/**
 * XML consumer class for AMQP messages
 */
public abstract class AmqMultiXmlConsumer<T> {
	protected Channel channel = null;
	protected String agentId = null;
	protected String dealerNo = null;

	/**
	 * Constructor
	 * 
	 * @param agentId
	 *            Agent ID
	 * @param dealerNo
	 *            Dealer no
	 */
	public AmqMultiXmlConsumer(String agentId, String dealerNo) {
		super();
		this.agentId = agentId;
		this.dealerNo = dealerNo;
	}

	/**
	 * Subclasses must fix T to a concrete class, which the dispatcher reads as the XML target.
	 * Return true to ack; false rejects without requeue.
	 */
	public abstract boolean handleDelivery(Envelope envelope, AMQP.BasicProperties properties, Object body);
}
