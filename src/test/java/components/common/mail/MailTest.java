/*
 * Tests the mail layer against a GreenMail server started once for the whole class, together with
 * a local HTTPS stub that plays the OAuth sign-in service. Sending goes through SMTPMailer over
 * each SMTP transport, reading goes through MailStore over IMAP and POP3 with and without SSL, and
 * the O365 types sign in with a client id and secret to get a token that then serves as the
 * mailbox password. The server and its mailboxes are shared by every test, so each test purges
 * them before counting messages.
 */
package components.common.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.base.branding.Branding;
import components.common.configuration.ProxyConfig;
import components.common.mail.oauth.O365Client;
import components.common.mail.oauth.OAuthToken;
import components.common.mail.smtp.SMTPMail;
import components.common.mail.smtp.SMTPMailer;
import components.common.mail.smtp.SMTPProperties;
import components.common.mail.smtp.SMTPTransports;
import components.common.mail.store.MailStore;
import components.common.mail.store.MailStoreProperties;
import components.common.mail.store.MailStoreTypes;
import components.common.mail.store.MailUtils;
import components.common.mail.store.MessageList;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import stubs.LocalHttps;
import stubs.MicrosoftLogin;

class MailTest {

	static GreenMail mail;
	static LocalHttps https;
	static MicrosoftLogin login;

	@TempDir
	Path dir;

	@BeforeAll
	static void servers() throws Exception {
		// ServerSetupTest.ALL opens SMTP, SMTPS, POP3, POP3S, IMAP and IMAPS, each on its own test
		// port; user fleet with password pw is the login the store helper and the authenticated
		// sends use.
		mail = new GreenMail(ServerSetupTest.ALL);
		mail.start();
		mail.setUser("fleet@example.com", "fleet", "pw");
		https = new LocalHttps();
		login = new MicrosoftLogin(https);
		// The sign-in stub knows this client id and secret; the O365 test checks that a wrong
		// secret is refused.
		login.register("app-1", "app-secret");
	}

	@AfterAll
	static void stop() {
		mail.stop();
		https.close();
	}

	/**
	 * The transport is stored by its value, not as the enum.
	 */
	private static SMTPProperties smtp(SMTPTransports transport, int port, String user, String password) {
		SMTPProperties p = new SMTPProperties();
		p.setSmtpServer("localhost");
		p.setSmtpTransport(transport.getValue());
		p.setSmtpPort(port);
		p.setSmtpUser(user);
		p.setSmtpPasswd(password);
		return p;
	}

	/**
	 * The HTML body wraps the subject, so each received mail can be checked against its own
	 * subject.
	 */
	private static SMTPMail simple(SMTPProperties p, String subject) {
		SMTPMail m = new SMTPMail(p);
		m.setTo("someone@example.com");
		m.setSubject(subject);
		m.setBody("<p>" + subject + "</p>");
		m.setSentDate(new Date());
		return m;
	}

