// Stand-in for the NAT detector libdallezo behind com.dallezo.DalleZoNativeBridge: a plain stand-in that sends
// no STUN traffic; it answers with the request it was given and the type "Unknown".
#include <jni.h>

static void put(JNIEnv *env, jobject map, jmethodID method, const char *key, jobject value) {
  (*env)->DeleteLocalRef(env, (*env)->CallObjectMethod(env, map, method, (*env)->NewStringUTF(env, key), value));
}

JNIEXPORT jobject JNICALL Java_com_dallezo_DalleZoNativeBridge_detectNatType(JNIEnv *env, jclass type, jstring server,
                                                                            jstring localAddr, jint timeoutMs) {
  jclass map_class = (*env)->FindClass(env, "java/util/HashMap");
  jobject map = (*env)->NewObject(env, map_class, (*env)->GetMethodID(env, map_class, "<init>", "()V"));
  jmethodID method = (*env)->GetMethodID(env, map_class, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
  jclass integer_class = (*env)->FindClass(env, "java/lang/Integer");
  jmethodID box = (*env)->GetStaticMethodID(env, integer_class, "valueOf", "(I)Ljava/lang/Integer;");
  put(env, map, method, "natType", (*env)->NewStringUTF(env, "Unknown"));
  put(env, map, method, "server", server);
  put(env, map, method, "localAddr", localAddr);
  put(env, map, method, "timeoutMs", (*env)->CallStaticObjectMethod(env, integer_class, box, timeoutMs));
  return map;
}
