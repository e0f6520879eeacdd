/*
 * Holds one RTP media stream of a call, audio or video, and keeps its RtpSession in step with the
 * negotiated SDP. The session is created lazily. setup compares the local and remote SDP media
 * with the session's current mode, codecs and remote endpoint. It resets only what changed and
 * asks the subclass to create or destroy its player and recorder. processRtp then hands received
 * packets to the current RtpInputInterface, while send and sendTs push outgoing data unless the
 * stream is held. updateFromIce and updateFromStun fill the external addresses and ICE attributes
 * that getText writes into this stream's SDP media section.
 */
package com.dravovio.eva.client;

import android.util.Log;

import com.dravovio.eva.client.ice.Ice;
import com.dravovio.eva.client.ice.IceCandidate;
import com.dravovio.eva.client.ice.IceCheckList;
import com.dravovio.eva.client.ice.IceSession;
import com.dravovio.eva.client.ice.IceTransportAddress;
import com.dravovio.eva.client.stun.StunResult;

import java.util.ArrayList;
import java.util.Locale;

public abstract class SipMedia implements RtpOutputInterface {

	/**
	 * The unspecified IPv4 address; setup treats a remote SDP address equal to it as a hold and
	 * forces the mode to INACTIVE.
	 */
	private static final String BLACK_HOLED_IPV4 = "0.0.0.0";
	/**
	 * Simple name of the concrete subclass, used as the log tag.
	 */
	protected final String THIS_CLASS = getClass().getSimpleName();

	protected enum Type {
		AUDIO
		, VIDEO
	}

	/**
	 * Created by the first getSession call and cleared by destroy; send, sendTs, reset,
	 * setSentTimestamp and processRtp do nothing while it is null rather than creating it.
	 */
	private RtpSession mSession;
	private RtpEventQueue mRtpEventQueue;
	private RtpInputInterface mRtpInput;
	/**
	 * Keeps the input that hold detached so unhold can restore it.
	 */
	private RtpInputInterface mRtpInputSaved;

	/**
	 * While true, send and sendTs drop outgoing data.
	 */
	private boolean mHold;
	/**
	 * True only after this stream's ICE check list reached Completed; it adds a=nortpproxy to the
	 * SDP and makes isRemoteAddressChanged compare against the ICE-selected remote address.
	 */
	private boolean mIceCompleted = false;
	private String mIceUfrag = null;
	private String mIcePwd = null;
	/**
	 * External RTP and RTCP addresses from ICE or STUN; once set they replace the session's local
	 * port in the m= line and enable the c= and ICE lines.
	 */
	private IceTransportAddress mRtpAddress = null;
	private IceTransportAddress mRtcpAddress = null;
	/**
	 * Remote addresses picked by ICE, filled only on the controlling side after completion.
	 */
	private IceTransportAddress mRemoteRtpAddress = null;
	private IceTransportAddress mRemoteRtcpAddress = null;
	private boolean mIceMismatch = false;
	/**
	 * Local candidates rebuilt on each updateFromIce and written as a=candidate lines.
	 */
	private ArrayList<IceCandidate> mIceCandidates = new ArrayList<IceCandidate>();
	private ArrayList<IceTransportAddress> mIceRemoteCandidates = new ArrayList<IceTransportAddress>();

	/**
	 * The mode this side wants; written into the SDP and used by setMode to cap the negotiated
	 * mode.
	 */
	private RtpMode mPreferedMode;
	/**
	 * The effective mode chosen by setMode; INACTIVE makes both external ports report 0.
	 */
	private RtpMode mMode;

	private final Type mType;

	protected SipMedia(RtpMode mode, Type type) {
		mPreferedMode = mode;
		mMode = mode;
		mType = type;
	}

	/**
	 * Errors during teardown are only printed, and the finally block still drops the reference, so
	 * a later getSession builds a fresh session.
	 */
	public void destroy() {
		if (mSession != null) {
			try {
				mSession.destroy();
			} catch (Throwable e) {
				e.printStackTrace();
			} finally {
				mSession = null;
			}
		}
	}

	protected abstract void stop();

	public RtpEventQueue getEventQueue() {
		return mRtpEventQueue;
	}

