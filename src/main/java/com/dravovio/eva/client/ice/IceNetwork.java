package com.dravovio.eva.client.ice;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class IceNetwork {

	static public int addressToInt(InetAddress address) {
		int addr_int = 0;
		byte bytes[] = address.getAddress();
		for (byte b : bytes) {
			addr_int = (addr_int << 8) | (b & 0xff);
		}
		return addr_int;
	}

	static public boolean sendPacket(int sock, byte[] message, InetSocketAddress address) {
		boolean result = false;
		// sendMessage takes only an IPv4 address. For an IPv6 address, or an unresolved
		// InetSocketAddress (which has no InetAddress), nothing is sent and false is returned.
		InetAddress inetaddr = address.getAddress();
		if (inetaddr instanceof Inet4Address) {
			int addr = addressToInt(inetaddr);
			int port = address.getPort();
			result = IceNetwork.sendMessage(sock, message, message.length, addr,
					port);
		}
		return result;
	}
	
	private static native boolean sendMessage(int sock, byte[] message, int len, int address, int port);
	
}
