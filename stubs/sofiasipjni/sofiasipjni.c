/*
 * sofiasipjni: stand-in for the app's native SIP glue, which is not in the tree. It is a thin JNI
 * layer over Debian's libsofia-sip-ua (nua + soa + sdp), with only the natives that SipUserAgent,
 * SipOperation, SipHeaders, SipLog and the Sdp* classes declare.
 *
 * SipUserAgent.launch() runs the su_root loop on the Java launch thread, so nua events reach
 * SipUserAgent.handle(handle, event, code, reason, headers) on that thread, numbered as the Java
 * code reads them (1..21, see SipEvents). Every other native only posts to the nua stack and never
 * waits for the launch thread. A Java long is a nua_handle_t*, sdp_*_t* or sip_t*.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct agent agent_t;
typedef struct hctx hctx_t;
#define SU_ROOT_MAGIC_T agent_t
#define NUA_MAGIC_T agent_t
#define NUA_HMAGIC_T hctx_t

#include <sofia-sip/su.h>
#include <sofia-sip/su_log.h>
#include <sofia-sip/su_tag_io.h>
#include <sofia-sip/nua.h>
#include <sofia-sip/nua_tag.h>
#include <sofia-sip/soa_tag.h>
#include <sofia-sip/sip_header.h>
#include <sofia-sip/sip_status.h>
#include <sofia-sip/sdp.h>
#include <sofia-sip/url.h>

struct agent {
	su_home_t home[1];
	su_root_t *root;
	nua_t *nua;
	JNIEnv *env;		/* of the launch thread, where callbacks run */
	jobject self;
	char *auth_user, *password;	/* guarded by lock */
};

/* Per-handle data, bound to the nua handle. SDP copies live until destroy. */
struct hctx {
	su_home_t home[1];
	sdp_session_t *local, *remote;
	int auth_tries;
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static JavaVM *jvm;
static jclass log_class;
static jmethodID log_println;

extern su_log_t nua_log[], nta_log[], tport_log[], soa_log[], nea_log[], sresolv_log[],
	stun_log[], iptsec_log[];

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	jvm = vm;
	return JNI_VERSION_1_6;
}

#define NH(h) ((nua_handle_t *)(intptr_t)(h))
#define PTR(p) ((jlong)(intptr_t)(p))

static jstring jstr(JNIEnv *env, char const *s)
{
	return s ? (*env)->NewStringUTF(env, s) : NULL;
}

/* Copies a Java string to the heap (NULL stays NULL); the caller frees it. */
static char *cstr(JNIEnv *env, jstring s)
{
	char const *u;
	char *r;
	if (!s)
		return NULL;
	u = (*env)->GetStringUTFChars(env, s, NULL);
	r = u ? strdup(u) : NULL;
	if (u)
		(*env)->ReleaseStringUTFChars(env, s, u);
	return r;
}

/* Event numbers the Java code uses (alphabetical SipEvents names); 0 = not forwarded. */
static int event_number(nua_event_t e)
{
	switch (e) {
	case nua_i_ack: return 1;
	case nua_i_active: return 2;
	case nua_i_bye: return 3;
	case nua_i_cancel: return 4;
	case nua_r_cancel: return 5;
	case nua_i_error: return 6;
	case nua_i_invite: return 7;
	case nua_r_invite: return 8;
	case nua_i_network_changed: return 9;
	case nua_i_notify: return 10;
	case nua_i_options: return 11;
	case nua_r_refer: return 12;
	case nua_r_register: return 13;
	case nua_r_set_params: return 15;
	case nua_r_shutdown: return 16;
	case nua_i_state: return 17;
	case nua_r_subscribe: return 18;
	case nua_i_terminated: return 19;
	case nua_r_unregister: return 20;
	case nua_r_unsubscribe: return 21;
	default: return 0;
	}
}

