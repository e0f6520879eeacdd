/*
 * PLAIN STAND-IN, NOT iLBC: the natives of audio/IlbcCodec. No iLBC library is packaged here and
 * a full codec would outgrow its callers, so this only keeps iLBC's frame sizes (30 ms mode:
 * 240 samples <-> 50 bytes; 20 ms mode: 160 samples <-> 38 bytes) so the code runs. It encodes
 * zero bytes and decodes silence. iLBC is off by default in the settings
 * (ilbc_8000_enabled_default_value), so it is not offered unless the user turns it on.
 */
#include <jni.h>
#include <stdlib.h>
#include <stdint.h>

typedef struct {
	int samples, bytes;
} Ilbc;

#define I ((Ilbc *)(intptr_t)h)
#define FN(name) Java_com_dravovio_eva_client_audio_IlbcCodec_##name

JNIEXPORT jlong JNICALL FN(create)(JNIEnv *env, jobject obj, jint mode, jboolean enhanced) {
	Ilbc *c = malloc(sizeof(Ilbc));
	if (c == NULL) return 0;
	c->samples = mode == 20 ? 160 : 240;
	c->bytes = mode == 20 ? 38 : 50;
	return (jlong)(intptr_t)c;
}

JNIEXPORT void JNICALL FN(destroy)(JNIEnv *env, jobject obj, jlong h) {
	free(I);
}

JNIEXPORT jint JNICALL FN(getFrameSize)(JNIEnv *env, jobject obj, jlong h) {
	return I->samples;
}

/* One zero-filled frame of bytes per whole frame of samples. */
JNIEXPORT jint JNICALL FN(encode)(JNIEnv *env, jobject obj, jlong h, jshortArray data, jint off, jint count,
		jbyteArray out, jint outOff, jint outCount) {
	int frames = count / I->samples, n = frames * I->bytes, i;
	if (n > outCount || outOff + n > (*env)->GetArrayLength(env, out)) return -1;
	jbyte zero[64] = {0};
	for (i = 0; i < frames; i++) (*env)->SetByteArrayRegion(env, out, outOff + i * I->bytes, I->bytes, zero);
	return n;
}

/* One frame of silence per whole frame of bytes. */
JNIEXPORT jint JNICALL FN(decode)(JNIEnv *env, jobject obj, jlong h, jbyteArray data, jint off, jint count,
		jshortArray out, jint outOff, jint outCount) {
	int frames = count / I->bytes, n = frames * I->samples, i;
	if (n > outCount || outOff + n > (*env)->GetArrayLength(env, out)) return -1;
	jshort zero[240] = {0};
	for (i = 0; i < frames; i++) (*env)->SetShortArrayRegion(env, out, outOff + i * I->samples, I->samples, zero);
	return n;
}