	public String getExternalAddress() {
		return (mRtpAddress != null) ? mRtpAddress.getIp() : null;
	}

	/**
	 * INACTIVE reports port 0, which SDP uses to disable a stream; otherwise the external
	 * address's port is preferred over the session's own local port, and that fallback creates the
	 * session if none exists.
	 */
	public int getExternalPort() {
		return (mMode == RtpMode.INACTIVE)
				?
				0
				:
				(mRtpAddress != null)
					?
					mRtpAddress.getPort()
					:
					getSession().getLocalPort();
	}

	public String getExternalRtcpAddress() {

		return (mRtcpAddress != null) ? mRtcpAddress.getIp() : null;
	}

	/**
	 * Unlike getExternalPort there is no session fallback: without an external RTCP address the
	 * port is 0.
	 */
	public int getExternalRtcpPort() {
		return (mMode == RtpMode.INACTIVE) ? 0 : (mRtcpAddress != null) ? mRtcpAddress.getPort() : 0;
	}

	public boolean getHold() {
		return mHold;
	}

	public RtpMode getMode() {
		return mMode;
	}

	public String getName() {
		return mType.name();
	}

	public RtpMode getPreferedMode() {
		return mPreferedMode;
	}

	/**
	 * The type's ordinal is the session argument (AUDIO 0, VIDEO 1), and the event queue is
	 * registered only here, so getEventQueue returns null until this first call.
	 */
	public RtpSession getSession() {
		if (mSession == null) {
			mSession = new RtpSession(mType.ordinal());
			mSession.setLocalAddress();
			mRtpEventQueue = mSession.registerEventQueue();
		}

		return mSession;
	}

	public RtpSessionStats getStats() {
		return (mSession != null) ? mSession.getSessionStats() : null;
	}

	/**
	 * Returns an empty string when the preferred mode is INACTIVE or the subclass offers no
	 * codecs; the do/while(false) lets those checks leave early with break.
	 */
	public String getText() {
		StringBuilder res = new StringBuilder();
		do {
			if (mPreferedMode == RtpMode.INACTIVE) {
				break;
			}

			CodecInfo codecs[] = getCodecInfos();
			if (codecs.length <= 0) {
				break;
			}

			// Example: AUDIO on port 5004 with payload types 0 and 8 gives "m=audio 5004 RTP/AVP 0
			// 8".
			res.append(String.format("m=%s %d RTP/AVP", getName().toLowerCase(Locale.US), getExternalPort()));
			for (CodecInfo codec : codecs) {
				res.append(String.format(" %d", codec.getPayloadType()));
			}
			res.append("\r\n");

			if (getExternalAddress() != null) {
				res.append(String.format("c=IN IP4 %s\r\n", getExternalAddress()));
			}
			// The a=rtcp line is written only when RTCP is not on RTP port plus one: RTP 5004 with
			// RTCP 5005 writes nothing, while RTCP 6000 writes "a=rtcp:6000", plus its address
			// when that differs from the RTP address.
			if (getExternalRtcpAddress() != null && getExternalRtcpPort() != getExternalPort() + 1) {
				res.append(String.format("a=rtcp:%d", getExternalRtcpPort()));
				if (getExternalAddress().equalsIgnoreCase(getExternalRtcpAddress())) {
					res.append("\r\n");
				} else {
					res.append(String.format(" IN IP4 %s\r\n", getExternalRtcpAddress()));
				}
			}
			for (CodecInfo codec : codecs) {
				res.append(String.format("a=rtpmap:%d %s/%d\r\n", codec.getPayloadType(), codec.getName(), codec.getSampleRate()));
				String params = codec.getParams();
				if (params != null && params.length() > 0) {
					res.append(String.format("a=fmtp:%d %s\r\n", codec.getPayloadType(), params));
				}
			}
            // sendrecv is the SDP default, so only the other preferred modes are written, e.g.
            // "a=recvonly".
            if (mPreferedMode != RtpMode.SENDRECV) {
                res.append(String.format("a=%s\r\n", mPreferedMode.name().toLowerCase(Locale.US)));
            }
			//ICE_START
			if (mIceCompleted) {
				res.append("a=nortpproxy:yes\r\n");
			}
			// A mismatch replaces all ICE credentials and candidates; otherwise ICE lines appear
			// only once an external RTP address exists.
			if (mIceMismatch) {
				res.append("a=ice-mismatch\r\n");
			} else if (mRtpAddress != null) {
				if (mIcePwd != null) {
					res.append("a=ice-pwd:" + mIcePwd + "\r\n");
				}
				if (mIceUfrag != null) {
					res.append("a=ice-ufrag:" + mIceUfrag + "\r\n");
				}
				for (IceCandidate iceCandidate : mIceCandidates) {
					if (iceCandidate.getAddress() != null) {
						res.append(String.format("a=candidate:%s %d UDP %d %s %d typ %s",
								iceCandidate.getFoundation(),
								iceCandidate.getComponentID(),
								iceCandidate.getPriority(),
								iceCandidate.getAddress().getIp(),
								iceCandidate.getAddress().getPort(),
								iceCandidate.getTypeString()));
					}
					// The related address, which updateFromIce takes from the candidate's base,
					// goes on the same line as raddr/rport.
					if (iceCandidate.getRelAddress() != null) {
						res.append(String.format(" raddr %s rport %d",
								iceCandidate.getRelAddress().getIp(),
								iceCandidate.getRelAddress().getPort()));
					}
					res.append("\r\n");
				}
				if (!mIceRemoteCandidates.isEmpty()) {
					String delimiter = "";
					int index = 1;
					res.append("a=remote-candidates:");
					for (IceTransportAddress addr : mIceRemoteCandidates) {
						res.append(String.format("%s%d %s %d",
								delimiter,
								index,
								addr.getIp(),
								addr.getPort()));
						// The first entry has no leading space; every later entry is separated by
						// one space.
						if (index == 1) {
							delimiter = " ";
						}
						index++;
					}
					res.append("\r\n");
				}
			}
			//ICE_END
		} while (false);

		return res.toString();
	}

