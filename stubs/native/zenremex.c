// Stand-in for the ZenreMex native core (not in the repository): the upload queue behind
// com.zenremex.RustUploadQueueBridge, kept for real in <queue dir>/queue.tsv, and the archive
// presentation's completion. Uploads themselves are the Java side's.
#include <jni.h>
#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <unistd.h>

enum { PENDING, UPLOADING, COMPLETED, FAILED };
static const char *STATES[] = { "pending", "uploading", "completed", "failed" };

typedef struct {
    char id[40];
    int state;
    long long created;
    char *type, *path, *meta, *error;
} task_t;

typedef struct {
    char file[4200];
    long long max_bytes, ttl_ms;
    int max_tasks, paused, n, cap;
    task_t *tasks;
} queue_t;

typedef struct { char *p; size_t n, cap; } buf_t;

static void put(buf_t *b, const char *s, size_t len) {
    if (b->n + len + 1 > b->cap) {
        b->cap = (b->n + len + 1) * 2;
        b->p = realloc(b->p, b->cap);
    }
    memcpy(b->p + b->n, s, len);
    b->n += len;
    b->p[b->n] = 0;
}
static void puts_(buf_t *b, const char *s) { put(b, s, strlen(s)); }

static void put_json(buf_t *b, const char *s) {
    if (!s) { puts_(b, "null"); return; }
    puts_(b, "\"");
    for (; *s; s++) {
        char e[8];
        if (*s == '"' || *s == '\\') { e[0] = '\\'; e[1] = *s; put(b, e, 2); }
        else if ((unsigned char)*s < 0x20) { snprintf(e, sizeof e, "\\u%04x", *s); puts_(b, e); }
        else put(b, s, 1);
    }
    puts_(b, "\"");
}

static long long now_ms(void) {
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return (long long)tv.tv_sec * 1000 + tv.tv_usec / 1000;
}

static char *dup_or_null(const char *s) { return s && *s ? strdup(s) : NULL; }

static void free_task(task_t *t) { free(t->type); free(t->path); free(t->meta); free(t->error); }

// Fields are tab-separated; tabs, newlines and backslashes in them are escaped.
static void put_field(FILE *f, const char *s) {
    fputc('\t', f);
    for (; s && *s; s++) {
        if (*s == '\\') fputs("\\\\", f);
        else if (*s == '\t') fputs("\\t", f);
        else if (*s == '\n') fputs("\\n", f);
        else fputc(*s, f);
    }
}

static char *unescape(char *s) {
    char *r = s, *w = s;
    for (; *r; r++) {
        if (*r == '\\' && r[1]) {
            r++;
            *w++ = *r == 't' ? '\t' : *r == 'n' ? '\n' : *r;
        } else *w++ = *r;
    }
    *w = 0;
    return s;
}

static int save(queue_t *q) {
    char tmp[4300];
    snprintf(tmp, sizeof tmp, "%s.tmp", q->file);
    FILE *f = fopen(tmp, "w");
    if (!f) return 0;
    fprintf(f, "paused\t%d\n", q->paused);
    for (int i = 0; i < q->n; i++) {
        task_t *t = &q->tasks[i];
        fprintf(f, "%s\t%d\t%lld", t->id, t->state, t->created);
        put_field(f, t->type);
        put_field(f, t->path);
        put_field(f, t->meta);
        put_field(f, t->error);
        fputc('\n', f);
    }
    return fclose(f) == 0 && rename(tmp, q->file) == 0;
}

static task_t *add(queue_t *q) {
    if (q->n == q->cap) {
        q->cap = q->cap ? q->cap * 2 : 8;
        q->tasks = realloc(q->tasks, q->cap * sizeof(task_t));
    }
    task_t *t = &q->tasks[q->n++];
    memset(t, 0, sizeof *t);
    return t;
}

static task_t *find(queue_t *q, JNIEnv *env, jstring jid) {
    const char *id = (*env)->GetStringUTFChars(env, jid, NULL);
    task_t *found = NULL;
    for (int i = 0; i < q->n && !found; i++)
        if (strcmp(q->tasks[i].id, id) == 0) found = &q->tasks[i];
    (*env)->ReleaseStringUTFChars(env, jid, id);
    return found;
}

static char *jdup(JNIEnv *env, jstring s) {
    if (!s) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *d = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return d;
}

static long long file_size(const char *path) {
    struct stat st;
    return path && stat(path, &st) == 0 ? (long long)st.st_size : 0;
}

