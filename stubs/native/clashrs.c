// Stand-in for the network runtime that com.api.log.ClashRsModule drives through JNI (the real runtime is not in the
// repository). It keeps the runtime's state for real: the running config and its TUN descriptor, runtime handles,
// the last error, traffic counters, session bypass targets and ACL commands with their progress callback. It checks
// a config only as far as its callers need (not empty, a YAML mapping) and carries no traffic.
// link: -lpthread
#include <jni.h>
#include <errno.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/time.h>

enum { NONE, UNKNOWN, INVALID_CONFIG, INVALID_ARGUMENT, ALREADY_RUNNING, NOT_RUNNING };
static const char *code_names[] = {"NONE", "UNKNOWN", "INVALID_CONFIG", "INVALID_ARGUMENT", "ALREADY_RUNNING", "NOT_RUNNING"};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int running, tun_fd = -1;
static char *config, *last_error;
static long long started_at, up_total, down_total, up_user, down_user;
static char **bypass;
static int bypass_n;
static long bypass_revision;
#define MAX_RUNTIMES 64
static struct { unsigned long long id; char *config; } runtimes[MAX_RUNTIMES];
static unsigned long long next_handle = 1;
#define MAX_ACL 64
static struct { char *id; int cancelled; } acl[MAX_ACL];
static jmethodID emit_progress;
static jclass protect_class;

/* A growing string. */
typedef struct { char *s; size_t n, cap; } sb;
static void sb_add(sb *b, const char *s, size_t n) {
    if (b->n + n + 1 > b->cap) {
        b->cap = (b->n + n + 1) * 2;
        b->s = realloc(b->s, b->cap);
    }
    memcpy(b->s + b->n, s, n);
    b->n += n;
    b->s[b->n] = 0;
}
static void sb_str(sb *b, const char *s) { sb_add(b, s, strlen(s)); }
static void sb_json(sb *b, const char *s) {
    sb_str(b, "\"");
    for (; s && *s; s++) {
        char esc[8];
        if (*s == '"' || *s == '\\') { esc[0] = '\\'; esc[1] = *s; sb_add(b, esc, 2); }
        else if ((unsigned char) *s < 0x20) { snprintf(esc, sizeof esc, "\\u%04x", *s); sb_str(b, esc); }
        else sb_add(b, s, 1);
    }
    sb_str(b, "\"");
}

static long long now_ms(void) {
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return tv.tv_sec * 1000LL + tv.tv_usec / 1000;
}

static char *bytes(JNIEnv *env, jbyteArray array) {
    jsize n = array ? (*env)->GetArrayLength(env, array) : 0;
    char *s = malloc(n + 1);
    if (n) (*env)->GetByteArrayRegion(env, array, 0, n, (jbyte *) s);
    s[n] = 0;
    return s;
}

static void set_int(JNIEnv *env, jintArray array, int value) {
    if (array) (*env)->SetIntArrayRegion(env, array, 0, 1, &value);
}

static void set_str(JNIEnv *env, jobjectArray array, const char *value) {
    if (array) (*env)->SetObjectArrayElement(env, array, 0, (*env)->NewStringUTF(env, value));
}

/* Settles a call: "" and NONE on success, else the message, its code, and the message kept as the last error. */
static jstring done(JNIEnv *env, jintArray status, int code, const char *message) {
    set_int(env, status, code);
    if (code == NONE) return (*env)->NewStringUTF(env, "");
    pthread_mutex_lock(&lock);
    free(last_error);
    last_error = strdup(message);
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, message);
}

/* A config must hold a top-level "key:" line; NULL when it does. */
static const char *invalid(const char *yaml) {
    const char *p = yaml;
    while (*p == ' ' || *p == '\t' || *p == '\r' || *p == '\n') p++;
    if (!*p) return "config is empty";
    for (const char *line = yaml; line; line = strchr(line, '\n'), line = line ? line + 1 : NULL) {
        const char *end = strchr(line, '\n');
        const char *colon = memchr(line, ':', end ? (size_t) (end - line) : strlen(line));
        if (colon && *line != ' ' && *line != '\t' && *line != '#' && *line != '-') return NULL;
    }
    return "config is not a YAML mapping";
}

