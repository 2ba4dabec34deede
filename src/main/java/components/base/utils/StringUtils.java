package components.base.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StringUtils {

	public static boolean isNullOrEmpty(String value) {
		return value == null || value.isEmpty();
	}

	/**
	 * @return true for null, an empty string or "0" (an unset id)
	 */
	public static boolean isNullOrEmpty0(String value) {
		return isNullOrEmpty(value) || value.equals("0");
	}

	/**
	 * Date and time for file names: yyyyMMdd_HHmmss
	 */
	public static String FormatDateTimeLong(Date date) {
		return new SimpleDateFormat("yyyyMMdd_HHmmss").format(date);
	}

	/**
	 * Date and time for file names: yyyyMMdd_HHmm
	 */
	public static String FormatDateTimeShort(Date date) {
		return new SimpleDateFormat("yyyyMMdd_HHmm").format(date);
	}

	public static String escapeHtml(String value) {
		if (value == null) return null;
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public static String unEscapeHtml(String value) {
		if (value == null) return null;
		return value.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
	}

	/**
	 * Pads on the left (right-aligned) with spaces to the given length.
	 */
	public static String padLeft(String value, int length) {
		return String.format("%" + length + "s", value);
	}

	/**
	 * Pads on the right (left-aligned) with spaces to the given length.
	 */
	public static String padRight(String value, int length) {
		return String.format("%-" + length + "s", value);
	}

	public static String padCenter(String value, int length) {
		int left = (length - value.length()) / 2;
		if (left <= 0) return padRight(value, length);
		return padRight(" ".repeat(left) + value, length);
	}
}
