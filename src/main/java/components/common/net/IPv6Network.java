/*
 * Models an IPv6 block as a 128-bit BigInteger address and a prefix length, deriving the mask,
 * network, last address and host count on each call instead of storing them. Strings are parsed by
 * InetAddress into unsigned BigIntegers and formatted back through a fixed 16-byte array. Unless
 * inclusiveHostCount is set, blocks wider than /127 leave their first and last addresses out of
 * the low, high, count and list results.
 */
package components.common.net;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class IPv6Network implements IPNetwork{

	/**
	 * All 128 bits set; used both to build the mask and to cut shifted values back to 128 bits.
	 */
	private static final BigInteger ALL = BigInteger.ONE.shiftLeft(128).subtract(BigInteger.ONE);
	private final BigInteger address;
	private final int prefix;
	private boolean inclusiveHostCount = false;

	public IPv6Network(String cidrNotation) {
		String[] parts = cidrNotation.split("/");
		this.address = toBigInteger(parts[0]);
		// Without a slash the block is the single address, /128.
		this.prefix = parts.length > 1 ? Integer.parseInt(parts[1]) : 128;
	}

	/**
	 * @param mask a prefix length or a netmask such as ffff:ffff:ffff:ffff::
	 */
	public IPv6Network(String address, String mask) {
		this.address = toBigInteger(address);
		// A colon marks a netmask whose set bits are counted as the prefix, giving 64 for
		// ffff:ffff:ffff:ffff::. Otherwise the text is the prefix number itself.
		this.prefix = mask.contains(":") ? toBigInteger(mask).bitCount() : Integer.parseInt(mask);
	}

	private static BigInteger toBigInteger(String address) {
		try {
			// Signum 1 reads the bytes as an unsigned magnitude, so addresses with the top bit set
			// stay positive.
			return new BigInteger(1, InetAddress.getByName(address).getAddress());
		} catch (UnknownHostException e) {
			throw new IllegalArgumentException("Not an IPv6 address: " + address, e);
		}
	}

	private static String format(BigInteger value) {
		byte[] raw = value.toByteArray();
		byte[] bytes = new byte[16];
		int n = Math.min(raw.length, 16);
		// toByteArray may add a leading sign byte, giving 17 bytes, or return fewer than 16.
		// Copying the last n bytes right-aligned drops that sign byte and zero-pads short values,
		// so 1 becomes fifteen zero bytes followed by 1.
		System.arraycopy(raw, raw.length - n, bytes, 16 - n, n);
		try {
			return InetAddress.getByAddress(bytes).getHostAddress();
		} catch (UnknownHostException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private BigInteger mask() {
		// Shifting left by the host-bit count and masking back to 128 bits leaves prefix leading
		// ones: /64 sets the top 64 bits, /0 gives zero and /128 gives all ones.
		return ALL.shiftLeft(128 - prefix).and(ALL);
	}

	private BigInteger network() {
		return address.and(mask());
	}

	private BigInteger last() {
		// Sets every host bit of the network, e.g. the low 8 bits for a /120.
		return network().or(ALL.xor(mask()));
	}

	/** the first and last addresses are counted only when inclusive, or when the network has no others */
	private boolean countsEnds() {
		return inclusiveHostCount || prefix >= 127;
	}

	private BigInteger count() {
		BigInteger count = last().subtract(network()).add(BigInteger.ONE);
		// A /126 spans 4 addresses and counts 2 when the ends are excluded. /127 and /128 keep all
		// of theirs, since subtracting 2 would leave 0 or -1.
		return countsEnds() ? count : count.subtract(BigInteger.valueOf(2));
	}

	@Override
	public boolean isInclusiveHostCount() {
		return inclusiveHostCount;
	}

	@Override
	public void setInclusiveHostCount(boolean inclusiveHostCount) {
		this.inclusiveHostCount = inclusiveHostCount;
	}

	@Override
	public String getBroadcastAddress() {
		return format(last());
	}

	@Override
	public String getNetworkAddress() {
		return format(network());
	}

	@Override
	public String getNetmask() {
		return format(mask());
	}

	@Override
	public String getAddress() {
		return format(address);
	}

	@Override
	public String getLowAddress() {
		return format(countsEnds() ? network() : network().add(BigInteger.ONE));
	}

	@Override
	public String getHighAddress() {
		return format(countsEnds() ? last() : last().subtract(BigInteger.ONE));
	}

	@Override
	public int getAddressCount() {
		// The count must fit in 31 bits. Without ends a /97 gives 2^31 - 2 and passes, but counted
		// inclusively it is 2^31 and throws; any /64 throws.
		if (count().bitLength() > 31) {
			throw new IllegalStateException("Count is larger than an integer: " + count());
		}
		return count().intValue();
	}

	@Override
	public int asInteger(String address) {
		// intValue keeps only the low 32 bits of the 128-bit value.
		return toBigInteger(address).intValue();
	}

	@Override
	public String getCidrSignature() {
		// Uses the address as given, not the network address, so any host bits in it appear in the
		// signature.
		return format(address) + "/" + prefix;
	}

	@Override
	public String[] getAllAddresses() {
		String[] addresses = new String[getAddressCount()];
		// Starts from the low address, which already skips the network address when ends are
		// excluded, and makes one string per counted host.
		BigInteger low = toBigInteger(getLowAddress());
		for (int i = 0; i < addresses.length; i++) {
			addresses[i] = format(low.add(BigInteger.valueOf(i)));
		}
		return addresses;
	}

	@Override
	public String toString() {
		return "CIDR Signature: [" + getCidrSignature() + "] Netmask: [" + getNetmask() + "] Network: [" + getNetworkAddress() + "] First address: [" + getLowAddress() + "] Last address: [" + getHighAddress() + "]";
	}

}
