/*
 * Base class for RabbitMQ consumers that each receive XML messages of one type. A delivery's type
 * property must equal, ignoring case, the simple name of the subclass's type argument. The body is
 * mapped to that type and passed to the abstract handleDelivery, whose result decides between ack
 * and reject.
 */
package components.common.rabbitmq;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Consumer;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import components.base.error.ErrorHandler;
import components.base.mapper.XMLMapper;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;

import javax.xml.stream.XMLStreamException;

public abstract class AmqXmlConsumer<T> extends DefaultConsumer implements Consumer {

	protected Channel channel = null;
	protected String agentId = null;
	protected String dealerNo = null;

	public AmqXmlConsumer(Channel channel, String agentId, String dealerNo) {
		super(channel);
		this.channel = channel;
		this.agentId = agentId;
		this.dealerNo = dealerNo;
	}

	@Override
	public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {
		long deliveryTag = envelope.getDeliveryTag();
		try {
			// Reads T from the direct superclass of the concrete class, so a subclass must extend
			// AmqXmlConsumer with a concrete type such as AmqXmlConsumer<AmqRPCOperation>;
			// otherwise the cast throws and is handled below.
			@SuppressWarnings("unchecked")
			Class<T> messageType = (Class<T>) ((ParameterizedType) this.getClass().getGenericSuperclass()).getActualTypeArguments()[0]; 
			// A missing type property also fails this match and the message is rejected.
			if (messageType.getSimpleName().equalsIgnoreCase(properties.getType())) {
				T message = XMLMapper.fromXML(body, messageType);
				if (handleDelivery(envelope, properties, message)) {
					channel.basicAck(deliveryTag, false);
				} else {
					// Nack with requeue false, so a rejected message is not delivered again.
					channel.basicNack(deliveryTag, false, false);
				}
			} else {
				channel.basicNack(deliveryTag, false, false);
			}
		} catch (XMLStreamException | RuntimeException e) {
			ErrorHandler.handleException(e);
			try {
				channel.basicNack(deliveryTag, false, false);
			} catch (Exception ignore) {
			}
		}
	}

	public abstract boolean handleDelivery(Envelope envelope, AMQP.BasicProperties properties, T message);
	
}