static void emit(agent_t *a, nua_handle_t *nh, int event, int status, char const *phrase,
		 sip_t const *sip)
{
	JNIEnv *env = a->env;
	jmethodID mid;
	if ((*env)->PushLocalFrame(env, 8) < 0)
		return;
	mid = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, a->self), "handle",
				  "(JIILjava/lang/String;J)V");
	if (mid)
		(*env)->CallVoidMethod(env, a->self, mid, PTR(nh), event, status,
				       jstr(env, phrase), PTR(sip));
	(*env)->ExceptionClear(env);
	(*env)->PopLocalFrame(env, NULL);
}

/* Answers the first 401/407 to a request with the account's credentials; 1 when answered. */
static int authenticate(agent_t *a, nua_handle_t *nh, hctx_t *h, int status, sip_t const *sip)
{
	msg_auth_t const *au = NULL;
	char const *realm;
	char *cred = NULL;
	if (sip && status == 401)
		au = sip->sip_www_authenticate;
	else if (sip && status == 407)
		au = sip->sip_proxy_authenticate;
	if (!au || !h || h->auth_tries++ > 0)
		return 0;
	realm = msg_header_find_param(au->au_common, "realm=");
	pthread_mutex_lock(&lock);
	if (realm && a->auth_user && a->password)
		cred = su_sprintf(NULL, "%s:%s:%s:%s", au->au_scheme, realm, a->auth_user,
				  a->password);
	pthread_mutex_unlock(&lock);
	if (!cred)
		return 0;
	nua_authenticate(nh, NUTAG_AUTH(cred), TAG_END());
	su_free(NULL, cred);
	return 1;
}

static void callback(nua_event_t event, int status, char const *phrase, nua_t *nua,
		     agent_t *a, nua_handle_t *nh, hctx_t *magic, sip_t const *sip,
		     tagi_t tags[])
{
	int number = event_number(event);
	hctx_t *h = NULL;

	if (nh) {
		pthread_mutex_lock(&lock);
		h = nua_handle_magic(nh);
		if (!h && event == nua_i_invite) {
			h = su_home_new(sizeof *h);
			nua_handle_bind(nh, h);
		}
		if (h && event == nua_i_state) {
			sdp_session_t const *l = NULL, *r = NULL;
			tl_gets(tags, SOATAG_LOCAL_SDP_REF(l), SOATAG_REMOTE_SDP_REF(r), TAG_END());
			if (l)
				h->local = sdp_session_dup(h->home, l);
			if (r)
				h->remote = sdp_session_dup(h->home, r);
		}
		if (h && status >= 200 && status != 401 && status != 407)
			h->auth_tries = 0;
		pthread_mutex_unlock(&lock);
	}

	if ((status == 401 || status == 407) && authenticate(a, nh, h, status, sip))
		return;

	if (number)
		emit(a, nh, number, status, phrase, sip);

	if (event == nua_r_shutdown && status >= 200)
		su_root_break(a->root);
	/* A handle the stack made for a request nobody owns is dropped. */
	else if (nh && event < nua_r_set_params && !h && event != nua_i_invite)
		nua_handle_destroy(nh);
}

static jfieldID ptr_field(JNIEnv *env, jobject self)
{
	return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "mPtr", "J");
}

JNIEXPORT void JNICALL Java_com_dravovio_eva_client_SipUserAgent_launch(JNIEnv *env, jobject self)
{
	agent_t *a;
	su_init();
	a = su_home_new(sizeof *a);
	a->env = env;
	a->self = (*env)->NewGlobalRef(env, self);
	a->root = su_root_create(a);
	if (a->root)
		a->nua = nua_create(a->root, callback, a, NUTAG_URL("sip:*:*"),
				    /* MediaChannel takes the first local rtpmap as the agreed codec */
				    SOATAG_RTP_SELECT(SOA_RTP_SELECT_COMMON), SOATAG_RTP_SORT(SOA_RTP_SORT_REMOTE), TAG_END());
	if (a->nua) {
		(*env)->SetLongField(env, self, ptr_field(env, self), PTR(a));
		emit(a, NULL, 6, 200, "OK", NULL);
		su_root_run(a->root);
		nua_destroy(a->nua);
	} else {
		emit(a, NULL, 6, 500, "Can't create SIP stack", NULL);
	}
	if (a->root)
		su_root_destroy(a->root);
	(*env)->DeleteGlobalRef(env, a->self);
	free(a->auth_user);
	free(a->password);
	su_home_unref(a->home);
}

