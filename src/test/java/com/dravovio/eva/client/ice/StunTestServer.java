package com.dravovio.eva.client.ice;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

/** A tiny STUN server on 127.0.0.1, built on the app's STUN coding: answers every binding request with the sender's address. */
public final class StunTestServer {
	public static DatagramSocket start() throws Exception {
		DatagramSocket server = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			byte[] b = new byte[1500];
			try {
				while (true) {
					DatagramPacket p = new DatagramPacket(b, b.length);
					server.receive(p);
					StunMessage r = new StunMessage();
					r.setType2(257);
					r.setTransactionId2(Arrays.copyOfRange(b, 8, 20));
					r.setXorMappedAddress(r.getHandle(), IceNetwork.addressToInt(p.getAddress()), p.getPort());
					r.enableFingerprint();
					byte[] out = r.encodeWithKey(null);
					r.release();
					server.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
				}
			} catch (Exception closed) {
			}
		});
		t.setDaemon(true);
		t.start();
		return server;
	}
}
