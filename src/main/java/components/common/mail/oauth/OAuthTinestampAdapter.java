/*
 * Converts between Date and the UTC timestamp text "yyyy-MM-dd HH:mm:ss'Z'" for JAXB binding, in
 * both directions.
 */
package components.common.mail.oauth;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Maps the timestamp of an OAuth error from Microsoft's sign-in ("2024-01-15 10:22:33Z", UTC) to a Date.
 */
public class OAuthTinestampAdapter extends XmlAdapter<String, Date> {

	/**
	 * Each call builds a new formatter because SimpleDateFormat is not thread-safe and one adapter
	 * may be shared.
	 */
	private static SimpleDateFormat format() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	@Override
	public Date unmarshal(String value) throws Exception {
		// Missing or empty text becomes null instead of a parse error.
		if (value == null || value.isEmpty()) return null;
		return format().parse(value);
	}

	@Override
	public String marshal(Date value) throws Exception {
		if (value == null) return null;
		return format().format(value);
	}
}