JNIEXPORT void JNICALL Java_com_dravovio_eva_client_SipUserAgent_shutdown(JNIEnv *env, jobject self,
									jlong ptr)
{
	nua_shutdown(((agent_t *)(intptr_t)ptr)->nua);
}

static char *call_getter(JNIEnv *env, jobject self, char const *name)
{
	jmethodID mid = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), name,
					    "()Ljava/lang/String;");
	jstring s = mid ? (*env)->CallObjectMethod(env, self, mid) : NULL;
	char *r;
	if ((*env)->ExceptionCheck(env))
		return NULL;
	r = cstr(env, s);
	if (r && !*r) {
		free(r);
		r = NULL;
	}
	return r;
}

JNIEXPORT void JNICALL Java_com_dravovio_eva_client_SipUserAgent_setParams(JNIEnv *env, jobject self,
									 jlong ptr)
{
	agent_t *a = (agent_t *)(intptr_t)ptr;
	char *user = call_getter(env, self, "getUserName");
	char *auth = call_getter(env, self, "getAuthName");
	char *password = call_getter(env, self, "getPassword");
	char *proxy = call_getter(env, self, "getProxy");
	char *ua = call_getter(env, self, "getUserAgent");
	char *address = call_getter(env, self, "getAddress");
	char *at = address ? strrchr(address, '@') : NULL;
	char *registrar = at ? su_sprintf(NULL, "sip:%s", at + 1) : NULL;
	char *outbound = proxy && !strchr(proxy, ':') ? su_sprintf(NULL, "sip:%s", proxy) :
		proxy ? su_strdup(NULL, proxy) : NULL;

	pthread_mutex_lock(&lock);
	free(a->auth_user);
	free(a->password);
	a->auth_user = auth;
	a->password = password;
	pthread_mutex_unlock(&lock);

	nua_set_params(a->nua,
		       TAG_IF(address, SIPTAG_FROM_STR(address)),
		       TAG_IF(registrar, NUTAG_REGISTRAR(registrar)),
		       TAG_IF(outbound, NUTAG_PROXY(outbound)),
		       TAG_IF(user, NUTAG_M_USERNAME(user)),
		       TAG_IF(ua, SIPTAG_USER_AGENT_STR(ua)),
		       NUTAG_OUTBOUND("no-validate no-options-keepalive"),
		       TAG_END());
	free(user);
	free(proxy);
	free(ua);
	free(address);
	su_free(NULL, registrar);
	su_free(NULL, outbound);
}

JNIEXPORT jlong JNICALL Java_com_dravovio_eva_client_SipUserAgent_createHandle(JNIEnv *env,
									     jobject self, jlong ptr,
									     jstring remote)
{
	agent_t *a = (agent_t *)(intptr_t)ptr;
	char *to = cstr(env, remote);
	hctx_t *h;
	nua_handle_t *nh = NULL;
	if (!to || !a)
		return 0;
	h = su_home_new(sizeof *h);
	nh = nua_handle(a->nua, h, SIPTAG_TO_STR(to), TAG_END());
	if (!nh)
		su_home_unref(h->home);
	free(to);
	return PTR(nh);
}

/* SipOperation */

#define OP(name) Java_com_dravovio_eva_client_SipOperation_##name

static void reset_auth(jlong handle)
{
	hctx_t *h;
	pthread_mutex_lock(&lock);
	h = nua_handle_magic(NH(handle));
	if (h)
		h->auth_tries = 0;
	pthread_mutex_unlock(&lock);
}

