/*
 * Stand-in for the OSC3 server (the widget data service the OSC3 client talks to); it can't be had here.
 * A small HTTP/1.1 server on this machine for the tests (a plain socket, so that its header names keep
 * their case, as the client reads "Set-Cookie" to the letter):
 *   POST /login   a licence login: always refused (403); no licence key is accepted.
 *   POST /device  a device login {"serial":"..."}: 204 with a JSESSIONID session cookie.
 *   POST /data    with the session cookie: the posted JSON is kept for that session (200); without it 401.
 *   GET  /data    with the session cookie: the kept JSON (200); without it 401.
 */
package stubs;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OSC3Server implements AutoCloseable {

	private final ServerSocket server;
	private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();

	public OSC3Server() throws IOException {
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(() -> {
			while (!server.isClosed()) {
				try (Socket socket = server.accept()) {
					handle(socket);
				}
				catch (IOException e) {
				}
			}
		}, "OSC3Server");
		accept.setDaemon(true);
		accept.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getLocalPort() + path;
	}

	/** a line of the request head, without its line end; "" at the end of the stream */
	private static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
			if (c != '\r') line.append((char) c);
		}
		return line.toString();
	}

	private void handle(Socket socket) throws IOException {
		InputStream in = new BufferedInputStream(socket.getInputStream());
		String first = readLine(in);
		if (first.isEmpty()) return;
		String[] request = first.split(" ");
		Map<String, String> headers = new HashMap<String, String>();
		for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
			headers.put(line.substring(0, line.indexOf(':')).toLowerCase(), line.substring(line.indexOf(':') + 1).trim());
		}
		String body = new String(in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0"))), StandardCharsets.UTF_8);
		String method = request[0];
		String path = request[1];
		OutputStream out = socket.getOutputStream();

		if (path.equals("/login")) {
			reply(out, 403, "", "");
		}
		else if (path.equals("/device")) {
			Matcher m = Pattern.compile("\"serial\"\\s*:\\s*\"([^\"]+)\"").matcher(body);
			if (!m.find()) {
				reply(out, 400, "", "");
				return;
			}
			String session = UUID.randomUUID().toString();
			sessions.put(session, "{}");
			reply(out, 204, "Set-Cookie: JSESSIONID=" + session + "; Path=/\r\n", "");
		}
		else {
			Matcher m = Pattern.compile("JSESSIONID=([^;\\s]+)").matcher(headers.getOrDefault("cookie", ""));
			String session = m.find() ? m.group(1) : null;
			if (session == null || !sessions.containsKey(session)) {
				reply(out, 401, "", "");
			}
			else if (method.equals("POST")) {
				sessions.put(session, body);
				reply(out, 200, "", "");
			}
			else {
				reply(out, 200, "Content-Type: application/json\r\n", sessions.get(session));
			}
		}
	}

	private static void reply(OutputStream out, int code, String headers, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		String head = "HTTP/1.1 " + code + " " + (code < 300 ? "OK" : "Refused") + "\r\n" + headers + (code == 204 ? "" : "Content-Length: " + bytes.length + "\r\n")
				+ "Connection: close\r\n\r\n";
		out.write(head.getBytes(StandardCharsets.UTF_8));
		if (code != 204) out.write(bytes);
		out.flush();
	}

	@Override
	public void close() throws IOException {
		server.close();
	}
}
