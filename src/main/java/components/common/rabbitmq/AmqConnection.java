package components.common.rabbitmq;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.Recoverable;
import com.rabbitmq.client.RecoveryDelayHandler;
import com.rabbitmq.client.RecoveryListener;
import com.rabbitmq.client.ShutdownListener;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Basic AMQP connection/channel object
 */
public class AmqConnection {
	/**
	 * Connection, factory, channel count and listeners are static, so every instance shares one
	 * broker connection; only the channel field belongs to each instance.
	 */
	protected static Connection connection = null;
	
	/**
	 * Counts channels opened through createChannel across all instances; disconnect closes the
	 * shared connection only when this is zero or below.
	 */
	protected static int channelCount = 0;
	protected Channel channel = null;
	protected static ConnectionFactory factory = null;
	protected AmqConfig config = null;
	protected X509Certificate[] trusted;
	protected String dealerNo;
	protected String clientId;
	protected String clientType;
	protected String version;
	protected Map<String, Object> clientProperties = null;
	protected static RecoveryListener recoveryListener = null;
	protected static ShutdownListener shutdownListener = null;
	

	// Set recovery listener
	public void setRecoveryListener(RecoveryListener listener) {
		// Listeners are attached when connect or createChannel runs, so setting one afterwards
		// does not reach a connection or channel that already exists.
		AmqConnection.recoveryListener = listener;
	}

	// Set shutdown listener
	public void setShutdownListener(ShutdownListener listener) {
		AmqConnection.shutdownListener = listener;
	}
	
	/**
	 * Connect to broker
	 * 
	 * @param config
	 *            AmqConfig configuration class
	 * @return true, if connected
	 * @throws Exception
	 *             any general exception
	 */
	public boolean connect(AmqConfig config, String clientId, String clientType, String dealerNo, String version) throws Exception {
		// Remember config
		if (config != null) {
			this.config = config;
		}

		// The factory is built only on the first call, so config must be non-null then. Later
		// calls keep its credentials, host, port and client properties, and only open a new
		// connection.
		if (factory == null) {
			// Create connection factory
			factory = new ConnectionFactory();
			factory.setUsername(config.getUserName());
			factory.setPassword(config.getPassword());
			factory.setVirtualHost(config.getVirtualHost());
			factory.setHost(config.getHostName());

			// Enable recovery (also for consumers)
			factory.setTopologyRecoveryEnabled(true);
			// Automatic recovery reopens the connection and its channels; topology recovery then
			// re-declares exchanges, queues, bindings and consumers.
			factory.setAutomaticRecoveryEnabled(true);
			factory.setRecoveryDelayHandler(new recoveryDelayHandler());

			if (!config.isUseSSL()) {
				// Non-SSL connection
				factory.setPort(config.getPortNumber());

			} else {
				// The trust managers check against the current trusted certificates on every
				// handshake, so setTrusted also affects later reconnects without a new context.
				SSLContext sc = SSLContext.getInstance("SSL");
				sc.init(null, this.getTrustmanager(), new SecureRandom());

				// SSL
				factory.setPort(config.getPortNumberSSL());
				factory.useSslProtocol(sc);
			}

			// Client properties (for RabbitMQ Admin)
			Map<String, Object> clientProperties = factory.getClientProperties();
			// These show up as client properties in the broker's management view; they come from
			// the first connect call only.
			clientProperties.put("clientId", clientId);
			clientProperties.put("clientType", clientType);
			clientProperties.put("dealerNo", dealerNo);
			clientProperties.put("information", "SimpleClicks " + clientType);
			clientProperties.put("product", "SimpleClicks");
			clientProperties.put("copyright", "Copyright (c) 2014-2023 Example Vendor");
			clientProperties.put("version", version);
			factory.setClientProperties(clientProperties);
		}
		
		this.dealerNo = dealerNo;
		this.clientId = clientId;
		this.clientType = clientType;
		this.version = version;
		
		
		// Create connection
		try {
			// For clientType "Agent", version "1.2", dealerNo "100" and clientId "7", the name
			// ends in "Agent Version: 1.2 - 100_7".
			AmqConnection.connection = factory.newConnection("SimpleClicks " + clientType + " Version: " + version + " - " + dealerNo + "_" + clientId);
		} catch (Exception ex) {
			// try to connect with fallback port
			if (!config.isUseSSL()) {
				throw ex;
			}
			// Only SSL connections retry, once, on the fallback port. The factory keeps that port,
			// so later connects start with it.
			factory.setPort(config.getPortNumberSSLFallback());
			AmqConnection.connection = factory.newConnection("SimpleClicks " + clientType + " Version: " + version + " - " + dealerNo + "_" + clientId);
		}

		AmqConnection.connection.setId("Sync");

		// Add shutdown listener
		if (AmqConnection.shutdownListener != null) {
			// Registering here covers only this connection object; recovery reuses it, but a new
			// connect call attaches the listeners again.
			AmqConnection.connection.addShutdownListener(AmqConnection.shutdownListener);
		}

		// Add recovery listener
		if (AmqConnection.recoveryListener != null) {
			((Recoverable) AmqConnection.connection).addRecoveryListener(AmqConnection.recoveryListener);

		}

		return true;
	}
	
