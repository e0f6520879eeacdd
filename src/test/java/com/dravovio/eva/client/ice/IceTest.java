package com.dravovio.eva.client.ice;

import static org.junit.Assert.*;

import com.dravovio.eva.client.RtpEvent;
import com.dravovio.eva.client.RtpEventQueue;
import com.dravovio.eva.client.RtpSession;
import com.dravovio.eva.client.SdpAttribute;
import com.dravovio.eva.client.SdpMedia;
import com.dravovio.eva.client.SdpSession;
import com.dravovio.eva.client.stun.Stun;
import com.dravovio.eva.client.stun.StunResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** STUN coding and ICE between two RTP sessions on 127.0.0.1, with Debian's coturn as the STUN server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {IceTest.ShadowSdpSession.class, IceTest.ShadowSdpMedia.class}, instrumentedPackages = {"com.dravovio.eva.client.Sdp"})
public class IceTest {
	private StunTestServer server;

	@Before
	public void startStunServer() throws Exception {
		server = StunTestServer.start();
	}

	@After
	public void stopStunServer() {
		server.close();
	}

	// Each session binds its own local RTP and RTCP ports, read later through getLocalPort and
	// getLocalRtcpPort.
	private static RtpSession bound() {
		RtpSession s = new RtpSession(0);
		s.bindLocalAddress();
		return s;
	}

	/** STUN packets received by the session, read as oRTP raises them. */
	private static List<RtpEvent> receive(RtpSession s, RtpEventQueue q, int count) throws Exception {
		List<RtpEvent> got = new ArrayList<>();
		// At most 200 rounds of about 5 ms, so this can return fewer than count events after
		// roughly a second; callers check the size.
		for (int i = 0; i < 200 && got.size() < count; i++) {
			s.receivePacket(i * 10); // oRTP reads the sockets once per distinct time; Robolectric's clock stands still
			for (RtpEvent ev; (ev = q.poll()) != null; ) {
				// Events of any other type are dropped, not kept for later calls.
				if (ev.getEventType() == 1) got.add(ev);
			}
			Thread.sleep(5);
		}
		return got;
	}

	@Test
	public void stunMessageRoundTripsWithIntegrityAndFingerprint() throws Exception {
		RtpSession a = bound(), b = bound();
		RtpEventQueue q = b.createEventQueue();
		InetSocketAddress to = new InetSocketAddress("127.0.0.1", b.getLocalPort());

		StunMessage req = new StunMessage();
		req.buildRequest("bob:alice", 1);
		req.setPriority(req.getHandle(), 0xFE0000FFL);
		req.setIceControlling(req.getHandle(), 0x8000000000000001L);
		req.setHasUseCandidate(req.getHandle(), true);
		req.enableMessageIntegrity();
		req.enableFingerprint();
		byte[] bytes = req.encodeWithKey("secret");
		byte[] tampered = bytes.clone();
		// Flips one bit just past the 20-byte STUN header; the parse of this copy is expected to
		// fail below.
		tampered[24] ^= 1;
		StunMessage res = new StunMessage();
		res.setType2(257);
		res.setTransactionId2(req.getTransactionId2());
		res.setXorMappedAddress(res.getHandle(), 0x7F000001, 40000);
		res.enableMessageIntegrity();
		res.enableFingerprint();
		// Only the first send's result is checked; the three datagrams are expected to arrive in
		// send order, so got holds request, response and tampered copy at indexes 0 to 2.
		assertTrue(IceNetwork.sendPacket(a.getRtpSocketFd(), bytes, to));
		IceNetwork.sendPacket(a.getRtpSocketFd(), res.encodeWithKey("secret"), to);
		IceNetwork.sendPacket(a.getRtpSocketFd(), tampered, to);
		List<RtpEvent> got = receive(b, q, 3);
		assertEquals(3, got.size());

		StunMessage in = new StunMessage();
		assertTrue(in.parseMessage(in.getHandle(), got.get(0).getHandle()));
		assertEquals(1, in.getType2());
		assertEquals("bob:alice", in.getUserName2());
		assertArrayEquals(req.getTransactionId2(), in.getTransactionId2());
		assertEquals(0xFE0000FFL, in.getPriority(in.getHandle()));
		// The ICE-CONTROLLING value read back is the tie-breaker set on the request.
		assertEquals(0x8000000000000001L, in.getIceControlling2());
		assertTrue(in.hasUseCandidate(in.getHandle()) && in.hasFingerprint2() && in.hasMessageIntegrity(in.getHandle()));
		// The integrity check is run against the received packet's bytes, so it only passes with
		// the key the request was encoded with.
		assertTrue(in.checkIntegrity(in.getHandle(), got.get(0).getHandle(), "secret"));
		assertFalse(in.checkIntegrity(in.getHandle(), got.get(0).getHandle(), "other"));

		StunMessage in2 = new StunMessage();
		assertTrue(in2.parseMessage(in2.getHandle(), got.get(1).getHandle()));
		assertEquals(257, in2.getType2());
		assertEquals(new InetSocketAddress("127.0.0.1", 40000), in2.getXorMappedAddress2());
		assertTrue(in2.checkIntegrity(in2.getHandle(), got.get(1).getHandle(), "secret"));

		StunMessage in3 = new StunMessage();
		// The tampered packet is still raised as an event; only parsing rejects it.
		assertFalse(in3.parseMessage(in3.getHandle(), got.get(2).getHandle()));
	}