	@Test
	void sendsMailOverEveryTransport() throws Exception {
		mail.purgeEmailFromAllMailboxes();
		// No user or password: the plain GreenMail SMTP port takes mail without a login.
		SMTPProperties plain = smtp(SMTPTransports.SMTP, ServerSetupTest.SMTP.getPort(), null, null);
		SMTPMail full = simple(plain, "Toner report");
		full.setCc("cc@example.com");
		full.setBcc("bcc@example.com");
		Path report = Files.writeString(dir.resolve("report-2026.csv"), "a;b");
		full.addAttachment(report.toString(), "report.csv");
		assertTrue(full.checkAttachements());
		SMTPMailer.getInstance(plain, "TLSv1.2,TLSv1.3", new ProxyConfig()).send(full, "client-7");
		// GreenMail stores one copy for each recipient, so to, cc and bcc make three messages.
		assertTrue(mail.waitForIncomingEmail(5000, 3));
		// GreenMail hands back jakarta.mail messages while SMTPMail works on javax.mail, so the
		// raw text is parsed again into a javax MimeMessage.
		MimeMessage received = new MimeMessage(Session.getInstance(new Properties()),
				new java.io.ByteArrayInputStream(GreenMailUtil.getWholeMessage(mail.getReceivedMessagesForDomain("someone@example.com")[0]).getBytes()));
		assertEquals(Branding.agentShortName, received.getHeader("X-Mailer")[0]);
		// The second argument of send arrives as the ClientId header.
		assertEquals("client-7", received.getHeader("ClientId")[0]);
		assertEquals("Toner report", received.getSubject());
		// The leading blank in the expected address shows that addressEquals looks past
		// surrounding blanks.
		assertTrue(MailUtils.addressEquals(received.getRecipients(Message.RecipientType.CC)[0], " cc@example.com"));
		assertTrue(SMTPMail.getMessageBody(received).contains("<p>Toner report</p>"));
		assertEquals(3, mail.getReceivedMessages().length);

		// A path that does not exist makes checkAttachements fail, and this is checked without
		// sending anything.
		full.addAttachment(dir.resolve("missing.pdf").toString(), null);
		assertFalse(full.checkAttachements());

		// SMTP and TLS use the plain port, while SSL and TLS_SSL use the SSL port; all four log in
		// as fleet.
		SMTPTransports[] transports = { SMTPTransports.SMTP, SMTPTransports.SSL, SMTPTransports.TLS, SMTPTransports.TLS_SSL };
		int[] ports = { ServerSetupTest.SMTP.getPort(), ServerSetupTest.SMTPS.getPort(), ServerSetupTest.SMTP.getPort(), ServerSetupTest.SMTPS.getPort() };
		for (int i = 0; i < transports.length; i++) {
			SMTPProperties p = smtp(transports[i], ports[i], "fleet", "pw");
			SMTPMailer.getInstance(p, "TLSv1.2,TLSv1.3", new ProxyConfig()).send(simple(p, "via " + transports[i]), null);
		}
		// The three earlier copies plus four new mails make seven.
		assertTrue(mail.waitForIncomingEmail(5000, 7));
		// a mail without attachments is one text/html part
		for (jakarta.mail.internet.MimeMessage m : mail.getReceivedMessages()) {
			MimeMessage read = new MimeMessage(Session.getInstance(new Properties()), new java.io.ByteArrayInputStream(GreenMailUtil.getWholeMessage(m).getBytes()));
			if (read.getSubject().startsWith("via ")) assertEquals("<p>" + read.getSubject() + "</p>", SMTPMail.getMessageBody(read));
		}
		SMTPProperties wrong = smtp(SMTPTransports.SMTP, ServerSetupTest.SMTP.getPort(), "fleet", "wrong");
		// A wrong password must surface as an exception from send.
		assertThrows(Exception.class, () -> SMTPMailer.getInstance(wrong, "TLSv1.2", new ProxyConfig()).send(simple(wrong, "refused"), null));
	}

	private MailStoreProperties store(MailStoreTypes type, int port) {
		MailStoreProperties p = new MailStoreProperties();
		p.setMailStoreServer("localhost");
		p.setMailStoreType(type.getValue());
		p.setMailStoreServerPort(port);
		p.setMailStoreUser("fleet");
		p.setMailStorePasswd("pw");
		return p;
	}

	/**
	 * Sends straight through javax.mail Transport without the library and sets an explicit sent
	 * date, so the tests control how messages compare by date.
	 */
	private void deliver(String to, String subject, long sent) throws Exception {
		Properties props = new Properties();
		props.setProperty("mail.smtp.host", "localhost");
		props.setProperty("mail.smtp.port", String.valueOf(ServerSetupTest.SMTP.getPort()));
		MimeMessage m = new MimeMessage(Session.getInstance(props));
		m.setFrom(new InternetAddress("agent@example.com"));
		m.setRecipients(Message.RecipientType.TO, to);
		m.setSubject(subject);
		m.setSentDate(new Date(sent));
		m.setText("body");
		Transport.send(m);
	}

