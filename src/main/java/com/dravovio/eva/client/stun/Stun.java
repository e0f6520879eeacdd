/*
 * Runs STUN tests through a native method and returns its StunResult; the public method only
 * forwards its arguments.
 */
package com.dravovio.eva.client.stun;

public class Stun {
	private native static StunResult runStunTestsExistingSocketsNative(String stunhost, int stunport, int rtp_local_port);

	public static StunResult runStunTests(String stunhost, int stunport, int rtp_local_ports) {
		return runStunTestsExistingSocketsNative(stunhost, stunport, rtp_local_ports);
	}
}