JNIEXPORT jlong JNICALL Java_com_zenremex_RustUploadQueueBridge_nativeCreate(
        JNIEnv *env, jobject self, jstring jdir, jlong max_bytes, jlong ttl_ms, jint max_tasks) {
    char *dir = jdup(env, jdir);
    char part[4096];
    snprintf(part, sizeof part, "%s", dir);
    for (char *p = part + 1; *p; p++)
        if (*p == '/') { *p = 0; mkdir(part, 0700); *p = '/'; }
    int ok = mkdir(part, 0700) == 0 || errno == EEXIST;
    queue_t *q = ok ? calloc(1, sizeof(queue_t)) : NULL;
    if (q) {
        snprintf(q->file, sizeof q->file, "%s/queue.tsv", dir);
        q->max_bytes = max_bytes;
        q->ttl_ms = ttl_ms;
        q->max_tasks = max_tasks;
    }
    free(dir);
    return (jlong)(intptr_t)q;
}

JNIEXPORT void JNICALL Java_com_zenremex_RustUploadQueueBridge_nativeDestroy(JNIEnv *env, jobject self, jlong h) {
    queue_t *q = (queue_t *)(intptr_t)h;
    for (int i = 0; i < q->n; i++) free_task(&q->tasks[i]);
    free(q->tasks);
    free(q);
}

// Reads the saved queue in place of the one in memory; no file yet is an empty queue.
JNIEXPORT jboolean JNICALL Java_com_zenremex_RustUploadQueueBridge_nativeLoad(JNIEnv *env, jobject self, jlong h) {
    queue_t *q = (queue_t *)(intptr_t)h;
    FILE *f = fopen(q->file, "r");
    if (!f) return errno == ENOENT;
    for (int i = 0; i < q->n; i++) free_task(&q->tasks[i]);
    q->n = 0;
    char *line = NULL;
    size_t cap = 0;
    ssize_t len;
    while ((len = getline(&line, &cap, f)) > 0) {
        if (line[len - 1] == '\n') line[len - 1] = 0;
        if (strncmp(line, "paused\t", 7) == 0) { q->paused = atoi(line + 7); continue; }
        char *fields[7];
        int count = 0;
        for (char *s = line, *tab; count < 7; s = tab + 1) {
            fields[count++] = s;
            if (!(tab = strchr(s, '\t'))) break;
            *tab = 0;
        }
        if (count != 7) continue;
        task_t *t = add(q);
        snprintf(t->id, sizeof t->id, "%s", fields[0]);
        t->state = atoi(fields[1]);
        t->created = atoll(fields[2]);
        t->type = dup_or_null(unescape(fields[3]));
        t->path = dup_or_null(unescape(fields[4]));
        t->meta = dup_or_null(unescape(fields[5]));
        t->error = dup_or_null(unescape(fields[6]));
    }
    free(line);
    fclose(f);
    return JNI_TRUE;
}

// Refused (null) when the live tasks would pass the task count or the byte limit.
JNIEXPORT jstring JNICALL Java_com_zenremex_RustUploadQueueBridge_nativeEnqueue(
        JNIEnv *env, jobject self, jlong h, jstring type, jstring path, jstring meta) {
    queue_t *q = (queue_t *)(intptr_t)h;
    char *cpath = jdup(env, path);
    int live = 0;
    long long bytes = file_size(cpath);
    for (int i = 0; i < q->n; i++)
        if (q->tasks[i].state != COMPLETED) { live++; bytes += file_size(q->tasks[i].path); }
    if (live >= q->max_tasks || bytes > q->max_bytes) { free(cpath); return NULL; }
    static unsigned counter;
    task_t *t = add(q);
    t->created = now_ms();
    snprintf(t->id, sizeof t->id, "%llx-%x-%x", t->created, (unsigned)getpid(), ++counter);
    t->state = PENDING;
    t->type = jdup(env, type);
    t->path = cpath;
    t->meta = jdup(env, meta);
    if (!save(q)) { free_task(t); q->n--; return NULL; }
    return (*env)->NewStringUTF(env, t->id);
}

// The pending tasks, oldest first; none while paused.
JNIEXPORT jstring JNICALL Java_com_zenremex_RustUploadQueueBridge_nativeGetReadyTasksJson(JNIEnv *env, jobject self, jlong h) {
    queue_t *q = (queue_t *)(intptr_t)h;
    buf_t b = {0};
    puts_(&b, "[");
    int first = 1;
    for (int i = 0; i < q->n && !q->paused; i++) {
        task_t *t = &q->tasks[i];
        if (t->state != PENDING) continue;
        char num[32];
        puts_(&b, first ? "{\"id\":" : ",{\"id\":");
        first = 0;
        put_json(&b, t->id);
        puts_(&b, ",\"taskType\":");
        put_json(&b, t->type);
        puts_(&b, ",\"filePath\":");
        put_json(&b, t->path);
        puts_(&b, ",\"metaJson\":");
        put_json(&b, t->meta);
        snprintf(num, sizeof num, ",\"createdAt\":%lld}", t->created);
        puts_(&b, num);
    }
    puts_(&b, "]");
    jstring s = (*env)->NewStringUTF(env, b.p);
    free(b.p);
    return s;
}

