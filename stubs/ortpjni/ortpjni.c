/*
 * Stand-in for the app's own ortpjni glue (its source can't be had here): the JNI side of
 * RtpSession, RtpPacket, RtpEvent, RtpEventQueue, RtcpPacket, RtcpReportBlock and RtpLog
 * (package com.dravovio.eva.client), written over Debian's libortp 5.1. Handles are raw
 * pointers: RtpSession*, mblk_t* (packets, RTCP), OrtpEvent*, OrtpEvQueue*, report_block_t*.
 * The STUN/ICE natives of the same library are in stun.c.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <netinet/in.h>
#include <ortp/ortp.h>
#include <ortp/telephonyevents.h>

#define P(h) ((void *)(intptr_t)(h))
#define J(p) ((jlong)(intptr_t)(p))
#define FN(cls, name) Java_com_dravovio_eva_client_##cls##_##name

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
	static int inited;
	if (!inited) {
		inited = 1;
		ortp_init();
		srand((unsigned)time(NULL) ^ (unsigned)getpid());
		/* libortp logs under "ortp"; ORTP_LOG_DOMAIN in its headers is bctoolbox's "bctbx". */
		ortp_set_log_level_mask("ortp", ORTP_ERROR | ORTP_FATAL);
	}
	return JNI_VERSION_1_6;
}

/* ---- RtpLog ---- */

/* 0 = off, 1 = errors, 2 = + warnings, 3 = + messages, 4 and above = everything. */
JNIEXPORT void JNICALL FN(RtpLog, setLogLevel)(JNIEnv *env, jclass cls, jint level) {
	int mask = 0;
	if (level >= 1) mask |= ORTP_FATAL | ORTP_ERROR;
	if (level >= 2) mask |= ORTP_WARNING;
	if (level >= 3) mask |= ORTP_MESSAGE;
	if (level >= 4) mask |= ORTP_TRACE | ORTP_DEBUG;
	ortp_set_log_level_mask("ortp", mask);
}

/* ---- RtpSession ---- */

/* type is the Java MediaType ordinal (0 audio, 1 video), not an oRTP session mode. */
JNIEXPORT jlong JNICALL FN(RtpSession, create)(JNIEnv *env, jobject obj, jint type) {
	RtpSession *s = rtp_session_new(RTP_SESSION_SENDRECV);
	if (s == NULL) return 0;
	rtp_session_set_profile(s, &av_profile);
	rtp_session_set_blocking_mode(s, 0);
	rtp_session_set_scheduling_mode(s, 0);
	rtp_session_set_reuseaddr(s, FALSE);
	rtp_session_set_pktinfo(s, 1);
	if (type == 1) rtp_session_set_recv_buf_size(s, 65536);
	return J(s);
}

JNIEXPORT void JNICALL FN(RtpSession, destroy)(JNIEnv *env, jobject obj, jlong h) {
	RtpSession *s = P(h);
	while (s->eventqs != NULL) {
		OrtpEvQueue *q = (OrtpEvQueue *)s->eventqs->data;
		rtp_session_unregister_event_queue(s, q);
		ortp_ev_queue_destroy(q);
	}
	rtp_session_destroy(s);
}

/* oRTP frees the event it is given. */
JNIEXPORT void JNICALL FN(RtpSession, dispatchEvent)(JNIEnv *env, jobject obj, jlong h, jlong ev) {
	rtp_session_dispatch_event(P(h), P(ev));
}

JNIEXPORT jfloat JNICALL FN(RtpSession, getRoundTripPropagation)(JNIEnv *env, jobject obj, jlong h) {
	return rtp_session_get_round_trip_propagation(P(h));
}

JNIEXPORT jint JNICALL FN(RtpSession, getPort)(JNIEnv *env, jobject obj, jlong h) {
	return rtp_session_get_local_port(P(h));
}

JNIEXPORT jint JNICALL FN(RtpSession, getRtcpPort)(JNIEnv *env, jobject obj, jlong h) {
	return rtp_session_get_local_rtcp_port(P(h));
}

