/*
 * Takes deliveries from one channel and passes each to the AmqMultiXmlConsumer registered under
 * the message's type property, which must equal the simple class name of that consumer's type
 * argument. addConsumer finds that argument by reflection, and handleDelivery finds it again to
 * turn the XML body into that class before calling the consumer.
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
import java.util.HashMap;

import javax.xml.stream.XMLStreamException;

public class AmqMultiXmlDispatcher extends DefaultConsumer implements Consumer {
	protected Channel channel = null;
	protected String agentId = null;
	protected String dealerNo = null;
	protected HashMap<String, AmqMultiXmlConsumer<?>> handler = new HashMap<String, AmqMultiXmlConsumer<?>>();

	public AmqMultiXmlDispatcher(Channel channel, String agentId, String dealerNo) {
		super(channel);
		this.channel = channel;
		this.agentId = agentId;
		this.dealerNo = dealerNo;
	}

	// Consumers are registered under the simple name of their message type
	public void addConsumer(AmqMultiXmlConsumer<?> messageHandler) {
		// This cast only succeeds when the handler's class directly extends AmqMultiXmlConsumer
		// with a concrete class as its type argument.
		ParameterizedType parameterizedType = (ParameterizedType) messageHandler.getClass().getGenericSuperclass();
		Class<?> classOfT = (Class<?>) parameterizedType.getActualTypeArguments()[0];
		// Keys are simple names, so a second consumer for the same name, even from another
		// package, replaces the first.
		handler.put(classOfT.getSimpleName(), messageHandler);
	}

	@Override
	public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {
		AmqMultiXmlConsumer<?> consumer;
		long deliveryTag = envelope.getDeliveryTag();

		try {
			// A missing or unknown type finds no consumer.
			consumer = handler.get(properties.getType());
			if (consumer != null) {
				ParameterizedType parameterizedType = (ParameterizedType) consumer.getClass().getGenericSuperclass();
				Class<?> classOfT = (Class<?>) parameterizedType.getActualTypeArguments()[0];
				Object message = XMLMapper.fromXML(body, classOfT);
				if (consumer.handleDelivery(envelope, properties, message)) {
					channel.basicAck(deliveryTag, false);
				} else {
					// Requeue is false, so a refused or unroutable message is not redelivered to
					// this queue.
					channel.basicNack(deliveryTag, false, false);
				}
			} else {
				channel.basicNack(deliveryTag, false, false);
			}
		} catch (XMLStreamException | RuntimeException e) {
			ErrorHandler.handleException(e);
			channel.basicNack(deliveryTag, false, false);
		}
	}
}
