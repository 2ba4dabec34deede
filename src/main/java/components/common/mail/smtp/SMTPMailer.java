/*
 * Builds one shared JavaMail session from an SMTPProperties configuration and sends messages
 * through it. getInstance creates the single instance on first use and rebuilds the session with
 * initProperties on every call, so the latest configuration replaces the previous one for all
 * callers; for O365 it also creates the token client or updates its proxy. send reads that shared
 * session and configuration, picks credentials by transport and hands the message to
 * Transport.send. getInstance must run before send, because the session, the configuration and,
 * for O365, the token client are null until then.
 */
package components.common.mail.smtp;

import components.base.branding.Branding;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.common.configuration.ProxyConfig;
import components.common.mail.oauth.O365Client;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;

/**
 * Creates a SMTP mail send session
 */
public class SMTPMailer {

	/**
	 * Replaced on every initProperties call; send builds each Message against the current one.
	 */
	private Session mailSession;
	private Properties smtpProperties;
	private SMTPProperties smtpConfig;
	/**
	 * The single shared instance, created lazily by getInstance and reconfigured in place on later
	 * calls.
	 */
	private static SMTPMailer instance;
	/**
	 * 10 * 60 * 1000 = 600000 ms, ten minutes, used as the read and write timeout for both smtp
	 * and smtps.
	 */
	private static final int smtpSocketTimeout = 10 * 60 * 1000;
	/**
	 * Created only in getInstance when the transport is O365, and used by send only in that case.
	 */
	private O365Client o365Client;

	private SMTPMailer() {

	}