JNIEXPORT jint JNICALL FN(RtpSession, getRtpSocket)(JNIEnv *env, jobject obj, jlong h) {
	return rtp_session_get_rtp_socket(P(h));
}

JNIEXPORT jint JNICALL FN(RtpSession, getRtcpSocket)(JNIEnv *env, jobject obj, jlong h) {
	return rtp_session_get_rtcp_socket(P(h));
}

/* The remote RTP address in network byte order (4 or 16 bytes), null when unset. */
JNIEXPORT jbyteArray JNICALL FN(RtpSession, getRemoteAddress)(JNIEnv *env, jobject obj, jlong h) {
	RtpSession *s = P(h);
	const struct sockaddr_storage *ss = &s->rtp.gs.rem_addr;
	const void *addr;
	int len;
	if (s->rtp.gs.rem_addrlen == 0) return NULL;
	if (ss->ss_family == AF_INET) {
		addr = &((const struct sockaddr_in *)ss)->sin_addr;
		len = 4;
	} else if (ss->ss_family == AF_INET6) {
		const struct in6_addr *a6 = &((const struct sockaddr_in6 *)ss)->sin6_addr;
		addr = IN6_IS_ADDR_V4MAPPED(a6) ? (const void *)&a6->s6_addr[12] : (const void *)a6;
		len = IN6_IS_ADDR_V4MAPPED(a6) ? 4 : 16;
	} else {
		return NULL;
	}
	jbyteArray out = (*env)->NewByteArray(env, len);
	(*env)->SetByteArrayRegion(env, out, 0, len, addr);
	return out;
}

JNIEXPORT jint JNICALL FN(RtpSession, getRemotePort)(JNIEnv *env, jobject obj, jlong h) {
	RtpSession *s = P(h);
	const struct sockaddr_storage *ss = &s->rtp.gs.rem_addr;
	if (s->rtp.gs.rem_addrlen == 0) return 0;
	if (ss->ss_family == AF_INET) return ntohs(((const struct sockaddr_in *)ss)->sin_port);
	if (ss->ss_family == AF_INET6) return ntohs(((const struct sockaddr_in6 *)ss)->sin6_port);
	return 0;
}

JNIEXPORT jobject JNICALL FN(RtpSession, getSessionStats)(JNIEnv *env, jobject obj, jlong h) {
	RtpSession *s = P(h);
	const rtp_stats_t *st = rtp_session_get_stats(s);
	jclass cls = (*env)->FindClass(env, "com/dravovio/eva/client/RtpSessionStats");
	if (cls == NULL) return NULL;
	jobject out = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
	if (out == NULL) return NULL;
#define SETJ(name, v) (*env)->SetLongField(env, out, (*env)->GetFieldID(env, cls, name, "J"), (jlong)(v))
	SETJ("mPacketSent", st->packet_sent);
	SETJ("mBytesSent", st->sent);
	SETJ("mPacketRecv", st->packet_recv);
	SETJ("mBytesRecv", st->recv);
	SETJ("mHwRecv", st->hw_recv);
	SETJ("mPacketOutOfTime", st->outoftime);
	SETJ("mCumPacketLoss", st->cum_packet_loss);
	SETJ("mPacketBad", st->bad);
	SETJ("mPacketDiscarded", st->discarded);
#undef SETJ
	(*env)->SetFloatField(env, out, (*env)->GetFieldID(env, cls, "mSendBandwidth", "F"), rtp_session_get_send_bandwidth(s));
	(*env)->SetFloatField(env, out, (*env)->GetFieldID(env, cls, "mRecvBandwidth", "F"), rtp_session_get_recv_bandwidth(s));
	return out;
}

static int clock_rate(RtpProfile *profile, int pt) {
	PayloadType *p = rtp_profile_get_payload(profile, pt);
	return p != NULL ? p->clock_rate : 0;
}

JNIEXPORT jint JNICALL FN(RtpSession, getSendClockRate)(JNIEnv *env, jobject obj, jlong h) {
	RtpSession *s = P(h);
	return clock_rate(rtp_session_get_send_profile(s), rtp_session_get_send_payload_type(s));
}

