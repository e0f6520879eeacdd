package com.dravovio.eva.client.ice;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

/** Debian's coturn as a STUN server on 127.0.0.1, started by the tests that need one. */
public final class StunTestServer {
	private final Process process;
	private final int port;

	private StunTestServer(Process process, int port) {
		this.process = process;
		this.port = port;
	}

	public static StunTestServer start() throws Exception {
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		int port;
		// The free port is found by binding port 0 and releasing it before turnserver starts.
		try (DatagramSocket probe = new DatagramSocket(0, loopback)) {
			port = probe.getLocalPort();
		}
		File pid = File.createTempFile("turnserver", ".pid");
		Process process = new ProcessBuilder("turnserver", "-n", "--listening-ip=127.0.0.1", "--listening-port=" + port,
				"--stun-only", "--no-cli", "--no-tls", "--no-dtls", "--log-file=stdout", "--pidfile=" + pid)
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// A binding request (type 1, no attributes, the magic cookie) is answered once the server listens.
		byte[] request = {0, 1, 0, 0, 0x21, 0x12, (byte) 0xA4, 0x42, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
		try (DatagramSocket client = new DatagramSocket(0, loopback)) {
			client.setSoTimeout(100);
			// 100 tries with a 100 ms receive timeout give the server about ten seconds to start.
			for (int i = 0; i < 100; i++) {
				client.send(new DatagramPacket(request, request.length, loopback, port));
				try {
					// Any reply counts as ready; its contents are not checked.
					client.receive(new DatagramPacket(new byte[1500], 1500));
					return new StunTestServer(process, port);
				} catch (SocketTimeoutException notYet) {
				}
			}
		}
		// With no reply, the process is killed before the failure is thrown, so it does not
		// outlive the test.
		process.destroyForcibly();
		throw new IllegalStateException("coturn did not start");
	}

	public int getLocalPort() {
		return port;
	}

	public void close() {
		process.destroyForcibly();
	}
}
