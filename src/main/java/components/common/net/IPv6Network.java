package components.common.net;

public class IPv6Network implements IPNetwork{

	public IPv6Network(String cidrNotation) {
	}

	public IPv6Network(String address, String mask) {
	}

	@Override
	public boolean isInclusiveHostCount() {
		return false;
	}

	@Override
	public void setInclusiveHostCount(boolean inclusiveHostCount) {
	}

	@Override
	public String getBroadcastAddress() {
		return null;
	}

	@Override
	public String getNetworkAddress() {
		return null;
	}

	@Override
	public String getNetmask() {
		return null;
	}

	@Override
	public String getAddress() {
		return null;
	}

	@Override
	public String getLowAddress() {
		return null;
	}

	@Override
	public String getHighAddress() {
		return null;
	}

	@Override
	public int getAddressCount() {
		return 0;
	}

	@Override
	public int asInteger(String address) {
		return 0;
	}

	@Override
	public String getCidrSignature() {
		return null;
	}

	@Override
	public String[] getAllAddresses() {
		return null;
	}

}
