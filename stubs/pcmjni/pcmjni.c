/*
 * Stand-in for the app's own pcmjni glue (its source can't be had here): G.711 for
 * audio/PcmuCodec (mu-law) and audio/PcmaCodec (A-law), written by hand after ITU-T G.711.
 * One byte per 16-bit sample; errors are negative returns.
 */
#include <jni.h>
#include <stdint.h>

static uint8_t linear_to_ulaw(int pcm) {
	int sign = (pcm >> 8) & 0x80, exp, mant;
	if (sign) pcm = -pcm;
	if (pcm > 32635) pcm = 32635;
	pcm += 0x84;
	for (exp = 7; exp > 0 && !(pcm & (0x4000 >> (7 - exp))); exp--)
		;
	mant = (pcm >> (exp + 3)) & 0x0F;
	return (uint8_t)~(sign | (exp << 4) | mant);
}

static int16_t ulaw_to_linear(uint8_t u) {
	int t;
	u = ~u;
	t = ((u & 0x0F) << 3) + 0x84;
	t <<= (u & 0x70) >> 4;
	return (int16_t)((u & 0x80) ? (0x84 - t) : (t - 0x84));
}

static uint8_t linear_to_alaw(int pcm) {
	int sign = (pcm >= 0) ? 0x80 : 0, exp, mant;
	if (!sign) pcm = -pcm - 1;
	if (pcm > 32767) pcm = 32767;
	if (pcm >= 256) {
		for (exp = 7; exp > 1 && !(pcm & (0x4000 >> (7 - exp))); exp--)
			;
		mant = (pcm >> (exp + 3)) & 0x0F;
	} else {
		exp = 0;
		mant = pcm >> 4;
	}
	return (uint8_t)((sign | (exp << 4) | mant) ^ 0x55);
}

static int16_t alaw_to_linear(uint8_t a) {
	int t, seg;
	a ^= 0x55;
	t = (a & 0x0F) << 4;
	seg = (a & 0x70) >> 4;
	if (seg == 0) t += 8;
	else t = (t + 0x108) << (seg - 1);
	return (int16_t)((a & 0x80) ? t : -t);
}

static jint decode(JNIEnv *env, int16_t (*fn)(uint8_t), jbyteArray data, jint off, jint count,
		jshortArray out, jint outOff, jint outCount) {
	jint i;
	if (count < 0 || outCount < 0 || off < 0 || outOff < 0 || off + count > (*env)->GetArrayLength(env, data)
			|| outOff + outCount > (*env)->GetArrayLength(env, out))
		return -1;
	if (count > outCount) count = outCount;
	jbyte *in = (*env)->GetByteArrayElements(env, data, NULL);
	jshort *o = (*env)->GetShortArrayElements(env, out, NULL);
	for (i = 0; i < count; i++) o[outOff + i] = fn((uint8_t)in[off + i]);
	(*env)->ReleaseShortArrayElements(env, out, o, 0);
	(*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);
	return count;
}

static jint encode(JNIEnv *env, uint8_t (*fn)(int), jshortArray data, jint off, jint count,
		jbyteArray out, jint outOff, jint outCount) {
	jint i;
	if (count < 0 || outCount < 0 || off < 0 || outOff < 0 || off + count > (*env)->GetArrayLength(env, data)
			|| outOff + outCount > (*env)->GetArrayLength(env, out))
		return -1;
	if (count > outCount) count = outCount;
	jshort *in = (*env)->GetShortArrayElements(env, data, NULL);
	jbyte *o = (*env)->GetByteArrayElements(env, out, NULL);
	for (i = 0; i < count; i++) o[outOff + i] = (jbyte)fn(in[off + i]);
	(*env)->ReleaseByteArrayElements(env, out, o, 0);
	(*env)->ReleaseShortArrayElements(env, data, in, JNI_ABORT);
	return count;
}

JNIEXPORT jint JNICALL Java_com_dravovio_eva_client_audio_PcmuCodec_decodePcm(JNIEnv *env, jobject obj,
		jbyteArray data, jint off, jint count, jshortArray out, jint outOff, jint outCount) {
	return decode(env, ulaw_to_linear, data, off, count, out, outOff, outCount);
}

JNIEXPORT jint JNICALL Java_com_dravovio_eva_client_audio_PcmuCodec_encodePcm(JNIEnv *env, jobject obj,
		jshortArray data, jint off, jint count, jbyteArray out, jint outOff, jint outCount) {
	return encode(env, linear_to_ulaw, data, off, count, out, outOff, outCount);
}

JNIEXPORT jint JNICALL Java_com_dravovio_eva_client_audio_PcmaCodec_decodePcm(JNIEnv *env, jobject obj,
		jbyteArray data, jint off, jint count, jshortArray out, jint outOff, jint outCount) {
	return decode(env, alaw_to_linear, data, off, count, out, outOff, outCount);
}

JNIEXPORT jint JNICALL Java_com_dravovio_eva_client_audio_PcmaCodec_encodePcm(JNIEnv *env, jobject obj,
		jshortArray data, jint off, jint count, jbyteArray out, jint outOff, jint outCount) {
	return encode(env, linear_to_alaw, data, off, count, out, outOff, outCount);
}