	/** One side of a call: an ICE session over one RTP session, host candidates on 127.0.0.1. */
	private static final class Side {
		final IceSession ice = new IceSession();
		final RtpSession rtp = bound();
		final RtpEventQueue events = rtp.createEventQueue();
		/**
		 * The single check list that addStreams creates for the one RTP session.
		 */
		final IceCheckList cl;
		/**
		 * Every event type pumped, kept so tests can wait for types 9 and 10.
		 */
		final List<Integer> seen = new ArrayList<>();
		/**
		 * Media time fed to receivePacket, raised by 10 on each pump so every read sees a new
		 * time.
		 */
		long time;

		Side() {
			ice.addStreams(rtp, null);
			cl = ice.checkLists.get(0);
			// Component 1 is the RTP port and component 2 the RTCP port; each candidate gets its
			// foundation right after it is added.
			cl.assignFoundation(cl.addLocalCandidate("host", "127.0.0.1", rtp.getLocalPort(), 1, null));
			cl.assignFoundation(cl.addLocalCandidate("host", "127.0.0.1", rtp.getLocalRtcpPort(), 2, null));
		}

		/** What the remote SDP brings: candidates and credentials. */
		void learn(Side far) {
			// Must run on both sides before start: each side's local candidates and credentials
			// become the other's remote ones.
			for (IceCandidate c : far.cl.localCandidates) {
				cl.addRemoteCandidate(IceCandidate.getTypeName(c.type), c.address.host, c.address.port, c.componentId, c.priority, c.foundation, false);
			}
			ice.remoteUfrag = far.ice.localUfrag;
			ice.remotePassword = far.ice.localPassword;
		}

		/** The owner's media-thread step: read sockets, hand STUN events to ICE, tick. */
		void pump() {
			rtp.receivePacket(time += 10);
			for (RtpEvent ev; (ev = events.poll()) != null; ) {
				seen.add(ev.getEventType());
				// Type 1 events are received STUN packets, handled on the check list that owns
				// this RTP session.
				if (ev.getEventType() == 1) IceChecks.handleIncomingStun(cl, rtp, ev);
				if (ev.getEventType() == 10) { // gathering finished: new candidates get their foundations
					for (IceCandidate c : cl.localCandidates) if (c.foundation == null) cl.assignFoundation(c);
				}
			}
			// Runs after the events are handled, so answers received in this step count before new
			// checks go out.
			ice.runChecks();
		}
	}

	@Test
	public void gathersServerReflexiveAndNominatesPairAfterRoleConflict() throws Exception {
		Side a = new Side(), b = new Side();
		// Only a gets the server address, so only a gathers a server-reflexive candidate.
		a.ice.setServerAddress(new InetSocketAddress("127.0.0.1", server.getLocalPort()));
		// Up to 100 steps of 10 ms for gathering to finish.
		for (int i = 0; i < 100 && !a.seen.contains(10); i++) {
			a.pump();
			Thread.sleep(10);
		}
		assertTrue(a.seen.contains(10));
		// On loopback there is no translation, so the server-reflexive candidate keeps the host
		// port and has the host candidate as its base.
		assertNotNull(IceChecks.findFirst(a.cl.localCandidates, c -> c.type == IceCandidate.CandidateType.ServerReflexiveCandidate
				&& c.address.port == a.rtp.getLocalPort() && c.base.type == IceCandidate.CandidateType.HostCandidate));

		// Both start CONTROLLING; the tie-breakers are compared unsigned, so a (top bit set) keeps the role.
		a.ice.tieBreaker = 0x8000000000000000L;
		b.ice.tieBreaker = 1;
		a.learn(b);
		b.learn(a);
		a.ice.start();
		b.ice.start();
		// Up to 300 rounds, stepping both sides alternately until each has seen event type 9.
		for (int i = 0; i < 300 && !(a.seen.contains(9) && b.seen.contains(9)); i++) {
			a.pump();
			b.pump();
			Thread.sleep(10);
		}
		assertEquals(IceChecks.IceRole.ROLE_CONTROLLING, a.ice.role);
		assertEquals(IceChecks.IceRole.ROLE_CONTROLLED, b.ice.role);
		assertEquals(IceSession.IceState.Completed, a.ice.state);
		assertEquals(IceSession.IceState.Completed, b.ice.state);
		a.ice.refreshAll();
		b.ice.refreshAll();
		IceCheckList.SelectedCandidates sel = b.cl.getSelectedCandidates(true);
		assertTrue(sel.hasSelection);
		// On b, the selected RTP address is b's own host RTP port.
		assertEquals(b.rtp.getLocalPort(), sel.rtpAddress.port);
		IceValidCandidatePair vp = IceChecks.findFirst(a.cl.validPairs, new IceFilters.SelectedPairFilter(1));
		// On a, the selected valid pair's remote end is b's RTP port, so both sides agree on the
		// pair.
		assertEquals(b.rtp.getLocalPort(), vp.pair.remote.address.port);
	}

