package com.dravovio.eva.client.stun;

/**
 * An external address found by a STUN test; built by the native runStunTestsExistingSocketsNative.
 */
public class StunCandidate {
	private final String mAddress;
	private final int    mPort;

	public StunCandidate(String address, int port)
	{
		mAddress = address;
		mPort = port;
	}

	public String getAddress()
	{
		return mAddress;
	}

	public int getPort()
	{
		return mPort;
	}
}
