package components.common.rabbitmq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.common.widget.ServiceWidgetData;
import components.common.widget.ServiceWidgetStatus;
import components.common.widget.SupplyWidgetData;
import components.common.widget.SupplyWidgetStatus;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.GetResponse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RabbitMqTest {

	private static final Logger log = Logger.getLogger("amq-test");
	/**
	 * JUnit makes a new instance for each test method, so each test gets its own prefix.
	 */
	private final String dealer = "T" + System.nanoTime();
	private AmqServerQueue queue;

	private static AmqConfig config(String password) {
		AmqConfig config = new AmqConfig();
		config.setHostName("127.0.0.1");
		config.setUserName("guest");
		config.setPassword(password);
		return config;
	}

	@BeforeEach
	void fresh() {
		// Clears the static factory so a factory left by an earlier connect is not reused.
		AmqConnection.factory = null;
		new File("config").mkdirs();
		// The config directory must exist for the saved queue file, and the file is deleted so a
		// new queue starts empty.
		new File("config/messageQueue.obj").delete();
	}

	@AfterEach
	void close() throws Exception {
		if (queue != null) {
			// Stops the send loop before closing the channel. The connection is aborted rather
			// than closed, since abort discards errors from a connection that is already down.
			queue.stopMessageQueue();
			if (queue.isChannelOpen()) queue.closeChannel();
		}
		// Resets the static channel count, since the next test starts with a new connection.
		AmqConnection.channelCount = 0;
		if (AmqConnection.connection != null) AmqConnection.connection.abort();
		AmqConnection.connection = null;
	}

	/**
	 * Runs rabbitmqctl with the given arguments, folding error output into the result. All output
	 * is read before waitFor, so a full pipe cannot stall the process.
	 */
	private static String ctl(String... args) throws Exception {
		String[] cmd = new String[args.length + 1];
		cmd[0] = "rabbitmqctl";
		System.arraycopy(args, 0, cmd, 1, args.length);
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		p.waitFor();
		return out;
	}

	/**
	 * The order connect, openChannel, setupServerExchangeAmq gives the channel and server exchange
	 * that the agent queue setups below use.
	 */
	private AmqServerQueue connectedQueue() throws Exception {
		AmqServerQueue q = new AmqServerQueue(dealer, "srv", log);
		assertTrue(q.connect(config("guest"), "client-" + dealer, "agent", dealer, "1.0"));
		q.openChannel();
		q.setupServerExchangeAmq();
		return q;
	}

	/**
	 * Polls with auto-ack up to 100 times at 100 ms intervals, about 10 s in all, and returns null
	 * if nothing arrives.
	 */
	private static GetResponse next(Channel channel, String queueName) throws Exception {
		for (int i = 0; i < 100; i++) {
			GetResponse r = channel.basicGet(queueName, true);
			if (r != null) return r;
			Thread.sleep(100);
		}
		return null;
	}

	@Test
	void connectionExchangesQueuesAndBindings() throws Exception {
		AmqConnection amq = new AmqConnection();
		assertTrue(amq.connect(config("guest"), "client-" + dealer, "agent", dealer, "2.5"));
		assertTrue(amq.isConnected());
		// The client name and version passed to connect must appear in the broker's client
		// properties for this connection.
		String props = ctl("list_connections", "client_properties");
		assertTrue(props.contains("client-" + dealer), props);
		assertTrue(props.contains("\"2.5\""), props);

		amq.openChannel();
		amq.createExchange(dealer + "_x", 1);
		assertNotNull(amq.exchangeExists(dealer + "_x"));
		amq.createQueue(dealer + "_durable", 1);
		amq.createQueue(dealer + "_temp", false, true, 1);
		assertEquals(0, amq.queueExists(dealer + "_durable").getMessageCount());
		amq.createBinding(dealer + "_x", "key", dealer + "_durable");
		amq.getChannel().basicPublish(dealer + "_x", "key", null, "hi".getBytes());
		// A message published to the exchange with the bound key reaches the durable queue.
		assertEquals("hi", new String(next(amq.getChannel(), dealer + "_durable").getBody()));
		amq.removeBinding(dealer + "_x", "key", dealer + "_durable");
		// With the binding removed, the message has no route and is dropped. The 200 ms pause
		// gives the broker time before the count is read.
		amq.getChannel().basicPublish(dealer + "_x", "key", null, "lost".getBytes());
		Thread.sleep(200);
		assertEquals(0, amq.queueExists(dealer + "_durable").getMessageCount());
		amq.deleteQueue(dealer + "_durable");
		amq.deleteQueue(dealer + "_temp");
		amq.deleteExchange(dealer + "_x");
		// Once the exchange is deleted, exchangeExists must throw.
		assertThrows(Exception.class, () -> amq.exchangeExists(dealer + "_x"));
		amq.closeChannel();
		amq.disconnect();
		assertFalse(amq.isConnected());

		AmqConnection.factory = null;
		// A wrong password must make connect throw rather than return false.
		assertThrows(Exception.class, () -> new AmqConnection().connect(config("wrong"), "c", "agent", dealer, "1"));
	}

	@Test
	void widgetAndRpcMessagesArriveOnAgentQueues() throws Exception {
		queue = connectedQueue();
		// a widget queue left with another expiry is re-created
		queue.createQueue(dealer + "_a1_widget", 3);
		queue.setupAgentWidgetAmq("a1");
		queue.setupAgentTicketAmq("a1");
		queue.setupAgentRPCAmq("a1");
		// Started before sending, so the queued messages below are published.
		queue.startMessageQueue();

		SupplyWidgetData supply = new SupplyWidgetData();
		supply.statusMessageValue = SupplyWidgetStatus.supplyOrderCreated;
		supply.statusMessageShort = "ordered";
		queue.sendWidgetMessage(new AmqSupplyWidgetData("srv", dealer, "a1", "d1", "SN1", supply));
		ServiceWidgetData service = new ServiceWidgetData();
		service.statusMessageValue = ServiceWidgetStatus.technicianOnSite;
		queue.sendWidgetMessage(new AmqServiceWidgetData("srv", dealer, "a1", "d1", "SN1", service));
		AmqRPCOperation rpc = new AmqRPCOperation();
		rpc.operation = "rescan";
		rpc.serverId = "srv";
		rpc.dealerNo = dealer;
		rpc.agentId = "a1";
		queue.sendRPCOperation(rpc);

		Channel channel = queue.getChannel();
		GetResponse first = next(channel, dealer + "_a1_widget");
		// The message type is the simple class name, and agentId travels as a header. The XML
		// names the short status element tonerStatusMessageShort.
		assertEquals("AmqSupplyWidgetData", first.getProps().getType());
		assertEquals("a1", first.getProps().getHeaders().get("agentId").toString());
		assertTrue(new String(first.getBody()).contains("<tonerStatusMessageShort>ordered</tonerStatusMessageShort>"));
		// Both widget messages share the agent's widget queue and arrive in the order they were
		// sent. The RPC goes to a separate rpc queue.
		assertEquals("AmqServiceWidgetData", next(channel, dealer + "_a1_widget").getProps().getType());
		GetResponse command = next(channel, dealer + "_a1_rpc");
		assertEquals("AmqRPCOperation", command.getProps().getType());
		assertTrue(new String(command.getBody()).contains("<operation>rescan</operation>"));

		queue.stopMessageQueue();
		assertFalse(queue.isQueueStartet());
		// The queues and the server exchange are removed so they do not outlast the test.
		queue.removeAgentWidgetAmq("a1");
		queue.removeAgentTicketAmq("a1");
		queue.removeAgentRPCAmq("a1");
		queue.removeServerExchangeAmq();
	}

	@Test
	void messagesSentWhileDownAreKeptOnDiskAndDeliveredLater() throws Exception {
		AmqRPCOperation rpc = new AmqRPCOperation();
		rpc.serverId = "srv";
		rpc.dealerNo = dealer;
		rpc.agentId = "a2";
		AtomicBoolean sentWhileSaving = new AtomicBoolean();
		// Never connects, so its messages stay queued and are saved to the queue file. The
		// override sends an RPC while the save is running. The getAndSet guard makes that happen
		// only once, even if saving runs again.
		AmqServerQueue offline = new AmqServerQueue(dealer, "srv", log) {
			@Override
			public void saveMessageQueue() {
				super.saveMessageQueue();
				try {
					// a message sent while the handler saves the queue
					if (!sentWhileSaving.getAndSet(true)) sendRPCOperation(rpc);
				}
				catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		};
		SupplyWidgetData supply = new SupplyWidgetData();
		supply.statusMessageValue = SupplyWidgetStatus.supplyOk;
		offline.sendWidgetMessage(new AmqSupplyWidgetData("srv", dealer, "a2", "d1", "SN1", supply));
		offline.startMessageQueue();
		// Waits up to 5 s for the file to appear, then another 300 ms, so the save that follows
		// the inner send can finish too.
		for (int i = 0; i < 50 && !new File("config/messageQueue.obj").exists(); i++) Thread.sleep(100);
		Thread.sleep(300);
		offline.stopMessageQueue();

		queue = new AmqServerQueue(dealer, "srv", log);
		// The new instance loads the file and must hold both messages: the widget and the RPC sent
		// during the save. Once connected and started, it delivers each to its agent queue.
		assertEquals(2, queue.messageQueue.size());
		assertTrue(queue.connect(config("guest"), "client-" + dealer, "agent", dealer, "1.0"));
		queue.openChannel();
		queue.setupServerExchangeAmq();
		queue.setupAgentWidgetAmq("a2");
		queue.setupAgentRPCAmq("a2");
		queue.startMessageQueue();
		assertEquals("AmqSupplyWidgetData", next(queue.getChannel(), dealer + "_a2_widget").getProps().getType());
		assertEquals(rpc.operationId, XmlOf(next(queue.getChannel(), dealer + "_a2_rpc")).operationId);
		queue.removeAgentWidgetAmq("a2");
		queue.removeAgentRPCAmq("a2");
		queue.removeServerExchangeAmq();
	}

	private static AmqRPCOperation XmlOf(GetResponse r) throws Exception {
		return components.base.mapper.XMLMapper.fromXML(r.getBody(), AmqRPCOperation.class);
	}

	/**
	 * Typed consumer for supply widget data. Returning true acks the message.
	 */
	static class SupplyConsumer extends AmqXmlConsumer<AmqSupplyWidgetData> {
		final List<AmqSupplyWidgetData> handled = new CopyOnWriteArrayList<AmqSupplyWidgetData>();

		SupplyConsumer(Channel channel) {
			super(channel, "a3", "D");
		}

		@Override
		public boolean handleDelivery(Envelope envelope, AMQP.BasicProperties properties, AmqSupplyWidgetData message) {
			handled.add(message);
			return true;
		}
	}

	/**
	 * Handler registered with the dispatcher, which passes it the parsed body as Object.
	 */
	static class SupplyHandler extends AmqMultiXmlConsumer<AmqSupplyWidgetData> {
		final List<Object> handled = new CopyOnWriteArrayList<Object>();

		SupplyHandler() {
			super("a3", "D");
		}

		@Override
		public boolean handleDelivery(Envelope envelope, AMQP.BasicProperties properties, Object body) {
			handled.add(body);
			return true;
		}
	}

	/**
	 * Publishes in the form the consumers dispatch on: the type property is the simple class name
	 * and the body is the XML.
	 */
	private void publish(Channel channel, String queueName, AmqWidgetData data) throws Exception {
		channel.basicPublish("", queueName, new AMQP.BasicProperties.Builder().type(data.getClass().getSimpleName()).build(),
				components.base.mapper.XMLMapper.toXML(data).getBytes());
	}

	@Test
	void consumersAckTheirTypeAndNackOthers() throws Exception {
		AmqConnection amq = new AmqConnection();
		amq.connect(config("guest"), "client-" + dealer, "agent", dealer, "1.0");
		amq.openChannel();
		Channel channel = amq.getChannel();
		SupplyWidgetData supply = new SupplyWidgetData();
		supply.statusMessageValue = SupplyWidgetStatus.supplyOk;
		supply.tonerId = "t1";
		AmqSupplyWidgetData supplyData = new AmqSupplyWidgetData("srv", dealer, "a3", "d1", "SN1", supply);
		ServiceWidgetData service = new ServiceWidgetData();
		AmqServiceWidgetData serviceData = new AmqServiceWidgetData("srv", dealer, "a3", "d1", "SN1", service);
		// one message at a time: one left unanswered would hold back the rest
		channel.basicQos(1);

		for (String kind : new String[] { "single", "multi" }) {
			String q = dealer + "_" + kind;
			amq.createQueue(q, false, true, 1);
			// The body is cut off mid-tag, so it cannot be parsed and neither consumer passes it
			// on.
			channel.basicPublish("", q, new AMQP.BasicProperties.Builder().type("AmqSupplyWidgetData").build(), "<amqSupplyWidgetData".getBytes());
			publish(channel, q, serviceData);
			publish(channel, q, supplyData);
			List<?> handled;
			if (kind.equals("single")) {
				SupplyConsumer consumer = new SupplyConsumer(channel);
				channel.basicConsume(q, false, consumer);
				handled = consumer.handled;
			}
			else {
				AmqMultiXmlDispatcher dispatcher = new AmqMultiXmlDispatcher(channel, "a3", "D");
				SupplyHandler handler = new SupplyHandler();
				dispatcher.addConsumer(handler);
				channel.basicConsume(q, false, dispatcher);
				handled = handler.handled;
			}
			// Waits up to 5 s for the first handled message, then 300 ms more so any wrong
			// delivery would show up as a second entry.
			for (int i = 0; i < 50 && handled.isEmpty(); i++) Thread.sleep(100);
			Thread.sleep(300);
			assertEquals(1, handled.size());
			assertEquals("t1", ((AmqSupplyWidgetData) handled.get(0)).tonerId);
			// the other type was nacked without requeue, the supply acked: nothing is left
			assertEquals(0, amq.queueExists(q).getMessageCount() + amq.queueExists(q).getConsumerCount() - 1);
		}
		amq.closeChannel();
		amq.disconnect();
	}

	@Test
	void brokerClosingTheConnectionStopsTheQueueAndRecoveryRestartsIt() throws Exception {
		queue = connectedQueue();
		queue.startMessageQueue();
		String connections = ctl("list_connections", "pid", "client_properties");
		String pid = null;
		// The connection is found by its client name. The pid is the first tab-separated column of
		// its line.
		for (String line : connections.split("\n")) {
			if (line.contains("client-" + dealer)) pid = line.split("\t")[0].trim();
		}
		assertNotNull(pid, connections);
		ctl("close_connection", pid, "test closes it");
		// After the broker closes the connection, the queue must report stopped within 5 s, then
		// restart and reconnect within 30 s.
		for (int i = 0; i < 50 && queue.isQueueStartet(); i++) Thread.sleep(100);
		assertFalse(queue.isQueueStartet());
		for (int i = 0; i < 300 && !queue.isQueueStartet(); i++) Thread.sleep(100);
		assertTrue(queue.isQueueStartet());
		assertTrue(queue.isConnected());
		queue.removeServerExchangeAmq();
	}
}
