/*
 * Holds the settings for connecting to a mail store: the host, a port for each protocol, the
 * folder, the credentials, a protocol code, timeouts and debug output, on top of what OAuthClient
 * carries. It binds through both JAXB and Jackson, and JSON properties it does not know are
 * skipped instead of failing. Each accessor is synchronized on the instance, so a value set on one
 * thread is visible to a getter on another. Reading several settings still takes separate calls,
 * and each call locks on its own, so a set of values read together can mix old and new ones.
 */
package components.common.mail.store;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.common.mail.oauth.OAuthClient;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class MailStoreProperties extends OAuthClient{
	/**
	 * 邮件服务器地址
	 */
	private String  mailStoreServer;
	/**
	 * 邮件服务器缺省端口(POP)
	 */
	private int mailStoreServerPort = 110;
	
	/**
	 * This is a separate field from mailStoreServerPort even though both default to 110, so
	 * setting one leaves the other unchanged.
	 */
	private int mailStorePOPPort = 110;

	/**
	 * 邮件服务器缺省端口(POP SSL)
	 */
	private int mailStorePOPSSLPort = 995;

	/**
	 * IMAP port 未加密
	 */
	private int mailStoreIMAPPort =143;

	/**
	 * IMAP IMAPS port
	 * ssl 加密
	 */
	private int mailStoreIMAPSSLPort =993;

	/**
	 * The folder name defaults to "inbox" unless a setter or bound data replaces it.
	 */
	private String mailStoreFolder = "inbox";

	/**
	 * 邮箱用户名,对应一个邮箱用户的帐号;
	 */

	private String mailStoreUser;

	/**
	 * 邮箱密码,对应一个邮箱用户的密码;
	 */
	private String mailStorePasswd;

	/**
	 * Mail Store 协议类型
	 **/
	private int mailStoreType = MailStoreTypes.POP3.getValue();
	/**
	 * Both timeouts are plain ints that nothing here checks, so zero or negative values are stored
	 * and returned unchanged.
	 */
	private int mailStoreTimeout = 120000;
	private int mailStoreConnectionTimeout = 5000;

	/**
	 * Debug output is off by default.
	 */
	private boolean mailStoreDebug = false;
	private String mailStoreDebugFile = "";

	public synchronized String getMailStoreServer() {
		return mailStoreServer;
	}

	public synchronized void setMailStoreServer(String mailStoreServer) {
		this.mailStoreServer = mailStoreServer;
	}

	public synchronized int getMailStoreServerPort() {
		return mailStoreServerPort;
	}

	public synchronized void setMailStoreServerPort(int mailStoreServerPort) {
		this.mailStoreServerPort = mailStoreServerPort;
	}

	public synchronized int getMailStorePOPPort() {
		return mailStorePOPPort;
	}

	public synchronized void setMailStorePOPPort(int mailStorePOPPort) {
		this.mailStorePOPPort = mailStorePOPPort;
	}

	public synchronized int getMailStorePOPSSLPort() {
		return mailStorePOPSSLPort;
	}

	public synchronized void setMailStorePOPSSLPort(int mailStorePOPSSLPort) {
		this.mailStorePOPSSLPort = mailStorePOPSSLPort;
	}

	public synchronized int getMailStoreIMAPPort() {
		return mailStoreIMAPPort;
	}

	public synchronized void setMailStoreIMAPPort(int mailStoreIMAPPort) {
		this.mailStoreIMAPPort = mailStoreIMAPPort;
	}

	public synchronized int getMailStoreIMAPSSLPort() {
		return mailStoreIMAPSSLPort;
	}

	public synchronized void setMailStoreIMAPSSLPort(int mailStoreIMAPSSLPort) {
		this.mailStoreIMAPSSLPort = mailStoreIMAPSSLPort;
	}

	public synchronized String getMailStoreFolder() {
		return mailStoreFolder;
	}

	public synchronized void setMailStoreFolder(String mailStoreFolder) {
		this.mailStoreFolder = mailStoreFolder;
	}

	public synchronized String getMailStoreUser() {
		return mailStoreUser;
	}

	public synchronized void setMailStoreUser(String mailStoreUser) {
		this.mailStoreUser = mailStoreUser;
	}

	public synchronized String getMailStorePasswd() {
		return mailStorePasswd;
	}

	public synchronized void setMailStorePasswd(String mailStorePasswd) {
		this.mailStorePasswd = mailStorePasswd;
	}

	public synchronized int getMailStoreType() {
		// Any stored code of zero or less, e.g. 0 or -3, is reported as POP3's code 1. A positive
		// code comes back as stored even if MailStoreTypes.get finds no constant for it, e.g. 42.
		// Because the setter stores the raw value, the field and this getter can differ.
		if(mailStoreType<=0){
			return MailStoreTypes.POP3.getValue();
		}
		return mailStoreType;
	}

	public synchronized void setMailStoreType(int mailStoreType) {
		this.mailStoreType = mailStoreType;
	}

	public synchronized int getMailStoreTimeout() {
		return mailStoreTimeout;
	}

	public synchronized void setMailStoreTimeout(int mailStoreTimeout) {
		this.mailStoreTimeout = mailStoreTimeout;
	}

	public synchronized int getMailStoreConnectionTimeout() {
		return mailStoreConnectionTimeout;
	}

	public synchronized void setMailStoreConnectionTimeout(
			int mailStoreConnectionTimeout) {
		this.mailStoreConnectionTimeout = mailStoreConnectionTimeout;
	}

	public synchronized boolean isMailStoreDebug() {
		return mailStoreDebug;
	}

	public synchronized void setMailStoreDebug(boolean mailStoreDebug) {
		this.mailStoreDebug = mailStoreDebug;
	}

	public synchronized String getMailStoreDebugFile() {
		return mailStoreDebugFile;
	}

	public synchronized void setMailStoreDebugFile(String mailStoreDebugFile) {
		this.mailStoreDebugFile = mailStoreDebugFile;
	}

}