	/**
	 * Detaching the input makes processRtp destroy incoming packets instead of delivering them,
	 * and mHold stops send and sendTs.
	 */
	public void hold() {
		mRtpInputSaved = mRtpInput;
		mRtpInput = null;
		mHold = true;
	}

	/**
	 * Returns true only when an external RTP address is known and differs from what the local SDP
	 * advertises, by case-insensitive IP or by port. Missing media, a port of 0 or no external
	 * address all return false.
	 */
	public boolean isExternalAddressChanged(SipOperation operation) {
		boolean res = false;
		SdpMedia sdpMedia = getMedia(operation.getLocalSdp());
		do {
			if (sdpMedia == null || sdpMedia.getPort() <= 0) {
				break;
			}

			String address = sdpMedia.getAddress();
			int port = sdpMedia.getPort();
			if (mRtpAddress != null) {

				if (StringUtils.equalsIgnoreCase(address, mRtpAddress.getIp()) &&
						port == mRtpAddress.getPort()) {
					break;
				}
				// The SDP address is logged first and the current external address after the
				// arrow.
				Log.i(THIS_CLASS,
						String.format("Local(external) RTP address was changed: %s:%d --> %s",
								address,
								port,
								mRtpAddress.toString()));
			}
			else {
				break;
			}
			res = true;
		} while (false);

		return res;
	}

	/**
	 * Compares the session's current remote endpoint with the remote SDP, or with the ICE-selected
	 * remote address once ICE has completed. Returns false when either side lacks an address or a
	 * positive port, and creates the session if none exists.
	 */
	public boolean isRemoteAddressChanged(SipOperation operation) {
		boolean res = false;

		SdpMedia sdpMedia = getMedia(operation.getRemoteSdp());
		RtpSession session = getSession();

		String sessionAddress = session.getRemoteAddress();
		int sessionPort = session.getRemotePort();
		do {
			if (sessionAddress == null || sessionPort <= 0) {
				break;
			}

			if (sdpMedia == null || sdpMedia.getPort() <= 0) {
				break;
			}

			String address = sdpMedia.getAddress();
			int port = sdpMedia.getPort();
			//ICE_START
			if (mIceCompleted && mRemoteRtpAddress != null) {
				// get addresses obtained during ICE handshake
				address = mRemoteRtpAddress.getIp();
				port = mRemoteRtpAddress.getPort();
			}
			//ICE_END
			if (StringUtils.equalsIgnoreCase(address, sessionAddress) &&
					port == sessionPort) {
				break;
			}

			Log.i(THIS_CLASS,
					String.format(
							"Remote RTP address was changed: %s:%d --> %s:%d",
							sessionAddress,
							sessionPort,
							address,
							port));

			res = true;
		} while (false);

		return res;
	}

