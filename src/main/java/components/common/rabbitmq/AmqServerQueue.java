/*
 * Keeps an in-memory outbound queue of widget data and RPC operations and publishes it to
 * RabbitMQ, and declares the per-server exchange and the per-agent widget, ticket and RPC queues
 * bound to it. Callers enqueue through sendWidgetMessage or sendRPCOperation, which wake the
 * handler. startMessageQueue launches a timer thread that, once a minute, starts a handler if none
 * is running and wakes it. The handler drains the queue while the connection and channel are open,
 * puts back messages whose publish fails and writes what remains to a file that the constructor
 * reloads. The listener stops the queue on any shutdown and restarts it when the connection
 * recovers.
 */
package components.common.rabbitmq;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.Recoverable;
import com.rabbitmq.client.RecoveryListener;
import com.rabbitmq.client.ShutdownListener;
import com.rabbitmq.client.ShutdownSignalException;

import components.base.branding.Branding;
import components.base.error.ErrorHandler;
import components.base.mapper.XMLMapper;
import components.base.utils.FileUtils;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;

public class AmqServerQueue extends AmqConnection {
	
	/**
	 * File the pending queue is written to after each handler pass and read back from at
	 * construction.
	 */
	private String messageQueueStore = "config/messageQueue.obj";
	protected Queue<Object> messageQueue = new ConcurrentLinkedQueue<Object>();
	/**
	 * Passed as the expiry argument to every exchange and queue this class creates.
	 */
	private int expire = 90;
	
	protected boolean exchangeInitialized = false;
	private String serverId = null;
	private String dealerNo = null;
	private Logger logger = null;
	private boolean queueStartet = false;
	/**
	 * Monitor shared by the senders, the timer thread and the handler: the handler waits on it
	 * when it has nothing it can deliver, and the others notify it.
	 */
	private Object queueNotify = new Object();
	private Thread queueThread = null;
	private Thread messageHandlerThread = null;
	/**
	 * True while handleMessageQueue runs; the timer thread reads it so that it does not start a
	 * second handler.
	 */
	private boolean inHandler = false;
	
	/**
	 * One listener object receives both shutdown and recovery events, and messages saved by an
	 * earlier run are restored before any new ones are sent.
	 */
	public AmqServerQueue(String dealerNo, String serverId, Logger logger) {
		this.dealerNo = dealerNo;
		this.serverId = serverId;
		this.logger = logger;

		amqRecoveryListener listener = new amqRecoveryListener();
		setRecoveryListener(listener);
		setShutdownListener(listener);

		loadMessageQueue();
	}

	public void setupServerExchangeAmq() throws Exception {
		// The exchange name is dealerNo_serverId: dealer "D1" and server "S1" give "D1_S1", and
		// the agent queues below are bound to that name.
		createExchange(dealerNo + "_" + serverId, expire); 
	}

	public void removeServerExchangeAmq() throws Exception {
		deleteExchange(dealerNo + "_" + serverId);
	}

	/**
	 * Declares queue dealerNo_agentId_widget and binds it to the server exchange with the queue
	 * name as routing key, e.g. "D1_A7_widget" on "D1_S1". A 406 PRECONDITION_FAILED about
	 * x-expires means a queue of that name already exists with other arguments. Because that error
	 * closes the channel, a new channel is opened before the old queue is removed and declared
	 * again. Any other failure is rethrown.
	 */
	public void setupAgentWidgetAmq(String agentId) throws Exception {
		boolean ignoreEx = false;
		try {
			createQueue(dealerNo + "_" + agentId + "_widget", expire);
		} catch (Exception ex) {
			if (ex.getCause() != null && ShutdownSignalException.class.isAssignableFrom(ex.getCause().getClass())) {
				ShutdownSignalException cause = (ShutdownSignalException) ex.getCause();
				if (cause.getReason() != null && ((com.rabbitmq.client.AMQP.Channel.Close) cause.getReason()).getReplyCode() == 406
						&& cause.getMessage().contains("PRECONDITION_FAILED - inequivalent arg 'x-expires'")) {
					openChannel();
					removeAgentWidgetAmq(agentId);
					createQueue(dealerNo + "_" + agentId + "_widget", expire);
					ignoreEx = true;
				}
			}
			if (!ignoreEx) {
				throw ex;
			}
		}
		createBinding(dealerNo + "_" + serverId, dealerNo + "_" + agentId + "_widget", dealerNo + "_" + agentId + "_widget"); 
	}
	
