/*
 * Turns one SDP media section into the ICE data used for a stream: the RTP and RTCP transport
 * addresses, parsed candidate attributes, remote-candidates entries, ufrag, password and the
 * ice-mismatch flag. parseMedia walks the attributes once and matches names case-insensitively, so
 * a later ufrag or password overwrites an earlier one. A bad candidate line is logged and skipped
 * while the rest still parse. The result is null when no candidate was parsed or when the RTP port
 * is 0.
 */
package com.dravovio.eva.client.ice;

import android.util.Log;

import com.dravovio.eva.client.SdpAttribute;
import com.dravovio.eva.client.SdpMedia;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

// Description of the media stream (audio or video) of an SDP message.
public final class IceMediaStreamDescription {
	/**
	 * Holds one candidate line's fields in SDP order; relatedAddress is null and relatedPort 0
	 * when the line has no raddr part.
	 */
	public static final class CandidateAttribute {
		public CandidateAttribute(
				String foundation,
				int component,
				int priority,
				String address,
				int port,
                String typeName,
				String relatedAddress,
				int relatedPort) {
			super();
			this.foundation = foundation;
			this.component = component;
			this.priority = priority;
			this.address = address;
			this.port = port;
            type = typeName;
			this.relatedAddress = relatedAddress;
			this.relatedPort = relatedPort;
		}

		public final String foundation;
		public final int component;
		public final int priority;
		public final String address;
		public final int port;
		public final String type;
		public final String relatedAddress;
		public final int relatedPort;
	}

	/**
	 * One component id, address and port triple from a remote-candidates attribute.
	 */
	public static final class RemoteCandidateEntry {
		public RemoteCandidateEntry(int componentId, String address, int port) {
			this.componentId = componentId;
			this.address = address;
			this.port = port;
		}

		public final int componentId;
		public final String address;
		public final int port;
	}

	/**
	 * media.getRtcpAddress() must return an address with a resolved InetAddress, since both are
	 * dereferenced before any attribute is read.
	 */
	public static IceMediaStreamDescription parseMedia(SdpMedia media) {
		IceMediaStreamDescription description = new IceMediaStreamDescription();
		description.rtpAddress = new TransportAddress(media.getAddressText(), media.getPortNumber());
		InetSocketAddress rtcpAddress = media.getRtcpAddress();
		description.rtcpAddress = new TransportAddress(rtcpAddress.getAddress().getHostAddress(), rtcpAddress.getPort());

		SdpAttribute[] attributes = media.getAttributeList();
		if (attributes != null) {
			for (SdpAttribute a : attributes) {
				if (a.getName().equalsIgnoreCase("candidate")) {
					// a candidate, e.g.: = '2908665460 1 udp 2113667327 2001:db8:1234:5678::2 10000 typ host'
					Scanner sc = new Scanner(a.getValue());
					try {
						String foundation = sc.next();
						int component = sc.nextInt();
						sc.next(); // skip transport
						int priority = sc.nextInt();
						String address = sc.next();
						int port = sc.nextInt();
						sc.next(); // skip word
						String type = sc.next();
						String relatedAddress = null;
	                    int relatedPort = 0;
						// The related address and port are read only when "raddr" follows the type.
						// For "typ host" relatedAddress stays null and relatedPort stays 0.
						if (sc.hasNext("raddr")) {
							sc.next(); // skip word
							relatedAddress = sc.next();
							sc.next(); // skip word
							relatedPort = sc.nextInt();
						}
						description.localCandidates.add(new CandidateAttribute(
							foundation,
							component,
							priority,
							address,
							port,
							type,
							relatedAddress,
							relatedPort));
					} catch (RuntimeException e) {
						Log.w("IceMediaStreamDescription", "Error parsing 'candidate' attribute: " + a.getValue(), e);
					}
					continue;
				}
				// Read as component id, address and port triples. On a malformed triple, the triples
				// already read are kept and the rest of the line is dropped.
				if (a.getName().equalsIgnoreCase("remote-candidates") && (a.getValue() != null)) {
					// remote candidates, e.g.: = ':remote-candidates:2 2001:db8:1234:5678::2 10000'
					try {
						Scanner sc = new Scanner(a.getValue());
						while (sc.hasNext()) {
							int componentId = sc.nextInt();
							String address = sc.next();
							int port = sc.nextInt();
							description.remoteCandidates.add(new RemoteCandidateEntry(componentId, address, port));
						}
					} catch (RuntimeException e) {
						Log.w("IceMediaStreamDescription", "Error parsing 'remote-candidates' attribute: " + a.getValue(), e);
					}
					continue;
				}
				if (a.getName().equalsIgnoreCase("ice-ufrag")) {
					description.username = a.getValue();
					continue;
				}
				if (a.getName().equalsIgnoreCase("ice-pwd")) {
					description.password = a.getValue();
					continue;
				}
				if (a.getName().equalsIgnoreCase("ice-mismatch")) {
					description.mismatch = true;
				}
			}
		}

		// A stream is kept only if at least one candidate parsed and its RTP port is not 0;
		// otherwise the caller gets null.
		if (!description.localCandidates.isEmpty()) {
			if (description.rtpAddress.port == 0) {
				Log.e("IceMediaStreamDescription", "Media stream is disabled in SDP.");
				description = null;
			}
		} else {
			Log.w("IceMediaStreamDescription", "There is no ICE candidates in SDP.");
			description = null;
		}
		return description;
	}

	/**
	 * Package-private and set only by parseMedia; each stays null or false when its attribute is
	 * absent.
	 */
	String username = null;
	String password = null;
	boolean mismatch = false;
	TransportAddress rtpAddress = null;
	TransportAddress rtcpAddress = null;
	/**
	 * Every candidate attribute parsed from this media section, in SDP order.
	 */
	List<CandidateAttribute> localCandidates = new ArrayList<>();
	List<RemoteCandidateEntry> remoteCandidates = new ArrayList<>();
}