	/**
	 * Inits smtp properties from the given configuration
	 */
	public void initProperties(SMTPProperties smtpConfig,
			String allowedSSLProtocols) {

		// Tokens are not trimmed, so in "TLSv1.2, TLSv1.3" the second token keeps its leading
		// space and does not equal tlsv1.3.
		String splitProto[] = allowedSSLProtocols
				.split(",");
		allowedSSLProtocols = "";

		// TLSv1.3 is only kept on runtimes that support it
		for (String s : splitProto) {
			// A token is kept if the runtime passes both version checks or if the token is not
			// TLSv1.3 in any letter case; for example "TLSv1.2,TLSv1.3" on build 200 becomes
			// "TLSv1.2 ".
			if (
					(
							!(Float.parseFloat(RuntimeUtils.getInstance().javaMajorVersion) < 52.0F) &&
									RuntimeUtils.getInstance().javaBuildNo >= 261
					) ||
							!s.equalsIgnoreCase("tlsv1.3")
					) {
				allowedSSLProtocols += s + " ";
			}
		}
		// Drops the single trailing separator the loop leaves behind.
		if (allowedSSLProtocols.endsWith(" ")) {
			allowedSSLProtocols = allowedSSLProtocols.substring(0, allowedSSLProtocols.length() - 1);
		}
		this.smtpConfig = smtpConfig;
		smtpProperties = new Properties();

		// Set under both prefixes because JavaMail reads the one that matches the protocol chosen
		// below.
		smtpProperties.setProperty("mail.smtps.connectiontimeout", String.valueOf(smtpConfig.getSmtpConnectionTimeout()));
		smtpProperties.setProperty("mail.smtp.connectiontimeout", String.valueOf(smtpConfig.getSmtpConnectionTimeout()));

		smtpProperties.setProperty("mail.smtp.timeout", String.valueOf(smtpSocketTimeout));
		smtpProperties.setProperty("mail.smtp.writetimeout", String.valueOf(smtpSocketTimeout));
		smtpProperties.setProperty("mail.smtps.timeout", String.valueOf(smtpSocketTimeout));
		smtpProperties.setProperty("mail.smtps.writetimeout", String.valueOf(smtpSocketTimeout));



		// An unknown transport code makes get return null, and a switch on null throws
		// NullPointerException before any session is built; each case sets the port under the
		// prefix of its protocol.
		switch (SMTPTransports.get(smtpConfig.getSmtpTransport())) {

			// Implicit TLS: the smtps protocol on the configured port, with STARTTLS off.
			case SSL:
				smtpProperties.setProperty("mail.smtps.starttls.enable", "false");
				smtpProperties.setProperty("mail.smtp.starttls.enable", "false");
				smtpProperties.setProperty("mail.transport.protocol", "smtps");
				smtpProperties.setProperty("mail.smtps.port", String.valueOf(smtpConfig.getSmtpPort()));
				smtpProperties.setProperty("mail.transport.protocol.rfc822", "smtps");
				smtpProperties.setProperty("mail.smtps.ssl.protocols", "SSLv3 " + allowedSSLProtocols);
				if (smtpConfig.isTrustAnyCert()) {
					smtpProperties.setProperty(
							"mail.smtps.ssl.trust",
							"*"
					);
				}
				break;
			// Plain SMTP with STARTTLS off and no protocol list or trust setting.
			case SMTP:
				smtpProperties.setProperty("mail.smtp.starttls.enable", "false");
				smtpProperties.setProperty("mail.transport.protocol", "smtp");
				smtpProperties.setProperty("mail.smtp.port", String.valueOf(smtpConfig.getSmtpPort()));
				smtpProperties.setProperty("mail.transport.protocol.rfc822", "smtp");
				break;
			// STARTTLS over the smtp protocol; when trustAnyCert is set, trust is opened under
			// both prefixes.
			case TLS:
				smtpProperties.setProperty("mail.transport.protocol", "smtp");
				smtpProperties.setProperty("mail.smtps.starttls.enable", "true");
				smtpProperties.setProperty("mail.smtp.starttls.enable", "true");
				smtpProperties.setProperty("mail.smtp.port", String.valueOf(smtpConfig.getSmtpPort()));
				smtpProperties.setProperty("mail.transport.protocol.rfc822", "smtp");
				smtpProperties.setProperty("mail.smtps.ssl.protocols", allowedSSLProtocols);
				if (smtpConfig.isTrustAnyCert()) {
					smtpProperties.setProperty(
							"mail.smtps.ssl.trust",
							"*"
					);
				}
				if (smtpConfig.isTrustAnyCert()) {
					smtpProperties.setProperty(
							"mail.smtp.ssl.trust",
							"*"
					);
				}
				break;
			// The same smtps setup as SSL, but with the STARTTLS flags on.
			case TLS_SSL:
				smtpProperties.setProperty("mail.transport.protocol", "smtps");
				smtpProperties.setProperty("mail.smtps.starttls.enable", "true");
				smtpProperties.setProperty("mail.smtp.starttls.enable", "true");
				smtpProperties.setProperty("mail.smtps.port", String.valueOf(smtpConfig.getSmtpPort()));
				smtpProperties.setProperty("mail.transport.protocol.rfc822", "smtps");
				smtpProperties.setProperty("mail.smtps.ssl.protocols", "SSLv3 " + allowedSSLProtocols);
				if (smtpConfig.isTrustAnyCert()) {
					smtpProperties.setProperty(
							"mail.smtps.ssl.trust",
							"*"
					);
				}
				break;
			// smtps with XOAUTH2 as the only mechanism, so the access token that send passes as
			// the password is used for login; no trust override is set here.
			case O365:
				smtpProperties.setProperty("mail.transport.protocol", "smtps");
				smtpProperties.setProperty("mail.smtps.starttls.enable", "true");
				smtpProperties.setProperty("mail.smtp.starttls.enable", "true");
				smtpProperties.setProperty("mail.smtps.port", String.valueOf(smtpConfig.getSmtpPort()));
				smtpProperties.setProperty("mail.transport.protocol.rfc822", "smtps");
				smtpProperties.setProperty("mail.smtps.ssl.protocols", allowedSSLProtocols);
				smtpProperties.setProperty(
						"mail.smtp.auth.mechanisms",
						"XOAUTH2"
				);
				smtpProperties.setProperty(
						"mail.smtps.auth.mechanisms",
						"XOAUTH2"
				);
				break;
		}

		// The auth flags follow whether a user is set, which matches send, since it passes
		// credentials only in that case.
		if (!StringUtils.isNullOrEmpty(smtpConfig.getSmtpUser())) {
			smtpProperties.setProperty(
					"mail.smtp.auth",
					"true"
			);
			smtpProperties.setProperty(
					"mail.smtps.auth",
					"true"
			);
			smtpProperties.setProperty(
					"mail.auth",
					"true"
			);
		} else {
			smtpProperties.setProperty(
					"mail.smtp.auth",
					"false"
			);
			smtpProperties.setProperty(
					"mail.smtps.auth",
					"false"
			);
			smtpProperties.setProperty(
					"mail.auth",
					"false"
			);
		}

		// Without a server, mail.host is left unset.
		if (!StringUtils.isNullOrEmpty(smtpConfig.getSmtpServer())) {
			smtpProperties.setProperty(
					"mail.host",
					smtpConfig.getSmtpServer()
			);
		}

		/**
		 * Tries to default the mail sender address in the case the sender is not overwritten by mail send call
		 */
		smtpProperties.setProperty(
				"mail.from",
				smtpConfig.getSenderAddress()
		);
		if (smtpConfig.isDebug()) {
			smtpProperties.setProperty(
					"mail.debug.auth",
					"true"
			);
		}

		// Session.getInstance returns a new session on each call rather than the shared default,
		// so an earlier session keeps its old properties.
		mailSession = Session.getInstance(smtpProperties);

		if (smtpConfig.isDebug()) {
			try {
				// Output is appended to log/smtpdebug.log, relative to the working directory,
				// unless a debug file is configured; if the file cannot be opened, the session
				// keeps its default debug stream.
				if (StringUtils.isNullOrEmpty(smtpConfig.getDebugFile())) {
					mailSession.setDebugOut(
							new PrintStream(new FileOutputStream("log/smtpdebug.log", true))
					);
				} else {
					mailSession.setDebugOut(
							new PrintStream(new FileOutputStream(smtpConfig.getDebugFile(), true))
					);
				}
			} catch (FileNotFoundException e) {
			}
		}
		// Enabled only after the stream is chosen, so debug lines from here on go to that stream.
		mailSession.setDebug(smtpConfig.isDebug());

	}

