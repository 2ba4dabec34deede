/*
 * Wraps one SubnetUtils, built from CIDR text or from an address plus a mask, and answers each
 * IPNetwork query through its SubnetInfo. The inclusive-host-count flag changes what the low and
 * high address, the address count and the address list report, so set it before calling those.
 */
package components.common.net;

import org.apache.commons.net.util.SubnetUtils;

/**
 * An IPv4 network; commons-net's SubnetUtils does the arithmetic.
 */
public class IPv4Network implements IPNetwork {

	private final SubnetUtils subnet;

	public IPv4Network(String cidrNotation) {
		// SubnetUtils rejects text that is not valid CIDR, such as a missing prefix length, with
		// IllegalArgumentException.
		subnet = new SubnetUtils(cidrNotation);
	}

	public IPv4Network(String address, String mask) {
		subnet = new SubnetUtils(address, mask);
	}

	@Override
	public boolean isInclusiveHostCount() {
		return subnet.isInclusiveHostCount();
	}

	@Override
	public void setInclusiveHostCount(boolean inclusiveHostCount) {
		subnet.setInclusiveHostCount(inclusiveHostCount);
	}

	@Override
	public String getBroadcastAddress() {
		return subnet.getInfo().getBroadcastAddress();
	}

	@Override
	public String getNetworkAddress() {
		return subnet.getInfo().getNetworkAddress();
	}

	@Override
	public String getNetmask() {
		return subnet.getInfo().getNetmask();
	}

	@Override
	public String getAddress() {
		return subnet.getInfo().getAddress();
	}

	@Override
	public String getLowAddress() {
		return subnet.getInfo().getLowAddress();
	}

	@Override
	public String getHighAddress() {
		return subnet.getInfo().getHighAddress();
	}

	@Override
	public int getAddressCount() {
		// The long count is cut to int; a /24 gives 254, or 256 with inclusive host count.
		return (int) subnet.getInfo().getAddressCountLong();
	}

	@Override
	public int asInteger(String address) {
		return subnet.getInfo().asInteger(address);
	}

	@Override
	public String getCidrSignature() {
		return subnet.getInfo().getCidrSignature();
	}

	@Override
	public String[] getAllAddresses() {
		// Builds an array with one string per counted address, so its length follows
		// getAddressCount and can be large for wide networks.
		return subnet.getInfo().getAllAddresses();
	}

	@Override
	public String toString() {
		return subnet.getInfo().toString();
	}
}
