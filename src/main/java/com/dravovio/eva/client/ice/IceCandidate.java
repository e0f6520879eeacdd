/*
 * Describes one ICE candidate: its transport address, a type parsed from its text name, its
 * component, foundation and base, and a 32-bit priority. The priority is built from a per-type
 * table value, a fixed middle field and the component ID. The copy constructor and getTypeName
 * carry candidates and type names back out, and getTypeCode reads the table by enum position.
 */
package com.dravovio.eva.client.ice;

import android.annotation.SuppressLint;

public final class IceCandidate {

	public enum CandidateType {
		HostCandidate,
		ServerReflexiveCandidate,
		PeerReflexiveCandidate,
		RelayedCandidate
	}

	/**
	 * The table is indexed by CandidateType.ordinal(), so its entries must stay in the enum's
	 * declaration order. Reordering either one changes every computed priority.
	 */
	private static final byte typeCodes[] = new byte[] { 126, 100, 110, 0 };

	public String         foundation;
	public TransportAddress address;
	public CandidateType  type;
	public int            componentId;
	public boolean        selected;
	public IceCandidate   base;
	public TransportAddress relatedAddress;
	public int            priority;

	public IceCandidate(String type, String host, int port, int componentId) 
	{
		this.address = new TransportAddress(host, port);
		// Type names match case-insensitively. Any other name throws RuntimeException before
		// componentId is set.
		if (type.equalsIgnoreCase("host")) {
			this.type = CandidateType.HostCandidate;
		} else if (type.equalsIgnoreCase("srflx")) {
			this.type = CandidateType.ServerReflexiveCandidate;
		} else if (type.equalsIgnoreCase("prflx")) {
			this.type = CandidateType.PeerReflexiveCandidate;
		} else if (type.equalsIgnoreCase("relay")) {
			this.type = CandidateType.RelayedCandidate;
		} else {
			throw new RuntimeException("Invalid ICE candidate type");
		}
		this.componentId = componentId;
		// Example for the priority below: a host candidate with componentId 1 gives
		// (126<<24)|0xffff00|255 = 0x7EFFFFFF. The low byte holds 256 - componentId only for
		// componentId 1 to 256.
		this.selected = false;
		// Host and relayed candidates are their own base, while both reflexive types start with a
		// null base.
		switch (this.type) {
		case HostCandidate:
		case RelayedCandidate:
		{
			this.base = this;
			break;
		}
		default:
		{
			this.base = null;
			break;
		}
		}
		// type preference, local preference, component part
		this.priority = (getTypeCode(this.type) << 24) | 0xffff00 | (256 - this.componentId);
	}

	/**
	 * Makes a field-by-field shallow copy, so address, base and relatedAddress are shared with the
	 * source object, not duplicated.
	 */
	public IceCandidate(IceCandidate copy)
	{
		this.foundation = copy.foundation;
		this.address = copy.address;
		this.type = copy.type;
		this.componentId = copy.componentId;
		this.selected = copy.selected;
		this.base = copy.base;
		this.priority = copy.priority;
		this.relatedAddress = copy.relatedAddress;
	}

	public static byte getTypeCode(CandidateType type) {
		return typeCodes[type.ordinal()];
	}

	/**
	 * Reverses the constructor's parsing and returns the lowercase names it accepts.
	 */
	public static String getTypeName(CandidateType type) {
		switch (type) {
		case HostCandidate:
			return "host";
		case RelayedCandidate:
			return "relay";
		case ServerReflexiveCandidate:
			return "srflx";
		case PeerReflexiveCandidate:
			return "prflx";
		default:
			throw new RuntimeException("Invalid ICE candidate type");
		}
	}

	@Override
	@SuppressLint("DefaultLocale")
	public final String toString()
	{
		// The base prints as (none) when null, as self when it is this candidate, and otherwise as
		// its own full toString nested inside. hashCode is shown as eight hex digits.
		final String EMPTY = "(none)";
		return String.format("%s [%08X]: %s type=%s ip=%s port=%d componentID=%d priority=%d foundation=%s base=%s",
				"IceCandidate", this.hashCode(), 
				(this.selected ? "*" : " "), this.type.name(), this.address.host, this.address.port,
				this.componentId, this.priority, this.foundation,
				(this.base == null ? EMPTY : ((this.base == this) ? "self" : this.base.toString()) )
				);
	}	
}