	/**
	 * Same flow as setupAgentWidgetAmq, for the dealerNo_agentId_ticket queue.
	 */
	public void setupAgentTicketAmq(String agentId) throws Exception {
		boolean ignoreEx = false;
		try {
			createQueue(dealerNo + "_" + agentId + "_ticket", expire);
		} catch (Exception ex) {
			if (ex.getCause() != null && ShutdownSignalException.class.isAssignableFrom(ex.getCause().getClass())) {
				ShutdownSignalException cause = (ShutdownSignalException) ex.getCause();
				if (cause.getReason() != null && ((com.rabbitmq.client.AMQP.Channel.Close) cause.getReason()).getReplyCode() == 406
						&& cause.getMessage().contains("PRECONDITION_FAILED - inequivalent arg 'x-expires'")) {
					openChannel();
					removeAgentTicketAmq(agentId);
					createQueue(dealerNo + "_" + agentId + "_ticket", expire);
					ignoreEx = true;
				}
			}
			if (!ignoreEx) {
				throw ex;
			}
		}
		createBinding(dealerNo + "_" + serverId, dealerNo + "_" + agentId + "_ticket", dealerNo + "_" + agentId + "_ticket"); 
	}

	/**
	 * Same flow as setupAgentWidgetAmq, for the dealerNo_agentId_rpc queue that RPC operations are
	 * published to.
	 */
	public void setupAgentRPCAmq(String agentId) throws Exception {
		boolean ignoreEx = false;
		try {
			createQueue(dealerNo + "_" + agentId + "_rpc", expire);
		} catch (Exception ex) {
			if (ex.getCause() != null && ShutdownSignalException.class.isAssignableFrom(ex.getCause().getClass())) {
				ShutdownSignalException cause = (ShutdownSignalException) ex.getCause();
				if (cause.getReason() != null && ((com.rabbitmq.client.AMQP.Channel.Close) cause.getReason()).getReplyCode() == 406
						&& cause.getMessage().contains("PRECONDITION_FAILED - inequivalent arg 'x-expires'")) {
					openChannel();
					removeAgentRPCAmq(agentId);
					createQueue(dealerNo + "_" + agentId + "_rpc", expire);
					ignoreEx = true;
				}
			}
			if (!ignoreEx) {
				throw ex;
			}
		}
		createBinding(dealerNo + "_" + serverId, dealerNo + "_" + agentId + "_rpc", dealerNo + "_" + agentId + "_rpc"); 
	}

	/**
	 * Unbinds before deleting; setupAgentWidgetAmq also calls it to replace a queue whose
	 * arguments differ.
	 */
	public void removeAgentWidgetAmq(String agentId) throws Exception {
		removeBinding(dealerNo + "_" + serverId, dealerNo + "_" + agentId + "_widget", dealerNo + "_" + agentId + "_widget"); 
		deleteQueue(dealerNo + "_" + agentId + "_widget");
	}

	public void removeAgentTicketAmq(String agentId) throws Exception {
		removeBinding(dealerNo + "_" + serverId, dealerNo + "_" + agentId + "_ticket", dealerNo + "_" + agentId + "_ticket"); 
		deleteQueue(dealerNo + "_" + agentId + "_ticket");
	}
	
	public void removeAgentRPCAmq(String agentId) throws Exception {
		removeBinding(dealerNo + "_" + serverId, dealerNo + "_" + agentId + "_rpc", dealerNo + "_" + agentId + "_rpc"); 
		deleteQueue(dealerNo + "_" + agentId + "_rpc"); 
	}

	@Override
	public boolean isChannelOpen() {
		if (channel != null) {
			return channel.isOpen();
		}

		return false;
	}

