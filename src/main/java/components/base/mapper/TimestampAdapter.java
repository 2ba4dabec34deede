/*
 * Converts Timestamps to and from text for JAXB in the pattern below, creating a new
 * SimpleDateFormat on each call so that no formatter is shared between threads.
 */
package components.base.mapper;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Maps a java.sql.Timestamp to an ISO 8601 date and time with milliseconds and offset.
 */
public class TimestampAdapter extends XmlAdapter<String, Timestamp> {

	private static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

	@Override
	public Timestamp unmarshal(String value) throws Exception {
		// Null or empty text maps to a null Timestamp.
		if (value == null || value.isEmpty()) return null;
		return new Timestamp(new SimpleDateFormat(FORMAT).parse(value).getTime());
	}

	@Override
	public String marshal(Timestamp value) throws Exception {
		if (value == null) return null;
		// Only milliseconds are written, so any nanoseconds beyond them are lost on a round trip.
		return new SimpleDateFormat(FORMAT).format(value);
	}
}
