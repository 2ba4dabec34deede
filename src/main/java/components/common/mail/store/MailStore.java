/*
 * Wraps one JavaMail session, store and open folder for reading and managing mail over IMAP or
 * POP3, in plain, STARTTLS, SSL and OAuth variants. Callers must run initProperties first: it
 * filters the SSL protocol list, creates the session and fills the protocol-specific properties
 * chosen by the configured store type. Then connect picks the matching store provider, logs in
 * with a password or an OAuth access token, and opens the configured folder read-write. The
 * search, flag, append and delete methods all work on that shared folder. disconnect closes
 * everything and clears the session, so initProperties must run again before the next connect; the
 * attachment helpers only need a Message.
 */
package components.common.mail.store;

import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.common.configuration.ProxyConfig;
import components.common.mail.oauth.O365Client;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.search.AndTerm;
import javax.mail.search.FlagTerm;
import javax.mail.search.SearchTerm;

public class MailStore {

	/**
	 * Set only by initProperties and read later by connect and deleteMessage, so both fail if
	 * initProperties was never called.
	 */
	private MailStoreProperties mailStoreConfig;
	/**
	 * Reassigned to the session's own properties object after the session is built, so every
	 * setProperty call below goes into what the session reads.
	 */
	private Properties mailStoreProperties;
	/**
	 * Created in initProperties; store and folder below are set by connect; disconnect sets all
	 * three back to null.
	 */
	private Session session;
	private Store store;
	private Folder folder;
	/**
	 * Fetch chunk size in bytes, 4 × 1024 × 1024, written into every protocol's fetchsize property
	 * alongside partialfetch.
	 */
	private String fetchSize = "4194304";
	/**
	 * Static, so every MailStore instance shares one OAuth client; it is created on the first
	 * OAuth connect and only has its proxy replaced after that.
	 */
	private static O365Client o365Client;

	/**
	 * Leaves every field unset; nothing works until initProperties is called.
	 */
	public MailStore() {
	}