static int is_sdp(char const *ct)
{
	return ct && strcasecmp(ct, "application/sdp") == 0;
}

JNIEXPORT void JNICALL OP(answer)(JNIEnv *env, jobject self, jlong handle, jstring type,
				  jstring payload)
{
	char *ct = cstr(env, type), *body = cstr(env, payload);
	nua_respond(NH(handle), SIP_200_OK,
		    TAG_IF(is_sdp(ct), SOATAG_USER_SDP_STR(body)),
		    TAG_IF(!is_sdp(ct) && ct, SIPTAG_CONTENT_TYPE_STR(ct)),
		    TAG_IF(!is_sdp(ct) && ct, SIPTAG_PAYLOAD_STR(body)),
		    TAG_END());
	free(ct);
	free(body);
}

JNIEXPORT void JNICALL OP(busy)(JNIEnv *env, jobject self, jlong handle)
{
	nua_respond(NH(handle), SIP_486_BUSY_HERE, TAG_END());
}

JNIEXPORT void JNICALL OP(bye)(JNIEnv *env, jobject self, jlong handle)
{
	nua_bye(NH(handle), TAG_END());
}

JNIEXPORT void JNICALL OP(cancel)(JNIEnv *env, jobject self, jlong handle)
{
	nua_cancel(NH(handle), TAG_END());
}

JNIEXPORT void JNICALL OP(decline)(JNIEnv *env, jobject self, jlong handle)
{
	nua_respond(NH(handle), SIP_603_DECLINE, TAG_END());
}

JNIEXPORT void JNICALL OP(destroy)(JNIEnv *env, jobject self, jlong handle)
{
	hctx_t *h;
	pthread_mutex_lock(&lock);
	h = nua_handle_magic(NH(handle));
	nua_handle_bind(NH(handle), NULL);
	nua_handle_destroy(NH(handle));
	pthread_mutex_unlock(&lock);
	if (h)
		su_home_unref(h->home);
}

JNIEXPORT jstring JNICALL OP(getContactDisplayName)(JNIEnv *env, jobject self, jlong handle)
{
	sip_to_t const *remote = nua_handle_remote(NH(handle));
	return jstr(env, remote ? remote->a_display : NULL);
}

JNIEXPORT jstring JNICALL OP(getContactSipAddress)(JNIEnv *env, jobject self, jlong handle)
{
	sip_to_t const *remote = nua_handle_remote(NH(handle));
	char *s = remote ? url_as_string(NULL, remote->a_url) : NULL;
	jstring r = jstr(env, s);
	su_free(NULL, s);
	return r;
}

static jlong sdp_of(jlong handle, int remote)
{
	hctx_t *h;
	jlong r = 0;
	pthread_mutex_lock(&lock);
	h = nua_handle_magic(NH(handle));
	if (h)
		r = PTR(remote ? h->remote : h->local);
	pthread_mutex_unlock(&lock);
	return r;
}

JNIEXPORT jlong JNICALL OP(getLocalSdpSession)(JNIEnv *env, jobject self, jlong handle)
{
	return sdp_of(handle, 0);
}

JNIEXPORT jlong JNICALL OP(getRemoteSdpSession)(JNIEnv *env, jobject self, jlong handle)
{
	return sdp_of(handle, 1);
}

JNIEXPORT jstring JNICALL OP(getReferToWithReplaces)(JNIEnv *env, jobject self, jlong handle)
{
	su_home_t home[1] = { SU_HOME_INIT(home) };
	sip_to_t const *remote = nua_handle_remote(NH(handle));
	sip_replaces_t *rp = nua_handle_make_replaces(NH(handle), home, 0);
	char *query = rp ? sip_headers_as_url_query(home, SIPTAG_REPLACES(rp), TAG_END()) : NULL;
	jstring r = NULL;
	if (remote && query)
		r = jstr(env, su_sprintf(home, "<%s?%s>", url_as_string(home, remote->a_url), query));
	su_home_deinit(home);
	return r;
}

