/*
 * Stand-in for Esendex's REST message dispatcher (api.esendex.com/v1.0/messagedispatcher), which can't be
 * reached from here. It checks the basic-auth login of its one account, reads the "messages" XML, keeps each
 * message and answers with the ids it gave them; a wrong login is refused with 401.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EsendexDispatcher {

	private final String login;
	/** the messages kept: accountreference, to, from and body of each */
	public final List<Map<String, String>> messages = new CopyOnWriteArrayList<Map<String, String>>();

	public EsendexDispatcher(LocalHttps https, String user, String password) {
		this.login = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		https.handle("/v1.0/messagedispatcher", this::dispatch);
	}

	private static String text(Element parent, String name) {
		return parent.getElementsByTagName(name).getLength() == 0 ? null : parent.getElementsByTagName(name).item(0).getTextContent();
	}

	private void dispatch(HttpExchange ex) throws IOException {
		if (!"POST".equals(ex.getRequestMethod()) || !login.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
			LocalHttps.reply(ex, 401, "text/plain", "Unauthorized");
			return;
		}
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(ex.getRequestBody());
			Element root = doc.getDocumentElement();
			// Only the first message is read, kept and answered with one header, unlike Esendex,
			// which takes several messages in one batch and gives each its own header.
			Element message = (Element) root.getElementsByTagName("message").item(0);
			if (!root.getTagName().equals("messages") || message == null || text(message, "to") == null) {
				LocalHttps.reply(ex, 400, "text/plain", "Bad request");
				return;
			}
			messages.add(Map.of("accountreference", String.valueOf(text(root, "accountreference")), "to", text(message, "to"),
					"from", String.valueOf(text(message, "from")), "body", String.valueOf(text(message, "body"))));
			LocalHttps.reply(ex, 200, "application/xml", "<messageheaders batchid=\"" + UUID.randomUUID() + "\"><messageheader id=\"" + UUID.randomUUID()
					+ "\" uri=\"https://api.esendex.com/v1.0/messageheaders\"/></messageheaders>");
		}
		catch (Exception e) {
			LocalHttps.reply(ex, 400, "text/plain", "Bad request");
		}
	}
}
