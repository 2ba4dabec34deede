/*
 * Lists the mail-store protocols, each with the numeric code that MailStoreProperties stores and a
 * default port. get maps a stored code back to its constant. Jackson writes each constant as an
 * object built from its getters, not as a bare name.
 */
package components.common.mail.store;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.common.locale.ThreadLocalizer;

import javax.xml.bind.annotation.XmlRootElement;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown=true)
public enum MailStoreTypes {
	POP3(1,110),
	POP3_SSL(6,995),
	POP3_TLS(7,110),
	POP3_TLS_SSL(8,995),
	IMAP(2,143),
	IMAP_SSL(3,993),
	IMAP_TLS(4,143),
	IMAP_TLS_SSL(5,993),
	/**
	 * Only these two entries fix a server host; every other constant leaves uri null.
	 */
	O365_IMAP(9,993,"outlook.office365.com"),
	O365_POP(10,995,"outlook.office365.com");

	public int getValue() {
		return value;
	}

	public String getName() {
		return this.name();
	}

	public String getDisplayValue() {
		return ThreadLocalizer.getEnumLocalizer().translate(this);
	}

	public int getPort() {
		return port;
	}

	/**
	 * Returns the port, the same value as getPort.
	 */
	public int getXvalue() {
		return port;
	}

	public String getUri() {
		return uri;
	}

	MailStoreTypes(int value,int port) {
		this.value = value;
		this.port = port;
	}
	MailStoreTypes(int value,int port,String uri) {
		this.value = value;
		this.port = port;
		this.uri = uri;
	}
	private int value;
	private int port;
	private String uri;

	/**
	 * Scans the constants in order and returns null for a code no constant has, e.g. 0 or 11.
	 */
	public static MailStoreTypes get(int value) {
		MailStoreTypes[] values = values();
		for (MailStoreTypes type : values) {
			if (type.value == value)
				return type;
		}
		return null;
	}

}
