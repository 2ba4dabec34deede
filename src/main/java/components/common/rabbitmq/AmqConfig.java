/*
 * Holds the RabbitMQ connection settings, bound from XML by JAXB or from JSON by Jackson, which
 * skips unknown properties. Every accessor locks the instance, so a value set on one thread is
 * seen by a getter on another.
 */
package components.common.rabbitmq;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Where and how to reach the RabbitMQ broker.
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class AmqConfig {
	/**
	 * Has no default, so it stays null until it is set or bound.
	 */
	private String hostName;
	/**
	 * "/" is RabbitMQ's default virtual host.
	 */
	private String virtualHost = "/";
	private String userName;
	private String password;
	private boolean useSSL = false;
	/**
	 * 5672 is the standard AMQP port without TLS.
	 */
	private int portNumber = 5672;
	/**
	 * 5671 is the standard AMQP over TLS port.
	 */
	private int portNumberSSL = 5671;
	/**
	 * 443 is the HTTPS port, kept as a second TLS port.
	 */
	private int portNumberSSLFallback = 443;

	public synchronized String getHostName() {
		return hostName;
	}

	public synchronized void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public synchronized String getVirtualHost() {
		return virtualHost;
	}

	public synchronized void setVirtualHost(String virtualHost) {
		this.virtualHost = virtualHost;
	}

	public synchronized String getUserName() {
		return userName;
	}

	public synchronized void setUserName(String userName) {
		this.userName = userName;
	}

	public synchronized String getPassword() {
		return password;
	}

	public synchronized void setPassword(String password) {
		this.password = password;
	}

	public synchronized boolean isUseSSL() {
		return useSSL;
	}

	public synchronized void setUseSSL(boolean useSSL) {
		this.useSSL = useSSL;
	}

	public synchronized int getPortNumber() {
		return portNumber;
	}

	public synchronized void setPortNumber(int portNumber) {
		this.portNumber = portNumber;
	}

	public synchronized int getPortNumberSSL() {
		return portNumberSSL;
	}

	public synchronized void setPortNumberSSL(int portNumberSSL) {
		this.portNumberSSL = portNumberSSL;
	}

	public synchronized int getPortNumberSSLFallback() {
		return portNumberSSLFallback;
	}

	public synchronized void setPortNumberSSLFallback(int portNumberSSLFallback) {
		this.portNumberSSLFallback = portNumberSSLFallback;
	}
}
