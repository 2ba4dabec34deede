/*
 * Walks a span of addresses between a start and an end through a movable cursor, stepping it
 * forward, reporting the current address and the number left, and testing whether a given address
 * lies within the span.
 */
package components.common.net;

import java.net.InetAddress;

public interface IPRange {
	public IPAddress getStartIp();
	public void setStartIp(IPAddress startIp);
	public IPAddress getEndIp();
	public void setEndIp(IPAddress endIp);
	public IPAddress getCurIp();
	public void setCurIp(IPAddress curIp);
	public void resetCurIp();
	public int getRemaining();
	public int getValue();
	public IPAddress getFirst();
	public IPAddress getCurrent();
	public IPAddress getNext();
	public InetAddress getAddress();
	public InetAddress getNextAddress();
	public boolean contains(String ipAddress);
}
