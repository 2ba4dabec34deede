/*
 * Iterates the IPv4 addresses from a start to an end address, given directly or taken from a
 * network in CIDR or address-and-netmask form. The cursor curIp begins one below the start, so the
 * first getNext yields the start itself and each later call moves one step until the end, after
 * which it returns null. The cursor methods are synchronized, so concurrent getNext callers each
 * advance the cursor once. getFirst and resetCurIp rewind it.
 */
package components.common.net;

import components.base.error.ErrorHandler;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class IPv4Range implements IPRange {
	private IPAddress startIp;
	private IPAddress endIp;
	private IPAddress curIp;
	

	public IPv4Range(String cidrNotation, boolean onlyRealIPs) {
		IPv4Network net = new IPv4Network(cidrNotation);
		net.setInclusiveHostCount(onlyRealIPs);
		startIp = new IPv4Address(net.getLowAddress());
		endIp = new IPv4Address(net.getHighAddress());
		curIp = new IPv4Address(startIp.getValue()-1);
	}
	
	public IPv4Range(String ipAddress, String netmask, boolean onlyRealIPs) {
		IPv4Network net = new IPv4Network(ipAddress, netmask);
		net.setInclusiveHostCount(onlyRealIPs);
		startIp = new IPv4Address(net.getLowAddress());
		endIp = new IPv4Address(net.getHighAddress());
		curIp = new IPv4Address(startIp.getValue()-1);
	}

	public IPv4Range(String startIp, String endIp) {
		this.startIp = new IPv4Address(startIp);
		this.endIp = new IPv4Address(endIp);
		curIp = new IPv4Address(this.startIp.getValue()-1);
	}

	@Override
	public synchronized IPAddress getStartIp() {
		return startIp;
	}

	@Override
	public synchronized void setStartIp(IPAddress startIp) {
		this.startIp = startIp;
	}

	@Override
	public synchronized IPAddress getEndIp() {
		return endIp;
	}

	@Override
	public synchronized void setEndIp(IPAddress endIp) {
		this.endIp = endIp;
	}

	@Override
	public synchronized IPAddress getCurIp() {
		return curIp;
	}

	@Override
	public synchronized void setCurIp(IPAddress curIp) {
		this.curIp = curIp;
	}

	@Override
	public synchronized int getRemaining() {
		// Counts the steps left before getNext returns null. Right after construction this is end
		// minus start plus one, e.g. start and end values 3 apart give 4.
		return (endIp.getValue() - curIp.getValue());
	}
	
	@Override
	public synchronized int getValue() {
		return curIp.getValue();
	}

	@Override
	public synchronized IPAddress getFirst() {
		// Puts the cursor on the start itself, so a following getNext returns the second address,
		// not the first.
		curIp = new IPv4Address(startIp.getValue());
		return curIp;
	}
	
	@Override
	public synchronized void resetCurIp() {
		curIp = new IPv4Address(startIp.getValue()-1);
	}

	@Override
	public synchronized IPAddress getCurrent() {
		return curIp;
	}	
	
	@Override
	public synchronized IPAddress getNext() {
		// Compares for equality, so the cursor stops exactly on endIp and later calls keep
		// returning null.
		if (!curIp.equals(endIp)) {
			curIp = curIp.getNext();	
			return curIp;
		}
		return null;
	}
	
	@Override
	public InetAddress getAddress() {
		InetAddress result = null;
	
		// Converts the cursor without moving it. Before the first getNext the cursor sits one
		// below the start, so that address is what comes back. On failure the error handler gets
		// the exception and null is returned.
		try {
			result = InetAddress.getByName(curIp.getAddress());
		} catch (UnknownHostException e) {
			ErrorHandler.handleException(e);
		}
		return result;
	}
	
	@Override
	public InetAddress getNextAddress() {
		InetAddress result = null;
		
		// Advances the cursor first; at the end of the range nothing is converted and null is
		// returned.
		IPAddress n = getNext();		
		if (n != null) {
			try {
				result = InetAddress.getByName(curIp.getAddress());
			} catch (UnknownHostException e) {
				ErrorHandler.handleException(e);
			}
		}
		return result;
	}
	
	@Override
	public boolean contains(String ipAddress) {
		IPAddress address = new IPv4Address(ipAddress);
		// Compares as unsigned 32-bit values so that addresses whose int value is negative still
		// order above smaller ones. Both ends are inclusive, and the cursor plays no part.
		return (Integer.compareUnsigned(address.getValue(), startIp.getValue()) >= 0 && Integer.compareUnsigned(address.getValue(), endIp.getValue()) <= 0);
	}

}
