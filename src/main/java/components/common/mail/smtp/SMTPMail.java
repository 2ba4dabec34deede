/*
 * Builds a JavaMail MimeMessage from addresses, a subject, an HTML body and file attachments held
 * in fields. It also extracts text from received messages. The constructor derives the sender as
 * "name<address>". getMessage produces either a single HTML part, or a multipart with the body
 * followed by each attachment under the name recorded by addAttachment. Setters copy their
 * argument with new String, so passing null throws NullPointerException.
 */
package components.common.mail.smtp;

import components.base.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

public class SMTPMail {
	private String to;
	private String bcc;
	private String cc;
	private String from;
	private String subject;
	private String body = "";
	private Date sentDate;
	private List<String> attachements = new ArrayList<String>();
	/**
	 * Maps each attachment's source path to the file name shown in the mail.
	 */
	private Map<String, String> attachementNames = new HashMap<String, String>();

	public SMTPMail(SMTPProperties smtpConfig) {
		String senderName = new String(smtpConfig.getSenderName());
		String senderAddress = new String(smtpConfig.getSenderAddress());
		if(StringUtils.isNullOrEmpty(senderName)) {
			senderName = new String(senderAddress.substring(0, senderAddress.indexOf('@')));
		}
		this.from = new String(senderName + "<" + senderAddress + ">");
	}

	public synchronized String getTo() {
		return to;
	}

	public synchronized void setTo(String to) {
		this.to = new String(to);
	}

	public synchronized String getBcc() {
		return bcc;
	}

	public synchronized void setBcc(String bcc) {
		this.bcc = new String(bcc);
	}

	public synchronized String getCc() {
		return cc;
	}

	public synchronized void setCc(String cc) {
		this.cc = new String(cc);
	}

	public synchronized String getFrom() {
		return from;
	}

	public synchronized void setFrom(String from) {
		this.from = new String(from);
	}

	public synchronized String getSubject() {
		return subject;
	}

	public synchronized void setSubject(String subject) {
		this.subject = new String(subject);
	}

	public synchronized String getBody() {
		return body;
	}

	public synchronized void setBody(String body) {
		this.body = new String(body);
	}

	public synchronized Date getSentDate() {
		return sentDate;
	}

	public synchronized void setSentDate(Date sendDate) {
		this.sentDate = sendDate;
	}

	public synchronized List<String> getAttachements() {
		return attachements;
	}

	public synchronized void setAttachements(List<String> attachements) {
		this.attachements = attachements;
	}

	/**
	 * A blank name falls back to the source path. Adding the same path twice lists the file twice,
	 * but both copies use the last name given.
	 */
	public synchronized void addAttachment(String sourceName, String name) {
		this.attachements.add(sourceName);
		if(!StringUtils.isNullOrEmpty(name)) {
			this.attachementNames.put(sourceName, name);
		}
		else {
			this.attachementNames.put(sourceName, sourceName);
		}
	}

	Message getMessage(Session mailSession) throws AddressException,
			MessagingException, IOException {

		MimeMessage msg = new MimeMessage(mailSession);

		if (!StringUtils.isNullOrEmpty(from))
			msg.setFrom(new InternetAddress(from));

		// The TO list is parsed strictly, while CC and BCC are parsed leniently and set only when
		// non-null.
		msg.setRecipients(Message.RecipientType.TO,
				InternetAddress.parse(to, true));

		if (cc != null)
			msg.setRecipients(Message.RecipientType.CC,
					InternetAddress.parse(cc, false));
		if (bcc != null)
			msg.setRecipients(Message.RecipientType.BCC,
					InternetAddress.parse(bcc, false));

		// Non-ASCII subjects become a UTF-8 Base64 encoded-word; ASCII-only subjects are left as
		// they are.
		msg.setSubject(MimeUtility.encodeText(subject,"utf-8","B"));
		msg.setSentDate(sentDate);
		if (attachements.size() > 0) {

			MimeBodyPart mbpBody = new MimeBodyPart();
			MimeBodyPart mbpAttachments = new MimeBodyPart();
			MimeMultipart mpMsg = new MimeMultipart();
			
			mbpBody.setText(body, "utf-8","html"); // en html
			
			mpMsg.addBodyPart(mbpBody);

			// Each path is attached as a file part. checkAttachements can confirm beforehand that
			// every path exists.
			for (String file : this.attachements) {
				mbpAttachments = new MimeBodyPart();
				mbpAttachments.attachFile(file);
				mbpAttachments.setFileName(attachementNames.get(file));
				mpMsg.addBodyPart(mbpAttachments);
			}	

			msg.setContent(mpMsg);
		} else {

			msg.setText(body,"utf-8","html");
		}

		return msg;
	}

	/**
	 * Returns "" for MIME types other than text/plain, text/html and multipart.
	 */
	public static String getMessageBody(Message message)
			throws MessagingException, IOException {
		String result="";
		if (message.isMimeType("text/plain") || message.isMimeType("text/html")) {
			result = new String(message.getContent().toString());
		} else if (message.isMimeType("multipart/*")) {
			MimeMultipart mimeMultipart = (MimeMultipart) message.getContent();
			result = new String(getTextFromMimeMultipart(mimeMultipart));
		}
			
			
		return result;
	}

	/**
	 * Walks the parts in order, prefixing each text with "\n". HTML parts are collected until the
	 * first text/plain part, which is appended and ends the loop. Nested multiparts are searched
	 * recursively and appended. For plain then html, only "\n"+plain is returned; for html then
	 * plain, both are.
	 */
	private static String getTextFromMimeMultipart(MimeMultipart mimeMultipart)
			throws MessagingException, IOException {
		String result = "";
		int count = mimeMultipart.getCount();
		for (int i = 0; i < count; i++) {
			BodyPart bodyPart = mimeMultipart.getBodyPart(i);
			if (bodyPart.isMimeType("text/plain")) {
				result = new String(result + "\n" + bodyPart.getContent());
				break; // stop at the first plain text part
			} else if (bodyPart.isMimeType("text/html")) {
				String html = new String((String) bodyPart.getContent());
				result = result + "\n" + html;
			} else if (bodyPart.getContent() instanceof MimeMultipart) {
				result = new String(
						result + getTextFromMimeMultipart((MimeMultipart) bodyPart.getContent()));
			}
		}
		return result;
	}

	/**
	 * Checks every file, since &= does not short-circuit. It is true for an empty list.
	 */
	public boolean checkAttachements() {
		boolean result = true;
		for (String file : attachements) {
			result &= new File(file).exists();
		}
		return result;
	}

}