	@Test
	void readsMailboxesOverImapAndPop3() throws Exception {
		mail.purgeEmailFromAllMailboxes();
		// Set an hour back, so the sent dates 0, 1 and 2 seconds after this all lie in the past.
		long now = System.currentTimeMillis() - 3600_000L;
		deliver("fleet@example.com", "Order 42 confirmed", now + 2000);
		// Delivered out of order: 42 arrives first, then 41, then the invoice.
		deliver("fleet@example.com", "Order 41 confirmed", now);
		deliver("fleet@example.com", "Invoice 7", now + 1000);

		MailStore imap = new MailStore();
		imap.initProperties(store(MailStoreTypes.IMAP, ServerSetupTest.IMAP.getPort()), "TLSv1.2,TLSv1.3");
		imap.connect(new ProxyConfig());
		// The first argument limits the search to unread mail, and the result lists 41 before 42
		// even though 42 arrived first.
		MessageList orders = imap.searchSubjectStartsWith(true, "Order");
		assertEquals(List.of("Order 41 confirmed", "Order 42 confirmed"), List.of(orders.get(0).getSubject(), orders.get(1).getSubject()));
		// The REGEX! prefix makes the rest a regular expression, and both Order subjects match it.
		assertEquals(2, imap.searchSubjectStartsWith(false, "REGEX!Order \\d+ confirmed").size());
		assertEquals(2, imap.searchSubjectEndsWith(false, "confirmed").size());
		// Contains also matches inside words, so voice finds Invoice.
		assertEquals(1, imap.searchSubjectContains(false, "voice").size());
		imap.markRead(orders.get(0), true);
		// Marking 41 read drops it from the unread search but not from the full one.
		assertEquals(1, imap.searchSubjectStartsWith(true, "Order").size());
		assertEquals(2, imap.searchSubjectStartsWith(false, "Order").size());

		MimeMessage withFile = new MimeMessage(Session.getInstance(new Properties()));
		withFile.setSubject("Report attached");
		javax.mail.internet.MimeMultipart parts = new javax.mail.internet.MimeMultipart();
		javax.mail.internet.MimeBodyPart text = new javax.mail.internet.MimeBodyPart();
		text.setText("see attachment");
		javax.mail.internet.MimeBodyPart file = new javax.mail.internet.MimeBodyPart();
		file.setText("a;b");
		file.setFileName("report.csv");
		parts.addBodyPart(text);
		parts.addBodyPart(file);
		withFile.setContent(parts);
		// The message has a text part and a named file part, and getAttachments below returns only
		// the file part.
		imap.addMessage(withFile);
		Message added = imap.searchSubjectContains(false, "Report").get(0);
		List<BodyPart> attachments = imap.getAttachments(added);
		assertEquals(1, attachments.size());
		assertEquals("report.csv", attachments.get(0).getFileName());
		imap.deleteMessage(imap.searchSubjectContains(false, "Invoice").get(0));
		assertEquals(0, imap.searchSubjectContains(false, "Invoice").size());
		imap.disconnect();

		MailStore pop = new MailStore();
		pop.initProperties(store(MailStoreTypes.POP3_SSL, ServerSetupTest.POP3S.getPort()), "TLSv1.2,TLSv1.3");
		pop.connect(new ProxyConfig());
		MessageList popOrders = pop.searchSubjectEndsWith(false, "confirmed");
		assertEquals(2, popOrders.size());
		// POP3 applies deletions when the session ends, so GreenMail still holds three messages
		// until disconnect.
		pop.deleteMessage(popOrders.get(0));
		assertEquals(3, mail.getReceivedMessages().length);
		pop.disconnect();
		assertEquals(2, mail.getReceivedMessages().length);
		// A mail with no subject, which the searches that follow must cope with; the mailbox holds
		// three messages again.
		deliver("fleet@example.com", null, now);
		assertTrue(mail.waitForIncomingEmail(5000, 3));

		for (MailStoreTypes type : new MailStoreTypes[] { MailStoreTypes.POP3, MailStoreTypes.IMAP_SSL }) {
			MailStore other = new MailStore();
			int port = type == MailStoreTypes.POP3 ? ServerSetupTest.POP3.getPort() : ServerSetupTest.IMAPS.getPort();
			other.initProperties(store(type, port), "TLSv1.2,TLSv1.3");
			other.connect(new ProxyConfig());
			// Exactly one Order mail is left after the POP3 delete, and plain POP3 and IMAP over
			// SSL both see it.
			assertEquals(1, other.searchSubjectStartsWith(false, "Order").size());
			other.disconnect();
		}
	}

