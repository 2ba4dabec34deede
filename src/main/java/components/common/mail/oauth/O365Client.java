/*
 * Gets OAuth2 access tokens from the Microsoft identity platform using the client-credentials
 * grant. Tokens are cached in a static map shared by every instance. getAuthToken reuses a cached
 * token that has not expired. Otherwise retrieveAuthToken POSTs the form request, directly or
 * through an HTTP proxy whose settings setProxy copies into the inherited ProxyConfig fields. Only
 * successful responses are cached; an error response is thrown as an exception.
 */
package components.common.mail.oauth;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.utils.StringUtils;
import components.common.configuration.ProxyConfig;
import components.common.mapper.JSONMapper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown=true)
public class O365Client extends ProxyConfig {
	protected HttpsURLConnection connection;
	protected String o365LoginUri = "https://login.microsoftonline.com/%s/oauth2/v2.0/token";
	/**
	 * Keys are clientId and tenantId joined with no separator.
	 */
	protected static Map<String, OAuthToken> oauthTokens = new HashMap<String, OAuthToken>();
	protected ProxyConfig proxy;
	
	public O365Client(ProxyConfig proxy) {
		setProxy(proxy);
	}

	public void setProxy(ProxyConfig proxy) {
		this.proxy = proxy;
		// A null proxy leaves the inherited proxy fields as they were.
		if (proxy != null) {
			// the connection is made with the settings this client inherits
			proxyServer = proxy.getProxyServer();
			proxyPort = proxy.getProxyPort();
			proxyUser = proxy.getProxyUser();
			proxyPassword = proxy.getProxyPassword();
			proxyUseDefault = proxy.isProxyUseDefault();
		}
	}

	public OAuthToken getAuthToken(OAuthClient client) throws Exception {
		OAuthToken token = checkToken(client);
		if (token == null) {
			token = retrieveAuthToken(client);
			if (token != null) {
				oauthTokens.put(client.clientId + client.tenantId, token);
			}
		}
		return token;
	}
	
	/**
	 * Returns null both when no token is cached and when the cached one has expired. The expired
	 * entry stays in the map until getAuthToken overwrites it.
	 */
	private OAuthToken checkToken(OAuthClient client) {
		if (oauthTokens.containsKey(client.clientId+client.tenantId)) {
			OAuthToken token = oauthTokens.get(client.clientId+client.tenantId);
			if ((token != null) && token.isExpired()) {
				token = null;
			}
			return token;
		}
		return null;
	}
	
	private OAuthToken retrieveAuthToken(OAuthClient client) throws Exception {
		String scopes = "https://outlook.office365.com/.default";
		
		// The %s in the login URI is replaced by the tenant id.
		URL url = new URL(String.format(o365LoginUri, client.tenantId));
		
		// An explicit proxy is used only when the default is not requested and a server is set.
		// Otherwise the connection is direct, or goes through the system proxies.
		if(!isProxyUseDefault() && !StringUtils.isNullOrEmpty(proxyServer)) {
			// This system property, and the default Authenticator below, apply to the whole JVM
			// and not just this connection.
			System.setProperty("java.net.useSystemProxies", "false");
			Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyServer, proxyPort));
			connection = (HttpsURLConnection) url.openConnection(proxy);
			if(!StringUtils.isNullOrEmpty(proxyUser)) {
				Authenticator authenticator = new Authenticator() {

					@Override
					public PasswordAuthentication getPasswordAuthentication() {
						// Supplies the credentials only for proxy challenges, and returns null for
						// server challenges.
						if (getRequestorType() == Authenticator.RequestorType.PROXY) {
							return (new PasswordAuthentication(proxyUser, proxyPassword.toCharArray()));
						}
						return null;
					}
				};
				Authenticator.setDefault(authenticator);
				connection.setRequestProperty("Proxy-Connection", "keep-alive");
			}
		}
		else {
			if(isProxyUseDefault()) {
				System.setProperty("java.net.useSystemProxies", "true");
			}
			connection = (HttpsURLConnection) url.openConnection();
		}
		
		// Each value is URL-encoded, so the body is pure ASCII and its length in chars equals its
		// byte count used for Content-Length.
		String request = "client_id=" + URLEncoder.encode(client.clientId, "UTF-8") +
				"&scope=" + URLEncoder.encode(scopes, "UTF-8") + 
				"&client_secret=" + URLEncoder.encode(client.clientSecret, "UTF-8") +
				"&grant_type=" + URLEncoder.encode("client_credentials", "UTF-8");
		connection.setRequestMethod("POST");
		connection.setRequestProperty("User-Agent", "SimpleClicks");
		connection.setRequestProperty("Accept", "application/json");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		connection.setAllowUserInteraction(true);
		connection.setRequestProperty("Content-Length", String.valueOf(request.length()));
		connection.connect();
		OutputStream outStream = connection.getOutputStream();
		outStream.write(request.getBytes("UTF-8"));
		outStream.flush();
		outStream.close();
		int http_res = connection.getResponseCode();
		// Only HTTP 200 is parsed as a token. The token's timestamp is set when the object is
		// created, which is when the response arrives. Any other code parses the error stream and
		// attaches its HTML rendering as the exception's cause.
		if (http_res == HttpURLConnection.HTTP_OK) {
			return JSONMapper.fromJSONStream(connection.getInputStream(),OAuthToken.class);
		} else {
			OAuthError error = JSONMapper.fromJSONStream(connection.getErrorStream(),OAuthError.class); 
			throw new Exception("Got token result: " + http_res + " Unable to achieve oauth access token.", new Exception(error.toStringBR()));
		}
	}
}
