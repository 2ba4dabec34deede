/*
 * Bundles an address family, the matching network block built from CIDR or address-and-mask text,
 * and the local interface it belongs to. It also renders that interface's hardware address.
 */
package components.common.net;

import java.net.NetworkInterface;
import java.net.SocketException;

public class Network {
	public NetworkTypeEnum networkType;
	public IPNetwork network;
	public NetworkInterface netInterface;
	

	public String getHardwareAddress() throws SocketException {
		String macAddress = "";
			
		byte[] macBytes = netInterface.getHardwareAddress();
		StringBuilder sb = new StringBuilder();
		for (byte b : macBytes != null ? macBytes : new byte[0]) {
			sb.append(String.format("%02X:", b));
		}
		// Each byte adds three characters, so a six-byte MAC gives 18 and loses its trailing
		// colon. Fewer than three bytes, or none, leave the empty string.
		if (sb.length() > 8) {
			macAddress = sb.deleteCharAt(sb.length()-1).toString();
		}
		
		return macAddress;
	}
	
	public Network(NetworkTypeEnum networkType, String cidrNotation, NetworkInterface netInterface) {
		this.networkType = networkType;	
		this.netInterface = netInterface;
		// Any type other than IPV4, including Unsupported, builds an IPv6Network.
		if (networkType == NetworkTypeEnum.IPV4)
			network = new IPv4Network(cidrNotation);
		else 
			network = new IPv6Network(cidrNotation);	
	}
	
	public Network(NetworkTypeEnum networkType, String netAddress, String netMask, NetworkInterface netInterface) {
		this.networkType = networkType;		
		this.netInterface = netInterface;
		if (networkType == NetworkTypeEnum.IPV4)
			network = new IPv4Network(netAddress, netMask);
		else 
			network = new IPv6Network(netAddress, netMask);	
	}
}
