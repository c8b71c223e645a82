/*
 * Stand-in for the native game library "game" (the engine and the game itself), which is not part
 * of this project. It holds only the two native methods that RocketFrenzy declares: the game
 * credits a bought package (logged under the tag "game", so a caller can see the SKU), and the game
 * lets the back key ask to exit (0).
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_torveRex_rocketFrenzy_RocketFrenzy_updatePurchasedPackage(JNIEnv *env, jobject thiz, jstring sku)
{
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "game"), sku);
}

JNIEXPORT jint JNICALL Java_com_torveRex_rocketFrenzy_RocketFrenzy_getBackActionInGame(JNIEnv *env, jobject thiz)
{
	return 0;
}
