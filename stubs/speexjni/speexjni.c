/*
 * Stand-in for the app's own speexjni glue (its source can't be had here): the natives of
 * audio/SpeexCodec over Debian's libspeex. One handle holds an encoder and a decoder of one band
 * (narrow 8 kHz, wide 16 kHz, ultra-wide 32 kHz) and their bit buffers.
 */
#include <jni.h>
#include <stdlib.h>
#include <stdint.h>
#include <speex/speex.h>

typedef struct {
	void *enc, *dec;
	SpeexBits ebits, dbits;
	int frame;
} Speex;

static jlong create(const SpeexMode *mode, jint quality, jboolean vbr) {
	Speex *s = calloc(1, sizeof(Speex));
	int q = quality, v = vbr ? 1 : 0, enh = 1;
	if (s == NULL) return 0;
	s->enc = speex_encoder_init(mode);
	s->dec = speex_decoder_init(mode);
	if (s->enc == NULL || s->dec == NULL) {
		if (s->enc) speex_encoder_destroy(s->enc);
		if (s->dec) speex_decoder_destroy(s->dec);
		free(s);
		return 0;
	}
	speex_encoder_ctl(s->enc, SPEEX_SET_QUALITY, &q);
	speex_encoder_ctl(s->enc, SPEEX_SET_VBR, &v);
	speex_decoder_ctl(s->dec, SPEEX_SET_ENH, &enh);
	speex_encoder_ctl(s->enc, SPEEX_GET_FRAME_SIZE, &s->frame);
	speex_bits_init(&s->ebits);
	speex_bits_init(&s->dbits);
	return (jlong)(intptr_t)s;
}

#define S ((Speex *)(intptr_t)h)
#define FN(name) Java_com_dravovio_eva_client_audio_SpeexCodec_##name

JNIEXPORT jlong JNICALL FN(createNarrowBand)(JNIEnv *env, jobject obj, jint q, jboolean vbr) {
	return create(&speex_nb_mode, q, vbr);
}

JNIEXPORT jlong JNICALL FN(createWideBand)(JNIEnv *env, jobject obj, jint q, jboolean vbr) {
	return create(&speex_wb_mode, q, vbr);
}

JNIEXPORT jlong JNICALL FN(createUltrawideBand)(JNIEnv *env, jobject obj, jint q, jboolean vbr) {
	return create(&speex_uwb_mode, q, vbr);
}

JNIEXPORT void JNICALL FN(destroy)(JNIEnv *env, jobject obj, jlong h) {
	speex_encoder_destroy(S->enc);
	speex_decoder_destroy(S->dec);
	speex_bits_destroy(&S->ebits);
	speex_bits_destroy(&S->dbits);
	free(S);
}

JNIEXPORT jint JNICALL FN(getFrameSize)(JNIEnv *env, jobject obj, jlong h) {
	return S->frame;
}

/* Encodes every whole frame of data[offset, offset+count) into out; returns the bytes written. */
JNIEXPORT jint JNICALL FN(encode)(JNIEnv *env, jobject obj, jlong h, jshortArray data, jint off, jint count,
		jbyteArray out, jint outOff, jint outCount) {
	int i, n;
	if (off < 0 || count < 0 || off + count > (*env)->GetArrayLength(env, data) || outOff < 0 || outCount < 0
			|| outOff + outCount > (*env)->GetArrayLength(env, out))
		return -1;
	jshort *in = (*env)->GetShortArrayElements(env, data, NULL);
	speex_bits_reset(&S->ebits);
	for (i = 0; i + S->frame <= count; i += S->frame)
		speex_encode_int(S->enc, (spx_int16_t *)in + off + i, &S->ebits);
	(*env)->ReleaseShortArrayElements(env, data, in, JNI_ABORT);
	if (speex_bits_nbytes(&S->ebits) > outCount) return -1;
	jbyte *o = (*env)->GetByteArrayElements(env, out, NULL);
	n = speex_bits_write(&S->ebits, (char *)o + outOff, outCount);
	(*env)->ReleaseByteArrayElements(env, out, o, 0);
	return n;
}

/* Decodes the frames in data[offset, offset+count); returns the samples written, -1 at the end of
 * the stream, -2 when corrupt (speex_decode_int's codes). */
JNIEXPORT jint JNICALL FN(decode)(JNIEnv *env, jobject obj, jlong h, jbyteArray data, jint off, jint count,
		jshortArray out, jint outOff, jint outCount) {
	int n = 0, r = 0;
	if (off < 0 || count < 0 || off + count > (*env)->GetArrayLength(env, data) || outOff < 0 || outCount < 0
			|| outOff + outCount > (*env)->GetArrayLength(env, out))
		return -2;
	jbyte *in = (*env)->GetByteArrayElements(env, data, NULL);
	speex_bits_read_from(&S->dbits, (char *)in + off, count);
	(*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);
	jshort *o = (*env)->GetShortArrayElements(env, out, NULL);
	while (n + S->frame <= outCount && speex_bits_remaining(&S->dbits) > 0) {
		r = speex_decode_int(S->dec, &S->dbits, (spx_int16_t *)o + outOff + n);
		if (r < 0) break;
		n += S->frame;
	}
	(*env)->ReleaseShortArrayElements(env, out, o, 0);
	return (n == 0 && r < 0) ? r : n;
}
