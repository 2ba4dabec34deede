/*
 * Immutable IPv4 address held as one int; the string constructor and getAddress convert through
 * helpers inherited from IPv4Common, while equality, hashing and stepping all work on that int.
 */
package components.common.net;

public class IPv4Address
extends
IPv4Common
implements
IPAddress
{
	private final int address;
	
	public IPv4Address(int address) {
		this.address = address;
	}
	
	public IPv4Address(String address) {
		this.address = toInteger(address);
	}

	@Override
	public String getAddress() {
		return format(toArray(address));
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof IPv4Address)
			return address == ((IPv4Address) obj).address;
		else
			return false;
	}

	@Override
	public int hashCode() {
		return address;
	}

	@Override
	public int getValue() {
		return address;
	}

	@Override
	public IPAddress getNext() {
		// Plain int arithmetic, so stepping past Integer.MAX_VALUE wraps to Integer.MIN_VALUE
		// rather than failing.
		return new IPv4Address(address + 1);
	}

	@Override
	public IPAddress getPrevious() {
		return new IPv4Address(address - 1);
	}
}
