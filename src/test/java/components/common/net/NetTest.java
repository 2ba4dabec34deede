/*
 * Tests the IP address helpers of this package: walking IPv4 ranges, network arithmetic for IPv4
 * and IPv6, checking and resolving address strings, and streams that limit their byte rate. Ranges
 * are stateful: the rest helper pulls getNext until null, which leaves the cursor at the end, so
 * resetCurIp must run before a range is walked again. The interface test and the localhost lookups
 * depend on the host machine, and the stream test measures wall-clock time, so results depend
 * partly on the environment.
 */
package components.common.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class NetTest {

	/**
	 * Collects every address from the range's current position to its end, where getNext returns
	 * null. The range is left exhausted, so a second call returns an empty list unless resetCurIp
	 * runs in between.
	 */
	private static List<String> rest(IPRange range) {
		List<String> ips = new ArrayList<String>();
		for (IPAddress ip = range.getNext(); ip != null; ip = range.getNext()) {
			ips.add(ip.getAddress());
		}
		return ips;
	}

	@Test
	void ipv4Ranges() throws Exception {
		IPv4Range range = new IPv4Range("192.168.1.10", "192.168.1.13");
		// Both endpoints count: .10 through .13 is 13 - 10 + 1 = 4 addresses.
		assertEquals(4, range.getRemaining());
		assertEquals(List.of("192.168.1.10", "192.168.1.11", "192.168.1.12", "192.168.1.13"), rest(range));
		assertEquals(0, range.getRemaining());
		// Once the walk is done, getNextAddress returns null instead of starting over.
		assertNull(range.getNextAddress());
		// Rewinds the cursor so the next address handed out is the start address again.
		range.resetCurIp();
		assertEquals("192.168.1.10", range.getNextAddress().getHostAddress());
		assertTrue(range.contains("192.168.1.13"));
		assertFalse(range.contains("192.168.1.14"));

		IPv4Range cidr = new IPv4Range("10.0.0.0/29", false);
		assertEquals("10.0.0.1", cidr.getStartIp().getAddress());
		assertEquals("10.0.0.6", cidr.getEndIp().getAddress());
		assertEquals(List.of("10.0.0.1", "10.0.0.2", "10.0.0.3", "10.0.0.4", "10.0.0.5", "10.0.0.6"), rest(cidr));
		IPv4Range inclusive = new IPv4Range("10.0.0.5", "255.255.255.248", true);
		assertEquals("10.0.0.0", inclusive.getStartIp().getAddress());
		assertEquals("10.0.0.7", inclusive.getEndIp().getAddress());
		inclusive.resetCurIp();
		assertEquals(8, rest(inclusive).size());
		// getAddress reports the last address handed out (.7), while getFirst reports the start
		// address whatever the cursor's position.
		assertEquals("10.0.0.7", inclusive.getAddress().getHostAddress());
		assertEquals("10.0.0.0", inclusive.getFirst().getAddress());
	}

	@Test
	void ipv4NetworkMembers() {
		IPv4Network net = new IPv4Network("172.16.5.20/22");
		assertEquals("172.16.4.0", net.getNetworkAddress());
		assertEquals("172.16.7.255", net.getBroadcastAddress());
		assertEquals("255.255.252.0", net.getNetmask());
		assertEquals("172.16.5.20", net.getAddress());
		assertEquals("172.16.5.20/22", net.getCidrSignature());
		assertEquals(1022, net.getAddressCount());
		assertEquals(1022, net.getAllAddresses().length);
		assertEquals(new IPv4Address("172.16.5.20").getValue(), net.asInteger("172.16.5.20"));
		// Inclusive counting puts network and broadcast back, giving 1024, and the low address
		// becomes the network address itself.
		net.setInclusiveHostCount(true);
		assertEquals(1024, net.getAddressCount());
		assertEquals("172.16.4.0", net.getLowAddress());
	}

	@Test
	void networkOfARealInterface() throws Exception {
		// Keeps the last interface whose hardware address has six bytes. If none is found, the
		// test falls back to the interface named lo.
		NetworkInterface nic = null;
		for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			if (n.getHardwareAddress() != null && n.getHardwareAddress().length == 6) nic = n;
		}
		NetworkInterface used = nic != null ? nic : NetworkInterface.getByName("lo");
		Network network = new Network(NetworkTypeEnum.IPV4, "127.0.0.1", "255.0.0.0", used);
		assertEquals("127.0.0.0", network.network.getNetworkAddress());
		if (nic != null) {
			// The hardware address must be six upper-case hex pairs joined by colons. The actual
			// value is passed as the failure message.
			assertTrue(network.getHardwareAddress().matches("([0-9A-F]{2}:){5}[0-9A-F]{2}"), network.getHardwareAddress());
		}
		// Uses the CIDR form of the constructor, and expects an empty string, not null, as the
		// hardware address of lo.
		assertEquals("", new Network(NetworkTypeEnum.IPV4, "127.0.0.1/8", NetworkInterface.getByName("lo")).getHardwareAddress());
		Network v6 = new Network(NetworkTypeEnum.IPV6, "fe80::1/64", used);
		// The IPV6 type makes Network build an IPv6Network.
		assertTrue(v6.network instanceof IPv6Network);
	}

	@Test
	void inetAddresses() {
		assertTrue(InetAddresses.isIPV4("192.168.0.1"));
		assertFalse(InetAddresses.isIPV4("::1"));
		// Only address literals count: a host name is neither IPv4 nor IPv6.
		assertFalse(InetAddresses.isIPV4("localhost"));
		assertTrue(InetAddresses.isIPV6("::1"));
		assertTrue(InetAddresses.isIPV6("2001:db8::7"));
		assertFalse(InetAddresses.isIPV6("10.1.1.1"));
		assertEquals("127.0.0.1", InetAddresses.getIPAddress("localhost"));
		assertEquals("10.2.3.4", InetAddresses.getIPV4Address("10.2.3.4").getHostAddress());
		// An IPv4 literal gives null from getIPV6Address, and ::1 comes back in full uncompressed
		// form.
		assertNull(InetAddresses.getIPV6Address("10.2.3.4"));
		assertEquals("0:0:0:0:0:0:0:1", InetAddresses.getIPV6Address("::1").getHostAddress());
		// Only non-null is checked, because the name returned by a reverse lookup depends on the
		// host.
		assertTrue(InetAddresses.getHostname("127.0.0.1") != null);
	}

	@Test
	void ipv6NetworkMembers() {
		// A /120 leaves 8 host bits: 256 addresses, or 254 hosts once the all-zero and all-one
		// host parts are left out. Addresses are printed uncompressed, with leading zeros dropped
		// from each group.
		IPv6Network net = new IPv6Network("2001:db8::1:5/120");
		assertEquals("2001:db8:0:0:0:0:1:5", net.getAddress());
		assertEquals("2001:db8:0:0:0:0:1:0", net.getNetworkAddress());
		assertEquals("ffff:ffff:ffff:ffff:ffff:ffff:ffff:ff00", net.getNetmask());
		assertEquals("2001:db8:0:0:0:0:1:1", net.getLowAddress());
		assertEquals("2001:db8:0:0:0:0:1:fe", net.getHighAddress());
		assertEquals("2001:db8:0:0:0:0:1:ff", net.getBroadcastAddress());
		assertEquals("2001:db8:0:0:0:0:1:5/120", net.getCidrSignature());
		assertEquals(254, net.getAddressCount());
		assertEquals(254, net.getAllAddresses().length);
		// Only the low groups are nonzero in the host part of the value: ...:1:5 is 1 * 65536 + 5
		// = 0x10005.
		assertEquals(0x10005, net.asInteger("2001:db8::1:5"));
		net.setInclusiveHostCount(true);
		assertEquals(256, net.getAddressCount());
		assertEquals("2001:db8:0:0:0:0:1:0", net.getLowAddress());

		IPv6Network masked = new IPv6Network("fe80::abcd", "ffff:ffff:ffff:ffff::");
		// A mask of 64 leading one bits gives the /64 suffix. For this /64, which holds 2^64
		// addresses, the test expects getAddressCount to throw instead of returning a count.
		assertEquals("fe80:0:0:0:0:0:0:abcd/64", masked.getCidrSignature());
		assertThrows(IllegalStateException.class, masked::getAddressCount);
	}

	@Test
	void throttledStreams() throws Exception {
		byte[] data = new byte[2000];
		// Each byte holds its index cast to byte, so a dropped or reordered byte fails the content
		// check.
		for (int i = 0; i < data.length; i++) data[i] = (byte) i;

		long t0 = System.nanoTime();
		// A rate of 0 serves as the unthrottled baseline for the timing comparison below.
		byte[] fast = new ThrottledInputStream(new ByteArrayInputStream(data), 0).readAllBytes();
		long unlimited = System.nanoTime() - t0;
		t0 = System.nanoTime();
		// With a limit of 1000, reading 2000 bytes in 200-byte chunks must take over 0.3 s and
		// more than ten times the baseline.
		InputStream slowIn = new ThrottledInputStream(new ByteArrayInputStream(data), 1000);
		ByteArrayOutputStream read = new ByteArrayOutputStream();
		byte[] buf = new byte[200];
		// The loop ends on a read of 0 or -1.
		for (int n; (n = slowIn.read(buf, 0, buf.length)) > 0;) read.write(buf, 0, n);
		long limited = System.nanoTime() - t0;
		assertArrayEquals(data, fast);
		assertArrayEquals(data, read.toByteArray());
		assertTrue(limited > 10 * unlimited && limited > 300_000_000L, limited + " vs " + unlimited);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		t0 = System.nanoTime();
		ThrottledOutputStream slowOut = new ThrottledOutputStream(out, 1000);
		// Ten writes of 200 bytes each, which must take over 0.3 s at a limit of 1000.
		for (int i = 0; i < data.length; i += 200) slowOut.write(data, i, 200);
		long written = System.nanoTime() - t0;
		assertArrayEquals(data, out.toByteArray());
		assertTrue(written > 300_000_000L, "" + written);

		// large blocks at a high rate: a few milliseconds each
		byte[] big = new byte[3_000_000];
		// At very high limits, a 3 MB block must pass through whole, and one read call must return
		// its full length.
		new ThrottledOutputStream(new ByteArrayOutputStream(), 1_000_000_000).write(big, 0, big.length);
		assertEquals(big.length, new ThrottledInputStream(new ByteArrayInputStream(big), 100_000_000).read(new byte[big.length], 0, big.length));
	}
}