	@Test
	public void classicStunTestFindsExternalRtpAndRtcpAddresses() {
		RtpSession s = bound();
		// Loopback has no translation, so the mapped RTP and RTCP ports equal the session's local
		// ones.
		StunResult r = Stun.runStunTests("127.0.0.1", server.getLocalPort(), s.getLocalPort());
		assertEquals(s.getLocalPort(), r.getRtpCandidate().getPort());
		assertEquals(s.getLocalRtcpPort(), r.getRtcpCandidate().getPort());
		assertEquals("127.0.0.1", r.getRtcpCandidate().getAddress());
	}

	@Test
	public void sendPacketSendsNothingToAnIpv6Address() {
		RtpSession a = bound(), b = bound();
		// The last four bytes of ::7f00:1 read as 127.0.0.1, b's address.
		assertFalse(IceNetwork.sendPacket(a.getRtpSocketFd(), new byte[] {1}, new InetSocketAddress("::7f00:1", b.getLocalPort())));
	}

	/** The SDP text that SdpSession and SdpMedia below read, as sofiasipjni parses it: session part, then one audio m= part. */
	static String sdp;

	// Reads each a= line as name and value split at the first colon, e.g. "a=ice-ufrag:abcd" gives
	// ice-ufrag and abcd; a line with no colon gets a null value.
	static SdpAttribute[] sdpAttributes(String part) {
		List<SdpAttribute> list = new ArrayList<>();
		for (String l : part.split("\r\n")) {
			if (l.startsWith("a=")) list.add(new SdpAttribute(l.substring(2).split(":", 2)[0], l.contains(":") ? l.split(":", 2)[1] : null));
		}
		return list.toArray(new SdpAttribute[0]);
	}

	@Implements(SdpSession.class)
	public static class ShadowSdpSession {
		@Implementation protected long getAudio(long h) { return 1; }
		@Implementation protected long getVideo(long h) { return 0; }
		/**
		 * Session-level attributes are the text before the first m= line.
		 */
		@Implementation protected SdpAttribute[] getAttributes(long h) { return sdpAttributes(sdp.split("m=")[0]); }
		@Implementation protected String getConnectionAddress(long h) { return "127.0.0.1"; }
	}

	@Implements(SdpMedia.class)
	public static class ShadowSdpMedia {
		@Implementation protected String getAddress(long h) { return "127.0.0.1"; }
		/**
		 * The port is the first word after "m=audio ", e.g. 40000.
		 */
		@Implementation protected int getPort(long h) { return Integer.parseInt(sdp.split("m=audio ")[1].split(" ")[0]); }
		/**
		 * Media attributes are everything after the first m=, which suits the single m= part the
		 * test writes.
		 */
		@Implementation protected SdpAttribute[] getAttributes(long h) { return sdpAttributes(sdp.split("m=")[1]); }
	}

	@Test
	public void remoteSdpKeepsCandidatesWithExtensionsAndRestartsWhenTheLosingPairsRemoteFailed() {
		Side b = new Side();
		sdp = "v=0\r\nc=IN IP4 127.0.0.1\r\na=ice-ufrag:abcd\r\na=ice-pwd:0123456789abcdef01234567\r\nm=audio 40000 RTP/AVP 0\r\n"
				+ "a=candidate:1 1 UDP 2130706431 127.0.0.1 40000 typ host generation 0\r\n"
				+ "a=candidate:1 2 UDP 2130706430 127.0.0.1 40001 typ host generation 0\r\n";
		assertTrue(b.ice.processRemoteSdp(new SdpSession(1)));
		// Both candidate lines are kept although they end in a generation extension.
		assertEquals(2, b.cl.remoteCandidates.size());

		// A second component-1 local candidate, whose pair with the peer's RTP candidate has failed.
		IceCandidate relay = b.cl.addLocalCandidate("relay", "127.0.0.2", 40100, 1, null);
		b.cl.assignFoundation(relay);
		b.ice.start();
		for (CandidatePair p : b.cl.checkPairs) {
			// Only the relay's pairs are forced to Failed; the host pairs keep the state start
			// gave them.
			if (p.local == relay) p.state = CandidatePair.PairState.Failed;
		}
		// The peer chose the host pair, which is not valid here, and no check with its remote is in progress.
		sdp += "a=remote-candidates:1 127.0.0.1 " + b.rtp.getLocalPort() + "\r\n";
		// Same handle as before; the shadows read only the extended sdp string.
		assertTrue(b.ice.processRemoteSdp(new SdpSession(1)));
		assertTrue(b.ice.eventScheduled);
		assertEquals(12, b.ice.scheduledEvent);
	}
}
