/*
 * Stand-in for Microsoft's sign-in service (login.microsoftonline.com), the OAuth 2.0 client-credentials
 * token endpoint /{tenant}/oauth2/v2.0/token; sign-in services are not rebuilt. It issues a new bearer
 * token to a registered client id with its secret, and answers anything else with an OAuth error
 * (401, invalid_client) in Microsoft's form, its timestamp as "yyyy-MM-dd HH:mm:ssZ".
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class MicrosoftLogin {

	private final Map<String, String> clients = new HashMap<String, String>();
	/** the tokens issued, newest last */
	public final List<String> issued = new CopyOnWriteArrayList<String>();

	public MicrosoftLogin(LocalHttps https) {
		https.handle("/", this::token);
	}

	public void register(String clientId, String clientSecret) {
		clients.put(clientId, clientSecret);
	}

	private void token(HttpExchange ex) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		String secret = clients.get(form.get("client_id"));
		// Any tenant in the path passes, and every failure (unknown client, other grant type,
		// other path) gets the invalid secret error, where Microsoft answers those with other
		// errors.
		boolean valid = ex.getRequestURI().getPath().endsWith("/oauth2/v2.0/token") && "client_credentials".equals(form.get("grant_type"))
				&& secret != null && secret.equals(form.get("client_secret"));
		if (valid) {
			String token = UUID.randomUUID().toString();
			issued.add(token);
			LocalHttps.reply(ex, 200, "application/json", "{\"token_type\":\"Bearer\",\"scope\":\"" + form.get("scope")
					+ "\",\"expires_in\":3599,\"ext_expires_in\":3599,\"access_token\":\"" + token + "\"}");
		}
		else {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss'Z'");
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			LocalHttps.reply(ex, 401, "application/json", "{\"error\":\"invalid_client\",\"error_description\":\"AADSTS7000215: Invalid client secret provided.\","
					+ "\"error_codes\":[7000215],\"timestamp\":\"" + format.format(new Date()) + "\",\"trace_id\":\"" + UUID.randomUUID()
					+ "\",\"correlation_id\":\"" + UUID.randomUUID() + "\",\"error_uri\":\"https://login.microsoftonline.com/error?code=7000215\"}");
		}
	}
}
