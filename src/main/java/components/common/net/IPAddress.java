/*
 * Abstracts one IP address as an int value that can step forward or back.
 */
package components.common.net;

public interface IPAddress {
	public String getAddress();
	public boolean equals(Object obj);
	public int hashCode();
	public int getValue();
	public IPAddress getNext();
	public IPAddress getPrevious();
}
