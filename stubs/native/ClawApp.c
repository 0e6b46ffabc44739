/*
 * Stand-in for the native engine libClawApp, which is not part of this source: every native method
 * that the Java files declare, under its exact JNI name. Each call is reported with its arguments
 * through android.util.Log (tag "ClawApp"), called through JNI. The feature questions answer the
 * Java system properties claw.infusio, claw.mobiroo, claw.chartboost, claw.market and claw.flurry
 * (true unless set to something other than "true"). nativeInit loads the data as the engine does,
 * through ClawActivity.FillAndroidFD("data.pak"); nativeFillAndroidFD reads the bytes for real;
 * nativeFillAudioBuffer gives silence. Nothing is drawn or played.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

static void report(JNIEnv *env, const char *format, ...)
{
	char message[1024];
	va_list args;
	va_start(args, format);
	vsnprintf(message, sizeof message, format, args);
	va_end(args);

	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	jstring tag = (*env)->NewStringUTF(env, "ClawApp");
	jstring text = (*env)->NewStringUTF(env, message);
	(*env)->CallStaticIntMethod(env, log, info, tag, text);
	(*env)->DeleteLocalRef(env, text);
	(*env)->DeleteLocalRef(env, tag);
	(*env)->DeleteLocalRef(env, log);
}

static jboolean feature(JNIEnv *env, const char *name, const char *property)
{
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty",
			"(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
	jstring key = (*env)->NewStringUTF(env, property);
	jstring fallback = (*env)->NewStringUTF(env, "true");
	jstring value = (jstring) (*env)->CallStaticObjectMethod(env, system, get, key, fallback);
	const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
	jboolean on = strcmp(chars, "true") == 0 ? JNI_TRUE : JNI_FALSE;
	(*env)->ReleaseStringUTFChars(env, value, chars);
	report(env, "%s -> %s", name, on ? "true" : "false");
	return on;
}

/* com.Nornetia.Android.ClawActivity */

JNIEXPORT void JNICALL Java_com_Nornetia_Android_ClawActivity_nativePause(JNIEnv *env, jclass cls)
{
	report(env, "nativePause");
}

JNIEXPORT void JNICALL Java_com_Nornetia_Android_ClawActivity_nativeResume(JNIEnv *env, jclass cls)
{
	report(env, "nativeResume");
}

JNIEXPORT void JNICALL Java_com_Nornetia_Android_ClawActivity_nativeKeyEvent(JNIEnv *env, jclass cls,
		jint state, jint value)
{
	report(env, "nativeKeyEvent state=%d value=%d", state, value);
}

JNIEXPORT void JNICALL Java_com_Nornetia_Android_ClawActivity_nativeFillAndroidFD(JNIEnv *env, jclass cls,
		jobject fileDescriptor, jint offset, jint length)
{
	jclass type = (*env)->GetObjectClass(env, fileDescriptor);
	int fd = (*env)->GetIntField(env, fileDescriptor, (*env)->GetFieldID(env, type, "fd", "I"));
	char *data = malloc(length > 0 ? length : 1);
	long total = 0;
	while (total < length) {
		ssize_t count = pread(fd, data + total, length - total, (off_t) offset + total);
		if (count <= 0)
			break;
		total += count;
	}
	free(data);
	report(env, "nativeFillAndroidFD fd=%d offset=%d length=%d read=%ld", fd, offset, length, total);
}

/* com.Nornetia.Android.ClawRenderer */

JNIEXPORT void JNICALL Java_com_Nornetia_Android_ClawRenderer_nativeInit(JNIEnv *env, jclass cls,
		jstring internalDir, jstring externalDir, jint width, jint height)
{
	const char *internal = (*env)->GetStringUTFChars(env, internalDir, NULL);
	const char *external = externalDir ? (*env)->GetStringUTFChars(env, externalDir, NULL) : NULL;
	report(env, "nativeInit internal=%s external=%s size=%dx%d", internal, external ? external : "null",
			width, height);
	(*env)->ReleaseStringUTFChars(env, internalDir, internal);
	if (external)
		(*env)->ReleaseStringUTFChars(env, externalDir, external);

	jclass activity = (*env)->FindClass(env, "com/Nornetia/Android/ClawActivity");
	jmethodID fill = (*env)->GetStaticMethodID(env, activity, "FillAndroidFD", "(Ljava/lang/String;)Z");
	jstring name = (*env)->NewStringUTF(env, "data.pak");
	jboolean loaded = (*env)->CallStaticBooleanMethod(env, activity, fill, name);
	if (!(*env)->ExceptionCheck(env))
		report(env, "data.pak %s", loaded ? "loaded" : "not loaded");
}

