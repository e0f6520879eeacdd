/*
 * Stand-in for the STUN part of the app's libortpjni (oRTP's STUN coding, which Debian's libortp 5.1
 * no longer ships): the natives of com.dravovio.eva.client.ice.StunMessage (RFC 5389 coding with
 * HMAC-SHA1 MESSAGE-INTEGRITY from libcrypto and CRC-32 FINGERPRINT from zlib),
 * IceNetwork.sendMessage and stun.Stun.runStunTestsExistingSocketsNative.
 * The packet of an ORTP_EVENT_STUN_PACKET_RECEIVED event is read from the OrtpEvent's data.
 */
#include <jni.h>
#include <string.h>
#include <stdlib.h>
#include <stdint.h>
#include <unistd.h>
#include <dirent.h>
#include <poll.h>
#include <sys/time.h>
#include <sys/socket.h>
#include <netinet/in.h>
#include <arpa/inet.h>
#include <netdb.h>
#include <openssl/hmac.h>
#include <openssl/evp.h>
#include <openssl/rand.h>
#include <zlib.h>
#include <ortp/ortp.h>
#include <ortp/event.h>

#define COOKIE 0x2112A442u
#define A_MAPPED 0x0001
#define A_CHANGE_REQUEST 0x0003
#define A_USERNAME 0x0006
#define A_MI 0x0008
#define A_ERROR_CODE 0x0009
#define A_REALM 0x0014
#define A_NONCE 0x0015
#define A_XOR_MAPPED 0x0020
#define A_PRIORITY 0x0024
#define A_USE_CANDIDATE 0x0025
#define A_FINGERPRINT 0x8028
#define A_ICE_CONTROLLED 0x8029
#define A_ICE_CONTROLLING 0x802A

typedef struct {
	uint16_t type;
	uint32_t cookie;
	uint8_t tid[12];
	char *username, *nonce, *realm, *reason;
	int has_mapped, has_xor, has_error, has_priority, use_candidate, has_controlling, has_controlled;
	int has_mi, has_fp, change_flags;
	uint32_t mapped_ip, xor_ip, priority;
	uint16_t mapped_port, xor_port;
	int err_class, err_number;
	uint64_t controlling, controlled;
} StunMsg;

#define MSG(h) ((StunMsg *)(intptr_t)(h))

static void put16(uint8_t *p, uint16_t v) { p[0] = v >> 8; p[1] = v; }
static void put32(uint8_t *p, uint32_t v) { put16(p, v >> 16); put16(p + 2, v); }
static uint16_t get16(const uint8_t *p) { return (uint16_t)(p[0] << 8 | p[1]); }
static uint32_t get32(const uint8_t *p) { return (uint32_t)get16(p) << 16 | get16(p + 2); }