	@Test
	void office365SignInAndXoauth2() throws Exception {
		// The O365 send uses the SSL port with no password; the token takes its place.
		SMTPProperties o365 = smtp(SMTPTransports.O365, ServerSetupTest.SMTPS.getPort(), "o365@example.com", null);
		o365.setSmtpServer("smtp.office365.com");
		o365.clientId = "app-1";
		o365.tenantId = "tenant-1";
		o365.clientSecret = "app-secret";
		O365Client client = new O365Client(new ProxyConfig());
		OAuthToken token = client.getAuthToken(o365);
		// A second request returns the same token object, and the stub has issued only one token.
		assertSame(token, client.getAuthToken(o365));
		assertEquals(1, login.issued.size());
		assertEquals(login.issued.get(0), token.access_token);
		// The issued token becomes the GreenMail password, so the XOAUTH2 login succeeds only when
		// the library presents that token.
		mail.setUser("o365@example.com", "o365@example.com", token.access_token);

		mail.purgeEmailFromAllMailboxes();
		SMTPMail signedIn = simple(o365, "signed in");
		signedIn.setTo("o365@example.com");
		SMTPMailer.getInstance(o365, "TLSv1.2,TLSv1.3", new ProxyConfig()).send(signedIn, null);
		assertTrue(mail.waitForIncomingEmail(5000, 1));

		for (MailStoreTypes type : new MailStoreTypes[] { MailStoreTypes.O365_IMAP, MailStoreTypes.O365_POP }) {
			MailStoreProperties p = store(type, type == MailStoreTypes.O365_IMAP ? ServerSetupTest.IMAPS.getPort() : ServerSetupTest.POP3S.getPort());
			p.setMailStoreServer("outlook.office365.com");
			p.setMailStoreUser("o365@example.com");
			p.clientId = "app-1";
			p.tenantId = "tenant-1";
			p.clientSecret = "app-secret";
			MailStore store = new MailStore();
			store.initProperties(p, "TLSv1.2");
			store.connect(new ProxyConfig());
			assertEquals(1, store.searchSubjectContains(false, "signed in").size());
			store.disconnect();
		}
		// Sending and both O365 store connections together still led to just one issued token.
		assertEquals(1, login.issued.size());

		SMTPProperties refused = smtp(SMTPTransports.O365, ServerSetupTest.SMTPS.getPort(), "o365@example.com", null);
		refused.clientId = "app-1";
		// A different tenant and a wrong secret make the stub refuse the sign-in.
		refused.tenantId = "tenant-2";
		refused.clientSecret = "wrong";
		Exception e = assertThrows(Exception.class, () -> new O365Client(new ProxyConfig()).getAuthToken(refused));
		assertTrue(e.getMessage().contains("401"), e.getMessage());
		assertTrue(e.getCause().getMessage().contains("error=invalid_client"), e.getCause().getMessage());
		// The cause carries the service's error text and a timestamp in the java.util.Date
		// toString form; (?s) lets the pattern run across line breaks.
		assertTrue(e.getCause().getMessage().matches("(?s).*timestamp=\\w{3} \\w{3} \\d{2} .*"), e.getCause().getMessage());

		// a configured proxy is asked for the tunnel (this one refuses it)
		try (ServerSocket proxyServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			ProxyConfig proxy = new ProxyConfig();
			proxy.setProxyServer("127.0.0.1");
			proxy.setProxyPort(proxyServer.getLocalPort());
			// Plays the proxy on another thread: it reads the first request line, answers 403 and
			// returns the line, or returns the exception text so that a socket error shows up in
			// the assertion below.
			CompletableFuture<String> asked = CompletableFuture.supplyAsync(() -> {
				try (Socket s = proxyServer.accept()) {
					String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
					s.getOutputStream().write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes());
					return line;
				}
				catch (IOException ex) {
					return ex.toString();
				}
			});
			// The 403 makes getAuthToken fail with an IOException; the future is awaited at most
			// ten seconds, so a proxy that is never contacted cannot hang the test.
			assertThrows(IOException.class, () -> new O365Client(proxy).getAuthToken(refused));
			// The request must ask for a tunnel to the sign-in host on port 443.
			assertTrue(asked.get(10, TimeUnit.SECONDS).startsWith("CONNECT login.microsoftonline.com:443"));
		}
	}
}