/* The top-level key's line, or NULL. */
static const char *top_key(const char *yaml, const char *key) {
    size_t n = strlen(key);
    for (const char *line = yaml; line; line = strchr(line, '\n'), line = line ? line + 1 : NULL) {
        if (!strncmp(line, key, n) && line[n] == ':') return line;
    }
    return NULL;
}

/* The string value of "key" in a JSON object, unescaped, or NULL. */
static char *json_string(const char *json, const char *key) {
    char quoted[64];
    snprintf(quoted, sizeof quoted, "\"%s\"", key);
    const char *p = strstr(json, quoted);
    if (!p) return NULL;
    p += strlen(quoted);
    while (*p == ' ' || *p == '\n' || *p == '\t' || *p == '\r') p++;
    if (*p++ != ':') return NULL;
    while (*p == ' ' || *p == '\n' || *p == '\t' || *p == '\r') p++;
    if (*p++ != '"') return NULL;
    sb out = {0};
    sb_str(&out, "");
    for (; *p && *p != '"'; p++) {
        char c = *p;
        if (c == '\\' && p[1]) {
            c = *++p;
            if (c == 'n') c = '\n';
            else if (c == 't') c = '\t';
            else if (c == 'r') c = '\r';
            else if (c == 'u') {
                unsigned u = 0;
                sscanf(p + 1, "%4x", &u);
                p += 4;
                char utf[3];
                if (u < 0x80) { utf[0] = u; sb_add(&out, utf, 1); }
                else if (u < 0x800) { utf[0] = 0xc0 | u >> 6; utf[1] = 0x80 | (u & 0x3f); sb_add(&out, utf, 2); }
                else { utf[0] = 0xe0 | u >> 12; utf[1] = 0x80 | (u >> 6 & 0x3f); utf[2] = 0x80 | (u & 0x3f); sb_add(&out, utf, 3); }
                continue;
            }
        }
        sb_add(&out, &c, 1);
    }
    if (*p != '"') { free(out.s); return NULL; }
    return out.s;
}

/* Keeps a runtime's files: <dataDir>/clash-rs/config.yaml. */
static int write_config(const char *data_dir, const char *yaml) {
    char path[4096];
    snprintf(path, sizeof path, "%s/clash-rs", data_dir);
    if (mkdir(path, 0700) && errno != EEXIST) return -1;
    strncat(path, "/config.yaml", sizeof path - strlen(path) - 1);
    FILE *f = fopen(path, "w");
    if (!f) return -1;
    fputs(yaml, f);
    return fclose(f);
}

static jstring start(JNIEnv *env, jbyteArray content, jint fd, jbyteArray dataDir, jintArray status) {
    char *yaml = bytes(env, content), *dir = bytes(env, dataDir);
    const char *bad = invalid(yaml);
    int code = NONE;
    char message[512] = "";
    pthread_mutex_lock(&lock);
    if (running) code = ALREADY_RUNNING, strcpy(message, "runtime is already running");
    else if (bad) code = INVALID_CONFIG, strcpy(message, bad);
    else if (write_config(dir, yaml)) code = UNKNOWN, snprintf(message, sizeof message, "cannot write runtime files in %s: %s", dir, strerror(errno));
    else {
        running = 1;
        tun_fd = fd;
        free(config);
        config = yaml;
        yaml = NULL;
        started_at = now_ms();
    }
    pthread_mutex_unlock(&lock);
    free(yaml);
    free(dir);
    return done(env, status, code, message);
}

static jstring reload(JNIEnv *env, jbyteArray content, jint fd, jintArray status) {
    char *yaml = bytes(env, content);
    const char *bad = invalid(yaml);
    const char *message = "";
    int code = NONE;
    pthread_mutex_lock(&lock);
    if (!running) code = NOT_RUNNING, message = "runtime is not running";
    else if (bad) code = INVALID_CONFIG, message = bad;
    else {
        if (fd >= 0) tun_fd = fd;
        free(config);
        config = yaml;
        yaml = NULL;
    }
    pthread_mutex_unlock(&lock);
    free(yaml);
    return done(env, status, code, message);
}