	/**
	 * Send a mail using smtp method
	 */
	public void send(SMTPMail smtpMail, String clientId) throws Exception {
		try {
			// The message is bound to the current shared session, so its properties, including the
			// mail.from default, come from the last initProperties call.
			Message msg = smtpMail.getMessage(mailSession);
			msg.setHeader("X-Mailer", Branding.agentShortName);
			if (!StringUtils.isNullOrEmpty(clientId)) {
				msg.setHeader("ClientId", clientId);
			}
			switch (SMTPTransports.get(smtpConfig.getSmtpTransport())) {

				// A token is fetched on every O365 send and passed in place of the password, as
				// the XOAUTH2 mechanism set in initProperties expects.
				case O365:
					Transport.send(
							msg,
							smtpConfig.getSmtpUser(),
							o365Client.getAuthToken(smtpConfig).access_token
					);
					break;

				default:
					// With a user, user and password authenticate; without one, Transport.send
					// connects using the session properties alone.
					if (!StringUtils.isNullOrEmpty(smtpConfig.getSmtpUser())) {
						Transport.send(
								msg,
								smtpConfig.getSmtpUser(),
								smtpConfig.getSmtpPasswd()
						);
					} else {
						Transport.send(msg);
					}
					break;
			}
		} catch (MessagingException | IOException e) {
			// Messaging and I/O failures reach the caller unchanged.
			throw e;
		}

	}

	/**
	 * proxy matters only for O365, where it is used to create the token client or update its
	 * proxy.
	 */
	public static SMTPMailer getInstance(SMTPProperties smtpConfig,
										 String allowedSSLProtocols,
										 ProxyConfig proxy) {
		if (instance == null) {
			instance = new SMTPMailer();
		}

		instance.initProperties(
				smtpConfig,
				allowedSSLProtocols
		);

		// A client built by an earlier O365 call is kept and only its proxy is updated; switching
		// to another transport leaves it in place.
		if (SMTPTransports.get(smtpConfig.getSmtpTransport()) == SMTPTransports.O365) {
			if (instance.o365Client == null) {
				instance.o365Client = new O365Client(proxy);
			} else {
				instance.o365Client.setProxy(proxy);
			}
		}

		return instance;
	}

}
