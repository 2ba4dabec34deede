/*
 * Describes an address block: network, broadcast and netmask strings, low and high host addresses,
 * host count, CIDR signature and the full address list, plus a switch on whether the end addresses
 * count as hosts.
 */
package components.common.net;

public interface IPNetwork {
	public boolean isInclusiveHostCount();
	public void setInclusiveHostCount(boolean inclusiveHostCount);
	public String getBroadcastAddress();
	public String getNetworkAddress();
	public String getNetmask();
	public String getAddress();
	public String getLowAddress();
	public String getHighAddress();
	public int getAddressCount();
	public int asInteger(String address);
	public String getCidrSignature();
	public String[] getAllAddresses();
	public String toString();
}
