#include <jni.h>
#include <limits.h>
#include <stdio.h>
#include <sys/stat.h>

/* The native side of com.talrera.JNI: the count of tiles left, the storage root and the result of
 * init, which hands control back to MainActivity.go(). */

static int remainingPikachu = 0;

static char appDir[PATH_MAX] = "";

static jboolean validApp = JNI_FALSE;

JNIEXPORT jboolean JNICALL Java_com_talrera_JNI_valid(JNIEnv *env, jobject thiz) {
	return validApp;
}

/* Records whether the app's folder, which MainActivity makes under the storage root, is there as
 * a folder, then calls activity.go(). Runs after setAppDir. */
JNIEXPORT void JNICALL Java_com_talrera_JNI_init(JNIEnv *env, jobject thiz, jobject activity) {
	char path[PATH_MAX];
	struct stat st;
	snprintf(path, sizeof(path), "%s/com.talrera", appDir);
	validApp = stat(path, &st) == 0 && S_ISDIR(st.st_mode) ? JNI_TRUE : JNI_FALSE;

	jclass cls = (*env)->GetObjectClass(env, activity);
	jmethodID go = (*env)->GetMethodID(env, cls, "go", "()V");
	(*env)->CallVoidMethod(env, activity, go);
}

JNIEXPORT void JNICALL Java_com_talrera_JNI_setAppDir(JNIEnv *env, jobject thiz, jstring dir) {
	const char *chars = (*env)->GetStringUTFChars(env, dir, NULL);
	snprintf(appDir, sizeof(appDir), "%s", chars);
	(*env)->ReleaseStringUTFChars(env, dir, chars);
}

JNIEXPORT void JNICALL Java_com_talrera_JNI_setRemainingPikachu(JNIEnv *env, jobject thiz, jint pikachu) {
	remainingPikachu = pikachu;
}

JNIEXPORT jint JNICALL Java_com_talrera_JNI_getRemainingPikachu(JNIEnv *env, jobject thiz) {
	return remainingPikachu;
}
