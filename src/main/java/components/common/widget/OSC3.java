/*
 * Logs in to a remote endpoint over HTTPS with a JSON body, keeps the session cookies it returns,
 * and sends them with later posts and gets. connectOSC3 and connectDevice each post a login body
 * and, on a 204 reply, parse every Set-Cookie header into the shared cookies map. sendData and
 * getData pass that map along, so a connect call has to succeed first for them to carry a session.
 * Each method opens and closes its own connection.
 */
package components.common.widget;

import components.base.net.HTTPSConnection;
import components.common.mapper.JSONMapper;

import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

@Deprecated
public class OSC3 {

	/**
	 * Cookie name to value pairs from the last login that returned 204; read by sendData and
	 * getData, written by both connect methods.
	 */
	private Map<String, String> cookies = new HashMap<String, String>();

	/**
	 * Returns 200 when a JSESSIONID cookie is held after the call, otherwise the raw HTTP status;
	 * stored cookies are replaced only on a 204 reply.
	 */
	public int connectOSC3(String url, String agentid, String licenseKey) throws Exception
	{
		String loginJSon = "{";
		loginJSon += "\"agentid\":\"" + agentid + "\",";
		loginJSon += "\"license\":\"" + licenseKey + "\"}";
		HTTPSConnection connection = new HTTPSConnection();
		// Clearing the JVM-wide cookie handler leaves cookie handling to this class's own map.
		CookieHandler.setDefault(null);
		connection.sendPost(url, loginJSon, null, null, null, "application/json", (Map<String, String>)null);
		int response = connection.getResponse();
		if (response == HttpURLConnection.HTTP_NO_CONTENT)
		{
			// get and store cookies
			cookies.clear();
			String headerName = null;
			// Index 0 of an HttpURLConnection header list is the status line with a null key, so
			// the scan starts at 1 and stops at the first null key.
			for (int i=1; (headerName = connection.getConnection().getHeaderFieldKey(i))!=null; i++) {
				if (headerName.equals("Set-Cookie")) {
					String cookie = connection.getConnection().getHeaderField(i);
					// For "JSESSIONID=abc; Path=/" this keeps "JSESSIONID=abc", giving name
					// "JSESSIONID" and value "abc"; a header lacking ';' or '=' makes substring
					// throw.
					cookie = cookie.substring(0, cookie.indexOf(";"));
					String cookieName = cookie.substring(0, cookie.indexOf("="));
				    String cookieValue = cookie.substring(cookie.indexOf("=") + 1, cookie.length());
				    cookies.put(cookieName, cookieValue);
				}
			}
		}
		connection.close();
		if (cookies.containsKey("JSESSIONID"))
			return 200;
		return response;
	}
	/**
	 * Posts the data's toJSON text with the stored cookies and returns the HTTP status unchanged.
	 */
	public int sendData(String url, WidgetDataDepr data) throws Exception
	{
		HTTPSConnection connection = new HTTPSConnection();
		connection.sendPost(url, data.toJSON(), null, null, null, "application/json", cookies);
		int response = connection.getResponse();
		connection.close();
		return response;
	}
	public boolean connectDevice(String url, String serial) throws Exception
	{
		String loginJSon = "{";
		loginJSon += "\"serial\":\"" + serial + "\"}";
		HTTPSConnection connection = new HTTPSConnection();
		CookieHandler.setDefault(null);
		connection.sendPost(url, loginJSon, null, null, null, "application/json", (Map<String, String>)null);
		int response = connection.getResponse();
		// a failed connect leaves no session behind
		cookies.clear();
		if (response == HttpURLConnection.HTTP_NO_CONTENT)
		{
			// get and store cookies
			String headerName = null;
			for (int i=1; (headerName = connection.getConnection().getHeaderFieldKey(i))!=null; i++) {
				if (headerName.equals("Set-Cookie")) {
					String cookie = connection.getConnection().getHeaderField(i);
					cookie = cookie.substring(0, cookie.indexOf(";"));
					String cookieName = cookie.substring(0, cookie.indexOf("="));
				    String cookieValue = cookie.substring(cookie.indexOf("=") + 1, cookie.length());
				    cookies.put(cookieName, cookieValue);
				}
			}
		}
		connection.close();
		if (cookies.containsKey("JSESSIONID"))
			return true;
		return false;
	}
	/**
	 * Sends a GET with the stored cookies; only a 200 reply is parsed, and any other status
	 * returns false.
	 */
	public boolean getData(String url, WidgetDataFull data) throws Exception {
		HTTPSConnection connection = new HTTPSConnection();
		connection.sendGet(url, null, null, null, "application/json", cookies);
		int response = connection.getResponse();
		boolean result = false;
		if (response == HttpURLConnection.HTTP_OK)
		{
			data = JSONMapper.fromJSONStream(connection.getResponseStream(), data);
			result = true;
		}
		connection.close();
		return result;
	}
}
