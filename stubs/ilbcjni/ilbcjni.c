/*
 * The natives of audio/IlbcCodec: a thin JNI glue over the pure-Java iLBC of libjitsi (Maven
 * org.jitsi:libjitsi, package org.jitsi.impl.neomedia.codec.audio.ilbc). A handle holds one
 * ilbc_encoder and one ilbc_decoder in the mode asked for (30 ms: 240 samples <-> 50 bytes;
 * 20 ms: 160 samples <-> 38 bytes), and each call hands its whole frames on to them as 16-bit
 * little-endian PCM.
 */
#include <jni.h>
#include <stdlib.h>
#include <stdint.h>

#define PKG "org/jitsi/impl/neomedia/codec/audio/ilbc/"

typedef struct {
	int samples, bytes;
	jobject enc, dec;
	jmethodID encode, decode;
} Ilbc;

#define I ((Ilbc *)(intptr_t)h)
#define FN(name) Java_com_dravovio_eva_client_audio_IlbcCodec_##name

JNIEXPORT jlong JNICALL FN(create)(JNIEnv *env, jobject obj, jint mode, jboolean enhanced) {
	jclass ec = (*env)->FindClass(env, PKG "ilbc_encoder"), dc = (*env)->FindClass(env, PKG "ilbc_decoder");
	if (ec == NULL || dc == NULL) return 0;
	Ilbc *c = malloc(sizeof(Ilbc));
	if (c == NULL) return 0;
	c->samples = mode == 20 ? 160 : 240;
	c->bytes = mode == 20 ? 38 : 50;
	/* The mode in ms, 20 or 30, is the frame's samples at 8 kHz. */
	c->enc = (*env)->NewGlobalRef(env, (*env)->NewObject(env, ec, (*env)->GetMethodID(env, ec, "<init>", "(I)V"),
			c->samples / 8));
	c->dec = (*env)->NewGlobalRef(env, (*env)->NewObject(env, dc, (*env)->GetMethodID(env, dc, "<init>", "(II)V"),
			c->samples / 8, enhanced ? 1 : 0));
	c->encode = (*env)->GetMethodID(env, ec, "encode", "([BI[BI)I");
	c->decode = (*env)->GetMethodID(env, dc, "decode", "([BI[BIS)S");
	return (jlong)(intptr_t)c;
}

JNIEXPORT void JNICALL FN(destroy)(JNIEnv *env, jobject obj, jlong h) {
	(*env)->DeleteGlobalRef(env, I->enc);
	(*env)->DeleteGlobalRef(env, I->dec);
	free(I);
}

JNIEXPORT jint JNICALL FN(getFrameSize)(JNIEnv *env, jobject obj, jlong h) {
	return I->samples;
}

/* One frame of bytes per whole frame of samples, encoded straight into out. */
JNIEXPORT jint JNICALL FN(encode)(JNIEnv *env, jobject obj, jlong h, jshortArray data, jint off, jint count,
		jbyteArray out, jint outOff, jint outCount) {
	int frames = count / I->samples, n = frames * I->bytes, i, j;
	if (n > outCount || outOff + n > (*env)->GetArrayLength(env, out)) return -1;
	jbyteArray pcm = (*env)->NewByteArray(env, I->samples * 2);
	jshort s[240];
	jbyte b[480];
	for (i = 0; i < frames; i++) {
		(*env)->GetShortArrayRegion(env, data, off + i * I->samples, I->samples, s);
		for (j = 0; j < I->samples; j++) {
			b[2 * j] = s[j] & 0xff;
			b[2 * j + 1] = s[j] >> 8;
		}
		(*env)->SetByteArrayRegion(env, pcm, 0, I->samples * 2, b);
		(*env)->CallIntMethod(env, I->enc, I->encode, out, outOff + i * I->bytes, pcm, 0);
		if ((*env)->ExceptionCheck(env)) return -1;
	}
	(*env)->DeleteLocalRef(env, pcm);
	return n;
}

/* One frame of samples per whole frame of bytes, each decoded as received (mode 1). */
JNIEXPORT jint JNICALL FN(decode)(JNIEnv *env, jobject obj, jlong h, jbyteArray data, jint off, jint count,
		jshortArray out, jint outOff, jint outCount) {
	int frames = count / I->bytes, n = frames * I->samples, i, j;
	if (n > outCount || outOff + n > (*env)->GetArrayLength(env, out)) return -1;
	jbyteArray pcm = (*env)->NewByteArray(env, I->samples * 2);
	jshort s[240];
	jbyte b[480];
	for (i = 0; i < frames; i++) {
		(*env)->CallShortMethod(env, I->dec, I->decode, pcm, 0, data, off + i * I->bytes, (jshort)1);
		if ((*env)->ExceptionCheck(env)) return -1;
		(*env)->GetByteArrayRegion(env, pcm, 0, I->samples * 2, b);
		for (j = 0; j < I->samples; j++) s[j] = (jshort)((b[2 * j] & 0xff) | (b[2 * j + 1] << 8));
		(*env)->SetShortArrayRegion(env, out, outOff + i * I->samples, I->samples, s);
	}
	(*env)->DeleteLocalRef(env, pcm);
	return n;
}