	/**
	 * Pushes only when not held and a session exists; it never creates one.
	 */
	@Override
	public void send(byte[] buffer, int viewIndex, int length, long timestamp) {
		if (!mHold && mSession != null) {
			mSession.push(buffer, viewIndex, length, timestamp);
		}
	}

	@Override
	public void sendTs(byte[] buffer, int viewIndex, int length, long timestamp) {
		if (!mHold && mSession != null) {
			mSession.pushTs(buffer, viewIndex, length, timestamp);
		}
	}

	/**
	 * Does nothing before the first getSession.
	 */
	public void reset() {
		if (mSession != null) {
			mSession.reset();
		}
	}

	/**
	 * Caps a negotiated mode by the preferred one. INACTIVE passes through, and SENDONLY or
	 * RECVONLY drop to INACTIVE when the preferred mode excludes that direction. Any other value,
	 * such as SENDRECV, adopts the preferred mode. Example: preferred RECVONLY with negotiated
	 * SENDONLY gives INACTIVE.
	 */
	private void setMode(RtpMode mode)
	{
		switch (mode) {
		case INACTIVE:
			mMode = mode;
			break;

		case SENDONLY:
			if (mPreferedMode == RtpMode.INACTIVE ||
					mPreferedMode == RtpMode.RECVONLY) {
				mMode = RtpMode.INACTIVE;
			}
			else {
				mMode = mode;
			}
			break;

		case RECVONLY:
			if (mPreferedMode == RtpMode.INACTIVE ||
					mPreferedMode == RtpMode.SENDONLY) {
				mMode = RtpMode.INACTIVE;
			}
			else {
				mMode = mode;
			}
			break;

		default:
			mMode = mPreferedMode;
			break;
		}
	}

	public void setPreferedMode(RtpMode mode) {
		mPreferedMode = mode;
	}

	@Override
	public void setSentTimestamp(long timestamp) {
		if (mSession != null) {
			mSession.setSentTimestamp(timestamp);
		}
	}

