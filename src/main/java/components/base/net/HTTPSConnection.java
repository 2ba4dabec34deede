/*
 * Holds one HttpURLConnection per instance. A send method opens it with the method, content type,
 * optional basic auth and cookies, and a POST also writes the body. The getters then read the
 * status and the body from that same connection. A send must come before any getter, because
 * connection is null until then, and a new send replaces the connection held. Redirects are not
 * followed, so a 3xx status reaches the caller.
 */
package components.base.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

/**
 * A HTTP(S) request and its response; a url without a scheme is taken as https.
 */
public class HTTPSConnection {

	private HttpURLConnection connection;

	private void open(String url, String method, String charset, String user, String password, String contentType, Map<String, String> cookies) throws IOException {
		if (!url.contains("://")) url = "https://" + url;
		connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod(method);
		connection.setInstanceFollowRedirects(false);
		String type = contentType;
		// For example, application/json with charset UTF-8 gives Content-Type application/json;
		// charset=UTF-8, while Accept gets the bare type.
		if (charset != null && !charset.isEmpty()) type += "; charset=" + charset;
		connection.setRequestProperty("Content-Type", type);
		connection.setRequestProperty("Accept", contentType);
		if (user != null && !user.isEmpty()) {
			// A null password counts as empty; user a with password b sends Basic YTpi, the UTF-8
			// Base64 of a:b.
			String auth = user + ":" + (password == null ? "" : password);
			connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)));
		}
		if (cookies != null && !cookies.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, String> c : cookies.entrySet()) {
				// Pairs are joined with "; " in map order, so {a=1, b=2} gives a=1; b=2.
				if (sb.length() > 0) sb.append("; ");
				sb.append(c.getKey()).append('=').append(c.getValue());
			}
			connection.setRequestProperty("Cookie", sb.toString());
		}
	}

	private void send(String body, String charset) throws IOException {
		connection.setDoOutput(true);
		// The body is encoded with the charset named in Content-Type, or UTF-8 when none is given.
		Charset cs = charset == null || charset.isEmpty() ? StandardCharsets.UTF_8 : Charset.forName(charset);
		// Closing the stream ends the body; the response is only read when a getter asks for it.
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.getBytes(cs));
		}
	}

	public void sendBasicAuthPost(String url, String body, String charset, String user, String password, String contentType) throws IOException {
		open(url, "POST", charset, user, password, contentType, null);
		send(body, charset);
	}

	public void sendPost(String url, String body, String charset, String user, String password, String contentType, Map<String, String> cookies) throws IOException {
		open(url, "POST", charset, user, password, contentType, cookies);
		send(body, charset);
	}

	public void sendGet(String url, String charset, String user, String password, String contentType, Map<String, String> cookies) throws IOException {
		open(url, "GET", charset, user, password, contentType, cookies);
		// Sends the GET request; the status and body are read later through the getters.
		connection.connect();
	}

	/**
	 * @return the HTTP status code of the response
	 */
	public int getResponse() throws IOException {
		return connection.getResponseCode();
	}

	public InputStream getResponseStream() throws IOException {
		// Status 400 and above reads the error stream, which HttpURLConnection returns as null
		// when the server sent no body.
		return connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
	}

	public HttpURLConnection getConnection() {
		return connection;
	}

	public void close() {
		// Does nothing before the first send.
		if (connection != null) connection.disconnect();
	}
}
