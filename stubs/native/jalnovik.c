// Stand-in for the curl library libjalnovik behind com.jalnovik.CurlNativeBridge: hands each request on to
// Debian's libcurl. The request and the response are JSON, read and written with org.json through JNI.
// Request: url, method, headers (object), body, timeoutMs, requestId. Response: status, headers, body;
// a failed or cancelled transfer gives error and code (libcurl's) instead.
// link: -lcurl
#include <jni.h>
#include <curl/curl.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#define SLOTS 64

// Running requests by id, so that cancelRequest can reach them.
static struct { char id[128]; int used; volatile int cancelled; } slots[SLOTS];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

struct transfer {
  JNIEnv *env;
  jobject headers;
  jmethodID put;
  char *body;
  size_t length;
  int slot;
};

static size_t on_body(char *data, size_t size, size_t count, void *user) {
  struct transfer *t = user;
  size_t add = size * count;
  char *grown = realloc(t->body, t->length + add + 1);
  if (grown == NULL) return 0;
  memcpy(grown + t->length, data, add);
  t->body = grown;
  t->length += add;
  return add;
}

// "Name: value\r\n" lines; the status line and the blank last line have no colon.
static size_t on_header(char *data, size_t size, size_t count, void *user) {
  struct transfer *t = user;
  size_t length = size * count;
  char *colon = memchr(data, ':', length);
  if (colon != NULL) {
    char *value = colon + 1;
    size_t value_length = length - (size_t)(value - data);
    while (value_length > 0 && *value == ' ') { value++; value_length--; }
    while (value_length > 0 && (value[value_length - 1] == '\r' || value[value_length - 1] == '\n')) value_length--;
    char *name_text = strndup(data, (size_t)(colon - data)), *value_text = strndup(value, value_length);
    JNIEnv *env = t->env;
    jstring name = (*env)->NewStringUTF(env, name_text), text = (*env)->NewStringUTF(env, value_text);
    (*env)->DeleteLocalRef(env, (*env)->CallObjectMethod(env, t->headers, t->put, name, text));
    (*env)->DeleteLocalRef(env, name);
    (*env)->DeleteLocalRef(env, text);
    free(name_text);
    free(value_text);
  }
  return length;
}

static int on_progress(void *user, curl_off_t dltotal, curl_off_t dlnow, curl_off_t ultotal, curl_off_t ulnow) {
  struct transfer *t = user;
  return t->slot >= 0 && slots[t->slot].cancelled;
}

// The string value of key, or NULL when absent; free it with free().
static char *opt_string(JNIEnv *env, jobject json, jmethodID opt, const char *key) {
  jstring name = (*env)->NewStringUTF(env, key);
  jstring value = (*env)->CallObjectMethod(env, json, opt, name, NULL);
  (*env)->DeleteLocalRef(env, name);
  if (value == NULL) return NULL;
  const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
  char *copy = strdup(chars);
  (*env)->ReleaseStringUTFChars(env, value, chars);
  (*env)->DeleteLocalRef(env, value);
  return copy;
}

