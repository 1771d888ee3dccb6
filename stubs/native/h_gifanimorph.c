/*
 * Stand-in for the native face-landmark library h_gifanimorph. No served package finds the 77 face
 * points, so nativeGetLandmarks answers "no face" (a first value below 0) and nativeSave keeps
 * nothing; the app then starts from its default points and the user places eyes and mouth by hand.
 */
#include <jni.h>

JNIEXPORT jintArray JNICALL
Java_com_evmelio_animal_morph_HamProcessing_nativeGetLandmarks(JNIEnv *env, jclass cls, jobject bitmap, jstring path)
{
	jint none[1] = { -1 };
	jintArray result = (*env)->NewIntArray(env, 1);
	(*env)->SetIntArrayRegion(env, result, 0, 1, none);
	return result;
}

JNIEXPORT void JNICALL
Java_com_evmelio_animal_morph_HamProcessing_nativeSave(JNIEnv *env, jclass cls, jobject bitmap, jstring path)
{
}
