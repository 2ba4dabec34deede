/*
 * Static helpers that pass a string to InetAddress.getByName and then classify or convert the
 * result, returning false or null whenever that call throws UnknownHostException. Since getByName
 * also accepts host names, a name as input may trigger a DNS lookup.
 */
package components.common.net;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

// IP4/IP6 网络地址 
public class InetAddresses {
	// 是否是IPV4网络地址
	public static boolean isIPV4(String address) {
		boolean result = false;
		try {
			InetAddress addr = InetAddress.getByName(address);
			if (addr instanceof Inet4Address && addr.getHostAddress().equals(address)) {
				result = true;
			}
		} catch (UnknownHostException e) {
		}
		
		return result;
	}
	
	// 是否是IPV6网络地址	
	public static boolean isIPV6(String address)  {
		
		boolean result = false;
		try {
			InetAddress addr = InetAddress.getByName(address);
			// The colon check rejects host names that resolve to IPv6 addresses.
			if (addr instanceof Inet6Address && address.contains(":")) {
				result = true;
			}
		} catch (UnknownHostException e) {
		}
		
		return result;
	}
	
	// 获取主机名
	public static String getHostname(String address) {
		String result = null;
		try {
			// getByName is static, so calling it through Inet4Address can still return an IPv6
			// address; such a result gives null.
			InetAddress addr = Inet4Address.getByName(address);
			if (addr instanceof Inet4Address) {
				result = addr.getCanonicalHostName();
			}
		} catch (UnknownHostException e) {
		}
				
		return result;
	}
	
	// 获取IP地址
	public static String getIPAddress(String address) {
		String result = null;
		try {
			InetAddress addr = InetAddress.getByName(address);
			result = addr.getHostAddress();
		} catch (UnknownHostException e) {
		}
		
		return result;		
	}
	
	// 获取IPV4网络地址
	public static InetAddress getIPV4Address(String address) {
		
		InetAddress result = null;
		try {
			// Same static lookup; an IPv6 result is dropped and null returned.
			InetAddress addr = Inet4Address.getByName(address);
			if (addr instanceof Inet4Address) {
				result = addr;
			}
		} catch (UnknownHostException e) {
		}
		
		return result;
	}
	
	// 获取IPV6网络地址
	public static InetAddress getIPV6Address(String address) {
		
		InetAddress result = null;
		try {
			// A name or literal that resolves to an IPv4 address gives null here.
			InetAddress addr = Inet6Address.getByName(address);
			if (addr instanceof Inet6Address) {
				result = addr;
			}
		} catch (UnknownHostException e) {
		}
		
		return result;
	}
}