JNIEXPORT void JNICALL Java_com_api_log_ClashRsModule_nativeRegisterNatives(JNIEnv *env, jclass type) {
    emit_progress = (*env)->GetMethodID(env, type, "emitAclProgress", "(Ljava/lang/String;DD)V");
}

JNIEXPORT jstring JNICALL Java_com_api_log_ClashRsModule_nativeStartYaml(JNIEnv *env, jclass type, jbyteArray content, jbyteArray dataDir, jintArray status) {
    return start(env, content, -1, dataDir, status);
}

JNIEXPORT jstring JNICALL Java_com_api_log_ClashRsModule_nativeStartTunFdYaml(JNIEnv *env, jclass type, jbyteArray content, jint fd, jbyteArray dataDir, jintArray status) {
    if (fd < 0) return done(env, status, INVALID_ARGUMENT, "invalid TUN descriptor");
    return start(env, content, fd, dataDir, status);
}

JNIEXPORT jstring JNICALL Java_com_api_log_ClashRsModule_nativeReload(JNIEnv *env, jclass type, jbyteArray content, jintArray status) {
    return reload(env, content, -1, status);
}

JNIEXPORT jstring JNICALL Java_com_api_log_ClashRsModule_nativeReloadTunFdYaml(JNIEnv *env, jclass type, jbyteArray content, jint fd, jintArray status) {
    if (fd < 0) return done(env, status, INVALID_ARGUMENT, "invalid TUN descriptor");
    return reload(env, content, fd, status);
}

JNIEXPORT jstring JNICALL Java_com_api_log_ClashRsModule_nativeStop(JNIEnv *env, jclass type, jintArray status) {
    pthread_mutex_lock(&lock);
    int was = running;
    running = 0;
    tun_fd = -1;
    free(config);
    config = NULL;
    pthread_mutex_unlock(&lock);
    return was ? done(env, status, NONE, "") : done(env, status, NOT_RUNNING, "runtime is not running");
}

JNIEXPORT jstring JNICALL Java_com_api_log_ClashRsModule_nativeIsRunning(JNIEnv *env, jclass type, jintArray out, jintArray status) {
    set_int(env, out, running);
    return done(env, status, NONE, "");
}