	/**
	 * Set the mail store properties.
	 * 
	 * @param mailStoreConfig
	 * @param allowedSSLProtocols comma separated list of SSL protocols
	 * @throws Exception
	 */
	public void initProperties(MailStoreProperties mailStoreConfig,
			String allowedSSLProtocols) throws Exception {
		// split protos, dropping TLSv1.3 on older JVMs
		String[] splitProto = allowedSSLProtocols.split(",");
		// The string is rebuilt as a space-separated list. For example, "TLSv1.2,TLSv1.3" becomes
		// "TLSv1.2" when the JVM check below drops TLSv1.3. Entries are not trimmed, so only an
		// entry that is exactly tlsv1.3, in any letter case, can be dropped.
		allowedSSLProtocols = "";
		for (String s : splitProto) {
			// TLSv1.3 is kept only when the major version value is at least 52 and the build
			// number is at least 261; failing either test drops it. A major version string that is
			// not numeric makes Float.parseFloat throw, which aborts initProperties.
			if ((Float.parseFloat(RuntimeUtils.getInstance().javaMajorVersion) < 52
					|| RuntimeUtils.getInstance().javaBuildNo < 261)
					&& s.equalsIgnoreCase("tlsv1.3")) {
				continue;
			}
			allowedSSLProtocols += s + " ";
		}
		// Strips the trailing space left by the loop. An empty input splits to one empty entry,
		// giving " " and then "".
		if (allowedSSLProtocols.endsWith(" ")) {
			allowedSSLProtocols = allowedSSLProtocols.substring(0,
					allowedSSLProtocols.length() - 1);
		}

		this.mailStoreConfig = mailStoreConfig;

		mailStoreProperties = new Properties();
		// Session.getInstance builds a new session on each call, so repeated initProperties calls
		// never share debug or protocol settings.
		session = Session.getInstance(mailStoreProperties);
		// Dump session debug to file when debug is enabled.
		if (mailStoreConfig.isMailStoreDebug()) {
			// The debug file is opened in append mode. The default path log/mailstoredebug.log is
			// relative to the working directory. If the file cannot be opened, the exception is
			// swallowed and the session keeps its default debug stream.
			try {
				if (StringUtils.isNullOrEmpty(mailStoreConfig
						.getMailStoreDebugFile())) {
					session.setDebugOut(new PrintStream(
							new FileOutputStream("log/mailstoredebug.log",
									true)));
				} else {
					session.setDebugOut(new PrintStream(
							new FileOutputStream(mailStoreConfig
									.getMailStoreDebugFile(), true)));
				}
			} catch (FileNotFoundException e) {
				// eat it
			}
		}

		mailStoreProperties = session.getProperties();
		// The general and auth debug switches both follow the same configuration flag as
		// session.setDebug below.
		mailStoreProperties.setProperty("mail.debug",
				String.valueOf(mailStoreConfig.isMailStoreDebug()));
		mailStoreProperties.setProperty("mail.debug.auth",
				String.valueOf(mailStoreConfig.isMailStoreDebug()));
		session.setDebug(mailStoreConfig.isMailStoreDebug());

		// MailStoreTypes.get maps the configured type to the enum. A null result makes this switch
		// throw NullPointerException; an unmatched value reaches default and sets only the debug
		// keys.
		switch (MailStoreTypes.get(mailStoreConfig.getMailStoreType())) {
		case IMAP:
			// IMAP
			mailStoreProperties.setProperty("mail.imap.port",
					String.valueOf(mailStoreConfig.getMailStoreServerPort()));
			// The read timeout and the write timeout share one configured value; the connection
			// timeout has its own setting.
			mailStoreProperties.setProperty("mail.imap.timeout",
					String.valueOf(mailStoreConfig.getMailStoreTimeout()));
			mailStoreProperties.setProperty("mail.imap.writetimeout",
					String.valueOf(mailStoreConfig.getMailStoreTimeout()));
			mailStoreProperties.setProperty("mail.imap.connectiontimeout",
					String.valueOf(mailStoreConfig
							.getMailStoreConnectionTimeout()));
			mailStoreProperties.setProperty("mail.imap.fetchsize", fetchSize);
			// With partialfetch on, large message bodies are read in fetchSize chunks rather than
			// in one request.
			mailStoreProperties.setProperty("mail.imap.partialfetch", "true");
			break;

		// Keys use the imaps prefix because connect opens the "imaps" provider, and JavaMail reads
		// properties prefixed with the provider's protocol name.
		case IMAP_SSL:
			// IMAPS
			mailStoreProperties.setProperty("mail.imaps.port",
					String.valueOf(mailStoreConfig.getMailStoreServerPort()));
			mailStoreProperties.setProperty("mail.imaps.connectiontimeout",
					String.valueOf(mailStoreConfig
							.getMailStoreConnectionTimeout()));
			mailStoreProperties.setProperty("mail.imaps.timeout",
					String.valueOf(mailStoreConfig.getMailStoreTimeout()));
			mailStoreProperties.setProperty("mail.imaps.writetimeout",
					String.valueOf(mailStoreConfig.getMailStoreTimeout()));
			mailStoreProperties.setProperty("mail.imaps.ssl.enable", "true");
			mailStoreProperties.setProperty(
					"mail.imaps.ssl.checkserveridentity", "true");
			mailStoreProperties.setProperty("mail.imaps.fetchsize", fetchSize);
			mailStoreProperties.setProperty("mail.imaps.partialfetch", "true");
			// Takes the filtered, space-separated protocol list built at the top of this method.
			mailStoreProperties.setProperty("mail.imaps.ssl.protocols",
					allowedSSLProtocols);
			break;

		// Plain imap provider upgraded with STARTTLS. With required set to true, login fails if
		// the server does not offer the upgrade.
		case IMAP_TLS:
			// IMAP
			mailStoreProperties.setProperty("mail.imap.port",
					String.valueOf(mailStoreConfig.getMailStoreServerPort()));
			mailStoreProperties.setProperty("mail.imap.connectiontimeout",
					String.valueOf(mailStoreConfig
							.getMailStoreConnectionTimeout()));
			mailStoreProperties.setProperty("mail.imap.timeout",
					String.valueOf(mailStoreConfig.getMailStoreTimeout()));
			mailStoreProperties.setProperty("mail.imap.writetimeout",
					String.valueOf(mailStoreConfig.getMailStoreTimeout()));
			mailStoreProperties.setProperty(
					"mail.imap.ssl.checkserveridentity", "true");
			mailStoreProperties.setProperty(
					"mail.imaps.ssl.checkserveridentity", "true");
			mailStoreProperties.setProperty("mail.imap.starttls.enable", "true");
			mailStoreProperties.setProperty("mail.imap.starttls.required",
					"true");
			mailStoreProperties.setProperty("mail.imaps.ssl.protocols",
					allowedSSLProtocols);
			mailStoreProperties.setProperty("mail.imap.fetchsize", fetchSize);
			mailStoreProperties.setProperty("mail.imap.partialfetch", "true");
			break;

		// Implicit SSL on the imaps provider, with the STARTTLS keys also set to enabled and
		// required.
		case IMAP_TLS_SSL:
			// IMAPS
			mailStoreProperties.setProperty("mail.imaps.port",
					String.valueOf(mailStoreConfig.getMailStoreServerPort()));
			mailStoreProperties.setProperty("mail.imaps.connectiontimeout",
					String.valueOf(mailStoreConfig
							.getMailStoreConnectionTimeout()));
			mailStoreProperties.setProperty("mail.imaps.timeout",
					String.valueOf(mailStoreConfig.getMailStoreTimeout()));
			mailStoreProperties.setProperty("mail.imaps.writetimeout",
					String.valueOf(mailStoreConfig.getMailStoreTimeout()));
			mailStoreProperties.setProperty("mail.imaps.ssl.enable", "true");
			mailStoreProperties.setProperty(
					"mail.imaps.ssl.checkserveridentity", "true");
			mailStoreProperties.setProperty("mail.imaps.starttls.enable",
					"true");
			mailStoreProperties.setProperty("mail.imaps.starttls.required",
					"true");
			mailStoreProperties.setProperty("mail.imaps.ssl.protocols",
					allowedSSLProtocols);
			mailStoreProperties.setProperty("mail.imaps.fetchsize", fetchSize);
			mailStoreProperties.setProperty("mail.imaps.partialfetch", "true");
			break;

		// TLS and SSL are switched off explicitly, so the whole session to the server is
		// unencrypted.
		case POP3:
			// POP3
			mailStoreProperties.setProperty("mail.pop3.port",
					String.valueOf(mailStoreConfig.getMailStoreServerPort()));
			mailStoreProperties.setProperty("mail.pop3.starttls.enable",
					"false");
			mailStoreProperties.setProperty("mail.pop3.starttls.required",
					"false");
			mailStoreProperties
					.setProperty("mail.pop3.ssl.enable", "false");
			mailStoreProperties
					.setProperty("mail.pop3.ssl.checkserveridentity", "true");
			mailStoreProperties.setProperty("mail.pop3.connectiontimeout",
					String.valueOf(mailStoreConfig
							.getMailStoreConnectionTimeout()));
			mailStoreProperties.setProperty("mail.pop3.timeout",
					String.valueOf(mailStoreConfig.getMailStoreTimeout()));
			mailStoreProperties.setProperty("mail.pop3.writetimeout",
					String.valueOf(mailStoreConfig.getMailStoreTimeout()));
			mailStoreProperties.setProperty("mail.pop3.fetchsize", fetchSize);
			mailStoreProperties.setProperty("mail.pop3.partialfetch", "true");
			break;

		// Plain pop3 provider, where STARTTLS is both enabled and required.
		case POP3_TLS:
			// POP3
			mailStoreProperties.setProperty("mail.pop3.port",
					String.valueOf(mailStoreConfig.getMailStoreServerPort()));
			mailStoreProperties.setProperty("mail.pop3.starttls.enable", "true");
			mailStoreProperties.setProperty("mail.pop3.starttls.required",
					"true");
			mailStoreProperties.setProperty("mail.pop3.ssl.enable", "false");
			mailStoreProperties.setProperty(
					"mail.pop3.ssl.checkserveridentity", "true");
			mailStoreProperties.setProperty("mail.pop3.connectiontimeout",
					String.valueOf(mailStoreConfig
							.getMailStoreConnectionTimeout()));
			mailStoreProperties.setProperty("mail.pop3.timeout",
					String.valueOf(mailStoreConfig.getMailStoreTimeout()));
			mailStoreProperties.setProperty("mail.pop3.writetimeout",
					String.valueOf(mailStoreConfig.getMailStoreTimeout()));
			mailStoreProperties.setProperty("mail.pop3.fetchsize", fetchSize);
			mailStoreProperties.setProperty("mail.pop3.partialfetch", "true");
			mailStoreProperties.setProperty("mail.pop3s.ssl.protocols",
					allowedSSLProtocols);
			break;

		// Implicit SSL on pop3s; STARTTLS is enabled but not required.
		case POP3_SSL:
			// POP3S
			mailStoreProperties.setProperty("mail.pop3s.port",
					String.valueOf(mailStoreConfig.getMailStoreServerPort()));
			mailStoreProperties.setProperty("mail.pop3s.starttls.enable",
					"true");
			mailStoreProperties.setProperty("mail.pop3s.starttls.required",
					"false");
			mailStoreProperties.setProperty("mail.pop3s.ssl.enable", "true");
			mailStoreProperties.setProperty(
					"mail.pop3s.ssl.checkserveridentity", "true");
			mailStoreProperties.setProperty("mail.pop3s.connectiontimeout",
					String.valueOf(mailStoreConfig
							.getMailStoreConnectionTimeout()));
			mailStoreProperties.setProperty("mail.pop3s.timeout",
					String.valueOf(mailStoreConfig.getMailStoreTimeout()));
			mailStoreProperties.setProperty("mail.pop3s.writetimeout",
					String.valueOf(mailStoreConfig.getMailStoreTimeout()));
			mailStoreProperties.setProperty("mail.pop3s.fetchsize", fetchSize);
			mailStoreProperties.setProperty("mail.pop3s.partialfetch", "true");
			mailStoreProperties.setProperty("mail.pop3s.ssl.protocols",
					allowedSSLProtocols);
			break;

		// Like POP3_SSL, except that STARTTLS is also required.
		case POP3_TLS_SSL:
			// POP3S
			mailStoreProperties.setProperty("mail.pop3s.port",
					String.valueOf(mailStoreConfig.getMailStoreServerPort()));
			mailStoreProperties.setProperty("mail.pop3s.starttls.enable",
					"true");
			mailStoreProperties.setProperty("mail.pop3s.starttls.required",
					"true");
			mailStoreProperties.setProperty("mail.pop3s.ssl.enable", "true");
			mailStoreProperties.setProperty(
					"mail.pop3s.ssl.checkserveridentity", "true");
			mailStoreProperties.setProperty("mail.pop3s.connectiontimeout",
					String.valueOf(mailStoreConfig
							.getMailStoreConnectionTimeout()));
			mailStoreProperties.setProperty("mail.pop3s.timeout",
					String.valueOf(mailStoreConfig.getMailStoreTimeout()));
			mailStoreProperties.setProperty("mail.pop3s.writetimeout",
					String.valueOf(mailStoreConfig.getMailStoreTimeout()));
			mailStoreProperties.setProperty("mail.pop3s.fetchsize", fetchSize);
			mailStoreProperties.setProperty("mail.pop3s.partialfetch", "true");
			mailStoreProperties.setProperty("mail.pop3s.ssl.protocols",
					allowedSSLProtocols);
			break;

		// XOAUTH2 is the only auth mechanism offered. The user property goes with the token, which
		// connect passes in as the password.
		case O365_IMAP:
			// IMAP with OAuth
			mailStoreProperties.setProperty("mail.imap.port",
					String.valueOf(mailStoreConfig.getMailStoreServerPort()));
			mailStoreProperties.setProperty("mail.imap.connectiontimeout",
					String.valueOf(mailStoreConfig
							.getMailStoreConnectionTimeout()));
			mailStoreProperties.setProperty("mail.imap.timeout",
					String.valueOf(mailStoreConfig.getMailStoreTimeout()));
			mailStoreProperties.setProperty("mail.imap.writetimeout",
					String.valueOf(mailStoreConfig.getMailStoreTimeout()));
			mailStoreProperties.setProperty("mail.imap.ssl.enable", "true");
			mailStoreProperties.setProperty(
					"mail.imap.ssl.checkserveridentity", "true");
			mailStoreProperties.setProperty("mail.imap.starttls.enable", "true");
			mailStoreProperties.setProperty("mail.imap.starttls.required",
					"true");
			mailStoreProperties.setProperty("mail.imap.ssl.protocols",
					allowedSSLProtocols);
			mailStoreProperties.setProperty("mail.imap.fetchsize", fetchSize);
			mailStoreProperties.setProperty("mail.imap.partialfetch", "true");
			mailStoreProperties.setProperty("mail.imap.auth", "true");
			mailStoreProperties.setProperty("mail.imap.auth.mechanisms",
					"XOAUTH2");
			mailStoreProperties.setProperty("mail.imap.user",
					mailStoreConfig.getMailStoreUser());
			break;

		// POP3 with XOAUTH2; the two-line format property makes the token go in a separate line
		// from the AUTH command.
		case O365_POP:
			// POP3 with OAuth
			mailStoreProperties.setProperty("mail.pop3.port",
					String.valueOf(mailStoreConfig.getMailStoreServerPort()));
			mailStoreProperties.setProperty("mail.pop3.starttls.enable",
					"true");
			mailStoreProperties.setProperty("mail.pop3.starttls.required",
					"false");
			mailStoreProperties.setProperty("mail.pop3.ssl.enable", "true");
			mailStoreProperties.setProperty(
					"mail.pop3.ssl.checkserveridentity", "true");
			mailStoreProperties.setProperty("mail.pop3.connectiontimeout",
					String.valueOf(mailStoreConfig
							.getMailStoreConnectionTimeout()));
			mailStoreProperties.setProperty("mail.pop3.timeout",
					String.valueOf(mailStoreConfig.getMailStoreTimeout()));
			mailStoreProperties.setProperty("mail.pop3.writetimeout",
					String.valueOf(mailStoreConfig.getMailStoreTimeout()));
			mailStoreProperties.setProperty("mail.pop3.fetchsize", fetchSize);
			mailStoreProperties.setProperty("mail.pop3.partialfetch", "true");
			mailStoreProperties.setProperty("mail.pop3.ssl.protocols",
					allowedSSLProtocols);
			mailStoreProperties.setProperty("mail.pop3.auth", "true");
			mailStoreProperties.setProperty("mail.pop3.auth.mechanisms",
					"XOAUTH2");
			mailStoreProperties.setProperty(
					"mail.pop3.auth.xoauth2.two.line.authentication.format",
					"true");
			mailStoreProperties.setProperty("mail.pop3.user",
					mailStoreConfig.getMailStoreUser());
			break;

		// An unknown type leaves only the debug properties set.
		default:
			break;
		}

	}