	/**
	 * Timer loop: each minute, if no handler is running, it starts a fresh non-daemon handler
	 * thread. It then notifies queueNotify, so a waiting handler rechecks the queue even when no
	 * new message arrived, for example after the connection came back. The loop ends once
	 * queueStartet is false.
	 */
	private class messageHandler extends Thread {
		public void run() {
			Thread.currentThread().setName("AMQ Message Queue Timer");
			while (queueStartet) {
				if (!inHandler) {
					messageHandlerThread = new Thread(new Runnable() {
						public void run() {
							try {
								Thread.currentThread().setName("AMQ MessageHandler");
								handleMessageQueue();
							} catch (InterruptedException ex) {
							}
						}
					});
					messageHandlerThread.setDaemon(false);
					messageHandlerThread.start();
				}
				synchronized (queueNotify) {
					queueNotify.notifyAll();
				}
				try {
					// An interrupt from stopMessageQueue only cuts the sleep short; the loop
					// condition then ends the thread.
					Thread.sleep(1 * 60 * 1000);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * Does nothing if the queue is already started; the flag is set before start so the timer loop
	 * sees true on its first check.
	 */
	public void startMessageQueue() {
		if (!isQueueStartet()) {
			queueThread = new messageHandler();
			queueThread.setDaemon(false);
			setQueueStartet(true);
			queueThread.start();
			logger.info("WidgetData OutQueue handling started");
		}
	}

	/**
	 * Clears the flag first, then interrupts both threads. The interrupt breaks the handler out of
	 * queueNotify.wait, its InterruptedException ends the run, and the finally block resets
	 * inHandler.
	 */
	public void stopMessageQueue() {
		if (isQueueStartet()) {
			setQueueStartet(false);
			if (queueThread != null) {
				queueThread.interrupt();
			}
			queueThread = null;
			if (messageHandlerThread != null) {
				messageHandlerThread.interrupt();
			}
			messageHandlerThread = null;
			logger.info("WidgetData OutQueue handling stopped");
		}
	}

	/**
	 * Loops while queueStartet holds. allreadyTried counts publishes in this pass that failed with
	 * IOException; each such message goes back to the tail, so the pass ends once every remaining
	 * message has failed once. Example: with three queued and one failing, after three polls the
	 * size is 1 and allreadyTried is 1, and 1 - 1 = 0 ends the pass. A connection that is down
	 * also ends the pass.
	 */
	public void handleMessageQueue() throws InterruptedException {
		try {
			inHandler = true;
			while (queueStartet) {
				int allreadyTried = 0;
				if (messageQueue.size() == 0) {
					synchronized (queueNotify) {
						// Woken by a send or by the timer thread's notify once a minute.
						queueNotify.wait();
					}
				}
				if (messageQueue.size() > 0) {
					while (messageQueue.size() - allreadyTried > 0) {
						if (isConnected() && isChannelOpen()) {
							Object message = messageQueue.poll();
							// The simple class name goes into the message type property, which
							// AmqXmlConsumer compares with its own type argument.
							if (AmqWidgetData.class.isAssignableFrom(message.getClass())) {
								AmqWidgetData widgetData = (AmqWidgetData) message;
			
								Map<String, Object> headers = new HashMap<String, Object>();
								headers.put("agentId", widgetData.agentId);
								headers.put("deviceId", widgetData.deviceId);
								headers.put("deviceSerial", widgetData.deviceSerial);
			
								try {
									// Exchange dealerNo_serverId with routing key
									// dealerNo_agentId_widget, matching the binding made in
									// setupAgentWidgetAmq. Delivery mode 2 marks the message
									// persistent, and an expiration of "86400000" ms is 24 hours.
									channel.basicPublish(widgetData.dealerNo + "_" + widgetData.serverId, widgetData.dealerNo + "_" + widgetData.agentId + "_widget",
											new AMQP.BasicProperties.Builder().contentType("text/xml").deliveryMode(2).priority(1).headers(headers)
													.type(widgetData.getClass().getSimpleName()).appId(Branding.agentName).expiration("86400000").build(),
											XMLMapper.toXML(widgetData).getBytes());
								} catch (IOException e) {
									messageQueue.add(message);
									allreadyTried++;
								} catch (XMLStreamException e) {
									ErrorHandler.handleException(e);
								}
							} else if (AmqRPCOperation.class.isAssignableFrom(message.getClass())) {
								AmqRPCOperation rpcOperation = (AmqRPCOperation) message;
			
								Map<String, Object> headers = new HashMap<String, Object>();
								headers.put("agentId", rpcOperation.agentId);
								headers.put("deviceId", rpcOperation.deviceId);
								headers.put("deviceSerial", rpcOperation.deviceSerial);
			
								try {
									// Same routing as widget data, but to the _rpc queue and with
									// no expiration.
									channel.basicPublish(rpcOperation.dealerNo + "_" + rpcOperation.serverId, rpcOperation.dealerNo + "_" + rpcOperation.agentId + "_rpc",
											new AMQP.BasicProperties.Builder().contentType("text/xml").deliveryMode(2).priority(1).headers(headers)
													.type(rpcOperation.getClass().getSimpleName()).appId(Branding.agentName).build(),
											XMLMapper.toXML(rpcOperation).getBytes());
								} catch (IOException e) {
									messageQueue.add(message);
									allreadyTried++;
								} catch (XMLStreamException e) {
									ErrorHandler.handleException(e);
								}
							}
						} else {
							logger.warning("RabbitMq connection down. Cannot deliver any messages");
							break;
						}
					}
					// The size is taken before saving so the check below can tell whether a
					// message was added in the meantime; if one was, the handler loops again
					// instead of waiting.
					int saved = messageQueue.size();
					saveMessageQueue();
					// With the connection down, waits for a send or the timer's notify instead of
					// polling repeatedly.
					if (!(isConnected() && isChannelOpen())) {
						synchronized (queueNotify) {
							if (messageQueue.size() == saved) queueNotify.wait();
						}
					}
				}
			}
		} finally {
			inHandler = false;
		}
	}
	
	/**
	 * Overwrites the store with the current queue, one writeObject per element in iteration order;
	 * every element must be Serializable. Errors go to ErrorHandler.
	 */
	public void saveMessageQueue() {
		try {
			FileOutputStream fo = new FileOutputStream(messageQueueStore);
			ObjectOutputStream out = new ObjectOutputStream(fo);
			for (Object obj : messageQueue) {
				out.writeObject(obj);
			}
			out.close();
			fo.close();
		} catch (Exception e) {
			ErrorHandler.handleException(e);
		}
	}

	/**
	 * Reads objects until readObject throws EOFException, which leaves obj null and ends the loop.
	 * A store written from an empty queue holds only the stream header and yields an empty queue,
	 * and a missing file also leaves the queue empty.
	 */
	public void loadMessageQueue() {
		messageQueue.clear();
		try {
			if (FileUtils.exists(messageQueueStore)) {
				FileInputStream fi = new FileInputStream(messageQueueStore);
				ObjectInputStream in = new ObjectInputStream(fi);
				Object obj = null;
				try {
					obj = in.readObject();
				} catch (EOFException e) {
				}
				while (obj != null) {
					messageQueue.add(obj);
					obj = null;
					try {
						obj = in.readObject();
					} catch (EOFException e) {
					}
				}
				in.close();
				fi.close();
			}
		} catch (Exception e) {
			ErrorHandler.handleException(e);
		}
	}

	/**
	 * Enqueues and wakes the handler; delivery happens later on the handler thread, and only while
	 * the queue is started.
	 */
	public void sendWidgetMessage(AmqWidgetData widgetData) throws Exception {
		messageQueue.add(widgetData);
		synchronized (queueNotify) {
			queueNotify.notifyAll();
		}
	}

	/**
	 * Same as sendWidgetMessage, for RPC operations published to the agent's _rpc queue.
	 */
	public void sendRPCOperation(AmqRPCOperation rpcCommand) throws Exception {
		messageQueue.add(rpcCommand);
		synchronized (queueNotify) {
			queueNotify.notifyAll();
		}
	}

	public synchronized boolean isExchangeInitialized() {
		return exchangeInitialized;
	}

	public synchronized boolean isQueueStartet() {
		return queueStartet;
	}

	public synchronized void setQueueStartet(boolean queueStartet) {
		this.queueStartet = queueStartet;
	}

	/**
	 * Any shutdown stops the queue, including one the application started. Only a connection
	 * recovery restarts it; a channel recovery is only logged.
	 */
	private class amqRecoveryListener implements ShutdownListener, RecoveryListener {
		public void shutdownCompleted(ShutdownSignalException sig) {
			if (!sig.isInitiatedByApplication()) {
				if (sig.getReference() instanceof Channel) {
					int nb = ((Channel) sig.getReference()).getChannelNumber();
					logger.warning("A RabbitMQ consumer was shut down. " + "Channel #" + nb + ", ");
				} else {
					logger.warning("The connection to the RabbitMQ Widgetdata server got interrupted.");
				}
			}
			stopMessageQueue();
		}

		public void handleRecovery(Recoverable recoverable) {
			if (recoverable instanceof Connection) {
				logger.info("Connection to the RabbitMQ Widgetdata server was recovered.");
				startMessageQueue();
			}
			if (recoverable instanceof Channel) {
				int channelNumber = ((Channel) recoverable).getChannelNumber();
				logger.info("Connection to channel number " + channelNumber + " was recovered.");
			}
		}
		
		public void handleRecoveryStarted(Recoverable recoverable) {
			if (recoverable instanceof Connection) {
				logger.warning("Connection to the RabbitMQ Widgetdata server started to recover.");
			}
			if (recoverable instanceof Channel) {
				int channelNumber = ((Channel) recoverable).getChannelNumber();
				logger.warning("Connection to channel number " + channelNumber + " started to recover.");
			}
		}
	}
}