JNIEXPORT void JNICALL Java_com_api_log_ClashRsModule_nativeSetSocketProtect(JNIEnv *env, jclass type, jboolean enabled, jclass target) {
    pthread_mutex_lock(&lock);
    if (protect_class) (*env)->DeleteGlobalRef(env, protect_class);
    protect_class = enabled && target ? (*env)->NewGlobalRef(env, target) : NULL;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jstring JNICALL Java_com_api_log_ClashRsModule_nativeValidateConfig(JNIEnv *env, jclass type, jbyteArray content, jintArray status) {
    char *yaml = bytes(env, content);
    const char *bad = invalid(yaml);
    free(yaml);
    return done(env, status, bad ? INVALID_CONFIG : NONE, bad);
}

JNIEXPORT jstring JNICALL Java_com_api_log_ClashRsModule_nativeValidateTunFdYaml(JNIEnv *env, jclass type, jbyteArray content, jint fd, jintArray status) {
    if (fd < 0) return done(env, status, INVALID_ARGUMENT, "invalid TUN descriptor");
    return Java_com_api_log_ClashRsModule_nativeValidateConfig(env, type, content, status);
}

JNIEXPORT jstring JNICALL Java_com_api_log_ClashRsModule_nativeErrorCodeName(JNIEnv *env, jclass type, jint code) {
    return (*env)->NewStringUTF(env, code >= 0 && code <= NOT_RUNNING ? code_names[code] : "UNKNOWN");
}

JNIEXPORT jstring JNICALL Java_com_api_log_ClashRsModule_nativeLastError(JNIEnv *env, jclass type, jobjectArray message, jintArray status) {
    pthread_mutex_lock(&lock);
    set_str(env, message, last_error ? last_error : "");
    pthread_mutex_unlock(&lock);
    return done(env, status, NONE, "");
}

static int find_runtime(unsigned long long id) {
    for (int i = 0; i < MAX_RUNTIMES; i++) if (runtimes[i].id == id) return i;
    return -1;
}

JNIEXPORT jstring JNICALL Java_com_api_log_ClashRsModule_nativeStartRuntime(JNIEnv *env, jclass type, jbyteArray content, jbyteArray dataDir, jlongArray handleOut, jintArray status) {
    char *yaml = bytes(env, content);
    const char *bad = invalid(yaml);
    if (bad) { free(yaml); return done(env, status, INVALID_CONFIG, bad); }
    pthread_mutex_lock(&lock);
    int slot = find_runtime(0);
    jlong handle = 0;
    if (slot >= 0) {
        runtimes[slot].id = next_handle++;
        runtimes[slot].config = yaml;
        handle = (jlong) runtimes[slot].id;
    }
    pthread_mutex_unlock(&lock);
    if (slot < 0) { free(yaml); return done(env, status, UNKNOWN, "too many runtimes"); }
    (*env)->SetLongArrayRegion(env, handleOut, 0, 1, &handle);
    return done(env, status, NONE, "");
}

JNIEXPORT jstring JNICALL Java_com_api_log_ClashRsModule_nativeReloadRuntime(JNIEnv *env, jclass type, jlong id, jbyteArray content, jintArray status) {
    char *yaml = bytes(env, content);
    const char *bad = invalid(yaml);
    if (bad) { free(yaml); return done(env, status, INVALID_CONFIG, bad); }
    pthread_mutex_lock(&lock);
    int slot = find_runtime((unsigned long long) id);
    if (slot >= 0) { free(runtimes[slot].config); runtimes[slot].config = yaml; yaml = NULL; }
    pthread_mutex_unlock(&lock);
    free(yaml);
    return slot < 0 ? done(env, status, NOT_RUNNING, "no such runtime") : done(env, status, NONE, "");
}

JNIEXPORT jstring JNICALL Java_com_api_log_ClashRsModule_nativeStopRuntime(JNIEnv *env, jclass type, jlong id, jintArray status) {
    pthread_mutex_lock(&lock);
    int slot = find_runtime((unsigned long long) id);
    if (slot >= 0) { free(runtimes[slot].config); runtimes[slot].config = NULL; runtimes[slot].id = 0; }
    pthread_mutex_unlock(&lock);
    return slot < 0 ? done(env, status, NOT_RUNNING, "no such runtime") : done(env, status, NONE, "");
}

JNIEXPORT jstring JNICALL Java_com_api_log_ClashRsModule_nativeIsRuntimeRunning(JNIEnv *env, jclass type, jlong id, jintArray out, jintArray status) {
    pthread_mutex_lock(&lock);
    set_int(env, out, find_runtime((unsigned long long) id) >= 0);
    pthread_mutex_unlock(&lock);
    return done(env, status, NONE, "");
}

JNIEXPORT jstring JNICALL Java_com_api_log_ClashRsModule_nativeRuntimeStatus(JNIEnv *env, jclass type, jobjectArray json, jintArray status) {
    char text[256];
    int n = 0;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_RUNTIMES; i++) n += runtimes[i].id != 0;
    snprintf(text, sizeof text, "{\"running\":%s,\"state\":\"%s\",\"tun\":%s,\"startedAt\":%lld,\"runtimes\":%d}",
             running ? "true" : "false", running ? "running" : "stopped", running && tun_fd >= 0 ? "true" : "false",
             running ? started_at : 0, n);
    pthread_mutex_unlock(&lock);
    set_str(env, json, text);
    return done(env, status, NONE, "");
}

JNIEXPORT jstring JNICALL Java_com_api_log_ClashRsModule_nativeTrafficSnapshot(JNIEnv *env, jclass type, jobjectArray json, jintArray status) {
    char text[128];
    pthread_mutex_lock(&lock);
    snprintf(text, sizeof text, "{\"upload\":%lld,\"download\":%lld}", up_total, down_total);
    pthread_mutex_unlock(&lock);
    set_str(env, json, text);
    return done(env, status, NONE, "");
}