JNIEXPORT void JNICALL OP(hold)(JNIEnv *env, jobject self, jlong handle)
{
	nua_invite(NH(handle), SOATAG_HOLD("*"), TAG_END());
}

JNIEXPORT void JNICALL OP(unhold)(JNIEnv *env, jobject self, jlong handle)
{
	nua_invite(NH(handle), SOATAG_HOLD(NULL), TAG_END());
}

JNIEXPORT void JNICALL OP(info)(JNIEnv *env, jobject self, jlong handle, jstring type,
				jstring payload)
{
	char *ct = cstr(env, type), *body = cstr(env, payload);
	nua_info(NH(handle), TAG_IF(ct, SIPTAG_CONTENT_TYPE_STR(ct)),
		 TAG_IF(body, SIPTAG_PAYLOAD_STR(body)), TAG_END());
	free(ct);
	free(body);
}

JNIEXPORT void JNICALL OP(invite)(JNIEnv *env, jobject self, jlong handle, jstring recipient,
				  jstring type, jstring payload)
{
	char *to = cstr(env, recipient), *ct = cstr(env, type), *body = cstr(env, payload);
	reset_auth(handle);
	nua_invite(NH(handle), TAG_IF(to, NUTAG_URL(to)),
		   TAG_IF(is_sdp(ct), SOATAG_USER_SDP_STR(body)),
		   TAG_IF(!is_sdp(ct) && ct, SIPTAG_CONTENT_TYPE_STR(ct)),
		   TAG_IF(!is_sdp(ct) && ct, SIPTAG_PAYLOAD_STR(body)),
		   TAG_END());
	free(to);
	free(ct);
	free(body);
}

JNIEXPORT void JNICALL OP(refer)(JNIEnv *env, jobject self, jlong handle, jstring target)
{
	char *t = cstr(env, target);
	nua_refer(NH(handle), SIPTAG_REFER_TO_STR(t), TAG_END());
	free(t);
}

JNIEXPORT void JNICALL OP(register)(JNIEnv *env, jobject self, jlong handle)
{
	reset_auth(handle);
	nua_register(NH(handle), TAG_END());
}

JNIEXPORT void JNICALL OP(ringing)(JNIEnv *env, jobject self, jlong handle)
{
	nua_respond(NH(handle), SIP_180_RINGING, TAG_END());
}

JNIEXPORT void JNICALL OP(subscribe)(JNIEnv *env, jobject self, jlong handle, jstring event,
				     jstring accept)
{
	char *e = cstr(env, event), *ac = cstr(env, accept);
	reset_auth(handle);
	nua_subscribe(NH(handle), TAG_IF(e, SIPTAG_EVENT_STR(e)), TAG_IF(ac, SIPTAG_ACCEPT_STR(ac)),
		      TAG_END());
	free(e);
	free(ac);
}

JNIEXPORT void JNICALL OP(unregister)(JNIEnv *env, jobject self, jlong handle)
{
	nua_unregister(NH(handle), TAG_END());
}

JNIEXPORT void JNICALL OP(unsubscribe)(JNIEnv *env, jobject self, jlong handle)
{
	nua_unsubscribe(NH(handle), TAG_END());
}

/* SipHeaders: the sip_t of the event being handled. */

#define SIP(h) ((sip_t const *)(intptr_t)(h))

JNIEXPORT jstring JNICALL Java_com_dravovio_eva_client_SipHeaders_getContentType(JNIEnv *env,
									       jobject self,
									       jlong h)
{
	return jstr(env, SIP(h) && SIP(h)->sip_content_type ? SIP(h)->sip_content_type->c_type : NULL);
}