	/**
	 * Connect to the store and set the folder.
	 * 
	 * @param proxy proxy used to fetch the OAuth token
	 * @throws Exception
	 */
	public void connect(ProxyConfig proxy) throws Exception {
		// Set to true only for the two OAuth store types; it decides how the login below is done.
		boolean useOAuth = false;

		// Each provider name must match the property prefix that initProperties wrote for the same
		// type, or those settings are ignored.
		switch (MailStoreTypes.get(mailStoreConfig.getMailStoreType())) {
		case IMAP:
			// IMAP
			store = session.getStore("imap");
			break;

		case IMAP_SSL:
			// IMAPS
			store = session.getStore("imaps");
			break;

		case IMAP_TLS:
			// IMAP TLS
			store = session.getStore("imap");
			break;

		case IMAP_TLS_SSL:
			// IMAP TLS + SSL
			store = session.getStore("imaps");
			break;

		case POP3:
			// POP3
			store = session.getStore("pop3");
			break;

		case POP3_SSL:
			// POP3 SSL
			store = session.getStore("pop3s");
			break;

		case POP3_TLS:
			// POP3 TLS
			store = session.getStore("pop3");
			break;

		case POP3_TLS_SSL:
			// POP3 TLS + SSL
			store = session.getStore("pop3s");
			break;

		case O365_IMAP:
			// IMAP with OAuth
			useOAuth = true;
			store = session.getStore("imap");
			break;

		case O365_POP:
			// POP3 with OAuth
			useOAuth = true;
			store = session.getStore("pop3");
			break;

		// The store field keeps its previous value. That is null on first use or after disconnect,
		// and then store.connect below throws NullPointerException.
		default:
			break;
		}

		if (useOAuth) {
			// Because the client is static, a later connect from any instance replaces the proxy
			// that all instances use.
			if (o365Client == null) {
				o365Client = new O365Client(proxy);
			} else {
				o365Client.setProxy(proxy);
			}

			// A fresh token is requested on every connect, and its access_token field is sent as
			// the password for XOAUTH2.
			store.connect(mailStoreConfig.getMailStoreServer(),
					mailStoreConfig.getMailStoreUser(), o365Client
							.getAuthToken(mailStoreConfig).access_token);
		} else {
			// The password path; server, user and password all come from the configuration set in
			// initProperties.
			store.connect(mailStoreConfig.getMailStoreServer(),
					mailStoreConfig.getMailStoreUser(),
					mailStoreConfig.getMailStorePasswd());
		}

		// The folder name comes from the configuration. READ_WRITE is needed by markRead and
		// deleteMessage, and open throws if the folder does not exist.
		folder = store.getFolder(mailStoreConfig.getMailStoreFolder());
		// mark ReadWrite so we can delete entries
		folder.open(Folder.READ_WRITE);
	}