/* The user traffic counted since the last drain, which resets it. */
JNIEXPORT jstring JNICALL Java_com_api_log_ClashRsModule_nativeDrainUserTraffic(JNIEnv *env, jclass type, jobjectArray json, jintArray status) {
    char text[128];
    pthread_mutex_lock(&lock);
    snprintf(text, sizeof text, "{\"upload\":%lld,\"download\":%lld}", up_user, down_user);
    up_user = down_user = 0;
    pthread_mutex_unlock(&lock);
    set_str(env, json, text);
    return done(env, status, NONE, "");
}

JNIEXPORT jstring JNICALL Java_com_api_log_ClashRsModule_nativeConnectivityStatus(JNIEnv *env, jclass type, jobjectArray json, jintArray status) {
    sb text = {0};
    pthread_mutex_lock(&lock);
    sb_str(&text, running ? "{\"state\":\"ready\",\"lastError\":" : "{\"state\":\"idle\",\"lastError\":");
    sb_json(&text, last_error);
    pthread_mutex_unlock(&lock);
    sb_str(&text, "}");
    set_str(env, json, text.s);
    free(text.s);
    return done(env, status, NONE, "");
}

JNIEXPORT jstring JNICALL Java_com_api_log_ClashRsModule_nativeSessionBypassSnapshot(JNIEnv *env, jclass type, jobjectArray json, jintArray status) {
    sb text = {0};
    char head[64];
    pthread_mutex_lock(&lock);
    snprintf(head, sizeof head, "{\"revision\":%ld,\"targets\":[", bypass_revision);
    sb_str(&text, head);
    for (int i = 0; i < bypass_n; i++) {
        if (i) sb_str(&text, ",");
        sb_json(&text, bypass[i]);
    }
    pthread_mutex_unlock(&lock);
    sb_str(&text, "]}");
    set_str(env, json, text.s);
    free(text.s);
    return done(env, status, NONE, "");
}

/* Adds the targets of a JSON array of strings; applied tells whether any was new. */
JNIEXPORT jstring JNICALL Java_com_api_log_ClashRsModule_nativeAddSessionBypassTargets(JNIEnv *env, jclass type, jbyteArray content, jintArray appliedOut, jintArray status) {
    char *json = bytes(env, content), *p = json;
    int count = 0, added = 0;
    char **targets = NULL;
    while (*p == ' ' || *p == '\n') p++;
    int ok = *p++ == '[';
    while (ok) {
        while (*p == ' ' || *p == ',' || *p == '\n') p++;
        if (*p == ']') break;
        if (*p != '"') { ok = 0; break; }
        char wrapped[16] = "{\"t\":";
        char *end = p + 1;
        while (*end && *end != '"') end += *end == '\\' && end[1] ? 2 : 1;
        if (!*end) { ok = 0; break; }
        sb item = {0};
        sb_str(&item, wrapped);
        sb_add(&item, p, end + 1 - p);
        char *target = json_string(item.s, "t");
        free(item.s);
        if (!target || !*target) { free(target); ok = 0; break; }
        targets = realloc(targets, (count + 1) * sizeof *targets);
        targets[count++] = target;
        p = end + 1;
    }
    free(json);
    if (ok) {
        pthread_mutex_lock(&lock);
        for (int i = 0; i < count; i++) {
            int seen = 0;
            for (int j = 0; j < bypass_n && !seen; j++) seen = !strcmp(bypass[j], targets[i]);
            if (seen) { free(targets[i]); continue; }
            bypass = realloc(bypass, (bypass_n + 1) * sizeof *bypass);
            bypass[bypass_n++] = targets[i];
            added++;
        }
        if (added) bypass_revision++;
        pthread_mutex_unlock(&lock);
    } else {
        for (int i = 0; i < count; i++) free(targets[i]);
    }
    free(targets);
    if (!ok) return done(env, status, INVALID_ARGUMENT, "targets must be a JSON array of non-empty strings");
    set_int(env, appliedOut, added > 0);
    return done(env, status, NONE, "");
}