JNIEXPORT void JNICALL Java_com_Nornetia_Android_ClawRenderer_nativeRender(JNIEnv *env, jclass cls)
{
	report(env, "nativeRender");
}

JNIEXPORT void JNICALL Java_com_Nornetia_Android_ClawRenderer_nativeRedraw(JNIEnv *env, jclass cls)
{
	report(env, "nativeRedraw");
}

JNIEXPORT void JNICALL Java_com_Nornetia_Android_ClawRenderer_nativeResize(JNIEnv *env, jclass cls,
		jint width, jint height)
{
	report(env, "nativeResize %dx%d", width, height);
}

JNIEXPORT void JNICALL Java_com_Nornetia_Android_ClawRenderer_nativeRestoreGL(JNIEnv *env, jclass cls)
{
	report(env, "nativeRestoreGL");
}

/* com.Nornetia.Android.ClawGLSurfaceView */

JNIEXPORT void JNICALL Java_com_Nornetia_Android_ClawGLSurfaceView_nativeAccelerometerEvent(JNIEnv *env,
		jclass cls, jfloat x, jfloat y, jfloat z)
{
	report(env, "nativeAccelerometerEvent x=%.3f y=%.3f z=%.3f", x, y, z);
}

JNIEXPORT void JNICALL Java_com_Nornetia_Android_ClawGLSurfaceView_nativeStylusEvent(JNIEnv *env,
		jclass cls, jint type, jint x, jint y, jint pointer)
{
	report(env, "nativeStylusEvent type=%d x=%d y=%d pointer=%d", type, x, y, pointer);
}

/* com.Nornetia.Android.ClawAudio */

JNIEXPORT void JNICALL Java_com_Nornetia_Android_ClawAudio_nativeFillAudioBuffer(JNIEnv *env, jclass cls,
		jshortArray buffer, jint length)
{
	jsize capacity = (*env)->GetArrayLength(env, buffer);
	jsize samples = length / 2 < capacity ? length / 2 : capacity;
	jshort *silence = calloc(samples > 0 ? samples : 1, sizeof(jshort));
	(*env)->SetShortArrayRegion(env, buffer, 0, samples, silence);
	free(silence);
	report(env, "nativeFillAudioBuffer length=%d samples=%d", length, samples);
}

/* com.norlania.imustrun.Game */

JNIEXPORT jboolean JNICALL Java_com_norlania_imustrun_Game_isInfusioEnabled(JNIEnv *env, jclass cls)
{
	return feature(env, "isInfusioEnabled", "claw.infusio");
}

JNIEXPORT jboolean JNICALL Java_com_norlania_imustrun_Game_isMobirooEnabled(JNIEnv *env, jclass cls)
{
	return feature(env, "isMobirooEnabled", "claw.mobiroo");
}

JNIEXPORT jboolean JNICALL Java_com_norlania_imustrun_Game_isChartboostEnabled(JNIEnv *env, jclass cls)
{
	return feature(env, "isChartboostEnabled", "claw.chartboost");
}

JNIEXPORT jboolean JNICALL Java_com_norlania_imustrun_Game_isAndroidMarketVersion(JNIEnv *env, jclass cls)
{
	return feature(env, "isAndroidMarketVersion", "claw.market");
}

JNIEXPORT jboolean JNICALL Java_com_norlania_imustrun_Game_isFlurryEnabled(JNIEnv *env, jclass cls)
{
	return feature(env, "isFlurryEnabled", "claw.flurry");
}