JNIEXPORT jstring JNICALL Java_com_jalnovik_CurlNativeBridge_performRequest(JNIEnv *env, jobject self, jstring requestJson) {
  jclass json_class = (*env)->FindClass(env, "org/json/JSONObject");
  jmethodID parse = (*env)->GetMethodID(env, json_class, "<init>", "(Ljava/lang/String;)V");
  jmethodID create = (*env)->GetMethodID(env, json_class, "<init>", "()V");
  jmethodID opt = (*env)->GetMethodID(env, json_class, "optString", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
  jmethodID opt_long = (*env)->GetMethodID(env, json_class, "optLong", "(Ljava/lang/String;J)J");
  jmethodID opt_object = (*env)->GetMethodID(env, json_class, "optJSONObject", "(Ljava/lang/String;)Lorg/json/JSONObject;");
  jmethodID keys = (*env)->GetMethodID(env, json_class, "keys", "()Ljava/util/Iterator;");
  jmethodID put = (*env)->GetMethodID(env, json_class, "put", "(Ljava/lang/String;Ljava/lang/Object;)Lorg/json/JSONObject;");
  jmethodID put_int = (*env)->GetMethodID(env, json_class, "put", "(Ljava/lang/String;I)Lorg/json/JSONObject;");
  jmethodID to_string = (*env)->GetMethodID(env, json_class, "toString", "()Ljava/lang/String;");
  jclass iterator_class = (*env)->FindClass(env, "java/util/Iterator");
  jmethodID has_next = (*env)->GetMethodID(env, iterator_class, "hasNext", "()Z");
  jmethodID next = (*env)->GetMethodID(env, iterator_class, "next", "()Ljava/lang/Object;");

  jobject request = (*env)->NewObject(env, json_class, parse, requestJson);
  if ((*env)->ExceptionCheck(env)) return NULL;
  char *url = opt_string(env, request, opt, "url");
  char *method = opt_string(env, request, opt, "method");
  char *body = opt_string(env, request, opt, "body");
  char *id = opt_string(env, request, opt, "requestId");
  jstring timeout_key = (*env)->NewStringUTF(env, "timeoutMs");
  long timeout_ms = (long)(*env)->CallLongMethod(env, request, opt_long, timeout_key, (jlong)0);

  struct curl_slist *header_list = NULL;
  jstring headers_key = (*env)->NewStringUTF(env, "headers");
  jobject headers = (*env)->CallObjectMethod(env, request, opt_object, headers_key);
  if (headers != NULL) {
    jobject names = (*env)->CallObjectMethod(env, headers, keys);
    while ((*env)->CallBooleanMethod(env, names, has_next)) {
      jstring name = (*env)->CallObjectMethod(env, names, next);
      const char *name_chars = (*env)->GetStringUTFChars(env, name, NULL);
      char *value = opt_string(env, headers, opt, name_chars);
      char *line = malloc(strlen(name_chars) + strlen(value) + 3);
      sprintf(line, "%s: %s", name_chars, value);
      header_list = curl_slist_append(header_list, line);
      free(line);
      free(value);
      (*env)->ReleaseStringUTFChars(env, name, name_chars);
      (*env)->DeleteLocalRef(env, name);
    }
  }

  struct transfer t = {env, (*env)->NewObject(env, json_class, create), put, NULL, 0, -1};
  if (id != NULL) {
    pthread_mutex_lock(&lock);
    for (int i = 0; i < SLOTS && t.slot < 0; i++) {
      if (!slots[i].used) {
        slots[i].used = 1;
        slots[i].cancelled = 0;
        snprintf(slots[i].id, sizeof slots[i].id, "%s", id);
        t.slot = i;
      }
    }
    pthread_mutex_unlock(&lock);
  }

  CURL *curl = curl_easy_init();
  curl_easy_setopt(curl, CURLOPT_URL, url != NULL ? url : "");
  curl_easy_setopt(curl, CURLOPT_HTTPHEADER, header_list);
  if (body != NULL) {
    curl_easy_setopt(curl, CURLOPT_POSTFIELDS, body);
    curl_easy_setopt(curl, CURLOPT_POSTFIELDSIZE, (long)strlen(body));
  }
  if (method != NULL && strcmp(method, "HEAD") == 0) {
    curl_easy_setopt(curl, CURLOPT_NOBODY, 1L);
  } else if (method != NULL) {
    curl_easy_setopt(curl, CURLOPT_CUSTOMREQUEST, method);
  }
  if (timeout_ms > 0) curl_easy_setopt(curl, CURLOPT_TIMEOUT_MS, timeout_ms);
  curl_easy_setopt(curl, CURLOPT_NOSIGNAL, 1L);
  curl_easy_setopt(curl, CURLOPT_WRITEFUNCTION, on_body);
  curl_easy_setopt(curl, CURLOPT_WRITEDATA, &t);
  curl_easy_setopt(curl, CURLOPT_HEADERFUNCTION, on_header);
  curl_easy_setopt(curl, CURLOPT_HEADERDATA, &t);
  curl_easy_setopt(curl, CURLOPT_NOPROGRESS, 0L);
  curl_easy_setopt(curl, CURLOPT_XFERINFOFUNCTION, on_progress);
  curl_easy_setopt(curl, CURLOPT_XFERINFODATA, &t);
  CURLcode code = curl_easy_perform(curl);

  jobject response = (*env)->NewObject(env, json_class, create);
  if (code == CURLE_OK) {
    long status = 0;
    curl_easy_getinfo(curl, CURLINFO_RESPONSE_CODE, &status);
    jbyteArray bytes = (*env)->NewByteArray(env, (jsize)t.length);
    (*env)->SetByteArrayRegion(env, bytes, 0, (jsize)t.length, (const jbyte *)t.body);
    jclass string_class = (*env)->FindClass(env, "java/lang/String");
    jmethodID decode = (*env)->GetMethodID(env, string_class, "<init>", "([BLjava/lang/String;)V");
    jobject text = (*env)->NewObject(env, string_class, decode, bytes, (*env)->NewStringUTF(env, "UTF-8"));
    (*env)->CallObjectMethod(env, response, put_int, (*env)->NewStringUTF(env, "status"), (jint)status);
    (*env)->CallObjectMethod(env, response, put, (*env)->NewStringUTF(env, "headers"), t.headers);
    (*env)->CallObjectMethod(env, response, put, (*env)->NewStringUTF(env, "body"), text);
  } else {
    (*env)->CallObjectMethod(env, response, put, (*env)->NewStringUTF(env, "error"), (*env)->NewStringUTF(env, curl_easy_strerror(code)));
    (*env)->CallObjectMethod(env, response, put_int, (*env)->NewStringUTF(env, "code"), (jint)code);
  }

  curl_easy_cleanup(curl);
  curl_slist_free_all(header_list);
  if (t.slot >= 0) {
    pthread_mutex_lock(&lock);
    slots[t.slot].used = 0;
    pthread_mutex_unlock(&lock);
  }
  free(t.body);
  free(url);
  free(method);
  free(body);
  free(id);
  return (*env)->CallObjectMethod(env, response, to_string);
}

JNIEXPORT void JNICALL Java_com_jalnovik_CurlNativeBridge_cancelRequest(JNIEnv *env, jobject self, jstring requestId) {
  const char *id = (*env)->GetStringUTFChars(env, requestId, NULL);
  pthread_mutex_lock(&lock);
  for (int i = 0; i < SLOTS; i++) {
    if (slots[i].used && strcmp(slots[i].id, id) == 0) slots[i].cancelled = 1;
  }
  pthread_mutex_unlock(&lock);
  (*env)->ReleaseStringUTFChars(env, requestId, id);
}