JNIEXPORT jint JNICALL FN(RtpSession, getSsrc)(JNIEnv *env, jobject obj, jlong h) {
	return (jint)rtp_session_get_send_ssrc(P(h));
}

/* ms is the media time since create/reset; oRTP wants it in units of the receive clock. */
JNIEXPORT jlong JNICALL FN(RtpSession, recvPacket)(JNIEnv *env, jobject obj, jlong h, jlong ms) {
	RtpSession *s = P(h);
	int rate = clock_rate(rtp_session_get_recv_profile(s), rtp_session_get_recv_payload_type(s));
	if (rate <= 0) rate = 8000;
	return J(rtp_session_recvm_with_ts(s, (uint32_t)(ms * rate / 1000)));
}

/* The queue belongs to the session and is destroyed with it. */
JNIEXPORT jlong JNICALL FN(RtpSession, registerEventQueue)(JNIEnv *env, jobject obj, jlong h) {
	OrtpEvQueue *q = ortp_ev_queue_new();
	rtp_session_register_event_queue(P(h), q);
	return J(q);
}

#define REGISTER(name, payload) \
	JNIEXPORT void JNICALL FN(RtpSession, registerPayloadType##name)(JNIEnv *env, jclass cls, jint pt) { \
		rtp_profile_set_payload(&av_profile, pt, &payload); \
	}
REGISTER(Pcmu, payload_type_pcmu8000)
REGISTER(Pcma, payload_type_pcma8000)
REGISTER(SpeexNB, payload_type_speex_nb)
REGISTER(SpeexWB, payload_type_speex_wb)
REGISTER(SpeexUWB, payload_type_speex_uwb)
REGISTER(Ilbc, payload_type_ilbc)
REGISTER(H264, payload_type_h264)
REGISTER(TelephoneEvent, payload_type_telephone_event)

JNIEXPORT void JNICALL FN(RtpSession, reset)(JNIEnv *env, jobject obj, jlong h) {
	rtp_session_reset(P(h));
}

/* Sends buf[offset, offset+len) as one RTP packet; len 0 sends a bare header. */
JNIEXPORT jint JNICALL FN(RtpSession, send)(JNIEnv *env, jobject obj, jlong h, jbyteArray buf, jint offset, jint len, jlong ts) {
	RtpSession *s = P(h);
	jbyte *data = (*env)->GetByteArrayElements(env, buf, NULL);
	mblk_t *m = rtp_session_create_packet(s, RTP_FIXED_HEADER_SIZE, (const uint8_t *)data + offset, len);
	(*env)->ReleaseByteArrayElements(env, buf, data, JNI_ABORT);
	return rtp_session_sendm_with_ts(s, m, (uint32_t)ts);
}

JNIEXPORT void JNICALL FN(RtpSession, sendDtmf)(JNIEnv *env, jobject obj, jlong h, jchar digit, jlong ts) {
	rtp_session_send_dtmf(P(h), (char)digit, (uint32_t)ts);
}

/* Ports -1,-1 pick a free even port p for RTP and p+1 for RTCP, as the SDP side assumes. */
JNIEXPORT jboolean JNICALL FN(RtpSession, setLocalAddress)(JNIEnv *env, jobject obj, jlong h, jstring addr, jint rtp, jint rtcp) {
	RtpSession *s = P(h);
	const char *a = (*env)->GetStringUTFChars(env, addr, NULL);
	int ok = -1, i;
	if (rtp >= 0) {
		ok = rtp_session_set_local_addr(s, a, rtp, rtcp);
	} else {
		for (i = 0; i < 100 && ok != 0; i++) {
			int p = (1024 + rand() % (65534 - 1024)) & ~1;
			ok = rtp_session_set_local_addr(s, a, p, p + 1);
		}
	}
	(*env)->ReleaseStringUTFChars(env, addr, a);
	if (ok == 0) rtp_session_set_pktinfo(s, 1);
	return ok == 0;
}