JNIEXPORT jstring JNICALL Java_com_dravovio_eva_client_SipHeaders_getEvent(JNIEnv *env,
									 jobject self, jlong h)
{
	return jstr(env, SIP(h) && SIP(h)->sip_event ? SIP(h)->sip_event->o_type : NULL);
}

JNIEXPORT jstring JNICALL Java_com_dravovio_eva_client_SipHeaders_getPayload(JNIEnv *env,
									   jobject self, jlong h)
{
	sip_payload_t const *pl = SIP(h) ? SIP(h)->sip_payload : NULL;
	char *s;
	jstring r;
	if (!pl)
		return NULL;
	s = malloc(pl->pl_len + 1);
	memcpy(s, pl->pl_data, pl->pl_len);
	s[pl->pl_len] = 0;
	r = jstr(env, s);
	free(s);
	return r;
}

/* SipLog: Sofia's logs go to android.util.Log under the tag "SofiaSip". */

static void logger(void *stream, char const *fmt, va_list ap)
{
	JNIEnv *env;
	char buf[1024];
	size_t n;
	vsnprintf(buf, sizeof buf, fmt, ap);
	n = strlen(buf);
	while (n > 0 && (buf[n - 1] == '\n' || buf[n - 1] == '\r'))
		buf[--n] = 0;
	if (!n || !log_class ||
	    (*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **)&env, NULL) != JNI_OK)
		return;
	if ((*env)->PushLocalFrame(env, 4) == 0) {
		(*env)->CallStaticIntMethod(env, log_class, log_println, 3 /* DEBUG */,
					    jstr(env, "SofiaSip"), jstr(env, buf));
		(*env)->ExceptionClear(env);
		(*env)->PopLocalFrame(env, NULL);
	}
}

JNIEXPORT void JNICALL Java_com_dravovio_eva_client_SipLog_setLogLevel(JNIEnv *env, jclass cls,
								     jint level)
{
	su_log_t *logs[] = { su_log_default, su_log_global, nua_log, nta_log, tport_log, soa_log,
			     nea_log, sresolv_log, stun_log, iptsec_log };
	size_t i;
	if (!log_class) {
		jclass c = (*env)->FindClass(env, "android/util/Log");
		if (c) {
			log_println = (*env)->GetStaticMethodID(env, c, "println",
								"(ILjava/lang/String;Ljava/lang/String;)I");
			log_class = (*env)->NewGlobalRef(env, c);
		}
		(*env)->ExceptionClear(env);
		su_log_redirect(su_log_default, logger, NULL);
	}
	for (i = 0; i < sizeof logs / sizeof logs[0]; i++)
		su_log_set_level(logs[i], level);
}

/* Sdp*: plain reads of Sofia's parsed SDP. */

#define SESSION(h) ((sdp_session_t const *)(intptr_t)(h))
#define MEDIA(h) ((sdp_media_t const *)(intptr_t)(h))
#define RTPMAP(h) ((sdp_rtpmap_t const *)(intptr_t)(h))

static jobjectArray attributes(JNIEnv *env, sdp_attribute_t const *list)
{
	jclass cls = (*env)->FindClass(env, "com/dravovio/eva/client/SdpAttribute");
	jmethodID ctor;
	jobjectArray r;
	sdp_attribute_t const *a;
	int n = 0;
	if (!cls)
		return NULL;
	ctor = (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;Ljava/lang/String;)V");
	for (a = list; a; a = a->a_next)
		n++;
	r = (*env)->NewObjectArray(env, n, cls, NULL);
	for (a = list, n = 0; a && r; a = a->a_next, n++) {
		jstring name = jstr(env, a->a_name), value = jstr(env, a->a_value);
		jobject o = (*env)->NewObject(env, cls, ctor, name, value);
		(*env)->SetObjectArrayElement(env, r, n, o);
		(*env)->DeleteLocalRef(env, o);
		(*env)->DeleteLocalRef(env, name);
		if (value)
			(*env)->DeleteLocalRef(env, value);
	}
	return r;
}