JNIEXPORT jstring JNICALL Java_com_api_log_ClashRsModule_nativeClearSessionBypassTargets(JNIEnv *env, jclass type, jintArray clearedOut, jintArray status) {
    pthread_mutex_lock(&lock);
    int had = bypass_n > 0;
    for (int i = 0; i < bypass_n; i++) free(bypass[i]);
    free(bypass);
    bypass = NULL;
    bypass_n = 0;
    if (had) bypass_revision++;
    pthread_mutex_unlock(&lock);
    set_int(env, clearedOut, had);
    return done(env, status, NONE, "");
}

/* An ACL list without blank lines, comments and surrounding spaces; with a callback per line processed. */
static char *sanitize(const char *content, void (*progress)(void *, size_t), void *arg, int *rules) {
    sb out = {0};
    sb_str(&out, "");
    *rules = 0;
    for (const char *line = content; *line;) {
        const char *end = strchr(line, '\n');
        if (!end) end = line + strlen(line);
        const char *a = line, *b = end;
        while (a < b && (*a == ' ' || *a == '\t' || *a == '\r')) a++;
        while (b > a && (b[-1] == ' ' || b[-1] == '\t' || b[-1] == '\r')) b--;
        if (a < b && *a != '#') {
            if (*rules) sb_str(&out, "\n");
            sb_add(&out, a, b - a);
            ++*rules;
        }
        line = *end ? end + 1 : end;
        if (progress) progress(arg, line - content);
    }
    return out.s;
}

JNIEXPORT jstring JNICALL Java_com_api_log_ClashRsModule_nativeSanitizeAclFile(JNIEnv *env, jclass type, jbyteArray mode, jbyteArray contentUtf8, jobjectArray out, jintArray status) {
    char *m = bytes(env, mode), *content = bytes(env, contentUtf8);
    int rules, empty = !*m;
    free(m);
    if (empty) { free(content); return done(env, status, INVALID_ARGUMENT, "ACL mode is empty"); }
    char *clean = sanitize(content, NULL, NULL, &rules);
    set_str(env, out, clean);
    free(clean);
    free(content);
    return done(env, status, NONE, "");
}

static int find_acl(const char *id) {
    for (int i = 0; i < MAX_ACL; i++) if (acl[i].id && !strcmp(acl[i].id, id)) return i;
    return -1;
}

JNIEXPORT void JNICALL Java_com_api_log_ClashRsModule_nativeAclPrepare(JNIEnv *env, jclass type, jbyteArray requestId) {
    char *id = bytes(env, requestId);
    pthread_mutex_lock(&lock);
    int slot = find_acl(id);
    if (slot < 0) {
        for (slot = 0; slot < MAX_ACL && acl[slot].id; slot++) {}
        if (slot < MAX_ACL) acl[slot].id = id, id = NULL;
    }
    if (slot < MAX_ACL) acl[slot].cancelled = 0;
    pthread_mutex_unlock(&lock);
    free(id);
}

JNIEXPORT void JNICALL Java_com_api_log_ClashRsModule_nativeAclCancel(JNIEnv *env, jclass type, jbyteArray requestId) {
    char *id = bytes(env, requestId);
    pthread_mutex_lock(&lock);
    int slot = find_acl(id);
    if (slot >= 0) acl[slot].cancelled = 1;
    pthread_mutex_unlock(&lock);
    free(id);
}

JNIEXPORT void JNICALL Java_com_api_log_ClashRsModule_nativeAclForget(JNIEnv *env, jclass type, jbyteArray requestId) {
    char *id = bytes(env, requestId);
    pthread_mutex_lock(&lock);
    int slot = find_acl(id);
    if (slot >= 0) { free(acl[slot].id); acl[slot].id = NULL; }
    pthread_mutex_unlock(&lock);
    free(id);
}

struct command { JNIEnv *env; jobject owner; jstring id; const char *key; size_t total; int cancelled; };