JNIEXPORT jboolean JNICALL FN(RtpSession, setRecvPayloadType)(JNIEnv *env, jobject obj, jlong h, jint pt) {
	return rtp_session_set_recv_payload_type(P(h), pt) == 0;
}

JNIEXPORT jboolean JNICALL FN(RtpSession, setSendPayloadType)(JNIEnv *env, jobject obj, jlong h, jint pt) {
	return rtp_session_set_send_payload_type(P(h), pt) == 0;
}

/* port is the RTP port; oRTP sends RTCP to port + 1. */
JNIEXPORT jboolean JNICALL FN(RtpSession, setRemoteAddress)(JNIEnv *env, jobject obj, jlong h, jstring addr, jint port) {
	const char *a = (*env)->GetStringUTFChars(env, addr, NULL);
	int r = rtp_session_set_remote_addr(P(h), a, port);
	(*env)->ReleaseStringUTFChars(env, addr, a);
	return r == 0;
}

/* ---- RtpPacket (mblk_t*) ---- */

JNIEXPORT void JNICALL FN(RtpPacket, destroy)(JNIEnv *env, jobject obj, jlong h) {
	freemsg(P(h));
}

JNIEXPORT jint JNICALL FN(RtpPacket, getLength)(JNIEnv *env, jobject obj, jlong h) {
	unsigned char *p;
	return rtp_get_payload(P(h), &p);
}

JNIEXPORT jint JNICALL FN(RtpPacket, getMarker)(JNIEnv *env, jobject obj, jlong h) {
	return rtp_get_markbit((mblk_t *)P(h));
}

JNIEXPORT jint JNICALL FN(RtpPacket, getSeqNumber)(JNIEnv *env, jobject obj, jlong h) {
	return rtp_get_seqnumber((mblk_t *)P(h));
}

JNIEXPORT jlong JNICALL FN(RtpPacket, getTimestamp)(JNIEnv *env, jobject obj, jlong h) {
	return (jlong)(uint32_t)rtp_get_timestamp((mblk_t *)P(h));
}

JNIEXPORT jbyteArray JNICALL FN(RtpPacket, getPayload)(JNIEnv *env, jobject obj, jlong h) {
	unsigned char *p;
	int len = rtp_get_payload(P(h), &p);
	if (len < 0) len = 0;
	jbyteArray out = (*env)->NewByteArray(env, len);
	(*env)->SetByteArrayRegion(env, out, 0, len, (const jbyte *)p);
	return out;
}

/* ---- RtpEventQueue, RtpEvent (OrtpEvent*) ---- */

JNIEXPORT jlong JNICALL FN(RtpEventQueue, getEvent)(JNIEnv *env, jobject obj, jlong q) {
	return J(ortp_ev_queue_get(P(q)));
}

JNIEXPORT jlong JNICALL FN(RtpEvent, create)(JNIEnv *env, jobject obj, jint type) {
	return J(ortp_event_new(type));
}

JNIEXPORT void JNICALL FN(RtpEvent, destroy)(JNIEnv *env, jobject obj, jlong h) {
	ortp_event_destroy(P(h));
}

JNIEXPORT jint JNICALL FN(RtpEvent, getType)(JNIEnv *env, jobject obj, jlong h) {
	return (jint)ortp_event_get_type(P(h));
}

JNIEXPORT jint JNICALL FN(RtpEvent, getEventData)(JNIEnv *env, jobject obj, jlong h) {
	return ortp_event_get_data(P(h))->info.telephone_event;
}

JNIEXPORT void JNICALL FN(RtpEvent, setEventData)(JNIEnv *env, jobject obj, jlong h, jint v) {
	ortp_event_get_data(P(h))->info.telephone_event = v;
}

/* oRTP stamps events with a monotonic clock; Java wants epoch milliseconds. */
JNIEXPORT jlong JNICALL FN(RtpEvent, getEventTime)(JNIEnv *env, jobject obj, jlong h) {
	OrtpEventData *d = ortp_event_get_data(P(h));
	ortpTimeSpec now;
	struct timespec wall;
	ortp_get_cur_time(&now);
	clock_gettime(CLOCK_REALTIME, &wall);
	int64_t age = (now.tv_sec - d->ts.tv_sec) * 1000 + (now.tv_nsec - d->ts.tv_nsec) / 1000000;
	return (jlong)wall.tv_sec * 1000 + wall.tv_nsec / 1000000 - age;
}

