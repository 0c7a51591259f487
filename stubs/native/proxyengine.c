// Stand-in for the in-process proxy engine behind com.ralmero.app.proxyruntime.bg.ProxyNativeBridge: it keeps
// its state (running, last error, bypass routes) and reports it; it carries no traffic.
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <stdlib.h>

static int running = 0;
static char last_error[256] = "";
static char *v4_routes = NULL, *v6_routes = NULL;

static char *copy(JNIEnv *env, jstring s) {
  const char *c = (*env)->GetStringUTFChars(env, s, NULL);
  char *out = strdup(c);
  (*env)->ReleaseStringUTFChars(env, s, c);
  return out;
}

JNIEXPORT jint JNICALL Java_com_ralmero_app_proxyruntime_bg_ProxyNativeBridge_nativeStart(JNIEnv *env, jobject self, jstring payload, jstring sock, jstring dir) {
  char *p = copy(env, payload);
  int ok = p[0] == '{';
  free(p);
  if (!ok) { snprintf(last_error, sizeof last_error, "invalid payload"); return 1; }
  if (running) { snprintf(last_error, sizeof last_error, "already running"); return 2; }
  running = 1;
  last_error[0] = 0;
  return 0;
}

JNIEXPORT jint JNICALL Java_com_ralmero_app_proxyruntime_bg_ProxyNativeBridge_nativeStop(JNIEnv *env, jobject self) {
  int was = running;
  running = 0;
  return was ? 0 : 1;
}

JNIEXPORT jboolean JNICALL Java_com_ralmero_app_proxyruntime_bg_ProxyNativeBridge_nativeIsRunning(JNIEnv *env, jobject self) {
  return running ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_com_ralmero_app_proxyruntime_bg_ProxyNativeBridge_nativeLastError(JNIEnv *env, jobject self) {
  return (*env)->NewStringUTF(env, last_error);
}

JNIEXPORT jstring JNICALL Java_com_ralmero_app_proxyruntime_bg_ProxyNativeBridge_nativeStatus(JNIEnv *env, jobject self) {
  char buf[4096];
  snprintf(buf, sizeof buf, "{\"running\":%s,\"bypassV4\":%s,\"bypassV6\":%s}", running ? "true" : "false",
           v4_routes ? v4_routes : "[]", v6_routes ? v6_routes : "[]");
  return (*env)->NewStringUTF(env, buf);
}

JNIEXPORT jint JNICALL Java_com_ralmero_app_proxyruntime_bg_ProxyNativeBridge_nativeApply(JNIEnv *env, jobject self, jstring v4, jstring v6) {
  if (!running) { snprintf(last_error, sizeof last_error, "engine not running"); return 3; }
  free(v4_routes); free(v6_routes);
  v4_routes = copy(env, v4);
  v6_routes = copy(env, v6);
  return 0;
}
