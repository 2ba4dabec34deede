/*
 * Holds proxy connection settings and reports config version 1. Every field carries
 * ObjectPropertyChange and is read or written through accessors synchronized on the instance.
 */
package components.common.configuration;

import components.common.objectchanges.ObjectPropertyChange;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ProxyConfig extends ConfigBase {
	@Override
	protected int currentVersion() {
		return 1;
	}
	
	/**
	 * Null until set, since no default server is given.
	 */
	@ObjectPropertyChange
	protected String proxyServer;
	/**
	 * Defaults to 8080 unless set otherwise.
	 */
	@ObjectPropertyChange
	protected int proxyPort = 8080;
	@ObjectPropertyChange
	protected String proxyUser;
	@ObjectPropertyChange
	protected String proxyPassword;
	/**
	 * This flag and proxyUseDefault both start as false.
	 */
	@ObjectPropertyChange
	protected boolean proxyUseSSLTunnel = false;
	@ObjectPropertyChange
	protected boolean proxyUseDefault = false;
	
	public synchronized String getProxyServer() {
		return proxyServer;
	}
	
	public synchronized void setProxyServer(String proxyServer) {
		this.proxyServer = proxyServer;
	}
	
	public synchronized int getProxyPort() {
		return proxyPort;
	}
	
	public synchronized void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}
	
	public synchronized String getProxyUser() {
		return proxyUser;
	}
	
	public synchronized void setProxyUser(String proxyUser) {
		this.proxyUser = proxyUser;
	}
	
	public synchronized String getProxyPassword() {
		return proxyPassword;
	}
	
	public synchronized void setProxyPassword(String proxyPassword) {
		this.proxyPassword = proxyPassword;
	}
	
	public synchronized boolean isProxyUseSSLTunnel() {
		return proxyUseSSLTunnel;
	}
	
	public synchronized void setProxyUseSSLTunnel(boolean proxyUseSSLTunnel) {
		this.proxyUseSSLTunnel = proxyUseSSLTunnel;
	}
	
	public synchronized boolean isProxyUseDefault() {
		return proxyUseDefault;
	}
	
	public synchronized void setProxyUseDefault(boolean proxyUseDefault) {
		this.proxyUseDefault = proxyUseDefault;
	}
}