static jlong media_of(jlong h, sdp_media_e type)
{
	sdp_media_t const *m;
	for (m = SESSION(h)->sdp_media; m; m = m->m_next)
		if (m->m_type == type)
			return PTR(m);
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_dravovio_eva_client_SdpSession_getAudio(JNIEnv *env, jobject self,
								       jlong h)
{
	return media_of(h, sdp_media_audio);
}

JNIEXPORT jlong JNICALL Java_com_dravovio_eva_client_SdpSession_getVideo(JNIEnv *env, jobject self,
								       jlong h)
{
	return media_of(h, sdp_media_video);
}

JNIEXPORT jobjectArray JNICALL Java_com_dravovio_eva_client_SdpSession_getAttributes(JNIEnv *env,
										    jobject self,
										    jlong h)
{
	return attributes(env, SESSION(h)->sdp_attributes);
}

JNIEXPORT jstring JNICALL Java_com_dravovio_eva_client_SdpSession_getConnectionAddress(JNIEnv *env,
										     jobject self,
										     jlong h)
{
	sdp_connection_t const *c = SESSION(h)->sdp_connection;
	return jstr(env, c ? c->c_address : NULL);
}

JNIEXPORT jstring JNICALL Java_com_dravovio_eva_client_SdpMedia_getAddress(JNIEnv *env, jobject self,
									 jlong h)
{
	sdp_connection_t const *c = sdp_media_connections(MEDIA(h));
	return jstr(env, c ? c->c_address : NULL);
}

JNIEXPORT jobjectArray JNICALL Java_com_dravovio_eva_client_SdpMedia_getAttributes(JNIEnv *env,
										  jobject self,
										  jlong h)
{
	return attributes(env, MEDIA(h)->m_attributes);
}

JNIEXPORT jint JNICALL Java_com_dravovio_eva_client_SdpMedia_getPort(JNIEnv *env, jobject self,
								   jlong h)
{
	return MEDIA(h)->m_port;
}

JNIEXPORT jlong JNICALL Java_com_dravovio_eva_client_SdpMedia_getRtpMap(JNIEnv *env, jobject self,
								      jlong h)
{
	return PTR(MEDIA(h)->m_rtpmaps);
}

/* Sofia has sendonly = 1, recvonly = 2; the Java side (Direction, SdpMode) reads them swapped. */
JNIEXPORT jint JNICALL Java_com_dravovio_eva_client_SdpMedia_getMode(JNIEnv *env, jobject self,
								   jlong h)
{
	unsigned mode = MEDIA(h)->m_mode;
	return ((mode & sdp_sendonly) ? 2 : 0) | ((mode & sdp_recvonly) ? 1 : 0);
}

JNIEXPORT jstring JNICALL Java_com_dravovio_eva_client_SdpRtpMap_getCodecName(JNIEnv *env,
									    jobject self, jlong h)
{
	return jstr(env, RTPMAP(h)->rm_encoding);
}

JNIEXPORT jstring JNICALL Java_com_dravovio_eva_client_SdpRtpMap_getFmtp(JNIEnv *env, jobject self,
								       jlong h)
{
	return jstr(env, RTPMAP(h)->rm_fmtp);
}

JNIEXPORT jint JNICALL Java_com_dravovio_eva_client_SdpRtpMap_getPayloadType(JNIEnv *env,
									   jobject self, jlong h)
{
	return RTPMAP(h)->rm_pt;
}

JNIEXPORT jint JNICALL Java_com_dravovio_eva_client_SdpRtpMap_getSampleRate(JNIEnv *env,
									  jobject self, jlong h)
{
	return (jint)RTPMAP(h)->rm_rate;
}

JNIEXPORT jlong JNICALL Java_com_dravovio_eva_client_SdpRtpMap_getNext(JNIEnv *env, jobject self,
								     jlong h)
{
	return PTR(RTPMAP(h)->rm_next);
}
