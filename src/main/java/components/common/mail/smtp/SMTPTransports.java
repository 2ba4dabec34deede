/*
 * Lists the connection modes SMTPMailer can configure, each with the numeric code stored in
 * SMTPProperties and a default port; O365 also carries a host.
 */
package components.common.mail.smtp;

import com.fasterxml.jackson.annotation.JsonFormat;

import components.common.locale.ThreadLocalizer;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum SMTPTransports {

	SMTP(1, 25), SSL(2, 465), TLS(3, 587), TLS_SSL(4, 587), O365(5, 587, "smtp.office365.com");

	private int value;
	private int port;
	private String uri;

	public int getValue() {
		return value;
	}

	public String getName() {
		return name();
	}

	public String getDisplayValue() {
		return ThreadLocalizer.getEnumLocalizer().translate(this);
	}

	public int getPort() {
		return port;
	}

	/**
	 * Returns the port, the same as getPort.
	 */
	public int getXvalue() {
		return port;
	}

	public String getUri() {
		return uri;
	}

	SMTPTransports(int value, int port) {
		this.value = value;
		this.port = port;
	}

	SMTPTransports(int value, int port, String uri) {
		this.value = value;
		this.port = port;
		this.uri = uri;
	}

	/**
	 * Returns the first constant whose code matches, or null for an unknown code such as 0.
	 */
	public static SMTPTransports get(int value) {
		for (SMTPTransports l : SMTPTransports.values()) {
			if (l.value == value) {
				return l;
			}
		}
		return null;
	}

}