/* Reports progress to the owner's emitAclProgress and notes a cancel of the request. */
static void command_progress(void *arg, size_t processed) {
    struct command *c = arg;
    pthread_mutex_lock(&lock);
    int slot = find_acl(c->key);
    c->cancelled |= slot >= 0 && acl[slot].cancelled;
    pthread_mutex_unlock(&lock);
    if (!c->cancelled && c->owner && emit_progress) {
        (*c->env)->CallVoidMethod(c->env, c->owner, emit_progress, c->id, (jdouble) processed, (jdouble) c->total);
    }
}

/* Runs one ACL updater command, {"action":"update","content":"<list>"}: the answer is the command's JSON result. */
JNIEXPORT jstring JNICALL Java_com_api_log_ClashRsModule_nativeAclCommand(JNIEnv *env, jclass type, jbyteArray requestId, jobject owner, jstring commandJson) {
    const char *json = (*env)->GetStringUTFChars(env, commandJson, NULL);
    char *action = json_string(json, "action"), *content = json_string(json, "content");
    (*env)->ReleaseStringUTFChars(env, commandJson, json);
    char *key = bytes(env, requestId);
    sb result = {0};
    if (!action || strcmp(action, "update") || !content) {
        sb_str(&result, "{\"ok\":false,\"error\":\"unsupported command\"}");
    } else {
        struct command c = {env, owner, (*env)->NewStringUTF(env, key), key, strlen(content), 0};
        int rules;
        char *clean = sanitize(content, command_progress, &c, &rules);
        if (c.cancelled) {
            sb_str(&result, "{\"ok\":false,\"error\":\"cancelled\"}");
        } else {
            char head[64];
            snprintf(head, sizeof head, "{\"ok\":true,\"rules\":%d,\"content\":", rules);
            sb_str(&result, head);
            sb_json(&result, clean);
            sb_str(&result, "}");
        }
        free(clean);
    }
    free(action);
    free(content);
    free(key);
    jstring answer = (*env)->NewStringUTF(env, result.s);
    free(result.s);
    return answer;
}

/* Compiles {"config":"<yaml>"} into a config whose TUN the host owns: its own tun section replaced by an enabled one. */
JNIEXPORT jstring JNICALL Java_com_api_log_ClashRsModule_nativeCompileVpnConfiguration(JNIEnv *env, jclass type, jbyteArray requestJsonUtf8, jobjectArray out, jintArray status) {
    char *json = bytes(env, requestJsonUtf8), *yaml = json_string(json, "config");
    free(json);
    const char *bad = yaml ? invalid(yaml) : "request has no config";
    if (bad) { free(yaml); return done(env, status, INVALID_CONFIG, bad); }
    sb text = {0};
    sb_str(&text, "");
    const char *tun = top_key(yaml, "tun");
    const char *rest = tun;
    if (tun) {
        sb_add(&text, yaml, tun - yaml);
        do { rest = strchr(rest, '\n'); rest = rest ? rest + 1 : NULL; } while (rest && (*rest == ' ' || *rest == '\t' || *rest == '\n'));
        if (rest) sb_str(&text, rest);
    } else {
        sb_str(&text, yaml);
    }
    if (text.n && text.s[text.n - 1] != '\n') sb_str(&text, "\n");
    sb_str(&text, "tun:\n  enable: true\n  stack: system\n");
    set_str(env, out, text.s);
    free(text.s);
    free(yaml);
    return done(env, status, NONE, "");
}

JNIEXPORT jstring JNICALL Java_com_api_log_ClashRsModule_nativeConfigIpv6(JNIEnv *env, jclass type, jbyteArray sourceYamlUtf8, jintArray enabledOut, jintArray status) {
    char *yaml = bytes(env, sourceYamlUtf8);
    const char *line = top_key(yaml, "ipv6");
    int enabled = line && !strncmp(line + 5 + strspn(line + 5, " \t"), "true", 4);
    free(yaml);
    set_int(env, enabledOut, enabled);
    return done(env, status, NONE, "");
}
