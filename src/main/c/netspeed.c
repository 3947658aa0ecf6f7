/*
 * Native part of com.alibaba.netspeed.network.Policy: whether the host app may still be used.
 * A "frozen" policy reply suspends it for the rest of this process.
 */
#include <jni.h>

static volatile int frozen = 0;

JNIEXPORT jint JNICALL Java_com_alibaba_netspeed_network_Policy_appValid(JNIEnv *env, jclass cls) {
    return frozen ? 0 : 1;
}

JNIEXPORT void JNICALL Java_com_alibaba_netspeed_network_Policy_setAppFrozen(JNIEnv *env, jclass cls) {
    frozen = 1;
}