	// Delay between recovery attempts grows with the number of failed attempts
	private class recoveryDelayHandler implements RecoveryDelayHandler {
		@Override
		public long getDelay(int attempts) {
			// Attempts 1–10 wait 10 s, 11–20 wait 20 s, and so on, up to 60 s from attempt 51
			// onward.
			if (attempts > 50) {
				return 60000;
			}
			if (attempts > 40) {
				return 50000;
			}
			if (attempts > 30) {
				return 40000;
			}
			if (attempts > 20) {
				return 30000;
			}
			if (attempts > 10) {
				return 20000;
			}
			return 10000;
		}
    }
	
	
	public X509Certificate[] getTrusted() {
		return trusted;
	}

	public synchronized void setTrusted(X509Certificate[] trusted) {
		this.trusted = trusted;
	}

	// Trust manager backed by the trusted certificates, or the system defaults if none are set
	private X509TrustManager createTrustDelegate() throws CertificateException {
		try {
			KeyStore keyStore = null;
			X509Certificate[] certificates = getTrusted();
			// With no trusted certificates keyStore stays null, and init(null) makes the factory
			// use the JVM default trust store.
			if (certificates != null && certificates.length > 0) {
				keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
				// load(null, null) creates an empty in-memory store; entries cannot be added
				// before a store is loaded.
				keyStore.load(null, null);
				for (int i = 0; i < certificates.length; i++) {
					// The aliases "trusted-0", "trusted-1", … only need to be unique within this
					// temporary store.
					keyStore.setCertificateEntry("trusted-" + i, certificates[i]);
				}
			}
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init(keyStore);
			for (TrustManager trustManager : factory.getTrustManagers()) {
				if (trustManager instanceof X509TrustManager) {
					return (X509TrustManager) trustManager;
				}
			}
		} catch (GeneralSecurityException | IOException e) {
			throw new CertificateException(e);
		}
		// Reached only when the factory returns no X509TrustManager.
		throw new CertificateException("No X509TrustManager available");
	}

