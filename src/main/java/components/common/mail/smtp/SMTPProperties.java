/*
 * Holds the SMTP settings that SMTPMailer turns into JavaMail properties, with defaults for the
 * ports, timeouts and sender fields. It is an XML root element, it is read from JSON with unknown
 * properties ignored, and it extends OAuthClient, whose instance SMTPMailer passes to the O365
 * token client. Every accessor is synchronized on the instance, so each single get or set is
 * atomic, but reading several fields is not done as one step.
 */
package components.common.mail.smtp;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.branding.Branding;
import components.common.mail.oauth.OAuthClient;
import components.common.objectchanges.ObjectPropertyChange;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class SMTPProperties extends OAuthClient {
	@ObjectPropertyChange
	private String smtpServer;
	/**
	 * The port SMTPMailer writes into mail.smtp.port or mail.smtps.port, depending on the
	 * transport.
	 */
	@ObjectPropertyChange
	private int smtpPort = 25;
	@ObjectPropertyChange
	private int smtpSMTPPort = 25;
	@ObjectPropertyChange
	private int smtpSSLPort = 465;
	@ObjectPropertyChange
	private int smtpTLSPort = 587;
	/**
	 * A null or empty user turns authentication off in SMTPMailer and makes send connect without
	 * credentials.
	 */
	@ObjectPropertyChange
	private String smtpUser;
	/**
	 * Sent as the password for every transport except O365, which sends an access token instead.
	 */
	@ObjectPropertyChange
	private String smtpPasswd;
	/**
	 * Stored as the integer code of an SMTPTransports constant, 1 for SMTP by default, and
	 * resolved by SMTPTransports.get.
	 */
	@ObjectPropertyChange
	private int smtpTransport = SMTPTransports.SMTP.getValue();
	@ObjectPropertyChange
	private int smtpTimeout = 25000;
	/**
	 * In milliseconds; used as the JavaMail connection timeout for both smtp and smtps.
	 */
	@ObjectPropertyChange
	private int smtpConnectionTimeout = 5000;
	/**
	 * The default is built from the branding short name; SMTPMailer copies this value into
	 * mail.from.
	 */
	@ObjectPropertyChange
	private String senderAddress = Branding.agentShortName + "@noreply.de";
	@ObjectPropertyChange
	private String senderName = Branding.agentShortName;
	private String domainName;
	private boolean authenticate;
	/**
	 * When true, SMTPMailer turns on session debugging and auth debug output, and appends the
	 * output to a file.
	 */
	private boolean debug = false;
	/**
	 * Empty means SMTPMailer writes debug output to log/smtpdebug.log.
	 */
	private String debugFile = "";
	/**
	 * Sets ssl.trust to "*" for the SSL, TLS and TLS_SSL transports; the O365 setup does not read
	 * it.
	 */
	private boolean trustAnyCert = false;

	public synchronized boolean isTrustAnyCert() {
		return trustAnyCert;
	}

	public synchronized void setTrustAnyCert(boolean trustAnyCert) {
		this.trustAnyCert = trustAnyCert;
	}

	public synchronized String getDebugFile() {
		return debugFile;
	}

	public synchronized void setDebugFile(String debugFile) {
		this.debugFile = debugFile;
	}

	public synchronized String getSmtpServer() {
		return smtpServer;
	}

	public synchronized void setSmtpServer(String smtpServer) {
		this.smtpServer = smtpServer;
	}

	public synchronized int getSmtpPort() {
		return smtpPort;
	}

	public synchronized void setSmtpPort(int smtpPort) {
		this.smtpPort = smtpPort;
	}

	public synchronized String getSmtpUser() {
		return smtpUser;
	}

	public synchronized void setSmtpUser(String smtpUser) {
		this.smtpUser = smtpUser;
	}

	public synchronized String getSmtpPasswd() {
		return smtpPasswd;
	}

	public synchronized void setSmtpPasswd(String smtpPasswd) {
		this.smtpPasswd = smtpPasswd;
	}

	public synchronized String getDomainName() {
		return domainName;
	}

	public synchronized void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	public synchronized boolean isAuthenticate() {
		return authenticate;
	}

	public synchronized void setAuthenticate(boolean authenticate) {
		this.authenticate = authenticate;
	}

	public synchronized int getSmtpSSLPort() {
		return smtpSSLPort;
	}

	public synchronized void setSmtpSSLPort(int smtpSSLPort) {
		this.smtpSSLPort = smtpSSLPort;
	}

	public synchronized int getSmtpTimeout() {
		return smtpTimeout;
	}

	public synchronized void setSmtpTimeout(int smtpTimeout) {
		this.smtpTimeout = smtpTimeout;
	}

	public synchronized int getSmtpTLSPort() {
		return smtpTLSPort;
	}

	public synchronized void setSmtpTLSPort(int smtpTLSPort) {
		this.smtpTLSPort = smtpTLSPort;
	}

	public synchronized int getSmtpTransport() {
		return smtpTransport;
	}

	public synchronized void setSmtpTransport(int smtpTransport) {
		this.smtpTransport = smtpTransport;
	}

	public synchronized String getSenderAddress() {
		return senderAddress;
	}

	public synchronized void setSenderAddress(String senderAddress) {
		this.senderAddress = senderAddress;
	}

	public synchronized String getSenderName() {
		return senderName;
	}

	public synchronized void setSenderName(String senderName) {
		this.senderName = senderName;
	}

	public synchronized int getSmtpSMTPPort() {
		return smtpSMTPPort;
	}

	public synchronized boolean isDebug() {
		return debug;
	}

	public synchronized void setDebug(boolean debug) {
		this.debug = debug;
	}

	public synchronized int getSmtpConnectionTimeout() {
		return smtpConnectionTimeout;
	}

	public synchronized void setSmtpConnectionTimeout(int smtpConnectionTimeout) {
		this.smtpConnectionTimeout = smtpConnectionTimeout;
	}
}