static jboolean move(queue_t *q, task_t *t, int from, int to) {
    if (!t || (from >= 0 && t->state != from)) return JNI_FALSE;
    t->state = to;
    return save(q) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_zenremex_RustUploadQueueBridge_nativeMarkUploading(JNIEnv *env, jobject self, jlong h, jstring id) {
    queue_t *q = (queue_t *)(intptr_t)h;
    return move(q, find(q, env, id), PENDING, UPLOADING);
}

JNIEXPORT jboolean JNICALL Java_com_zenremex_RustUploadQueueBridge_nativeMarkCompleted(JNIEnv *env, jobject self, jlong h, jstring id) {
    queue_t *q = (queue_t *)(intptr_t)h;
    return move(q, find(q, env, id), UPLOADING, COMPLETED);
}

JNIEXPORT jboolean JNICALL Java_com_zenremex_RustUploadQueueBridge_nativeMarkFailed(JNIEnv *env, jobject self, jlong h, jstring id, jstring error) {
    queue_t *q = (queue_t *)(intptr_t)h;
    task_t *t = find(q, env, id);
    if (!t || t->state != UPLOADING) return JNI_FALSE;
    free(t->error);
    t->error = jdup(env, error);
    return move(q, t, UPLOADING, FAILED);
}

JNIEXPORT jstring JNICALL Java_com_zenremex_RustUploadQueueBridge_nativeGetStatusJson(JNIEnv *env, jobject self, jlong h) {
    queue_t *q = (queue_t *)(intptr_t)h;
    int counts[4] = {0};
    for (int i = 0; i < q->n; i++) counts[q->tasks[i].state & 3]++;
    char json[256];
    snprintf(json, sizeof json, "{\"%s\":%d,\"%s\":%d,\"%s\":%d,\"%s\":%d,\"total\":%d,\"paused\":%s}",
             STATES[0], counts[0], STATES[1], counts[1], STATES[2], counts[2], STATES[3], counts[3], q->n,
             q->paused ? "true" : "false");
    return (*env)->NewStringUTF(env, json);
}

JNIEXPORT void JNICALL Java_com_zenremex_RustUploadQueueBridge_nativePause(JNIEnv *env, jobject self, jlong h) {
    queue_t *q = (queue_t *)(intptr_t)h;
    q->paused = 1;
    save(q);
}

JNIEXPORT void JNICALL Java_com_zenremex_RustUploadQueueBridge_nativeResume(JNIEnv *env, jobject self, jlong h) {
    queue_t *q = (queue_t *)(intptr_t)h;
    q->paused = 0;
    save(q);
}

// Moves every task in one state to another; the count moved.
static jint move_all(queue_t *q, int from, int to) {
    int moved = 0;
    for (int i = 0; i < q->n; i++)
        if (q->tasks[i].state == from) { q->tasks[i].state = to; moved++; }
    if (moved) save(q);
    return moved;
}

JNIEXPORT jint JNICALL Java_com_zenremex_RustUploadQueueBridge_nativeRetryFailed(JNIEnv *env, jobject self, jlong h) {
    return move_all((queue_t *)(intptr_t)h, FAILED, PENDING);
}

// Uploads cut off by the end of the process start again.
JNIEXPORT jint JNICALL Java_com_zenremex_RustUploadQueueBridge_nativeRecoverPending(JNIEnv *env, jobject self, jlong h) {
    return move_all((queue_t *)(intptr_t)h, UPLOADING, PENDING);
}

JNIEXPORT jint JNICALL Java_com_zenremex_RustUploadQueueBridge_nativeCleanupCompleted(JNIEnv *env, jobject self, jlong h) {
    queue_t *q = (queue_t *)(intptr_t)h;
    int kept = 0, removed = 0;
    for (int i = 0; i < q->n; i++) {
        if (q->tasks[i].state == COMPLETED) { free_task(&q->tasks[i]); removed++; }
        else q->tasks[kept++] = q->tasks[i];
    }
    q->n = kept;
    if (removed) save(q);
    return removed;
}

// The native caller awaiting an archive presentation is not in the repository: the stand-in
// keeps the last settled request.
static jlong settled_request;
static jint settled_code;

JNIEXPORT void JNICALL Java_com_teltevan_bar_bridge_ZenreMexPlatformBridge_completeArchivePresentation(
        JNIEnv *env, jclass cls, jlong request_id, jint code) {
    settled_request = request_id;
    settled_code = code;
}
