/*
 * Packs a dotted IPv4 string into a 32-bit int, splits an int into four octets, and joins octets
 * back with dots. Chaining toInteger, toArray and format gives back the same address.
 */
package components.common.net;

/**
 * Conversions between the text, the octets and the integer of an IPv4 address.
 */
public class IPv4Common {

	protected int toInteger(String address) {
		String[] parts = address.trim().split("\\.");
		if (parts.length != 4) throw new IllegalArgumentException("Not an IPv4 address: " + address);
		int result = 0;
		for (String part : parts) {
			int octet = Integer.parseInt(part);
			if (octet < 0 || octet > 255) throw new IllegalArgumentException("Not an IPv4 address: " + address);
			result = (result << 8) | octet;
		}
		return result;
	}

	protected int[] toArray(int address) {
		int[] octets = new int[4];
		for (int i = 3; i >= 0; i--) {
			octets[i] = address & 0xff;
			// The unsigned shift keeps every octet in 0..255 even when the int is negative.
			address >>>= 8;
		}
		return octets;
	}

	protected String format(int[] octets) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < octets.length; i++) {
			if (i > 0) sb.append('.');
			sb.append(octets[i]);
		}
		return sb.toString();
	}
}