	private TrustManager[] getTrustmanager() {

		// Each check builds a new delegate from the current trusted array rather than caching one.
		return new TrustManager[] { new X509TrustManager() {
			
			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return AmqConnection.this.getTrusted();
			}

			@Override
			public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) throws CertificateException {
				createTrustDelegate().checkClientTrusted(chain, authType);
			}

			@Override
			public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) throws CertificateException {
				createTrustDelegate().checkServerTrusted(chain, authType);
			}
      } };

    }

	/**
	 * Disconnect from broker
	 * 
	 * @throws Exception
	 *             any general exception
	 */
	public void disconnect() throws Exception {
		// The shared connection stays open while any instance still counts an open channel. The
		// count is reset so that a value below zero does not carry over to the next connection.
		if ((connection != null) && (channelCount <= 0)) {
			if (connection.isOpen()) {
				connection.close();
			}
			channelCount = 0;
			connection = null;
		}
	}

	/**
	 * Check if connected
	 * 
	 * @return true, if connected
	 */
	public boolean isConnected() {
		if (connection != null) {
			return connection.isOpen();
		}
		return false;
	}

	/**
	 * Check if channel open
	 * 
	 * @return true, if channel open
	 */
	public boolean isChannelOpen() {
		if (channel != null) {
			return channel.isOpen();
		}
		return false;
	}

	/**
	 * Cancel a consumer on the channel
	 * 
	 * @param id
	 *            consumerTag
	 * @throws IOException
	 *             any general exception
	 */
	public void channelCancel(String id) throws IOException {
		if ((channel != null) && (channel.isOpen())) {
			channel.basicCancel(id);
		}
	}

	/**
	 * Create a new channel
	 * 
	 * @return the new channel
	 * @throws Exception
	 */
	protected Channel createChannel() throws Exception {
		// Requires a successful connect first, because connection is static and null before that.
		// The client returns null when no channel number is free.
		channel = connection.createChannel();
		if (channel != null) {
			// Set QoS
			channel.basicQos(1);
			channelCount += 1;

			// Add recovery listener
			if (AmqConnection.recoveryListener != null) {
				((Recoverable) channel).addRecoveryListener(AmqConnection.recoveryListener);
			}
		}
		return channel;
	}

	/**
	 * Get current channel
	 * 
	 * @return the current channel
	 */
	public Channel getChannel() {
		return this.channel;
	}

	/**
	 * Get connection
	 * 
	 * @return the current connection
	 */
	public Connection getConnection() {
		return AmqConnection.connection;
	}

	/**
	 * Open channel
	 * 
	 * @throws Exception
	 */
	public void openChannel() throws Exception {
		// Create channel
		channel = createChannel();
	}

	/**
	 * Close channel
	 * 
	 * @throws Exception
	 */
	public void closeChannel() throws Exception {
		// Close channel
		if (channel != null) {
			if (channel.isOpen()) {
				channel.close();
			}
			// Decremented even if the broker already closed the channel, so the count matches the
			// earlier increment in createChannel.
			channelCount -= 1;
		}
		channel = null;
	}

	/**
	 * Create a durable exchange
	 * 
	 * @param exchange
	 *            Name of exchange
	 * @param expireDays
	 *            Expire time in days
	 * @throws Exception
	 *             any general exception
	 */
	public AMQP.Exchange.DeclareOk createExchange(String exchange, int expireDays) throws Exception {
		// Parameter
		Map<String, Object> args = new HashMap<String, Object>();
		// x-expires is in milliseconds: 86,400,000 per day, so 7 days gives 604,800,000. The long
		// cast keeps the product from overflowing int, which would already happen at 25 days.
		args.put("x-expires", (long) 24 * 60 * 60 * 1000 * expireDays);

		// Create exchange
		return channel.exchangeDeclare(exchange, BuiltinExchangeType.DIRECT, true, false, args);
	}

	/**
	 * Create an exchange
	 * 
	 * @param exchange
	 *            Name of exchange
	 * @param durable
	 *            if true the exchange will survive broker restarts, except if it has autoDelete enabled
	 * @param autoDelete
	 *            if true the exchange will be deleted when there are no more queues bound to it (with at least one bind across all its lifetime)
	 * @param expireDays
	 *            Expire time in days
	 * @throws Exception
	 *             any general exception
	 */
	public AMQP.Exchange.DeclareOk createExchange(String exchange, boolean durable, boolean autoDelete, int expireDays) throws Exception {
		// Parameter
		Map<String, Object> args = new HashMap<String, Object>();
		// Same millisecond conversion as the durable overload.
		args.put("x-expires", (long) 24 * 60 * 60 * 1000 * expireDays);

		// Create exchange
		return channel.exchangeDeclare(exchange, BuiltinExchangeType.DIRECT, durable, autoDelete, args);
	}

	/**
	 * Check if an exchange exists
	 * 
	 * @param exchange
	 *            Name of exchange
	 * @throws Exception
	 *             any general exception
	 */
	public AMQP.Exchange.DeclareOk exchangeExists(String exchange) throws Exception {
		// Check exchange
		return channel.exchangeDeclarePassive(exchange);
	}

	/**
	 * Delete an exchange
	 * 
	 * @param exchange
	 *            Name of exchange
	 * @throws Exception
	 *             any general exception
	 */
	public void deleteExchange(String exchange) throws Exception {
		// Delete exchange
		channel.exchangeDelete(exchange);
	}

	/**
	 * Create a durable queue
	 * 
	 * @param queue
	 *            Name of queue
	 * @param expireDays
	 *            Expire time in days
	 * @throws Exception
	 *             any general exception
	 */
	public AMQP.Queue.DeclareOk createQueue(String queue, int expireDays) throws Exception {
		// Parameter
		Map<String, Object> args = new HashMap<String, Object>();
		// The broker requires a positive x-expires, so expireDays must be at least 1. The queue is
		// durable, non-exclusive and not auto-deleted.
		args.put("x-expires", (long) 24 * 60 * 60 * 1000 * expireDays);

		// Create queue
		return channel.queueDeclare(queue, true, false, false, args);
	}

	/**
	 * Create a queue
	 * 
	 * @param queue
	 *            Name of queue
	 * @param durable
	 *            if true we are declaring a durable queue (the queue will survive a server restart)
	 * @param autoDelete
	 *            true: auto-delete queue
	 * @param expireDays
	 *            Expire time in days
	 * @throws Exception
	 *             any general exception
	 */
	public AMQP.Queue.DeclareOk createQueue(String queue, boolean durable, boolean autoDelete, int expireDays) throws Exception {
		// Parameter
		Map<String, Object> args = new HashMap<String, Object>();
		// Never exclusive, whatever durable and autoDelete are.
		args.put("x-expires", (long) 24 * 60 * 60 * 1000 * expireDays);

		// Create queue
		return channel.queueDeclare(queue, durable, false, autoDelete, args);
	}

	/**
	 * Delete a queue
	 * 
	 * @param queue
	 *            Name of queue
	 * @throws Exception
	 *             any general exception
	 */
	public void deleteQueue(String queue) throws Exception {
		// Delete queue
		channel.queueDelete(queue);
	}

	/**
	 * Check the existence of an queue
	 * 
	 * @param queue
	 *            Name of queue
	 * @return DeclareOk-object
	 * @throws Exception
	 *             any general exception
	 */
	public AMQP.Queue.DeclareOk queueExists(String queue) throws Exception {
		// If the queue does not exist, the broker answers with an error that also closes this
		// channel.
		return channel.queueDeclarePassive(queue);
	}

	/**
	 * Remove a binding
	 * 
	 * @param exchange
	 *            Name of exchange
	 * @param routingKey
	 *            Name of routing-key
	 * @param queue
	 *            Name of queue
	 * @throws Exception
	 */
	public void removeBinding(String exchange, String routingKey, String queue) throws Exception {
		// The client's argument order is queue, exchange, key, which differs from this method's
		// parameter order.
		channel.queueUnbind(queue, exchange, routingKey);
	}

	/**
	 * Create a binding
	 * 
	 * @param exchange
	 *            Name of exchange
	 * @param routingKey
	 *            Name of routing-key
	 * @param queue
	 *            Name of queue
	 * @throws Exception
	 */
	public void createBinding(String exchange, String routingKey, String queue) throws Exception {
		// Same argument reordering as removeBinding.
		channel.queueBind(queue, exchange, routingKey);
	}

	public synchronized AmqConfig getConfig() {
		return config;
	}
}