static char *dup_jstring(JNIEnv *env, jstring s) {
	if (s == NULL) return NULL;
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	char *r = strdup(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return r;
}

static void set_str(char **dst, char *v) { free(*dst); *dst = v; }

static jobject make_address(JNIEnv *env, uint32_t ip, int port) {
	uint8_t b[4];
	put32(b, ip);
	jbyteArray arr = (*env)->NewByteArray(env, 4);
	(*env)->SetByteArrayRegion(env, arr, 0, 4, (jbyte *)b);
	jclass ia = (*env)->FindClass(env, "java/net/InetAddress");
	jobject addr = (*env)->CallStaticObjectMethod(env, ia,
		(*env)->GetStaticMethodID(env, ia, "getByAddress", "([B)Ljava/net/InetAddress;"), arr);
	jclass isa = (*env)->FindClass(env, "java/net/InetSocketAddress");
	return (*env)->NewObject(env, isa, (*env)->GetMethodID(env, isa, "<init>", "(Ljava/net/InetAddress;I)V"), addr, port);
}

/* --- coding --- */

static uint8_t *attr(uint8_t *buf, size_t *pos, uint16_t type, const void *val, size_t len) {
	uint8_t *p = buf + *pos;
	put16(p, type);
	put16(p + 2, (uint16_t)len);
	if (val) memcpy(p + 4, val, len);
	memset(p + 4 + len, 0, (4 - len % 4) % 4);
	*pos += 4 + ((len + 3) & ~(size_t)3);
	return p + 4;
}

static void attr_str(uint8_t *buf, size_t *pos, uint16_t type, const char *s) {
	if (s) attr(buf, pos, type, s, strlen(s));
}

static void attr_u64(uint8_t *buf, size_t *pos, uint16_t type, uint64_t v) {
	uint8_t *p = attr(buf, pos, type, NULL, 8);
	put32(p, v >> 32);
	put32(p + 4, (uint32_t)v);
}

static void attr_addr(uint8_t *buf, size_t *pos, uint16_t type, uint32_t ip, uint16_t port) {
	uint8_t *p = attr(buf, pos, type, NULL, 8);
	p[0] = 0;
	p[1] = 1;
	put16(p + 2, port);
	put32(p + 4, ip);
}

/* HMAC-SHA1 key: MD5(username:realm:password) when realm and nonce are present, else the password. */
static void integrity(const StunMsg *m, const char *password, const uint8_t *data, size_t len, uint8_t out[20]) {
	uint8_t md5[16];
	const void *key = password;
	int keylen = (int)strlen(password);
	if (m->username && m->realm && m->nonce) {
		char *s = malloc(strlen(m->username) + strlen(m->realm) + keylen + 3);
		sprintf(s, "%s:%s:%s", m->username, m->realm, password);
		EVP_Digest(s, strlen(s), md5, NULL, EVP_md5(), NULL);
		free(s);
		key = md5;
		keylen = 16;
	}
	unsigned int olen = 20;
	HMAC(EVP_sha1(), key, keylen, data, len, out, &olen);
}

static size_t encode_msg(const StunMsg *m, const char *password, uint8_t *buf) {
	size_t pos = 20;
	put16(buf, m->type);
	put32(buf + 4, m->cookie);
	memcpy(buf + 8, m->tid, 12);
	attr_str(buf, &pos, A_USERNAME, m->username);
	if (m->change_flags) {
		uint8_t v[4] = {0, 0, 0, (uint8_t)m->change_flags};
		attr(buf, &pos, A_CHANGE_REQUEST, v, 4);
	}
	if (m->has_priority) {
		uint8_t v[4];
		put32(v, m->priority);
		attr(buf, &pos, A_PRIORITY, v, 4);
	}
	if (m->use_candidate) attr(buf, &pos, A_USE_CANDIDATE, NULL, 0);
	if (m->has_controlled) attr_u64(buf, &pos, A_ICE_CONTROLLED, m->controlled);
	if (m->has_controlling) attr_u64(buf, &pos, A_ICE_CONTROLLING, m->controlling);
	if (m->has_mapped) attr_addr(buf, &pos, A_MAPPED, m->mapped_ip, m->mapped_port);
	if (m->has_xor) attr_addr(buf, &pos, A_XOR_MAPPED, m->xor_ip ^ COOKIE, m->xor_port ^ (COOKIE >> 16));
	if (m->has_error) {
		size_t rl = m->reason ? strlen(m->reason) : 0;
		uint8_t *p = attr(buf, &pos, A_ERROR_CODE, NULL, 4 + rl);
		p[0] = p[1] = 0;
		p[2] = m->err_class & 7;
		p[3] = m->err_number;
		if (rl) memcpy(p + 4, m->reason, rl);
	}
	attr_str(buf, &pos, A_REALM, m->realm);
	attr_str(buf, &pos, A_NONCE, m->nonce);
	if (m->has_mi && password) {
		put16(buf + 2, pos - 20 + 24);
		uint8_t mac[20];
		integrity(m, password, buf, pos, mac);
		attr(buf, &pos, A_MI, mac, 20);
	}
	if (m->has_fp) {
		put16(buf + 2, pos - 20 + 8);
		uint8_t v[4];
		put32(v, (uint32_t)crc32(0L, buf, pos) ^ 0x5354554Eu);
		attr(buf, &pos, A_FINGERPRINT, v, 4);
	}
	put16(buf + 2, pos - 20);
	return pos;
}

static char *copy_str(const uint8_t *p, size_t len) {
	char *s = malloc(len + 1);
	memcpy(s, p, len);
	s[len] = 0;
	return s;
}

/* Returns the offset of MESSAGE-INTEGRITY (0 when absent), or -1 when the bytes are not STUN or FINGERPRINT is wrong. */
static long parse_msg(StunMsg *m, const uint8_t *buf, size_t len) {
	long mi = 0;
	if (len < 20 || (buf[0] & 0xC0) || get16(buf + 2) + 20u != len || (len & 3)) return -1;
	m->type = get16(buf);
	m->cookie = get32(buf + 4);
	memcpy(m->tid, buf + 8, 12);
	size_t pos = 20;
	while (pos + 4 <= len) {
		uint16_t t = get16(buf + pos), l = get16(buf + pos + 2);
		const uint8_t *v = buf + pos + 4;
		if (pos + 4 + l > len) return -1;
		switch (t) {
		case A_USERNAME: set_str(&m->username, copy_str(v, l)); break;
		case A_REALM: set_str(&m->realm, copy_str(v, l)); break;
		case A_NONCE: set_str(&m->nonce, copy_str(v, l)); break;
		case A_PRIORITY: if (l == 4) { m->has_priority = 1; m->priority = get32(v); } break;
		case A_USE_CANDIDATE: m->use_candidate = 1; break;
		case A_ICE_CONTROLLED: if (l == 8) { m->has_controlled = 1; m->controlled = (uint64_t)get32(v) << 32 | get32(v + 4); } break;
		case A_ICE_CONTROLLING: if (l == 8) { m->has_controlling = 1; m->controlling = (uint64_t)get32(v) << 32 | get32(v + 4); } break;
		case A_MAPPED: if (l == 8 && v[1] == 1) { m->has_mapped = 1; m->mapped_port = get16(v + 2); m->mapped_ip = get32(v + 4); } break;
		case A_XOR_MAPPED: if (l == 8 && v[1] == 1) { m->has_xor = 1; m->xor_port = get16(v + 2) ^ (m->cookie >> 16); m->xor_ip = get32(v + 4) ^ m->cookie; } break;
		case A_ERROR_CODE:
			if (l >= 4) {
				m->has_error = 1;
				m->err_class = v[2] & 7;
				m->err_number = v[3];
				set_str(&m->reason, copy_str(v + 4, l - 4));
			}
			break;
		case A_MI: if (l == 20) { m->has_mi = 1; mi = (long)pos; } break;
		case A_FINGERPRINT:
			if (l != 4 || pos + 8 != len || (((uint32_t)crc32(0L, buf, pos) ^ 0x5354554Eu) != get32(v))) return -1;
			m->has_fp = 1;
			break;
		}
		pos += 4 + ((l + 3u) & ~3u);
	}
	return mi;
}

static int event_packet(jlong ev, const uint8_t **buf, size_t *len) {
	OrtpEventData *d;
	if (ev == 0 || (d = ortp_event_get_data((OrtpEvent *)(intptr_t)ev)) == NULL || d->packet == NULL) return 0;
	*buf = d->packet->b_rptr;
	*len = d->packet->b_wptr - d->packet->b_rptr;
	return 1;
}

/* --- StunMessage natives --- */

#define JN(name) Java_com_dravovio_eva_client_ice_StunMessage_##name

JNIEXPORT jlong JNICALL JN(create)(JNIEnv *env, jobject o) {
	StunMsg *m = calloc(1, sizeof(StunMsg));
	if (m == NULL) return 0;
	m->cookie = COOKIE;
	RAND_bytes(m->tid, 12);
	return (jlong)(intptr_t)m;
}

JNIEXPORT void JNICALL JN(destroy)(JNIEnv *env, jobject o, jlong h) {
	StunMsg *m = MSG(h);
	free(m->username); free(m->nonce); free(m->realm); free(m->reason);
	free(m);
}

JNIEXPORT void JNICALL JN(setType)(JNIEnv *env, jobject o, jlong h, jint t) { MSG(h)->type = t; }
JNIEXPORT jint JNICALL JN(getType)(JNIEnv *env, jobject o, jlong h) { return MSG(h)->type; }
JNIEXPORT void JNICALL JN(setMagicCookie)(JNIEnv *env, jobject o, jlong h, jlong c) { MSG(h)->cookie = (uint32_t)c; }
JNIEXPORT jlong JNICALL JN(getMagicCookie)(JNIEnv *env, jobject o, jlong h) { return MSG(h)->cookie; }

JNIEXPORT void JNICALL JN(setTransactionId)(JNIEnv *env, jobject o, jlong h, jbyteArray t) {
	if (t != NULL && (*env)->GetArrayLength(env, t) >= 12) (*env)->GetByteArrayRegion(env, t, 0, 12, (jbyte *)MSG(h)->tid);
}

JNIEXPORT jbyteArray JNICALL JN(getTransactionId)(JNIEnv *env, jobject o, jlong h) {
	jbyteArray r = (*env)->NewByteArray(env, 12);
	(*env)->SetByteArrayRegion(env, r, 0, 12, (jbyte *)MSG(h)->tid);
	return r;
}

JNIEXPORT void JNICALL JN(buildReqSimple)(JNIEnv *env, jobject o, jlong h, jstring ufrag, jboolean changePort, jboolean changeIp, jint id) {
	StunMsg *m = MSG(h);
	m->type = 0x0001;
	m->cookie = COOKIE;
	RAND_bytes(m->tid, 12);
	if (id != 0) m->tid[0] = (uint8_t)id;
	char *u = dup_jstring(env, ufrag);
	if (u && !*u) { free(u); u = NULL; }
	set_str(&m->username, u);
	m->change_flags = (changeIp ? 4 : 0) | (changePort ? 2 : 0);
}

JNIEXPORT jbyteArray JNICALL JN(encode)(JNIEnv *env, jobject o, jlong h, jstring password) {
	StunMsg *m = MSG(h);
	size_t cap = 20 + 400 + (m->username ? strlen(m->username) : 0) + (m->realm ? strlen(m->realm) : 0)
		+ (m->nonce ? strlen(m->nonce) : 0) + (m->reason ? strlen(m->reason) : 0);
	uint8_t *buf = malloc(cap);
	char *pwd = dup_jstring(env, password);
	size_t len = buf ? encode_msg(m, pwd, buf) : 0;
	jbyteArray r = (*env)->NewByteArray(env, (jsize)len);
	if (len) (*env)->SetByteArrayRegion(env, r, 0, (jsize)len, (jbyte *)buf);
	free(pwd);
	free(buf);
	return r;
}

JNIEXPORT jboolean JNICALL JN(parseMessage)(JNIEnv *env, jobject o, jlong h, jlong ev) {
	const uint8_t *buf;
	size_t len;
	return event_packet(ev, &buf, &len) && parse_msg(MSG(h), buf, len) >= 0;
}

JNIEXPORT jboolean JNICALL JN(checkIntegrity)(JNIEnv *env, jobject o, jlong h, jlong ev, jstring password) {
	const uint8_t *buf;
	size_t len;
	StunMsg tmp;
	long mi;
	jboolean ok = JNI_FALSE;
	if (password == NULL || !event_packet(ev, &buf, &len)) return JNI_FALSE;
	memset(&tmp, 0, sizeof tmp);
	mi = parse_msg(&tmp, buf, len);
	if (mi > 0) {
		uint8_t *copy = malloc(mi), mac[20];
		char *pwd = dup_jstring(env, password);
		memcpy(copy, buf, mi);
		put16(copy + 2, mi - 20 + 24);
		integrity(&tmp, pwd, copy, mi, mac);
		ok = memcmp(mac, buf + mi + 4, 20) == 0;
		free(pwd);
		free(copy);
	}
	free(tmp.username); free(tmp.nonce); free(tmp.realm); free(tmp.reason);
	return ok;
}

JNIEXPORT jboolean JNICALL JN(hasFingerprint)(JNIEnv *env, jobject o, jlong h) { return MSG(h)->has_fp; }
JNIEXPORT void JNICALL JN(setHasFingerprint)(JNIEnv *env, jobject o, jlong h, jboolean b) { MSG(h)->has_fp = b; }
JNIEXPORT jboolean JNICALL JN(hasMessageIntegrity)(JNIEnv *env, jobject o, jlong h) { return MSG(h)->has_mi; }
JNIEXPORT void JNICALL JN(setHasMessageIntegrity)(JNIEnv *env, jobject o, jlong h, jboolean b) { MSG(h)->has_mi = b; }
JNIEXPORT jboolean JNICALL JN(hasIceControlling)(JNIEnv *env, jobject o, jlong h) { return MSG(h)->has_controlling; }
JNIEXPORT jboolean JNICALL JN(hasIceControlled)(JNIEnv *env, jobject o, jlong h) { return MSG(h)->has_controlled; }
JNIEXPORT jlong JNICALL JN(getIceControlling)(JNIEnv *env, jobject o, jlong h) { return (jlong)MSG(h)->controlling; }
JNIEXPORT jlong JNICALL JN(getIceControlled)(JNIEnv *env, jobject o, jlong h) { return (jlong)MSG(h)->controlled; }

JNIEXPORT void JNICALL JN(setIceControlling)(JNIEnv *env, jobject o, jlong h, jlong v) {
	MSG(h)->has_controlling = 1;
	MSG(h)->controlling = (uint64_t)v;
}

JNIEXPORT void JNICALL JN(setIceControlled)(JNIEnv *env, jobject o, jlong h, jlong v) {
	MSG(h)->has_controlled = 1;
	MSG(h)->controlled = (uint64_t)v;
}

JNIEXPORT void JNICALL JN(setNonce)(JNIEnv *env, jobject o, jlong h, jstring s) { set_str(&MSG(h)->nonce, dup_jstring(env, s)); }
JNIEXPORT void JNICALL JN(setRealm)(JNIEnv *env, jobject o, jlong h, jstring s) { set_str(&MSG(h)->realm, dup_jstring(env, s)); }
JNIEXPORT void JNICALL JN(setUserName)(JNIEnv *env, jobject o, jlong h, jstring s) { set_str(&MSG(h)->username, dup_jstring(env, s)); }
JNIEXPORT jstring JNICALL JN(getNonce)(JNIEnv *env, jobject o, jlong h) { return MSG(h)->nonce ? (*env)->NewStringUTF(env, MSG(h)->nonce) : NULL; }
JNIEXPORT jstring JNICALL JN(getRealm)(JNIEnv *env, jobject o, jlong h) { return MSG(h)->realm ? (*env)->NewStringUTF(env, MSG(h)->realm) : NULL; }
JNIEXPORT jstring JNICALL JN(getUserName)(JNIEnv *env, jobject o, jlong h) { return MSG(h)->username ? (*env)->NewStringUTF(env, MSG(h)->username) : NULL; }
JNIEXPORT jboolean JNICALL JN(hasUserName)(JNIEnv *env, jobject o, jlong h) { return MSG(h)->username != NULL; }

JNIEXPORT jobject JNICALL JN(getMappedAddress)(JNIEnv *env, jobject o, jlong h) {
	return MSG(h)->has_mapped ? make_address(env, MSG(h)->mapped_ip, MSG(h)->mapped_port) : NULL;
}

JNIEXPORT jobject JNICALL JN(getXorMappedAddress)(JNIEnv *env, jobject o, jlong h) {
	return MSG(h)->has_xor ? make_address(env, MSG(h)->xor_ip, MSG(h)->xor_port) : NULL;
}

JNIEXPORT jboolean JNICALL JN(hasXorMappedAddress)(JNIEnv *env, jobject o, jlong h) { return MSG(h)->has_xor; }

JNIEXPORT void JNICALL JN(setXorMappedAddress)(JNIEnv *env, jobject o, jlong h, jint ip, jint port) {
	MSG(h)->has_xor = 1;
	MSG(h)->xor_ip = (uint32_t)ip;
	MSG(h)->xor_port = (uint16_t)port;
}

JNIEXPORT jboolean JNICALL JN(hasErrorCode)(JNIEnv *env, jobject o, jlong h) { return MSG(h)->has_error; }
JNIEXPORT jint JNICALL JN(getErrorCodeClass)(JNIEnv *env, jobject o, jlong h) { return MSG(h)->err_class; }
JNIEXPORT jint JNICALL JN(getErrorCodeNumber)(JNIEnv *env, jobject o, jlong h) { return MSG(h)->err_number; }

JNIEXPORT void JNICALL JN(setError)(JNIEnv *env, jobject o, jlong h, jint cls, jint number, jstring reason) {
	MSG(h)->has_error = 1;
	MSG(h)->err_class = cls;
	MSG(h)->err_number = number;
	set_str(&MSG(h)->reason, dup_jstring(env, reason));
}

JNIEXPORT jboolean JNICALL JN(hasPriority)(JNIEnv *env, jobject o, jlong h) { return MSG(h)->has_priority; }
JNIEXPORT jlong JNICALL JN(getPriority)(JNIEnv *env, jobject o, jlong h) { return MSG(h)->priority; }

JNIEXPORT void JNICALL JN(setPriority)(JNIEnv *env, jobject o, jlong h, jlong p) {
	MSG(h)->has_priority = 1;
	MSG(h)->priority = (uint32_t)p;
}

JNIEXPORT jboolean JNICALL JN(hasUseCandidate)(JNIEnv *env, jobject o, jlong h) { return MSG(h)->use_candidate; }
JNIEXPORT void JNICALL JN(setHasUseCandidate)(JNIEnv *env, jobject o, jlong h, jboolean b) { MSG(h)->use_candidate = b; }

/* --- IceNetwork --- */

JNIEXPORT jboolean JNICALL Java_com_dravovio_eva_client_ice_IceNetwork_sendMessage(JNIEnv *env, jclass c, jint sock,
		jbyteArray msg, jint len, jint addr, jint port) {
	struct sockaddr_in to;
	jbyte *data = (*env)->GetByteArrayElements(env, msg, NULL);
	memset(&to, 0, sizeof to);
	to.sin_family = AF_INET;
	to.sin_port = htons((uint16_t)port);
	to.sin_addr.s_addr = htonl((uint32_t)addr);
	ssize_t n = sendto(sock, data, len, 0, (struct sockaddr *)&to, sizeof to);
	(*env)->ReleaseByteArrayElements(env, msg, data, JNI_ABORT);
	return n == len;
}

/* --- Stun: classic STUN test over the sockets already bound to the RTP and RTCP ports --- */

/* The socket of this process bound to UDP port; a new one bound to it when none exists (*own = 1). */
static int socket_for_port(int port, int *own) {
	DIR *d = opendir("/proc/self/fd");
	struct dirent *e;
	int found = -1;
	while (d && (e = readdir(d)) != NULL && found < 0) {
		int fd = atoi(e->d_name), type = 0;
		struct sockaddr_in sa;
		socklen_t sl = sizeof sa, tl = sizeof type;
		if (fd > 2 && getsockopt(fd, SOL_SOCKET, SO_TYPE, &type, &tl) == 0 && type == SOCK_DGRAM
				&& getsockname(fd, (struct sockaddr *)&sa, &sl) == 0 && sa.sin_family == AF_INET && ntohs(sa.sin_port) == port)
			found = fd;
	}
	if (d) closedir(d);
	*own = 0;
	if (found < 0) {
		struct sockaddr_in sa;
		memset(&sa, 0, sizeof sa);
		sa.sin_family = AF_INET;
		sa.sin_port = htons(port);
		found = socket(AF_INET, SOCK_DGRAM, 0);
		if (found >= 0 && bind(found, (struct sockaddr *)&sa, sizeof sa) != 0) {
			close(found);
			found = -1;
		}
		*own = found >= 0;
	}
	return found;
}

/* Sends Binding requests (up to 7, 200 ms apart) and waits for the answer's mapped address. */
static int stun_query(int fd, const struct sockaddr_in *server, uint32_t *ip, uint16_t *port) {
	StunMsg req;
	uint8_t buf[1500];
	int i;
	memset(&req, 0, sizeof req);
	req.type = 0x0001;
	req.cookie = COOKIE;
	RAND_bytes(req.tid, 12);
	size_t len = encode_msg(&req, NULL, buf);
	for (i = 0; i < 7; i++) {
		struct pollfd p = {fd, POLLIN, 0};
		sendto(fd, buf, len, 0, (const struct sockaddr *)server, sizeof *server);
		while (poll(&p, 1, 200) > 0) {
			uint8_t in[1500];
			ssize_t n = recv(fd, in, sizeof in, MSG_DONTWAIT);
			StunMsg res;
			memset(&res, 0, sizeof res);
			if (n > 0 && parse_msg(&res, in, n) >= 0 && res.type == 0x0101 && memcmp(res.tid, req.tid, 12) == 0
					&& (res.has_xor || res.has_mapped)) {
				*ip = res.has_xor ? res.xor_ip : res.mapped_ip;
				*port = res.has_xor ? res.xor_port : res.mapped_port;
				free(res.username); free(res.nonce); free(res.realm); free(res.reason);
				return 1;
			}
			free(res.username); free(res.nonce); free(res.realm); free(res.reason);
		}
	}
	return 0;
}

static jobject stun_candidate(JNIEnv *env, uint32_t ip, uint16_t port) {
	struct in_addr a;
	a.s_addr = htonl(ip);
	jclass c = (*env)->FindClass(env, "com/dravovio/eva/client/stun/StunCandidate");
	return (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(Ljava/lang/String;I)V"),
		(*env)->NewStringUTF(env, inet_ntoa(a)), (jint)port);
}

JNIEXPORT jobject JNICALL Java_com_dravovio_eva_client_stun_Stun_runStunTestsExistingSocketsNative(JNIEnv *env, jclass c,
		jstring host, jint port, jint rtpPort) {
	struct sockaddr_in server;
	struct timeval t0, t1;
	uint32_t ip[2];
	uint16_t mport[2];
	int ok = 1, i;
	const char *h = (*env)->GetStringUTFChars(env, host, NULL);
	memset(&server, 0, sizeof server);
	server.sin_family = AF_INET;
	server.sin_port = htons(port);
	struct addrinfo hints, *ai = NULL;
	memset(&hints, 0, sizeof hints);
	hints.ai_family = AF_INET;
	hints.ai_socktype = SOCK_DGRAM;
	int resolved = getaddrinfo(h, NULL, &hints, &ai) == 0;
	(*env)->ReleaseStringUTFChars(env, host, h);
	if (!resolved) return NULL;
	server.sin_addr = ((struct sockaddr_in *)ai->ai_addr)->sin_addr;
	freeaddrinfo(ai);
	gettimeofday(&t0, NULL);
	for (i = 0; i < 2 && ok; i++) {
		int own, fd = socket_for_port(rtpPort + i, &own);
		ok = fd >= 0 && stun_query(fd, &server, &ip[i], &mport[i]);
		if (own) close(fd);
	}
	if (!ok) return NULL;
	gettimeofday(&t1, NULL);
	jclass rc = (*env)->FindClass(env, "com/dravovio/eva/client/stun/StunResult");
	jobject r = (*env)->NewObject(env, rc, (*env)->GetMethodID(env, rc, "<init>", "()V"));
	(*env)->CallVoidMethod(env, r, (*env)->GetMethodID(env, rc, "setRtpCandidate", "(Lcom/dravovio/eva/client/stun/StunCandidate;)V"),
		stun_candidate(env, ip[0], mport[0]));
	(*env)->CallVoidMethod(env, r, (*env)->GetMethodID(env, rc, "setRtcpCandidate", "(Lcom/dravovio/eva/client/stun/StunCandidate;)V"),
		stun_candidate(env, ip[1], mport[1]));
	(*env)->CallVoidMethod(env, r, (*env)->GetMethodID(env, rc, "setTestTime", "(I)V"),
		(jint)((t1.tv_sec - t0.tv_sec) * 1000 + (t1.tv_usec - t0.tv_usec) / 1000));
	return r;
}