	/**
	 * Steps run in order: choose the mode; tear down directions whose mode or codec changed; reset
	 * the session if the remote endpoint or a payload type changed; point the session at a new
	 * remote address; then configure receive and send. Missing media, a port of 0, no matching rtp
	 * map or any thrown error ends in stop().
	 */
	public void setup(SipOperation operation) {
		try {
			SdpMedia localSdpMedia = getMedia(operation.getLocalSdp());
			SdpMedia remoteSdpMedia = getMedia(operation.getRemoteSdp());
			do {
				if (localSdpMedia == null || localSdpMedia.getPort() <= 0) {
					stop();
					break;
				}

				if (remoteSdpMedia == null || remoteSdpMedia.getPort() <= 0) {
					stop();
					break;
				}

				SdpRtpMap localRtpMap = localSdpMedia.getRtpMap();
				// No remote map matching the local one means there is no common codec.
				SdpRtpMap remoteRtpMap = remoteSdpMedia.find(localRtpMap);
				do {
					if (localRtpMap == null || remoteRtpMap == null) {
						stop();
						break;
					}

					RtpSession session = getSession();
					RtpMode oldMode = getMode();
					String remoteAddress = remoteSdpMedia.getAddress();

					// A black-holed remote address means the peer has put the call on hold, so the
					// stream goes inactive whatever direction the local SDP states.
					setMode((BLACK_HOLED_IPV4.equals(remoteAddress)) ?
							RtpMode.INACTIVE
							:
							localSdpMedia.getMode());

					RtpMode newMode = getMode();
					if (newMode != oldMode)
					{
						Log.i(THIS_CLASS, "Change RTP session mode");
						// Only the directions the new mode drops are torn down: SENDONLY removes
						// the receive side, RECVONLY the send side and INACTIVE both.
						switch (newMode)
						{
						case INACTIVE:
							session.resetRecvInfo();
							destroyPlayer();
							session.resetSendInfo();
							destroyRecorder();
							break;
						case SENDONLY:
							session.resetRecvInfo();
							destroyPlayer();
							break;
						case RECVONLY:
							session.resetSendInfo();
							destroyRecorder();
							break;
						default:
							break;
						}
					}

					// The receive codec survives only if name, sample rate and fmtp all match the
					// remote map, ignoring case; otherwise it is cleared so the branch below
					// installs a new one.
					CodecInfo recvCodecInfo = session.getRecvInfo();
					if (recvCodecInfo == null ||
							!recvCodecInfo.getName().equalsIgnoreCase(remoteRtpMap.getCodecName()) ||
							recvCodecInfo.getSampleRate() != remoteRtpMap.getSampleRate() ||
							!StringUtils.equalsIgnoreCase(recvCodecInfo.getParams(), remoteRtpMap.getFmtp()))
					{
						session.resetRecvInfo();
						destroyPlayer();
					}

					// The send side is checked the same way against the local map.
					CodecInfo sendCodecInfo = session.getSendInfo();
					if (sendCodecInfo == null ||
							!sendCodecInfo.getName().equalsIgnoreCase(localRtpMap.getCodecName()) ||
							sendCodecInfo.getSampleRate() != localRtpMap.getSampleRate() ||
							!StringUtils.equalsIgnoreCase(sendCodecInfo.getParams(), localRtpMap.getFmtp()))
					{
						session.resetSendInfo();
						destroyRecorder();
					}

					int remotePort = remoteSdpMedia.getPort();
					boolean remoteAddressChanged =
						!StringUtils.equalsIgnoreCase(remoteAddress, session.getRemoteAddress()) ||
								remotePort != session.getRemotePort();

					// recvCodecInfo and sendCodecInfo were read before the resets above, so a
					// payload type change is still detected after a codec was cleared.
					if (remoteAddressChanged ||
							(recvCodecInfo != null && recvCodecInfo.getPayloadType() != remoteRtpMap.getPayloadType()) ||
							(sendCodecInfo != null && sendCodecInfo.getPayloadType() != localRtpMap.getPayloadType())) {
						Log.i(THIS_CLASS, "Reset RTP session");
						session.reset();
					}

					// Skipped when INACTIVE, so the session keeps its old remote endpoint and the
					// next setup still sees the address as changed.
					if (remoteAddressChanged && newMode != RtpMode.INACTIVE) {
						session.setRemoteAddress(remoteAddress, remotePort);
						// Send an empty RTP packet to the new remote address
						session.push(new byte[0], 0, 0, 0);
					}

					if (newMode == RtpMode.RECVONLY || newMode == RtpMode.SENDRECV) {

						CodecInfo info = getCodecInfo(remoteRtpMap);
						if (info != null) {
							// A receive codec that survived the comparison above is kept; only the
							// player is created again.
							if (session.getRecvInfo() == null) {
								Log.i(THIS_CLASS, String.format(
										"Set recv codec info for name = %s, rate = %d, payload = %d, params = %s",
										info.getName(),
										info.getSampleRate(),
										info.getPayloadType(),
										info.getParams()));
								session.setRecvInfo(info);
							}

							createPlayer();
						}
						else {
							destroyPlayer();
							Log.e(THIS_CLASS, String.format(
									"Can not get recv codec info for name = %s, rate = %d, payload = %d, params = %s",
									remoteRtpMap.getCodecName(),
									remoteRtpMap.getSampleRate(),
									remoteRtpMap.getPayloadType(),
									remoteRtpMap.getFmtp()));
						}

					}

					if (newMode == RtpMode.SENDONLY || newMode == RtpMode.SENDRECV) {

						CodecInfo info = getCodecInfo(localRtpMap);
						if (info != null) {
							// A send codec that survived the comparison is kept; only the recorder
							// is created again.
							if (session.getSendInfo() == null) {
								Log.i(THIS_CLASS, String.format(
										"Set send codec info for name = %s, rate = %d, payload = %d, params = %s",
										info.getName(),
										info.getSampleRate(),
										info.getPayloadType(),
										info.getParams()));
								session.setSendInfo(info);
								Log.i(THIS_CLASS, String.format(
										"Set remote address = %s port = %d",
										remoteAddress,
										remotePort));
							}
							createRecorder();

						}
						else {
							destroyRecorder();
							Log.e(THIS_CLASS, String.format(
									"Can not get send codec info for name = %s, rate = %d, payload = %d, params = %s",
									localRtpMap.getCodecName(),
									localRtpMap.getSampleRate(),
									localRtpMap.getPayloadType(),
									localRtpMap.getFmtp()));
						}
					}
				} while (false);
				
			} while (false);

		} catch (Throwable e) {
			// Any exception, including those from subclass hooks, stops the media instead of
			// propagating.
			Log.e(THIS_CLASS, "Setup failed", e);
			stop();
		}
	}