	/**
	 * Clean up send and folder objects and close the connections
	 * 
	 * @throws MessagingException
	 */
	public void disconnect() throws MessagingException {
		// close(true) expunges messages flagged DELETED. For POP3 stores, this is when
		// deleteMessage actually takes effect.
		if (folder != null) {
			// close folder
			if (folder.isOpen()) {
				folder.close(true);
			}

			// pause before returning
			try {
				// A fixed three-second wait runs only when a folder existed. An interrupt ends the
				// wait early and is swallowed.
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				// eat it
			}
		}
		// close connect to store
		if (store != null) {
			// Checks isConnected so that calling disconnect twice does not try to close a closed
			// store.
			if (store.isConnected()) {
				store.close();
			}
		}

		// Clearing the session means connect cannot run again until initProperties rebuilds it.
		folder = null;
		store = null;
		session = null;
	}

	/**
	 * Close the folder
	 * 
	 * @throws MessagingException
	 */
	public void closeFolder() throws MessagingException {
		// Same close-and-pause as disconnect, but the folder field stays set and the store stays
		// connected.
		if (folder != null) {
			// close folder
			if (folder.isOpen()) {
				folder.close(true);
			}

			// pause before returning
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				// eat it
			}
		}
	}

	/**
	 * Close the Store
	 * 
	 * @throws MessagingException
	 */
	public void closeStore() throws MessagingException {
		// close connect to store
		if (store != null) {
			// Unlike disconnect, this leaves the store, folder and session fields set.
			if (store.isConnected()) {
				store.close();
			}
		}
	}

	/**
	 * Return a list of messages whose subject starts with the given subject.
	 * 
	 * @param notSeen only return unread messages
	 * @param subject
	 * @return MessageList
	 * @throws MessagingException
	 */
	public MessageList searchSubjectStartsWith(boolean notSeen, String subject)
			throws MessagingException {

		// The custom subject term has no server-side equivalent, so JavaMail calls its match
		// method on messages read from the folder.
		SearchTerm subjectTerm = new SearchSubjectStartsWith(subject);
		SearchTerm searchTerm = null;
		// FlagTerm with false matches messages whose SEEN flag is clear, so the AND keeps only
		// unread messages whose subject also matches.
		if (notSeen) {
			Flags seenFlag = new Flags(Flags.Flag.SEEN);
			FlagTerm unseenFlagTerm = new FlagTerm(seenFlag, false);
			searchTerm = new AndTerm(unseenFlagTerm, subjectTerm);
		} else {
			searchTerm = subjectTerm;
		}
		// Searches every message in the folder opened by connect; before connect the folder is
		// null and this line throws.
		Message[] messages = folder.search(searchTerm);

		// An empty search result gives an empty sorted list, not null.
		MessageList m = new MessageList(Arrays.asList(messages));
		m.sortBySendDate();

		return m;
	}

	/**
	 * Return a list of messages whose subject ends with the given subject.
	 * 
	 * @param notSeen only return unread messages
	 * @param subject
	 * @return MessageList
	 * @throws MessagingException
	 */
	public MessageList searchSubjectEndsWith(boolean notSeen, String subject)
			throws MessagingException {

		// Plain, case-sensitive suffix match with no REGEX! handling. An empty subject matches
		// every message that has a subject.
		SearchTerm subjectTerm = new SearchSubjectEndsWith(subject);
		SearchTerm searchTerm = null;
		if (notSeen) {
			Flags seenFlag = new Flags(Flags.Flag.SEEN);
			FlagTerm unseenFlagTerm = new FlagTerm(seenFlag, false);
			searchTerm = new AndTerm(unseenFlagTerm, subjectTerm);
		} else {
			searchTerm = subjectTerm;
		}
		Message[] messages = folder.search(searchTerm);

		MessageList m = new MessageList(Arrays.asList(messages));
		m.sortBySendDate();

		return m;
	}

	/**
	 * Return a list of messages whose subject contains the given subject.
	 * 
	 * @param notSeen only return unread messages
	 * @param subject
	 * @return MessageList
	 * @throws MessagingException
	 */
	public MessageList searchSubjectContains(boolean notSeen, String subject)
			throws MessagingException {

		// Plain, case-sensitive substring match with no REGEX! handling.
		SearchTerm subjectTerm = new SearchSubjectContains(subject);
		SearchTerm searchTerm = null;
		if (notSeen) {
			Flags seenFlag = new Flags(Flags.Flag.SEEN);
			FlagTerm unseenFlagTerm = new FlagTerm(seenFlag, false);
			searchTerm = new AndTerm(unseenFlagTerm, subjectTerm);
		} else {
			searchTerm = subjectTerm;
		}
		Message[] messages = folder.search(searchTerm);

		MessageList m = new MessageList(Arrays.asList(messages));
		m.sortBySendDate();

		return m;
	}

	/**
	 * Set or clear the SEEN flag of a message
	 * 
	 * @param message
	 * @param read
	 * @throws MessagingException
	 */
	public void markRead(Message message, boolean read)
			throws MessagingException {
		// Passing true marks the message read and false marks it unread. The change depends on the
		// folder having been opened read-write by connect.
		message.setFlag(Flags.Flag.SEEN, read);
	}

	/**
	 * Adds a message to a Store.
	 * 
	 * @param message
	 * @throws MessagingException
	 */
	public void addMessage(Message message) throws MessagingException {
		// appendMessages takes an array, so the single message is wrapped in a one-element array
		// and added to the configured folder.
		Message[] msg = new Message[1];
		msg[0] = message;
		folder.appendMessages(msg);
	}

	/**
	 * Mark a message to be deleted.
	 * 
	 * @param message
	 * @throws MessagingException
	 */
	public void deleteMessage(Message message) throws MessagingException {
		// The DELETED flag is set on every store type; when the message is really removed depends
		// on the type below.
		message.setFlag(Flags.Flag.DELETED, true);
		switch (MailStoreTypes.get(getMailStoreConfig().getMailStoreType())) {
		case IMAP:
		case IMAP_SSL:
		case IMAP_TLS:
		case IMAP_TLS_SSL:
		// expunge removes every DELETED-flagged message in the folder, not just this one, and
		// renumbers the messages that remain.
		case O365_IMAP:
			// IMAP stores expunge right away
			folder.expunge();
			break;

		// POP3 deletions happen only when the folder is closed with expunge, in disconnect or
		// closeFolder.
		default:
			// other stores delete when the folder is closed
			break;
		}
	}

	/**
	 * Search for a messages that start with a subject. Can use a regex if
	 * mailSubject starts with 'REGEX!'
	 * 
	 */
	protected class SearchSubjectStartsWith extends SearchTerm {
		private static final long serialVersionUID = 1L;

		/**
		 * Holds the prefix, or the regex pattern once the marker is removed; isRegex records which
		 * match rule applies.
		 */
		private String subject = "";
		private boolean isRegex = false;

		// constructor with the subject to search for
		public SearchSubjectStartsWith(String subject) {
			// replace removes every occurrence of the marker, not just the leading one. For
			// example, "REGEX!Order [0-9]+" gives the pattern "Order [0-9]+". A null subject
			// throws here.
			if (subject.startsWith("REGEX!")) {
				subject = subject.replace("REGEX!", "");
				isRegex = true;
			}
			this.subject = subject;
		}

		public boolean match(Message message) {
			try {
				// A message with no subject never matches.
				if (message.getSubject() == null) {
					return false;
				}
				if (isRegex) {
					// String.matches needs the whole subject to match. "Order [0-9]+" matches
					// "Order 42" but not "Order 42 shipped", so a prefix search needs a trailing
					// ".*". An invalid pattern throws from here.
					if (!message.getSubject().matches(subject)) {
						return false;
					}
				} else {
					if (!message.getSubject().startsWith(subject)) {
						return false;
					}
				}
			} catch (MessagingException ex) {
				ex.printStackTrace();
				return false;
			}
			return true;
		}
	}

	/**
	 * Search for a messages that end subject.
	 * 
	 */
	protected class SearchSubjectEndsWith extends SearchTerm {
		private static final long serialVersionUID = 1L;

		private String subject = "";

		// constructor with the subject to search for
		public SearchSubjectEndsWith(String subject) {
			this.subject = subject;
		}

		public boolean match(Message message) {
			try {
				if (message.getSubject() == null) {
					return false;
				}
				// Case-sensitive. The subject "Re: Invoice" matches "Invoice" but not "invoice".
				if (!message.getSubject().endsWith(subject)) {
					return false;
				}
			} catch (MessagingException ex) {
				ex.printStackTrace();
				return false;
			}
			return true;
		}
	}

	/**
	 * Search for a messages that contain subject.
	 * 
	 */
	protected class SearchSubjectContains extends SearchTerm {
		private static final long serialVersionUID = 1L;

		private String subject = "";

		// constructor with the subject to search for
		public SearchSubjectContains(String subject) {
			this.subject = subject;
		}

		public boolean match(Message message) {
			try {
				if (message.getSubject() == null) {
					return false;
				}
				// Case-sensitive. An empty search string matches every message that has a subject.
				if (!message.getSubject().contains(subject)) {
					return false;
				}
			} catch (MessagingException ex) {
				ex.printStackTrace();
				return false;
			}
			return true;
		}
	}

	/**
	 * Return the attachment bodyparts of the message.
	 * 
	 * @param message
	 * @return the attachment bodyparts, or null if the message is not multipart
	 * @throws Exception
	 */
	public List<BodyPart> getAttachments(Message message) throws Exception {
		// Returns null for a plain string body, or for any content that is not multipart. Returns
		// a possibly empty list for multipart, so callers must handle both null and empty.
		Object content = message.getContent();
		if (content instanceof String)
			return null;

		if (content instanceof Multipart) {
			Multipart multipart = (Multipart) content;
			List<BodyPart> result = new ArrayList<BodyPart>();

			for (int i = 0; i < multipart.getCount(); i++) {
				// The BodyPart overload never returns null, so addAll is safe. For example, a text
				// part plus a PDF part with a file name gives a one-element list.
				result.addAll(getAttachments(multipart.getBodyPart(i)));
			}

			return result;
		}

		return null;

	}

	/**
	 * Get attachments from the bodypart of a message
	 * 
	 * @param part
	 * @return the attachment bodyparts found in the part
	 * @throws Exception
	 */
	protected List<BodyPart> getAttachments(BodyPart part) throws Exception {
		List<BodyPart> result = new ArrayList<BodyPart>();
		Object content = part.getContent();
		// A leaf counts as an attachment when its disposition is "attachment" in any letter case
		// or when it has a file name. An inline text part with no file name adds nothing.
		if (content instanceof InputStream || content instanceof String) {
			if ("attachment".equalsIgnoreCase(part.getDisposition())
					|| !StringUtils.isNullOrEmpty(part.getFileName())) {
				result.add(part);
			} else {
				return new ArrayList<BodyPart>();
			}
		} else if (content instanceof Multipart) {
			// Recurses into nested multiparts, so attachments are found at any depth, such as
			// under an alternative part inside a mixed one. Any other content, such as a nested
			// message object, adds nothing.
			Multipart multipart = (Multipart) content;
			for (int i = 0; i < multipart.getCount(); i++) {
				BodyPart bodyPart = multipart.getBodyPart(i);
				result.addAll(getAttachments(bodyPart));
			}
		}

		return result;
	}

	/**
	 * @return the mailStoreConfig
	 */
	public synchronized MailStoreProperties getMailStoreConfig() {
		// Returns null until initProperties has run; deleteMessage depends on this value to choose
		// its deletion behavior.
		return mailStoreConfig;
	}
}
