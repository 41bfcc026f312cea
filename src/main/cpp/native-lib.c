/* native-lib: the library that model.JniGet loads. stringFromJNI() returns the AES seed, which the build
   passes in as AES_SEED from the pom's aes.seed property (the server replacement reads the same property). */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_chiu_hyatt_diningofferstw_model_JniGet_stringFromJNI(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, AES_SEED);
}