	public abstract String getRecvInfo();
	public abstract String getSendInfo();
	
	protected abstract void createPlayer();
	protected abstract void destroyPlayer();

	protected abstract void createRecorder();
	protected abstract void destroyRecorder();
	
	protected abstract SdpMedia getMedia(SdpSession sdpSession);
	protected abstract CodecInfo getCodecInfo(SdpRtpMap rtpMap);
	protected abstract CodecInfo[] getCodecInfos();
	/**
	 * Sets the sink that processRtp delivers to; hold and unhold swap it out and back.
	 */
	protected void setRtpInput(RtpInputInterface rtpInput) {
		mRtpInput = rtpInput;
	}

	/**
	 * Reads the session time once, then takes packets for that time until recv returns null or the
	 * thread is interrupted. A packet is destroyed here when no input is set or receive returns
	 * false, so only an accepted packet passes to the input.
	 */
	public void processRtp() {

		if (mSession != null) {
			long time = mSession.getTime();
			while (!Thread.currentThread().isInterrupted()) {
				RtpPacket rpkt = mSession.recv(time);
				if (rpkt != null) { // got packet
					if (mRtpInput != null) {
						if (!mRtpInput.receive(rpkt)) {
							rpkt.destroy();
						}
					}
					else {
						rpkt.destroy();
					}
				}
				else {
					break;
				}
			}
		}
	}
	//ICE_START
	public void updateFromIce(IceSession session,
			IceTransportAddress rtpAddr,
			IceTransportAddress rtcpAddr) {

		// ICE stream 0 belongs to AUDIO and stream 1 to VIDEO; a null session clears every ICE
		// field instead.
		IceCheckList ice_cl = null;

		if (session != null) {

			switch (mType) {
			case AUDIO:
				if (session.getStreams().size() > 0) {
					ice_cl = session.getStreams().get(0);
				}
				break;
			case VIDEO:
				if (session.getStreams().size() > 1) {
					ice_cl = session.getStreams().get(1);
				}
				break;
			default:
				break;
			}

			if (ice_cl != null) {

				com.dravovio.eva.client.ice.IceCheckList.FindCandidateResult found = null;

				// Completed uses the selected pair's local addresses and any other state uses the
				// default candidate; if neither is found, the rtpAddr/rtcpAddr arguments are used.
				if (ice_cl.getState() == IceCheckList.State.Completed) {
					// use successful candidate in SDP message
					found = ice_cl.findSelectedValidLocalCandidate(true);
					mIceCompleted = true;
				} else {
					// use default candidate in SDP message
					found = ice_cl.findDefaultLocalCandidate(true);
					mIceCompleted = false;
				}
				Log.i(THIS_CLASS, "ICE selected local address is " + found.rtp);

				if (found.result) {
					mRtpAddress = found.rtp;
					mRtcpAddress = found.rtcp;
				}
				else {
					mRtpAddress = rtpAddr;
					mRtcpAddress = rtcpAddr;
				}

				// Credentials and the mismatch flag are refreshed on every call.
				mIceUfrag = ice_cl.getLocalUfrag();
				mIcePwd = ice_cl.getLocalPassword();

				mIceMismatch = ice_cl.isMismatch();

				mIceCandidates.clear();

				// Candidates are listed only while checks are running or after completion; in
				// other states the list stays empty.
				if (ice_cl.getState() == IceCheckList.State.Running ||
						ice_cl.getState() == IceCheckList.State.Completed) {

					for (IceCandidate iceCandidate : ice_cl.getLocalCandidates()) {

						IceTransportAddress addr;
						// Component 1 is RTP and component 2 is RTCP; other components are
						// skipped.
						if (iceCandidate.getComponentID() == 1) {
							addr = mRtpAddress;
						}
						else if (iceCandidate.getComponentID() == 2) {
							addr = mRtcpAddress;
						}
						else {
							continue;
						}

						if (addr == null) {
							if (session.getStreams().size() > 0) {
								// If ICE has completed successfully, rtp_addr should be set.
								found = ice_cl.findSelectedValidLocalCandidate(false);
								if (found.result) {
									addr = iceCandidate.getComponentID() == 1 ? found.rtp : found.rtcp;
								}
								else {
									Log.w(THIS_CLASS, "If ICE has completed successfully, rtp_addr should be set!");
								}
							}
						}

						// After completion only the candidate equal to its component's chosen
						// address is kept, so the SDP carries just the selected pair.
						if (ice_cl.getState() == IceCheckList.State.Completed && !iceCandidate.getAddress().equals(addr)) {
							continue;
						}

						IceCandidate candidate = new IceCandidate(iceCandidate);

						// A candidate whose base is another candidate gets that base's address as
						// its related address.
						if (iceCandidate.getBase() != null && iceCandidate.getBase() != iceCandidate) {
							candidate.setRelAddress(iceCandidate.getBase().getAddress());
						}
						mIceCandidates.add(candidate);
					}
				}

				// Send remote candidates
				if (ice_cl.getState() == IceCheckList.State.Completed && session.getRole() == Ice.Role.Controlling) {
					// Only the controlling agent fills these after completion; they feed
					// a=remote-candidates and the address that isRemoteAddressChanged prefers.
					mIceRemoteCandidates.clear();

					found = ice_cl.findSelectedValidRemoteCandidate(true);

					if (found.result) {
						mRemoteRtpAddress = new IceTransportAddress(found.rtp.getIp(), found.rtp.getPort());
						mIceRemoteCandidates.add(mRemoteRtpAddress);
						mRemoteRtcpAddress = new IceTransportAddress(found.rtcp.getIp(), found.rtcp.getPort());
						mIceRemoteCandidates.add(mRemoteRtcpAddress);
					}
				}
			}
		}
		else
		{
			// With no ICE session every field resets, so getText writes no ICE lines and the ports
			// fall back to the session.
			mIceCompleted = false;
			mRtpAddress = null;
			mRtcpAddress = null;
			mRemoteRtpAddress = null;
			mRemoteRtcpAddress = null;
			mIceUfrag = null;
			mIcePwd = null;
			mIceMismatch = false;
			mIceCandidates.clear();
			mIceRemoteCandidates.clear();
		}
	}
	//ICE_END
	public void unhold() {
		// Restores the input saved by hold and lets send and sendTs push again.
		mRtpInput = mRtpInputSaved;
		mRtpInputSaved = null;
		mHold = false;
	}
	//STUN_START
	public void updateFromStun(StunResult result) {
		// A STUN result replaces both external addresses with the mapped ones; a null result keeps
		// the current addresses.
		if (result != null) {
			Log.i(THIS_CLASS, "STUN. External address " + mType.toString() + " RTP : "
					+ result.getRtpCandidate().getAddress() + ":" + result.getRtpCandidate().getPort());
			Log.i(THIS_CLASS, "STUN. External address " + mType.toString() + " RTCP: "
					+ result.getRtcpCandidate().getAddress() + ":" + result.getRtcpCandidate().getPort());
			mRtpAddress = new IceTransportAddress(result.getRtpCandidate().getAddress(), result.getRtpCandidate().getPort());
			mRtcpAddress = new IceTransportAddress(result.getRtcpCandidate().getAddress(), result.getRtcpCandidate().getPort());
		}
	}
	//STUN_END
}