JNIEXPORT jlong JNICALL FN(RtpEvent, getPacket)(JNIEnv *env, jobject obj, jlong h) {
	return J(ortp_event_get_data(P(h))->packet);
}

static jobject inet_address(JNIEnv *env, const void *addr, int len) {
	jclass cls = (*env)->FindClass(env, "java/net/InetAddress");
	jmethodID get = (*env)->GetStaticMethodID(env, cls, "getByAddress", "([B)Ljava/net/InetAddress;");
	jbyteArray bytes = (*env)->NewByteArray(env, len);
	(*env)->SetByteArrayRegion(env, bytes, 0, len, addr);
	return (*env)->CallStaticObjectMethod(env, cls, get, bytes);
}

/* The remote sender of the packet behind the event. */
JNIEXPORT jobject JNICALL FN(RtpEvent, getEventEndpoint)(JNIEnv *env, jobject obj, jlong h) {
	OrtpEventData *d = ortp_event_get_data(P(h));
	jobject ia;
	int port;
	if (d->source_addrlen == 0) return NULL;
	if (d->source_addr.ss_family == AF_INET) {
		const struct sockaddr_in *in = (const struct sockaddr_in *)&d->source_addr;
		ia = inet_address(env, &in->sin_addr, 4);
		port = ntohs(in->sin_port);
	} else if (d->source_addr.ss_family == AF_INET6) {
		const struct sockaddr_in6 *in6 = (const struct sockaddr_in6 *)&d->source_addr;
		ia = inet_address(env, &in6->sin6_addr, 16);
		port = ntohs(in6->sin6_port);
	} else {
		return NULL;
	}
	if (ia == NULL) return NULL;
	jclass cls = (*env)->FindClass(env, "java/net/InetSocketAddress");
	return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(Ljava/net/InetAddress;I)V"), ia, port);
}

/* The local address the packet behind the event was sent to (needs pktinfo). */
JNIEXPORT jobject JNICALL FN(RtpEvent, getPacketSourceAddress)(JNIEnv *env, jobject obj, jlong h) {
	mblk_t *m = ortp_event_get_data(P(h))->packet;
	if (m == NULL) return NULL;
	if (m->recv_addr.family == AF_INET) return inet_address(env, &m->recv_addr.addr.ipi_addr, 4);
	if (m->recv_addr.family == AF_INET6) return inet_address(env, &m->recv_addr.addr.ipi6_addr, 16);
	return NULL;
}

/* ---- RtcpPacket (mblk_t*, borrowed), RtcpReportBlock (report_block_t*) ---- */

JNIEXPORT jboolean JNICALL FN(RtcpPacket, isSenderReport)(JNIEnv *env, jobject obj, jlong h) {
	return rtcp_is_SR(P(h)) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(RtcpPacket, next)(JNIEnv *env, jobject obj, jlong h) {
	return rtcp_next_packet(P(h)) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jlong JNICALL FN(RtcpPacket, getSenderReport)(JNIEnv *env, jobject obj, jlong h, jint i) {
	return J(rtcp_SR_get_report_block(P(h), i));
}

JNIEXPORT jint JNICALL FN(RtcpReportBlock, getSsrc)(JNIEnv *env, jobject obj, jlong h) {
	return (jint)report_block_get_ssrc(P(h));
}

JNIEXPORT jint JNICALL FN(RtcpReportBlock, getFractionLost)(JNIEnv *env, jobject obj, jlong h) {
	return (jint)report_block_get_fraction_lost(P(h));
}

JNIEXPORT jlong JNICALL FN(RtcpReportBlock, getInterarrivalJitter)(JNIEnv *env, jobject obj, jlong h) {
	return (jlong)report_block_get_interarrival_jitter(P(h));
}
